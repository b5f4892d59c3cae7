/*
 * Fills one list row per CSV file with a readable timestamp taken from the file name, the file
 * size, optional counts of shelves, persons, media types, tags and tag relations, and a per-type
 * product breakdown. getView inflates the row layout only when it gets no recycled view, caching
 * its TextViews in a ViewHolder kept as the view's tag. It then rebinds every field for the
 * current item. humanReadableByteCount turns the file length into the size text.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.model.CsvFile;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.ProductType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CsvArrayAdapter extends ArrayAdapter<CsvFile> {
    /**
     * Caches the row's TextViews so findViewById runs once per inflated row, not on each bind.
     */
    private class ViewHolder {
        TextView csvTimestamp;
        TextView countShelves;
        TextView shelfString;
        TextView countPersons;
        TextView personString;
        TextView countMediaTypes;
        TextView mediatypeString;
        TextView countProducts;
        TextView countTag;
        TextView tagString;
        TextView countTagRelated;
        TextView tagRelatedString;
        TextView size;
    }
    /**
     * Kept for the layout inflater and for resolving product-type string resources.
     */
    private Context context;

    public CsvArrayAdapter(Context context, int resource, int textViewResourceId,
                           List<CsvFile> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // A recycled convertView already has a ViewHolder in its tag, so only a missing view is
        // inflated and wired up.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.csv_rowlayout, parent, false);
            holder = new ViewHolder();
            holder.csvTimestamp = (TextView)rowView.findViewById(R.id.csv_timestamp);
            holder.size = (TextView)rowView.findViewById(R.id.csv_size);
            holder.countShelves = (TextView)rowView.findViewById(R.id.csv_count_shelf);
            holder.countPersons = (TextView)rowView.findViewById(R.id.csv_count_person);
            holder.countProducts = (TextView)rowView.findViewById(R.id.csv_count_product);
            holder.countMediaTypes = (TextView)rowView.findViewById(R.id.csv_count_mediatype);
            holder.countTag = (TextView)rowView.findViewById(R.id.csv_count_tag);
            holder.countTagRelated = (TextView)rowView.findViewById(R.id.csv_count_tag_related);
            holder.mediatypeString = (TextView)rowView.findViewById(R.id.mediatype_string);
            holder.shelfString = (TextView)rowView.findViewById(R.id.shelf_string);
            holder.personString = (TextView)rowView.findViewById(R.id.person_string);
            holder.tagString = (TextView)rowView.findViewById(R.id.tag_string);
            holder.tagRelatedString = (TextView)rowView.findViewById(R.id.tag_related_string);
            rowView.setTag(holder);

        }
        final CsvFile csvFile = getItem(position);
        if (csvFile != null){
            // The holder is always read back from the tag, so freshly inflated and recycled rows
            // take the same path.
            holder = (ViewHolder) rowView.getTag();
            DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
            // The text between the first and second dot of the file name is parsed with the
            // 14-character pattern yyyyMMddHHmmss, then reformatted in the device's default
            // date-time style.
            String dateString = csvFile.getFile().getName().split("\\.")[1];
            DateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                holder.csvTimestamp.setText(formatter.format(parser.parse(dateString)));
            } catch (ParseException e) {
                //if format different, just use the file name
                holder.csvTimestamp.setText(csvFile.getFile().getName());
            }
            holder.size.setText(humanReadableByteCount(csvFile.getFile().length()));
            // Each count and its label are shown or hidden together. Both branches set visibility
            // explicitly because a recycled row may still carry the state of the previous item.
            if (csvFile.getShelves() > 0){
                holder.countShelves.setVisibility(View.VISIBLE);
                holder.shelfString.setVisibility(View.VISIBLE);
                // The leading space separates the number from its label text.
                holder.countShelves.setText(" " + csvFile.getShelves());
            }
            else {
                holder.countShelves.setVisibility(View.GONE);
                holder.shelfString.setVisibility(View.GONE);
            }
            if (csvFile.getPersonsCount() > 0){
                holder.countPersons.setVisibility(View.VISIBLE);
                holder.personString.setVisibility(View.VISIBLE);
                holder.countPersons.setText(" " + csvFile.getPersonsCount());
            }
            else {
                holder.countPersons.setVisibility(View.GONE);
                holder.personString.setVisibility(View.GONE);
            }
            if (csvFile.getMediaTypesCount() > 0){
                holder.countMediaTypes.setVisibility(View.VISIBLE);
                holder.mediatypeString.setVisibility(View.VISIBLE);
                holder.countMediaTypes.setText(" " + csvFile.getMediaTypesCount());
            }
            else {
                holder.countMediaTypes.setVisibility(View.GONE);
                holder.mediatypeString.setVisibility(View.GONE);
            }
            if (csvFile.getTagCount() > 0){
                holder.countTag.setVisibility(View.VISIBLE);
                holder.tagString.setVisibility(View.VISIBLE);
                holder.countTag.setText(" " + csvFile.getTagCount());
            }
            else {
                holder.countTag.setVisibility(View.GONE);
                holder.tagString.setVisibility(View.GONE);
            }
            if (csvFile.getTagRelationCount() > 0){
                holder.countTagRelated.setVisibility(View.VISIBLE);
                holder.tagRelatedString.setVisibility(View.VISIBLE);
                holder.countTagRelated.setText(" " + csvFile.getTagRelationCount());
            }
            else {
                holder.countTagRelated.setVisibility(View.GONE);
                holder.tagRelatedString.setVisibility(View.GONE);
            }
            // Reset to visible because a recycled row may have been hidden by the branch where
            // neither map exists.
            holder.countProducts.setVisibility(View.VISIBLE);
            // When the product-type map is non-null it takes precedence, and the media-type map is
            // then ignored.
            Map<ProductType, Integer> ptMap = csvFile.getOldCountMap();
            Map<MediaType, Integer> mtMap = csvFile.getCountMap();
            StringBuilder sb = new StringBuilder();
            if (ptMap != null){
                // Sorts by enum declaration order, so lines appear in a fixed order regardless of
                // the map's own iteration order.
                Set<ProductType> ptSet = new TreeSet<>(
                        new Comparator<ProductType>() {
                            @Override
                            public int compare(ProductType lhs, ProductType rhs) {
                                return (lhs.ordinal() < rhs.ordinal() ? -1 : (lhs.ordinal() == rhs.ordinal() ? 0 : 1));
                            }
                        });
                ptSet.addAll(ptMap.keySet());
                boolean first = true;
                for (ProductType type : ptSet){
                    // The flag puts a newline only between entries, so the text has no leading or
                    // trailing blank line.
                    if (first) {
                        //no newline
                        first = false;
                    } else{
                        sb.append("\n");
                    }
                    sb.append(context.getString(type.getStringResourceId()));
                    sb.append(": ");
                    sb.append(ptMap.get(type));
                }
            }
            else if (mtMap != null){
                // Ordered by getId. Two keys with the same id compare as equal, so the TreeSet
                // keeps only one of them.
                Set<MediaType> mtSet = new TreeSet<>(
                        new Comparator<MediaType>() {
                            @Override
                            public int compare(MediaType lhs, MediaType rhs) {
                                return (lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1));
                            }
                        });
                mtSet.addAll(mtMap.keySet());
                boolean first = true;
                for (MediaType type : mtSet){
                    if (first) {
                        //no newline
                        first = false;
                    } else{
                        sb.append("\n");
                    }
                    // Media types print their own name, while product types are resolved through
                    // string resources.
                    sb.append(type.getName());
                    sb.append(": ");
                    sb.append(mtMap.get(type));
                }

            }
            else {
                // With no map, the product line is hidden and its text is set to the empty builder
                // contents below.
                holder.countProducts.setVisibility(View.GONE);
            }
            holder.countProducts.setText(sb.toString());
        }
        return rowView;
    }

    /**
     * Uses binary units of 1024 and one decimal place. Values below 1024 are printed as whole
     * bytes.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        // The exponent is the floor of log base 1024 of the size. For example, 1536 bytes gives
        // exp 1 and 1536/1024 = 1.5, so the result is "1.5 KB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here, and exp-1 indexes the prefix letters. The largest long stays
        // below 1024^7, so exp never exceeds 6, which maps to 'E'.
        String pre = ("KMGTPE").charAt(exp-1) + "";
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
