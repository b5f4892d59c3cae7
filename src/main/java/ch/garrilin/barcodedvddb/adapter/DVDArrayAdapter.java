/*
 * Binds a list of Product entries to list rows that show a cover image, a media-type logo or text,
 * the title, the shelf, a half-star rating and the loan state, and builds a first-letter section
 * index for fast scrolling. The constructor sizes a bitmap memory cache, resolves the image
 * directory and builds the index. refreshSectionMapAndList must run again whenever the list
 * changes, and the addAll overrides do this. getView reuses row views through a ViewHolder tag,
 * creates the image loader on its first call, and hands each part of the row to setImage,
 * setLogoImage, setTitle and indicateLoaned. Titles may be rewritten later by background lookups,
 * which check the view's tag before writing.
 */
package ch.garrilin.barcodedvddb.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.db.MusicBrainzDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.musicbrainz.model.Artist;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.util.SDImageLoader;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * An implementation of a {@link ArrayAdapter}, filling each row of the {@link ListView}
 * with a cover image and a title...
 * 
 */
public class DVDArrayAdapter extends ArrayAdapter<Product> implements SectionIndexer, MbmsAdapter {
	public static final int BORDER_RADIUS = 2;
	protected final Context context;
  protected final List<Product> list;
  private SDImageLoader mImageLoader;

  public DVDArrayAdapter(Context context, int resource, int textViewResourceId,
      List<Product> objects) {
		
		super(context, resource, textViewResourceId, objects);
	    this.context = context;
	    this.list = objects;

	    // The cache budget is one fourteenth of the heap limit in kilobytes, and sizeOf also
	    // counts kilobytes, so the two units match; for example, a 256 MB limit gives 262144 / 14
	    // = 18724 KB of cached bitmaps.
	    int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 14;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            return bitmap.getByteCount() / 1024;
	        }
	    };
	    handler = new Handler();
	    
        final File root = SettingsFragment.getAppDataRootDir(context);

        // This is the folder for covers named by EAN, which setImage uses when an entry has no
        // gallery image path.
        dir = new File(root, "/images/");
       
        this.density = context.getResources().getDisplayMetrics().density;

        // The index is built here so the SectionIndexer methods have maps and sections before the
        // first scroll.
        refreshSectionMapAndList();
  }
  
  
  
  /**
   * Section labels, one per first letter, in the same order as the section numbers used as keys in
   * positionForSectionMap.
   */
  private String[] sections;
  protected Handler handler;
  protected LruCache<String, Bitmap> mMemoryCache;
  protected float density;
  protected int cornerRadius;
  private final File dir;


/**
 * Rebuilds the fast-scroll index from list in one pass. A new section starts only when an entry's
 * upper-cased first letter is greater than the last section's letter, so the index is only
 * meaningful for a list sorted by title. For example, "Alien", "batman", "Avatar" gives section A
 * at position 0 and section B at position 1, and "Avatar" at position 2 is counted in section B.
 * Entries that are null or have blank titles get no mapping.
 */
