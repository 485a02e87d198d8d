/*
 * Callbacks for a stream statistics lookup; onError carries the URL and a numeric code.
 */
package com.meldetec.teloletbusshd;

/**
 * Receives a stream's statistics. On a failure onError comes first, then onResult with
 * StreamMetadata.empty().
 */
interface LookupListener {

	void onResult(StreamMetadata result);

	void onError(String url, int errorCode);
}
