/*
 * Describes one sun and turns it into a cached square sprite that is drawn over the scene. move()
 * works from the viewer's offset and sets the sun's on-screen size (positionOffset), the sprite
 * side (sunUseDimension) and two 14-bit angles. It also clears sunSprite, so the next
 * isSunGenerated or performAction call rebuilds the sprite by one of three paths chosen by
 * sunActionType. calculateProjection then projects the sun position and draws the cached sprite
 * when it is in front of the camera and on screen. The companion holds a shared sphere model, two
 * shared glow sprites and a saved clip rectangle; these are built lazily and dropped by reset.
 */
package com.allabex.game.runetek5.config.sun

import com.allabex.game.runetek5.config.material.texture.TextureTypeList
import com.allabex.game.runetek5.graphics.light.Skybox
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils

/**
 * The constructor values are fixed configuration; the var fields below are state that move and the
 * draw methods derive from them.
 */
class Sun(
    val sunActionType: Int,
    val sunMaterialId: Int,
    val sunPositionX: Int,
    val sunPositionY: Int,
    val sunPositionZ: Int,
    val positionOffsetStep: Int,
    val sunColor: Int,
    val invertPosition: Boolean,
    val rotationX: Int,
    val rotationY: Int,
    val rotationZ: Int
) {

    /**
     * Distance from the viewer to the sun, set by move and never below 1; with invertPosition it
     * holds the marker 0x3FFFFFFF instead, and positionOffset then divides by 1024.
     */
    @JvmField
    var sunSize2d = 0
    /**
     * Side length in pixels of the square sprite, chosen in move and capped at 512.
     */
    var sunUseDimension = 0
    /**
     * Cached rendered sun; null means performAction must rebuild it, and move sets it to null on
     * every call.
     */
    var sunSprite: NativeSprite? = null
    /**
     * Angles in 14-bit units (0..16383), indexing MathUtils.SINE and COSINE.
     */
    var sunRotationY = 0
    var sunRotationX = 0
    /**
     * Side length in screen pixels of the drawn sun; below 8, move drops the sprite.
     */
    var positionOffset = 0

    /**
     * Returns at once when a sprite is cached; otherwise tries one build and reports whether it
     * worked.
     */
    fun isSunGenerated(toolkit: AbstractToolkit, sun: Sun?): Boolean =
        sunSprite != null || performAction(toolkit, sun)

    /**
     * Returns false and leaves no sprite when the sun would be under 8 pixels; otherwise returns
     * true with new size and angles and an empty cache.
     */
    fun move(deltaX: Int, deltaY: Int, deltaZ: Int, offsetMultiplier: Int): Boolean {
        var x: Int
        var y: Int
        var z: Int
        if (invertPosition) {
            sunSize2d = 0x3FFFFFFF
            x = sunPositionX
            y = sunPositionY
            z = sunPositionZ
        } else {
            x = sunPositionX - deltaX
            y = sunPositionY - deltaY
            z = sunPositionZ - deltaZ
            sunSize2d = Math.sqrt((x * x + y * y + z * z).toDouble()).toInt()
            // Keeps the divisions below from failing when the viewer sits exactly at the sun
            // position.
            if (sunSize2d == 0) {
                sunSize2d = 1
            }
            // Scales the direction to length about 256; e.g. (300,400,0) gives sunSize2d 500 and
            // (153,204,0).
            x = (x shl 8) / sunSize2d
            y = (y shl 8) / sunSize2d
            z = (z shl 8) / sunSize2d
        }
        // Length times 256, so a 256-long vector gives about 65536 and the shifts below keep it
        // near 256; for (153,204,0) this is 65280. The 128 threshold sends a zero vector to
        // positionOffset 0.
        val sunScaling = (Math.sqrt((x * x + y * y + z * z).toDouble()) * 256).toInt()
        if (sunScaling > 128) {
            x = (x shl 16) / sunScaling
            y = (y shl 16) / sunScaling
            z = (z shl 16) / sunScaling
            // Example: offsetMultiplier 1024, positionOffsetStep 100 and sunSize2d 500 give
            // positionOffset 204.
            positionOffset = offsetMultiplier * positionOffsetStep / if (invertPosition) 1024 else sunSize2d
        } else {
            positionOffset = 0
        }
        if (positionOffset < 8) {
            sunSprite = null
            return false
        }
        // The sprite side is derived from positionOffset, then limited by offsetMultiplier and by
        // 512.
        var dimension = MathUtils.nextPowerOfTwo(positionOffset)
        if (dimension > offsetMultiplier) {
            dimension = MathUtils.furtestBitValue(offsetMultiplier)
        }
        if (dimension > 512) {
            dimension = 512
        }
        if (dimension != sunUseDimension) {
            sunUseDimension = dimension
        }
        // Radians converted to 14-bit angle units (16384 / 2pi)
        sunRotationX = (Math.asin((y / 256.0f).toDouble()) * 2607.5945876176133).toInt() and 0x3FFF
        // Heading in the X/Z plane measured against -Z, wrapped into 0..16383 by the mask.
        sunRotationY = (Math.atan2(x.toDouble(), (-z).toDouble()) * 2607.5945876176133).toInt() and 0x3FFF
        sunSprite = null
        return true
    }

    /**
     * Renders a lit mesh loaded by sunMaterialId into a sunUseDimension square and captures it as
     * sunSprite; when no mesh is found, nothing changes and sunSprite stays null.
     */
    fun drawColoredSun(toolkit: AbstractToolkit, sun: Sun?) {
        val mesh: Mesh? = Mesh.fromResource(TextureTypeList.modelResource!!, sunMaterialId)
        if(mesh != null) {
            // Saves the current clip into the shared SUN_CLIPPING array; it is restored at the
            // end.
            toolkit.getClipping(SUN_CLIPPING)
            toolkit.setClipping(0, 0, sunUseDimension, sunUseDimension)

            toolkit.applyClearFlags(2, 0x00)
            toolkit.drawFilledRectangle(0, 0, sunUseDimension, sunUseDimension, 0x00, 0x00)

            var positionX = 0
            var positionY = 0
            var positionZ = 256
            // Light direction from sun to this sun, or (0,0,256) when sun is null; with
            // invertPosition the other sun's negated position is used alone.
            if(sun != null) {
                if(sun.invertPosition) {
                    positionX = -sun.sunPositionX
                    positionY = -sun.sunPositionY
                    positionZ = -sun.sunPositionZ
                } else {
                    positionX = sunPositionX - sun.sunPositionX
                    positionY = sunPositionY - sun.sunPositionY
                    positionZ = sunPositionZ - sun.sunPositionZ
                }
            }

            var tmpX: Int
            var tmpY: Int
            var tmpZ: Int
            // Rotates the light by the negated angles about X, then about Y; the sine tables are
            // scaled so that shr 14 restores units.
            if (sunRotationX != 0) {
                tmpX = -sunRotationX and 0x3fff
                tmpY = MathUtils.SINE[tmpX]
                tmpZ = MathUtils.COSINE[tmpX]
                tmpX = positionY * tmpZ - positionZ * tmpY shr 14
                positionZ = positionY * tmpY + positionZ * tmpZ shr 14
                positionY = tmpX
            }

            if (sunRotationY != 0) {
                tmpX = -sunRotationY and 0x3FFF
                tmpY = MathUtils.SINE[tmpX]
                tmpZ = MathUtils.COSINE[tmpX]
                tmpX = positionZ * tmpY + positionX * tmpZ shr 14
                positionZ = positionZ * tmpZ - positionX * tmpY shr 14
                positionX = tmpX
            }

            toolkit.updateSun(1.0F)
            toolkit.applyLighting(sunColor, 1.0F, 1.0F, positionX.toFloat(), positionY.toFloat(), positionZ.toFloat())
            mesh.rotateWithoutNormals(rotationX and 0x3fff, rotationY and 0x3FFF, rotationZ and 0x3fff)

            val coloredSunModel = toolkit.createModel(mesh, 2048, 0, 64, 768)

            val sizeX = coloredSunModel.getMaxX() - coloredSunModel.getMinX()
            val sizeY = coloredSunModel.getMaxY() - coloredSunModel.getMinY()

            // Scales so the larger model extent fills the square; e.g. sunUseDimension 256 and
            // extent 512 give 512.
            val highestDimension = Integer.max(sizeX, sizeY)
            val size = sunUseDimension * 1024 / highestDimension

            // The model matrix is replaced by an orthographic setup for this render and put back
            // after the sprite is captured.
            val savedModelMatrix = toolkit.copyModelMatrix()
            val projectionMatrix = toolkit.getScratchMatrix()

            projectionMatrix.setOrthoFromViewport((sunUseDimension / 2).toFloat(),
                (sunUseDimension / 2).toFloat(), size.toFloat(), size.toFloat(), 50.0f, 50000.0f,
                toolkit.display!!.getWidth().toFloat(), toolkit.display!!.getHeight().toFloat(), 1024.0f)

            toolkit.setModelMatrix(projectionMatrix)

            val sunPosition = Matrix43()
            toolkit.setViewMatrix(sunPosition)

            val renderingMatrix = toolkit.getRenderingMatrix()
            // Moves the model so its nearest point lies at depth 50, the near plane given to
            // setOrthoFromViewport.
            renderingMatrix.setViewPosition(0f, 0f, (50 - coloredSunModel.getMinZ()).toFloat())
            coloredSunModel.drawMatrixThreaded(renderingMatrix, null, 1)

            // Captures the rendered square from the top-left corner as the new sprite.
            sunSprite = toolkit.createNativeSprite(0, 0, sunUseDimension, sunUseDimension, true)
            sunSprite!!.pixelTransfer()

            toolkit.setModelMatrix(savedModelMatrix)
            toolkit.setClipping(SUN_CLIPPING[0],SUN_CLIPPING[1],SUN_CLIPPING[2],SUN_CLIPPING[3])
        }
    }

    /**
     * Builds only when no sprite is cached. Type 0 copies the material's pixels and works only
     * once the material is cached, so the caller retries later. Type 1 draws the textured sphere
     * and type 2 the coloured mesh. Any other type leaves the sprite null.
     */
    fun performAction(toolkit: AbstractToolkit, sun: Sun?): Boolean {
        if (sunSprite == null) {
            when (sunActionType) {
                0 -> {
                    if (Skybox.materialProvider!!.isCached(sunMaterialId)) {
                        val pixels = Skybox.materialProvider!!.getPixelsArgb(sunMaterialId, sunUseDimension, sunUseDimension)
                        sunSprite = toolkit.createNativeSprite(pixels, sunUseDimension, sunUseDimension, sunUseDimension)
                    }
                }
                1 -> drawTexturedSun(toolkit, sun)
                2 -> drawColoredSun(toolkit, sun)
            }
        }
        return sunSprite != null
    }

    /**
     * Lazily creates the shared sphere and glow sprites, then renders the sphere with
     * sunMaterialId over an opaque sunColor background.
     */
    fun drawTexturedSun(toolkit: AbstractToolkit, sun: Sun?) {
        Sun.generateModel(toolkit)
        Sun.generateSunSprites(toolkit)

        toolkit.getClipping(SUN_CLIPPING)
        toolkit.setClipping(0, 0, sunUseDimension, sunUseDimension)

        toolkit.applyClearFlags(2, 0x00)
        toolkit.drawFilledRectangle(0, 0, sunUseDimension, sunUseDimension, 0xFF000000.toInt() or sunColor, 0x00)

        var x = 0
        var y = 0
        var z = 256
        if(sun != null) {
            if(sun.invertPosition) {
                x = -sun.sunPositionX
                y = -sun.sunPositionY
                z = -sun.sunPositionZ
            } else {
                x = sunPositionX - sun.sunPositionX
                y = sunPositionY - sun.sunPositionY
                z = sunPositionZ - sun.sunPositionZ
            }
        }

        val tmpX: Int
        // Here the light is rotated by the angles as they are; drawColoredSun uses the negated
        // angles.
        if (sunRotationX != 0) {
            val sine = MathUtils.SINE[sunRotationX]
            val cosine = MathUtils.COSINE[sunRotationX]
			tmpX = y * cosine - z * sine shr 14
			z = y * sine + z * cosine shr 14
			y = tmpX
        }

        if (sunRotationY != 0) {
            val sine = MathUtils.SINE[sunRotationY]
            val cosine = MathUtils.COSINE[sunRotationY]
            val xTmp = x * cosine + z * sine shr 14
            z = z * cosine - x * sine shr 14
            x = xTmp
        }

        val copiedSunModel = sunModel!!.copy(0, 51200, true)!!
        copiedSunModel.rematerial(0, sunMaterialId.toShort())
        toolkit.updateSun(1.0f)
        toolkit.applyLighting(0xFFFFFF, 1f, 1f, x.toFloat(), y.toFloat(), z.toFloat())

        // Fits the model width to the square; a nonzero sunColor shrinks it to 13/16, the same
        // size as the anti-sun circle drawn below.
        var size = sunUseDimension * 1024 / (copiedSunModel.getMaxX() - copiedSunModel.getMinX())
        if(sunColor != 0)
            size = size * 13 / 16

        val savedModelMatrix = toolkit.copyModelMatrix()
        val projectionMatrix = toolkit.getScratchMatrix()

        projectionMatrix.setOrthoFromViewport((sunUseDimension / 2).toFloat(),
            (sunUseDimension / 2).toFloat(), size.toFloat(), size.toFloat(), 50.0f, 50000.0f,
            toolkit.display!!.getWidth().toFloat(), toolkit.display!!.getHeight().toFloat(), 1024.0f)

        toolkit.setModelMatrix(projectionMatrix)
        toolkit.setViewMatrix(Matrix43())

        val renderingMatrix = Matrix43()
        renderingMatrix.setViewPosition(0f, 0f, (50 - copiedSunModel.getMinZ()).toFloat())
        copiedSunModel.drawMatrixThreaded(renderingMatrix, null, 1)
        // Example: sunUseDimension 256 gives a 208-pixel circle inset by 24 on each side.
        val useDimension = sunUseDimension * 13 / 16
        val position = (sunUseDimension - useDimension) / 2
        activeAntiSun!!.drawCircle(position, position, useDimension, useDimension, 0, 0xFF000000.toInt() or sunColor, 1)

        // The sprite is created from the rendered square before the area is cleared and the
        // activeSun glow is drawn; pixelTransfer is called after that.
        sunSprite = toolkit.createNativeSprite(0, 0, sunUseDimension, sunUseDimension, true)
        toolkit.applyClearFlags(2, 0x00)
        toolkit.drawFilledRectangle(0, 0, sunUseDimension, sunUseDimension, 0x00, 0x00)

        activeSun!!.drawCircle(0, 0, sunUseDimension, sunUseDimension, 1, 0x00, 0x00)
        sunSprite!!.pixelTransfer()

        toolkit.setModelMatrix(savedModelMatrix)
        toolkit.setClipping(SUN_CLIPPING[0],SUN_CLIPPING[1],SUN_CLIPPING[2],SUN_CLIPPING[3])
    }

    /**
     * Draws nothing when no sprite is cached. Y is shifted by 15 and is not negated, unlike X and
     * Z, before the view matrix translation is added.
     */
    fun calculateProjection(toolkit: AbstractToolkit, width: Int, height: Int, sunDeltaX: Int, sunDeltaY: Int, sunDeltaZ: Int, alpha: Int) {
        if (sunSprite != null) {
            val sunProjection = FloatArray(3)
            var sunX: Float = (-((sunPositionX - sunDeltaX) shl 16)).toFloat()
            var sunY: Float = ((sunPositionY - sunDeltaY) shl 15).toFloat()
            var sunZ: Float = (-((sunPositionZ - sunDeltaZ) shl 16)).toFloat()

            val sunPosition = FloatArray(3)
            toolkit.copyViewMatrix().cacheInto(sunPosition)
            sunX += sunPosition[0]
            sunY += sunPosition[1]
            sunZ += sunPosition[2]
            toolkit.calculateProjection(sunX, sunY, sunZ, sunProjection)

            // A negative projected depth means the sun is behind the camera.
            if (sunProjection[2] >= 0.0f) {
                // Centres the sprite; e.g. positionOffset 64 at projection (400,300) gives
                // top-left (368,268).
                val x = (sunProjection[0] - positionOffset / 2).toInt()
                val y = (sunProjection[1] - positionOffset / 2).toInt()
                // Draws only if the square overlaps the width by height area; alpha goes in the
                // top byte over white.
                if (y < height && y + positionOffset > 0 && x < width && x + positionOffset > 0) {
                    sunSprite!!.drawCircle(x, y, positionOffset, positionOffset, 0, alpha shl 24 or 0xFFFFFF, 1)
                }
            }
        }
    }

    companion object {
        @JvmField
        val SUN_CLIPPING = IntArray(4)
        @JvmField
        var sunModel: Model? = null
        @JvmField
        var activeSun: NativeSprite? = null
        @JvmField
        var activeAntiSun: NativeSprite? = null

        /**
         * activeAntiSun is not cleared, but generateSunSprites checks only activeSun, so both glow
         * sprites are rebuilt together.
         */
        @JvmStatic
        fun resetMedia() {
            sunModel = null
            activeSun = null
        }

        /**
         * Builds the shared sphere once, with radius 128 and two pole vertices: 0 at y=128 and 1
         * at y=-128. There are 25 meridians, each with 23 ring vertices, spanning 8192 units (half
         * of a 16384-unit turn). That gives 2+25*23=577 vertices and 24*46=1104 faces.
         */
        @JvmStatic
        fun generateModel(toolkit: AbstractToolkit) {
            if (sunModel == null) {
                val sunMesh: Mesh = Mesh(580, 1104, 1)
                sunMesh.addSunTexture()
                sunMesh.addVertex(0, 128, 0)
                sunMesh.addVertex(0, -128, 0)
                for (index in 0..24) {
                    val rot = index * 8192 / 24
                    val rotateZ = MathUtils.SINE[rot]
                    val rotateX = MathUtils.COSINE[rot]
                    for (subIndex in 1..23) {
                        val rotation = subIndex * 8192 / 24
                        val y = MathUtils.COSINE[rotation] shr 7
                        val z = MathUtils.SINE[rotation] * rotateZ shr 21
                        val x = MathUtils.SINE[rotation] * rotateX shr 21
                        sunMesh.addVertex(x, y, -z)
                    }
                    if (index > 0) {
                        // Ring vertices of meridian index start at index*23+2; faceB is the
                        // previous meridian's first ring vertex.
                        var faceA = index * 23 + 2
                        var faceB = faceA - 23
                        sunMesh.addFace(0, faceB, faceA, 0, 0, 0x7F, 0, 0)
                        for (faceIndex in 1..22) {
                            val faceC = faceB + 1
                            val faceD = faceA + 1
                            // Each band between two meridians becomes two triangles, joined by a
                            // cap triangle at each pole.
                            sunMesh.addFace(faceB, faceC, faceA, 0, 0, 0x7f, 0, 0)
                            sunMesh.addFace(faceC, faceD, faceA, 0, 0, 0x7f, 0, 0)
                            faceA = faceD
                            faceB = faceC
                        }
                        sunMesh.addFace(faceA, faceB, 1, 0, 0, 0x7f, 0, 0)
                    }
                }
                // Sets maxDepth to the vertex count, 577.
                sunMesh.maxDepth = sunMesh.numVertices
                sunMesh.faceGroups = null
                sunMesh.vertexGroups = null
                sunMesh.facesLayer = null
                sunModel = toolkit.createModel(sunMesh, 51200, 33, 64, 768)
            }
        }

        /**
         * Builds 128x128 radial glow sprites once. Each quadrant pixel is computed and mirrored
         * into the other three.
         */
        @JvmStatic
        fun generateSunSprites(toolkit: AbstractToolkit) {
            if (activeSun == null) {
                val antiSunPixels = IntArray(128 * 128)
                val sunPixels = IntArray(128 * 128)

                for (y in 0..63) {
                    val dystance = (64 - y) * (64 - y)
                    val yA = y * 128
                    val yB = (127 - y) * 128
                    for (x in 0..63) {
                        val dxstance = (64 - x) * (64 - x)
                        val xA = 127 - x
                        // The squared distance d from the centre gives 2*(256-d/16), clamped to
                        // 0..255. Near the centre it is 255, it stays full up to about 45 pixels,
                        // and it reaches 0 at 64, e.g. corner d=8192 gives 0.
                        var alpha = 256 - ((dxstance + dystance) shl 8) / 4096
                        alpha = alpha * 3072 / 1536
                        if (alpha < 0) {
                            alpha = 0
                        } else if (alpha > 255) {
                            alpha = 255
                        }
                        val halvedAlpha = alpha / 2
                        // The sun pixel is opaque, with the glow in the red channel. The anti-sun
                        // pixel is white with alpha 127-alpha/2: 0 at the centre and 127 at the
                        // edge.
                        sunPixels[x + yA] = 0xFF000000.toInt() or (alpha shl 16)
                        sunPixels[xA + yA] = sunPixels[x + yA]
                        sunPixels[x + yB] = sunPixels[x + yA]
                        sunPixels[xA + yB] = sunPixels[x + yA]
                        antiSunPixels[x + yA] = 127 - halvedAlpha shl 24 or 0xFFFFFF
                        antiSunPixels[xA + yA] = antiSunPixels[x + yA]
                        antiSunPixels[x + yB] = antiSunPixels[x + yA]
                        antiSunPixels[xA + yB] = antiSunPixels[x + yA]
                    }
                }
                activeSun = toolkit.createNativeSprite(sunPixels, 128, 128, 128)
                activeAntiSun = toolkit.createNativeSprite(antiSunPixels, 128, 128, 128)
            }
        }


        //---- Reset method

        @JvmStatic
        fun reset() {
            // Drops the shared sphere and the glow sprites so they are rebuilt on next use.
            resetMedia()
        }
    }

}
