/*
 * Exposes asset files read-only through a ContentProvider: openAssetFile maps a URI path to an
 * asset descriptor and getType names the image type. The provider supports no queries or changes.
 */
package com.meldetec.teloletbusshd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets to other apps: the path of a
 * content://com.meldetec.teloletbusshd.provider.FileAssetProvider/ URI is
 * the asset path.
 */
public final class FileAssetProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Drops the leading slash, so a path of /Gallery/a.jpg opens the asset Gallery/a.jpg.
		String assetPath = uri.getPath().substring(1);
		try {
			return getContext().getAssets().openFd(assetPath);
		} catch (IOException e) {
			// Any open failure is reported as a FileNotFoundException naming the asset path, the
			// only checked exception this method may throw.
			throw new FileNotFoundException(assetPath);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Lowercased so that A.JPG matches too; any other extension gives null.
		String path = uri.getPath().toLowerCase();
		if (path.endsWith(".png")) {
			return "image/png";
		}
		if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
