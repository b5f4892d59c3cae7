/*
 * Builds list rows for tracks, each showing the title, a "#"-prefixed number and the length as
 * minutes:seconds. getView inflates a row only when no recycled view is passed in, keeps its three
 * text views in a ViewHolder stored as the view's tag, and then fills them from the track at that
 * position, formatting the length through getLength.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.musicbrainz.model.Track;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Custom Array Adapter for {@link ch.garrilin.barcodedvddb.musicbrainz.model.Track} entries.
 */
public class MusicBrainzTrackAdapter extends ArrayAdapter<Track> {

    /**
     * Constructor.
     * @param context     see parent class
     * @param resource    see parent class
     * @param textId      see parent class
     * @param objects     see parent class
     */
    public MusicBrainzTrackAdapter(Context context, int resource, int textId, List<Track> objects) {
        super(context, resource, textId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            // Inflating with attachToRoot false lets the list attach the row itself. The holder
            // tag set below lets later calls that pass this view as convertView skip the
            // findViewById lookups.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.musicbrainz_track_rowlayout, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.trackTitle  = (TextView) rowView.findViewById(R.id.cd_track_title);
            holder.trackNumber = (TextView) rowView.findViewById(R.id.cd_track_number);
            holder.trackLength = (TextView) rowView.findViewById(R.id.cd_track_length);

            rowView.setTag(holder);
        }

        Track entry = getItem(position);
        if (entry != null) {
            // fill data
            holder = (ViewHolder) rowView.getTag();
            holder.trackTitle.setText(entry.getTitle());
            holder.trackNumber.setText("#" + entry.getNumber());
            holder.trackLength.setText(getLength(entry.getLength()));
        }

        return rowView;
    }

    /**
     * Takes the whole minutes, then subtracts those minutes' seconds from the total seconds; for
     * 185000 ms that is 3 minutes and 185 - 180 = 5 seconds, formatted as "3:05". Seconds are
     * zero-padded to two digits but minutes are not, so 65 minutes gives "65:00".
     */
    private String getLength(long millis) {
        return String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * ViewHolder class to inflate the view.
     */
    private class ViewHolder {
        public TextView trackTitle;
        public TextView trackNumber;
        public TextView trackLength;
    }
}
