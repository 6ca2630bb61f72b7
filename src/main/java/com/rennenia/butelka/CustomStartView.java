/*
 * Start screen view. The first tap on the start button animates a hidden dropdown with a
 * player-count spinner into view, and the next tap opens a dialog asking who plays. Each choice
 * either starts ButelkaActivity directly or opens a list dialog with one row per stored player
 * count. That dialog's done button collects the row values into a string array extra and starts
 * the game. The spinner saves the count in shared preferences, and the list dialogs read it back.
 * The dialog field must be set by the who-plays dialog before any done button dismisses it.
 */
package com.rennenia.butelka;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CustomStartView extends RelativeLayout implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	private Button startBtn;
	private LinearLayout dropdownLayout;
	private Spinner playersPicker;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Preference file and key shared by the spinner, which writes the player count, and the three
	 * list dialogs, which read it with a default of 2.
	 */
	private final String PREFS_NAME = "butelka_prefs";
	private final String PREFS_NUMBER_OF_PLAYERS = "number_of_players";
	private Dialog dialog;
	private final String INTENT_EXTRA_WRITE_NAMES = "write_names";
	private final String INTENT_EXTRA_IMAGES = "images";
	/**
	 * False until the first start tap; it decides whether a tap expands the dropdown or opens the
	 * who-plays dialog.
	 */
	private boolean expanded = false;
	private Intent gameIntent;
	private static final int PICK_IMAGE = 3251;
	private Dialog writeNamesDialog;
	private ListImagesAdapter imagesAdapter;
	private Dialog pickImagesFromGalleryDialog;

	public CustomStartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomStartView(Context context) {
		super(context);
		init(context);
	}

	public ListImagesAdapter getImagesAdapter() {
		return imagesAdapter;
	}

	private void initPrefs() {
		prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	private void init(Context context) {
		((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.custom_start_view_layout, this, true);

		startBtn = (Button) findViewById(R.id.custom_start_start);
		startBtn.setOnClickListener(this);

		dropdownLayout = (LinearLayout) findViewById(R.id.custom_dropdown_layout);

		playersPicker = (Spinner) findViewById(R.id.gracze);
		playersPicker.setOnItemSelectedListener(this);

		// The dropdown starts hidden until expandView measures and reveals it. initPrefs must have
		// run before onItemSelected writes through editor or a dialog reads the count.
		collapseView();
		initPrefs();
	}

	public void expandView() {
		startBtn.setBackgroundResource(R.drawable.start2);
		// Swaps the button image and grows the dropdown from 0 to its measured height over 300
		// milliseconds.
		dropdownLayout.startAnimation(expand(dropdownLayout, true, 300));
	}

	public void collapseView() {
		dropdownLayout.setVisibility(View.GONE);
		requestLayout();
	}

	private void showPickFromContactsDialog() {
		pickImagesFromGalleryDialog = new Dialog(getContext());
		pickImagesFromGalleryDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		pickImagesFromGalleryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pickImagesFromGalleryDialog.setContentView(R.layout.with_who_play_write_dialog);

		ListView list = (ListView) pickImagesFromGalleryDialog.findViewById(R.id.pick_dialog_write_list);

		ArrayList<String[]> arr = new ArrayList<String[]>();
		// One row per player, numbered from 1 with an empty value slot. A stored count of 4 gives
		// rows 1. to 4.; with nothing stored, the default of 2 applies.
		for (int i = 0; i < prefs.getInt(PREFS_NUMBER_OF_PLAYERS, 2); i++) {
			String[] s = { (i + 1) + ".", "" };
			arr.add(s);
		}

		// Passes true here and false in the gallery variant. Apart from that, the done handlers
		// differ only by the from_contacts extra.
		imagesAdapter = new ListImagesAdapter((Activity) getContext(), arr, true);
		list.setAdapter(imagesAdapter);

		TextView done = (TextView) pickImagesFromGalleryDialog.findViewById(R.id.pick_dialog_write_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> filesArr = new ArrayList<String>();
				for (int i = 0; i < imagesAdapter.getList().size(); i++) {
					Log.d("Butelka",
							imagesAdapter.getList().get(i)[0] + " value is "
									+ imagesAdapter.getList().get(i)[1]);
					// Index 1 of each row is its value, so the extra array keeps row order and
					// holds an empty string for any row whose value was never set.
					filesArr.add(imagesAdapter.getList().get(i)[1]);
				}
				String[] imagesPaths = filesArr.toArray(new String[filesArr.size()]);

				gameIntent = new Intent(getContext(), ButelkaActivity.class);
				gameIntent.putExtra("dotyk", true);
				gameIntent.putExtra("from_contacts", true);
				gameIntent.putExtra(INTENT_EXTRA_IMAGES,
						imagesPaths);
				// dialog is the who-plays dialog built in showPickWithWhoPlayDialog, so both
				// dialogs close before the game starts. Request code 77 is the same on every path
				// into ButelkaActivity.
				dialog.dismiss();
				pickImagesFromGalleryDialog.dismiss();
				((Activity) getContext()).startActivityForResult(gameIntent,
						77);
			}
		});

		pickImagesFromGalleryDialog.show();
	}

	private void showPickFromGalleryDialog() {
		pickImagesFromGalleryDialog = new Dialog(getContext());
		pickImagesFromGalleryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pickImagesFromGalleryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pickImagesFromGalleryDialog.setContentView(R.layout.with_who_play_write_dialog);

		ListView list = (ListView) pickImagesFromGalleryDialog.findViewById(R.id.pick_dialog_write_list);

		ArrayList<String[]> arr = new ArrayList<String[]>();
		for (int i = 0; i < prefs.getInt(PREFS_NUMBER_OF_PLAYERS, 2); i++) {
			String[] s = { (i + 1) + ".", "" };
			arr.add(s);
		}

		imagesAdapter = new ListImagesAdapter((Activity) getContext(), arr, false);
		list.setAdapter(imagesAdapter);

		TextView done = (TextView) pickImagesFromGalleryDialog.findViewById(R.id.pick_dialog_write_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> filesArr = new ArrayList<String>();
				for (int i = 0; i < imagesAdapter.getList().size(); i++) {
					Log.d("Butelka",
							imagesAdapter.getList().get(i)[0] + " value is "
									+ imagesAdapter.getList().get(i)[1]);
					filesArr.add(imagesAdapter.getList().get(i)[1]);
				}
				String[] imagesPaths = filesArr.toArray(new String[filesArr.size()]);

				gameIntent = new Intent(getContext(), ButelkaActivity.class);
				gameIntent.putExtra("dotyk", true);
				gameIntent.putExtra(INTENT_EXTRA_IMAGES,
						imagesPaths);
				dialog.dismiss();
				pickImagesFromGalleryDialog.dismiss();
				((Activity) getContext()).startActivityForResult(gameIntent,
						77);
			}
		});

		pickImagesFromGalleryDialog.show();
	}

	private void showPickWithWhoPlayDialog() {
		dialog = new Dialog(getContext());
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.with_who_play_dialog);

		TextView pickFb = (TextView) dialog
				.findViewById(R.id.pick_dialog_fb);
		pickFb.setOnClickListener(this);

		TextView pickGallery = (TextView) dialog
				.findViewById(R.id.pick_dialog_gallery);
		pickGallery.setOnClickListener(this);

		TextView writeNames = (TextView) dialog
				.findViewById(R.id.pick_dialog_write);
		writeNames.setOnClickListener(this);

		TextView none = (TextView) dialog
				.findViewById(R.id.pick_dialog_none);
		none.setOnClickListener(this);

		dialog.show();
	}

	private void showWriteNamesDialog() {
		writeNamesDialog = new Dialog(getContext());
		writeNamesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		writeNamesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		writeNamesDialog.setContentView(R.layout.with_who_play_write_dialog);

		final ListView list = (ListView) writeNamesDialog.findViewById(R.id.pick_dialog_write_list);
		// Lets focusable views inside the rows take focus.
		list.setItemsCanFocus(true);
		ArrayList<String[]> arr = new ArrayList<String[]>();
		for (int i = 0; i < prefs.getInt(PREFS_NUMBER_OF_PLAYERS, 2); i++) {
			String[] s = { (i + 1) + ".", "" };
			arr.add(s);
		}

		final WriteNamesAdapter adapter = new WriteNamesAdapter(
				(Activity) getContext(), arr);
		list.setAdapter(adapter);

		TextView done = (TextView) writeNamesDialog.findViewById(R.id.pick_dialog_write_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus is cleared before the rows are read, so no row is still being edited when
				// the names are collected.
				list.clearFocus();
				ArrayList<String> namesArr = new ArrayList<String>();
				for (int i = 0; i < adapter.getList().size(); i++) {
					Log.d("Butelka",
							adapter.getList().get(i)[0] + " value is "
									+ adapter.getList().get(i)[1]);
					namesArr.add(adapter.getList().get(i)[1]);
				}
				String[] names = namesArr.toArray(new String[namesArr.size()]);

				gameIntent = new Intent(getContext(), ButelkaActivity.class);
				gameIntent.putExtra("dotyk", true);
				gameIntent.putExtra(INTENT_EXTRA_WRITE_NAMES, names);
				dialog.dismiss();
				writeNamesDialog.dismiss();
				((Activity) getContext()).startActivityForResult(gameIntent,
						77);
			}
		});

		writeNamesDialog.show();
	}

	@Override
	public void onClick(View v) {
		// Serves both the start button and the four who-plays options, because init and
		// showPickWithWhoPlayDialog register this view as their listener.
		switch (v.getId()) {
		case R.id.custom_start_start:
			if (expanded) {
				showPickWithWhoPlayDialog();
			} else {
				expandView();
				expanded = true;
			}
			break;
		case R.id.pick_dialog_fb:
			showPickFromContactsDialog();
			break;
		case R.id.pick_dialog_gallery:
			showPickFromGalleryDialog();
			break;
		case R.id.pick_dialog_write:
			showWriteNamesDialog();
			break;
		case R.id.pick_dialog_none:
			// No list dialog is shown on this path, so the game starts with only the dotyk extra
			// and no names or images.
			dialog.dismiss();
			gameIntent = new Intent(getContext(), ButelkaActivity.class);
			gameIntent.putExtra("dotyk", true);
			((Activity) getContext()).startActivityForResult(gameIntent,
					77);
			break;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Spinner positions start at 2 players: position 0 stores 2 and position 3 stores 5.
		// commit writes the value synchronously.
		int lgraczy = pos + 2;
		editor.putInt(PREFS_NUMBER_OF_PLAYERS, lgraczy);
		editor.commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Builds, but does not start, the height animation for v. It first calls v's own onMeasure
	 * through reflection, with width at most the parent's measured width and unconstrained height,
	 * to learn the height v wants even while GONE. If that fails, the stack trace is printed and
	 * the last measured height is used.
	 */
	private Animation expand(final View v, final boolean expand,
			final int duration) {
		try {
			Method m = v.getClass().getDeclaredMethod("onMeasure", int.class,
					int.class);
			m.setAccessible(true);
			m.invoke(v,
					MeasureSpec.makeMeasureSpec(
							((View) v.getParent()).getMeasuredWidth(),
							MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		} catch (Exception e) {
			e.printStackTrace();
		}
		final int initialHeight = v.getMeasuredHeight();

		if (expand) {
			// Expanding sets the height to 0 before making the view visible, so it does not appear
			// at full size for a frame.
			v.getLayoutParams().height = 0;
		} else {
			v.getLayoutParams().height = initialHeight;
		}
		v.setVisibility(View.VISIBLE);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				final int newHeight;
				if (expand) {
					// Height follows progress linearly: with a natural height of 300 px, progress
					// 0.5 gives 150 px.
					newHeight = (int) (initialHeight * interpolatedTime);
				} else {
					newHeight = (int) (initialHeight * (1 - interpolatedTime));
				}
				v.getLayoutParams().height = newHeight;
				v.requestLayout();

				// A collapse hides the view only at the end, so the surrounding layout shrinks
				// along with it until then.
				if (interpolatedTime == 1 && !expand)
					v.setVisibility(View.GONE);
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the framework the animation changes the view's bounds.
				return true;
			}
		};

		a.setDuration(duration);
		return a;
	}

}
