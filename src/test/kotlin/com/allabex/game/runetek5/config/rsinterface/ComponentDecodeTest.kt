package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.config.bytes
import com.allabex.game.runetek5.config.memoryArchive
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** Every optional block of a component definition, in both formats, read in step by Component.decode. */
class ComponentDecodeTest {
    @Test
    fun `a component with a name, key triggers, options, cursors, use target, params and hooks decodes in step`() {
        // Bit 128 on type 4 says a name follows.
        val text = bytes(1, 4 or 128, "label", 0 to 2, 1 to 2, 2 to 2, 30 to 2, 10 to 2, 0, 0, 0, 0, 65535 to 2, 2,
            65535 to 2, "txt", 0, 0, 0, 0, 0 to 4, 0, 1, // text block: font, text, spacing, aligns, shadow, colour, alpha, lines
            (1 shl 11) to 3, // events: a use option, so the target fields follow
            0x1A, 0x23, 5, 6, 0, // key trigger slot 0: cycle 0xA23, key 5, modifier 6
            "Use", 0x22, "Take", "Drop", 1, 77 to 2, 0, 88 to 2, // two options, cursors for ops 1 and 0
            "", 3, 4, 1, "on", 9 to 2, 65535 to 2, 12 to 2, 13 to 2,
            1, 100 to 3, 5 to 4, 1, 101 to 3, 0, "hi", // one int and one string param
            2, 0, 7 to 4, 1, "x", ByteArray(20), 1, 55 to 4, ByteArray(4)) // onLoad(7, "x"), varp trigger 55
        // The oldest format (255): a container whose click-through flag follows its scroll size.
        val old = bytes(255, 0, 0 to 2, 0 to 2, 0 to 2, 8 to 2, 8 to 2, 0, 0, 0, 0, 0 to 2, 0, 0 to 2, 0 to 2, 1,
            0 to 3, 0, "", 0, "", 0, 0, 0, "", ByteArray(25))
        val empty = memoryArchive(mapOf(0 to mapOf(0 to bytes(0))))
        // Group 0 is only a placeholder, and interface 7 holds both components.
        Interface.initialize(memoryArchive(mapOf(0 to mapOf(0 to bytes(0)), 7 to mapOf(0 to text, 1 to old))), empty, empty)

        // Component ids are interface shl 16 plus the file index.
        val c = Interface.getComponent(7 shl 16)!!
        assertEquals(listOf<Any?>("label", "txt", 1, true), listOf(c.name, c.text, c.maxTextLines, c.preventClickThrough))
        assertEquals(0xA23, c.cycleSteps!![0])
        assertContentEquals(byteArrayOf(5), c.keyTriggeringAction!![0])
        assertEquals(listOf("Take", "Drop"), c.options!!.toList())
        // The cursor array is indexed by op.
        assertContentEquals(intArrayOf(88, 77), c.opCursors)
        // targetOverCursor was written as 65535, which reads back as -1.
        assertEquals(listOf<Any?>("on", 9, -1, 12, 13), listOf(c.targetVerb, c.targetParams!!.interfaceId, c.targetOverCursor, c.targetLeaveCursor, c.moveOverCursor))
        // The -1 default is not used, because param 100 is present.
        assertEquals(5, c.getIntParam(-1, 100))
        assertEquals("hi", c.getStringParam(101, null))
        assertEquals(listOf<Any?>(7, "x"), c.onLoadScript!!.toList())
        assertContentEquals(intArrayOf(55), c.varps)

        val o = Interface.getComponent((7 shl 16) + 1)!!
        // The written parent 0 resolves to component 0 of the same interface, 7 shl 16.
        assertEquals(listOf<Any?>(ComponentType.CONTAINER, 7 shl 16, true), listOf(o.type, o.parentId, o.preventClickThrough))
    }
}
