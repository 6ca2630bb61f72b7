/*
 * Drives the main menu activity under Robolectric, from first launch to starting a game, and ends
 * with the weekly notification service. Launches seed or update the rules file and schedule a
 * weekly alarm. The start button, pressed twice around a choice of player count, opens a who-plays
 * dialog; each of its four paths (nobody, written names, gallery, contacts) ends in a game intent
 * that game checks. Picker results are fed back with receiveResult, contact rows come from a
 * provider registered by the test, and list rows are laid out by hand so that their child views
 * exist. The other menu buttons are checked through the dialogs, intents and preferences they
 * leave behind.
 */
package com.rennenia.butelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private Context context;
	private SharedPreferences prefs;
	/**
	 * The bundled rules from resources, which the file contents and dialog counts are checked
	 * against.
	 */
	private String[] bundled;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("butelka_prefs", Context.MODE_PRIVATE);
		bundled = context.getResources().getStringArray(R.array.string_rules_array);
	}

	private ButelkaMainMenu launch() {
		// setup runs create through resume, so first-launch work and the rate-us check are done
		// when it returns.
		return Robolectric.buildActivity(ButelkaMainMenu.class).setup().get();
	}

	private String rulesFile() throws Exception {
		// Reads the whole rules file the menu keeps in internal storage.
		return new String(Files.readAllBytes(new File(context.getFilesDir(), "bulelka_file").toPath()));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	private static void idle() {
		// Runs work posted to the main thread, such as spinner selection callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstLaunchSeedsTheRulesAndSchedulesTheFridayAlarm() throws Exception {
		launch();
		// On a fresh install the file holds every bundled rule, each followed by a semicolon:
		// rules a and b give a;b;.
		assertEquals(String.join(";", bundled) + ";", rulesFile());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Repeats every 7 days and fires NotifyService.
		assertEquals(TimeUnit.DAYS.toMillis(7), alarm.interval);
		assertEquals(NotifyService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The first trigger is a Friday at 17:00, no more than a week ahead. Up to a second in the
		// past is allowed, for the time between scheduling and this check.
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		long ahead = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead > -1000 && ahead <= TimeUnit.DAYS.toMillis(7));

		// The second launch no longer counts as a first start, so nothing new is scheduled.
		launch();
		assertNull("scheduled on the first start only", alarms().getNextScheduledAlarm());
	}

	@Test
	public void updateKeepsUserRulesRewritesBundledOnesAndDropsReplacedOnes() throws Exception {
		// Marks the app as launched before, so launch takes the update path instead of seeding.
		prefs.edit().putBoolean("first_launch", false).commit();
		try (FileOutputStream out = context.openFileOutput("bulelka_file", Context.MODE_PRIVATE)) {
			// The file starts with a rule that is not among the bundled ones and ends with a user
			// rule. After the update the first must be gone, the bundled rules rewritten and My
			// rule kept last.
			out.write(("Do ten push-ups.;" + String.join(";", bundled) + ";My rule.;").getBytes());
		}
		launch();
		assertEquals(String.join(";", bundled) + ";My rule.;", rulesFile());
		// The update path must clear prefs_replace_update, which is read here with a default of
		// true.
		assertFalse(prefs.getBoolean("prefs_replace_update", true));
	}

	private Dialog startTwice(ButelkaMainMenu menu, int players) {
		// The first press opens the player-count dropdown. The spinner's positions start at two
		// players, so position players - 2 picks players: 3 players is position 1. Its callback is
		// posted, hence the idle before the count is read; the second press opens the who-plays
		// dialog.
		View start = menu.findViewById(R.id.custom_start_start);
		start.performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.custom_dropdown_layout).getVisibility());
		((Spinner) menu.findViewById(R.id.gracze)).setSelection(players - 2);
		idle();
		assertEquals(players, prefs.getInt("number_of_players", 0));
		start.performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static Intent game(ButelkaMainMenu menu) {
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		// 77 is the request code the menu uses for the game, and every path must send dotyk as
		// true.
		assertEquals(77, started.requestCode);
		assertEquals(ButelkaActivity.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getBooleanExtra("dotyk", false));
		return started.intent;
	}

	private static ListView rows(Dialog dialog) {
		// A ListView creates its row views only during layout, so after idle lets pending updates
		// land, the list is measured and laid out at 320 by 470 to get its children.
		idle();
		ListView list = (ListView) dialog.findViewById(R.id.pick_dialog_write_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 470);
		return list;
	}

	@Test
	public void startWithNobodyInParticular() {
		ButelkaMainMenu menu = launch();
		Dialog withWho = startTwice(menu, 3);
		withWho.findViewById(R.id.pick_dialog_none).performClick();
		Intent game = game(menu);
		// With nobody chosen, neither names nor images go to the game.
		assertFalse(game.hasExtra("write_names") || game.hasExtra("images"));
	}

	@Test
	public void startWithWrittenNames() {
		ButelkaMainMenu menu = launch();
		startTwice(menu, 3).findViewById(R.id.pick_dialog_write).performClick();
		Dialog names = ShadowDialog.getLatestDialog();
		ListView list = rows(names);
		assertEquals(3, list.getChildCount());
		// After typing, focus moves to another row. The later check that written[1] is Ola shows
		// the text was kept for that row.
		EditText second = (EditText) list.getChildAt(1).findViewById(R.id.write_names_row_et);
		second.requestFocus();
		second.setText("Ola");
		list.getChildAt(0).findViewById(R.id.write_names_row_et).requestFocus();
		// A row recycled for another shows that row's name, not the one typed before.
		View recycled = list.getAdapter().getView(2, list.getChildAt(1), list);
		assertEquals("", ((EditText) recycled.findViewById(R.id.write_names_row_et)).getText().toString());
		names.findViewById(R.id.pick_dialog_write_done).performClick();
		// Names go to the game as an array in seat order; the third, never typed, is the empty
		// string.
		String[] written = game(menu).getStringArrayExtra("write_names");
		assertEquals("Ola", written[1]);
		assertEquals("", written[2]);
	}

	private File picture() throws Exception {
		File file = new File(context.getCacheDir(), "seat.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void startWithGalleryPictures() throws Exception {
		ButelkaMainMenu menu = launch();
		startTwice(menu, 2).findViewById(R.id.pick_dialog_gallery).performClick();
		Dialog pictures = ShadowDialog.getLatestDialog();
		ListView list = rows(pictures);
		// Tapping a row's picture asks for an image with request code 3251.
		list.getChildAt(1).findViewById(R.id.pick_images_row_img).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(3251, asked.requestCode);
		File picture = picture();
		// The picker answers with a file Uri, but the game must receive its plain path rather than
		// the Uri string.
		shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		list = rows(pictures);
		ImageView shown = (ImageView) list.getChildAt(1).findViewById(R.id.pick_images_row_img);
		// The row no longer shows the blank drawable.
		assertNotEquals(R.drawable.fb_blank, shadowOf(shown.getDrawable()).getCreatedFromResId());
		pictures.findViewById(R.id.pick_dialog_write_done).performClick();
		Intent game = game(menu);
		assertEquals(picture.getPath(), game.getStringArrayExtra("images")[1]);
		// Gallery pictures are paths, so from_contacts is not sent.
		assertFalse(game.hasExtra("from_contacts"));
	}

	private static void contacts(MatrixCursor cursor) {
		// Answers every query on the contacts authority with the given cursor, so the menu's
		// contact lookup reads the rows this test supplies.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return cursor;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	@Test
	public void startWithContactPictures() throws Exception {
		ButelkaMainMenu menu = launch();
		startTwice(menu, 2).findViewById(R.id.pick_dialog_fb).performClick();
		Dialog pictures = ShadowDialog.getLatestDialog();
		ListView list = rows(pictures);
		list.getChildAt(0).findViewById(R.id.pick_images_row_img).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		// Tapping a contact row's picture opens a PICK intent with request code 789.
		assertEquals(789, asked.requestCode);
		assertEquals(Intent.ACTION_PICK, asked.intent.getAction());

		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1");
		// An empty cursor has no photo to read, and the menu must show the count_not_get_photo
		// toast.
		contacts(new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME }));
		shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals(context.getString(R.string.count_not_get_photo), ShadowToast.getTextOfLatestToast());

		String photo = Uri.fromFile(picture()).toString();
		// One row with a name and a photo Uri. The row must then show Ala, and the game must get
		// the Uri string itself along with from_contacts.
		MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.PHOTO_URI });
		cursor.addRow(new Object[] { "Ala", photo });
		contacts(cursor);
		shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(contact));
		list = rows(pictures);
		assertEquals("Ala", ((TextView) list.getChildAt(0).findViewById(R.id.pick_images_row_id)).getText().toString());
		pictures.findViewById(R.id.pick_dialog_write_done).performClick();
		Intent game = game(menu);
		assertEquals(photo, game.getStringArrayExtra("images")[0]);
		assertTrue(game.getBooleanExtra("from_contacts", false));
	}

	@Test
	public void rulesDialogListsKeptSelectionAddsExportsAndImports() throws Exception {
		// A rule's selection is stored under its text without the last character.
		String first = bundled[0].substring(0, bundled[0].length() - 1);
		prefs.edit().putBoolean(first, false).commit();
		ButelkaMainMenu menu = launch();
		menu.findViewById(R.id.menu_set_rules).performClick();
		Dialog rulesDialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) rulesDialog.findViewById(R.id.set_rules_list);
		assertEquals(bundled.length, list.getAdapter().getCount());
		// The first rule shows unchecked because false was stored for it; the second has nothing
		// stored and shows selected.
		assertFalse(((RulesModel) list.getAdapter().getItem(0)).isSelected());
		assertTrue(((RulesModel) list.getAdapter().getItem(1)).isSelected());

		rulesDialog.findViewById(R.id.set_rules_add_new_btn).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.new_rule_et)).setText("Hop");
		add.findViewById(R.id.new_rule_ok_btn).performClick();
		assertEquals(bundled.length + 1, list.getAdapter().getCount());
		// The added rule is appended to the file with a period and a semicolon.
		assertTrue(rulesFile().endsWith(";Hop.;"));

		rulesDialog.findViewById(R.id.set_rules_export).performClick();
		File export = new File(Environment.getExternalStorageDirectory(), "spinthebottle/export.txt");
		// The export must match the rules file byte for byte.
		assertEquals(rulesFile(), new String(Files.readAllBytes(export.toPath())));

		File chosen = new File(context.getCacheDir(), "rules.txt");
		// The newline between the two rules is dropped on import, so the file ends up as
		// Jump.;Clap.;.
		Files.write(chosen.toPath(), "Jump.;\nClap.;".getBytes());
		rulesDialog.findViewById(R.id.set_rules_import).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.import_alert_dialog_ok).performClick();
		Intent asked = shadowOf(menu).getNextStartedActivityForResult().intent;
		shadowOf(menu).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		assertEquals("Jump.;Clap.;", rulesFile());
		// The import leaves two rules in the list and closes the dialog.
		assertEquals(2, ButelkaMainMenu.rulesList.size());
		assertFalse(rulesDialog.isShowing());
	}

	@Test
	public void settingsSwitchesCancelOrScheduleTheAlarmAndAreKept() {
		ButelkaMainMenu menu = launch();
		menu.findViewById(R.id.menu_settings_btn).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		ImageView notifications = (ImageView) settings.findViewById(R.id.settings_on_off_btn);
		// The first click turns notifications off, which cancels the alarm and shows settings_off.
		// The second turns them on and schedules exactly one alarm.
		notifications.performClick();
		assertFalse(prefs.getBoolean("notifications", true));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(R.drawable.settings_off, shadowOf(notifications.getDrawable()).getCreatedFromResId());
		notifications.performClick();
		assertTrue(prefs.getBoolean("notifications", false));
		assertEquals(1, alarms().getScheduledAlarms().size());

		settings.findViewById(R.id.anonymous_checkbox).performClick();
		assertFalse(prefs.getBoolean("googleanalytics", true));
		// The statistics choice is written both to the game's prefs and to the library's Settings
		// prefs.
		assertFalse(Settings.getPrefs(menu).getBoolean("googleanalytics", true));
		settings.findViewById(R.id.settings_ok_btn).performClick();
		assertFalse(settings.isShowing());

		// Reopening the dialog shows the stored off state.
		menu.findViewById(R.id.menu_settings_btn).performClick();
		ImageView stats = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.anonymous_checkbox);
		assertEquals(R.drawable.settings_off, shadowOf(stats.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutShowsTheVersionTheLinkAndMailsUs() {
		ButelkaMainMenu menu = launch();
		menu.findViewById(R.id.menu_about_us).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The version text is 1.0. followed by the library's version integer; a value of 7 gives
		// 1.0.7.
		String version = "1.0." + context.getResources().getInteger(R.integer.applib_version);
		assertEquals(version, ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		Spanned link = (Spanned) ((TextView) about.findViewById(R.id.about_www_exa)).getText();
		// The site text must carry exactly one link span.
		assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);

		about.findViewById(R.id.about_email_exa).performClick();
		// The mail goes through a chooser, so the send intent is read from the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(context.getString(R.string.mail_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body names the app's version and the device model.
		assertTrue(text.contains("APP: Butelka v." + version) && text.contains("Model: " + Build.MODEL));
	}

	@Test
	public void shareOtherAppsAndLikeStartTheirIntents() {
		ButelkaMainMenu menu = launch();
		menu.findViewById(R.id.menu_share).performClick();
		// Sharing goes through a chooser, as BaseActivity.share builds it, with the package name
		// in the text.
		Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(context.getPackageName()));
		menu.findViewById(R.id.menu_other_apps).performClick();
		// Other apps opens a market Uri; like opens a VIEW intent.
		assertEquals("market", shadowOf(menu).getNextStartedActivity().getData().getScheme());
		menu.findViewById(R.id.menu_fb).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
	}

	@Test
	public void noAdsStaysUnpaidUntilTheStoreReportsThePurchase() {
		ButelkaMainMenu menu = launch();
		View noAds = menu.findViewById(R.id.menu_no_ads_btn);
		// Until the store reports a purchase, clicking leaves the button visible and AD_BLOCKED
		// false.
		noAds.performClick();
		assertEquals(View.VISIBLE, noAds.getVisibility());
		assertFalse(Settings.isAdBlocked(menu));

		// Once the billing service holds the purchase, a click hides the button, and a new launch
		// hides it from the start.
		BillingService.setPurchased(menu, "adblock", true);
		noAds.performClick();
		assertEquals(View.GONE, noAds.getVisibility());
		assertEquals(View.GONE, launch().findViewById(R.id.menu_no_ads_btn).getVisibility());
	}

	private void firstEntered(long hoursAgo) {
		// Stores, in the library prefs, a first-entry time the given number of hours back.
		Settings.getPrefs(context).edit().putLong(ButelkaMainMenu.APP_FIRST_ENTER_TIME,
				System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)).commit();
	}

	@Test
	public void rateUsShowsOnceTwentyHoursAfterTheFirstEntry() {
		launch();
		// On the first launch no prompt appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// At 19 hours the prompt is not yet due.
		firstEntered(19);
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// At 21 hours, past 20, the prompt shows and RATE_US_SHOWN is stored.
		firstEntered(21);
		launch();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.rate_us), shadowOf(rate).getMessage().toString());
		assertTrue(Settings.getPrefs(context).getBoolean(ButelkaMainMenu.RATE_US_SHOWN, false));
		// reset forgets earlier dialogs, so the check after the next launch sees only new ones;
		// with RATE_US_SHOWN stored, none appears.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void weeklyNotificationOpensTheMenuUnlessSwitchedOff() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// onStartCommand is called directly, as an alarm would start the service.
		Robolectric.buildService(NotifyService.class).create().get().onStartCommand(new Intent(), 0, 1);
		Notification note = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(context.getString(R.string.app_name), note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(context.getString(R.string.notification_text), note.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens the main menu.
		assertEquals(ButelkaMainMenu.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

		manager.cancelAll();
		// With notifications stored as off, the service posts nothing.
		prefs.edit().putBoolean("notifications", false).commit();
		Robolectric.buildService(NotifyService.class).create().get().onStartCommand(new Intent(), 0, 2);
		assertEquals(0, shadowOf(manager).size());
	}
}
