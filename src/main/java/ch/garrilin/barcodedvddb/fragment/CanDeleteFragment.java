/*
 * Lets a fragment carry out or call off the deletion of its chosen items.
 */
package ch.garrilin.barcodedvddb.fragment;

public interface CanDeleteFragment {
    void delete();
    void cancelDelete();
}
