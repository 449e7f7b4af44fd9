/*
 * Turns JPEG bytes into a sprite made by the active toolkit. decode first tries decodeJpegPixels.
 * If that yields no pixels or throws, it falls back to the AWT loader, which waits on a
 * MediaTracker tied to the active client component and then copies the pixels out with a
 * PixelGrabber. clamp limits colour components for the YCbCr conversion in decodeJpegPixels.
 */
package unnamed

import awt.getDefaultToolkit
import awt.getHeight
import awt.getWidth

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.graphics.sprite.NativeSprite

import java.awt.Component
import java.awt.MediaTracker
import java.awt.image.ImageObserver
import java.awt.image.PixelGrabber
import java.io.IOException

import kotlin.jvm.JvmStatic

import lang.round

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Decodes JPEG image data into a sprite for the active toolkit, falling back to the AWT image loader.
 */
public object JpegSpriteDecoder {
    @JvmStatic
    @OriginalMember(owner = "client!tp", name = "a", descriptor = "([BI)Lclient!mi;")
    public fun decode(
        @OriginalArg(0) imageData: ByteArray?,
    ): NativeSprite? {
        // Null input is not treated as "no sprite". It fails at once with an empty-message
        // RuntimeException.
        if (imageData == null) {
            throw RuntimeException("")
        } else {
            try {
                val jpegPixels = decodeJpegPixels(imageData);
                // A null result means a zero-size raster, so the code falls through to the AWT
                // path instead of returning.
                if (jpegPixels != null) {
                    // Width is passed twice because the pixels are packed rows, so the scan stride
                    // equals the width.
                    return ClientState.activeToolkit!!.createNativeSprite(jpegPixels.width, jpegPixels.pixels, jpegPixels.width, jpegPixels.height)
                }
            } catch (_: IOException) {
            } catch (_: RuntimeException) {
            }
            // Fall back to the AWT image loader, retrying if the wait is interrupted.
            while (true) {
                try {
                    val image = getDefaultToolkit().createImage(imageData)

                    val mediaTracker = MediaTracker(ActiveClient.activeClient as Component)
                    mediaTracker.addImage(image, 0)

                    // If this wait is interrupted, the whole attempt repeats with a fresh image
                    // and tracker.
                    mediaTracker.waitForAll()

                    val width = image.getWidth(ActiveClient.activeClient as ImageObserver)
                    val height = image.getHeight(ActiveClient.activeClient as ImageObserver)

                    // On a load error this branch is skipped, and the RuntimeException below
                    // escapes the loop because only InterruptedException is caught.
                    if (!mediaTracker.isErrorAny() && width >= 0 && height >= 0) {
                        val pixels = IntArray(height * width)
                        val pixelGrabber = PixelGrabber(image, 0, 0, width, height, pixels, 0, width)
                        pixelGrabber.grabPixels()
                        return ClientState.activeToolkit!!.createNativeSprite(width, pixels, width, height)
                    }

                    throw RuntimeException("")
                } catch (_: InterruptedException) {
                }
            }
        }
    }

    @JvmStatic
    public fun clamp(value: Double): Int {
        // A value that rounds to 256 or more returns 255. One that rounds below 0 returns 0.
        val r = round(value).toInt()
        if (r < 0) return 0
        if (r > 255) return 255
        return r
    }
}
