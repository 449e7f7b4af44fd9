package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.MapBuildStep
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluTypeList
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.grounditem.GroundItem
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.network.packet.UpdateZonePacket
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.ground.GroundSM
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.utils.ColorUtil
import com.obnoria.bot.Bot
import com.obnoria.bot.utils.Tile
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.server.Js5Archives
import stubs.server.MadeArchives
import stubs.server.Out
import java.awt.Canvas
import java.util.zip.CRC32

class MapRegionTest {
    /**
     * The maps archive (5) as the file server sends it: a reference table of named one-file
     * groups, the groups packed plain, the ones given keys encrypted with them.
     */
    internal class Maps(groups: List<Pair<String, ByteArray>>, keys: Map<String, IntArray>) : Js5Archives() {
        /**
         * Six archives, so that index 5, the maps archive, exists.
         */
        override val archiveCount = 6
        private val containers = groups.map { (name, data) ->
            pack(data).also { c -> keys[name]?.let { Packet(c).encryptXtea(it, 5, c.size - 2) } }
        }
        /**
         * Group ids are stored as deltas: 0 first, then 1 for each group. Group i is therefore the
         * i-th pair, and container() serves it by that index.
         */
        private val table = pack(Out().p1(6).p4(1).p1(1).p2(groups.size).apply {
            groups.indices.forEach { p2(if (it == 0) 0 else 1) }
            groups.forEach { p4(MadeArchives.nameHash(it.first)) }
            groups.forEach { p4(CRC32().apply { update(pack(it.second)) }.value.toInt()) }
            groups.forEach { p4(1) }
            groups.forEach { p2(1) }
            groups.forEach { p2(0) }
            groups.forEach { p4(0) }
        }.toByteArray())

        override fun container(index: Int, group: Int): ByteArray? =
            if (index == 255 && group == 5) table else if (index == 5) containers.getOrNull(group) else null
    }

    @Test
    fun `the region is built from the rebuild packet and the map squares`() {
        Renderers.activeToolkit = SafeModeToolkit(Canvas(), null, 64, 64)
        PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)
        val configs = ServedArchive.provider(2)
        TypeLists.FLO = FloTypeList(configs)
        TypeLists.FLU = FluTypeList(configs)
        // Square 50_50: terrain with one plane-0 tile (10, 10) raised to -100, blocked (settings 1)
        // and floored with underlay 1 (the made configs' one FLU type), and one plane-1 tile
        // (12, 12) blocked on a bridge (settings 1 or 2); loc 0 (a default 1 by 1 scenery loc,
        // shape 10) at (5, 6). The loc file is encrypted with the square's keys (13..16) and padded
        // past one block.
        val terrain = Out()
        // Each of the 4 * 64 * 64 tiles ends in a 0 byte. The two special tiles write their fields
        // before it.
        for (plane in 0 until 4) for (x in 0 until 64) for (y in 0 until 64) {
            if (plane == 0 && x == 10 && y == 10) terrain.p1(1).p2(-100).p1(3).p1(1).p1(4).p1(1)
            if (plane == 1 && x == 12 && y == 12) terrain.p1(3).p1(3)
            terrain.p1(0)
        }
        val locs = byteArrayOf(1, 0x81.toByte(), 0x47, (10 shl 2).toByte(), 0, 0) + ByteArray(8)
        val maps = Maps(listOf("m50_50" to terrain.toByteArray(), "l50_50" to locs), mapOf("l50_50" to intArrayOf(13, 14, 15, 16)))
        Resource.MAPS = ServedArchive.provider(5, maps)

