/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting
 * progress as a status name kept in private SharedPreferences and through broadcasts.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE actions. LOAD reads a file through a
 * PlaylistLoader and publishes the result into a static current playlist. EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's id, title and id
 * collections, then optionally saves it, while SAVE writes the current playlist. CANCEL is caught
 * in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * expander; the worker checks both afterwards.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio223457_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is replaced only by a successful load or
     * expansion, or through setCurrentPlaylist, and it is the input that EXPAND and SAVE read.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by writeStatus. It is volatile because onDestroy
     * reads it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and not cleared anywhere here, so any later LOAD or EXPAND
     * handled by this same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the latest load or save, and expander of the latest expansion. Both stay reachable
     * after the operation so onStartCommand and onDestroy can cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audio223457_PlaylistManager() {
        super("Audio223457_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only when the load neither fails nor is cancelled and the file
     * is fresh enough; otherwise it returns null, leaving NOT_FOUND, STALE, ERROR_LOADING or the
     * caller's LOADING in the status. A maxAgeMillisecs of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        if ( (playlistFile = new Playlist.PlaylistLoader()) != null) {
            try {
                // The clock is read before loading, so time spent reading the file is not counted
                // toward its age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the file load is cancelled, no status is written here and LOADING remains,
                // while the method returns null; a failed load is ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with the default 86400000 ms limit, a file modified 90000000 ms
                    // before the clock was read has age 90000000, which exceeds the limit, so the
                    // result is STALE and null.
                    long age = currentTimeMillis - playlistFile.lastModified;
                    // a timestamp in the future also counts as stale
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = playlistFile.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The preferences name and the STATUS key must
     * match writeStatus. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text
     * is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching any file. Otherwise the status goes SAVING, then SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING if writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // Stored in playlistFile so onDestroy can see it; because the status is SAVING at that
        // point, onDestroy leaves this loader running.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated before the preferences so broadcastError, which reads the field, sees
     * the new value. commit() blocks until the write finishes; every call shown here runs inside
     * onHandleIntent on the worker thread.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so every caller writes its status first.
     * FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the stored status, not the field, so other components can poll without a service
     * instance. A stored LOADING or EXPANDING stays until the next write.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is cancelled by setting its state directly. The expander is cancelled whatever the
     * status, so an expansion running on the worker thread sees it through isCancelled.
     */
    @Override
    public void onDestroy() {
        // a running save is left alone
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService handles intents one at a time, so a CANCEL left to onHandleIntent would wait
     * until the running operation finished. Catching it here acts at once. super is still called,
     * so the CANCEL is also queued and reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
                // The default age limit is 86400000 ms, that is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander here is whatever the last EXPAND on this instance left behind,
                    // so a cancelled earlier expansion also marks this load as cancelled.
                    if (!cancelled
                            && ((playlistFile == null) || !playlistFile.isCancelled())
                            && ((expander == null) || !expander.isCancelled()))
                    {
                        Intent i;
                        if (loadedPlaylist == null) {
                            i = new Intent();
                            i.setAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            i.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        } else {
                            i = new Intent();
                            i.setAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            currentPlaylist = loadedPlaylist;
                            i.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field. The expansion and the cancel or error broadcasts
                // keep using this playlist even if the field is replaced meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist;
                // A missing extra gives 0, so callers must supply all four array ids for
                // getStringArray to resolve them.
                final int filesResId = intent.getIntExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID",
                        0);
                final int titlesResId = intent.getIntExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                final String filename = intent.getStringExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
                // Only an empty filename disables saving. A null filename still lets the flag
                // through, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                // Checked before any resource is read, so a CANCEL that arrived earlier skips the
                // expansion entirely.
                if (cancelled) {
                    expandedPlaylist = null;
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    expandedPlaylist = null;
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            // The expanded playlist receives the old playlist's four id
                            // collections as they are.
                            currentExpander.downloadedTrackIds = oldPlaylist.downloadedTrackIds;
                            currentExpander.subscribedTrackIds = oldPlaylist.subscribedTrackIds;
                            currentExpander.blockedTrackIds = oldPlaylist.blockedTrackIds;
                            currentExpander.blockedStreamerIds = oldPlaylist.blockedStreamerIds;
                            expandedPlaylist = currentExpander
                                    .expand(this, files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is tested first, because a cancelled expansion can still return a
                // playlist that must not be published.
                if (expander != null && expander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (expandedPlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else {
                    // EXPANDED is written and the playlist is published before any save, which
                    // then moves the status on to SAVING and SAVED or ERROR_SAVING.
                    writeStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist turns this SAVING into ERROR_SAVING and
                // sends an error broadcast carrying the filename.
                writeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

}
