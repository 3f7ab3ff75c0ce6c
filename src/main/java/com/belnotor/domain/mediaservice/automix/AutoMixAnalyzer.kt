/*
 * Turns mono 16-bit samples into a TrackStructure by reducing them to per-block energies and then
 * deriving, in order, an onset envelope, a tempo, a beat path, a grid of every fourth beat and
 * per-bar levels. Only analyze is public. Every helper works only on its arguments;
 * computeBlockEnergy is the only one that writes into arrays it is given. The raw and low-passed
 * energy arrays are read by the onset, grid and level steps. Times stay as block indices until the
 * result is built.
 */
package com.belnotor.domain.mediaservice.automix

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Analyzes 16-bit PCM audio and determines a [TrackStructure] — BPM, beat
 * positions, section changes, intro/outro boundaries — for AutoMix
 * transitions.
 *
 * Algorithms:
 *   - Block energy: 80-sample blocks of mean-square energy, both of the raw
 *     signal and of the signal after a two-stage cascaded biquad low-pass
 *     filter.
 *   - Tempo: log-energy flux onset envelope + comb search over 60..200 BPM
 *     in 0.5 BPM steps, refined in 0.05 BPM steps around the best match.
 *     Any detected BPM under 100 is doubled before being returned.
 *   - Phase: dynamic-programming beat tracker, then every fourth beat is
 *     kept, choosing the offset by low-band onset strength and level
 *     changes between bars.
 *   - Sections: 4-bar level-delta change detection; intro/outro found
 *     from the bar-level means up to the last loud bar.
 */
object AutoMixAnalyzer {

    fun analyze(samples: ShortArray): TrackStructure? {
        val blockSize = 80
        // Samples that do not fill a whole block are dropped, so 1000 samples give 12 blocks and
        // the last 40 are ignored.
        val nBlocks = samples.size / blockSize

        val rms = DoubleArray(nBlocks)
        val krms = DoubleArray(nBlocks)
        computeBlockEnergy(samples, rms, krms)

        // These are the first and last blocks whose mean-square energy is above 1e-6 (-60 dB), or
        // -1 when no block is that loud.
        val startIdx =
            rms.indices.firstOrNull { toDecibels(rms[it]) > -60.0 } ?: -1
        val endIdx =
            rms.indices.lastOrNull { toDecibels(rms[it]) > -60.0 } ?: -1

        // The audible span must be at least 3000 blocks, which is 30 s at 10 ms per block.
        if (startIdx < 0 || endIdx - startIdx < 3000) return null

        val onsetEnvelope = computeOnsetEnvelope(rms, krms)

        val (bpm, period) = estimateTempo(onsetEnvelope, startIdx, endIdx)
        // The beat path is tracked over the whole envelope and then trimmed to the audible span.
        val beatsIdx = trackBeats(onsetEnvelope, period)
            .filter { it in startIdx..endIdx }
            .toIntArray()

        // 32 beats leave at least 8 grid points after every fourth beat is kept.
        if (beatsIdx.size < 32) return null

        val phased = selectBeatGrid(beatsIdx, rms, krms)
        // Adds one closing boundary one bar (period * 4 blocks) after the last grid point so the
        // final bar has an end. With period 50 it lies 200 blocks later and may be past the end of
        // rms.
        val extended = phased + (phased.last() + (period * 4).roundToInt())

        // segmentDb has one level per bar, so its size equals phased.size.
        val segmentDb = computeSegmentLevelsDb(extended, rms)
        val deltaSections = detectSectionChanges(extended, segmentDb)

        val loudIdx = findLoudIndex(segmentDb)
        // loudIdx is at most segmentDb.size - 1, so loudIdx + 1 is always a valid index into
        // extended.
        val musicEnd = blockIndexToMs(extended[loudIdx + 1])

        val (introTransition, outroTransition) = findTransitionPoints(
            deltaSections.map { it.first },
            segmentDb,
            loudIdx,
        )

        val sectionChanges = deltaSections.map { it.second }

        // The intro end is kept only up to 45 s. The last chorus end is kept only when it lies no
        // more than 30 s before musicEnd.
        return TrackStructure(
            bpm = (bpm * 100).roundToInt() / 100.0,
            beatMs = period / 100.0 * 1000,
            downbeatsMs = phased.map { blockIndexToMs(it) },
            sections = sectionChanges,
            firstSoundMs = blockIndexToMs(startIdx),
            lastSoundMs = blockIndexToMs(endIdx),
            musicEndMs = musicEnd,
            introEndMs =
                introTransition?.let { blockIndexToMs(extended[it]) }
                    ?.takeIf { it <= 45000L },
            lastChorusEndMs =
                outroTransition?.let { blockIndexToMs(extended[it]) }
                    ?.takeIf { musicEnd - it <= 30000L },
        )
    }

