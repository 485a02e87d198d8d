/*
 * Holds one static helper that loads a drawable resource by id and places it in an image view.
 */
package com.meldetec.teloletbusshd;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Sets a screen's background image.
 */
final class ImageHelper {

	private ImageHelper() {
	}

	static void setImage(ImageView imageView, Resources resources, int drawableId) {
		imageView.setImageDrawable(resources.getDrawable(drawableId));
	}
}
