/*
 * Drives the Radio87357 screen under Robolectric, with the audio and cache services bound into a
 * shared map, and checks what the user sees against the services' state. setUp registers media
 * info for a live stream and a file with ShadowMediaPlayer, binds the services and opens the
 * screen. Each test then acts through clicks, menu picks or local broadcasts. It calls deliver so
 * the services handle the intents the screen started before the main looper advances. Static state
 * a test touches is reset in tearDown or the class hooks, so each test starts from the same screen
 * and services.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.app222557.stubs.Device;
import com.mivorio.dev137436.app222557.stubs.Station;

import java.io.IOException;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio87357Test {
    /**
     * Prefix for the preference file and broadcast action names built in the tests below.
     */
    private static final String P = "com.mivorio.dev137436.app222557.";
    /**
     * Both URLs point at port 8765 on the loopback address. Playback of them goes through
     * ShadowMediaPlayer, which knows each one only through the media info added in setUp.
     */
    private static final String LIVE = "http://127.0.0.1:8765/stream/live";
    private static final String FILE = "http://127.0.0.1:8765/files/home.mp3";
    /**
     * Started once for the whole class and shared by every test, so a test that changes it, such
     * as statusBroken, must put it back.
     */
    private static Station station;

    private Application app;
    /**
     * Filled by Device.bindServices with one instance per service class. audio and cache are read
     * out of it, and tearDown destroys every entry.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio87357> controller;
    private Radio87357 screen;

    @BeforeClass
    public static void startStation() throws IOException {
        station = Station.start(Station.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay in milliseconds. The live source
        // lasts 3,600,000 ms (an hour) and the file 10,000 ms (ten seconds), and both are ready at
        // once, so the playback clock can run for several seconds in a test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(10000, 0));
        app = RuntimeEnvironment.getApplication();
        // The screen's binds get the real services, as a device gives them.
        Device.bindServices(services);
        audio = (AudioService) services.get(AudioService.class);
        cache = (AudioCacheService) services.get(AudioCacheService.class);
        // The screen is opened only after the map holds the services, so its binds find them.
        open();
    }

    @After
    public void tearDown() {
        // Receivers, the cache maps and the manager's slot are process-wide: nothing may leak into the next test.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Services bound by hand are also ended by hand, after the screen has gone.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        AudioCacheService.registerCacheMap(AudioListAdapter.CACHE_FILE, null);
        Radio87357_PlaylistManager.setCurrentPlaylist(null);
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible. idle(20) then runs
        // the work it posted, such as the list's first layout.
        controller = Robolectric.buildActivity(Radio87357.class).setup();
        screen = controller.get();
        idle(20);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward by exactly this much, running every task
        // that falls due. The blink and clock checks count ticks this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the services what the screen started, as the system would, and lets their broadcasts arrive. */
    private void deliver() throws Exception {
        Device.runServices(services);
        idle(20);
    }

    /**
     * Only rows the RecyclerView has laid out have a view holder, so the position must be on
     * screen.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    /**
     * Builds the row's context menu as a long press would, then hands the screen the item found by
     * using the row position as its id. idle(1) lets the dialog that the pick shows appear.
     */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        screen.onContextItemSelected(menu.findItem(position));
        idle(1);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The last pick showed the "getting track info" dialog; the answer may already have removed it. */
    private static void progress() {
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog in showing order and passes over any AlertDialog shown
        // after it, so the check holds even when the answer has already arrived.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            progress = shown instanceof ProgressDialog ? (ProgressDialog) shown : progress;
        }
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals("Radio One", screen.getTitle().toString());
        // Only rows 0 and 1 are read; both come from the list the screen builds at start.
        assertEquals("Loopback Radio", text(row(0), R.id.row_title));
        assertEquals("A song to end the day", text(row(1), R.id.row_description));
        // Not expandable, so no Refresh; this screen offers no Share.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNull(menu.findItem(R.id.share));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        // The click alone only sends the intent. Playback begins once deliver runs the services on
        // it.
        row(1).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Home Address", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Home Address", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentText());
        // The status holds "Playing" followed by the cache state, as in "Playing · streaming", so
        // only the first word is compared.
        assertEquals("Playing", text(row(1), R.id.row_status).split(" ")[0]);
        // After 3,500 ms of playback the clock shows whole seconds, so 3.5 s reads "0:03".
        idle(3500);
        View time = screen.findViewById(R.id.time_current);
        assertEquals("0:03", ((TextView) time).getText().toString());
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);

        // While paused the time blinks; playing again holds it steady.
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Blink ticks are 500 ms apart. After the first tick the time is INVISIBLE, so it keeps
        // its space, and after the second tick it is shown again.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // A third half-second would hide the time once more. Seeing it visible right after play
        // proves that play shows it, and not merely that the check landed on a visible phase.
        idle(500);
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        // 1,500 ms spans three blink ticks, so staying visible shows the blink has stopped.
        idle(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(R.id.stop);
        assertFalse(audio.hasCurrentTrack());
        // Stop resets the clock to zero and clears the title, not just the player.
        assertEquals("0:00", ((TextView) time).getText().toString());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
        // Playing the live row again lets stop be tried through the options menu too.
        row(0).performClick();
        deliver();
        menu(R.id.stop);
        assertFalse(audio.hasCurrentTrack());

        // A track that can't be played stops, and the screen shows why.
        ShadowMediaPlayer.MediaInfo missing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        missing.scheduleErrorAtOffset(1, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), missing);
        row(1).performClick();
        deliver();
        idle(10);
        assertTrue(audio.isStopped());
        assertEquals("Can't play Home Address", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void theIndicatorsCycleTheModes() {
        // The screen saves each mode by its enum name in this preference file.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        // A bare View carrying only the indicator's id is enough, because the screen's onClick
        // goes by the id.
        View indicator = new View(screen);
        indicator.setId(R.id.indicator_repeat);
        // Each click moves one step through the cycle. Starting from OFF, three clicks give
        // ONE_TRACK, ALL_TRACKS and then OFF again, and each step is saved under REPEAT_MODE.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.onClick(indicator);
            assertEquals(mode, audio.getPlaylist().repeatMode);
            assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
        }
        indicator.setId(R.id.indicator_shuffle);
        // Two clicks turn shuffle on and back off, and the last state is saved under
        // PLAYLIST_MODE.
        screen.onClick(indicator);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        screen.onClick(indicator);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void aSavedShuffleReachesALoadedList() {
        // commit writes synchronously, so the value is stored before the screen's receiver can
        // read it.
        app.getSharedPreferences(P + "AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // The parallel arrays of URI, title, description and type build a one-track playlist.
        Playlist loaded = new Playlist.PlaylistExpander(Radio87357.class.getName(), "loaded").expand(new String[] {FILE}, new String[] {"Only"},
                new String[] {""}, new String[] {"URL"}).build();
        Radio87357_PlaylistManager.setCurrentPlaylist(loaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Radio87357.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        // The local broadcast reaches the screen's receiver on a later looper turn, so the order
        // is checked only after idling.
        idle(20);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
    }

    @Test
    public void optionsMenuSetsEachModeSilently() throws Exception {
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        // Each mode pick must leave no toast. The last two picks leave repeat OFF and shuffle off,
        // which the two checks below confirm.
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertNull(ShadowToast.getTextOfLatestToast());
        }
        assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
        // Picking ALL_TRACKS after OFF shows the choice reaches the service's playlist, not just
        // the stored preference.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        // With nothing playing, the jump reports it. Once row 1 plays, the same pick must add no
        // toast, which is checked by an unchanged toast count because the earlier toast is still
        // the latest.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        deliver();
        int shown = ShadowToast.shownToastCount();
        menu(R.id.goto_current_track);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    // Robolectric's showDialog prepares a dialog only when it creates it, so each test opens the info dialog once.
    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        trackInfo(1);
        progress();
        // Waits for the lookup running off the main thread. Its answer brings up the info dialog
        // in place of the progress one.
        Device.awaitBackground();
        assertTrue(dialog() instanceof AlertDialog && dialog().isShowing());
        // Removed (Robolectric's removeDialog forgets a dialog without dismissing it).
        assertNull(shadowOf(screen).getDialogById(3));
        View info = dialog().getWindow().getDecorView();
        assertEquals("Home Address", text(info, R.id.title_text));
        assertEquals("Ada Local", text(info, R.id.artist_text));
        // Album and year are joined into one string for a single comparison.
        assertEquals("Local Host / 2021", text(info, R.id.album_text) + " / " + text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        trackInfo(0);
        progress();
        Device.awaitBackground();
        assertTrue(dialog() instanceof AlertDialog && dialog().isShowing());
        View info = dialog().getWindow().getDecorView();
        // The title is followed by a blank line and then more text.
        assertTrue(text(info, R.id.title_text).startsWith("Loopback Radio\n\n"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: "));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The station on air, around the clock", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoThatCantBeHadEndsInTheToastAndIsNotAskedAgain() throws Exception {
        // Makes the station's status page unreadable for this lookup. The finally block restores
        // it even if an assertion fails, since the station is shared by every test.
        station.statusBroken = true;
        try {
            trackInfo(0);
            progress();
            Device.awaitBackground();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getDialogById(3));
        } finally {
            station.statusBroken = false;
        }
        // The stream's status page is known to be unreadable: the item alone is shown at once.
        trackInfo(0);
        assertTrue(dialog() instanceof AlertDialog && dialog().isShowing());
        View info = dialog().getWindow().getDecorView();
        assertEquals("Loopback Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void rowsShowTheCacheStatesAndTheBroadcastsReachTheScreen() throws Exception {
        row(0).performClick();
        deliver();
        Device.awaitBackground();
        // While it plays, the live row shows both the player state and the cache state.
        assertEquals("Playing · streaming", text(row(0), R.id.row_status));
        tap(R.id.stop);
        Device.awaitBackground();
        assertEquals("stopped", text(row(0), R.id.row_status));
        // The stopped state is recorded in the cache map as well as on the row.
        assertEquals(CacheItem.CacheState.STOPPED, AudioCacheService.getCacheMap("audio_cache.dat").getState(LIVE));

        // A cache change made elsewhere reaches the screen's cache receiver, which redraws the rows.
        cache.setItemState(FILE, CacheItem.CacheState.READY);
        idle(20);
        assertEquals("ready", text(row(1), R.id.row_status));

        // So does a playlist the manager loaded.
        Playlist loaded = new Playlist.PlaylistExpander(Radio87357.class.getName(), "loaded").expand(new String[] {FILE}, new String[] {"Only"},
                new String[] {""}, new String[] {"URL"}).build();
        Radio87357_PlaylistManager.setCurrentPlaylist(loaded);
        Intent broadcast = new Intent(P + "Radio87357.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast);
        idle(20);
        // The loaded playlist replaces the rows: one row, titled "Only".
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Only", text(row(0), R.id.row_title));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void rotationBackAndReopeningKeepWhatPlaysAndTheListPosition() throws Exception {
        row(1).performClick();
        deliver();
        // The screen is short enough for the list to scroll.
        list().scrollBy(0, 400);
        idle(20);
        assertEquals(1, firstShown());
        // recreate builds a new activity instance, so screen has to be fetched again.
        controller.recreate();
        screen = controller.get();
        idle(20);
        assertEquals("Home Address", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(audio.isPlaying());
        assertEquals(1, firstShown());

        // Back finishes the screen, yet the service keeps playing after the screen is destroyed.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(audio.isPlaying());
        // The reopened screen has no state from the old one, so it must restore the title, the row
        // status and the scroll position from what outlived it.
        open();
        assertEquals("Home Address", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.row_status).split(" ")[0]);
        assertEquals(1, firstShown());
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private int firstShown() {
        // Returns RecyclerView.NO_POSITION (-1) when no row is wholly visible.
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }
}
