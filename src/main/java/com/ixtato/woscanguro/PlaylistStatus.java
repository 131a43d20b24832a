/*
 * Status values are grouped by phase (loading, expanding, saving), each with running, done and
 * error states. Because they are stored by name, renaming or removing a constant makes valueOf
 * throw for values that were saved earlier.
 */
package com.ixtato.woscanguro;

/**
 * Progress of the playlist managers' work. The managers keep it in shared preferences with
 * name() and read it back with valueOf.
 */
public enum PlaylistStatus {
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
