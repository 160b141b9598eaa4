/*
 * Load, expand and save states of a playlist manager, each with its own error or cancelled state;
 * the names are persisted.
 */
package com.mivorio.dev633959.app858346;

/**
 * Where a playlist manager stands with its list. The names are stored in preferences and sent in
 * broadcasts, so they must not change.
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
