/*
 * Loads world-map art packs and the tile coverage grid from classpath resources on first request,
 * then caches them for later calls. Each scale has its own lock object, so loading one scale does
 * not block another, while coverage uses a single lock. Both paths check the cache, then check
 * again under the lock before reading. Any failure is recorded, and later calls return null at
 * once without touching the resource again.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the bundled world-map art resources. Level 400 is the default scale.
 * Scales and coverage that fail to load are remembered so callers fall back
 * to the classic map without retrying.
 */
object WorldMapArt {
    private const val RESOURCE_DIR = "/worldmap/hd/"

    /**
     * Holds only packs that decoded and matched their requested scale; failed loads never land
     * here.
     */
    private val packs = ConcurrentHashMap<Int, WorldMapArtPack>()
    private val locks = ConcurrentHashMap<Int, Any>()
    /**
     * Nothing in this object removes entries, so a failed scale stays null for the life of the
     * process.
     */
    private val failedScales = ConcurrentHashMap.newKeySet<Int>()
    private val coverageLock = Any()
    @Volatile private var coverageData: WorldMapArtCoverage? = null
    @Volatile private var coverageFailed = false

    fun cachedPack(scale: Int): WorldMapArtPack? = packs[scale]

    fun pack(scale: Int = 400): WorldMapArtPack? {
        packs[scale]?.let { return it }
        if (scale in failedScales) return null
        return synchronized(locks.computeIfAbsent(scale) { Any() }) {
            // Checked again because another thread may have finished loading this scale while this
            // one waited for the lock.
            packs[scale]?.let { return it }
            if (scale in failedScales) return null
            try {
                val bytes = resource("level-$scale.bin")
                    ?: throw IllegalStateException("resource missing")
                // The freshly read array is shared with nothing else, so the non-copying reader
                // can keep it.
                val decoded = WorldMapArtPack.readOwned(bytes)
                require(decoded.scale == scale) {
                    "level scale ${decoded.scale} differs from $scale"
                }
                packs[scale] = decoded
                decoded
            } catch (failure: Exception) {
                // Catches both a missing resource and format errors, including the scale mismatch
                // above.
                failedScales.add(scale)
                System.err.println(
                    "[WorldMapArt] level-$scale unavailable: ${failure.message}; classic map fallback",
                )
                null
            }
        }
    }

    fun coverage(): WorldMapArtCoverage? {
        coverageData?.let { return it }
        if (coverageFailed) return null
        return synchronized(coverageLock) {
            coverageData?.let { return it }
            if (coverageFailed) return null
            try {
                val bytes = resource("coverage.bin")
                    ?: throw IllegalStateException("resource missing")
                WorldMapArtCoverage.read(bytes).also { coverageData = it }
            } catch (failure: Exception) {
                coverageFailed = true
                System.err.println(
                    "[WorldMapArt] coverage unavailable: ${failure.message}; classic minimap fallback",
                )
                null
            }
        }
    }

    private fun resource(name: String): ByteArray? =
        WorldMapArt::class.java.getResourceAsStream("$RESOURCE_DIR$name")?.use { it.readBytes() }
}
