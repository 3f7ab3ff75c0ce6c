/*
 * Expects a collector to get the item's latest bars first, then only some later bars for that item
 * while its block runs, and clearing one item to leave the others.
 */
package com.belnotor.domain.mediaservice.visualizer

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class VisualizerControllerTest {
    @Test
    fun collectorGetsLatestThenLaterCopiesForItsItemOnly() = runBlocking {
        val controller = VisualizerController()
        controller.publish("a", floatArrayOf(1f, 1f))
        val received = mutableListOf<FloatArray>()
        val source = floatArrayOf(2f, 2f, 2f)
        val result =
            controller.collect("a", { received += it }) {
                controller.publish("b", floatArrayOf(9f, 9f, 9f))
                controller.publish("a", source)
                // The received array must still read 2f, so the collector gets a copy.
                source[0] = 5f
                controller.publish("a", floatArrayOf())
                controller.publish("a", floatArrayOf(3f))
                "done"
            }
        controller.publish("a", floatArrayOf(4f, 4f, 4f))
        assertEquals("done", result)
        // The publish to "b", the empty and one-value arrays and the publish after the block are
        // all absent.
        assertEquals(listOf(listOf(1f, 1f), listOf(2f, 2f, 2f)), received.map { it.toList() })
    }

    @Test
    fun clearBarsClearsOnlyThatItem() = runBlocking {
        val controller = VisualizerController()
        controller.publish("a", floatArrayOf(1f))
        controller.clearBars("b")
        val kept = mutableListOf<Float>()
        // The empty block returns at once, so only the latest bars for "a" arrive, unaffected by
        // clearing "b".
        controller.collect("a", { kept += it.toList() }) {}
        controller.clearBars("a")
        val cleared = mutableListOf<Float>()
        controller.collect("a", { cleared += it.toList() }) {}
        assertEquals(listOf(1f), kept)
        assertEquals(emptyList(), cleared)
    }
}
