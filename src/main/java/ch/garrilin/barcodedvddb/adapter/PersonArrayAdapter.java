/*
 * Shows persons as list rows and supplies the fast-scroll letter index for them. The constructor
 * keeps the same list the adapter displays and builds the index at once. refreshSectionMapAndList
 * must be called again after that list changes, because getSections, getPositionForSection and
 * getSectionForPosition only read the maps and array it fills. getView fills one row per person,
 * hiding empty contact fields and colouring the loan count red when items are overdue. The bitmap
 * cache methods do nothing here.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.model.Person;

import java.util.List;

/**
 * This is used to show an alphabetical list of the persons in the database.
 */
public class PersonArrayAdapter extends ArrayAdapter<Person> implements SectionIndexer, MbmsAdapter {
    private final List<Person> list;
    /**
     * Keyed by section index; the value is the list position of that section's first person.
     */
    private SparseIntArray positionForSectionMap;
    /**
     * Keyed by list position; the value is the section index that position falls in.
     */
    private SparseIntArray sectionForPositionMap;
    private String[] sections;

    private Context context;


    /**
     * Constructor.
     * @param context     see parent class
     * @param resource    see parent class
     * @param textId      see parent class
     * @param objects     see parent class
     */
    public PersonArrayAdapter(Context context, int resource, int textId, List<Person> objects) {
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
            rowView = inflater.inflate(R.layout.person_rowlayout, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.row_name);
            holder.phoneNumber = (TextView) rowView.findViewById(R.id.row_phone);
            holder.eMail = (TextView) rowView.findViewById(R.id.row_email);
            holder.itemCount = (TextView) rowView.findViewById(R.id.row_itemcount);

            rowView.setTag(holder);
        }

        Person entry = getItem(position);
        if (entry != null) {
            // fill data

            holder = (ViewHolder) rowView.getTag();
            // The second name is appended with a space only when it is non-null, so a person
            // without one shows just the first name.
            String name = entry.getFirstName() + (entry.getSecondName() == null ? "" : " " + entry.getSecondName());
            holder.name.setText(name);
            // Each branch sets visibility explicitly because rows are recycled; without the GONE
            // branch a reused row would keep the previous person's phone number.
            if (entry.getPhoneNumber() != null && !entry.getPhoneNumber().isEmpty()) {
                holder.phoneNumber.setText(entry.getPhoneNumber());
                holder.phoneNumber.setVisibility(View.VISIBLE);
            }
            else {
                holder.phoneNumber.setVisibility(View.GONE);
            }
            if (entry.geteMailAddress() != null && !entry.geteMailAddress().isEmpty()) {
                holder.eMail.setVisibility(View.VISIBLE);
                holder.eMail.setText(entry.geteMailAddress());
            }
            else {
                holder.eMail.setVisibility(View.GONE);
            }

            final int itemCount = entry.getLoanedItemCount();
            holder.itemCount.setText("" + itemCount);

            // Both colours are set for the same reason: a recycled row that was red must be reset
            // to black.
            if (entry.hasOverdueItems()) {
                // set font color to red
                holder.itemCount.setTextColor(Color.parseColor("#FFFF0000"));
            }
            else {
                // set font color to black (default)
                holder.itemCount.setTextColor(Color.parseColor("#FF000000"));
            }

        }

        return rowView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // SparseIntArray.get returns 0 for a missing key, so an unknown section index yields
        // position 0.
        return positionForSectionMap.get(sectionIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSectionForPosition(int position) {
        return sectionForPositionMap.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Rebuilds the section index maps from the first letters of the current list.
     */
    public void refreshSectionMapAndList() {
        StringBuilder clearSections = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        positionForSectionMap = new SparseIntArray();
        sectionForPositionMap = new SparseIntArray();
        char lastChar = 0;
        // Sections come from the first non-blank character of each person's toString, upper-cased.
        // A new section opens only when that letter is greater than the previous one, so the list
        // is expected to be sorted; a later, smaller letter joins the current section. For "Anna",
        // "Alex", "Ben" this gives sections A and B, position-for-section {0→0, 1→2} and
        // section-for-position {0→0, 1→0, 2→1}. Null or blank entries get no mapping.
        for (int i = 0; i < list.size(); i++) {
            Person p = list.get(i);
            if (p != null && p.toString() != null && p.toString().trim().length() > 0) {
                char nextChar = p.toString().trim().substring(0, 1).toUpperCase().charAt(0);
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
        sections = sb.toString().split(",");
    }

    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // persons do not have images
    }

    @Override
    public Bitmap getBitmapFromMemCache(String key) {
        // persons do not have images
        return null;
    }

    /**
     * ViewHolder class to inflate the view.
     */
    private class ViewHolder {
        TextView name;
        TextView phoneNumber;
        TextView eMail;
        TextView itemCount;
    }
}
