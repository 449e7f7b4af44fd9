package com.allabex.game.runetek5.plugin

import awt.datatransfer.STRING_FLAVOR

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.OverlayManager
import com.allabex.game.runetek5.SceneDrawer
import com.allabex.game.runetek5.cache.node.HashTableIterator
import com.allabex.game.runetek5.cache.node.ObjStack
import com.allabex.game.runetek5.cache.node.ObjStackEntry
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.core.datastruct.key.DequeIterator
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.SpriteDataProvider
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.interaction.Friend
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.ChatLineView
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.GrandExchangeOffer
import com.allabex.game.runetek5.plugin.api.GroundItemVisitor
import com.allabex.game.runetek5.plugin.api.HoveredTarget
import com.allabex.game.runetek5.plugin.api.Image
import com.allabex.game.runetek5.plugin.api.InterfaceVisitor
import com.allabex.game.runetek5.plugin.api.ItemContainer
import com.allabex.game.runetek5.plugin.api.ItemDefinition
import com.allabex.game.runetek5.plugin.api.LocDefinition
import com.allabex.game.runetek5.plugin.api.LocVisitor
import com.allabex.game.runetek5.plugin.api.MenuEntry
import com.allabex.game.runetek5.plugin.api.NameVisitor
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.NpcDefinition
import com.allabex.game.runetek5.plugin.api.PanelComponent
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.GroundDecorOption
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.statics.OutPlayerIndexCount
import com.allabex.game.runetek5.statics.StatBaseLevels
import com.allabex.game.runetek5.vardomain.PlayerVarDomain

import java.awt.datatransfer.StringSelection
import java.util.HashMap

import unnamed.client

/**
 * The live client's implementation of [ClientApi].
 */
object ClientApiImpl : ClientApi {

    /** The item id of coins, always priced at 1. */
    private const val COINS = 995

    /** High alchemy yields 60% of an item's value. */
    private const val HIGH_ALCHEMY_MULTIPLIER = 0.6f

    /** The client's name, used as the desktop-notification title. */
    private const val CLIENT_TITLE = "Void"

    /** Maps the client's main-logic step to the coarse lifecycle a plugin gates on. */
    @JvmStatic
    fun stateOf(step: MainLogicStep?): GameState = when (step) {
        MainLogicStep.STEP_GAME_SCREEN, MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD,
        MainLogicStep.STEP_RECONNECTING -> GameState.LOGGED_IN
        MainLogicStep.STEP_LOBBY_SCREEN, MainLogicStep.STEP_LOBBY_SCREEN_MAP_BUILD,
        MainLogicStep.STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME,
        MainLogicStep.STEP_LOGGING_IN_FROM_GAME_TO_LOBBY -> GameState.LOBBY
        MainLogicStep.STEP_LOGIN_SCREEN, MainLogicStep.STEP_LOGIN_SCREEN_MAP_BUILD,
        MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY,
        MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME -> GameState.LOGIN_SCREEN
        else -> GameState.LOADING
    }

    override fun gameState(): GameState = stateOf(ClientState.mainLogicStep)

    override fun clientCycle(): Int = ClientState.clientCycle

    override fun serverTick(): Int = ClientState.serverTick

    override fun localPlayer(): Player? = PlayerUpdate.MY_PLAYER as Player?

    override fun playerCount(): Int = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES

    override fun player(i: Int): Player? {
        // The index counts through the compact list of players in view, not the player slot; use
        // playerByIndex to look up a slot.
        if (i !in 0 until OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES) return null
        return PlayerUpdate.players[PlayerUpdate.OUT_PLAYER_INDICES[i]] as Player?
    }

    override fun npcCount(): Int = NPCList.NPC_UPDATE_INDEX

    override fun npc(i: Int): Npc? {
        // Again this is the index into the updated-NPC list; npcByIndex takes the raw map key.
        if (i !in 0 until NPCList.NPC_UPDATE_INDEX) return null
        val node = NPCList.NPC_MAP[NPCList.NPC_UPDATE_INDICES[i]] as ObjectNode? ?: return null
        return node.value as Npc?
    }

    override fun npcByIndex(index: Int): Npc? {
        if (index < 0) return null
        val node = NPCList.NPC_MAP[index] as ObjectNode? ?: return null
        return node.value as Npc?
    }

    override fun playerByIndex(index: Int): Player? {
        if (index < 0 || index >= PlayerUpdate.players.size) return null
        return PlayerUpdate.players[index] as Player?
    }

    override fun groundItems(visitor: GroundItemVisitor) {
        // The piles are keyed by a packed tile (X in bits 0-13, Y in bits 14-27, level in bits 28-29).
        val piles = HashTableIterator(ObjStack.GROUND_ITEMS)
        var node = piles.first()
        while (node != null) {
            val key = node.key
            // The level is two bits, 0 to 3; X and Y are converted from absolute tiles to
            // scene-relative tiles by subtracting the scene base.
            val level = ((key ushr 28) and 0x3L).toInt()
            val sceneX = ((key and 0x3FFFL).toInt()) - sceneBaseX()
            // Y is read with a signed shift, but the 0x3FFF mask removes any sign bits.
            val sceneY = (((key shr 14) and 0x3FFFL).toInt()) - sceneBaseY()
            val pile = DequeIterator((node as ObjStack).groundItems)
            var entry = pile.first() as ObjStackEntry?
            while (entry != null) {
                visitor.visit(sceneX, sceneY, level, entry.id, entry.amount)
                entry = pile.next() as ObjStackEntry?
            }
            node = piles.next()
        }
    }

    override fun skillXp(skill: Int): Int {
        // Only skill ids 0 to 24 are accepted; any other id reads as 0 rather than throwing.
        if (skill !in 0 until 25) return 0
        return client.statXp[skill]
    }

    override fun skillLevel(skill: Int): Int {
        if (skill !in 0 until 25) return 0
        return client.statLevels[skill]
    }

