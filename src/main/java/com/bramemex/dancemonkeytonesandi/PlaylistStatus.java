package com.bramemex.dancemonkeytonesandi;

/**
 * The state of the playlist manager's latest job, stored by name in shared preferences.
 */
enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant stops older saved values from reading
     * back.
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
