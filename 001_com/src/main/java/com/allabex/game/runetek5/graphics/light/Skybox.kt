/*
 * Draws a viewport's sky in one of two ways: as a tiled material sprite that scrolls with camera
 * yaw and pitch, or, when a sky model is loaded, as that model drawn under a rotation-only view
 * matrix. After either, it projects the visible suns. updateForHeight has to run before rendering.
 * It sizes the sprite from the viewport height, rebuilds the ordered list of suns that accept the
 * position and generates their resources. It also loads or drops the model. render can draw this
 * skybox alone or blended with a linked skybox, using the weight set by transitionToSkybox and
 * interpolateAlpha. The sun list lives in availableSuns, and only its first availableSunCount
 * entries are used.
 */
package com.allabex.game.runetek5.graphics.light

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.texture.TextureTypeList
import com.allabex.game.runetek5.config.skybox.BackgroundMode
import com.allabex.game.runetek5.config.sun.Sun
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.ArrayUtils
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.jvm.JvmField

/**
 * A negative defaultSunIndex leaves activeSun null; otherwise it picks that entry of initialSuns,
 * which is passed to each sun when its resources are generated.
 */
class Skybox(
    val currentMaterialId: Int,
    val initialSuns: Array<Sun?>?,
    defaultSunIndex: Int,
    val positionX: Int,
    val positionY: Int,
    val positionZ: Int,
    val backgroundMode: BackgroundMode,
    val skyboxArchiveId: Int,
) {

    /**
     * First pixel of the material image; in COLOR_TRANSITION mode it fills the area above the
     * sprite strip.
     */
    var srcBackgroundColor: Int = 0
    /**
     * Last pixel of the material image; in COLOR_TRANSITION mode it fills the area below the
     * sprite strip.
     */
    var dstBackgroundColor: Int = 0
    /**
     * Cached sprite; set to null whenever useSize changes and rebuilt lazily by renderSkybox once
     * the material is cached.
     */
    var backgroundSprite: NativeSprite? = null
    /**
     * Transition weight from 0 to 255, set by interpolateAlpha and read by render only while
     * copyAlpha is true.
     */
    var skyboxAlpha: Int = 0
    /**
     * Starting weight that interpolateAlpha moves away from.
     */
    var previousAlpha: Int = 0
    /**
     * True while a transition is running.
     */
    var copyAlpha: Boolean = false
    /**
     * Linked skybox that this one blends with during a transition.
     */
    var skybox: Skybox? = null
    /**
     * Starts at -1 so the first updateForHeight call always recomputes.
     */
    var lastComponentHeight: Int = -1
    var prepareSun: Boolean = true
    /**
     * Same length as initialSuns; only the first availableSunCount slots are filled.
     */
    val availableSuns: Array<Sun?>?
    var skyModel: Model? = null
    /**
     * Square sprite edge, clamped to 1..512; 0 until the first updateForHeight, which blocks the
     * sprite path.
     */
    var useSize: Int = 0
    var availableSunCount: Int = 0
    /**
     * The model's own per-face alpha, kept apart so applyEnvironmentAlpha always starts from it.
     */
    var faceAlpha: ByteArray? = null
    val activeSun: Sun?
    var lastAlpha: Int = 0

    init {
        if (initialSuns != null) {
            availableSuns = arrayOfNulls(initialSuns.size)

            activeSun = if (defaultSunIndex >= 0) {
                initialSuns[defaultSunIndex]
            } else {
                null
            }
        } else {
            availableSuns = null
            activeSun = null
        }
    }

    fun renderSkybox(
        toolkit: AbstractToolkit, skyboxAngle: Int,
        x: Int, y: Int, width: Int, height: Int,
        rotationY: Int, rotationX: Int, rotationZ: Int,
        backgroundColor: Int, clearBackground: Boolean,
        alpha: Int
    ) {
        // Opacity of this layer: alpha 0 draws fully opaque (255), alpha 255 draws invisible.
        val invertedAlpha = 255 - alpha
        if (skyModel == null) {
            toolkit.applyClearFlags(2, 0)

            // Angles wrap at 16384 units, so rotationX 16000 plus skyboxAngle 1000 gives 17000 and
            // 16383, which is 616.
            val adjustedRotationX = (rotationX + skyboxAngle) and 16383
            if (currentMaterialId != -1 && useSize != 0) {
                val material = materialProvider!!.getMaterial(currentMaterialId)
                if (backgroundSprite == null) {
                    // Until the material is cached, no sprite exists and this frame draws only the
                    // optional clear rectangle.
                    if (materialProvider!!.isCached(currentMaterialId)) {
                        // Combiner 2 takes ARGB pixels so the image keeps its own alpha.
                        val materialPixels = if (material.effectCombiner == 2) {
                            materialProvider!!.getPixelsArgb(currentMaterialId, useSize, useSize)
                        } else {
                            materialProvider!!.getPixels(
                                currentMaterialId,
                                0.7f,
                                useSize, useSize, false
                            )
                        }

                        srcBackgroundColor = materialPixels[0]
                        dstBackgroundColor = materialPixels[materialPixels.size - 1]
                        backgroundSprite = toolkit.createNativeSprite(materialPixels, useSize, useSize, useSize)
                    }
                }

                // Mode 0 is used only for a fully opaque, non-ARGB draw; otherwise the layer is
                // blended, and the first layer lays down backgroundColor underneath it.
                val combineMode = if (invertedAlpha == 255 && material.effectCombiner != 2) 0 else 1
                if (combineMode == 1 && clearBackground) {
                    toolkit.drawFilledRectangle(x, y, width, height, backgroundColor, 0)
                }

                if (backgroundSprite != null) {
                    // 4096 pitch units move one sprite height, upward for positive pitch:
                    // rotationY 1024 with height 256 gives -64.
                    val yOffset = rotationY * height / -4096
                    // 4096 yaw units scroll one tile, centred horizontally: yaw 2048, height 256
                    // and width 512 give 128 + 128 = 256, which wrapOffset leaves as 256.
                    val xOffset = wrapOffset(adjustedRotationX * height / 4096 + (width - height) / 2, height)

                    // The transition mode keeps the raw yOffset, because it places a single strip
                    // at the true pitch and fills above and below it with solid colours.
                    if (backgroundMode != BackgroundMode.COLOR_TRANSITION) {
                        drawRepeatingBackground(
                            toolkit,
                            x,
                            y,
                            width,
                            height,
                            xOffset,
                            wrapOffset(yOffset, height),
                            invertedAlpha,
                            combineMode
                        )
                    } else {
                        drawTransitioningBackground(
                            toolkit,
                            x,
                            y,
                            width,
                            height,
                            xOffset,
                            yOffset,
                            invertedAlpha,
                            combineMode
                        )
                    }
                }
            } else {
                // Without a usable material, the whole area is filled with backgroundColor
                // carrying invertedAlpha in the top byte.
                toolkit.drawFilledRectangle(x, y, width, height, invertedAlpha shl 24 or backgroundColor, 1)
            }
        } else {
            if (clearBackground) {
                toolkit.applyClearFlags(3, backgroundColor)
            }

            applySunRotation(toolkit, rotationY, rotationX, rotationZ, alpha)
        }

        // Suns are projected after the sky, walking the sorted list from its last entry to its
        // first.
        for (index in availableSunCount - 1 downTo 0) {
            val sun = availableSuns!![index]!!
            sun.calculateProjection(toolkit, width, height, positionX, positionY, positionZ, invertedAlpha)
        }

        toolkit.applyClearFlags(2, 0)
    }

    /**
     * Brings offset into 0..height, inclusive of height, one step of height at a time: -300 with
     * height 256 gives 212; height must be positive.
     */
    private fun wrapOffset(offset: Int, height: Int): Int {
        var wrapped = offset
        while (wrapped > height) wrapped -= height
        while (wrapped < 0) wrapped += height
        return wrapped
    }

    private fun drawRepeatingBackground(
        toolkit: AbstractToolkit,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        xOffset: Int,
        yOffset: Int,
        invertedAlpha: Int,
        combineMode: Int
    ) {
        // Tiling starts one tile before the offset so the left and top edges stay covered for any
        // offset up to height.
        for (i in xOffset - height until width step height) {
            for (j in yOffset - height until height step height) {
                backgroundSprite!!.drawCircle(x + i, y + j, height, height, 0, (invertedAlpha shl 24) or 0xFFFFFF, combineMode)
            }
        }
    }

    private fun drawTransitioningBackground(
        toolkit: AbstractToolkit,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        xOffset: Int,
        yOffset: Int,
        invertedAlpha: Int,
        combineMode: Int
    ) {
        for (i in xOffset - height until width step height) {
            backgroundSprite!!.drawCircle(x + i, y + yOffset, height, height, 0, (invertedAlpha shl 24) or 0xFFFFFF, combineMode)
        }

        // A colour is filled only when its top byte is non-zero.
        if (srcBackgroundColor and 0xFFFFFF.inv() != 0) {
            // Covers rows from the top down to the top of the sprite strip.
            toolkit.clearPixels(0, 0, width, yOffset + y + 1, srcBackgroundColor)
        }

        if (dstBackgroundColor and 0xFFFFFF.inv() != 0) {
            toolkit.clearPixels(0, yOffset + y + height, width, height - (yOffset + y + height), dstBackgroundColor)
        }
    }

    fun interpolateAlpha(progress: Int, targetAlpha: Int) {
        // Linear blend with truncation: previousAlpha 40, target 255 and progress 128 give 215 *
        // 128 / 255 = 107, plus 40, which is 147.
        skyboxAlpha = (targetAlpha - previousAlpha) * progress / 255 + previousAlpha
    }

    fun transitionToSkybox(targetSkybox: Skybox?) {
        // A transition already running continues from its current weight; a target that is itself
        // mid-transition contributes its complement; otherwise the weight starts at 0.
        if (copyAlpha) {
            previousAlpha = skyboxAlpha
        } else if (targetSkybox != null && targetSkybox.copyAlpha) {
            previousAlpha = 255 - targetSkybox.skyboxAlpha
        } else {
            previousAlpha = 0
        }

        copyAlpha = true
        this.skybox = targetSkybox
        skyboxAlpha = 0
    }

    fun resetTransition() {
        copyAlpha = false
        skybox = null
        skyboxAlpha = 0
    }

    fun isTransitioning(): Boolean = copyAlpha

    fun get(): Skybox? = skybox

    /**
     * Shortcut with angle, rotationZ and fogColor all 0.
     */
    fun render(
        toolkit: AbstractToolkit, x: Int, y: Int,
        width: Int, height: Int,
        rotationX: Int, rotationY: Int
    ) {
        render(toolkit, 0, x, y, width, height, rotationX, rotationY, 0, 0)
    }

    fun render(
        toolkit: AbstractToolkit, angle: Int, x: Int, y: Int,
        width: Int, height: Int, rotationX: Int, rotationY: Int,
        rotationZ: Int, fogColor: Int
    ) {
        // Outside a transition the weight is 0, which draws this skybox fully opaque.
        var alpha = if (copyAlpha) skyboxAlpha else 0

        if (skybox != null) {
            var primarySkybox = this
            var secondarySkybox = skybox!!

            // Order the pair by hash code so both sides of a transition draw in the same order
            if (hashCode() > secondarySkybox.hashCode()) {
                primarySkybox = skybox!!
                secondarySkybox = this
                // The weight is complemented when the roles swap, so each skybox keeps its own
                // opacity.
                alpha = 255 - alpha
            }

            // The first layer clears the background; the second is drawn over it with the
            // complementary weight, so the two opacities add up to 255.
            primarySkybox.renderSkybox(toolkit, angle, x, y, width, height, rotationX, rotationY, rotationZ, fogColor, true, alpha)
            secondarySkybox.renderSkybox(
                toolkit,
                angle,
                x,
                y,
                width,
                height,
                rotationX,
                rotationY,
                rotationZ,
                fogColor,
                false,
                255 - alpha
            )
        } else {
            renderSkybox(toolkit, angle, x, y, width, height, rotationX, rotationY, rotationZ, fogColor, true, alpha)
        }
    }

    /**
     * Returns true if any sun here or in the linked skybox reported its resources ready during
     * this call; sizes and the sun list are rebuilt only when the height changes.
     */
    fun updateForHeight(toolkit: AbstractToolkit, componentHeight: Int, skyboxPreference: Int): Boolean {
        if (componentHeight != lastComponentHeight) {
            lastComponentHeight = componentHeight

            var size = MathUtils.furtestBitValue(componentHeight)
            if (size > 512) {
                size = 512
            }

            if (size <= 0) {
                size = 1
            }

            // A new size drops the old sprite so it is rebuilt at the new resolution.
            if (size != useSize) {
                useSize = size
                backgroundSprite = null
            }

            if (initialSuns != null) {
                availableSunCount = 0
                // Keys kept in step with availableSuns for the sort; only suns whose move returns
                // true are added.
                val sunSizes = IntArray(initialSuns.size)

                for (sun in initialSuns) {
                    if (sun != null && sun.move(positionX, positionY, positionZ, lastComponentHeight)) {
                        sunSizes[availableSunCount] = sun.sunSize2d
                        availableSuns!![availableSunCount++] = sun
                    }
                }

                // When no sun was accepted, the count is 0 and the range 0..-1 is empty.
                ArrayUtils.quicksort(sunSizes, availableSuns!!, 0, availableSunCount - 1)
            }

            prepareSun = true
        }

        var ready = false
        // prepareSun stays true while any sun is not yet generated, so generation is retried on
        // later calls even when the height is unchanged.
        if (prepareSun) {
            prepareSun = false
            for (index in availableSunCount - 1 downTo 0) {
                val sun = availableSuns!![index]!!
                val sunReady = sun.isSunGenerated(toolkit, activeSun)
                prepareSun = prepareSun or !sunReady
                ready = ready or sunReady
            }
        }

        // The model is dropped when the preference is 0 or hardware rendering is missing;
        // otherwise it is loaded once and kept.
        if (skyboxPreference == 0 || !toolkit.hasHardwareRendering()) {
            skyModel = null
        } else if (skyModel == null && skyboxArchiveId >= 0) {
            setupModel(toolkit)
        }

        // Resetting the linked skybox clears its own link back, so its updateForHeight call does
        // not come back here.
        if (skybox != null && this != skybox) {
            skybox!!.resetTransition()
            ready = ready or skybox!!.updateForHeight(toolkit, componentHeight, skyboxPreference)
        }

        return ready
    }

    fun setupModel(toolkit: AbstractToolkit) {
        try {
            // If the archive is not loaded yet, or any exception is caught, skyModel can stay
            // null, and updateForHeight calls setupModel again next time.
            if (TextureTypeList.modelResource!!.loadArchive(skyboxArchiveId)) {
                toolkit.applyLighting(16777215, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f)
                val mesh = Mesh.fromResource(TextureTypeList.modelResource!!, skyboxArchiveId)!!
                skyModel = toolkit.createModel(mesh, 1099776, 0, 255, 1)

                val alpha = skyModel!!.getAlpha()
                if (alpha == null) {
                    faceAlpha = null
                } else {
                    faceAlpha = ByteArray(alpha.size)
                    System.arraycopy(alpha, 0, faceAlpha, 0, alpha.size)
                }
            }
        } catch (e: Exception) {
        }
    }

    fun applySunRotation(toolkit: AbstractToolkit, rotationY: Int, rotationX: Int, rotationZ: Int, alpha: Int) {
        // The caller's view matrix is saved here and restored once the model is drawn.
        val originalSunPosition = toolkit.copyViewMatrix()
        val rotatedSunPosition = Matrix43()
        // Zero translation keeps the sky centred on the camera, so only rotation affects it.
        rotatedSunPosition.setViewPosition(0.0f, 0.0f, 0.0f)

        // Each angle is negated and wrapped to 0..16383 before being turned into radians.
        rotatedSunPosition.rotate(0.0f, -1.0f, 0.0f, MathUtils.getTheta(-rotationX and 16383))
        rotatedSunPosition.rotate(-1.0f, 0.0f, 0.0f, MathUtils.getTheta(-rotationY and 16383))
        rotatedSunPosition.rotate(0.0f, 0.0f, -1.0f, MathUtils.getTheta(-rotationZ and 16383))

        toolkit.setViewMatrix(rotatedSunPosition)
        if (alpha != lastAlpha) {
            skyModel!!.applyEnvironmentAlpha(alpha.toByte(), faceAlpha)
            lastAlpha = alpha
        }

        val drawnMatrix = Matrix43()
        skyModel!!.drawMatrixThreaded(drawnMatrix, null, 0)
        toolkit.setViewMatrix(originalSunPosition)
    }

    companion object {
        /** The materials the sky and the suns draw from: the ones loaded into [TextureTypeList]. */
        val materialProvider: MaterialProvider?
            get() = TextureTypeList.textureSource
    }
}
