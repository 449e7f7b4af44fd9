/*
 * Caches generated material texture pixels on disk across sessions, under a key hashed from
 * everything that shapes those pixels. Callers ask lookup or peek for pixels, and call store or
 * storeVariant after generating them. store copies the array into inFlight and a queue; one daemon
 * writer thread deflates it, appends it to a data file and writes a fixed-size, CRC-checked index
 * record. prepare, reached through lookup, must run before any store is accepted: it bumps the
 * generation, clears the published store and queues an Open task, and readers see the resulting
 * Store only once the writer publishes it. Readers share each Store's channel and scratch buffers
 * under its monitor, and any read or writer error turns the cache off for the rest of the session.
 */
package com.allabex.game.runetek5.config.material

import com.obnoria.ClientHome
import com.obnoria.security.ProtectedContentSession
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.jar.JarFile
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Persistent, cross-session disk cache for toolkit-sized material texture pixels.
 *
 * The first run at a size streams generated ARGB arrays to disk in the
 * background. Later runs read and inflate those arrays instead of generating
 * them again.
 *
 * The cache key covers the loader version, the loader-code fingerprint, the
 * material/texture/sprite reference-table crcs, the texture size and the
 * texture-pack fingerprint. Change any of those and the key directory changes:
 * stale entries are neither read nor overwritten, and unlocked stale key
 * directories get pruned when a store opens.
 *
 * Env flags:
 * - `render.texcache`          off | false | write | on(default) | verify
 * - `render.texcache.dir`      override location (default `<ClientHome.getUserFolder()>/texcache-v1`)
 * - `render.texcachediag=true` one stderr line per key at open plus [tick] stats
 *
 * @see MaterialTypeList
 */
object TextureDiskCache {

    /**
     * Variant ids are shifted left by one into the 3-bit key flags, so variant 1 gives flags 2 and
     * variant 2 gives flags 4, apart from the opaque flag 1.
     */
    const val VARIANT_RGB_BRIGHT_UPRIGHT = 1
    const val VARIANT_RGB_UPRIGHT = 2

    private const val MODE_OFF = 0
    private const val MODE_ON = 1
    private const val MODE_WRITE = 2
    private const val MODE_VERIFY = 3

    /**
     * Any other value, including an absent property, selects MODE_ON; the property is read once,
     * when the object initialises.
     */
    private val mode = when (System.getProperty("render.texcache")?.lowercase()) {
        "off", "false" -> MODE_OFF
        "write" -> MODE_WRITE
        "verify" -> MODE_VERIFY
        else -> MODE_ON
    }
    private val DIAG = System.getProperty("render.texcachediag") == "true"

    /**
     * A blank override is ignored and falls back to the texcache-v1 folder under the user folder.
     */
    private val root: File =
        System.getProperty("render.texcache.dir")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(ClientHome.getUserFolder(), "texcache-v1")

    /** The open store for the current material set, once ready. */
    @Volatile private var store: Store? = null
    /** Sticky for the session: any IO/corruption error turns the cache off. */
    @Volatile private var disabled = false

    /**
     * Holds both Open and Write tasks in the order they are offered, so a Write queued after an
     * Open is handled against the store that Open produced.
     */
    private val queue = LinkedBlockingQueue<Any>()
    /** Bytes enqueued and not yet written, for bounding burst memory. */
    private val queuedBytes = AtomicLong()
    /**
     * Pixels that are queued but not yet appended, keyed like index entries. Lookups and peeks
     * serve copies from here, so a texture is readable before the writer reaches it, and enqueue's
     * putIfAbsent drops duplicate stores.
     */
    private val inFlight = ConcurrentHashMap<Long, IntArray>()
    private val peekHits = AtomicLong()
    private val variantHits = AtomicLong()
    private val variantMisses = AtomicLong()
    /**
     * This is 64 MiB. A 1024x1024 texture takes 4 MiB of queued pixels, so about 16 of them can
     * wait before further stores are dropped.
     */
    private const val MAX_QUEUED_BYTES = 64L shl 20
    private var writer: Thread? = null
    /**
     * prepare compares this by identity with the provider's materials array. enqueue ignores every
     * store while it is still null, that is, until prepare has run once.
     */
    private var openedFor: Array<MaterialType?>? = null
    private var openedSize = 0
    /**
     * Bumped on every reopen. Stores and queued writes carry the value they were made for, and
     * anything stamped with an older value is ignored.
     */
    private var generation = 0

