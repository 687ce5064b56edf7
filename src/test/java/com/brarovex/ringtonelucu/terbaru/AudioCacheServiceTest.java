/*
 * Drives the audio cache service two ways: by calling its bound object, and by sending it started
 * intents, against a loopback HTTP server with three routes. One route serves a complete audio
 * body, one answers with HTML, and one stalls after its first bytes until the test's latch is
 * released. Intents the services start are parcelled and delivered to one controller per service
 * class, kept in the running map. A receiver collects the cache broadcasts so each test can wait
 * for them. The await loop is what moves everything forward: it delivers started intents, drains
 * the main looper and polls until a condition holds or ten seconds pass.
 */
package com.brarovex.ringtonelucu.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Parcel;
import com.brarovex.ringtonelucu.terbaru.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * AudioCacheService bound and started as the screens do it, with the services it starts run the
 * way the system would run them (one instance each, start intents parcelled), against an HTTP
 * server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action and extra used here is this prefix plus a suffix, so a mismatch makes each
	 * broadcast wait run out its time.
	 */
	private static final String PREFIX = "com.brarovex.ringtonelucu.terbaru.";
	/**
	 * Body served by /tone.mp3 and compared byte for byte with the cached file; /slow.mp3 sends
	 * these bytes first.
	 */
	private static final byte[] TONE = "ID3 a short ringtone".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class name. The cache service is entered in setUp, so intents it
	 * starts for itself reach the instance the test holds instead of a new one.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Filled by the receiver on the main looper; awaitBroadcast removes each intent it matches, so
	 * waiting twice for one action needs two broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds /slow.mp3 after its first bytes; counted down in the cancel test and again in tearDown
	 * so a stalled handler can finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which url reads back; backlog 0 means the
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TONE.length);
			exchange.getResponseBody().write(TONE);
			exchange.close();
		});
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// Length 0 tells the server to send a chunked body of unknown length; here it is empty
			// and typed as HTML.
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			// Announces 1000 bytes but sends only TONE, then blocks on release, so the download
			// stays in progress long enough to be cancelled.
			exchange.sendResponseHeaders(200, 1000);
			final OutputStream body = exchange.getResponseBody();
			body.write(TONE);
			body.flush();
			try {
				release.await();
				// Pads the body to the declared 1000 bytes; if the client has already gone, the
				// write fails and the handler just closes.
				body.write(new byte[1000 - TONE.length]);
			} catch (InterruptedException | IOException e) {
				// the test is over
			}
			exchange.close();
		});
		server.start();
		final IntentFilter filter = new IntentFilter();
		// Only these cache actions are registered; any other broadcast never reaches the list.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Created but not started; the binder's service reference gives the instance every test
		// calls directly.
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class.getName(), controller);
		// As the screens' cache connections read the binder.
		cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).service.get();
	}

	@After
	public void tearDown() {
		// Frees a slow handler still waiting before stop(0), so its thread is not left blocked.
		release.countDown();
		server.stop(0);
	}

	private String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Hands each started service its intent, as the system would, parcelled on the way. */
	private void runStartedServices() throws Exception {
		Intent started;
		// Drains the shadow's queue of startService intents; anything a service starts while
		// handling one is picked up in the same loop.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// A write and read through a Parcel hands the service a copy built as the system
			// would, so extras that do not survive parcelling fail here too.
			final Parcel parcel = Parcel.obtain();
			started.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			final Intent intent = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			// Extras are unparcelled lazily; the test's class loader lets app types inside them be
			// found.
			intent.setExtrasClassLoader(getClass().getClassLoader());
			final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Reuses the existing controller for the class, the cache service included, so all
			// state stays in one instance; every intent gets startId 1.
			running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, 1);
		}
	}

	private void await(final BooleanSupplier done) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		// Checks the condition first, then fails with "timed out" once ten seconds have passed.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Started intents are delivered before the looper idles, so work a service posts and
			// the broadcasts it sends are both seen before the next check.
			runStartedServices();
			ShadowLooper.idleMainLooper();
			// A short sleep lets the download threads and the HTTP server make progress.
			Thread.sleep(5);
		}
	}

	private Intent awaitBroadcast(final String action) throws Exception {
		// One-element array so the lambda can pass its match out.
		final Intent[] found = new Intent[1];
		await(() -> {
			for (Intent intent : broadcasts) {
				if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
					found[0] = intent;
					// Removing during the for-each works only because the loop returns right away;
					// going on would throw ConcurrentModificationException.
					broadcasts.remove(intent);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@Test
	public void downloadsIntoTheCacheAndAnswersAlreadyInCacheTheSecondTime() throws Exception {
		final String uri = url("/tone.mp3");
		// The third argument comes back as the AUTOPLAY extra of DOWNLOADED, checked below.
		assertTrue(cache.download(uri, false, true));
		final Intent downloaded = awaitBroadcast("DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		final CacheItem item = cache.getItem(uri);
		assertTrue(item.available);
		assertEquals(CacheState.DOWNLOADED, item.state);
		// The file sits under the cache directory and keeps the URL's .mp3 suffix.
		assertTrue(item.filePath.startsWith(cache.getCacheDirectory()) && item.filePath.endsWith(".mp3"));
		assertArrayEquals(TONE, Files.readAllBytes(new File(item.filePath).toPath()));

		// A second request for a cached URI answers ALREADY_IN_CACHE with the same path and leaves
		// the item READY, not DOWNLOADED.
		assertTrue(cache.download(uri, false, false));
		assertEquals(item.filePath, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertEquals(CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String uri = url("/slow.mp3");
		cache.download(uri, false, false);
		// DOWNLOADING arriving means the server has sent TONE and is blocked on release.
		awaitBroadcast("DOWNLOADING");
		assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));
		cache.cancelDownload(uri);
		// Delivers any intent cancelDownload started before the rest of the body is released, so
		// the cancel is seen mid-download.
		runStartedServices();
		// The server sends the rest only now, so the download is cancelled in the middle.
		release.countDown();
		await(() -> cache.getStatus(uri) == CacheState.CANCELLED);
		// A cancelled download leaves neither a cached entry nor a partial file.
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void refusedDownloadsEndInError() throws Exception {
		// An unregistered path answers 404, and /page.mp3 answers HTML; both must end in ERROR
		// with no file left.
		for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
			final String uri = url(path);
			cache.download(uri, false, false);
			awaitBroadcast("ERROR");
			assertEquals(CacheState.ERROR, cache.getStatus(uri));
			assertFalse(new File(cache.getFilePath(uri)).exists());
		}
	}

	@Test
	public void startedDownloadAndDeleteAsTheScreensSendThem() throws Exception {
		final String uri = url("/tone.mp3");
		// Carries only the URI extra, as the screens send it; the await inside awaitBroadcast
		// delivers it to the cache instance in running.
		app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri));
		awaitBroadcast("DOWNLOADED");
		final File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri));
		// DELETED carries the removed path; the item stays in the map, unavailable and READY.
		assertEquals(file.getPath(), awaitBroadcast("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.getItem(uri).available);
		assertEquals(CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void switchingCacheFilesSavesTheMapAndLoadsItBack() throws Exception {
		final String uri = url("/tone.mp3");
		// Switches to the map kept in the named file; LOADED means it is in memory.
		cache.requestCache("Audio222367_cache.dat");
		awaitBroadcast("LOADED");
		cache.setFilePath(uri, "/music/tone.mp3");
		cache.setAvailable(uri, true);
		// Values a fresh download would never produce, so finding them after the reload proves
		// they came from the saved file.
		cache.setProgressAndStatus(uri, 1234, CacheState.PAUSED);

		// Switching saves the current map first, naming the old file in SAVED, then loads the new
		// file, which lacks the item.
		cache.requestCache("Audio222438_cache.dat");
		assertEquals("Audio222367_cache.dat", awaitBroadcast("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
		awaitBroadcast("LOADED");
		assertFalse(cache.containsItem(uri));

		// Loading the first file again restores path, availability, progress and state.
		cache.requestCache("Audio222367_cache.dat");
		awaitBroadcast("LOADED");
		final CacheItem item = cache.getItem(uri);
		assertEquals("/music/tone.mp3", item.filePath);
		assertTrue(item.available);
		assertEquals(1234, item.progress);
		assertEquals(CacheState.PAUSED, item.state);
	}
}
