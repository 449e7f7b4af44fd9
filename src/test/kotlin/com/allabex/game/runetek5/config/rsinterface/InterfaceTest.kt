package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.periodic.PulseEventHandler
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.bytes
import com.allabex.game.runetek5.config.componentBytes
import com.allabex.game.runetek5.config.memoryArchive
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode.*
import com.allabex.game.runetek5.config.script
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.network.packet.ServerProt
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import java.awt.Canvas
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import unnamed.ComponentDragTick
import unnamed.InterfaceInputTick

/** Interfaces open (the top-level one by the server's IF_OPENTOP, with its onLoad scripts), lay out, draw through the software toolkit and close. */
class InterfaceTest {
    /**
     * An archive holding only group 0, file 0 as one zero byte, for any resource a test leaves
     * empty.
     */
    private val empty = memoryArchive(mapOf(0 to mapOf(0 to bytes(0))))

    /**
     * Each pair is an interface id and its component files, list position being the component
     * index. Returns the 64 by 64 colour buffer the toolkit draws into, so a pixel sits at y * 64
     * + x.
     */
    private fun setUp(vararg interfaces: Pair<Int, List<ByteArray>>, sprites: Js5ResourceProvider = empty): IntArray {
        val groups = interfaces.associate { (id, files) -> id to files.withIndex().associate { it.index to it.value } }
        Interface.initialize(memoryArchive(mapOf(0 to mapOf(0 to bytes(0))) + groups), empty, sprites)
        GameShell.screenCanvasWidth = 64
        GameShell.screenCanvasHeight = 64
        val toolkit = SafeModeToolkit(Canvas(), null, 64, 64)
        Renderers.activeToolkit = toolkit
        return toolkit.colourBuffer!!
    }

    private fun draw(pixels: IntArray) {
        // Cleared first so any nonzero pixel was drawn by this pass; every check for exactly 0
        // relies on it.
        pixels.fill(0)
        InterfaceRectangles.PREV_COMPONENT_ON_TOP.fill(true) // every slot redrawn, as after IF_OPENTOP
        Client.componentBackgroundCount = 0
        StaticMethods.drawInterfaces()
    }

    @Test
    fun `a sub-interface opened into a container is laid out, drawn and closed`() {
        // Sprite 3: one 2 by 2 image, every pixel palette entry 1 (blue).
        val sprite = bytes(0, 1, 1, 1, 1, 0, 0, 0xff, 2 to 2, 2 to 2, 1, 0 to 2, 0 to 2, 2 to 2, 2 to 2, 1 to 2)
        val pixels = setUp(
            5 to listOf(componentBytes(0, 2, 2, 32, 32, 65535, bytes(0 to 2, 0 to 2))), // a 32 by 32 container at (2, 2)
            6 to listOf(componentBytes(3, 4, 4, 8, 8, 65535, bytes(0x00ff00 to 4, 1, 0)), // a filled green 8 by 8 rectangle at (4, 4)
                componentBytes(5, 20, 20, 2, 2, 65535, bytes(3 to 4, 0 to 2, 0, 0, 0, 0 to 4, 0, 0, 0 to 4))), // sprite 3 at (20, 20)
            sprites = memoryArchive(mapOf(3 to mapOf(0 to sprite))),
        )

        // As after IF_OPENTOP and IF_OPENSUB: the base window is laid out, the sub opened into component 0.
        Client.BASE_WINDOW_ID = 5
        WindowMode.interfaceResize(false)
        // A component id packs the interface in the high 16 bits and the index in the low 16: 5
        // shl 16 is component 0 of interface 5.
        val sub = Interface.openSub(5 shl 16, SubInterface(6, 0), null, false)
        val rect = Interface.getComponent(6 shl 16)!!
        assertNull(Interface.getComponent((5 shl 16) or 8)) // no such component in the base window
        // The layout keeps the child's position relative to its container.
        assertEquals(listOf(4, 4, 8, 8), listOf(rect.x, rect.y, rect.width, rect.height))

        // Drawn at the container's (2, 2) plus its own (4, 4): green covers 6 to 13 on each axis,
        // so (5, 5) and (14, 14) stay clear. The sprite lands at 22 to 23.
        draw(pixels)
        assertEquals(0x00ff00, pixels[7 * 64 + 7] and 0xffffff)
        assertEquals(0x00ff00, pixels[13 * 64 + 13] and 0xffffff)
        assertEquals(0, pixels[5 * 64 + 5])
        assertEquals(0, pixels[14 * 64 + 14])
        assertEquals(0x0000fe, pixels[23 * 64 + 23] and 0xfffffe) // blue (the blit blends at 255/256)

        Interface.closeChildInterface(sub, true, false)
        // Closing drops the sub from the open map under its container's key.
        assertNull(Client.OPEN_INTERFACES!![(5 shl 16).toLong()])
        draw(pixels)
        assertEquals(0, pixels[7 * 64 + 7])
    }

