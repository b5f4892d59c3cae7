/*
 * Lets a fragment start an export or call it off.
 */
package ch.garrilin.barcodedvddb.fragment;

public interface CanExportFragment {
    void runExport();
    void cancelRunExport();
}