    // ── Audio analysis helpers ────────────────────────────────────────────

    // One block spans 10 ms.
    private fun blockIndexToMs(i: Int): Long = (i * 1000 / 100.0).toLong()

    /**
     * The 1e-12 floor keeps the logarithm finite, so a silent block reads as -120 dB.
     */
    private fun toDecibels(value: Double): Double =
        10 * log10(value + 1e-12)

    /**
     * The filter state carries across block boundaries, so the filter runs without resets over the
     * whole signal. mono16 must hold at least rms.size * 80 samples, and krms must be as long as
     * rms.
     */
    private fun computeBlockEnergy(mono16: ShortArray, rms: DoubleArray, krms: DoubleArray) {
        val blk = 80
        val theta = 0.15707963267948966
        // Coefficients use the common low-pass biquad form with alpha = sin(theta) / sqrt(2). All
        // of them are divided by a0, so the difference equations below need no division.
        val alpha = sin(theta) / sqrt(2.0)
        val cosw = cos(theta)
        val a0 = 1.0 + alpha
        val b0 = (1.0 - cosw) / 2.0 / a0
        val b1 = (1.0 - cosw) / a0
        val b2 = b0
        val a1 = -2.0 * cosw / a0
        val a2 = (1.0 - alpha) / a0

        var x1 = 0.0
        var x2 = 0.0
        var s1y1 = 0.0
        var s1y2 = 0.0
        var s2y1 = 0.0
        var s2y2 = 0.0

        for (b in rms.indices) {
            var es = 0.0
            var sk = 0.0
            val base = b * blk
            for (i in base until base + blk) {
                // Scales each sample into the range -1.0 to just under 1.0.
                val x0 = mono16[i] / 32768.0
                val s1 = b0 * x0 + b1 * x1 + b2 * x2 - a1 * s1y1 - a2 * s1y2
                x2 = x1
                x1 = x0
                // The second stage filters the first stage's output with the same coefficients.
                val s2 = b0 * s1 + b1 * s1y1 + b2 * s1y2 - a1 * s2y1 - a2 * s2y2
                s1y2 = s1y1
                s1y1 = s1
                s2y2 = s2y1
                s2y1 = s2
                es += x0 * x0
                sk += s2 * s2
            }
            // Both arrays store mean-square energy, not its root, which is why toDecibels uses 10
            // * log10.
            rms[b] = es / blk
            krms[b] = sk / blk
        }
    }

