/*
 * Mutable payload for LOC_ANIMATION_CHANGED holding a loc's scene tile, level, layer, shape,
 * rotation, id and animation.
 */
package com.allabex.game.runetek5.plugin.api.events

public class LocAnimationChanged {
    @JvmField
    public var sceneX: Int = 0

    @JvmField
    public var sceneY: Int = 0

    @JvmField
    public var level: Int = 0

    @JvmField
    public var layer: Int = 0

    @JvmField
    public var shape: Int = 0

    @JvmField
    public var rotation: Int = 0

    /**
     * Both ids start at -1, while the position fields start at 0.
     */
    @JvmField
    public var locId: Int = -1

    @JvmField
    public var animationId: Int = -1
}
