/*
 * Tests the cache service through its binder and its start actions. A loopback HTTP server returns
 * a four-byte "song" body for every path. await() forwards each started service intent to one
 * instance per IntentService class and drains the main looper until the wanted broadcast appears.
 * Paths starting with /slow block until the latch is released, which keeps a download in flight.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.quamefen.dangdutkoplofullalbum.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for every action, extra and broadcast name used below.
	 */
	static final String P = "com.quamefen.dangdutkoplofullalbum.";
	final Context app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final Map<String, IntentService> helpers = new HashMap<>();
	final CountDownLatch slow = new CountDownLatch(1);
	HttpServer server;
	String url;
	ServiceController<AudioCacheService> controller;
	AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : "SAVED LOADED DOWNLOADED ALREADY_IN_CACHE DELETED ERROR STATUS_CHANGE".split(" ")) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// The filter also lists the default category, so broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try {
				// Holds the response until the latch opens; tearDown always opens it.
				if (path.startsWith("/slow")) slow.await();
			} catch (InterruptedException e) {
			}
			// A .html path is served as a web page, which the download must reject.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("song".getBytes());
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		bind();
	}

	@After
	public void tearDown() {
		slow.countDown();
		server.stop(0);
	}

	/** Creates a service and binds to it through its ServiceBinder, as the screens do. */
	void bind() {
		controller = Robolectric.buildService(AudioCacheService.class);
		// The service is taken out of the binder's reference, the same object the screens reach.
		cache = (AudioCacheService) ((ServiceBinder) controller.create().get().onBind(new Intent())).serviceRef.get();
	}

	void start(String action, String extra, String value) {
		// Every start command is sent with startId 1.
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
	}

	/**
	 * Hands each intent the app started on to one instance of the IntentService it names, as the
	 * system does, and runs the main looper until the action is broadcast; takes out its last one.
	 */
	Intent await(String action) throws Exception {
		// Gives up after 500 rounds of 10 ms, about 5 s.
		for (int i = 0; i < 500; i++, Thread.sleep(10)) {
			for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				String name = started.getComponent().getClassName();
				// One instance per class, so intents for the same IntentService reach it in order.
				if (!helpers.containsKey(name)) {
					helpers.put(name, Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class)).create().get());
				}
				helpers.get(name).onStartCommand(started, 0, i);
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (int b = broadcasts.size() - 1; b >= 0; b--) {
				// Searches from the newest broadcast and removes the match, so a later await for
				// the same action needs a new broadcast. Matching ".DOWNLOADED" does not pick up
				// ".ALREADY_IN_CACHE".
				if (broadcasts.get(b).getAction().endsWith("." + action)) return broadcasts.remove(b);
			}
		}
		fail("no " + action);
		// Not reached, because fail throws.
		return null;
	}

	static String extra(Intent intent, String name) {
		return intent.getStringExtra(P + "extra." + name);
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void saveThenLoadAndSwitchBringTheSameItemsBack() throws Exception {
		cache.setPath("a", "/music/a.mp3");
		cache.setDownloaded("a", true);
		cache.setStatusWithProgress("a", 42, CacheState.PAUSED);
		start("SAVE_CACHE", "FILENAME", "one.dat");
		assertEquals("one.dat", extra(await("SAVED"), "FILENAME"));

		// A fresh service is created, so the loaded item must come from the file, not from memory.
		bind();
		start("LOAD_CACHE", "FILENAME", "one.dat");
		assertEquals("one.dat", extra(await("LOADED"), "FILENAME"));
		CacheItem item = cache.getItem("a");
		assertEquals("/music/a.mp3 true PAUSED 42", item.path + " " + item.downloaded + " " + item.state + " " + item.progress);

		// two.dat was never saved, so the switch loads an empty cache, and switching back restores
		// "a".
		cache.switchCache("two.dat");
		assertEquals("two.dat", extra(await("LOADED"), "FILENAME"));
		assertFalse(cache.contains("a"));
		cache.switchCache("one.dat");
		assertEquals("one.dat", extra(await("LOADED"), "FILENAME"));
		assertTrue(cache.isCached("a"));
	}

	@Test
	public void downloadEndsDownloadedThenAnswersAlreadyInCacheOrOverwrites() throws Exception {
		start("DOWNLOAD", "FROM_URI", url + "song.mp3");
		String path = extra(await("DOWNLOADED"), "TO_PATH");
		assertEquals(cache.getPath(url + "song.mp3"), path);
		assertEquals("song", read(path));
		assertTrue(cache.getItem(url + "song.mp3").downloaded);

		start("DOWNLOAD", "FROM_URI", url + "song.mp3");
		// A second request without overwrite answers from the cache and leaves the item READY.
		assertEquals(path, extra(await("ALREADY_IN_CACHE"), "TO_PATH"));
		assertEquals(CacheState.READY, cache.getStatus(url + "song.mp3"));

		Files.write(new File(path).toPath(), "old".getBytes());
		// With these flags the file is downloaded again, so its contents change back from "old" to
		// "song".
		cache.download(url + "song.mp3", true, false);
		await("DOWNLOADED");
		assertEquals("song", read(path));
	}

	@Test
	public void aPageInsteadOfAudioEndsInErrorWithItsMessage() throws Exception {
		start("DOWNLOAD", "FROM_URI", url + "page.html");
		Intent error = await("ERROR");
		// The error names the URI and includes the rejected content type in its message.
		assertEquals(url + "page.html", extra(error, "FILE"));
		assertTrue(extra(error, "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheState.ERROR, cache.getStatus(url + "page.html"));
		assertFalse(new File(cache.getPath(url + "page.html")).exists());
	}

	@Test
	public void cancelDownloadStopsAQueuedDownload() throws Exception {
		cache.download(url + "slow.mp3", false, false);
		// Cancelled while the request is still blocked on the server or still queued.
		cache.cancelDownload(url + "slow.mp3");
		await("STATUS_CHANGE");
		// The downloader has both intents now; the download, if it started, waits on the server.
		slow.countDown();
		// More status changes may follow the first one; the loop waits until the item reaches
		// CANCELLED.
		while (cache.getStatus(url + "slow.mp3") != CacheState.CANCELLED) {
			await("STATUS_CHANGE");
		}
		assertFalse(new File(cache.getPath(url + "slow.mp3")).exists());
	}

	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
		File file = null;
		// Creates and registers files for "c" and "b"; afterwards file refers to b's file.
		for (String uri : new String[] {"c", "b"}) {
			file = new File(cache.createPath(uri));
			file.getParentFile().mkdirs();
			assertTrue(file.createNewFile());
			cache.setPath(uri, file.getPath());
			cache.setDownloaded(uri, true);
		}
		start("DELETE", "FROM_URI", "b");
		assertEquals(file.getPath(), extra(await("DELETED"), "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isCached("b"));
		// Deleting drops the cached flag and leaves the item READY.
		assertEquals(CacheState.READY, cache.getStatus("b"));

		// a delete whose result comes after the service is gone
		String path = cache.getPath("c");
		start("DELETE", "FROM_URI", "c");
		// The service is destroyed before the result arrives, but await still delivers the started
		// intent and receives DELETED.
		controller.destroy();
		assertEquals(path, extra(await("DELETED"), "TO_PATH"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void eachStatusChangeIsBroadcastAndToldTheListenerAlsoAfterALoad() throws Exception {
		List<String> told = new ArrayList<>();
		cache.setListener((uri, status) -> told.add(uri + " " + status));
		// Loading a file that does not exist still ends with LOADED.
		start("LOAD_CACHE", "FILENAME", "none.dat");
		await("LOADED");
		cache.setStatus("c", CacheState.PLAYING);
		Intent change = await("STATUS_CHANGE");
		assertEquals("c PLAYING", extra(change, "FILE") + " " + extra(change, "STATUS"));
		// The listener registered before the load still receives the change, so loading does not
		// replace it.
		assertEquals(List.of("c PLAYING"), told);
	}
}
