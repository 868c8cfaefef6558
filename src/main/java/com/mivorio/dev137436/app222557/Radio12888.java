/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService keeps per-track download and play state. onStart binds both services
 * and registers local broadcast receivers; onStop saves the playlist, cancels the cache sync,
 * unbinds and unregisters, so every listener lives only between those two calls. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio12888_PlaylistManager,
 * whose broadcasts replace the list, hand it to the service and redraw the rows. Service
 * broadcasts update buttons, time, title and blinker and start a CacheSyncTask that reconciles
 * cache records with the disk and the playing track. Context menu entries set ringtones through a
 * chain of permission steps, share text, manage downloads and fetch track info into dialogs.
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
 * The activity is its own click listener for the control buttons and is passed to AudioListAdapter
 * in updateList as both the row click listener and the context menu listener, so row taps end in
 * onItemClick and long presses in onCreateTrackContextMenu.
 */
public class Radio12888 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths use it to
     * build fallback text when no track text is available.
     */
    int appStringRes = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Set from the return value of bindService in onStart rather than in onServiceConnected, so a
     * bind that is still in flight already counts as bound and onStop unbinds it.
     */
    private boolean cacheServiceBound;

    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The list the rows show. It may be replaced by the service's own instance in
     * onServiceConnected or by the playlist manager's result in PlaylistManagerReceiver; most
     * checks compare it with the service's list through isSameAs rather than by reference.
     */
    private Playlist playlist;
    private CacheManager cacheLoader;
    /**
     * At most one sync is kept here; startCacheSync cancels the previous one before starting a new
     * one and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; saved in onSaveInstanceState only while the dialog
     * shows and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by applyTrackInfo, saved and restored across recreation,
     * and read by onPrepareDialog to fill dialog 2; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress. It is saved as
     * a parcelable so onCreate knows a fetch was running, and showTrackInfo or an error clears it.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds a live-stream uri whose status page failed with an error that asking again won't mend;
     * it is written from the task's onError callback and survives recreation through the saved
     * state, so that uri is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * True when the resource arrays say the list must be built by the playlist manager; it decides
     * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;

    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel listener clear it,
     * and onSaveInstanceState reads its scroll only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * Records a progress request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track is played as soon as both the service and the list are present;
     * onServiceConnected and updateList each clear it after acting on it.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    /**
     * The refresh item whose action view is expanded while the manager expands the list; null when
     * the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Shared by all instances; isParentReachable asks it whether the activity uses the "material"
     * theme.
     */
    private static MivorioActivity.ThemeChecker parentResolver = new MivorioActivity.ThemeChecker();

    /**
     * The pending pair remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * row wait on a permission step; -1 means nothing pending, and every completion or refusal
     * path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the previous one.
     */
    private Toast toast = null;

    // 0xDFFFFFFF until a theme color is known
    private int themeColor = -536870913;
    /**
     * Starts with the same value as themeColor; applyToolbarColor derives it from the toolbar
     * theme or copies themeColor.
     */
    private int secondaryThemeColor = -536870913;
    /**
     * Background of the playback controls, set only when onToolbarSwatchReady receives a primary
     * color other than -1.
     */
    private int toolbarColor;

    /**
     * serviceBound tracks a live connection to the audio service; serviceBindPending blocks a
     * second bind while one is requested. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * These flags start false, so the matching context menu entries are not added and the matching
     * handlers in onContextItemSelected do nothing unless a flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;

    /**
     * Toggled by the blinker on each tick; it decides whether the next tick shows or hides the
     * current time.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * metadata callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * onServiceConnected or updateList first finds both the list and the service present consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the event name by lowercasing "Radio" and appending "_event", giving "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and,
     * when the audio service is bound, with what is playing, off the UI thread. It returns a
     * Boolean telling whether any record changed, and onPostExecute redraws the rows only then.
     * The activity field must be set before execute because doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio12888 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Collects whether any record was changed, so an unchanged cache does not force a
            // redraw.
            boolean synchronize = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change made while the task runs
                // applies only to the next sync.
                final boolean allowCache = CachePrefs.isCachingAllowed();
                final boolean allowDownload = CachePrefs.isDownloadAllowed();

                // With the audio service bound the loop also reconciles play states; the else
                // branch only checks files on disk.
                if (activity.audioService != null) {
                    // When the service plays another list, the placeholder item and the
                    // audioServiceOnCurrentPlaylist checks below keep any row from being treated
                    // as the playing one.
                    final boolean audioServiceOnCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playingItem = audioServiceOnCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int cnt = activity.playlist.size();

                    // isCancelled is checked per item, so a cancel from startCacheSync or onStop
                    // stops the run between items rather than after the whole list.
                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String src = item.uri;
                        final boolean isPlayingItem = item.isSameAs(playingItem);

                        // Make sure a cached item is still on disk if it's supposed to be there
                        if (activity.audioCacheService.hasItem(src)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(src);

                            // A downloaded (pinned) item loses its pin when caching is off or its
                            // file is gone; a pinned item still on disk is left unchanged.
                            if (cacheItem.downloaded) {
                                if (!(allowCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // it was pinned but is no longer there
                                    activity.audioCacheService.setItemFlag(src, false);
                                    synchronize = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // it's there, re-establish the caching "pin"
                                    activity.audioCacheService.setItemFlag(src, true);
                                } else {
                                    // it was supposed to be there, it's missing
                                    activity.audioCacheService.setItemState(src, CacheItem.CacheState.NONE);
                                }
                                synchronize = true;
                            }

                            // Is it queued for download?
                            final CacheItem.CacheState itemState = cacheItem.state;
                            // A queued item is handed to the downloader only when downloads are
                            // allowed and the item is downloadable and not a live stream; starting
                            // a download does not mark the result as changed.
                            if (allowDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!audioServiceOnCurrentPlaylist || !isPlayingItem)) {
                                activity.audioCacheService.setItemState(src, CacheItem.CacheState.STOPPED);
                                synchronize = true;
                            }
                        }

                        // The state of the currently playing item must agree with the audio service
                        if (audioServiceOnCurrentPlaylist && isPlayingItem) {
                            // The current item's cache state is forced to STREAMING or PLAYING
                            // while playing and to PAUSED while paused; a stopped service leaves
                            // it untouched. Each run that sees a playing or paused track reports a
                            // change, so its row is redrawn.
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemState(src, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                synchronize = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(src, CacheItem.CacheState.PAUSED);
                                synchronize = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run; the continue statements
                    // skip items that need no change so synchronize is set only for real updates.
                    final int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String src = item.uri;

                        // Make sure a cached item is still on disk if it's supposed to be there
                        if (activity.audioCacheService.hasItem(src)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(src);

                            // A pinned item whose file is still present needs nothing; otherwise
                            // the pin is removed and the change recorded below.
                            if (cacheItem.downloaded) {
                                if (allowCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                // it was pinned but is no longer there
                                activity.audioCacheService.setItemFlag(src, false);
                            } else {
                                // Unpinned items in any state other than DOWNLOADED are left
                                // alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // it's there, re-establish the caching "pin"
                                    activity.audioCacheService.setItemFlag(src, true);
                                } else {
                                    // it was supposed to be there, it's missing
                                    activity.audioCacheService.setItemState(src, CacheItem.CacheState.NONE);
                                }
                            }
                            synchronize = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return synchronize;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The cast holds because doInBackground returns a Boolean on every path.
            final boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache skips the redraw; the adapter reads the cache
            // states again when it rebinds its rows.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A new sync replaces one still running, so the records are checked against the latest list
     * and playback state. onStop cancels it.
     */
    private void startCacheSync() {
        // The old task keeps running until it next checks isCancelled, so for a moment two tasks
        // may touch the cache records.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity reference must be set before execute, as doInBackground dereferences it on
        // its first line.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Null or empty file names count as absent; otherwise the cache service maps the name to a
     * path and only the file's existence is tested, not its size or content.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Connection to the audio service. Connecting adopts or hands over the playlist and runs any
     * pending auto-play; disconnecting only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's stored reference; the checks below
            // allow it to be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so buttons, title and time reflect whatever the service is already doing
            // when the activity attaches to it.
            syncPlaybackUi();

            // A service found paused on this list starts the blinker, so the current time flashes
            // as it does after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Replace the service playlist with this one or take over the service's one if it's the same
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list, the activity adopts that instance
                // when it is the same list so both share one object and one current index; if it
                // is a different list the service keeps it. An empty or missing service list is
                // replaced by the activity's list.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play runs here only when the list already exists; if the list arrives later
                // updateList performs the same step, so the request is played once by whichever
                // comes second.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService stays assigned; only the flag is cleared, so later checks on
            // audioService still see the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache records must be loaded before the sync starts: setCurrentFile names the
            // shared cache file, loadMergeCache merges this activity's own file into it, and only
            // then does startCacheSync compare them with the disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadMergeCache("Radio12888" + "_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the loader on disconnect leaves nothing pointing at the old cache state.
            cacheLoader = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio12888_activity_title);

        // The controls layout is inflated into the stub once; if inflation yields no view the stub
        // is hidden instead.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID lets the inflated layout keep its own root id.
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from radio_controls, which the button
            // and view lookups below rely on.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet set and wired only if found, so a layout
        // without one of them still works.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is required here; setHasFixedSize tells the RecyclerView that adapter
        // changes do not change its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appStringRes == -1) {
            appStringRes = AppInfo.getAppNameResId(this);
        }

        Intent intent;

        boolean wasShowingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restores the dialog and refresh state after recreation; the keys must match the ones
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track-info fetch was running when the activity was destroyed.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText and shows it once the title
            // view exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent extras that might have provided an initial track index
        intent = getIntent();
        if (intent != null) {
            // Missing extra yields -1, meaning no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // If we haven't expanded the playlist, load it from resources
        if (!Radio12888_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio12888_track_types, R.array.Radio12888_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Loads the saved JSON through the manager, passing 0 instead of one day
                // (86,400,000 ms) as the maximum age when a track-info dialog was showing or being
                // fetched.
                loadPlaylist(wasShowingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays,
                // so the rows appear without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio12888/radio_playlist_0";
                Playlist.PlaylistExpander resourceBuilder = expander.fromResources(this, R.array.Radio12888_track_files, R.array.Radio12888_track_titles, R.array.Radio12888_track_descriptions, R.array.Radio12888_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // On a fresh start the flags are computed; after recreation they were restored from
            // the bundle and are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio12888_track_types, R.array.Radio12888_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The expansion result arrives as a broadcast that the receiver registered in onStart
            // will stop the progress for.
            if (Radio12888_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Note the display rotation at startup
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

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
     * statusText is updated before the view lookup so the text is kept for saving even when the
     * title view is missing. playTrackAt and onStop clear trackTitleView to force a new lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without it makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The gate used by receivers, UI sync and prev/next: true only when a service is bound and its
     * list is the same list this activity shows.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The index is set on the activity's list even without a service, so the rows still mark the
     * picked track.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so with no adapter or an out-of-range position nothing
        // is started.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service receives this list and a play action carrying the index; PLAYER_TYPE 3
            // is the same value written to playerType everywhere in this class.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes syncPlaybackUi reset the title from the service,
            // since it only sets the title when this reference is null.
            trackTitleView = null;

            // When not yet bound, the play intent also serves as the bind intent and
            // onServiceConnected syncs the UI later.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service plays this list; for example, a service playing
        // another playlist leaves play visible here even though audio is running.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null value is never new. lastBadHtml is set by the live-stream listener's onError.
     */
    private boolean isNewBadHtml(String html) {
        // For example, once onError stores a stream uri, isNewBadHtml returns false for it and
        // onPrepareDialog shows empty info for that stream instead of fetching again.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One preference file holds the stored playback order and repeat mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app222557.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored order wins; without one the order is taken from the activity's list, then the
     * service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder order = stored != null ? Playlist.PlaybackOrder.valueOf(stored) : null;
        if (order == null) {
            order = playlist != null ? playlist.playbackOrder : audioService != null ? audioService.getPlaybackOrder() : Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Both list objects are updated because the service may hold a different instance; commit
     * writes synchronously before the toast is shown.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode and the activity's list is updated directly; the
     * playlist receivers reset the list's repeat mode to OFF on each load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private String buildDisplayText(AudioItem item) {
        // The result is always wrapped in the listening_to string; with no item, or an item with
        // neither title nor uri, it wraps empty text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses only when at least one of artist, album or year is
                // present. For example title "Song", artist "A", no album, year "1999" gives "Song
                // (A, 1999)"; title "Song" alone stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space, as in "Song (A, 1999) " followed by
                // the uri.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setRingtoneWithPermission(int requestCode, int index) {
        // The request is remembered first because the dialog and permission callbacks run later
        // and read these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request waits for the user's answer in the
            // dialog; any answer but yes, or a cancel, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show message explaining why, on click continue
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used because the callback runs after
                                        // this method has returned.
                                        ActivityCompat.requestPermissions(Radio12888.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission held the sound is set at once; codes outside 1 to 3 set nothing, and
            // the pending pair is cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass null to stay silent.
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
     * True only in the MEDIA_MOUNTED state; read-only or absent storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private String ringtoneTypeLabel(int type) {
        int labelResId;
        // setRingtone is called only with the three RingtoneManager types named here; any other
        // value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(labelResId);
    }

    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as cellular; PHONE_TYPE_NONE, as on a device without
        // phone radio, returns false and blocks setting a ringtone.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and for ringtones a phone radio; each failure shows its own long toast.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Launch it in a service so even if our activity closes, it can finish
                        Intent intent = new Intent(this, com.mivorio.dev137436.app222557.SetRingtoneService.class);
                        // The service receives the item, its folder and the sound type; its result
                        // broadcasts go to SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play, pause and stop need a bound service and do nothing without one.
            if (id == R.id.play) {
                // play
                if (audioService != null) {
                    // The service is handed this list and the list's current index, or 0 without a
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // pause
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // prev
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                // next
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // toggle shuffle on/off
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // toggle repeat mode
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
                }
            }
        }
    }

    /* Audio list selection */

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; otherwise the tap plays that row.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Set context menu title and add menu items
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio.
            if (ringtoneAllowed && hasCellularNetwork()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 falls through to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first and storage permission second;
                        // when the settings screen returns with request code 50, onActivityResult
                        // re-enters setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: {
                    // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildDisplayText(audioItem);
                                // If the display text is empty, the share falls back to the app
                                // name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appStringRes));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // Showing dialog 3 starts the fetch in onPrepareDialog, which reads
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and Play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play intent is wrapped in a PendingIntent so the cache service
                            // can start playback once the download ends; two separate ids from
                            // IdGenerator keep the play and playlist-load PendingIntents apart.
                            int requestCode = IdGenerator.nextId();
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev137436.app222557.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The manager prefix and load PendingIntent go with the play request
                            // so the playlist can be loaded when playback starts.
                            intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_MANAGER_PREFIX", Radio12888_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev137436.app222557.extra.TITLE", title);
                            }

                            // Add a pending intent for playlist loading
                            Intent loadIntent = Radio12888_PlaylistManager.createLoadIntent(this, "Radio12888_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service starts the download directly; otherwise
                                // the same request goes to the cache service as a DOWNLOAD intent
                                // with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev137436.app222557.AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are downloaded; without a bound cache
                        // service a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev137436.app222557.AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel Download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    // Play (14=streaming, 15=cached)
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Delete
                    boolean refresh = false;
                    // For the playing track the service first releases it and the cache size is
                    // zeroed; another row just gets its size zeroed. Both need a bound audio
                    // service.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.releaseCurrentTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete from Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes directly to a bound cache service or as a DELETE
                            // intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev137436.app222557.AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Known groups return true even when a flag or check blocked the action, so the event
            // is consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareVisible the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(com.mivorio.dev137436.app222557.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev137436.app222557.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list is expandable, and a progress request that
        // came before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and menu with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshProgress() {
        // If the refresh item does not exist yet, the request is stored so onCreateOptionsMenu
        // starts the progress later.
        boolean waitingForMenu = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitingForMenu = false;
        }
        startProgressWhenReady = waitingForMenu;
    }

    private void stopRefreshProgress() {
        // Clearing the flag also drops any request still waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Before Android M no special permission is needed, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) { // needed for ringtone, notification sound, alarm clock sound
                return false;
            }
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // The request is remembered before the dialog; yes opens the system write-settings screen
        // for this package, and its result comes back with request code 50.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // show message explaining why, on click continue
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app222557"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Yes and no share one click listener, which tells them apart by which; back or a tap
        // outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Keeps the current time display updated while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable is posted on the seek bar when one exists, otherwise on the
                        // time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();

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

    private void syncPlaybackUi() {
        // Only reflect the service state when it is playing this playlist
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Looked up here too, not only once stopped, so the bar follows the first track.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            // Without a loaded track the time shows "0:00" and no updater is posted.
            final boolean loaded = audioService.hasCurrentTrack();

            if (loaded) {
                // The title is refilled only when the cached view was cleared, as by playTrackAt
                // or onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Keep the current time updated
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Set the play/pause buttons to the correct state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing an unrelated list keeps it; the new list is not handed
                        // over.
                        return;
                    }
                    int theIndex = servicePlaylist.getCurrentIndex();
                    if (theIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(theIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            theIndex = newPlaylist.indexOf(item);
                            if (theIndex == -1) {
                                theIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            theIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(theIndex)) {
                        newPlaylist.setCurrentIndex(theIndex);
                    }
                }
                // The new list takes the service's player state so its rows show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            final int layoutId = R.layout.audio_list_row_radio12888;
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, layoutId));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored and the cache checked after each list change.
        restoreListPosition();
        startCacheSync();

        // needed in case a service is bound before the list is loaded
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different list; a
            // playing service or one paused on this list keeps going. The request is used up
            // either way.
            if (autoPlayTrack >= 0) {
                boolean onSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onSameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (playFirstPending) {
                    boolean onSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !onSameList)) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing to auto-play the method ends here without touching
                    // playFirstPending.
                    return;
                }
            }
            playFirstPending = false;
        }
    }

    private void restoreListPosition() {
        // Activity-private preferences; a missing position gives 0, the top of the list.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * No fully visible row is saved as 0. commit writes synchronously on the calling thread.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; the player state and current index go with it
            // when a list exists.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisiblePosition = firstVisiblePosition == RecyclerView.NO_POSITION ? 0 : firstVisiblePosition;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands
        // the list in the second case.
        Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.action.LOAD", null, this, Radio12888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio12888_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.action.SAVE", null, this, Radio12888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio12888_playlist.json");

        // The static current playlist is set before the service starts, so the manager saves this
        // instance.
        Radio12888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio12888_PlaylistManager.class);

        // An expander with the same path and settings as the resource build in onCreate is handed
        // to the manager along with the four resource arrays; SAVE_AFTER_EXPANDING asks it to save
        // the result, and PLAYLIST_EXPANDED then replaces the list and stops the progress.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio12888/radio_playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio12888_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILES_RES_ID", R.array.Radio12888_track_files);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio12888_track_titles);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio12888_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio12888_track_types);
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio12888_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list scrolls to the track that plays or was picked last.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // Scrolls to the list's current index when that index is valid, otherwise a
                    // toast says there is no current track.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                // Shuffle items return false so the superclass also sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only with a list; without one they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so updateList can
                // restore it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String text = "";
                // The service's now-playing text is shared unless it equals the no_track string,
                // with the current item's shareable uri appended after a space; without a loaded
                // track the list's current item is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString((R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildDisplayText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appStringRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the fetched info and dialog 3 shows fetch progress; the activity
            // caches each dialog, and removeDialog(3) lets the next fetch create a new one.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the task and clears the item, so saved
                        // state does not mark a fetch as running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty, and its heading and line are
            // hidden together with it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three sources: live streams query their status page, assets read tags from the
            // packaged file, and any other item reads tags from its uri. Each path returns once
            // its task is started.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status page failed before gets empty info at once instead of
                    // a new query.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataTask.StatusPageListener() {
                            @Override
                            public void onInfoLoaded(TrackInfo metadata) {
                                showTrackInfo(item, metadata, null);
                            }

                            // -3 and -1 won't mend by asking again, so this uri is not asked again.
                            @Override
                            public void onError(String url, int code) {
                                // Other error codes leave lastBadHtml as it is, so that stream may
                                // be queried again.
                                if (code == RemoteMetadataTask.ERROR_NO_STATUS_PAGE || code == RemoteMetadataTask.ERROR_UNREADABLE) {
                                    lastBadHtml = url;
                                }
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty(), null);
                    return;
                }

                trackInfoItem = item;
                TrackCallback listener = new TrackCallback() {
                    @Override
                    public void onTrackData(TrackData tags) {
                        showTrackInfo(item, TrackInfo.empty(), tags);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins folder and uri: folder "music" with "a.mp3" gives
                        // "music/a.mp3", an empty or null folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // Posting defers closing the progress until showDialog has finished
                            // preparing it.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask task = new StreamMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress is closed and a toast
            // shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showToast(getString(R.string.unable_to_get_track_info));
                    }
                });
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is retained for a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to Service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev137436.app222557.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the service
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(AUDIO_STATE_CHANGE);
            audioServiceFilter.addAction(META_DATA_CHANGE);
            audioServiceFilter.addAction(AUDIO_PROGRESS_CHANGE);
            audioServiceFilter.addAction(AUDIO_TRACK_CHANGE);
            audioServiceFilter.addAction(ERROR);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.START", null, this, AudioCacheService.class);
            // The flag takes the bind result, so a refused bind leaves it false and onStop does
            // not unbind.
            cacheServiceBound = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the cache service
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app222557.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Register for broadcasts from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app222557.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Reflects the current service state at once if already bound; otherwise
        // onServiceConnected does it.
        syncPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list a restart repeats the manager's last step: EXPANDED status
        // expands again, SAVED loads with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Radio12888_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position, player state and current index are saved on every pause.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding it; this runs before
        // the services are unbound.
        if (playlistExpandable && !Radio12888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from Service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // unregister from the service broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unbind from the cache service
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // unregister from the cache service broadcasts
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // unregister from the set ringtone service broadcasts
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister from the playlist manager broadcasts
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so lookups run again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled before the activity goes away; the service reference is
        // cleared too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // display an ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the "material" theme applies.
        return parentResolver.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev137436.app222557.R.string.Radio12888_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read only while dialog 2 shows; otherwise no scroll value is written and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The audio receiver registered in onStart listens for these five actions.
     */
    private static final String AUDIO_STATE_CHANGE = "com.mivorio.dev137436.app222557.broadcast.STATE_CHANGED";
    private static final String META_DATA_CHANGE = "com.mivorio.dev137436.app222557.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_PROGRESS_CHANGE = "com.mivorio.dev137436.app222557.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGE = "com.mivorio.dev137436.app222557.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.mivorio.dev137436.app222557.broadcast.ERROR";

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this list, so another list's
            // playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (AUDIO_STATE_CHANGE.equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.STATE");

                intent.getIntExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name, which valueOf turns back into the
                // enum.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped clears the seek bar and time, shows play and stops the blinker
                    // with the time visible.
                    case Stopped:
                        // Clear the time indicator
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Reset time indicator and blinker to visible state
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused handling matches onServiceConnected: the blinker starts when the
                    // service is found paused on this list.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi posts the time updater while playing.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Reset time indicator and blinker to visible state
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button at once and resets
                        // time and bar before playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Reset time indicator and blinker to visible state
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // List rows are redrawn after every state change, so per-row play and pause
                // indicators follow the service; the sync puts the track's cache state in step.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (AUDIO_PROGRESS_CHANGE.equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    final int position = intent.getIntExtra("com.mivorio.dev137436.app222557.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev137436.app222557.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if (META_DATA_CHANGE.equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, any new text is blanked unless the
                // title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if (AUDIO_TRACK_CHANGE.equals(action)) {
                // nothing to do
            } else if (ERROR.equals(action)) {
                // An error message replaces the title; a missing message leaves it.
                final String message = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Each cache change redraws the rows, which show each track's cache state. A freshly loaded
     * cache file is checked against the disk and playback first.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // A freshly loaded cache is checked against the disk before the redraw below.
                startCacheSync();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results from the set ringtone service need no handling here
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Both load and expand results replace the list, reset repeat to OFF, keep the stored
         * playback order, sync the service and refresh the rows; load also saves and refreshes
         * playback, and expand stops the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new list to the service if it is playing this list or nothing
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                Playlist newPlaylist = Radio12888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The service's current track is carried into the new list before the rows are
                    // redrawn.
                    syncServicePlaylist(playlist);

                    // persist the list as updated
                    updateList();
                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Show the loaded track if we were playing previously
                    syncPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // List couldn't be loaded, expand it instead
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new list to the service if it is playing this list or nothing
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                Playlist newPlaylist = Radio12888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    updateList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when the manager returned no list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev137436.app222557.Radio12888.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only ERROR_EXPANDING needs handling here, and it stops the refresh progress.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible; the receiver's stop calls make
     * it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass's setContentView hook.
        setContentView(com.mivorio.dev137436.app222557.R.layout.audio_main);
    }

    private void applyToolbarColor(int newColor) {
        // -1 takes the primary color from the toolbar theme; if no toolbar theme resolves, the
        // previous themeColor is kept.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // If the toolbar theme is defined, pull its primary color
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = newColor;
        }

        // The secondary color defaults to the primary and is derived from the toolbar theme when
        // one exists.
        secondaryThemeColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);
        }

        // Play, pause and stop icons are tinted and the title and time texts colored with the
        // primary theme color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array.
        return getResources().getStringArray(com.mivorio.dev137436.app222557.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void showTrackInfo(final AudioItem forItem, final TrackInfo metadata, final TrackData tags) {
        // The task and item are cleared at once on the calling thread; the dialog change is posted
        // to the UI thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is filled and shown, starting
                    // at the top of its scroll.
                    removeDialog(3);
                    applyTrackInfo(forItem, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(forItem.uri);
                }
            });
        }
    }

    /**
     * Metadata is compared by reference with TrackInfo.empty(), and that instance counts as
     * no metadata. Artist, album and year come from a file's tags; without tags they are cleared,
     * so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo metadata, TrackData tags) {
        String shoutcast;
        if (metadata != null && metadata != TrackInfo.empty()) {
            final String newLine = System.getProperty("line.separator");
            // Without a song title the item title alone is used; otherwise for example "Station"
            // and "Tune" give "Station", two line separators, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // A nonzero status shows the online string, zero the offline one; listener counts and
            // bitrate follow on separate lines.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        // The description always comes from the item, whatever the metadata source.
        trackInfoDescription = item.description;
    }
}
