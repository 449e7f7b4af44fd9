package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.bytes
import com.allabex.game.runetek5.config.componentBytes
import com.allabex.game.runetek5.config.memoryArchive
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import java.awt.Canvas
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** A top-level interface opens a sub-interface into its container, draws it with the software toolkit and closes it. */
class InterfaceTest {
    private val empty = memoryArchive(mapOf(0 to mapOf(0 to bytes(0))))

    @Test
    fun `a sub-interface opened into a container is laid out, drawn and closed`() {
        Interface.initialize(memoryArchive(mapOf(
            0 to mapOf(0 to bytes(0)),
            // interface 5: a 32 by 32 container at (2, 2)
            5 to mapOf(0 to componentBytes(0, 2, 2, 32, 32, 65535, bytes(0 to 2, 0 to 2))),
            // interface 6: a filled green 8 by 8 rectangle at (4, 4)
            6 to mapOf(0 to componentBytes(3, 4, 4, 8, 8, 65535, bytes(0x00ff00 to 4, 1, 0))),
        )), empty, empty)
        GameShell.screenCanvasWidth = 64
        GameShell.screenCanvasHeight = 64
        val toolkit = SafeModeToolkit(Canvas(), null, 64, 64)
        Renderers.activeToolkit = toolkit
        val pixels = toolkit.colourBuffer!!

        // As after IF_OPENTOP and IF_OPENSUB: the base window is laid out, the sub opened into component 0.
        Client.BASE_WINDOW_ID = 5
        WindowMode.interfaceResize(false)
        val sub = Interface.openSub(5 shl 16, SubInterface(6, 0), null, false)
        val rect = Interface.getComponent(6 shl 16)!!
        assertEquals(listOf(4, 4, 8, 8), listOf(rect.x, rect.y, rect.width, rect.height))

        fun draw() {
            pixels.fill(0)
            InterfaceRectangles.PREV_COMPONENT_ON_TOP.fill(true) // every slot redrawn, as after IF_OPENTOP
            Client.componentBackgroundCount = 0
            StaticMethods.drawInterfaces()
        }
        draw()
        assertEquals(0x00ff00, pixels[7 * 64 + 7] and 0xffffff)
        assertEquals(0x00ff00, pixels[13 * 64 + 13] and 0xffffff)
        assertEquals(0, pixels[5 * 64 + 5])
        assertEquals(0, pixels[14 * 64 + 14])

        Interface.closeChildInterface(sub, true, false)
        assertNull(Client.OPEN_INTERFACES!![(5 shl 16).toLong()])
        draw()
        assertEquals(0, pixels[7 * 64 + 7])
    }
}
