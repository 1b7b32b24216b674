/*
 * Tests AudioCacheMap on its own, with no service: how merging another map decides each item, and
 * which file is evicted once more items are cached than the capacity allows.
 */
package com.pridaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The map's own rules: what a merge takes, and which file goes when it is full.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergeAddsMissingItemsAndCachedOnesOverUncached() {
        // Capacity 10 with no listener, so nothing here can be evicted or reported.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("kept", "/mine/kept.mp3");
        map.setFlag("kept", true);
        map.setPath("stale", "/mine/stale.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("kept", "/theirs/kept.mp3");
        other.setFlag("kept", true);
        other.setPath("stale", "/theirs/stale.mp3");
        other.setFlag("stale", true);
        other.setStatus("new", CacheItem.Status.ERROR);

        map.mergeFrom(other);

        // Both maps cache "kept", so this map's own path stays.
        assertEquals("/mine/kept.mp3", map.getPath("kept"));
        // "stale" is uncached here but cached in the other map, so the other map's path and flag
        // win.
        assertEquals("/theirs/stale.mp3", map.getPath("stale"));
        assertTrue(map.isCached("stale"));
        assertEquals(CacheItem.Status.ERROR, map.getItem("new").status);
        // Changing the other map after the merge leaves this map's item unchanged, so the test
        // expects merge to copy items rather than share them.
        other.setStatus("new", CacheItem.Status.READY);
        assertEquals(CacheItem.Status.ERROR, map.getItem("new").status);
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyCachedFileGoes() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deletion as the uri and whether it succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, file, success) -> deleted.add(fromUri + " " + success));
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        for (String name : new String[]{"a", "b", "c"}) {
            File file = new File(dir, name);
            assertTrue(file.createNewFile());
            map.setPath(name, file.getPath());
            map.setStatus(name, CacheItem.Status.DOWNLOADED);
        }
        // Flagging a and b fills the map. Unflagging a and flagging it again makes b the least
        // recently cached, so flagging c, the third, evicts b.
        map.setFlag("a", true);
        map.setFlag("b", true);
        map.setFlag("a", false);
        map.setFlag("a", true);
        map.setFlag("c", true);

        assertEquals("[b true]", deleted.toString());
        assertFalse(new File(dir, "b").exists());
        assertFalse(map.isCached("b"));
        // The evicted item stays in the map with its status set back to READY.
        assertEquals(CacheItem.Status.READY, map.getItem("b").status);
        assertTrue(map.isCached("a") && map.isCached("c"));
    }
}
