/*
 * Runs the main menu activity: it wires seven menu buttons to dialogs and inherited actions, keeps
 * a list of rules in an internal file, and schedules a weekly reminder. The rules file is one
 * string split on ".;" or "*;". At start saveRulesToFile seeds or rewrites it, getRulesList parses
 * it into the static rulesList and a new adapter, and the add, import and export actions append to
 * it, replace it or copy it out. Two preference stores are used: PREFS_NAME holds launch flags,
 * per-rule selection and settings, and Settings.getPrefs holds the rate-us counters. Results from
 * the contact, image and file pickers come back through onActivityResult.
 */
package com.rennenia.butelka;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.logic.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ButelkaMainMenu extends BaseActivity implements
		OnClickListener {

	/**
	 * View found under R.id.playbtn; onActivityResult writes picked contact names and image paths
	 * into the clicked slot of its images adapter.
	 */
	private CustomStartView customStartView;
	private Button setRulesBtn, shareBtn, otherAppsBtn, aboutUsBtn, fbBtn,
			noAdsBtn, settingsBtn;

	/**
	 * Shared static list of parsed rules; each getRulesList call replaces it with a new ArrayList,
	 * so anyone holding an old reference keeps the old list.
	 */
	public static List<RulesModel> rulesList;
	/**
	 * Rebuilt around the new rulesList by every getRulesList call; the add-rule handler and the
	 * import result notify it after the list changes.
	 */
	private ArrayAdapter<RulesModel> adapter;
	/**
	 * Set by showSetRulesDialog and dismissed from onActivityResult after a file import.
	 */
	private Dialog rulesDialog;
	/**
	 * Both this and editor are null until initPrefs runs, which onCreate does before
	 * saveRulesToFile reads them.
	 */
	private SharedPreferences prefs;

	/**
	 * Preference file for launch flags, per-rule selection keyed by rule name, and the
	 * notification and statistics settings; the rate-us keys below go to Settings.getPrefs
	 * instead.
	 */
	private final String PREFS_NAME = "butelka_prefs";
	private final String PREFS_FIRST_LAUNCH = "first_launch";
	/**
	 * Read with default true, so the rewrite in saveRulesToFile runs whenever this key is missing
	 * and the first-launch flag is already false.
	 */
	private final String PREFS_REPLACE_UPDATE = "prefs_replace_update";

	/**
	 * Name of the internal-storage file holding all rules.
	 */
	private final String FILE_NAME = "bulelka_file";

	/**
	 * Request codes for the file picker and the image picker; onActivityResult handles both
	 * results.
	 */
	private static final int SELECT_FILE_CODE = 2355112;
	private static final int PICK_IMAGE = 3251;

	/**
	 * Keys in Settings.getPrefs: whether the prompt was shown, the open count, and the first-entry
	 * time in epoch milliseconds.
	 */
	public static final String RATE_US_SHOWN = "RATE_US_SHOWN";
	public static final String APP_OPEN_TIME = "APP_OPEN_TIME";
	public static final String APP_FIRST_ENTER_TIME = "APP_FIRST_ENTER_TIME";
	
	private Editor editor;
	
	/**
	 * Must run before saveRulesToFile or getRulesFromFile, which read prefs and write through
	 * editor.
	 */
	private void initPrefs() {
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView below; this removes the title
		// bar and makes the window full screen.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Runs before the features check so that the open count and first-entry time it records
		// are in place when shouldShowRateUs reads them.
		initRateUs();
		// BaseActivity feature flags; FEATURE_RATE_US (512) is the rate-us alert
		int features = 885;
		// The bit FEATURE_RATE_US leaves the rate-us alert out of the flags passed to BaseActivity
		// while a prompt is due, so 885 becomes 373; onResume turns it back on with enableFeature
		// after the prompt is shown.
		if (shouldShowRateUs()) {
			features -= FEATURE_RATE_US;
		}
		super.onCreate(savedInstanceState, features, 0, 0);

		setContentView(R.layout.main);
		// initPrefs must come before saveRulesToFile, which uses prefs and editor.
		initPrefs();
		initWidgets();
		try {
			// Seeds or rewrites the rules file; an IOException is only printed and the menu still
			// opens.
			saveRulesToFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		scheduleFirstTimeNotifications();
	}

	/**
	 * Counts each creation of this activity, and stores the first-entry time only once, while the
	 * stored value is still 0.
	 */
	private void initRateUs() {
		Settings.getPrefs(this).edit().putInt(APP_OPEN_TIME, Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) + 1).apply();
		if (Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) == 0) {
			Settings.getPrefs(this).edit().putLong(APP_FIRST_ENTER_TIME, System.currentTimeMillis()).apply();
		}
	}

	@Override
	protected void adBlockBought() {
		// After the base handling, hides the no-ads button once Settings reports that ads are
		// blocked.
		super.adBlockBought();
		if (Settings.isAdBlocked(this)) {
			noAdsBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the prompt at most once: RATE_US_SHOWN is set right after, which makes
		// shouldShowRateUs false on later resumes.
		if (shouldShowRateUs() && isRateUsAlertEnabled()) {
			rateUs();
			Settings.getPrefs(this).edit().putBoolean(RATE_US_SHOWN, true).apply();
			enableFeature(FEATURE_RATE_US);
		}
	}

	/**
	 * True only when a first-entry time exists, more than 20 hours have passed since it, the open
	 * count is positive and the prompt has not been shown. For example, a first entry at 10:00 and
	 * a resume at 07:00 the next day gives 21 hours, so it returns true.
	 */
	private boolean shouldShowRateUs() {
		return Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) != 0 && System.currentTimeMillis() - Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) > TimeUnit.HOURS.toMillis(20)
				&& Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) > 0
				&& !Settings.getPrefs(this).getBoolean(RATE_US_SHOWN, false);
	}

	@Override
	protected void onDestroy() {
		try {
			// Rebuilds the static rulesList and adapter from the file; any failure is printed and
			// destruction continues.
			getRulesList();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * Resolves a content URI to a path in three steps: FileUtils.getPath, then the MediaStore DATA
	 * column, then uri.getPath() when the query gives no cursor or yields null or an empty string.
	 */
	public String getPath(Uri uri) {

		String selectedImagePath = FileUtils.getPath(this, uri);
		if (selectedImagePath == null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null,
					null, null);
			if (cursor == null) {
				selectedImagePath = uri.getPath();
			} else {
				cursor.moveToFirst();
				// A missing DATA column throws IllegalArgumentException, which is ignored so that
				// the uri.getPath() fallback below applies.
				try {
					int column_index = cursor
							.getColumnIndexOrThrow(projection[0]);
					selectedImagePath = cursor.getString(column_index);
				} catch (IllegalArgumentException e) {
				}
				cursor.close();
			}
			if (selectedImagePath == null || selectedImagePath.isEmpty()) {
				selectedImagePath = uri.getPath();
			}
		}
		return selectedImagePath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Request 789 returns a contact. Each row's DISPLAY_NAME and PHOTO_URI go into the
			// clicked slot of the images adapter, index 0 for the name and index 1 for the photo,
			// so with several rows the last one wins.
			if (requestCode == 789) {
				if (resultCode == RESULT_OK) {
					if (data == null) {
						return;
					}
					try {
						// Counts the rows that were applied; a row that throws is subtracted
						// again, and a final count of 0 shows the could-not-get-photo toast.
						int images = 0;
						ContentResolver cr = getContentResolver();
						Cursor cursor = cr.query(data.getData(), null, null,
								null, null);
						while (cursor.moveToNext()) {
							images++;
							try {
								String name = cursor.getString(cursor
										.getColumnIndex(
												ContactsContract.Contacts.DISPLAY_NAME));
								String uri = cursor
										.getString(cursor
												.getColumnIndex(
														ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

								ListImagesAdapter adapter = customStartView
										.getImagesAdapter();
								// Without an adapter there is nowhere to put the contact, so the
								// cursor is closed and the method returns before
								// super.onActivityResult.
								if (adapter == null) {
									cursor.close();
									return;
								}
								Log.d("Butelka",
										"Image clicked: "
												+ adapter.getImageClicked());
								adapter.getList().get(
										adapter.getImageClicked())[1] = uri;
								adapter.getList().get(
										adapter.getImageClicked())[0] = name;
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
								images--;
							}

						}
						if (images == 0) {
							Toast.makeText(this,
									getString(R.string.count_not_get_photo),
									Toast.LENGTH_SHORT).show();
						}
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// An image pick stores the resolved file path, not the URI, in slot 1 of the clicked
			// entry; the name in slot 0 is left as it is.
			if (requestCode == PICK_IMAGE && data != null
					&& data.getData() != null) {
				Uri uri = data.getData();
				String name = getPath(uri);
				ListImagesAdapter adapter = customStartView.getImagesAdapter();
				adapter.getList().get(adapter.getImageClicked())[1] = name;
				adapter.notifyDataSetChanged();
			}

			if (requestCode == 77) {
				Log.d("Butelka", "Came back from game");
			}
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case SELECT_FILE_CODE:
									
					// The imported file replaces FILE_NAME, then the list is reparsed and the
					// rules dialog closed; an IOException from the import shows an error toast and
					// leaves the dialog open.
					Uri uri = data.getData();
					String path = getPath(uri);
					Log.d("Butelka", "File uri is " + uri);
					
					try {
						importFile(path);
						try {
							getRulesList();
						} catch (NullPointerException e) {
							Toast.makeText(
									ButelkaMainMenu.this,
									getResources().getString(
											R.string.exception_occured),
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Toast.makeText(
									ButelkaMainMenu.this,
									getResources().getString(
											R.string.exception_occured),
									Toast.LENGTH_LONG).show();
						}
						adapter.notifyDataSetChanged();
						rulesDialog.dismiss();
					} catch (IOException e) {
						Toast.makeText(
								ButelkaMainMenu.this,
								getResources().getString(
										R.string.error_import),
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}

					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached for every request code, including those handled above, except after the early
		// returns for a null contact result or a missing images adapter.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks up the view and the seven menu buttons, routes every button click to onClick, and
	 * hides the no-ads button when ads are already blocked.
	 */
	private void initWidgets() {
		customStartView = (CustomStartView) findViewById(R.id.playbtn);
		setRulesBtn = (Button) findViewById(R.id.menu_set_rules);
		setRulesBtn.setOnClickListener(this);
		shareBtn = (Button) findViewById(R.id.menu_share);
		shareBtn.setOnClickListener(this);
		otherAppsBtn = (Button) findViewById(R.id.menu_other_apps);
		otherAppsBtn.setOnClickListener(this);
		aboutUsBtn = (Button) findViewById(R.id.menu_about_us);
		aboutUsBtn.setOnClickListener(this);
		fbBtn = (Button) findViewById(R.id.menu_fb);
		fbBtn.setOnClickListener(this);
		noAdsBtn = (Button) findViewById(R.id.menu_no_ads_btn);
		noAdsBtn.setOnClickListener(this);
		settingsBtn = (Button) findViewById(R.id.menu_settings_btn);
		settingsBtn.setOnClickListener(this);
		if (Settings.isAdBlocked(this)) {
			noAdsBtn.setVisibility(View.GONE);
		}

	}

	/**
	 * Parses the rules file into a fresh rulesList and a new adapter; if reading fails the list is
	 * empty. Empty pieces are skipped, and a rule is selected when the preference under its name
	 * is true or absent, so new rules start selected.
	 */
	private void getRulesList() {
		rulesList = new ArrayList<RulesModel>();
		String[] values = null;
		try {
			values = getRulesFromFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (values != null) {
			for (String value : values) {
				if (!value.equalsIgnoreCase("")) {
					RulesModel model = new RulesModel(value);
					rulesList.add(model);
					if (prefs.getBoolean(model.getName(), true)) {
						model.setSelected(true);
					}
				}
			}
		}

		adapter = new RulesAdapter(this, rulesList);

	}

	/**
	 * Deletes the rules file without checking the result; a later writeToFile recreates it in
	 * append mode.
	 */
	private void clearFile() throws IOException {
		File dir = getFilesDir();
		File file = new File(dir, FILE_NAME);
		file.delete();
	}

	/**
	 * Appends to FILE_NAME, creating it if absent; callers add the ";" or ".;" separator
	 * themselves.
	 */
	private void writeToFile(String string) throws IOException {

		FileOutputStream fos = openFileOutput(FILE_NAME, Context.MODE_APPEND);
		fos.write(string.getBytes());
		fos.close();

	}

	/**
	 * Copies an external file over FILE_NAME. readLine drops line breaks, so lines are joined with
	 * nothing between them: lines "A.;" and "B.;" become "A.;B.;", which splits into two rules.
	 */
	private void importFile(String path) throws IOException {
		FileInputStream fis = new FileInputStream(path);
		InputStreamReader inputStreamReader = new InputStreamReader(fis);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			sb.append(line);
		}
		bufferedReader.close();
		String text = sb.toString();
		// MODE_PRIVATE truncates, so the whole rules file is replaced, not appended to.
		FileOutputStream fos = openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		fos.write(text.getBytes());
		fos.close();
		Toast.makeText(ButelkaMainMenu.this,
				getResources().getString(R.string.file_imported),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the current file's rules with every entry matching the replacement array blanked, so
	 * only the user-added rules keep their text.
	 */
	private String[] replaceLanguageRules() throws IOException {
		String[] toCompare = getResources().getStringArray(
				R.array.string_rules_array_to_replace);
		FileInputStream fis = openFileInput(FILE_NAME);
		InputStreamReader inputStreamReader = new InputStreamReader(fis);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			sb.append(line);
		}
		bufferedReader.close();
		String text = sb.toString();
		// The pattern is a character class, so it splits on ".;" or "*;" and consumes the '.' or
		// '*': "A.;B*;C;D.;" gives ["A", "B", "C;D"], and split drops trailing empty strings.
		String[] content = text.split("[.*];");
		for (int i = 0; i < content.length; i++) {
			for (int j = 0; j < toCompare.length; j++) {
				// Each replacement entry is compared without its last character, which matches a
				// piece whose final '.' or '*' split has removed. A match is set to "" rather than
				// removed, so callers must skip empty strings.
				if (content[i].equals(toCompare[j].substring(0,
						toCompare[j].length() - 1))) {
					content[i] = "";
				}
			}
		}
		return content;
	}

	/**
	 * On first launch writes the built-in rules. On a later launch with PREFS_REPLACE_UPDATE
	 * unset, it keeps the user's rules, rewrites the built-in ones and appends the user's rules
	 * after them.
	 */
	private void saveRulesToFile() throws IOException {
		if (prefs.getBoolean(PREFS_FIRST_LAUNCH, true)) {
			// The flags are committed before any file work, so if writing then throws, this branch
			// does not run again on the next launch.
			editor.putBoolean(PREFS_FIRST_LAUNCH, false);
			editor.putBoolean(PREFS_REPLACE_UPDATE, false);
			editor.commit();
			String[] content = getResources().getStringArray(
					R.array.string_rules_array);
			for (int i = 0; i < content.length; i++) {
				// Each built-in entry gets only ";" appended, so it parses as a separate rule only
				// if the entry itself ends with '.' or '*'.
				writeToFile(content[i] + ";");
			}
		} else {
			if (prefs.getBoolean(PREFS_REPLACE_UPDATE, true)) {
				editor.putBoolean(PREFS_REPLACE_UPDATE, false);
				editor.commit();
				// Must read the file before clearFile deletes it; the user rules are held in
				// memory meanwhile.
				String[] user = replaceLanguageRules();
				clearFile();
				String[] content = getResources().getStringArray(
						R.array.string_rules_array);
				for (int i = 0; i < content.length; i++) {
					writeToFile(content[i] + ";");
				}
				for (int i = 0; i < user.length; i++) {
					if (!user[i].equals("")) {
						// User rules get ".;" back because the split in replaceLanguageRules
						// removed it.
						writeToFile(user[i] + ".;");
					}
				}
			}
		}
	}

	/**
	 * Writes the built-in rules first if the first-launch flag is still unset, then reads the file
	 * and splits it with the same pattern as replaceLanguageRules. A missing file surfaces as
	 * FileNotFoundException.
	 */
	private String[] getRulesFromFile() throws IOException {
		if (prefs.getBoolean(PREFS_FIRST_LAUNCH, true)) {
			editor.putBoolean(PREFS_FIRST_LAUNCH, false);
			editor.commit();
			String[] content = getResources().getStringArray(
					R.array.string_rules_array);
			for (int i = 0; i < content.length; i++) {
				writeToFile(content[i] + ";");
			}
		}

		FileInputStream fis = openFileInput(FILE_NAME);
		InputStreamReader inputStreamReader = new InputStreamReader(fis);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			sb.append(line);
		}
		bufferedReader.close();
		String text = sb.toString();
		Log.d("Butelka", "File content: " + text);
		String[] content = text.split("[.*];");
		for (int i = 0; i < content.length; i++) {
			Log.d("Butelka", "Rule: " + content[i]);
		}
		return content;
	}

	/**
	 * Copies the rules file to export.txt in a spinthebottle folder on external storage,
	 * overwriting any earlier export. Lines are joined as in importFile, so the export can be
	 * imported back.
	 */
	private void exportFile() throws IOException {
		FileInputStream in = openFileInput(FILE_NAME);
		InputStreamReader inputStreamReader = new InputStreamReader(in);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		File f = Environment.getExternalStorageDirectory();
		File dest = new File(f.getAbsoluteFile(), "/spinthebottle");
		dest.mkdirs();
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			sb.append(line);
		}
		bufferedReader.close();
		String text = sb.toString();
		File futureFile = new File(dest, "export.txt");
		FileOutputStream out = new FileOutputStream(futureFile);
		out.write(text.getBytes());
		out.close();
		Toast.makeText(ButelkaMainMenu.this,
				getResources().getString(R.string.file_exported) + " " + dest+ "/export.txt",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows an info dialog whose OK button opens a system picker for any file type; the chosen
	 * file comes back to onActivityResult under SELECT_FILE_CODE.
	 */
	private void showImportDialog() {
		final Dialog dialog = new Dialog(ButelkaMainMenu.this);

		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.import_alert_dialog);

		Button ok = (Button) dialog.findViewById(R.id.import_alert_dialog_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setType("*/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				try {
					startActivityForResult(intent, SELECT_FILE_CODE);
				} catch (Exception exc) {
					exc.printStackTrace();
					Toast.makeText(ButelkaMainMenu.this, "No application to handle action", Toast.LENGTH_LONG).show();
				}

			}
		});

		dialog.show();
	}

	/**
	 * Sets cancel_notification to true only when Friday 17:00 of the calendar's current week lies
	 * within the next four days (3600 * 24 * 4 * 1000 ms). Otherwise it sets it to false,
	 * including when that moment has already passed.
	 */
	private void checkAndCancelNotification() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 17);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		Log.d("Butelka",
				"Checking notifications time is "
						+ (calendar.getTimeInMillis() - System
								.currentTimeMillis()));
		if (calendar.getTimeInMillis() - System.currentTimeMillis() <= 3600 * 24 * 4 * 1000
				&& calendar.getTimeInMillis() - System.currentTimeMillis() > 0) {
			editor.putBoolean("cancel_notification", true);
			editor.commit();
		} else {
			editor.putBoolean("cancel_notification", false);
			editor.commit();
		}
	}

	/**
	 * Schedules the weekly alarm only on the first start; the flag is committed before scheduling,
	 * so later starts skip it.
	 */
	private void scheduleFirstTimeNotifications() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		if (prefs.getBoolean("first_start_notifications", true)) {
			editor.putBoolean("first_start_notifications", false);

			editor.commit();
			scheduleNotfications();
		}
	}

	/**
	 * Sets a repeating wake-up alarm for the next Friday 17:00, repeating every week (3600 * 24 *
	 * 7 * 1000 ms). From a Wednesday, daysLeft is 6 - 4 = 2; from a Saturday it is 6 - 7 = -1,
	 * raised to 6; on a Friday at 18:00 it is 0 and the hour check moves it a week ahead.
	 */
	private void scheduleNotfications() {
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_WEEK);

		int friday = Calendar.FRIDAY;
		int daysLeft = friday - today;
		if (daysLeft < 0) {
			daysLeft += 7;
		}

		calendar.add(Calendar.DAY_OF_WEEK, daysLeft);

		// Checked before the time is set to 17:00, so it still sees the current hour of day.
		if (daysLeft == 0 && calendar.get(Calendar.HOUR_OF_DAY) >= 17) {
			calendar.add(Calendar.DAY_OF_WEEK, 7);
		}

		calendar.set(Calendar.HOUR_OF_DAY, 17);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, NotifyService.class);
		// Uses request code 0 with the same NotifyService intent as cancelNotifications, so
		// scheduling again replaces the existing alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				3600 * 24 * 7 * 1000, pendingIntent);
	}

	private void cancelNotifications() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Builds a PendingIntent equal to the one in scheduleNotfications, which
		// AlarmManager.cancel needs in order to find the alarm.
		Intent intent = new Intent(this, NotifyService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
	}

	/**
	 * Shows a non-cancellable dialog with two on/off switches that only its OK button closes; both
	 * settings default to on.
	 */
	private void showSettingsDialog() {
		final Dialog dialog = new Dialog(this);
		
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.settings_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		final ImageView switchBtn = (ImageView) dialog
				.findViewById(R.id.settings_on_off_btn);
		final ImageView anonymousStatsBtn = (ImageView) dialog.findViewById(R.id.anonymous_checkbox);
		if (prefs.getBoolean("notifications", true)) {
			switchBtn.setImageResource(R.drawable.settings_on);
		} else {
			switchBtn.setImageResource(R.drawable.settings_off);
		}
		if (prefs.getBoolean("googleanalytics", true)) {
			anonymousStatsBtn.setImageResource(R.drawable.settings_on);
		} else {
			anonymousStatsBtn.setImageResource(R.drawable.settings_off);
		}
		
		switchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				// Turning notifications off cancels the weekly alarm; turning them on schedules it
				// again from the next Friday.
				if (prefs.getBoolean("notifications", true)) {
					cancelNotifications();
					switchBtn.setImageResource(R.drawable.settings_off);
					editor.putBoolean("notifications", false);
				} else {
					scheduleNotfications();
					switchBtn.setImageResource(R.drawable.settings_on);
					editor.putBoolean("notifications", true);
				}
				editor.apply();
			}
		});

		anonymousStatsBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				// The statistics setting is written to both PREFS_NAME and Settings.getPrefs,
				// which must stay in step; this dialog reads only the PREFS_NAME copy.
				if (prefs.getBoolean("googleanalytics", true)) {
					anonymousStatsBtn.setImageResource(R.drawable.settings_off);
					editor.putBoolean("googleanalytics", false);
					Settings.getPrefs(ButelkaMainMenu.this).edit().putBoolean("googleanalytics", false).apply();
				} else {
					anonymousStatsBtn.setImageResource(R.drawable.settings_on);
					editor.putBoolean("googleanalytics", true);
					Settings.getPrefs(ButelkaMainMenu.this).edit().putBoolean("googleanalytics", true).apply();
				}
				editor.apply();
				
			}
		});
		
		Button okBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		
		dialog.show();
	}
	
	
	/**
	 * Reparses the rules file before each showing, so edits, imports and selection preferences are
	 * reflected; a failure shows a toast and the dialog still opens.
	 */
	private void showSetRulesDialog() {
		try {
			getRulesList();
		} catch (NullPointerException e) {
			Toast.makeText(ButelkaMainMenu.this,
					getResources().getString(R.string.exception_occured),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(ButelkaMainMenu.this,
					getResources().getString(R.string.exception_occured),
					Toast.LENGTH_LONG).show();
		}
		rulesDialog = new Dialog(ButelkaMainMenu.this);
		
		rulesDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		rulesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		rulesDialog.setContentView(R.layout.set_rules_dialog);
		ListView list = (ListView) rulesDialog.findViewById(R.id.set_rules_list);
		Button button = (Button) rulesDialog
				.findViewById(R.id.set_rules_add_new_btn);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog dialog = new Dialog(ButelkaMainMenu.this);
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.new_rule_dialog);
				final EditText et = (EditText) dialog
						.findViewById(R.id.new_rule_et);

				Button btn = (Button) dialog.findViewById(R.id.new_rule_ok_btn);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							// Appends the new rule with ".;" so a later parse splits it as its own
							// rule; if the write fails the dialog stays open and nothing is added
							// to the list.
							writeToFile(et.getText().toString() + ".;");
						} catch (IOException e) {
							e.printStackTrace();
							return;
						} catch (Exception e1) {
							e1.printStackTrace();
							return;
						}

						try {

							// Added as selected, matching the default that getRulesList gives a
							// rule with no stored preference.
							rulesList.add(new RulesModel(et.getText()
									.toString()));
							rulesList.get(rulesList.size() - 1).setSelected(
									true);
							adapter.notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();
							return;

						}
						dialog.dismiss();

					}
				});
				dialog.show();

			}
		});
		Button importBtn = (Button) rulesDialog
				.findViewById(R.id.set_rules_import);
		importBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showImportDialog();
			}
		});

		Button exportBtn = (Button) rulesDialog
				.findViewById(R.id.set_rules_export);
		exportBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					exportFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
		Button close = (Button) rulesDialog
				.findViewById(R.id.set_rules_ok);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rulesDialog.dismiss();
			}
		});
		
		// adapter is normally set by the getRulesList call above; this branch retries the parse
		// when that call failed before creating it.
		if (adapter == null) {
			try {
				getRulesList();
				adapter.notifyDataSetChanged();
				list.setAdapter(adapter);

			} catch (NullPointerException e) {
				Toast.makeText(
						ButelkaMainMenu.this,
						getResources().getString(
								R.string.exception_occured),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(
						ButelkaMainMenu.this,
						getResources().getString(
								R.string.exception_occured),
						Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				adapter.notifyDataSetChanged();
				list.setAdapter(adapter);
			} catch (Exception exc) {
				Toast.makeText(
						ButelkaMainMenu.this,
						getResources().getString(
								R.string.exception_occured),
						Toast.LENGTH_LONG).show();
				exc.printStackTrace();
			}

		}
		rulesDialog.show();
	}
	
	/**
	 * Builds the about box. The version shown is versionName plus "." plus the applib_version
	 * integer, or the version_about string when the lookup fails.
	 */
	private void showAboutUsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ButelkaMainMenu.this, R.style.DialogStyle);

		View view = getLayoutInflater().inflate(R.layout.about_us, null);

		// The empty listener still closes the dialog, since AlertDialog buttons dismiss it after
		// the click.
		builder.setView(view).setPositiveButton(
				R.string.close,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		String version = getString(R.string.version_about);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName +"." + getResources().getInteger(R.integer.applib_version);
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		TextView versionTv = (TextView) view.findViewById(R.id.about_version);
		versionTv.setText(version);

		TextView wwwExa = (TextView) view.findViewById(R.id.about_www_exa);
		wwwExa.setMovementMethod(LinkMovementMethod.getInstance());

		TextView emailExa = (TextView) view.findViewById(R.id.about_email_exa);
		// Tapping the email text opens a mail chooser addressed to mail_addr. The body footer
		// holds the app name, version, Android release and device model.
		emailExa.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String version = getString(R.string.version_about);
				try {
					version = getPackageManager()
							.getPackageInfo(getPackageName(), 0).versionName + "." + getResources().getInteger(R.integer.applib_version);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL,
						new String[] { getString(R.string.mail_addr) });
				i.putExtra(
						Intent.EXTRA_TEXT,
						"\n\n--------------------------------------------------"
								+ "\nAPP: " + getString(R.string.app_name)
								+ " v." + version + "\n" + "Version: "
								+ Build.VERSION.RELEASE + "\n" + "Model: "
								+ Build.MODEL);
				startActivity(Intent.createChooser(i, ""));

			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

			}
		});
		dialog.show();
	}

	/**
	 * Dispatches menu clicks by view id; fblike, buyAdblock, otherApps and share are inherited
	 * from BaseActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_about_us:
			showAboutUsDialog();
			break;
		case R.id.menu_fb:
			fblike();
			break;
		case R.id.menu_no_ads_btn:
			buyAdblock();
			break;
		case R.id.menu_other_apps:
			otherApps();
			break;
		case R.id.menu_set_rules:
			// Errors while building the rules dialog are printed rather than crashing the menu.
			try {
				showSetRulesDialog();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		
			break;

		case R.id.menu_settings_btn:
			showSettingsDialog();
			break;
		case R.id.menu_share:
			share();
			break;
		}
	}

}
