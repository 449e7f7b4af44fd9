/*
 * Mutable payload for LOC_CHANGED that pairs a loc's id before and after the change at one tile.
 */
package com.allabex.game.runetek5.plugin.api.events

public class LocChanged {
    @JvmField
    public var sceneX: Int = 0

    @JvmField
    public var sceneY: Int = 0

    @JvmField
    public var level: Int = 0

    @JvmField
    public var layer: Int = 0

    /**
     * oldId and newId both start at -1, not 0.
     */
    @JvmField
    public var oldId: Int = -1

    @JvmField
    public var newId: Int = -1

    @JvmField
    public var shape: Int = 0

    @JvmField
    public var rotation: Int = 0
}
