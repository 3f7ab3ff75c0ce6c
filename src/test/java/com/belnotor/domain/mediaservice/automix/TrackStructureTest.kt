/*
 * Expects a track structure to survive a JSON round trip with version 2 in its text, and fromJson
 * to give null for another version or cut-off JSON.
 */
package com.belnotor.domain.mediaservice.automix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TrackStructureTest {
    private val structure =
        TrackStructure(
            bpm = 128.0,
            beatMs = 468.75,
            downbeatsMs = listOf(0L, 1_875L),
            sections = listOf(SectionChange(timeMs = 15_000, deltaDb = 6.5)),
            firstSoundMs = 10,
            lastSoundMs = 150_000,
            musicEndMs = 148_000,
            introEndMs = 15_000,
        )

    @Test
    fun jsonRoundTripGivesTheSameStructure() {
        val text = structure.toJsonString()
        assertTrue("\"version\":2" in text)
        assertEquals(structure, TrackStructure.fromJson(text))
    }

    @Test
    fun fromJsonRejectsOtherVersionsAndMalformedJson() {
        // copy changes only the version, so the mismatch alone must cause the null.
        assertNull(TrackStructure.fromJson(structure.copy(version = 1).toJsonString()))
        assertNull(TrackStructure.fromJson("{\"bpm\":128.0,"))
    }
}