    override fun skillBaseLevel(skill: Int): Int {
        if (skill !in 0 until 25) return 0
        return StatBaseLevels.statBaseLevels[skill]
    }

    override fun varp(id: Int): Int {
        val vars = PlayerVarDomain.playerVarProvider ?: return 0
        if (id < 0 || id >= vars.activeVars.size) return 0
        return vars.getVarValue(id)
    }

    override fun varbit(id: Int): Int {
        val vars = PlayerVarDomain.playerVarProvider ?: return 0
        val list = TypeLists.VARPBIT
        // The varbit must have a definition, because its value is read through that definition.
        if (id < 0 || list == null || list.list(id) == null) return 0
        return vars.getVarBitValue(id)
    }

    override fun itemContainer(id: Int): ItemContainer? {
        return com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer.getContainer(id, false) as ItemContainer?
    }

    override fun widget(interfaceId: Int, componentId: Int): Widget? {
        val components = Interface.peekComponents(interfaceId) ?: return null
        if (componentId < 0 || componentId >= components.size) return null
        return components[componentId] as Widget?
    }

    override fun itemName(id: Int): String? {
        val list = TypeLists.OBJ
        if (id < 0 || list == null) return null
        // Unlike npcName, this result is not null-checked, so it assumes the list returns a type
        // for every non-negative id.
        return list.list(id).name
    }

    override fun npcName(id: Int): String? {
        val list = TypeLists.NPC
        if (id < 0 || list == null) return null
        return list.list(id)?.name
    }

    override fun locName(id: Int): String? {
        val list = TypeLists.LOC
        if (id < 0 || list == null) return null
        return list.list(id)?.name
    }

    override fun sceneBaseX(): Int = Resource.mapRegion?.baseCoordinates?.x ?: 0

    override fun sceneBaseY(): Int = Resource.mapRegion?.baseCoordinates?.y ?: 0

    override fun sceneSize(): Int = Resource.mapRegion?.sceneSizeX ?: 104

    override fun toolkitId(): Int {
        if (PluginRuntime.toolkitId >= 0) return PluginRuntime.toolkitId
        val preferences = GamePreferences.uid ?: return -1
        // A positive runtime override takes precedence over the stored preference; a missing
        // preference yields -1.
        return preferences.toolkit!!.value
    }

    override fun projectPoint(sceneX: Int, sceneY: Int, level: Int, heightOffset: Int, out: IntArray): Boolean {
        if (ClientState.activeToolkit == null || out.size < 2) return false
        OverlayManager.projectToScreenWithOffset(level, heightOffset, 0, sceneX, 0, sceneY, 0)
        out[0] = OverlayManager.projectedScreenPosition[0]
        out[1] = OverlayManager.projectedScreenPosition[1]
        // A negative x means the point did not project onto the screen.
        return out[0] >= 0
    }

    override fun projectTile(tileX: Int, tileY: Int, level: Int, heightOffset: Int, out: IntArray): Boolean =
        projectPoint(tileX * 512 + 256, tileY * 512 + 256, level, heightOffset, out)

    override fun actorHull(actor: Actor, xs: IntArray, ys: IntArray): Int {
        val entity = actor as? PathingEntity ?: return 0
        // The hull bounds are only valid for the frame they were recorded in.
        if (ClientState.activeToolkit == null || xs.size < 8 || ys.size < 8) return 0
        if (entity.hullCycle != SceneDrawer.timesSceneRendered) return 0
        // Yaw is masked to 14 bits, so it indexes the 16384-entry trig tables and wraps; a yaw of
        // 16384 reads the same entry as 0.
        val sin = GroundDecorOption.SINE[entity.hullYaw and 16383]
        val cos = GroundDecorOption.COSINE[entity.hullYaw and 16383]
        // Bits 0, 1 and 2 of i choose min or max on x, y and z, so i from 0 to 7 visits each box
        // corner once, e.g. i = 5 picks maxX, minY, maxZ.
        for (i in 0 until 8) {
            val mx = if (i and 1 == 0) entity.hullMinX else entity.hullMaxX
            val my = if (i and 2 == 0) entity.hullMinY else entity.hullMaxY
            val mz = if (i and 4 == 0) entity.hullMinZ else entity.hullMaxZ
            // Rotate each bounding-box corner about the vertical axis by the recorded yaw.
            val wx = entity.x + (cos * mx + sin * mz).toInt()
            val wz = entity.z + (cos * mz - sin * mx).toInt()
            // If any corner fails to project (for example, it is behind the camera), no partial
            // hull is returned.
            if (!OverlayManager.projectWorldPoint(wx, entity.hullY + my, wz)) return 0
            cornerX[i] = OverlayManager.projectedScreenPosition[0]
            cornerY[i] = OverlayManager.projectedScreenPosition[1]
        }
        // The eight projected corners can yield up to eight hull points, so xs and ys must hold at
        // least eight; the size check above guarantees this.
        return convexHull(cornerX, cornerY, 8, cornerOrder, xs, ys)
    }

    override fun projectActorMinimap(actor: Actor, out: IntArray): Boolean {
        val entity = actor as? PathingEntity ?: return false
        if (!minimapShown() || out.size < 2) return false
        // The minimap centres on the camera target in camera mode 4 and on the local player otherwise.
        val centreX: Int
        val centreZ: Int
        if (Camera.cameraCalculationType == 4) {
            centreX = Camera.cameraTargetAbsX
            centreZ = Camera.cameraTargetAbsZ
        } else {
            val player = PlayerUpdate.MY_PLAYER ?: return false
            centreX = player.x
            centreZ = player.z
        }
        val w = PluginRuntime.minimapWidth
        val h = PluginRuntime.minimapHeight
        // Actor positions are divided by 128, so they are in the same quarter-tile units as
        // projectMinimap but without the centring offset.
        if (!projectDot(entity.x / 128 - centreX / 128, entity.z / 128 - centreZ / 128, w, h, out)) return false
        out[0] += w / 2 + PluginRuntime.minimapX
        // The projected y is flipped so north is up on screen.
        out[1] = PluginRuntime.minimapY + h / 2 - out[1]
        return PluginRuntime.onMinimap(out[0], out[1])
    }

