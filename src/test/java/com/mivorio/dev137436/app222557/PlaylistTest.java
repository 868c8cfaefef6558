/*
 * Tests Playlist on its own: stepping through tracks under each RepeatMode and PlaybackOrder,
 * judging from resource arrays whether a list needs expanding, expanding remote playlists from a
 * Station with failure and cancel, and the JSON save and load round trip. playlist(count) builds
 * each list through PlaylistExpander with URL entries, so every stepping test starts from the same
 * shape. giving wraps the application context in Resources whose getStringArray answers by id, so
 * isExpandable can be fed any arrays without resource files.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.mivorio.dev137436.app222557.stubs.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1:8765/files/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "URL";
        }
        // new String[count] passes all-null descriptions; the JSON test expects item 0's
        // description to read back as null.
        return new Playlist.PlaylistExpander("owner", "name").expand(files, titles, new String[count], types).build();
    }

    @Test
    public void sequentialStepsFollowRepeatMode() {
        Playlist list = playlist(3);
        // Index 2 is the last of three tracks.
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals("an ended last track stops the list when repeat is off", -1, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Unlike COMPLETED, a MANUAL step from the last track wraps to 0 even with repeat off.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // previous from index 0 wraps back to the last index, 2.
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 on COMPLETED, but MANUAL still moves on, here wrapping from 2 to
        // 0.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(0));
        assertFalse(list.isCurrentIndex(1));
        // Index 3 is out of range for three tracks; it clears the current track to -1 instead of
        // being clamped.
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        Playlist list = playlist(5);
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // Five COMPLETED steps from no current track; a set of size 5 proves each track was played
        // exactly once.
        for (int i = 0; i < 5; i++) {
            list.advance(Playlist.AdvanceReason.COMPLETED);
            played.add(list.getCurrentIndex());
        }
        assertEquals(5, played.size());
        assertFalse(played.contains(-1));
        int last = list.getCurrentIndex();
        // previous followed by MANUAL lands on the same last track, so the shuffle order is kept
        // and not drawn again.
        list.previous();
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, list.getCurrentIndex());
        // With repeat off and the round used up, COMPLETED stops at -1.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS a COMPLETED from the last track starts a new round.
        list.setCurrentIndex(last);
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertTrue("a new round does not start with the track just played", list.getCurrentIndex() != last && list.getCurrentIndex() >= 0);
    }

    /** A context whose string array 1 is types and any other is files. */
    private Context giving(final String[] types, final String[] files) {
        final Resources base = context.getResources();
        // Built from the real assets, metrics and configuration, so only getStringArray differs
        // from the app's Resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Every test calls isExpandable with ids 1 and 2, so id 1 gets the types and id 2
                // gets the files.
                return id == 1 ? types : files;
            }
        };
        return new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void expandableWhenTheArraysListARemotePlaylist() {
        // Index 1 is PLAYLIST and has the file b.m3u, so the arrays are expandable.
        assertTrue(Playlist.isExpandable(giving(new String[] {"URL", "PLAYLIST"}, new String[] {"a.mp3", "b.m3u"}), 1, 2));
        // LIVE_STREAM is not PLAYLIST, so there is nothing to expand.
        assertFalse(Playlist.isExpandable(giving(new String[] {"URL", "LIVE_STREAM"}, new String[] {"a.mp3", "b"}), 1, 2));
        // A playlist entry without its file, or past the end of the files, is not one.
        assertFalse(Playlist.isExpandable(giving(new String[] {"PLAYLIST"}, new String[] {""}), 1, 2));
        // The types array is longer than the files array: the PLAYLIST at index 1 has no file.
        assertFalse(Playlist.isExpandable(giving(new String[] {"URL", "PLAYLIST"}, new String[] {"a.mp3"}), 1, 2));
    }

    @Test
    public void expansionFailsOnAMissingPlaylistAndStopsOnCancel() throws Exception {
        Station station = Station.start(0);
        try {
            String[] one = {"x"};
            // The Station lacks this playlist, so build returns null, and the failure is not
            // counted as a cancel.
            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("owner", "name")
                    .expand(new String[] {station.url("/playlists/none.m3u")}, one, one, new String[] {"PLAYLIST"});
            assertNull(missing.build());
            assertFalse(missing.isCancelled());

            // An endless stream read as a playlist: only cancel() ends the fetch.
            final Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander("owner", "name");
            // expand blocks while it reads, so it runs on a worker thread that the test can
            // cancel.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    endless.expand(new String[] {station.url("/stream/live")}, one, one, new String[] {"PLAYLIST"});
                }
            });
            worker.start();
            // Waits until the Station counts a listener, meaning the fetch has connected, or the
            // worker has already ended.
            while (station.getListeners() == 0 && worker.isAlive()) {
                Thread.sleep(10);
            }
            assertTrue(endless.isRunning());
            endless.cancel();
            // The 5 s bound makes a fetch that ignores cancel fail the next assert instead of
            // hanging the test.
            worker.join(5000);
            assertTrue(endless.isFinished() && endless.isCancelled());
            assertNull(endless.build());
        } finally {
            // Stopped in finally so the server is freed even when an assert fails.
            station.stop();
        }
    }

    @Test
    public void jsonRoundTripKeepsTracksSettingsAndCreationTime() throws Exception {
        Playlist list = playlist(2);
        list.folder = "Radio87359/radio_playlist_4";
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A fixed creation time that cannot be mistaken for the current clock after loading.
        list.createdMillis = 1234L;
        list.getItem(1).type = AudioItem.TrackType.LIVE_STREAM;
        list.getItem(1).artist = "Artist";
        list.setCurrentIndex(1);
        new Playlist.PlaylistLoader(list).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load reads the file and sets createdMillis; readPlaylist then builds the list, so it
        // needs load first.
        loader.load(context, "list.json");
        Playlist read = loader.readPlaylist(context);
        assertEquals(1234L, loader.createdMillis);
        // isSameAs and areSame compare the lists and items; folder, modes, index and artist are
        // checked one by one.
        assertTrue(read.isSameAs(list));
        assertEquals(list.folder, read.folder);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, read.playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertTrue(AudioItem.areSame(list.getItem(1), read.getItem(1)));
        assertEquals("Artist", read.getItem(1).artist);
        assertNull(read.getItem(0).description);

        // Saving what was loaded keeps its age: a re-save does not make a stale list fresh.
        new Playlist.PlaylistLoader(read).save(context, "list.json");
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertEquals(1234L, loader.createdMillis);

        // Overwrites the file with JSON cut off partway.
        FileOutputStream out = context.openFileOutput("list.json", Context.MODE_PRIVATE);
        out.write("{\"items\":".getBytes("UTF-8"));
        out.close();
        // FileNotFoundException is a subclass of IOException, so it must be caught first to tell a
        // damaged file from a missing one.
        try {
            new Playlist.PlaylistLoader().load(context, "list.json");
            fail();
        } catch (FileNotFoundException e) {
            fail("a damaged file is an error, not a missing one");
        } catch (IOException expected) {
            // ERROR_LOADING in the managers
        }
    }
}
