package com.belnotor.domain.data.model.librarysync

/** A device paired for library sync, with its id and display name. */
data class SyncPeer(val id: String, val name: String)
