package com.allabex.game.runetek5.scene

import com.obnoria.ClientHome
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.Resource
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Persistent region-key memory for predictive loading.
 *
 * Terrain keys seen in standard map loads are memoized per region and kept across sessions in a
 * file. Every key set handed out by [keysFor] is checked against the loc archive CRCs the live maps
 * index declares for those regions; a changed, missing or unverifiable entry yields null.
 */
object RegionKeyStore {

    /** Keys remembered for one region, with the loc archive CRC they were seen with. */
    private class Entry(@JvmField val keys: IntArray, @JvmField val crc: Int)

    /**
     * Region id to remembered keys; concurrent because lookups and the save snapshot can run
     * alongside writes from map loads.
     */
    private val keys = ConcurrentHashMap<Int, Entry>()

    /** Where the memo lives on disk, or null when it is explicitly made memory-only. */
    private val memoPath: File? = memoFile()

    @Volatile
    private var loaded = false

    @Volatile
    private var dirty = false

    /**
     * Starts at zero, so the first dirty save happens as soon as nowNs is at least
     * SAVE_INTERVAL_NS past zero.
     */
    private var lastSaveNs = 0L

    /** Region ids and keys seen on the previous [absorbLive] call. */
    private var seenIds: IntArray? = null
    /**
     * Compared by identity, not content, so only the very same arrays count as a repeat sighting.
     */
    private var seenXteas: Array<IntArray>? = null

    /** Region ids of the last map whose keys were absorbed. */
    private var absorbedIds: IntArray? = null

    private const val MAGIC = 0x524B4D31 // "RKM1"
    private const val NO_ARCHIVE = 0

    /**
     * Caps the entry count read from disk so a corrupt header cannot drive a huge read loop.
     */
    private const val MAX_ENTRIES = 1 shl 16

    /** Coalesce flushes; one atomic rewrite at most every ten seconds. */
    private const val SAVE_INTERVAL_NS = 10_000_000_000L

    /** A standard map-load request buffer parsed into its size, centre, region ids and keys. */
    class Shape(
        @JvmField val sizeId: Int,
        @JvmField val size: Int,
        @JvmField val centreX: Int,
        @JvmField val centreY: Int,
        @JvmField val regionIds: IntArray,
        /** Four key ints per region, in [regionIds] order. */
        @JvmField val keys: Array<IntArray>,
    )

    /** Reads the memo file ahead of its first use. */
    @JvmStatic
    fun preload() = ensureLoaded()

    /** Parses a request without consuming its buffer and remembers its region keys. Returns null
     *  when the request is not a standard load or its shape does not parse. */
    @JvmStatic
    fun observe(request: RegionLoadRequest): Shape? {
        /**
         * parse restores the buffer position, so the caller can still read the request afterwards.
         */
        val shape = parse(request) ?: return null
        for (i in shape.regionIds.indices) {
            remember(shape.regionIds[i], shape.keys[i])
        }
        return shape
    }

    @JvmStatic
    fun parse(request: RegionLoadRequest): Shape? {
        // The STANDARD comparison is by reference; other types built with the same flags do not
        // pass.
        if (request.loadingType != RegionLoadingType.STANDARD) return null
        val buffer = request.buffer ?: return null
        return parse(buffer)
    }

    @JvmStatic
    fun parse(stream: Packet): Shape? {
        val start = stream.currentPosition
        return try {
            // Six header bytes: size id (1), centre x (2), centre y (2) and one skipped byte.
            if (stream.buffer.size - start < 6) return null
            val sizeId = stream.readUByte()
            val centreX = stream.readUShort()
            val centreY = stream.readUShort()
            stream.readUByte()
            val size = MapSize.get(sizeId)?.size ?: return null
            val remaining = stream.buffer.size - stream.currentPosition
            // Each region carries four ints, 16 bytes; trailing bytes short of a full 16 are
            // ignored.
            val count = remaining / 16
            val regionIds = RegionPredictor.regionIdsFor(centreX, centreY, size)
            // A shape whose region count disagrees with its own centre/size is rejected.
            if (count != regionIds.size) return null
            val keys = Array(count) { IntArray(4) }
            for (i in 0 until count) {
                for (k in 0 until 4) keys[i][k] = stream.readInt()
            }
            Shape(sizeId, size, centreX, centreY, regionIds, keys)
        } catch (ignored: RuntimeException) {
            null
        } finally {
            // Runs on every exit, including the early null returns, so the stream is never left
            // advanced.
            stream.currentPosition = start
        }
    }

    /**
     * Remembers the keys of a standard map region once the same region and key arrays have been
     * seen on two consecutive calls. Repeated calls for an already absorbed map do nothing.
     */
    @JvmStatic
    fun absorbLive(region: MapRegion) {
        if (region.loadingType != RegionLoadingType.STANDARD) return
        val ids = region.regionIds
        val xteas = region.xteas
        // This map was already absorbed.
        if (ids === absorbedIds) return
        // Only trust a pairing of ids and keys seen on two consecutive calls.
        if (ids !== seenIds || xteas !== seenXteas) {
            seenIds = ids
            seenXteas = xteas
            return
        }
        // A key array count that differs from the region count is never absorbed, though the
        // pairing stays recorded.
        if (xteas.size != ids.size) return
        for (i in ids.indices) remember(ids[i], xteas[i])
        // Set only after every region is remembered, so a failure above lets a later call retry.
        absorbedIds = ids
    }

