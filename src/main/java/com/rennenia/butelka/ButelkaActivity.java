/*
 * Runs a spin-the-bottle game: a GLSurfaceView draws the bottle through ButelkaRenderer, while
 * swipes in the touch methods and accelerometer shakes in onSensorChanged write a rotation speed
 * into render.butelka.rs. Each sensor event then calls logika. It reads rs and the bottle angle rz
 * to switch between the looping roll and end sounds. Once a spin slows down, it turns the angle
 * into a seat angle for animateFriend and calls showRule to show a random selected rule. Player
 * names and images from the launching intent are laid out on a circle, and each image is tagged
 * with its seat angle. Rules live in a private text file split by ';' and can be added, imported
 * and exported from dialogs, while background, sound, rule toggle and ad counters are kept in the
 * butelka_prefs preferences.
 */
package com.rennenia.butelka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.butelka.bitmaps.BitmapProccesser;
import com.google.android.gms.ads.AdListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as its own accelerometer listener and as the click listener for the background, rules and
 * rules-toggle buttons. onCreate wires the renderer and listeners, onResume re-registers the
 * sensor and reapplies preferences, and onPause stops sound and sensor.
 */
public class ButelkaActivity extends BaseActivity implements SensorEventListener,
	View.OnClickListener {

	// Gra
	private GLSurfaceView widok;
	/**
	 * Holds the bottle state: render.butelka.rs is the rotation speed this class writes, and rz is
	 * the angle logika reads.
	 */
	public ButelkaRenderer render;
	private SensorManager sensorManager;
	/**
	 * Name of a separate preferences file, read here only for the sensor switch; the game's other
	 * settings go to PREFS_NAME.
	 */
	public static final String PREF = "setting";
	// Dzwieki
	public SoundEffect dzwieki;
	/**
	 * Checked means silent: the listener passes isChecked straight to setSilent and saves it under
	 * PREFS_SOUND.
	 */
	public ToggleButton isSound;
	/**
	 * Keys under which the end and roll sounds are registered with SoundEffect in onCreate.
	 */
	private static int soundSlow = 0;
	private static int soundFast = 1;
	/**
	 * Stream ids returned by playLoopedSound, kept so logika can stop the loop that is no longer
	 * wanted.
	 */
	private static int stopSoundSlow = 0;
	private static int stopSoundFast = 0;
	// Zmienne
	public float lastx, lasty;
	/**
	 * Screen size in pixels from onCreate; the touch code uses the halves to tell which quadrant a
	 * swipe is in.
	 */
	public int szer, wys;
	/**
	 * Number of seats, read from PREFS_NUMBER_OF_PLAYERS with default 3; it sets the angle step
	 * for placing names and images.
	 */
	public int lgraczy;
	/**
	 * 800 divided by the screen height, so the same swipe in pixels spins slower on taller
	 * screens: 1600 px gives 0.5.
	 */
	public float skala;
	/**
	 * Set in onResume and cleared in onDestroy, which unregisters the sensor only when it is set.
	 */
	private boolean isRunning;
	public float x, y;
	public float speed[] = new float[3];
	public float spredkosc = 0;
	public float poz = 0;
	/**
	 * Low-pass filtered x acceleration carried from one sensor event to the next.
	 */
	public float gravity = 0;
	/**
	 * About 0.1667; together with skala it turns a swipe or shake value into rotation speed.
	 */
	private float TOUCH_SCALE_FACTOR = 180.0f / 1080;
	/**
	 * Whether swipes spin the bottle; it starts from the dotyk intent extra, is cleared while a
	 * rule is shown and is set again when the rule is dismissed.
	 */
	private boolean isDotyk = false;
	/**
	 * Lets logika log the final angle only once per spin; reset whenever a new spin starts.
	 */
	private boolean isShow = false;
	/**
	 * isSlow and isFast flip in logika so each looped sound starts once per crossing of soundSense
	 * rather than on every event.
	 */
	private boolean isSlow = false;
	private boolean isFast = true;
	/**
	 * Whether shakes spin the bottle; onResume reads it from the PREF file and showRule turns it
	 * off while a rule is shown.
	 */
	private boolean isSensor = true;
	/**
	 * Speed boundary between the roll sound and the end sound.
	 */
	public double soundSense = 3;
	/**
	 * True while no finger is down; logika counts a spin as finished only while it is true.
	 */
	private boolean actionUp = true;
	/**
	 * Set once a spin has been judged finished, so logika shows one rule per spin; each new swipe
	 * or shake clears it.
	 */
	private boolean isSpinFinished = false;
	private boolean isRuleShowing;
	/**
	 * Each row pairs a background drawable for the renderer with the button drawable shown for
	 * that background.
	 */
	private int[][] bgArray = {
				{R.drawable.bgimage, R.drawable.wood_btn},
				{R.drawable.bgimage_grass, R.drawable.grass_btn},
				{R.drawable.bgimage_steel, R.drawable.steel_btn},
				{R.drawable.bgimage_velvet, R.drawable.velvet_btn},
		};
	/**
	 * Index of the background the next press will apply, which is also the image on the button; it
	 * runs one ahead of the background on screen.
	 */
	private int currentImg;
	/**
	 * Set from the from_contacts extra; makes drawPlayersImages read each entry as a content URI
	 * instead of a file path.
	 */
	private boolean fromContacts;
	private RelativeLayout mainLayout;
	// Zasady
	private final String PREFS_NAME = "butelka_prefs";
	private final String PREFS_BACKGROUND = "background";
	private final String PREFS_RULES_STATE = "rules_state";
	private final String PREFS_FIRST_LAUNCH = "first_launch";
	private final String PREFS_NUMBER_OF_PLAYERS = "number_of_players";
	private final String PREFS_SOUND = "sound";
	private final String PREFS_SENSOR = "sensor";
	private final String FILE_NAME = "bulelka_file";
	/**
	 * Intent extras holding string arrays of player names, image paths or URIs, and image URLs.
	 */
	private final String INTENT_EXTRA_WRITE_NAMES = "write_names";
	private final String INTENT_EXTRA_IMAGES = "images";
	private final String INTENT_EXTRA_FACEBOOK = "facebook";
	private Button bgChangeBtn;
	private Button setRulesBtn;
	private Button toggleRulesBtn;
	private Button ruleButton;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Request code that ties the file picker result in onActivityResult to showImportDialog.
	 */
	private static final int SELECT_FILE_CODE = 2355112;
	/**
	 * Set by showSetRulesDialog; onActivityResult dismisses it after an import.
	 */
	private Dialog rulesDialog;
	/**
	 * Rebuilt by getRulesList over rulesList; showRule reads the selected rules from it.
	 */
	private ArrayAdapter<RulesModel> adapter;
	
	private View loader;
	/**
	 * Static, and each getRulesList call replaces it with a new list.
	 */
	public static List<RulesModel> rulesList;

	/**
	 * Restores the background. The stored value is the index the button would apply next, so the
	 * code steps back one to find the background in view, wrapping -1 to the last row. With the
	 * default 1, background 0 is drawn and the button shows row 1; a stored 0 gives the last
	 * background and button 0.
	 */
	private void initPrefs() {

		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		editor = prefs.edit();
		currentImg = prefs.getInt(PREFS_BACKGROUND, 1);
		--currentImg;
		if (currentImg == -1)
			currentImg = bgArray.length - 1;
		render.setBackground(bgArray[currentImg][0]);
		++currentImg;
		if (currentImg >= bgArray.length) {
			currentImg = 0;
		}
		bgChangeBtn.setBackgroundResource(bgArray[currentImg][1]);
		// The rules toggle counts as on when nothing is stored.
		if (prefs.getBoolean(PREFS_RULES_STATE, true)) {
			toggleRulesBtn.setBackgroundResource(R.drawable.on);
		} else {
			toggleRulesBtn.setBackgroundResource(R.drawable.off);
		}
	}

	/**
	 * Converts dp to pixels: 50 dp at density 2.0 gives (int)(100 + 0.5) = 100.
	 */
	private int getPixelsFromDips(View view, float dips) {
		// Get the screen's density scale
		final float scale = view.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dips * scale + 0.5f);
	}

		/**
		 * Lays out one image per URL in players on the same circle as drawPlayersImages, looping
		 * over players.length rather than lgraczy. Empty entries get a blank image added at once.
		 * Other entries are added by DownloadImageTask only after a download succeeds, so a failed
		 * one leaves no tagged seat for animateFriend.
		 */
		private void drawPlayersImagesFromFacebook(String[] players) {
			float centerX = render.szer / 2;
			float centerY = render.wys / 2;
			// Float division, so with 7 players the seats cover the full circle.
			float angle = 360f / lgraczy;
			// The circle's radius is half the width over 1.3: on a screen 1080 px wide it is about
			// 415 px.
			float areaFromCenterToDisplay = centerX / 1.3f;
			RelativeLayout.LayoutParams lp;
			for (int i = 0; i < players.length; ++i) {
				// Seats start half a step past 0 degrees: with 4 players they sit at 45, 135, 225
				// and 315, so on that 1080 px width seat 0 has x of about 540 + 415 * 0.707 = 834.
				double rotX = centerX + areaFromCenterToDisplay
						* Math.cos(Math.toRadians(angle / 2 + i * angle));
				double rotY = centerY + areaFromCenterToDisplay
						* Math.sin(Math.toRadians(angle / 2 + i * angle));
				lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Subtracting 25 dp centres the 50 dp image on the computed point.
				lp.leftMargin = (int) rotX - getPixelsFromDips(mainLayout, 25);
				lp.topMargin = (int) rotY - getPixelsFromDips(mainLayout, 25);
				ImageView imgView = new ImageView(this);
				// The Float tag is the seat angle; animateFriend compares it with the angle where
				// the bottle stopped.
				imgView.setTag(angle / 2 + i * angle);
				imgView.setClickable(false);
				imgView.setFocusable(false);
				if (players[i].equals("")) {
					imgView.setImageResource(R.drawable.fb_blank);
					
					lp = new RelativeLayout.LayoutParams(
							getPixelsFromDips(imgView, 50),
							getPixelsFromDips(imgView, 50));
					lp.leftMargin = (int) rotX - getPixelsFromDips(mainLayout, 25);
					lp.topMargin = (int) rotY - getPixelsFromDips(mainLayout, 25);
					mainLayout.addView(imgView, lp);
				} else {
					DownloadImageTask img = new DownloadImageTask(imgView, lp);
					img.execute(players[i]);
				}
				
				
			}
		}

	/**
	 * Places one 50 dp image for each of lgraczy seats. players[i] is read as a content URI when
	 * fromContacts is set and as a file path otherwise. Any exception for a seat, including
	 * players being shorter than lgraczy, switches that seat to the blank image, so every seat
	 * still gets a tagged view.
	 */
	private void drawPlayersImages(String[] players) {

		float centerX = render.szer / 2;

		float centerY = render.wys / 2;

		float angle = 360f / lgraczy;

		float areaFromCenterToDisplay = centerX / 1.3f;

		RelativeLayout.LayoutParams lp;

		for (int i = 0; i < lgraczy; ++i) {
			double rotX = centerX + areaFromCenterToDisplay
					* Math.cos(Math.toRadians(angle / 2 + i * angle));
			double rotY = centerY + areaFromCenterToDisplay
					* Math.sin(Math.toRadians(angle / 2 + i * angle));

			lp = new RelativeLayout.LayoutParams(
					getPixelsFromDips(mainLayout, 50),
					getPixelsFromDips(mainLayout, 50));
			lp.leftMargin = (int) rotX - getPixelsFromDips(mainLayout, 25);
			lp.topMargin = (int) rotY - getPixelsFromDips(mainLayout, 25);

			ImageView imgView = new ImageView(this);
			imgView.setTag(angle / 2 + i * angle);
			imgView.setClickable(false);
			imgView.setFocusable(false);

			try {
				if (players[i].equals("")) {
					lp = new RelativeLayout.LayoutParams(
							getPixelsFromDips(imgView, 50),
							getPixelsFromDips(imgView, 50));
					lp.leftMargin = (int) rotX - getPixelsFromDips(mainLayout, 25);
					lp.topMargin = (int) rotY - getPixelsFromDips(mainLayout, 25);
					imgView.setImageResource(R.drawable.fb_blank);
				} else {

					if (fromContacts) {
						Bitmap bmp = null;
						try {
							// A failed read leaves bmp null, so the view stays empty but is still
							// placed and tagged.
							bmp = MediaStore.Images.Media.getBitmap(
									getContentResolver(),
									Uri.parse(players[i]));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (bmp != null) {
							imgView.setImageBitmap(bmp);
						}

					} else {

						// readDimens runs before decoding, and decodeSampledBitmapFromResource
						// then gets the 50 dp target size.
						BitmapProccesser.readDimens(players[i]);
						Bitmap bmp = BitmapProccesser
								.decodeSampledBitmapFromResource(players[i],
										getPixelsFromDips(mainLayout, 50),
										getPixelsFromDips(mainLayout, 50));
						imgView.setImageBitmap(bmp);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				lp = new RelativeLayout.LayoutParams(
						getPixelsFromDips(imgView, 50),
						getPixelsFromDips(imgView, 50));
				lp.leftMargin = (int) rotX - getPixelsFromDips(mainLayout, 25);
				lp.topMargin = (int) rotY - getPixelsFromDips(mainLayout, 25);
				imgView.setImageResource(R.drawable.fb_blank);
			}

			mainLayout.addView(imgView, lp);
		}

	}

	/**
	 * Writes each name on a slightly wider circle than the images (half width over 1.2), with the
	 * label's top-left corner at the point. The labels carry no tag, so animateFriend skips them.
	 * If names is shorter than lgraczy, the exception ends the loop and the labels already added
	 * stay.
	 */
	private void drawPlayersNames(String[] names) {
		try {
			float centerX = render.szer / 2;

			float centerY = render.wys / 2;

			float angle = 360f / lgraczy;

			float areaFromCenterToDisplay = centerX / 1.2f;

			RelativeLayout.LayoutParams lp;

			for (int i = 0; i < lgraczy; ++i) {
				double rotX = centerX + areaFromCenterToDisplay
						* Math.cos(Math.toRadians(angle / 2 + i * angle));
				double rotY = centerY + areaFromCenterToDisplay
						* Math.sin(Math.toRadians(angle / 2 + i * angle));
				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = (int) rotX;
				lp.topMargin = (int) rotY;

				TextView tv = new TextView(this);
				tv.setClickable(false);
				tv.setFocusable(false);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(18);
				tv.setText(names[i]);
				mainLayout.addView(tv, lp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sets up the game in order: window flags, super.onCreate, screen metrics for skala, the
	 * renderer and player count, sensor, sounds, player views, buttons and rules. The bottle
	 * counter for interstitials is reset on every create, and the ad timer starts only when none
	 * is stored.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState, 1);
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putInt("interstitial_counter_bottle", 0).apply();
		if (prefs.getLong("interstitial_counter_time", 0) == 0) {
			editor.putLong("interstitial_counter_time", System.currentTimeMillis());
		}

		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		szer = displaymetrics.widthPixels;
		wys = displaymetrics.heightPixels;
		skala = 800f / wys;
		Log.i("Skala: ", "" + skala);
		setContentView(R.layout.init);
		widok = (GLSurfaceView) findViewById(R.id.glSurface);
		render = new ButelkaRenderer(getApplicationContext(), szer, wys);
		widok.setRenderer(render);
		Intent intent = getIntent();
		isDotyk = intent.getBooleanExtra("dotyk", false);
		lgraczy = prefs.getInt(PREFS_NUMBER_OF_PLAYERS, 3);
		render.setGracze(lgraczy);
		
		if (intent.hasExtra("from_contacts")
				&& intent.getBooleanExtra("from_contacts", false)) {
			fromContacts = true;
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Without an accelerometer the activity finishes; otherwise the first sensor found is
		// registered at game rate.
		List<Sensor> mySensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);

		if (mySensors.size() > 0) {
			sensorManager.registerListener(this, mySensors.get(0),
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			finish();
		}
		dzwieki = new SoundEffect(getBaseContext());
		dzwieki.addSound(soundFast, R.raw.roll);
		dzwieki.addSound(soundSlow, R.raw.end);
		isSound = (ToggleButton) findViewById(R.id.sound);
		dzwieki.setSilent(prefs.getBoolean(PREFS_SOUND, false));
		isSound.setChecked(prefs.getBoolean(PREFS_SOUND, false));
		isSound
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						dzwieki.setSilent(isChecked);
						editor.putBoolean(PREFS_SOUND, isChecked);
						editor.commit();
					}
				});


		mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
		// Names, images and downloaded images can all come from one intent; each extra that is
		// present adds its own views.
		if (intent.hasExtra(INTENT_EXTRA_WRITE_NAMES)) {
			drawPlayersNames(intent.getStringArrayExtra(INTENT_EXTRA_WRITE_NAMES));
		}
		if (intent.hasExtra(INTENT_EXTRA_IMAGES)) {
			drawPlayersImages(intent.getStringArrayExtra(INTENT_EXTRA_IMAGES));
		}
		if (intent.hasExtra(INTENT_EXTRA_FACEBOOK)) {
			drawPlayersImagesFromFacebook(intent.getStringArrayExtra(INTENT_EXTRA_FACEBOOK));
		}

		bgChangeBtn = (Button) findViewById(R.id.background_change_btn);
		bgChangeBtn.setOnClickListener(this);
		setRulesBtn = (Button) findViewById(R.id.set_rules_btn);
		// Italian and Russian get a smaller label size on the rules button.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
			setRulesBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
		} else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
			setRulesBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
		}
		setRulesBtn.setOnClickListener(this);
		toggleRulesBtn = (Button) findViewById(R.id.set_rules_toggle);
		toggleRulesBtn.setOnClickListener(this);
		
		loader = findViewById(R.id.loader);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryText),
                PorterDuff.Mode.SRC_IN);
		// Loads the rules now, so showRule has a filled adapter even before the rules dialog is
		// opened.
		try {
			getRulesList();
		} catch (NullPointerException e) {
			Toast.makeText(this, getResources().getString(R.string.exception_occured),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.exception_occured),
					Toast.LENGTH_LONG).show();
		}

		initBilling();
		
	}

	/**
	 * Stops and releases all sounds; the sensor is unregistered only if onResume has marked it as
	 * running.
	 */
	protected void onDestroy() {
		super.onDestroy();
		dzwieki.stopAllSound();
		dzwieki.release();
		if (isRunning) {
			sensorManager.unregisterListener(this);
			isRunning = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		showLeaveInterstitial();
	}
	
	/**
	 * A back press finishes at once unless ads are allowed and more than 60000 ms have passed
	 * since the last ad. In that case it resets the bottle counter and the timer, then finishes
	 * when the ad closes, takes the user out of the app, or fails to load.
	 */
	private void showLeaveInterstitial() {
		if (!Settings.isAdBlocked(this)) {
			if (System.currentTimeMillis() - prefs.getLong("interstitial_counter_time", 0) > 60000) {
				prefs.edit().putInt("interstitial_counter_bottle", 0).putLong("interstitial_counter_time", System.currentTimeMillis()).apply();
				interstitial(0, true, new AdListener() {
					public void onAdClosed() {
						super.onAdClosed();
						finish();
					}
					
					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						finish();
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						finish();
					}
				});
			}
			else {
				finish();
			}
		}
		else {
			finish();
		}
	}

	/**
	 * Re-applies the stored background and rule toggle, re-registers the accelerometer that
	 * onPause removed, and resumes the renderer and the GL view. The sensor switch is read from
	 * the PREF file, not from PREFS_NAME.
	 */
	protected void onResume() {
		super.onResume();
		initPrefs();
		sensorManager.registerListener(this, sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		isRunning = true;
		render.Resume();
		widok.onResume();
		dzwieki.stopAllSound();

		if (getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(PREFS_SENSOR, true)) {
			isSensor = true;
		} else {
			isSensor = false;
		}

	}
	
	@Override
	protected void showLoader() {
		// Does nothing until onCreate has found the loader view.
		if (loader != null) {
			loader.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void hideLoader() {
		if (loader != null) {
			loader.setVisibility(View.GONE);
		}
	}

	// Imports chosen file in setting dialog
	private void importFile(String path) throws IOException {
		// Lines are joined with no separator, so line breaks are dropped and the imported text
		// must already use the ';' separators that the rules file is split on.
		FileInputStream input = new FileInputStream(path);
		InputStreamReader stream_reader = new InputStreamReader(input);
		BufferedReader buf_reader = new BufferedReader(stream_reader);

		StringBuilder builder = new StringBuilder();

		String line;

		while ((line = buf_reader.readLine()) != null) {
			builder.append(line);
		}
		buf_reader.close();

		// Write to internal storage
		String newString = builder.toString();
		// MODE_PRIVATE replaces the rules file rather than appending to it.
		FileOutputStream out = this.openFileOutput(FILE_NAME, MODE_PRIVATE);
		out.write(newString.getBytes());
		out.close();
		Toast.makeText(this, getResources().getString(R.string.file_imported),
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Tries FileUtils first, then the MediaStore DATA column, and falls back to the raw URI path
	 * when there is no cursor or the column gives null or empty text.
	 */
	public String getPath(Uri uri) {
		String path = FileUtils.getPath(this, uri);
		if (path == null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null,
					null, null);
			if (cursor == null) {
				path = uri.getPath();
			} else {
				// Reads the first row only; a missing column leaves path null for the fallback
				// below.
				cursor.moveToFirst();
				try {
					int column_index = cursor
							.getColumnIndexOrThrow(projection[0]);
					path = cursor.getString(column_index);
				} catch (IllegalArgumentException e) {
					// Do nothing here, we catch it next line
				}
				cursor.close();
			}

			if (path == null || path.isEmpty()) {
				path = uri.getPath();
			}
		}
		return path;
	}
	
	/**
	 * Acts only on a successful pick from the import flow. It copies the file, reloads the rules
	 * into a new adapter and closes the rules dialog, so reopening the dialog shows the imported
	 * list. If the path can't be read, the import error is shown and the old rules file stays.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == SELECT_FILE_CODE) {
			Uri uri = data.getData();
			String path = getPath(uri);
			Log.d("Butelka", "File uri is " + uri);
			try {
				importFile(path);
				try {
					getRulesList();
				} catch (NullPointerException e) {
					Toast.makeText(this,
							getResources().getString(R.string.exception_occured),
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(this,
							getResources().getString(R.string.exception_occured),
							Toast.LENGTH_LONG).show();
				}
				adapter.notifyDataSetChanged();
				rulesDialog.dismiss();
			} catch (IOException e) {
				Toast.makeText(this, getResources().getString(R.string.error_import),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		// A failure while stopping sound is logged, so the sensor and GL view are still paused.
		try {
			dzwieki.stopAllSound();
		} catch (Exception e) {
			e.printStackTrace();
		}
		;
		sensorManager.unregisterListener(this);
		widok.onPause();
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Readings can spin the bottle only when y is between -8 and 8 and z between 8 and 12, which
	 * means the device is lying about flat, and only while isSensor is set. Filtered x minus raw x
	 * gives a high-pass value. logika runs for every event either way.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.values[1] < 8 && event.values[1] > -8 && event.values[2] < 12
				&& event.values[2] > 8 && isSensor) {
			// Low-pass filter on the x axis
			final float alpha = 0.8f;
			// Example: with gravity 0 and x of -10, gravity becomes -2 and value becomes 8.
			gravity = alpha * gravity + (1 - alpha) * event.values[0];
			float value;
			value = gravity - event.values[0];

			// Values beyond plus or minus 70 are dropped and small ones are boosted: 8 becomes 32,
			// which passes the test below, and with skala 0.5 gives rs of about 0.1667 * 32 * 0.5
			// = 2.67.
			if (value > -70 & value < 70) {
				if (value > -20 && value < 20)
					value = value * 4;
				// Only values above 5 start a spin, so a shake always gives a positive rs.
				if (value > 5) {
					Log.d("1 warto\ufffd\ufffd", "" + event.values[1]);
					Log.d("2 warto\ufffd\ufffd", "" + event.values[2]);
					isShow = false;
					isSpinFinished = false;
					// A shake above 5 spins the bottle as a swipe does; the sound state switches
					// when it turns faster than 1.
					render.butelka.rs = TOUCH_SCALE_FACTOR * value * skala;
					if (render.butelka.rs > 1 || render.butelka.rs < -1) {
						isSlow = true;
						isFast = false;
					}

				}
			}
		}
		logika();
	};

	// Writes output to file
	private void writeToFile(String string) throws IOException {
		// MODE_APPEND adds to the end of the rules file, so callers supply their own separator.
		FileOutputStream out = this.openFileOutput(FILE_NAME,
				Activity.MODE_APPEND);
		out.write(string.getBytes());
		out.close();
	}

	/**
	 * On the first launch it commits the flag and seeds the file with the built-in rules, each
	 * followed by ';'. The file is read back with line breaks dropped and split on the regex
	 * [.*];, which matches a '.' or '*' followed by ';' and removes that character together with
	 * the separator. A rule added in the dialog is written with '.;', so it comes back as its own
	 * entry.
	 */
	private String[] getRulesFromFile() throws IOException {
		if (prefs.getBoolean(PREFS_FIRST_LAUNCH, true)) {
			editor.putBoolean(PREFS_FIRST_LAUNCH, false);
			editor.commit();
			String[] values;
			values = getResources().getStringArray(R.array.string_rules_array);
			for (int i = 0; i < values.length; ++i) {
				writeToFile(values[i] + ";");
			}
		}
		FileInputStream input = this.openFileInput(FILE_NAME);

		InputStreamReader stream_reader = new InputStreamReader(input);
		BufferedReader buf_reader = new BufferedReader(stream_reader);

		StringBuilder builder = new StringBuilder();

		String line;

		while ((line = buf_reader.readLine()) != null) {
			builder.append(line);
		}
		buf_reader.close();

		String rules = builder.toString();
		return rules.split("[.*];");
	}

	/**
	 * Rebuilds the static list and a new adapter from the file. Empty pieces are skipped. Each
	 * rule is selected unless a preference named after its exact text is false, so rules with the
	 * same text share one preference. An IOException leaves the list empty but still produces an
	 * adapter.
	 */
	private void getRulesList() {
		rulesList = new ArrayList<RulesModel>();
		String[] values = null;
		try {
			values = getRulesFromFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (values != null) {
			for (String value : values) {
				if (!value.equalsIgnoreCase("")) {
					rulesList.add(new RulesModel(value));
					if (prefs.getBoolean(rulesList.get(rulesList.size() - 1).getName(), true)) {
						rulesList.get(rulesList.size() - 1).setSelected(true);
					}
				}
			}
		}
		adapter = new RulesAdapter(this, rulesList);
	}

	/**
	 * Reloads the rules and builds the dialog with buttons to add, import, export and close. Both
	 * branches below attach the adapter to the list; the null branch first tries one more load.
	 */
	private void showSetRulesDialog() {
		try {
			getRulesList();
		} catch (NullPointerException e) {
			Toast.makeText(this, getResources().getString(R.string.exception_occured),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.exception_occured),
					Toast.LENGTH_LONG).show();
		}
		rulesDialog = new Dialog(this);
		rulesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		rulesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rulesDialog.setContentView(R.layout.set_rules_dialog);
		
		ListView list = (ListView) rulesDialog.findViewById(R.id.set_rules_list);
		Button add = (Button) rulesDialog.findViewById(R.id.set_rules_add_new_btn);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(ButelkaActivity.this);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.new_rule_dialog);
				final EditText et = (EditText) dialog.findViewById(R.id.new_rule_et);
				Button btn = (Button) dialog.findViewById(R.id.new_rule_ok_btn);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A failed write returns and leaves the small dialog open, with nothing
						// added to the list.
						try {
							writeToFile(et.getText().toString() + ".;");
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
						
						try {
							// Added rules start selected; no preference is written, so after a
							// reload they stay selected through the default.
							rulesList.add(new RulesModel(et.getText().toString()));
							rulesList.get(rulesList.size() - 1).setSelected(true);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		
		Button importFile = (Button) rulesDialog.findViewById(R.id.set_rules_import);
		importFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showImportDialog();
			}
		});
		Button exportFile = (Button) rulesDialog.findViewById(R.id.set_rules_export);
		exportFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					exportFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		Button ok = (Button) rulesDialog.findViewById(R.id.set_rules_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rulesDialog.dismiss();
			}
		});
		if (adapter == null) {
			try {
				getRulesList();
				adapter.notifyDataSetChanged();
				list.setAdapter(adapter);
			} catch (NullPointerException e) {
				Toast.makeText(this, getResources().getString(R.string.exception_occured),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, getResources().getString(R.string.exception_occured),
						Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				adapter.notifyDataSetChanged();
				list.setAdapter(adapter);
			} catch (Exception e) {
				Toast.makeText(this, getResources().getString(R.string.exception_occured),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		rulesDialog.show();
	}
	
	/**
	 * Copies the rules text, joined without line breaks, to spinthebottle/export.txt in external
	 * storage, replacing any earlier export, and shows the full path in a toast.
	 */
	private void exportFile() throws IOException {
		FileInputStream in = this.openFileInput(FILE_NAME);
		InputStreamReader stream_reader = new InputStreamReader(in);
		BufferedReader buf_reader = new BufferedReader(stream_reader);
		File sdCard = Environment.getExternalStorageDirectory();
		File dest = new File(sdCard.getAbsoluteFile(), "/spinthebottle");
		dest.mkdirs(); // Creates parent folders
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = buf_reader.readLine()) != null) {
			builder.append(line);
		}
		buf_reader.close();
		String newString = builder.toString();

		File destFile = new File(dest, "export.txt");
		FileOutputStream out = new FileOutputStream(destFile);

		out.write(newString.getBytes());
		out.close();
		Toast.makeText(
				this,
				getResources().getString(R.string.file_exported) + " " + dest
						+ "/export.txt", Toast.LENGTH_LONG).show();

	}
	
	/**
	 * Shows a notice dialog whose OK button opens a picker for any file type under
	 * SELECT_FILE_CODE; if no app can handle the picker, a toast says so.
	 */
	private void showImportDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.import_alert_dialog);
		Button ok = (Button) dialog.findViewById(R.id.import_alert_dialog_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setType("*/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				try {
					startActivityForResult(intent, SELECT_FILE_CODE);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ButelkaActivity.this, "No application to handle action", Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Finds the child of mainLayout whose Float tag is closest to angle and plays the scale
	 * animation on it. Seat images are the views this class tags with a Float; views without a tag
	 * are skipped, and any other tag type is caught and logged. The difference is taken plainly,
	 * not around the circle: for 10 degrees against tags 45 and 315 it is 35 versus 305, so seat
	 * 45 wins.
	 */
	private void animateFriend(double angle) {
	
		View pointed = null;
		double nearest = 99999999;
		Float tagToDelete = null;
		int id = -1;
		for (int i = 0; i < mainLayout.getChildCount(); i++) {
			View v = mainLayout.getChildAt(i);
			try {
				Float tag = (Float) v.getTag();
				if (tag != null) {
					Log.d("Butelka", "Tag == " + tag);
					Log.d("Butelka", "Angle == " + angle);
					Log.d("Butelka", "(tag - angle) == " + (tag - angle));
					double sum = Math.abs(tag - angle);
					if (sum < nearest) {
						nearest = sum;
						tagToDelete = tag;
						id = i;
						pointed = v;
						Log.d("Butelka", "We got a winner tag " + tag + " with sum == " + sum);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("Butelka", "Winning tag is == " + tagToDelete);
		if (pointed != null) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
			pointed = mainLayout.getChildAt(id);
			pointed.startAnimation(anim);
		}
	}
	
	/**
	 * Runs only when rules are switched on. It blocks swipes and shakes, reads the rules file
	 * (which also seeds it on a first launch) and picks a random rule among those selected in the
	 * adapter. The rule appears on a centred button that fades in over 500 ms. A tap on the
	 * button, or a finger lift handled in the touch methods, removes it and turns input back on.
	 */
	private void showRule(double angle) {
		if (prefs.getBoolean(PREFS_RULES_STATE, true)) {

			isRuleShowing = true;
			isDotyk = false;
			isSensor = false;
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final float logicalDensity = metrics.density;

			ruleButton = new Button(this);
			ruleButton.setBackgroundResource(R.drawable.dialog_bg);
			ruleButton.setTextColor(Color.WHITE);
			ruleButton.setGravity(Gravity.TOP);
			// Tablets get larger text and padding; padding is converted from dp with the display
			// density and rounded up.
			if (getResources().getBoolean(R.bool.isTablet)) {
				ruleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				ruleButton.setPadding((int) Math.ceil(15 * logicalDensity), (int) Math.ceil(15 * logicalDensity), 
						(int) Math.ceil(15 * logicalDensity), (int) Math.ceil(27 * logicalDensity));
			} else {
				ruleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				ruleButton.setPadding((int) Math.ceil(10 * logicalDensity), (int) Math.ceil(10 * logicalDensity), 
						(int) Math.ceil(10 * logicalDensity), (int) Math.ceil(19 * logicalDensity));
			}
			try {
				getRulesFromFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ArrayList<String> selectedArr = new ArrayList<String>();
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); ++i) {
					if (adapter.getItem(i).isSelected()) {
						selectedArr.add(adapter.getItem(i).getName());
					}
				}
			}
			
			if (selectedArr.size() == 0) return;
			Random rand = new Random();
			int rule = rand.nextInt(selectedArr.size());
			ruleButton.setText(selectedArr.get(rule));

			ruleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isRuleShowing = false;
					mainLayout.removeView(ruleButton);
					isRuleShowing = false;
					isDotyk = true;
					// Shakes come back only if the sensor setting in the PREF file allows them.
					if (getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(PREFS_SENSOR, true)) {
						isSensor = true;
					}
				}
			});
			Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(500);
			fadeIn.setFillAfter(true);
			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setStartOffset(1000);
			fadeOut.setDuration(1000);
			fadeOut.setFillAfter(true);
			AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(fadeIn);
			animation.addAnimation(fadeOut);
			mainLayout.addView(ruleButton, rlp);
			ruleButton.startAnimation(fadeIn);
		}
	}
	
	/**
	 * Counts finished spins. From the fifth spin on, an ad is requested once more than 60 seconds
	 * have passed since the last one, and the counter and timer are reset. When the ad loads, all
	 * sounds are stopped, each call in its own try so one failure does not skip the rest.
	 */
	private void showInterstitialAds() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putInt("interstitial_counter_bottle", prefs.getInt("interstitial_counter_bottle", 0) + 1).apply();
		if (prefs.getInt("interstitial_counter_bottle", 0) >= 5) {
			if (System.currentTimeMillis() - prefs.getLong("interstitial_counter_time", 0) > 60000) {
				prefs.edit().putInt("interstitial_counter_bottle", 0).putLong("interstitial_counter_time", System.currentTimeMillis()).apply();
				interstitial(0, true, new AdListener() {
					public void onAdLoaded() {
						super.onAdLoaded();
						try {
							dzwieki.stopAllSound();
						} catch (Exception e) {e.printStackTrace();}
						try {
							dzwieki.stopSound(soundFast);
						} catch (Exception e) {e.printStackTrace();}
						try {
							dzwieki.stopSound(soundSlow);
						} catch (Exception e) {e.printStackTrace();}
					}
				});
			}
		}
	}

	/**
	 * Called after every sensor event, so it runs at the sensor rate even while the bottle is
	 * still. It works on the absolute speed. A finished spin produces a seat angle for showRule
	 * and animateFriend. The speed measured against soundSense chooses between the roll loop and
	 * the end loop, and all sound stops at 0.3 or below.
	 */
	public void logika() {

		float predkosc;
		double kat;

		if (render.butelka.rs < 0)
			predkosc = render.butelka.rs * -1;
		else
			predkosc = render.butelka.rs;
		// A spin counts as finished once the speed falls below 1.15 with the finger lifted and no
		// rule on screen; isSpinFinished keeps it to once per swipe or shake.
		if (predkosc > 0 && actionUp && predkosc < 1.15 && !isRuleShowing && !isSpinFinished) {
			isSpinFinished = true;
			// Brings rz within one turn: 725 gives 5 and -400 gives -40. The result is then
			// mirrored to a seat angle: 5 becomes 175, -40 becomes 140, and 300 becomes 540 - 300
			// = 240.
			int wynik = (int) (render.butelka.rz / 360);
			kat = render.butelka.rz - wynik * 360;

			if (Math.abs(kat) <= 180) {
				kat = 180 - Math.abs(kat);
			} else
				kat = 540 - Math.abs(kat);
			// Spins are counted toward ads only when Settings does not block ads.
			if (!Settings.isAdBlocked(this)) {
				showInterstitialAds();
			}
			Log.d("Butelka", "Should show rule");
			// Errors from showing the rule or animating the seat are logged, so the sound handling
			// below still runs.
			try {
				showRule(kat);
				animateFriend(kat);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// & binds tighter than |, so this holds whenever rs is below 0.1, including every negative
		// speed; isShow limits the log to once per spin.
		if (render.butelka.rs < 0.3 & render.butelka.rs < 0.1
				| render.butelka.rs < -0.1 & render.butelka.rs > -0.3) {
			int wynik = (int) (render.butelka.rz / 360);
			kat = render.butelka.rz - wynik * 360;

			if (isShow == false) {
				Log.d("K\ufffdT KO\ufffdCOWY: ", "" + kat);
				isShow = true;
			}
		}
		// Dropping below soundSense with isSlow set starts the end loop with the extra argument
		// 1.5 and stops the roll stream. The flags then flip, so this happens once until the speed
		// rises above soundSense again.
		if (predkosc < soundSense) {
			if (isSlow) {
				Log.d("DZWI\ufffdK", "Czy wolno? " + isSlow + " Pr\ufffddko\ufffd\ufffd: "
						+ render.butelka.rs);
				stopSoundSlow = dzwieki.playLoopedSound(soundSlow, (float) 1.5);
				Log.d("streamID", "" + stopSoundSlow);
				dzwieki.stopSound(stopSoundFast);
				isSlow = false;
				isFast = true;

			}
			if (isFast) {
				isSlow = false;

			}
		}
		if (predkosc <= 0.3) {
			dzwieki.stopAllSound();
		}

		// Rising above soundSense with isFast set starts the looped roll sound and stops the end
		// stream, then flips the flags the other way.
		if (predkosc > soundSense) {
			if (isFast) {
				isFast = false;
				isSlow = true;
				Log.d("DZWI\ufffdK", "Czy szybko? " + isFast + " Pr\ufffddko\ufffd\ufffd: "
						+ render.butelka.rs);

				stopSoundFast = dzwieki.playLoopedSound(soundFast);
				dzwieki.stopSound(stopSoundSlow);

			}
			if (isSlow) {
				isFast = false;
			}
		}

	}

	/**
	 * Passes the event to the views first so the buttons keep working, then handles the game and
	 * always reports the event as consumed. A finger lift while a rule is shown only dismisses the
	 * rule. While isDotyk is set, a press halves the speed, so touching slows the bottle, and each
	 * move turns the finger's step into a new rs.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		super.dispatchTouchEvent(e);
		if (e.getAction() == MotionEvent.ACTION_UP) {
			actionUp = true;
			if (isRuleShowing && ruleButton != null) {
				isRuleShowing = false;
				mainLayout.removeView(ruleButton);
				isRuleShowing = false;
				isDotyk = true;
				if (getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(PREFS_SENSOR, true)) {
					isSensor = true;
				}
				return true;
			}
		}
		if (isDotyk) {
			Log.d("Butelka", "heh");
			float dx, dy;

			x = e.getX();
			y = e.getY();

			switch (e.getAction()) {

			case MotionEvent.ACTION_DOWN:
				actionUp = false;
				render.butelka.rs /= 2;
				break;
			case MotionEvent.ACTION_UP:
				actionUp = true;
				break;
			case MotionEvent.ACTION_MOVE:
				actionUp = false;
				dx = x - lastx;
				dy = y - lasty;

				// Steps of 100 px or more on either axis are ignored, which drops jumps such as
				// the first move after lastx and lasty were left by an earlier gesture; lastx and
				// lasty are still updated.
				if ((dy < 100 & (dx > -100 & dx < 100))
						& (dy > -100 & dy < 100)) {
					// Flipping dx in the upper half and dy in the right half gives a circular
					// stroke a steady sign: moving right along the bottom and left along the top
					// both push the same way.
					if (y < wys / 2) {
						dx = -dx;
					}
					if (x > szer / 2) {
						dy = -dy;
					}
					// Example: dx 10 and dy 0 give dxy 10, which is boosted to 40 because it is
					// under 20; with skala 0.5, rs is about 0.1667 * 40 * 0.5 = 3.33.
					float dxy = dx + (dy / 2);
					if (dxy > -20 && dxy < 20)
						dxy = dxy * 4;
					render.butelka.rs = TOUCH_SCALE_FACTOR * dxy * skala;
					widok.requestRender();
					isShow = false;
					isSpinFinished = false;

				}
				lastx = x;
				lasty = y;
				break;
			}

		}
		return true;
	}
	
	/**
	 * Repeats the dispatchTouchEvent handling for events that reach the activity itself. A finger
	 * lift while a rule is shown dismisses it; otherwise presses and swipes change rs in the same
	 * way.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP && 
				isRuleShowing && ruleButton != null) {
			isRuleShowing = false;
			mainLayout.removeView(ruleButton);
			isRuleShowing = false;
			isDotyk = true;
			if (getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(PREFS_SENSOR, true)) {
				isSensor = true;
			}
		} else if (isDotyk) {
			Log.d("Butelka", "heh");
			float dx, dy;

			x = e.getX();
			y = e.getY();

			switch (e.getAction()) {

			case MotionEvent.ACTION_DOWN:
				actionUp = false;
				render.butelka.rs /= 2;
				break;
			case MotionEvent.ACTION_UP:
				actionUp = true;
				break;
			case MotionEvent.ACTION_MOVE:
				actionUp = false;
				dx = x - lastx;
				dy = y - lasty;

				if ((dy < 100 & (dx > -100 & dx < 100))
						& (dy > -100 & dy < 100)) {
					if (y < wys / 2) {
						dx = -dx;
					}
					if (x > szer / 2) {
						dy = -dy;
					}
					float dxy = dx + (dy / 2);
					if (dxy > -20 && dxy < 20)
						dxy = dxy * 4;
					render.butelka.rs = TOUCH_SCALE_FACTOR * dxy * skala;
					widok.requestRender();
					isShow = false;
					isSpinFinished = false;

				}
				lastx = x;
				lasty = y;
				break;
			}

		}
		return true;
	}

	/**
	 * The background button applies the stored next background, advances the index with
	 * wrap-around (with 4 rows, 3 goes to 0), shows the following button image and saves that
	 * index, which is why initPrefs steps back one. The toggle flips PREFS_RULES_STATE, which
	 * showRule checks.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.background_change_btn:
			render.setBackground(bgArray[currentImg][0]);
			++currentImg;
			if (currentImg >= bgArray.length) {
				currentImg = 0;
			}
			bgChangeBtn.setBackgroundResource(bgArray[currentImg][1]);
			editor.putInt(PREFS_BACKGROUND, currentImg);
			editor.commit();
			break;
		case R.id.set_rules_btn:
			showSetRulesDialog();
			break;
		case R.id.set_rules_toggle:
			if (prefs.getBoolean(PREFS_RULES_STATE, true)) {
				editor.putBoolean(PREFS_RULES_STATE, false);
				toggleRulesBtn.setBackgroundResource(R.drawable.off);
			} else {
				editor.putBoolean(PREFS_RULES_STATE, true);
				toggleRulesBtn.setBackgroundResource(R.drawable.on);
			}
			editor.commit();
		default:
			break;
		}
	}
	
		/**
		 * Fetches one player's image off the main thread behind a cancelable progress dialog and
		 * adds the view at its seat only when a bitmap comes back. A malformed URL or an I/O error
		 * yields null, and then only the dialog is dismissed.
		 */
		private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
			
			private ImageView img;
			RelativeLayout.LayoutParams lp;
			private ProgressDialog progress;
			
			public DownloadImageTask(ImageView img, RelativeLayout.LayoutParams lp) {
				this.img = img;
				this.lp = lp;
			}
			
			@Override
			protected void onPreExecute() {
				progress = new ProgressDialog(ButelkaActivity.this);
				progress.setTitle(R.string.downloading_image);
				progress.setCancelable(true);
				progress.show();
				super.onPreExecute();
			}

			protected Bitmap doInBackground(String... params) {
				Bitmap image = null;
				URL url;
				InputStream URLcontent;
				try {
					url = new URL(params[0]);
					// Reads the dimensions from the URL's content, then has BitmapProccesser
					// decode a bitmap sized for 50 dp from the URL string.
					URLcontent = (InputStream) url.getContent();
					BitmapProccesser.readDimensFromStream(URLcontent);
					image = BitmapProccesser.decodeSampledBitmapFromStream(params[0], getPixelsFromDips(img, 50), getPixelsFromDips(img, 50));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        return image;
			}

			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					img.setImageBitmap(result);
					mainLayout.addView(img, lp);
				}
				progress.dismiss();
				super.onPostExecute(result);
			}
		}
}
