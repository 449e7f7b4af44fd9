/*
 * Checks the rows PluginSchemaImpl.entries keeps for each declared setting. The kinds show as
 * toggle 0, number 1, choice 2, text 3 and colour 4, and rows follow declaration order.
 */
package com.allabex.game.runetek5.plugin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PluginSchemaImplTest {
    @Test
    fun `a plugin's declared settings are kept in order, first declaration wins`() {
        val schema = PluginSchemaImpl()
        schema.toggle("show", "Show", true)
        schema.number("size", "Size", 5, 1, 10, 0)
        schema.choice("mode", "Mode", "b", arrayOf("a", "b", "c"))
        // A choice with no options gives no row.
        schema.choice("empty", "Empty", "", arrayOf())
        // With alpha off, 0x00FF00 is stored as opaque 0xFF00FF00, which is -16711936 as a signed
        // Int.
        schema.colour("tint", "Tint", 0x00FF00, alpha = false)
        schema.text("name", "Name", "x", 0)
        // A second "size" is ignored; the first declaration's row stays.
        schema.toggle("size", "Size again", false)

        // In the expected rows, the number's step of 0 shows as 1, and the choice's range runs
        // 0..2, one value for each of its three options.
        val rows = schema.entries.map { "${it.kind} ${it.key} ${it.defaultText} ${it.defaultInt} ${it.min}..${it.max}/${it.step}" }
        assertEquals(listOf(
            "0 show true 1 0..1/1",
            "1 size 5 5 1..10/1",
            "2 mode b 0 0..2/1",
            "4 tint #FF00FF00 -16711936 0..0/1",
            "3 name x 0 0..1/1",
        ), rows)
    }
}