    private fun computeOnsetEnvelope(rms: DoubleArray, krms: DoubleArray): DoubleArray {
        val n = rms.size
        val spectralFlux = DoubleArray(n)
        for (b in 1 until n) {
            // Flux is the rise in ln(1 + 1000 * energy) of the filtered band plus half the rise of
            // the raw signal. Drops count as zero.
            spectralFlux[b] =
                maxOf(0.0, ln1p(1000 * krms[b]) - ln1p(1000 * krms[b - 1])) +
                        0.5 * maxOf(0.0, ln1p(1000 * rms[b]) - ln1p(1000 * rms[b - 1]))
        }
        val win = 40
        val onset = DoubleArray(n)
        var sum = 0.0
        for (b in 0 until n) {
            sum += spectralFlux[b]
            if (b >= win) sum -= spectralFlux[b - win]
            // Subtracts the running mean of the last 40 flux values, or of the b + 1 values seen
            // so far near the start (b = 9 divides by 10), and keeps only positive excess.
            onset[b] = maxOf(0.0, spectralFlux[b] - sum / minOf(b + 1, win))
        }
        // Scales the envelope to unit RMS. An all-zero envelope is divided by 1 instead.
        val rmsVal = sqrt(onset.sumOf { it * it } / n).let { if (it > 0) it else 1.0 }
        for (b in onset.indices) onset[b] /= rmsVal
        return onset
    }

    /**
     * Period is measured in blocks, so 120 BPM gives 50 blocks. For every whole-block start offset
     * within one period, this averages the strongest onset within ±1 block of each beat position
     * and returns the best average. Callers must pass start >= 1 and end < onset.size so ti - 1
     * and ti + 1 stay in bounds.
     */
    private fun combScore(onset: DoubleArray, bpm: Double, start: Int, end: Int): Double {
        val period = 6000.0 / bpm
        var best = 0.0
        val maxOffset = period.toInt()
        for (offsetDelta in 0 until maxOffset) {
            var total = 0.0
            var count = 0
            var t = start + offsetDelta.toDouble()
            while (t < end - 2) {
                val ti = t.roundToInt()
                total += maxOf(onset[ti - 1], maxOf(onset[ti], onset[ti + 1]))
                count++
                t += period
            }
            if (count > 0) best = maxOf(best, total / count)
        }
        return best
    }

    private fun estimateTempo(onset: DoubleArray, start: Int, end: Int): Pair<Double, Double> {
        val activeStart = maxOf(start, 1)
        var bestBpm = 60.0
        var bestScore = -1.0
        // 281 steps cover 60.0 to 200.0 BPM inclusive. Because the comparison is strict, the
        // lowest BPM wins a tie.
        for (step in 0 until 281) {
            val bpm = 60.0 + step * 0.5
            val score = combScore(onset, bpm, activeStart, end)
            if (score > bestScore) {
                bestScore = score
                bestBpm = bpm
            }
        }
        var bestBpmFine = bestBpm
        bestScore = -1.0
        // The fine pass spans ±0.6 BPM around the coarse best, so it can end slightly outside
        // 60..200.
        for (offsetDelta in -12..12) {
            val bpm = bestBpm + offsetDelta * 0.05
            val score = combScore(onset, bpm, activeStart, end)
            if (score > bestScore) {
                bestScore = score
                bestBpmFine = bpm
            }
        }
        // The loop repeats, so 59.5 becomes 119. The period is computed after doubling and shrinks
        // to match.
        while (bestBpmFine < 100.0) {
            bestBpmFine *= 2.0
        }
        return Pair(bestBpmFine, 6000.0 / bestBpmFine)
    }

