/*
 * Turns minimenu input into game actions. processMenuInput runs each pass while no cutscene is
 * active. It reorders the entry list, picks the active, top and secondary entries, and reads the
 * latest mouse record. From that it decides whether a click lands on an open menu row, whether
 * hovering should open a submenu, or whether a closed-menu click opens the context menu or fires
 * an entry directly. Every chosen entry goes to processMenuclick, which normalises the click type
 * and lets the combat controller and plugin runtime consume it first. Otherwise it maps the type
 * onto packets queued on the game connection, sets the cross marker and starts a local route.
 * Use-on handlers read Client's selected item, slot and component hash, so that selection must be
 * set before such an entry is dispatched.
 */
package com.allabex.game.runetek5.client.menu

import com.obnoria.bot.Bot
import com.obnoria.bot.componentIdFromHash
import com.obnoria.bot.interfaceIdFromHash
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.cache.node.NodeIterator
import com.allabex.game.runetek5.cache.node.QueueIterator
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyDownCommand
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.movement.pathfinding.RouteFinder
import com.allabex.game.runetek5.movement.pathfinding.RouteStrategies
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.trigger.worldmap.WorldMapTrigger
import com.allabex.game.runetek5.utils.TextUtils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

/**
 * Bridges minimenu input with game client actions via `processMenuInput` (detects
 * hover/click and schedules dispatch) and `processMenuclick` (builds the packets).
 */
object MenuInteraction {
    /**
     * Redrawn at the end of every dispatched click other than type 25, but only when
     * Client.menuItemHoverCycle is zero; null means there is nothing to redraw.
     */
    @OriginalMember(owner = "client!ae", name = "q", descriptor = "Lclient!at;")
    @JvmField
    var lastHoveredComponent: Component? = null

    @OriginalMember(owner = "client!mo", name = "a", descriptor = "I")
    @JvmField
    var menuItemHoverCycle: Int = 0

