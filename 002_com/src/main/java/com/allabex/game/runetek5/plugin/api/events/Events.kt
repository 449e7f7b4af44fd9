package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Player

/**
 * Each constant's id must equal its position in ALL, and COUNT must equal the size of ALL; adding
 * an event means appending it with the next id (41), updating COUNT to 42 and appending it to ALL
 * in the same order, or a lookup by id returns the wrong type. NPC_SPAWNED, PLAYER_SPAWNED,
 * ITEM_SPAWNED and INTERACTING_CHANGED pass the entity itself rather than a wrapper event, and
 * INTERFACE_OPENED and INTERFACE_CLOSED share the InterfaceChanged payload, so listeners tell them
 * apart only by the type they subscribed to.
 */
public object Events {

   /** An event dispatched every client tick  */
   @JvmField public val CLIENT_TICK: EventType<ClientTick> = EventType(0, "ClientTick")

   /** An event dispatched every game tick  */
   @JvmField public val GAME_TICK: EventType<GameTick> = EventType(1, "GameTick")

   /** An event dispatched when the game viewport is to be drawn  */
   @JvmField public val VIEWPORT_DRAW: EventType<ViewportDraw> = EventType(2, "ViewportDraw")

   /** An event dispatched when the frame is to be drawn  */
   @JvmField public val FRAME_DRAW: EventType<FrameDraw> = EventType(3, "FrameDraw")

   /** An event dispatched when a stat is modified  */
   @JvmField public val STAT_CHANGED: EventType<StatChanged> = EventType(4, "StatChanged")

   /** An event dispatched when a varp is modified  */
   @JvmField public val VARP_CHANGED: EventType<VarpChanged> = EventType(5, "VarpChanged")

   /** An event dispatched when a chat message is received  */
   @JvmField public val CHAT_MESSAGE: EventType<ChatMessage> = EventType(6, "ChatMessage")

   /** An event dispatched when an item container changes  */
   @JvmField public val ITEM_CONTAINER_CHANGED: EventType<ItemContainerChanged> = EventType(7, "ItemContainerChanged")

   /** An event dispatched when an entry is added to the client menu  */
   @JvmField public val MENU_ENTRY_ADDED: EventType<MenuEntryAdded> = EventType(8, "MenuEntryAdded")

   /** An event dispatched when a client menu entry option is clicked  */
   @JvmField public val MENU_OPTION_CLICKED: EventType<MenuOptionClicked> = EventType(9, "MenuOptionClicked")

   /** An event dispatched when the client modifies the game state value  */
   @JvmField public val GAME_STATE_CHANGED: EventType<GameStateChanged> = EventType(10, "GameStateChanged")

   /** An event dispatched when the client modifies the toolkit  */
   @JvmField public val TOOLKIT_CHANGED: EventType<ToolkitChanged> = EventType(11, "ToolkitChanged")

   /** An event dispatched when a client console command is executed  */
   @JvmField public val CONSOLE_COMMAND: EventType<ConsoleCommand> = EventType(12, "ConsoleCommand")

   /** An event dispatched when the client receives a key pressed event  */
   @JvmField public val KEY_PRESSED: EventType<KeyPressed> = EventType(13, "KeyPressed")

   /** An event dispatched when the client receives a mouse clicked event  */
   @JvmField public val MOUSE_CLICKED: EventType<MouseClicked> = EventType(14, "MouseClicked")

   /** An event dispatched when `Npc` is spawned  */
   @JvmField public val NPC_SPAWNED: EventType<Npc> = EventType(15, "NpcSpawned")

   /** An event dispatched when `Npc` is despawned  */
   @JvmField public val NPC_DESPAWNED: EventType<Npc> = EventType(16, "NpcDespawned")

   /** An event dispatched when `Player` is spawned  */
   @JvmField public val PLAYER_SPAWNED: EventType<Player> = EventType(17, "PlayerSpawned")

   /** An event dispatched when `Player` is despawned  */
   @JvmField public val PLAYER_DESPAWNED: EventType<Player> = EventType(18, "PlayerDespawned")

   /** An event dispatched when `GroundItem` is spawned  */
   @JvmField public val ITEM_SPAWNED: EventType<GroundItem> = EventType(19, "ItemSpawned")

   /** An event dispatched when `GroundItem` is despawned  */
   @JvmField public val ITEM_DESPAWNED: EventType<GroundItem> = EventType(20, "ItemDespawned")

   /** An event dispatched when an `Actor` has a hitsplat applied  */
   @JvmField public val HITSPLAT_APPLIED: EventType<HitsplatApplied> = EventType(21, "HitsplatApplied")

   /** An event dispatched when an `Actor` has an animation applied  */
   @JvmField public val ANIMATION_CHANGED: EventType<AnimationChanged> = EventType(22, "AnimationChanged")

   /** An event dispatched when an `Actor` has a different interaction target  */
   @JvmField public val INTERACTING_CHANGED: EventType<Actor> = EventType(23, "InteractingChanged")

