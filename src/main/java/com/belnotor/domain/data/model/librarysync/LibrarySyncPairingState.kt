package com.belnotor.domain.data.model.librarysync

import com.belnotor.domain.data.model.loginsync.NetAddress

/** Trạng thái phiên ghép: đang chờ, đã ghép hoặc thất bại có phân loại. */
sealed interface LibrarySyncPairingState {
    data object Starting : LibrarySyncPairingState

    data object Idle : LibrarySyncPairingState

    data object NoNetwork : LibrarySyncPairingState

    /**
     * Waiting carries the invite, the candidate addresses and one selected address.
     */
    data class Waiting(
        val invite: String,
        val addresses: List<NetAddress>,
        val selected: NetAddress,
    ) : LibrarySyncPairingState

    data class Paired(
        val peer: SyncPeer,
    ) : LibrarySyncPairingState

    /**
     * Failed mirrors LibrarySyncException's problem and detail; detail may be null.
     */
    data class Failed(
        val problem: LibrarySyncProblem,
        val detail: String?,
    ) : LibrarySyncPairingState
}
