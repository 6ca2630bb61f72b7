package com.rennenia.applib.logic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences, shared by every app built on it.
 */
public class Settings {

	/**
	 * A new file name would leave every app built on the library without its stored flags, no-ads
	 * among them.
	 */
	public static final String PREFS_NAME = "applib_prefs";
	/** Set once the no-ads purchase is known. */
	public static final String AD_BLOCKED = "ad_blocked";

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isAdBlocked(Context context) {
		// False until markAdBlocked has written the key.
		return getPrefs(context).getBoolean(AD_BLOCKED, false);
	}
}
