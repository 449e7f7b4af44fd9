/*
 * Mixes a tree of PcmStream sources into 256-sample blocks and keeps an output device buffer
 * filled ahead of playback. The device hooks (open, play, close, dataLeft, writeToBuffer) are
 * meant for subclasses and do nothing here. cycle drives everything: it skips audio after stalls,
 * reopens the device after failures, resizes the buffer and calls fillSoundBuffer then
 * writeToBuffer for each block. fillSoundBuffer periodically sorts streams into eight priority
 * buckets, with activeStreams as heads and inactiveStreams as tails, and marks streams as fillable
 * up to a voice budget before the root stream mixes. shutdown must come last; after it, cycle
 * returns at once.
 */
package com.allabex.game.runetek5.sound.player

import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.tools.TimeTools
import com.allabex.game.runetek5.utils.Utils

open class PcmPlayer {

    /**
     * Root of the stream tree that is mixed into every block. The property setter and
     * setCurrentPcmStream both take the instance lock, so a swap cannot interleave with cycle. The
     * JvmName keeps the generated setter from clashing with setCurrentPcmStream on the JVM.
     */
    var currentPcmStream: PcmStream? = null
        @Synchronized @JvmName("assignCurrentPcmStream") set

    @Synchronized
    fun setCurrentPcmStream(stream: PcmStream?) {
        currentPcmStream = stream
    }

    /**
     * Mix buffer for one block: 256 ints, or 512 in stereo. While it is null, cycle does no output
     * work.
     */
    var bitpackedSoundData: IntArray? = null

    var sampleRate = 0

    /**
     * Device buffer size in samples, handed to play. cycle only grows it, in 1024-sample steps, up
     * to 16384.
     */
    var capacity = 0

    /**
     * Time up to which audio is accounted for. fillSoundBuffer resets it to now, and cycle's
     * catch-up loop advances it by one block's duration per skip.
     */
    var timeLastCycle: Long = Utils.time()

    /**
     * Zero while the device is open. Otherwise it holds the time after which cycle retries play,
     * set 2000 ms ahead on each failure.
     */
    var nextBufferSwapTime: Long = 0

    /**
     * Set on each reopen so that the next 2000 ms window only clears it, instead of adjusting
     * currentOffset from a partial measurement.
     */
    var enabled = true

    /**
     * Largest drop in dataLeft seen between two cycles during the current 2000 ms window.
     */
    var dataConsumed: Int = 0

    /**
     * Samples buffered beyond sampleRate. Each window recomputes it as the smaller dataConsumed of
     * the last two windows.
     */
    var currentOffset: Int = 0

    var dataLeftLastCycle: Int = 0

    var nextUpdate: Long = 0
    var lastDataConsumed: Int = 0

    var shutdown: Boolean = false

    /**
     * Samples left until the next voice-allocation pass. Each block subtracts 256 and each pass
     * adds sampleRate shr 4.
     */
    var streamUpdateCountdown: Int = 0

    val maxActiveVoices: Int = 32

    /**
     * Heads of eight priority buckets. inactiveStreams at the same index holds the tail, so
     * enqueueStreamByPriority can append in constant time.
     */
    val activeStreams = arrayOfNulls<PcmStream>(8)
    val inactiveStreams = arrayOfNulls<PcmStream>(8)

    @JvmField
    @Volatile
    var outputGain: Float = 1.0f

    @JvmField
    @Volatile
    var outputGainStep: Float = 1.0f

    /**
     * Gain reached by the last processed block; applyOutputGain ramps it toward outputGain.
     */
    private var appliedGain = 1.0f

    /**
     * Called after the gain step with the finished block and its length in ints, on the thread
     * running cycle.
     */
    @JvmField
    @Volatile
    var outputTap: ((IntArray, Int) -> Unit)? = null

