package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.midi.MixedAudioBuffer
import com.allabex.game.runetek5.config.midi.SoundEffect
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide cache of loaded sound effects keyed by `(provider, archive id, file id, trimmed)`.
 *
 * An [Entry] also carries a resample cache: the [MixedAudioBuffer] derived from the effect for the last
 * [Resampler] used ([resampled]). It is rebuilt only when a different resampler is requested.
 *
 * Entries are LRU evicted beyond [MAX_ENTRIES].
 */
object SoundEffectCache {

    /**
     * A loaded sound effect plus its resample cache.
     */
    class Entry(@JvmField val sound: SoundEffect, @JvmField val delay: Int) {
        /** The resampler [resampled] was built for, or null before the first call. */
        @JvmField
        var resampler: Resampler? = null

        /** The effect resampled for [resampler]. */
        @JvmField
        var resampled: MixedAudioBuffer? = null
    }

    /**
     * Access order (the third argument) makes iteration eldest-first by last use, so
     * removeEldestEntry drops the least recently read entry once a 65th is added.
     */
    private val entries: MutableMap<Key, Entry> = object : LinkedHashMap<Key, Entry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<Key, Entry>?) = size > MAX_ENTRIES
    }

    /**
     * Returns the cached [Entry] for [provider]/[archiveId]/[fileId], loading and caching it on first use. When
     * [trimmed] is set the entry's delay is the effect's own delay (milliseconds) in client cycles of 20 ms, the
     * unit the area sounds count down in, otherwise 0. Returns null if the provider has no such file.
     */
    @JvmStatic
    fun entry(
        provider: Js5ResourceProvider,
        archiveId: Int,
        fileId: Int,
        trimmed: Boolean,
    ): Entry? {
        val key = Key(provider, archiveId, fileId, trimmed)
        // Lookup and insert hold the lock separately so the file read and decode below run
        // unlocked; two callers may decode the same file at once.
        synchronized(entries) { entries[key]?.let { return it } }
        val fileContent = provider.getFile(archiveId, fileId) ?: return null
        val sound = SoundEffect(Packet(fileContent))
        val entry = Entry(sound, if (trimmed) sound.delay / 20 else 0)
        // getOrPut keeps whichever entry was stored first, so racing loaders all return the same
        // Entry and the losing decode is discarded.
        return synchronized(entries) { entries.getOrPut(key) { entry } }
    }

    /**
     * The [entry]'s effect resampled for [resampler], cached on the entry and rebuilt when the resampler changes.
     * Null if the provider has no such file.
     */
    @JvmStatic
    fun resampled(
        provider: Js5ResourceProvider,
        archiveId: Int,
        fileId: Int,
        trimmed: Boolean,
        resampler: Resampler,
    ): MixedAudioBuffer? {
        val entry = entry(provider, archiveId, fileId, trimmed) ?: return null
        // The check and the two writes below are not synchronized; concurrent callers with
        // different resamplers can each rebuild and overwrite, and one may briefly see a buffer
        // paired with the other's resampler.
        entry.resampled?.let { if (entry.resampler == resampler) return it }
        val buffer = entry.sound.mixedAudio.resample(resampler)
        entry.resampler = resampler
        entry.resampled = buffer
        return buffer
    }

    /** Queues the effect to be loaded into the cache on a background thread. */
    @JvmStatic
    fun prefetch(provider: Js5ResourceProvider?, archiveId: Int, fileId: Int, trimmed: Boolean) {
        if (provider == null) return
        requests.offer(Request(provider, archiveId, fileId, trimmed))
        // compareAndSet lets exactly one caller start the loader thread, even when several
        // prefetch at once.
        if (loaderStarted.compareAndSet(false, true)) startLoader()
    }

    private fun startLoader() {
        Thread({
            while (true) {
                // take() blocks until a request arrives; interruption ends the loader, and
                // loaderStarted stays true, so no new loader is started afterwards.
                val request = try { requests.take() } catch (e: InterruptedException) { return@Thread } ?: continue
                try {
                    // Any exception from a bad or missing file is swallowed so one failed prefetch
                    // does not stop the loader.
                    entry(request.provider, request.archiveId, request.fileId, request.trimmed)
                } catch (_: Exception) {
                }
            }
        }, "soundeffect-prefetch").apply {
            // Daemon, so a waiting loader never keeps the process alive.
            isDaemon = true
            priority = Thread.NORM_PRIORITY
            start()
        }
    }

    private const val MAX_ENTRIES = 64
    private const val MAX_PREFETCHED = 256

    // Prefetch requests are served by a single daemon thread; when the queue is full new requests are dropped.
    private val requests: ArrayBlockingQueue<Request> = ArrayBlockingQueue(MAX_PREFETCHED)
    private val loaderStarted = AtomicBoolean(false)

    private class Request(
        val provider: Js5ResourceProvider,
        val archiveId: Int,
        val fileId: Int,
        val trimmed: Boolean,
    )

    /**
     * A data class so equals and hashCode cover all four fields; the same file loaded trimmed and
     * untrimmed gets two entries.
     */
    private data class Key(
        val provider: Js5ResourceProvider,
        val archiveId: Int,
        val fileId: Int,
        val trimmed: Boolean,
    )
}
