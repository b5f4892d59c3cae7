package ch.garrilin.barcodedvddb.fragment;

/**
 * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to
 * be notified of item selections.
 */
public interface ItemClickCallback
{
    /**
     * Callback for when an item has been selected.
     */
    public void onItemSelected(String id);

}