    /**
     * Holds the instance lock for the whole pass. Device failures close the output and schedule a
     * retry 2000 ms later instead of throwing.
     */
    @Synchronized
    fun cycle() {
        if (shutdown)
            return
        var currentTime = Utils.time()
        try {
            // A gap over 6000 ms is first cut to 6000 ms. Blocks are then skipped until the gap is
            // at most 5000 ms, so a stall drops old audio instead of mixing it. Each skip advances
            // 256000 / sampleRate ms, the length of 256 samples, for example 11 ms at 22050 Hz.
            if (currentTime > timeLastCycle + 6000L)
                timeLastCycle = currentTime - 6000L
            while (currentTime > timeLastCycle + 5000L) {
                skipAudioSamples()
                timeLastCycle += (256000 / PcmPlayerManager.sampleRate).toLong()
                currentTime = Utils.time()
            }
        } catch (t: Exception) {
            // If the catch-up loop fails, the backlog is dropped by treating now as caught up.
            timeLastCycle = currentTime
        }
        if (bitpackedSoundData != null) {
            try {
                // A pending reopen returns early until its time comes, then reopens the device at
                // the current capacity.
                if (nextBufferSwapTime != 0L) {
                    if (currentTime < nextBufferSwapTime)
                        return
                    play(capacity)
                    nextBufferSwapTime = 0L
                    enabled = true
                }
                var dataLeft = dataLeft()
                if (dataLeftLastCycle - dataLeft > dataConsumed)
                    dataConsumed = dataLeftLastCycle - dataLeft
                // Target fill level in samples. At sampleRate 22050 the target exceeds the 16384
                // ceiling and is clamped to 16128, so the target plus one 256-sample block still
                // fits.
                var targetOffset = sampleRate + currentOffset
                if (targetOffset + 256 > 16384)
                    targetOffset = 16128
                // A target that does not fit forces a reopen with 1024 more samples. The new
                // buffer is empty, so dataLeft becomes 0. If the target still does not fit, it
                // drops to capacity - 256 and currentOffset is adjusted so that sampleRate +
                // currentOffset matches it.
                if (targetOffset + 256 > capacity) {
                    capacity += 1024
                    if (capacity > 16384)
                        capacity = 16384
                    close()
                    play(capacity)
                    dataLeft = 0
                    enabled = true
                    if (targetOffset + 256 > capacity) {
                        targetOffset = capacity - 256
                        currentOffset = targetOffset - sampleRate
                    }
                }
                // Mixes and writes whole 256-sample blocks until the buffer holds at least the
                // target.
                while (dataLeft < targetOffset) {
                    fillSoundBuffer(bitpackedSoundData!!)
                    writeToBuffer()
                    dataLeft += 256
                }
                // Runs once every 2000 ms. A window right after reopening only clears enabled. If
                // neither this window nor the previous one saw any consumption, the device is
                // closed for a 2000 ms retry. Otherwise currentOffset takes the smaller
                // consumption of the two windows.
                if (currentTime > nextUpdate) {
                    if (!enabled) {
                        if (dataConsumed == 0 && lastDataConsumed == 0) {
                            close()
                            nextBufferSwapTime = currentTime + 2000L
                            return
                        }
                        currentOffset = dataConsumed.coerceAtMost(lastDataConsumed)
                        lastDataConsumed = dataConsumed
                    } else {
                        enabled = false
                    }
                    dataConsumed = 0
                    nextUpdate = currentTime + 2000L
                }
                // Stored so the next cycle can measure how much the device drained in the
                // meantime.
                dataLeftLastCycle = dataLeft
            } catch (exception: Exception) {
                close()
                nextBufferSwapTime = currentTime + 2000L
            }
        }
    }

    @Synchronized
    fun start() {
        enabled = true
        try {
            open()
        } catch (exception: Exception) {
            close()
            nextBufferSwapTime = Utils.time() + 2000L
        }
    }

    /**
     * Removes this player from the mixer thread's slots 0 and 1. If both slots are then empty, it
     * asks the thread to exit and polls every 50 ms until the thread stops. The final locked block
     * makes any later cycle return immediately.
     */
    fun shutdown() {
        if (PcmPlayerManager.runnable != null) {
            var readyToExit = true
            for (index in 0 until 2) {
                if (this == PcmPlayerManager.runnable!!.monoSterioPlayers[index])
                    PcmPlayerManager.runnable!!.monoSterioPlayers[index] = null
                if (PcmPlayerManager.runnable!!.monoSterioPlayers[index] != null)
                    readyToExit = false
            }
            if (readyToExit) {
                PcmPlayerManager.runnable!!.exit = true
                while (PcmPlayerManager.runnable!!.running) {
                    TimeTools.sleep(50)
                }
                PcmPlayerManager.runnable = null
            }
        }
        synchronized(this) {
            close()
            bitpackedSoundData = null
            shutdown = true
        }
    }

