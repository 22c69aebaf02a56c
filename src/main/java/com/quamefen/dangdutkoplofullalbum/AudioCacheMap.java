/*
 * Entries live in a LinkedHashMap keyed by uri, so file and parcel order follow insertion order.
 * Setters go through item(), which creates a missing entry, while getters go through getItem(),
 * which hands back a detached empty CacheItem, so reading never adds a uri. writeTo/readFrom and
 * writeToParcel/CREATOR are two pairs that must handle the same fields in the same order.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 *	The audio cache itself: uri -> CacheItem. It travels as a parcel between AudioCacheService,
 *	AudioCacheSaver and AudioCacheLoader, and is kept in a file by the last two.
 * */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * Stands for "no cache"; compared by identity.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Not parcelled or saved: whoever gets the map sets it again.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The uri's entry, added when missing.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * The listener is optional; with none set, state changes are stored without notice.
	 */
	private void statusChanged(String uri, CacheItem.CacheState status) {
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		// The folder is only named here, not created; every path from createPath sits directly in
		// it.
		return new File(AndromoApplication.appContext.getCacheDir(), "audio").getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setStatusWithProgress(String uri, int progress, CacheItem.CacheState status) {
		// Progress is stored before setStatus, so a listener that reads the entry already sees the
		// new value.
		item(uri).progress = progress;
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheItem.CacheState status) {
		item(uri).state = status;
		statusChanged(uri, status);
	}

	@Override
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * The last segment of the uri, e.g. the file name of a remote file.
	 */
	@Override
	public String getDisplayName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		return name != null ? name : uri;
	}

	/**
	 * Named after the uri's hash, keeping the file name's extension.
	 */
	@Override
	public String createPath(String uri) {
		String name = getDisplayName(uri);
		// Only the text from the last dot on is kept: "live.stream.mp3" gives ".mp3", "track"
		// gives "", and ".ogg" gives ".ogg".
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot) : "";
		// The hash part is the same for the same uri on every run, since String.hashCode is fixed
		// by the language.
		return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + extension).getPath();
	}

	void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		// Layout: the entry count, then for each entry its uri, path, progress, state name and
		// downloaded flag; readFrom reads exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
		}
		// Flushes the buffer but leaves the stream open, because AudioCacheSaver hands the same
		// stream to AtomicFile.finishWrite afterwards.
		out.flush();
	}

	static AudioCacheMap readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		AudioCacheMap cache = new AudioCacheMap();
		// A count of 0 or less yields an empty map. A repeated uri merges into one entry, and its
		// later values win.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = cache.item(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			// The text must be one of the CacheState names; any other makes valueOf throw
			// IllegalArgumentException, which is not an IOException.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
		}
		return cache;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Same fields and order as writeTo, but with Parcel strings, which can also carry null,
		// and the flag written as 1 or 0.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.progress);
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap cache = new AudioCacheMap();
			// Reads back in writeToParcel's order. Entries are added through item(), so the map
			// keeps the sender's order.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = cache.item(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
