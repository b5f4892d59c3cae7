/*
 * Checks page 0 of the product details screen and the ways an own cover picture is set, for a
 * product saved with ProductTestSupport's helpers and opened by tapping its row in the tabs list.
 * The Media provider answers the media store's query and call with a settable file path and a
 * fixed content Uri, so gallery picks and camera captures can be fed back as activity results.
 * Cover files live in the images folder under the app data root, named after the EAN; writePicture
 * creates them, and coverShown reads back what page 0 displays.
 */
package ch.garrilin.barcodedvddb.activity;

import static ch.garrilin.barcodedvddb.tabs.ProductTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.fragment.*;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

/** The product page of the details and own cover pictures. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

	/**
	 * EAN of the one product each test saves; it also names the cover file.
	 */
	private static final String EAN = "4006381333931";

	/** Stand-in of the media store: a picked picture's path; the file handed to the camera (apps before Android 11). */
	public static class Media extends ContentProvider {
		/**
		 * path is the value every query returns; scanned keeps the argument of the last call,
		 * which the camera test compares with the cover's path.
		 */
		static String path, scanned;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The returned Uri is what the camera intent carries as its output, as
			// takeOwnCoverPhoto asserts.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row holds a single value, so the query must ask for exactly one column, because
			// MatrixCursor refuses a row of another length; a null path gives a null value, as for
			// a picture with no file path.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static File cover() {
		// The cover's location, which the screen reads and the pick and capture paths write.
		return new File(SettingsFragment.getAppDataRootDir(app()), "/images/" + EAN + ".jpg");
	}

	private static void writePicture(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A real 30 by 40 JPEG at quality 90, so the cover view decodes it to a bitmap.
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Taps the product's row in the tabs and opens the details it starts. */
	private static ActivityController<DVDDetailActivity> details() {
		ListTabActivity list = openList(new Intent());
		// shown checks that row 0 of the tabs list shows "Alien" before it is tapped.
		AbsListView rows = shown(list, 0, "Alien");
		rows.performItemClick(row(rows, 0), 0, 0);
		ActivityController<DVDDetailActivity> c = Robolectric.buildActivity(DVDDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		idle();
		return c;
	}

	private static View page0(DVDDetailActivity a) {
		// Returns the view of the first DVDDetailFragment that has one, or null when no such
		// fragment has created its view.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof DVDDetailFragment && f.getView() != null) {
				return f.getView();
			}
		}
		return null;
	}

	private static Bitmap coverShown(DVDDetailActivity a) {
		// Expects the cover image view's drawable to be a BitmapDrawable and returns its bitmap.
		return ((BitmapDrawable) ((ImageView) page0(a).findViewById(R.id.imageViewDvdCover)).getDrawable()).getBitmap();
	}

	/** With the due date (red when overdue): page 0 shows every field of the product. */
	@Test
	public void productPageShowsEveryField() throws Exception {
		seed();
		Product p = product(EAN, "Alien", DVD);
		p.setShelf(shelf("Attic"));
		p.setLoaner(person("Ann", "Lee", 14));
		p.setNotes("director's cut");
		p.setPrize(9.5f);
		p.setRating((short) 7);
		// Calendar months count from zero, so month 1 is the second month, shown in the medium
		// date form checked below.
		p.setPurchased(new GregorianCalendar(2020, 1, 3).getTime());
		save(p, tag("Classic"), tag("Horror"));
		// With Ann's 14-day limit set above, a loan 20 days old is overdue, which the red box at
		// the due date checks.
		loanedDaysAgo(EAN, 20);
		writePicture(cover());
		DVDDetailActivity a = details().get();

		View page = page0(a);
		assertEquals("Alien", text(page, R.id.dvdTitleValue));
		assertEquals(EAN, text(page, R.id.dvdEanValue));
		assertEquals("Attic", text(page, R.id.dvdShelfValue));
		assertEquals("Classic\nHorror", text(page, R.id.dvdLabelValue));
		assertEquals("9.5 $", text(page, R.id.dvdPrizeValue));
		assertEquals("Feb 3, 2020", text(page, R.id.dvdPurchasedValue));
		assertEquals("director's cut", text(page, R.id.dvdNotesValue));
		assertEquals(4, ((ViewGroup) page.findViewById(R.id.userRatingBox)).getChildCount());
		assertEquals("Ann Lee", text(page, R.id.dvdLoanerValue));
		// The expected due date is formatted from the stored product, so the check does not depend
		// on the day the test runs.
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(stored(EAN).getLoanDueDate()),
				text(page, R.id.dvdLoanerReturnDateValue));
		assertEquals(R.drawable.rounded_box_red,
				shadowOf(page.findViewById(R.id.dvdLoanerReturnDateValue).getBackground()).getCreatedFromResId());
		assertNotNull(coverShown(a));
	}

	/** A product of a media type without product type, as a CSV import may store it: its type's name, its cover, no IMDb lookup. */
	@Test
	public void productOfTypeWithoutProductType() throws Exception {
		seed();
		save(product(EAN, "Alien", typeWithoutProductType("Laser")));
		writePicture(cover());
		DVDDetailActivity a = details().get();

		// With no product type, the disc type label shows the media type's own name.
		assertEquals("Laser", text(page0(a), R.id.dvdDiscTypeString));
		assertNotNull(coverShown(a));
		// The IMDb lookup item is left out of the menu for such a product.
		assertNull(menu(a).findItem(R.id.itemLookupImdb));
	}

	/** With a camera the menu offers a photo; the camera app writes the cover file, shown on return. */
	@Test
	public void takeOwnCoverPhoto() throws Exception {
		seed();
		save(product(EAN, "Alien", DVD));
		PackageManager pm = app().getPackageManager();
		// The camera feature and an activity resolving the capture intent are both set up so the
		// take-photo item is offered.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Camera";
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Registers Media under the "media" authority, so the screen's media store call reaches
		// it.
		Robolectric.setupContentProvider(Media.class, "media");
		ActivityController<DVDDetailActivity> c = details();
		DVDDetailActivity a = c.get();
		assertNull(coverShown(a));

		Menu menu = menu(a);
		assertTrue(menu.findItem(R.id.itemTakeOwnCoverImage).isVisible());
		click(menu, R.id.itemTakeOwnCoverImage);
		// The take-photo item first asks for confirmation; the positive answer starts the capture.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals("content://media/external/images/media/2",
				capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// The screen handed the cover file's path to the media store call.
		assertEquals(cover().getAbsolutePath(), Media.scanned);

		// Writes the cover file here, as the camera app would.
		writePicture(cover());
		// Pausing, delivering the result and resuming follow the order of a return from the camera
		// app; the cover shows after the resume.
		c.pause();
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		c.resume();
		idle();
		assertNotNull(coverShown(a));
	}

	/** A gallery picture is copied as the cover; a picture that cannot be copied is referenced; one without a path is refused. */
	@Test
	public void galleryPictureAsCover() throws Exception {
		seed();
		save(product(EAN, "Alien", DVD));
		Robolectric.setupContentProvider(Media.class, "media");
		File picked = new File(app().getCacheDir(), "IMG_0001.jpg");
		writePicture(picked);
		DVDDetailActivity a = details().get();

		click(menu(a), R.id.itemPickCoverImageFromGallery);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Set before the result arrives, so the screen's query finds the picked file's path.
		Media.path = picked.getAbsolutePath();
		Intent result = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
		idle();
		// The picture was copied: the cover file has the same length as the picked one.
		assertEquals(picked.length(), cover().length());
		// A copied picture leaves no gallery reference on the product.
		assertNull(stored(EAN).getGalleryImageUrl());
		assertNotNull(coverShown(a));

		assertTrue(cover().delete());
		// A path to a file that does not exist cannot be copied, so the product stores the path as
		// its gallery reference and no cover file is created.
		Media.path = "/sdcard/DCIM/gone.jpg";
		click(menu(a), R.id.itemPickCoverImageFromGallery);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		idle();
		assertEquals("Picking an image failed", ShadowToast.getTextOfLatestToast());
		assertEquals(Media.path, stored(EAN).getGalleryImageUrl());
		assertFalse(cover().exists());

		// a picture of a cloud provider, which gives no file path
		Media.path = null;
		// With no path the pick is refused with a toast, and the earlier gallery reference stays
		// stored.
		click(menu(a), R.id.itemPickCoverImageFromGallery);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		idle();
		assertEquals("Could not store the cover image", ShadowToast.getTextOfLatestToast());
		assertEquals("/sdcard/DCIM/gone.jpg", stored(EAN).getGalleryImageUrl());
	}
}