    /**
     * Produces one block: clears it, runs a voice-allocation pass when one is due, lets the root
     * stream mix 256 samples, then applies gain and the tap.
     */
    fun fillSoundBuffer(soundData: IntArray) {
        var bufferLength = 256
        if (PcmPlayerManager.stereo)
            bufferLength = 512
        soundData.fill(0, 0, bufferLength)
        // At 22050 Hz a pass adds 1378 samples, so a pass runs about once every five or six
        // blocks.
        streamUpdateCountdown -= 256
        if (currentPcmStream != null && streamUpdateCountdown <= 0) {
            streamUpdateCountdown += PcmPlayerManager.sampleRate shr 4
            // Clears every fill flag and voice count in the tree, then queues the root by its own
            // priority.
            resetStreamFillState(currentPcmStream!!)
            enqueueStreamByPriority(currentPcmStream!!, currentPcmStream!!.priority)
            var activeVoiceCount = 0
            // Bits 0 to 7 mark buckets that may still hold streams. Each level visits one start
            // bucket, then every fourth bucket above it with the threshold raised by one. For
            // example, level 3 visits bucket 3 at threshold 0 and bucket 7 at threshold 1; level
            // -1 visits bucket 3 at threshold 1 and bucket 7 at threshold 2.
            var priorityBitmask = 255
            var priorityLevel = 7
            var previousStream: PcmStream? = null
            run@ while (priorityBitmask != 0) {
                var bucketIndex = 0
                var voiceThreshold = 0
                if (priorityLevel < 0) {
                    bucketIndex = priorityLevel and 0x3
                    voiceThreshold = -(priorityLevel shr 2)
                } else {
                    bucketIndex = priorityLevel
                    voiceThreshold = 0
                }
                var bitmask = (priorityBitmask ushr bucketIndex) and 0x11111111
                while (bitmask != 0) {
                    if ((bitmask and 0x1) != 0) {
                        priorityBitmask = priorityBitmask and (1 shl bucketIndex).inv()
                        previousStream = null
                        var activeStream = activeStreams[bucketIndex]
                        while (activeStream != null) {
                            val audioNode = activeStream.buffer
                            // A stream whose buffer node already has more voices than the
                            // threshold stays in the bucket. Its bucket bit is set again, so a
                            // later level retries it with a higher threshold.
                            if (audioNode != null && audioNode.activeVoiceCount > voiceThreshold) {
                                priorityBitmask = priorityBitmask or (1 shl bucketIndex)
                                previousStream = activeStream
                                activeStream = activeStream.nextStream
                                continue
                            }
                            // Accepted streams are marked fillable, and their voices are charged
                            // to both the running total and the shared buffer node. Reaching
                            // maxActiveVoices ends the whole pass and leaves the remaining streams
                            // unmarked.
                            activeStream.fill = true
                            val voiceCount = activeStream.getActiveVoiceCount()
                            activeVoiceCount += voiceCount
                            if (audioNode != null)
                                audioNode.activeVoiceCount += voiceCount
                            if (activeVoiceCount >= maxActiveVoices)
                                break@run
                            var childStream: PcmStream? = activeStream.getFirstStream()
                            if (childStream != null) {
                                val parentPriority = activeStream.streamPriority
                                while (childStream != null) {
                                    // Children get their priority scaled by the parent's. For
                                    // example, 200 * 128 shr 8 = 100, which lands in bucket 3.
                                    enqueueStreamByPriority(childStream, parentPriority * childStream.priority shr 8)
                                    childStream = activeStream.getNextStream()
                                }
                            }
                            // Unlinks the accepted stream. When it was the last node, the bucket's
                            // tail moves back to previousStream.
                            val nextActive = activeStream.nextStream
                            activeStream.nextStream = null
                            if (previousStream == null)
                                activeStreams[bucketIndex] = nextActive
                            else
                                previousStream.nextStream = nextActive
                            if (nextActive == null)
                                inactiveStreams[bucketIndex] = previousStream
                            activeStream = nextActive
                        }
                    }
                    bucketIndex += 4
                    voiceThreshold++
                    bitmask = bitmask ushr 4
                }
                priorityLevel--
            }
            // Empties all buckets and breaks any leftover chains, so no stream carries a stale
            // nextStream into the next pass.
            for (index in 0 until 8) {
                val headStream = activeStreams[index]
                activeStreams[index] = null
                inactiveStreams[index] = null
                var current = headStream
                while (current != null) {
                    previousStream = current.nextStream
                    current.nextStream = null
                    current = previousStream
                }
            }
        }

        // Missed passes, for example while no root stream is set, are not owed. The next block
        // with a stream runs a pass at once.
        if (streamUpdateCountdown < 0)
            streamUpdateCountdown = 0

        if (currentPcmStream != null)
            currentPcmStream!!.fill(soundData, 0, 256)

        applyOutputGain(soundData, bufferLength)
        outputTap?.invoke(soundData, bufferLength)

        // Marks audio as accounted up to now, which keeps cycle's catch-up loop from skipping.
        timeLastCycle = Utils.time()
    }