    override fun projectActor(actor: Actor, heightOffset: Int, out: IntArray): Boolean {
        val entity = actor as? PathingEntity ?: return false
        if (ClientState.activeToolkit == null || out.size < 2) return false
        OverlayManager.projectEntityToScreen(heightOffset, 0, 0, entity)
        out[0] = OverlayManager.projectedScreenPosition[0]
        out[1] = OverlayManager.projectedScreenPosition[1]
        return out[0] >= 0
    }

    override fun tilePolygon(tileX: Int, tileY: Int, level: Int, size: Int, xs: IntArray, ys: IntArray): Boolean {
        // Four corners, in order SW, NW, NE, SE; no convex hull is taken.
        if (xs.size < 4 || ys.size < 4 || size < 1) return false
        for (i in 0 until 4) {
            // Indices 2 and 3 take the east edge and indices 1 and 2 take the north edge, which
            // gives the order SW, NW, NE, SE.
            val tx = tileX + if (i >= 2) size else 0
            val ty = tileY + if (i == 1 || i == 2) size else 0
            // Corners sit on tile edges (no +256), so a size of 1 covers exactly one tile and a
            // larger size covers a size-by-size square.
            if (!projectPoint(tx * 512, ty * 512, level, 0, corner)) return false
            xs[i] = corner[0]
            ys[i] = corner[1]
        }
        return true
    }

    override fun chatMessage(text: String) {
        // Messages are written only on the game screen; in other states they are silently dropped.
        if (ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN) return
        ChatLineWriter.writeUnfilterableMessage(text)
    }

    override fun consolePrint(text: String) = Console.printToConsole(text)

    override fun addMenuEntry(label: String, clickType: Int) = PluginRuntime.addMenuEntry(label, clickType)

    /**
     * Shared scratch buffers reused on every call, so these methods are not re-entrant and must be
     * called from one thread.
     */
    private val cornerX = IntArray(8)
    private val cornerY = IntArray(8)
    private val cornerOrder = IntArray(8)
    private val corner = IntArray(2)

    override fun item(id: Int): ItemDefinition? {
        val list = TypeLists.OBJ
        if (id < 0 || list == null) return null
        return list.list(id) as ItemDefinition?
    }

    override fun npcType(id: Int): NpcDefinition? {
        val list = TypeLists.NPC
        if (id < 0 || list == null) return null
        return list.list(id) as NpcDefinition?
    }

    override fun locType(id: Int): LocDefinition? {
        val list = TypeLists.LOC
        if (id < 0 || list == null) return null
        return list.list(id) as LocDefinition?
    }

    /** A noted item is priced by its unnoted form. */
    private fun pricedId(id: Int): Int {
        val type = item(id) ?: return -1
        // Only a noted item that has a valid link is redirected; every other item is priced by its
        // own id.
        return if (type.isNoted() && type.linkedId() >= 0) type.linkedId() else id
    }

    override fun itemPrice(id: Int): Int {
        if (id == COINS) return 1
        val priced = pricedId(id)
        // -1 means the item type is unknown; coins are handled above and always cost 1.
        return if (priced < 0) -1 else ItemPrices.price(priced)
    }

    override fun itemHaPrice(id: Int): Int {
        if (id == COINS) return 1
        val priced = pricedId(id)
        val type = if (priced < 0) null else item(priced)
        // The value is truncated toward zero, e.g. a value of 101 gives 60; an unknown item gives
        // 0.
        return if (type == null) 0 else (type.value() * HIGH_ALCHEMY_MULTIPLIER).toInt()
    }

    override fun groundItemHeight(sceneX: Int, sceneY: Int, level: Int): Int {
        val planes = Resource.mapRegion?.scene?.tiles ?: return 0
        if (level < 0 || level >= planes.size) return 0
        val plane = planes[level]
        if (sceneX < 0 || sceneX >= plane.size) return 0
        val row = plane[sceneX]
        if (sceneY < 0 || sceneY >= row.size) return 0
        val tile = row[sceneY] ?: return 0
        if (tile.groundItem == null) return 0
        val support = tile.interactives ?: return 0
        val obj = support.interactiveObject ?: return 0
        // The model's minimum Y is negated to give the height at which items rest on a supporting
        // object.
        return if (obj.supportsItems) -obj.getMinY() else 0
    }

    override fun isInInstance(): Boolean = Resource.mapRegion?.loadingType?.constructedMap == true

    override fun resolveLoc(baseId: Int): Int {
        val list = TypeLists.LOC
        if (baseId < 0 || list == null) return -1
        val type = list.list(baseId) ?: return -1
        // A loc with no multi-loc table is its own effective id.
        if (type.alternativeIds == null) return baseId
        // -1 means the current variables select no form of the multi-loc.
        val vars = PlayerVarDomain.playerVarProvider ?: return -1
        return type.getMultiLoc(vars)?.id ?: -1
    }

    override fun locHull(tileX: Int, tileY: Int, level: Int, baseId: Int, xs: IntArray, ys: IntArray): Int {
        val entity = LocGeometry.find(tileX, tileY, level, baseId) ?: return 0
        val mask = LocGeometry.mask(entity) ?: return 0
        return LocGeometry.hull(mask, xs, ys)
    }

    override fun locClickbox(tileX: Int, tileY: Int, level: Int, baseId: Int, xs: IntArray, ys: IntArray): Int {
        val entity = LocGeometry.find(tileX, tileY, level, baseId) ?: return 0
        return LocGeometry.clickbox(entity, xs, ys)
    }

