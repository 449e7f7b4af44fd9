package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.tools.Isaac
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** MotionTest's unequip step, which clicks "Remove" on the worn tab (interface 387). */
class UnequipStepTest {
    @Test
    fun `an item worn on the head is removed through the worn tab's component that shows it`() {
        // The encoder echoes each interface op to the console, which measures its lines.
        FontMetrics.defaultFontMetrics = FontMetrics(ByteArray(261))
        FontManager.messageboxFont = FontMetrics(ByteArray(261))
        Client.GAME_CONNECTION_CONTEXT.isaac = Isaac(IntArray(4))
        ItemContainer.setItemInContainer(94, 8, 1163, 1, false) // worn slot 8, "head"
        Interface.INTERFACES = arrayOfNulls(388)
        Interface.INTERFACES!![387] = Interface(false, Array(40) { c ->
            Component().apply { idHash = 387 shl 16 or c; if (c == 30) containerItemId = 1163 }
        })
        assertEquals("removing 1163 (slot 8)", MotionTest.unequip(MotionTest.Step.Unequip("t", 1.0, "head")))
        assertTrue("componentId: 30 slotId: 8 itemId: 1163" in Console.displayedOutput!![0]!!, Console.displayedOutput!![0])
        // An item id as the target finds the slot it is worn in.
        assertEquals(listOf(8), MotionTest.unequipSlots("1163"))
    }
}
