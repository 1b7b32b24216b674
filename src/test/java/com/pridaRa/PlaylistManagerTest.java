/*
 * Drives PlaylistManager by starting intents that AppHost runs, records every local broadcast the
 * service sends, and compares that list in order with each job's expected outcome. The loaded
 * playlist is static state shared between tests, so setUp clears it, and tearDown stops all
 * services and unregisters the receiver. Further tests reach Playlist.Store's age rule through
 * load intents and call Playlist.Expander directly. The last test keeps the service's worker
 * looper busy so that a cancel arrives while a load is still queued.
 */
package com.pridaRa;

import static com.pridaRa.AppHost.PLAYLIST;
import static com.pridaRa.AppHost.PLAYLIST_EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The playlist service's jobs, driven by intents, then the store's age rule and the expander's
 * matching.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each entry is the action with PLAYLIST + "broadcast." removed, then a space and the
            // STATUS extra when present; for example, broadcast.ERROR with status ERROR_LOADING is
            // recorded as "ERROR ERROR_LOADING".
            String status = intent.getStringExtra(PLAYLIST_EXTRA + "STATUS");
            broadcasts.add(intent.getAction().substring(PLAYLIST.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.listen(receiver);
        // Without this, a playlist left loaded by an earlier test would let the save and expand
        // error cases succeed.
        PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        AppHost.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * startService only queues the intent; runStartedServices carries it out, and the assertions
     * after each call depend on the job having finished here.
     */
    private void run(Intent intent) throws Exception {
        app.startService(intent);
        AppHost.runStartedServices();
    }

    /**
     * Builds an explicit intent to PlaylistManager with action PLAYLIST + "action." + action; the
     * file name is passed as given, including null for CANCEL.
     */
    private Intent intent(String action, String fileName) {
        return new Intent(PLAYLIST + "action." + action, null, app, PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", fileName);
    }

    private static Playlist.Track track(String file) {
        Playlist.Track track = new Playlist.Track();
        track.file = file;
        return track;
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "course";
        playlist.title = "Course";
        playlist.tracks.add(track("lesson1.mp3"));
        playlist.tracks.add(track("bonus.mp3"));
        return playlist;
    }

    /**
     * Mode 0 is private and overwrites any earlier file; the JSON holds only an id, the given
     * timestamp and no tracks.
     */
    private void writeFile(String name, long timestamp) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(("{\"id\": \"old\", \"timestamp\": " + timestamp + ", \"tracks\": []}").getBytes("UTF-8"));
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTracks() throws Exception {
        PlaylistManager.setLoadedPlaylist(playlist());
        run(intent("SAVE", "saved.json"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isSaving(app));
        // Clearing the copy in memory means the checks below can only pass if the load read
        // saved.json back from disk.
        PlaylistManager.setLoadedPlaylist(null);

        run(PlaylistManager.createLoadIntent(app, "saved.json"));

        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("course", loaded.id);
        assertEquals("Course", loaded.title);
        assertEquals("bonus.mp3", loaded.tracks.get(1).file);
        // A completed load moves the status from SAVED to FRESH, and the shared preferences hold
        // that status as a string under STATUS.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertEquals("FRESH", app.getSharedPreferences(PlaylistManager.getPrefsName(), 0)
                .getString("STATUS", null));
    }

    @Test
    public void aLoadThatCannotBeUsedSaysWhy() throws Exception {
        // A file two days old against a one-day limit gives STALE, a missing file gives NOT_FOUND,
        // an empty name gives an error rather than not-found, and saving with nothing loaded
        // fails; each run finishes before the next, which fixes the broadcast order.
        writeFile("stale.json", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        run(intent("LOAD", "stale.json").putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L));
        run(intent("LOAD", "none.json"));
        run(intent("LOAD", ""));
        run(intent("SAVE", "nothing.json"));

        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_LOADING, ERROR ERROR_SAVING]",
                broadcasts.toString());
    }

    @Test
    public void theStoreAcceptsAnyAgeOnlyWhenNoLimitIsGiven() throws Exception {
        // A file an hour in the future still fails a one-day limit, while timestamp 0 loads
        // because createLoadIntent sets no limit; a successful load also reaches
        // AudioService.playlist.
        writeFile("future.json", System.currentTimeMillis() + 3600 * 1000L);
        run(intent("LOAD", "future.json").putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L));
        writeFile("ancient.json", 0);
        run(PlaylistManager.createLoadIntent(app, "ancient.json"));

        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED]", broadcasts.toString());
        assertEquals("old", AudioService.playlist.id);
    }

    @Test
    public void anExpandedPlaylistIsSavedWithItsTitles() throws Exception {
        PlaylistManager.setLoadedPlaylist(playlist());
        // Expanding broadcasts EXPANDED then SAVED; this test does not supply the title,
        // description or type checked here.
        run(AppHost.expandIntent(app, "expanded.json"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("Lesson 1", AudioService.playlist.tracks.get(0).title);

        // Reading the file back through Store shows that the expanded fields survive the save.
        Playlist.Store store = new Playlist.Store();
        store.load(app, "expanded.json");
        Playlist saved = new Playlist(store, app);
        assertEquals("Lesson 1", saved.tracks.get(0).title);
        assertEquals("Greetings", saved.tracks.get(0).description);
        assertEquals("lesson", saved.tracks.get(0).type);
    }

    @Test
    public void expandingWithNothingLoadedIsAnError() throws Exception {
        // setUp left nothing loaded, so the only broadcast is the error and no save follows.
        run(AppHost.expandIntent(app, "expanded.json"));
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts.toString());
    }

    @Test
    public void theExpanderFillsOnlyTracksWhoseFileIsListed() {
        Playlist playlist = playlist();
        playlist.tracks.get(1).title = "Bonus";
        Playlist.Expander expander = new Playlist.Expander(playlist.id, playlist.tracks);
        expander.title = playlist.title;

        // The arrays are parallel, so index i of each describes the same file. lesson1.mp3 sits at
        // index 1, so track 0 takes "One", "second" and "lesson"; bonus.mp3 is not listed and
        // keeps "Bonus".
        Playlist expanded = expander.expand(new String[]{"intro.mp3", "lesson1.mp3"}, new String[]{"Intro", "One"},
                new String[]{"first", "second"}, new String[]{"speech", "lesson"}).getPlaylist();

        assertEquals("Course", expanded.title);
        assertArrayEquals(new String[]{"One", "second", "lesson"}, new String[]{expanded.tracks.get(0).title,
                expanded.tracks.get(0).description, expanded.tracks.get(0).type});
        assertEquals("Bonus", expanded.tracks.get(1).title);
        // The source playlist's track stays untitled, so the expander must not write into the
        // tracks it was given.
        assertEquals(null, playlist.tracks.get(0).title);
    }

    @Test
    public void aCancelThatArrivesWhileALoadWaitsEndsItCancelled() throws Exception {
        writeFile("cancelled.json", System.currentTimeMillis());
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        // Tasks on one looper run in order, so this blocking task holds the load that is queued
        // behind it.
        Looper worker = AppHost.workerLooper(controller.get());
        CountDownLatch busy = new CountDownLatch(1);
        new Handler(worker).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The load and the cancel are both delivered while the worker is still blocked, with start
        // ids 1 and 2.
        controller.withIntent(PlaylistManager.createLoadIntent(app, "cancelled.json"))
                .startCommand(0, 1);
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        // Releasing the latch lets the queued load run after the cancel has arrived; idling the
        // worker and then the main looper finishes the job and delivers its broadcast.
        busy.countDown();
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled load reports only CANCELLED_LOADING and leaves nothing loaded.
        assertEquals("[ERROR CANCELLED_LOADING]", broadcasts.toString());
        assertTrue(PlaylistManager.getLoadedPlaylist() == null);
    }
}