    override fun locOutline(tileX: Int, tileY: Int, level: Int, baseId: Int, width: Int, feather: Int, argb: Int): Boolean {
        val toolkit = ClientState.activeToolkit ?: return false
        val entity = LocGeometry.find(tileX, tileY, level, baseId) ?: return false
        val mask = LocGeometry.mask(entity) ?: return false
        // Width is clamped to 1 to 16 and feather to 0 to 4 before drawing, whatever values the
        // plugin passes.
        LocGeometry.drawOutline(toolkit, mask, width.coerceIn(1, 16), feather.coerceIn(0, 4), argb,
            PluginRuntime.viewX(), PluginRuntime.viewY())
        return true
    }

    override fun deprioritizeMenuEntry(i: Int): Boolean = PluginRuntime.deprioritizeMenuEntry(i)

    override fun addSubmenu(label: String): Int = PluginRuntime.addSubmenu(label)

    override fun addSubmenuEntry(submenu: Int, label: String, clickType: Int) =
        PluginRuntime.addSubmenuEntry(submenu, label, clickType)

    override fun locsAt(tileX: Int, tileY: Int, level: Int, visitor: LocVisitor) {
        val planes = Resource.mapRegion?.scene?.tiles ?: return
        if (level < 0 || level >= planes.size) return
        val plane = planes[level]
        if (tileX < 0 || tileX >= plane.size) return
        val row = plane[tileX]
        if (tileY < 0 || tileY >= row.size) return
        val tile = row[tileY] ?: return
        // Kinds: 0 wall, 1 wall decoration, 2 ground decoration, 3 interactive loc.
        visitLoc(tile.primaryWall, 0, visitor)
        visitLoc(tile.secondaryWall, 0, visitor)
        visitLoc(tile.primaryWallDecoration, 1, visitor)
        visitLoc(tile.secondaryWallDecoration, 1, visitor)
        visitLoc(tile.groundDecoration, 2, visitor)
        // Interactive locs on a tile form a chain linked through child, and every one of them is
        // visited.
        var support = tile.interactives
        while (support != null) {
            visitLoc(support.interactiveObject, 3, visitor)
            support = support.child
        }
    }

    /**
     * Hands one entity to the visitor if it is a loc.
     */
    private fun visitLoc(entity: Any?, kind: Int, visitor: LocVisitor) {
        val loc = entity as? GameObject ?: return
        visitor.visit(loc.id, kind, loc.getRotation(), loc.shape)
    }

    override fun collisionFlags(tileX: Int, tileY: Int, level: Int): Int {
        val maps = Resource.mapRegion?.collisionMaps ?: return 0
        if (level < 0 || level >= maps.size) return 0
        val map = maps[level]
        val flags = map.collisionFlags
        val x = tileX - map.offsetX
        val y = tileY - map.offsetY
        // Coordinates are relative to the map's offset; anything outside the stored grid reads as
        // 0, meaning no flags.
        if (x < 0 || y < 0 || x >= flags.size) return 0
        val column = flags[x]
        return if (y >= column.size) 0 else column[y]
    }

    override fun widgetById(id: Int): Widget? {
        if (id < 0) return null
        // The packed id holds the interface in the high 16 bits and the component in the low 16
        // bits; e.g. 0x00A10003 is interface 161, component 3.
        return widget(id ushr 16, id and 0xFFFF)
    }

    override fun topInterface(): Int = ClientState.BASE_WINDOW_ID

    override fun openInterfaces(visitor: InterfaceVisitor) {
        // The table's iterator walks a snapshot, so the table's own cursor is left alone.
        for (node in InterfaceManager.OPEN_INTERFACES) {
            val sub = node as? SubInterface ?: continue
            visitor.visit(sub.interfaceId, sub.key.toInt(), sub.openType?.id ?: -1)
        }
    }

    override fun menuEntryCount(): Int = PluginRuntime.menuEntryCount()

    override fun menuEntry(i: Int): MenuEntry? = PluginRuntime.menuEntry(i)

    override fun removeMenuEntry(i: Int): Boolean = PluginRuntime.removeMenuEntry(i)

    override fun promoteMenuEntry(i: Int): Boolean = PluginRuntime.promoteMenuEntry(i)

    override fun renameMenuEntry(i: Int, option: String): Boolean = PluginRuntime.renameMenuEntry(i, option)

    override fun retargetMenuEntry(i: Int, target: String): Boolean = PluginRuntime.retargetMenuEntry(i, target)

    override fun mouseX(): Int = MouseRecord.mouseRecorder?.mouseX ?: -1

    override fun mouseY(): Int = MouseRecord.mouseRecorder?.mouseY ?: -1

    override fun isMouseButtonDown(button: Int): Boolean {
        val mouse = MouseRecord.mouseRecorder ?: return false
        return when (button) {
            0 -> mouse.isLeftButtonDown()
            1 -> mouse.isMiddleButtonDown()
            2 -> mouse.isRightButtonDown()
            else -> false
        }
    }

    override fun isKeyHeld(keyCode: Int): Boolean {
        val keys = KeyRecorder.keyRecorder ?: return false
        if (keyCode < 0) return false
        return keys.isPressed(keyCode)
    }

    override fun hoveredTileX(): Int = PluginRuntime.hoveredTileX

    override fun hoveredTileY(): Int = PluginRuntime.hoveredTileY

    /**
     * Masked to the 14-bit angle range, 0 to 16383.
     */
    override fun cameraYaw(): Int = Camera.camAngleY.toInt() and 0x3FFF

    override fun cameraPitch(): Int = Camera.camAngleX.toInt()

    override fun cameraX(): Int = Camera.cameraPositionAbsoluteX

    override fun cameraZ(): Int = Camera.cameraPositionAbsoluteY

    override fun cameraHeight(): Int = Camera.cameraPositionAbsoluteZ

    /** The minimap was drawn within the last couple of scene frames. */
    private fun minimapShown(): Boolean =
        SceneDrawer.timesSceneRendered - PluginRuntime.minimapFrame <= 2 &&
                PluginRuntime.minimapWidth > 0

