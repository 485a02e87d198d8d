/*
 * Robolectric tests of AudioCacheService against a local HTTP server. Each test sends cache
 * intents as a caller would, lets AndroidHost deliver them, and checks the broadcast answers by
 * name together with the files left in the service's cache folder. Most tests go through send().
 * The cancel test drives the service and a FileDownloader by hand, so that a download can be
 * stopped partway through.
 */
package com.meldetec.teloletbusshd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of every answer action; names() strips it and adds any status, giving for instance
	 * "STATUS_CHANGE QUEUED".
	 */
	private static final String ANSWER = "com.meldetec.teloletbusshd.AudioCache.broadcast.";
	/**
	 * The single body served for every file path, compared byte for byte with the cached copy.
	 */
	private static final byte[] WAV = "RIFF\0\0\0\0WAVEfmt data".getBytes(StandardCharsets.ISO_8859_1);

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> answers = new ArrayList<Intent>();
	/**
	 * requested and streaming open when the server starts on /slow and /stream; release lets the
	 * /slow handler go on.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private final CountDownLatch streaming = new CountDownLatch(1);
	/**
	 * Written on a server thread and read by the test; true only once /slow has answered.
	 */
	private volatile boolean answered;
	private AndroidHost host;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		// Port 0 lets the system pick a free port, which uri() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/stream")) {
				// a body that keeps coming, a piece every 10 ms for 10 seconds, until the client goes away
				exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
				// Length 0 means a chunked body with no set end; 1000 pieces 10 ms apart last
				// about 10 s.
				exchange.sendResponseHeaders(200, 0);
				for (int piece = 0; piece < 1000; piece++) {
					exchange.getResponseBody().write(WAV);
					exchange.getResponseBody().flush();
					streaming.countDown();
					LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
				}
				exchange.close();
				return;
			}
			if (path.startsWith("/slow")) {
				requested.countDown();
				try {
					// Bounded to 10 s so that an unreleased handler still ends; tearDown also
					// releases it.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				answered = true;
			}
			// .html paths are served as text/html, which htmlAnswerIsAnErrorAndLeavesNoFile checks
			// is refused.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
			exchange.sendResponseHeaders(200, WAV.length);
			exchange.getResponseBody().write(WAV);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE",
				"ERROR", "ALREADY_IN_CACHE", "CANCELLED" }) {
			filter.addAction(ANSWER + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts arrive on the main looper, so answers grows only while host.run()
				// idles it.
				answers.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent intent(String action, String extra, String value) {
		return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
	}

	/** Sends the intent as a caller does, lets Android deliver it and returns the answers' names. */
	private List<String> send(Intent intent) {
		answers.clear();
		app.startService(intent);
		host.run();
		return names();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Intent answer : answers) {
			String status = answer.getStringExtra(AudioCacheService.EXTRA_STATUS);
			names.add(answer.getAction().substring(ANSWER.length()) + (status == null ? "" : " " + status));
		}
		return names;
	}

	private Intent answer(String name) {
		for (Intent answer : answers) {
			if (answer.getAction().equals(ANSWER + name)) {
				return answer;
			}
		}
		throw new AssertionError("no " + name + " in " + names());
	}

	private Intent download(String path, boolean autoplay) {
		send(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri(path))
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
		// The last answer: DOWNLOADED for a fresh download, or ALREADY_IN_CACHE when the URI is
		// already cached.
		return answers.get(answers.size() - 1);
	}

	private List<String> cacheFiles() {
		return Arrays.asList(new File(host.service(AudioCacheService.class).getCacheFolder()).list());
	}

	@Test
	public void downloadsIntoCacheOnceThenDeletes() throws Exception {
		Intent done = download("/a.wav", true);
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), names());
		assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		File file = new File(done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(Arrays.asList(file.getName()), cacheFiles());
		assertArrayEquals(WAV, Files.readAllBytes(file.toPath()));

		// A repeat request downloads nothing; its answer carries the cached path and this
		// request's autoplay, false.
		Intent again = download("/a.wav", false);
		assertEquals(ANSWER + "ALREADY_IN_CACHE", again.getAction());
		assertEquals(file.getPath(), again.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(again.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, true));

		send(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri("/a.wav")));
		assertEquals(file.getPath(), answer("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(file.exists());
	}

	@Test
	public void htmlAnswerIsAnErrorAndLeavesNoFile() {
		download("/page.html", false);
		// The ERROR answer names the source URI, and its message mentions the content type that
		// came back.
		assertEquals(uri("/page.html"), answer("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(answer("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(Arrays.asList(), cacheFiles());
	}

	/** Sends a DOWNLOAD of path to the service, which hands it to the downloader. */
	private void start(AudioCacheService service, FileDownloader downloader, String path) {
		app.startService(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri(path)));
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// The service's intent to FileDownloader goes to the test's own instance, whose worker
		// looper is not idled here, so the download runs on that thread while the test goes on.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
	}

	/**
	 * Starts a download of path on the downloader, as AudioCacheService does, cancels it once the
	 * server has reached the latch and returns the answers that follow.
	 */
	private List<String> cancelled(AudioCacheService service, FileDownloader downloader, String path,
			CountDownLatch reached) throws Exception {
		start(service, downloader, path);
		// Cancelling only after the server handler is reached makes sure the download is underway.
		assertTrue(reached.await(10, TimeUnit.SECONDS));
		// Delivers the answers so far, which the clear below then drops.
		host.run();

		service.cancelDownload(uri(path));
		// cancelDownload queues an intent for the downloader, and the same instance gets it as
		// startId 2.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Idling waits until the worker has nothing left, so the cancelled download has ended.
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		answers.clear();
		host.run();
		return names();
	}

	@Test
	public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
		AudioCacheService service = host.service(AudioCacheService.class);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		assertEquals(Arrays.asList("STATUS_CHANGE CANCELLED"), cancelled(service, downloader, "/slow.wav", requested));
		// The server never answered, so the cancel stopped a download that was still waiting for a
		// reply.
		assertFalse(answered);
		// Lets the held handler return now that the client is gone.
		release.countDown();
		assertEquals(Arrays.asList(), cacheFiles());
		// A body that is still arriving is cancelled too, and neither cancel leaves a partial
		// file.
		assertEquals(Arrays.asList("STATUS_CHANGE CANCELLED"), cancelled(service, downloader, "/stream.wav", streaming));
		assertEquals(Arrays.asList(), cacheFiles());

		// the downloader goes on taking requests
		answers.clear();
		start(service, downloader, "/a.wav");
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		// Destroyed by hand because the host did not start this instance; run() then delivers the
		// full sequence.
		downloader.onDestroy();
		host.run();
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), names());
	}

	@Test
	public void loadingSavedCacheBringsItsEntriesBack() {
		download("/a.wav", false);
		// Saved while a.wav is the only entry.
		send(intent(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "a.dat"));
		assertEquals("a.dat", answer("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		send(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri("/a.wav")));
		download("/b.wav", false);
		AudioCacheService service = host.service(AudioCacheService.class);
		// After the delete and the b download, a is no longer cached.
		assertFalse(service.isCached(uri("/a.wav")));

		send(intent(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "a.dat"));
		assertEquals("a.dat", answer("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// Loading replaces the live entries with the saved ones: a is back and b is gone.
		assertTrue(service.isCached(uri("/a.wav")));
		assertFalse(service.contains(uri("/b.wav")));
	}

	@Test
	public void offlineDownloadAndDeleteDoNothing() {
		File file = new File(download("/a.wav", false).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Reports a disconnected Wi-Fi network as the active one.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.DISCONNECTED));
		// Offline, delete and download send no answer at all, and the earlier file stays.
		assertEquals(Arrays.asList(), send(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI,
				uri("/a.wav"))));
		assertEquals(Arrays.asList(), send(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI,
				uri("/b.wav"))));
		assertEquals(Arrays.asList(file.getName()), cacheFiles());
	}
}
