package com.obnoria.bot

import com.obnoria.bot.scripts.ScriptExecutor
import com.obnoria.bot.scripts.ScriptRepository
import com.obnoria.crash.CrashHandler
import com.obnoria.reshade.ReShade
import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.cache.node.HashTableIterator
import com.allabex.game.runetek5.cache.node.ObjStack
import com.allabex.game.runetek5.cache.node.ObjStackEntry
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.menu.MenuInteraction
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.core.datastruct.key.DequeIterator
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.scene.MapLoader
import com.obnoria.bot.utils.ContainerWrapper
import com.obnoria.bot.utils.Item
import com.obnoria.bot.utils.Tile
import com.obnoria.bot.utils.Utils
import unnamed.ClientCommandProcessor

fun main(args: Array<String>) {
    CrashHandler.install()
    GcSoftMax.apply()
    ReShade.preload()

    // Bot mode is off unless -Dbot.enabled=true is given; any other value reads as false.
    Bot.ENABLED = System.getProperty("bot.enabled")?.toBoolean() ?: false

    if (Bot.ENABLED) {
        if (ScriptRepository.syncOnStartup) {
            // Scripts load only after the sync finishes, so they come from the synced copy; the
            // client starts without waiting.
            ScriptRepository.syncAsync { outcome ->
                println(outcome.message)
                ScriptExecutor.loadScripts()
            }
        } else {
            ScriptExecutor.loadScripts()
        }
    }
    // Setup must run first, since the loader takes over the thread.
    Loader.main(args)
}

/**
 * What bot scripts use to read the game and act in it. Actions go through the client's own menu
 * handling ([MenuInteraction.processMenuclick]) or its packets, as a player's clicks would.
 * Tiles are absolute world tiles.
 */