        val region = MapRegion(false)
        region.loctypeList = ObjectTypeList(Game.RUNESCAPE, Language.ENGLISH, configs, configs)
        // The world login enters the game's map build step before the rebuild packet arrives: its
        // tick waits instead of building a region without squares.
        Resource.mapRegion = region
        Resource.mapRegionLoaderTask = AsyncMapLoader()
        MapBuildStep.tick(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
        // The scene stays null because no rebuild has arrived yet.
        assertNull(region.scene)
        // Size 104 around chunk (400, 400): squares 49..50 by 49..50, four keys each.
        val rebuild = Out().p1(0).p2(400).p2(400).p1(0)
        // Keys 1..16 in square order, four per square. The fourth square, 50_50, gets 13..16.
        repeat(16) { rebuild.p4(it + 1) }
        val bytes = rebuild.toByteArray()
        Resource.mapRegionLoaderTask!!.load(RegionLoadRequest(RegionLoadingType.STANDARD, Packet.Bit(bytes.size).also { bytes.copyInto(it.buffer) }))
        // (400 - 6) * 8 = 3152, which places square 50 (3200) at scene tile 48.
        assertEquals(3152, region.baseCoordinates.x)
        assertEquals(3152, region.baseCoordinates.y)
        // Each id is x shl 8 or y, listed x first.
        assertArrayEquals(intArrayOf(49 shl 8 or 49, 49 shl 8 or 50, 50 shl 8 or 49, 50 shl 8 or 50), region.regionIds)
        assertArrayEquals(intArrayOf(13, 14, 15, 16), region.xteas[3])

        assertTrue(region.loadRegion())
        assertNotNull(region.scene)
        // The loc stands at scene tile (48 + 5, 48 + 6) and blocks it; its neighbours stay open.
        val map = region.getCollisionMap(0)
        assertTrue(map.flagsAt(53, 54) and CollisionFlag.OBJ.flag != 0)
        assertEquals(0, map.flagsAt(52, 54))
        // The bot's click on it carries the id that the client's menu gives it (the shape, 10, and
        // the tile below the loc's id); a loc that is not on the tile is not clicked.
        val clicked = ArrayList<Long>()
        // Set by hand, since this test never calls PluginRuntime.start().
        PluginRuntime.started = true
        PluginRuntime.bus.subscribe(Events.MENU_OPTION_CLICKED, EventListener { clicked.add(it.entityUid); it.consume() })
        Bot.clickObject(0, Tile(3152 + 53, 3152 + 54, 0), 1)
        Bot.clickObject(7, Tile(3152 + 53, 3152 + 54, 0), 1)
        // The id is (10 shl 16) or (54 shl 7) or 53 = 662325. The second click, on loc 7, matched
        // nothing.
        assertEquals(listOf((10L shl 16) or (54L shl 7) or 53L), clicked)
        // Terrain (square 50_50 from scene tile 48): heights (a tile without one stands 240 above
        // the plane below), settings, the blocked tiles in the collision maps (the bridged plane-1
        // tile in plane 0's), and the underlay's colour on the ground.
        val heights = region.sceneGraph!!.tileHeights
        // Tile (10, 10) of square 50 is scene tile (48 + 10, 48 + 10).
        assertEquals(-100, heights[0][58][58])
        // Plane 1 has no height of its own here, so it stands 240 above plane 0: -100 - 240 =
        // -340.
        assertEquals(-340, heights[1][58][58])
        assertEquals(0, heights[0][57][58])
        assertEquals(1, region.settingsBits.tileFunctionMasks[0][58][58].toInt())
        assertTrue(map.flagsAt(58, 58) and CollisionFlag.BLOCKED.flag != 0)
        // The bridged plane-1 tile (12, 12) lands at scene (60, 60) in plane 0's map. Plane 1's
        // map stays clear at that tile.
        assertTrue(map.flagsAt(60, 60) and CollisionFlag.BLOCKED.flag != 0)
        assertEquals(0, region.getCollisionMap(1).flagsAt(60, 60))
        val ground = region.scene!!.localHeightmap[0] as GroundSM
        val tile = ground.scenePlainTiles!![58][58]!!
        assertEquals(ColorUtil.adjustHsv(ColorUtil.rgbToHsl24(0x4a7a2e)) and 0xff80, tile.colorSouthWest.toInt() and 0xff80)
        // (57, 58) has no underlay, so no plain tile is made for it.
        assertNull(ground.scenePlainTiles!![57][58])
        assertNotNull(region.scene!!.getTile(0, 58, 58))

        // A toolkit change resets the atmosphere (Renderers.prepareForRendering); the next frame
        // still finds the player's chunk environment.
        region.resetAtmosphere()
        region.environmentManager.chunkEnvironmentUpdate(0, 6, 6)
        assertNotNull(region.environmentManager.chunkEnvironments!![6]!![6])
    }