    /**
     * Ramps from appliedGain toward outputGain by at most outputGainStep per block, interpolated
     * per frame. A 512 length is treated as interleaved stereo. Example: from 1.0 toward 0.0 with
     * step 0.25, mono frame f gets 1 - 0.25 * (f + 1) / 256, ending at 0.75.
     */
    private fun applyOutputGain(soundData: IntArray, length: Int) {
        val target = outputGain
        val from = appliedGain
        // Unity gain at both ends leaves samples untouched.
        if (from == 1.0f && target == 1.0f)
            return

        val step = outputGainStep
        val to = if (target > from) minOf(target, from + step) else maxOf(target, from - step)
        appliedGain = to

        val channels = if (length == 512) 2 else 1
        val frames = length / channels
        for (frame in 0 until frames) {
            val gain = from + (to - from) * (frame + 1) / frames
            for (channel in 0 until channels) {
                val index = frame * channels + channel
                soundData[index] = (soundData[index] * gain).toInt()
            }
        }
    }

    /**
     * Appends the stream to the tail of bucket priority shr 5, so priorities 0 to 255 map to
     * buckets 0 to 7 (for example, 100 goes to bucket 3). It also records the priority used to
     * scale children.
     */
    fun enqueueStreamByPriority(stream: PcmStream, priority: Int) {
        val bucketIndex = priority shr 5
        val tail = inactiveStreams[bucketIndex]
        if (tail == null)
            activeStreams[bucketIndex] = stream
        else
            tail.nextStream = stream
        inactiveStreams[bucketIndex] = stream
        stream.streamPriority = priority
    }

    /**
     * Reports the buffer as full, so cycle's fill loop normally has nothing to write until a
     * subclass reports real levels.
     */
    open fun dataLeft(): Int {
        return capacity
    }

    /**
     * These device hooks do nothing here, so a plain PcmPlayer produces no sound.
     */
    open fun writeToBuffer() {}
    open fun close() {}
    @Throws(Exception::class)
    open fun open() {}
    @Throws(Exception::class)
    open fun play(bufferSize: Int) {}
    open fun initialize() {}

    /**
     * Advances the root stream by one block without mixing. It keeps the same countdown accounting
     * as fillSoundBuffer but runs no voice pass.
     */
    fun skipAudioSamples() {
        streamUpdateCountdown -= 256
        if (streamUpdateCountdown < 0)
            streamUpdateCountdown = 0

        if (currentPcmStream != null)
            currentPcmStream!!.skip(256)
    }

    companion object {
        @JvmStatic
        fun resetStreamFillState(stream: PcmStream) {
            stream.fill = false
            if (stream.buffer != null)
                stream.buffer!!.activeVoiceCount = 0

            var childStream = stream.getFirstStream()
            while (childStream != null) {
                resetStreamFillState(childStream)
                childStream = stream.getNextStream()
            }
        }
    }
}
