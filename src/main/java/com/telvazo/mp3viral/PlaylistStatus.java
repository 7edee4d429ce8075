/*
 * Lists every state a playlist passes through in loading, expanding and saving, each phase with
 * its own error and cancel state.
 */
package com.telvazo.mp3viral;

/**
 * The playlist managers' statuses, persisted by name.
 */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