    // Diagnostic counters.
    private var hits = 0L
    private var misses = 0L
    private var readNs = 0L
    private var dropped = 0L
    private var verifyChecked = 0L
    private var verifySkipped = 0L
    private var verifyBadTextures = 0L
    private var verifyBadPixels = 0L
    private var diagFrames = 0
    @Volatile private var writes = 0L
    @Volatile private var writtenBytes = 0L
    @Volatile private var loadedEntries = 0

    /**
     * Presented-pixel lookup for the given material at the toolkit [toolkitSize].
     *
     * Small materials are cached at 64px. Returns a fresh array the caller may
     * keep; null on any miss or when the cache is off.
     */
    @JvmStatic
    fun lookup(provider: MaterialProvider, materialId: Int, toolkitSize: Int, bloom: Boolean): IntArray? {
        // This early return comes before prepare, so with the cache off or disabled, lookup never
        // starts a writer thread or opens a store.
        if (mode == MODE_OFF || disabled || ProtectedContentSession.isConfigured()) return null
        val list = provider as? MaterialTypeList ?: return null
        val m = list.materials.getOrNull(materialId) ?: return null
        // HDR materials rendered with bloom are never served from the cache and count neither as a
        // hit nor as a miss.
        if (m.hdr && bloom) return null
        // Cheap when the materials array and size are unchanged. Otherwise this starts an
        // asynchronous reopen, and the lookup below misses until the writer publishes the new
        // store.
        prepare(list, toolkitSize)
        val s = store
        // Write mode and the loading window both count as misses. The gen check also rejects a
        // store published for an earlier prepare that has since been superseded.
        if (mode == MODE_WRITE || s == null || s.gen != generation) {
            misses++
            return null
        }
        // Small materials use a fixed 64px key whatever the toolkit size; e.g. a small material at
        // toolkit size 256 looks up key size 64.
        val size = if (m.isSmall) 64 else toolkitSize
        // This decides flag bit 0 of the key, so one material can hold separate opaque and ARGB
        // entries at the same size.
        val opaque = m.effectCombiner != 2 && MaterialTypeList.isOpaqueEffect(m.effectId)
        val k = key(materialId, size, opaque)
        val entry = s.entries[k]
        if (entry == null) {
            val pending = inFlight[k]
            // The size check rejects an in-flight array of another length under the same key. A
            // copy is returned, so the caller cannot change pixels still waiting to be written.
            if (pending != null && pending.size == size * size) {
                hits++
                return pending.copyOf()
            }
            misses++
            return null
        }
        val t0 = System.nanoTime()
        // A null result means read has already disabled the cache for the session and marked the
        // key directory invalid.
        val pixels = read(s, entry, size)
        if (pixels == null) {
            misses++
            return null
        }
        readNs += System.nanoTime() - t0
        hits++
        if (mode == MODE_VERIFY) verify(list, materialId, size, opaque, pixels)
        // In verify mode the pixels were regenerated and compared just above, but the cached array
        // is still what is returned.
        return pixels
    }

    @JvmStatic
    fun contains(materialId: Int, size: Int, opaque: Boolean): Boolean {
        // Unlike lookup, this ignores mode and generation and counts no hit or miss; it answers
        // false only while no store is published.
        val s = store ?: return false
        val k = key(materialId, size, opaque)
        return s.entries.containsKey(k) || inFlight.containsKey(k)
    }

    /** Queued/persisted presented-pixel peek without creating cache misses. */
    @JvmStatic
    fun peek(materialId: Int, size: Int, opaque: Boolean): IntArray? =
        peekKey(key(materialId, size, opaque), size)

    /**
     * Serves in-flight pixels before checking the store, so a queued texture can be peeked even
     * while the store is loading; no miss counter changes here.
     */
    private fun peekKey(k: Long, size: Int): IntArray? {
        if (mode == MODE_OFF || mode == MODE_WRITE || disabled || ProtectedContentSession.isConfigured()) return null
        inFlight[k]?.let {
            if (it.size == size * size) {
                peekHits.incrementAndGet()
                return it.copyOf()
            }
        }
        val s = store ?: return null
        if (s.gen != generation) return null
        val entry = s.entries[k] ?: return null
        val pixels = read(s, entry, size) ?: return null
        peekHits.incrementAndGet()
        return pixels
    }

    @JvmStatic
    fun lookupVariant(materialId: Int, size: Int, variant: Int): IntArray? {
        val pixels = peekKey(variantKey(materialId, size, variant), size)
        if (pixels == null) variantMisses.incrementAndGet() else variantHits.incrementAndGet()
        return pixels
    }

    @JvmStatic
    fun storeVariant(materialId: Int, size: Int, variant: Int, pixels: IntArray) {
        // Variants share the queue and index with plain textures and differ from them only by
        // flags.
        enqueue(materialId, size, flags = variant shl 1, pixels)
    }

