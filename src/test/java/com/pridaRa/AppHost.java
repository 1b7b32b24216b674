/*
 * Drives the app's services under Robolectric in place of Android, and prints every local
 * broadcast they send. Callers queue intents with startService and then call runStartedServices.
 * That method drains Robolectric's queue of started services, keeps one controller per service
 * class in the shared running map, and idles the loopers so each job and its broadcasts finish
 * before the next intent. stopAll ends whatever is still running. The run method loads a cache,
 * downloads the given URLs into it and saves it, then loads and expands a playlist, each step
 * chosen by a system property.
 */
package com.pridaRa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: under Robolectric it does Android's part for the app's services and prints every
 * local broadcast. Run by name: mvn -q test -Dtest=AppHost -Dcache=NAME -Durls=U1,U2 -Dplaylist=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String CACHE = "com.example.audioapp.AudioCache.";
    /**
     * The action prefix for PlaylistManager differs from the extra prefix in PLAYLIST_EXTRA; both
     * are used as they stand, and expandIntent mixes them.
     */
    static final String PLAYLIST = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.";
    static final String EXTRA = "com.example.audioapp.extra.";
    static final String PLAYLIST_EXTRA = "com.example.audioapp.PlaylistManager.extra.";
    /**
     * Each row holds an action prefix at index 0 and suffixes after it, so listen builds actions
     * such as CACHE + "broadcast." + "DOWNLOADING".
     */
    private static final String[][] BROADCASTS = {
            {CACHE + "broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE",
                    "SAVED", "LOADED", "CANCELLED", "ERROR"},
            {"com.example.audioapp.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
            {"com.example.audioapp.AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
            {"com.example.audioapp.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
            {"com.example.audioapp.AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
            {PLAYLIST + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}};

    /**
     * Keyed by service class name; holds controllers for services that were created and not yet
     * destroyed. Because it is static it outlives a single test, so tests must call stopAll or a
     * later test would reuse an earlier instance.
     */
    static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Never reset, so every start command in the run gets a new id: the first is 1, the next 2,
     * and so on.
     */
    private static int startId;

    /**
     * Every local broadcast the app sends goes to the receiver.
     */
    static void listen(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // With the default category added, broadcasts that carry that category also match; intents
        // with no category match the actions regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] group : BROADCASTS) {
            // Starts at 1 because index 0 is the prefix, not an action.
            for (int i = 1; i < group.length; i++) {
                filter.addAction(group[0] + group[i]);
            }
        }
        // The receiver stays registered until someone unregisters it, which AudioCacheServiceTest
        // does in tearDown.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /**
     * Runs each service that was started with the intent it got, one instance a service while it
     * runs, idling the main looper between, until none is left. An IntentService's work is waited
     * for, and a service that stopped itself is destroyed.
     */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs work already posted to the main looper first, since it may start further services
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, and services started while the loop
        // runs join the queue, so the loop ends only when no start request remains.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // A new instance is built, and onCreate runs, only when no instance of that class
                // is running; later intents reuse it, as Android does for a running service.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // The start flags are 0, and the id is incremented first, so it is never 0.
            controller.withIntent(intent).startCommand(0, ++startId);
            Service service = controller.get();
            if (service instanceof IntentService) {
                // An IntentService handles intents on its own worker looper; idling that looper
                // runs the work now, so it is done before the checks below.
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            // If the service called stopSelf, it is destroyed and removed, so its next intent
            // builds a fresh instance through onCreate.
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                running.remove(name);
            }
            // Delivers the broadcasts and callbacks the service posted before the next queued
            // intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Looper workerLooper(IntentService service) throws Exception {
        // Reads IntentService's private field by reflection; a framework without a field of that
        // name makes this throw NoSuchFieldException.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }

    /**
     * Destroys the services still running, as Android does when the app ends.
     */
    static void stopAll() {
        // destroy runs each service's onDestroy; clearing the map afterwards lets the next caller
        // start from no running services.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prints the action, then each extra on its own line indented by four spaces.
                StringBuilder line = new StringBuilder(intent.getAction());
                for (String key : intent.getExtras().keySet()) {
                    line.append("\n    ").append(key).append(" = ").append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        });
        // With no cache property, all of the cache steps are skipped.
        String cache = System.getProperty("cache");
        if (cache != null) {
            // The cache file is loaded first, so the downloads below go into it and the final save
            // writes it back.
            app.startService(new Intent(app, AudioCacheService.class).setAction(CACHE + "action.LOAD_CACHE")
                    .putExtra(EXTRA + "FILENAME", cache));
            runStartedServices();
            // Splitting on commas yields empty pieces that are skipped: "a,,b" gives "a", "" and
            // "b", and only a and b are downloaded. A missing property splits into one empty
            // piece, so nothing is downloaded.
            for (String url : System.getProperty("urls", "").split(",")) {
                if (url.length() > 0) {
                    app.startService(new Intent(app, AudioCacheService.class).setAction(CACHE + "action.DOWNLOAD")
                            .putExtra(EXTRA + "FROM_URI", url));
                    // Each download is drained before the next starts, so they never overlap.
                    runStartedServices();
                }
            }
            // No FILENAME extra is sent for the save.
            app.startService(new Intent(app, AudioCacheService.class).setAction(CACHE + "action.SAVE_CACHE"));
            runStartedServices();
        }
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            File source = new File(playlist);
            // Copies the file into the app's private files directory under its own name, replacing
            // any earlier copy; if the source is missing, nothing is copied and the load is still
            // requested by that name.
            if (source.exists()) {
                Files.copy(source.toPath(), app.getFileStreamPath(source.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // The load is drained before the expand is queued, so the expand always follows a
            // finished load.
            app.startService(PlaylistManager.createLoadIntent(app, source.getName()));
            runStartedServices();
            app.startService(expandIntent(app, source.getName()));
            runStartedServices();
        }
    }

    /**
     * EXPAND with the app's arrays, saving the expanded playlist under the file name.
     */
    static Intent expandIntent(Context context, String fileName) {
        // Builds an explicit intent from an action, null data, the context and the class. The
        // action uses the PLAYLIST prefix while every extra uses PLAYLIST_EXTRA; the four arrays
        // come from the app's resources, and the saved file name is the one that was loaded.
        return new Intent(PLAYLIST + "action.EXPAND", null, context, PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", fileName)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
    }
}
