/*
 * Renders product types as spinner rows of an icon plus a label, using the same row layout for
 * both the closed spinner and its drop-down list. getView reuses a recycled row through its
 * ViewHolder tag, sets the label from the type's string resource and looks up the icon drawable by
 * name at runtime.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.model.ProductType;

import java.util.List;

/**
 * Custom Array Adapter for {@link ch.garrilin.barcodedvddb.model.ProductType} entries.
 */
public class ProductTypeAdapter extends ArrayAdapter<ProductType> {
    /** the context for this view */
    private Context context;

    /**
     * Constructor.
     * @param context     see parent class
     * @param resource    see parent class
     * @param textId      see parent class
     * @param objects     see parent class
     */
    public ProductTypeAdapter(Context context, int resource, int textId, List<ProductType> objects) {
        super(context, resource, textId, objects);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Delegating here makes the drop-down entries identical to the selected-item view, icon
        // included.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.producttype_spinner_rowlayout, parent, false);

            // configure view holder
            holder = new ViewHolder();
            holder.productImage    = (ImageView) rowView.findViewById(R.id.row_productTypeIcon);
            holder.productText     = (TextView)  rowView.findViewById(R.id.row_productTypeString);
            rowView.setTag(holder);
        }

        ProductType entry = getItem(position);
        if (entry != null) {
            // fill data
            holder = (ViewHolder) rowView.getTag();
            Resources resources = context.getResources();
            // setText with an int takes a string resource id, so getStringResourceId must return a
            // valid resource.
            holder.productText.setText(entry.getStringResourceId());
            if (entry != ProductType.OTHER) {
                // Strips "_white" from the logo name so the row uses the drawable without that
                // suffix. The id is resolved by name in this app's package.
                String logoName = entry.getResourceLogoName().replace("_white", "");
                int img = resources.getIdentifier(logoName, "drawable", super.getContext().getPackageName());
                holder.productImage.setImageResource(img);
            }
            else {
                // OTHER has no icon. The image is cleared explicitly so a recycled row does not
                // keep the previous type's icon.
                holder.productImage.setImageDrawable(null);
            }
        }

        return rowView;
    }

    /**
     * ViewHolder class to inflate the view.
     */
    private class ViewHolder {
        public ImageView productImage;
        public TextView  productText;
    }
}
