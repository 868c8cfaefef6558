/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through AudioService and downloads through AudioCacheService. Both services are bound in onStart
 * and unbound in onStop, and four local broadcast receivers registered in onStart keep the
 * buttons, seek bar, time, title and list rows in step with the services. The playlist is either
 * built at once from resource arrays in onCreate or loaded or expanded by
 * Radio87358_PlaylistManager, whose results arrive at PlaylistManagerReceiver and are handed to
 * the service through syncServicePlaylist. CacheSyncTask brings cache entries in line with the
 * files on disk and with the player's current item. The context and options menus lead to ringtone
 * setting, which passes through a write-settings and a storage permission stage held in
 * pendingPermissionType and pendingPermissionIndex, and to sharing, downloads and a track info
 * lookup shown in dialog 3 and then dialog 2.
 */
package com.mivorio.dev137436.app222557;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the row click and the row
 * context-menu listener of AudioListAdapter; updatePlaylistView passes this activity to the
 * adapter in both roles.
 */
public class Radio87358 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;

    // Brings the cache state of the playlist's items in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        /**
         * Set by startCacheSync before execute. doInBackground reads the playlist, both services
         * and the list through it, so it must be set before the task runs.
         */
        Radio87358 activity;

        /**
         * Runs off the main thread and returns a Boolean telling whether any cache entry was
         * written. Each row goes through two checks: whether its cached file still exists on disk,
         * and whether its play state matches the service's current item. The second check runs
         * only while the playback service is bound.
         */
        @Override
        protected Object doInBackground(
                final Void[] params) {
            // Set whenever a flag or state is written for any row. It decides in onPostExecute
            // whether the list is redrawn.
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preferences are read once per run. When caching is not allowed no file is
                // checked, so cachedFileExists stays false and every downloaded entry loses its
                // flag below.
                boolean keepCached = CachePrefs.isCachingAllowed();
                boolean autoDownload = CachePrefs.isDownloadAllowed();
                // With the player bound, this branch also stops stale PLAYING and STREAMING rows
                // and marks the current item. The else branch further down only checks files.
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item.
                    // Every row is then compared with that item, and rows never take a live
                    // playing state from this pass.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i, itemCount = activity.playlist.size();
                    for (i = 0; i < itemCount; ++i) {
                        // Checked on every row, so cancel(true) from a newer sync or from onStop
                        // ends the pass early. Writes already made stay in place.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatch = item.isSameAs(currentItem);
                            // A row without a cache entry skips the file checks, but it can still
                            // be marked as playing further down.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row marked as downloaded whose file is gone, or whose file is
                                // not looked for because caching is off, has its downloaded flag
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = false;
                                    // A null or empty file name counts as no file on disk.
                                    if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        cachedFileExists = file.exists();
                                    }

                                    if (!cachedFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A row in DOWNLOADED state without the downloaded flag gets
                                    // the flag back if its file exists. Otherwise its state is
                                    // reset to NONE. Either way the row counts as changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;
                                        if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            cachedFileExists = file.exists();
                                        }

                                        if (cachedFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // itemState is read from the cacheItem fetched at the start of
                                // this row, before the writes above.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A queued row starts downloading only when downloads are allowed,
                                // the item is downloadable and it is not a live stream. Otherwise
                                // it stays queued.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !currentItemMatch) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item in this playlist is set to STREAMING or
                            // PLAYING while it plays, or to PAUSED while paused. A stopped current
                            // item keeps whatever state it had.
                            if (playingThis && currentItemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The same file checks as in the branch above, without play states, for when
                    // the playback service is not bound yet.
                    int i, itemCount = activity.playlist.size();
                    for (i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = false;
                                    if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        cachedFileExists = file.exists();
                                    }

                                    if (!cachedFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;
                                        if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            cachedFileExists = file.exists();
                                        }

                                        if (cachedFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed, because the task's result type is Object.
            return changed;
        }

        @Override
        protected void onPostExecute(
                final Object changed) {
            // A cancelled task never redraws, and a pass that changed nothing leaves the list
            // alone.
            if (!isCancelled() && (Boolean) changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is rolled back: writes made before cancellation stay.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * -1 means not resolved yet. onCreate fills it once, and the share texts use it to name the
     * app.
     */
    int appStringRes = -1;

    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) and the row position of a ringtone
     * request waiting for a permission. -1 in both means nothing is waiting, and each path that
     * ends a request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set from the toolbar swatch and used as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and color of the title and time text.
     * applyToolbarColor overwrites this starting value in onCreate.
     */
    private int themeColor = -536870913;
    /**
     * Recomputed from themeColor by applyToolbarColor.
     */
    private int accentColor = themeColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * serviceBinding is set when a bind is requested and cleared only in onStop. onStart therefore
     * does not ask for a second binding while the first one is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * On connection, adopts the service's playlist when it is the same as this one, or gives the
     * service this playlist when the service has none. It then runs a launch track or a pending
     * first-track start.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService can be null here, and the code below checks it before each use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first. updatePlaybackUi does nothing unless the service already
            // plays this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                // A player found paused gets the blinking time, the same cue the Paused broadcast
                // gives.
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as this one replaces the local
                // object, so the activity and the service share one current index and state. A
                // different non-empty playlist is left playing untouched.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the shared instance so the rows show the
                        // service's current track.
                        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist gets this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A launch track from the intent takes precedence over a pending first-track
                // start. Both are cleared here so neither runs again from updatePlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and audioService keeps its reference. With the flag false,
            // onStop does not unbind.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    private CacheManager cacheLoader;
    /**
     * On connection, tells the cache service which cache file to use, merges this activity's own
     * cache file into it and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The service's current file is set before the merge, and the sync starts only after
            // both calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadMergeCache("Radio87358_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Runs once the cache service is bound, on each playback state change and when a cache file
     * has been loaded into it; a sync still running is cancelled first.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the running pass. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so only the newest task can redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        // Must be set before execute, since doInBackground reads it straight away.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * These gate the ringtone, notification, alarm and share entries twice: when the context menu
     * is built and again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action icon or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = false;

    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The last text given to setTrackTitle. It is saved in the instance state, and it is compared
     * with the no-track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * When true, track 0 starts once both the playlist and the service are ready. It is cleared
     * after use, and only where the service was present.
     */
    private boolean playlistLoadPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * The refresh menu item, or null before the menu is built or when the menu has no refresh
     * entry. The spinner methods use startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Toggles the time view between visible and invisible on each tick. It is started when the
     * player pauses and stopped on every other state, with the view made visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                // The flag flips after each run, so the two visibilities alternate.
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean titleVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Shows the position once, then posts itself again one second later while the service is
     * playing. The loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // -1 means the service has no position. The bar still receives -1, and the
                    // time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text changes, and the next run is posted
                    // through the time view.
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Compared by isNewHtml. A live stream whose uri equals this value gets no remote status
     * lookup, and its info dialog shows empty info instead. It is carried in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The contents of the track info dialog live in these fields, so that onPrepareDialog(2) can
     * refill the dialog and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up. It is non-null only while a lookup is pending, and
     * onCreate treats a saved one as track info being restored.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata lookup. It is cancelled by the progress dialog's cancel and in
     * onDestroy, and cleared when results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be open. Its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog(2) and refilled each time the dialog is prepared.
     */
    private View trackInfoView;

    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The row index from the launching intent's AutoPlayTrack extra, or -1. It is used by
     * whichever of the service connection and updatePlaylistView first finds both the playlist and
     * the service, and then reset.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    /**
     * playlistExpandable means the playlist comes from the playlist manager rather than straight
     * from resource arrays. needRefreshAction keeps the refresh item in the options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * Remembers a spinner request made while refreshItem was still null. onCreateOptionsMenu
     * starts the spinner when this is true.
     */
    private boolean startProgressWhenReady;

    /**
     * Shared by all instances of the activity.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87358_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the current theme is the one named "material".
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the controls and sets up the list, restores the track info state from the bundle,
     * then builds or requests the playlist. The playlist step is skipped when the playlist manager
     * is already loading or expanding, because its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87358_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared in radio_controls on the inflated view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when no reference is held yet.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not resize the list, so the RecyclerView can skip some layout
        // passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appStringRes == -1) {
            appStringRes = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // The bundle is read in the same keys onSaveInstanceState writes.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved lookup item means a lookup was running when the state was saved. That also
            // counts as restoring track info, which sets the playlist load age to 0 below.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title is shown again before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no launch track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No first-track start is pending after creation, so only autoPlayTrack can start a track
        // automatically.
        playlistLoadPending = false;
        // When the manager is busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will bring
        // the playlist, so none is built here.
        if (!Radio87358_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87358_track_types,
                    R.array.Radio87358_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists load asynchronously and arrive via PlaylistManagerReceiver.
                // The max age is one day, or 0 while track info is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, with the stored shuffle order and repeat off, and the list is filled
                // straight away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio87358/radio_playlist_3";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio87358_track_files,
                        R.array.Radio87358_track_titles,
                        R.array.Radio87358_track_descriptions,
                        R.array.Radio87358_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation they come from the
            // bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio87358_track_types,
                        R.array.Radio87358_track_files);
            }

            // Only an expansion shows the spinner. A plain load does not.
            if (Radio87358_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColor take the toolbar theme's primary color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed from the manager's saved
     * status. EXPANDED expands again from resources, SAVED reloads the file with a one-day max
     * age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio87358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A primary color of -1 keeps the current background of the controls bar. The secondary color
     * goes to applyToolbarColor, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(secondaryColor);
    }

    /**
     * Routes the control buttons. Play, pause and stop always go to the service as start intents.
     * Prev and next go to the service only while it plays this playlist, and shuffle and repeat
     * change the playback settings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service first, then sends the play action with
                // the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays another playlist, or none, prev and next only move this
                // playlist's current index and redraw the list. Nothing is played.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffle on, so each press lands on one
                // of the two orders.
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
                // starts from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives a lookup's result. The lookup state is cleared at once, and the dialog work is
     * posted to uiHandler, which was created on the activity's thread, so the dialogs are touched
     * there.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    CharSequence msg = "";
                    // Real info adds the song title to the item title after a blank line and
                    // builds a five-line status block: online state, listeners, peak, maximum and
                    // bitrate. A nonzero status reads as online. Empty or missing info shows only
                    // the item's title and description.
                    if (info != null && info != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + info.getSongTitle();
                        }

                        String onlineStr = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        msg = onlineStr + newLine + listeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = msg.toString();
                    // Artist, album and year are blanked so onPrepareDialog(2) hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Accepts only the three ringtone types. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which can be a separate
     * object. It then stores the order as PLAYLIST_MODE so getPlaylistMode returns it for later
     * builds and loads.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode,
                                 String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.playbackOrder = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());

                // commit writes synchronously, so the stored order is in place before the next
                // read.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, then stores it under REPEAT_MODE.
     * The toast is shown only for a non-empty message, so the menu paths pass null and show
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.yes, listener).
                setNegativeButton(android.R.string.no, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * -1 takes the toolbar theme's primary color, and themeColor keeps its current value when the
     * theme attribute does not resolve. Any other value is used as it is. accentColor is then
     * derived, and the three buttons and two text views are recolored.
     */
    private void applyToolbarColor(int currentVibrant) {
        if (currentVibrant == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
                themeColor = defaultColor;
            }
        } else {
            themeColor = currentVibrant;
        }

        accentColor = themeColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        playView = (ImageView) findViewById(R.id.stop);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only in the fully mounted state. Read-only media reports a different state and
        // counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A private preferences file named after the package that holds the playback order and repeat
     * mode. It is separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev137436.app222557.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Assumes a phone radio when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * The view is found on first use and kept.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches the saved
     * state and the no-track comparisons.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the current index, reads the row's item through the adapter and returns if there is
     * none. It then gives the service this playlist and sends the play action for that index.
     * Without a bound service only the index changes.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            // The index is set even when the item lookup below fails.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            item = listAdapter.getItem(index);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next updatePlaybackUi fetch the title from the
            // service.
            trackTitleView = null;

            // When the service is not bound yet, it is bound with the play intent, and the
            // connection callback refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group is its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * its item id is the row position, which onContextItemSelected reads back. A position outside
     * the playlist gets no entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,
                                    int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Track info is offered only for a row that has an item. Otherwise the header falls back
        // to a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone also needs a phone radio, as setRingtone checks again.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Saves the pending request and asks the user. On yes, the system write-settings screen opens
     * for this package with request code 50, and onActivityResult continues the request if the
     * permission was granted. No or cancel clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev137436.app222557"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Second stage of a ringtone request, needing storage write permission. Without it, a
     * rationale dialog is shown when the platform asks for one, or the permission is requested
     * directly. The menu group is the request code, so onRequestPermissionsResult can tell which
     * type was asked for.
     */
    private void setRingtoneWithPermission(int type,
                                           int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // When the permission is missing, the pending values stay set for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio87358.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Group 3 (alarm) is sent as TYPE_ALARM.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is done, so nothing stays pending.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * type is a RingtoneManager type, not a menu group. Checks run in this order: storage
     * mounted, playlist present, valid index, not a live stream, and telephony for a ringtone.
     * Each failure shows its own toast and sends nothing.
     */
    private void setRingtone(int index,
                             int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // A live stream cannot be a ringtone. The toast names the requested type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The ringtone service receives the item, the playlist folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a playlist with only the path, the stored order and repeat off, and makes it the
     * manager's current playlist. It then asks the manager to expand it from the four resource
     * arrays and save it, and PLAYLIST_EXPANDED later delivers the result.
     */
    private void refreshPlaylistFromResources() {
        Intent expandIntent = new Intent("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio87358_PlaylistManager.class);

        Playlist.PlaylistExpander factory = new Playlist.PlaylistExpander(this);
        // The same path as the playlist built in onCreate. Keep the two in step.
        factory.path = "Radio87358/radio_playlist_3";
        factory.loadMode = Playlist.LoadMode.AUTOMATIC;
        factory.playbackOrder = getPlaylistMode();
        factory.repeatMode = Playlist.RepeatMode.OFF;
        factory.ownerClassName = getClass().getName();
        // The manager reads the playlist through setCurrentPlaylist, so it is set before the
        // EXPAND intent is sent.
        Playlist newPlaylist = factory.build();
        Radio87358_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87358_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87358_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87358_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87358_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87358_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is stopped by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status or by onStop.
        startRefreshSpinner();
    }

    /**
     * Binds both services and registers the four local receivers. Each guard keeps repeated calls
     * from binding or registering twice, and onStop undoes every step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binding uses the START action. The serviceBinding flag marks the request until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app222557.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
            bindService(startIntent,
                    playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound after the playback service, so the cache sync that starts on connection normally
        // sees the player. START asks the cache service for nothing but to be there.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev137436.app222557.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver for the service's state, title, position, track and error broadcasts.
        if (audioReceiver == null) {
            final String ACTION_STATE_CHANGED =
                    "com.mivorio.dev137436.app222557.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction("com.mivorio.dev137436.app222557.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app222557.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app222557.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app222557.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // The receiver for the ringtone service's broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app222557.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The receiver for the cache service's status, download, delete and load broadcasts.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222557.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The receiver for the playlist manager's results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from a service that is already connected. A new binding refreshes in its own
        // callback.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync before unbinding, so its per-row cancel check ends the pass. After that it
     * unbinds, unregisters every receiver and stops the progress loop and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio87358_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop stops with the screen; updatePlaybackUi starts it again in onStart.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Views are dropped so they are looked up again when the activity returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE action is
     * sent, and it is written to the same file name the load and expand intents use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.action.SAVE",
                null, this, Radio87358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87358_playlist.json");
        Radio87358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code 50 is the write-settings screen. If writing is now allowed, the saved request
     * goes on to the storage stage; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType,
                            pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(
                requestCode,
                resultCode,
                intent);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed from setRingtoneWithPermission.
     * Group 3 maps to TYPE_ALARM.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // setRingtone runs only if the first result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to super.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Group 6 stores the row's item and shows the progress dialog, which starts the lookup. The
     * other groups run their action, and unknown groups go to super. Every handled position
     * returns true, even when the action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, set in onCreateTrackContextMenu. -1 falls through to super.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean playingThisPlaylist;
                boolean needRefresh = false;
                switch (groupId) {
                    case 1:
                        // The allowed flags are checked again here. When writing settings is not
                        // allowed, that permission is asked for first, with the group and position
                        // kept as pending.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;

                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String title = buildNowPlayingText(audioItem);
                                    if (title.length() == 0) {
                                        title = getString(R.string.listening_to, AppInfo.getAppName(this, appStringRes));
                                    }

                                    // A plain-text share of the row's now-playing text.
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Downloads the item and plays it afterwards. A PendingIntent wraps a PLAY
                    // intent that carries the track index, playlist id, manager prefix, title and
                    // a nested PendingIntent that reloads the saved playlist file. It is passed to
                    // the cache service as the autoplay intent.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a new request code from IdGenerator.
                                // Extras do not make two PendingIntents distinct, so a reused code
                                // with an equal intent would return an earlier one.
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev137436.app222557.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_MANAGER_PREFIX", Radio87358_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev137436.app222557.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent = Radio87358_PlaylistManager.createLoadIntent(this, "Radio87358_playlist.json");
                                playIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                        requestCode,
                                        playIntent,
                                        0);
                                if (autoPlayIntent != null) {
                                    // With the cache service bound it is called directly.
                                    // Otherwise a DOWNLOAD intent starts the service with the same
                                    // uri and autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri,
                                                false,
                                                true,
                                                autoPlayIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download without autoplay, under the same conditions as above.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Cancelling needs a bound cache service. Without one nothing is sent.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Both groups simply play the row.
                    case 14:
                    case 15:
                        playTrack(position);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;

                    // Pauses only when the row is the current track of this playlist in the
                    // service.
                    case 16:
                        if (audioService != null && playlist != null) {
                            playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (playingThisPlaylist) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Stops only when the row is the current track of this playlist in the
                    // service.
                    case 17:
                        if (audioService != null && playlist != null) {
                            playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (playingThisPlaylist) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Resets the row's cached size to 0. When the row is the service's current
                    // track of this playlist, the track is released first. The list is redrawn
                    // only when something was reset.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.releaseCurrentTrack();

                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }

                                needRefresh = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                                needRefresh = true;
                            }

                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Share stays only when it is enabled. Refresh stays only for a playlist that can be
     * refreshed, and a spinner requested before the menu existed starts now that the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat items need a playlist and otherwise fall through to super. The shuffle items set
     * the order but leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackOrder order;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list is scrolled to the current row; the toast is for when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls without animation to the current row.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                order = Playlist.PlaybackOrder.SHUFFLE;
                setPlaylistMode(order, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                order = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaylistMode(order, null);
                handled = false;
                break;

            // Prefers the service's now-playing text, unless it is the no-track string, followed
            // by the item's uri when that is shareable. Failing that, the local current item's
            // text is used, and failing both, a line naming the app. With a title T and a
            // shareable uri U, the text is listening_to(T), a space, then U.
            case R.id.share:
                String moreInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        moreInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (moreInfo.length() > 0) {
                                moreInfo += " ";
                            }

                            moreInfo += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    moreInfo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (moreInfo.length() == 0) {
                    moreInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appStringRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, moreInfo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The list position is saved first, so the expanded list comes back at the same row.
            case R.id.refresh:
                saveListPosition();
                refreshPlaylistFromResources();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play and pause are shown one at a time. Pause is shown only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view. When the menu is not built yet, the request is kept
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean needPendingRequest = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needPendingRequest = false;
        }

        startProgressWhenReady = needPendingRequest;
    }

    /**
     * The pending request is cleared as well, so a later menu build does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves what onCreate reads back: the lookup item, the track info text, the dialog's scroll
     * offset while it shows, the spinner and refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The offset is read from the live view, so a recreated dialog opens at the same
            // place.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    state.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the manager to load the saved JSON file with maxAgeMillis as its maximum age.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.action.LOAD",
                null, this, Radio87358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87358_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state, including
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        final String LIST_INDEX = "listIndex";
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int DEFAULT_INDEX = 0;
            int index = prefs.getInt(LIST_INDEX, DEFAULT_INDEX);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        final int DEFAULT_INDEX = 0;
        if (layoutManager != null) {
            // When no row is fully visible, 0 is stored instead. The player state and
            // current track are saved alongside the list index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = DEFAULT_INDEX;
            }

            // getPreferences is the activity's own file, separate from the one getPrefs returns.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String LIST_INDEX = "listIndex";
                    editor.putInt(LIST_INDEX, index);

                    final String PLAYER_STATE = "playerState";
                    final String CURRENT_TRACK = "currentTrack";
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for an item. A title with artist A, album B and year Y gives "Song (A,
     * B, Y)"; with only album and year it gives "Song (B, Y)". A shareable uri is appended after a
     * space. An item without a title falls back to its uri, and the result is wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    songTitle += " (";

                    if (haveArtist) {
                        songTitle += artist;

                        if (haveAlbum) {
                            songTitle += ", " + album;
                        }

                        if (haveYear) {
                            songTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        songTitle += album;
                        if (haveYear) {
                            songTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        songTitle += year;
                    }

                    songTitle += ")";
                }

                if (item.hasShareableUri()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }

                    songTitle += item.uri;
                }

                trackTitle = songTitle;
            } else {
                songTitle = item.uri;
                if (songTitle != null && songTitle.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Returns "radio_event": the lowercased type plus the suffix.
     */
    private static String getEventPrefix() {
        final String ACTION_EVENT = "_event";
        return "Radio".toLowerCase() + ACTION_EVENT;
    }

    /**
     * Cancels a running lookup and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields every time it is shown. Each of its artist,
     * album, year, shoutcast and description sections, with heading and divider line, is hidden
     * when its text is null or empty and shown with the text otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackText != null) {
                        // A missing title shows the no-title string.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }

                        trackText.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so the scroll
                            // happens after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup each time it is shown. Live streams fetch a status page
            // unless their uri equals lastBadHtml, which shows empty info at once. Assets are read
            // from the APK, and other uris use a stream task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio87358_StatusPageListener callback = new Radio87358_StatusPageListener(this, item);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }

                    return;
                }

                trackInfoItem = item;
                Radio87358_TagCallback callback = new Radio87358_TagCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // Assets sit under the playlist folder when one is set; folder f and uri
                        // a.mp3 give f/a.mp3.
                        String path = playlist.folder;
                        if (path != null && !"".equals(path)) {
                            fileName = path + "/" + fileName;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // An asset that can't be opened still gets the info dialog, with the
                        // item's own title and description.
                        if (uiHandler != null) {
                            uiHandler.post(new Radio87358_ItemInfoFallback(this, item));
                        }
                    }
                } else {
                    StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }

                return;
            }

            // No item to look up, so the failure runnable is posted instead.
            if (uiHandler != null) {
                uiHandler.post(new Radio87358_TrackInfoFailure(this));
            }
        }
    }

    /**
     * The lookup is over, so nothing is left for a rotation to restart. The progress dialog itself
     * is removed by the caller.
     */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New info is shown from its top. The views are filled from the trackInfo fields by
     * onPrepareDialog(2) when showDialog(2) follows.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is made once and then only refilled: a view left scrolled by an earlier track is put
     * back at its top, since onPrepareDialog(2) scrolls it only when there is a description.
     */
    void updateTrackInfoLayout() {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * False for null and for the uri stored in lastBadHtml.
     */
    private boolean isNewHtml(String sourceHtml) {
        return sourceHtml != null && !sourceHtml.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id. Dialog 3 is an indeterminate progress dialog.
     * Dialog 2 wraps the inflated info view, and its OK button and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pdlg = new ProgressDialog(this);
                dialog = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog makes the next showDialog(3) create and prepare the
                            // dialog again, so a new lookup starts.
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Null or empty messages are ignored. Otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE takes precedence, then the local playlist's order, then the
     * service's, then SEQUENTIAL. A stored name that is not a constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        final Playlist.PlaybackOrder DEFAULT_MODE = Playlist.PlaybackOrder.SEQUENTIAL;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder mode = storedMode != null ? Playlist.PlaybackOrder.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = DEFAULT_MODE;
            }
        }

        return mode;
    }

    // Brings the service's playlist state over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist matches the current one, no index needs mapping.
                // Otherwise only a service playlist that is the same as the new one is carried
                // over, and any other returns here, leaving the service alone.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is kept only when its item is the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item, then by uri; index 4 in the old list may become
                    // 2 in a re-expanded one.
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            currentTrack = newPlaylist.indexOf(svcItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // -1 or an index outside the new list leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist or when its state was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the cache service's status, download, delete and load broadcasts,
     * and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // A loaded cache file brings new entries to check; any other change is only redrawn.
            // The sync's own state changes come back here as STATUS_CHANGE, so they never start
            // another sync.
            if ("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (cacheService != null) {
                    startCacheSync();
                }
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles playback broadcasts from the service. Every one is ignored unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app222557.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // A stop resets the bar and time, shows play, stops the blinking with the time
                    // visible, and clears the title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the service's title and the pause button and resets the bar
                    // and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi also starts the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After every state change the rows are redrawn and a sync runs, so the rows' play
                // states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev137436.app222557.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;
                    position = intent.getIntExtra("com.mivorio.dev137436.app222557.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position;
                    position = intent.getIntExtra("com.mivorio.dev137436.app222557.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev137436.app222557.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A non-empty text that arrives while
                // stopped is blanked when a title other than no-track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app222557.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev137436.app222557.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track, it loads the
     * title when the view was dropped, shows the position (0:00 for -1) and starts the progress
     * loop while playing. It then sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Looked up here too, not only once stopped, so the bar follows the first track.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeStr = "0:00";
                if (position != -1) {
                    timeStr = TimeFormat.format(position);
                }

                setCurrentTimeText(timeStr);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
     * one and is synced to the service, a failed load falls back to expanding, and an expand error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist if
                // it has none, or if it holds the same playlist as the old one.
                boolean playThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists always get repeat OFF and the stored order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist restoredPlaylist = Radio87358_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    // The loaded playlist is saved again right away.
                    savePlaylist();

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handling as a load, except the expanded playlist is not saved again
                // here, since the expand request asked the manager to save, and the spinner stops.
                boolean playThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio87358_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app222557.Radio87358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status. Only ERROR_EXPANDING changes anything
                    // and stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones. It then scrolls
     * to the saved row and runs a launch track or a pending first-track start.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio87358));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The launch track plays only when the service is stopped, or paused on another
                // playlist. It is used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no pending start there is nothing more to do.
                if (!playlistLoadPending) {
                    return;
                }

                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }

            // Reached only with both the playlist and the service present, so the pending flag
            // survives until then.
            playlistLoadPending = false;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app222557.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
