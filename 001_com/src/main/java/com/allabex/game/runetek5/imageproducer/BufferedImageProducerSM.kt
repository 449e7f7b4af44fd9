/*
 * Software display that paints its color array onto an AWT canvas. After the parent allocates the
 * arrays, initialize wraps the int array in a BufferedImage without copying it, so whatever the
 * toolkit draws into the array appears in the image. Every initialize, including the one a resize
 * triggers, builds a new image over the new array. draw then paints that image onto the canvas's
 * graphics after ClientFeatures.scaleGraphics has processed them.
 */
package com.allabex.game.runetek5.imageproducer

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import java.awt.Canvas
import java.awt.Image
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.awt.image.DirectColorModel
import java.awt.image.Raster
import java.util.Hashtable

class BufferedImageProducerSM(
    toolkit: SafeModeToolkit,
    canvas: Canvas,
    width: Int,
    height: Int,
) : AbstractImageProducerSM(toolkit, canvas, width, height) {

    @JvmField
    var image: Image? = null

    init {
        Rectangle()
        initialize()
    }

    override fun initialize() {
        // Must come first so the image below wraps the newly allocated array, not the previous
        // one.
        super.initialize()

        // Wrap the color buffer directly so the image shares its pixels
        val dataBuffer = DataBufferInt(colorBuffer!!, colorBuffer!!.size)
        // Each 32-bit pixel holds red, green and blue in those masks, and no alpha mask is given,
        // so the top byte is ignored.
        val colorModel = DirectColorModel(32, 0xff0000, 0xff00, 0xff)
        val writableRaster = Raster.createWritableRaster(
            colorModel.createCompatibleSampleModel(width, height),
            dataBuffer,
            null
        )
        // The false argument marks the raster as not alpha-premultiplied; the empty table gives
        // the image no properties.
        image = BufferedImage(colorModel, writableRaster, false, Hashtable<Any, Any>())
    }

    override fun draw(): Int {
        return draw(0, 0)
    }

    override fun draw(x: Int, y: Int): Int {
        // Always reports 0; the image is drawn at the given offset on the canvas, at the client's
        // scale.
        ClientFeatures.scaleGraphics(canvas.graphics)!!.drawImage(image, x, y, canvas)
        return 0
    }

    /**
     * Nothing to free: the arrays and image are ordinary heap objects.
     */
    override fun cleanup() {}
}
