/*
 * Tests the audio cache service by sending it intents and running them, with any services they
 * start, to completion through AppHost, while a local HTTP server stands in for remote audio.
 * Every local broadcast is collected so tests can count and inspect them by action, and the
 * running service is reached through its binder so its map can be checked directly. Cache files
 * are checked on disk by reading them back into a map. Because AppHost's map of running services
 * is static, each test ends by stopping them, unregistering the receiver and stopping the server.
 */
package com.pridaRa;

import static com.pridaRa.AppHost.CACHE;
import static com.pridaRa.AppHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache service's jobs, driven by intents with the services it starts run on theirs, against
 * an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every local broadcast in the order it was delivered; received picks them out by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.listen(receiver);
        // Port 0 makes the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Answers every path with the body "sound of " plus the path, typed audio/mpeg for
            // .mp3 and text/html otherwise.
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("sound of " + path).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            boolean accepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.sendResponseHeaders(!accepted ? 406 : path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Ends with a slash, so a name such as "a.mp3" is appended directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stopping the services first keeps a controller from this test from being reused by the
        // next one.
        AppHost.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Adds the extra only for a String or Boolean value, then runs every started service to
     * completion, so by the time send returns the job and its broadcasts are done.
     */
    private void send(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(CACHE + "action." + action);
        if (value instanceof String) intent.putExtra(EXTRA + extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(EXTRA + extra, (Boolean) value);
        app.startService(intent);
        AppHost.runStartedServices();
    }

    /**
     * The running service, as a client that binds to it gets it.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService service() {
        // Works only while the cache service is in AppHost's running map; onBind returns the
        // ServiceBinder through which the service is reached.
        Service service = AppHost.running.get(AudioCacheService.class.getName()).get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) found.add(intent);
        }
        return found;
    }

    /**
     * Idles the main looper until a broadcast arrives, for work done by an AsyncTask.
     */
    private void awaitBroadcast(String action) throws InterruptedException {
        // Tries up to 500 times, 10 ms apart, or about five seconds, then returns without failing,
        // leaving the caller's assertion to fail.
        for (int i = 0; i < 500 && received(action).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean isCachedIn(File file, String uri) throws Exception {
        // Reads the file as saved on disk, apart from the service's map in memory.
        return AudioCacheMap.read(file).isCached(uri);
    }

    @Test
    public void downloadsIntoTheCacheSendsAutoplayAndSavesWhenTheLastEnds() throws Exception {
        // Loading makes "downloads" the current cache file, so the save after the downloads writes
        // to it.
        send("LOAD_CACHE", "FILENAME", "downloads");
        // The PendingIntent sends a normal broadcast, not a local one, so it shows up in the
        // shadow application's broadcast list rather than in broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // This download is only queued; the send below runs it together with the second one, so
        // both are in progress before either ends.
        app.startService(new Intent(app, AudioCacheService.class).setAction(CACHE + "action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", base + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        send("DOWNLOAD", "FROM_URI", base + "b.mp3");

        assertEquals(2, received(CACHE + "broadcast.DOWNLOADING").size());
        assertEquals(2, received(CACHE + "broadcast.DOWNLOADED").size());
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            assertTrue(service().isItemCached(base + name));
            assertArrayEquals(("sound of /" + name).getBytes("UTF-8"),
                    Files.readAllBytes(new File(service().getItemPath(base + name)).toPath()));
            assertTrue(isCachedIn(app.getFileStreamPath("downloads"), base + name));
        }
        // The file is stored in the cache directory under the last segment of its URI.
        assertEquals(new File(service().getCacheDirectory(), "a.mp3").getPath(), service().getItemPath(base + "a.mp3"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A save follows once the last of the running downloads has ended.
        assertFalse(received(CACHE + "broadcast.SAVED").isEmpty());
    }

    @Test
    public void aCachedItemIsNotFetchedAgainAndAnEmptyUriIsRefused() throws Exception {
        send("LOAD_CACHE", "FILENAME", "again");
        send("DOWNLOAD", "FROM_URI", base + "a.mp3");
        // The second request for a cached URI starts no download and sends ALREADY_IN_CACHE
        // instead.
        send("DOWNLOAD", "FROM_URI", base + "a.mp3");
        // download refuses an empty URI by returning false.
        assertFalse(service().download("", false, false, null));
        send("DOWNLOAD", "FROM_URI", base + "b.mp3");

        assertEquals(1, received(CACHE + "broadcast.ALREADY_IN_CACHE").size());
        assertEquals(2, received(CACHE + "broadcast.DOWNLOADED").size());
        // neither request that started no download keeps the cache from being saved after the last one
        assertEquals(2, received(CACHE + "broadcast.SAVED").size());
    }

    @Test
    public void theDownloaderRefusesAnUnacceptableTypeAndAnHttpError() throws Exception {
        send("LOAD_CACHE", "FILENAME", "refusals");
        // Loading a cache file that does not exist already sends ERROR, so that count is taken as
        // the baseline.
        int loadErrors = received(CACHE + "broadcast.ERROR").size();
        // /page is answered 200 but typed text/html, so it is refused for its type; /missing.mp3
        // fails on the 404.
        send("DOWNLOAD", "FROM_URI", base + "page");
        send("DOWNLOAD", "FROM_URI", base + "missing.mp3");

        List<Intent> errors = received("com.example.audioapp.FileDownloader.broadcast.ERROR");
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // Each downloader error also produces exactly one cache ERROR.
        assertEquals(loadErrors + 2, received(CACHE + "broadcast.ERROR").size());
        assertEquals(CacheItem.Status.ERROR, service().getItem(base + "page").status);
        assertEquals(CacheItem.Status.ERROR, service().getItem(base + "missing.mp3").status);
        assertFalse(service().isItemCached(base + "page"));
        assertTrue(received(CACHE + "broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentGoesToThatFile() throws Exception {
        send("LOAD_CACHE", "FILENAME", "before");
        // The download is queued but not run; the send below drains it and the load together, so
        // the cache switches to "after" while the download is still under way.
        app.startService(new Intent(app, AudioCacheService.class).setAction(CACHE + "action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", base + "late.mp3"));
        send("LOAD_CACHE", "FILENAME", "after");

        // The finished download is written into "before" through the updater, and the current map
        // never gets the item.
        assertEquals(1, received("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED").size());
        assertEquals(1, received(CACHE + "broadcast.DOWNLOADED").size());
        assertTrue(isCachedIn(app.getFileStreamPath("before"), base + "late.mp3"));
        assertFalse(service().hasItem(base + "late.mp3"));
    }

    @Test
    public void deletingACachedItemRemovesItsFileAndItCanBeFetchedAgain() throws Exception {
        send("LOAD_CACHE", "FILENAME", "deletes");
        send("DOWNLOAD", "FROM_URI", base + "a.mp3");
        File file = new File(service().getItemPath(base + "a.mp3"));
        send("DELETE", "FROM_URI", base + "a.mp3");
        // The deletion finishes in an AsyncTask, so the test waits for its broadcast.
        awaitBroadcast(CACHE + "broadcast.DELETED");

        // DELETED carries the path of the removed file in TO_PATH.
        assertEquals(file.getPath(), received(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service().isItemCached(base + "a.mp3"));
        // After deletion the same URI downloads again, to the same path.
        send("DOWNLOAD", "FROM_URI", base + "a.mp3");
        assertEquals(2, received(CACHE + "broadcast.DOWNLOADED").size());
        assertTrue(file.exists());
    }

    @Test
    public void aSavedCacheFileLoadsBackWithItsItems() throws Exception {
        send("LOAD_CACHE", "FILENAME", "saved");
        // Sets progress 40 and status CANCELLED, so the reload can show both were saved.
        service().setItemState(base + "x.mp3", 40, CacheItem.Status.CANCELLED);
        service().setItemFlag(base + "y.mp3", true);
        send("SAVE_CACHE", "FILENAME", "saved");
        assertEquals("saved", received(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Destroys the service, so the next load builds a new instance; registering null under
        // "saved" before loading means the checked values must come from the reload.
        AppHost.stopAll();
        AudioCacheService.registerCacheMap("saved", null);
        send("LOAD_CACHE", "FILENAME", "saved");
        assertEquals(1, received(CACHE + "broadcast.LOADED").size());
        assertEquals(40, service().getItem(base + "x.mp3").progress);
        assertEquals(CacheItem.Status.CANCELLED, service().getItem(base + "x.mp3").status);
        assertTrue(service().isItemCached(base + "y.mp3"));
    }

    @Test
    public void aMissingCacheFileIsAnErrorAndItsNameStaysCurrentWithAnEmptyMap() throws Exception {
        send("LOAD_CACHE", "FILENAME", "first");
        service().setItemStatus(base + "x.mp3", CacheItem.Status.QUEUED);
        send("LOAD_CACHE", "FILENAME", "missing");

        // "first" was never saved either, so each of the two loads sends one ERROR.
        assertEquals(2, received(CACHE + "broadcast.ERROR").size());
        // The missing name still becomes current, and its map starts empty, which is why x is
        // gone.
        assertEquals("missing", service().currentFileName);
        assertFalse(service().hasItem(base + "x.mp3"));
    }

    @Test
    public void onlyIfChangedSavesNothingUntilAStatusChanges() throws Exception {
        send("LOAD_CACHE", "FILENAME", "changes");
        // Nothing has changed since the load, so no file is written.
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(app.getFileStreamPath("changes").exists());

        service().setItemStatus(base + "x.mp3", CacheItem.Status.QUEUED);
        // Idling delivers the STATUS_CHANGE broadcast that the status change posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("QUEUED", received(CACHE + "broadcast.STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(app.getFileStreamPath("changes").exists());

        // a change made while a save is on its way stays unsaved when that save ends
        service().saveCache("changes");
        // The short pause makes the change below come after the save has begun.
        Thread.sleep(2);
        service().setItemStatus(base + "y.mp3", CacheItem.Status.QUEUED);
        AppHost.runStartedServices();
        int saves = received(CACHE + "broadcast.SAVED").size();
        // The change made during the earlier save still counts, so this save writes and sends one
        // more SAVED.
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals(saves + 1, received(CACHE + "broadcast.SAVED").size());
    }

    @Test
    public void mergingACacheFileAddsItsItemsAndDeletesIt() throws Exception {
        send("LOAD_CACHE", "FILENAME", "into");
        service().setItemStatus(base + "x.mp3", CacheItem.Status.QUEUED);
        // Another map with y downloaded is written to "merged" and handed to the loader directly.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(base + "y.mp3", CacheItem.Status.DOWNLOADED);
        File file = app.getFileStreamPath("merged");
        other.write(file);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "merged")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AppHost.runStartedServices();

        // LOADED names the merged file, not the current one.
        assertEquals("merged", received(CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service().hasItem(base + "x.mp3"));
        assertTrue(service().hasItem(base + "y.mp3"));
        // The test expects the name to be recorded under "notfound_merged" in the service's
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_merged", false));
        // The file is deleted off the test's thread, so the test polls for up to about five
        // seconds.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    @Test
    public void aCacheFullOfFilesDeletesTheOldestAndReportsIt() throws Exception {
        // Capacity 1, so caching a second file evicts the first.
        AudioCacheMap small = new AudioCacheMap(1, null);
        File first = new File(app.getFilesDir(), "first.mp3");
        File second = new File(app.getFilesDir(), "second.mp3");
        assertTrue(first.createNewFile() && second.createNewFile());
        small.setPath("first", first.getPath());
        small.setPath("second", second.getPath());
        // Registered under "small", this map is used by the load below, so its items and files
        // take part in eviction.
        AudioCacheService.registerCacheMap("small", small);
        send("LOAD_CACHE", "FILENAME", "small");
        service().setItemFlag("first", true);
        service().setItemFlag("second", true);
        // Idling delivers the DELETED broadcast posted by the eviction.
        shadowOf(Looper.getMainLooper()).idle();

        // The broadcast names the evicted item by its key, "first", in FROM_URI.
        assertEquals("first", received(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(first.exists());
        assertFalse(service().isItemCached("first"));
        assertTrue(service().isItemCached("second"));
    }
}
