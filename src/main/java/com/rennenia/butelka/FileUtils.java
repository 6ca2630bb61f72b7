package com.rennenia.butelka;

import android.content.Context;
import android.net.Uri;

/**
 * Turns a picked Uri into a file path where it names a file.
 */
public class FileUtils {

	/** A file: Uri's path, else null, so that the callers fall back to the media store. */
	public static String getPath(Context context, Uri uri) {
		// The match ignores case. A content: Uri or a Uri with no scheme gives null.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
}
