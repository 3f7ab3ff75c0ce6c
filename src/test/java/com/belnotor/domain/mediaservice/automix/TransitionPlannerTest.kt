/*
 * Covers how the crossfade planner picks the outgoing end, fade length and incoming start, when it
 * gives no plan, and how a plan is trimmed to a later position.
 */
package com.belnotor.domain.mediaservice.automix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TransitionPlannerTest {
    private fun track(musicEndMs: Long, introEndMs: Long? = null, lastChorusEndMs: Long? = null) =
        TrackStructure(
            bpm = 120.0,
            beatMs = 500.0,
            downbeatsMs = emptyList(),
            sections = emptyList(),
            firstSoundMs = 1_000,
            lastSoundMs = 200_000,
            musicEndMs = musicEndMs,
            introEndMs = introEndMs,
            lastChorusEndMs = lastChorusEndMs,
        )

    @Test
    fun planEndsAtTheLastChorusAndStartsTheIncomingBeforeItsIntroEnd() {
        val plan =
            TransitionPlanner.plan(
                outgoing = track(musicEndMs = 190_000, lastChorusEndMs = 180_000),
                incoming = track(musicEndMs = 190_000, introEndMs = 20_000),
                baseMs = 8_000,
                intensity = 1.5f,
            )
        // The fade ends at the last chorus end (180,000), not musicEndMs, and lasts 10,800 ms, so
        // it starts at 169,200; the incoming starts at 12,000, before its 20,000 intro end.
        assertEquals(TransitionPlan(169_200, 180_000, 10_800, 12_000), plan)
    }

    @Test
    fun planFallsBackToMusicEndAndIncomingStartZero() {
        val plan = TransitionPlanner.plan(track(musicEndMs = 190_000), track(musicEndMs = 190_000), 8_000, 1f)
        // With no chorus or intro marks, the 8,000 ms fade ends at musicEndMs 190,000, and the
        // incoming starts at 0.
        assertEquals(TransitionPlan(182_000, 190_000, 8_000, 0), plan)
    }

    @Test
    fun planIsNullWhenTheWindowStartsAtOrBeforeTheFirstSound() {
        // The window would start at 9,000 − 8,000 = 1,000, equal to firstSoundMs.
        assertNull(TransitionPlanner.plan(track(musicEndMs = 9_000), track(musicEndMs = 190_000), 8_000, 1f))
    }

    @Test
    fun trimShiftsBothStartsAndShortensTheFade() {
        val plan = TransitionPlan(10_000, 18_000, 8_000, 2_000)
        // Trimming to 13,000 moves the start 3,000 ms later, so the fade shrinks to 5,000 and the
        // incoming start grows to 5,000; 9,500, before the start, changes nothing.
        assertEquals(TransitionPlan(13_000, 18_000, 5_000, 5_000), plan.trimFromMs(13_000))
        assertEquals(plan, plan.trimFromMs(9_500))
    }

    @Test
    fun trimIsNullTooEarlyOrWithUnderASecondLeft() {
        val plan = TransitionPlan(10_000, 18_000, 8_000, 2_000)
        // 8,999 is rejected while 9,500 above was accepted.
        assertNull(plan.trimFromMs(8_999))
        // 17,001 leaves 999 ms before the end at 18,000.
        assertNull(plan.trimFromMs(17_001))
    }
}
