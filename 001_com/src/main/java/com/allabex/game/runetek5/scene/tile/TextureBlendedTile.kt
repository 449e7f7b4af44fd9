/*
 * Mutable record of a texture-blended tile: position, draw height, alpha, colour, material,
 * texture scale and byte light intensity arrays, plus vertex and face counts. Arrays start null
 * and counts start at 0, so readers must check them before indexing.
 */
package com.allabex.game.runetek5.scene.tile

import kotlin.jvm.JvmField

class TextureBlendedTile {

    @JvmField
    public var positionZ: ShortArray? = null

    @JvmField
    public var verticeCount: Short = 0

    @JvmField
    public var positionX: ShortArray? = null

    @JvmField
    public var faceCount: Short = 0

    @JvmField
    public var colors: IntArray? = null

    @JvmField
    public var alpha: ShortArray? = null

    @JvmField
    public var materialId: ShortArray? = null

    @JvmField
    public var textureScale: ShortArray? = null

    @JvmField
    public var tileDrawHeight: ShortArray? = null

    @JvmField
    public var lightIntensity: ByteArray? = null

    @JvmField
    public var materialColors: IntArray? = null
}