    /**
     * Dynamic programming: each block scores its onset plus the best earlier score between
     * period/2 and 2 * period blocks back, minus 100 * ln(lag / period)^2. That penalty is 0 at
     * lag = period and about 48 at lag = 2 * period or period/2.
     */
    private fun trackBeats(onset: DoubleArray, period: Double): IntArray {
        val n = onset.size
        val radius = (period / 2).roundToInt()
        val lookback = (period * 2).roundToInt()
        val timePenalty =
            DoubleArray(lookback + 1) { lag ->
                if (lag == 0) 0.0 else 100.0 * ln(lag / period).pow(2)
            }
        val bestScore = DoubleArray(n)
        val prev = IntArray(n) { -1 }
        for (t in 0 until n) {
            var bestValue = 0.0
            var argmax = -1
            // When t < radius the range is empty, so argmax stays -1 and the block starts a new
            // chain.
            for (p in maxOf(0, t - lookback)..t - radius) {
                val value = bestScore[p] - timePenalty[t - p]
                // The argmax < 0 test makes sure the first candidate is taken even when every
                // value is negative.
                if (argmax < 0 || value > bestValue) {
                    bestValue = value
                    argmax = p
                }
            }
            bestScore[t] = onset[t] + if (argmax >= 0) bestValue else 0.0
            prev[t] = argmax
        }

        // The final beat is the highest-scoring block within the last period. The path is then
        // followed back through prev until -1 and reversed into ascending order.
        val outroZone = maxOf(0, n - period.toInt())
        val last = (outroZone until n).maxByOrNull { bestScore[it] } ?: return IntArray(0)

        val path = mutableListOf<Int>()
        var b = last
        while (b >= 0) {
            path.add(b)
            b = prev[b]
        }
        path.reverse()
        return path.toIntArray()
    }

    /**
     * Tries all four beat phases. peakScore sums low-band rises near each candidate downbeat;
     * boundaryCost sums the absolute dB steps between consecutive four-beat spans. Each is divided
     * by its maximum, and cost is added at weight 0.5, so larger level steps favour a phase.
     */
    private fun selectBeatGrid(beats: IntArray, rms: DoubleArray, krms: DoubleArray): IntArray {
        val n = rms.size
        val strength = DoubleArray(n)
        for (b in 1 until n) {
            strength[b] =
                maxOf(
                    0.0,
                    ln1p(1000 * krms[b]) - ln1p(1000 * krms[b - 1]),
                )
        }

        val peakScore = DoubleArray(4)
        for (phase in 0 until 4) {
            var total = 0.0
            for (i in phase until beats.size step 4) {
                total += localMaxEnergy(n, strength, beats[i])
            }
            peakScore[phase] = total
        }

        val levelStep = 4
        val boundaryCost = DoubleArray(levelStep)
        for (phase in 0 until levelStep) {
            var cost = 0.0
            var previousLevel = Double.NaN
            var i = phase
            while (i < beats.size - levelStep) {
                val level = segmentLevelDb(beats, rms, i)
                if (!previousLevel.isNaN()) cost += abs(level - previousLevel)
                previousLevel = level
                i += levelStep
            }
            boundaryCost[phase] = cost
        }
        val maxPeak = peakScore.max().let { if (it > 0) it else 1.0 }
        val maxCost = boundaryCost.max().let { if (it > 0) it else 1.0 }
        val bestPhase = (0 until 4).maxBy { phase ->
            peakScore[phase] / maxPeak + 0.5 * boundaryCost[phase] / maxCost
        }

        // Ceiling division. For 34 beats and phase 2, (34 - 2 + 3) / 4 = 8 picks beats 2, 6, ...,
        // 30.
        val outCount = (beats.size - bestPhase + levelStep - 1) / levelStep
        return IntArray(outCount) { beats[bestPhase + it * levelStep] }
    }

    private fun computeSegmentLevelsDb(beats: IntArray, rms: DoubleArray): DoubleArray {
        val n = beats.size - 1
        return DoubleArray(n) { i ->
            val startI = beats[i]
            // The end is clamped because the closing boundary can lie past rms; an empty span
            // gives -90 dB.
            val endI = minOf(beats[i + 1], rms.size)
            if (endI <= startI) -90.0
            else toDecibels((startI until endI).sumOf { rms[it] } / (endI - startI))
        }
    }

    /**
     * For even sizes the upper middle value serves as the median. The median itself passes the
     * test, so a non-empty array always yields an index. Example: [-40, -20, -18, -19, -35] has
     * median -20 and threshold -30, so the result is 3.
     */
    private fun findLoudIndex(segmentDb: DoubleArray): Int {
        val sorted = segmentDb.sorted()
        val median = sorted[segmentDb.size / 2]
        return segmentDb.indexOfLast { it >= median - 10.0 }
            .coerceAtLeast(0)
    }