    @JvmStatic
    val verifying: Boolean get() = mode == MODE_VERIFY

    @JvmStatic
    fun verifyVariant(materialId: Int, size: Int, variant: Int, cached: IntArray, generated: IntArray) {
        // The caller supplies the regenerated variant pixels, so this only counts and reports the
        // differences.
        compare(materialId, size, "variant=$variant", cached, generated)
    }

    /** Whether [lookup] can return data this session. */
    @JvmStatic
    val readable: Boolean
        get() = mode != MODE_OFF && mode != MODE_WRITE && !disabled && store != null &&
            !ProtectedContentSession.isConfigured()

    @JvmStatic
    fun store(materialId: Int, size: Int, opaque: Boolean, pixels: IntArray) {
        enqueue(materialId, size, flags = if (opaque) 1 else 0, pixels)
    }

    private fun enqueue(materialId: Int, size: Int, flags: Int, pixels: IntArray) {
        // A null openedFor means prepare has never run, so no Open task exists yet for writes to
        // attach to.
        if (mode == MODE_OFF || disabled || openedFor == null || ProtectedContentSession.isConfigured()) return
        // Arrays whose length is not size*size are rejected; the index parser also requires
        // rawLength to equal size*size*4.
        if (materialId < 0 || pixels.size != size * size) return
        val bytes = pixels.size * 4L
        // Once 64 MiB of pixels are waiting for the writer, further stores are dropped and counted
        // in dropped rather than blocking the caller.
        if (queuedBytes.get() + bytes > MAX_QUEUED_BYTES) {
            dropped++
            return
        }
        val k = rawKey(materialId, size, flags)
        // Keys that are already persisted are skipped before the pixels are copied.
        if (store?.entries?.containsKey(k) == true) return
        val copy = pixels.copyOf()
        // The copy is queued, not the caller's array, so the caller may reuse its array. If
        // another copy of this key is already waiting, this one is discarded.
        if (inFlight.putIfAbsent(k, copy) != null) return
        queuedBytes.addAndGet(bytes)
        // The writer compares the Write's generation with the open store and skips writes made for
        // an earlier material set.
        queue.offer(Write(generation, materialId, size, flags, copy))
    }

    @JvmStatic
    fun tick(frames: Int) {
        if (!DIAG) return
        diagFrames += frames
        // Prints at most once per 600 accumulated frames, then restarts the count.
        if (diagFrames < 600) return
        diagFrames = 0
        // off outranks disabled, which outranks loading, so a disabled session reports disabled
        // even though its store is also null.
        val state = when {
            mode == MODE_OFF -> "off"
            disabled -> "disabled"
            store == null -> "loading"
            mode == MODE_WRITE -> "write-only"
            else -> "ready"
        }
        // While the store is null, the entries figure shows the count loaded by the last open.
        System.err.println(
            "[TexCache] state=$state hits=$hits misses=$misses readMs=" +
                "%.1f".format(readNs / 1e6) +
                " avgReadMs=" + "%.3f".format(if (hits > 0) readNs / 1e6 / hits else 0.0) +
                " entries=${store?.entries?.size ?: loadedEntries}" +
                " writes=$writes writtenMB=" + "%.1f".format(writtenBytes / 1048576.0) +
                " queuedMB=" + "%.1f".format(queuedBytes.get() / 1048576.0) +
                " dropped=$dropped verify=$verifyChecked badTextures=$verifyBadTextures" +
                " badPixels=$verifyBadPixels skipped=$verifySkipped" +
                " peekHits=${peekHits.get()} variant=${variantHits.get()}/${variantMisses.get()} inFlight=${inFlight.size}",
        )
    }

    private fun key(materialId: Int, size: Int, opaque: Boolean): Long =
        rawKey(materialId, size, if (opaque) 1 else 0)

    private fun variantKey(materialId: Int, size: Int, variant: Int): Long =
        rawKey(materialId, size, variant shl 1)

    /**
     * Puts the material id in the high 32 bits, the size from bit 3 upward and the flags in the
     * low three bits; e.g. material 5 at size 256, opaque, gives (5 shl 32) or 2048 or 1. Sizes up
     * to 4096 reach only bit 15.
     */
    private fun rawKey(materialId: Int, size: Int, flags: Int): Long =
        (materialId.toLong() shl 32) or (size.toLong() shl 3) or (flags.toLong() and 0b111)

