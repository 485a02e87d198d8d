package com.meldetec.teloletbusshd;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread, then tells its callback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Void> {

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... paths) {
		new File(paths[0]).delete();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onDeleted();
	}
}
