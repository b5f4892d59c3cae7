/*
 * Shows media types as rows with a name, a parent category, a comma-separated list of supported
 * content, a logo and an activation switch. Row ids come from each item's index at construction
 * and are kept in a map, so they stay stable. When editing is turned on with setShowCheckBox,
 * toggling a row's switch saves the new activation through MediaTypeDataSource. It then asks a
 * hosting MediaTypeListActivity to refresh its tabs.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.activity.MediaTypeListActivity;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.model.ContentType;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.util.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class MediaTypeArrayAdapter extends ArrayAdapter<MediaType>
{
   private static final String COMMA = ", ";
   private static final int INVALID_ID = -1;
   /**
    * Filled once in the constructor with each item's index in the initial list.
    */
   private HashMap<MediaType, Integer> mIdMap = new HashMap<MediaType, Integer>();
   /**
    * When false, switches are disabled and show the activation state read-only.
    */
   private boolean showCheckBox = false;

   public MediaTypeArrayAdapter(Context context, int resource, int textViewResourceId, List<MediaType> objects)
   {
      super(context, resource, textViewResourceId, objects);
      for (int i = 0; i < objects.size(); ++i)
      {
         mIdMap.put(objects.get(i), i);
      }
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View rowView = convertView;
      if (rowView == null)
      {
         LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(
               Context.LAYOUT_INFLATER_SERVICE);
         rowView = inflater.inflate(R.layout.mediatype_rowlayout, parent, false);
         ViewHolder viewHolder = new ViewHolder();
         viewHolder.name = (TextView) rowView.findViewById(R.id.row_mediatypename);
         viewHolder.categoryType = (TextView) rowView.findViewById(R.id.row_categorytype);
         viewHolder.logo = (ImageView) rowView.findViewById(R.id.row_mediatypeimage);
         viewHolder.switchbutton = (Switch) rowView.findViewById(R.id.switchbutton);
         viewHolder.contentType = (TextView) rowView.findViewById(R.id.row_contenttype);

         rowView.setTag(viewHolder);
      }

      final MediaType mt = getItem(position);
      if (mt != null)
      {
         ViewHolder viewHolder = (ViewHolder) rowView.getTag();
         viewHolder.name.setText(mt.getName());

         // The category line appears only when the product type's label differs from the name,
         // ignoring case, so a type named after its own category shows no extra line.
         if (mt.getProductType() != null)
         {
            final Context context = getContext();
            StringBuilder categoryType = new StringBuilder();
            try
            {
               categoryType.append(context.getString(mt.getProductType().getStringResourceId()));
            }
            catch (Resources.NotFoundException nfe)
            {
               nfe.printStackTrace();
            }

            if (categoryType != null && !categoryType.toString().equalsIgnoreCase(mt.getName()))
            {
               // Prefixes the label with the localized subtype-of text and a space.
               categoryType.insert(0, context.getString(R.string.media_subtype_of) + " ");
               viewHolder.categoryType.setText(categoryType);
               viewHolder.categoryType.setVisibility(View.VISIBLE);
            }
            else
            {
               viewHolder.categoryType.setVisibility(View.GONE);
            }
         }
         else
         {
            viewHolder.categoryType.setVisibility(View.GONE);
         }

         // Made visible first because the default branch may have hidden it in a recycled row.
         viewHolder.contentType.setVisibility(View.VISIBLE);
         StringBuilder contentType = new StringBuilder();
         Context context = super.getContext();
         // Combined types join their labels with COMMA, so MOVIES_AND_TVSHOWS gives the movies
         // label, a comma and space, then the tv shows label; any value without a case hides the
         // line.
         switch (mt.getContentType())
         {
            case MOVIES:
               contentType.append(context.getString(R.string.contenttype_movies));
               break;
            case TVSHOWS:
               contentType.append(context.getString(R.string.contenttype_tvshows));
               break;
            case MOVIES_AND_TVSHOWS:
               contentType.append(context.getString(R.string.contenttype_movies)).append(COMMA);
               contentType.append(context.getString(R.string.contenttype_tvshows));
               break;
            case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES:
               contentType.append(context.getString(R.string.contenttype_movies)).append(COMMA);
               contentType.append(context.getString(R.string.contenttype_tvshows)).append(COMMA);
               contentType.append(context.getString(R.string.contenttype_videogames));
               break;
            case MOVIES_AND_TVSHOWS_AND_VIDEOGAMES_AND_SOFTWARE:
               contentType.append(context.getString(R.string.contenttype_movies)).append(COMMA);
               contentType.append(context.getString(R.string.contenttype_tvshows)).append(COMMA);
               contentType.append(context.getString(R.string.contenttype_videogames)).append(COMMA);
               contentType.append(context.getString(R.string.contenttype_software));
               break;
            case BOOKS:
               contentType.append(context.getString(R.string.contenttype_books));
               break;
            case VIDEOGAMES:
               contentType.append(context.getString(R.string.contenttype_videogames));
               break;
            case AUDIO:
               contentType.append(context.getString(R.string.contenttype_audio));
               break;
            case SOFTWARE:
               contentType.append(context.getString(R.string.contenttype_software));
               break;
            case AUDIO_AND_SOFTWARE:
               contentType.append(context.getString(R.string.contenttype_audio)).append(COMMA);
               contentType.append(context.getString(R.string.contenttype_software));
               break;
            case DATA:
               contentType.append(context.getString(R.string.contenttype_data));
               break;
            case DATA_AND_SOFTWARE:
               contentType.append(context.getString(R.string.contenttype_data)).append(COMMA);
               contentType.append(context.getString(R.string.contenttype_software));
               break;
            default:
               viewHolder.contentType.setVisibility(View.GONE);
               break;
         }

         viewHolder.contentType.setText(contentType.toString());

         // A drawable resource named by the logo name with _white removed wins over a file logo;
         // isForceText suppresses both, and the logo is then cleared.
         if (mt.getResourceLogoName() != null && !mt.isForceText())
         {
            viewHolder.logo.setImageResource(super.getContext().getResources()
                  .getIdentifier(mt.getResourceLogoName().replace("_white", ""), "drawable",
                        super.getContext().getPackageName()));
         }
         else if (mt.getFileLogo() != null && !mt.isForceText())
         {
            // Passes 128 by 128 as the requested size when decoding the file logo.
            Bitmap b = ImageLoader
                  .decodeSampledBitmapFromFile(mt.getFileLogo().getAbsolutePath(), 128, 128);
            viewHolder.logo.setImageBitmap(b);
         }
         else
         {
            viewHolder.logo.setImageDrawable(null);
         }

         if (showCheckBox)
         {
            viewHolder.switchbutton.setEnabled(true);
            // A new listener is set on each bind so it captures the item currently shown in this
            // row.
            viewHolder.switchbutton.setOnClickListener(new View.OnClickListener()
             {

               @Override
               public void onClick(View v)
               {
                  Switch s = (Switch) v;
                  // Copies the switch state onto the item, then saves it; close runs in finally so
                  // the data source is released even if the write throws.
                  mt.setActivated(s.isChecked());
                  MediaTypeDataSource ds = new MediaTypeDataSource(context);
                  ds.open();
                  try
                  {
                     ds.addOrUpdate(mt);
                  }
                  finally
                  {
                     ds.close();
                  }
                  // Runs after the save so the refreshed tabs see the stored activation.
                  updateStackIfNecessary();
               }
            });
         }
         else
         {
            viewHolder.switchbutton.setEnabled(false);
         }

         // setChecked does not fire the click listener, so binding the state here causes no write.
         viewHolder.switchbutton.setChecked(mt.isActivated());
      }

      return rowView;
   }

   private void updateStackIfNecessary()
   {
      // Only an enclosing MediaTypeListActivity is notified; any other context has nothing to
      // update.
      if (super.getContext() != null && super.getContext() instanceof MediaTypeListActivity)
      {
         MediaTypeListActivity mediaTypeListActivity = (MediaTypeListActivity) super.getContext();
         mediaTypeListActivity.fireTabUpdate();
      }
   }

   @Override
   public long getItemId(int position)
   {
      long itemId = INVALID_ID;
      // Positions outside the initial list size return -1; otherwise the item's stored
      // construction index is returned.
      if (position >= 0 && position < mIdMap.size())
      {
         MediaType item = getItem(position);
         itemId = mIdMap.get(item);
      }
      return itemId;
   }

   @Override
   public boolean hasStableIds()
   {
      // Ids come from mIdMap rather than the position, so they follow an item when the list order
      // changes.
      return true;
   }

   private class ViewHolder
   {
      public TextView name;
      public ImageView logo;
      public Switch switchbutton;
      public TextView contentType;
      public TextView categoryType;
   }

   public boolean isShowCheckBox()
   {
      return showCheckBox;
   }

   /**
    * Takes effect for rows as they are next bound.
    */
   public void setShowCheckBox(boolean showCheckBox)
   {
      this.showCheckBox = showCheckBox;
   }
}
