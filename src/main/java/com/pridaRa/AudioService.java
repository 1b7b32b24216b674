/*
 * Both static methods only overwrite the volatile playlist field, so the last loaded or expanded
 * playlist wins and other threads see it.
 */
package com.pridaRa;

/**
 * Stand-in for the app's player service, which is not part of this code: it only keeps the
 * playlist it was last told of.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
