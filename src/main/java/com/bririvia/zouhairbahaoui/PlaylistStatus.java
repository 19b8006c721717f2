/*
 * States grouped by step (loading, expanding and saving), each step with its own error constant
 * and the first two with a cancelled one.
 */
package com.bririvia.zouhairbahaoui;

/**
 * The last known state of a playlist service, stored by name in its preferences.
 */
enum PlaylistStatus {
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
