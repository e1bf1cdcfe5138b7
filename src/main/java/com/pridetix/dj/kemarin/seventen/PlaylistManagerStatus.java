package com.pridetix.dj.kemarin.seventen;

/**
 * Status of a PlaylistManager, kept by name in its preferences.
 */
public enum PlaylistManagerStatus {
    /**
     * Stored by name, so renaming a constant orphans its stored value.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
