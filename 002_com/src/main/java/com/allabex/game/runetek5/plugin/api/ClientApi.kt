package com.allabex.game.runetek5.plugin.api

/**
 * The host provides one implementation of this. A plugin asks the api for everything instead of
 * holding references to game objects.
 */
interface ClientApi {
    // session

    fun gameState(): GameState
    fun clientCycle(): Int
    fun serverTick(): Int

    // world

    fun localPlayer(): Player?
    fun playerCount(): Int
    /**
     * Index runs from 0 to below playerCount(); null means that slot is empty.
     */
    fun player(index: Int): Player?
    fun npcCount(): Int

    /**
     * Index runs from 0 to below npcCount(), unlike npcByIndex.
     */
    fun npc(index: Int): Npc?
    fun npcByIndex(index: Int): Npc?
    fun playerByIndex(index: Int): Player?

    fun groundItems(visitor: GroundItemVisitor)

    // stats and state

    fun skillXp(skill: Int): Int
    fun skillLevel(skill: Int): Int
    fun skillBaseLevel(skill: Int): Int
    fun varp(id: Int): Int
    fun varbit(id: Int): Int
    fun itemContainer(id: Int): ItemContainer?
    fun widget(interfaceId: Int, componentId: Int): Widget?

    // name lookups

    /** item name or null. */
    fun itemName(id: Int): String?

    /** npc name or null. */
    fun npcName(id: Int): String?

    /** loc name or null. */
    fun locName(id: Int): String?

    // viewport

    fun sceneBaseX(): Int
    /**
     * The scene base plus scene coordinates gives world tile coordinates, for example base 3200
     * plus 10 gives 3210.
     */
    fun sceneBaseY(): Int
    fun sceneSize(): Int

    /** id of the active graphics toolkit. */
    fun toolkitId(): Int

    /** projects a scene point to the screen into [out]; false when it can't be projected. */
    fun projectPoint(sceneX: Int, sceneY: Int, level: Int, heightOffset: Int, out: IntArray): Boolean

    /** tile counterpart of [projectPoint]. */
    fun projectTile(tileX: Int, tileY: Int, level: Int, heightOffset: Int, out: IntArray): Boolean

    // actor projection

    fun projectActor(actor: Actor, heightOffset: Int, out: IntArray): Boolean

    /** writes an actor's screen hull into xs/ys and returns the point count. */
    fun actorHull(actor: Actor, xs: IntArray, ys: IntArray): Int

    /**
     * Fills [out] the same way projectActor does, but for the minimap.
     */
    fun projectActorMinimap(actor: Actor, out: IntArray): Boolean

    // 3d tile footprint

    /** projects the corners of a square of [size] tiles into xs/ys. */
    fun tilePolygon(tileX: Int, tileY: Int, level: Int, size: Int, xs: IntArray, ys: IntArray): Boolean

    // ground visibility

    /** collision flags of a scene tile; see [CollisionFlags]. */
    fun collisionFlags(tileX: Int, tileY: Int, level: Int): Int

    // chat

    /** adds a message to the game chat. */
    fun chatMessage(text: String)

    // editable local chat history

    fun chatLineCount(): Int

    /**
     * Index runs from 0 to below chatLineCount(); the id needed by the edit calls comes from
     * ChatLineView.id().
     */
    fun chatLine(index: Int): ChatLineView?

    /** removes a line by id. */
    fun removeChatLine(id: Int): Boolean

    /** replaces a line's message. */
    fun setChatLine(id: Int, message: String): Boolean

    /** adds a local chat line. */
    fun addChatLine(type: Int, name: String?, message: String, clan: String?)

    /** false when the clipboard couldn't be set. */
    fun setClipboard(text: String): Boolean

    fun clipboard(): String?

    // world map

    /** writes the open world map's area into [out]; false when it is closed. */
    fun worldMapArea(out: IntArray): Boolean

    /** maps a world tile to world-map pixels. */
    fun projectWorldMap(worldX: Int, worldY: Int, out: IntArray): Boolean

    /** [projectWorldMap] on an explicit plane. */
    fun projectWorldMap(worldX: Int, worldY: Int, level: Int, out: IntArray): Boolean

    /** inverts [projectWorldMap]. */
    fun worldMapTile(screenX: Int, screenY: Int, out: IntArray): Boolean

    /** sets a hint arrow at a world tile. */
    fun setHintArrow(worldX: Int, worldY: Int, level: Int)

    fun clearHintArrow()

    // console

    /** prints to the client console. */
    fun consolePrint(text: String)

    // menu

    fun addMenuEntry(label: String, clickType: Int)

    // static definitions

    fun item(id: Int): ItemDefinition?
    fun npcType(id: Int): NpcDefinition?
    fun locType(id: Int): LocDefinition?

    /** visits every loc on the scene tile. */
    fun locsAt(tileX: Int, tileY: Int, level: Int, visitor: LocVisitor)

    // widgets

    fun widgetById(id: Int): Widget?

    fun topInterface(): Int

    /** visits the currently open interfaces. */
    fun openInterfaces(visitor: InterfaceVisitor)

    // menu entries

    fun menuEntryCount(): Int

    /**
     * Indices shift after removeMenuEntry or promoteMenuEntry, so read them again after any edit.
     */
    fun menuEntry(index: Int): MenuEntry?
    fun removeMenuEntry(index: Int): Boolean
    fun promoteMenuEntry(index: Int): Boolean
    fun renameMenuEntry(index: Int, option: String): Boolean
    fun retargetMenuEntry(index: Int, target: String): Boolean

    // input and camera

    fun mouseX(): Int

    fun mouseY(): Int

