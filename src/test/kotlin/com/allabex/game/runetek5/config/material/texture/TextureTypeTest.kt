package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.buffer.Packet
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TextureTypeTest {
    /**
     * A texture definition as the texture archive holds it: three operations (a horizontal
     * gradient, a flip of it and a constant), each as (ignored byte, type, cache capacity,
     * opcode count, opcodes), followed by its child indices; then the opaque, opacity and HDR
     * operations.
     */
    private fun definition(opaque: Int) = TextureType(Packet(bytes(
        3,
        0, 4, 1, 0,
        0, 5, 1, 3, 0, 1, 1, 0, 2, 1, 0, // mirror across, not down; monochrome; child 0
        0, 0, 1, 1, 0, 255,
        opaque, 2, 2,
    )))

    /**
     * This shadows the config bytes helper: it takes plain Ints and truncates each to a byte.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun red(pixel: Int) = pixel shr 16 and 0xff

    @Test
    fun `texture operations make the texture's pixels`() {
        // The texture is 8 by 8, read without transposing or reversing.
        val gradient = definition(0).getPixelsRgb(8, null, false, 1.0, false, null, 8)
        assertEquals(64, gradient.size)
        for (y in 0 until 8) {
            val row = gradient.copyOfRange(y * 8, y * 8 + 8)
            // The ramp starts black (left transparent), the rest is opaque and grey, rising to the right.
            assertEquals(0, row[0])
            for (x in 1 until 8) {
                assertEquals(0xff, row[x] ushr 24)
                // Grey means the red channel equals the blue channel.
                assertEquals(red(row[x]), row[x] and 0xff)
                // The ramp rises strictly, with no two equal neighbours.
                assertTrue(red(row[x]) > red(row[x - 1]), "row $y column $x")
            }
        }

        // The flip operation reads its child (the gradient) mirrored across.
        val flipped = definition(1).getPixelsRgb(8, null, false, 1.0, false, null, 8)
        // Only row 0 is checked against the gradient's row 0 read right to left.
        for (x in 0 until 8) assertEquals(gradient[7 - x], flipped[x])
        // Read reversed, the flipped texture is the gradient again; transposed, rows become columns.
        assertEquals(gradient.toList(), definition(1).getPixelsRgb(8, null, false, 1.0, true, null, 8).toList())
        val transposed = definition(0).getPixelsRgb(8, null, true, 1.0, false, null, 8)
        // Column 0 of the transposed texture equals row 0 of the plain one.
        for (x in 0 until 8) assertEquals(gradient[x], transposed[x * 8])
    }

    @Test
    fun `an unknown operation type or a child past the list is refused`() {
        // Type 99 has no implementation, so the lookup yields null.
        assertFailsWith<NullPointerException> { TextureType(Packet(bytes(1, 0, 99, 1, 0, 0, 0, 0))) }
        // Child index 7 points past the single operation.
        assertFailsWith<ArrayIndexOutOfBoundsException> { TextureType(Packet(bytes(1, 0, 5, 1, 0, 7, 0, 0, 0))) }
    }
}
