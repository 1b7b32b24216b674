/*
 * Holds playlist data in plain package fields, with two helpers that run on the caller's thread
 * and report through a volatile state. Store.save writes a playlist as one JSON object with a
 * timestamp. Store.load parses it back into json and timestamp, and the Playlist(Store, Context)
 * constructor then builds the tracks from that json. Expander makes new Track copies instead of
 * changing the originals. Another thread may set either helper's state to CANCELLED, and neither
 * start nor finish overwrites it.
 */
package com.pridaRa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A playlist and its tracks. Store keeps it as JSON in a file of the app's; Expander gives its
 * tracks their titles, descriptions and types from the app's string arrays.
 */
public class Playlist {
    String id;
    String title;
    String artwork;
    String description;
    String options;
    List<Track> tracks = new ArrayList<>();

    static class Track {
        String file;
        String title;
        String description;
        String type;
    }

    Playlist() {
    }

    /**
     * Builds the playlist that the store has loaded.
     */
    Playlist(Store store, Context context) {
        JSONObject json = store.json;
        // optString with a null fallback gives null for a missing key; save leaves null fields
        // out, so they come back as null.
        id = json.optString("id", null);
        title = json.optString("title", null);
        artwork = json.optString("artwork", null);
        description = json.optString("description", null);
        options = json.optString("options", null);
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Track track = new Track();
            track.file = object.optString("file", null);
            track.title = object.optString("title", null);
            track.description = object.optString("description", null);
            track.type = object.optString("type", null);
            tracks.add(track);
        }
    }

    /**
     * Loads a playlist from, or saves one to, the app's file of a name. The file holds the
     * playlist and the time it was saved.
     */
    static class Store {
        enum State {PENDING, RUNNING, DONE, CANCELLED, FAILED}

        /**
         * Volatile because another thread may set CANCELLED while this one loads or saves.
         */
        volatile State state = State.PENDING;
        long timestamp;
        JSONObject json;
        private Playlist playlist;

        Store() {
        }

        Store(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the app has no file of that name.
         */
        void load(Context context, String name) throws IOException {
            start();
            // try-with-resources closes the stream on every path; openFileInput throws
            // FileNotFoundException for a missing file, and the IOException catch rethrows it
            // unchanged.
            try (InputStream in = context.openFileInput(name)) {
                json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // A file without a timestamp fails here with JSONException and is rethrown as
                // IOException.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | NoSuchElementException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // Skipped on any exception, since each catch rethrows after setting FAILED.
            finish();
        }

        void save(Context context, String name) throws IOException {
            start();
            // Taken before writing, so the stored time marks the start of the save.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    // JSONObject.put with a null value leaves the key out, so null fields are not
                    // written.
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The whole document is built in memory before the single write.
                out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("artwork", playlist.artwork).put("description", playlist.description)
                        .put("options", playlist.options).put("timestamp", timestamp).put("tracks", tracks)
                        .toString().getBytes("UTF-8"));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            finish();
        }

        /**
         * A cancel that came in before or while running stands.
         */
        private void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        private void finish() {
            // Only RUNNING becomes DONE, so a CANCELLED set during the work is still there after a
            // successful load or save.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }
    }

    /**
     * Gives each track whose file stands in the app's files array the title, description and type
     * at the same index of the other arrays.
     */
    static class Expander {
        enum State {PENDING, RUNNING, DONE, CANCELLED}

        volatile State state = State.PENDING;
        String title;
        String artwork;
        String description;
        String options;
        private final String id;
        /**
         * The caller's list, which expand reads but never changes.
         */
        private final List<Track> tracks;
        private final List<Track> expandedTracks = new ArrayList<>();

        Expander(String id, List<Track> tracks) {
            this.id = id;
            this.tracks = tracks;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that came before expand leaves the state CANCELLED, and the loop returns
            // before copying any track.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            List<String> fileList = Arrays.asList(files);
            for (Track track : tracks) {
                // Checked before each track: a cancel midway returns the tracks done so far, and
                // the caller checks isCancelled to drop them.
                if (isCancelled()) {
                    return this;
                }
                Track expanded = new Track();
                expanded.file = track.file;
                // Example: files {a, b} and a track with file b give index 1, so it takes
                // titles[1], descriptions[1] and trackTypes[1]. A file absent from the array keeps
                // the track's own values, and a file listed twice takes its first index. The other
                // arrays need at least as many entries as files.
                int index = fileList.indexOf(track.file);
                expanded.title = (index >= 0) ? titles[index] : track.title;
                expanded.description = (index >= 0) ? descriptions[index] : track.description;
                expanded.type = (index >= 0) ? trackTypes[index] : track.type;
                expandedTracks.add(expanded);
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        Playlist getPlaylist() {
            // The result shares expandedTracks, so a second expand call on this expander would add
            // to the same playlist's tracks.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.options = options;
            playlist.tracks = expandedTracks;
            return playlist;
        }
    }
}
