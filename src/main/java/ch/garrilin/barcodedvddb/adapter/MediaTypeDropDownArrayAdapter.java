/*
 * Fills spinner rows with a media type's name and logo. The closed spinner and its drop-down list
 * share one row layout, because getDropDownView delegates to getView. Each row is inflated once,
 * and its two child views are cached in a ViewHolder stored as the row's tag. A recycled row
 * therefore skips the lookups and only gets new text and a new image.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.util.ImageLoader;

import java.util.List;

/**
 * Spinner adapter for {@link ch.garrilin.barcodedvddb.model.MediaType} entries, showing logo and
 * name.
 */
public class MediaTypeDropDownArrayAdapter extends ArrayAdapter<MediaType> {
    /** the context for this view */
    private Context context;

    public MediaTypeDropDownArrayAdapter(Context context, int resource, int textId, List<MediaType> objects) {
        // The resource and text id go to ArrayAdapter, but getView below ignores them and always
        // inflates producttype_spinner_rowlayout.
        super(context, resource, textId, objects);
        this.context = context;
    }

    /**
     * Without this override the drop-down rows would come from ArrayAdapter's own layout rather
     * than the logo row.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.producttype_spinner_rowlayout, parent, false);

            // configure view holder
            ViewHolder holder = new ViewHolder();
            holder.logo = (ImageView) rowView.findViewById(R.id.row_productTypeIcon);
            holder.name = (TextView) rowView.findViewById(R.id.row_productTypeString);
            // The tag is set only on fresh rows; a convertView passed back in already carries its
            // holder from this branch.
            rowView.setTag(holder);
        }

        MediaType mt = getItem(position);
        // A null item leaves the row as inflated or as last filled.
        if (mt != null) {
            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.name.setText(mt.getName());

            // Same logo rule as MediaTypeArrayAdapter: the bundled drawable (name without
            // "_white") first, then a logo file, else none; isForceText suppresses both.
            if (mt.getResourceLogoName() != null && !mt.isForceText()) {
                holder.logo.setImageResource(context.getResources()
                        .getIdentifier(mt.getResourceLogoName().replace("_white", ""), "drawable",
                                context.getPackageName()));
            } else if (mt.getFileLogo() != null && !mt.isForceText()) {
                Bitmap b = ImageLoader.decodeSampledBitmapFromFile(mt.getFileLogo().getAbsolutePath(), 128, 128);
                holder.logo.setImageBitmap(b);
            } else {
                // Clearing matters for recycled rows, which may still show the logo of the type
                // they held before.
                holder.logo.setImageDrawable(null);
            }
        }

        return rowView;
    }

    /**
     * ViewHolder class to inflate the view.
     */
    private class ViewHolder {
        public ImageView logo;
        public TextView name;
    }
}
