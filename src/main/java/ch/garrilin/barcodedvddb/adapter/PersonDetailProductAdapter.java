package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import ch.garrilin.barcodedvddb.model.Product;

import java.util.Date;
import java.util.List;

/**
 * This class is used to display the products assigned to a person.
 */
public class PersonDetailProductAdapter extends DVDArrayAdapter {
    public PersonDetailProductAdapter(Context context, int resource, int textId, List<Product> objects) {
        super(context, resource, textId, objects);
    }

    /**
     * Only overdue loans get a red background; all other items get no background
     * and the image is always shown fully opaque.
     */
    protected void indicateLoaned(Product entry, View view, ImageView imageView) {
        if (entry.isLoaned()) {
            // loaned
            if (entry.getLoanDueDate() != null && entry.getLoanDueDate().before(new Date(System.currentTimeMillis()))) {
                // loan overdue -> set background to red
                view.setBackgroundColor(Color.argb(153, 102, 0, 0));
            }
            else {
                // no color as loan not overdue
                view.setBackground(null);
            }
        }
        else {
            // no color
            view.setBackground(null);
        }
        // Alpha is reset on every call so a recycled view always shows the image fully opaque.
        imageView.setAlpha(1.0f);
    }
}
