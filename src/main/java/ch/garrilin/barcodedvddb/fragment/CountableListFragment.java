/*
 * Adds an item count to what a position-aware fragment offers callers.
 */
package ch.garrilin.barcodedvddb.fragment;

public interface CountableListFragment extends PositionAwareFragment {
    int getCount();
}
