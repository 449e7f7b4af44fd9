/*
 * Adds the per-point values to ParticleNode: position, size, material, ARGB color and a lighting
 * flag, with priority starting at 5.
 */
package com.allabex.game.runetek5.graphics.model.particle

public open class PointEntity : ParticleNode() {
    @JvmField
    public var z: Int = 0

    @JvmField
    public var x: Int = 0

    @JvmField
    public var size: Int = 0

    @JvmField
    public var materialId: Int = 0

    @JvmField
    public var y: Int = 0

    @JvmField
    public var colorArgb: Int = 0

    @JvmField
    public var lightIntensityAdjustment: Boolean = false

    @JvmField
    public var priority: Byte = 5
}