public void refreshSectionMapAndList() {
	  StringBuilder secList = new StringBuilder();
	  StringBuilder secList2 = new StringBuilder();
	  // Fresh maps are created on each call, so removed entries leave no stale positions behind.
	  positionForSectionMap = new SparseIntArray();
	  sectionForPositionMap = new SparseIntArray();
	  char lastLetter = 0;
	  for (int i = 0; i< this.list.size(); i++) {
		  Product entry = this.list.get(i);
		  if(entry != null && entry.getTitle() != null && entry.getTitle().trim().length() > 0) {
			  String normalizedTitle = entry.getTitle().trim();
			  // Upper-casing in the default locale makes "a" and "A" share one section.
			  char scanLetter = normalizedTitle.substring(0, 1).toUpperCase(Locale.getDefault()).charAt(0);
			  if(scanLetter > lastLetter) {
				  secList.append(scanLetter);
				  // secList length minus one is the number of the section just opened.
				  positionForSectionMap.append(secList.length() - 1, i);
				  secList2.append(scanLetter);
				  secList2.append(",");
				  lastLetter = scanLetter;
			  }
			  sectionForPositionMap.append(i, secList.length() - 1);
		  }
	  }
	  if(secList2.lastIndexOf(",") == secList2.length()){
		  secList2.deleteCharAt(secList2.length());
	  }
	  // split drops trailing empty strings, so "A,B," gives two labels; with no titled entries the
	  // result is a single empty label.
	  sections = secList2.toString().split(",");
  }
  
  /**
   * Row views are recycled, so every part of the row is set or reset below for each position;
   * otherwise values from the previously bound entry would remain visible.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	  View rowView = convertView;
    // reuse views
    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.dvd_rowlayout, parent, false);
      // configure view holder
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.labelView = (TextView) rowView.findViewById(R.id.row_label);
      // Which cover view id exists depends on the inflated layout variant, and setImage picks size
      // 108, 72 or 48 by this id.
      viewHolder.imageView = (ImageView) rowView.findViewById(R.id.row_image_xlarge);
      if(viewHolder.imageView == null) {
    	  viewHolder.imageView = (ImageView) rowView.findViewById(R.id.row_image_large);
		if(viewHolder.imageView == null) {
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.row_image_medium);
		}
      }
      viewHolder.discTypeImageView = (ImageView) rowView.findViewById(R.id.imageView_disc_icon);
      viewHolder.shelf = (TextView) rowView.findViewById(R.id.row_shelf);
      viewHolder.discTypeString = (TextView) rowView.findViewById(R.id.row_disc_type_string);
      viewHolder.innerLayout = rowView.findViewById(R.id.inner_layout);
      viewHolder.shelfLinearLayout = (LinearLayout) rowView.findViewById(R.id.row_shelflayout);
      viewHolder.shelfImage = (ImageView) rowView.findViewById(R.id.imageView_shelf_icon);
      viewHolder.loanTimerBox = rowView.findViewById(R.id.loan_timer_box);
      viewHolder.loanDaysTimer = (TextView) rowView.findViewById(R.id.loan_days_timer);
      viewHolder.loanDaysAlarmImage = (ImageView) rowView.findViewById(R.id.loan_days_alarm_image);
      viewHolder.userRating = (LinearLayout) rowView.findViewById(R.id.userRatingBox);
      rowView.setTag(viewHolder);
    }

    // the image loader is created lazily on first use
    if (mImageLoader == null) {
    	mImageLoader = new SDImageLoader(this);
    }

    final ViewHolder holder = (ViewHolder) rowView.getTag();

    try{
    	Product entry = list.get(position);
    	if(entry != null) {
    		Log.d("Product", entry.toString());
	        if (entry.getRating() > 0) {
	        	// The rating box is cleared first because a recycled row still holds the previous
	        	// entry's icons.
	        	holder.userRating.removeAllViews();
	        	
	        	// The rating counts half stars: a rating of 7 gives 7 / 2 = 3 full icons, plus one
	        	// half icon because 7 % 2 is 1.
	        	final boolean addHalfRating = entry.getRating() % 2 == 1;
				final int size = (int)super.getContext().getResources().getDimension(R.dimen.rating);
	        	for (int i = 0; i < entry.getRating() / 2; i++) {
	        		final ImageView ratingImg = new ImageView(context);
					ratingImg.setImageResource(R.drawable.ic_action_important_dark);
					holder.userRating.addView(ratingImg, new LinearLayout.LayoutParams(size, size));
	        	}
	        	if (addHalfRating) {
	        		// add a half rating icon
	        		final ImageView ratingImg = new ImageView(context);
	        		ratingImg.setImageResource(R.drawable.ic_action_half_important_dark);
	        		holder.userRating.addView(ratingImg, new LinearLayout.LayoutParams(size, size));
	        	}
	        	
	        	holder.userRating.setVisibility(View.VISIBLE);
	        } else {
	        	holder.userRating.removeAllViews();
	        	// INVISIBLE rather than GONE keeps the box's space in the layout.
	        	holder.userRating.setVisibility(View.INVISIBLE);
	        }
	        
	        setImage(entry, holder.imageView);      
	      
	        this.setLogoImage(entry, holder.discTypeImageView, holder.discTypeString, false);
	      
	        setTitle(holder.labelView, entry);
	      
	        // The shelf appears only for a non-empty name; otherwise the whole shelf group is
	        // removed from the layout.
	        if (entry.getShelf() != null && entry.getShelf().getName() != null && !entry.getShelf().getName().equals("")) {
	        	holder.shelf.setText(entry.getShelf().getName());
	        	holder.shelfLinearLayout.setVisibility(View.VISIBLE);
	        	holder.shelfImage.setVisibility(View.VISIBLE);
	        } else {
	        	holder.shelf.setText(null);
	        	holder.shelfLinearLayout.setVisibility(View.GONE);
	        	holder.shelfImage.setVisibility(View.GONE);
	        }
	
	        this.indicateLoaned(entry, holder);
    	}
    } catch (Exception e) {
    	// Any failure while binding is logged, and the row is returned partly bound instead of the
    	// exception reaching the list.
    	Log.d("RATING", "Exception = " + e.getMessage());
    	e.printStackTrace();
    }

    return rowView;
  }



/**
 * Takes the cover file from the gallery path, or else from dir/EAN.jpg. A bitmap cached under the
 * file's absolute path is shown at once. Otherwise the loader is called with size 108 for the
 * xlarge view, 72 for the large view and 48 for any other. It uses rounded corners for DVD, BD, HD
 * and BD3D, and plain loading for other or unknown types. This method needs mImageLoader, which
 * getView creates before calling it.
 */
