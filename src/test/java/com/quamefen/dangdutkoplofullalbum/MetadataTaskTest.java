/*
 * Tests the metadata tasks against a local HTTP server and the shadow metadata retriever. Each
 * test passes a task and its parameter to await(), which starts the task and then polls until a
 * listener stores a result in delivered[0]. Reported failures collect in errors. The server
 * answers only /7.html, with whatever the test put in page, so any status data must come from that
 * page on the stream's host and port.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	private HttpServer server;
	private String page;
	private final List<String> errors = new ArrayList<>();
	/**
	 * A one-element array lets the anonymous listener and the lambda write the result; tests set
	 * it back to null before a second await, because the loop stops at the first non-null value.
	 */
	private final Object[] delivered = new Object[1];

	@Before
	public void startServer() throws Exception {
		// Port 0 takes a free port on the loopback address; a backlog of 0 uses the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Object await(MetadataTask<String, ?> task, String param) throws Exception {
		task.execute(param);
		// Waits up to 500 rounds of 10 ms, about five seconds. The sleep leaves time for work on
		// other threads, and idle() runs what has been posted to the main looper, where the
		// listener is called. On timeout, null is returned.
		for (int i = 0; i < 500 && delivered[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return delivered[0];
	}

	private TrackData fetch(String url) throws Exception {
		return (TrackData) await(new MediaCallback(new MediaCallback.ItemLoadListener() {
			@Override
			public void onLoaded(TrackData data) {
				delivered[0] = data;
			}

			@Override
			public void onError(String url, int code) {
				errors.add(code + " " + url);
			}
		}), url);
	}

	private String stream() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
	}

	@Test
	public void statusPageOfTheStreamsServerGivesItsStatus() throws Exception {
		// The fields between the body tags map in order to current listeners, status, peak, max,
		// unique and bitrate; everything after the sixth comma, commas included, becomes the song
		// title.
		page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
		TrackData data = fetch(stream());
		assertEquals(new ArrayList<String>(), errors);
		assertEquals(12, data.currentListeners);
		assertEquals(1, data.streamStatus);
		assertEquals(40, data.peakListeners);
		assertEquals(100, data.maxListeners);
		assertEquals(9, data.uniqueListeners);
		assertEquals(128, data.bitrate);
		assertEquals("Artist - Song, Live", data.getSongTitle());
	}

	@Test
	public void pageThatIsNotAStatusPageOrNoServerIsReportedAndGivesEmptyData() throws Exception {
		page = "<html><body>It works, 1,2,3</body></html>";
		// A page without the status fields gives the shared empty instance, and error code -3 is
		// reported.
		assertSame(TrackData.empty(), fetch(stream()));

		// The socket takes a free port and is closed at once, so connecting to it fails with error
		// code -1.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
		socket.close();
		delivered[0] = null;
		assertSame(TrackData.empty(), fetch(closed));
		// Each error is recorded as code then URL, in the order of the two fetches.
		assertEquals(List.of("-3 " + stream(), "-1 " + closed), errors);
	}

	@Test
	public void localFileTagsAreRead() throws Exception {
		String path = "/sdcard/Music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// A null result is stored as "none", so await's loop, which waits for a non-null value,
		// also ends when a read fails.
		TrackInfoListener listener = trackInfo -> delivered[0] = trackInfo == null ? "none" : trackInfo;
		TrackInfo info = (TrackInfo) await(new LocalMetadataTask(listener), path);
		assertEquals("Song Singer Album 2019", info.title + " " + info.artist + " " + info.album + " " + info.year);

		String broken = "/sdcard/Music/broken.mp3";
		// The retriever throws when this path is set, and the task hands null to the listener.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		delivered[0] = null;
		assertEquals("none", await(new LocalMetadataTask(listener), broken));
	}
}
