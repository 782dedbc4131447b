/*
 * Builds MainAct to resumed, runs pending main-looper work, then forces a layout of the whole
 * window before reading or drawing it, since visibility and pixels depend on a finished layout.
 * Nothing is asserted: the test only prints and writes a file for a person to inspect. It fails
 * only if the activity cannot be built or the image cannot be written.
 */
package com.zallezo.clicker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallezo.clicker.acts.MainAct;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does (App, then MainAct to resumed), prints the screen's texts, the
 * dialog over it, the last toast and the log's warnings and errors, and draws the screen into
 * target/main_screen.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Depth-first walk of the view tree. A TextView prints only if it is shown and has text; since
	 * isShown needs every ancestor visible, nothing under a hidden group prints.
	 */
	private static void printTexts(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	@Test
	public void start() throws Exception {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View decor = act.getWindow().getDecorView();
		// EXACTLY specs pin the decor to the bitmap's 1080x1920 size, so the drawing fills it.
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
		System.out.println("Screen texts:");
		printTexts(decor);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory; if target does not exist, the
		// FileOutputStream constructor throws FileNotFoundException.
		File png = new File("target/main_screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert dialog may already be dismissed, so isShowing filters it out.
		if (dialog != null && dialog.isShowing()) System.out.println("Dialog over it: " + shadowOf(dialog).getTitle());
		System.out.println("Toasts: " + (ShadowToast.getLatestToast() == null ? "none" : ShadowToast.getTextOfLatestToast()));
		System.out.println("Log warnings and errors:");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Log priorities rise from VERBOSE to ASSERT, so >= WARN keeps warnings, errors and
			// asserts.
			if (item.type >= Log.WARN) System.out.println("  " + item);
		}
		System.out.println("Wrote " + png.getAbsolutePath());
	}
}
