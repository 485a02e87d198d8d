/*
 * Shares three volatile fields between the main thread and the IntentService worker: currentUri
 * names the running request, cancelled marks it for stopping, and running holds its connection.
 * onHandleIntent sets and clears currentUri around download. download connects, checks the content
 * type, copies the response to the temporary file and renames it. It sends DOWNLOADING first, then
 * one of DOWNLOADED, CANCELLED or ERROR. Cancel requests act in onStartCommand without waiting in
 * the queue, and the worker ignores them.
 */
package com.meldetec.teloletbusshd;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URI to one path per request, in turn on the worker thread, and reports each step
 * by broadcast. The file is written to a temporary path and renamed when complete. A CANCEL
 * request is taken in onStartCommand, so it reaches the download that is running, and closes its
 * connection, so it ends even while the server sends nothing.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.meldetec.teloletbusshd.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "com.meldetec.teloletbusshd.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.meldetec.teloletbusshd.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.meldetec.teloletbusshd.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.meldetec.teloletbusshd.FileDownloader.broadcast.ERROR";

	/**
	 * Optional extras: the Accept header to send, and the MIME types whose responses abort the
	 * download.
	 */
	private static final String EXTRA_ACCEPT_HEADER = "com.meldetec.teloletbusshd.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meldetec.teloletbusshd.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * URI of the download running on the worker thread, and whether a cancel for it has arrived.
	 * Volatile because onStartCommand runs on the main thread.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	/**
	 * Connection of the running download, closed by a cancel so a read waiting for data returns.
	 */
	private volatile HttpURLConnection running;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// Only the download now running can be cancelled. A cancel for a queued or unknown URI
			// has no effect, and that request still runs later.
			if (fromUri != null && fromUri.equals(currentUri)) {
				cancelled = true;
				HttpURLConnection connection = running;
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		// The cancel request is queued as well, so the service stops only after its last request.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			// a cancel was already applied in onStartCommand
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

		// cancelled is cleared before currentUri is set. In the other order, a cancel arriving
		// between the two writes would match the new URI and then be wiped.
		cancelled = false;
		currentUri = fromUri;
		try {
			download(fromUri, toPath, autoplay, acceptHeader, unacceptableMimeTypes);
		} finally {
			currentUri = null;
		}
	}

	private void download(String fromUri, String toPath, boolean autoplay, String acceptHeader,
			ArrayList<String> unacceptableMimeTypes) {
		broadcastDownloading(fromUri, toPath);
		File tempFile = new File(CacheItem.tempPathFor(toPath));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// Published before connect, so a cancel that arrives during the connect can disconnect
			// it.
			running = connection;
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// A cancel that came before the connection was open could not close it.
			connection.connect();
			if (cancelled) {
				throw new IOException("Cancelled");
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters are dropped and the match ignores case: text/HTML; charset=utf-8 is
				// compared as text/HTML and matches text/html.
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						broadcastError(fromUri, "Unacceptable content type " + mimeType + " for " + fromUri);
						// Returns before the temporary file is created; the finally block still
						// disconnects.
						return;
					}
				}
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// cancelled is checked before each read, so the copy stops within one 8 KB buffer
				// after a cancel, even while data keeps arriving.
				while (!cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				tempFile.delete();
				broadcastCancelled(fromUri);
				return;
			}
			// The rename happens only after a full copy that was not cancelled, so toPath never
			// holds a partial file. renameTo reports failure by returning false rather than
			// throwing.
			if (!tempFile.renameTo(new File(toPath))) {
				tempFile.delete();
				broadcastError(fromUri, "Could not move the download to " + toPath);
				return;
			}
			broadcastDownloaded(fromUri, toPath, autoplay);
		} catch (IOException | RuntimeException e) {
			// Closing the connection while it is opened or read fails with either.
			tempFile.delete();
			// A disconnect caused by a cancel surfaces as an exception, so cancelled decides
			// between CANCELLED and ERROR.
			if (cancelled) {
				broadcastCancelled(fromUri);
			} else {
				broadcastError(fromUri, e.toString());
			}
		} finally {
			// Cleared before disconnecting, so a later cancel finds no connection to close.
			running = null;
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * autoplay is passed back unchanged from the request, so the receiver can decide whether to
	 * play the file.
	 */
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		sendBroadcast(intent);
	}

	/**
	 * The message is either a fixed text naming the content type or path, or the caught
	 * exception's toString.
	 */
	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
}
