package com.rennenia.applib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;

import billing.BillingService;

/**
 * Base of the maker's activities: feature bits, the rate-us prompt, share, other apps, like, the
 * no-ads purchase and interstitial ads.
 */
public class BaseActivity extends Activity {

	/** While this bit is set the rate-us alert stays off; an app clears it when a prompt is due. */
	public static final int FEATURE_RATE_US = 512;
	/**
	 * Both the purchase and the bought-before check ask the store for this id.
	 */
	public static final String SKU_AD_BLOCK = "adblock";
	private static final String STORE_PAGE = "market://details?id=";
	private static final String OTHER_APPS = "market://search?q=pub:Rennenia";
	private static final String FB_PAGE = "https://www.facebook.com/rennenia";

	private int features;

	/**
	 * Only the feature bits are kept. isRateUsAlertEnabled reads them.
	 */
	protected void onCreate(Bundle savedInstanceState, int features, int bannerId, int interstitialId) {
		super.onCreate(savedInstanceState);
		this.features = features;
	}

	/**
	 * The form for activities with no ads: both ad ids are 0.
	 */
	protected void onCreate(Bundle savedInstanceState, int features) {
		onCreate(savedInstanceState, features, 0, 0);
	}

	/**
	 * This only sets bits and nothing here clears one, so once FEATURE_RATE_US is on, the alert
	 * stays off for this activity.
	 */
	protected void enableFeature(int feature) {
		features |= feature;
	}

	/**
	 * True only while the FEATURE_RATE_US bit is clear. Other bits play no part.
	 */
	protected boolean isRateUsAlertEnabled() {
		return (features & FEATURE_RATE_US) == 0;
	}

	/** Asks for a rating and opens this app's store page on yes. */
	protected void rateUs() {
		new AlertDialog.Builder(this).setMessage(R.string.rate_us)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						view(STORE_PAGE + getPackageName());
					}
				}).setNegativeButton(R.string.later, null).show();
	}

	protected void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " "
				+ "https://play.google.com/store/apps/details?id=" + getPackageName());
		// A null title gives the chooser its default title.
		startActivity(Intent.createChooser(intent, null));
	}

	protected void otherApps() {
		view(OTHER_APPS);
	}

	protected void fblike() {
		view(FB_PAGE);
	}

	private void view(String uri) {
		// With no app for the Uri's scheme, startActivity throws ActivityNotFoundException.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/** Asks the store for the no-ads purchase; only a purchase marks it. */
	protected void buyAdblock() {
		// Only the listener hides the loader, so it stays up until the store answers.
		showLoader();
		BillingService.purchase(this, SKU_AD_BLOCK, new BillingService.Listener() {
			@Override
			public void onResult(boolean purchased) {
				hideLoader();
				if (purchased) {
					markAdBlocked();
				}
			}
		});
	}

	/** Asks the store whether no-ads was bought before, on this or another device. */
	protected void initBilling() {
		showLoader();
		// The answer comes back from this call itself, so the loader brackets it.
		boolean purchased = BillingService.isPurchased(this, SKU_AD_BLOCK);
		hideLoader();
		if (purchased) {
			markAdBlocked();
		}
	}

	private void markAdBlocked() {
		// apply writes to disk later, but the in-memory value is set at once, so
		// Settings.isAdBlocked sees it right away.
		Settings.getPrefs(this).edit().putBoolean(Settings.AD_BLOCKED, true).apply();
		// The flag is stored first, so an override already finds isAdBlocked true.
		adBlockBought();
	}

	/** Called once no-ads is known to be bought; an app hides its ads and its button here. */
	protected void adBlockBought() {
	}

	/**
	 * Empty by default. An activity with a progress view overrides this and hideLoader together.
	 */
	protected void showLoader() {
	}

	protected void hideLoader() {
	}

	/** Loads an interstitial for the listener; shows it when it has loaded if asked to. */
	protected void interstitial(int adIndex, final boolean show, final AdListener listener) {
		// Each call makes a new ad and keeps none, so every call loads again.
		final InterstitialAd ad = new InterstitialAd(this);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (show) {
					// The ad is shown before the listener is told, so the listener runs with it
					// already up.
					ad.show();
				}
				listener.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				listener.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdClosed() {
				listener.onAdClosed();
			}

			@Override
			public void onAdLeftApplication() {
				listener.onAdLeftApplication();
			}
		});
		ad.loadAd();
	}
}
