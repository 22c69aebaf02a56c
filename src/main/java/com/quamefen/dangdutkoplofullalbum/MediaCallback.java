/*
 * Fetches and parses the status line of a SHOUTcast server on a background thread, then hands the
 * result to the listener on the UI thread. doInBackground builds the page URL from the stream URL,
 * reads the whole body, strips its tags and splits it into seven fields. A page that can't be read
 * or doesn't parse gives onError and then TrackData.empty().
 */
package com.quamefen.dangdutkoplofullalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of the SHOUTcast server a stream URL points at: its status page /7.html on
 * the same host and port, a line of current listeners, stream status, peak, max and unique
 * listeners, bitrate and song title.
 */
public class MediaCallback extends MetadataTask<String, TrackData> {

	/**
	 * Receives the server's status on the UI thread: TrackData.empty() when there is none. A page
	 * that could not be had is told first, from the fetching thread, with the stream URL and code
	 * -1 (the server could not be reached or read) or -3 (its page is not a status page).
	 */
	public interface ItemLoadListener {
		void onLoaded(TrackData data);

		default void onError(String url, int code) {
		}
	}

	private final ItemLoadListener listener;

	public MediaCallback(ItemLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackData doInBackground(String... urls) {
		String html;
		try {
			URL stream = new URL(urls[0]);
			// A stream URL without a port gives -1 from getPort, and the new URL then uses the
			// protocol's default port; a malformed stream URL is an IOException too, so it ends in
			// code -1.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends its stream rather than the page to clients that are not browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				html = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			listener.onError(urls[0], -1);
			return TrackData.empty();
		}

		// For example "<html><body>12,1,40,100,9,128,Artist - Song</body></html>"
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			// Fewer than seven fields, as on a page with no commas, falls through to -3 just as a
			// number that won't parse does.
			if (fields.length == 7) {
				TrackData data = new TrackData();
				data.currentListeners = Integer.parseInt(fields[0]);
				data.streamStatus = Integer.parseInt(fields[1]);
				data.peakListeners = Integer.parseInt(fields[2]);
				data.maxListeners = Integer.parseInt(fields[3]);
				data.uniqueListeners = Integer.parseInt(fields[4]);
				data.bitrate = Integer.parseInt(fields[5]);
				data.songTitle = fields[6];
				return data;
			}
		} catch (NumberFormatException e) {
			// not a status page
		}
		listener.onError(urls[0], -3);
		return TrackData.empty();
	}

	@Override
	protected void onPostExecute(TrackData data) {
		listener.onLoaded(data);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; )
				out.write(buffer, 0, count);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