    /**
     * Dispatches one entry; x and y are the screen point where the cross marker is drawn. A null
     * entry, or the node equal to entryList.tail, does nothing. Each click-type block below is a
     * separate check, and the handled values do not overlap, so at most one action fires per call.
     * Example: clickType 2044 becomes 44, matches PLAYER_OP1, writes the player index and run
     * flag, then routes toward that player.
     */
    @JvmStatic
    fun processMenuclick(entry: MiniMenuEntry?, x: Int, y: Int) {

        // CombatController may consume the click before any packet is built.
        if (entry != null) {
            // First pass: only the combat controller looks at the entry here. If menuAttack
            // returns true, the click ends with no packet, plugin call or route.
            val entryList = MiniMenu.entryList!!
            if (entryList.tail != entry) {
                if (CombatController.menuAttack(entry, KeyboardMovement.enabled)) {

                    return
                }
            }
        }

        if (entry != null) {
            val entryList = MiniMenu.entryList!!
            if (entryList.tail != entry) {
                val param0 = entry.param0
                val param1 = entry.param1
                // Values of 2000 and above are the same action with an offset, so they share the
                // handlers below. For example, 2009 becomes 9 and sends NPC_OP1.
                var clickType = entry.clickType
                // uid keeps only the low 32 bits of entityUid (player index, NPC index and so on).
                // bitpackedEntity keeps the full long, because the object handlers read the object
                // id from bits 32 to 62.
                val uid = entry.entityUid.toInt()
                val bitpackedEntity = entry.entityUid
                if (clickType >= 2000) {
                    clickType -= 2000
                }
                // The plugin runtime sees the normalised type. A true return stops all packet
                // building, routing and the selection clean-up at the end.
                if (com.allabex.game.runetek5.plugin.PluginRuntime.menuClicked(entry, clickType)) return
                // Menu params are local tile coordinates. The handlers add the region base to make
                // absolute ones, e.g. param0 12 with base x 3200 sends 3212. baseCoordinates is
                // only dereferenced in branches that send absolute coordinates.
                val mapRegion: MapRegion = Resource.mapRegion!!
                val baseCoordinates: CoordGrid? = mapRegion.getBaseCoordinates()

                // --- Player ---
                var playerInteract: ClientProt? = null
                // Types 44 to 53 map in order onto the ten player options.
                when (clickType) {
                    44 -> playerInteract = ClientProt.PLAYER_OP1
                    45 -> playerInteract = ClientProt.PLAYER_OP2
                    46 -> playerInteract = ClientProt.PLAYER_OP3
                    47 -> playerInteract = ClientProt.PLAYER_OP4
                    48 -> playerInteract = ClientProt.PLAYER_OP5
                    49 -> playerInteract = ClientProt.PLAYER_OP6
                    50 -> playerInteract = ClientProt.PLAYER_OP7
                    51 -> playerInteract = ClientProt.PLAYER_OP8
                    52 -> playerInteract = ClientProt.PLAYER_OP9
                    53 -> playerInteract = ClientProt.PLAYER_OP10
                }

                // The target is looked up by uid. If that player is gone, no packet is sent and no
                // cross is drawn.
                if (playerInteract != null) {
                    val players = PlayerUpdate.players!!
                    val player = players.get(uid)
                    if (player != null) {
                        Client.crossX = x
                        Client.crossY = y
                        // Type 2 marks an entity or object target; the walk and tile handlers use
                        // type 1. crossSpritePtr is reset to 0 each time a cross is placed.
                        Client.crossType = 2
                        Client.crossSpritePtr = 0
                        val ifPlayerPacket = PacketEncoder.createPacket(
                            playerInteract,
                            Client.GAME_CONNECTION_CONTEXT!!.isaac
                        )!!
                        // The run flag comes from Boolean.compareTo: a held run key gives 1
                        // (true.compareTo(false)) and otherwise 0. Field order and each write
                        // variant must match what the server decodes for this packet.
                        ifPlayerPacket.buffer!!.writeShort(uid)
                        ifPlayerPacket.buffer!!
                            .writeByteSubtract(KeyDownCommand.runKeyDown().compareTo(false))
                        Client.GAME_CONNECTION_CONTEXT!!.queuePacket(ifPlayerPacket)
                        // Routes to the target's first movement base entry, treating the player as
                        // a size-by-size square.
                        RouteFinder.calculateRoute(
                            player.movementBaseX!!.get(0),
                            player.movementBaseY!!.get(0),
                            true,
                            RouteStrategies.forPlayer(
                                player.movementBaseX!!.get(0),
                                player.movementBaseY!!.get(0),
                                player.size,
                                player.size
                            )
                        )
                    }
                }

                // Shared by the type 16 and type 2 handlers; each builds its own packet into it.
                var packet: TcpPacket? = null
                // Type 16 is use-on aimed at the local player. It writes MY_PLAYER's own index
                // instead of uid and computes no route.
                if (clickType == 16) {
                    Client.crossX = x
                    Client.crossY = y
                    Client.crossType = 2
                    Client.crossSpritePtr = 0
                    val prot = ClientProt.IF_ON_PLAYER
                    packet = PacketEncoder.createPacket(prot, Client.GAME_CONNECTION_CONTEXT!!.isaac)!!
                    packet.buffer!!.writeShort(Client.selectedSlotId)
                    val entity = PlayerUpdate.MY_PLAYER!!
                    packet.buffer!!.writeShortLittle(entity.playerIndex)
                    packet.buffer!!.writeByteSubtract(KeyDownCommand.runKeyDown().compareTo(false))
                    packet.buffer!!.writeIntInverseMiddle(Client.selectedComponentHash)
                    packet.buffer!!.writeShortLittle(Client.selectedItemId)
                    Client.GAME_CONNECTION_CONTEXT!!.queuePacket(packet)
                }

                // Both types pass uid first and then the params in reverse order (param1, then
                // param0). A missing coloredName is sent as an empty string.
                when (clickType) {
                    57, 1007 -> {
                        Interface.ifOptionInteract(uid, param1, param0, entry.coloredName.orEmpty())
                    }
                }

                // Type 15 is use-on another player. It has the same field layout as type 16, but
                // the target index is uid and a route is computed to that player.
                if (clickType == 15) {
                    val players2 = PlayerUpdate.players!!
                    val player2 = players2.get(uid)
                    if (player2 != null) {
                        Client.crossX = x
                        Client.crossY = y
                        Client.crossType = 2
                        Client.crossSpritePtr = 0
                        val prot = ClientProt.IF_ON_PLAYER
                        val ifPlayerPacket2 = PacketEncoder.createPacket(
                            prot,
                            Client.GAME_CONNECTION_CONTEXT!!.isaac
                        )!!
                        ifPlayerPacket2.buffer!!.writeShort(Client.selectedSlotId)
                        ifPlayerPacket2.buffer!!.writeShortLittle(uid)
                        ifPlayerPacket2.buffer!!
                            .writeByteSubtract(KeyDownCommand.runKeyDown().compareTo(false))
                        ifPlayerPacket2.buffer!!.writeIntInverseMiddle(Client.selectedComponentHash)
                        ifPlayerPacket2.buffer!!.writeShortLittle(Client.selectedItemId)
                        Client.GAME_CONNECTION_CONTEXT!!.queuePacket(ifPlayerPacket2)
                        RouteFinder.calculateRoute(
                            player2.movementBaseX!!.get(0),
                            player2.movementBaseY!!.get(0),
                            true,
                            RouteStrategies.forPlayer(
                                player2.movementBaseX!!.get(0),
                                player2.movementBaseY!!.get(0),
                                player2.size,
                                player2.size
                            )
                        )
                    }
                }

                // --- Scene Object ---
                if (clickType == 2) {
                    // Type 2 is use-on a scene object. The console line and the packet use the
                    // same values: the selected interface and component split from the hash, the
                    // slot, the item, the object id and the absolute tile. The plane comes from
                    // Bot.myPlayerPosition.
                    Client.crossX = x
                    Client.crossY = y
                    Client.crossType = 2
                    Client.crossSpritePtr = 0
                    val prot = ClientProt.IF_ON_OBJECT
                    packet = PacketEncoder.createPacket(prot, Client.GAME_CONNECTION_CONTEXT!!.isaac)
                    val interfaceIdFromHash = interfaceIdFromHash(Client.selectedComponentHash)
                    val componentIdFromHash = componentIdFromHash(Client.selectedComponentHash)
                    val selectedSlotId = Client.selectedSlotId
                    val selectedItemId = Client.selectedItemId
                    Console.writeLine(
                        "IF_ON_OBJECT [" + interfaceIdFromHash
                                + ", " + componentIdFromHash + ", " + selectedSlotId
                                + ", " + selectedItemId + "] -> [" + ((bitpackedEntity ushr 32).toInt() and 0x7fffffff)
                                + ", (" + (param0 + baseCoordinates!!.x)
                                + ", " + (param1 + baseCoordinates.y)
                                + ", " + Bot.myPlayerPosition.z + ")]"
                    )

                    // The object id is the upper half of the uid with the sign bit cleared. For
                    // example, if the upper 32 bits hold 1234, the id written is 1234.
                    packet!!.buffer!!.writeShortAddLittle(param0 + baseCoordinates.x)
                    packet.buffer!!.writeByteSubtract(KeyDownCommand.runKeyDown().compareTo(false))
                    packet.buffer!!.writeIntMiddle((bitpackedEntity ushr 32).toInt() and 0x7fffffff)
                    packet.buffer!!.writeInt(Client.selectedComponentHash)
                    packet.buffer!!.writeShortLittle(Client.selectedItemId)
                    packet.buffer!!.writeShortAdd(Client.selectedSlotId)
                    packet.buffer!!.writeShortLittle(param1 + baseCoordinates.y)
                    Client.GAME_CONNECTION_CONTEXT!!.queuePacket(packet)
                    // Routing gets the local tile and the full uid, not the absolute coordinates
                    // written into the packet.
                    RouteFinder.routeToSceneobject(param0, param1, bitpackedEntity)
                }

                // --- NPC ---
                var npcInteract: ClientProt? = null
                // Types 9 to 13 are the five NPC options and 1003 is examine. Because 1003 is not
                // below 1000, processMenuInput leaves such entries where they are in the list.
                when (clickType) {
                    9 -> npcInteract = ClientProt.NPC_OP1
                    10 -> npcInteract = ClientProt.NPC_OP2
                    11 -> npcInteract = ClientProt.NPC_OP3
                    12 -> npcInteract = ClientProt.NPC_OP4
                    13 -> npcInteract = ClientProt.NPC_OP5
                    1003 -> npcInteract = ClientProt.NPC_EXAMINE
                }

                if (npcInteract != null) {
                    // NPCs are keyed by uid in NPC_MAP. The wrapped value is cast to NpcEntity,
                    // and a missing key means nothing is sent.
                    val entity2 = Client.NPC_MAP.get(uid) as ObjectNode?
                    if (entity2 != null) {
                        val npc2 = (entity2.value as NpcEntity)
                        Client.crossX = x
                        Client.crossY = y
                        Client.crossType = 2
                        Client.crossSpritePtr = 0
                        val definitions = npc2.definitions!!
                        Console.writeLine(npcInteract.toString() + " index: " + uid + " npcId: " + definitions.type)
                        val npcInteractPacket = PacketEncoder.createPacket(
                            npcInteract,
                            Client.GAME_CONNECTION_CONTEXT!!.isaac
                        )!!
                        npcInteractPacket.buffer!!.writeShort(uid)
                        // NPC options write the run flag with a plain writeByte, unlike the
                        // transformed writes in the player and object packets.
                        npcInteractPacket.buffer!!.writeByte(KeyDownCommand.runKeyDown().compareTo(false))
                        Client.GAME_CONNECTION_CONTEXT!!.queuePacket(npcInteractPacket)
                        // NPCs reuse the player route strategy, with the NPC's size as both width
                        // and height.
                        RouteFinder.calculateRoute(
                            npc2.movementBaseX!!.get(0),
                            npc2.movementBaseY!!.get(0),
                            true,
                            RouteStrategies.forPlayer(
                                npc2.movementBaseX!!.get(0),
                                npc2.movementBaseY!!.get(0),
                                npc2.size,
                                npc2.size
                            )
                        )
                    }
                }

                // --- Walking / Minimap ---
                if (clickType == 60) {
                    // With player rights above zero and the teleport key held, a walk click
                    // becomes a teleport to the absolute tile on the current plane, and no walk
                    // packet or cross is sent.
                    if (Client.PLAYER_RIGHTS > 0 && KeyDownCommand.teleportKeyDown()) {
                        val entity3 = PlayerUpdate.MY_PLAYER!!
                        val plane = entity3.plane.toInt()
                        CommandExecutor.executeTeleportCommand(
                            plane,
                            param0 + baseCoordinates!!.x,
                            param1 + baseCoordinates.y
                        )
                    } else {
                        // Otherwise type 60 sends the absolute x (add transform) and then y, and
                        // draws a type 1 cross. No local route is computed here.
                        Client.crossX = x
                        Client.crossY = y
                        Client.crossType = 1
                        Client.crossSpritePtr = 0
                        val prot = ClientProt.UNK_63

                        val walkPacket = PacketEncoder.createPacket(
                            prot,
                            Client.GAME_CONNECTION_CONTEXT!!.isaac
                        )!!
                        walkPacket.buffer!!.writeShortAdd(param0 + baseCoordinates!!.x)
                        walkPacket.buffer!!.writeShort(param1 + baseCoordinates.y)
                        Client.GAME_CONNECTION_CONTEXT!!.queuePacket(walkPacket)
                    }
                }

                // Type 23 sends walkToTile with local coordinates, the one walk of the click (a
                // route here would send a second).
                if (clickType == 23) {
                    // Type 23 has the same teleport shortcut as type 60.
                    if (Client.PLAYER_RIGHTS > 0 && KeyDownCommand.teleportKeyDown()) {
                        val entity3 = PlayerUpdate.MY_PLAYER!!
                        val plane = entity3.plane.toInt()
                        CommandExecutor.executeTeleportCommand(
                            plane,
                            param0 + baseCoordinates!!.x,
                            param1 + baseCoordinates.y
                        )
                    } else {
                        // walkToTile gets local coordinates and uid. When uid is 1, a trailer is
                        // appended with constant bytes, the camera Y angle, the minimap rotation
                        // and zoom, and the player's absolute x and z. No cross is drawn in that
                        // case; any other uid draws a type 1 cross.
                        val walkPacket2 = PacketEncoder.walkToTile(param0, param1, uid)

                        if (uid == 1) {
                            walkPacket2!!.buffer!!.writeByte(-1)
                            walkPacket2.buffer!!.writeByte(-1)
                            walkPacket2.buffer!!.writeShort(Camera.camAngleY.toInt())
                            walkPacket2.buffer!!.writeByte(57)
                            walkPacket2.buffer!!.writeByte(Client.minimapRotation)
                            walkPacket2.buffer!!.writeByte(Client.minimapZoom)
                            walkPacket2.buffer!!.writeByte(89)
                            val entity4 = PlayerUpdate.MY_PLAYER!!
                            val absolutePosition = entity4.getAbsolutePosition()!!
                            val coords = absolutePosition.coords
                            walkPacket2.buffer!!.writeShort(coords!!.x.toInt())
                            walkPacket2.buffer!!.writeShort(coords.z.toInt())
                            walkPacket2.buffer!!.writeByte(63)
                        } else {
                            Client.crossX = x
                            Client.crossY = y
                            Client.crossType = 1
                            Client.crossSpritePtr = 0
                        }
                        Client.GAME_CONNECTION_CONTEXT!!.queuePacket(walkPacket2!!)
                    }
                }

                // --- Ground Item ---
                if (clickType == 17) {
                    // Type 17 is use-on a ground item. uid is written as a short after the
                    // selected item and component hash, with the tile y written before x. Routing
                    // uses the local tile.
                    Client.crossX = x
                    Client.crossY = y
                    Client.crossType = 2
                    Client.crossSpritePtr = 0
                    val prot = ClientProt.IF_ON_GROUND_ITEM
                    val ifGrounditemPacket = PacketEncoder.createPacket(
                        prot,
                        Client.GAME_CONNECTION_CONTEXT!!.isaac
                    )!!
                    ifGrounditemPacket.buffer!!.writeShortAdd(Client.selectedItemId)
                    ifGrounditemPacket.buffer!!.writeIntInverseMiddle(Client.selectedComponentHash)
                    ifGrounditemPacket.buffer!!.writeShort(uid)
                    ifGrounditemPacket.buffer!!
                        .writeByteSubtract(KeyDownCommand.runKeyDown().compareTo(false))
                    ifGrounditemPacket.buffer!!.writeShortAddLittle(Client.selectedSlotId)
                    ifGrounditemPacket.buffer!!.writeShortAddLittle(param1 + baseCoordinates!!.y)
                    ifGrounditemPacket.buffer!!.writeShortLittle(param0 + baseCoordinates.x)
                    Client.GAME_CONNECTION_CONTEXT!!.queuePacket(ifGrounditemPacket)
                    RouteFinder.routeToGrounditem(param0, param1)
                }

                // Type 59 is use-on a bare tile. It draws a type 1 cross and routes to that exact
                // local tile with forFixedTile.
                if (clickType == 59) {
                    Client.crossX = x
                    Client.crossY = y
                    Client.crossType = 1
                    Client.crossSpritePtr = 0
                    val prot = ClientProt.IF_ON_TILE
                    val ifTilePacket = PacketEncoder.createPacket(prot, Client.GAME_CONNECTION_CONTEXT!!.isaac)!!
                    ifTilePacket.buffer!!.writeShortLittle(Client.selectedItemId)
                    ifTilePacket.buffer!!.writeShortLittle(param1 + baseCoordinates!!.y)
                    ifTilePacket.buffer!!.writeIntMiddle(Client.selectedComponentHash)
                    ifTilePacket.buffer!!.writeShortAdd(Client.selectedSlotId)
                    ifTilePacket.buffer!!.writeShortLittle(param0 + baseCoordinates.x)
                    Client.GAME_CONNECTION_CONTEXT!!.queuePacket(ifTilePacket)
                    RouteFinder.calculateRoute(
                        param0, param1,
                        true,
                        RouteStrategies.forFixedTile(param0, param1)
                    )
                }

                val component2: Component?

                if (clickType == 30) {
                    // A continue click is only sent while no dialogue continue is pending. The
                    // component is then stored so repeat clicks do nothing until
                    // activeDialogueContinue is cleared. The component lookup also takes param1
                    // before param0.
                    if (Client.activeDialogueContinue == null) {
                        PacketEncoder.continueInterfacePressed(param1, param0)
                        component2 = Component.listIcomponent(param1, param0)
                        Client.activeDialogueContinue = component2
                        if (component2 != null) {
                            Component.redrawComponent(component2)
                        }
                    }
                }

                // Type 58 is interface-on-interface. It is sent only if the component resolves,
                // with no cross and no route.
                if (clickType == 58) {
                    val component3 = Component.listIcomponent(param1, param0)
                    if (component3 != null) {
                        PacketEncoder.sendInterfaceOnInterface(component3)
                    }
                }

                // Type 25 starts a use selection. Any current selection is cancelled first, then
                // the use flags come from the component's settings. useOnType falls back to "Null"
                // when the component has no use option string. Because this branch owns the else
                // below, the new selection is not cancelled at the end of this call.
                if (clickType == 25) {
                    val component4 = Component.listIcomponent(param1, param0)
                    if (component4 != null) {
                        InterfaceComponentRenderer.cancelInterfaceSelection()
                        val componentSettings = Client.getComponentSettings(component4)!!
                        InterfaceRenderer.setUseOptionFlags(
                            component4,
                            componentSettings.getUseOptionFlags(),
                            componentSettings.interfaceId
                        )
                        Client.useOnType = Interface.getUseOptionString(component4)
                        if (Client.useOnType == null) {
                            Client.useOnType = "Null"
                        }
                        Client.useOnTarget = component4.opBase + TextUtils.setTextColor(16777215)
                    }
                } else {
                    // --- Ground Item (remaining ops) ---
                    var groundItemInteract: ClientProt? = null
                    // Types 18 to 22 are the five ground-item options and 1004 is examine.
                    when (clickType) {
                        18 -> groundItemInteract = ClientProt.GROUND_ITEM_OP1
                        19 -> groundItemInteract = ClientProt.GROUND_ITEM_OP2
                        20 -> groundItemInteract = ClientProt.GROUND_ITEM_OP3
                        21 -> groundItemInteract = ClientProt.GROUND_ITEM_OP4
                        22 -> groundItemInteract = ClientProt.GROUND_ITEM_OP5
                        1004 -> groundItemInteract = ClientProt.GROUND_ITEM_EXAMINE
                    }
                    if (groundItemInteract != null) {
                        Client.crossX = x
                        Client.crossY = y
                        Client.crossType = 2
                        Client.crossSpritePtr = 0
                        val groundItemPacket = PacketEncoder.createPacket(
                            groundItemInteract,
                            Client.GAME_CONNECTION_CONTEXT!!.isaac
                        )!!
                        // This layout differs from the other ground-item packet: uid uses
                        // add-little, the run flag is inverted, and y (plain) comes before x
                        // (add).
                        groundItemPacket.buffer!!.writeShortAddLittle(uid)
                        groundItemPacket.buffer!!.writeByteInverse(KeyDownCommand.runKeyDown().compareTo(false))
                        groundItemPacket.buffer!!.writeShort(param1 + baseCoordinates!!.y)
                        groundItemPacket.buffer!!.writeShortAdd(param0 + baseCoordinates.x)
                        Client.GAME_CONNECTION_CONTEXT!!.queuePacket(groundItemPacket)
                        RouteFinder.routeToGrounditem(param0, param1)
                    }

                    // Type 8 is use-on an NPC. It looks up by uid like the NPC options and routes
                    // with the NPC's size, but draws nothing if the NPC is gone.
                    if (clickType == 8) {
                        val entity4 = Client.NPC_MAP.get(uid) as ObjectNode?
                        if (entity4 != null) {
                            val npc3 = (entity4.value as NpcEntity)
                            Client.crossX = x
                            Client.crossY = y
                            Client.crossType = 2
                            Client.crossSpritePtr = 0
                            val prot = ClientProt.IF_ON_NPC
                            val ifNpcPacket = PacketEncoder.createPacket(
                                prot,
                                Client.GAME_CONNECTION_CONTEXT!!.isaac
                            )!!
                            ifNpcPacket.buffer!!.writeIntInverseMiddle(Client.selectedComponentHash)
                            ifNpcPacket.buffer!!.writeShortAddLittle(uid)
                            ifNpcPacket.buffer!!
                                .writeByteSubtract(KeyDownCommand.runKeyDown().compareTo(false))
                            ifNpcPacket.buffer!!.writeShortAddLittle(Client.selectedItemId)
                            ifNpcPacket.buffer!!.writeShortAdd(Client.selectedSlotId)
                            Client.GAME_CONNECTION_CONTEXT!!.queuePacket(ifNpcPacket)
                            RouteFinder.calculateRoute(
                                npc3.movementBaseX!!.get(0),
                                npc3.movementBaseY!!.get(0),
                                true,
                                RouteStrategies.forPlayer(
                                    npc3.movementBaseX!!.get(0),
                                    npc3.movementBaseY!!.get(0),
                                    npc3.size,
                                    npc3.size
                                )
                            )
                        }
                    }

                    // Types 3 to 6 map to the first four object options, 1001 to the fifth and
                    // 1002 to examine.
                    var locInteract: ClientProt? = null
                    when (clickType) {
                        3 -> locInteract = ClientProt.OBJECT_OP1
                        4 -> locInteract = ClientProt.OBJECT_OP2
                        5 -> locInteract = ClientProt.OBJECT_OP3
                        6 -> locInteract = ClientProt.OBJECT_OP4
                        1001 -> locInteract = ClientProt.OBJECT_OP5
                        1002 -> locInteract = ClientProt.OBJECT_EXAMINE
                    }
                    if (locInteract != null) {
                        Client.crossX = x
                        Client.crossY = y
                        Client.crossType = 2
                        Client.crossSpritePtr = 0
                        Console.writeLine(
                            locInteract.toString() + " id: " + ((bitpackedEntity ushr 32).toInt() and 0x7fffffff) + " coords: (" + (param0 + baseCoordinates!!.x) + ", " + (param1 + baseCoordinates.y) + ", " + Bot.myPlayerPosition.z + ")"
                        )
                        val locInteractPacket = PacketEncoder.createPacket(
                            locInteract,
                            Client.GAME_CONNECTION_CONTEXT!!.isaac
                        )!!
                        // Object options send y, then x, then the 31-bit object id, then the run
                        // flag with the add transform. Each action is also logged to the console.
                        locInteractPacket.buffer!!.writeShort(param1 + baseCoordinates.y)
                        locInteractPacket.buffer!!.writeShort(param0 + baseCoordinates.x)
                        locInteractPacket.buffer!!.writeInt((bitpackedEntity ushr 32).toInt() and 0x7fffffff)
                        locInteractPacket.buffer!!.writeByteAdd(KeyDownCommand.runKeyDown().compareTo(false))
                        Client.GAME_CONNECTION_CONTEXT!!.queuePacket(locInteractPacket)
                        RouteFinder.routeToSceneobject(param0, param1, bitpackedEntity)
                    }

                    // Types 1008 to 1012 go to the world map trigger with the type, uid and
                    // param0. No packet is built here.
                    when (clickType) {
                        1008, 1009, 1010, 1011, 1012 -> {
                            WorldMapTrigger.onWorldmapMinimenuClick(
                                clickType,
                                uid,
                                param0
                            )
                        }
                    }


                    // This runs after the handlers above have already read Client's selected item,
                    // slot and hash, so a use-on click consumes the selection once its packet is
                    // queued.
                    if (Client.interfaceSelectionActive) {
                        InterfaceComponentRenderer.cancelInterfaceSelection()
                    }
                    // Copied to a local so the null check holds for the redraw call.
                    val component5 = lastHoveredComponent
                    if (component5 != null && Client.menuItemHoverCycle == 0) {
                        Component.redrawComponent(component5)
                    }
                }
            }
        }
    }

