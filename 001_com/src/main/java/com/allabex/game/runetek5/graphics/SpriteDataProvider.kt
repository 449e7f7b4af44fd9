package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

/**
 * Decodes sprite files: one or more palette-indexed images sharing a palette, with an optional
 * alpha plane each.
 *
 * The file ends with the image count (2 bytes); before it, a trailer of the full width and height
 * (2 bytes each), the palette size less one (1 byte), then per image the left and top offsets,
 * the width and the height (2 bytes each, in four arrays). The palette (3 bytes an entry, entry 0
 * transparent) sits just before the trailer. The images start at the beginning of the file: per
 * image a flags byte (bit 0 column order, bit 1 alpha plane present), the palette indices, then
 * the alpha values when present, both in the same row or column order.
 */
object SpriteDataProvider {

    /** Every image in the sprite file [data]. */
    @JvmStatic
    fun load(data: ByteArray): Array<SpriteType> {
        var position = data.size - 2
        val count = u16(data, position)
        // The trailer is 8 bytes per image plus 5 header bytes plus the 2 count bytes. Example: 3
        // images in 100 bytes start it at 100 - 7 - 24 = 69.
        position = data.size - 7 - count * 8
        val fullWidth = u16(data, position)
        val fullHeight = u16(data, position + 2)
        // Stored less one so that sizes 1..256 fit in a byte.
        val paletteSize = (data[position + 4].toInt() and 0xff) + 1
        position += 5
        val sprites = Array(count) { SpriteType() }
        for (index in 0 until count) {
            sprites[index].minX = u16(data, position)
            position += 2
        }
        for (index in 0 until count) {
            sprites[index].minY = u16(data, position)
            position += 2
        }
        for (index in 0 until count) {
            sprites[index].width = u16(data, position)
            position += 2
        }
        for (index in 0 until count) {
            sprites[index].height = u16(data, position)
            position += 2
        }
        // Entries 1 onward sit just before the trailer. Entry 0 is not stored and stays 0.
        position = data.size - 7 - count * 8 - (paletteSize - 1) * 3
        val palette = IntArray(paletteSize)
        for (index in 1 until paletteSize) {
            var colour = ((data[position].toInt() and 0xff) shl 16) or ((data[position + 1].toInt() and 0xff) shl 8) or (data[position + 2].toInt() and 0xff)
            position += 3
            // Black would read as the transparent entry 0, so it is stored as the nearest other colour.
            if (colour == 0) {
                colour = 1
            }
            palette[index] = colour
        }
        position = 0
        for (sprite in sprites) {
            // The right and bottom margins left in the full frame. Example: full width 32, width
            // 20 and minX 4 give 8.
            sprite.borderX = fullWidth - sprite.width - sprite.minX
            sprite.borderY = fullHeight - sprite.height - sprite.minY
            sprite.pallete = palette
            val width = sprite.width
            val height = sprite.height
            val size = width * height
            val pixels = ByteArray(size)
            val flags = data[position++].toInt()
            val columnOrder = (flags and 1) != 0
            // Images are packed back to back from offset 0. Each plane read returns where the next
            // data starts.
            position = readPlane(data, position, pixels, width, height, columnOrder)
            sprite.pixels = pixels
            if ((flags and 2) != 0) {
                val alpha = ByteArray(size)
                position = readPlane(data, position, alpha, width, height, columnOrder)
                sprite.alpha = alpha
            }
        }
        return sprites
    }

    /** The first image of the sprite file with id [id], or null when it is not available. */
    @JvmStatic
    fun listSingle(resource: Js5ResourceProvider?, id: Int): SpriteType? {
        val data = resource!!.getFile(id) ?: return null
        return load(data)[0]
    }

    /** The first image of file [file] in group [group], or null when it is not available. */
    @JvmStatic
    fun listSingle(resource: Js5ResourceProvider?, group: Int, file: Int): SpriteType? {
        val data = resource!!.getFile(group, file) ?: return null
        return load(data)[0]
    }

    private fun readPlane(data: ByteArray, start: Int, plane: ByteArray, width: Int, height: Int, columnOrder: Boolean): Int {
        var position = start
        if (!columnOrder) {
            for (index in 0 until width * height) {
                plane[index] = data[position++]
            }
        } else {
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Column-order data is transposed into row-major storage, so pixels always
                    // come out as rows.
                    plane[x + y * width] = data[position++]
                }
            }
        }
        return position
    }

    private fun u16(data: ByteArray, position: Int): Int =
        ((data[position].toInt() and 0xff) shl 8) or (data[position + 1].toInt() and 0xff)
}
