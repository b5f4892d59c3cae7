package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;

import ch.garrilin.barcodedvddb.model.Product;

import java.util.List;

/**
 * This class is used to display the products stored on a shelf. The rows are those of the product
 * list.
 */
public class ShelfDetailProductAdapter extends DVDArrayAdapter {
    public ShelfDetailProductAdapter(Context context, int resource, int textId, List<Product> objects) {
        super(context, resource, textId, objects);
    }
}
