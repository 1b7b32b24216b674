/*
 * Serves three queued actions on the IntentService worker thread. LOAD reads a playlist file
 * through Playlist.Store and accepts it only within a maximum age. EXPAND fills in track metadata
 * from string-array resources through Playlist.Expander, and SAVE writes the shared playlist. The
 * static loadedPlaylist links the steps, and each step records a PlaylistStatus in the field and
 * in shared preferences. Each step ends in a local broadcast. CANCEL is handled on the main thread
 * in onStartCommand.
 */
package com.pridaRa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading, saving and expanding playlists in the background.
 */
public class PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before the first onHandleIntent, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and kept after the service stops. Load and expand replace it,
     * expand and save read it, and getLoadedPlaylist hands it out.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value stored under STATUS_KEY; only setStatus changes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Kept as fields so that loading, saving and expanding can be cancelled
    private volatile Playlist.Store playlistStore; // Used for saving and loading
    private volatile Playlist.Expander playlistExpander; // Used for expanding

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so every later load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    // APIs

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this class with the LOAD action and the file name.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                PlaylistManager.class);
        intent.putExtra(extra.FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a stored playlist of any age is
        // accepted.
        long maxAgeMilliseconds = 0;
        intent.putExtra(extra.MAX_AGE_MILLISECS, maxAgeMilliseconds);
        return intent;
    }

    /**
     * The name given to super names the IntentService worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left to finish while status is SAVING; only a pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.state == Playlist.Store.State.PENDING
                        || playlistStore.state == Playlist.Store.State.RUNNING)) {
            playlistStore.state = Playlist.Store.State.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Expander.State.PENDING
                        || playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no broadcast is sent for it; an action that matches no
        // branch also does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Status stays LOADING if the store is cancelled inside loadPlaylist; the check
                // below then sets CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(extra.FILENAME);
                // When the extra is missing the limit is one day.
                long maxAgeInMilliseconds = intent.getLongExtra(extra.MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // An empty or missing name fails at once with ERROR_LOADING; broadcastError adds
                // FILENAME only when the name is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING as a side effect, and returns null
                // for all but FRESH.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);

                // Checked after loading, so a cancel sent during the load drops its result and
                // reports CANCELLED_LOADING instead.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A non-null result means loadPlaylist has already set FRESH.
                if (loadedPlaylist != null) { //playlist was loaded from the store with age within tolerance
                    if (loadedPlaylist != null) {
                        // Create a new Intent with the specified action.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so a receiver calling getLoadedPlaylist
                        // sees this playlist.
                        PlaylistManager.loadedPlaylist = loadedPlaylist;
                        localIntent.putExtra(extra.FILENAME, filename);
                        // PLAYLIST_ID is null when the stored JSON had no id.
                        localIntent.putExtra(extra.PLAYLIST_ID, loadedPlaylist.id);

                        // Broadcast the Intent.
                        broadcastManager.sendBroadcast(localIntent);
                    }

                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status so receivers can tell STALE from NOT_FOUND or a load
                    // error.
                    localIntent.putExtra(extra.STATUS, status.name());
                    localIntent.putExtra(extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                // From here until EXPANDED or an error, readStatus reports EXPANDING, which
                // isLoading and isSaving both count.
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist from an earlier load or setLoadedPlaylist. With
                // none, ERROR_EXPANDING is reported with no id.
                Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    // Read before expanding so the error broadcasts below can name the playlist.
                    String playlistId = playlist.id;

                    Playlist expandedPlaylist = null;

                    // All four resource IDs must be sent; 0 is never a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(extra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(extra.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
                    // FILENAME matters only when SAVE_AFTER_EXPANDING is set.
                    String filename = intent.getStringExtra(extra.FILENAME);
                    // A missing filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel handled earlier skips the
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // another thread.
                            this.playlistExpander = new Playlist.Expander(playlist.id, playlist.tracks);

                            if (playlistExpander != null) {
                                // The arrays are read on the worker thread and used in parallel,
                                // entry i of each describing the same file, so titles,
                                // descriptions and track types must each be at least as long as
                                // files.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied onto the expander before expand runs.
                                playlistExpander.title = playlist.title;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.description = playlist.description;
                                playlistExpander.options = playlist.options;
                                // expand runs on this thread; a cancel from onStartCommand while
                                // it runs makes it return early with the tracks copied so far.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }

                        }
                    }

                    // A cancel during expand discards whatever expand returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before receivers hear of it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Create a new Intent with the specified action.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a later save writes the expanded form.
                            PlaylistManager.loadedPlaylist = expandedPlaylist;
                            localIntent.putExtra(extra.PLAYLIST_ID, expandedPlaylist.id);

                            // Broadcast the Intent.
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            // The expanded playlist is passed directly, with the filename from
                            // this intent.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // This error carries the playlist id, unlike the case below with no shared
                        // playlist, which sends neither id nor file name.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set before the playlist is read, so isSaving is true from the start of the step.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is shared at this moment. With none, ERROR_SAVING is
                // broadcast.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(extra.FILENAME);
                // A missing filename or no shared playlist ends in ERROR_SAVING without opening a
                // file.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing for here. Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, even while the worker is busy with an
     * earlier one. onHandleIntent would only see the cancel after earlier intents finish, so
     * cancelling is done here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL is acted on here; other actions pass straight to the superclass.
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag also covers a load whose store is created after this point, since
                // onHandleIntent checks it once loading is done.
                cancelled = true;

                if (playlistStore != null) {
                    // Unlike onDestroy, this also marks a store that is saving; save does not
                    // check the state while writing, so the file is still written and SAVED is
                    // still broadcast.
                    playlistStore.state = Playlist.Store.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start id stops the service no matter what is queued, and
                // onDestroy then runs.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Broadcasts exactly one of SAVED or ERROR. Only IOException is caught; other exceptions from
     * save reach the worker thread.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // The checks come first, so an invalid call never creates a store or opens a file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in a field so a cancel can mark it while save runs.
        playlistStore = new Playlist.Store(playlist);

        if (playlistStore == null) return;

        try {
            // openFileOutput with MODE_PRIVATE replaces any earlier content of the file.
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Returns the playlist only when the stored copy is fresh enough. Otherwise it returns null,
     * and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        // Each load gets a fresh PENDING store in the field, so a cancel that marked the previous
        // store does not carry over; the cancelled flag covers that case.
        this.playlistStore = new Playlist.Store();

        if (playlistStore != null) {

            try {
                // Taken before load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                // load throws on a missing file or bad content, and the catches below turn those
                // into NOT_FOUND and ERROR_LOADING.
                this.playlistStore.load(this, filename);

                if (playlistStore.state == Playlist.Store.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistStore.isCancelled() ||
                        playlistStore.state == Playlist.Store.State.FAILED) {
                    return null;
                }

                // Both times are wall-clock milliseconds, so a clock change between save and load
                // shifts the age.
                long ageMilliseconds = now - playlistStore.timestamp;

                // Example: with a limit of 86,400,000 ms, a timestamp two hours old gives an age
                // of 7,200,000, which is accepted. A timestamp in the future gives a negative age
                // and counts as STALE unless the limit is 0 or less.
                if (maxAgeInMilliseconds <= 0
                        || (ageMilliseconds >= 0
                        && ageMilliseconds <= maxAgeInMilliseconds)) {
                    // The constructor reads store.json, so it can only follow a successful load.
                    Playlist loadedPlaylist = new Playlist(playlistStore, this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only of fresh loads.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached on STALE, NOT_FOUND and ERROR_LOADING, and for a cancelled store.
        return null;
    }

    // Private members

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the write, so a broadcastError right after setStatus already
        // carries the new name.
        status = newStatus;
        // commit blocks until written, which is acceptable because setStatus only runs on the
        // worker thread.
        writeStatus(STATUS_KEY, newStatus);
    }

    /**
     * SAVED carries only the file name, not the playlist id.
     */
    private void broadcastSaved(String filename) {
        // Create a new Intent with the specified action.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(extra.FILENAME, filename);

        // Broadcast the Intent.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Create a new Intent with the specified action.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status names the cause, such as ERROR_SAVING or CANCELLED_EXPANDING.
        localIntent.putExtra(extra.STATUS, status.name());

        // Identify the context of the error
        if (filename != null) localIntent.putExtra(extra.FILENAME, filename);
        // Each context extra is left out when null, so receivers must test whether it is there.
        if (playlistId != null) localIntent.putExtra(extra.PLAYLIST_ID, playlistId);

        // Broadcast the Intent.
        broadcastManager.sendBroadcast(localIntent);
    }

    // Static members

    static Playlist getLoadedPlaylist() {
        // Null until a fresh load, an expand or setLoadedPlaylist sets it.
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads preferences rather than the field, so it works from any context and reports
        // whatever was written last.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too, since an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the last status written, which outlives the service, so it may describe a step from an
     * earlier run.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Opens the same PREFS_NAME in MODE_PRIVATE as writeStatus, so callers in this app see
        // what the service wrote.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            // The stored string must be a PlaylistStatus constant name; valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus value) {
        // One key holds the status, so each write replaces the value of the previous step.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    // Shared preferences constants
    private static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Intent action constants
    private static final String ACTION_LOAD_PLAYLIST = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.action.CANCEL";

    // Broadcast constants
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.audioapp.Audioplayer_1607183343_e3e563e5f6.PlaylistManager.broadcast.ERROR";

    // Intent extras
    private class extra {
        /**
         * Read with getLongExtra, so it must be sent as a long; an int extra is not found, and the
         * one-day default applies.
         */
        static final String MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * Read with a default of false, so a save happens only when this is sent as true.
         */
        static final String SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
        static final String PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * Holds a PlaylistStatus name, as written by status.name().
         */
        static final String STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    }


    public static String getPrefsName() {
        // Exposes the preferences file name that readStatus and writeStatus use.
        return PREFS_NAME;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Lets a playlist built elsewhere be expanded or saved without loading it first; unlike a
        // fresh load, it is not passed to AudioService.
        loadedPlaylist = playlist;
    }
}
