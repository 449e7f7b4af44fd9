/*
 * Drives the BankOrganizer feature through FeatureHarness with fake widgets, a fake item container
 * and fake graphics. Posting ITEM_CONTAINER_CHANGED for container 95 makes it read every bank item
 * and look up its name. It then fills BankOrganizer.marks with colours per item id, following the
 * enabled categories, a user exclusion and quest states. A FRAME_DRAW post then walks the open
 * interface's grid widget and fills one box per marked slot. The marks must exist before the draw,
 * so the container event is posted first.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.InterfaceVisitor
import com.allabex.game.runetek5.plugin.api.ItemContainer
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.ItemContainerChanged
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BankOrganizerTest {
    /**
     * The keys of names also serve as the bank contents: in insertion order, they are the item ids
     * in slots 0 to 6.
     */
    private val names = mapOf(1127 to "Rune platebody", 1201 to "Rune kiteshield", 385 to "Shark", 1931 to "Empty pot",
        1942 to "Teapot", 28 to "Insect repellent", 32 to "Lit candle")
    private val bank = names.keys.toList()

    @Test
    fun `the bank is coloured by category, exclusions and the quest cleanup, and its slots get boxes`() {
        val fills = ArrayList<Int>()
        // Each slot widget reports its item, sits 40 pixels right of the slot before it and is 36
        // by 32. fake answers each named method with the given lambda, applied to the call's
        // arguments.
        val slots = bank.mapIndexed { i, id -> fake(Widget::class.java, mapOf("itemId" to { _ -> id }, "screenX" to { _ -> i * 40 }, "width" to { _ -> 36 }, "height" to { _ -> 32 })) }
        val grid = fake(Widget::class.java, mapOf("childCount" to { _ -> slots.size }, "child" to { a -> slots[a[0] as Int] }))
        // Only container 95 and widget 93 of interface 762 exist. Every quest other than 108 reads
        // state 1, which the asserts below treat as not done.
        val h = FeatureHarness("bankorganizer", mapOf(
            "itemContainer" to { a -> if (a[0] == 95) fake(ItemContainer::class.java, mapOf("size" to { _ -> bank.size }, "itemId" to { s -> bank[s[0] as Int] })) else null },
            "itemName" to { a -> names[a[0]] },
            "questState" to { a -> if (a[0] == 108) 2 else 1 },
            "openInterfaces" to { a -> (a[0] as InterfaceVisitor).visit(762, 0, 0) },
            "widget" to { a -> if (a[0] == 762 && a[1] == 93) grid else null }))
        h.config.setBoolean("enabled", true)
        h.config.setBoolean("cat7Active", true)
        h.config.setBoolean("cat8Active", true)
        h.config.set("excludeCat1", "kiteshield")
        h.config.setBoolean("specialItemsActive", true)
        h.start(BankOrganizer)
        h.post(Events.ITEM_CONTAINER_CHANGED, ItemContainerChanged(95))

        val melee = BankCategories.DEFAULT_COLOURS[1]
        assertContentEquals(intArrayOf(melee), BankOrganizer.marks[1127])
        assertNull(BankOrganizer.marks[1201], "excluded by the user")
        assertContentEquals(intArrayOf(BankCategories.DEFAULT_COLOURS[8]), BankOrganizer.marks[385])
        assertContentEquals(intArrayOf(BankCategories.DEFAULT_COLOURS[7]), BankOrganizer.marks[1931], "'pot' as a word")
        assertNull(BankOrganizer.marks[1942], "'pot' inside 'teapot' is no tool")
        assertContentEquals(intArrayOf(BankOrganizer.KEEP), BankOrganizer.marks[28], "quest 90 is not done yet")
        assertContentEquals(intArrayOf(BankCategories.DEFAULT_COLOURS[7], BankOrganizer.DISCARD), BankOrganizer.marks[32], "a tool whose only quest, 108, is done")

        val g = fake(Graphics::class.java, mapOf("fillRect" to { a -> fills.add(a[2] as Int); null }))
        h.post(Events.FRAME_DRAW, FrameDraw(g))
        assertEquals(5, BankOrganizer.drawnBoxes)
        // Five of the seven items are marked, so five boxes are drawn. fillRect's third argument
        // is recorded for each fill: 34 for each of the four single-colour boxes, and 17 twice for
        // the candle's two-colour box, which is 34 split in two.
        assertEquals(listOf(34, 34, 34, 34, 17, 17), fills)
        // a box of several colours is cut into segments that tile it exactly
        assertEquals(listOf(0 to 11, 11 to 11, 22 to 12), (0..2).map { BankOrganizer.segmentStart(34, 3, it) to BankOrganizer.segmentWidth(34, 3, it) })
    }
}
