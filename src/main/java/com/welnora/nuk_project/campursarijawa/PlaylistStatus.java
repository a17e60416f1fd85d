package com.welnora.nuk_project.campursarijawa;

/** Status of a playlist manager's last load, expand or save, stored and broadcast by name. */
public enum PlaylistStatus {
    /**
     * The status is stored and broadcast by name, so renaming a constant changes the values that
     * are written and compared.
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
