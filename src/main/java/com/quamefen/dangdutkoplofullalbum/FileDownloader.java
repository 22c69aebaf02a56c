/*
 * Requests are handled one by one on the IntentService worker thread, while CANCEL intents are
 * also noted at once on the main thread in onStartCommand. The shared cancelled set links the two,
 * which is why it is synchronized. A download streams into a .part file, is renamed into place and
 * ends in DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI.
 */
package com.quamefen.dangdutkoplofullalbum;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/*
 *	Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and broadcasts DOWNLOADING,
 *	then DOWNLOADED, CANCELLED or ERROR.
 * */
public class FileDownloader extends IntentService {
	/**
	 * Uris whose downloads are cancelled. A CANCEL intent adds its uri at once and takes it out
	 * when its own turn in the queue comes, so it reaches the downloads queued before it, and the
	 * running one.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.quamefen.dangdutkoplofullalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Added before super queues the intent, so a download already streaming sees the
			// cancel at its next buffer rather than when the queue reaches the CANCEL.
			cancelled.add(intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI");
		if ("com.quamefen.dangdutkoplofullalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.remove(from);
			// Taking the uri out here lets a later request for it download again.
			return;
		}
		String to = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
		File file = new File(to);
		// A download cancelled while waiting in the queue ends here without touching the network.
		if (cancelled.contains(from)) {
			broadcast("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.CANCELLED", from);
			return;
		}
		// Without OVERWRITE a file that is already there counts as downloaded.
		if (!intent.getBooleanExtra("com.quamefen.dangdutkoplofullalbum.extra.OVERWRITE", false) && file.exists()) {
			broadcastDownloaded(from, to, autoplay);
			return;
		}
		// The file is written under another name and renamed once complete, so a broken download
		// never leaves a file at TO_PATH.
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status but 200 fails, e.g. a 404 reports "404 Not Found" as the ERROR_MESSAGE.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quamefen.dangdutkoplofullalbum.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(getString(R.string.download_unacceptable_type, type));
			}
			// DOWNLOADING goes out only after the status and type checks pass.
			Intent downloading = broadcastIntent("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.DOWNLOADING", from);
			downloading.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH", to);
			sendBroadcast(downloading);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked after each read, so a cancel stops the copy within one 8
				// KB buffer and that last chunk is not written.
				while ((count = in.read(buffer)) != -1 && !cancelled.contains(from)) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// On cancel only the .part file is removed; a file already at TO_PATH is left as it
			// was.
			if (cancelled.contains(from)) {
				part.delete();
				broadcast("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.CANCELLED", from);
			} else if (part.renameTo(file)) {
				broadcastDownloaded(from, to, autoplay);
			} else {
				// A failed rename becomes an IOException, so it takes the same ERROR path as a
				// network failure.
				throw new IOException(getString(R.string.unable_to_write_file, to));
			}
		} catch (IOException e) {
			// A bad URL also lands here, since MalformedURLException is an IOException; the
			// message may be null.
			part.delete();
			Intent error = broadcastIntent("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.ERROR", from);
			error.putExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE", e.getMessage());
			sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcastIntent(String action, String from) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast carries FROM_URI, so receivers can match it to the request.
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", from);
		return intent;
	}

	private void broadcast(String action, String from) {
		sendBroadcast(broadcastIntent(action, from));
	}

	private void broadcastDownloaded(String from, String to, boolean autoplay) {
		Intent downloaded = broadcastIntent("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.DOWNLOADED", from);
		downloaded.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH", to);
		// AUTOPLAY is only passed back, unread here, for the receiver to act on.
		downloaded.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}

}
