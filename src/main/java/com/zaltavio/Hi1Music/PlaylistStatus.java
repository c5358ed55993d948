/*
 * Steps of loading, expanding and saving a playlist, each with its outcomes. Renaming a constant
 * changes the names that are stored.
 */
package com.zaltavio.Hi1Music;

/**
 * What Audio530178_PlaylistManager is doing or last did. Stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