    private fun prepare(list: MaterialTypeList, toolkitSize: Int) {
        val materials = list.materials
        // A different materials array instance or toolkit size triggers a reopen; an equal but
        // distinct array still counts as a change.
        if (materials === openedFor && toolkitSize == openedSize) return
        openedFor = materials
        openedSize = toolkitSize
        generation++
        val gen = generation
        store = null // reads stay off until the open task publishes the new store
        // The writer thread is started once and reused for every later open. It is a daemon, so it
        // does not keep the process alive.
        if (writer == null) {
            writer = Thread({ writerLoop() }, "texcache-writer").apply {
                isDaemon = true
                priority = Thread.NORM_PRIORITY
                start()
            }
        }
        // The store is opened on the writer thread, so this returns at once.
        queue.offer(Open(gen, list, toolkitSize))
    }

    /**
     * Runs under the store's monitor because every reader of this store shares the read buffer,
     * inflate buffer, inflater and CRC.
     */
    private fun read(s: Store, e: Entry, size: Int): IntArray? = synchronized(s) {
        try {
            // An entry whose stored raw length disagrees with the requested size is treated as
            // corruption, not as a miss.
            if (e.rawLength != size * size * 4) throw IOException("raw length ${e.rawLength} for size $size")
            // Positional reads into the store's reused buffers.
            var buf = s.readBuf
            if (buf.capacity() < e.length) {
                // Grows to at least double the old capacity; e.g. from 65536 bytes, a 70000-byte
                // entry allocates 131072.
                buf = ByteBuffer.allocateDirect((e.length).coerceAtLeast(buf.capacity() * 2))
                s.readBuf = buf
            }
            buf.clear()
            buf.limit(e.length)
            var pos = e.offset
            // Positional reads loop because one read may return fewer bytes than asked. The
            // channel's own position is not used, so reads do not disturb each other.
            while (buf.hasRemaining()) {
                val r = s.data.read(buf, pos)
                if (r < 0) throw EOFException("data ends at $pos")
                pos += r
            }
            buf.flip()
            // One spare byte lets the inflate loop detect a stream that decodes to more than
            // rawLength; e.g. a 64px entry has rawLength 16384 and a raw buffer of at least 16385
            // bytes.
            if (s.raw.size < e.rawLength + 1) s.raw = ByteArray(e.rawLength + 1)
            val raw = s.raw
            val inf = s.inflater
            inf.reset()
            inf.setInput(buf)
            var n = 0
            while (n <= e.rawLength && !inf.finished()) {
                val r = inf.inflate(raw, n, raw.size - n)
                // A zero-byte inflate means the input is used up or more is needed; the check
                // below then reports a short stream.
                if (r == 0) break
                n += r
            }
            // Fails when the output is too short, too long, or the stream has not reached its end.
            if (n != e.rawLength || !inf.finished()) throw IOException("inflated $n of ${e.rawLength}")
            s.crc.reset()
            s.crc.update(raw, 0, n)
            // The CRC covers the inflated little-endian bytes, the same bytes append checksummed
            // before deflating.
            if (s.crc.value.toInt() != e.crc) throw IOException("crc mismatch")
            IntArray(n / 4).also {
                // Unpacks little-endian, the order append used when packing.
                ByteBuffer.wrap(raw, 0, n).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(it)
            }
        } catch (t: Throwable) {
            // Any failure, including a CRC mismatch, disables the whole cache for the session
            // rather than only this entry.
            disable("read failed: $t")
            try {
                // The next open that wins the lock sees this marker, deletes this directory's data
                // and index and starts over.
                File(s.dir, "invalid").createNewFile()
            } catch (_: Throwable) {}
            null
        }
    }

    private fun verify(list: MaterialTypeList, materialId: Int, size: Int, opaque: Boolean, cached: IntArray) {
        // Only materials the provider reports as cached are regenerated for comparison; the others
        // count as skipped.
        if (!list.isCached(materialId)) {
            verifySkipped++
            return
        }
        // Follows the key's opaque split: opaque entries are compared with getPixels at 0.7 with
        // the last flag true, the rest with getPixelsArgb.
        val generated = if (opaque) list.getPixels(materialId, 0.7f, size, size, true)
        else list.getPixelsArgb(materialId, size, size)
        compare(materialId, size, "opaque=$opaque", cached, generated)
    }

    @Synchronized
    private fun compare(materialId: Int, size: Int, what: String, cached: IntArray, generated: IntArray) {
        // A length mismatch counts every pixel of the longer array as bad; e.g. 4096 against 16384
        // records 16384 bad pixels.
        verifyChecked++
        var bad = if (generated.size != cached.size) maxOf(generated.size, cached.size) else 0
        if (bad == 0) {
            for (i in generated.indices) if (generated[i] != cached[i]) bad++
        }
        if (bad > 0) {
            verifyBadTextures++
            verifyBadPixels += bad
            // Only the first 20 mismatching textures are printed; later ones still add to the
            // counters.
            if (verifyBadTextures <= 20) {
                System.err.println(
                    "[TexCache] VERIFY MISMATCH mat=$materialId size=$size $what pixels=$bad/${generated.size}",
                )
            }
        }
    }