    @Test
    fun `IF_OPENTOP opens a window whose onLoad script places its container and creates a filled child in it`() {
        // The base window's 16 by 16 container runs script 1 when the server opens it.
        val pixels = setUp(5 to listOf(componentBytes(0, 0, 0, 16, 16, 65535, bytes(0 to 2, 0 to 2), onLoad = bytes(1, 0, 1 to 4))))
        Resource.CS2 = memoryArchive(mapOf(1 to mapOf(0 to script(0, 0, 0, 0,
            // 2 from the right, 3 from the bottom of the canvas
            PUSH_CONSTANT_INT to 2, PUSH_CONSTANT_INT to 3, PUSH_CONSTANT_INT to 2, PUSH_CONSTANT_INT to 2, CC_SETPOSITION to 0,
            // slot 0: a figure (type 3), held in the second hook; 4 by 4 at (1, 1), filled red
            PUSH_CONSTANT_INT to (5 shl 16), PUSH_CONSTANT_INT to 3, PUSH_CONSTANT_INT to 0, CC_CREATE to 1,
            PUSH_CONSTANT_INT to 4, PUSH_CONSTANT_INT to 4, PUSH_CONSTANT_INT to 0, PUSH_CONSTANT_INT to 0, CC_SETSIZE to 1,
            PUSH_CONSTANT_INT to 1, PUSH_CONSTANT_INT to 1, PUSH_CONSTANT_INT to 0, PUSH_CONSTANT_INT to 0, CC_SETPOSITION to 1,
            PUSH_CONSTANT_INT to 0xff0000, CC_SETCOLOUR to 1, PUSH_CONSTANT_INT to 1, CC_SETFILL to 1, RETURN to 0))))
        // Drops scripts cached by earlier tests, so script 1 is read from the archive just set.
        CS2Executor.resetCs2Cache()
        CS2Executor.ERRORS.clear()
        // IF_OPENTOP: two key words, the interface id (low byte plus 128), the type (128 less it), two key words.
        val context = Client.GAME_CONNECTION_CONTEXT
        val payload = bytes(0 to 4, 0 to 4, 0, 5 + 128, 128, 0 to 4, 0 to 4)
        payload.copyInto(context.receivedBuffer.buffer)
        context.receivedBuffer.currentPosition = 0
        context.currentPacketSize = payload.size
        context.currentPacket = ServerProt.IF_OPENTOP
        // dispatch is reached by reflection with access forced open; it handles currentPacket over
        // the bytes placed above.
        PacketDecoder::class.java.getDeclaredMethod("dispatch", BufferedConnectionContext::class.java)
            .apply { isAccessible = true }.invoke(PacketDecoder, context)
        assertEquals(5, Client.BASE_WINDOW_ID)
        assertEquals(listOf(), CS2Executor.ERRORS.toList())
        val box = Interface.getComponent(5 shl 16)!!
        // On the 64 by 64 canvas a 16 by 16 box 2 from the right sits at 64 - 16 - 2 = 46, and 3
        // from the bottom at 64 - 16 - 3 = 45.
        assertEquals(listOf(46, 45), listOf(box.x, box.y))

        draw(pixels)
        // The child at (1, 1) in the box covers x 47 to 50 and y 46 to 49, so (51, 50) lies just
        // outside.
        assertEquals(0xff0000, pixels[46 * 64 + 47] and 0xffffff)
        assertEquals(0xff0000, pixels[49 * 64 + 50] and 0xffffff)
        assertEquals(0, pixels[50 * 64 + 51])
    }