    override fun minimapArea(out: IntArray): Boolean {
        if (!minimapShown() || out.size < 4) return false
        out[0] = PluginRuntime.minimapX
        out[1] = PluginRuntime.minimapY
        out[2] = PluginRuntime.minimapWidth
        out[3] = PluginRuntime.minimapHeight
        return true
    }

    override fun projectMinimap(tileX: Int, tileY: Int, out: IntArray): Boolean {
        if (!minimapShown() || out.size < 2) return false
        // The minimap centres on the camera target in camera mode 4 and on the local player otherwise.
        val centreX: Int
        val centreZ: Int
        if (Camera.cameraCalculationType == 4) {
            centreX = Camera.cameraTargetAbsX
            centreZ = Camera.cameraTargetAbsZ
        } else {
            val local = PlayerUpdate.MY_PLAYER ?: return false
            centreX = local.absolutePosition.coords.x.toInt()
            centreZ = local.absolutePosition.coords.z.toInt()
        }
        val w = PluginRuntime.minimapWidth
        val h = PluginRuntime.minimapHeight
        // In quarter-tile units (128 each); the +2 puts the point at the tile's centre.
        val quarterX = tileX * 4 + 2 - centreX / 128
        val quarterZ = tileY * 4 + 2 - centreZ / 128
        if (!projectDot(quarterX, quarterZ, w, h, out)) return false
        out[0] += w / 2 + PluginRuntime.minimapX
        out[1] = PluginRuntime.minimapY + h / 2 - out[1]
        return PluginRuntime.onMinimap(out[0], out[1])
    }

    override fun runEnergy(): Int = ClientState.runEnergy

    override fun weight(): Int = client.runWeight

    override fun worldId(): Int {
        // Reports a world only while on the game screen; otherwise it returns -1.
        if (ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN) return -1
        return TcpPacket.CURRENT_REQUEST?.worldId ?: -1
    }

    override fun regionId(): Int {
        val local = PlayerUpdate.MY_PLAYER ?: return -1
        // Absolute tile of the player (512 units per tile); a region is 64x64 tiles.
        val absoluteX = sceneBaseX() + (local.absolutePosition.coords.x.toInt() shr 9)
        val absoluteY = sceneBaseY() + (local.absolutePosition.coords.z.toInt() shr 9)
        // For example, absolute tile (3200, 3200) falls in region (50 << 8) + 50 = 12850.
        return ((absoluteX shr 6) shl 8) + (absoluteY shr 6)
    }

    override fun isMember(): Boolean = LoginManager.isMember

    override fun isFocused(): Boolean = GameShell.appletHasFocus

    override fun notify(text: String): Boolean = showDesktopNotification(CLIENT_TITLE, text)

    override fun requestFocus(): Boolean = requestWindowFocus()

    override fun playSound(id: Int, volume: Int) {
        if (id < 0) return
        // Clamp the plugin-chosen volume to 0--255.
        val safeVolume = if (volume < 0) 0 else if (volume > 255) 255 else volume
        // The sound is played once, with the clamped volume.
        AreaSoundPlayer.playSoundSynth(id, 1, 0, safeVolume, 256)
    }

    override fun friends(visitor: NameVisitor) {
        for (i in 0 until FriendList.FRIEND_COUNT) {
            val friend = FriendList.FRIENDS[i] ?: continue
            visitor.visit(friend.displayName, friend.worldId, friend.friendsChatRank)
        }
    }

    override fun ignores(visitor: NameVisitor) {
        for (i in 0 until IgnoreList.IGNORE_COUNT) {
            visitor.visit(IgnoreList.IGNORED[i]?.displayName, 0, -1)
        }
    }

    override fun clanMembers(visitor: NameVisitor) {
        val users = FriendsChat.FC_PLAYERS ?: return
        val count = FriendsChat.FC_PLAYER_COUNT
        for (i in 0 until count) {
            val player = users[i] ?: continue
            // Fall back to the username when there is no display name.
            visitor.visit(player.displayName ?: player.username, player.worldId, player.rank.toInt())
        }
    }

    override fun friendsChatName(): String? = FriendsChat.FC_NAME

    override fun isFriend(name: String?): Boolean = Friend.forName(name) != null

    override fun isIgnored(name: String?): Boolean = name != null && IgnoreList.contains(name)

    override fun isInFriendsChat(name: String?): Boolean {
        if (name == null) return false
        val users = FriendsChat.FC_PLAYERS ?: return false
        val count = FriendsChat.FC_PLAYER_COUNT
        for (i in 0 until count) {
            val player = users[i] ?: continue
            // Matches on username only, ignoring case; display names are not compared.
            if (name.equals(player.username, ignoreCase = true)) return true
        }
        return false
    }

    /** Monotone-chain convex hull of the first [count] points into [outX]/[outY]; [order] is scratch space. */
    @JvmStatic
    fun convexHull(px: IntArray, py: IntArray, count: Int, order: IntArray, outX: IntArray, outY: IntArray): Int {
        for (i in 0 until count) order[i] = i
        // Insertion sort of the point indices by x, then y.
        for (i in 1 until count) {
            val v = order[i]
            var j = i - 1
            // Ties on x are broken by y, so duplicate points stay adjacent and the hull start is
            // the lowest-x, lowest-y point.
            while (j >= 0 && (px[order[j]] > px[v] || px[order[j]] == px[v] && py[order[j]] > py[v])) {
                order[j + 1] = order[j]
                j--
            }
            order[j + 1] = v
        }
        // Lower chain on the first pass, upper chain on the second.
        var n = 0
        for (pass in 0 until 2) {
            val start = n
            for (k in 0 until count) {
                // The second pass walks the sorted order backwards to build the upper chain from
                // the rightmost point.
                val i = order[if (pass == 0) k else count - 1 - k]
                // Pops while the turn is clockwise or collinear (cross <= 0), so collinear points
                // are dropped and the result runs counter-clockwise in a y-up frame. The cross
                // product is taken in Long so large screen coordinates cannot overflow.
                while (n >= start + 2 && cross(outX[n - 2], outY[n - 2], outX[n - 1], outY[n - 1], px[i], py[i]) <= 0L) n--
                outX[n] = px[i]
                outY[n] = py[i]
                n++
            }
            // The last point pushed on each pass is the first point of the other chain, so it is
            // dropped to avoid listing every join twice.
            n--
        }
        // With a single point both passes push it and then pop it, leaving n at 0, so the lone
        // point is reported explicitly; for count 0 the two pops make n negative, which callers
        // must tolerate.
        return if (count == 1) 1 else n
    }

