/*
 * Shows shelves as list rows of name and item count and supplies a fast-scroll letter index built
 * from the shelf names. The constructor keeps a reference to the displayed list and indexes it
 * immediately. After that list changes, refreshSectionMapAndList has to run again, because the
 * three SectionIndexer methods only read the maps and array it fills. The bitmap cache methods are
 * empty, and getBitmapFromMemCache returns null.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.model.Shelf;

import java.util.List;

/**
 * Creates the entries for a list of shelves.
 */
public class ShelfArrayAdapter extends ArrayAdapter<Shelf> implements SectionIndexer, MbmsAdapter {
    private final List<Shelf> list;
    private SparseIntArray positionForSectionMap;
    private SparseIntArray sectionForPositionMap;
    private String[] sections;

    private Context context;

    /**
     * Constructor.
     *
     * @param context  see parent class
     * @param resource see parent class
     * @param textId   see parent class
     * @param objects  see parent class
     */
    public ShelfArrayAdapter(Context context, int resource, int textId, List<Shelf> objects) {
        super(context, resource, textId, objects);
        this.context = context;
        this.list = objects;
        refreshSectionMapAndList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.shelf_rowlayout, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.row_name);
            holder.itemCount = (TextView) rowView.findViewById(R.id.row_itemcount);

            rowView.setTag(holder);
        }

        Shelf entry = getItem(position);
        if (entry != null) {
            // fill data
            holder = (ViewHolder) rowView.getTag();
            holder.name.setText(entry.getName());
            // Concatenating with "" turns the count into a string; passing the int directly would
            // be taken as a string resource id.
            holder.itemCount.setText("" + entry.getItemCount());
        }

        return rowView;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return positionForSectionMap.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions whose shelf is null or has a blank name are never mapped, so
        // SparseIntArray.get returns 0 for them, the first section.
        return sectionForPositionMap.get(position);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Rebuilds the section index maps from the first letters of the shelf names.
     */
    public void refreshSectionMapAndList() {
        StringBuilder clearSections = new StringBuilder();
        StringBuilder sb           = new StringBuilder();
        positionForSectionMap      = new SparseIntArray();
        sectionForPositionMap      = new SparseIntArray();

        char lastChar = 0;
        // Letters are compared after upper-casing with the default locale, so "attic" and "Attic"
        // share section A. A new section starts only when the letter is greater than the last one,
        // which relies on the list being sorted by name. For example, "Attic", "Basement", "box"
        // gives sections A and B, position-for-section {0→0, 1→1} and section-for-position {0→0,
        // 1→1, 2→1}.
        for (int i = 0; i < list.size(); i++) {
            Shelf s = list.get(i);
            if (s != null && s.getName() != null && s.getName().trim().length() > 0) {
                char nextChar = s.getName().trim().substring(0, 1).toUpperCase().charAt(0);
                if (nextChar > lastChar) {
                    clearSections.append(nextChar);
                    positionForSectionMap.append(clearSections.length() - 1, i);
                    sb.append(nextChar);
                    sb.append(",");
                    lastChar = nextChar;
                }
                sectionForPositionMap.append(i, clearSections.length() - 1);
            }
        }
        if (sb.lastIndexOf(",") == sb.length()) sb.deleteCharAt(sb.length());
        // String.split drops trailing empty strings, so "A,B," yields just the two sections A and
        // B.
        sections = sb.toString().split(",");
    }

    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // shelves do not have images
    }

    @Override
    public Bitmap getBitmapFromMemCache(String key) {
        // shelves do not have images
        return null;
    }

    /**
     * ViewHolder class to inflate the view.
     */
    private class ViewHolder {
        TextView name;
        TextView itemCount;
    }

}
