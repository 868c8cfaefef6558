/*
 * Runs playlist work off the main thread as an IntentService. onHandleIntent takes each queued
 * LOAD, EXPAND or SAVE intent and hands it to loadPlaylist, the PlaylistExpander or savePlaylist.
 * Each step records its PlaylistStatus in private preferences through setStatus and ends in a
 * local broadcast. A finished load or expansion replaces the static currentPlaylist, and later
 * EXPAND and SAVE intents start from it, so one of them, or setCurrentPlaylist, has to come first.
 * Other components poll the stored status through readStatus and its helpers. A CANCEL intent
 * flags the running loader or expander from the main thread.
 */
package com.mivorio.dev137436.app222557;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, hence the volatile fields.
 */
public class Radio12888_PlaylistManager extends IntentService {
    /**
     * Last value given to setStatus. The broadcast methods read it for the STATUS extra, and
     * onDestroy reads it to leave a save alone.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL and never cleared. LOAD and EXPAND check it after and before their
     * work.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the latest LOAD or SAVE. savePlaylist replaces it, so it always points to
     * whichever of the two ran last. It is never cleared.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each EXPAND and kept after it ends. A later LOAD also checks its cancelled
     * state, so an expansion cancelled earlier makes that load report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent is handled. All results leave through it as
     * broadcasts within this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The name passed to super names the IntentService worker thread. Status stays UNKNOWN in
     * memory until the first setStatus.
     */
    public Radio12888_PlaylistManager() {
        super("Radio12888_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Matches the start of every action and broadcast string here, but not the extra keys, which
     * lack the Radio12888 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.";
    }

    // Reads the last status persisted by the service.
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same file name and key that saveStatus writes. Changing either one here alone makes
        // every read return UNKNOWN.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String stored = prefs.getString("STATUS", result.name());
            // valueOf throws IllegalArgumentException for a name no PlaylistStatus constant has, so
            // renaming a constant breaks values already stored.
            result = PlaylistStatus.valueOf(stored);
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status on each call, so they reflect the last setStatus even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        // EXPANDING counts as both loading and saving; see isSavingOrExpanding.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent aimed at this service. The caller still has to start it.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.action.LOAD", null, context, Radio12888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", fileName);
        // Max age 0 turns off the staleness check in loadPlaylist. An intent without this extra gets
        // 24 hours (86400000 ms).
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone so the write can finish; otherwise only its cancel
        // state is set.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
        }

