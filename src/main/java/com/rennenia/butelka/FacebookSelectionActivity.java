/*
 * Adds the selection fragment to the content view only on a fresh create; after a recreation the
 * fragment manager restores the earlier one, so adding again would stack a second copy.
 */
package com.rennenia.butelka;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts FacebookSelectionFragment, which fills the whole screen.
 */
public class FacebookSelectionActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FacebookSelectionFragment()).commit();
		}
	}
}
