/*
 * Holds an ordered list of tracks and a current index, which advance and previous move in
 * sequential or shuffled order under the repeat mode. PlaylistExpander builds a playlist from
 * resource arrays, either as they stand or with each remote M3U entry fetched and replaced by its
 * tracks, and another thread can cancel it mid-fetch. PlaylistLoader writes a playlist to a
 * private JSON file and reads it back whole. It records the creation time, and it sets failure and
 * cancellation flags for the caller to poll.
 */
package com.mivorio.dev137436.app222557;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's tracks, which one is current, and the order the next and previous steps take.
 * Screens and the audio service share one instance, so the current index is the one they both see.
 */
public class Playlist {

    public enum PlaybackOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     * Only an ended track is repeated or stops the playlist at its end.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * One generator, shared by the reshuffle of every playlist.
     */
    private static final Random random = new Random();

    /** The owner screen's class name; two playlists with the same id are the same playlist. */
    public String id;
    public String playlistName;
    /** The asset folder that asset tracks' uris are relative to. */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * When the tracks were read from the resources or fetched. Saving keeps it, so re-saving a
     * loaded playlist does not make it fresh again.
     */
    public long createdMillis;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; every setter and step keeps this value either -1 or a valid index
     * into items.
     */
    private int currentIndex = -1;
    /** Shuffle order: a permutation of the indexes, made when shuffle first needs it. */
    private int[] shuffleOrder;

    public Playlist(String id, String playlistName) {
        this.id = id;
        this.playlistName = playlistName;
    }

    /**
     * True when the track arrays list a remote playlist, whose entries must be fetched in the
     * background before the screen has its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array. A type name outside TrackType makes valueOf throw
        // IllegalArgumentException. A PLAYLIST entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Comparison keeps no shared state, so there is nothing to prepare; callers call it first. */
    public static void prepare() {
    }