    private fun findTransitionPoints(
        changeIndices: List<Int>,
        segmentDb: DoubleArray,
        loudIndex: Int,
    ): Pair<Int?, Int?> {
        // Change indices arrive in ascending order, so boundaries ascend. Fewer than three
        // boundaries means only one region, and neither point is found.
        val boundaries =
            (listOf(0) + changeIndices.filter { it in 1..loudIndex } + (loudIndex + 1))
                .distinct()
        if (boundaries.size < 3) return Pair(null, null)

        val means =
            (0 until boundaries.size - 1).map { i ->
                (boundaries[i] until boundaries[i + 1]).map { segmentDb[it] }.average()
            }
        val maxMean = means.max()
        // A region counts as chorus when its mean is within 2 dB of the loudest region.
        val isChorus = means.map { it >= maxMean - 2.0 }

        // An intro needs a non-chorus first region at least 3 dB below the quieter of the next one
        // or two regions. It then ends at boundaries[1].
        val introBoundary =
            if (!isChorus[0] && means[0] <= means.drop(1).take(2).min() - 3.0) boundaries[1] else null

        val lastChorus = isChorus.lastIndexOf(true)
        // The loudest region always qualifies, so lastChorus is never -1. A point is returned only
        // when some region follows the last chorus.
        val outroBoundary =
            if (lastChorus < means.size - 1) boundaries[lastChorus + 1] else null

        return Pair(introBoundary, outroBoundary)
    }

    /**
     * For each bar with four bars on both sides, delta is the mean of the next four levels minus
     * the mean of the previous four. For example, -20 dB before and -14 dB after gives +6.0. Only
     * changes beyond 3 dB count; with fewer than 8 bars the range is empty.
     */
    private fun detectSectionChanges(extended: IntArray, segmentDb: DoubleArray): List<Pair<Int, SectionChange>> {
        val sections = mutableListOf<Pair<Int, SectionChange>>()
        for (k in 4..segmentDb.size - 4) {
            var leftBlock = 0.0
            for (i in k - 4 until k) leftBlock += segmentDb[i]
            var rightBlock = 0.0
            for (i in k until k + 4) rightBlock += segmentDb[i]
            val delta = (rightBlock - leftBlock) / 4
            if (abs(delta) > 3.0) {
                val change =
                    SectionChange(
                        blockIndexToMs(extended[k]),
                        (delta * 10).roundToInt() / 10.0,
                    )
                // A change within 4 bars of the last kept one replaces it only if stronger, and
                // later spacing is then measured from the replacing bar.
                if (sections.isEmpty() || k - sections.last().first >= 4) {
                    sections += Pair(k, change)
                } else if (abs(delta) > abs(sections.last().second.deltaDb)) {
                    sections[sections.lastIndex] = Pair(k, change)
                }
            }
        }
        return sections
    }

    /**
     * Returns the largest strength within ±3 blocks of the beat, clamped to the array. The result
     * is 0 or more because strength is never negative.
     */
    private fun localMaxEnergy(n: Int, strength: DoubleArray, beatIndex: Int): Double {
        var maxPeak = 0.0
        var i = maxOf(0, beatIndex - 3)
        val endI = minOf(n - 1, beatIndex + 3)
        while (i <= endI) {
            maxPeak = maxOf(maxPeak, strength[i])
            i++
        }
        return maxPeak
    }

    private fun segmentLevelDb(beats: IntArray, rms: DoubleArray, i: Int): Double {
        val startI = beats[i]
        // The span covers four beats from i, with its end clamped to the last beat. An empty span
        // gives -90 dB.
        val endI = beats[minOf(i + 4, beats.size - 1)]
        return if (endI <= startI) -90.0
        else {
            toDecibels((startI until endI).sumOf { rms[it] } / (endI - startI))
        }
    }
}
