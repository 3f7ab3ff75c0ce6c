package com.belnotor.domain.data.model.loginsync

/** A service whose login can be synced, with its display label. */
enum class LoginSyncService(val label: String) {
    /**
     * Labels are for display; identify services by the constant, not the label.
     */
    YOUTUBE("YouTube Music"),
    SPOTIFY("Spotify"),
    LASTFM("Last.fm"),
}