    private fun cross(ox: Int, oy: Int, ax: Int, ay: Int, bx: Int, by: Int): Long =
        (ax - ox).toLong() * (by - oy) - (ay - oy).toLong() * (bx - ox)

    override fun loadImage(png: ByteArray): Image? = PluginImage.fromPng(png)

    override fun createImage(width: Int, height: Int, argb: IntArray): Image? {
        // Each side is capped at 512 pixels. The pixels are copied, so later changes to argb do
        // not affect the image, and extra array entries are ignored.
        if (width <= 0 || height <= 0 || width > 512 || height > 512 || argb.size < width * height) return null
        return PluginImage(width, height, argb.copyOf(width * height))
    }

    override fun addChatIcon(image: Image): Int {
        val img = image as? PluginImage ?: return -1
        return PluginChatIcons.add(img)
    }

    override fun varcInt(id: Int): Int {
        val ints = VarcTypeList.VARC_INT ?: return 0
        if (id < 0 || id >= ints.size) return 0
        return ints[id]
    }

    override fun varcString(id: Int): String? {
        val strings = VarcTypeList.VARC_STRING ?: return null
        if (id < 0 || id >= strings.size) return null
        return strings[id]
    }

    override fun setCursor(image: Image, hotX: Int, hotY: Int) {
        val img = image as? PluginImage ?: return
        PluginCursor.set(img, hotX, hotY)
    }

    override fun resetCursor() = PluginCursor.reset()

    override fun itemImage(itemId: Int, quantity: Int): Image? {
        val pixels = unnamed.ItemSpriteBatchRender.itemPixels(itemId, quantity) ?: return null
        return PluginImage(ITEM_ICON_WIDTH, ITEM_ICON_HEIGHT, pixels)
    }

    override fun itemOutline(itemId: Int, quantity: Int, argb: Int): Image? = itemShape(itemId, quantity, argb, outline = true)

    override fun captureFrame(): Image? {
        val toolkit = ClientState.activeToolkit ?: return null
        val dims = IntArray(2)
        toolkit.accumulateViewportDimensions(dims)
        val w = dims[0]
        val h = dims[1]
        if (w <= 0 || h <= 0) return null
        // Copies the viewport's pixels out of the active toolkit.
        val pixels = toolkit.na(0, 0, w, h) ?: return null
        return PluginImage(w, h, pixels)
    }

    override fun saveImage(image: Image, folder: String, name: String): String? {
        val img = image as? PluginImage ?: return null
        return saveImagePng(img.width, img.height, img.pixels, safePath(folder), safeName(name))
    }

    override fun copyImage(image: Image): Boolean {
        val img = image as? PluginImage ?: return false
        return copyImageToClipboard(img.width, img.height, img.pixels)
    }

    /** Replaces reserved/control characters in a file name segment and strips leading dots, so a plugin cannot traverse out of a folder. */
    @JvmStatic
    fun safeName(name: String): String {
        // For example, "../a:b" becomes "a_b" after the slash becomes "_" and leading dots are
        // stripped; a name that ends up empty becomes "_".
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_").trim().trimStart('.')
        return cleaned.ifEmpty { "_" }
    }

    /** Purifies a relative subfolder path segment-by-segment, dropping blank segments and sanitising the rest with [safeName]. */
    @JvmStatic
    fun safePath(folder: String): String =
        folder.split('/').filter { it.isNotBlank() }.joinToString("/") { safeName(it) }

    override fun isDraggingWidget(): Boolean = InterfaceDrag.component != null && InterfaceDrag.isDragging

    override fun draggedWidget(): Widget? = InterfaceDrag.component as Widget?

    override fun draggedOnWidget(): Widget? =
        if (InterfaceDrag.component != null) InterfaceDrag.dropTarget as Widget? else null

    override fun itemPressedDuration(): Int = if (InterfaceDrag.component != null) InterfaceRenderer.dragTickCount else 0

    override fun itemFill(itemId: Int, quantity: Int, argb: Int): Image? = itemShape(itemId, quantity, argb, outline = false)

    /** Caches the shaped (outlined/filled) item images. */
    private val itemShapes = HashMap<String, PluginImage>()

    private const val PLUGIN_HINT_ARROW = 7
    private const val HINT_DISTANCE = 64
    private const val ITEM_ICON_WIDTH = 36
    private const val ITEM_ICON_HEIGHT = 32
    private const val MAX_ITEM_SHAPES = 512

    /** Rasters an item icon and shapes it to one color -- outline keeps the rim, fill keeps the silhouette. */
    private fun itemShape(itemId: Int, quantity: Int, argb: Int, outline: Boolean): Image? {
        // The key includes every input, so the same item with a different colour or mode is cached
        // separately.
        val key = "$itemId:$quantity:$argb:$outline"
        itemShapes[key]?.let { return it }
        val source = unnamed.ItemSpriteBatchRender.itemPixels(itemId, quantity, 0) ?: return null
        val pixels = if (outline) outlinePixels(source, ITEM_ICON_WIDTH, ITEM_ICON_HEIGHT, argb)
                     else fillPixels(source, argb)
        // When the cache is full it is cleared completely, rather than evicting single entries, to
        // keep its size bounded.
        if (itemShapes.size >= MAX_ITEM_SHAPES) itemShapes.clear()
        return PluginImage(ITEM_ICON_WIDTH, ITEM_ICON_HEIGHT, pixels).also { itemShapes[key] = it }
    }

