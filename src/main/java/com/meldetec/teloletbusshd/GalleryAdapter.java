/*
 * Backs a grid view with photo names read once from a string array resource, turning each position
 * into an asset path under a fixed folder. getView reuses or creates an ImageView, sizes it from
 * the gallery's galleryItemSize and asks ImageLoader for the thumbnail. CellListener places the
 * result only if the cell still carries that path as its tag.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The gallery's grid: one square thumbnail cell per photo asset.
 */
final class GalleryAdapter extends BaseAdapter {

	private final Context context;
	private final Gallery93725 gallery;
	private final String[] photoFiles;
	private final ImageLoader imageLoader;

	GalleryAdapter(Context context, Gallery93725 gallery) {
		this.context = context;
		this.gallery = gallery;
		this.photoFiles = context.getResources().getStringArray(R.array.Gallery93725_photo_files);
		this.imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return photoFiles.length;
	}

	/**
	 * The asset path of the photo at the given position.
	 */
	@Override
	public Object getItem(int position) {
		return "Gallery93725/gallery_626618_417767_93725/" + photoFiles[position];
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids because the photo array is read once and never changes while the
		// adapter lives.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Layout params are set on every call, so reused cells also take the gallery's current
		// item size.
		imageView.setLayoutParams(new AbsListView.LayoutParams(gallery.galleryItemSize,
				gallery.galleryItemSize));
		String assetPath = (String) getItem(position);
		// A reused cell may still await the thumbnail of its earlier photo; the
		// tag names the photo it shows now.
		imageView.setTag(assetPath);
		// Cleared so a reused cell does not show its earlier photo while the new one loads.
		imageView.setImageDrawable(null);
		imageLoader.load(assetPath, new CellListener(imageView, assetPath));
		return imageView;
	}

	/**
	 * Puts a loaded thumbnail into its cell unless the cell shows another
	 * photo by then.
	 */
	static final class CellListener implements BitmapLoadListener {

		private final ImageView imageView;
		private final String assetPath;

		CellListener(ImageView imageView, String assetPath) {
			this.imageView = imageView;
			this.assetPath = assetPath;
		}

		@Override
		public void onBitmapLoaded(BitmapDrawable image) {
			// A tag mismatch means the cell was recycled for another photo, so this late result is
			// dropped.
			if (assetPath.equals(imageView.getTag())) {
				imageView.setImageDrawable(image);
			}
		}
	}
}