    /** whether the given mouse button is currently down. */
    fun isMouseButtonDown(button: Int): Boolean

    /** whether the given key is held. */
    fun isKeyHeld(keyCode: Int): Boolean

    fun hoveredTileX(): Int

    fun hoveredTileY(): Int

    fun cameraYaw(): Int

    fun cameraPitch(): Int

    fun cameraX(): Int

    fun cameraHeight(): Int

    fun cameraZ(): Int

    /** writes the minimap's area into [out]; false when unavailable. */
    fun minimapArea(out: IntArray): Boolean

    /** maps a tile to a minimap screen position. */
    fun projectMinimap(tileX: Int, tileY: Int, out: IntArray): Boolean
    // account vitals

    fun runEnergy(): Int

    /** carried weight. */
    fun weight(): Int

    /** current world id. */
    fun worldId(): Int

    /** current region id. */
    fun regionId(): Int

    // membership

    fun isMember(): Boolean

    // audio

    /** plays a sound effect once. */
    fun playSound(id: Int, volume: Int)

    // social

    fun friends(visitor: NameVisitor)

    fun ignores(visitor: NameVisitor)
    fun clanMembers(visitor: NameVisitor)

    fun friendsChatName(): String?

    fun isFriend(name: String?): Boolean
    fun isIgnored(name: String?): Boolean
    fun isInFriendsChat(name: String?): Boolean

    // client window

    /** whether the client window has focus. */
    fun isFocused(): Boolean

    /** posts a desktop notification; false when it couldn't post. */
    fun notify(text: String): Boolean

    /** asks the os to focus the window. */
    fun requestFocus(): Boolean

    // item prices

    fun itemPrice(id: Int): Int

    /** high-alch value. */
    fun itemHaPrice(id: Int): Int

    /** height of ground items on a scene tile. */
    fun groundItemHeight(sceneX: Int, sceneY: Int, level: Int): Int

    // instances

    /** whether the current map is an instance. */
    fun isInInstance(): Boolean

    /** moves a menu entry below the others. */
    fun deprioritizeMenuEntry(index: Int): Boolean

    /** adds a submenu and returns its id for [addSubmenuEntry]. */
    fun addSubmenu(label: String): Int

    /** appends an option to a submenu returned by addSubmenu. */
    fun addSubmenuEntry(submenu: Int, label: String, clickType: Int)

    // loc geometry

    fun resolveLoc(baseId: Int): Int

    /** writes the loc's screen hull into xs/ys and returns the point count. */
    fun locHull(tileX: Int, tileY: Int, level: Int, baseId: Int, xs: IntArray, ys: IntArray): Int

    /** writes the loc's clickbox into xs/ys and returns the point count. */
    fun locClickbox(tileX: Int, tileY: Int, level: Int, baseId: Int, xs: IntArray, ys: IntArray): Int

    /** draws a loc outline, false when the loc is not rendered in the scene. */
    fun locOutline(tileX: Int, tileY: Int, level: Int, baseId: Int, width: Int, feather: Int, argb: Int): Boolean

    /** decodes PNG bytes into a drawable image. */
    fun loadImage(png: ByteArray): Image?

    /** creates an image from ARGB pixels. */
    fun createImage(width: Int, height: Int, argb: IntArray): Image?

    /** registers a custom chat icon and returns its id. */
    fun addChatIcon(image: Image): Int

    // client vars and cursor
    fun varcInt(id: Int): Int

    /**
     * Returns null when the value is unset.
     */
    fun varcString(id: Int): String?

    fun setVarcString(id: Int, value: String?)

    /**
     * The hot spot is given in image pixels from the top-left corner.
     */
    fun setCursor(image: Image, hotX: Int, hotY: Int)

    fun resetCursor()

    /** rendered item icon image. */
    fun itemImage(itemId: Int, quantity: Int): Image?

    /** outline around a rendered item icon. */
    fun itemOutline(itemId: Int, quantity: Int, argb: Int): Image?

    /** recolors a rendered item silhouette. */
    fun itemFill(itemId: Int, quantity: Int, argb: Int): Image?

    /** latest rendered frame. */
    fun captureFrame(): Image?

    /** saves an image into [folder]; returns the written path, or null. */
    fun saveImage(image: Image, folder: String, name: String): String?

    /** copies an image to the clipboard. */
    fun copyImage(image: Image): Boolean

    // widget drag-and-drop

    fun isDraggingWidget(): Boolean

    /** the widget being dragged, or null. */
    fun draggedWidget(): Widget?

    /** the widget being dragged onto, or null. */
    fun draggedOnWidget(): Widget?

    fun itemPressedDuration(): Int

    // sprites

    /** a client sprite as an image. */
    fun spriteImage(spriteId: Int): Image?

    /** replaces a client sprite. */
    fun overrideSprite(spriteId: Int, image: Image?)

    // tooltips

    fun addTooltip(text: String)

    /**
     * This overload shows a structured panel instead of a single line.
     */
    fun addTooltip(panel: PanelComponent)

    // quests

    fun questCount(): Int

    fun questName(id: Int): String?

    fun questState(id: Int): Int

    // navigation

    fun destinationTileX(): Int

    fun destinationTileY(): Int

    // ge

    fun grandExchangeOffer(slot: Int, out: GrandExchangeOffer): Boolean

    // actor overlays and picking

    /** draws an actor's outline. */
    fun actorOutline(actor: Actor, width: Int, feather: Int, argb: Int): Boolean

    /** writes an actor's silhouette into xs/ys and returns the point count. */
    fun actorShape(actor: Actor, xs: IntArray, ys: IntArray): Int

    /** fills [out] with what the cursor is over. */
    fun hoveredTarget(out: HoveredTarget): Boolean
}
