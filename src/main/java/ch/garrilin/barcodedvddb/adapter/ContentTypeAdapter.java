/*
 * Turns ContentType values into readable labels for a spinner, using one layout both for the
 * closed spinner and for its drop-down list. Each combined value is spelled out as its parts'
 * localized labels joined by a comma and a space, and anything not matched falls back to the
 * unspecified label. Views are recycled through a ViewHolder kept as the row's tag.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.model.ContentType;

import java.util.List;

public class ContentTypeAdapter extends ArrayAdapter<ContentType> {

    /**
     * Separator between labels of a combined type, e.g. AUDIO_AND_SOFTWARE becomes the audio
     * label, ", " and the software label.
     */
    private static final String COMMA = ", ";
    /**
     * Kept for inflating rows and resolving string resources in getView.
     */
    private Context context;

    public ContentTypeAdapter(Context context, int resource, int textViewResourceId, List<ContentType> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Delegating makes the open list render exactly like the selected item.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        // A layout is inflated only when nothing can be recycled; reused rows already carry their
        // holder.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.contenttype_spinner_layout, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.contentTypeText = (TextView) rowView.findViewById(R.id.row_contentTypeString);
            rowView.setTag(viewHolder);
        }

        // getItem reads from the list passed to the constructor; a null entry leaves the row's
        // text as it was.
        ContentType item = getItem(position);
        if (item != null) {
            viewHolder = (ViewHolder) rowView.getTag();
            StringBuilder sb = new StringBuilder();
            // The label is built from scratch on each bind, so a recycled row never keeps text
            // from its previous content type.
            switch(item) {
                case MOVIES:
                    sb.append(context.getString(R.string.contenttype_movies));
                    break;
                case TVSHOWS:
                    sb.append(context.getString(R.string.contenttype_tvshows));
                    break;
                case MOVIES_AND_TVSHOWS:
                    sb.append(context.getString(R.string.contenttype_movies));
                    sb.append(COMMA);
                    sb.append(context.getString(R.string.contenttype_tvshows));
                    break;
                // Parts are always listed in the fixed order movies, TV shows, video games,
                // software, matching the constant's name.
                case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
                    sb.append(context.getString(R.string.contenttype_movies));
                    sb.append(COMMA);
                    sb.append(context.getString(R.string.contenttype_tvshows));
                    sb.append(COMMA);
                    sb.append(context.getString(R.string.contenttype_videogames));
                    break;
                case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
                    sb.append(context.getString(R.string.contenttype_movies));
                    sb.append(COMMA);
                    sb.append(context.getString(R.string.contenttype_tvshows));
                    sb.append(COMMA);
                    sb.append(context.getString(R.string.contenttype_videogames));
                    sb.append(COMMA);
                    sb.append(context.getString(R.string.contenttype_software));
                    break;
                case BOOKS:
                    sb.append(context.getString(R.string.contenttype_books));
                    break;
                case VIDEOGAMES:
                    sb.append(context.getString(R.string.contenttype_videogames));
                    break;
                case AUDIO:
                    sb.append(context.getString(R.string.contenttype_audio));
                    break;
                case SOFTWARE:
                    sb.append(context.getString(R.string.contenttype_software));
                    break;
                case AUDIO_AND_SOFTWARE:
                    sb.append(context.getString(R.string.contenttype_audio));
                    sb.append(COMMA);
                    sb.append(context.getString(R.string.contenttype_software));
                    break;
                case DATA:
                    sb.append(context.getString(R.string.contenttype_data));
                    break;
                case DATA_AND_SOFTWARE:
                    sb.append(context.getString(R.string.contenttype_data));
                    sb.append(COMMA);
                    sb.append(context.getString(R.string.contenttype_software));
                    break;
                // UNSPECIFIED shares the default branch, so any constant without a case here is
                // shown as unspecified rather than blank.
                case UNSPECIFIED:
                default:
                    sb.append(context.getString(R.string.contenttype_unspecified));
                    break;
            }

            viewHolder.contentTypeText.setText(sb.toString());
        }
        return rowView;
    }


    private class ViewHolder {
        public TextView contentTypeText;
    }
}
