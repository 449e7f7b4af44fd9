/*
 * Supplies replacement textures for materials and mixes each one's colour with the alpha mask of
 * the texture it replaces. A call to replace first asks the protected content session when one is
 * configured; otherwise it reads `<id>.rgb` from the pack folder, decodes it, and keeps the result
 * in an access-ordered memo keyed by material id. Background callers can run prepare ahead of time
 * and later pick up the result through isPrepared and preparedReplacement, which only look at the
 * memo. All memo reads and writes, and memoBytes, are guarded by synchronizing on memo.
 */
package com.allabex.game.runetek5.config.material

import com.obnoria.ClientHome
import com.obnoria.security.ProtectedContentSession
import com.allabex.game.runetek5.scene.HeapPolicy
import com.allabex.game.runetek5.scene.MemoryGovernor
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Replacement textures read from `<id>.rgb` files in a texture pack folder,
 * or from the protected content session when one is configured. Each
 * replacement takes its alpha from the generated texture it replaces.
 */
object TexturePack {
    // null disables disk-backed textures; a configured protected content
    // session can still supply replacements.
    private val dir: File? = if (System.getProperty("render.texturepack") == "off") {
        null
    } else {
        val configured = System.getProperty("render.texturepack")
        // An unset or empty property falls back to the texture-pack folder under the user folder;
        // a path that is not a directory leaves dir null.
        val folder = if (configured.isNullOrEmpty()) File(ClientHome.getUserFolder(), "texture-pack")
        else File(configured)
        folder.takeIf(File::isDirectory)
    }
    /**
     * Only ids found in this single scan at startup are served from disk; files added later are
     * ignored.
     */
    private val ids: Set<Int> = scan()

    /**
     * Recently used composed textures in access order, bounded by entry count
     * and retained bytes.
     */
    private val memo = LinkedHashMap<Int, Memo>(64, 0.75f, true)
    /**
     * Sum of Memo.bytes over every entry in memo; each put, removal and eviction adjusts it by the
     * same amount.
     */
    private var memoBytes = 0L
    /**
     * The property is in mebibytes, clamped to 16..1024 and shifted into bytes, so "100" becomes
     * 104857600.
     */
    private val MEMO_MAX_BYTES = System.getProperty("render.texturepackmemomb")?.toLongOrNull()
        ?.coerceIn(16L, 1024L)?.shl(20)
        // Without the property, the memo is sized from the maximum heap.
        ?: HeapPolicy.scaled(64L shl 20, Runtime.getRuntime().maxMemory(), 16L shl 20)
    /**
     * One entry per 256 KiB of budget, the size of a 256x256 replacement: 64 MiB gives 256
     * entries, while 16 MiB gives 64, which is raised to the floor of 192.
     */
    private val MEMO_MAX_ENTRIES = (MEMO_MAX_BYTES shr 18).toInt().coerceAtLeast(192)
    /**
     * File length and last-modified time per material, recorded the first time each id is touched
     * and reused on every later call.
     */
    private val identities = ConcurrentHashMap<Int, LongArray>()
    private var diagPrepared = 0L

    private val DIAG = System.getProperty("render.texturepackdiag") == "true"
    private var diagCalls = 0L
    private var diagHits = 0L
    private var diagComposes = 0L
    private var diagComposeNs = 0L

    // Correctness canary: re-decode each memo hit and compare against the cached
    // replacement, reporting any divergence between the memo and a fresh compose.
    private val VERIFY = System.getProperty("render.texturepackverify") == "true"
    private var verifyChecked = 0L
    private var verifyBad = 0L

    /**
     * Accepts only names of the form `<int>.rgb`; names such as "abc.rgb" or "12.png" are skipped.
     */
    private fun scan(): Set<Int> {
        val folder = dir ?: return emptySet()
        val found = HashSet<Int>()
        // File.list returns null on an I/O error, which yields an empty set.
        val files = folder.list() ?: return found
        for (name in files) {
            if (name.endsWith(".rgb")) {
                val id = name.dropLast(4).toIntOrNull()
                if (id != null) found.add(id)
            }
        }
        if (found.isNotEmpty()) println("[TexturePack] ${found.size} replacement textures in $dir")
        return found
    }

