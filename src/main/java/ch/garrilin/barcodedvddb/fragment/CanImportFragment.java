/*
 * Lets a fragment import its chosen items or call the import off.
 */
package ch.garrilin.barcodedvddb.fragment;

public interface CanImportFragment {
    void runImport();
    void cancelRunImport();
}
