package com.allabex.game.runetek5.graphics.map.worldmap

/**
 * A drawn tile on the world map, with its position in the map square, underlay, overlay, shape
 * and locs.
 */
class TileOnWorldMap(mapsquarePosX: Int, mapsquarePosY: Int, @JvmField var underlayIdOrColor: Int, overlayId: Int, tileShapeAndRotation: Int, @JvmField val locIds: IntArray?, @JvmField val shapeAndRotations: ByteArray?) {
    /**
     * Stored as a byte; values above 127 read back negative unless masked with 0xFF.
     */
    @JvmField
    val mapsquarePosX: Byte = mapsquarePosX.toByte()

    @JvmField
    val mapsquarePosY: Byte = mapsquarePosY.toByte()

    @JvmField
    val overlayId: Byte = overlayId.toByte()

    /**
     * Shape and rotation packed in one byte, narrowed like the other fields.
     */
    @JvmField
    val tileShapeAndRotation: Byte = tileShapeAndRotation.toByte()
}
