/*
 * An activity that shows the images bundled in assets as a grid and offers two long-press actions
 * on each one. To set a wallpaper, the asset is copied into a public Pictures folder and looked up
 * in or added to the MediaStore, and an "attach data" chooser is opened for it; if no app can take
 * that, the wallpaper is set straight from the asset stream. To share, a content URI under the
 * app's provider authority pointing at the asset is sent through a chooser. The context-menu item
 * id carries the grid position and the group id picks the action. The wallpaper receiver is
 * registered in onCreate and unregistered in onDestroy, and each lifecycle callback is forwarded
 * to LifecycleHelper.
 */
package com.meldetec.teloletbusshd;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery93725 extends SherlockActivity {

    /**
     * Static, so one instance is shared by every instance of this activity; here it only supplies
     * the action bar title.
     */
    private static ListHelper listHelper = new ListHelper();
	GalleryAdapter adapter;
	/**
	 * The value -1 means the navigation mode has not been resolved yet; onCreate fills it in and
	 * onStart passes it to MenuHelper.updateNavigation.
	 */
	int navMode = -1;

	private int pendingIndex = -1;
	/**
	 * Fixed when the activity is constructed; it gates the wallpaper menu entry and the wallpaper
	 * action, and is also passed as the autoResize flag to copyAssetToPictures.
	 */
	private boolean wallpaperSupported = !DeviceChecks.isWallpaperDisabled();
	private boolean shareEnabled = true;
	/**
	 * Set to true just before a wallpaper stream is written and reset to false only when that
	 * write throws IOException.
	 */
	boolean settingWallpaper = false;
	
	/**
	 * Registered in onCreate for ACTION_WALLPAPER_CHANGED and unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver(this, (byte) 0);
    int galleryItemSize = 0;
	private int numGridColumns = 0;

	/**
	 * Copies the asset at the given index into the public pictures folder
	 * and returns a file URI of the copy.
	 */
	private Uri copyAssetToPictures(int index, boolean autoResize) {
		// The path is empty when the array entry is empty; nothing is copied then and null is
		// returned.
		String wallpaperAssetPath = getAssetPath(index);
		Uri uri = null;
		if (wallpaperAssetPath != "") {
			Uri assetUri = Uri.parse(wallpaperAssetPath);
			if (assetUri != null) {
				String wallpaperFilenameComplete = assetUri.getLastPathSegment();
				// The extension includes the dot, taken from the last dot, so "bus.jpg" gives
				// ".jpg".
				String wallpaperFilenameExtension = wallpaperFilenameComplete.substring(wallpaperFilenameComplete.lastIndexOf("."));
				String wallpaperFilename;
				// With autoResize the base name is always "wallpaper", so repeated copies become
				// wallpaper.jpg, wallpaper1.jpg and so on through buildFileUri.
				if (autoResize) {
					if (wallpaperFilenameComplete != null && !"".equals(wallpaperFilenameComplete)) {
						wallpaperFilenameExtension = wallpaperFilenameComplete.substring(wallpaperFilenameComplete.lastIndexOf("."));
						wallpaperFilename = "wallpaper";
					} else {
						wallpaperFilename = "wallpaper";
						wallpaperFilenameExtension = ".jpg";
					}
				} else {
					if (wallpaperFilenameComplete != null && !"".equals(wallpaperFilenameComplete)) {
						wallpaperFilename = wallpaperFilenameComplete;
					} else {
						wallpaperFilename = "image";
						wallpaperFilenameExtension = ".jpg";
					}
				}
				File wallpaperDirectory;
				// From API 8 the shared Pictures directory is used; older builds put "Pictures"
				// under the external storage root themselves.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					wallpaperDirectory = new File(
							Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES), File.separator + "Telolet Bus SHD");
				} else {
					wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + File.separator 
									+ "Pictures" + File.separator + "Telolet Bus SHD");
				}
				if (!wallpaperDirectory.exists()) {
					wallpaperDirectory.mkdirs();
				}
				String wallpaperDirectoryName = wallpaperDirectory.getAbsolutePath();
				if (wallpaperDirectoryName != null) {
					wallpaperDirectoryName = buildFileUri(wallpaperDirectoryName,
							wallpaperFilename, wallpaperFilenameExtension);
				}
				if (wallpaperDirectoryName != null) {
					uri = Uri.parse(wallpaperDirectoryName);
					File wallpaperCopy = null;
					if (uri != null) {
						wallpaperCopy = new File(uri.getPath());
					}
					if (wallpaperCopy != null) {
						try {
							copyStream(getResources().getAssets()
									.openFd(wallpaperAssetPath), wallpaperCopy);
							// Runs only after the copy succeeded, asking the media scanner to
							// index the new file.
							final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
							sendBroadcast(intent);
						} catch (IOException e) {
							e.printStackTrace();
							// After a failed copy the URI is still returned, because it was
							// assigned before the copy.
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		return uri;
	}

	/**
	 * The index is a grid position, used directly as an index into the string array, so an index
	 * past its end throws ArrayIndexOutOfBoundsException.
	 */
	private String getAssetPath(int index) {
		String wallpaperAssetPath = "";
		String[] photoFiles = getResources().getStringArray(R.array.Gallery93725_photo_files);
		if (!"".equals(photoFiles[index])) {
			wallpaperAssetPath = "Gallery93725/gallery_626618_417767_93725/" + photoFiles[index];
		}
		return wallpaperAssetPath;
	}

	/**
	 * Returns a file URI in the given directory that does not clash with an
	 * existing file, appending a counter to the base name when needed.
	 */
	private static String buildFileUri(String directory, String baseFilename,
			String extension) {
		String uri = "";
		String filename = baseFilename + extension;
		int filenameIndex = 0;
		File file = new File(directory, filename);
		// Only checks existence and creates nothing: if wallpaper.jpg and wallpaper1.jpg exist,
		// the loop stops at wallpaper2.jpg.
		while (file.exists()) {
			filenameIndex ++;
			filename = baseFilename + filenameIndex + extension;
			file = new File(directory, filename);
		}
		uri = "file://" + directory + File.separator + filename;
		return uri;
	}

	private static void copyStream(AssetFileDescriptor srcFd, File destFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			is = new BufferedInputStream(srcFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destFile));
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both streams are closed in finally whether or not the copy failed; any IOException
			// is printed and rethrown to the caller.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The helper runs before super, which ends the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled = false;
		int itemId = item.getItemId();

		// The item id is the grid position set in onCreateContextMenu; group 1 is wallpaper, 3 is
		// share, and 2 is reported handled without doing anything.
		if (itemId != -1) {
			switch (item.getGroupId()) {
            case 1:
				if (wallpaperSupported) {
					if (wallpaperSupported) {
						// On Gingerbread and later, or when CompatHelper prefers it, the image
						// goes through a chooser; otherwise the wallpaper is set directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.prefersChooser()) {
							if (wallpaperSupported) {
								Intent intent = null;
								final String wallpaperAssetPath = getAssetPath(itemId);
								if (wallpaperAssetPath != "") {
									Uri uri = null;
									Uri copiedUri = copyAssetToPictures(itemId, wallpaperSupported);
									String path = new File(copiedUri.getPath())
											.getAbsolutePath();
									// Looks for a MediaStore row whose DATA column equals the
									// copy's path; a found _ID of 42 gives
									// EXTERNAL_CONTENT_URI/42, otherwise a new row is inserted if
									// the file exists.
									Cursor cursor = getContentResolver().query(
											Media.EXTERNAL_CONTENT_URI,
											new String[] { Media._ID }, Media.DATA
													+ "=? ", new String[] { path }, null);
									if (cursor != null && cursor.moveToFirst()) {
										int wallpaperImageId = cursor.getInt(cursor
												.getColumnIndex(Media._ID));
										uri = Uri.withAppendedPath(
												Media.EXTERNAL_CONTENT_URI, ""
														+ wallpaperImageId);
									} else if (new File(path).exists()) {
										ContentValues values = new ContentValues();
										values.put(Media.DATA, path);
										uri = getContentResolver()
												.insert(Media.EXTERNAL_CONTENT_URI,
														values);
									}
									if (cursor != null) {
										cursor.close();
									}
									if (uri != null) {
										intent = new Intent(Intent.ACTION_ATTACH_DATA);
										intent.setDataAndType(uri, "image/*");
										intent.putExtra("mimeType", "image/*");
										intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try {
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											// When no activity accepts the chooser, either
											// CompatHelper's fallback is shown or the asset itself
											// is written as the wallpaper.
											if (CompatHelper.hasFallback()) {
												CompatHelper.showFallback(this);
											} else {
												try {
													if (wallpaperAssetPath != "") {
														try {
															settingWallpaper = true;
															InputStream is = getResources()
																	.getAssets().open(
																			wallpaperAssetPath);
															WallpaperManager wallpaperManager = WallpaperManager
																	.getInstance(this);
															// The stream comes straight from the asset, not from
															// the copy in Pictures.
															wallpaperManager.setStream(is);
															is.close();
														} catch (IOException e1) {
															settingWallpaper = false;
															Toast
																	.makeText(
																			Gallery93725.this,
																			R.string.failed_to_set_wallpaper,
																			Toast.LENGTH_LONG)
																	.show();
														}
													}
												} catch (NullPointerException e2) {
													// ignored
												}
											}
										}
									}
								}
							}
						} else {
							final String wallpaperAssetPath = getAssetPath(itemId);
							if (wallpaperAssetPath != "") {
								try {
									settingWallpaper = true;
									InputStream is = getResources().getAssets().open(wallpaperAssetPath);
									WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
									wallpaperManager.setStream(is);
									is.close();
								} catch (IOException e1) {
									settingWallpaper = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				// Group 1 is reported handled even when no wallpaper action ran.
				itemHandled = true;
				break;

            case 2:
                itemHandled = true;
				break;

            case 3:
                itemHandled = true;
				if (shareEnabled) {
					Intent intent = null;
					if (shareEnabled) {
						Intent intentShare = new Intent(Intent.ACTION_SEND);
						// The MIME type is always image/jpeg, whatever the asset's extension.
						intentShare.setType("image/jpeg");
						String sharedAssetPath = getAssetPath(itemId);
						if (sharedAssetPath != "") {
							String contentUriAuthority = "com.meldetec.teloletbusshd.provider.FileAssetProvider";
							Uri sharedImageUri = Uri.parse("content://"
									+ contentUriAuthority + "/"
									+ sharedAssetPath);
							intentShare.putExtra(Intent.EXTRA_STREAM,
									sharedImageUri);
							intent = Intent.createChooser(intentShare,
									getString(R.string.share_using));
						}
					}
					// The intent stays null when the asset path is empty; nothing starts, but the
					// item still counts as handled.
					if (intent != null) {
							startActivity(intent);
					}
				}
				break;
			default:
				// Groups other than 1, 2 and 3, and items with id -1, are left to the superclass.
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return itemHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_index_gallery93725);

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);

		if (navMode == -1) {
			navMode = MenuHelper.getNavigationMode(Gallery93725.this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, listHelper.getTitle(this, "list"));
			MenuHelper.setupNavigation(this, actionBar, navMode);
		}

		GridView gridview = (GridView) findViewById(R.id.gridview);
		if (gridview != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
												.getDefaultDisplay();
			// A tile is a third of the smaller screen side; on 600x500 that is min(200,166)=166,
			// 600/166 gives 3 columns, and the fractional 3.61 makes the check below round up to
			// 4.
			galleryItemSize = Math.min(display.getWidth() / 3, 
										display.getHeight() / 3);
			numGridColumns = display.getWidth() / galleryItemSize;
			if (numGridColumns < (double)display.getWidth() / galleryItemSize) {
				numGridColumns ++;
			}
			// The final tile size is the column width minus 4 pixels, so 600/4-4=146 in that
			// example.
			galleryItemSize = (display.getWidth() / numGridColumns) - 4;
			
			adapter = new GalleryAdapter(this, this);
			gridview.setNumColumns(numGridColumns);
			gridview.setAdapter(adapter);

			// The context menu is only registered when at least one of the two actions is
			// available.
			if (wallpaperSupported || shareEnabled) {
				registerForContextMenu(gridview);
			}

			gridview.setOnItemClickListener(new GridItemClickListener(this));
		}

		// Called after setContentView so the contentLayout view exists.
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		TrackingHelper.start(this);
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View view,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Using the grid position as the item id lets onContextItemSelected map the choice back to
		// an asset index.
		if (wallpaperSupported) {
			{menu.add(1, adapterContextMenuInfo.position, 0, R.string.photo_context_menu_wallpaper);}
		}
		if (shareEnabled) {
			{menu.add(3, adapterContextMenuInfo.position, 0, R.string.photo_context_menu_share);}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Id 0 builds the about dialog; any other id is left to the superclass.
		case 0:
			// about dialog
			dialog = AboutDialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.default_options_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		LifecycleHelper.onDestroy(Gallery93725.this);
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, so the receiver is not left registered
		// after the activity is destroyed.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The superclass is only consulted when MenuHelper did not handle the item.
		return MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(Gallery93725.this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		// Runs each time the activity becomes visible, so the action bar navigation is refreshed
		// with the mode resolved in onCreate.
		MenuHelper.updateNavigation(getSupportActionBar(), navMode);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
	}

}