    /**
     * Remembers keys for a region together with its current loc archive CRC. Skipped when the maps
     * index is unavailable.
     */
    private fun remember(regionId: Int, regionKeys: IntArray) {
        if (regionKeys.size != 4) return
        ensureLoaded()
        // Without a maps index there is no CRC to pin the keys to, so nothing is stored.
        val crc = locArchiveCrc(regionId) ?: return
        val old = keys[regionId]
        // Unchanged entries leave dirty untouched, avoiding needless saves.
        if (old != null && old.crc == crc && old.keys.contentEquals(regionKeys)) return
        // Copied so later changes to the caller's array cannot alter the memo.
        keys.put(regionId, Entry(regionKeys.copyOf(), crc))
        dirty = true
    }

    /**
     * Keys for each region, verified against the live maps index, or null when any region is
     * unknown or its CRC changed. Regions without a loc archive get their remembered keys or zeros.
     */
    @JvmStatic
    @Suppress("REDUNDANT_ELVIS")
    fun keysFor(regionIds: IntArray): Array<IntArray>? {
        ensureLoaded()
        val out = arrayOfNulls<IntArray>(regionIds.size)
        for (i in regionIds.indices) {
            // Any region unverifiable against the index fails the whole set rather than giving a
            // partial answer.
            val crc = locArchiveCrc(regionIds[i]) ?: return null
            if (crc == NO_ARCHIVE) {
                // No loc archive means there is nothing to check, so stored keys or four zeros are
                // handed out.
                out[i] = keys[regionIds[i]]?.keys?.copyOf() ?: IntArray(4)
                continue
            }
            val entry = keys[regionIds[i]] ?: return null
            // A changed CRC means the archive was updated since the keys were seen, so they may be
            // stale.
            if (entry.crc != crc) return null
            out[i] = entry.keys.copyOf()
        }
        return out.requireNoNulls()
    }

    /**
     * True when the built and requested keys match for every region, apart from regions the maps
     * index declares without a loc archive.
     */
    @JvmStatic
    fun sameKeys(regionIds: IntArray, built: Array<IntArray>, requested: Array<IntArray>): Boolean {
        if (built.size != regionIds.size || requested.size != regionIds.size) return false
        for (i in regionIds.indices) {
            if (built[i].contentEquals(requested[i])) continue
            // A key mismatch is tolerated only where no loc archive exists; a null CRC also
            // rejects.
            if (locArchiveCrc(regionIds[i]) != NO_ARCHIVE) return false
        }
        return true
    }

    /**
     * CRC of region `lX_Y` from the currently loaded maps index: NO_ARCHIVE when the archive is
     * absent or out of range, null when the index is unavailable.
     */
    private fun locArchiveCrc(regionId: Int): Int? {
        val store = Resource.MAPS ?: return null
        val index = store.masterIndex ?: return null
        // Region id packs x in the high bits and y in the low eight, e.g. 12850 gives "l50_50".
        val archive = store.getArchiveId("l" + (regionId shr 8) + "_" + (regionId and 0xFF))
        if (archive < 0) return NO_ARCHIVE
        if (archive >= index.crcs.size) return NO_ARCHIVE
        val crc = index.crcs[archive]
        // 0 is the in-band NO_ARCHIVE marker; keep a real CRC from aliasing it.
        return if (crc == NO_ARCHIVE) 1 else crc
    }

    @JvmStatic
    fun size(): Int = keys.size

    /** Writes the memo atomically when it changed, at most once per [SAVE_INTERVAL_NS]. */
    @JvmStatic
    fun maybeSave(nowNs: Long) {
        val file = memoPath ?: return
        if (!dirty || nowNs - lastSaveNs < SAVE_INTERVAL_NS) return
        // Timestamp and flag are updated before writing, so a failed write is not retried until
        // the next change.
        lastSaveNs = nowNs
        dirty = false
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            DataOutputStream(tmp.outputStream().buffered()).use { out ->
                out.writeInt(MAGIC)
                // Snapshot taken once so the written count matches the entries that follow.
                val snapshot = keys.entries.toList()
                out.writeInt(snapshot.size)
                for ((regionId, entry) in snapshot) {
                    out.writeInt(regionId)
                    out.writeInt(entry.crc)
                    for (k in entry.keys) out.writeInt(k)
                }
            }
            // Rename can fail when the target exists on some platforms; delete then retry.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            System.err.println("[MapLoad] key memo not saved: ${e.javaClass.simpleName}")
        }
    }

    private fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            // Marked loaded before reading, so a bad or missing file is never retried.
            loaded = true
            val file = memoPath ?: return
            if (!file.isFile) return
            try {
                DataInputStream(file.inputStream().buffered()).use { input ->
                    if (input.readInt() != MAGIC) return
                    val count = input.readInt()
                    // Negative or oversized counts mean the file is not a memo this code wrote.
                    if (count < 0 || count > MAX_ENTRIES) return
                    repeat(count) {
                        val regionId = input.readInt()
                        val crc = input.readInt()
                        val regionKeys = IntArray(4) { input.readInt() }
                        // putIfAbsent keeps keys remembered during this session over older ones
                        // from disk.
                        keys.putIfAbsent(regionId, Entry(regionKeys, crc))
                    }
                }
            } catch (e: Exception) {
                System.err.println("[MapLoad] key memo not read: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Memo file from the render.predict.keymemo property; defaults to a file under the client home. */
    private fun memoFile(): File? {
        val setting = System.getProperty("render.predict.keymemo")
        // "off", "memory" or "false" disable the file; "on", "true", blank or unset use the
        // default path; anything else is a path.
        if (setting != null && (setting.equals("off", true) ||
                setting.equals("memory", true) || setting.equals("false", true))) return null
        if (setting != null && setting.isNotBlank() && !setting.equals("on", true) &&
            !setting.equals("true", true)) return File(setting)
        return File(File(ClientHome.dir, "predict"), "region-keys-v1.bin")
    }
}
