/*
 * Builds a crossfade plan from two track structures: the fade ends at the outgoing last chorus end
 * or music end and starts a span earlier; returns null unless that start falls after the first
 * sound.
 */
package com.belnotor.domain.mediaservice.automix

object TransitionPlanner {
    fun plan(
        outgoing: TrackStructure,
        incoming: TrackStructure,
        baseMs: Long,
        intensity: Float,
    ): TransitionPlan? {
        val outgoingEnd = outgoing.lastChorusEndMs ?: outgoing.musicEndMs
        // Span is baseMs × (1 + (intensity − 1) × 0.7); for example, baseMs 10000 and intensity 2
        // give 17000 ms, and intensity 1 gives exactly baseMs.
        val outgoingStart = (outgoingEnd - baseMs * (1 + (intensity - 1) * 0.7)).toLong()
        // the transition must start after the outgoing track's first sound
        if (outgoingStart <= outgoing.firstSoundMs) return null
        // Incoming begins baseMs before its intro end, clamped to 0; it starts at 0 without an
        // intro end.
        val incomingStart = incoming.introEndMs?.let { (it - baseMs).coerceAtLeast(0) } ?: 0L
        return TransitionPlan(
            outgoingStartMs = outgoingStart,
            outgoingEndMs = outgoingEnd,
            durationMs = outgoingEnd - outgoingStart,
            incomingStartMs = incomingStart,
        )
    }
}
