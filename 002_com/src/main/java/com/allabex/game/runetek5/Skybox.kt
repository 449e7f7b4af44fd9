/*
 * Draws a sky background from a material texture, tiled across the viewport and scrolled by angle,
 * and then projects a set of Sun objects over it. The texture is drawn only after updateForHeight
 * has set a nonzero spriteSize. That method collects the suns whose move call succeeds into
 * availableSuns, sorts them by their 2D size and asks each one to generate its sprite.
 * renderSkybox builds the background sprite lazily from the texture source, tiles it and projects
 * every available sun. clearSprites drops all cached sprites so that they are rebuilt later.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.config.sun.Sun
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!wr")
class Skybox @OriginalMember(owner = "client!wr", name = "<init>", descriptor = "(I[Lclient!ki;IIII)V") constructor(
    @OriginalArg(0)
    materialId: Int,
    @OriginalArg(1)
    skyBoxSpheres: Array<Sun?>?,
    @OriginalArg(2)
    defaultSunIndex: Int,
    @OriginalArg(3)
    positionX: Int,
    @OriginalArg(4)
    positionY: Int,
    @OriginalArg(5)
    positionZ: Int
) {
    /**
     * Counts the leading entries in availableSuns that were filled by the last height update;
     * entries past this index are never read.
     */
    @OriginalMember(owner = "client!wr", name = "a", descriptor = "I")
    private var availableSunCount = 0

    /**
     * Holds the side of the square background sprite, clamped to 1..512 once updateForHeight runs.
     * It is 0 before then, which makes renderSkybox fall back to a flat fill.
     */
    @OriginalMember(owner = "client!wr", name = "l", descriptor = "I")
    private var spriteSize = 0

    /**
     * Holds the background built from materialId at spriteSize; it is nulled on a size change or
     * by clearSprites and rebuilt lazily in renderSkybox.
     */
    @OriginalMember(owner = "client!wr", name = "p", descriptor = "Lclient!mi;")
    private var backgroundSprite: NativeSprite? = null

    /**
     * Stays set while any sun reports that its sprite is not ready, so that later calls retry the
     * generation.
     */
    @OriginalMember(owner = "client!wr", name = "f", descriptor = "Z")
    private var prepareSun = true

    /**
     * Starts at -1 so that the first updateForHeight call always does the full recalculation.
     */
    @OriginalMember(owner = "client!wr", name = "h", descriptor = "I")
    private var lastComponentHeight = -1

    @OriginalMember(owner = "client!wr", name = "b", descriptor = "I")
    private val positionZ: Int

    @OriginalMember(owner = "client!wr", name = "g", descriptor = "I")
    private val materialId: Int

    @OriginalMember(owner = "client!wr", name = "k", descriptor = "[Lclient!ki;")
    private val skyBoxSpheres: Array<Sun?>?

    @OriginalMember(owner = "client!wr", name = "c", descriptor = "I")
    private val positionY: Int

    @OriginalMember(owner = "client!wr", name = "o", descriptor = "I")
    private val positionX: Int

    /**
     * Is the same length as skyBoxSpheres and holds only the suns that passed move, in the order
     * the sort leaves them.
     */
    @OriginalMember(owner = "client!wr", name = "n", descriptor = "[Lclient!ki;")
    private val availableSuns: Array<Sun?>?

    @OriginalMember(owner = "client!wr", name = "t", descriptor = "Lclient!ki;")
    private val activeSun: Sun?

    init {
        this.positionZ = positionZ
        this.materialId = materialId
        this.skyBoxSpheres = skyBoxSpheres
        this.positionY = positionY
        this.positionX = positionX

        // With no spheres, availableSunCount stays 0, so every sun loop in this class does
        // nothing.
        if (skyBoxSpheres == null) {
            availableSuns = null
            activeSun = null
        } else {
            availableSuns = arrayOfNulls(skyBoxSpheres.size)
            // A negative defaultSunIndex means there is no active sun; activeSun is handed to each
            // sun when its sprite is generated.
            activeSun = if (defaultSunIndex < 0) null else skyBoxSpheres[defaultSunIndex]
        }
    }

    @OriginalMember(owner = "client!wr", name = "a", descriptor = "(ILclient!ha;I)Z")
    fun updateForHeight(@OriginalArg(1) toolkit: Toolkit?, @OriginalArg(2) componentHeight: Int): Boolean {
        // When the height is unchanged, all recalculation is skipped and only pending sun
        // generation below may run.
        if (componentHeight != this.lastComponentHeight) {
            this.lastComponentHeight = componentHeight
            // The size is clamped to 1..512, so a height whose power-of-two result is above 512
            // still gets a 512 sprite.
            var spriteSize = Utils.floorPowerOfTwo(componentHeight)
            if (spriteSize > 512) {
                spriteSize = 512
            }

            if (spriteSize <= 0) {
                spriteSize = 1
            }

            // Only a real size change discards the sprite, so heights that give the same size keep
            // the cached texture.
            if (spriteSize != this.spriteSize) {
                this.backgroundSprite = null
                this.spriteSize = spriteSize
            }

            if (skyBoxSpheres != null) {
                // The list is rebuilt from scratch, and sunSizes is filled in step with
                // availableSuns so that both arrays share indices for the sort.
                this.availableSunCount = 0
                val sunSizes = IntArray(skyBoxSpheres.size)

                for (i in skyBoxSpheres.indices) {
                    // Every sphere must be non-null, or the !! throws.
                    val skyBoxSphere: Sun = skyBoxSpheres[i]!!

                    if (skyBoxSphere.move(
                            this.positionX,
                            this.positionY,
                            this.positionZ,
                            this.lastComponentHeight
                        )
                    ) {
                        sunSizes[this.availableSunCount] = skyBoxSphere.sunSize2d
                        availableSuns!![this.availableSunCount++] = skyBoxSphere
                    }
                }

                // Sorts the first availableSunCount entries by sunSizes and moves availableSuns
                // along with them; with no suns the upper bound is -1.
                var i = this.availableSunCount - 1
                @Suppress("UNCHECKED_CAST")
                IntKeyedQuicksort.quicksort(i, 0, sunSizes, availableSuns as Array<Any?>)
            }

            this.prepareSun = true
        }

        var ready = false
        if (this.prepareSun) {
            // The flag is cleared first and is set again only if some sun returns false from
            // isSunGenerated. The result is true when at least one sun reports true, and false
            // when there are no available suns.
            this.prepareSun = false
            var i = this.availableSunCount - 1

            while (i >= 0) {
                val sun: Sun = availableSuns!![i]!!
                val sunReady = sun.isSunGenerated(toolkit!!, activeSun)
                ready = ready or sunReady
                this.prepareSun = this.prepareSun or (!sunReady)
                --i
            }
        }
        return ready
    }

    @OriginalMember(owner = "client!wr", name = "a", descriptor = "(ILclient!ha;BIIIIIII)V")
    fun renderSkybox(
        @OriginalArg(0) angle: Int,
        @OriginalArg(1) toolkit: Toolkit?,
        @OriginalArg(3) x: Int,
        @OriginalArg(4) width: Int,
        @OriginalArg(5) y: Int,
        @OriginalArg(6) rotationY: Int,
        @OriginalArg(7) sunDeltaZ: Int,
        @OriginalArg(8) backgroundColour: Int,
        @OriginalArg(9) height: Int
    ) {
        // Angles use a 0..16383 scale, and the mask wraps their sum; for example, 16000 + 1000
        // becomes 616.
        val adjustedAngle: Int = ((angle) + rotationY) and 0x3FFF

        // Without a material, or before updateForHeight has set a size, only the flat background
        // colour is drawn.
        if (this.materialId != -1 && this.spriteSize != 0) {
            val textureMetrics: MaterialType = TextureTypeListInit.textureSource!!.getMaterial(this.materialId)

            // The sprite is built once per size and then reused. While the texture is unavailable
            // nothing is built, and this check repeats on the next call.
            if (this.backgroundSprite == null && TextureTypeListInit.textureSource!!.textureAvailable(this.materialId)) {
                // Effect combiner 2 requests ARGB pixels; any other value requests getPixels with
                // 0.7f and false.
                val pixelsArgb: IntArray = if (textureMetrics.effectCombiner == 2) {
                    TextureTypeListInit.textureSource!!.getPixelsArgb(
                        this.materialId,
                        this.spriteSize,
                        this.spriteSize
                    )
                } else {
                    TextureTypeListInit.textureSource!!.getPixels(
                        this.materialId,
                        0.7f,
                        this.spriteSize,
                        this.spriteSize,
                        false
                    )
                }

                val pixels: IntArray = pixelsArgb
                backgroundSprite = toolkit!!.createNativeSprite(spriteSize, pixels, spriteSize, spriteSize)
            }

            // For combiner 2 the area is filled with backgroundColour first, and the sprite is
            // then drawn with combine mode 1 on top of it.
            if (textureMetrics.effectCombiner == 2) {
                toolkit!!.aa(x, y, width, height, backgroundColour, 0)
            }

            if (backgroundSprite != null) {
                val combineMode: Int = if ((textureMetrics.effectCombiner != 2)) 0 else 1

                // The vertical offset is sunDeltaZ in 1/4096 units of the height, with the sign
                // flipped. For example, height 512 and sunDeltaZ 1024 give -128, which the loops
                // below wrap to 384.
                var i: Int = height * sunDeltaZ / -4096
                var xOffset = 0
                // Centres the square tile in the area and scrolls it by the angle. For example,
                // width 800, height 512 and angle 4096 give 144 + 512 = 656, which wraps to 144.
                xOffset = (width - height) / 2 + height * adjustedAngle / 4096
                // These loops bring xOffset into 0..height, and the next two bring i into the same
                // range, so tiling starts at most one tile before each edge.
                while (xOffset > height) {
                    xOffset -= height
                }

                while (xOffset < 0) {
                    xOffset += height
                }
                while (height < i) {
                    i -= height
                }
                while (i < 0) {
                    i += height
                }

                // Tiles start one tile before each offset so that the left and top edges are
                // covered, and each tile is height by height pixels.
                var j = xOffset - height
                while (j < width) {
                    var k = i - height
                    while (k < height) {
                        backgroundSprite!!.drawCircle(
                            x + j, k + y, height, height, 1, 0,
                            combineMode
                        )
                        k += height
                    }
                    j += height
                }
            }
        } else {
            toolkit!!.aa(x, y, width, height, backgroundColour, 0)
        }

        // Suns are projected after the background whether or not it was drawn, going from the last
        // sorted entry to the first.
        var i = this.availableSunCount - 1
        while (i >= 0) {
            val sun: Sun = availableSuns!![i]!!
            sun.calculateProjection(toolkit!!, x, y, width, height, sunDeltaZ, adjustedAngle)
            --i
        }
    }

    /**
     * Drops each sun's sprite and the background so that they are regenerated on next use; it
     * leaves prepareSun and lastComponentHeight unchanged.
     */
    @OriginalMember(owner = "client!wr", name = "a", descriptor = "(B)V")
    fun clearSprites() {
        if (this.skyBoxSpheres != null) {
            for (i in this.skyBoxSpheres!!.indices) {
                val sun: Sun = skyBoxSpheres[i]!!
                sun.sunSprite = null
            }
        }
        backgroundSprite = null
    }

    companion object {
        @OriginalMember(owner = "client!qf", name = "c", descriptor = "I")
        @JvmField
        var skyboxAngle = 0

        /**
         * Holds a shared Skybox slot, which is null until it is assigned.
         */
        @OriginalMember(owner = "client!uea", name = "f", descriptor = "Lclient!wr;")
        @JvmField
        var configNpcJs5: Skybox? = null
    }
}
