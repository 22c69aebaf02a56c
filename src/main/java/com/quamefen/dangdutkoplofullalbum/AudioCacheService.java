/*
 * Runs an Android service that keeps a map of audio cache entries, each holding a state, a file
 * path and a downloaded flag per URI. The actual download, file save and file load are done by
 * other services started with intents, and their result broadcasts come back to three receivers
 * registered in onCreate. The AudioCacheStore methods forward to the current map and return empty
 * defaults once it is null. Each status change in the map is rebroadcast and passed on to an
 * optional listener. Switching files saves the loaded file first; when the save reports back, the
 * file waiting in pendingFile is loaded and the loaded map replaces the current one.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.quamefen.dangdutkoplofullalbum.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/*
 *	Service yang mengelola cache audio: download, hapus,
 *	serta simpan dan muat daftar cache ke/dari file.
 * */
public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Current store. The loader receiver replaces it with the map it receives, and onDestroy sets
	 * it to null, which is why every delegate checks it first.
	 */
	private AudioCacheStore cache;
	/**
	 * Outside listener. It lives on the service rather than on the map, so it keeps working after
	 * a load swaps the map.
	 */
	private StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	/**
	 * Set when a save request is started, and cleared when the saver reports back or in
	 * onCreate/onDestroy.
	 */
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the file being saved. It stays null until onCreate sets it to "". saveCache skips a
	 * second request for the same name, and saver replies naming any other file are ignored.
	 */
	private String savingFile;
	/**
	 * Same role as savingFile, but for load requests and loader replies.
	 */
	private String loadingFile;
	/**
	 * File whose contents are in cache. It stays empty until the first LOADED reply. It decides
	 * which path switchCache takes and is what onDestroy saves.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the save of loadedFile finishes; an empty value means none is waiting.
	 */
	private String pendingFile = "";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients get a binder that wraps this service, so they can call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	public AudioCacheService() {
		// An empty map is created here, so the store methods work even before onCreate runs.
		cache = new AudioCacheMap();
	}

	@Override
	public void onCreate() {
		// A fresh map replaces a null reference or the shared EMPTY instance, so the listener
		// below is never set on that shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The wrapper first broadcasts each status change and then forwards it to the outside
		// listener; the loader receiver installs the same wrapper on every newly loaded map.
		cache.setListener(new StatusListener() {
			@Override
			public void onStatusChanged(String uri, CacheItem.CacheState status) {
				broadcastStatus(uri, status);
				if (listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});
		// The null checks keep a receiver from being registered twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.ERROR");
			// Broadcasts that carry no category still match, because matching only requires each
			// category of the intent to be present in the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The save state starts cleared, so the first saveCache call is not treated as a
				// repeat request.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On Android 13 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
		// app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			// Each receiver is unregistered before its field is dropped, so a later onCreate
			// registers a fresh one.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// This save must come before cache is set to null, because saveCache does nothing once
		// cache is null. The receivers are already gone by now, so this service never handles the
		// saver's reply. If no file was ever loaded, loadedFile is empty and nothing is saved.
		saveCache(loadedFile);
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on, every delegate returns its empty default.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only makes sure the service is running; SET_ITEM likewise does nothing here.
		if (action.equals("com.quamefen.dangdutkoplofullalbum.AudioCache.action.START")) {
		} else if (action.equals("com.quamefen.dangdutkoplofullalbum.AudioCache.action.SAVE_CACHE")) {
			String filename = intent
					.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name;
			// LOAD_CACHE below does the same.
			if (filename == null || filename.length() == 0) {
				filename = "com.quamefen.dangdutkoplofullalbum_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.quamefen.dangdutkoplofullalbum.AudioCache.action.LOAD_CACHE")) {
			String filename = intent
					.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.quamefen.dangdutkoplofullalbum_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.quamefen.dangdutkoplofullalbum.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD")) {
			String from = intent
					.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.quamefen.dangdutkoplofullalbum.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
					"com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
			download(from, overwrite, autoplay);
		} else if (action.equals("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DELETE")) {
			String from = intent
					.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI");
			deleteItem(from);
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it until a
		// new start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public CacheItem getItem(String uri) {
		// This and the store methods below forward to the current map. Once cache is null they do
		// nothing or return an empty item, "", false or NONE.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public void setStatusWithProgress(String uri, int progress,
			CacheState status) {
		if (cache != null) {
			cache.setStatusWithProgress(uri, progress, status);
		}
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	@Override
	public boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	@Override
	public String getDisplayName(String uri) {
		return cache != null ? cache.getDisplayName(uri) : "";
	}

	@Override
	public String createPath(String uri) {
		return cache != null ? cache.createPath(uri) : "";
	}

	/**
	 * Asks AudioCacheLoader to read the file; the result comes back through loaderReceiver. A
	 * second request for the file already loading is dropped, and a matching pendingFile is
	 * cleared because it is now being served.
	 */
	void loadCache(final String file) {
		// Membuka file cache sudah tersimpan
		if (file != null && file.length() > 0 && cache != null) {
			if (!file.equals(loadingFile)) {
				Intent open = new Intent(this, AudioCacheLoader.class);
				open.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME", file);
				loading = true;
				loadingFile = file;
				startService(open);
				if (file.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra; the result arrives at
	 * saverReceiver. A repeat request for the file already being saved is skipped.
	 */
	private void saveCache(String file) {
		if (file != null && file.length() > 0 && cache != null) {
			if (!file.equals(savingFile)) {
				Intent save = new Intent(this, AudioCacheSaver.class);
				// The cast requires the store to be an AudioCacheMap; any other AudioCacheStore
				// implementation would throw ClassCastException here.
				save.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				save.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME", file);
				saving = true;
				savingFile = file;
				startService(save);
			}
		}
	}

	/**
	 * Example: with loadedFile "a.dat", a call with "b.dat" stores "b.dat" as pending and saves
	 * "a.dat". When any save reply for "a.dat" arrives, "b.dat" is loaded. If nothing is loaded
	 * yet, the file is loaded directly, and asking for the already loaded file just clears
	 * pending. The argument must not be null.
	 */
	public void switchCache(String file) {
		if (file.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(file);
			} else {
				if (!file.equals(loadedFile)) {
					pendingFile = file;
					saveCache(loadedFile);
				} else {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Only a request is sent here. The state becomes CANCELLED later, when FileDownloader
	 * broadcasts CANCELLED.
	 */
	public void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(uri);
			// A queued or running download gets a cancel request; all other states are left alone.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent cancel = new Intent("com.quamefen.dangdutkoplofullalbum.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", uri);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true when the file is already present or a download was started. It returns false
	 * for a null or empty URI, after onDestroy, or when caching is disabled and no cached file
	 * exists.
	 */
	public boolean download(final String from, boolean overwrite,
			final boolean autoplay) {
		if (cache != null && from != null && from.length() > 0) {
			// Periksa apakah file sudah tercache
			// dan tidak perlu di-download lagi
			if (!overwrite && cache.isCached(from)) {
				// The cached flag alone is not trusted. If the file is gone from disk, this falls
				// through and downloads it again.
				String to = cache.getPath(from);
				File file = new File(to);
				if (file.exists()) {
					cache.setStatus(from, CacheItem.CacheState.READY);
					Intent done = new Intent();
					done.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
					done.addCategory(Intent.CATEGORY_DEFAULT);
					done.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", from);
					done.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH", to);
					done.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", autoplay);
					sendBroadcast(done);
					return true;
				}
			}
			
			if (CachePreferences.isCacheEnabled()) {
				// Mulai download file baru
				cache.setStatus(from, CacheItem.CacheState.QUEUED);
				File parent = new File(cache.getCachePath());
				// The cache directory is created if missing; the result of mkdirs is not checked.
				parent.mkdirs();
				String to = cache.createPath(from);
				// The new path is stored in the entry first and read back for the TO_PATH extra
				// below.
				cache.setPath(from, to);

				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", from);
				download.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH", cache.getPath(from));
				download.putExtra("com.quamefen.dangdutkoplofullalbum.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", autoplay);
				download.putExtra("com.quamefen.dangdutkoplofullalbum.extra.OVERWRITE", overwrite);
				ArrayList<String> mimeList = new ArrayList<String>();
				mimeList.add("text/html");
				download.putStringArrayListExtra(
						"com.quamefen.dangdutkoplofullalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeList);
				startService(download);

				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true once a deletion is accepted, even though the actual delete finishes later and
	 * may fail. It also returns true when the entry has an empty path and nothing is done. It
	 * returns false after onDestroy, for an empty URI, when caching is disabled, or when the entry
	 * is not cached.
	 */
	public boolean deleteItem(final String from) {
		boolean succeed = true;
		if (cache != null && from != null && from.length() > 0) {
			if (CachePreferences.isCacheEnabled() && cache.isCached(from)) {
				final String path = cache.getPath(from);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// The result may come after onDestroy has cleared the field.
						final AudioCacheStore store = cache;
						new DeleteFileTask(new DeleteFileCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									// The entry is kept but marked not downloaded with state
									// READY, so a later download call fetches the file again.
									store.setDownloaded(from, false);
									store.setStatus(from, CacheItem.CacheState.READY);
									broadcastDeleted(from, path);
								} else {
									broadcastError(from, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						// The file is already missing, so only the entry is updated, synchronously
						// and without a DELETED broadcast.
						cache.setDownloaded(from, false);
						cache.setStatus(from,  CacheItem.CacheState.READY);
					}
				}
			} else {
				succeed = false;
			}
		} else {
			succeed = false;
		}
		return succeed;
	}

	final void broadcastStatus(String uri, CacheState status) {
		// Intent broadcast
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name, so receivers compare it as a string.
		statusIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.STATUS", status.name());
		statusIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILE", uri);
		sendBroadcast(statusIntent);
	}

	final void broadcastDeleted(String from, String path) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", from);
		deletedIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH", path);
		sendBroadcast(deletedIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME", filename);
		sendBroadcast(cancelledIntent);
	}
	
	final void broadcastError() {
		// Generic error: empty file and no ERROR_MESSAGE extra.
		broadcastError("", null);
	}

	final void broadcastError(String from, String error) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILE", from);
		if (error != null) {
			errorIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE", error);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Turns FileDownloader broadcasts into cache states and AudioCache broadcasts. Replies for
	 * URIs that are not in the current map are ignored, for example after a load has swapped the
	 * map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					String to = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH");
					cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", from);
					broadcast.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH", to);
					sendBroadcast(broadcast);
				}
			}
			// This check starts a separate if-chain from the DOWNLOADING check above; the actions
			// differ, so at most one branch runs.
			if ("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					String to = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH");
					cache.setDownloaded(from, true);
					cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(
							"com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", from);
					broadcast.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TO_PATH", to);
					broadcast.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					cache.setStatus(from, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					cache.setStatus(from, CacheItem.CacheState.ERROR);
					String error = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE");
					// The downloader's message is passed on when present; otherwise a generic
					// error without a file goes out.
					if (error != null && error.length() > 0) {
						broadcastError(from, error);
					} else {
						broadcastError();
					}
				}
			} 
		}
	}
	
	/**
	 * Handles only replies for savingFile. SAVED, CANCELLED and ERROR all clear the save state and
	 * then load pendingFile, so a file switch goes on even when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quamefen.dangdutkoplofullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent
						.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastSaved(file);

					saving = false;
					savingFile = "";

					// The pending load starts only after savingFile is cleared.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent
						.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);

					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent
						.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastError();

					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}

		final void broadcastSaved(String file) {
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME", file);
			sendBroadcast(savedIntent);
		}
	}

	/**
	 * Handles only replies for loadingFile. Only LOADED changes loadedFile and cache; on cancel or
	 * error the previous map stays in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quamefen.dangdutkoplofullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent
						.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					loadedFile = file;
					// The current map is replaced outright by the one the loader parcelled.
					cache = (AudioCacheMap) intent
							.getParcelableExtra("com.quamefen.dangdutkoplofullalbum.extra.AUDIO_CACHE");
					if (file.equals(pendingFile)) {
						pendingFile = "";
					}
					// The wrapper listener is attached to the new map, so its status changes keep
					// being broadcast and forwarded.
					cache.setListener(new StatusListener() {
						@Override
						public void onStatusChanged(String uri,
								CacheItem.CacheState status) {
							broadcastStatus(uri, status);
							if (listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
					});
					// LOADED is broadcast before the load state is cleared.
					broadcastLoaded(file);

					loading = false;
					loadingFile = "";
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent
						.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);

					loading = false;
					loadingFile = "";
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent
						.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastError();

					loading = false;
					loadingFile = "";
				}
			}
		}

		final void broadcastLoaded(String file) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction("com.quamefen.dangdutkoplofullalbum.AudioCache.broadcast.LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME", file);
			sendBroadcast(loadedIntent);
		}
	}
}
