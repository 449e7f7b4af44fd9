package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.AbstractMouseManager
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.features.FeatureHarness
import com.allabex.game.runetek5.client.features.MenuEntrySwapper
import com.allabex.game.runetek5.client.features.fake
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.npc.NPCType
import com.allabex.game.runetek5.entity.grounditem.GroundItemNode
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.entity.grounditem.GroundItemUpdating
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.plugin.HoveredTargets
import com.allabex.game.runetek5.plugin.api.HoveredTarget
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import stubs.server.Js5Archives
import stubs.server.MadeArchives
import stubs.server.Out
import unnamed.MiniMenuInputTick
import java.awt.Canvas
import java.util.zip.CRC32
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MiniMenuPickingTest {
    /**
     * The stand-in's cache, with item 0 ("Coins", model 0), model 0 a flat 2 by 2 tile square and
     * location 0 a door of model 0 with "Open" as its op 4 (also the crate that the map square
     * places).
     */
    private class Archives : Js5Archives() {
        private val made = MadeArchives(3200, 3200)
        override val archiveCount = 37
        /**
         * The four vertices run from −512 to 512 in x and z. That is 1 024 units, or 2 tiles of
         * 512.
         */
        private val mesh = Out().p1(0).p2(4).p2(4).p1(0).apply {
            intArrayOf(-512, 512, 512, -512).forEach { p2(it) } // x
            repeat(4) { p2(-20) } // y (up is negative)
            intArrayOf(-512, -512, 512, 512).forEach { p2(it) } // z
            repeat(4) { p2(0) } // vertex groups
            // Two triangles, each in both windings.
            repeat(4) { p2(0) }; intArrayOf(1, 2, 2, 3).forEach { p2(it) }; intArrayOf(2, 1, 3, 2).forEach { p2(it) }
            repeat(4 * 3) { p1(0) } // render type, layer, alpha
            repeat(4) { p2(127) } // colour
            repeat(4) { p1(-1) } // texture
            repeat(4) { p2(-1) } // material
        }.toByteArray()
        // Opcode 1: model 0; opcode 2: the name; 0 ends.
        private val item = Out().p1(1).p2(0).p1(2).bytes("Coins".toByteArray()).p1(0).p1(0).toByteArray()
        // Loc 0: shape 10 of model 0, "Door" with the option "Open" (op 4).
        private val loc = Out().p1(1).p1(1).p1(10).p1(1).p2(0).p1(2).bytes("Door".toByteArray()).p1(0).p1(33).bytes("Open".toByteArray()).p1(0).p1(0).toByteArray()
        /**
         * Each of these indexes holds a single group 0.
         */
        private val files = mapOf(7 to mesh, 16 to loc, 19 to item)

        override fun container(index: Int, group: Int): ByteArray? = when {
            index == 255 && group in files -> pack(Out().p1(6).p4(1).p1(0).p2(1).p2(0)
                .p4(CRC32().apply { update(pack(files[group]!!)) }.value.toInt()).p4(1).p2(1).p2(0).toByteArray())
            // Groups other than 0 in these indexes do not exist.
            index in files -> if (group == 0) pack(files[index]!!) else null
            else -> made.container(index, group)
        }
    }

    @Test
    fun `the mouse over a ground item gives the mini menu its entries, with --debug its id on Examine, and the open menu keeps its rows`() {
        System.setProperty("client.debug", "true")
        val archives = Archives()
        ServedArchive.loadTypeLists(archives)
        // The software toolkit as the client's start makes it (INITIALIZE_JS5).
        GameShell.gameCanvas = Canvas().apply { setSize(128, 96) }
        Renderers.prepareForRendering(0, null, true)
        val toolkit = Renderers.activeToolkit!!
        // The region around (3200, 3200): chunk 400, 400, base 3152, no keys.
        val region = Resource.mapRegion!!
        // 6 header bytes, then four zero keys for each of the 4 regions: 16 × 4 = 64 bytes.
        val rebuild = Out().p1(0).p2(400).p2(400).p1(0).apply { repeat(16) { p4(0) } }.toByteArray()
        region.initialize(RegionLoadRequest(RegionLoadingType.STANDARD, Packet.Bit(rebuild.size).also { rebuild.copyInto(it.buffer) }))
        assertTrue(region.loadRegion())

        // The player stands at scene tile (48, 48); one coin lies on the same tile.
        PlayerUpdate.MY_PLAYER = PlayerEntity(null).apply { setBasePosition(48 * 512 + 256f, 0f, 48 * 512 + 256f) }
        GroundItemUpdating.addGroundItem(0, 3200, 3200, GroundItemNode(0, 1))
        GroundItemUpdating.removeGroundItem(0, 48, 48)

        // The camera follows the player (type 1), looking down at it; the frame is drawn as the
        // game window draws it, the coin's model on the software toolkit's pixels.
        Camera.cameraCalculationType = 1
        Camera.camAngleX = 512f
        Camera.cameraBaseX = 48 * 512 + 256; Camera.cameraBaseY = 48 * 512 + 256
        // Picking uses the scene as last drawn, so a frame must be drawn before any hover.
        Client.drawGameArea(0, 0, 128, 96, false)
        // The coin and the map square's crate.
        assertEquals(2, region.scene!!.interactiveEntities.entities.size)

        // The coin fills the lower part of the view: the mouse there gets its ground options.
        fun hover(x: Int, y: Int): List<MiniMenuEntry> {
            MiniMenu.resetEntries()
            tileHovered(toolkit, x, y)
            return generateSequence(MiniMenu.entryList.first as MiniMenuEntry?) { MiniMenu.entryList.next() as MiniMenuEntry? }.toList()
        }
        val coin = hover(64, 85).filter { it.coloredName?.contains("Coins") == true }
        assertEquals(listOf("Examine", "Take"), coin.map { it.action })
        assertEquals(listOf("Coins <col=00ff00>(</col>0<col=00ff00>)</col>", "Coins"), coin.map { it.coloredName!!.substringAfter('>') })
        assertTrue(coin.all { it.param0 == 48 && it.param1 == 48 && it.entityUid == 0L })
        // Further up, left of the crate, only the ground is under the mouse: a walk entry once the
        // server's cursor packet gave its text, and nothing of the coin.
        InterfaceRenderer.translatedUptext = "Walk here"
        val ground = hover(16, 36)
        assertTrue(ground.none { it.coloredName?.contains("Coins") == true })
        assertEquals(listOf(23), ground.map { it.clickType })

        // A door on the coin's tile and a banker (npc 7) hovered too: the plugins class each entry
        // by the click type the builder gave it, and the menu entry swapper finds the saved
        // choices and the walk entry among them.
        // (The map square's crate, loc 0 too, is taken away: only the coin's tile is hovered.)
        LocAction.destroyObject(0, 48, 48, 2, 0, 10, 0)
        LocAction.destroyObject(0, 50, 51, 2, -1, 10, 0)
        LocAction.transformObjects()
        // Redrawn so the hover sees the door and no longer the crate.
        Client.drawGameArea(0, 0, 128, 96, false)
        // The result is not needed, because the entries stay in the menu. The npc's entries at 582
        // are added after them, with no reset.
        hover(64, 85)
        val banker = NPCType().apply { name = "Banker"; actions = arrayOf("Talk-to", null, "Bank", null, null, "Examine") }
        npcHovered(NpcEntity(null).apply { definitions = banker; modifiedName = "Banker"; playerIndex = 7 }, false)
        // entryList starts from the last entry added. Reversed, it runs from the top row down.
        val menu = generateSequence(MiniMenu.entryList.first as MiniMenuEntry?) { MiniMenu.entryList.next() as MiniMenuEntry? }.toList().asReversed()
        val out = HoveredTarget()
        // Walk here decodes to no target, so it gets no suffix.
        assertEquals(listOf("Talk-to npc 7 0,0", "Bank npc 7 0,0", "Open loc 0 48,48", "Examine loc 0 48,48", "Take ground item 0 48,48",
            "Examine ground item 0 48,48", "Walk here"), menu.map { e -> e.action + if (HoveredTargets.decode(e.clickType, e.param0, e.param1, e.entityUid, e.action, out)) " ${out.kind} ${out.id} ${out.sceneX},${out.sceneY}" else "" })
        // The menu input pass puts the examines under the options, each group in its order; run
        // again on the open menu, it keeps the rows (and Talk-to on top, the door's op 4 under Bank).
        MiniMenu.isOpen = true
        MouseRecord.mouseRecorder = AbstractMouseManager.create(Canvas())
        // The second pass runs on the menu it has already sorted and must leave the rows as they
        // are.
        repeat(2) {
            MiniMenuInputTick.processMenuInput()
            assertEquals(listOf("Talk-to", "Bank", "Open", "Take", "Walk here", "Examine", "Examine"),
                generateSequence(MiniMenu.entryList.first as MiniMenuEntry?) { MiniMenu.entryList.next() as MiniMenuEntry? }.map { it.action }.toList().asReversed())
        }
        MiniMenu.isOpen = false
        var shift = false
        val promoted = ArrayList<String>()
        // npcByIndex returns type 494 for any index, so the banker at index 7 matches the
        // "npc_494" choice.
        val h = FeatureHarness("menuswapper", mapOf("isKeyHeld" to { _ -> shift }, "npcByIndex" to { _ -> fake(Npc::class.java, mapOf("typeId" to { _ -> 494 })) },
            "menuEntryCount" to { _ -> menu.size }, "menuEntry" to { a -> menu[a[0] as Int] }, "promoteMenuEntry" to { a -> promoted.add(menu[a[0] as Int].action!!) }))
        h.config.set("npc_494", "Bank"); h.config.set("loc_0", "Open"); h.config.set("ground_0", "Take"); h.config.setBoolean("npcShiftClickWalkHere", true)
        h.start(MenuEntrySwapper)
        for ((target, id) in listOf(MenuTarget.NPC to 7, MenuTarget.LOC to 0, MenuTarget.GROUND_ITEM to 0, MenuTarget.NPC to 7)) {
            // Shift is held only in the fourth round, after three promotions. There,
            // npcShiftClickWalkHere promotes Walk here instead of Bank.
            shift = promoted.size == 3
            h.post(Events.MENU_ENTRY_ADDED, MenuEntryAdded().apply { this.target = target; this.id = id })
            h.post(Events.MENU_BUILT, MenuBuilt())
        }
        assertEquals(listOf("Bank", "Open", "Take", "Walk here"), promoted)
    }

    @Test
    fun `a name's group is sorted again when an added option becomes its first row`() {
        MiniMenu.reset()
        MiniMenu.addEntry("Examine", "Door", 0, 1002, 0, 0L, 0, 0, true, false, 1L, false)
        MiniMenu.addEntry("Use", "Crate", 0, 59, 0, 0L, 0, 0, true, false, 2L, false)
        // Open (3) heads the door's group now; it does not outrank the use-on row (59), so the
        // group goes below the crate's.
        MiniMenu.addEntry("Open", "Door", 0, 3, 0, 0L, 0, 0, true, false, 1L, false)
        // getNext gives the first group and getDirectNext steps through the rest. tagStart holds
        // each group's name.
        val groups = generateSequence(MiniMenu.sortedColoredEntries.getNext() as ColoredMiniMenuEntry?) { MiniMenu.sortedColoredEntries.getDirectNext() as ColoredMiniMenuEntry? }
        assertEquals(listOf("Crate", "Door"), groups.map { it.tagStart }.toList())
        // MiniMenu is global, so it is cleared for the next test.
        MiniMenu.reset()
    }
}
