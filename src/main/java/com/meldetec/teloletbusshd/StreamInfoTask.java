/*
 * Looks up a stream's statistics in two steps. doInBackground fetches and parses the page for the
 * URL it is given, recording any failure in errorCode. onPostExecute then passes the outcome to
 * the LookupListener: onResult is always called, and onError comes first only when errorCode was
 * set.
 */
package com.meldetec.teloletbusshd;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a SHOUTcast v1 server's statistics page, stream base + "/7.html", whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A failure reports onError(url, ERROR_IO or ERROR_PARSE) and then StreamMetadata.empty().
 */
final class StreamInfoTask extends MetadataTask<String, StreamMetadata> {

	static final int ERROR_IO = -1;
	static final int ERROR_PARSE = -3;

	private final LookupListener listener;
	private String url;
	private int errorCode;

	StreamInfoTask(LookupListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URL stream = new URL(url);
			// The relative "/7.html" begins with a slash, so it replaces the stream URL's whole
			// path: a stream at /live is asked for /7.html on that same host and port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// The server gives the statistics page only to a browser; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				// The \A delimiter makes next() return the whole body as one token; an empty body
				// makes it throw NoSuchElementException, which lands in the RuntimeException
				// branch as ERROR_IO.
				page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return StreamMetadata.empty();
		} catch (RuntimeException e) {
			errorCode = ERROR_IO;
			return StreamMetadata.empty();
		}
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		String[] fields = start < 0 || end < start ? new String[0]
				: page.substring(start + 6, end).split(",", 7);
		try {
			if (fields.length == 7) {
				return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
			}
		} catch (NumberFormatException e) {
			// reported below as a page that is not the statistics
		}
		errorCode = ERROR_PARSE;
		return StreamMetadata.empty();
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		if (errorCode != 0) {
			listener.onError(url, errorCode);
		}
		listener.onResult(result);
	}
}
