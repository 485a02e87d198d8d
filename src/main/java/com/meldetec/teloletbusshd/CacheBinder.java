/*
 * Lets in-process clients that bind to a service cast the binder back and call the service
 * directly.
 */
package com.meldetec.teloletbusshd;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder that hands a bound client the service that created it.
 */
final class CacheBinder extends Binder {

	private final Service service;

	CacheBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
