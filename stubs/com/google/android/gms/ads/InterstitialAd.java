package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial (the ad service is not rebuilt): there is no ad to
 * give, so every load reports "no fill" to the listener and nothing is ever shown.
 */
public final class InterstitialAd {

	public static final int ERROR_CODE_NO_FILL = 3;

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * This takes no AdRequest, unlike the ad library's loadAd(AdRequest).
	 */
	public void loadAd() {
		if (listener != null) {
			listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
		}
	}

	public void show() {
	}
}
