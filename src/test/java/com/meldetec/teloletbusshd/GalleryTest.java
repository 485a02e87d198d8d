/*
 * Robolectric tests of Gallery93725 and its file provider. Each test opens the activity through
 * open() and acts on the photo grid by a tap, or by a long press and a context menu. It then
 * checks the started activity, the files written, the MediaStore insert, the wallpaper bytes or
 * the toasts. Photo bytes are compared with the assets the grid shows, and Wallpapers records what
 * reaches WallpaperManager.
 */
package com.meldetec.teloletbusshd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.Wallpapers.class)
public class GalleryTest {

	/** Robolectric's own ShadowWallpaperManager needs android.app.wallpaper classes SDK 35 lacks. */
	@Implements(WallpaperManager.class)
	public static class Wallpapers {
		/**
		 * Bytes last given to setStream; static so the test can read it without the shadow
		 * instance, and open() resets it.
		 */
		static byte[] stream;

		@Implementation
		protected int setStream(InputStream data, Rect crop, boolean backup, int which) throws IOException {
			stream = read(data);
			// The returned id is not checked here.
			return 1;
		}
	}

	/**
	 * Provider URIs are PROVIDER plus the asset path, and the photo assets sit under FOLDER.
	 */
	private static final String PROVIDER = "content://com.meldetec.teloletbusshd.provider.FileAssetProvider/";
	private static final String FOLDER = "Gallery93725/gallery_626618_417767_93725/";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance per test, so each test gets a fresh AndroidHost.
	 */
	private final AndroidHost host = new AndroidHost();
	private Gallery93725 gallery;
	private GridView grid;

	private void open() {
		// Robolectric's FakeMediaProvider refuses Media.DATA for every app; Android only for apps
		// targeting 34+ (this one targets 33). Without it the resolver records the insert.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		Wallpapers.stream = null;
		// setup() takes the activity through create, start and resume; run() then delivers what
		// that posted.
		gallery = Robolectric.buildActivity(Gallery93725.class).setup().get();
		host.run();
		grid = (GridView) gallery.findViewById(R.id.gridview);
	}

	/** Long-presses the photo and picks the context menu's option (0 wallpaper, 1 share). */
	private Intent longPress(int position, int option) {
		grid.getChildAt(position).performLongClick();
		// The context menu is the newest dialog.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(option);
		host.run();
		// Null when the chosen option started no activity.
		return shadowOf(gallery).getNextStartedActivity();
	}

	private String[] photos() {
		return app.getResources().getStringArray(R.array.Gallery93725_photo_files);
	}

	private byte[] asset(int position) throws IOException {
		return read(app.getAssets().open(FOLDER + photos()[position]));
	}

	private static byte[] read(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	@Test
	public void gridShowsEachPhotoAndTapViewsIt() throws Exception {
		open();
		String[] photos = photos();
		assertEquals(photos.length, grid.getChildCount());
		long deadline = System.currentTimeMillis() + 10000;
		for (int i = 0; i < photos.length; i++) {
			ImageView cell = (ImageView) grid.getChildAt(i);
			// Drawables may come after open(), so the test polls every 10 ms, running host each
			// time, within one 10 s deadline shared by all cells.
			while (cell.getDrawable() == null && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
				host.run();
			}
			assertNotNull(photos[i], cell.getDrawable());
		}
		// Tapping cell 2 views that photo by its provider URI with an image type.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent view = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(PROVIDER + FOLDER + photos[2]), view.getData());
		assertTrue(view.getType().startsWith("image/"));
	}

	@Test
	public void setAsWallpaperCopiesPhotoAndOffersSetAs() throws Exception {
		open();
		Intent chooser = longPress(1, 0);
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Telolet Bus SHD");
		File copy = new File(folder, "wallpaper.png");
		// The copy in Pictures/Telolet Bus SHD holds the asset's exact bytes.
		assertArrayEquals(asset(1), Files.readAllBytes(copy.toPath()));
		InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
		assertEquals(Media.EXTERNAL_CONTENT_URI, insert.getUri());
		// The copy is registered with MediaStore by its file path.
		assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(Media.DATA));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		// The Set as intent points at the MediaStore row, not at the file or the provider URI.
		assertEquals(Uri.parse(Media.EXTERNAL_CONTENT_URI + "/1"), setAs.getData());
		assertEquals("image/*", setAs.getType());

		// A second wallpaper leaves wallpaper.png alone and writes wallpaper1.png.
		longPress(3, 0);
		assertArrayEquals(asset(1), Files.readAllBytes(copy.toPath()));
		assertArrayEquals(asset(3), Files.readAllBytes(new File(folder, "wallpaper1.png").toPath()));
	}

	@Test
	public void withoutSetAsHandlerWallpaperIsSetDirectly() throws Exception {
		open();
		// Before any request the flag is false, so this change shows no toast.
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		host.run();
		assertNull(ShadowToast.getLatestToast());
		// Starting an activity that nothing resolves now fails, and the gallery then sets the
		// wallpaper itself: no activity is recorded and setStream gets photo 2.
		shadowOf(app).checkActivities(true);
		assertNull(longPress(2, 0));
		assertArrayEquals(asset(2), Wallpapers.stream);
		assertTrue(gallery.settingWallpaper);
		// The flag stays set until this change arrives, which toasts once and clears it.
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		host.run();
		assertEquals("Wallpaper set.", ShadowToast.getTextOfLatestToast());
		assertFalse(gallery.settingWallpaper);
	}

	@Test
	public void shareSendsProviderUriServingThePhoto() throws Exception {
		open();
		Intent chooser = longPress(0, 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse(PROVIDER + FOLDER + photos()[0]), stream);
		// Reading the shared URI through the resolver returns the asset's bytes.
		assertArrayEquals(asset(0), read(app.getContentResolver().openInputStream(stream)));
	}

	@Test
	public void providerTypesByExtensionAndRejectsUnknownPaths() {
		ContentResolver resolver = app.getContentResolver();
		// The type follows the extension with case ignored, and needs no real file.
		assertEquals("image/png", resolver.getType(Uri.parse(PROVIDER + FOLDER + "BUS.PNG")));
		assertEquals("image/jpeg", resolver.getType(Uri.parse(PROVIDER + "a.jpeg")));
		assertNull(resolver.getType(Uri.parse(PROVIDER + "a.txt")));
		// A known extension under the photo folder still fails to open when no such asset exists.
		assertThrows(FileNotFoundException.class,
				() -> resolver.openInputStream(Uri.parse(PROVIDER + FOLDER + "none.png")));
	}
}
