/*
 * Lets UI code queue asset bitmap requests that a single worker thread works through. The worker
 * runs the shared LoadTask again and again, and it ends only when stopIfIdle finds the queue empty
 * under the queue's lock. The next load() then starts a fresh thread.
 */
package com.meldetec.teloletbusshd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queues bitmap requests for assets and loads them on a worker thread,
 * delivering the results on the main thread.
 */
final class ImageLoader {

	static final String TAG = "ImageLoader";

	/** Pending requests; the UI thread adds, the worker removes. */
	final List<LoadRequest> queue = Collections.synchronizedList(new ArrayList<LoadRequest>());
	final MemoryImageCache cache = new MemoryImageCache();
	final Handler handler = new Handler(Looper.getMainLooper());
	final WeakReference<Context> contextRef;

	private final LoadTask task = new LoadTask(this, (byte) 0);
	private Thread worker;

	ImageLoader(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	/**
	 * Queues a request for the bitmap of the asset at the given path and
	 * starts the worker if none is running.
	 */
	void load(String url, BitmapLoadListener listener) {
		// load() adds the request and checks the worker under the same lock that stopIfIdle takes.
		// So a new request either keeps the running worker looping, or it arrives after worker is
		// cleared and starts a new thread.
		synchronized (queue) {
			queue.add(new LoadRequest(this, url, listener));
			if (worker == null || !worker.isAlive()) {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						do {
							task.run();
						} while (!stopIfIdle());
					}
				}, TAG);
				worker.start();
			}
		}
	}

	/**
	 * Ends the worker unless a request came in after the task found the
	 * queue empty.
	 */
	private boolean stopIfIdle() {
		synchronized (queue) {
			if (queue.isEmpty()) {
				worker = null;
				return true;
			}
			return false;
		}
	}
}
