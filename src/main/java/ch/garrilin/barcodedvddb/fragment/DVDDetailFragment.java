/*
 * Shows one stored product in a detail screen: onResume loads the product whose EAN came in the
 * fragment arguments, and refreshData fills each section of the layout from it. The sections are
 * the title, notes, shelf, tags, price, purchase date, star rating, loan, media type and cover
 * image. The title may be prefixed with authors or artists read from the local book or MusicBrainz
 * tables when the matching preference is on. The fields mItem, dvdCover and loanerFrame are set
 * during the refresh and are read again by the menu, the delayed fade-in runnable and getDvdCover.
 * The fade-in and loan animations are loaded in onCreate, and onPause drops the cover bitmap.
 */
package ch.garrilin.barcodedvddb.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.BooksDataSource;
import ch.garrilin.barcodedvddb.db.MusicBrainzDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.googlebooks.model.Book;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.model.Tag;
import ch.garrilin.barcodedvddb.musicbrainz.model.Artist;
import ch.garrilin.barcodedvddb.musicbrainz.model.Release;
import ch.garrilin.barcodedvddb.util.ImageLoader;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DVDDetailFragment extends Fragment {
	/**
	 * Of these argument keys, only EAN is read in this class, by onResume.
	 */
	public final static String TITLE = "title";
	public final static String EAN = "ean";
	public final static String DISCTYPE = "disctype";
	/**
	 * Assigned on each refreshData with a product; stays null until then, so getDvdCover can
	 * return null.
	 */
	private ImageView dvdCover;
	/**
	 * Replaced from the database on every onResume; refreshData leaves the whole screen untouched
	 * while it is null.
	 */
	private Product mItem;
	private Animation animationFadeIn;
	private Animation loanedAnim;
	/**
	 * Stored so that the runnable posted by refreshData can start the loan animation after the
	 * cover becomes visible.
	 */
	private View loanerFrame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag Android never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		
		loanedAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.loaned_animation);
		
		animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
		// Fill-after keeps the cover at the animation's end state once the fade-in finishes,
		// instead of snapping back.
		animationFadeIn.setFillEnabled(true);
		animationFadeIn.setFillAfter(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_product_detail, container, false);
	}
	
	/**
	 * Returns at once when mItem is null. Any exception is only printed, so the sections after the
	 * failing step keep whatever they showed before.
	 */
	private void refreshData(View rootView, boolean queryImage) {
		if (mItem != null) {
			// Set activity subtitle
			getActivity().getActionBar().setSubtitle(mItem.getTitle());
			
			try {
				Resources resources = getActivity().getResources();
				
				dvdCover = (ImageView) rootView.findViewById(R.id.imageViewDvdCover);
				View notesBox = rootView.findViewById(R.id.notesBox);

				// Show title
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Both prefixes default to off, so the plain title is shown unless the user
				// enables them in the settings.
				boolean showBookAuthor = sharedPref.getBoolean("key_show_book_author", false);
				boolean showAudioInterpret = sharedPref.getBoolean("key_show_audio_interpret", false);
				TextView titleView = (TextView) rootView.findViewById(R.id.dvdTitleValue);
				// The book check comes first: when a product has both a book id and a release id
				// and both preferences are on, only authors are shown. Example: authors "A" and
				// "B" with title "T" give "A, B: T".
				if (mItem.getBookId() != null && !mItem.getBookId().isEmpty() && showBookAuthor) {
					BooksDataSource bds = new BooksDataSource(getActivity());
					bds.open();
					try {
						Book b = bds.get(mItem.getBookId());
						if (b != null && b.getVolumeInfo() != null && b.getVolumeInfo().getAuthors() != null) {
							StringBuilder sb = new StringBuilder();
							boolean first = true;
							for (String author : b.getVolumeInfo().getAuthors()) {
								if (first) {
									first = false;
								} else {
									sb.append(", ");
								}
								sb.append(author);
							}
							sb.append(": ");
							sb.append(mItem.getTitle());
							titleView.setText(sb.toString());
						} else {
							titleView.setText(mItem.getTitle());
						}
					} finally {
						// Closed in finally so the data source is released even when get throws.
						bds.close();
					}
				} else if (mItem.getMusicBrainzReleaseId() != null && !mItem.getMusicBrainzReleaseId().isEmpty() && showAudioInterpret) {
					MusicBrainzDataSource mbds = new MusicBrainzDataSource(getActivity());
					try {
						// Here open sits inside the try, so close also runs when opening fails.
						mbds.open();
						Release r = mbds.get(mItem.getMusicBrainzReleaseId());
						if (r != null && r.getArtistList() != null) {
							StringBuilder sb = new StringBuilder();
							boolean first = true;
							for (Artist artist : r.getArtistList()) {
								if (first) {
									first = false;
								} else {
									sb.append(", ");
								}
								sb.append(artist.getName());
							}
							sb.append(": ");
							sb.append(mItem.getTitle());
							titleView.setText(sb.toString());
						} else {
							titleView.setText(mItem.getTitle());
						}
					} finally {
						mbds.close();
					}
				} else {
					titleView.setText(mItem.getTitle());
				}
				
				// Show notes if available
				TextView notesView = (TextView) rootView.findViewById(R.id.dvdNotesValue);
				// An empty note hides the whole box rather than showing an empty label.
				if (mItem.getNotes() != null && !mItem.getNotes().isEmpty()) {
					notesBox.setVisibility(View.VISIBLE);
					notesView.setText(mItem.getNotes());
				} else {
					notesBox.setVisibility(View.GONE);
				}
				
				// Show details
				((TextView) rootView.findViewById(R.id.dvdEanValue)).setText(mItem.getEan() + "");
				
				// Shelf
				Shelf shelf = mItem.getShelf();
				// A shelf without a name counts as no shelf.
				if (shelf != null && shelf.getName() != null && !shelf.getName().isEmpty()) {
					((TextView) rootView.findViewById(R.id.dvdShelfValue)).setText(shelf.getName());
					rootView.findViewById(R.id.shelfBox).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.shelfBox).setVisibility(View.GONE);
				}
				
				// Show labels
				View labelBox = rootView.findViewById(R.id.labelBox);
				if (mItem.getTags() != null && !mItem.getTags().isEmpty()) {
					labelBox.setVisibility(View.VISIBLE);

					// Labels
					boolean first = true;
					// Tags are joined one per line, so three tags fill three lines of the label.
					StringBuilder sb = new StringBuilder();
					for (Tag lbl : mItem.getTags()) {
						if (first) {
							first = false;
						} else {
							sb.append("\n"); // new Line
						}
						sb.append(lbl.getName());
					}

					TextView label = (TextView) rootView.findViewById(R.id.dvdLabelValue);
					label.setText(sb.toString());
				} else {
					labelBox.setVisibility(View.GONE);
				}

				// Show prize
				View prizeBox = rootView.findViewById(R.id.prizeBox);
				// Only a price above zero is shown; zero or below hides the box.
				if (mItem.getPrize() > 0) {
					prizeBox.setVisibility(View.VISIBLE);
					TextView prizeValue = (TextView) rootView.findViewById(R.id.dvdPrizeValue);
					// When no symbol is saved, the fallback is the currency of the default locale,
					// written as it appears in the US locale.
					String currencySymbol = sharedPref.getString("key_currency_symbol", NumberFormat.getCurrencyInstance().getCurrency().getSymbol(Locale.US));
					// The amount uses the default locale's number format with the symbol appended
					// after a space, e.g. 19.9 shows as "19.9 CHF" under an English locale.
					prizeValue.setText(NumberFormat.getNumberInstance().format(mItem.getPrize()) + " " + currencySymbol);
				} else {
					prizeBox.setVisibility(View.GONE);
				}

				// Show purchased date
				View purchasedBox = rootView.findViewById(R.id.purchasedBox);
				if (mItem.getPurchased() != null) {
					purchasedBox.setVisibility(View.VISIBLE);
					TextView purchasedValue = (TextView) rootView.findViewById(R.id.dvdPurchasedValue);
					purchasedValue.setText(DateFormat.getDateInstance().format(mItem.getPurchased()));
				} else {
					purchasedBox.setVisibility(View.GONE);
				}
				
				// Rating
				LinearLayout userRating = (LinearLayout) rootView.findViewById(R.id.userRatingBox);
				// The rating counts half stars, so 7 draws 3 full stars (7 / 2) and one half star
				// (7 % 2 == 1).
				if (mItem.getRating() > 0) {
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				            ViewGroup.LayoutParams.WRAP_CONTENT,
				            ViewGroup.LayoutParams.WRAP_CONTENT);
					 
					// Clearing first keeps stars from piling up when the screen is refreshed on
					// each resume.
					userRating.removeAllViews();
					boolean addHalfStar = (mItem.getRating() % 2 == 1 ? true : false);
					Log.d("Rating", "Rating = " + mItem.getRating() + "; % = " + (mItem.getRating() % 2) + "; half = " + mItem.getRating()/2);
					for (int i = 0; i < (mItem.getRating()/2); i++) {
						ImageView ratingImg = new ImageView(getActivity());
						ratingImg.setImageResource(R.drawable.ic_action_important);
						userRating.addView(ratingImg, lp);
					}
					if (addHalfStar) {
						ImageView ratingImg = new ImageView(getActivity());
						ratingImg.setImageResource(R.drawable.ic_action_half_important);
						userRating.addView(ratingImg, lp);
					}
					userRating.setVisibility(View.VISIBLE);
				} else {
					userRating.setVisibility(View.GONE);
				}
				
				// Show loaner & return date (if available)
				Person person = mItem.getLoaner();
				TextView loaner = (TextView) rootView.findViewById(R.id.dvdLoanerValue);
				// The frame is stored in the field even when hidden; the posted runnable still
				// animates it.
				loanerFrame = rootView.findViewById(R.id.dvd_detail_loaner_frame);
				TextView returnDate = (TextView) rootView.findViewById(R.id.dvdLoanerReturnDateValue);
				if (person != null) {
					loanerFrame.setVisibility(View.VISIBLE);
					StringBuilder sb = new StringBuilder(person.getFirstName());
					if (person.getSecondName() != null) {
						sb.append(" ");
						sb.append(person.getSecondName());
					}
					loaner.setText(sb.toString());
					returnDate.setText(SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(mItem.getLoanDueDate()));
					// A due date earlier than now marks the return date with a red box.
					if (mItem.getLoanDueDate().before(new Date(System.currentTimeMillis()))) {
						returnDate.setBackgroundResource(R.drawable.rounded_box_red);
					}
				} else {
					loanerFrame.setVisibility(View.GONE);
					loaner.setText("");
					returnDate.setText("");
				}
				
				// Show disc type
				TextView otherTextView = (TextView) rootView.findViewById(R.id.dvdDiscTypeString);
				// Reset first so a media type name left over from an earlier refresh does not stay
				// visible.
				otherTextView.setText(null);
				otherTextView.setVisibility(View.GONE);
				ImageView productTypeView = (ImageView) rootView.findViewById(R.id.imageViewDiscType);
				// A logo is used only when the media type names one and is not forced to text;
				// otherwise the type's name is shown as text.
				if (mItem.getMediaType() != null && !mItem.getMediaType().isForceText() && mItem.getMediaType().getResourceLogoName() != null) {
					// getIdentifier looks up the drawable by its name in this package at run time
					// and returns 0 when no such drawable exists.
					productTypeView.setImageResource(getResources().getIdentifier(mItem.getMediaType().getResourceLogoName(), "drawable", getActivity().getPackageName()));
					productTypeView.setVisibility(View.VISIBLE);
				} else {
					productTypeView.setImageDrawable(null);
					productTypeView.setVisibility(View.GONE);
					// Without a media type there is no name to show either.
					if (mItem.getMediaType() != null) {
						otherTextView.setText(mItem.getMediaType().getName());
						otherTextView.setVisibility(View.VISIBLE);
					}
				}
				
				File root = SettingsFragment.getAppDataRootDir(getActivity());
				File dir = new File(root, "/images/");
				File imageFile = null;
				// A gallery path takes priority. Otherwise the cover is expected at
				// <root>/images/<EAN>.jpg, e.g. EAN 123 gives images/123.jpg.
				if (mItem.getGalleryImageUrl() != null) {
					imageFile = new File(mItem.getGalleryImageUrl());
					Log.d("DVDDetailFragment", "Load image from gallery: " + mItem.getGalleryImageUrl());
				} else {
					imageFile = new File(dir, mItem.getEan() + ".jpg");
					Log.d("DVDDetailFragment", "Load image from SD card: " + imageFile.getAbsolutePath());
				}
				
				Bitmap image = null;
				if (imageFile != null && imageFile.exists()) {
					// Decoded with a requested size of 480 by 640 to limit memory use.
					image = ImageLoader.decodeSampledBitmapFromFile(imageFile.getAbsolutePath(), 480, 640);
					// A product without a media type or product type gets its cover without
					// polishing.
					if (image != null && mItem.getMediaType() != null && mItem.getMediaType().getProductType() != null) {
						// post styling and polishings
						switch (mItem.getMediaType().getProductType()) {
							// These disc and game types get the movie overlay plus rounded corners
							// with radius 4 scaled by screen density.
							case DVD:
							case BD:
							case HD:
							case BD3D:
							case GAME:
								float density = getResources().getDisplayMetrics().density;
								try {
									// First decode with inJustDecodeBounds=true to check dimensions
							        BitmapFactory.Options options = new BitmapFactory.Options();
							        options.inJustDecodeBounds = true;
							        BitmapFactory.decodeResource(resources, R.drawable.movie_overlay, options);

							        // Calculate inSampleSize
							        options.inSampleSize = ImageLoader.calculateInSampleSize(options, dvdCover.getWidth(), dvdCover.getHeight());

							        options.inJustDecodeBounds = false;
									// If memory runs out here or in the next step, the catch keeps
									// whatever image had been reached; a merged but unrounded
									// cover is possible.
									image = ImageLoader.mergeBitmaps(image, BitmapFactory.decodeResource(getResources(), R.drawable.movie_overlay));
									image = ImageLoader.getRoundedCornerBitmap(image, density, 4, image.getWidth(), image.getHeight(), false, false, false, false);
								} catch(OutOfMemoryError oome) {
									// fail without polishing...
									Log.d("DVDDetailFragment", "OutOfMemory catched, don't polish bitmap", oome);
								}
								break;
							// All other product types get the book overlay merged in, without
							// rounded corners.
							default:
								// default strategy
								try {
									// First decode with inJustDecodeBounds=true to check dimensions
							        BitmapFactory.Options options = new BitmapFactory.Options();
							        options.inJustDecodeBounds = true;
							        BitmapFactory.decodeResource(resources, R.drawable.book_overlay, options);

							        // Calculate inSampleSize
							        options.inSampleSize = ImageLoader.calculateInSampleSize(options, dvdCover.getWidth(), dvdCover.getHeight());

							        options.inJustDecodeBounds = false;
									image = ImageLoader.mergeBitmaps(image, BitmapFactory.decodeResource(getResources(), R.drawable.book_overlay));
								} catch(OutOfMemoryError oome) {
									// fail without polishing...
									Log.d("DVDDetailFragment", "OutOfMemory catched, don't polish bitmap", oome);
								}
								break;
						}
					}
					
					// Hide in order to animate fade-in...
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// With the animation enabled, the cover is set while invisible and shown on a
					// later UI message so the fade-in starts from nothing.
					if (sharedPrefs.getBoolean("key_show_product_details_animation", false)) {
						dvdCover.setVisibility(View.INVISIBLE);
						dvdCover.setImageBitmap(image);
						dvdCover.post(new Runnable() {
							@Override
							public void run() {
								Context context = getActivity();
								// By the time the runnable runs the fragment may be detached, and
								// then getActivity returns null; the animations are skipped in
								// that case.
								if (context != null) {
									dvdCover.setVisibility(View.VISIBLE);
									dvdCover.startAnimation(animationFadeIn);
									if (loanerFrame != null) {
										loanerFrame.startAnimation(loanedAnim);
									}
								}
							}
						});
					} else {
						dvdCover.setImageBitmap(image);
					}
					
				} else {
					// When no file is found, the cover is cleared so an earlier product's image
					// does not remain.
					dvdCover.setImageBitmap(null);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.detailsmenu, menu);
		// With no product loaded, the full menu from the resource stays as it is.
		if (mItem != null) {
			// remove search on IMDB button if it isn't a movie; a media type without product type,
			// as a CSV import may store it, is none either
			if (mItem.getMediaType() == null || mItem.getMediaType().getProductType() == null) {
				// Media types without a product type lose the IMDB lookup as well.
				menu.removeItem(R.id.itemLookupImdb);
			} else {
				// Only DVD, BD, BD3D and HD keep the IMDB item; GAME loses it here even though it
				// gets the movie overlay.
				switch (mItem.getMediaType().getProductType()) {
					case DVD:
					case BD:
					case BD3D:
					case HD:
						break;
					default:
						menu.removeItem(R.id.itemLookupImdb);
						break;
				}
			}
			
			// show own cover image item only if a camera is available
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				MenuItem item = menu.findItem(R.id.itemTakeOwnCoverImage);
				item.setVisible(true);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on every resume shows edits made on other screens when the user returns here.
		ProductDataSource ds = new ProductDataSource(getActivity());
		ds.open();
		try {
			// The fragment arguments must carry the EAN key; it is the only lookup key used.
			mItem = ds.get(getArguments().getString(EAN));
		} finally {
			ds.close();
		}
		
		// getView is the layout inflated in onCreateView.
		refreshData(getView(), false);
	}
	
	/**
	 * Returns the view from the last refresh, or null before any product has been shown.
	 */
	public ImageView getDvdCover() {
		return dvdCover;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The cover is looked up through the activity, not this fragment's view. Clearing its
		// bitmap drops the reference while paused, and onResume's refresh loads it again.
		ImageView myDvdCover = ((ImageView)getActivity().findViewById(R.id.imageViewDvdCover));
		if (myDvdCover != null) {
			myDvdCover.destroyDrawingCache();
			myDvdCover.setImageBitmap(null);
			myDvdCover.invalidate();
		}
	}
}
