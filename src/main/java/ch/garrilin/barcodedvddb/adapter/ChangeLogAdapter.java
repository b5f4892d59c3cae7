/*
 * Builds a fixed, newest-first list of release notes and renders each version as a row with its
 * version label, an optional features section and an optional bugfixes section. The list is filled
 * once in the constructor from string-array resources; getView rebuilds both sections' child views
 * on every bind. A section whose array is null or empty is hidden with GONE, so a version with
 * only fixes shows no features heading. Paddings are computed once from screen density and shared
 * by all rows.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.model.ChangeLogVersion;

import java.util.ArrayList;
import java.util.List;

public class ChangeLogAdapter extends BaseAdapter {

    /**
     * Insertion order is the display order.
     */
    private List<ChangeLogVersion> changelogList = new ArrayList<ChangeLogVersion>();

    private int itemPaddingWidth;
    private int headingPaddingWidth;

    public ChangeLogAdapter(Context context) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;

        // 20 density-independent pixels converted to pixels, with headings at half that: at
        // density 2.0 items get 40 px left padding, headings 20 px left and 10 px top.
        itemPaddingWidth = (int)(20*scale);
        headingPaddingWidth = itemPaddingWidth / 2;

        // A null argument marks a missing section, e.g. v1.20.5 has features only and v1.21.3
        // bugfixes only. Adding new versions at the top keeps the order newest first.
        changelogList.add(new ChangeLogVersion("v1.21.3", null, resources.getStringArray(R.array.b_1_21_3)));
        changelogList.add(new ChangeLogVersion("v1.21.2", null, resources.getStringArray(R.array.b_1_21_2)));
        changelogList.add(new ChangeLogVersion("v1.21.1", null, resources.getStringArray(R.array.b_1_21_1)));
        changelogList.add(new ChangeLogVersion("v1.21.0", resources.getStringArray(R.array.f_1_21_0), resources.getStringArray(R.array.b_1_21_0)));
        changelogList.add(new ChangeLogVersion("v1.20.5", resources.getStringArray(R.array.f_1_20_5), null));
        changelogList.add(new ChangeLogVersion("v1.20.4", resources.getStringArray(R.array.f_1_20_4), resources.getStringArray(R.array.b_1_20_4)));
        changelogList.add(new ChangeLogVersion("v1.20.3", null, resources.getStringArray(R.array.b_1_20_3)));
        changelogList.add(new ChangeLogVersion("v1.20.2", resources.getStringArray(R.array.f_1_20_2), resources.getStringArray(R.array.b_1_20_2)));
        changelogList.add(new ChangeLogVersion("v1.20.1", null, resources.getStringArray(R.array.b_1_20_1)));
        changelogList.add(new ChangeLogVersion("v1.20.0", resources.getStringArray(R.array.f_1_20_0), resources.getStringArray(R.array.b_1_20_0)));
        changelogList.add(new ChangeLogVersion("v1.19.3", null, resources.getStringArray(R.array.b_1_19_3)));
        changelogList.add(new ChangeLogVersion("v1.19.2", null, resources.getStringArray(R.array.b_1_19_2)));
        changelogList.add(new ChangeLogVersion("v1.19.1", null, resources.getStringArray(R.array.b_1_19_1)));
        changelogList.add(new ChangeLogVersion("v1.19.0", resources.getStringArray(R.array.f_1_19_0), resources.getStringArray(R.array.b_1_19_0)));
        changelogList.add(new ChangeLogVersion("v1.18.2", null, resources.getStringArray(R.array.b_1_18_2)));
        changelogList.add(new ChangeLogVersion("v1.18.1", resources.getStringArray(R.array.f_1_18_1), resources.getStringArray(R.array.b_1_18_1)));
        changelogList.add(new ChangeLogVersion("v1.18.0", resources.getStringArray(R.array.f_1_18_0), resources.getStringArray(R.array.b_1_18_0)));
    }

    @Override
    public int getCount() {
        return changelogList.size();
    }

    @Override
    public Object getItem(int i) {
        return changelogList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids because the list is only filled in the constructor and never
        // changes afterwards.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        // Inflation happens only when no recycled row is offered; the holder stored as the tag is
        // read back below for new and reused rows alike.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.changelog_rowlayout, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.version = (TextView) rowView.findViewById(R.id.version);
            viewHolder.features = (LinearLayout) rowView.findViewById(R.id.features);
            viewHolder.bugfixes = (LinearLayout) rowView.findViewById(R.id.bugfixes);

            rowView.setTag(viewHolder);
        }

        ChangeLogVersion item = (ChangeLogVersion) getItem(position);
        if (item != null) {
            viewHolder = (ViewHolder) rowView.getTag();
            viewHolder.version.setText(item.getVersion());
            // Clearing first is required because a recycled row still holds the previous version's
            // heading and bullets; without it entries would pile up across binds.
            viewHolder.features.removeAllViews();
            if (item.getFeatures() != null && item.getFeatures().length > 0) {
                viewHolder.features.setVisibility(View.VISIBLE);
                // One LayoutParams instance is shared by the heading and every bullet of the
                // section, each filling the width and wrapping its height.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView v = new TextView(rowView.getContext());
                v.setText(R.string.changelog_features);
                // Headings sit half as far in as items, so bullets appear indented under their
                // heading.
                v.setPadding(headingPaddingWidth, headingPaddingWidth/2, 0 , 0);
                viewHolder.features.addView(v, lp);

                for (String s : item.getFeatures()) {
                    SpannableString ss = new SpannableString(s);
                    // A 15 px gap between bullet and text; the span covers the whole string.
                    BulletSpan span = new BulletSpan(15);
                    ss.setSpan(span, 0, s.length(), 0);

                    v = new TextView(rowView.getContext());
                    v.setText(ss);
                    v.setPadding(itemPaddingWidth, 0 , 0, 0);
                    viewHolder.features.addView(v, lp);
                }
            } else {
                viewHolder.features.setVisibility(View.GONE);
            }

            // Same steps as the features section, with the bugfixes heading and array.
            viewHolder.bugfixes.removeAllViews();
            if (item.getBugfixes() != null && item.getBugfixes().length > 0 ) {
                viewHolder.bugfixes.setVisibility(View.VISIBLE);
                TextView v = new TextView(rowView.getContext());
                v.setText(R.string.changelog_bugfixes);
                v.setPadding(headingPaddingWidth, headingPaddingWidth/2, 0 , 0);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.bugfixes.addView(v, lp);

                for (String s : item.getBugfixes()) {
                    SpannableString ss = new SpannableString(s);
                    BulletSpan span = new BulletSpan(15);
                    ss.setSpan(span, 0, s.length(), 0);

                    v = new TextView(rowView.getContext());
                    v.setText(ss);
                    v.setPadding(itemPaddingWidth, 0 , 0, 0);
                    viewHolder.bugfixes.addView(v, lp);
                }
            } else {
                viewHolder.bugfixes.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    private class ViewHolder {
        TextView version;
        LinearLayout features;
        LinearLayout bugfixes;
    }
}
