/*
 * Groups states by job: loading ends FRESH, STALE, NOT_FOUND, in error or cancelled; expanding and
 * saving have running, done and error states.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

/**
 * What the playlist manager is doing or last did; persisted by it and read back with readStatus.
 */
public enum PlaylistStatus
{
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
