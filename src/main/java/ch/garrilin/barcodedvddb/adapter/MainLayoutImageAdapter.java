/*
 * Supplies the main menu grid, where each cell shows a background drawable and a label taken from
 * two parallel arrays at the same position. The highlighted cell is tracked in a static field
 * shared by all instances and set from outside through setCurrentSelection. getView compares that
 * field with each cell's drawable id to decide where the menu indicator goes.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;

public class MainLayoutImageAdapter extends BaseAdapter
{
   /**
    * Holds a drawable resource id from mThumbIds, not a position; it starts on the products entry.
    */
   private static int currentSelection = R.drawable.main_background_products;

   private Integer[] mThumbIds =
   { R.drawable.main_background_products, R.drawable.main_background_persons, R.drawable.main_background_shelf,
         R.drawable.main_background_category, R.drawable.main_background_tag, R.drawable.main_background_import_export,
         R.drawable.main_background_settings };

   /**
    * Must stay in the same order as mThumbIds, since entries are paired by index and the count
    * comes from mThumbIds alone.
    */
   private Integer[] mStringIds =
   { R.string.main_products, R.string.main_persons, R.string.main_shelves, R.string.main_category, R.string.main_tags,
         R.string.main_import_export, R.string.main_settings };

   private Context mContext;

   public MainLayoutImageAdapter(Context c)
   {
      mContext = c;
   }

   @Override
   public int getCount()
   {
      return mThumbIds.length;
   }

   @Override
   public Object getItem(int position)
   {
      // No item objects exist; a cell is identified by getItemId, which returns its drawable id.
      return null;
   }

   @Override
   public long getItemId(int position)
   {
      return mThumbIds[position];
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View rowView = convertView;
      if (rowView == null)
      {
         LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         rowView = inflater.inflate(R.layout.main_celllayout, parent, false);
         ViewHolder viewHolder = new ViewHolder();
         viewHolder.textView = (TextView) rowView.findViewById(R.id.cell_label);
         viewHolder.imageView = (ImageView) rowView.findViewById(R.id.background_image);
         viewHolder.frameLayout = (FrameLayout) rowView.findViewById(R.id.main_cell_frame_layout);

         rowView.setTag(viewHolder);
      }
      try
      {
         ViewHolder viewHolder = (ViewHolder) rowView.getTag();
         viewHolder.imageView.setImageResource(mThumbIds[position]);
         viewHolder.textView.setText(mStringIds[position]);

         // Only the cell whose drawable matches the selection gets the indicator; the others clear
         // their background so a recycled cell loses an old highlight.
         if (currentSelection > 0 && currentSelection == mThumbIds[position])
         {
            viewHolder.frameLayout.setBackgroundResource(R.drawable.menuindicator);
         }
         else
         {
            viewHolder.frameLayout.setBackground(null);
         }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
      }
      return rowView;
   }

   private static class ViewHolder
   {
      TextView textView;
      ImageView imageView;
      FrameLayout frameLayout;
   }

   /**
    * Expects a drawable id from mThumbIds; cells pick up the change the next time they are bound.
    */
   public static void setCurrentSelection(int currentSelectionResourceId)
   {
      MainLayoutImageAdapter.currentSelection = currentSelectionResourceId;
   }

   public static long getCurrentSelection()
   {
      return MainLayoutImageAdapter.currentSelection;
   }
}