    /** The replacement for [materialId], alpha-composed from [generated], or null. */
    @JvmStatic
    fun replace(
        materialId: Int,
        generated: IntArray,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
    ): Replacement? {
        // The property is read again on each call, so switching it to "off" after startup still
        // disables replacement.
        if (System.getProperty("render.texturepack") == "off") return null

        if (ProtectedContentSession.isConfigured()) {
            return try {
                // Replacements from the protected session skip the id set, the memo and the
                // diagnostics, and are decoded on every call.
                val encoded = ProtectedContentSession.readTexture(materialId) ?: return null
                decode(encoded, generated, size, opaque, repeatS, repeatT)
            } catch (_: Exception) {
                System.err.println("[TexturePack] mat=$materialId could not be loaded")
                null
            }
        }

        if (materialId !in ids) return null
        try {
            val texture = File(dir, "$materialId.rgb")
            val identity = identity(materialId, texture)
            val fileLength = identity[0]
            val fileModified = identity[1]
            // A hit hands back a fresh copy of the pixels, so the caller may change them without
            // corrupting the memo.
            memoLookup(materialId, size, opaque, repeatS, repeatT, fileLength, fileModified)?.let { memoised ->
                diagLoad(true, 0)
                if (VERIFY) verifyMemo(materialId, texture, memoised, generated, size, opaque, repeatS, repeatT)
                return Replacement(
                    memoised.width,
                    memoised.height,
                    memoised.pixels.copyOf(),
                )
            }

            // Files shorter than the 8-byte header or larger than 64 MiB are rejected before any
            // read.
            if (fileLength < 8 || fileLength > 1 shl 26) return null
            val start = if (DIAG) System.nanoTime() else 0L
            val encoded = BufferedInputStream(FileInputStream(texture)).use {
                // Reading one byte past the 64 MiB limit means an oversized file yields more than
                // the limit, which decode then rejects.
                it.readNBytes((1 shl 26) + 1)
            }
            val replacement = decode(encoded, generated, size, opaque, repeatS, repeatT) ?: return null
            // The result is memoised only when the bytes read match the recorded length; if the
            // file changed size since its identity was taken, it is returned but not memoised.
            if (encoded.size.toLong() == fileLength) {
                memoStore(
                    materialId,
                    size,
                    opaque,
                    repeatS,
                    repeatT,
                    fileLength,
                    fileModified,
                    replacement,
                )
            }
            diagLoad(false, start)
            return replacement
        } catch (_: Exception) {
            System.err.println("[TexturePack] mat=$materialId could not be loaded")
            return null
        }
    }

    /**
     * Runs only when VERIFY is set: decodes the file again from scratch and compares width and
     * pixels with the memoised result, logging each mismatch and a tally every 50 checks.
     */
    private fun verifyMemo(
        materialId: Int,
        texture: File,
        memoised: Replacement,
        generated: IntArray,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
    ) {
        val encoded = try {
            BufferedInputStream(FileInputStream(texture)).use { it.readNBytes((1 shl 26) + 1) }
        } catch (_: Exception) {
            return
        }
        val fresh = decode(encoded, generated, size, opaque, repeatS, repeatT) ?: return
        verifyChecked++
        if (fresh.width != memoised.width || !fresh.pixels.contentEquals(memoised.pixels)) {
            verifyBad++
            System.err.println("[TexPack] VERIFY MISMATCH mat=$materialId size=$size opaque=$opaque")
        }
        if (verifyChecked % 50L == 0L) {
            System.err.println("[TexPack] verify checked=$verifyChecked bad=$verifyBad")
        }
    }

    /**
     * computeIfAbsent stores the values only once, so later edits to a file do not change the
     * length or time used to validate its memo entry.
     */
    private fun identity(materialId: Int, texture: File): LongArray =
        identities.computeIfAbsent(materialId) {
            longArrayOf(texture.length(), texture.lastModified())
        }

    /**
     * False whenever the protected session is configured, which makes prepare, preparedReplacement
     * and isPrepared disk-only.
     */
    @JvmStatic
    fun has(materialId: Int): Boolean =
        System.getProperty("render.texturepack") != "off" &&
            !ProtectedContentSession.isConfigured() &&
            materialId in ids