protected void setImage(Product entry, final ImageView imageView) {
	File imgFile;
	if (entry.getGalleryImageUrl() != null)
		imgFile = new File(entry.getGalleryImageUrl());
	else
		imgFile = new File(this.dir, entry.getEan()+".jpg");
	if(imgFile.exists()) {
 	   Bitmap bitmap = getBitmapFromMemCache(imgFile.getAbsolutePath());		
 	   if (bitmap != null)
       	   imageView.setImageBitmap(bitmap);
	   else {
		   if(imageView.getId() == R.id.row_image_xlarge) {
			   if (entry.getMediaType() != null && entry.getMediaType().getProductType() != null) {
				   switch(entry.getMediaType().getProductType()) {
				   case DVD:
					   mImageLoader.loadWithRoundedCorners(imgFile.getAbsolutePath(), imageView, 108, 108, density, 6, false, false, false, false);
					   break;
				   case BD:
				   case HD:
				   case BD3D:
					   mImageLoader.loadWithRoundedCorners(imgFile.getAbsolutePath(), imageView, 108, 108, density, 6, false, false, false, false);
					   break;
				   default:
					   mImageLoader.load(imgFile.getAbsolutePath(), imageView, 108, 108);
					   break;
				   }
			   } else {
				   mImageLoader.load(imgFile.getAbsolutePath(), imageView, 108, 108);
			   }
		   } else if (imageView.getId() == R.id.row_image_large) {
			   if (entry.getMediaType() != null && entry.getMediaType().getProductType() != null) {
				   switch(entry.getMediaType().getProductType()) {
				   case DVD:
					   mImageLoader.loadWithRoundedCorners(imgFile.getAbsolutePath(), imageView, 72, 72, density, 6, false, false, false, false);
					   break;
				   case BD:
				   case HD:
				   case BD3D:
					   mImageLoader.loadWithRoundedCorners(imgFile.getAbsolutePath(), imageView, 72, 72, density, 6, false, false, false, false);
					   break;
				   default:
					   mImageLoader.load(imgFile.getAbsolutePath(), imageView, 72, 72);
					   break;
				   }
			   } else {
				   mImageLoader.load(imgFile.getAbsolutePath(), imageView, 72, 72);
			   }
		   } else {
			   if (entry.getMediaType() != null && entry.getMediaType().getProductType() != null) {
				   switch(entry.getMediaType().getProductType()) {
				   case DVD:
					   mImageLoader.loadWithRoundedCorners(imgFile.getAbsolutePath(), imageView, 48, 48, density, 6, false, false, false, false);
					   break;
				   case BD:
				   case HD:
				   case BD3D:
					   mImageLoader.loadWithRoundedCorners(imgFile.getAbsolutePath(), imageView, 48, 48, density, 6, false, false, false, false);
					   break;
				   default:
					   mImageLoader.load(imgFile.getAbsolutePath(), imageView, 48, 48);
					   break;
				   }
			   } else {
				   mImageLoader.load(imgFile.getAbsolutePath(), imageView, 48, 48);
			   }

		   }
	   }
    } else {
   	   // When there is no file, the image is cleared so a recycled row does not keep another
   	   // entry's cover.
   	   imageView.setImageBitmap(null);
    }
}


