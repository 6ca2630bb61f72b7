/*
 * Drives the game activity under Robolectric and checks what a player sees: spin, brake and shake
 * of the bottle, the rule and seat shown when it stops, sounds, backgrounds, the rules dialog,
 * seats built from names or pictures, and the ad gating on back and after spins. Each test starts
 * the game through start, which registers an accelerometer first, and then feeds it touches,
 * sensor events or GL frames through the helpers. Frames run the real renderer against a GL10
 * proxy that records rotation angles in a static list, so a test must clear that list before
 * reading it. Tests seed butelka_prefs before start, because the game reads those values as it
 * starts.
 */
package com.rennenia.butelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/** Robolectric has no GL: a GL10 that does nothing, so the real renderer draws frames. */
	private static final List<Float> ROTATIONS = new ArrayList<Float>();
	/**
	 * The handler sees every GL10 call; only glRotatef is recorded, and its angle is the first
	 * argument, which is what the sector test looks for.
	 */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				if (method.getName().equals("glRotatef")) {
					ROTATIONS.add((Float) args[0]);
				}
				// Methods declared to return int get 0, so a call such as glGetError reports no
				// error. Every other method, void ones included, gets null.
				return method.getReturnType() == int.class ? 0 : null;
			});

	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The file RulesAdapter writes rule choices to. Values put here before start are the ones
		// the started game sees.
		prefs = context.getSharedPreferences("butelka_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Without this sensor the game finishes at once (see the last test), so every game started
	 * here needs it registered first.
	 */
	private void addAccelerometer() {
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private ButelkaActivity start(Intent intent) {
		addAccelerometer();
		// The menu always sends dotyk as true (MainMenuTest checks this), so games started here
		// get the same extra.
		intent.setClass(context, ButelkaActivity.class).putExtra("dotyk", true);
		// setup runs create through resume and makes the window visible. The game is therefore on
		// screen, with its sensor listener registered, when the test acts.
		return Robolectric.buildActivity(ButelkaActivity.class, intent).setup().get();
	}

	private static void frames(ButelkaActivity game, int count) {
		for (int i = 0; i < count; i++) {
			// One call is one frame. In each frame a mesh adds rs to rz and takes the friction off
			// rs, as Mesh.draw does.
			game.render.onDrawFrame(GL);
		}
	}

	private static void touch(Activity game, int action, float x, float y) {
		// Each touch is a new single-pointer event with both times at 0, dispatched through the
		// activity as the system would.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * A 60-pixel drag to the right in two steps at a fixed height. The first test expects it to
	 * leave a positive speed.
	 */
	private static void swipe(ButelkaActivity game) {
		touch(game, MotionEvent.ACTION_DOWN, 100, 400);
		touch(game, MotionEvent.ACTION_MOVE, 130, 400);
		touch(game, MotionEvent.ACTION_MOVE, 160, 400);
		touch(game, MotionEvent.ACTION_UP, 160, 400);
	}

	/**
	 * Only x varies; 9.8 on z is gravity on a device lying flat. The tests pass -10 to shake and 0
	 * for a tick with no shake.
	 */
	private static void sensor(ButelkaActivity game, float x) {
		game.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, 0f, 9.8f }).build());
	}

	private static RelativeLayout layout(Activity game) {
		return (RelativeLayout) game.findViewById(R.id.layout_main);
	}

	/**
	 * The shown rule is taken to be the first Button in the main layout that has no id. Null means
	 * no rule is showing.
	 */
	private static Button shownRule(Activity game) {
		RelativeLayout layout = layout(game);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof Button && v.getId() == View.NO_ID) {
				return (Button) v;
			}
		}
		return null;
	}

	@Test
	public void swipeSpinsTheBottleAndFramesSlowItToRest() {
		ButelkaActivity game = start(new Intent());
		swipe(game);
		// Speed right after the swipe, before any frame has slowed it.
		float speed = game.render.butelka.rs;
		assertTrue(speed > 0);
		frames(game, 1);
		assertTrue(game.render.butelka.rz > 0);
		assertTrue(game.render.butelka.rs < speed);
		// Friction takes 0.1 per frame, so 1000 frames stop any speed up to 100 degrees a frame,
		// well above what a swipe gives.
		frames(game, 1000);
		assertEquals(0f, game.render.butelka.rs, 0f);
		float rest = game.render.butelka.rz;
		// At rest rs adds nothing to rz, so further frames must leave the angle exactly where it
		// stopped.
		frames(game, 10);
		assertEquals(rest, game.render.butelka.rz, 0f);
	}

	@Test
	public void touchBrakesTheBottle() {
		ButelkaActivity game = start(new Intent());
		game.render.butelka.rs = 10;
		// A touch down is expected to halve the speed: 10 becomes 5.
		touch(game, MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(5f, game.render.butelka.rs, 0f);
	}

	@Test
	public void shakeSpinsTheBottleOnlyWhileTheSensorSettingIsOnAndTheGameRuns() {
		ButelkaActivity game = start(new Intent());
		// A tilt of -10 on x must give more than 1.15 degrees a frame.
		sensor(game, -10f);
		assertTrue(game.render.butelka.rs > 1.15f);

		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		// A second game, paused right after setup, shows that pause removes the sensor listener
		// and resume registers it again. It reuses the accelerometer already added.
		ActivityController<ButelkaActivity> paused = Robolectric.buildActivity(ButelkaActivity.class,
				new Intent(context, ButelkaActivity.class)).setup().pause();
		assertFalse(sensors.hasListener(paused.get()));
		paused.resume();
		assertTrue(sensors.hasListener(paused.get()));

		// With the sensor setting stored as false, the same shake must leave the bottle still.
		context.getSharedPreferences(ButelkaActivity.PREF, Context.MODE_PRIVATE).edit()
				.putBoolean("sensor", false).commit();
		game = start(new Intent());
		sensor(game, -10f);
		assertEquals(0f, game.render.butelka.rs, 0f);
	}

	@Test
	public void endOfSpinShowsASelectedRuleAnimatesThePointedSeatAndATapHidesIt() {
		// Only one rule stays selected, so it is the one drawn.
		String[] rules = context.getResources().getStringArray(R.array.string_rules_array);
		SharedPreferences.Editor editor = prefs.edit();
		// Rules from index 1 onward are switched off, so only rule 0 stays on. Each key is the
		// rule's text without its last character, and the shown text below is trimmed the same
		// way.
		for (int i = 1; i < rules.length; i++) {
			editor.putBoolean(rules[i].substring(0, rules[i].length() - 1), false);
		}
		editor.putInt("number_of_players", 4).commit();
		// Four empty image entries make four seats. Each is an ImageView tagged with its angle:
		// 45, 135, 225 and 315 degrees.
		ButelkaActivity game = start(new Intent().putExtra("images", new String[] { "", "", "", "" }));
		// rz 100 gives the angle 80: the seat at 45 degrees is the nearest.
		game.render.butelka.rz = 100;
		// These tests take a speed of 1 followed by a flat sensor tick as the end of a spin.
		game.render.butelka.rs = 1f;
		sensor(game, 0f);

		Button rule = shownRule(game);
		assertNotNull(rule);
		assertEquals(rules[0].substring(0, rules[0].length() - 1), rule.getText().toString());
		RelativeLayout layout = layout(game);
		// Only the seat the bottle points at may animate, so exactly one animated ImageView is
		// counted and its tag must be 45.
		int animated = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v.getAnimation() != null && v instanceof ImageView) {
				animated++;
				assertEquals(45f, (Float) v.getTag(), 0.01f);
			}
		}
		assertEquals(1, animated);

		// A tap anywhere must remove the rule. The swipe after it must spin the bottle again, so
		// input is not left blocked once the rule is gone.
		touch(game, MotionEvent.ACTION_UP, 10, 10);
		assertNull(shownRule(game));
		game.render.butelka.rs = 0;
		swipe(game);
		assertTrue("touch is given back", game.render.butelka.rs > 0);
	}

	@Test
	public void spinEndAngleOverHalfATurnPointsAtTheSeatPast180() {
		prefs.edit().putInt("number_of_players", 4).putBoolean("rules_state", false).commit();
		ButelkaActivity game = start(new Intent().putExtra("images", new String[] { "", "", "", "" }));
		// rz -660 leaves -300, past half a turn: the angle is 540 - 300 = 240, nearest the seat at 225.
		game.render.butelka.rz = -660;
		game.render.butelka.rs = 1f;
		sensor(game, 0f);
		// Of the seats at 45, 135, 225 and 315, only the one tagged 225 may carry an animation.
		for (ImageView seat : seatsOf(layout(game))) {
			assertEquals((Float) seat.getTag() == 225f, seat.getAnimation() != null);
		}
	}

	@Test
	public void rulesToggleOffShowsNoRuleAndIsKept() {
		ButelkaActivity game = start(new Intent());
		// Rules default to on, so one click turns them off and stores rules_state as false.
		game.findViewById(R.id.set_rules_toggle).performClick();
		assertFalse(prefs.getBoolean("rules_state", true));
		game.render.butelka.rs = 1f;
		sensor(game, 0f);
		assertNull(shownRule(game));

		// A new game reads the stored state and gives the toggle the off drawable.
		game = start(new Intent());
		assertEquals(R.drawable.off,
				shadowOf(game.findViewById(R.id.set_rules_toggle).getBackground()).getCreatedFromResId());
	}

	@Test
	public void seatsShowNamesGalleryAndContactPicturesAndDownloads() throws Exception {
		prefs.edit().putInt("number_of_players", 3).commit();
		// Written names appear as plain TextViews in seat order, so index 1 is the second name.
		ButelkaActivity game = start(new Intent().putExtra("write_names", new String[] { "Ala", "Ola", "Ela" }));
		assertEquals("Ola", textsOf(layout(game))[1]);

		File picture = picture();
		// A file path decodes into a bitmap; an empty entry falls back to the blank seat drawable.
		game = start(new Intent().putExtra("images", new String[] { picture.getPath(), "", picture.getPath() }));
		ImageView[] seats = seatsOf(layout(game));
		assertEquals(3, seats.length);
		assertNotNull(((android.graphics.drawable.BitmapDrawable) seats[0].getDrawable()).getBitmap());
		assertEquals(R.drawable.fb_blank, shadowOf(seats[1].getDrawable()).getCreatedFromResId());

		// With from_contacts set the entries are Uri strings, here a file Uri to the same picture.
		game = start(new Intent().putExtra("from_contacts", true)
				.putExtra("images", new String[] { Uri.fromFile(picture).toString(), "", "" }));
		assertNotNull(seatsOf(layout(game))[0].getDrawable());

		// Pictures given under this key arrive asynchronously. The loop waits up to 50 rounds of
		// 100 ms, idling the main looper so posted work runs, until three seats exist.
		game = start(new Intent().putExtra("facebook", new String[] { "", Uri.fromFile(picture).toString(), "" }));
		for (int i = 0; i < 50 && seatsOf(layout(game)).length < 3; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, seatsOf(layout(game)).length);
	}

	@Test
	public void sevenSeatsCoverTheCircle() {
		prefs.edit().putInt("number_of_players", 7).commit();
		ButelkaActivity game = start(new Intent().putExtra("images", new String[] { "", "", "", "", "", "", "" }));
		ImageView[] seats = seatsOf(layout(game));
		// Seat i sits half a sector plus i sectors round. For seven players the last is 360/14 +
		// 6*360/7, about 25.71 + 308.57 = 334.29 degrees.
		assertEquals(360f / 14 + 6 * 360f / 7, (Float) seats[6].getTag(), 0.01f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rendererDrawsSevenEvenSectorsAndATexturedArrow() throws Exception {
		prefs.edit().putInt("number_of_players", 7).commit();
		ButelkaActivity game = start(new Intent());
		ROTATIONS.clear();
		frames(game, 1);
		// One frame must include a rotation by six sevenths of a turn, the last of seven sectors.
		// contains compares floats exactly, so this must be computed the same way the renderer
		// computes it.
		assertTrue(ROTATIONS.contains(6 * (360f / 7)));
		// Mesh keeps its bitmap private; reflection reads it to show that the arrow was given a
		// texture.
		Field bitmap = Mesh.class.getDeclaredField("bitmap");
		bitmap.setAccessible(true);
		assertNotNull(bitmap.get(game.render.Strzalka1));
	}

	private static String[] textsOf(RelativeLayout layout) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// The class must match exactly, so Buttons and EditTexts, which extend TextView, are
			// not counted.
			if (v.getClass() == TextView.class) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts.toArray(new String[0]);
	}

	private static ImageView[] seatsOf(RelativeLayout layout) {
		List<ImageView> seats = new ArrayList<ImageView>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Seats are taken to be the only children tagged with a Float, their angle in degrees.
			if (layout.getChildAt(i).getTag() instanceof Float) {
				seats.add((ImageView) layout.getChildAt(i));
			}
		}
		return seats.toArray(new ImageView[0]);
	}

	private File picture() throws Exception {
		// A 200 by 200 PNG in the cache directory. BitmapFactory decodes by content, so the .bin
		// extension plays no part.
		File file = new File(context.getCacheDir(), "seat.bin");
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static ShadowSoundPool sounds(ButelkaActivity game) throws Exception {
		// The pool is a private field of SoundEffect; reflection reaches it so that its shadow can
		// report what was played.
		Field pool = SoundEffect.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(game.dzwieki));
	}

	@Test
	public void rollAndEndLoopsSwapAtSoundSenseAndTheToggleSilencesThem() throws Exception {
		ButelkaActivity game = start(new Intent());
		ShadowSoundPool sounds = sounds(game);
		// At speed 10 a tick starts only the roll sound. At speed 2 the next tick must play the
		// end sound.
		game.render.butelka.rs = 10;
		sensor(game, 0f);
		assertTrue(sounds.wasResourcePlayed(R.raw.roll));
		assertFalse(sounds.wasResourcePlayed(R.raw.end));
		game.render.butelka.rs = 2;
		sensor(game, 0f);
		assertTrue(sounds.wasResourcePlayed(R.raw.end));

		// Checking the box stores sound as true, and a new game restores the checked box. In that
		// state the roll sound must play at volume 0.
		game.isSound.setChecked(true);
		assertTrue(prefs.getBoolean("sound", false));
		game = start(new Intent());
		assertTrue(game.isSound.isChecked());
		sounds = sounds(game);
		game.render.butelka.rs = 10;
		sensor(game, 0f);
		assertEquals(0f, sounds.getResourcePlaybacks(R.raw.roll).get(0).leftVolume, 0f);
	}

	@Test
	public void backgroundButtonCyclesTheBackgroundsAndTheChoiceIsKept() {
		ButelkaActivity game = start(new Intent());
		View button = game.findViewById(R.id.background_change_btn);
		// The default background's button shows grass. One click stores index 2 and switches the
		// button to steel.
		assertEquals(R.drawable.grass_btn, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		assertEquals(2, prefs.getInt("background", -1));
		assertEquals(R.drawable.steel_btn, shadowOf(button.getBackground()).getCreatedFromResId());

		// A new game reads index 2 and shows steel again.
		game = start(new Intent());
		assertEquals(R.drawable.steel_btn, shadowOf(game.findViewById(R.id.background_change_btn)
				.getBackground()).getCreatedFromResId());
	}

	@Test
	public void keptBackgroundIndexZeroStepsBackToTheLastBackground() {
		// A stored index of 0 shows the wood button, and one click then stores 1.
		prefs.edit().putInt("background", 0).commit();
		ButelkaActivity game = start(new Intent());
		View button = game.findViewById(R.id.background_change_btn);
		assertEquals(R.drawable.wood_btn, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		assertEquals(1, prefs.getInt("background", -1));
	}

	@Test
	public void rulesDialogListsAddsExportsAndImports() throws Exception {
		ButelkaActivity game = start(new Intent());
		game.findViewById(R.id.set_rules_btn).performClick();
		Dialog rulesDialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) rulesDialog.findViewById(R.id.set_rules_list);
		// The list starts with one row for each bundled rule.
		int count = context.getResources().getStringArray(R.array.string_rules_array).length;
		assertEquals(count, list.getAdapter().getCount());

		rulesDialog.findViewById(R.id.set_rules_add_new_btn).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.new_rule_et)).setText("Hop on one leg");
		add.findViewById(R.id.new_rule_ok_btn).performClick();
		assertEquals(count + 1, list.getAdapter().getCount());

		rulesDialog.findViewById(R.id.set_rules_export).performClick();
		// The export file sits under spinthebottle on external storage, with the newly added rule
		// last.
		File export = new File(Environment.getExternalStorageDirectory(), "spinthebottle/export.txt");
		assertTrue(new String(Files.readAllBytes(export.toPath())).endsWith("Hop on one leg.;"));

		File chosen = new File(context.getCacheDir(), "rules.txt");
		// In the imported file each rule ends with a period and a semicolon. The stored name drops
		// the period, so the second rule comes back as Clap.
		Files.write(chosen.toPath(), "Jump.;Clap.;".getBytes());
		rulesDialog.findViewById(R.id.set_rules_import).performClick();
		// Import first asks for confirmation; OK launches a GET_CONTENT picker, which is answered
		// here with the file's Uri.
		ShadowDialog.getLatestDialog().findViewById(R.id.import_alert_dialog_ok).performClick();
		Intent asked = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(game).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		// The imported rules replace the list rather than joining it, so two rules remain, and the
		// rules dialog closes.
		assertEquals(2, ButelkaActivity.rulesList.size());
		assertEquals("Clap", ButelkaActivity.rulesList.get(1).getName());
		assertFalse(rulesDialog.isShowing());
	}

	@Test
	public void backLeavesThroughTheInterstitialStandInOrAtOnceWithNoAds() {
		// The seeded time of 1 is read back afterwards. A larger value shows that leaving went
		// through the interstitial and restamped the time; an unchanged 1 shows that it was
		// skipped.
		prefs.edit().putLong("interstitial_counter_time", 1).commit();
		ButelkaActivity game = start(new Intent());
		game.onBackPressed();
		assertTrue(game.isFinishing());
		assertTrue(prefs.getLong("interstitial_counter_time", 0) > 1);

		prefs.edit().putLong("interstitial_counter_time", 1).commit();
		// The purchase is recorded before start, and the game is expected to start with AD_BLOCKED
		// already set.
		BillingService.setPurchased(context, "adblock", true);
		game = start(new Intent());
		assertTrue(Settings.isAdBlocked(game));
		game.onBackPressed();
		assertTrue(game.isFinishing());
		assertEquals(1, prefs.getLong("interstitial_counter_time", 0));
	}

	@Test
	public void everyFifthFinishedSpinAsksForAnInterstitial() {
		// Rules are off so that no rule is shown between spins.
		prefs.edit().putBoolean("rules_state", false).putLong("interstitial_counter_time", 1).commit();
		ButelkaActivity game = start(new Intent());
		// Each round is a swipe, a speed of 1 and two flat ticks. Four rounds must leave the
		// counter at 4.
		for (int i = 0; i < 4; i++) {
			swipe(game);
			game.render.butelka.rs = 1f;
			sensor(game, 0f);
			sensor(game, 0f);
		}
		assertEquals(4, prefs.getInt("interstitial_counter_bottle", 0));
		swipe(game);
		game.render.butelka.rs = 1f;
		sensor(game, 0f);
		// The fifth finished spin resets the counter to 0 and restamps the time, which shows an
		// interstitial was asked for.
		assertEquals(0, prefs.getInt("interstitial_counter_bottle", -1));
		assertTrue(prefs.getLong("interstitial_counter_time", 0) > 1);
	}

	@Test
	public void withoutAnAccelerometerTheGameCloses() {
		// Only create runs, with no accelerometer registered in this test, and the game must
		// already be finishing.
		ActivityController<ButelkaActivity> controller = Robolectric.buildActivity(ButelkaActivity.class,
				new Intent(context, ButelkaActivity.class)).create();
		assertTrue(controller.get().isFinishing());
	}
}
