package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.movement.CoordGrid
import kotlin.jvm.JvmField

/**
 * A queued map-load request. Carries the loading type and the request buffer.
 */
class RegionLoadRequest(
    @JvmField val loadingType: RegionLoadingType?,
    @JvmField val buffer: Packet.Bit?,
) {

    /**
     * The square world frame a map-load request buffer builds.
     */
    class SceneFrame(
        /** South-west corner of the chunk-aligned frame, plane 0. */
        @JvmField val base: CoordGrid,
        /** Edge length in tiles. */
        @JvmField val size: Int,
    ) {
        /** Frame containment, half-open on the east/north edge. */
        fun contains(absX: Int, absY: Int): Boolean =
            absX >= base.x && absY >= base.y &&
                absX < base.x + size && absY < base.y + size
    }

    /**
     * Reads the scene frame of the buffer without consuming it. Null when there is no buffer, the
     * loading type is neither standard nor constructed, or the map size is unknown.
     */
    fun peekSceneFrame(): SceneFrame? {
        // Returns null without touching any stream when there is no buffer.
        val stream = buffer ?: return null
        val start = stream.currentPosition
        try {
            val mapSizeType: Int
            val centreChunkX: Int
            val centreChunkY: Int
            when (loadingType) {
                RegionLoadingType.STANDARD -> {
                    // Same field order as the standard shape in RegionKeyStore.parse.
                    mapSizeType = stream.readUByte()
                    centreChunkX = stream.readUShort()
                    centreChunkY = stream.readUShort()
                }
                else -> {
                    // Constructed maps: two leading bytes, then the size id and the centre, y before x.
                    if (loadingType?.constructedMap == true) {
                        // These two bytes are read only to advance past them.
                        stream.readUByteInverse()
                        stream.readUByteSubtract()
                    } else {
                        // Non-constructed types other than STANDARD carry no frame this method
                        // reads.
                        return null
                    }
                    mapSizeType = stream.readUByteAdd()
                    centreChunkY = stream.readUShortAdd()
                    centreChunkX = stream.readUShort()
                }
            }
            val size = MapSize.get(mapSizeType)?.size ?: return null
            // Centre is in 8-tile chunks; half the size in chunks is size shr 4. E.g. size 104,
            // centre 400 gives base x (400-6)*8 = 3152.
            return SceneFrame(
                CoordGrid(
                    0,
                    (centreChunkX - (size shr 4)) * 8,
                    (centreChunkY - (size shr 4)) * 8,
                ),
                size,
            )
        } finally {
            // Restores the position on every path, including early returns and exceptions.
            stream.currentPosition = start
        }
    }
}
