/*
 * The launcher activity is found by asking the package manager which activity of this package
 * answers MAIN with the LAUNCHER category. It is then built with that same intent, so it starts as
 * the platform would start it. Native graphics mode makes drawing the decor view produce real
 * pixels for the PNG. Visible, non-empty texts are then printed depth first.
 */
package com.rennenia.butelka;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start: launches the LAUNCHER activity as Android does, writes target/screen.png
 * and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// Only the first match is used. If nothing is found, get(0) throws and the test fails.
		Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name)
				.asSubclass(Activity.class);
		// The explicit class name gives the activity an intent with a component, like the one it
		// gets on a device.
		launcher.setClassName(found.get(0).activityInfo.packageName, main.getName());
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup. A zero width or height would make
		// createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target directory must already
		// exist or opening the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + main.getSimpleName() + " written to target/screen.png");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are not printed, so blank lines stay out of the output.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
