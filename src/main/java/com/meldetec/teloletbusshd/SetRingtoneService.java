/*
 * Works on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * its asset folder and the sound type from the extras, then picks the public directory and
 * MediaStore flag column for that type. copyAsset writes the file, register gives it a MediaStore
 * row, and the row's URI becomes the system default for the type. IO and permission failures, and
 * a row that cannot be inserted, end in an ERROR broadcast.
 */
package com.meldetec.teloletbusshd;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a bundled sound to the shared folder for its kind, registers it with the MediaStore and
 * makes it the default ringtone, notification or alarm sound. The outcome is broadcast as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.meldetec.teloletbusshd.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.meldetec.teloletbusshd.SetRingtoneService.AUDIO_FOLDER");
		// Without a type extra, the sound is set as the ringtone.
		int type = intent.getIntExtra("com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		String directory;
		String kindColumn;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;

		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;

		// Any type other than notification or alarm goes to the ringtones folder and IS_RINGTONE,
		// while the unchanged type is still passed to RingtoneManager.
		default:
			directory = Environment.DIRECTORY_RINGTONES;
			kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		}

		try {
			// Example: folder "sounds" and URI "horn.mp3" read the asset "sounds/horn.mp3" and
			// write horn.mp3 into the shared Ringtones folder.
			File file = copyAsset(folder + "/" + item.getUri(), directory);
			Uri uri = register(file, item.getTitle(), kindColumn);
			if (uri != null) {
				// Changing the system default can throw SecurityException when the app may not
				// write settings; the catch below turns that into an ERROR broadcast.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				Intent setIntent = new Intent("com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_SET");
				setIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setIntent.putExtra("com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_TYPE", type);
				setIntent.putExtra("com.meldetec.teloletbusshd.SetRingtoneService.RINGTONE_URI", uri);
				sendBroadcast(setIntent);
			} else {
				broadcastError(getString(R.string.error_sound_not_registered, item.getTitle()));
			}
		} catch (IOException | SecurityException e) {
			broadcastError(e.getMessage());
		}
	}

	/**
	 * Copies the asset into the public folder of the given directory type, creating the folder,
	 * under the asset's file name. A missing asset or an unwritable folder throws.
	 */
	private File copyAsset(String assetPath, String directory) throws IOException {
		try (InputStream in = getAssets().open(assetPath)) {
			File folder = Environment.getExternalStoragePublicDirectory(directory);
			// If the folder still does not exist after this, opening the output stream throws
			// FileNotFoundException, which is an IOException.
			folder.mkdirs();
			File file = new File(folder, new File(assetPath).getName());
			// An existing file with the same name is overwritten.
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			return file;
		}
	}

	/**
	 * Marks the file as the given kind of sound in the MediaStore, updating the row already
	 * registered for its path or inserting a new one. Returns the row's URI, or null when the
	 * MediaStore does not insert it.
	 */
	private Uri register(File file, String title, String kindColumn) {
		String path = file.getAbsolutePath();
		String name = file.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
		values.put(kindColumn, true);

		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri = null;
		// Looking up the path first keeps repeated runs from adding a second row for the same
		// file.
		Cursor cursor = getContentResolver().query(contentUri, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
					getContentResolver().update(uri, values, null, null);
				}
			} finally {
				cursor.close();
			}
		}
		if (uri == null) {
			// Reached when no row matched or the query gave no cursor. A null result here leads to
			// the not-registered error.
			uri = getContentResolver().insert(contentUri, values);
		}
		return uri;
	}

	private void broadcastError(String message) {
		Intent errorIntent = new Intent("com.meldetec.teloletbusshd.SetRingtoneService.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.meldetec.teloletbusshd.SetRingtoneService.ERROR_MESSAGE", message);
		sendBroadcast(errorIntent);
	}
}
