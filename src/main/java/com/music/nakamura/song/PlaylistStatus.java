/*
 * Lists the load, expand and save phases, each with in-progress, success, cancelled or failed
 * values, plus FRESH, STALE and NOT_FOUND for loads.
 */
package com.music.nakamura.song;

/**
 * What Audio271761_PlaylistManager is doing or last did. The name is stored in shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
