/*
 * Turns a tap on a grid cell into an ACTION_VIEW intent for an image. The String asset path held
 * at that position is appended to the provider's content URI, and the gallery starts the activity.
 */
package com.meldetec.teloletbusshd;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens a tapped photo in a viewer, served by FileAssetProvider.
 */
final class GridItemClickListener implements AdapterView.OnItemClickListener {

	private final Gallery93725 gallery;

	GridItemClickListener(Gallery93725 gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items must be String asset paths; any other item type throws ClassCastException here.
		String assetPath = (String) parent.getItemAtPosition(position);
		Uri uri = Uri.parse("content://com.meldetec.teloletbusshd.provider.FileAssetProvider/"
				+ assetPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		gallery.startActivity(intent);
	}
}