    /**
     * Decode and store one replacement in the same bounded LRU used by the
     * synchronous path.
     */
    @JvmStatic
    fun prepare(
        materialId: Int,
        generated: IntArray,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
    ): Boolean {
        // Follows the same steps as replace without diagnostics or verification; a true result
        // means the memo held or now holds a matching entry.
        if (!has(materialId)) return false
        return try {
            val texture = File(dir, "$materialId.rgb")
            val identity = identity(materialId, texture)
            val fileLength = identity[0]
            val fileModified = identity[1]
            if (memoLookup(materialId, size, opaque, repeatS, repeatT, fileLength, fileModified) != null) {
                return true
            }
            if (fileLength < 8 || fileLength > 1 shl 26) return false
            val encoded = BufferedInputStream(FileInputStream(texture)).use {
                it.readNBytes((1 shl 26) + 1)
            }
            val replacement = decode(encoded, generated, size, opaque, repeatS, repeatT) ?: return false
            // Unlike replace, a length mismatch makes the whole call fail.
            if (encoded.size.toLong() != fileLength) return false
            // copy=false is used because this freshly decoded replacement is not handed to any
            // caller, so the memo can own its array.
            memoStore(
                materialId,
                size,
                opaque,
                repeatS,
                repeatT,
                fileLength,
                fileModified,
                replacement,
                copy = false,
            )
            synchronized(memo) { diagPrepared++ }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Return a detached copy of the decoded replacement without consuming it.
     */
    @JvmStatic
    fun preparedReplacement(
        materialId: Int,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
    ): Replacement? {
        if (!has(materialId)) return null
        // Without an identity recorded by an earlier replace or prepare, there is nothing to check
        // the entry against, so the result is null.
        val identity = identities[materialId] ?: return null
        val memoised = memoLookup(
            materialId,
            size,
            opaque,
            repeatS,
            repeatT,
            identity[0],
            identity[1],
        ) ?: return null
        diagLoad(true, 0L)
        // Copied for the same reason as a memo hit in replace; the memo entry stays in place.
        return Replacement(memoised.width, memoised.height, memoised.pixels.copyOf())
    }

    /**
     * Whether [prepare] has already completed for exactly this generated source
     * policy.
     */
    @JvmStatic
    fun isPrepared(
        materialId: Int,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
    ): Boolean {
        // Unlike memoLookup, a stale entry is left in place here, and the read does not count as
        // an access.
        val identity = identities[materialId] ?: return false
        return synchronized(memo) {
            memo[materialId]?.let {
                it.size == size &&
                    it.opaque == opaque &&
                    it.repeatS == repeatS &&
                    it.repeatT == repeatT &&
                    it.fileLength == identity[0] &&
                    it.fileModified == identity[1]
            } ?: false
        }
    }

    /**
     * Read every replacement file once so later loads hit a warm file cache.
     * Returns the number of files read and the total bytes read.
     */
    @JvmStatic
    fun warmFileCache(): Pair<Int, Long> {
        val folder = dir ?: return 0 to 0L
        var files = 0
        var bytes = 0L
        val buffer = ByteArray(256 * 1024)
        // A file that fails to open or read is skipped and is not counted in files; bytes it read
        // before failing still count.
        for (materialId in ids) {
            try {
                FileInputStream(File(folder, "$materialId.rgb")).use { input ->
                    while (true) {
                        // The buffer is only a sink; its contents are thrown away.
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes += read
                    }
                }
                files++
            } catch (_: Exception) {
            }
        }
        return files to bytes
    }

    /**
     * One entry per material, so asking for a different size or wrap mode discards the cached
     * variant and returns null; the caller then decodes and stores the new one.
     */
    private fun memoLookup(
        materialId: Int,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
        fileLength: Long,
        fileModified: Long,
    ): Replacement? {
        synchronized(memo) {
            // memo is in access order, so a successful get also moves the entry to the
            // most-recently-used end.
            val hit = memo[materialId] ?: return null
            if (hit.size != size ||
                hit.opaque != opaque ||
                hit.repeatS != repeatS ||
                hit.repeatT != repeatT ||
                hit.fileLength != fileLength ||
                hit.fileModified != fileModified
            ) {
                memo.remove(materialId)
                memoBytes -= hit.bytes
                return null
            }
            return hit.replacement
        }
    }

    private fun memoStore(
        materialId: Int,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
        fileLength: Long,
        fileModified: Long,
        replacement: Replacement,
        copy: Boolean = true,
    ) {
        val stored = if (copy) {
            Replacement(replacement.width, replacement.height, replacement.pixels.copyOf())
        } else {
            replacement
        }
        val value = Memo(size, opaque, repeatS, repeatT, fileLength, fileModified, stored)
        synchronized(memo) {
            // Replacing an existing entry first subtracts the old entry's bytes so the total stays
            // exact.
            memo.put(materialId, value)?.let { memoBytes -= it.bytes }
            memoBytes += value.bytes
            // The iterator starts at the least-recently-used entry, so eviction removes the oldest
            // entries first; the entry just stored is last and goes only if everything else is
            // already gone.
            val iterator = memo.entries.iterator()
            // The byte limit is whatever MemoryGovernor.budget returns for the configured maximum
            // and 0.25; the entry-count limit is applied separately.
            val budget = MemoryGovernor.budget(MEMO_MAX_BYTES, 0.25)
            while ((memo.size > MEMO_MAX_ENTRIES || memoBytes > budget) && iterator.hasNext()) {
                memoBytes -= iterator.next().value.bytes
                iterator.remove()
            }
        }
    }

    /**
     * Evict least-recently-used replacements until retained bytes are at most
     * [keepBytes]. Returns the number of bytes released.
     */
    @JvmStatic
    fun trimMemo(keepBytes: Long): Long = synchronized(memo) {
        // Eviction runs in least-recently-used order; for example, with 10 MiB retained and
        // keepBytes of 4 MiB, the oldest entries are removed until at most 4 MiB remain, and the
        // amount freed is returned.
        val before = memoBytes
        val iterator = memo.entries.iterator()
        while (memoBytes > keepBytes && iterator.hasNext()) {
            memoBytes -= iterator.next().value.bytes
            iterator.remove()
        }
        before - memoBytes
    }

    @JvmStatic
    fun memoBytes(): Long = synchronized(memo) { memoBytes }

    @JvmStatic
    fun memoMaxBytes(): Long = MEMO_MAX_BYTES

    /**
     * Counts hits and composes, adds elapsed compose time, and prints a summary every 600 loads;
     * it does nothing unless DIAG is set.
     */
    private fun diagLoad(hit: Boolean, startNs: Long) {
        if (!DIAG) return
        diagCalls++
        if (hit) {
            diagHits++
        } else {
            diagComposes++
            diagComposeNs += System.nanoTime() - startNs
        }
        if (diagCalls % 600L != 0L) return
        System.err.println(
            "[TexPack] loads=$diagCalls hits=$diagHits composed=$diagComposes " +
                "prepared=$diagPrepared " +
                "composeMs=${"%.1f".format(diagComposeNs / 1e6)} entries=${memo.size} " +
                "memoMB=${"%.1f".format(memoBytes / (1024.0 * 1024.0))}",
        )
    }

    internal fun decode(
        bytes: ByteArray,
        generated: IntArray,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
    ): Replacement? {
        val limit = 1 shl 26
        if (bytes.size < 8 || bytes.size > limit) return null
        // generated must be a square of side size, so size 64 needs exactly 4096 ints.
        if (size < 1 || size > 4096 || generated.size != size * size) return null

        DataInputStream(ByteArrayInputStream(bytes)).use {
            val width = it.readInt()
            val height = it.readInt()
            // The file must hold a square image whose side is a whole multiple of size, no larger
            // than 4096: with size 64, a width of 256 passes and 200 fails.
            if (width != height || width < size || width > 4096 || width % size != 0) return null
            val pixelBytes = width.toLong() * height * 3L
            // The header must be followed by exactly width*width*3 bytes: a 256x256 image needs
            // 196608 + 8 = 196616 bytes, with no trailing data.
            if (pixelBytes + 8L != bytes.size.toLong()) return null

            val rgb = ByteArray(pixelBytes.toInt())
            it.readFully(rgb)
            return Replacement(width, height, compose(rgb, width, generated, size, opaque, repeatS, repeatT))
        }
    }

    private fun compose(
        rgb: ByteArray,
        width: Int,
        generated: IntArray,
        size: Int,
        opaque: Boolean,
        repeatS: Boolean,
        repeatT: Boolean,
    ): IntArray {
        // When opaque is true, any nonzero generated pixel counts as fully visible; otherwise the
        // top byte of each pixel is used as its alpha.
        val mask = IntArray(size * size) {
            if (opaque) {
                if (generated[it] != 0) 255 else 0
            } else {
                generated[it] ushr 24
            }
        }
        val pixels = IntArray(width * width)
        // A mask that is fully visible everywhere skips the upsampling, and every output pixel
        // gets alpha 255.
        if (mask.all { it == 255 }) {
            for (i in pixels.indices) pixels[i] = -0x1000000 or colour(rgb, i)
            return pixels
        }

        // A mask holding only 0 and 255 keeps hard edges: the smoothed alpha is snapped back to 0
        // or 255 at 128.
        val binary = mask.all { it == 0 || it == 255 }
        val scale = width / size
        for (y in 0 until width) {
            // Pixel centres are mapped back into mask space: with scale 4, y=0 gives v=-0.375, so
            // y0=-1 and fy=0.625.
            val v = (y + 0.5f) / scale - 0.5f
            val y0 = kotlin.math.floor(v).toInt()
            val fy = v - y0
            // Row -1 becomes size-1 when repeatT wraps and 0 when it clamps, so the edges blend
            // with the opposite side only on repeating axes.
            val row0 = wrap(y0, size, repeatT) * size
            val row1 = wrap(y0 + 1, size, repeatT) * size
            for (x in 0 until width) {
                val u = (x + 0.5f) / scale - 0.5f
                val x0 = kotlin.math.floor(u).toInt()
                val fx = u - x0
                val c0 = wrap(x0, size, repeatS)
                val c1 = wrap(x0 + 1, size, repeatS)
                // Bilinear blend of the four neighbouring mask values, first across x and then
                // down y, with 0.5 added so the result rounds to the nearest integer.
                val top = mask[row0 + c0] + (mask[row0 + c1] - mask[row0 + c0]) * fx
                val bottom = mask[row1 + c0] + (mask[row1 + c1] - mask[row1 + c0]) * fx
                var alpha = (top + (bottom - top) * fy + 0.5f).toInt().coerceIn(0, 255)
                if (binary) alpha = if (alpha >= 128) 255 else 0
                val i = y * width + x
                pixels[i] = alpha shl 24 or colour(rgb, i)
            }
        }
        return pixels
    }

    /**
     * floorMod keeps wrapped indices non-negative, so -1 maps to size-1 rather than -1.
     */
    private fun wrap(index: Int, size: Int, repeat: Boolean): Int =
        if (repeat) Math.floorMod(index, size) else index.coerceIn(0, size - 1)

    private fun colour(rgb: ByteArray, pixel: Int): Int {
        val i = pixel * 3
        // Packs three unsigned bytes as 0xRRGGBB; masking with 255 stops negative bytes from
        // sign-extending.
        val colour = (rgb[i].toInt() and 255 shl 16) or
            (rgb[i + 1].toInt() and 255 shl 8) or
            (rgb[i + 2].toInt() and 255)
        // Pure black is stored as 1 rather than 0.
        return if (colour == 0) 1 else colour
    }

    /**
     * Pixels are ARGB in row-major order, width*height long.
     */
    class Replacement(@JvmField val width: Int, @JvmField val height: Int, @JvmField val pixels: IntArray)

    /**
     * Records the decode inputs and file identity a memo entry was built from; memoLookup accepts
     * the entry only when all six match.
     */
    private class Memo(
        @JvmField val size: Int,
        @JvmField val opaque: Boolean,
        @JvmField val repeatS: Boolean,
        @JvmField val repeatT: Boolean,
        @JvmField val fileLength: Long,
        @JvmField val fileModified: Long,
        @JvmField val replacement: Replacement,
    ) {
        @JvmField
        val bytes = replacement.pixels.size * 4L
    }
}
