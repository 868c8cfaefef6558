/*
 * Starts SetRingtoneService in Robolectric for one track, then checks the broadcast it answers
 * with, the media store row and file it writes, and the default that RingtoneManager then holds.
 * Tracks come from a local Station, the MediaStoreStub provider keeps the rows, and
 * AudioCacheServiceTest.record collects the RINGTONE_SET and ERROR broadcasts into answers.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app222557.stubs.MediaStoreStub;
import com.mivorio.dev137436.app222557.stubs.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's actions and extras.
     */
    private static final String P = "com.mivorio.dev137436.app222557.SetRingtoneService.";

    private Station station;
    private Application app;
    private MediaStoreStub media;
    private final List<Intent> answers = new ArrayList<>();
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws Exception {
        station = Station.start(0);
        app = RuntimeEnvironment.getApplication();
        // Registered under the media authority, so the service's MediaStore inserts land in
        // media.rows.
        media = Robolectric.buildContentProvider(MediaStoreStub.class).create("media").get();
        recorder = AudioCacheServiceTest.record(answers, P, "RINGTONE_SET", "ERROR");
    }

    @After
    public void tearDown() {
        // The receiver is unregistered and the cache map reset because both outlive a test; the
        // second test registers a map of its own.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        station.stop();
    }

    @Test
    public void setsDownloadedTrackAsRingtone() throws Exception {
        Intent answer = set(station.url("/files/morning.mp3"), RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "RINGTONE_SET", answer.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = media.rows.get(ContentUris.parseId(uri));
        // The display name is the item's title plus .mp3, filed under Ringtones for TYPE_RINGTONE.
        assertEquals("Morning Light.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // IS_PENDING back at 0 shows that the write finished.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(media.file(uri).length() > 40000);
    }

    @Test
    public void cachedCopyServesAsAlarmEvenWhenUrlFails() throws Exception {
        String url = station.url("/files/gone.mp3");
        File cached = File.createTempFile("cached", ".mp3");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[1234]);
        out.close();
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        // A flagged entry with a path points the service at the 1234-byte file, so it never needs
        // the failing URL; the stored file's length shows the copy came from the cache.
        cache.setPath(url, cached.getPath());
        cache.setFlag(url, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);

        assertEquals(P + "RINGTONE_SET", set(url, RingtoneManager.TYPE_ALARM).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertEquals("Alarms", media.rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(1234, media.file(uri).length());
    }

    @Test
    public void failingTrackAnswersError() throws Exception {
        Intent answer = set(station.url("/files/gone.mp3"), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(P + "ERROR", answer.getAction());
        // The station's 404 reaches the answer's message, and no default is set and no row is left
        // behind.
        assertTrue(answer.getStringExtra("com.mivorio.dev137436.app222557.extra.ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }

    private Intent set(String url, int type) throws Exception {
        AudioItem item = new AudioItem(url, "Morning Light", "", AudioItem.TrackType.URL);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type);
        // The answer may come later, so waitFor polls answers until one is recorded, and only the
        // first one is returned.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        AudioCacheServiceTest.waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }
}
