/*
 * Runs as a JUnit test under Robolectric. It builds either the launcher activity or a bare
 * activity holding a PDF viewer, lets the main looper settle, draws the window's decor view into a
 * bitmap saved as PNG, then prints the visible texts of the view tree.
 */
package com.renmetec.bendy.universe.complete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.ui.NotesViewHost;
import com.solvalio.viewer.QPDFViewerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start"): {@code mvn -q test -Dtest=StartApp} starts the launcher under Robolectric,
 * writes its window to target/start.png and prints the texts on screen. With {@code -Dpdf=FILE} it shows that
 * PDF in the viewer instead (with {@code -Dnotes=true} in the viewer with notes): the viewer library's short example.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { AppShadows.NoSandbox.class, AppShadows.RealTabActivity.class, AppShadows.RealTabHost.class,
		AppShadows.RealTabSpec.class })
public class StartApp {

	@Test
	public void start() throws Exception {
		String pdf = System.getProperty("pdf", "");
		Activity activity;
		if (pdf.isEmpty()) {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		} else {
			activity = Robolectric.buildActivity(Activity.class).setup().get();
			// Only a notes property equal to true, in any case, picks the notes host; the viewer
			// is attached before its document is set.
			QPDFViewerView viewer = Boolean.getBoolean("notes") ? new NotesViewHost(activity) : new QPDFViewerView(activity);
			viewer.setActivity(activity);
			activity.setContentView(viewer);
			viewer.setDocument(new PDFDocument(new FileInputStream(pdf), null));
		}
		// Drains the work queued on the main thread during setup, so the window is laid out before
		// its size is read below.
		shadowOf(Looper.getMainLooper()).idle();

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// buildDir overrides the folder, which defaults to target relative to the working
		// directory; the path is made absolute so the printed line is complete.
		File png = new File(System.getProperty("buildDir", "target"), "start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
		printTexts(window);
	}

	// Walks the view tree depth-first; a view that is not VISIBLE is skipped with all its
	// children, so texts inside hidden groups never print.
	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
