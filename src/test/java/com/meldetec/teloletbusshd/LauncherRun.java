/*
 * Starts every launcher activity declared for the application's own package and records what each
 * one shows. The launcher intent is resolved through the package manager. Each resolved class is
 * then built and set up with Robolectric, and its action-bar title and the title of every adapter
 * row are printed. Finally the window's decor view is laid out at the display size, drawn into a
 * bitmap and saved as a PNG named after the class. One AndroidHost is shared across the loop and
 * is run after setup and again after layout.
 */
package com.meldetec.teloletbusshd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start run: finds the manifest's launcher activities as Android would, starts each, prints
 * its action-bar title and rows, and writes a picture of it to target/screens/.
 * Run with: mvn -q test -Dtest=LauncherRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

	@Test
	public void startEachLauncherActivity() throws Exception {
		AndroidHost host = new AndroidHost();
		// The intent is limited to this application's package, so entries from other installed
		// packages never reach Class.forName below.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		File folder = new File("target/screens");
		// mkdirs returns false when the folder already exists. The result is ignored because only
		// the folder's presence matters to the writes below.
		folder.mkdirs();
		for (ResolveInfo entry : entries) {
			// asSubclass throws ClassCastException when a launcher entry is not an Activity, so
			// the run fails here rather than building the wrong type.
			Class<? extends Activity> screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			// Each screen gets a copy of the launcher intent aimed at its own class, so it sees
			// the same action and category a home screen would send. setup drives it through
			// create, start and resume.
			Activity screen = Robolectric.buildActivity(screenClass,
					new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name))
					.setup().get();
			host.run();
			// Every launcher screen must be a SherlockListActivity or a SherlockActivity. Any
			// other Activity fails this cast.
			CharSequence title = screen instanceof SherlockListActivity
					? ((SherlockListActivity) screen).getSupportActionBar().getTitle()
					: ((SherlockActivity) screen).getSupportActionBar().getTitle();
			System.out.println("== " + entry.activityInfo.name + ": " + title);
			// List screens carry the platform list id. Any other screen must have R.id.gridview,
			// or rows is null and getAdapter throws.
			AdapterView<?> rows = screen.findViewById(android.R.id.list) != null
					? (AdapterView<?>) screen.findViewById(android.R.id.list)
					: (AdapterView<?>) screen.findViewById(R.id.gridview);
			ListAdapter adapter = (ListAdapter) rows.getAdapter();
			// The null check lets a screen that has no adapter print no rows instead of failing.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// Each row is inflated afresh with no recycled view. A row without an R.id.title
				// view falls back to the adapter item's toString.
				View row = adapter.getView(i, null, rows);
				TextView text = row.findViewById(R.id.title);
				System.out.println("   " + (text != null ? text.getText() : adapter.getItem(i)));
			}
			View decor = screen.getWindow().getDecorView();
			int width = screen.getResources().getDisplayMetrics().widthPixels;
			int height = screen.getResources().getDisplayMetrics().heightPixels;
			// Measuring with EXACTLY specs and laying out at the display size makes the drawing
			// fill the whole bitmap, whatever layout pass has already run.
			decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, width, height);
			host.run();
			// Under the NATIVE graphics mode declared on the class, drawing fills this ARGB_8888
			// bitmap with real pixels.
			Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(picture));
			File file = new File(folder, screenClass.getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   picture: " + file);
			// Takes the first recorded activity start, if there is one, off the queue so it is not
			// left pending after this screen.
			shadowOf(screen).getNextStartedActivity();
		}
	}
}