class Bot private constructor() {
    companion object {
        /** Bot mode; set from `-Dbot.enabled=true` by [main]. */
        @JvmField
        var ENABLED: Boolean = false

        /** The bot account's name and password, from `-Dbot.username` and `-Dbot.password`. */
        @JvmField
        var username: String? = System.getProperty("bot.username")

        @JvmField
        var password: String? = System.getProperty("bot.password")

        /** The backpack's item container and interface. */
        const val INVENTORY_CONTAINER = 93
        const val INVENTORY_INTERFACE = 679

        /** Backpack options: the second wields or wears, the fifth drops. */
        const val EQUIP_OPTION = 2
        const val DROP_OPTION = 5

        /** "Take" is a ground item's third option. */
        private const val TAKE_CLICK_TYPE = 20
        private const val NPC_OP1_CLICK_TYPE = 9
        private const val WALK_CLICK_TYPE = 23

        /** Click types of a loc's options 1 to 5. */
        private val LOC_CLICK_TYPES = intArrayOf(3, 4, 5, 6, 1001)

        private val IF_OPS = arrayOf(
            ClientProt.IF_OP1, ClientProt.IF_OP2, ClientProt.IF_OP3, ClientProt.IF_OP4, ClientProt.IF_OP5,
            ClientProt.IF_OP6, ClientProt.IF_OP7, ClientProt.IF_OP8, ClientProt.IF_OP9, ClientProt.IF_OP10,
        )

        /** The component hashes a chatbox dialogue opens under, and the dialogues that offer options. */
        private val DIALOGUE_PARENTS = intArrayOf(49283084, 49283085)
        private val OPTION_DIALOGUES = intArrayOf(228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 451, 458, 557)

        /** When the local player's animation last changed (milliseconds). */
        @Volatile
        @JvmField
        var lastAnimated: Long = 0L

        /** Called by the player update when the local player's animations change. */
        @JvmStatic
        fun refreshLastAnimated() {
            lastAnimated = System.currentTimeMillis()
        }

        /** The backpack. */
        @JvmStatic
        val inventory: ContainerWrapper
            get() = ContainerWrapper(ItemContainer.getContainer(INVENTORY_CONTAINER, false)!!)

        /** The NPCs in view. */
        @JvmStatic
        val NPCs: List<NpcEntity>
            get() {
                val out = ArrayList<NpcEntity>()
                for (i in 0 until NPCList.NPC_UPDATE_INDEX) {
                    val node = NPCList.NPC_MAP[NPCList.NPC_UPDATE_INDICES[i]] as ObjectNode? ?: continue
                    (node.value as NpcEntity?)?.let { out.add(it) }
                }
                return out
            }

        private fun base(): CoordGrid = Resource.mapRegion!!.getBaseCoordinates()!!

        @JvmStatic
        fun getMyPlayerX(): Int = PlayerUpdate.MY_PLAYER!!.movementBaseX[0] + base().x

        @JvmStatic
        fun getMyPlayerY(): Int = PlayerUpdate.MY_PLAYER!!.movementBaseY[0] + base().y

        /** Where the local player stands. */
        @JvmStatic
        val myPlayerPosition: Tile
            get() = Tile(getMyPlayerX(), getMyPlayerY(), PlayerUpdate.MY_PLAYER!!.plane.toInt())

        /** Whether the local player still has steps to walk. */
        @JvmStatic
        fun isWalking(): Boolean = (PlayerUpdate.MY_PLAYER?.movementStepsLeft ?: 0) > 0

        /** Runs a command as if typed after `::`. */
        @JvmStatic
        fun command(command: String) {
            ClientCommandProcessor.executeCommand(command, false, false)
        }

        private fun click(option: String, target: String, clickType: Int, uid: Long, localX: Int, localY: Int) {
            val entry = MiniMenuEntry(option, target, -1, clickType, -1, uid, localX, localY, true, false, uid, false)
            val canvas = GameShell.gameCanvas
            MenuInteraction.processMenuclick(entry, (canvas?.width ?: 0) / 2, (canvas?.height ?: 0) / 2)
        }

        /** Clicks option [op] (1 to 10) of component [componentId] of [interfaceId], on [slot] holding [itemId]. */
        @JvmStatic
        fun clickButton(interfaceId: Int, componentId: Int, slot: Int, itemId: Int, op: Int) {
            val prot = IF_OPS.getOrNull(op - 1) ?: return
            val connection = Client.GAME_CONNECTION_CONTEXT!!
            val packet = PacketEncoder.createPacket(prot, connection.isaac)
            PacketEncoder.writeInterfaceComponentData(packet, interfaceId shl 16 or componentId, slot, itemId)
            connection.queuePacket(packet)
        }

        /** Wields or wears [itemId] from backpack [slot]. */
        @JvmStatic
        fun equipItem(itemId: Int, slot: Int) = clickButton(INVENTORY_INTERFACE, 0, slot, itemId, EQUIP_OPTION)

        /** Drops [itemId] from backpack [slot]. */
        @JvmStatic
        fun dropItem(itemId: Int, slot: Int) = clickButton(INVENTORY_INTERFACE, 0, slot, itemId, DROP_OPTION)

        /** Continues a dialogue by its continue component. */
        @JvmStatic
        fun clickDialogue(interfaceId: Int, componentId: Int) {
            PacketEncoder.continueInterfacePressed(interfaceId shl 16 or componentId, -1)
        }

        /**
         * Picks option [option] (1 for the first) of the open options dialogue: its options are the
         * components with text after the title, in order.
         */
        @JvmStatic
        fun clickDialogueOption(option: Int) {
            var dialogue = -1
            ClientApiImpl.openInterfaces { interfaceId, parent, _ ->
                if (parent in DIALOGUE_PARENTS && interfaceId in OPTION_DIALOGUES) dialogue = interfaceId
            }
            if (dialogue < 0) return
            val texts = Interface.peekComponents(dialogue)?.filterNotNull()?.filter { !it.text.isNullOrBlank() } ?: return
            val choice = texts.getOrNull(option) ?: return
            PacketEncoder.continueInterfacePressed(choice.idHash, -1)
        }

        /** Picks option [opSlot] (1 to 5) of the NPC at [npcIndex]. */
        @JvmStatic
        fun npcOption(npcIndex: Int, opSlot: Int) {
            if (opSlot !in 1..5) return
            click("", "", NPC_OP1_CLICK_TYPE + opSlot - 1, npcIndex.toLong(), 0, 0)
        }

        /**
         * Picks option [option] (1 to 5) of loc [id] at [tile], found on its tile as
         * [ClientApiImpl.locsAt] finds it, under the menu id that the client's own menu gives it.
         */
        @JvmStatic
        fun clickObject(id: Int, tile: Tile, option: Int) {
            val clickType = LOC_CLICK_TYPES.getOrNull(option - 1) ?: return
            val base = base()
            val x = tile.x - base.x
            val y = tile.y - base.y
            val t = Resource.mapRegion!!.scene!!.tiles.getOrNull(tile.z)?.getOrNull(x)?.getOrNull(y) ?: return
            val locs = listOf(t.primaryWall, t.secondaryWall, t.primaryWallDecoration, t.secondaryWallDecoration, t.groundDecoration) +
                generateSequence(t.interactives) { it.child }.map { it.interactiveObject }
            val loc = locs.firstOrNull { it is GameObject && it.id == id } as GameObject? ?: return
            // A loc over several tiles is clicked at its first tile, as the menu does.
            val startX = (loc as? AbstractInteractiveEntity)?.startX?.toInt() ?: x
            val startY = (loc as? AbstractInteractiveEntity)?.startZ?.toInt() ?: y
            click("", "", clickType, MapLoader.calculateLocUid(loc, startX, startY), startX, startY)
        }

        /** Walks to [tile]. */
        @JvmStatic
        fun walkTo(tile: Tile) {
            val base = base()
            click("Walk here", "", WALK_CLICK_TYPE, 0L, tile.x - base.x, tile.y - base.y)
        }

        /** Takes [itemId] from the ground at [item]'s tile. */
        @JvmStatic
        fun takeGroundItem(itemId: Int, item: Item) {
            val base = base()
            click("Take", "", TAKE_CLICK_TYPE, itemId.toLong(), item.position.x - base.x, item.position.y - base.y)
        }

        /** The nearest ground item whose name contains [name] (ignoring case), within [distance] tiles. */
        @JvmStatic
        fun findGroundItem(name: String, distance: Int = Int.MAX_VALUE): Item? =
            nearestGroundItem(distance) { TypeLists.OBJ!!.list(it).name.orEmpty().contains(name, ignoreCase = true) }

        /** The nearest ground item [itemId]. */
        @JvmStatic
        fun findGroundItem(itemId: Int): Item? = nearestGroundItem(Int.MAX_VALUE) { it == itemId }

        private fun nearestGroundItem(distance: Int, matches: (Int) -> Boolean): Item? {
            val me = myPlayerPosition
            var best: Item? = null
            var bestDistance = Int.MAX_VALUE
            val piles = HashTableIterator(ObjStack.GROUND_ITEMS)
            var node = piles.first()
            while (node != null) {
                // The key packs the absolute tile: x in bits 0-13, y in bits 14-27, level in 28-29.
                val key = node.key
                val tile = Tile((key and 0x3FFFL).toInt(), ((key shr 14) and 0x3FFFL).toInt(), ((key ushr 28) and 0x3L).toInt())
                val d = Utils.distance(me, tile)
                if (tile.z == me.z && d <= distance && d < bestDistance) {
                    val pile = DequeIterator((node as ObjStack).groundItems)
                    var entry = pile.first() as ObjStackEntry?
                    while (entry != null) {
                        if (matches(entry.id)) {
                            best = Item(entry.id, entry.amount, tile)
                            bestDistance = d
                            break
                        }
                        entry = pile.next() as ObjStackEntry?
                    }
                }
                node = piles.next()
            }
            return best
        }
    }
}