        // The expander is cancelled in either of these states before the service goes away.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isFinished())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sets no status and sends nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.action.LOAD".equals(action)) {
                // Status goes to LOADING even when the file name then proves empty or null.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING when
                    // it returns, or left LOADING if the loader was cancelled.
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // A cancel from onStartCommand, the loader or the expander wins over any result,
                    // and a loaded playlist is then discarded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            // Also makes this playlist the shared currentPlaylist.
                            this.broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            this.broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        // Overwrites whatever loadPlaylist set, including FRESH, and sends no
                        // playlist.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                } else {
                    // With a null name the ERROR broadcast has no FILENAME extra. With "" it
                    // carries an empty one.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one seed playlist, even
                // if currentPlaylist is replaced meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No file name or playlist ID is known yet, so the ERROR broadcast carries
                    // only STATUS.
                    this.broadcastError(null, null);
                } else {
                    // Kept so every later error broadcast for this expansion can name the seed
                    // playlist.
                    String playlistId = current.id;
                    // Each resource ID must be given. The default 0 is no valid resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, since "".equals(null) is false; savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        // Returning here skips the save, even if SAVE_AFTER_EXPANDING was set.
                        return;
                    } else {
                        Resources resources = this.getResources();
                        // The expander takes the seed's folder and play settings; the tracks come
                        // from the arrays, remote playlists fetched.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.playlistName);
                        this.expander.path = current.folder;
                        this.expander.loadMode = current.loadMode;
                        this.expander.playbackOrder = current.playbackOrder;
                        this.expander.repeatMode = current.repeatMode;
                        // The expansion runs on the worker thread, so a CANCEL handled in
                        // onStartCommand can call expander.cancel while expand is still working.
                        expanded = this.expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                    }

                    // Checked before the null result so a cancelled expansion reports
                    // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expanded == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        // Stored before broadcasting so receivers reading readStatus see EXPANDED.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expanding; the broadcast and
                        // currentPlaylist use the expanded one.
                        AudioService.onPlaylistExpanded(current);
                        // This broadcast also replaces currentPlaylist with the expanded playlist.
                        this.broadcastPlaylistExpanded(expanded);

                        if (saveAfterExpanding) {
                            // Runs within the same intent, so status moves on from EXPANDED to SAVING,
                            // then SAVED or ERROR_SAVING.
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again once its checks pass. Setting it here first means
                // the status changes before those checks run.
                this.setStatus(PlaylistStatus.SAVING);
                // With no current playlist this ends in ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME"));
            }
            // CANCEL is acted on in onStartCommand; its queued intent does nothing here.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every intent before it is queued. This lets
        // CANCEL take effect while the worker is busy.
        if (intent != null && "com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Only ever set to true, so every later LOAD or EXPAND this instance handles reports
            // cancellation.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // super.onStartCommand still queues the CANCEL intent; onHandleIntent ignores it.
            this.stopSelf();
        }

        // Every intent, CANCEL included, still goes to IntentService for queuing and start-ID
        // tracking.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // A new loader is made for each LOAD and assigned before load runs, so a CANCEL arriving
        // during the read can flag it.
        this.loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load so the time spent reading the file doesn't add to the age.
            long now = System.currentTimeMillis();
            // A missing file throws FileNotFoundException and ends in NOT_FOUND. Any other
            // IOException ends in ERROR_LOADING.
            this.loader.load(this, fileName);
            if (this.loader.isCancelled()) {
                // No status is set on this path. LOADING stays until onHandleIntent stores
                // CANCELLED_LOADING.
                return null;
            }
            long age = now - this.loader.createdMillis;
            // Example: maxAgeMillis 86400000 and a playlist made 25 hours earlier gives age
            // 90000000, so STALE and null. A future creation time (age < 0) is stale too;
            // maxAgeMillis 0 or less skips the check.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Only reached when the playlist is fresh enough, or when the age check is off.
            Playlist playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before currentPlaylist is set and before the broadcast goes
            // out.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            // IOException is caught after FileNotFoundException because the latter is its subclass
            // and would otherwise be swallowed here.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Example: fileName "" gives ERROR_SAVING and an ERROR broadcast carrying FILENAME "". A
        // null playlist gives the same with the given name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces this.loader, so a CANCEL from here on flags this saving loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            // Any IOException stops here, before SAVED is set.
            this.loader.save(this, fileName);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // Stored before the broadcast so receivers see the final status.
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastPlaylistSaved(fileName);
    }

    /**
     * All status changes go through here, so the field and the stored value always agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so readStatus elsewhere reads the new value once this returns.
        // The field feeds the STATUS extra in the broadcasts.
        this.saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // Same preference file that readStatus reads.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist sends nothing and leaves currentPlaylist as it was.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // IntentFilter matching requires each of the intent's categories to be in the filter,
            // so receivers must list DEFAULT.
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Set before sending so a receiver calling getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", fileName);
            broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Sent on every failure that was not a cancel. The STATUS extra tells receivers which of these
     * failures happened.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries only the playlist ID, since an expansion has no file name of its own.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Carries only the file name. Receivers get the playlist itself from getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by every failure and cancel path in LOAD, EXPAND and SAVE. Receivers tell them apart
     * by the STATUS extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // STATUS carries the status set just before the call. File name and playlist ID are added
        // only when non-null.
        broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Replaces the shared playlist without any status change or broadcast. The next EXPAND or SAVE
     * works on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
