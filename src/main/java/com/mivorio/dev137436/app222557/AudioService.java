/*
 * Owns one MediaPlayer for the current track of a Playlist held by reference. Start intents drive
 * it, the binder exposes getters and setters, and every state change goes through setState.
 * setState updates the playlist's playerState, broadcasts the change and moves the notification in
 * or out of the foreground. A PLAY for a playlist the service doesn't hold starts a wait, kept in
 * the autoPlay fields plus a receiver for the manager's failure broadcasts. The wait ends in
 * setPlaylist when that playlist arrives, in fail, or whenever playback is released. Completion
 * asks the playlist to advance and then plays whatever it reports as current.
 */
package com.mivorio.dev137436.app222557;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over. The screens bind to it to read its state
 * and start it with the PLAY intent and the actions its getters give; it answers with local
 * broadcasts. Everything here runs on the main thread, except the two static hooks that the
 * playlist managers call from their worker threads.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dev137436.app222557.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /** Seeks the current track to the SEEK_POSITION extra, in ms; the screens only hear the result. */
    private static final String ACTION_SEEK = PREFIX + "audio.action.SEEK";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_manager_notification_channel";

    /**
     * The service that is running, for the playlist managers' hooks. Only the main thread reads or
     * writes it; the hooks post to the main thread before they touch it.
     */
    private static AudioService runningService;
    /**
     * Bound to the main looper so the static hooks run their work on the thread that owns the
     * service's state.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Set by the screens (always 3, radio) and sent back with every state change. */
    public int playerType;

    /**
     * volatile because onPlaylistExpanded reads it on a manager's worker thread.
     */
    private volatile Playlist playlist;
    /**
     * Non-null only while a track prepares, plays or pauses, which is what hasCurrentTrack and
     * isStreaming test.
     */
    private AudioItem currentItem;
    /**
     * A new instance for every track, from playCurrentTrack until releasePlayer sets it to null;
     * getPosition, pause and seek all check it.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /**
     * A PLAY of a playlist the service does not hold (its screen is gone) waits here until the
     * manager has loaded that playlist. A screen's own request clears it through setAutoPlay(false).
     */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    /**
     * -1 lets playTrack start from the playlist's order; stopWaiting leaves it as it is.
     */
    private int autoPlayTrackIndex = -1;
    private String autoPlayTitle;
    /** Hears the manager report that the awaited playlist could not be loaded. */
    private BroadcastReceiver managerReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so hooks posted from worker threads find the service from its first moment.
        runningService = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: the notification tells what plays, it must not make a sound itself.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The previous type is kept when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // releaseCurrentTrack broadcasts Stopped and drops the notification before stopSelf,
            // so the screens still hear the stop.
            releaseCurrentTrack();
            stopSelf();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // Without a playlist, NEXT and PREVIOUS do nothing. With one, the playlist moves its
            // own index, and playCurrentTrack plays what is current then, stopping when none is.
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                playCurrentTrack();
            }
        } else if (ACTION_SEEK.equals(action)) {
            // Only a prepared player seeks; while preparing or stopped the request is dropped. The
            // result comes back as POSITION_CHANGED from onSeekComplete.
            if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
                player.seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
            }
        }
        // A started service that the system kills has nothing to resume: the screens start it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopWaiting also unregisters the manager receiver, which would otherwise outlive the
        // service.
        stopWaiting();
        releasePlayer();
        stopForeground(true);
        // Cleared only while it still points at this instance, so a newer service's entry is kept.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist: if the
     * service waits for that playlist, it now plays the track it was asked for.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // Checked when the runnable runs on the main thread: if the service has stopped
                // waiting or is gone by then, the loaded playlist is ignored.
                if (service != null && playlist != null && service.isWaitingFor(playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread once it has rebuilt a playlist from its
     * screen's arrays; it passes the playlist as it was before. The copy the service holds of that
     * playlist has old rows now. While nothing plays from it, the service lets it go, so a screen
     * that binds later hands over its new rows instead of taking the service's old ones. Only the
     * copy held now is let go: a screen's EXPANDED broadcast may hand over the new rows first.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        // Read now, so the runnable can tell whether the service still holds that same copy when
        // it runs.
        final AudioService service = runningService;
        final Playlist held = (service != null) ? service.playlist : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If playback started in between, isStopped fails and the copy stays. isSameAs
                // compares the old instance with the one held.
                if (service != null && service == runningService && service.isStopped() && held == service.playlist
                        && playlist != null && playlist.isSameAs(held)) {
                    service.playlist = null;
                }
            }
        });
    }

    public PlaybackState getState() {
        return state;
    }

    /** Clearing it drops a PLAY that still waits for its playlist: the screen's own request wins. */
    public void setAutoPlay(boolean autoPlay) {
        // Only a change from waiting to not waiting acts: the pending wait is dropped, and its
        // Preparing state becomes Stopped unless a track is already current.
        if (!autoPlay && this.autoPlay) {
            stopWaiting();
            if (currentItem == null) {
                setState(PlaybackState.Stopped);
            }
        }
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The screens hand over their own instance, so the current index they show is the one the
     * service moves. When the service waits for this playlist, the asked track plays now.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist's own playerState is aligned at once, so rows bound from it show the
            // service's state.
            playlist.playerState = state;
            if (isWaitingFor(playlist)) {
                // The index is read before stopWaiting ends the wait, and playTrack then plays it;
                // -1 starts at the playlist's first track by its order.
                int index = autoPlayTrackIndex;
                stopWaiting();
                playTrack(index);
            }
        }
    }

    /** The track being prepared, played or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Tracks other than the app's own assets come over the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The track's title (its uri when untitled), or the no_track text when nothing plays. */
    public String getNowPlayingText() {
        String text = null;
        if (currentItem != null) {
            // An empty title falls back to the uri. While a playlist is awaited, autoPlayTitle
            // stands in, and with neither the no_track string is used.
            text = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        } else if (autoPlay) {
            text = autoPlayTitle;
        }
        return text != null && text.length() > 0 ? text : getString(R.string.no_track);
    }

    /** In ms; -1 while there is no prepared track to tell it. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // Preparing and Stopped both give -1, as only a prepared player is asked.
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // With no playlist the order reads as SEQUENTIAL.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** The playlist applies it when its track ends (Playlist.advance). */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Stops and lets go of the player at once, so the track's cached file can be deleted right
     * after the call returns.
     */
    public void releaseCurrentTrack() {
        stopWaiting();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    /**
     * PLAY: the track at TRACK_INDEX of the service's playlist. With PLAYLIST_ID of a playlist the
     * service does not hold (the screen that asked is gone), the playlist is loaded first through
     * PLAYLIST_LOAD_INTENT and TITLE is shown meanwhile.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // No PLAYLIST_ID, or the id of the playlist already held, plays from it directly; only
        // another playlist's id starts a wait.
        if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
            playTrack(index);
            return;
        }

        // The old track goes without a Stopped broadcast of its own; the Preparing broadcast below
        // replaces it.
        releasePlayer();
        currentItem = null;
        autoPlay = true;
        autoPlayPlaylistId = playlistId;
        autoPlayTrackIndex = index;
        autoPlayTitle = intent.getStringExtra(EXTRA_TITLE);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // The receiver is registered once per wait: a second PLAY while waiting keeps the first
        // receiver.
        if (managerPrefix != null && managerReceiver == null) {
            // Either action arriving while still waiting ends in fail, which reports the error and
            // stops.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    if (autoPlay) {
                        fail();
                    }
                }
            };
            localBroadcastManager.registerReceiver(managerReceiver, filter);
        }
        // Preparing puts the service in the foreground. While no playlist is held, the
        // notification's tap opens the awaited screen, as buildNotification then uses
        // autoPlayPlaylistId.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            // With no load intent nothing is sent, and the service stays in Preparing until a
            // matching onPlaylistLoaded, a failure broadcast or a stop.
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            fail();
        }
    }

    private boolean isWaitingFor(Playlist list) {
        // Matched by id only; the list's rows aren't checked.
        return autoPlay && autoPlayPlaylistId != null && autoPlayPlaylistId.equals(list.id);
    }

    private void stopWaiting() {
        // Every path that plays, stops or fails calls this, so a wait never outlives a new track
        // or a stop.
        autoPlay = false;
        autoPlayPlaylistId = null;
        autoPlayTitle = null;
        if (managerReceiver != null) {
            localBroadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * The same track again resumes it when paused and leaves it alone while it plays or prepares.
     * An index of -1 (the playlist has no current track yet) starts where the playlist's order
     * starts.
     */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // A duplicate row with the same type, uri and title counts as the same track: only the
        // current index moves, and playback isn't restarted.
        if (item != null && item.isSameAs(currentItem) && player != null) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // With -1 the index is cleared first, so advance picks the first track by the playlist's
        // order.
        if (index < 0) {
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.setCurrentIndex(index);
        }
        playCurrentTrack();
    }

    /** Plays the playlist's current track from its start; none left (end of the list) stops. */
    private void playCurrentTrack() {
        // Any pending wait ends here, so a track started by hand wins over an awaited playlist.
        stopWaiting();
        releasePlayer();
        // The service keeps no index of its own; the playlist's current item decides what plays.
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            broadcastNowPlayingText();
            return;
        }
        // TRACK_CHANGED goes out before preparation starts, so screens hear of the new track even
        // if it then fails.
        localBroadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // pause ignores a PAUSE that arrives during Preparing, so the track still starts
                // here once prepared.
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The playlist decides by its repeat mode: the same track, the next, or none.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.COMPLETED);
                }
                // With no playlist left, currentItem becomes null and playback stops.
                playCurrentTrack();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                fail();
                // Handled: no completion follows, which would move on to the next track.
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                localBroadcastManager.sendBroadcast(intent);
            }
        });
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset uris are relative to the playlist's folder, as the screens open them.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                // openFd gives the asset's place inside the package file as an offset and length,
                // which setDataSource takes as they are.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource takes its own hold on the file descriptor, so this descriptor can
                // be closed before preparing.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Set before prepareAsync, which onPrepared can only follow; if either call throws,
            // fail replaces it with Stopped.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The track can't be played: the screens show the message, and playback stops. */
    private void fail() {
        // The message is built before currentItem is cleared, because getNowPlayingText reads it;
        // afterwards it would give the waiting title or no_track.
        String message = getString(R.string.audio_service_error_playing, getNowPlayingText());
        stopWaiting();
        releasePlayer();
        currentItem = null;
        // Stopped goes first: the screens clear the title on it, then show the error there.
        setState(PlaybackState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Only a playing track pauses; in any other state the request does nothing.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // A null player is how getPosition, pause, seek and playTrack tell that no track is
            // loaded.
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the new state and keeps the notification with it: in the foreground while a track
     * prepares or plays, left in place but dismissable while paused, gone when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The instance is shared with the screen, whose adapter reads this state on the next
            // bind.
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Stopped) {
            // stopForeground(true) removes a foreground notification, and cancel also removes the
            // one posted with notify while paused.
            stopForeground(true);
            notificationManager.cancel(R.id.audio_playback_notification);
        } else if (newState == PlaybackState.Paused) {
            // The notification stays up and is reposted with notify, so its pause icon and
            // dismissable flag apply.
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(R.id.audio_playback_notification, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        localBroadcastManager.sendBroadcast(intent);
    }

    /** The screens' receivers filter on CATEGORY_DEFAULT. */
    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Tapping it opens the screen whose playlist plays: the playlist's id is that screen's class. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);
        String screen = playlist != null ? playlist.id : autoPlayPlaylistId;
        if (screen != null) {
            // The id is used as an activity class name in this package, and the extra marks the
            // start as coming from the notification.
            Intent intent = new Intent().setClassName(this, screen).putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 12 and later require a PendingIntent to declare whether it is mutable,
                // and this flag only exists from API 23.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.nextId(), intent, flags));
        }
        return builder.build();
    }
}
