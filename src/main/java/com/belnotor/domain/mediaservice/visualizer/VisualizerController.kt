/*
 * Holds the latest bar snapshot and passes each published snapshot to the registered collectors
 * whose media id matches. publish copies the array, stores it and delivers it to each collector.
 * collect registers a collector, replays the stored snapshot, runs block, then deactivates and
 * unregisters the collector. Each collector's mutex serializes delivery with deactivation.
 */
package com.belnotor.domain.mediaservice.visualizer

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VisualizerController {
    private class Bars(
        val mediaId: String,
        val bars: FloatArray,
    )

    private val currentBars = MutableStateFlow<Bars?>(null)
    private val collectors = MutableStateFlow<List<Collector>>(emptyList())

    suspend fun publish(
        mediaId: String,
        bars: FloatArray,
    ) {
        /**
         * Empty arrays are dropped, and the stored snapshot stays as it was.
         */
        if (bars.isEmpty()) return
        /**
         * Copying keeps later writes to the caller's array out of the snapshot.
         */
        val snapshot = Bars(mediaId, bars.copyOf())
        currentBars.value = snapshot
        collectors.value.forEach { collector ->
            collector.deliver(snapshot)
        }
    }

    fun clearBars(mediaId: String) {
        // The snapshot is cleared only if it still belongs to this media id, so a newer snapshot
        // for other media is kept.
        currentBars.update { existing ->
            if (existing?.mediaId == mediaId) null else existing
        }
    }

    suspend fun <T> collect(
        mediaId: String,
        onProgress: (FloatArray) -> Unit,
        block: suspend () -> T,
    ): T {
        val context = coroutineContext
        context.ensureActive()
        val collector =
            Collector(
                mediaId = mediaId,
                context = context,
                onProgress = onProgress,
            )
        collectors.update { it + collector }
        try {
            // Because registration happens before this replay, a snapshot published in between is
            // still delivered.
            currentBars.value?.let { collector.deliver(it) }
            return block()
        } finally {
            // NonCancellable lets cleanup wait on the mutex even when collect was cancelled.
            withContext(NonCancellable) {
                collector.deactivate()
                collectors.update { collectors ->
                    collectors - collector
                }
            }
        }
    }

    private class Collector(
        private val mediaId: String,
        private val context: CoroutineContext,
        private val onProgress: (FloatArray) -> Unit,
    ) {
        private val mutex = Mutex()
        private var active = true
        private var lastLength = 0

        suspend fun deliver(bars: Bars) {
            mutex.withLock {
                // A cancelled caller context stops delivery before deactivate has run.
                if (!active || !context.isActive) return@withLock
                if (bars.mediaId != mediaId) return@withLock
                // Skip snapshots shorter than the last one delivered.
                if (bars.bars.size < lastLength) return@withLock
                // For example, after 10 bars, a 6-bar snapshot is skipped, while a 10-bar or
                // 12-bar snapshot is delivered.
                lastLength = bars.bars.size
                onProgress(bars.bars)
            }
        }

        suspend fun deactivate() {
            mutex.withLock {
                active = false
            }
        }
    }
}
