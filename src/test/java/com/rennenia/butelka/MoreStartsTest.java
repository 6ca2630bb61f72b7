/*
 * Robolectric tests for three screens. The first checks that the settings screen keeps its
 * checkbox and text values across a rebuild. The second seeds the stored player count and current
 * user, then checks that the Facebook selection screen builds its rows from them and starts the
 * game with one picture per player. The third checks that the side menu adapter orders items by
 * key, binds rows, reports taps by key and follows added and removed keys.
 */
package com.rennenia.butelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.sidemenu.ApplibSideMenuAdapter;
import com.rennenia.applib.sidemenu.ApplibSideMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreStartsTest {

	@Test
	public void settingsScreenKeepsTouchSensorAndSensitivity() {
		// A fresh settings screen must show the sensor box checked.
		ActivityController<Ustawienia> first = Robolectric.buildActivity(Ustawienia.class).setup();
		assertTrue(first.get().sensor.isChecked());
		first.get().sensor.setChecked(false);
		first.get().dotyk.setChecked(false);
		first.get().czulosc.setText("35");
		// The first instance is paused and stopped before a second one is built, so the asserts
		// below only pass if the values were stored rather than kept in the old instance.
		first.pause().stop();

		Ustawienia again = Robolectric.buildActivity(Ustawienia.class).setup().get();
		assertFalse(((CheckBoxPreference) again.findPreference("sensor")).isChecked());
		assertFalse(((CheckBoxPreference) again.findPreference("dotyk")).isChecked());
		assertEquals("35", ((EditTextPreference) again.findPreference("czulosc")).getText());
		// The file is read directly with a default of true. The assert therefore fails unless
		// false was written to the same file the game activity names in PREF.
		assertFalse(again.getSharedPreferences(ButelkaActivity.PREF, Context.MODE_PRIVATE).getBoolean("sensor", true));
	}

	@Test
	public void facebookSelectionFillsRowsAndStartsTheGameWithThePictures() {
		Context context = RuntimeEnvironment.getApplication();
		// The values are committed synchronously before the activity is built. The stored count of
		// 3 is what yields three rows.
		context.getSharedPreferences("butelka_prefs", Context.MODE_PRIVATE).edit().putInt("number_of_players", 3)
				.putString("current_user_id", "42").putString("current_user_name", "Ala").commit();
		FacebookSelectionActivity host = Robolectric.buildActivity(FacebookSelectionActivity.class).setup().get();
		ListView list = (ListView) host.findViewById(R.id.fb_selection_list);
		// Each row is a string array: index 1 is a picture path that holds the user id between
		// slashes, and index 2 is the name. The later checks read this same list, so they see
		// changes the fragment makes after setup.
		List<String[]> rows = ((ListImagesAdapter) list.getAdapter()).getList();
		assertEquals(3, rows.size());
		assertEquals("Ala", rows.get(0)[2]);
		assertTrue(rows.get(0)[1].contains("/42/"));

		// The fragment is reached through its static instance field, which setup has filled. The
		// next assert only checks that row 0's picture follows the new id.
		FacebookSelectionFragment.instance.updateAdapter("7", "Ola");
		assertTrue(rows.get(0)[1].contains("/7/"));
		FacebookSelectionFragment.instance.setCurrentUser("9", "Ela");
		assertEquals("Ela", rows.get(0)[2]);

		// Tapping done must start the game with a "facebook" extra holding one entry per player.
		// Row 0 carries user 9 from setCurrentUser, an unchosen row gives an empty string, and the
		// selection screen finishes itself.
		host.findViewById(R.id.fb_selection_done).performClick();
		Intent game = shadowOf(host).getNextStartedActivity();
		assertEquals(ButelkaActivity.class.getName(), game.getComponent().getClassName());
		String[] pictures = game.getStringArrayExtra("facebook");
		assertEquals(3, pictures.length);
		assertTrue(pictures[0].contains("/9/"));
		assertEquals("", pictures[1]);
		assertTrue(host.isFinishing());
	}

	/**
	 * Red text, a blue icon and the separator flag give getView something visible to check.
	 */
	private static ApplibSideMenuItem item(String text, boolean divider) {
		ApplibSideMenuItem item = new ApplibSideMenuItem();
		item.itemText = text;
		item.itemTextColor = Color.RED;
		item.itemIcon = new ColorDrawable(Color.BLUE);
		item.itemHasSeparatorBelow = divider;
		return item;
	}

	@Test
	public void sideMenuShowsItemsReportsTheTappedKeyAndChangesRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SparseArray<ApplibSideMenuItem> items = new SparseArray<ApplibSideMenuItem>();
		// Keys go in as 20 then 10, but SparseArray sorts by key, so position 0 is key 10 "Rules"
		// and position 1 is key 20 "Share".
		items.put(20, item("Share", false));
		items.put(10, item("Rules", true));
		final List<Integer> clicked = new ArrayList<Integer>();
		ApplibSideMenuAdapter adapter = new ApplibSideMenuAdapter(activity, items) {
			@Override
			public void onItemSideMenuClicked(int menuId) {
				clicked.add(menuId);
			}
		};
		ListView parent = new ListView(activity);
		View row = adapter.getView(0, null, parent);
		TextView text = (TextView) row.findViewById(com.rennenia.applib.R.id.menu_elem_tv);
		assertEquals("Rules", text.getText().toString());
		assertEquals(Color.RED, text.getCurrentTextColor());
		assertNotNull(text.getTypeface());
		assertNotNull(text.getCompoundDrawables()[0]);
		assertEquals(View.VISIBLE, row.findViewById(com.rennenia.applib.R.id.menu_elem_divider_layout).getVisibility());

		// The old row is passed in as convertView. Because the same TextView now shows "Share",
		// the row was reused and rebound rather than inflated again.
		row = adapter.getView(1, row, parent);
		assertEquals("Share", text.getText().toString());
		assertEquals(View.GONE, row.findViewById(com.rennenia.applib.R.id.menu_elem_divider_layout).getVisibility());
		// The tap reports key 20, not position 1.
		text.performClick();
		assertEquals(20, (int) clicked.get(0));

		// Key 15 sorts between 10 and 20, so it lands at position 1. After key 10 is removed, the
		// order is 15, 20 and "About" comes first.
		adapter.addMenuItem(15, item("About", false));
		assertEquals(3, adapter.getCount());
		assertEquals(15, adapter.getItemId(1));
		adapter.removeMenuItem(10);
		assertEquals(2, adapter.getCount());
		assertEquals("About", adapter.getItem(0).itemText);
	}
}
