/*
 * Lists every state a playlist can be in while it is loaded, expanded and saved, with UNKNOWN
 * before any step.
 */
package com.pridaRa;

/**
 * The last step of the playlist service, as it stores it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
