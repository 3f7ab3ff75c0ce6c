/*
 * Holds an id string and an integer vote, serializable through kotlinx.serialization.
 */
package com.belnotor.domain.data.model.metadata

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires both fields, since neither has a default value.
 */
@Serializable
data class SimpMusicLyrics(
    val id: String,
    val vote: Int,
)