    private fun disable(reason: String) {
        // Only the first reason is printed, and the flag is never reset within the session.
        if (disabled) return
        disabled = true
        // Clearing the store makes readable false and lookups return null; the writer skips later
        // Write tasks once it sees disabled.
        store = null
        System.err.println("[TexCache] disabled for this session: $reason")
    }

    // ---------------- Background writer / open ----------------

    private class Open(val gen: Int, val provider: MaterialTypeList, val toolkitSize: Int)

    /**
     * Carries the generation that was current when the task was queued, plus the pixel copy that
     * inFlight also holds.
     */
    private class Write(val gen: Int, val materialId: Int, val size: Int, val flags: Int, val pixels: IntArray)

    /**
     * Holds one opened key directory: a read channel shared by readers, append channels set only
     * when this process holds the lock, and the entry map parsed from the index.
     */
    private class Store(
        val gen: Int,
        val dir: File,
        val data: FileChannel,
        val lockChannel: FileChannel,
        val lock: FileLock?,
    ) {
        /**
         * Concurrent so that readers can look up entries while the writer adds one after each
         * append.
         */
        val entries = ConcurrentHashMap<Long, Entry>()
        var dataW: FileChannel? = null
        var idxW: FileChannel? = null
        /**
         * Append positions for the next data block and index record; only the writer thread
         * touches them.
         */
        var dataEnd = 0L
        var idxEnd = 0L
        /** Reused read buffers (see [read]), guarded by the store's lock. */
        var readBuf: ByteBuffer = ByteBuffer.allocateDirect(1 shl 16)
        var raw = ByteArray(0)
        val inflater = Inflater()
        val crc = CRC32()

        fun close() {
            listOf(dataW, idxW, data).forEach { ch -> try { ch?.close() } catch (_: Throwable) {} }
            try { lock?.release() } catch (_: Throwable) {}
            try { lockChannel.close() } catch (_: Throwable) {}
            // The inflater is ended under the store's monitor so that it cannot end while a read
            // is using it.
            synchronized(this) { inflater.end() }
        }
    }

    /**
     * The writer keeps its own reference to the open store, apart from the published field, so it
     * can close that store on the next Open or after a failure.
     */
    private fun writerLoop() {
        var open: Store? = null
        val w = WriterScratch()
        while (true) {
            val task = try {
                queue.take()
            } catch (e: InterruptedException) {
                return
            }
            try {
                if (task is Open) {
                    // The writer closes the previous store before opening the next, so it holds at
                    // most one store's files open at a time.
                    open?.close()
                    open = null
                    if (!disabled) {
                        open = openStore(task)
                        // Only a non-null store is published, so a failed open leaves reads off
                        // for that material set.
                        if (open != null) store = open
                    }
                } else if (task is Write) {
                    // Bytes leave the queue budget as soon as the task is taken, whether or not it
                    // is written.
                    queuedBytes.addAndGet(-(task.pixels.size * 4L))
                    try {
                        val s = open
                        // Skipped when no store is open, the cache is disabled, the task belongs
                        // to an earlier generation, or this process lacks the lock and so has no
                        // append handle.
                        if (s != null && !disabled && s.gen == task.gen && s.idxW != null) {
                            append(s, task, w)
                        }
                    } finally {
                        // Removing with the task's own array leaves alone any other pending copy
                        // stored under the same key.
                        inFlight.remove(rawKey(task.materialId, task.size, task.flags), task.pixels)
                    }
                }
            } catch (t: Throwable) {
                // Any exception from open or append disables the cache for the session and drops
                // the writer's store. The loop keeps running, but later tasks open nothing and
                // write nothing.
                disable("writer: $t")
                open?.close()
                open = null
            }
        }
    }

