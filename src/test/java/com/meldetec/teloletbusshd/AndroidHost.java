/*
 * Each test builds one host. The constructor routes tasks, media and binds, service() keeps one
 * instance per service class, and run() alternates idling the main looper with starting the next
 * queued service intent. Tests call run() after any action that sends intents or broadcasts, so
 * that results are delivered before they assert.
 */
package com.meldetec.teloletbusshd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android that Robolectric leaves out: it runs each started service intent
 * (an IntentService in a fresh instance on its worker thread, any other service in its one
 * instance), answers binds with the service's own onBind, lets broadcasts and posted work arrive,
 * runs background tasks, and decodes media as a device would (every source plays 3 seconds).
 */
final class AndroidHost {

	static final int TRACK_MILLISECONDS = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private int startId;

	AndroidHost() {
		// Tasks run on the calling thread at execute, so a task's background work is done by the
		// time execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECONDS, 0));
		// The screens bind only AudioService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
	}

	/**
	 * The one running instance of a service that is not an IntentService.
	 */
	<T extends Service> T service(Class<T> serviceClass) {
		// Created on first request and then kept, so the AudioService bound in the constructor is
		// the same one that later calls return.
		if (!services.containsKey(serviceClass)) {
			services.put(serviceClass, Robolectric.buildService(serviceClass).create().get());
		}
		return serviceClass.cast(services.get(serviceClass));
	}

	/**
	 * Runs until no started intent, broadcast or posted work is left.
	 */
	void run() {
		while (true) {
			// Idling first delivers broadcasts and posted work, which may start more services; the
			// loop stops only when an idle leaves no started intent.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			start(intent);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		Class<? extends Service> serviceClass;
		try {
			// Started intents must name a component; an unknown class fails the test.
			serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (IntentService.class.isAssignableFrom(serviceClass)) {
			IntentService service = (IntentService) Robolectric.buildService(serviceClass, intent).create().get();
			service.onStartCommand(intent, 0, ++startId);
			// Idling the worker looper handles the intent before onDestroy; startId counts up
			// across all services.
			Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(worker).idle();
			service.onDestroy();
		} else {
			service(serviceClass).onStartCommand(intent, 0, ++startId);
		}
	}
}
