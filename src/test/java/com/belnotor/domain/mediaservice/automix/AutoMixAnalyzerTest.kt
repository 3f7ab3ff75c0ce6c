/*
 * Builds a synthetic beat track in memory, then expects the analyzer to find its tempo, beat
 * length, downbeat spacing, intro end and music end, and to return null for too little sound.
 */
package com.belnotor.domain.mediaservice.automix

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class AutoMixAnalyzerTest {
    /**
     * A 120 BPM beat at 8 kHz: [quietBars] bars at a twentieth of the level, then [loudBars] loud
     * bars, then 2 s of silence. Each bar starts with a stronger kick.
     */
    private fun track(quietBars: Int, loudBars: Int): ShortArray {
        val beatSamples = 4_000
        val bars = quietBars + loudBars
        // Each bar has four beats, plus four silent beats at the end: 16,000 samples, or 2 s at 8
        // kHz.
        val pcm = ShortArray((bars * 4 + 4) * beatSamples)
        for (beat in 0 until bars * 4) {
            val level = (if (beat / 4 < quietBars) 0.05 else 1.0) * (if (beat % 4 == 0) 0.9 else 0.5)
            for (i in 0 until 1_600) {
                // An 80 Hz tone decaying over 400 samples, filling only the first 1,600 samples
                // (0.2 s) of each beat.
                val s = level * exp(-i / 400.0) * sin(2 * PI * 80 * i / 8_000)
                pcm[beat * beatSamples + i] = (s * 32_000).toInt().toShort()
            }
        }
        return pcm
    }

    @Test
    fun analyzeFindsTempoDownbeatsAndBoundaries() {
        val structure = assertNotNull(AutoMixAnalyzer.analyze(track(quietBars = 8, loudBars = 24)))
        assertEquals(120.0, structure.bpm, 0.5)
        assertEquals(500.0, structure.beatMs, 3.0)
        structure.downbeatsMs.zipWithNext { a, b -> assertEquals(2_000.0, (b - a).toDouble(), 30.0) }
        // Eight quiet bars of 2,000 ms end at 16,000 ms.
        assertEquals(16_000.0, assertNotNull(structure.introEndMs).toDouble(), 100.0)
        // 32 bars × 2,000 ms = 64,000 ms, where the silent tail begins.
        assertEquals(64_000.0, structure.musicEndMs.toDouble(), 100.0)
    }

    @Test
    fun analyzeGivesNullUnderThirtySecondsOfSound() {
        // 14 bars give 28 s of sound.
        assertNull(AutoMixAnalyzer.analyze(track(quietBars = 0, loudBars = 14)))
    }
}
