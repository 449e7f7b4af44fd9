package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.config.material.texture.TextureRaster
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import com.allabex.game.runetek5.config.material.texture.TextureTypeList
import com.allabex.game.runetek5.graphics.SpriteDataProvider
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Samples a sprite and rescales it to the current texture size with nearest-neighbour picking.
 */
@OriginalClass("client!pj")
public open class TextureOpSprite @OriginalMember(owner = "client!pj", name = "<init>", descriptor = "()V") constructor() :
    TextureOperation(0, false) {
    @OriginalMember(owner = "client!pj", name = "I", descriptor = "[I")
    @JvmField
    public var spritePixels: IntArray? = null

    @OriginalMember(owner = "client!pj", name = "O", descriptor = "I")
    @JvmField
    public var spriteWidth: Int = 0

    @OriginalMember(owner = "client!pj", name = "S", descriptor = "I")
    @JvmField
    public var spriteHeight: Int = 0

    @OriginalMember(owner = "client!pj", name = "U", descriptor = "I")
    private var spriteId = -1

    @OriginalMember(owner = "client!pj", name = "a", descriptor = "(Lclient!cea;II)V")
    final override fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        if (opcode == 0) {
            spriteId = packet!!.readUShort()
        }
    }

    @OriginalMember(owner = "client!pj", name = "a", descriptor = "(I)I")
    final override fun getSpriteId(): Int = spriteId

    @OriginalMember(owner = "client!pj", name = "a", descriptor = "(B)V")
    final override fun cacheReset() {
        super.cacheReset()
        // Dropping the pixels makes the next loadSprite fetch the sprite again.
        spritePixels = null
    }

    /**
     * Get the output colors for this row of the texture.
     */
    @OriginalMember(owner = "client!pj", name = "d", descriptor = "(II)[[I")
    override fun getColorOutput(@OriginalArg(0) count: Int): Array<IntArray?> {
        val output = colorImageCache!![count]!!

        // When no sprite id is set, the row is returned without being written.
        if (colorImageCache!!.dirty && loadSprite()) {
            val outputRed = output[0]!!
            val outputGreen = output[1]!!
            val outputBlue = output[2]!!
            val squishedCount = if (currentHeight == spriteHeight) {
                count
            } else {
                // Maps the texture row onto a sprite row; with texture height 128 and sprite
                // height 64, row 100 reads sprite row 50.
                count * spriteHeight / currentHeight
            }
            var pixelOffset = spriteWidth * squishedCount

            // Equal widths allow a straight sequential copy with no per-pixel division.
            if (TextureRaster.currentWidth == spriteWidth) {
                for (x in 0 until TextureRaster.currentWidth) {
                    val pixel = spritePixels!![pixelOffset++]
                    // Each 8-bit channel is moved to 12-bit scale; 0xFF becomes 0xFF0, which is
                    // 4080.
                    outputBlue[x] = pixel and 0xFF shl 4
                    outputGreen[x] = (pixel shr 4) and 0xFF0
                    outputRed[x] = (pixel shr 12) and 0xFF0
                }
            } else {
                for (x in 0 until TextureRaster.currentWidth) {
                    // Integer division picks the nearest-lower source column, so the sprite is
                    // stretched or squished without filtering.
                    val squishedX = x * spriteWidth / TextureRaster.currentWidth
                    val pixel = spritePixels!![squishedX + pixelOffset]
                    outputBlue[x] = pixel and 0xFF shl 4
                    outputGreen[x] = (pixel shr 4) and 0xFF0
                    outputRed[x] = (pixel shr 12) and 0xFF0
                }
            }
        }

        return output
    }

    /**
     * Load the sprite into memory, returning true if it is loaded or could be
     * loaded.
     */
    @OriginalMember(owner = "client!pj", name = "b", descriptor = "(Z)Z")
    public fun loadSprite(): Boolean {
        if (spritePixels != null) {
            return true
        } else if (spriteId >= 0) {
            // The loaded image is assumed to be present; a null result throws here.
            val image = SpriteDataProvider.listSingle(TextureTypeList.textureSpriteResource, spriteId)!!
            // Expanding to full size makes width times height match the pixel array used for row
            // offsets.
            image.expandToFullSize()
            spritePixels = image.pixels
            spriteWidth = image.width
            spriteHeight = image.height
            return true
        } else {
            return false
        }
    }
}
