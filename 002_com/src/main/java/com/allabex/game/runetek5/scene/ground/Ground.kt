/*
 * Defines the abstract floor of one scene plane. It keeps a grid of corner heights and a
 * power-of-two tile size, and it interpolates heights at any position. Building tiles, shadows,
 * lights, minimap drawing and rendering are left to subclasses. The companion walks every plane
 * above the lowest, asks each tile for its shadow through getShadowAt, and pushes that shadow onto
 * each lower plane with applyShadow, offset by the averaged height gap at the tile's four corners.
 * Scene.grounds must be filled before addHdShadow runs, and tileHeights must be non-null before
 * getHeight or averageHeight is used, since both dereference it with !!.
 */
package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.cache.node.PointLight
import com.allabex.game.runetek5.cache.node.lru.Shadow
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.scene.Scene
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * The base class stores only the tile counts, the height grid and the derived tile size; width and
 * length bound the tile indices that averageHeight accepts.
 */
@OriginalClass("client!s")
public abstract class Ground @OriginalMember(owner = "client!s", name = "<init>", descriptor = "(III[[I)V") constructor(
    @OriginalMember(owner = "client!s", name = "d", descriptor = "I")
    @JvmField
    @OriginalArg(0) public val width: Int,
    @OriginalMember(owner = "client!s", name = "g", descriptor = "I")
    @JvmField
    @OriginalArg(1) public val length: Int,
    @OriginalArg(2) scaling: Int,
    @OriginalMember(owner = "client!s", name = "a", descriptor = "[[I")
    @JvmField
    @OriginalArg(3) public val tileHeights: Array<IntArray>?,
) {
    /**
     * Tile size in position units, always a power of two: scaling is rounded down to one, so 600
     * gives 512 and any scaling of 1 or less gives 1.
     */
    @OriginalMember(owner = "client!s", name = "i", descriptor = "I")
    @JvmField
    public val tileUnits: Int

    /**
     * Base-2 log of tileUnits, used as the shift between a position and its tile index; a
     * tileUnits of 512 gives 9.
     */
    @OriginalMember(owner = "client!s", name = "e", descriptor = "I")
    @JvmField
    public val tileScale: Int

    init {
        var scale = scaling

        // integer log2 of the scaling factor
        var log = 0
        // Each halving counts one bit, so 512 ends with log 9 and so does 600, which halves
        // through 300, 150, 75, 37, 18, 9, 4, 2 and 1.
        while (scale > 1) {
            log++
            scale = scale shr 1
        }

        // Both fields come from the same log, so tileUnits always equals 1 shl tileScale, which
        // averageHeight needs to split a position into tile index and remainder.
        tileUnits = 1 shl log
        tileScale = log
    }

    @OriginalMember(owner = "client!s", name = "a", descriptor = "(II[I[I[I[I[I[I[I[I[I[I[IIIIZ)V")
    public abstract fun addTile(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) z: Int,
        @OriginalArg(2) offsetsX: IntArray?,
        @OriginalArg(3) heightOffsets: IntArray?,
        @OriginalArg(4) offsetsZ: IntArray?,
        @OriginalArg(5) waterDepths: IntArray?,
        @OriginalArg(6) faceA: IntArray?,
        @OriginalArg(7) faceB: IntArray?,
        @OriginalArg(8) faceC: IntArray?,
        @OriginalArg(9) colours: IntArray?,
        @OriginalArg(10) blendedColours: IntArray?,
        @OriginalArg(11) materialIds: IntArray?,
        @OriginalArg(12) textureScales: IntArray?,
        @OriginalArg(13) waterColour: Int,
        @OriginalArg(14) waterDepth: Int,
        @OriginalArg(15) waterBias: Int,
    )

    @OriginalMember(owner = "client!s", name = "wa", descriptor = "(Lclient!r;IIIIZ)V")
    public abstract fun addShadow(
        @OriginalArg(0) shadow: Shadow?,
        @OriginalArg(1) x: Int,
        @OriginalArg(2) heightOffset: Int,
        @OriginalArg(3) z: Int,
        @OriginalArg(4) offset: Int,
        @OriginalArg(5) priority: Boolean,
    )

    @OriginalMember(owner = "client!s", name = "ka", descriptor = "(III)V")
    public abstract fun setTileShadowLevel(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) z: Int,
        @OriginalArg(2) shadowLevel: Int,
    )

    @OriginalMember(owner = "client!s", name = "a", descriptor = "(Lclient!ab;[I)V")
    public abstract fun addLight(
        @OriginalArg(0) pointLight: PointLight?,
        @OriginalArg(1) tileMask: IntArray?,
    )

    /**
     * The second argument selects the outer array, so getHeight(a, b) returns tileHeights[b][a];
     * indices out of range throw rather than being clamped.
     */
    @OriginalMember(owner = "client!s", name = "a", descriptor = "(BII)I")
    public fun getHeight(
        @OriginalArg(1) z: Int,
        @OriginalArg(2) x: Int,
    ): Int = tileHeights!![x][z]

    @OriginalMember(owner = "client!s", name = "a", descriptor = "(II)V")
    public abstract fun renderTile(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) z: Int,
    )

    @OriginalMember(owner = "client!s", name = "a", descriptor = "(IIB)I")
    public fun averageHeight(
        @OriginalArg(0) z: Int,
        @OriginalArg(1) x: Int,
    ): Int {
        // Here the first argument, shifted down by tileScale, selects the outer height array,
        // which is the opposite order to getHeight.
        val tileX = z shr tileScale
        val tileY = x shr tileScale

        // Any position whose tile falls outside width by length, including every negative
        // position, gives height 0 instead of throwing.
        if (tileX < 0 || tileY < 0 || tileX > width - 1 || tileY > length - 1) {
            return 0
        }

        // bilinear interpolation between the four corner heights
        val fractionX = z and tileUnits - 1
        // Because tileUnits is a power of two, tileUnits - 1 is an all-ones mask, so the fraction
        // is the low tileScale bits. Infix and binds looser than minus, so this reads as x and
        // (tileUnits - 1).
        val fractionY = x and tileUnits - 1
        // Example with tileScale 9: a first argument of 768 gives tile 1 and fraction 256. Corner
        // heights 100 and 200 then blend to (100*256 + 200*256) shr 9 = 150.
        val heightX =
            (tileHeights!![tileX][tileY] * (tileUnits - fractionX) + tileHeights[tileX + 1][tileY] * fractionX) shr tileScale
        val heightY =
            (tileHeights[tileX][tileY + 1] * (tileUnits - fractionX) + tileHeights[tileX + 1][tileY + 1] * fractionX) shr tileScale
        // Every blend divides by tileUnits with an arithmetic shr, so negative weighted sums round
        // toward negative infinity.
        return (heightX * (tileUnits - fractionY) + heightY * fractionY) shr tileScale
    }

    @OriginalMember(owner = "client!s", name = "a", descriptor = "(IIIIIII[[Z)V")
    public abstract fun drawMinimap(
        @OriginalArg(3) x1: Int,
        @OriginalArg(4) y1: Int,
        @OriginalArg(5) x2: Int,
        @OriginalArg(6) y2: Int,
        @OriginalArg(7) visibility: Array<BooleanArray>?,
    )

    @OriginalMember(owner = "client!s", name = "U", descriptor = "(II[I[I[I[I[I[I[I[IIIIZ)V")
    public abstract fun addSimpleTile(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) z: Int,
        @OriginalArg(2) offsetsX: IntArray?,
        @OriginalArg(3) heightOffsets: IntArray?,
        @OriginalArg(4) offsetsZ: IntArray?,
        @OriginalArg(5) waterDepths: IntArray?,
        @OriginalArg(6) colours: IntArray?,
        @OriginalArg(7) blendedColours: IntArray?,
        @OriginalArg(8) materialIds: IntArray?,
        @OriginalArg(9) textureScales: IntArray?,
        @OriginalArg(10) waterColour: Int,
        @OriginalArg(11) waterDepth: Int,
        @OriginalArg(12) waterBias: Int,
        @OriginalArg(13) hasShadow: Boolean,
    )

    @OriginalMember(owner = "client!s", name = "CA", descriptor = "(Lclient!r;IIIIZ)V")
    public abstract fun applyShadow(
        @OriginalArg(0) shadow: Shadow?,
        @OriginalArg(1) x: Int,
        @OriginalArg(2) heightOffset: Int,
        @OriginalArg(3) z: Int,
        @OriginalArg(4) offset: Int,
        @OriginalArg(5) priority: Boolean,
    )

    @OriginalMember(owner = "client!s", name = "a", descriptor = "(Lclient!r;IIIIZ)Z")
    public abstract fun canCastShadow(
        @OriginalArg(0) shadow: Shadow?,
        @OriginalArg(1) x: Int,
        @OriginalArg(2) heightOffset: Int,
        @OriginalArg(3) z: Int,
    ): Boolean

    @OriginalMember(owner = "client!s", name = "YA", descriptor = "()V")
    abstract fun clearShadows()

    @OriginalMember(owner = "client!s", name = "fa", descriptor = "(IILclient!r;)Lclient!r;")
    abstract fun getShadowAt(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) z: Int,
        @OriginalArg(2) shadow: Shadow?,
    ): Shadow?

    @OriginalMember(owner = "client!s", name = "a", descriptor = "(III[[ZZI)V")
    public abstract fun renderTiles(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) z: Int,
        @OriginalArg(2) radius: Int,
        @OriginalArg(3) visibility: Array<BooleanArray>?,
        @OriginalArg(4) belowLowestPlane: Boolean,
        @OriginalArg(5) skipFlags: Int,
    )

    @OriginalMember(owner = "client!s", name = "a", descriptor = "(III[[ZZII)V")
    public abstract fun renderFloor(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) z: Int,
        @OriginalArg(2) radius: Int,
        @OriginalArg(3) visibility: Array<BooleanArray>?,
        @OriginalArg(4) belowLowestPlane: Boolean,
        @OriginalArg(5) orthoZoom: Int,
        @OriginalArg(6) skipFlags: Int,
    )

    /**
     * Open with an empty body, so a subclass that does not override it ignores the call.
     */
    public open fun hdRetexture(
        level: Int,
        x: Int,
        z: Int,
        underlayId: Int,
        overlayId: Int,
        textures: IntArray?,
        textureScales: IntArray?,
    ) {
        // no-op
    }

    public companion object {
        @OriginalMember(owner = "client!tp", name = "a", descriptor = "()V")
        @JvmStatic
        public fun addHdShadow() {
            // Passes Scene.length as the number of planes to walk.
            addHdShadow(Scene.length)
        }

        @OriginalMember(owner = "client!za", name = "c", descriptor = "(II)V")
        @JvmStatic
        public fun addHdShadow(
            @OriginalArg(1) planeCount: Int,
        ) {
            // Carried across iterations and handed back to getShadowAt on each call, so every call
            // receives the previous tile's result, or null after a tile that had no shadow.
            var shadow: Shadow? = null

            // Starts at plane 1 because plane 0 has nothing below it to receive a shadow; planes
            // with no ground are skipped.
            for (plane in 1 until planeCount) {
                val ground = Scene.grounds!![plane] ?: continue

                // Corner reads at x + 1 and y + 1 need each height grid to hold one more entry
                // than sceneWidth and Camera.sceneLength in each direction, or getHeight throws at
                // the last row or column.
                for (y in 0 until Camera.sceneLength) {
                    for (x in 0 until Scene.sceneWidth) {
                        shadow = ground.getShadowAt(x, y, shadow)
                        if (shadow == null) {
                            continue
                        }

                        // Tile indices are turned into the positions passed to applyShadow by
                        // shifting left by Scene.tileUnits.
                        val absoluteX = x shl Scene.tileUnits
                        val absoluteY = y shl Scene.tileUnits

                        // The same shadow is applied to every existing plane below, starting with
                        // the nearest.
                        for (otherFloor in plane - 1 downTo 0) {
                            val otherGround = Scene.grounds!![otherFloor] ?: continue

                            // Since getHeight(y, x) reads tileHeights[x][y], these four calls take
                            // the corners named by the variables from both planes' grids, each as
                            // upper minus lower height.
                            val heightDiffSw = ground.getHeight(y, x) - otherGround.getHeight(y, x)
                            val heightDiffSe = ground.getHeight(y, x + 1) - otherGround.getHeight(y, x + 1)
                            val heightDiffNe = ground.getHeight(y + 1, x + 1) - otherGround.getHeight(y + 1, x + 1)
                            val heightDiffNw = ground.getHeight(y + 1, x) - otherGround.getHeight(y + 1, x)
                            // Integer average of the four gaps, truncated toward zero; gaps of 40,
                            // 40, 48 and 32 give 160 / 4 = 40.
                            val averageHeightDiff = (heightDiffNe + heightDiffSe + heightDiffSw + heightDiffNw) / 4

                            // Every shadow placed this way is passed an offset of 0 and a priority
                            // of false.
                            otherGround.applyShadow(shadow, absoluteX, averageHeightDiff, absoluteY, 0, false)
                        }
                    }
                }
            }
        }
    }
}
