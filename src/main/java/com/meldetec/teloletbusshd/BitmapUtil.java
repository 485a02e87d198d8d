/*
 * Wraps BitmapFactory so callers decode images from streams through one static helper; the class
 * cannot be instantiated.
 */
package com.meldetec.teloletbusshd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Bitmap decoding.
 */
final class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * Decodes the stream; null when it holds no image BitmapFactory can read.
	 */
	static Bitmap decode(InputStream stream) {
		return BitmapFactory.decodeStream(stream);
	}
}
