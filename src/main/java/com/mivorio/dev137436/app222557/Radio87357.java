/*
 * Shows a radio station list and plays it through a bound AudioService, while an AudioCacheService
 * tracks downloaded copies of the tracks. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by the Radio87357_PlaylistManager service. That result arrives
 * as a local broadcast and is taken from Radio87357_PlaylistManager.getCurrentPlaylist(). onStart
 * binds both services and registers four local receivers; onStop saves, unbinds and unregisters
 * them, so the service fields are live only between those calls. The playlist field, audioService
 * and audioCacheService are shared by the click handlers, the receivers and CacheSyncTask, which
 * reconciles cache states off the main thread. Track info goes through progress dialog 3, whose
 * preparation starts a metadata task, and ends with showTrackInfo filling dialog 2.
 */
package com.mivorio.dev137436.app222557;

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

public class Radio87357 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the current
     * theme is the "material" one.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * -1 until onCreate looks up the app name resource. The share actions pass it to
     * AppInfo.getAppName to build fallback text when there is nothing else to share.
     */
    int appStringRes = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart and starts as STREAM until then.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * The single CacheSyncTask allowed to run. startCacheSync cancels it before starting the next
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created together with dialog 2 in onCreateDialog and then kept, so onPrepareDialog,
     * updateTrackInfoLayout and onSaveInstanceState all work on the same inflated layout.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, where 0 is the top. It is captured in
     * onSaveInstanceState, restored in onCreate, and applied by onPrepareDialog when a description
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text sections of dialog 2. showTrackInfo fills them and
     * onPrepareDialog hides any section whose text is null or empty. They are saved and restored
     * across recreation so the dialog can be filled again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from choosing the info menu entry until the fetch ends or is cancelled. It is saved
     * under GettingTrackInfo, and onCreate reads it back to tell that a fetch was in flight when
     * the activity was recreated.
     */
    AudioItem trackInfoItem;
    /**
     * The metadata fetch in progress, if any. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewHtml compares a stream uri against this value; a live stream whose uri equals it gets
     * empty info without a new fetch. It is declared volatile, so a write made on another thread
     * is seen on the main thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. In
     * that case the playlist comes from the manager, the refresh action is shown, onRestart may
     * reload the list, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Together with autoPlayTrack, decides what starts once both the playlist and the service are
     * ready: track 0 when this is set and no track index is pending. onServiceConnected and
     * refreshPlaylistAdapter clear it after their attempt, and onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and also null when the menu drops the refresh item.
     * While it is null, startRefreshAnimation records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it then. It is saved across recreation, so a refresh still running after rotation keeps
     * showing.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to show; its OK button and its cancel listener clear it.
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to choose a
     * playlist load max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheManager cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is kept even when no title view is found, so it
     * survives recreation. The Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The action waiting for a permission (1 ringtone, 2 notification, 3 alarm) and the track
     * index it applies to; -1 in both means nothing is pending. The action value is also the
     * request code of the storage permission request, which is how onRequestPermissionsResult maps
     * an answer back to its action.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * One Toast reused by showToast, so repeated toggles replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme with the toolbar theme's colour or with the colour it is
     * given. Play, pause, stop and the title and time text are tinted with it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested is
     * set as soon as a bind is asked for, so onStart does not bind a second time while one is
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and so tied to the main thread's looper. Metadata callbacks post
     * their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is started once the
     * playlist and the service are both ready and is then reset, so it plays at most once per
     * creation.
     */
    private int autoPlayTrack = -1;
    /**
     * Toggles the time between VISIBLE and INVISIBLE. INVISIBLE keeps the space in the
     * layout, so the controls do not shift while it blinks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked up the time view.
            if (Radio87357.this.currentTimeView != null) {
                Radio87357.this.currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The display rotation read in onCreate; it stays -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Receives the playback service. Once connected, it refreshes the controls, reconciles the
     * service's playlist with this screen's one, and then carries out any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        final public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service out through serviceRef; the null checks that follow
            // also cover a null result here.
            Radio87357.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio87357.this.serviceBound = true;
            Radio87357.this.updateNowPlayingUi();
            // When the service is paused on this playlist, the time display blinks.
            if (Radio87357.this.audioService != null && Radio87357.this.isPlayingCurrentPlaylist() && Radio87357.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio87357.this.blinker != null) {
                Radio87357.this.blinker.start();
            }

            // Nothing is reconciled until onCreate or a playlist broadcast has set the playlist;
            // in that case a pending autoplay waits for refreshPlaylistAdapter.
            if (Radio87357.this.playlist != null && Radio87357.this.audioService != null) {
                Playlist servicePlaylist = Radio87357.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without autoplay. A service already on the same list keeps its list; this screen
                // adopts the service's instance, so the current index and state match what plays,
                // and points the adapter at it too. A service playing another list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio87357.this.audioService.setPlaylist(Radio87357.this.playlist);
                    Radio87357.this.audioService.playerType = 3;
                    Radio87357.this.audioService.setAutoPlay(false);
                } else if (Radio87357.this.playlist.isSameAs(servicePlaylist)) {
                    Radio87357.this.playlist = servicePlaylist;
                    Radio87357.this.audioService.playerType = 3;
                    Radio87357.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio87357.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending track from the intent wins over autoPlayFirst, and both are cleared so
                // the start happens once. Unlike refreshPlaylistAdapter, this path starts the
                // track whatever state the service is in.
                if (Radio87357.this.autoPlayTrack >= 0) {
                    Radio87357.this.playTrack(Radio87357.this.autoPlayTrack);
                    Radio87357.this.autoPlayTrack = -1;
                    Radio87357.this.autoPlayFirst = false;
                } else if (Radio87357.this.autoPlayFirst) {
                    Radio87357.this.playTrack(0);
                    Radio87357.this.autoPlayFirst = false;
                }
            }

        }

        @Override
        final public void onServiceDisconnected(ComponentName className) {
            Radio87357.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service, names its cache file, merges this screen's own cache file into
     * it, and then syncs the rows with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio87357.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio87357.this.cacheBound = true;
            Radio87357.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio87357.this.audioCacheService.loadMergeCache("Radio87357_cache.dat");
            // This sync may run before the merged entries are in; the LOADED broadcast starts
            // another sync once they are.
            Radio87357.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the cache loader tied to it.
            Radio87357.this.cacheBound = false;
            Radio87357.this.cacheLoader = null;
        }
    };
    /**
     * Polls the service once a second while it plays. Each run shows the position, then reposts
     * itself through the seek bar, or through the time view when there is no seek bar. It stops
     * rescheduling once the service no longer plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio87357.this.audioService != null) {
                if (Radio87357.this.seekBar != null) {
                    int position = Radio87357.this.audioService.getPosition();
                    // -1 stands for no position, and the time then reads 0:00. The seek bar and
                    // TimeFormat.format take the same position value.
                    if (position != -1) {
                        Radio87357.this.seekBar.setProgress(position);
                        Radio87357.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Radio87357.this.seekBar.setProgress(position);
                        Radio87357.this.setCurrentTimeText("0:00");
                    }

                    if (Radio87357.this.audioService.isPlaying()) {
                        Radio87357.this.seekBar.postDelayed(Radio87357.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio87357.this.audioService.getPosition();
                    if (position != -1) {
                        Radio87357.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Radio87357.this.setCurrentTimeText("0:00");
                    }

                    if (Radio87357.this.audioService.isPlaying()) {
                        Radio87357.this.currentTimeView.postDelayed(Radio87357.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };


    /**
     * Builds the share text for an item. It takes the title, then whichever of artist, album and
     * year are present inside parentheses, then the uri when it is shareable, and wraps the result
     * in the listening_to string. For title "Morning", artist "Band", no album and year "1999",
     * the inner text is "Morning (Band, 1999)". Without a title only the uri is used, and a null
     * item yields listening_to around an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                text = title;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                // The uri follows after a single space, so the example becomes "Morning (Band,
                // 1999)" followed by the uri.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = this.getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Sets a track as ringtone (type 1), notification sound (2) or alarm sound (3). The pair is
     * stored as pending first, because the storage permission answer comes back asynchronously.
     * Without the permission it either explains and asks through a yes/no dialog or requests
     * directly, using the type as the request code. With the permission it starts the ringtone
     * service at once and clears the pending pair.
     */
    private void setAudioAs(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // Anything but PERMISSION_GRANTED needs the storage permission first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation after the user has denied the permission before.
            // A refusal in the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request the permission.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals the type given to setAudioAs, so
                                // this uses the same request code as the direct request below.
                                ActivityCompat.requestPermissions(Radio87357.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio87357.this.pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio87357.this.pendingPermissionType = -1;
                        Radio87357.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Any other type starts nothing, but the pending pair is still cleared.
            switch (type) {
                case 1:
                    this.startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
     * milliseconds as the allowed age of the saved copy. The answer arrives at
     * PlaylistManagerReceiver: PLAYLIST_LOADED adopts the loaded list, and PLAYLIST_NOT_LOADED
     * expands it afresh from the resource arrays.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent i = new Intent("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.action.LOAD", null, this, Radio87357_PlaylistManager.class);
        i.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87357_playlist.json");
        i.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(i);
    }

    /**
     * Shows fetched info for an item. The fetch is marked over at once, and the rest runs on the
     * handler, which removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
     * Artist, album and year are blanked, so the dialog shows only the title, the stream status
     * section and the item's description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio87357.this.removeDialog(3);
                    String shoutcastInfo;
                    // TrackInfo.empty() is compared by identity. Passing that shared instance,
                    // like passing null, means there is no stream data, and the status section
                    // stays empty.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A song title reported by the stream goes below the item title, after a
                        // blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The section then lists, one per line,
                        // the status, the current and unique listeners, the peak, the maximum and
                        // the bitrate.
                        String realStatus = Radio87357.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = realStatus + newline + Radio87357.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Radio87357.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Radio87357.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Radio87357.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    Radio87357.this.showingTrackInfo = true;
                    Radio87357.this.showDialog(2);
                    Radio87357.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /** The fetch is over: nothing is left to cancel, or to fetch again after recreation. */
    void hideTrackInfoProgress() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** New info is shown from its top, not where the last one was scrolled to. */
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * An info view kept from an earlier dialog is scrolled back to the top. onPrepareDialog scrolls
     * it only when there is a description, so without one the last item's position would stay.
     */
    void updateTrackInfoLayout() {
        if (this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, to this screen's playlist and to the REPEAT_MODE
     * preference. A toast shows only when a description is given, so the menu path changes the
     * mode silently while the repeat indicator announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            this.showToast(description);
        }
    }

    /**
     * Sets the playback order on this screen's playlist and on the service's one, which may be
     * different objects. It then stores the order under PLAYLIST_MODE, which getPlaylistMode reads
     * ahead of any playlist.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffle, String description) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = shuffle;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = shuffle;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            this.showToast(description);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant. The
     * cancel listener covers back or a touch outside, so every way out of the dialog is handled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause, looking the buttons up lazily. A service playing
     * another playlist counts as not playing here, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean reallyPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (reallyPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (reallyPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // True when the cache service has a file for the given cache path on disk.
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && (new File(this.audioCacheService.getFilePath(path))).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * From Android 6, writing system settings is granted on a system settings screen, not through
     * a runtime dialog. After confirmation this opens that screen for this package with request
     * code 50. onActivityResult then checks the setting again and retries setAudioAs with the
     * stored pair.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app222557"));
                        Radio87357.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio87357.this.pendingPermissionType = -1;
                Radio87357.this.pendingPermissionTrack = -1;
            }
        });
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds an object other than this screen's playlist, the current
                // track is carried over only if the service plays the same list; for an unrelated
                // list the method returns and leaves the service as it is. The service's index is
                // kept while it still points at the current item. Otherwise the item is looked up
                // in the new list, first as an item and then by uri.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list rejects, such as -1, leaves the new list's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state. The service then gets the new
                // list, which also happens when it had no playlist before.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A primary of -1 means the primary colour is taken from the toolbar theme; a theme that
     * resolves to 0 leaves the previous colour. The secondary colour starts equal to the primary
     * and is refined from the theme when there is one.
     */
    private void applyToolbarTheme(int primary) {
        if (primary == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = primary;
        }

        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), this.primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // paints it in the primary colour; the title and time text take the same colour.
        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        iv = (ImageView)this.findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * gives an item, that the item is not a live stream, and, for ringtones, that the device has a
     * phone radio. Each failed check shows its own long toast. Otherwise SetRingtoneService gets
     * the item, the playlist's folder and the ringtone type.
     */
    private void startSetRingtoneService(int selectedIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(selectedIndex)) {
                    audioItem = this.playlist.getItem(selectedIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        i.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks up the time view lazily; nothing is shown before the layout contains it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Starts the track at selectedIndex. It marks the track current, hands the playlist to the
     * service without autoplay, and sends the play action with the index. Nothing starts when the
     * adapter has no item at that index or the service is not connected, although the index is
     * still marked current. Clearing trackTitleView makes updateNowPlayingUi fetch the title from
     * the service again, because that method writes the title only while the view is unset.
     */
    private void playTrack(int selectedIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(selectedIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(selectedIndex);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", selectedIndex);
            // The service is started before it is bound, so it keeps playing after onStop unbinds
            // it.
            this.startService(i);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }

    }

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState still
     * has it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneName;
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the playlist again from the resource arrays through the manager service. A fresh
     * expander playlist is registered as the manager's current one. The EXPAND intent then names
     * the files, titles, descriptions and types arrays and asks the manager to save after
     * expanding. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void reloadPlaylist() {
        Intent i = new Intent("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio87357_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio87357/radio_playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio87357_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87357_track_files);
        i.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87357_track_titles);
        i.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87357_track_descriptions);
        i.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87357_track_types);
        i.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87357_playlist.json");
        i.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        this.startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first use, with this activity as its click and context menu
     * listener; later calls only swap the playlist into it. The saved scroll position is applied
     * either way. Any pending autoplay is then carried out if the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio87357));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // For example, with autoPlayTrack 2 and the service paused on this same playlist,
                // nothing starts, and autoPlayTrack still becomes -1, so the paused track and
                // position are kept.
                if (this.autoPlayTrack >= 0) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    samePlaylist = this.playlist.isSameAs(servicePlaylist);
                    // Autoplay starts only while the service is stopped, or when it is paused on
                    // another playlist. A pending track is consumed even when it does not start.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayFirst) {
                        return;
                    }

                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    samePlaylist = this.playlist.isSameAs(servicePlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                // Reached after either branch, so autoPlayFirst is dropped once a playlist and a
                // service were both present.
                this.autoPlayFirst = false;
            }
        }

    }

    /**
     * This file holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev137436.app222557.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without one, the order comes from this screen's playlist,
     * then from the service, and SEQUENTIAL is the last fallback.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder playlistMode = savedMode != null ? Playlist.PlaybackOrder.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaybackOrder();
            } else {
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Scrolls to the row index that saveListState stored under listIndex, or to row 0 when none
     * was stored. getPreferences uses a file private to this activity class.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row, together with the playlist's player state and current
     * index; -1, meaning no row is fully visible, becomes 0. Nothing is stored before the layout
     * manager exists.
     */
    private void saveListState() {
        int index = 0;
        if (this.layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True whenever the service holds the same playlist, whatever its state, so being paused or
     * stopped on this list counts too.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6 the write settings permission is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * When there is no telephony service, the device counts as having a phone radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
        // A device without telephony hardware reports PHONE_TYPE_NONE, and only that rules out
        // setting a ringtone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so this holds only for storage that
        // is present with read and write access.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also clears the deferred request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls only while the service holds this playlist. The time shows the
     * service position or 0:00, the progress loop starts if the service plays, and the play/pause
     * pair follows the service. The title is taken from the service only while trackTitleView is
     * unset.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            // Looked up here too, not only once stopped, so the bar follows the first track.
            if (this.seekBar == null) {
                this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
            }

            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                // From here the updater reposts itself every second for as long as the service
                // plays.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Brings the rows' cache states in line with the files on disk and with what plays. A pass
     * still running is cancelled, since it may have read the playback state before it changed.
     */
    private void startCacheSync() {
        if (this.audioCacheService != null) {
            if (this.cacheTask != null) {
                this.cacheTask.cancel(true);
            }

            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * The manager writes whichever playlist is registered as current, so this playlist is
     * registered first, and then the SAVE intent names the JSON file.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.action.SAVE", null, this, Radio87357_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87357_playlist.json");
        Radio87357_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(msgIntent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            this.playTrack(index);
            this.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio87357_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" theme name.
        return parentChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen opened by
        // requestWriteSettingsPermission. The result code is ignored and the setting itself is
        // checked again. If access was granted, the pending action is retried through setAudioAs,
        // which may still ask for storage access; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.setAudioAs(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF; the shuffle indicator toggles between SEQUENTIAL and SHUFFLE; the transport buttons
     * send actions to the service.
     */
    @Override
    public void onClick(View v) {
        Intent i;
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_repeat:
                    // Without a playlist the cycle starts from OFF, so the first tap selects
                    // ONE_TRACK.
                    Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.PlaybackOrder order = this.getPlaylistMode();
                    if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.next:
                    // While the service holds this playlist, next goes through the service.
                    // Otherwise only the local current index moves and the rows are redrawn, with
                    // nothing played.
                    if (this.isPlayingCurrentPlaylist()) {
                        i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingCurrentPlaylist()) {
                        i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                    break;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands this playlist to the service and starts it at the playlist's
                        // current index, or at 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int newTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        i.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", newTrackIndex);
                        i.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
                        this.startService(i);
                        this.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track index as their item id, set in onCreateTrackContextMenu. An id of
        // -1 is left to the superclass.
        int selectedIndex = item.getItemId();
        boolean handled = false;
        if (selectedIndex != -1) {
            handled = true;
            Intent i;
            // Groups 1 to 3 set the track as a sound and need write settings access first. Group 4
            // shares, 6 opens the info progress dialog, 11 downloads and then plays, 12 only
            // downloads, and 13 cancels a download. Groups 14 and 15 play, 16 and 17 pause or stop
            // the current track, 18 releases it, and 19 deletes the cached file. Other groups go
            // to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // With settings access, the storage check in setAudioAs comes next;
                        // without it, the user is first sent to the settings screen.
                        if (this.canWriteSettings()) {
                            this.setAudioAs(1, selectedIndex);
                        } else {
                            Radio87357.this.requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioAs(2, selectedIndex);
                        } else {
                            Radio87357.this.requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioAs(3, selectedIndex);
                        } else {
                            Radio87357.this.requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String text = this.getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, this.appStringRes);
                                    text = this.getString(R.string.listening_to, appName);
                                }

                                i = new Intent("android.intent.action.SEND");
                                i.setType("text/plain");
                                i.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                i = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            i = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            this.startActivity(i);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            // The item is stored first, because preparing dialog 3 reads it to
                            // start the fetch.
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(selectedIndex);
                        // Only downloadable items that are not live streams are fetched. The play
                        // intent travels with the download as a PendingIntent, for the cache
                        // service to start playback with.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents that differ only in their extras count as the same. A
                            // fresh request code for each download therefore keeps each track
                            // index and title apart, where flags 0 would otherwise reuse an
                            // existing match.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("com.mivorio.dev137436.app222557.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", selectedIndex);
                            startIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            startIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_MANAGER_PREFIX", Radio87357_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev137436.app222557.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio87357_PlaylistManager.createLoadIntent(this, "Radio87357_playlist.json");
                            // The playlist load request travels inside the play intent as a
                            // PendingIntent of its own, under PLAYLIST_LOAD_INTENT, with its own
                            // request code.
                            PendingIntent loadReceiverIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            startIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_LOAD_INTENT", loadReceiverIntent);
                            PendingIntent receiverIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (receiverIntent != null) {
                                // A bound cache service is called directly. Otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the same
                                // autoplay intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, receiverIntent);
                                } else {
                                    i = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY_INTENT", receiverIntent);
                                    this.startService(i);
                                }

                                this.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                i = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", false);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(selectedIndex);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when the selected row is the service's current track on
                    // this playlist; stop below follows the same rule.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean listUpdated = false;
                        // For the current track, the service releases the player before the cache
                        // size is reset to 0. For other tracks only the size is reset, and only
                        // while the cache service is bound. The rows are redrawn when something
                        // changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.releaseCurrentTrack();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(selectedIndex), 0);
                            }

                            listUpdated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(selectedIndex), 0);
                            listUpdated = true;
                        }

                        if (listUpdated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Without a bound cache service, the deletion is sent as a DELETE
                                // intent that starts the service.
                                i = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", audioItem.uri);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, the list
     * exists before any playlist reaches the adapter, and the saved state is read before the load
     * decision, which depends on whether the info dialog was open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio87357_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id that the inflated layout gives its root instead of
            // overriding it.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its content do not change its own size, so
        // redrawing rows does not lay out the parent again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appStringRes == -1) {
            this.appStringRes = AppInfo.getAppNameResId(this);
        }

        boolean showingDetail = false;
        // Restores the info dialog text, any fetch in progress, the title, the refresh flags and
        // whether the playlist is expandable. A non-null saved item means a fetch was running.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingDetail = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is not loading yet, an expandable playlist is loaded from its saved
        // copy, and a plain one is built from the resource arrays at once and shown. A load
        // already running, as after rotation, is not started again; its broadcast will deliver the
        // list.
        if (!Radio87357_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87357_track_types, R.array.Radio87357_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While the track info dialog was open, or its data was still being fetched, the
                // load runs with a max age of 0.
                long maxAge = !this.showingTrackInfo && !showingDetail ? DateUtils.DAY_IN_MILLIS : 0L;
                // With the dialog closed and no fetch pending, the max age is
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                this.startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio87357/radio_playlist_2";
                builder = builder.fromResources(this, R.array.Radio87357_track_files, R.array.Radio87357_track_titles, R.array.Radio87357_track_descriptions, R.array.Radio87357_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // A restored instance keeps its saved flags; only a fresh start works them out from
            // the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87357_track_types, R.array.Radio87357_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio87357_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // "window" is the WINDOW_SERVICE name.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the info dialog built around trackInfoView and closed by OK or cancel,
     * and 3 is an indeterminate progress dialog shown while info is fetched. The framework creates
     * each once and calls onPrepareDialog before every show; removeDialog discards one so it is
     * built anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear the flag, so onPrepareDialog stops filling
                        // the dialog, and a later recreation loads the playlist with the normal
                        // max age.
                        Radio87357.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio87357.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling clears the item as well, so a later save does not record a
                        // fetch that no longer runs.
                        if (Radio87357.this.trackInfoTask != null) {
                            Radio87357.this.trackInfoTask.cancel(true);
                            Radio87357.this.trackInfoTask = null;
                            Radio87357.this.trackInfoItem = null;
                            Radio87357.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share stays on the toolbar only when shareMenuEnabled is set, and is removed otherwise.
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // Keeps share on the toolbar.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and a deferred refresh
        // animation starts as soon as the item is found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped before the superclass runs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items take effect only with a playlist and then set handled. Shuffle items always
        // apply but leave handled false, so the superclass also receives them.
        boolean handled = false;
        Playlist.RepeatMode repeat = null;
        Playlist.PlaybackOrder shuffle = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list scrolls to the current track; only without one is there nothing to show.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding again, so the list can come back
                // at the same row.
                this.saveListState();
                this.reloadPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                }
                break;
            case R.id.share:
                String currentText = "";
                Intent i;
                // The share text prefers what the service is playing, unless its text is the
                // no_track string, followed by the uri when that is shareable. Without a current
                // service track it falls back to the playlist's current item, and finally to
                // listening_to with the app name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        currentText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (currentText.length() > 0) {
                            currentText = currentText + " ";
                        }

                        currentText = currentText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if (currentText.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appStringRes);
                    currentText = this.getString(R.string.listening_to, appName);
                }

                i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", currentText);
                this.startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.PlaybackOrder.SHUFFLE;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
        }

        if (repeat != null) {
            this.setRepeatMode(repeat, null);
            handled = true;
        } else if (shuffle != null) {
            this.setShuffleMode(shuffle, null);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on each pause keeps the list position and player state current for
        // restoreScrollPosition.
        this.saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while it is meant to show and its view exists. Each
                // section is hidden with GONE when its text is empty.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }

                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = this.getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }

                    tv.setText(title);
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                View textView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        tv = (TextView)textView;
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        tv = (TextView)textView;
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        tv = (TextView)textView;
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        tv = (TextView)textView;
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        tv = (TextView)textView;
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio87357.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 starts the fetch for trackInfoItem. A live stream whose uri
                // equals lastBadHtml shows empty info right away, and other live streams get a
                // RemoteMetadataTask on the uri. Other items are read through an AssetMetadataTask
                // when they are assets, otherwise through a StreamMetadataTask on the uri. Without
                // an item, a failure report is posted.
                if (this.trackInfoItem != null) {
                    final AudioItem item = this.trackInfoItem;
                    MetadataTask task;
                    if (item.type.isLiveStream()) {
                        if (!this.isNewHtml(item.uri)) {
                            this.showTrackInfo(item, TrackInfo.empty());
                        } else {
                            this.trackInfoItem = item;
                            task = new RemoteMetadataTask(new Radio87357_StatusPageListener(this, item));
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        this.trackInfoItem = item;
                        TrackCallback listener = new Radio87357_TagCallback(this, item);
                        if (item.isAsset()) {
                            task = new AssetMetadataTask(listener);
                            this.trackInfoTask = task;

                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder: folder "radio"
                                // and uri "a.mp3" open "radio/a.mp3". A null or empty folder
                                // leaves the uri as it is.
                                String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor assetFd = this.getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is marked over and a
                                // fallback is posted on the handler.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Radio87357_ItemInfoFallback(this, item));
                                }
                            }
                        } else {
                            task = new StreamMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Radio87357_TrackInfoFailure(this));
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending action type, so codes 1 to 3 map to the three ringtone
        // types, and a grant starts the service for the pending track. The pending pair is cleared
        // in every case, so a denial ends the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists can change after the activity was stopped. An expanded list is
        // expanded again, and a saved one is reloaded if older than one day.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio87357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause clears it again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured from the live view only while the dialog shows.
        // Otherwise the key is not written, and onCreate's default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Binds the playback service with the START action unless a bind is held or pending, binds
        // the cache service each time, and registers each receiver whose field is null. The
        // receivers use LocalBroadcastManager, so they hear only broadcasts sent within this app's
        // process. The controls are then refreshed from any service already connected.
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        Intent msgIntent;
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            msgIntent = new Intent("com.mivorio.dev137436.app222557.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this screen gives the service wherever it hands over a
            // playlist.
            msgIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
            this.bindService(msgIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service keeps the rows' cache states; onStop unbinds it again.
        this.bindService(new Intent("com.mivorio.dev137436.app222557.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app222557.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app222557.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app222557.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app222557.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app222557.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Ringtone results arrive as RINGTONE_SET or ERROR.
            filter = new IntentFilter("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app222557.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            // The cache receiver hears every kind of cache change, including LOADED, which starts
            // a sync.
            filter = new IntentFilter("com.mivorio.dev137436.app222557.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back on stop, unless a save is already running.
        if (this.playlistExpandable && !Radio87357_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // The cache connection is unbound without checking cacheBound, matching the unconditional
        // bind in onStart.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title view and the seek bar are dropped so they are looked up again after a restart;
        // the title is then fetched fresh from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        // -1 means there is no swatch colour, and the controls keep their background.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarTheme(primary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev137436.app222557.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Handles the playlist manager's answers. playlistChanged is worked out before the playlist
     * field changes: it is true when there is no service, or when the service holds a list that is
     * not the same as the current one. For example, a service with no playlist gives false, since
     * the null check fails first, so the service receives the new list directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.PlaybackOrder shuffle;
            if ("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistChanged = Radio87357.this.audioService == null || Radio87357.this.audioService.getPlaylist() != null && !Radio87357.this.audioService.getPlaylist().isSameAs(Radio87357.this.playlist);
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                shuffle = Radio87357.this.getPlaylistMode();
                Playlist restoredPlaylist = Radio87357_PlaylistManager.getCurrentPlaylist();
                // A loaded list gets repeat OFF and the stored shuffle order, is synced into the
                // service, shown and saved again. The time starts blinking if the service is
                // paused on it.
                if (restoredPlaylist != null) {
                    Radio87357.this.playlist = restoredPlaylist;
                    Radio87357.this.playlist.repeatMode = repeat;
                    Radio87357.this.playlist.playbackOrder = shuffle;
                    Radio87357.this.syncServicePlaylist(Radio87357.this.playlist);
                    Radio87357.this.refreshPlaylistAdapter();
                    Radio87357.this.savePlaylist();
                    if (!playlistChanged) {
                        Radio87357.this.audioService.setPlaylist(Radio87357.this.playlist);
                        Radio87357.this.audioService.playerType = 3;
                    }

                    Radio87357.this.updateNowPlayingUi();
                    if (Radio87357.this.audioService != null && Radio87357.this.isPlayingCurrentPlaylist() && Radio87357.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio87357.this.blinker != null) {
                        Radio87357.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved copy, the list is expanded from the resource arrays.
                Radio87357.this.reloadPlaylist();
            } else {
                boolean playlistChanged;
                Playlist.RepeatMode repeat;
                Playlist expandedPlaylist;
                if ("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    playlistChanged = Radio87357.this.audioService == null || Radio87357.this.audioService.getPlaylist() != null && !Radio87357.this.audioService.getPlaylist().isSameAs(Radio87357.this.playlist);
                    repeat = Playlist.RepeatMode.OFF;
                    shuffle = Radio87357.this.getPlaylistMode();
                    expandedPlaylist = Radio87357_PlaylistManager.getCurrentPlaylist();
                    if (expandedPlaylist != null) {
                        Radio87357.this.playlist = expandedPlaylist;
                        Radio87357.this.playlist.repeatMode = repeat;
                        Radio87357.this.playlist.playbackOrder = shuffle;
                        Radio87357.this.syncServicePlaylist(Radio87357.this.playlist);
                        Radio87357.this.refreshPlaylistAdapter();
                        if (!playlistChanged) {
                            Radio87357.this.audioService.setPlaylist(Radio87357.this.playlist);
                            Radio87357.this.audioService.playerType = 3;
                        }
                    }

                    // The refresh animation stops even when no expanded playlist was available.
                    Radio87357.this.stopRefreshAnimation();
                } else if ("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    ;
                } else if ("com.mivorio.dev137436.app222557.Radio87357.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String name = intent.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS");
                    if (name != null) {
                        // Only ERROR_EXPANDING needs handling, since expansion is the operation
                        // that runs the animation.
                        PlaylistStatus status = PlaylistStatus.valueOf(name);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Radio87357.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file is read in the background after the service binds, so its entries
            // can be checked against the disk and playback only once it has loaded.
            if ("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Radio87357.this.startCacheSync();
            }

            // Rows show each track's cache state, so any change to the cache redraws them.
            RecyclerView.Adapter adapter = Radio87357.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Acts only while the service holds this playlist, so broadcasts about another
            // playlist leave this screen alone.
            if (Radio87357.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev137436.app222557.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Paused hides pause and starts the time blinking. Playing and Preparing
                        // stop the blink and show the time, and Preparing and Stopped reset the
                        // position to 0:00.
                        case Paused:
                            Radio87357.this.updatePlayPauseButtons(false);
                            if (Radio87357.this.blinker != null) {
                                Radio87357.this.blinker.start();
                            }
                            break;
                        case Playing:
                            Radio87357.this.updateNowPlayingUi();
                            Radio87357.this.updatePlayPauseButtons(true);
                            if (Radio87357.this.blinker != null && Radio87357.this.currentTimeView != null) {
                                Radio87357.this.blinker.stop();
                                Radio87357.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (Radio87357.this.audioService != null) {
                                Radio87357.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            Radio87357.this.updatePlayPauseButtons(true);
                            if (Radio87357.this.blinker != null && Radio87357.this.currentTimeView != null) {
                                Radio87357.this.blinker.stop();
                                Radio87357.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio87357.this.seekBar != null) {
                                Radio87357.this.seekBar.setProgress(0);
                            }

                            Radio87357.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Radio87357.this.seekBar == null) {
                                Radio87357.this.seekBar = (SeekBar)Radio87357.this.findViewById(R.id.seekbar);
                            }

                            if (Radio87357.this.seekBar != null) {
                                Radio87357.this.seekBar.setProgress(0);
                            }

                            Radio87357.this.setCurrentTimeText("0:00");
                            Radio87357.this.updatePlayPauseButtons(false);
                            if (Radio87357.this.blinker != null && Radio87357.this.currentTimeView != null) {
                                Radio87357.this.blinker.stop();
                                Radio87357.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopped clears the title unless it shows the no_track text.
                            if (Radio87357.this.statusText != null && !Radio87357.this.statusText.equals(Radio87357.this.getString(R.string.no_track))) {
                                Radio87357.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows show per-track state, so the whole list is redrawn after any state
                    // change, and the cache states follow what plays.
                    RecyclerView.Adapter adapter = Radio87357.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    Radio87357.this.startCacheSync();
                } else if ("com.mivorio.dev137436.app222557.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (Radio87357.this.seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev137436.app222557.extra.SEEK_POSITION", 0);
                        Radio87357.this.seekBar.setProgress(position);
                        Radio87357.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev137436.app222557.extra.SEEK_POSITION", 0);
                        Radio87357.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev137436.app222557.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // A non-empty text that arrives while the service is stopped becomes an
                        // empty title, unless no_track is showing. A missing or empty text shows
                        // no_track.
                        if (Radio87357.this.audioService != null && Radio87357.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio87357.this.statusText != null && !Radio87357.this.statusText.equals(Radio87357.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio87357.this.getString(R.string.no_track);
                    }

                    Radio87357.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev137436.app222557.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev137436.app222557.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio87357.this.setTrackTitle(errorMessage);
                        }
                    }
                }

            }
        }
    }

    /**
     * Reconciles every row's cache entry with the files on disk and with playback, off the main
     * thread, reading the activity's fields directly. It returns whether it changed anything and
     * stops between items once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87357 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean refreshUI = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // keepCached decides whether a downloaded file may count as cached at all;
                // autoDownload lets queued items start downloading.
                boolean keepCached = CachePrefs.isCachingAllowed();
                boolean autoDownload = CachePrefs.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playlistSame = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no row matches it.
                    AudioItem currentItem = playlistSame ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    refreshUI = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A row flagged as downloaded loses the flag when caching is off
                                // or its file is gone. A row in state DOWNLOADED without the flag
                                // gets the flag if its file is there, or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        refreshUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    refreshUI = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistSame || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    refreshUI = true;
                                }
                            }

                            // The current track's row takes the service's state: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused.
                            if (playlistSame && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    refreshUI = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left as
                    // they are.
                    int count = this.activity.playlist.size();
                    refreshUI = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshUI = true;
                            }
                        }
                    }
                }
            }

            return refreshUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