    /** True only for this very instance: the list the caller shows is the one the service holds. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same screen's playlist, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two playlists with no id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem's own sameness test rather than reference equality, and the first
            // match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track. An ended track is played again under ONE_TRACK, and after the
     * last one the playlist stops (no current track) under OFF. A manual step always moves on and
     * wraps around. In shuffle every track comes once before the order is shuffled again.
     */
    public void advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // Replaying an ended track means leaving the index as it is. With no current track this
        // falls through and starts like any other repeat.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Wrapping is allowed unless an ended track reaches the end with repeat off. Example,
        // sequential with 3 tracks at index 2: COMPLETED under OFF gives -1 and playback stops,
        // while MANUAL or ALL_TRACKS gives 0.
        boolean wrap = reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF;
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // With no current track the position is -1, so the next track is the first in the
            // shuffle order.
            int position = positionInShuffle();
            if (position + 1 < count) {
                currentIndex = shuffleOrder[position + 1];
            } else if (wrap) {
                // The track that just ended is still current, so reshuffle moves it off the front
                // and it is not heard twice in a row.
                reshuffle();
                currentIndex = shuffleOrder[0];
            } else {
                currentIndex = -1;
            }
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else {
            currentIndex = wrap ? 0 : -1;
        }
    }

    /** Steps back the way advance came, wrapping from the first track to the last. */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
        } else if (playbackOrder == PlaybackOrder.SHUFFLE) {
            int position = positionInShuffle();
            // A current track outside the order (position -1), or one at the start of the order,
            // steps to the order's last entry.
            currentIndex = shuffleOrder[position > 0 ? position - 1 : count - 1];
        } else {
            // From the first track, or from no track (-1), this goes to the last one: with 4
            // tracks, index 0 or -1 gives 3.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : count - 1;
        }
    }

    /** Where the current track is in the shuffle order, made first if the tracks changed. */
    private int positionInShuffle() {
        // Only a change in the number of tracks makes a new order here.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            reshuffle();
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == currentIndex) {
                return i;
            }
        }
        // Reached when there is no current track.
        return -1;
    }

    /** A new order, which does not start with the current track when there are others. */
    private void reshuffle() {
        int count = items.size();
        shuffleOrder = new int[count];
        for (int i = 0; i < count; i++) {
            shuffleOrder[i] = i;
        }
        // Fisher–Yates shuffle: each i swaps with a random index at or below it, so every
        // permutation is equally likely.
        for (int i = count - 1; i > 0; i--) {
            int other = random.nextInt(i + 1);
            int swap = shuffleOrder[i];
            shuffleOrder[i] = shuffleOrder[other];
            shuffleOrder[other] = swap;
        }
        // If the current track lands first, it trades places with the last one. Example, 3 tracks
        // with current 1: [1, 2, 0] becomes [0, 2, 1].
        if (count > 1 && shuffleOrder[0] == currentIndex) {
            shuffleOrder[0] = shuffleOrder[count - 1];
            shuffleOrder[count - 1] = currentIndex;
        }
    }

    /**
     * Builds a playlist from the screen's track arrays: directly with fromResources, or with
     * expand, which fetches each remote playlist entry and lists its tracks in its place. expand
     * runs on the manager's worker thread and cancel() comes from the main thread.
     */
    public static class PlaylistExpander {
        /** The asset folder; it becomes the playlist's folder. */
        public String path;
        /** The owner screen's class name; it becomes the playlist's id. */
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String playlistName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Written on the worker thread and read from the main thread, hence volatile. running is
         * true only inside expand, and finished is set once expand ends, however it ends.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /** The fetch under way, so cancel() can close it rather than wait for its timeout. */
        private volatile HttpURLConnection connection;

        /** The screens' form; fromResources is handed the Context that reads the arrays. */
        public PlaylistExpander(Context context) {
            // The context is not kept; the expander has no name, and no owner until ownerClassName
            // is set.
            this.playlistName = null;
        }

        public PlaylistExpander(String id, String playlistName) {
            this.ownerClassName = id;
            this.playlistName = playlistName;
        }

        /** Lists the tracks as the arrays give them, fetching nothing. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileValues = resources.getStringArray(files);
            String[] titleValues = resources.getStringArray(titles);
            String[] descriptionValues = resources.getStringArray(descriptions);
            String[] typeValues = resources.getStringArray(types);
            // The file array fixes the count; the title, description and type arrays must be at
            // least as long, or the index goes out of bounds.
            for (int i = 0; i < fileValues.length; i++) {
                items.add(new AudioItem(fileValues[i], titleValues[i], descriptionValues[i], AudioItem.TrackType.valueOf(typeValues[i])));
            }
            return this;
        }

        /**
         * Lists the tracks, putting the entries of each remote playlist (an extended M3U) in its
         * place. A fetch that fails fails the whole expansion, and build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // Checking cancelled before each entry stops the loop at the first entry after
                // cancel().
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        fetchEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // A fetch that cancel() closed is a cancel, not a failure.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                // Runs on success, failure and cancel alike, and also when an unknown type name
                // escapes as IllegalArgumentException, so isFinished turns true once expand
                // returns or throws.
                connection = null;
                running = false;
                finished = true;
            }
            return this;
        }

        private void fetchEntries(String playlistUri, String title, String description) throws IOException {
            // Parsing the address first means a malformed one fails as MalformedURLException
            // before anything is opened. It also gives the base that relative entries resolve
            // against.
            URL url = new URL(playlistUri);
            HttpURLConnection fetch = HttpHelper.connect(playlistUri, null, MetadataTask.TIMEOUT_MILLIS, MetadataTask.TIMEOUT_MILLIS);
            // Published before the cancelled check: a cancel() that ran before this point found no
            // connection to close, so the check below closes it instead.
            connection = fetch;
            if (cancelled) {
                fetch.disconnect();
                return;
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(fetch.getInputStream(), StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                // Reading also stops between lines once cancelled. A cancel() that closes the
                // connection mid-read ends the fetch with an IOException, which expand treats as a
                // cancel.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is whatever follows the first comma: "#EXTINF:-1,Morning Show"
                        // gives "Morning Show"; with no comma the entry has no title of its own.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative entry, such as a bare file name, is resolved against the
                        // playlist's own location.
                        String entryUri = new URL(url, line).toString();
                        // An entry without its own title shows the title of the playlist entry it
                        // came from.
                        String shownTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
                        items.add(new AudioItem(entryUri, shownTitle, description, entryType(entryUri)));
                        // Cleared so that an #EXTINF title applies only to the entry right after
                        // it.
                        entryTitle = null;
                    }
                }
            } finally {
                fetch.disconnect();
            }
        }

        /**
         * M3U gives no type, and its duration is -1 for files as often as for streams. A path
         * ending in an audio file's extension is a file; a bare mount point is a live stream.
         */
        private static AudioItem.TrackType entryType(String uri) {
            String path = uri.toLowerCase(Locale.US);
            // The query string is dropped before the extension test: "Song.MP3?token=1" becomes
            // "song.mp3" and counts as a file.
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            String[] fileExtensions = {".mp3", ".ogg", ".m4a", ".aac", ".wav", ".flac"};
            for (String extension : fileExtensions) {
                if (path.endsWith(extension)) {
                    return AudioItem.TrackType.URL;
                }
            }
            return AudioItem.TrackType.LIVE_STREAM;
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A cancel that comes after expand has finished still makes this null.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(ownerClassName, playlistName);
            playlist.folder = path;
            playlist.loadMode = loadMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            // The playlist is stamped as made now, and PlaylistLoader's save keeps this stamp.
            playlist.createdMillis = System.currentTimeMillis();
            // The tracks are copied into the new playlist's own list, so later additions to the
            // expander's list do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            // Pending means expand has not started yet; calling fromResources alone leaves the
            // expander pending.
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local, because expand may clear the field at any moment.
            // Disconnecting makes a read blocked in fetchEntries fail at once.
            HttpURLConnection fetch = connection;
            if (fetch != null) {
                fetch.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. cancelState is set from
     * the main thread while load runs on the manager's worker thread.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelState {
            NONE, CANCELLED
        }

        public volatile LoaderCancelState cancelState = LoaderCancelState.NONE;
        /** When the loaded playlist's tracks were made; the managers judge its age by it. */
        public long createdMillis;

        private final Playlist playlist;
        /** Read whole by load, so a damaged file ends in ERROR_LOADING rather than a half list. */
        private Playlist loaded;
        private volatile boolean running;
        private volatile boolean started;
        private boolean failed;

        public PlaylistLoader() {
            // With no playlist to save, this loader can only load.
            this.playlist = null;
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String file) throws IOException {
            // started never goes back to false, so isPending is true only before the first load or
            // save.
            started = true;
            running = true;
            try {
                FileInputStream in = context.openFileInput(file);
                String text;
                try {
                    text = HttpHelper.readAll(in);
                } finally {
                    in.close();
                }
                // A cancel seen after reading leaves loaded null, so readPlaylist gives null and
                // failed stays false.
                if (isCancelled()) {
                    return;
                }
                loaded = fromJson(new JSONObject(text));
                createdMillis = loaded.createdMillis;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + file, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /** The playlist that load read, or null when it read none (cancelled). */
        public Playlist readPlaylist(Context context) {
            // The context is not used.
            return loaded;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist(text(json, "id"), text(json, "playlistName"));
            result.folder = text(json, "folder");
            // These keys are required: getString, getLong and getInt throw JSONException when a
            // key is absent, unlike the fields read through text.
            result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.createdMillis = json.getLong("createdMillis");
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                result.items.add(item);
            }
            // Set after the tracks are added, so the stored index is checked against the loaded
            // count; an index past the end reads back as -1.
            result.setCurrentIndex(json.getInt("currentIndex"));
            return result;
        }

        public void save(Context context, String file) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject out = new JSONObject();
                out.put("createdMillis", playlist.createdMillis);
                out.put("id", playlist.id);
                out.put("playlistName", playlist.playlistName);
                out.put("folder", playlist.folder);
                out.put("loadMode", playlist.loadMode.name());
                out.put("playbackOrder", playlist.playbackOrder.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The raw index is stored, -1 included.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
                FileOutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Playlist can't be written as JSON", e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /** A null value is left out of the JSON, so a missing key reads back as null. */
        private static String text(JSONObject object, String key) throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelState == LoaderCancelState.CANCELLED;
        }

        /** The last load or save ended in an error. */
        public boolean hasFailed() {
            return failed;
        }
    }
}