    /** Paints [argb] on every transparent pixel that borders an opaque one; everything else is cleared. */
    @JvmStatic
    fun outlinePixels(pixels: IntArray, width: Int, height: Int, argb: Int): IntArray {
        val out = IntArray(pixels.size)
        for (y in 0 until height) for (x in 0 until width) {
            // Only fully transparent pixels can become outline, so the outline sits just outside
            // the shape and never covers it.
            if (pixels[y * width + x] ushr 24 != 0) continue
            val nearShape = (x > 0 && pixels[y * width + x - 1] ushr 24 != 0) ||
                (x < width - 1 && pixels[y * width + x + 1] ushr 24 != 0) ||
                (y > 0 && pixels[(y - 1) * width + x] ushr 24 != 0) ||
                (y < height - 1 && pixels[(y + 1) * width + x] ushr 24 != 0)
            if (nearShape) out[y * width + x] = argb
        }
        return out
    }

    /** Paints every non-transparent pixel [argb] and clears the rest. */
    @JvmStatic
    fun fillPixels(pixels: IntArray, argb: Int): IntArray = IntArray(pixels.size) { i ->
        if (pixels[i] ushr 24 != 0) argb else 0
    }

    override fun spriteImage(spriteId: Int): Image? {
        val sprites = Resource.SPRITES ?: return null
        if (spriteId < 0 || !sprites.isFileReady(spriteId, 0)) return null
        val type = SpriteDataProvider.listSingle(sprites, spriteId, 0) ?: return null
        return spritePixels(type)
    }

    override fun chatLineCount(): Int {
        var n = 0
        // The count stops at the first empty slot or at NUM_CHAT_LINES, whichever comes first.
        while (n < ChatBox.CHAT_LINES.size && ChatBox.CHAT_LINES[n] != null && n < ChatBox.NUM_CHAT_LINES) n++
        return n
    }

    override fun chatLine(i: Int): ChatLineView? {
        if (i !in 0 until chatLineCount()) return null
        val line = ChatBox.CHAT_LINES[i] ?: return null
        return PluginChatLine(line.identifier, line.type, line.name, line.message, line.clan)
    }

    override fun removeChatLine(id: Int): Boolean {
        for (i in 0 until chatLineCount()) {
            val line = ChatBox.CHAT_LINES[i]
            if (line == null || line.identifier != id) continue
            val last = ChatBox.CHAT_LINES.size - 1
            // Later lines shift up one slot to close the gap, keeping the array dense for
            // chatLineCount.
            for (j in i until last) ChatBox.CHAT_LINES[j] = ChatBox.CHAT_LINES[j + 1]
            ChatBox.CHAT_LINES[last] = null
            ChatBox.NUM_CHAT_LINES -= 1
            // Updating the tick marks the chat as changed so it gets redrawn.
            MiniMenu.lastChatMessageTick = ClientState.serverTick
            return true
        }
        return false
    }

    override fun setChatLine(id: Int, message: String): Boolean {
        for (i in 0 until chatLineCount()) {
            val line = ChatBox.CHAT_LINES[i]
            if (line == null || line.identifier != id) continue
            line.message = message
            MiniMenu.lastChatMessageTick = ClientState.serverTick
            return true
        }
        return false
    }

    override fun addChatLine(type: Int, name: String?, message: String, clan: String?) {
        ChatLineWriter.storeLine(name, message, -1, name, clan, type, 0, name)
    }

