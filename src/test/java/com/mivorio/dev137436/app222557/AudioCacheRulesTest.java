package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    @Test
    public void statesCreateItemsAndReportOnlyChanges() {
        final List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.statusListener = new CacheManager.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState state) {
                heard.add(key + " " + state);
            }
        };
        assertEquals(CacheItem.CacheState.NONE, map.getItem("a").state);
        assertFalse(map.contains("a"));
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.DOWNLOADING);
        assertEquals("[a QUEUED, a DOWNLOADING]", heard.toString());
        assertTrue(map.contains("a"));
        assertFalse(map.isDownloaded("a"));
    }

    @Test
    public void leastRecentlyUsedItemAndItsFileGoAtCapacity() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onFileDeleted(String key, String path, boolean done) {
                deleted.add(key + " " + done);
            }
        });
        File file = File.createTempFile("evicted", ".mp3");
        map.setPath("a", file.getPath());
        map.setFlag("a", true);
        map.setState("b", CacheItem.CacheState.READY);
        map.setState("c", CacheItem.CacheState.READY);
        assertEquals("[a true]", deleted.toString());
        assertFalse(file.exists());
        assertFalse(map.contains("a"));
    }

    @Test
    public void mergeAddsItemsAndTheOtherMapWins() {
        AudioCacheMap loaded = new AudioCacheMap(1024, null);
        loaded.setState("kept", CacheItem.CacheState.DOWNLOADED);
        loaded.setState("both", CacheItem.CacheState.QUEUED);
        loaded.setState("blank", CacheItem.CacheState.ERROR);
        AudioCacheMap active = new AudioCacheMap(1024, null);
        active.setState("both", CacheItem.CacheState.DOWNLOADED);
        active.setFlag("both", true);
        active.setState("new", CacheItem.CacheState.CANCELLED);
        active.setSize("blank", 0);

        loaded.mergeFrom(active);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("kept"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("both"));
        assertTrue(loaded.isDownloaded("both"));
        assertEquals(CacheItem.CacheState.CANCELLED, loaded.getState("new"));
        assertEquals(CacheItem.CacheState.ERROR, loaded.getState("blank"));
    }

    @Test
    public void mimeCheckComparesTheBareTypeIgnoringCase() throws Exception {
        List<String> refused = Collections.singletonList("text/html");
        assertTrue(HttpHelper.isUnacceptableType(answering("text/html"), refused));
        assertTrue(HttpHelper.isUnacceptableType(answering("Text/HTML; charset=utf-8"), refused));
        assertFalse(HttpHelper.isUnacceptableType(answering("audio/mpeg"), refused));
        assertFalse(HttpHelper.isUnacceptableType(answering(null), refused));
    }

    private static HttpURLConnection answering(final String contentType) throws Exception {
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }
}
