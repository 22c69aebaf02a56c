/*
 * Holds an album's tracks in order with a current index that previous, advance and shuffle move
 * according to the modes. PlaylistExpander fills its own track list from the album's string-array
 * resources, opening .m3u files from the assets, the file system or the web, and build copies that
 * list and the expander's settings into a new Playlist. PlaylistLoader turns a Playlist into JSON
 * in the app's private files and back, keeping a LoaderState that another thread can poll. Tracks
 * are compared with AudioItem.isSameAs.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * An album's ordered track list with a current position and the repeat and shuffle modes.
 * PlaylistExpander builds it from the album's four string arrays; PlaylistLoader saves it as JSON
 * in the app's files folder and reads it back. The metadata fields are only carried along: each
 * playlist manager copies some of them into its expander.
 */
public class Playlist {

	/**
	 * ONE_TRACK and ALL_TRACKS act only on AUTOMATIC advances; previous ignores the repeat mode.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * MANUAL: the user asks for the next track. AUTOMATIC: the current track has ended, so the
	 * repeat mode decides.
	 */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * For example "Audio218470/playlist_696827_647284_218470". The part before the last '/' is the
	 * folder in the assets that the album's asset URIs are relative to.
	 */
	public String id;
	public String title;
	public String folder;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The current index; -1 when no track is current. */
	public int currentPosition = -1;
	/** Kept by the playback service while it plays this list. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	public String description, info, creator, image, imageUrl, author, category, notes, fileName,
			copyright, language, version, sortOrder, downloadedTrackIds, subscribedTrackIds,
			blockedTrackIds, blockedStreamerIds;
	public long created;
	public int count, flags;

	/**
	 * Filled by PlaylistExpander.build and PlaylistLoader.fromJson.
	 */
	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * Whether any entry of the album's arrays is a playlist file, so the list must be expanded by
	 * the playlist manager rather than built on the spot.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// Both arrays are read from the resources on each call; the first "playlist" type ends the
		// search.
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (PlaylistExpander.PLAYLIST.equals(types[i]))
				return true;
		}
		return false;
	}

	/**
	 * Called before a screen compares its list with the playback service's; there is nothing to
	 * prepare.
	 */
	public static void init() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentPosition);
	}

	public int getCurrentIndex() {
		return currentPosition;
	}

	public void setCurrentIndex(int index) {
		currentPosition = index;
	}

	public boolean isCurrentIndex(int index) {
		// Index -1 is never current, so with no current track every index answers false.
		return index != -1 && index == currentPosition;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Matches by AudioItem.isSameAs, so a different object for the same track is found; -1 when
	 * none matches.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/**
	 * Puts the tracks in a random order; the current track stays current at its new index.
	 */
	public void shuffle() {
		// current is the object taken from the list, so items.indexOf finds it again after the
		// shuffle; with no current track the position stays as it was.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentPosition = items.indexOf(current);
	}

	/**
	 * From the first track (or none) to the last.
	 */
	public void previous() {
		// With 5 tracks, position 3 goes to 2, and 0 or -1 both go to 4; an empty list keeps its
		// position.
		if (!items.isEmpty())
			currentPosition = (currentPosition > 0 ? currentPosition - 1 : items.size() - 1);
	}

	/**
	 * MANUAL goes on to the next track, from the last one to the first. AUTOMATIC keeps the track
	 * with ONE_TRACK, and after the last track goes to the first with ALL_TRACKS and to none (-1)
	 * with OFF.
	 */
	public void advance(AdvanceType type) {
		// With 3 tracks at index 2: MANUAL gives 0, AUTOMATIC gives 0 under ALL_TRACKS and -1
		// under OFF, and AUTOMATIC under ONE_TRACK stays at 2. From -1 either type goes to 0,
		// except AUTOMATIC under ONE_TRACK, which returns here first.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return;
		if (currentPosition + 1 < items.size())
			currentPosition++;
		else
			currentPosition = (!items.isEmpty() && (type == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)) ? 0 : -1;
	}

	/**
	 * The same album with the same tracks, in any order.
	 */
	public boolean isSameAs(Playlist other) {
		// The id and size must match; then each track of this list is looked up in the other with
		// indexOf, one scan of the other list per track.
		if (other == null || !TextUtils.equals(id, other.id) || other.size() != size())
			return false;
		for (AudioItem item : items) {
			if (other.indexOf(item) == -1)
				return false;
		}
		return true;
	}

	/**
	 * The same tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Unlike isSameAs, the ids are not compared, only the tracks at each index.
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * The very same list object.
	 */
	public boolean matches(Object other) {
		// Identity only: two lists with the same id and tracks do not match.
		return this == other;
	}

	/**
	 * Builds a playlist from an album's arrays: each entry is a track of the type its type names,
	 * and a "playlist" entry is replaced by the tracks of that .m3u file. The screens make it with
	 * a context and withResources (or without, for an empty list that only carries the key and
	 * modes); the playlist managers make it with the id and title and expand their arrays.
	 */
	public static class PlaylistExpander {
		/**
		 * The type name that marks an entry as an .m3u file to expand; every other type must name
		 * an AudioItem.TrackType.
		 */
		static final String PLAYLIST = "playlist";

		/**
		 * Becomes the playlist's id; the part before its last '/' is the asset folder that
		 * expandPlaylistFile opens relative playlist files in.
		 */
		public String key;
		public String title;
		public String className;
		public PlaylistSource source;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public int currentPosition = -1;

		public String description, info, creator, image, imageUrl, author, category, notes, fileName,
				copyright, language, version, sortOrder, downloadedTrackIds, subscribedTrackIds,
				blockedTrackIds, blockedStreamerIds;
		public long created;
		public int count, flags;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile, so a cancel from another thread is seen by the loops in expand and
		 * expandPlaylistFile, which check it before each entry and each line.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * The context is given again to withResources, which is the only part that needs it.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		/**
		 * The four arrays are parallel: entry i of each describes the same track, so titles,
		 * descriptions and types must be at least as long as files.
		 */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return expand(context, res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds the entries in order. A playlist file that can't be read fails the expansion, and
		 * build then gives null. The context opens playlist files in the assets.
		 */
		public PlaylistExpander expand(Context context, String[] files, String[] titles, String[] descriptions, String[] types) {
			// An expander cancelled before it starts adds nothing and stays CANCELLED.
			if (isCancelled())
				return this;
			PlaylistLoader.LoaderState result = PlaylistLoader.LoaderState.FINISHED;
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					if (PLAYLIST.equals(types[i]))
						expandPlaylistFile(context, files[i], descriptions[i]);
					else
						items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US))));
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = PlaylistLoader.LoaderState.FAILED;
			}
			// A cancel that arrived during the run keeps CANCELLED, which build does not treat as
			// failure: it builds the tracks added so far.
			if (!isCancelled())
				state = result;
			return this;
		}

		/**
		 * Reads an .m3u file: an asset of the album's folder, an absolute path or a URL. An entry
		 * takes its title from the #EXTINF line before it (else its file name). A URL with a
		 * length of -1 is a live stream, another URL a remote file, an absolute path a local file;
		 * a relative entry lies beside the playlist file and is of its kind.
		 */
		private void expandPlaylistFile(Context context, String file, String description) throws IOException {
			InputStream in;
			// An id without a folder gives "", and an asset playlist is then opened by its bare
			// name.
			String folder = folderOf(key);
			if (isUrl(file))
				in = new URL(file).openStream();
			else if (file.startsWith("/"))
				in = new FileInputStream(file);
			else
				in = context.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
			// Everything up to the last '/': "lists/a.m3u" gives "lists/", and a name without '/'
			// gives "" because lastIndexOf returns -1.
			String base = file.substring(0, file.lastIndexOf('/') + 1);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line, name = null;
				boolean live = false;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:-1,Radio" reads the duration "-1", so the next entry is live,
						// and names it "Radio"; "#EXTINF:215,Artist - Song" is not live; with no
						// comma the whole rest is the duration and the name stays null.
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
						name = (comma < 0 ? null : line.substring(comma + 1).trim());
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A relative entry "b.mp3" in "lists/a.m3u" becomes "lists/b.mp3", and
						// beside a web playlist it becomes a URL; only http and https URLs count
						// as remote in the next step.
						String uri = (line.contains("://") || line.startsWith("/")) ? line : base + line;
						AudioItem.TrackType type = isUrl(uri) ? (live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE)
								: (uri.startsWith("/") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET);
						// Without #EXTINF the title is the last path segment: "x/song.mp3" gives
						// "song.mp3".
						items.add(new AudioItem(name != null ? name : uri.substring(uri.lastIndexOf('/') + 1), description, uri, type));
						// Reset so an #EXTINF line applies only to the entry right after it.
						name = null;
						live = false;
					}
				}
			} finally {
				reader.close();
			}
		}

		/**
		 * Null when the expansion failed.
		 */
		public Playlist build() {
			// Only FAILED gives null; an expander never expanded (PENDING) builds an empty list
			// carrying the key, title and modes.
			if (state == PlaylistLoader.LoaderState.FAILED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.title = title;
			playlist.folder = folderOf(key);
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.currentPosition = currentPosition;
			playlist.description = description;
			playlist.info = info;
			playlist.creator = creator;
			playlist.image = image;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			playlist.notes = notes;
			playlist.fileName = fileName;
			playlist.copyright = copyright;
			playlist.language = language;
			playlist.version = version;
			playlist.sortOrder = sortOrder;
			playlist.downloadedTrackIds = downloadedTrackIds;
			playlist.subscribedTrackIds = subscribedTrackIds;
			playlist.blockedTrackIds = blockedTrackIds;
			playlist.blockedStreamerIds = blockedStreamerIds;
			playlist.created = created;
			playlist.count = count;
			playlist.flags = flags;
			// The references are copied into the new list, so expanding further does not change
			// the built playlist.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}
	}

	private static boolean isUrl(String uri) {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	static String folderOf(String id) {
		// "Audio218470/playlist_696827_647284_218470" gives "Audio218470"; null, an id with no
		// '/', or one whose last '/' is at index 0 gives "".
		return (id != null && id.lastIndexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : "";
	}

	/**
	 * Saves a playlist (made with it) as JSON in the app's files folder, with the time saved in
	 * "saved", or loads one (made without). A file that is not such JSON fails the load without
	 * an exception.
	 */
	public static class PlaylistLoader {
		/**
		 * Also the state type of PlaylistExpander, which sets CANCELLED through cancel.
		 */
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Public and volatile: another thread may set CANCELLED, and load and save then end
		 * without overwriting it.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since 1970. */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file.
		 */
		public void load(Context context, String filename) throws IOException {
			// result starts as FAILED, so a parse error, or an IOException that leaves the method,
			// ends in FAILED unless the state was cancelled.
			state = LoaderState.RUNNING;
			LoaderState result = LoaderState.FAILED;
			try {
				Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				StringBuilder text = new StringBuilder();
				try {
					char[] buffer = new char[4096];
					for (int n; (n = in.read(buffer)) > 0; )
						text.append(buffer, 0, n);
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(text.toString());
				// A file without "saved" or "items" throws JSONException here or in fromJson and
				// fails the load.
				lastModified = json.getLong("saved");
				playlist = fromJson(json);
				result = LoaderState.FINISHED;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				if (state != LoaderState.CANCELLED)
					state = result;
			}
		}

		/**
		 * The playlist that load read.
		 */
		public Playlist getPlaylist(Context context) {
			// Null after the no-argument constructor until a load succeeds; a failed load keeps
			// the earlier value.
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			LoaderState result = LoaderState.FAILED;
			try {
				JSONObject json = toJson(playlist);
				json.put("saved", System.currentTimeMillis());
				// MODE_PRIVATE replaces an existing file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				result = LoaderState.FINISHED;
			} catch (JSONException e) {
				// Callers see a single IOException type for both kinds of failure, and the state
				// ends as FAILED.
				throw new IOException(e);
			} finally {
				if (state != LoaderState.CANCELLED)
					state = result;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// putOpt leaves out null fields, and fromJson gives their defaults back. Only the
			// fields written here survive a save and load: the metadata strings, created, count,
			// flags and playbackState are not stored.
			json.putOpt("id", p.id);
			json.putOpt("title", p.title);
			json.putOpt("folder", p.folder);
			json.putOpt("source", p.source != null ? p.source.name() : null);
			json.put("repeatMode", p.repeatMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("currentPosition", p.currentPosition);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject entry = new JSONObject();
				entry.putOpt("title", item.title);
				entry.putOpt("artist", item.artist);
				entry.putOpt("album", item.album);
				entry.putOpt("year", item.year);
				entry.putOpt("description", item.description);
				entry.putOpt("uri", item.uri);
				// Stored lower-case like the resource arrays' types; fromJson upper-cases it back
				// for valueOf.
				entry.put("type", item.type.name().toLowerCase(Locale.US));
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			// A file without "folder" takes it from the id.
			p.folder = json.optString("folder", folderOf(p.id));
			p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
			// Missing modes fall back to the defaults of a new Playlist; an unknown name throws
			// IllegalArgumentException, which load catches.
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			p.currentPosition = json.optInt("currentPosition", -1);
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
						entry.optString("uri", null), AudioItem.TrackType.valueOf(entry.getString("type").toUpperCase(Locale.US)));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.year = entry.optString("year", null);
				p.items.add(item);
			}
			return p;
		}
	}
}
