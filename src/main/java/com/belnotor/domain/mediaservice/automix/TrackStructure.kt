package com.belnotor.domain.mediaservice.automix

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class TrackStructure(
    val version: Int = 2,
    val bpm: Double,
    val beatMs: Double,
    val downbeatsMs: List<Long>,
    val sections: List<SectionChange>,
    val firstSoundMs: Long,
    val lastSoundMs: Long,
    val musicEndMs: Long,
    val introEndMs: Long? = null,
    val lastChorusEndMs: Long? = null,
) {
    /**
     * The encoded JSON carries version, so fromJson can read it back.
     */
    fun toJsonString(): String = json.encodeToString(this)

    companion object {
        private val json =
            Json {
                // Unknown keys are skipped, so JSON with extra fields still parses.
                ignoreUnknownKeys = true
                // Defaults such as version are written, so stored JSON says its version.
                encodeDefaults = true
                // A null for a non-null field that has a default, such as version, takes that
                // default.
                coerceInputValues = true
            }

        /** Returns null on any parse error or when [version] is not 2. */
        fun fromJson(s: String): TrackStructure? {
            // Malformed JSON or a missing required field gives null.
            val result = runCatching { json.decodeFromString<TrackStructure>(s) }.getOrNull() ?: return null
            if (result.version != 2) return null
            return result
        }
    }
}
