/*
 * Shows each string as the drawable whose resource name it holds, with any "_white" removed, and
 * reuses rows through a ViewHolder tag. Normal and dropdown rows are built the same way.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import ch.garrilin.barcodedvddb.R;

import java.util.List;

/**
 * An implementation of a {@link ArrayAdapter}, filling each row of the {@link ListView}
 * with a media type drawable.
 */
public class DrawableArrayAdapter extends ArrayAdapter<String> {

  public DrawableArrayAdapter(Context context, int resource, int textViewResourceId,
      List<String> objects) {
		
		super(context, resource, textViewResourceId, objects);
	  }

  @Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Dropdown rows use the same image layout as the closed view.
		return getView(position, convertView, parent);
	}
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	  View rowView = convertView;
    // reuse views
    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) super.getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.drawable_rowlayout,
      		parent, false);
      // configure view holder
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.drawable = (ImageView) rowView.findViewById(R.id.drawable);
      rowView.setTag(viewHolder);
    }

    String entry = getItem(position);
    final ViewHolder holder = (ViewHolder) rowView.getTag();
    
    if(entry != null) {
    	// The name is resolved at bind time, so "x_white" and "x" show the same drawable.
    	holder.drawable.setImageResource(
	  				super.getContext().getResources().
	  				getIdentifier(entry.replace("_white", ""), "drawable", super.getContext().getPackageName()));
    } else { 
    	// The image is cleared so a recycled row does not keep the previous image.
    	holder.drawable.setImageDrawable(null);
    }
    return rowView;
    
  }

  private class ViewHolder {
    ImageView drawable;
  }
}
