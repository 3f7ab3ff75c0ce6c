/*
 * Expects a default sync state to report unpaired, and a state with one peer to report paired.
 */
package com.belnotor.domain.data.model.librarysync

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LibrarySyncStateTest {
    @Test
    fun isPairedOnlyWithAPeer() {
        assertFalse(LibrarySyncState().isPaired)
        assertTrue(LibrarySyncState(peers = listOf(SyncPeer(id = "p1", name = "Desktop"))).isPaired)
    }
}
