/*
 * Runs the Radio12888 activity end to end under Robolectric. Device.bindServices fills services
 * with the app's service instances, and waitFor loops: idle the main looper, test a condition,
 * hand any started-service intents to the matching service's onStartCommand, then sleep 10 ms. One
 * Station serves the whole class, and the shadow MediaPlayer is given media info for its two URLs
 * so playback can start. Helpers read the screen through the RecyclerView rows, each row's status
 * text and the options menu, and every action is followed by a waitFor on its visible outcome.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Radio12888 as the app starts it, with its services run as a device runs them, against the stand-in station. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Radio12888Test {
    /**
     * Shared by every test; a test that changes it, such as statusBroken, must set it back.
     */
    private static Station station;

    /**
     * Service instances by class, filled by Device.bindServices and ended in tearDown.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio12888> controller;
    private Radio12888 screen;

    @BeforeClass
    public static void startStation() throws Exception {
        station = Station.start(Station.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.bindServices(services);
        audio = (AudioService) services.get(AudioService.class);
        cache = (AudioCacheService) services.get(AudioCacheService.class);
        for (String path : new String[] {"/files/morning.mp3", "/stream/live"}) {
            // 60000 ms duration and no preparation delay for both the file and the live stream.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.url(path)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /** LocalBroadcastManager and the cache map registry outlive a test: its receivers and maps must go. */
    @After
    public void tearDown() {
        // Skips an activity the test already destroyed.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Runs the main thread, then hands what the screen started to its services (IntentServices work on their own threads). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling and before delivering started services, so a met condition
            // returns without starting more work.
            if (condition.call()) {
                return;
            }
            // Drains every pending startService intent and finds the target service by the
            // intent's component class name.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // startId is the round number, so intents delivered in the same round share it.
                Device.service(services, Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, i);
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Radio12888.class).setup();
        screen = controller.get();
        // Four rows means the playlist has been loaded or expanded and bound to the adapter.
        waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4);
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A view that is not VISIBLE reads as "", so asserts use "" for text that is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private String status(int position) {
        return text(row(position), R.id.row_status);
    }

    private String uri(int position) {
        return ((AudioListAdapter) rows().getAdapter()).getItem(position).uri;
    }

    private MenuItem menu(int id) {
        // Returns null for an item missing from the menu, as the share check relies on.
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    private void tap(int id, Callable<Boolean> done) throws Exception {
        screen.findViewById(id).performClick();
        waitFor(done);
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        // Waits for playback and for the tapped row to become the current index.
        waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(position));
    }

    /** Picks Track info in the row's context menu: dialog 3 (progress) shows until the fetch ends; answers dialog 2 (info) if shown. */
    private Dialog trackInfo(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // The first context menu item is Track info.
        screen.onContextItemSelected(menu.getItem(0));
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> !progress.isShowing());
        Dialog info = shadowOf(screen).getDialogById(2);
        // null when the fetch failed and no info dialog was shown.
        return info != null && info.isShowing() ? info : null;
    }

    @Test
    public void opensWithItsTitleAndListsTheExpandedPlaylist() throws Exception {
        controller = Robolectric.buildActivity(Radio12888.class).setup();
        screen = controller.get();
        // AppCompat builds its menu on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Radio Four", screen.getTitle().toString());
        // Nothing saved yet: the manager's load fails, so it expands the playlist (its progress may come and go
        // within one delivery of broadcasts; the Refresh test sees it).
        waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4 && !menu(R.id.refresh).isActionViewExpanded());
        assertEquals("Loopback Radio", text(row(0), R.id.row_title));
        assertEquals("The live channels", text(row(1), R.id.row_description));
        assertEquals("Station ID", ((AudioListAdapter) rows().getAdapter()).getItem(3).title);
        // The expand ends with a save, which may finish after the rows appear.
        waitFor(() -> Radio12888_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertNull(menu(R.id.share));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnIt() throws Exception {
        open();
        play(2);
        assertEquals("Morning Light", shown(R.id.track_title));
        // The foreground notification shows the same track title.
        assertEquals("Morning Light", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The time is brought up to the service's position each second.
        assertTrue(shown(R.id.time_current).matches("0:0[23]"));
        // The seek bar has moved off zero after 3 s of looper time.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertTrue(status(2).startsWith("Playing"));

        tap(R.id.pause, () -> audio.isPaused());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // While paused the time blinks; playing again shows it for good.
        View time = screen.findViewById(R.id.time_current);
        // Each INTERVAL_MS step flips the time's visibility: hidden first, then shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());
        // One more step lands in a hidden phase, so the check after play shows that playing brings
        // the time back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        tap(R.id.play, () -> audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(R.id.stop, () -> audio.isStopped());
        // Stopping resets the time to zero.
        assertEquals("0:00", shown(R.id.time_current));
        play(0);
        // Stop also works from the options menu.
        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> audio.isStopped());
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffleRefreshesAndGoesToTheCurrentTrack() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF", "SHUFFLE", "SEQUENTIAL"};
        ShadowToast.reset();
        // Items 0 to 2 set repeatMode and 3 to 4 set playbackOrder; for example i = 3 clicks
        // shuffle_mode_on and expects SHUFFLE.
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            // Changing a mode shows no toast.
            assertNull(ShadowToast.getTextOfLatestToast());
            Playlist list = audio.getPlaylist();
            assertEquals(modes[i], (i < 3 ? list.repeatMode : list.playbackOrder).name());
        }

        play(2);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the playlist reloads.
        assertTrue(menu(R.id.refresh).isActionViewExpanded());
        waitFor(() -> !menu(R.id.refresh).isActionViewExpanded());
        // The new list keeps what plays.
        assertTrue(audio.getPlaylist().isCurrentIndex(2) && status(2).startsWith("Playing"));
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theIndicatorsTurnShuffleOffAndCycleRepeatFromTheSavedModes() throws Exception {
        // Shuffle chosen on an earlier run is taken by the list the screen makes.
        app.getSharedPreferences("com.mivorio.dev137436.app222557.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        open();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
        // A bare View with the indicator's id is enough, because onClick is given the view
        // directly.
        View indicator = new View(screen);
        indicator.setId(R.id.indicator_shuffle);
        screen.onClick(indicator);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);
        indicator.setId(R.id.indicator_repeat);
        // From the default each click moves repeat one step: ONE_TRACK, then ALL_TRACKS, then OFF.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            screen.onClick(indicator);
            assertEquals(mode, audio.getPlaylist().repeatMode.name());
        }
    }

    @Test
    public void trackInfoOfAFileAndOfALiveStream() throws Exception {
        open();
        Dialog info = trackInfo(2);
        View view = info.getWindow().getDecorView();
        assertEquals("Morning Light", text(view, R.id.title_text));
        assertEquals("The Loopbacks", text(view, R.id.artist_text));
        assertEquals("2019", text(view, R.id.year_text));
        // A file has no station status.
        assertEquals("", text(view, R.id.shoutcast_text));
        info.cancel();

        // Row 0 is the station itself: its title is followed by a blank line, and it shows an
        // "Online" status.
        view = trackInfo(0).getWindow().getDecorView();
        assertTrue(text(view, R.id.title_text).startsWith("Loopback Radio\n\n"));
        assertTrue(text(view, R.id.shoutcast_text).startsWith("Online"));
        assertEquals("", text(view, R.id.artist_text));
    }

    @Test
    public void trackInfoThatCantBeHadToastsAndAStationWithoutStatusIsNotAskedAgain() throws Exception {
        open();
        // A static flag on the shared Station; finally resets it for the other tests.
        station.statusBroken = true;
        try {
            assertNull(trackInfo(1));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // The unreadable status page is not asked for again: the item alone is shown.
            ShadowToast.reset();
            // Asked again, no toast: the item's own info is shown.
            Dialog info = trackInfo(1);
            assertEquals("Loopback Jazz", text(info.getWindow().getDecorView(), R.id.title_text));
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            station.statusBroken = false;
        }
    }

    @Test
    public void theBoundCacheServiceKeepsEachTracksCacheStateAndTheRowsShowIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // The screen's cache service registered this map on opening.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        assertNotNull(map);
        play(2);
        // While uncached, the playing row says it is streaming.
        waitFor(() -> status(2).equals("Playing · streaming"));
        tap(R.id.stop, () -> status(2).equals("stopped"));

        // Coming back checks the records against the disk: a kept file that is gone loses its mark, a
        // downloaded file still there gets it, a downloaded one that is gone is forgotten.
        File file = new File(app.getCacheDir(), "live.mp3");
        assertTrue(file.createNewFile());
        // Three cases: row 0 downloaded with a file that exists, row 1 flagged as kept with no
        // file, row 3 downloaded with no file.
        cache.setItemState(uri(0), CacheItem.CacheState.DOWNLOADED);
        map.setPath(uri(0), file.getPath());
        cache.setItemFlag(uri(1), true);
        cache.setItemState(uri(3), CacheItem.CacheState.DOWNLOADED);
        // A full stop and restart makes the screen check the records again when it comes back.
        controller.pause().stop().restart().start().resume();
        // Row 0 stays cached, row 1 loses its mark, row 3 is forgotten back to NONE.
        waitFor(() -> cache.isCached(uri(0)) && !cache.isCached(uri(1)) && cache.getItem(uri(3)).state == CacheItem.CacheState.NONE);
        // A cache broadcast redraws the rows.
        cache.setItemState(uri(1), CacheItem.CacheState.QUEUED);
        // Waits for the rows to show the new states.
        waitFor(() -> status(0).equals("downloaded") && status(1).equals("queued"));
    }

    @Test
    public void rotationBackAndReopeningKeepThePlaylistWhatPlaysAndTheListPosition() throws Exception {
        open();
        play(2);
        rows().scrollToPosition(3);
        // Scrolled off the top: the first row is no longer fully shown.
        waitFor(() -> layout().findFirstCompletelyVisibleItemPosition() > 0);
        // Round 0 recreates the activity as on rotation; round 1 backs out, destroys it and opens
        // a new one.
        for (int round = 0; round < 2; round++) {
            if (round == 0) {
                controller.recreate();
                screen = controller.get();
            } else {
                screen.onBackPressed();
                assertTrue(screen.isFinishing());
                controller.pause().stop().destroy();
                open();
            }
            waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 4
                    && layout().findFirstCompletelyVisibleItemPosition() > 0);
            // Playback is checked through the audio service, which outlives the activity.
            assertTrue(audio.isPlaying() && audio.getPlaylist().isCurrentIndex(2));
            assertEquals("Morning Light", shown(R.id.track_title));
            assertTrue(status(2).startsWith("Playing"));
        }
    }

    private LinearLayoutManager layout() {
        // Cast to LinearLayoutManager for its first-visible-position queries.
        return (LinearLayoutManager) rows().getLayoutManager();
    }
}
