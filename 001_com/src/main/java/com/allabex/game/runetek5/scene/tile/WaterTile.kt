package com.allabex.game.runetek5.scene.tile

/**
 * The water settings of the tile an entity stands on (from its underlay's floor type), handed
 * to the toolkit's water shader.
 */
class WaterTile {
    @JvmField var color = 0
    @JvmField var scale = 0
    @JvmField var intensity = 0
    /**
     * Every field starts at 0 and is set one by one; nothing here checks their ranges.
     */
    @JvmField var floOpcode20 = 0
    @JvmField var floUnusedOpcode21 = 0
    @JvmField var floUnusedOpcode22 = 0
}
