/*
 * Shows one row per player, each holding a label, a picture URL and a name, lets each row's
 * picture be replaced, and then launches the game with the chosen pictures. onCreateView inflates
 * the layout. onActivityCreated then builds the rows from shared preferences and binds them to a
 * ListImagesAdapter in Facebook mode. updateAdapter and setCurrentUser write into those same row
 * arrays. The Done view passes column 1 of every row to ButelkaActivity.
 */
package com.rennenia.butelka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FacebookSelectionFragment extends Fragment {
	/**
	 * Set in onActivityCreated so other code can reach the live fragment and call updateAdapter;
	 * it keeps pointing at the most recently created instance.
	 */
	public static FacebookSelectionFragment instance;
	private ListView listView;
	private ListImagesAdapter imagesAdapter;
	private TextView done;
	private final String PREFS_NAME = "butelka_prefs";
	private final String PREFS_NUMBER_OF_PLAYERS = "number_of_players";
	private final String INTENT_EXTRA_FACEBOOK = "facebook";
	private SharedPreferences prefs;
	String accessToken;
	/**
	 * Needs the fragment's view, so it can only run once onCreateView has returned.
	 */
	private void initPrefs() {
		prefs = getView().getContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * Overwrites the picture URL and name of the row whose image was last tapped, as recorded in
	 * the adapter's imageClicked, then redraws the list.
	 */
	public void updateAdapter(String id, String name) {
		imagesAdapter
				.getList()
				.get(imagesAdapter.getImageClicked())[1] = "http://graph.facebook.com/"
				+ id + "/picture?type=square";
		imagesAdapter.getList().get(imagesAdapter.getImageClicked())[2] = name;
		imagesAdapter.notifyDataSetChanged();
	}
	public void setCurrentUser(String id, String name) {
		imagesAdapter
				.getList()
				.get(0)[1] = "http://graph.facebook.com/"
				+ id + "/picture?type=square";
		imagesAdapter.getList().get(0)[2] = name;
		imagesAdapter.notifyDataSetChanged();
	}
	private void startGameActivity() {
		ArrayList<String> filesArr = new ArrayList<String>();
		// Rows with no chosen picture contribute an empty string, so the array always has one
		// entry per player, in row order.
		for (int i = 0; i < imagesAdapter.getList().size(); i++) {
			Log.d("Butelka", imagesAdapter.getList().get(i)[0]+" value is "+imagesAdapter.getList().get(i)[1]);
			filesArr.add(imagesAdapter.getList().get(i)[1]);
		}
		String[] imagesPaths = filesArr.toArray(new String[filesArr.size()]);
		Intent intent = new Intent(getView().getContext(),
				ButelkaActivity.class);
		intent.putExtra("dotyk", true);
		intent.putExtra(INTENT_EXTRA_FACEBOOK, imagesPaths);
		((Activity)getView().getContext()).finish();
		// The host activity is finished before the game starts, so going back from the game does
		// not return to this screen.
		getView().getContext().startActivity(intent);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		initPrefs();
		instance = this;
		ArrayList<String[]> arr = new ArrayList<String[]>();

		// The player count defaults to 2. Only row 0 is prefilled, and only when a current user id
		// is stored. For example, 3 players with a stored id give row "1." filled and rows "2."
		// and "3." blank.
		for (int i = 0; i < prefs.getInt(PREFS_NUMBER_OF_PLAYERS, 2); i++) {
			String[] s;
			if(i==0&&!prefs.getString("current_user_id", "").equals(""))
			{
				 s = new String[] { (i + 1) + ".", "http://graph.facebook.com/"+
							prefs.getString("current_user_id", "")+"/picture?type=square",prefs.getString("current_user_name", "") };
			}
			else
			 s = new String[] { (i + 1) + ".", "","" };
			arr.add(s);
		}

		done = (TextView) getView().findViewById(R.id.fb_selection_done);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startGameActivity();
			}
		});
		listView = (ListView) getView().findViewById(R.id.fb_selection_list);
		imagesAdapter = new ListImagesAdapter((Activity) getView()
				.getContext(), arr, true);
		listView.setAdapter(imagesAdapter);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fb_friends_list_dialog,
				container, false);
	}
}
