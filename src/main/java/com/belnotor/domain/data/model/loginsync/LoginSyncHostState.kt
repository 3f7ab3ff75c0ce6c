package com.belnotor.domain.data.model.loginsync

/** Host-side login sync state. */
sealed interface LoginSyncHostState {
    data object Starting : LoginSyncHostState

    /** Waiting with an invite; [selected] is the chosen one of [addresses]. */
    data class Waiting(
        val invite: String,
        val addresses: List<NetAddress>,
        val selected: NetAddress,
    ) : LoginSyncHostState

    data object Connected : LoginSyncHostState

    /**
     * Holds the services reported at the end of the sync.
     */
    data class Done(val services: List<LoginSyncService>) : LoginSyncHostState

    /**
     * A free-text reason, unlike the LoginSyncException.Reason enum.
     */
    data class Rejected(val reason: String) : LoginSyncHostState

    data object Expired : LoginSyncHostState

    data object NoNetwork : LoginSyncHostState

    data class Failed(val message: String) : LoginSyncHostState
}
