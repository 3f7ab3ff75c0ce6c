/*
 * Expects the lyrics model to decode from a JSON object with id and vote keys, negative vote
 * included.
 */
package com.belnotor.domain.data.model.metadata

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class SimpMusicLyricsTest {
    @Test
    fun decodesFromIdAndVoteKeys() {
        val lyrics = Json.decodeFromString<SimpMusicLyrics>("{\"id\":\"abc\",\"vote\":-1}")
        assertEquals(SimpMusicLyrics(id = "abc", vote = -1), lyrics)
    }
}
