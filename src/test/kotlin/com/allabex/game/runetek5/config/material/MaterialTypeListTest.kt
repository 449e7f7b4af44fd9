package com.allabex.game.runetek5.config.material

import com.allabex.game.runetek5.config.bytes
import com.allabex.game.runetek5.config.memoryArchive
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** A procedural texture is decoded from the texture archive and made by its operations, as the materials list makes it. */
class MaterialTypeListTest {
    // One present material: its columns (flags, brightness ... hsl colour ... combiner) in table order.
    private val materialTable = bytes(1 to 2, 1, 1, 0, 0, 0, 0, 0, 0, 0 to 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 to 4, 0)

    /** An operation as TextureTypeList reads it: a skipped byte, its type, row cache size, opcodes, then its inputs. */
    private fun op(type: Int, opcodes: ByteArray, vararg inputs: Int) = bytes(0, type, 255, opcodes, *inputs.toTypedArray())

    @Test
    fun `a gradient through a threshold makes a two-tone texture, mirrored on request`() {
        // Operations: 0 a horizontal gradient, 1 a threshold at half intensity over it, 2 full opacity.
        val texture = bytes(3,
            op(4, bytes(0)),
            op(11, bytes(1, 0, 2048 to 2), 0),
            op(0, bytes(0)),
            1, 2, 2) // colour from 1, opacity and HDR from 2
        val materials = MaterialTypeList(memoryArchive(mapOf(0 to mapOf(0 to materialTable))),
            memoryArchive(mapOf(0 to mapOf(0 to texture))), memoryArchive(mapOf(0 to mapOf(0 to bytes(0)))))
        // The table's leading short 1 means one material.
        assertEquals(1, materials.getSize())

        val white = 0xffffffff.toInt()
        // A gradient over 8 columns reaches the threshold at 2048 in column 4, so columns 0 to 3
        // are black and 4 to 7 are white.
        val row = intArrayOf(0, 0, 0, 0, white, white, white, white)
        val pixels = materials.getPixels(0, 1.0f, 8, 4, false)
        for (y in 0 until 4) assertContentEquals(row, pixels.copyOfRange(y * 8, y * 8 + 8))
        // The mirrored form reverses each row.
        assertContentEquals(row.reversedArray(), materials.getPixels(0, 1.0f, 8, 4, true).copyOf(8))
        // The ARGB form takes its alpha from the opacity operation; black stays fully transparent.
        assertContentEquals(row.reversedArray(), materials.getPixelsArgb(0, 8, 4).copyOf(8))
    }

    @Test
    fun `every operation type the decoder names renders over a horizontal and a vertical gradient`() {
        // Each type is rendered as operation 3, on top of a horizontal gradient, a vertical
        // gradient and a constant.
        val rows = (0..12).filter { it != 1 }.associateWith { type -> // 1 samples a sprite, absent here
            val inputs = TextureOperation.implementationForType(type)!!.operations.indices.toList().toIntArray()
            val texture = bytes(4, op(4, bytes(0)), op(3, bytes(0)), op(0, bytes(0)), op(type, bytes(0), *inputs), 3, 2, 2)
            val materials = MaterialTypeList(memoryArchive(mapOf(0 to mapOf(0 to materialTable))),
                memoryArchive(mapOf(0 to mapOf(0 to texture))), memoryArchive(mapOf(0 to mapOf(0 to bytes(0)))))
            // Only the low byte of the first row is compared.
            materials.getPixels(0, 1.0f, 8, 8, false).copyOf(8).map { it and 0xff }
        }
        // Column x of 8 gives x * 256 / 8, in steps of 0x20.
        val gradient = listOf(0, 0x20, 0x40, 0x60, 0x80, 0xa0, 0xc0, 0xe0)
        // Type 4 is itself the horizontal gradient, whatever its inputs.
        assertEquals(gradient, rows[4])
        assertEquals(gradient.reversed(), rows[5]) // flip: mirrored
        assertEquals(gradient, rows[9]) // polar distortion of strength 0 leaves the input as it is
        assertEquals(List(8) { 0 }, rows[3]) // the vertical gradient's first row
    }
}