    /**
     * Runs only while CURRENT_CUTSCENE is negative. It first reorders entries and picks the
     * active, top and secondary entries, then resolves the mouse position. After that it handles
     * either the open menu (row clicks, submenus, closing on exit) or a closed menu (aimed
     * dispatch, context menu, primary and secondary clicks, deferral).
     */
    @JvmStatic
    fun processMenuInput() {
        if (Client.CURRENT_CUTSCENE < 0) {
            val menufont = FontMetrics.Companion.forMinimenu
            if (!MiniMenu.isOpen) {
                // Collapse is only recomputed while the menu is closed, so an open menu keeps its
                // layout. It collapses when a visible-entry limit is set and reached, or when the
                // menu is taller than the canvas. Example: 22 plus 40 rows of 16 is 662, which
                // exceeds a canvas height of 600.
                MiniMenu.isCollapsed = MiniMenu.maxVisibleEntries != -1 && MiniMenu.entryCount >= MiniMenu.maxVisibleEntries || ((if (FontMetrics.Companion.useBoldFont) 26 else 22) + MiniMenu.entryRowHeight * MiniMenu.entryCount) > GameShell.screenCanvasHeight
            }
            // These two lists are scratch space for the reorder below, emptied at the start of
            // every pass.
            val lowPriorityEntries: NodeCollection = MiniMenu.lowPriorityEntries!!
            lowPriorityEntries.remove_all()
            val interfaceEntries: NodeCollection = MiniMenu.interfaceEntries!!
            interfaceEntries.remove_all()
            val entryList: NodeCollection = MiniMenu.entryList!!
            var entryList1: NodeCollection
            // Every entry with a type below 1000 is unlinked and pushed to the front of one of two
            // lists. Use-on types (59, 2, 8, 17, 15, 16, 58) go to interfaceEntries and the rest
            // to lowPriorityEntries. Entries of 1000 and above stay where they are.
            var entry = entryList.getFirst() as MiniMenuEntry?

            while ((entry != null)) {
                val clickType: Int = entry.clickType
                if (clickType < 1000) {
                    entry.unlink()
                    if (clickType == 59 || clickType == 2 || clickType == 8 || clickType == 17 || clickType == 15 || clickType == 16 || clickType == 58) {
                        val interfaceEntries1: NodeCollection = MiniMenu.interfaceEntries!!
                        interfaceEntries1.addFirst(entry as Node<*>)
                    } else {
                        val lowPriorityEntries1: NodeCollection = MiniMenu.lowPriorityEntries!!
                        lowPriorityEntries1.addFirst(entry as Node<*>)
                    }
                }
                // The walk continues through the collection's own next(), so unlinking the current
                // entry does not restart the loop.
                entryList1 = MiniMenu.entryList!!
                entry = entryList1.next() as MiniMenuEntry?
            }
            var lowPriorityEntries1: NodeCollection = MiniMenu.lowPriorityEntries!!
            // The low-priority entries are moved back before the use-on entries, so the use-on
            // group is placed after them in entryList.
            lowPriorityEntries1.transferAllTo(MiniMenu.entryList)
            var interfaceEntries1: NodeCollection = MiniMenu.interfaceEntries!!
            interfaceEntries1.transferAllTo(MiniMenu.entryList)
            // With zero or one entry, nothing is selectable, so the top, active and secondary
            // entries are all cleared.
            if (MiniMenu.entryCount <= 1) {
                MiniMenu.activeEntry = null
                MiniMenu.topEntry = null
                MiniMenu.secondaryEntry = null
            } else {
                // Normally the active entry is the node just before tail, the same as topEntry.
                // With the menu key held and more than two entries, it is the one before that.
                // Example: for entries A, B, C with C just before tail, the active entry is C, or
                // B while the key is held.
                if (KeyDownCommand.minimenuKeyDown() && MiniMenu.entryCount > 2) {
                    val entryList2: NodeCollection = MiniMenu.entryList!!
                    val tail: Node<*> = entryList2.tail!!
                    val previous: Node<*> = tail.previous!!
                    MiniMenu.activeEntry = previous.previous as MiniMenuEntry?
                } else {
                    val entryList2: NodeCollection = MiniMenu.entryList!!
                    val tail: Node<*> = entryList2.tail!!
                    MiniMenu.activeEntry = tail.previous as MiniMenuEntry?
                }
                val entryList2: NodeCollection = MiniMenu.entryList!!
                val tail: Node<*> = entryList2.tail!!
                MiniMenu.topEntry = tail.previous as MiniMenuEntry?
                if (MiniMenu.entryCount > 2) {
                    val topEntry: MiniMenuEntry = MiniMenu.topEntry!!
                    MiniMenu.secondaryEntry = topEntry.previous as MiniMenuEntry?
                } else {
                    MiniMenu.secondaryEntry = null
                }
            }
            // The position comes from the first queued mouse record, or from the live recorder
            // when the queue is empty. The record, which may be null, is also what the input
            // subscribers test.
            val mouseRecord = Client.MOUSE_MOVEMENTS.getFirst() as MouseRecord?
            var mouseX = 0
            var mouseY = 0
            if (mouseRecord != null) {
                mouseX = mouseRecord.getX()
                mouseY = mouseRecord.getY()
            } else {
                mouseX = MouseRecord.recorder!!.mouseX
                mouseY = MouseRecord.recorder!!.mouseY
            }
            if (MiniMenu.isOpen) {
                var entryCounter = 0
                var entryY = 0
                // A click while the menu is open. The submenu is tested first, then the main menu.
                // A click outside both does nothing in this pass.
                if (KeyDownCommand.isActive(
                        TypeLists.INTERACTION_DEFAULTS!!.openMinimenuInputSubscriber,
                        mouseRecord
                    )
                ) {
                    var hoveredIndex = 0
                    var queueIterator: QueueIterator? = null

                    if (MiniMenu.activeSubmenu != null && mouseX >= MiniMenu.submenuX && mouseX <= MiniMenu.submenuX + MiniMenu.submenuWidth && mouseY >= MiniMenu.submenuY && mouseY <= MiniMenu.submenuY + StationaryWall.submenuHeight) {
                        hoveredIndex = -1

                        entryCounter = 0
                        while (entryCounter < MiniMenu.activeSubmenu!!.queueSize) {
                            // Row hit test. In bold, the baseline is row times height, plus
                            // topPadding, submenuY and 21, and the hit band runs from topPadding
                            // plus 1 above it to bottomPadding below. Otherwise the baseline is
                            // row times height plus submenuY plus 31, with a band of (baseline −
                            // 13, baseline + 3). Example: submenuY 100, height 15, row 2 gives
                            // 161, hitting mouseY 149 to 163. The loop does not break, so the last
                            // matching row wins.
                            if (FontMetrics.Companion.useBoldFont) {
                                val rowOffset = entryCounter * MiniMenu.entryRowHeight
                                entryY =
                                    rowOffset + menufont!!.topPadding + MiniMenu.submenuY + 1 + 20
                                if (mouseY > entryY - menufont.topPadding - 1 && mouseY < entryY + menufont.bottomPadding) {
                                    hoveredIndex = entryCounter
                                }

                            } else {
                                entryY = entryCounter * MiniMenu.entryRowHeight + MiniMenu.submenuY + 31
                                if (mouseY > entryY - 13 && mouseY < entryY + 3) {
                                    hoveredIndex = entryCounter
                                }
                            }
                            entryCounter++
                        }



                        if (hoveredIndex != -1) {
                            entryCounter = 0
                            // The queue is walked to the hovered position, and only that entry is
                            // dispatched.
                            queueIterator = QueueIterator(MiniMenu.activeSubmenu!!.nodeQueue)
                            var clickedEntry = queueIterator.nextAndReset() as MiniMenuEntry?
                            while ((clickedEntry != null)) {
                                if (hoveredIndex == entryCounter) {


                                    processMenuclick(clickedEntry, mouseX, mouseY)
                                    break
                                }

                                entryCounter++
                                clickedEntry = queueIterator.next() as MiniMenuEntry?
                            }
                        }

                        // Any click inside the submenu bounds closes the whole menu, even when no
                        // row was hit.
                        MiniMenu.close()
                    } else if (mouseX >= StaticMethods.menuOpenX && mouseX <= StaticMethods.menuOpenX + MiniMenu.menuWidth && mouseY >= StaticMethods.menuOpenY && mouseY <= StaticMethods.menuOpenY + MiniMenu.menuHeight) {
                        // In collapsed mode each row is a coloured group counted downward from
                        // menuOpenY. The loop stops at the first matching row.
                        if (MiniMenu.isCollapsed) {
                            hoveredIndex = -1
                            entryCounter = 0
                            while (entryCounter < MiniMenu.coloredEntryCount) {
                                if (FontMetrics.Companion.useBoldFont) {
                                    val rowOffset = entryCounter * MiniMenu.entryRowHeight
                                    entryY =
                                        rowOffset + menufont!!.topPadding + StaticMethods.menuOpenY + 1 + 20
                                    if (mouseY > entryY - menufont.topPadding - 1 && mouseY < entryY + menufont.bottomPadding) {
                                        hoveredIndex = entryCounter
                                        break
                                    }
                                } else {
                                    entryY = entryCounter * MiniMenu.entryRowHeight + StaticMethods.menuOpenY + 31
                                    if (mouseY > entryY - 13 && mouseY < entryY + 3) {
                                        hoveredIndex = entryCounter
                                        break
                                    }
                                }
                                entryCounter++
                            }
                            if (hoveredIndex != -1) {
                                entryCounter = 0
                                queueIterator = QueueIterator(MiniMenu.sortedColoredEntries)
                                var coloredEntry = queueIterator.nextAndReset() as ColoredMiniMenuEntry?
                                while ((coloredEntry != null)) {
                                    if (hoveredIndex == entryCounter) {
                                        // A group dispatches only its first queued entry, read
                                        // from the sentinel's next node when it is a
                                        // MiniMenuEntry. Nothing is sent if the group is empty.
                                        val currentNext: CacheableNode? = coloredEntry.nodeQueue.sentinel.nextCache
                                        var firstEntry: MiniMenuEntry? = null
                                        if (currentNext is MiniMenuEntry) {
                                            firstEntry = currentNext
                                        }
                                        if (firstEntry != null) {
                                            processMenuclick(firstEntry, mouseX, mouseY)
                                        }
                                        MiniMenu.close()
                                        return
                                    }

                                    entryCounter++
                                    coloredEntry = queueIterator.next() as ColoredMiniMenuEntry?
                                }
                                return
                            }
                        } else {
                            // In expanded mode rows are drawn bottom-up. Entry i sits at row
                            // entryCount − 1 − i, so with four entries the first entry in the list
                            // is the bottom row. The same band test applies, and the last match
                            // wins.
                            hoveredIndex = -1


                            entryCounter = 0
                            while (entryCounter < MiniMenu.entryCount) {
                                if (FontMetrics.Companion.useBoldFont) {
                                    val rowOffset =
                                        (MiniMenu.entryCount - 1 - entryCounter) * MiniMenu.entryRowHeight
                                    entryY =
                                        rowOffset + menufont!!.topPadding + StaticMethods.menuOpenY + 1 + 20
                                    if (mouseY > entryY - menufont.topPadding - 1 && mouseY < entryY + menufont.bottomPadding) {
                                        hoveredIndex = entryCounter
                                    }
                                } else {
                                    entryY =
                                        (MiniMenu.entryCount - 1 - entryCounter) * MiniMenu.entryRowHeight + StaticMethods.menuOpenY + 31
                                    if (mouseY > entryY - 13 && mouseY < entryY + 3) {
                                        hoveredIndex = entryCounter
                                    }
                                }
                                entryCounter++
                            }



                            if (hoveredIndex != -1) {
                                entryCounter = 0
                                // The walk is in list order, so entryCounter lines up with the
                                // reversed row index computed above.
                                val entryIterator = NodeIterator(MiniMenu.entryList)
                                var clickedEntry = entryIterator.nextAndReset() as MiniMenuEntry?
                                while ((clickedEntry != null)) {
                                    if (entryCounter == hoveredIndex) {
                                        processMenuclick(clickedEntry, mouseX, mouseY)
                                        break
                                    }

                                    entryCounter++
                                    clickedEntry = entryIterator.next() as MiniMenuEntry?
                                }
                            }

                            // A click inside the expanded menu closes it whether or not a row was
                            // hit.
                            MiniMenu.close()
                        }
                    }
                } else {
                    // No click: hover handling. Both menus allow a 10-pixel margin before the
                    // mouse counts as having left.
                    var isInSubmenuBounds = false
                    if (MiniMenu.activeSubmenu != null) {
                        if (mouseX >= MiniMenu.submenuX - 10 && mouseX <= MiniMenu.submenuX + MiniMenu.submenuWidth + 10 && mouseY >= MiniMenu.submenuY - 10 && mouseY <= MiniMenu.submenuY + StationaryWall.submenuHeight + 10) {
                            isInSubmenuBounds = true
                        } else {
                            // Leaving the submenu margin closes only the submenu. The main menu
                            // check below then runs in the same pass.
                            MiniMenu.closeSubmenu()
                        }
                    }


                    if (!isInSubmenuBounds) {
                        // Leaving the main menu margin closes the whole menu. In expanded mode
                        // hovering inside it does nothing here.
                        if (mouseX < StaticMethods.menuOpenX - 10 || mouseX > StaticMethods.menuOpenX + MiniMenu.menuWidth + 10 || mouseY < StaticMethods.menuOpenY - 10 || mouseY > StaticMethods.menuOpenY + MiniMenu.menuHeight + 10) {
                            MiniMenu.close()
                        } else if (MiniMenu.isCollapsed) {
                            entryCounter = -1
                            entryY = -1
                            var coloredIndex = 0
                            while (coloredIndex < MiniMenu.coloredEntryCount) {
                                var coloredEntryY = 0
                                if (FontMetrics.Companion.useBoldFont) {
                                    val rowOffset = coloredIndex * MiniMenu.entryRowHeight
                                    coloredEntryY =
                                        rowOffset + menufont!!.topPadding + StaticMethods.menuOpenY + 1 + 20
                                    if (mouseY > coloredEntryY - menufont.topPadding - 1 && mouseY < coloredEntryY + menufont.bottomPadding) {
                                        entryCounter = coloredIndex
                                        entryY = coloredEntryY - menufont.topPadding - 1
                                        break
                                    }
                                } else {
                                    coloredEntryY =
                                        coloredIndex * MiniMenu.entryRowHeight + StaticMethods.menuOpenY + 31
                                    if (mouseY > coloredEntryY - 13 && mouseY < coloredEntryY + 3) {
                                        entryCounter = coloredIndex
                                        entryY = coloredEntryY - 13
                                        break
                                    }
                                }
                                coloredIndex++
                            }
                            if (entryCounter != -1) {
                                coloredIndex = 0
                                val coloredIterator = QueueIterator(MiniMenu.sortedColoredEntries)
                                var coloredEntry = coloredIterator.nextAndReset() as ColoredMiniMenuEntry?
                                while ((coloredEntry != null)) {
                                    if (entryCounter == coloredIndex) {
                                        if (coloredEntry.queueSize > 1) {
                                            MiniMenu.openSubmenu(coloredEntry, entryY)
                                        }
                                        return
                                    }

                                    coloredIndex++
                                    coloredEntry = coloredIterator.next() as ColoredMiniMenuEntry?
                                }
                                return
                            }
                        }
                    }
                }
            } else {
                // Aimed interaction gets the click first; if it handles it, nothing else runs.
                val aimedInteraction = AimedInteraction.dispatch(mouseRecord, MiniMenu.entryList) { aimedEntry, x, y ->
                    CombatController.leaveForInteraction()
                    processMenuclick(aimedEntry, x, y)
                    if (java.lang.Boolean.getBoolean("obnoria.interaction.trace")) {
                        System.err.println(
                            "[AimedInteraction] action=" + aimedEntry.action
                                    + " type=" + aimedEntry.clickType
                                    + " target=" + aimedEntry.entityUid
                                    + " x=" + x + " y=" + y
                                    + " redX=" + (Client.crossType == 2)
                        )
                    }
                }
                // A handled aimed click also skips the deferred-state reset at the end.
                if (aimedInteraction) {
                    return
                }
                val isPrimaryClick = KeyDownCommand.isActive(
                    TypeLists.INTERACTION_DEFAULTS!!.primaryClickSubscriber, mouseRecord
                )
                val isSecondaryClick = KeyDownCommand.isActive(
                    TypeLists.INTERACTION_DEFAULTS!!.secondaryClickSubscriber, mouseRecord
                )
                var isContextMenu = KeyDownCommand.isActive(
                    TypeLists.INTERACTION_DEFAULTS!!.contextMenuSubscriber, mouseRecord
                )


                // A primary or secondary click opens the context menu instead of firing when
                // menuOpenMode is 1 with more than two entries, or when the top entry is an
                // interface action.
                if ((isPrimaryClick || isSecondaryClick) && ((Client.menuOpenMode == 1 && MiniMenu.entryCount > 2) || MiniMenu.isTopEntryInterfaceAction())) {
                    isContextMenu = true
                }


                if (isContextMenu && MiniMenu.entryCount > 0) {
                    // The menu opens only when nothing is being dragged and menuItemCount is zero.
                    // Otherwise deferredClickType 2 records the open for later.
                    if (Client.draggingComponent == null && Client.menuItemCount == 0) {
                        StaticMethods.openContextMenu(mouseX, mouseY)
                    } else {
                        MiniMenu.deferredClickType = 2
                    }
                } else if (isSecondaryClick) {
                    if (MiniMenu.secondaryEntry != null) {
                        processMenuclick(MiniMenu.secondaryEntry, mouseX, mouseY)
                    }
                } else if (isPrimaryClick) {

                    // CombatController may consume the primary click outright.
                    if (!CombatController.primaryClick(MiniMenu.activeEntry, KeyboardMovement.enabled)) {
                        // A primary click with no active entry only cancels a pending interface
                        // selection.
                        if (MiniMenu.activeEntry == null) {
                            if (Client.interfaceSelectionActive) {
                                InterfaceComponentRenderer.cancelInterfaceSelection()
                            }
                        } else {
                            // While a component is being dragged or menuItemCount is non-zero, the
                            // active entry is stored with deferredClickType 1 instead of being
                            // sent.
                            val isDeferring = Client.draggingComponent != null || Client.menuItemCount > 0
                            if (isDeferring) {
                                MiniMenu.deferredClickType = 1
                                MiniMenu.deferredEntry = MiniMenu.activeEntry
                            } else {
                                processMenuclick(MiniMenu.activeEntry, mouseX, mouseY)
                            }
                        }
                    }
                }




                // Deferred state only lasts while dispatch is blocked. Once no drag is active and
                // menuItemCount is zero, it is cleared every pass.
                if (Client.draggingComponent == null && Client.menuItemCount == 0) {
                    MiniMenu.deferredClickType = 0
                    MiniMenu.deferredEntry = null
                }
            }
        }
    }
}
