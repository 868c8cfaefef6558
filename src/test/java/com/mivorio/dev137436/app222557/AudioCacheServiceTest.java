package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app222557.stubs.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.mivorio.dev137436.app222557.";
    static final String CACHE = "audio_cache.dat";
    static final String SCREEN_CACHE = "Radio12888_cache.dat";
    static final String OTHER_CACHE = "other_cache.dat";

    private Station station;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /** Every AudioCache and FileDownloader broadcast, in order. */
    private final List<Intent> heard = new ArrayList<>();
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws Exception {
        station = Station.start(0);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        recorder = record(heard, P, "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The receivers and the map registry are process-wide, so nothing may leak into the next test.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap(SCREEN_CACHE, null);
        AudioCacheService.registerCacheMap(OTHER_CACHE, null);
        station.stop();
    }

    @Test
    public void downloadsTrackIntoCacheAndPlays() throws Exception {
        String uri = station.url("/files/morning.mp3");
        service.setCurrentFile(CACHE);
        runLoader();
        Intent play = new Intent("test.PLAY");
        service.startDownload(uri, false, true, PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        assertEquals("Downloading", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        runDownloader();
        runSaver();

        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states(uri).toString());
        Intent progress = last(P + "FileDownloader.broadcast.PROGRESS");
        long size = new File(service.getFilePath(uri)).length();
        assertTrue(size > 40000);
        assertEquals(size, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(size, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(service.isCached(uri));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        CacheItem saved = AudioCacheLoader.read(app, CACHE).getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertEquals(service.getFilePath(uri), saved.fileName);
        assertTrue(saved.downloaded);
    }

    @Test
    public void refusedTypeAndFailingUrlEndInError() throws Exception {
        String[][] cases = {{"/page.html", "Unacceptable content-type."}, {"/files/missing.mp3", "HTTP 404 Not Found"}};
        for (String[] c : cases) {
            String uri = station.url(c[0]);
            service.startDownload(uri, false, false, null);
            runDownloader();
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            Intent error = last(P + "AudioCache.broadcast.ERROR");
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith(c[1]));
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsDownloadAndTheQueuedOneStillRuns() throws Exception {
        // A live stream never ends by itself, so the download is still running when the cancel comes.
        final String uri = station.url("/stream/live");
        Station files = Station.start(0);
        final String queued = files.url("/files/home.mp3");
        service.startDownload(uri, false, false, null);
        final Intent request = next(FileDownloader.class);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        waitFor(() -> (service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING) && (station.getListeners() == 1));
        // The worker thread is busy, so the next download waits in the queue.
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        shadowOf(worker).pause();
        service.startDownload(queued, false, false, null);
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        service.cancelDownload(uri);
        downloader.onStartCommand(next(FileDownloader.class), 0, 3);
        station.stop();
        thread.join(10000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        shadowOf(worker).unPause();
        waitFor(() -> service.getItem(queued).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(shadowOf(service).isForegroundStopped());
        // A cancel with only its action, for whatever runs, finds nothing running now.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 4);
        files.stop();
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        service.setCurrentFile(CACHE);
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE);
        final String uri = station.url("/files/home.mp3");
        final File file = new File(map.createPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);

        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        waitFor(() -> !service.isCached(uri));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertEquals(file.getPath(), last(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void loadsCacheMergesScreenCacheAndSavesAgain() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(1024, null);
        stored.setState("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, CACHE, stored);
        AudioCacheMap screens = new AudioCacheMap(1024, null);
        screens.setState("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.write(app, SCREEN_CACHE, screens);

        service.setCurrentFile(CACHE);
        runLoader();
        service.loadMergeCache(SCREEN_CACHE);
        runLoader();
        waitFor(() -> !app.getFileStreamPath(SCREEN_CACHE).exists());
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        runSaver();

        assertEquals(CACHE, heard.get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals(SCREEN_CACHE, last(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap saved = AudioCacheLoader.read(app, CACHE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, saved.getState("http://a/2.mp3"));
        // A merged file is never asked for again.
        service.loadMergeCache(SCREEN_CACHE);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        String uri = station.url("/files/listen.mp3");
        String missing = station.url("/files/missing.mp3");
        service.setCurrentFile(CACHE);
        service.startDownload(uri, false, false, null);
        service.startDownload(missing, false, false, null);
        service.setCurrentFile(OTHER_CACHE);
        runDownloader();
        runDownloader();
        Intent intent = next(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        idle();

        assertTrue(AudioCacheLoader.read(app, CACHE).isDownloaded(uri));
        assertFalse(service.hasItem(uri));
        // The failed one lets its hold go too, and can be asked for again.
        assertTrue(shadowOf(service).isForegroundStopped());
        service.startDownload(missing, false, false, null);
        next(FileDownloader.class);
    }

    @Test
    public void cachedCopyIsReusedUnlessItsFileIsGone() throws Exception {
        String uri = station.url("/files/listen.mp3");
        service.setCurrentFile(CACHE);
        runLoader();
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(download, 0, 1);
        runDownloader();
        runSaver();
        service.onStartCommand(download, 0, 1);
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);

        // The early return took no foreground hold, so the next download's end lets it go and saves.
        new File(service.getFilePath(uri)).delete();
        service.onStartCommand(download, 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
        runDownloader();
        assertTrue(shadowOf(service).isForegroundStopped());
        runSaver();
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheLoader.read(app, CACHE).getState(uri));
    }

    @Test
    public void noDownloadWithoutCacheStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.startDownload(station.url("/files/home.mp3"), false, false, null));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    private List<CacheItem.CacheState> states(String uri) {
        List<CacheItem.CacheState> states = new ArrayList<>();
        for (Intent intent : heard) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE")) && intent.getAction().endsWith("STATUS_CHANGE")) {
                states.add(CacheItem.CacheState.valueOf(intent.getStringExtra(P + "extra.STATUS")));
            }
        }
        return states;
    }

    private Intent last(String action) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (action.equals(heard.get(i).getAction())) {
                return heard.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    /** The next service intent for the class; intents for others are dropped. */
    private Intent next(Class<?> serviceClass) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no start of " + serviceClass.getSimpleName());
    }

    private void runLoader() {
        Intent intent = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runSaver() {
        Intent intent = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runDownloader() {
        Intent intent = next(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** Keeps every local broadcast of the actions (prefix + action, CATEGORY_DEFAULT) in heard, in order. */
    static BroadcastReceiver record(final List<Intent> heard, String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        return recorder;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that finishes on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