/**
 * Shows the media type's drawable when it names one and is not forced to text; otherwise shows the
 * media type's name as text. The drawable is resolved by resource name, and when showWhiteLogo is
 * false any "_white" is removed first, so "x_white" resolves to "x".
 */
protected void setLogoImage(Product entry, ImageView logoImageView, TextView discTypeString, boolean showWhiteLogo) {
	//remove text
	discTypeString.setText(null);
	if (entry.getMediaType() != null && entry.getMediaType().getResourceLogoName() != null && !entry.getMediaType().isForceText()) {
		if (showWhiteLogo)
			logoImageView
		  		.setImageResource(
		  				context.getResources().
		  				getIdentifier(entry.getMediaType().getResourceLogoName(), "drawable", super.getContext().getPackageName()));
		else
			logoImageView
	  			.setImageResource(
	  				context.getResources().
	  				getIdentifier(entry.getMediaType().getResourceLogoName().replace("_white", ""), "drawable", super.getContext().getPackageName())); 
	  	logoImageView.
	  		setVisibility(View.VISIBLE);
	  	discTypeString.setVisibility(View.GONE);
  	} else {
	  	logoImageView.setImageDrawable(null);
	  	logoImageView.setVisibility(View.GONE);
	  	discTypeString.setVisibility(View.VISIBLE);
	  	discTypeString.setText(entry.getMediaType() != null ? entry.getMediaType().getName() : null);
  	}
}

/**
 * Returns date2 minus date1 in the given unit. TimeUnit.convert truncates toward zero, so 47 hours
 * gives 1 day.
 */
protected static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
    long diffInMillies = date2.getTime() - date1.getTime();
    return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
}

/**
 * Loaned rows show the due-date counter (when they have a due date) and are dimmed to 0.4 alpha.
 * Others are reset to full alpha because rows are recycled.
 */
protected void indicateLoaned(Product entry, ViewHolder holder) {
	if (entry.isLoaned()) {
		Date heute = new Date(System.currentTimeMillis());
		// an alarm should occur not only if it it is today
		if (entry.getLoanDueDate() != null && entry.getLoanDueDate().before(heute)) {
			// Overdue days are truncated, so a due date less than a day ago shows 0 together with
			// the red alarm icon.
			int overdueDays = (int)getDateDiff(entry.getLoanDueDate(), heute, TimeUnit.DAYS);
			// Only exactly 1 picks the singular string; 0 and larger counts use the plural one.
			if (overdueDays == 1)
				holder.loanDaysTimer.setText(context.getString(R.string.loan_days_timer_overdue_one, overdueDays));
			else
				holder.loanDaysTimer.setText(context.getString(R.string.loan_days_timer_overdue, overdueDays));
			holder.loanDaysAlarmImage.setImageResource(R.drawable.loan_alarm_red);
		} else if (entry.getLoanDueDate() != null) {
			// Remaining days are truncated too: a due date 36 hours ahead shows 1 with the
			// singular string.
			int days = (int)getDateDiff(heute, entry.getLoanDueDate(), TimeUnit.DAYS);
			if (days == 1)
				holder.loanDaysTimer.setText(context.getString(R.string.loan_days_timer_one, days));
			else
				holder.loanDaysTimer.setText(context.getString(R.string.loan_days_timer, days));
			holder.loanDaysAlarmImage.setImageResource(R.drawable.loan_alarm);
		}
		// A loaned entry without a due date hides the counter but is still dimmed.
		holder.loanTimerBox.setVisibility(entry.getLoanDueDate() != null ? View.VISIBLE : View.GONE);
		holder.innerLayout.setAlpha((float) 0.4);
        holder.imageView.setAlpha((float) 0.4);
	} else {
		holder.loanTimerBox.setVisibility(View.GONE);
		holder.innerLayout.setAlpha((float) 1);
        holder.imageView.setAlpha((float) 1);
	}
	
}

/**
 * One map goes from section number to first list position, the other from list position to section
 * number. SparseIntArray.get returns 0 for keys never added, so untitled positions report section
 * 0.
 */
private SparseIntArray positionForSectionMap;
private SparseIntArray sectionForPositionMap;

@Override
public int getPositionForSection(int section) {
	// A section that was never added returns position 0, the top of the list.
	return positionForSectionMap.get(section);
}

@Override
public int getSectionForPosition(int position) {
	return sectionForPositionMap.get(position);
}

@Override
public Object[] getSections() {
	return sections;
}

