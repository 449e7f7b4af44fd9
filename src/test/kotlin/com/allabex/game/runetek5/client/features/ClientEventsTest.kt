/*
 * Feeds client code paths — packet dispatch, npc and player update decoding, queued loc changes,
 * hook and console handling — and records the plugin events they post as text lines in seen. start
 * subscribes one recorder per event type, and stop removes them and restores the runtime's started
 * flag, so the listeners do not outlive the class. put stages packets in the game connection's
 * shared buffer, and receive hands them to the decoder's private dispatch by reflection. Every
 * test that checks seen clears it first, since all tests share one instance.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.npc.NpcTypeList
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.npc.NPCUpdate
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.network.packet.ServerProt
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.EventType
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.tools.Language
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.server.BitOut

// The game events the client's own code posts, seen by a listener on the plugin runtime's bus. The
// runtime starts once per run (stop leaves it started), so it is switched on here only for this class
// and the plugins of other tests' runs are left alone.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientEventsTest {
    private val seen = ArrayList<String>()
    /**
     * Listeners are kept with erased types so that stop can unsubscribe every pair, whatever its
     * event type.
     */
    private val listeners = ArrayList<Pair<EventType<Any?>, EventListener<Any?>>>()
    private var wasStarted = false

    @Suppress("UNCHECKED_CAST")
    private fun <E> record(type: EventType<E>, text: (E) -> String) {
        val listener = EventListener<E> { seen.add(text(it)) }
        PluginRuntime.bus.subscribe(type, listener)
        listeners.add(type as EventType<Any?> to listener as EventListener<Any?>)
    }

    @BeforeAll
    fun start() {
        // The previous flag is kept so that stop can put it back.
        wasStarted = PluginRuntime.started
        PluginRuntime.started = true
        // The stored xp is read inside the listener, so the line shows whether Client.SKILL_XP had
        // already been updated when the event was posted.
        record(Events.STAT_CHANGED) { "stat ${it.skill} ${it.oldXp}->${it.newXp} level ${it.level} stored ${Client.SKILL_XP[it.skill]}" }
        record(Events.ITEM_CONTAINER_CHANGED) { "inv ${it.containerId}" }
        record(Events.NPC_SPAWNED) { "npc ${it.index()} in" }
        record(Events.NPC_DESPAWNED) { "npc ${it.index()} out" }
        record(Events.OVERHEAD_TEXT_CHANGED) { "says ${it.text}" }
        record(Events.ANIMATION_CHANGED) { "animation ${it.animationId}" }
        record(Events.LOC_CHANGED) { "loc ${it.sceneX},${it.sceneY} layer ${it.layer} ${it.oldId}->${it.newId} shape ${it.shape}" }
    }

    @AfterAll
    fun stop() {
        for ((type, listener) in listeners) PluginRuntime.bus.unsubscribe(type, listener)
        PluginRuntime.started = wasStarted
    }

    /** Puts a packet's payload in the game connection's buffer, as the packet reader leaves it. */
    private fun put(bytes: ByteArray) {
        val context = Client.GAME_CONNECTION_CONTEXT
        // The payload goes to the start of the buffer, and the read position and packet size are
        // set to match it.
        bytes.copyInto(context.receivedBuffer.buffer)
        context.receivedBuffer.currentPosition = 0
        context.currentPacketSize = bytes.size
    }

    /** Runs [packet] with [payload] through the decoder's dispatch. */
    private fun receive(packet: ServerProt, payload: Packet.() -> Unit) {
        val data = Packet(64).apply(payload)
        // Only the bytes written, up to currentPosition, are passed on.
        put(data.buffer.copyOf(data.currentPosition))
        Client.GAME_CONNECTION_CONTEXT.currentPacket = packet
        // dispatch is private, so it is looked up and opened by reflection. PacketDecoder is an
        // object and serves as its own receiver.
        PacketDecoder::class.java.getDeclaredMethod("dispatch", BufferedConnectionContext::class.java)
            .apply { isAccessible = true }.invoke(PacketDecoder, Client.GAME_CONNECTION_CONTEXT)
    }

    @Test
    fun `stat, inventory and run energy packets reach the plugins`() {
        seen.clear()
        // The old xp is 1000, so the event reports 1000->1500.
        Client.SKILL_XP[3] = 1000
        // The payload is the xp as an int, then the skill, then the level. The level sent is 12,
        // but skillBaseLevel works out 11 from the xp.
        receive(ServerProt.UPDATE_STAT) { writeInt(1500); writeByte(3); writeByte(12) }
        receive(ServerProt.UPDATE_INV_FULL) { writeShort(93); writeByte(0); writeShort(0) }
        receive(ServerProt.CAM_SETFOVSPEED) { writeByte(0); writeShortLittle(93) } // the split path's inventory stop
        assertEquals(listOf("stat 3 1000->1500 level 12 stored 1500", "inv 93", "inv 93"), seen)
        assertEquals(11, ClientApiImpl.skillBaseLevel(3), "the base level, from the xp")
        receive(ServerProt.UPDATE_RUNENERGY) { writeByte(57) }
        assertEquals(57, ClientApiImpl.runEnergy())
    }

    @Test
    fun `npcs coming and going and a player's chat and animation from the update packets reach the plugins`() {
        seen.clear()
        ServedArchive.loadDefaults()
        Resource.mapRegion = MapRegion(false)
        PlayerUpdate.MY_PLAYER = PlayerEntity(null)
        // Npc definitions are loaded from served archive 2 so that the spawned npc has a type.
        val configs = ServedArchive.provider(2)
        TypeLists.NPC = NpcTypeList(Game.RUNESCAPE, Language.ENGLISH, configs, configs)
        // The npc map is emptied and the update index reset, so npc 5 is new to the update.
        Client.NPC_MAP.clear()
        Client.NPC_UPDATE_INDEX = 0
        // Npc 5 appears beside me, then leaves.
        for (bits in listOf(BitOut().bits(15, 5).bits(5, 1).bits(5, 1).bits(2, 0).bits(15, 7).bits(3, 0).bits(1, 0).bits(15, 32767),
                BitOut().bits(1, 1).bits(1, 0).bits(2, 0).bits(15, 32767))) {
            put(bits.toByteArray())
            NPCUpdate.decode(false)
        }
        val masks = Packet.Bit(64)
        masks.writeString("hi")
        // Sequence 808 for standing, none (32767) for the other movement types.
        repeat(MovementType.values().size) { masks.writeShort(if (it == 0) 808 else 32767) }
        masks.writeByte(0)
        // The read position is reset so the decoder starts at the first block. Two mask flags are
        // set, and their blocks are written in the order they are read: the text, one sequence per
        // movement type, then a trailing byte.
        masks.currentPosition = 0
        PlayerUpdate.decodePlayerUpdateMask(masks, 7, PlayerEntity(null), 0x4000 or 0x10)
        assertEquals(listOf("npc 5 in", "npc 5 out", "says hi", "animation 808"), seen)
    }

    @Test
    fun `loc changes are applied in the game loop's pass and each reaches the plugins with the id it replaced`() {
        seen.clear()
        Resource.mapRegion = MapRegion(false)
        // destroyObject queues a change at scene (10, 12), layer 2, to id 1276 with shape 10.
        // Nothing is applied until transformObjects runs.
        LocAction.destroyObject(0, 10, 12, 2, 1276, 10, 1)
        LocAction.transformObjects()
        // The second pass adds nothing to seen, which shows a queued change is applied only once.
        LocAction.transformObjects() // applied once
        // The new id -1 clears the slot.
        LocAction.destroyObject(0, 10, 12, 2, -1, 10, 1)
        LocAction.transformObjects()
        // No scene is built here, so the slot reads empty before each change.
        assertEquals(listOf("loc 10,12 layer 2 -1->1276 shape 10", "loc 10,12 layer 2 -1->-1 shape 10"), seen)
    }

    @Test
    fun `the client's screens take their hooks and console commands, and menu rebuilds free plugin submenus`() {
        // The console output is replaced with a blank buffer so that only this test's lines are
        // counted.
        Console.displayedOutput = Array(500) { "" }
        ClientState.mainLogicStep = MainLogicStep.STEP_STARTUP
        // The hook and the command each add one matching line, so two are expected in total.
        CS2Executor.executeHookInner(HookRequest().apply { params = arrayOf(PluginManagerScreen.SENTINEL, 1, 0) })
        CommandExecutor.executeCommand("pluginmanager", false, false)
        val console = Console.displayedOutput!!.filter { !it.isNullOrEmpty() }
        assertEquals(2, console.count { it!!.endsWith("The plugin manager opens in the game") }, console.toString())

        // After a full reset, the first plugin submenu takes slot 0. resetEntries frees that slot,
        // so the same slot is handed out again.
        MiniMenu.reset()
        assertEquals(0, PluginRuntime.clientSubmenu("Walk", "", 0))
        MiniMenu.resetEntries()
        assertEquals(0, PluginRuntime.clientSubmenu("Walk", "", 0), "the slot is free again")
    }
}
