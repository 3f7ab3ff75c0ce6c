package com.belnotor.domain.data.model.librarysync

/**
 * Toàn bộ trạng thái đồng bộ thư viện cho UI.
 */
data class LibrarySyncState(
    val peers: List<SyncPeer> = emptyList(),
    val syncing: Boolean = false,
    val lastSyncAt: Long? = null,
    val problem: LibrarySyncProblem? = null,
    val problemDetail: String? = null,
) {
    /**
     * Paired means at least one known peer; an empty list means unpaired.
     */
    val isPaired: Boolean get() = peers.isNotEmpty()
}