    override fun setClipboard(text: String): Boolean {
        val clipboard = Console.clipboard ?: return false
        return try {
            clipboard.setContents(StringSelection(text), null)
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    override fun clipboard(): String? {
        val clipboard = Console.clipboard ?: return null
        return try {
            // A null result here means the clipboard is empty.
            clipboard.getContents(null)?.getTransferData(STRING_FLAVOR) as String?
        } catch (e: Exception) {
            // A non-text owner or a busy clipboard both mean "nothing readable".
            null
        }
    }

    override fun worldMapArea(out: IntArray): Boolean = PluginWorldMap.area(out)

    override fun projectWorldMap(worldX: Int, worldY: Int, out: IntArray): Boolean =
        PluginWorldMap.project(worldX, worldY, -1, out)

    override fun projectWorldMap(worldX: Int, worldY: Int, level: Int, out: IntArray): Boolean =
        PluginWorldMap.project(worldX, worldY, level, out)

    override fun worldMapTile(screenX: Int, screenY: Int, out: IntArray): Boolean =
        PluginWorldMap.tileAt(screenX, screenY, out)

    override fun setHintArrow(worldX: Int, worldY: Int, level: Int) {
        val arrow = HintArrow().apply {
            targetType = 2 // a fixed world tile
            arrowSprite = 0
            plane = level
            // The subtraction happens before the shift, and +256 aims at the tile's centre.
            x = (worldX - sceneBaseX() shl 9) + 256 // the tile's centre
            y = (worldY - sceneBaseY() shl 9) + 256
            height = 0
            distance = HINT_DISTANCE
            modelId = -1 // no tracked entity for a tile
        }
        // A fixed slot is reserved for plugins, so each new arrow replaces the previous one.
        PlayerUpdate.HINT_ARROWS[PLUGIN_HINT_ARROW] = arrow
    }

    override fun clearHintArrow() {
        PlayerUpdate.HINT_ARROWS[PLUGIN_HINT_ARROW] = null
    }

    override fun overrideSprite(spriteId: Int, image: Image?) {
        PluginSpriteOverrides.set(spriteId, image as? PluginImage)
    }

    /** Expands a paletted sprite into ARGB pixels, including its offset and border. */
    @JvmStatic
    fun spritePixels(type: SpriteType): PluginImage? {
        val indexes = type.pixels ?: return null
        val palette = type.pallete ?: return null
        // The image includes the leading offset and the trailing border, and those areas stay
        // transparent.
        val width = type.minX + type.width + type.borderX
        val height = type.minY + type.height + type.borderY
        if (width <= 0 || height <= 0) return null
        val argb = IntArray(width * height)
        val alpha = type.alpha
        for (y in 0 until type.height) {
            for (x in 0 until type.width) {
                val at = y * type.width + x
                val index = indexes[at].toInt() and 0xFF
                // Without an alpha channel, palette index 0 is transparent.
                val a = if (alpha != null) alpha[at].toInt() and 0xFF else if (index == 0) 0 else 255
                // An index outside the palette is left transparent rather than causing an error.
                if (a != 0 && index < palette.size) {
                    argb[(type.minY + y) * width + type.minX + x] = (a shl 24) or (palette[index] and 0xFFFFFF)
                }
            }
        }
        return PluginImage(width, height, argb)
    }

    override fun setVarcString(id: Int, value: String?) {
        val strings = VarcTypeList.VARC_STRING ?: return
        if (id in strings.indices) strings[id] = value
    }

    override fun addTooltip(text: String) = Tooltips.add(text)

    override fun addTooltip(panel: PanelComponent) = Tooltips.add(panel)

    override fun questCount(): Int = TypeLists.QUEST?.count ?: 0

    override fun questName(id: Int): String? {
        if (id !in 0 until questCount()) return null
        return TypeLists.QUEST!!.list(id).displayName()
    }

    override fun questState(id: Int): Int {
        if (id !in 0 until questCount()) return 0
        val quest = TypeLists.QUEST!!.list(id)
        val varps = quest.progressVarps() ?: emptyArray()
        val varbits = quest.progressVarbits() ?: emptyArray()
        // One entry per progress source, varps first: the current value and its start/end range.
        val sources = varps.size + varbits.size
        val values = IntArray(sources)
        val starts = IntArray(sources)
        val ends = IntArray(sources)
        for (i in 0 until sources) {
            // A null progress entry leaves its value, start and end at zero.
            val progress = (if (i < varps.size) varps[i] else varbits[i - varps.size]) ?: continue
            values[i] = if (i < varps.size) varp(progress[0]) else varbit(progress[0])
            starts[i] = progress[1]
            ends[i] = progress[2]
        }
        return QuestProgress.state(values, starts, ends)
    }

    override fun destinationTileX(): Int = if (hasDestination()) ComponentMinimap.minimapFlagX else -1

    override fun destinationTileY(): Int = if (hasDestination()) ComponentMinimap.minimapFlagY else -1

    private fun hasDestination(): Boolean {
        // The flag only counts as a destination while it lies inside the scene.
        val size = sceneSize()
        // Coordinate 0 is excluded, so a flag at 0 also means no destination.
        return ComponentMinimap.minimapFlagX in 1 until size && ComponentMinimap.minimapFlagY in 1 until size
    }

    override fun grandExchangeOffer(slot: Int, out: GrandExchangeOffer): Boolean {
        // The Grand Exchange has slots 0 to 5; out is filled only when the call returns true.
        if (slot !in 0 until 6) return false
        PluginRuntime.readGrandExchangeOffer(slot, out)
        return true
    }

    override fun actorOutline(actor: Actor, width: Int, feather: Int, argb: Int): Boolean {
        val toolkit = ClientState.activeToolkit ?: return false
        val entity = actor as? PathingEntity ?: return false
        // The same mask drawing the loc outlines use.
        ActorGeometry.request(entity)
        val mask = ActorGeometry.current(entity) ?: return false
        LocGeometry.drawOutline(toolkit, mask, width.coerceIn(1, 16), feather.coerceIn(0, 4), argb,
            PluginRuntime.viewX(), PluginRuntime.viewY())
        return true
    }

    override fun actorShape(actor: Actor, xs: IntArray, ys: IntArray): Int {
        val entity = actor as? PathingEntity ?: return 0
        ActorGeometry.request(entity)
        val mask = ActorGeometry.current(entity) ?: return 0
        return LocGeometry.hull(mask, xs, ys)
    }

    override fun hoveredTarget(out: HoveredTarget): Boolean {
        // Nothing is hovered while a menu is open.
        if (MiniMenu.isOpen) return false
        // A recorded pick is only current for the cycle it was made in and the next.
        if (PluginRuntime.topClickType < 0 || PluginRuntime.topCycle < ClientState.clientCycle - 1) return false
        return HoveredTargets.decode(
            PluginRuntime.topClickType,
            PluginRuntime.topParam0,
            PluginRuntime.topParam1,
            PluginRuntime.topUid,
            PluginRuntime.topOption,
            out,
        )
    }

    // Rotates a minimap offset (quarter tiles) as ComponentMinimap.drawEntity does; false past the rim.
    private fun projectDot(offsetX: Int, offsetY: Int, width: Int, height: Int, out: IntArray): Boolean {
        val follow = Camera.cameraCalculationType == 4
        val rotation = if (follow) Camera.camAngleY.toInt() and 0x3fff else (Camera.camAngleY.toInt() + Client.minimapRotation) and 0x3fff
        val maxRadius = Math.max(width / 2, height / 2) + 10
        if (maxRadius * maxRadius < offsetX * offsetX + offsetY * offsetY) return false
        var sinAngle = MathUtils.SINE[rotation]
        var cosAngle = MathUtils.COSINE[rotation]
        if (!follow) {
            cosAngle = cosAngle * 256 / (256 + Client.minimapZoom)
            sinAngle = sinAngle * 256 / (256 + Client.minimapZoom)
        }
        out[0] = offsetX * cosAngle + offsetY * sinAngle shr 14
        out[1] = offsetY * cosAngle - sinAngle * offsetX shr 14
        return true
    }
}
