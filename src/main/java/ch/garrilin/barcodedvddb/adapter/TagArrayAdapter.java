package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.Switch;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.model.Tag;

import java.util.List;
import java.util.Locale;

/**
 * Creates the entries for a list of tags.
 */
public class TagArrayAdapter extends ArrayAdapter<Tag> implements SectionIndexer {
    private final List<Tag> list;
    private SparseIntArray positionForSectionMap;
    private SparseIntArray sectionForPositionMap;
    private String[] sections;
    private boolean showCheckBox;
    private List<Tag> selectedTags;

    private Context context;

    /**
     * Constructor.
     *
     * @param context  see parent class
     * @param resource see parent class
     * @param textId   see parent class
     * @param objects  see parent class
     */
    public TagArrayAdapter(Context context, int resource, int textId, List<Tag> objects) {
        super(context, resource, textId, objects);
        this.context = context;
        // The same list is kept so the section index can be rebuilt from it. Call
        // refreshSectionMapAndList after the list changes.
        this.list = objects;
        refreshSectionMapAndList();
    }

    /**
     * Constructor to enable and handle switches for the entries.
     *
     * @param context       the context
     * @param resource      see parent class
     * @param textId        see parent class
     * @param objects       see parent class
     * @param showCheckBox  if true, shows a switch (checkbox) for each entry
     * @param content       the content of all checked tags
     */
    public TagArrayAdapter(Context context, int resource, int textId, List<Tag> objects, boolean showCheckBox, List<Tag> content) {
        // The section index is built by the delegated constructor before these fields are set. It
        // depends only on the tag list, so the order does not matter.
        this(context, resource, textId, objects);
        this.showCheckBox  = showCheckBox;
        // When content is null, every switch is shown unchecked. With the four-argument
        // constructor showCheckBox stays false and counts are shown instead.
        this.selectedTags  = content;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.tag_rowlayout, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.row_name);
            holder.itemCount = (TextView) rowView.findViewById(R.id.row_itemcount);
            holder.switchButton = (Switch) rowView.findViewById(R.id.switchbutton);

            rowView.setTag(holder);
        }

        Tag entry = getItem(position);
        if (entry != null) {
            // fill data
            holder = (ViewHolder) rowView.getTag();
            holder.name.setText(entry.getName());
            // Visibility is set in both modes because rows are recycled. The switch and the count
            // must never both stay visible.
            if (showCheckBox) {
                holder.itemCount.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.VISIBLE);
                boolean checked = false;
                // check if this tag is in the selected list
                if (selectedTags != null) {
                    for (Tag t : selectedTags) {
                        // Tags match by id, not by object identity, so a selected copy of the same
                        // tag still checks the switch. This is a linear scan of the selected list
                        // for every row.
                        if (t.getId() == entry.getId()) {
                            checked = true;
                            break;
                        }
                    }
                }
                holder.switchButton.setChecked(checked);
            }
            else {
                holder.itemCount.setText("" + entry.getCount());
                holder.itemCount.setVisibility(View.VISIBLE);
                holder.switchButton.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // SparseIntArray.get returns 0 for a section that was never stored.
        return positionForSectionMap.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions with a null or blank name are not stored and report section 0.
        return sectionForPositionMap.get(position);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Rebuilds the section index maps from the first letters of the tag names.
     */
    public void refreshSectionMapAndList() {
        StringBuilder clearSections = new StringBuilder();
        StringBuilder sb            = new StringBuilder();
        positionForSectionMap       = new SparseIntArray();
        sectionForPositionMap       = new SparseIntArray();

        char lastChar = 0;
        for (int i = 0; i < list.size(); i++) {
            Tag s = list.get(i);
            if (s != null && s.getName() != null && s.getName().trim().length() > 0) {
                char nextChar = s.getName().trim().substring(0, 1).toUpperCase(Locale.getDefault()).charAt(0);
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
        // String.split drops the trailing empty string, so "A,B," yields {"A", "B"}.
        sections = sb.toString().split(",");
    }

    /**
     * ViewHolder class to inflate the view.
     */
    private class ViewHolder {
        TextView name;
        TextView itemCount;
        Switch switchButton;
    }

}
