/*
 * Drives the Radio87359 screen in Robolectric against a local Station that serves the tracks and
 * status pages, and checks what the screen shows after each user action. Every test builds the
 * screen with open, then acts through tap, tapRow, menu or trackInfo, each of which then runs the
 * services the action started, since Robolectric only queues a started service. The services map
 * holds one instance of each service, bound before the screen exists, so audio() and the cache
 * service are the very objects the screen talks to. Background lookups and cache checks finish
 * only inside Device.awaitBackground, and main-thread time moves only when a test idles the main
 * looper.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.app222557.stubs.Device;
import com.mivorio.dev137436.app222557.stubs.ManagedDialogs;
import com.mivorio.dev137436.app222557.stubs.Station;

import org.junit.After;
import org.junit.Before;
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

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Radio87359Test {
    /**
     * Package prefix for the app's intent actions and preference file names, as in P +
     * "Radio87359.PlaylistManager.action.LOAD".
     */
    private static final String P = "com.mivorio.dev137436.app222557.";
    /**
     * Address of the live stream that row 1 plays; it is compared with the cache service's item
     * keys and with screen.lastBadHtml, so it has to equal the URL the playlist holds for that
     * row.
     */
    private static final String LIVE = "http://127.0.0.1:8765/stream/live";

    /**
     * One instance per service class, filled by Device.bindServices and Device.runServices and
     * destroyed in tearDown; it is made anew for each test, so no service state carries over.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private Station station;
    private ActivityController<Radio87359> controller;
    private Radio87359 screen;

    @Before
    public void setUp() throws Exception {
        station = Station.start(Station.DEFAULT_PORT);
        // Every source reports a length of 180000 ms and no preparation delay, so a tapped track
        // plays at once; unlike Device.mediaInfo, no URL is fetched, so no track fails to play
        // here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Bound before open builds the screen, so any bind the screen makes gets these instances.
        Device.bindServices(services);
        // The cache maps outlive a test: each starts without one.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** The local broadcast manager outlives a test: the screen and the services leave it. */
    @After
    public void tearDown() {
        // Screen first, then services, then the station; every test calls open, so controller is
        // set here, and after a reopen it is the last screen built.
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        station.stop();
    }

    /** Opens the screen as the app starts it; with load false its first LOAD is left for the caller. */
    private void open(boolean load) throws Exception {
        // setup() takes the screen through create, start and resume; the services it starts stay
        // queued until runServices takes them.
        controller = Robolectric.buildActivity(Radio87359.class).setup();
        screen = controller.get();
        if (load) {
            // Runs the queued LOAD and whatever it starts, then waits for background work, so the
            // playlist's five rows are in the list when open returns.
            Device.runServices(services);
            Device.awaitBackground();
        }
    }

    private AudioService audio() {
        return (AudioService) services.get(AudioService.class);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** What a view shows, null when hidden. */
    private String text(int id) {
        View view = screen.findViewById(id);
        // A shown view that is not a TextView gives "", so a button without text can still be told
        // shown from hidden.
        return view.getVisibility() != View.VISIBLE ? null : view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        Device.runServices(services);
    }

    private void tapRow(int position) throws Exception {
        // position is a child index, which equals the adapter position only while the list is not
        // scrolled.
        list().getChildAt(position).performClick();
        Device.runServices(services);
    }

    private void menu(int id) throws Exception {
        // The pick is handled on the test thread; the services run afterwards carry out what it
        // started.
        shadowOf(screen).clickMenuItem(id);
        Device.runServices(services);
    }

    private MenuItem refresh() {
        // The refresh item's action view stays expanded while a reload runs, and that is how the
        // tests see the progress.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    /** Long-presses a row, picks Track info, and lets the lookup finish on its background thread. */
    private Dialog trackInfo(int position, boolean waitDialogFirst) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(position).createContextMenu(menu);
        // Item 0 of the row's context menu is Track info.
        screen.onContextItemSelected(menu.getItem(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (waitDialogFirst) {
            assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
            assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) dialog).getMessage());
        }
        // After the lookup, the latest dialog is either the info dialog or the wait dialog, now
        // dismissed; a null result is how a failed lookup, which only toasts, is told apart.
        Device.awaitBackground();
        dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? dialog : null;
    }

    private static String shown(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndListsItsExpandedPlaylist() throws Exception {
        open(false);
        assertEquals("Radio Three", screen.getTitle().toString());
        ListView navigation = screen.findViewById(R.id.navigation_list);
        // The navigation row at this class's index in activity_000_classes shows the screen's
        // title.
        assertEquals("Radio Three", navigation.getItemAtPosition(java.util.Arrays.asList(
                screen.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Radio87359.class.getName())));
        // No saved playlist yet: the manager's LOAD fails, so the screen has the arrays expanded,
        // with the refresh item's progress shown until the list comes.
        Intent load = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(P + "Radio87359.PlaylistManager.action.LOAD", load.getAction());
        // The manager's work runs here on the test thread, as runServices would run it, so the
        // refresh state can be checked after its answer and before the queued follow-up runs.
        Robolectric.setupService(Radio87359_PlaylistManager.class).onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refresh().isActionViewExpanded());
        Device.runServices(services);
        assertFalse(refresh().isActionViewExpanded());
        // The list shows the five items of the expanded arrays; index 2 is the same song that
        // checkKept expects.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Station ID", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The Loopbacks - Morning Light", audio().getPlaylist().getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Radio87359_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        open(true);
        tapRow(0);
        assertTrue(audio().isPlaying());
        assertEquals("Station ID", text(R.id.track_title));
        assertNull(text(R.id.play));
        assertEquals("Station ID", shadowOf(shadowOf(audio()).getLastForegroundNotification()).getContentText());
        // The time shows whole seconds, so 3500 ms reads 0:03; on a 180000 ms track the seek bar
        // has moved above 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);

        tap(R.id.pause);
        assertTrue(audio().isPaused());
        assertNull(text(R.id.pause));
        // Paused, the time blinks: hidden and shown every half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0:03", text(R.id.time_current));

        // The 1000 ms idled while paused did not move the position: it still reads 0:03.
        tap(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals("0:03", TimeFormat.format(audio().getPosition()));
        tap(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        tapRow(1);
        assertEquals("Loopback Radio", text(R.id.track_title));
        // The rows' cache states follow the player.
        tap(R.id.pause);
        tap(R.id.play);
        // The row's status is set by background work, so it is read only after that work finishes.
        Device.awaitBackground();
        assertEquals("Playing · streaming", ((TextView) list().getChildAt(1).findViewById(R.id.row_status)).getText().toString());
        menu(R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffleRefreshesAndGoesToTheCurrentTrack() throws Exception {
        open(true);
        Playlist playlist = audio().getPlaylist();
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        // Each pick changes only its own half: shuffle leaves repeat at OFF, and the repeat picks
        // leave the order SEQUENTIAL.
        String[] modes = {"ONE_TRACK SEQUENTIAL", "ALL_TRACKS SEQUENTIAL", "OFF SEQUENTIAL", "OFF SHUFFLE", "OFF SEQUENTIAL"};
        ShadowToast.reset();
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist.repeatMode + " " + playlist.playbackOrder);
        }

        menu(R.id.goto_current_track);
        // No track is current after open, so this takes the toast branch; once index 4 is current,
        // the list scrolls until row 4 is the last visible one.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        playlist.setCurrentIndex(4);
        menu(R.id.goto_current_track);
        assertEquals(4, ((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition());

        // Clicked without running services, so the expanded refresh item can be seen before the
        // reload runs.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh().isActionViewExpanded());
        Device.runServices(services);
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void theIndicatorsTurnTheStoredShuffleOffAndOnAndCycleRepeat() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        // The stored mode has to be in place before open, which reads it into the playlist.
        prefs.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        open(true);
        Playlist playlist = audio().getPlaylist();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
        // A bare view with the indicator's id is enough, because onClick is called directly and
        // the screen goes by the id.
        View shuffle = new View(screen);
        shuffle.setId(R.id.indicator_shuffle);
        for (String order : new String[] {"SEQUENTIAL", "SHUFFLE"}) {
            screen.onClick(shuffle);
            assertEquals(order + " " + order, playlist.playbackOrder + " " + prefs.getString("PLAYLIST_MODE", null));
        }
        View repeat = new View(screen);
        repeat.setId(R.id.indicator_repeat);
        // No repeat mode is stored, so it starts at OFF; each click steps it to ONE_TRACK,
        // ALL_TRACKS and back to OFF, writing REPEAT_MODE every time.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            screen.onClick(repeat);
            assertEquals(mode + " " + mode, playlist.repeatMode + " " + prefs.getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void trackInfoOfAFileAndOfALiveStream() throws Exception {
        open(true);
        // Row 0 is a file: its tags fill artist and description, and shoutcast_text stays hidden.
        Dialog file = trackInfo(0, true);
        assertEquals("Station ID", shown(file, R.id.title_text));
        assertEquals("Loopback Crew", shown(file, R.id.artist_text));
        assertEquals("The station jingle", shown(file, R.id.description_text));
        assertEquals(View.GONE, file.findViewById(R.id.shoutcast_text).getVisibility());
        file.dismiss();

        // Row 1 is the live stream: the status page fills title and shoutcast_text, and no artist
        // is shown.
        Dialog live = trackInfo(1, true);
        assertTrue(shown(live, R.id.title_text).startsWith("Loopback Radio"));
        assertTrue(shown(live, R.id.shoutcast_text).startsWith("Online"));
        assertEquals(View.GONE, live.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void statusPageErrorsToastAndOnlyLastingOnesAreNotAskedAgain() throws Exception {
        open(true);
        // A page that can't be read (-1): the toast, no dialog, and the stream is not asked again.
        station.statusBroken = true;
        assertNull(trackInfo(1, true));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(LIVE, screen.lastBadHtml);
        // With the stream's URL in lastBadHtml the page is not fetched again: there is no wait
        // dialog, only a dialog with the row's plain title.
        Dialog plain = trackInfo(1, false);
        assertEquals("Loopback Radio", shown(plain, R.id.title_text));
        plain.dismiss();

        // An unreachable station (-2) may answer later, so it is asked again next time.
        screen.lastBadHtml = null;
        station.stop();
        // The toast text is the same as before, so the old one is cleared to be sure a new toast
        // came.
        ShadowToast.reset();
        assertNull(trackInfo(1, true));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void theBoundCacheServiceKeepsAndShowsEachTracksState() throws Exception {
        open(true);
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class);
        String song = audio().getPlaylist().getUri(2);
        cache.setItemState(song, CacheItem.CacheState.ERROR);
        // The state change reaches the row through the main thread, so the main looper is idled
        // before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) list().getChildAt(2).findViewById(R.id.row_status)).getText().toString().endsWith("error"));

        // A cache file just read is checked: a "downloaded" song without its file is not, and the
        // stream that plays is marked streaming.
        cache.setItemState(song, CacheItem.CacheState.DOWNLOADED);
        // Tapping row 1 makes the live stream the playing item, which the check then marks
        // STREAMING.
        tapRow(1);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(P + "AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        Device.awaitBackground();
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(LIVE).state);
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(song).state);
        assertEquals("Playing · streaming", ((TextView) list().getChildAt(1).findViewById(R.id.row_status)).getText().toString());
    }

    @Test
    public void rotationAndReopeningKeepThePlaylistWhatPlaysAndThePosition() throws Exception {
        open(true);
        tapRow(2);
        menu(R.id.shuffle_mode_on);
        list().scrollBy(0, 400);
        shadowOf(Looper.getMainLooper()).idle();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // recreate saves the instance state and builds a new screen from it while the services in
        // the map stay; runServices lets the new screen load the playlist again.
        controller.recreate();
        screen = controller.get();
        Device.runServices(services);
        checkKept(first);

        // Back, then opened again from the navigation: a new screen takes the same state.
        controller.pause().stop().destroy();
        Device.runServices(services);
        open(true);
        checkKept(first);
    }

    @Test
    public void anAssetsTrackInfoPendingOverARotationGoesOn() throws Exception {
        open(true);
        // What a Track info lookup still running leaves; the rotation saves it.
        screen.pendingTrack = audio().getPlaylist().getItem(0);
        controller.recreate();
        screen = controller.get();
        // Android makes and prepares the restored wait dialog before the playlist is loaded
        // again; Robolectric restores no managed dialog, so it is shown here.
        screen.showDialog(3);
        Device.runServices(services);
        Device.awaitBackground();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Station ID", shown(info, R.id.title_text));
        assertEquals("Loopback Crew", shown(info, R.id.artist_text));
    }

    /**
     * Row 2 stays current and playing through shuffle and a new screen, and the list comes back to
     * the same first fully visible row.
     */
    private void checkKept(int first) {
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(audio().isPlaying());
        assertEquals("The Loopbacks - Morning Light", text(R.id.track_title));
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaylist().playbackOrder);
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
