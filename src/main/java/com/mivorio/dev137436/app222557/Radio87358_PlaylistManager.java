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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio87358_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * getCurrentPlaylist() in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread, while
     * onHandleIntent() runs on the worker thread that creates the loader and expander.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from onStartCommand() on a CANCEL request and never reset, so it applies to every later
     * intent this instance handles.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio87358_PlaylistManager() {
        super("Radio87358_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, without checking the age of the file.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 skips the age check. An intent without this extra would instead get the
        // one-day default in onHandleIntent().
        Intent intent = new Intent(context, Radio87358_PlaylistManager.class);
        intent.setAction(getPrefix() + "action.LOAD");
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * @param filename        The filename of the file containing the playlist.
     * @param maxAgeMillisecs The maximum age of the playlist file in milliseconds,
     *                        given a system clock time as per {@link System#currentTimeMillis()}:
     *                        <ul>
     *                        <li>If <code>maxAgeMillisecs</code> is zero or less,
     *                        then do not check the age of the file, simply
     *                        load the file.</li>
     *                        <li>If <code>maxAgeMillisecs</code> is a positive value,
     *                        then the age of the file must be less than or equal to
     *                        <code>maxAgeMillisecs</code> to pass this check.</li>
     *                        </ul>
     * @return The playlist loaded from the specified file, or null.
     * If the file existed but was too old according to max age checks,
     * then returns null and the status is set to
     * <code>PlaylistStatus.STALE</code>.
     * If the file does not exist, returns null and the status is set to
     * <code>PlaylistStatus.NOT_FOUND</code>.
     * If an error occurred while trying to load then returns
     * null and the status is set to
     * <code>PlaylistStatus.ERROR_LOADING</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) return null;
        try {
            // Captured before loading, so the age is measured from when the load started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            } else {

                // For example, a file written 30 hours ago with a max age of one day gives
                // 108,000,000 > 86,400,000 and is STALE. A negative age, meaning the file is newer
                // than now, is also STALE when a max age is set.
                long age = now - loader.createdMillis;

                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                // FRESH is set only after readPlaylist() returns. AudioService hears about the
                // playlist before onHandleIntent() broadcasts it.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read the current status of the manager.
     *
     * @param context A context to access the manager's shared preferences.
     * @return The current status of the manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Status is read from shared preferences rather than the instance field, so static callers
        // can query it without a running service. It stays at whatever value was last written.
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf() throws IllegalArgumentException if the stored string is not the name
                // of a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return The prefix for intent actions
     */
    public static String getPrefix() {
        // Every action and broadcast name starts with this prefix, so senders and receivers must
        // use exactly this string.
        return "com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and nothing
        // is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is written first so isSavingOrExpanding() is true during the write and
        // onDestroy() leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Used by the {@link Radio87358_PlaylistManager Radio87358_PlaylistManager}
     * to set its status.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // Keeps the in-memory field, used by broadcastError() and onDestroy(), in step with the
        // persisted copy read by readStatus().
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio87358_PlaylistManager.getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so setStatus() must be called before
        // broadcastError().
        broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns information for the current playlist. The current playlist
     * is set when {@link #setCurrentPlaylist(Playlist) setCurrentPlaylist(...)}
     * is called, or when a playlist has been loaded or expanded.
     * The manager, at any given point in time, only knows about one current playlist.
     *
     * @return the current playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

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
        // Every broadcast helper uses this manager. onCreate() runs before any intent reaches
        // onHandleIntent().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the loader is not cancelled, so an in-progress save is left to
        // run.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isFinished()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {

                // LOADING is stored before any checks, so isLoadingOrExpanding() reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent() always supplies
                // 0.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends the request with ERROR_LOADING and no load is
                // attempted.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Check if the service has been cancelled:
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()
                )) {

                    // When this branch is taken, currentPlaylist is left unchanged and no loaded
                    // broadcast is sent.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist() see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist().
                    broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current playlist. With none set, the request
                // ends with ERROR_EXPANDING and a null playlist id.
                Playlist originalPlaylist = currentPlaylist;

                String playlistId = null;

                Playlist playlist = null;

                if (originalPlaylist != null) {

                    playlistId = originalPlaylist.id;

                    // These default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four resource ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILES_RES_ID", 0);
                    int namesResId = intent.getIntExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {

                        if (originalPlaylist != null) {

                            Resources resources = getResources();
                            if (resources != null) {

                                // The expander receives the original's id, name, asset folder
                                // and play settings, so the expanded playlist is announced under
                                // the same id.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.playlistName);

                                if (expander != null) {

                                    String[] files = resources.getStringArray(filesResId);
                                    String[] names = resources.getStringArray(namesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);


                                    expander.path = originalPlaylist.folder;
                                    expander.loadMode = originalPlaylist.loadMode;
                                    expander.playbackOrder = originalPlaylist.playbackOrder;
                                    expander.repeatMode = originalPlaylist.repeatMode;
                                    playlist = expander.expand(files, names, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }

                    // A cancel from onStartCommand() during expand() discards the result and
                    // reports CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the original playlist; currentPlaylist is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the expanded broadcast, moving the status from
                        // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME");

                // With no current playlist this ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ((getPrefix() + "action.CANCEL").equals(action)) {

                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled here, before it is queued,
        // so that work already running in onHandleIntent() stops.
        if (intent != null) {

            if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
                // Setting the flags here reaches work running on the worker thread. stopSelf()
                // without a start id stops the service even with intents still queued.
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
