/*
 * Holds the three vertex positions and the center of a particle triangle, which
 * ParticleSystem.translate shifts along X and Z.
 */
package com.allabex.game.runetek5.graphics.model.particle

public class ParticleTriangle {

    @JvmField
    public var verticeZC: Int = 0
    @JvmField
    public var verticeYA: Int = 0
    @JvmField
    public var verticeZA: Int = 0
    @JvmField
    public var centerY: Int = 0
    @JvmField
    public var verticeXA: Int = 0
    @JvmField
    public var verticeZB: Int = 0
    @JvmField
    public var verticeXC: Int = 0
    @JvmField
    public var verticeYC: Int = 0
    @JvmField
    public var centerZ: Int = 0
    @JvmField
    public var verticeXB: Int = 0
    @JvmField
    public var centerX: Int = 0
    @JvmField
    public var verticeYB: Int = 0

    /**
     * Compares only the centers, and it overloads Any.equals instead of overriding it, so == on
     * two triangles still compares identity.
     */
    public fun equals(other: ParticleTriangle): Boolean {
        return this.centerX == other.centerX && this.centerY == other.centerY && this.centerZ == other.centerZ
    }
}
