/*
 * Drives the playlist manager services' onHandleIntent directly on the test thread with LOAD,
 * EXPAND and CANCEL intents, then checks the broadcasts they send and the status they record.
 * setUp starts a Station and registers a recorder for the manager's broadcast names. handle runs
 * one request, drains the main looper so queued broadcasts are delivered, then returns the last
 * one recorded. Broadcasts pile up in order within a test, so index 0 is always the first of that
 * test. Each manager class keeps its current playlist statically, which is why the last test sets
 * it back to null.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev137436.app222557.stubs.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and expected broadcasts are this prefix plus "action." or "broadcast." and a name.
     */
    private static final String PREFIX = Radio12888_PlaylistManager.getActionPrefix();
    /**
     * Extras use this one fixed key prefix for every manager class in this file, including the
     * Radio87357, 87358 and 87359 managers, while each class has its own action prefix.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app222557.PlaylistManager.extra.";
    /**
     * Written by the EXPAND with SAVE_AFTER_EXPANDING, then read back by the LOAD requests.
     */
    private static final String FILE = "Radio12888_playlist.json";
    /**
     * Set as the seed's owner and expected back as PLAYLIST_ID in the EXPANDED broadcast.
     */
    private static final String OWNER = "com.mivorio.dev137436.app222557.Radio12888";

    private Station station;
    /**
     * Filled in delivery order by the receivers registered in setUp, and new for each test
     * instance.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        station = Station.start(Station.DEFAULT_PORT);
        // Collects the five listed broadcast names, under this manager's broadcast prefix, into
        // broadcasts.
        AudioCacheServiceTest.record(broadcasts, PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void tearDown() {
        // setUp starts a new Station on the same DEFAULT_PORT for every test, so each must be
        // stopped here.
        station.stop();
    }

    /** Runs one request the way the worker thread would and hands back the broadcast it sent last. */
    private Intent handle(Radio12888_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        // Without idling, the broadcast this request sent would not yet be in the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was recorded, because the index would be -1.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent load(Radio12888_PlaylistManager manager, String file, long maxAge) {
        return handle(manager, new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandsSavesLoadsAndCancels() throws Exception {
        Radio12888_PlaylistManager manager = Robolectric.setupService(Radio12888_PlaylistManager.class);
        // The seed is a single row with a path and an owner; the EXPAND turns it into four items
        // from the four resource arrays.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(manager);
        seed.path = "Radio12888/radio_playlist_0";
        seed.ownerClassName = OWNER;
        Radio12888_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio12888_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio12888_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio12888_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio12888_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // The station's playlist row becomes its two live channels; the file and the asset follow.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(manager, expand).getAction());
        // EXPANDED is sent first and SAVED last, so index 0 and the value handle returned are
        // different broadcasts.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(OWNER, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Radio12888_PlaylistManager.readStatus(manager));
        Playlist expanded = Radio12888_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Loopback Radio", expanded.getItem(0).title);
        assertTrue(expanded.getItem(1).type.isLiveStream());
        // The live channel's URI points at the Station from setUp, so this expansion relies on it
        // running.
        assertEquals(station.url("/stream/jazz"), expanded.getUri(1));
        assertTrue(expanded.getItem(2).isDownloadable());
        assertTrue(expanded.getItem(3).isAsset());
        // The folder comes from the seed's path.
        assertEquals("Radio12888/radio_playlist_0", expanded.folder);

        // Loaded just after saving with a max age of one day, so the list counts as FRESH.
        Intent loaded = load(manager, FILE, 86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, Radio12888_PlaylistManager.readStatus(manager));
        assertEquals(4, Radio12888_PlaylistManager.getCurrentPlaylist().size());

        // Sleeping 5 ms makes the saved list surely older than the 1 ms max age used next, so
        // STALE is certain.
        Thread.sleep(5);
        Intent stale = load(manager, FILE, 1L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A file never saved reports NOT_FOUND, even with a max age of 0, which accepts any age.
        assertEquals("NOT_FOUND", load(manager, "none.json", 0L).getStringExtra(EXTRA + "STATUS"));

        // The CANCEL goes through onStartCommand; the EXPAND handled after it then ends in ERROR
        // instead of expanding.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Intent cancelled = handle(manager, expand);
        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        // After the cancel the manager no longer reports itself as saving or expanding.
        assertFalse(Radio12888_PlaylistManager.isSavingOrExpanding(manager));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio12888_PlaylistManager.readStatus(manager));
    }

    /** LOAD with a max age; MAX_AGE 0, as createLoadIntent puts it, takes a playlist of any age. */
    private static Intent loadWithAge(String prefix, long maxAge) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "age.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void maxAgeJudgesWhenThePlaylistWasMade() throws Exception {
        // One day in milliseconds.
        long day = 86400000L;
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist("owner", null);
        // Two days old: STALE under a one-day max age, FRESH under three days.
        playlist.createdMillis = System.currentTimeMillis() - 2 * day;
        new Playlist.PlaylistLoader(playlist).save(context, "age.json");

        // Each manager class reads the same age.json and keeps its own status. Their static
        // accessors differ in name (getActionPrefix or getPrefix, getStatus or readStatus).
        Radio87357_PlaylistManager first = Robolectric.setupService(Radio87357_PlaylistManager.class);
        first.onHandleIntent(loadWithAge(Radio87357_PlaylistManager.getActionPrefix(), day));
        assertEquals(PlaylistStatus.STALE, Radio87357_PlaylistManager.getStatus(first));
        // createLoadIntent puts MAX_AGE 0, so the same two-day-old file now loads FRESH.
        first.onHandleIntent(Radio87357_PlaylistManager.createLoadIntent(first, "age.json"));
        assertEquals(PlaylistStatus.FRESH, Radio87357_PlaylistManager.getStatus(first));

        Radio87358_PlaylistManager second = Robolectric.setupService(Radio87358_PlaylistManager.class);
        second.onHandleIntent(loadWithAge(Radio87358_PlaylistManager.getPrefix(), 3 * day));
        assertEquals(PlaylistStatus.FRESH, Radio87358_PlaylistManager.readStatus(second));

        // A playlist made "later than now" (a clock set back) is stale too.
        playlist.createdMillis = System.currentTimeMillis() + day;
        new Playlist.PlaylistLoader(playlist).save(context, "age.json");
        // A further manager class reads the future-dated file that was just saved.
        Radio87359_PlaylistManager third = Robolectric.setupService(Radio87359_PlaylistManager.class);
        third.onHandleIntent(loadWithAge(Radio87359_PlaylistManager.getActionPrefix(), day));
        assertEquals(PlaylistStatus.STALE, Radio87359_PlaylistManager.readStatus(third));
        // Max age 0 accepts even the future creation time.
        third.onHandleIntent(Radio87359_PlaylistManager.createLoadIntent(third, "age.json"));
        assertEquals(PlaylistStatus.FRESH, Radio87359_PlaylistManager.readStatus(third));
    }

    /** An EXPAND handled after a CANCEL reports the cancel once, and CANCELLED_EXPANDING stays. */
    @Test
    public void anExpandAfterACancelIsReportedOnce() {
        Playlist seed = new Playlist("owner", null);
        Radio12888_PlaylistManager first = Robolectric.setupService(Radio12888_PlaylistManager.class);
        Radio12888_PlaylistManager.setCurrentPlaylist(seed);
        // Only a CANCEL comes before this EXPAND, and the seed has no path.
        first.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_EXPANDING", handle(first, new Intent(PREFIX + "action.EXPAND")).getStringExtra(EXTRA + "STATUS"));
        // A size of 1 shows the EXPAND sent its ERROR alone, with no PLAYLIST_EXPANDED as well.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio12888_PlaylistManager.readStatus(first));

        String prefix = Radio87357_PlaylistManager.getActionPrefix();
        List<Intent> heard = new ArrayList<Intent>();
        // The second manager has its own prefix, so its broadcasts go to a separate list and only
        // EXPANDED and ERROR are heard.
        AudioCacheServiceTest.record(heard, prefix + "broadcast.", "PLAYLIST_EXPANDED", "ERROR");
        Radio87357_PlaylistManager second = Robolectric.setupService(Radio87357_PlaylistManager.class);
        Radio87357_PlaylistManager.setCurrentPlaylist(seed);
        second.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Called directly rather than through handle, because handle reads broadcasts and not
        // heard.
        second.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals("CANCELLED_EXPANDING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio87357_PlaylistManager.getStatus(second));

        prefix = Radio87359_PlaylistManager.getActionPrefix();
        // heard is reused, so it is emptied before the third manager's broadcasts arrive.
        heard.clear();
        AudioCacheServiceTest.record(heard, prefix + "broadcast.", "PLAYLIST_EXPANDED", "ERROR");
        Radio87359_PlaylistManager third = Robolectric.setupService(Radio87359_PlaylistManager.class);
        // This class names its setter setLoadedPlaylist.
        Radio87359_PlaylistManager.setLoadedPlaylist(seed);
        third.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // An empty FILENAME extra still gives the single cancel report.
        third.onHandleIntent(new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals("CANCELLED_EXPANDING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio87359_PlaylistManager.readStatus(third));
        // The static current playlists are reset so later tests do not start with this seed.
        Radio12888_PlaylistManager.setCurrentPlaylist(null);
        Radio87357_PlaylistManager.setCurrentPlaylist(null);
        Radio87359_PlaylistManager.setLoadedPlaylist(null);
    }
}