    @Test
    fun `a dragged component follows the mouse, held inside its drag parent`() {
        // A 16 by 16 container at (2, 2) holding a green 4 by 4 rectangle at (4, 4), dragged within its parent.
        val pixels = setUp(5 to listOf(componentBytes(0, 2, 2, 16, 16, 65535, bytes(0 to 2, 0 to 2)),
            componentBytes(3, 4, 4, 4, 4, 0, bytes(0x00ff00 to 4, 1, 0))))
        Client.BASE_WINDOW_ID = 5
        WindowMode.interfaceResize(false)
        val box = Interface.getComponent((5 shl 16) or 1)!!
        box.targetParams = IFEvents(1 shl 18, -1) // drag depth 1
        box.dragDeadzone = 5
        val mouse = MouseManager(Canvas()).also { MouseRecord.recorder = it }
        fun dragTo(x: Int, y: Int) {
            mouse.changePosition(x, y)
            // Button 1 stays held through every step, so the drag is never released.
            mouse.clickMask = 1
            mouse.syncMouseState()
            InterfaceInputTick.processRootInterfaceInput() // notes where the box and its parent are
            ComponentDragTick.processDrag()
            draw(pixels)
        }
        InterfaceRenderer.startDragging(box, 1, 1) // grabbed at (7, 7) of the box at (6, 6)
        dragTo(0, 0) // the parent holds the box at (2, 2): 4 from where it was, inside the dead zone
        assertFalse(InterfaceDrag.isDragging)
        dragTo(60, 60) // held at the parent's far corner, (14, 14)
        assertTrue(InterfaceDrag.isDragging)
        // A held component of drag type 0 is drawn half transparent.
        assertEquals(listOf(0x007f00, 0, 0), listOf(pixels[15 * 64 + 15] and 0xffffff, pixels[19 * 64 + 19], pixels[7 * 64 + 7]))
        dragTo(10, 11) // within the parent the box follows the mouse less the grab offset
        // Mouse (10, 11) less the grab offset (1, 1) puts the box at (9, 10), so (8, 9) is outside
        // it.
        assertEquals(listOf(0x007f00, 0), listOf(pixels[10 * 64 + 9] and 0xffffff, pixels[9 * 64 + 8]))
    }

    @Test
    fun `IF_SETHIDE and IF_SETTEXT take effect at the pulse after they are read`() {
        setUp(5 to listOf(componentBytes(3, 4, 4, 8, 8, 65535, bytes(0x00ff00 to 4, 1, 0)), // a filled green 8 by 8 rectangle at (4, 4)
            componentBytes(4, 0, 0, 8, 8, 65535, bytes(0 to 2, 0, 0, 0, 0, 0, 0xffffff to 4, 0, 0)))) // an empty text component
        Client.BASE_WINDOW_ID = 5
        WindowMode.interfaceResize(false)
        val context = Client.GAME_CONNECTION_CONTEXT
        // The same reflective dispatch as above, each int written as one byte.
        fun decode(prot: ServerProt, vararg payload: Int) {
            payload.forEachIndexed { i, b -> context.receivedBuffer.buffer[i] = b.toByte() }
            context.receivedBuffer.currentPosition = 0
            context.currentPacketSize = payload.size
            context.currentPacket = prot
            PacketDecoder::class.java.getDeclaredMethod("dispatch", BufferedConnectionContext::class.java)
                .apply { isAccessible = true }.invoke(PacketDecoder, context)
        }
        decode(ServerProt.IF_SETHIDE, 1 + 128, 0, 5, 0, 0) // hide 1 (plus 128), then component 5:0
        decode(ServerProt.IF_SETTEXT, 'h'.code, 'i'.code, 0, 0, 1, 0, 5) // "hi", then component 5:1 (middle-endian)
        val rect = Interface.getComponent(5 shl 16)!!
        assertEquals(false, rect.hidden) // queued, not yet applied

        // Both queued packets take effect here, not when decoded.
        PulseEventHandler.applyDueEvents()
        assertEquals(listOf(true, "hi"), listOf(rect.hidden, Interface.getComponent((5 shl 16) or 1)!!.text))
    }
}
