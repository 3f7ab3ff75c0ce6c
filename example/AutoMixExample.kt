package com.belnotor.example

import com.belnotor.domain.mediaservice.automix.AutoMixAnalyzer
import com.belnotor.domain.mediaservice.automix.TransitionPlanner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Analyses raw PCM files (16-bit signed little-endian, mono, 8000 samples a second), prints each
 * structure as JSON, then the crossfade plan from the first file into the second.
 */
fun main(args: Array<String>) {
    val structures =
        args.map { path ->
            val bytes = File(path).readBytes()
            // An odd trailing byte is dropped, so the buffer always holds exactly samples.size
            // shorts for get to fill.
            val samples = ShortArray(bytes.size / 2)
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
            val structure = AutoMixAnalyzer.analyze(samples)
            println("$path: ${structure?.toJsonString() ?: "too short or quiet to analyse"}")
            structure
        }
    // A plan is printed only when both the first and second files analyse to non-null structures.
    val outgoing = structures.getOrNull(0) ?: return
    val incoming = structures.getOrNull(1) ?: return
    println("plan: ${TransitionPlanner.plan(outgoing, incoming, baseMs = 8_000, intensity = 1f)}")
}
