/*
 * Binds Product entries to grid cells showing a cover, title, disc-type logo, shelf name,
 * half-star rating and, for loaned items, a due-date countdown. getView inflates or recycles a
 * cell, then fills it through setImage, the inherited setTitle and setLogoImage helpers, and
 * indicateLoaned. The product list, context, screen density and bitmap cache come from
 * DVDArrayAdapter. The shelf, rating, loan and image branches below each set visibility, text,
 * image or alpha explicitly in both cases, so a recycled cell does not keep state from the product
 * it showed before.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GridProductAdapter extends DVDArrayAdapter
{
   private SDImageLoader mImageLoader;
   /**
    * Directory of covers saved as <ean>.jpg, used when a product has no gallery image path.
    */
   private final File dir;

   public GridProductAdapter(Context context, int resource, int textViewResourceId, List<Product> objects)
   {
      super(context, resource, textViewResourceId, objects);

      File databaseRootFileLocation = SettingsFragment.getAppDataRootDir(context);
      dir = new File(databaseRootFileLocation, "/images/");

   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View rowView = convertView;
      if (rowView == null)
      {
         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         rowView = inflater.inflate(R.layout.product_gridcelllayout, parent, false);
         ViewHolder viewHolder = new ViewHolder();
         viewHolder.labelView = (TextView) rowView.findViewById(R.id.row_label);
         viewHolder.imageView = (ImageView) rowView.findViewById(R.id.row_image);
         viewHolder.innerLayout = rowView.findViewById(R.id.inner_layout);
         viewHolder.loanTimerBox = rowView.findViewById(R.id.loan_timer_box);
         viewHolder.loanDaysTimer = (TextView) rowView.findViewById(R.id.loan_days_timer);
         viewHolder.disctypeIcon = (ImageView) rowView.findViewById(R.id.imageView_disc_icon);
         viewHolder.disctypeString = (TextView) rowView.findViewById(R.id.row_disc_type_string);
         viewHolder.shelfString = (TextView) rowView.findViewById(R.id.row_shelf_string);
         viewHolder.shelfLayout = rowView.findViewById(R.id.row_shelf_layout);
         viewHolder.topRow = rowView.findViewById(R.id.top_row);
         viewHolder.loanDaysAlarmImage = (ImageView) rowView.findViewById(R.id.loan_days_alarm_image);
         viewHolder.userRating = (LinearLayout) rowView.findViewById(R.id.user_rating);
         rowView.setTag(viewHolder);
      }

      // Created here, before setImage runs, because setImage calls the loader without a null
      // check.
      if (mImageLoader == null)
      {
         mImageLoader = new SDImageLoader(this);
      }

      try
      {
         // Reads the inherited product list directly by position.
         Product entry = list.get(position);
         if (entry != null)
         {
            ViewHolder viewHolder = (ViewHolder) rowView.getTag();

            setImage(entry, viewHolder.imageView);

            setTitle(viewHolder.labelView, entry);

            setLogoImage(entry, viewHolder.disctypeIcon, viewHolder.disctypeString, true);

            indicateLoaned(entry, viewHolder);

            // A shelf name is shown only when the shelf exists and its name is non-empty;
            // otherwise both the text and its container are hidden.
            if (entry.getShelf() != null && entry.getShelf().getName() != null && !entry.getShelf().getName().isEmpty())
            {
               viewHolder.shelfString.setText(entry.getShelf().getName());
               viewHolder.shelfString.setVisibility(View.VISIBLE);
               viewHolder.shelfLayout.setVisibility(View.VISIBLE);
            }
            else
            {
               viewHolder.shelfString.setVisibility(View.GONE);
               viewHolder.shelfLayout.setVisibility(View.GONE);
            }

            // Rating counts half-stars: a rating of 7 gives 7 / 2 = 3 full stars plus one half
            // star because 7 % 2 == 1; a rating of 0 or less hides the rating row.
            if (entry.getRating() > 0)
            {
               // Existing stars are removed first because a recycled cell still holds the stars of
               // its previous product.
               viewHolder.userRating.removeAllViews();
               boolean addHalfRating = entry.getRating() % 2 == 1;
               // Each star is sized in pixels from the rating dimension resource, used for both
               // width and height.
               int starSize = (int) super.getContext().getResources().getDimension(R.dimen.rating);
               for (int i = 0; i < entry.getRating() / 2; i++)
               {
                  ImageView newStar = new ImageView(context);
                  newStar.setImageResource(R.drawable.ic_action_important);
                  viewHolder.userRating.addView(newStar, new LinearLayout.LayoutParams(starSize, starSize));
               }
               if (addHalfRating)
               {
                  ImageView newStar = new ImageView(context);
                  newStar.setImageResource(R.drawable.ic_action_half_important);
                  viewHolder.userRating.addView(newStar, new LinearLayout.LayoutParams(starSize, starSize));
               }
               viewHolder.userRating.setVisibility(View.VISIBLE);
            }
            else
            {
               viewHolder.userRating.removeAllViews();
               viewHolder.userRating.setVisibility(View.GONE);
            }

         }
      }
      catch (Exception e)
      {
      }
      return rowView;
   }

   /**
    * Prefers the gallery image path and falls back to <ean>.jpg in the images directory. The cache
    * is checked by absolute path before the file's existence, so a cached bitmap is shown even if
    * the file is gone. Otherwise an existing file is handed to the loader with a 150 by 208 size,
    * the screen density and a corner value of 6. A missing file clears the image so a recycled
    * cell does not keep an old cover.
    */
   @Override
   protected void setImage(Product entry, ImageView imageView)
   {
      File foto;
      if (entry.getGalleryImageUrl() != null)
      {
         foto = new File(entry.getGalleryImageUrl());
      }
      else
      {
         foto = new File(dir, entry.getEan() + ".jpg");
      }

      Bitmap bitmap = getBitmapFromMemCache(foto.getAbsolutePath());

      if (bitmap != null)
      {
         imageView.setImageBitmap(bitmap);
      }
      else if (foto.exists())
      {
         mImageLoader.loadWithRoundedCorners(foto.getAbsolutePath(), imageView, 150, 208, density, 6, false, false, false,
               false);
      }
      else
      {
         imageView.setImageBitmap(null);
      }
   }

   /**
    * A loaned product shows a day count and an alarm icon (when it has a due date), and its cell
    * fades to 20% opacity.
    * Other products hide the timer and restore full opacity. Both branches set the same views
    * because cells are recycled.
    */
   protected void indicateLoaned(Product entry, ViewHolder viewHolder)
   {
      if (entry.isLoaned())
      {
         Date today = new Date(System.currentTimeMillis());
         // Overdue when the due date is before now: days are counted from the due date to today,
         // so a due date three days ago shows the overdue text with 3 and the red alarm.
         if (entry.getLoanDueDate() != null && entry.getLoanDueDate().before(today))
         {
            int daysOfLoanTime = (int) getDateDiff(entry.getLoanDueDate(), today, TimeUnit.DAYS);

            // Exactly 1 uses the singular string; any other count uses the plural one.
            if (daysOfLoanTime == 1)
            {
               viewHolder.loanDaysTimer.setText(context.getString(R.string.loan_days_timer_overdue_one, daysOfLoanTime));
            }
            else
            {
               viewHolder.loanDaysTimer.setText(context.getString(R.string.loan_days_timer_overdue, daysOfLoanTime));
            }
            viewHolder.loanDaysAlarmImage.setImageResource(R.drawable.loan_alarm_red);
         }
         else if (entry.getLoanDueDate() != null)
         {
            // Not yet due: days are counted from today to the due date, and the normal alarm icon
            // is used.
            int daysOfLoanTime = (int) getDateDiff(today, entry.getLoanDueDate(), TimeUnit.DAYS);
            if (daysOfLoanTime == 1)
            {
               viewHolder.loanDaysTimer.setText(context.getString(R.string.loan_days_timer_one, daysOfLoanTime));
            }
            else
            {
               viewHolder.loanDaysTimer.setText(context.getString(R.string.loan_days_timer, daysOfLoanTime));
            }
            viewHolder.loanDaysAlarmImage.setImageResource(R.drawable.loan_alarm);

         }

         // Without a due date the timer box stays hidden, so timer text left from an earlier
         // product is never shown.
         viewHolder.loanTimerBox.setVisibility(entry.getLoanDueDate() != null ? View.VISIBLE : View.GONE);
         // The else branch must reset these same four views to full opacity, or a recycled cell
         // would stay faded.
         viewHolder.imageView.setAlpha(0.2f);
         viewHolder.topRow.setAlpha(0.2f);
         viewHolder.innerLayout.setAlpha(0.2f);
         viewHolder.userRating.setAlpha(0.2f);
      }
      else
      {
         // Make sure that the timer view is hidden, in case this is a view
         // that has been recycled.
         viewHolder.loanTimerBox.setVisibility(View.GONE);
         viewHolder.imageView.setAlpha(1.0f);
         viewHolder.innerLayout.setAlpha(1.0f);
         viewHolder.topRow.setAlpha(1.0f);
         viewHolder.userRating.setAlpha(1.0f);
      }
   }

   /**
    * Caches the cell's child views so recycled cells skip repeated findViewById calls.
    */
   private static class ViewHolder
   {
      TextView labelView;
      ImageView imageView;
      View innerLayout;
      View loanTimerBox;
      TextView loanDaysTimer;
      ImageView disctypeIcon;
      TextView disctypeString;
      TextView shelfString;
      View shelfLayout;
      View topRow;
      ImageView loanDaysAlarmImage;
      LinearLayout userRating;
   }
}