    @Test
    fun `a shadow cast on the scene's last row and column stays inside the scene`() {
        PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)
        val scene = Scene(SafeModeToolkit(Canvas(), null, 64, 64), 8, 8, 4, false, false)
        val caster = GroundItem(scene, 0, 0, 0, 0, 0)
        // In an 8 by 8 scene, 7 is the last row and column.
        scene.castShadow(caster, 0, 7, 7)
        scene.castShadow(caster, 0, 0, 7)
    }

    @Test
    fun `wall occluders on the scene's edge tiles are merged without reading past the scene`() {
        val toolkit = SafeModeToolkit(Canvas(), null, 64, 64)
        val scene = Scene(toolkit, 8, 8, 4, false, false)
        val heights = Array(9) { IntArray(9) }
        // 9 by 9 heights: one vertex more than the 8 tiles on each side.
        scene.surfaceHeightmap[0] = toolkit.createGround(8, 8, heights, heights, 9, 0, 0)
        // Occluders along y (type 1) on the first and last row, along x (type 2) on the first and
        // last column.
        for ((type, x, y) in listOf(Triple(1, 3, 0), Triple(1, 3, 7), Triple(2, 0, 3), Triple(2, 7, 3))) {
            scene.culling.addWallCulling(type, 0, x, y, 240, 0)
        }
        scene.culling.clear()
        assertEquals(4, scene.culling.interactiveCullingCursorPos)
    }

    @Test
    fun `a render distance of 2 builds a larger scene around the server's, and zone updates land on it`() {
        // A global setting, set back to 1.0 at the end of the test.
        ClientFeatures.RENDER_DISTANCE = 2.0
        GameShell.maxMemory = 1024
        val region = MapRegion(false)
        Resource.mapRegion = region
        // The server's size 104 around chunk (400, 400): squares 49..50 by 49..50, keys 1..4.
        val rebuild = Out().p1(0).p2(400).p2(400).p1(0).apply { for (k in 1..4) repeat(4) { p4(k) } }.toByteArray()
        region.initialize(RegionLoadRequest(RegionLoadingType.STANDARD, Packet.Bit(rebuild.size).also { rebuild.copyInto(it.buffer) }))
        // Size 168: squares 48..51 by 48..51, base 3120; the server's squares keep their keys.
        assertEquals(168, region.sceneSizeX)
        assertEquals(3120, region.baseCoordinates.x)
        assertEquals(16, region.regionIds.size)
        assertArrayEquals(intArrayOf(4, 4, 4, 4), region.xteas[region.regionIds.indexOf(50 shl 8 or 50)])
        // Slot 0 is square 48_48, which the server did not send, so its keys are all zero.
        assertArrayEquals(IntArray(4), region.xteas[0])
        // The server's zone (1, 2) of its base 3152 is the larger scene's (5, 6).
        UpdateZonePacket.setZone(8, 16, 0)
        // (3152 - 3120) / 8 = 4 zones are added to each axis: 8 + 32 = 40 and 16 + 32 = 48.
        assertEquals(40 to 48, UpdateZonePacket.UPDATE_ZONE_X to UpdateZonePacket.UPDATE_ZONE_Y)
        ClientFeatures.RENDER_DISTANCE = 1.0
    }
}