/**
 * Both addAll variants rebuild the section index after adding. Other changes to the list, such as
 * add, remove, sort or clear, do not, so callers must run refreshSectionMapAndList themselves.
 */
@Override
public void addAll(Collection<? extends Product> collection) {
	super.addAll(collection);
	refreshSectionMapAndList();
}
@Override
public void addAll(Product... items) {
	super.addAll(items);
	refreshSectionMapAndList();
}

/**
 * Keeps the first bitmap stored for a key and ignores null, so a repeat load never replaces a
 * cached cover.
 */
public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	if (getBitmapFromMemCache(key) == null && bitmap != null) {
		mMemoryCache.put(key, bitmap);
	}
}

public Bitmap getBitmapFromMemCache(String key) {
	return mMemoryCache.get(key);
}

/**
 * Book authors take priority over audio artists when both settings are on. Titles read "A, B:
 * Title". The lookup runs off the UI thread; the title shows until it ends, and a null result
 * leaves it. A lookup ending after the row was recycled for another entry leaves the row alone.
 */
protected final void setTitle(final TextView titleView, final Product entry) {
	// The tag records which entry this view now shows, and the background results compare against
	// it by identity.
	titleView.setTag(entry);
	SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(context);
	// Both settings default to off, which gives the plain title.
	boolean showBookAuthor = sharedPref.getBoolean("key_show_book_author", false);
	boolean showAudioInterpret = sharedPref.getBoolean("key_show_audio_interpret", false);
	if (showBookAuthor && entry.getBookId() != null && !entry.getBookId().isEmpty()) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				BooksDataSource bds = new BooksDataSource(context);
				try {
					bds.open();
					Book b = bds.get(entry.getBookId());
					if (b == null) return null;
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					// With no volume info or author list, the result is just the title; an empty
					// author list still yields ": Title".
					if (b.getVolumeInfo() != null && b.getVolumeInfo().getAuthors() != null) {
						for (String author : b.getVolumeInfo().getAuthors()) {
							if (first)
								first = false;
							else
								sb.append(", ");
							sb.append(author);
						}
						sb.append(": ");
					}
					sb.append(entry.getTitle());
					return sb.toString();
				} finally {
					// Each lookup opens and closes its own data source on the background thread,
					// and the finally block closes it even when get throws.
					bds.close();
				}
			}
			@Override
			protected void onPostExecute(String s) {
				if(s != null && titleView.getTag() == entry) {
					titleView.setText(s);
				}
			}
		};
		// The plain title is set before the task starts, so a recycled row never shows the
		// previous entry's text in the meantime.
		titleView.setText(entry.getTitle());
		// THREAD_POOL_EXECUTOR lets lookups for several rows run in parallel instead of queueing
		// one after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} else if (showAudioInterpret && entry.getMusicBrainzReleaseId() != null && !entry.getMusicBrainzReleaseId().isEmpty()) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				MusicBrainzDataSource mbds = new MusicBrainzDataSource(context);
				try {
					mbds.open();

					Release r = mbds.get(entry.getMusicBrainzReleaseId());

					// A missing release or artist list returns null and leaves the plain title;
					// otherwise artist names are joined with ", " before the title.
					if(r != null && r.getArtistList() != null) {
						StringBuilder sb = new StringBuilder();
						boolean first = true;
						for (Artist artist : r.getArtistList()) {
							if (first)
								first = false;
							else
								sb.append(", ");
							sb.append(artist.getName());
						}
						sb.append(": ");
						sb.append(entry.getTitle());
						return sb.toString();
					}
				} finally {
					mbds.close();
				}
				return null;
			}
			@Override
			protected void onPostExecute(String s) {
				if(s != null && titleView.getTag() == entry) {
					titleView.setText(s);
				}
			}
		};
		titleView.setText(entry.getTitle());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} else {
		titleView.setText(entry.getTitle());
	}
}


/**
 * Holds a row's child views as its tag, so findViewById runs only when a row is first inflated.
 */
private static class ViewHolder {
	TextView labelView;
	TextView shelf;
	ImageView imageView;
	ImageView discTypeImageView;
	LinearLayout shelfLinearLayout;
	TextView discTypeString;
	View innerLayout;
	ImageView shelfImage;
	View loanTimerBox;
	TextView loanDaysTimer;
	ImageView loanDaysAlarmImage;
	LinearLayout userRating;
}
}
