package com.belnotor.domain.mediaservice.automix

import kotlinx.serialization.Serializable

/** A loudness change of [deltaDb] at [timeMs]. */
@Serializable
data class SectionChange(
    val timeMs: Long,
    val deltaDb: Double,
)
