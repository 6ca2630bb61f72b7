package com.rennenia.butelka.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Decodes seat pictures near the size they are shown at. A read of the bounds comes first; the
 * decode that follows picks the power-of-two sample size from them.
 */
public class BitmapProccesser {

	/**
	 * These are shared by every call. Each decode uses the sizes from the latest read, so a read
	 * and its decode must run as a pair.
	 */
	private static int width;
	private static int height;

	public static void readDimens(String path) {
		BitmapFactory.Options options = boundsOptions();
		// With inJustDecodeBounds set, the decode returns null and only fills outWidth and
		// outHeight. An unreadable file leaves both at -1.
		BitmapFactory.decodeFile(path, options);
		keep(options);
	}

	public static void readDimensFromStream(InputStream stream) {
		BitmapFactory.Options options = boundsOptions();
		// This consumes the stream, so the decode that follows opens a new one.
		BitmapFactory.decodeStream(stream, null, options);
		keep(options);
	}

	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		return BitmapFactory.decodeFile(path, sampled(reqWidth, reqHeight));
	}

	public static Bitmap decodeSampledBitmapFromStream(String url, int reqWidth, int reqHeight)
			throws IOException {
		InputStream stream = new URL(url).openStream();
		try {
			return BitmapFactory.decodeStream(stream, null, sampled(reqWidth, reqHeight));
		} finally {
			// Closed even when decoding throws.
			stream.close();
		}
	}

	private static BitmapFactory.Options boundsOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		return options;
	}

	private static void keep(BitmapFactory.Options options) {
		width = options.outWidth;
		height = options.outHeight;
	}

	/** The largest power of two that keeps both sides at or above the asked size. */
	private static BitmapFactory.Options sampled(int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Example: 1000 by 800 asked at 200 by 200. Halving gives 500 by 400, then 250 by 200, and
		// 125 fails, so the size is 4. Sizes of -1 keep it at 1.
		while (width / (options.inSampleSize * 2) >= reqWidth
				&& height / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		return options;
	}
}