    /**
     * Derives the key directory, claims or shares it through a file lock, then loads the index. A
     * null return leaves reads off for this material set without disabling the session.
     */
    private fun openStore(task: Open): Store? {
        val t0 = System.nanoTime()
        val crcs = try {
            task.provider.referenceTableCrcs()
        } catch (t: Throwable) {
            System.err.println("[TexCache] reference tables unavailable, cache off for this material list: $t")
            return null
        }
        val pack = packFingerprint()
        val h = buildString {
            // Each input is folded in as eight bytes, low byte first, and the final 64-bit value
            // becomes 16 zero-padded hex digits in the directory name.
            var hash = -3750763034362895579L
            hash = fnv(hash, 3L) // loader version
            hash = fnv(hash, classFingerprint)
            crcs.forEach { hash = fnv(hash, it.toLong()) }
            hash = fnv(hash, task.toolkitSize.toLong())
            hash = fnv(hash, pack)
            append(java.lang.Long.toHexString(hash).padStart(16, '0'))
        }
        val name = "k$h"

        root.mkdirs()
        // Stale keys are pruned before the new directory is created, and the current key is always
        // kept.
        deleteStaleKeys(keep = name)
        val dir = File(root, name)
        dir.mkdirs()

        val lockChannel = FileChannel.open(File(dir, "lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val lock = try {
            // tryLock returning null, or this JVM already holding the lock, makes this store
            // read-only.
            lockChannel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
        val writable = lock != null

        // A failed read left an invalid marker: start the files over.
        val dataFile = File(dir, "tex.dat")
        val idxFile = File(dir, "tex.idx")
        // Only the lock holder deletes the files, so a read-only process never removes files that
        // another process may be appending to.
        if (writable && File(dir, "invalid").exists()) {
            dataFile.delete(); idxFile.delete(); File(dir, "invalid").delete()
        }
        // Only the lock holder creates the files. A read-only process needs both files to exist
        // already; otherwise it closes the lock channel and returns null.
        if (writable) {
            dataFile.createNewFile()
            idxFile.createNewFile()
            val info = File(dir, "key.txt")
            // key.txt is written once per directory as a readable record of the key inputs and is
            // never read back.
            if (!info.exists()) {
                info.writeText(
                    "loader=$LOADER_VERSION classes=${java.lang.Long.toHexString(classFingerprint)}" +
                        " material/texture/sprite crc=${crcs.joinToString("/") { Integer.toHexString(it) }}" +
                        " textureSize=${task.toolkitSize} pack=${java.lang.Long.toHexString(pack)}\n",
                )
            }
        } else if (!dataFile.isFile || !idxFile.isFile) {
            // Not writable and nothing to read.
            try {
                lockChannel.close()
            } catch (_: Throwable) {
            }
            return null
        }
        val data = FileChannel.open(dataFile.toPath(), StandardOpenOption.READ)
        val s = Store(task.gen, dir, data, lockChannel, lock)
        try {
            val dataSize = data.size()
            // Read the index whole and parse it.
            val idx = idxFile.readBytes()
            val crc = CRC32()
            val bb = ByteBuffer.wrap(idx)
            var validEnd = 0
            var dataEnd = 0L
            // Each record is 40 bytes: magic, material id, size, flags, an 8-byte offset,
            // compressed length, raw length, raw CRC, and a CRC over the first 36 bytes, all in
            // the buffer's default big-endian order.
            while (validEnd + RECORD <= idx.size) {
                crc.reset()
                crc.update(idx, validEnd, RECORD - 4)
                bb.position(validEnd)
                val magic = bb.int
                val materialId = bb.int
                val size = bb.int
                val flags = bb.int
                val offset = bb.long
                val length = bb.int
                val rawLength = bb.int
                val rawCrc = bb.int
                val recordCrc = bb.int
                // Parsing stops at the first record that fails any check, so later records are
                // ignored even if they are valid.
                if (magic != MAGIC ||
                    recordCrc != crc.value.toInt() ||
                    materialId < 0 ||
                    size !in 1..4096 ||
                    rawLength != size * size * 4 ||
                    length <= 0 ||
                    offset < 0 ||
                    offset + length > dataSize
                ) break
                // Later records win.
                s.entries[rawKey(materialId, size, flags)] = Entry(offset, length, rawLength, rawCrc)
                // Uses the furthest extent of any valid record, not the last record's end, so
                // truncation never cuts a block that a record still references.
                dataEnd = maxOf(dataEnd, offset + length)
                validEnd += RECORD
            }
            // Only the writer opens append handles. Then cut anything
            // past the last valid record (interrupted write, corrupt tail), so
            // future appends never orphan a dangling data region.
            if (writable) {
                val dataW = FileChannel.open(dataFile.toPath(), StandardOpenOption.WRITE)
                val idxW = FileChannel.open(idxFile.toPath(), StandardOpenOption.WRITE)
                s.dataW = dataW
                s.idxW = idxW
                // Cutting the index to validEnd and the data to dataEnd drops any partial tail, so
                // the next append starts right after the last accepted record.
                if (idxW.size() > validEnd) idxW.truncate(validEnd.toLong())
                if (dataW.size() > dataEnd) dataW.truncate(dataEnd)
                s.dataEnd = dataEnd
                s.idxEnd = validEnd.toLong()
            }
            // Kept so the diagnostic line can still show a count after the store is cleared.
            loadedEntries = s.entries.size
            if (DIAG) {
                System.err.println(
                    "[TexCache] ready $name entries=${s.entries.size} writable=$writable loadMs=" +
                        "%.1f".format((System.nanoTime() - t0) / 1e6),
                )
            }
            return s
        } catch (t: Throwable) {
            // Channels and the lock are released before rethrowing; the writer then turns the
            // exception into a session-wide disable.
            s.close()
            throw t
        }
    }

    private fun deleteStaleKeys(keep: String) {
        // Only directories named k plus 16 lowercase hex digits are candidates, so other folders
        // under the root are left alone.
        val files = root.listFiles { f -> f.isDirectory && f.name != keep && KEY_DIR.matches(f.name) }
            ?: return
        for (dir in files) {
            try {
                val lockFile = File(dir, "lock")
                if (lockFile.exists()) {
                    // Held by a live process: skip.
                    val busy = FileChannel.open(lockFile.toPath(), StandardOpenOption.WRITE).use { ch ->
                        val held = try {
                            // Taking the lock and releasing it at once tests for another holder;
                            // an overlapping lock inside this JVM also counts as busy.
                            ch.tryLock()
                        } catch (e: OverlappingFileLockException) {
                            null
                        }
                        held?.release()
                        held == null
                    }
                    if (busy) continue
                }
                // Deletes the files, then the directory; if that fails, the directory stays until
                // a later open.
                dir.listFiles()?.forEach { it.delete() }
                dir.delete()
            } catch (_: Throwable) {
            }
        }
    }

    /** Writer-thread scratch that grows to the largest texture and stays there. */
    private class WriterScratch {
        /**
         * Only the writer thread touches these buffers, so they need no locking.
         */
        var raw = ByteArray(0)
        var out = ByteArray(0)
        val deflater = Deflater(Deflater.BEST_SPEED)
        val crc = CRC32()
        /** Reused index record buffer. */
        val record: ByteBuffer = ByteBuffer.allocate(RECORD)
    }

    private fun append(s: Store, task: Write, w: WriterScratch) {
        val key = rawKey(task.materialId, task.size, task.flags)
        // The enqueue-time contains() check can race an earlier Write of the same
        // key; re-check before spending the deflate.
        if (s.entries.containsKey(key)) return
        val n = task.pixels.size * 4
        // raw grows to the largest texture seen and is reused, so only its first n bytes are
        // valid.
        if (w.raw.size < n) w.raw = ByteArray(n)
        ByteBuffer.wrap(w.raw, 0, n).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(task.pixels)
        w.crc.reset()
        w.crc.update(w.raw, 0, n)
        val rawCrc = w.crc.value.toInt()
        val d = w.deflater
        d.reset()
        d.setInput(w.raw, 0, n)
        d.finish()
        // The output starts at half the input plus 1024 bytes, e.g. 132096 for a 256px texture of
        // 262144 bytes, and doubles whenever deflate fills it.
        if (w.out.size < n / 2 + 1024) w.out = ByteArray(n / 2 + 1024)
        var len = 0
        while (!d.finished()) {
            if (len == w.out.size) w.out = w.out.copyOf(w.out.size * 2)
            len += d.deflate(w.out, len, w.out.size - len)
        }
        // The data block is written before its index record, so an interrupted append leaves at
        // most an unreferenced data tail, which the next open truncates.
        val offset = s.dataEnd
        writeFully(s.dataW!!, ByteBuffer.wrap(w.out, 0, len), offset)
        val r = w.record
        r.clear()
        // Flags are masked to the same three bits that the key uses.
        r.putInt(MAGIC).putInt(task.materialId).putInt(task.size).putInt(task.flags and 0b111)
            .putLong(offset).putInt(len).putInt(n).putInt(rawCrc)
        w.crc.reset()
        w.crc.update(r.array(), 0, RECORD - 4)
        r.putInt(w.crc.value.toInt())
        r.flip()
        writeFully(s.idxW!!, r, s.idxEnd)
        s.dataEnd = offset + len
        s.idxEnd += RECORD
        // The entry appears only after both writes succeed, so readers never see an entry that
        // lacks its record.
        s.entries[key] = Entry(offset, len, n, rawCrc)
        writes++
        writtenBytes += len
    }

    private fun writeFully(ch: FileChannel, buf: ByteBuffer, position: Long) {
        var pos = position
        // Loops because one positional write may take only part of the buffer; the channel's
        // position stays unchanged.
        while (buf.hasRemaining()) pos += ch.write(buf, pos)
    }

    // ---------------- Key fingerprinting ----------------

    private fun fnv(hash: Long, v: Long): Long {
        // Mixes all eight bytes of v, low byte first; each step xors one byte into the hash and
        // multiplies by a fixed constant.
        var h = hash
        for (b in 0..7) {
            h = h xor ((v ushr (b * 8)) and 0xFF)
            h *= 0x100000001b3L
        }
        return h
    }

    private fun fnv(hash: Long, s: String): Long {
        // The length goes in first, then each character, so different splits of the same text into
        // strings hash differently.
        var h = fnv(hash, s.length.toLong())
        for (c in s) h = fnv(h, c.code.toLong())
        return h
    }

    /**
     * Fingerprint of the texture-pack folder: its canonical path and the
     * count, name, size and mtime of every `.rgb` file in it.
     */
    internal fun packFingerprint(): Long {
        val setting = System.getProperty("render.texturepack")
        // off, a missing folder and an unlistable folder each hash to a distinct fixed value, so
        // switching between them changes the key.
        if (setting == "off") return fnv(-3750763034362895579L, "off")
        val folder = if (setting.isNullOrEmpty()) File(ClientHome.getUserFolder(), "texture-pack") else File(setting)
        if (!folder.isDirectory) return fnv(-3750763034362895579L, "none")
        var h = fnv(-3750763034362895579L, try { folder.canonicalPath } catch (_: IOException) { folder.absolutePath })
        val files = folder.listFiles { f -> f.name.endsWith(".rgb") } ?: return fnv(h, "unreadable")
        // Sorting by name keeps the hash independent of the order listFiles returns.
        files.sortBy { it.name }
        h = fnv(h, files.size.toLong())
        for (f in files) {
            h = fnv(h, f.name)
            h = fnv(h, f.length())
            h = fnv(h, f.lastModified())
        }
        return h
    }

    /**
     * Hash over the CRCs of the class files matching [FINGERPRINT_PREFIXES],
     * found through the protection domain: jar entries' stored CRCs, or CRC32 of
     * the files when run from loose class directories. Any failure leaves the
     * hash as computed so far.
     */
    private val classFingerprint: Long by lazy {
        // Starts at zero. An exception partway leaves the value built so far, and a code location
        // that is neither a file nor a directory yields zero.
        var h = 0L
        try {
            val src = TextureDiskCache::class.java.protectionDomain?.codeSource?.location
                ?.let { File(it.toURI()) }
            val parts = ArrayList<Pair<String, Long>>()
            if (src != null && src.isFile) {
                JarFile(src).use { jar ->
                    for (e in jar.entries()) {
                        // Uses the CRC stored in each jar entry, so no class bytes are read.
                        if (e.name.fingerprinted()) parts.add(e.name to e.crc)
                    }
                }
            } else if (src != null && src.isDirectory) {
                // In class directories only these two package folders are walked; their files are
                // then filtered by the prefixes.
                for (pkg in listOf("com/allabex/game/runetek5/config/material", "com/allabex/game/runetek5/toolkit/opengl")) {
                    File(src, pkg).walk().filter { it.isFile }.forEach { f ->
                        val path = f.relativeTo(src).invariantSeparatorsPath
                        if (path.fingerprinted()) {
                            val c = CRC32()
                            c.update(f.readBytes())
                            parts.add(path to c.value)
                        }
                    }
                }
            }
            parts.sortBy { it.first }
            // Parts are sorted by path first, so jar or directory order does not change the
            // result.
            for ((name, crc) in parts) h = (h * 31 + name.hashCode()) * 1_000_003L + crc
        } catch (_: Throwable) {
        }
        h
    }

    /** Class-path prefixes fingerprinted into [classFingerprint]. */
    private val FINGERPRINT_PREFIXES = arrayOf(
        "com/allabex/game/runetek5/config/material/",
        "com/jagex/game/runetek5/toolkit/opengl/OpenGLTextureCache",
        "com/jagex/game/runetek5/toolkit/opengl/TexturePregenerator",
    )

    private fun String.fingerprinted(): Boolean =
        endsWith(".class") && FINGERPRINT_PREFIXES.any { startsWith(it) }

    private const val LOADER_VERSION = 3
    private const val MAGIC = 0x54584331 // "TXC1"
    private const val RECORD = 40
    private val KEY_DIR = Regex("k[0-9a-f]{16}")

    /**
     * Locates one compressed block in tex.dat: its offset and compressed length, the expected
     * inflated length and the CRC of the inflated bytes.
     */
    private class Entry(val offset: Long, val length: Int, val rawLength: Int, val crc: Int)
}
