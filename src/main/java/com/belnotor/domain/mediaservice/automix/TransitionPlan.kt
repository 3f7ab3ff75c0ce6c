package com.belnotor.domain.mediaservice.automix

/**
 * A crossfade plan: the outgoing track fades over [outgoingStartMs]..[outgoingEndMs]
 * with a fade of length [durationMs], while the incoming track starts at [incomingStartMs].
 */
data class TransitionPlan(
    val outgoingStartMs: Long,
    val outgoingEndMs: Long,
    val durationMs: Long,
    val incomingStartMs: Long,
) {
    /**
     * Shifts the plan to begin at [positionMs]; returns null when the position is too far
     * before the start or when less than a second of the fade would remain.
     */
    fun trimFromMs(positionMs: Long): TransitionPlan? {
        if (positionMs < outgoingStartMs - 1_000) return null
        // Positions up to one second before the start give elapsed 0, leaving the plan unshifted.
        val elapsed = (positionMs - outgoingStartMs).coerceAtLeast(0)
        val newDuration = durationMs - elapsed
        // Example: start 10_000, duration 8_000, position 13_000 gives elapsed 3_000 and duration
        // 5_000. Both starts move 3_000 and outgoingEndMs stays.
        if (newDuration < 1_000) return null
        return copy(
            outgoingStartMs = outgoingStartMs + elapsed,
            durationMs = newDuration,
            incomingStartMs = incomingStartMs + elapsed,
        )
    }
}
