/*
 * Drives AudioService under Robolectric by handing start-command intents straight to
 * onStartCommand and then idling the main looper, so all posted work has run before each
 * assertion. ShadowMediaPlayer is seeded with media for every URL, and broadcasts of the listed
 * actions are gathered in arrival order. The helpers last() and states() read that list back. Each
 * test sets a playlist made by a PlaylistExpander and a player type before it sends PLAY. It then
 * checks the service's getters, the shared Playlist's index and state, and the sequence of
 * broadcasts.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of every action, extra and broadcast name; the helpers build full names by
     * appending to it, for example P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev137436.app222557.";
    /**
     * Used both as the playlist's id and as the class the playing notification must open.
     */
    private static final String SCREEN = P + "Radio87357";
    /**
     * Rows take the titles One, Two and Three in this order, so index 1 is the track titled Two.
     */
    private static final String[] URLS = {
            "http://127.0.0.1:8000/one.mp3", "http://127.0.0.1:8000/two.mp3", "http://127.0.0.1:8000/three.mp3"};

    /**
     * Filled by the recorder in the order the service sends; last() scans it from the end and
     * states() from the start.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The ten-second length is why idling eleven seconds in the repeat test carries a track
        // past its end exactly once.
        for (String url : URLS) {
            // Ten seconds long, prepared at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Recording starts before the service is built, so broadcasts sent during creation also
        // land in the list.
        AudioCacheServiceTest.record(broadcasts, P + "broadcast.", "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR");
        // Only onCreate runs here; every command afterwards reaches the service through send().
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = playlist(URLS);
    }

    /**
     * Titles always come from the fixed three-entry array, so a single URL is titled One whatever
     * it is.
     */
    private static Playlist playlist(String... urls) {
        String[] titles = {"One", "Two", "Three"};
        String[] types = new String[urls.length];
        // The type of every row is decided by the first URL alone: URL when it starts with http,
        // ASSET otherwise.
        java.util.Arrays.fill(types, urls[0].startsWith("http") ? "URL" : "ASSET");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "radio");
        expander.path = "Radio87359/radio_playlist_4";
        return expander.expand(urls, titles, titles, types).build();
    }

    /**
     * An Integer value becomes an int extra and anything else a String extra; with a null extra
     * name nothing is added, as for PAUSE and STOP.
     */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (extra != null) {
            intent.putExtra(extra, (String) value);
        }
        // Always passes start id 1; the idle afterwards lets the preparation and broadcasts that
        // the command posted run before the caller checks them.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the playlist and player type 3 before every PLAY, which is why each recorded state ends
     * in "/3".
     */
    private void play(int index) {
        service.setPlaylist(playlist);
        service.playerType = 3;
        send(service.getPlayAction(), P + "extra.TRACK_INDEX", index);
    }

    /** The extra of the last broadcast of this action. */
    private String last(String action, String extra) {
        // If the newest matching broadcast lacks the extra, String.valueOf turns the null into the
        // text "null"; a real null comes back only when no broadcast of that action was sent.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + action)) {
                return String.valueOf(broadcasts.get(i).getExtras().get(P + "extra." + extra));
            }
        }
        return null;
    }

    /**
     * Each entry reads "STATE/PLAYER_TYPE", for example "Playing/3"; a missing player type shows
     * as 0.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE") + "/" + intent.getIntExtra(P + "extra.PLAYER_TYPE", 0));
            }
        }
        return states;
    }

    @Test
    public void playsPausesResumesAndStopsTheAskedTrack() {
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // With zero preparation delay, one PLAY gives exactly two state broadcasts, Preparing and
        // then Playing.
        assertEquals("[Preparing/3, Playing/3]", states().toString());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // Exactly one TRACK_CHANGED; the later check expects the same count, proving that the
        // resume below announces no new track.
        assertEquals(1, broadcasts.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());

        // While playing, the foreground notification shows the track and opens its screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Two", shadowOf(notification).getContentText().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, opened.getComponent().getClassName());

        // Advancing the clock three seconds moves playback forward, so the pause reads 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        send(service.getPauseAction(), null, null);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        assertEquals(3000, pausedAt);
        // The same track again resumes where it paused rather than starting over.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getPosition());
        assertEquals(1, broadcasts.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());

        send(service.getStopAction(), null, null);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // -1 marks that no track is held once playback has stopped.
        assertEquals(-1, service.getPosition());
        assertEquals("[Preparing/3, Playing/3, Paused/3, Playing/3, Stopped/3]", states().toString());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(service.getNowPlayingText(), last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Index 2 is the last row, so the next step has to wrap to index 0.
        play(2);
        // A manual step wraps around; previous steps back the same way.
        send(service.getNextAction(), null, null);
        assertEquals("One", service.getCurrentItem().title);
        send(service.getPreviousAction(), null, null);
        assertEquals("Three", service.getCurrentItem().title);

        // An ended track is played again under ONE_TRACK, and the last one ends the list under OFF.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Eleven seconds is longer than the ten-second track, so it ends once and ONE_TRACK starts
        // it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());
        // Ending the list under OFF also clears the shared playlist's index to -1.
        assertEquals(-1, playlist.getCurrentIndex());

        // Shuffle: with no current track, PLAY of index -1 starts the shuffled order; each next
        // track is another one until all three have played.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        play(-1);
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            heard.add(service.getCurrentItem().title);
            send(service.getNextAction(), null, null);
        }
        // Sorting removes the random order, so the check only proves that three distinct titles
        // were heard; the natural order puts Three before Two.
        heard.sort(null);
        assertEquals("[One, Three, Two]", heard.toString());
    }

    @Test
    public void seeksAndBroadcastsThePosition() {
        play(0);
        // SEEK carries its target as an int extra; the POSITION_CHANGED broadcast echoes it under
        // the same extra, which last() returns as the text "4000".
        send(P + "audio.action.SEEK", P + "extra.SEEK_POSITION", 4000);
        assertEquals(4000, service.getPosition());
        assertEquals("4000", last("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void playsAnAssetTrackFromThePlaylistFolder() {
        // The asset is opened as a file descriptor, which a device would know the length of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // This name does not start with http, so its row is typed ASSET and titled One.
        playlist = playlist("station-id.mp3");
        play(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aTrackWhoseUrlFailsEndsInError() {
        String bad = "http://127.0.0.1:8000/missing.mp3";
        // Preparing this data source throws an IOException instead of succeeding.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("404"));
        playlist = playlist(bad);
        play(0);
        // The error text is formatted with the failed row's title, One.
        assertEquals(service.getString(R.string.audio_service_error_playing, "One"), last("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertTrue(states().get(states().size() - 1).startsWith("Stopped"));
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItFirst() {
        Application app = RuntimeEnvironment.getApplication();
        // The LOAD command for the playlist manager; it reaches the service only inside the
        // PendingIntent below.
        Intent load = new Intent(P + "Radio87357.PlaylistManager.action.LOAD");
        load.setClassName(app, P + "Radio87357_PlaylistManager");
        // This PLAY carries no playlist, only the id, manager prefix, title and the intent that
        // loads it, because setPlaylist is never called here.
        Intent intent = new Intent(P + "audio.action.PLAY", null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYER_TYPE", 3)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Radio87357.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Three")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
        // The service fires the pending intent, and that starts the manager's LOAD.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // While it waits, the service shows the title from the TITLE extra and reports Preparing.
        assertEquals("Three", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());

        // The manager hands the loaded playlist over from its worker thread.
        AudioService.onPlaylistLoaded(playlist);
        ShadowLooper.idleMainLooper();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        // When the manager can't load it, the waiting PLAY ends in ERROR.
        service.onStartCommand(intent.putExtra(P + "extra.PLAYLIST_ID", P + "Radio87358"), 0, 2);
        // The failure broadcast is built from the manager prefix that was sent in the PLAY extras.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + "Radio87357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
        assertEquals(service.getString(R.string.audio_service_error_playing, "Three"), last("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // Rebuilt rows replace the copy a stopped service holds, but not rows handed over after them.
        AudioService.onPlaylistExpanded(playlist(URLS));
        Playlist handed = playlist(URLS);
        service.setPlaylist(handed);
        ShadowLooper.idleMainLooper();
        // The expansion sent before setPlaylist has not replaced the handed playlist, even after
        // the idle.
        assertSame(handed, service.getPlaylist());
        AudioService.onPlaylistExpanded(playlist(URLS));
        ShadowLooper.idleMainLooper();
        // A further expansion while the service is stopped leaves it holding no playlist.
        assertNull(service.getPlaylist());
    }
}