   /** An event dispatched when an `Actor` has a different overhead text  */
   @JvmField public val OVERHEAD_TEXT_CHANGED: EventType<OverheadTextChanged> = EventType(24, "OverheadTextChanged")

   /** An event dispatched when a projectile is spawned  */
   @JvmField public val PROJECTILE_SPAWNED: EventType<ProjectileSpawned> = EventType(25, "ProjectileSpawned")

   /** An event dispatched when a spot animation is spawned  */
   @JvmField public val SPOT_ANIM_SPAWNED: EventType<SpotAnimSpawned> = EventType(26, "SpotAnimSpawned")

   /** An event dispatched when an interface is opened by the client  */
   @JvmField public val INTERFACE_OPENED: EventType<InterfaceChanged> = EventType(27, "InterfaceOpened")

   /** An event dispatched when an interface is closed by the client  */
   @JvmField public val INTERFACE_CLOSED: EventType<InterfaceChanged> = EventType(28, "InterfaceClosed")

   /** An event dispatched when the client sets a new top interface  */
   @JvmField public val TOP_INTERFACE_CHANGED: EventType<TopInterfaceChanged> = EventType(29, "TopInterfaceChanged")

   /** An event dispatched when the menu has finished building  */
   @JvmField public val MENU_BUILT: EventType<MenuBuilt> = EventType(30, "MenuBuilt")

   /** An event dispatched when the client receives a key released event  */
   @JvmField public val KEY_RELEASED: EventType<KeyReleased> = EventType(31, "KeyReleased")

   /** An event dispatched when the client receives a key typed event  */
   @JvmField public val KEY_TYPED: EventType<KeyTyped> = EventType(32, "KeyTyped")

   /** An event dispatched when the client receives a mouse wheel event  */
   @JvmField public val MOUSE_WHEEL: EventType<MouseWheel> = EventType(33, "MouseWheel")

   /** An event dispatched when the client modifies a setting  */
   @JvmField public val SETTING_CHANGED: EventType<SettingChanged> = EventType(34, "SettingChanged")

   /** An event dispatched when the client receives a key event  */
   @JvmField public val KEY_INPUT: EventType<KeyInput> = EventType(35, "KeyInput")

   /** An event dispatched when a loc is modified  */
   @JvmField public val LOC_CHANGED: EventType<LocChanged> = EventType(36, "LocChanged")

   /** Dispatched on server tick  */
   @JvmField public val SERVER_TICK: EventType<ServerTick> = EventType(37, "ServerTick")

   /** An event dispatched when a Grand Exchange offer is updated  */
   @JvmField public val GRAND_EXCHANGE_OFFER_CHANGED: EventType<GrandExchangeOfferChanged> = EventType(38, "GrandExchangeOfferChanged")

   /** An event dispatched when the minimap is to be drawn  */
   @JvmField public val MINIMAP_DRAW: EventType<MinimapDraw> = EventType(39, "MinimapDraw")

   /** An event dispatched when a loc animation changes  */
   @JvmField public val LOC_ANIMATION_CHANGED: EventType<LocAnimationChanged> = EventType(40, "LocAnimationChanged")

   /**
    * Total count of events
    */
   public const val COUNT: Int = 41

   /** All events, indexed by [EventType.id]  */
   @JvmField public val ALL: Array<out EventType<*>> = arrayOf(
      CLIENT_TICK,
      GAME_TICK,
      VIEWPORT_DRAW,
      FRAME_DRAW,
      STAT_CHANGED,
      VARP_CHANGED,
      CHAT_MESSAGE,
      ITEM_CONTAINER_CHANGED,
      MENU_ENTRY_ADDED,
      MENU_OPTION_CLICKED,
      GAME_STATE_CHANGED,
      TOOLKIT_CHANGED,
      CONSOLE_COMMAND,
      KEY_PRESSED,
      MOUSE_CLICKED,
      NPC_SPAWNED,
      NPC_DESPAWNED,
      PLAYER_SPAWNED,
      PLAYER_DESPAWNED,
      ITEM_SPAWNED,
      ITEM_DESPAWNED,
      HITSPLAT_APPLIED,
      ANIMATION_CHANGED,
      INTERACTING_CHANGED,
      OVERHEAD_TEXT_CHANGED,
      PROJECTILE_SPAWNED,
      SPOT_ANIM_SPAWNED,
      INTERFACE_OPENED,
      INTERFACE_CLOSED,
      TOP_INTERFACE_CHANGED,
      MENU_BUILT,
      KEY_RELEASED,
      KEY_TYPED,
      MOUSE_WHEEL,
      SETTING_CHANGED,
      KEY_INPUT,
      LOC_CHANGED,
      SERVER_TICK,
      GRAND_EXCHANGE_OFFER_CHANGED,
      MINIMAP_DRAW,
      LOC_ANIMATION_CHANGED,
   )
}
