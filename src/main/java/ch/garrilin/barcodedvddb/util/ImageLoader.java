package ch.garrilin.barcodedvddb.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Static image helpers: sampled decoding, overlays and rounded corners. SDImageLoader runs them off
 * the UI thread.
 */
public class ImageLoader {

	/**
	 * Decodes the file sampled down to about reqWidth x reqHeight. Null when it cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Largest power of two that keeps both sides at least as big as requested. 1 when the image is
	 * smaller, its size is unknown or the requested size is not positive (e.g. a view not laid out
	 * yet).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Draws overlay stretched over base, in a new bitmap of base's size. Null when base is null;
	 * without overlay it is a copy of base.
	 */
	public static Bitmap mergeBitmaps(Bitmap base, Bitmap overlay) {
		if (base == null) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(base, 0, 0, null);
		if (overlay != null) {
			canvas.drawBitmap(overlay, null, new Rect(0, 0, base.getWidth(), base.getHeight()), null);
		}
		return result;
	}

	/**
	 * Scales bitmap to width x height and rounds the selected corners with radius dp (radius *
	 * density pixels). Corners passed as false stay square.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float density, int radius, int width, int height,
			boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
		Bitmap output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final float roundPx = radius * density;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);

		// The mask: a rounded rectangle, with the unrounded corners painted square again.
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		if (!topLeft) {
			canvas.drawRect(0, 0, width / 2, height / 2, paint);
		}
		if (!topRight) {
			canvas.drawRect(width / 2, 0, width, height / 2, paint);
		}
		if (!bottomLeft) {
			canvas.drawRect(0, height / 2, width / 2, height, paint);
		}
		if (!bottomRight) {
			canvas.drawRect(width / 2, height / 2, width, height, paint);
		}

		// The image is drawn only where the mask is.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rect, paint);

		return output;
	}
}
