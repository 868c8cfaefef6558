/*
 * Checks the Radio87358 screen, including playback controls, option and context menus, track-info
 * dialogs, cache-state rows, and restoring after recreate or reopening. Unlike a setUp that opens
 * the screen, each test calls open() itself, so it can first set preferences, the cache map or the
 * station's state. settle hands the screen's intents to the services after each action, and
 * ShadowLooper moves the clock for playback time and the blink. progressShown and infoText tell a
 * showing progress dialog, a showing info dialog and hidden fields apart. tearDown resets the
 * station flag and the registered cache map, because both outlive a test.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.app222557.stubs.Device;
import com.mivorio.dev137436.app222557.stubs.ManagedDialogs;
import com.mivorio.dev137436.app222557.stubs.Station;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen as the app starts it, with the real audio and cache services bound, against the stand-in station. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Radio87358Test {
    private static final String P = "com.mivorio.dev137436.app222557.";
    /**
     * Both URLs use port 8765, the same port that startStation passes to Station.start.
     */
    private static final String JAZZ = "http://127.0.0.1:8765/stream/jazz";
    private static final String LISTEN = "http://127.0.0.1:8765/files/listen.mp3";
    private static Station station;

    /**
     * JUnit builds a new instance for each test, so these fields start fresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Only open() sets this, and tearDown uses it unconditionally, so every test must call open().
     */
    private ActivityController<Radio87358> controller;

    @BeforeClass
    public static void startStation() throws Exception {
        station = Station.start(8765);
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }

    @Before
    public void setUp() {
        // Each source is registered as 60,000 ms (one minute) long and ready at once.
        for (String url : new String[] {JAZZ, LISTEN}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Device.bindServices(services);
        audio = (AudioService) services.get(AudioService.class);
        cache = (AudioCacheService) services.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The screen and the services go, so none of their receivers outlive the test.
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // A test that sets statusBroken and fails before resetting it would otherwise leave it on
        // for the tests that follow.
        station.statusBroken = false;
        // Passing null drops any map a test registered, so the next screen starts without it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private Radio87358 open() throws Exception {
        controller = Robolectric.buildActivity(Radio87358.class).setup();
        settle();
        return controller.get();
    }

    /** Lets the main thread run, handing the intents the screen starts to the services, as the system would. */
    private void settle() throws Exception {
        Device.runServices(services);
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Always reads from the controller's current activity, so it follows recreate.
     */
    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        controller.get().findViewById(id).performClick();
        settle();
    }

    private void menu(int id, String toast) throws Exception {
        // Clearing first means the check sees only a toast from this pick. A null expectation then
        // means the pick showed none.
        ShadowToast.reset();
        shadowOf(controller.get()).clickMenuItem(id);
        settle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses a row and picks Track info from the menu the screen builds for it. */
    private void trackInfo(int index) {
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(controller.get());
        row(index).createContextMenu(contextMenu);
        // Item 0 must be Track info. Selecting it directly stands in for the user's pick after a
        // long press.
        MenuItem item = contextMenu.getItem(0);
        assertEquals("Track info", item.getTitle().toString());
        controller.get().onContextItemSelected(item);
    }

    private static boolean progressShown() {
        // Any showing ProgressDialog counts, not only the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while the progress dialog is still latest or the info dialog has closed,
        // and "" when the field is not VISIBLE. So an expected "" means the field is hidden.
        if (dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void opensFromTheNavigationWithItsTitleAndListsItsTracks() throws Exception {
        Radio87358 screen = open();
        // The screen lists its own class among its parent class names.
        assertTrue(Arrays.asList(screen.getParentClassNamesArray()).contains(Radio87358.class.getName()));
        assertEquals("Radio Two", screen.getTitle().toString());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Loopback Jazz", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A quiet song", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsActOnIt() throws Exception {
        open();
        row(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals(LISTEN, audio.getCurrentItem().uri);
        assertEquals("Listen Here", text(R.id.track_title));
        assertEquals("Listen Here", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentText().toString());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // 2,100 ms of playback reads "0:02" in whole seconds. settle then lets the services catch
        // up.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        settle();
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) controller.get().findViewById(R.id.seekbar)).getProgress() > 0);

        // Paused, the time blinks: hidden on the first tick, back on the next.
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        // Two ticks 500 ms apart: hidden after the first, shown after the second.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(shown(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.time_current));
        // The rows' cache states follow the player.
        Device.awaitBackground();
        assertEquals("Playing · streaming", ((TextView) row(1).findViewById(R.id.row_status)).getText().toString());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        row(0).performClick();
        settle();
        assertEquals("Loopback Jazz", text(R.id.track_title));
        // Stop is also tried through the options menu, on the other row.
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void optionsMenuSetsTheModesWithoutToasts() throws Exception {
        open();
        // The toast appears only while nothing plays. After row 1 starts, the same pick at the end
        // must be silent.
        menu(R.id.goto_current_track, "There is no current track");
        row(1).performClick();
        settle();
        menu(R.id.repeat_mode_single, null);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_all, null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off, null);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on, null);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        menu(R.id.shuffle_mode_off, null);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
        menu(R.id.goto_current_track, null);
        // Not expandable, so nothing to refresh; the screen offers no share.
        assertEquals(null, shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(null, shadowOf(controller.get()).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void trackInfoShowsTheFileTagsAndTheStationStatus() throws Exception {
        open();
        trackInfo(1);
        // The progress dialog is up before the background lookup ends.
        assertTrue(progressShown());
        Device.awaitBackground();
        assertEquals("Quiet Ports", infoText(R.id.artist_text));
        // Once the lookup ends, the info dialog has replaced the progress dialog.
        assertFalse(progressShown());
        assertEquals("Listen Here", infoText(R.id.title_text));
        assertEquals("Open Sockets", infoText(R.id.album_text));
        assertEquals("2020", infoText(R.id.year_text));
        assertEquals("", infoText(R.id.shoutcast_text));
        // Cancelling closes this dialog, so the next lookup's dialog is the latest one.
        ShadowDialog.getLatestDialog().cancel();

        trackInfo(0);
        Device.awaitBackground();
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Online"));
        assertFalse(progressShown());
        assertTrue(infoText(R.id.title_text).startsWith("Loopback Jazz"));
        // For a live stream the status lines carry the station's state and its bitrate.
        assertTrue(infoText(R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));
        assertEquals("", infoText(R.id.artist_text));
        assertEquals("Jazz around the clock", infoText(R.id.description_text));
    }

    @Test
    public void trackInfoThatCantBeHadToastsAndIsNotAskedAgain() throws Exception {
        // Set before open, so the very first lookup fails.
        station.statusBroken = true;
        Radio87358 screen = open();
        trackInfo(0);
        Device.awaitBackground();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(progressShown());
        // lastBadHtml keeps the URL whose status page could not be read.
        assertEquals(JAZZ, screen.lastBadHtml);

        // The page stays unreadable, so the next lookup shows the title alone without asking.
        station.statusBroken = false;
        trackInfo(0);
        // settle, not awaitBackground, is enough here, since no lookup is started.
        settle();
        assertFalse(progressShown());
        assertEquals("Loopback Jazz", infoText(R.id.title_text));
        assertEquals("", infoText(R.id.shoutcast_text));
    }

    @Test
    public void cacheStatesAreSyncedWhenTheCacheIsBoundAndLoaded() throws Exception {
        // Left over from an earlier session: the stream still marked playing, the file marked downloaded with no file.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setState(JAZZ, CacheItem.CacheState.STREAMING);
        map.setState(LISTEN, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        open();
        Device.awaitBackground();
        // With nothing playing, STREAMING becomes STOPPED; with no file present, DOWNLOADED
        // becomes NONE.
        assertTrue(map.getState(JAZZ) == CacheItem.CacheState.STOPPED && map.getState(LISTEN) == CacheItem.CacheState.NONE);

        // The row that plays is kept as the player has it when a cache file comes in.
        row(0).performClick();
        settle();
        // The state is marked STOPPED behind the player's back. The LOADED broadcast then triggers
        // a resync that restores STREAMING, because the player is still on that track.
        map.setState(JAZZ, CacheItem.CacheState.STOPPED);
        Intent loaded = new Intent(P + "AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        Device.awaitBackground();
        assertEquals(CacheItem.CacheState.STREAMING, map.getState(JAZZ));
        assertTrue(((TextView) row(0).findViewById(R.id.row_status)).getText().toString().contains("streaming"));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void leavingAndComingBackKeepsThePlaylistWhatPlaysAndTheListPosition() throws Exception {
        Radio87358 first = open();
        row(1).performClick();
        settle();
        // Kept so the test can check the service still holds this same object after recreate.
        Playlist playlist = audio.getPlaylist();
        // The screen is short enough for the list to scroll.
        list().scrollBy(0, 400);
        settle();
        assertEquals(1, firstShown());

        // recreate builds a new activity, which the assertNotSame below confirms.
        controller.recreate();
        settle();
        assertNotSame(first, controller.get());
        assertEquals("Listen Here", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist, audio.getPlaylist());
        assertEquals(1, firstShown());

        // open() replaces controller, so tearDown then ends the new screen, not this destroyed
        // one.
        controller.pause().stop().destroy();
        open();
        assertTrue(audio.isPlaying());
        assertEquals("Listen Here", text(R.id.track_title));
        assertTrue(((TextView) row(1).findViewById(R.id.row_status)).getText().toString().startsWith("Playing"));
        assertEquals(1, firstShown());
    }

    @Test
    public void indicatorsStartFromTheStoredAndCurrentModes() throws Exception {
        // Shuffle left on by an earlier visit reaches the list the screen builds.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        // commit writes synchronously, so the value is stored before the screen opens.
        prefs.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Radio87358 screen = open();
        row(1).performClick();
        settle();
        // The stored shuffle reaches the playlist built when the row is tapped.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());

        // A bare View with the indicator's id is enough, because onClick goes by the id.
        View shuffle = new View(screen);
        shuffle.setId(R.id.indicator_shuffle);
        screen.onClick(shuffle);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        screen.onClick(shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());

        View repeat = new View(screen);
        repeat.setId(R.id.indicator_repeat);
        // Starting from OFF, three clicks step through ONE_TRACK, ALL_TRACKS and back to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.onClick(repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private int firstShown() {
        // Returns RecyclerView.NO_POSITION (-1) when no row is wholly visible.
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }
}
