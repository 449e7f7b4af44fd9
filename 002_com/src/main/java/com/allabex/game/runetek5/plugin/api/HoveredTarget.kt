package com.allabex.game.runetek5.plugin.api

/**
 * The entity under the cursor, filled by [ClientApi.hoveredTarget].
 */
class HoveredTarget {
    /**
     * TILE is the default kind, so check the boolean result of hoveredTarget before reading these
     * fields.
     */
    @JvmField var kind: MenuTarget = MenuTarget.TILE
    /**
     * -1 means no entity.
     */
    @JvmField var id: Int = -1
    @JvmField var sceneX: Int = 0
    @JvmField var sceneY: Int = 0
    @JvmField var option: String? = null
}
