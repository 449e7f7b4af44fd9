package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.plugin.PluginConfigImpl
import com.allabex.game.runetek5.plugin.PluginRegistration
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.PluginSchemaImpl.Entry
import com.allabex.game.runetek5.plugin.api.KeyCode
import com.allabex.game.runetek5.plugin.api.PluginConfig

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.round
import kotlin.math.sqrt

import lang.readResource

import unnamed.SubInterfaceCloser
import unnamed.SubInterfaceOpener

/**
 * The plugin manager: a modal window listing the loaded plugins with their switches, settings
 * pages and a colour picker, opened from a button it adds to the tab column.
 */
public object PluginManagerScreen {

  private const val WINDOW: Int = 742

  private const val ROOT: Int = 742 shl 16
  private const val BODY: Int = (742 shl 16) or 2
  private const val CLOSE: Int = (742 shl 16) or 14
  private const val TITLE: Int = (742 shl 16) or 15
  private const val POPUP: Int = (742 shl 16) or 16
  private const val POPUP_ITEMS: Int = (742 shl 16) or 21
  private const val POPUP_SCROLL: Int = (742 shl 16) or 22

  private const val TAB_ROOT: Int = 17104896
  private const val TAB_GRAPHICS: Int = 17104912
  private const val TAB_GRAPHICS_ICON: Int = 17104913
  private const val TAB_AUDIO: Int = 17104914
  private const val TAB_AUDIO_ICON: Int = 17104915
  private const val TAB_X_GRAPHICS: Int = 19
  private const val TAB_X_AUDIO: Int = 75
  private const val TAB_X_PLUGINS: Int = 131
  private const val TAB_Y: Int = 41
  private const val TAB_BUTTON: Int = 761

  private const val ICON_SLOT: Int = 25
  private const val ICON_GAP: Int = 8
  private const val HEIGHT: Int = 334
  private const val WIDTH: Int = 501
  private const val ROW_PITCH: Int = 28
  private const val TOOLBAR_Y: Int = 8
  private const val LIST_Y: Int = 40
  private const val VISIBLE_ROWS: Int = 9
  private const val MAX_SEARCH: Int = 30
  private const val SETTING_PITCH: Int = 24
  private const val DIM: Int = 0x9F9684
  private const val FAILED: Int = 0xE05050
  private const val CELL_WIDTH: Int = 18
  private const val CELL_HEIGHT: Int = 14
  private const val HUES: Int = 24
  private const val CHECK_LIGHT: Int = 0xC8C8C8
  private const val CHECK_DARK: Int = 0x7A7A7A
  private const val ALPHA_MASK: Int = -16777216
  private const val RGB_MASK: Int = 0xFFFFFF
  private const val BODY_HEIGHT: Int = 305
  private const val SCROLLBAR_X: Int = 481
  private const val LIST_BAR_Y: Int = 38
  private const val LIST_BAR_HEIGHT: Int = 263
  private const val TIP_FILL: Int = 0xFFFFA0
  private const val TIP_LINE: Int = 0
  private const val TIP_WIDTH: Int = 300
  private const val TIP_LINE_HEIGHT: Int = 13

  /** The first script argument of every hook this screen sets, marking it as the manager's. */
  public const val SENTINEL: Int = -635

  private const val A_OPEN: Int = 1
  private const val A_CLOSE: Int = 2
  private const val A_TOGGLE: Int = 3
  private const val A_SETTINGS: Int = 4
  private const val A_BACK: Int = 5
  private const val A_LIST_UP: Int = 6
  private const val A_LIST_DOWN: Int = 7
  private const val A_HOVER: Int = 8
  private const val A_LEAVE: Int = 9
  private const val A_SET_TOGGLE: Int = 10
  private const val A_SET_CHOICE: Int = 13
  private const val A_ITEM: Int = 14
  private const val A_POPUP_WHEEL: Int = 29
  private const val A_POPUP_CLOSE: Int = 15
  private const val A_EDIT: Int = 16
  private const val A_ROW_HOVER: Int = 17
  private const val A_ROW_LEAVE: Int = 18
  private const val A_WHEEL: Int = 19
  private const val A_COLOUR: Int = 20
  private const val A_KEYBIND: Int = 21
  private const val A_PICK_CELL: Int = 22
  private const val A_PICK_OK: Int = 23
  private const val A_PICK_CANCEL: Int = 24
  private const val A_PICK_HEX: Int = 25
  private const val A_PICK_ALPHA: Int = 26
  private const val A_PICK_RECENT: Int = 27
  private const val A_OPEN_PANEL: Int = 28
  private const val A_SEARCH: Int = 30
  private const val A_SORT: Int = 31
  private const val A_GEAR_HOVER: Int = 32
  private const val A_GEAR_LEAVE: Int = 33
  private const val A_LIST_UP_ROW: Int = 34
  private const val A_LIST_DOWN_ROW: Int = 35
  private const val A_PAGE_UP: Int = 36
  private const val A_PAGE_DOWN: Int = 37
  private const val A_THUMB_PRESS: Int = 38
  private const val A_THUMB_DRAG: Int = 39
  private const val A_BODY_PRESS: Int = 40

  /** The panel openers other modules register, keyed by plugin id. */
  private val panels = HashMap<String, () -> String?>()

  /** Registers a function that opens a panel for the plugin [id], returning null on success or why not. */
  @JvmStatic
  public fun registerPanel(id: String, opener: () -> String?) {
    panels[id] = opener
  }

  /** Forgets the panel for the plugin [id]. */
  @JvmStatic
  public fun unregisterPanel(id: String) {
    panels.remove(id)
  }

  /** Whether the manager's window is open. */
  @JvmField
  public var open: Boolean = false

  /** The colour pick shown in place of the list or settings, if any. */
  private var picking: Pick? = null

  private var pickEdit: Int = 0
  private var pickText: String = ""
  private var pickHexOutline: Int = -1
  private var pickHexValue: Int = -1
  private var pickAlphaOutline: Int = -1
  private var pickAlphaValue: Int = -1

  /** Recently picked colours, most recent first. */
  private val recentColours: MutableList<Int> = ArrayList()

  /** The keybind row currently listening for a key, if any. */
  private var capturing: Entry? = null
  private val keyOutline: HashMap<Int, Int> = HashMap()
  private val keyValue: HashMap<Int, Int> = HashMap()

  /** The plugin whose settings are showing, null while the list is. */
  private var selected: PluginRegistration? = null
  private var listTop: Int = 0
  private var searchText: String = ""
  private var searching: Boolean = false
  private var sortMode: Int = 0
  private var searchOutline: Int = -1
  private var searchValue: Int = -1
  private var sortOutline: Int = -1
  private var sortArrow: Int = -1
  private var sortHit: Component? = null
  private var sortOpen: Boolean = false

  /** Slot of each row's settings gear, swapped for the lit gear as it is pointed at. */
  private val gearSlots: HashMap<Int, Int> = HashMap()
  private var gears: Array<NativeSprite>? = null
  private var gearToolkit: Toolkit? = null

  private val buttons: MutableList<ClientPage.Button> = ArrayList()
  private val choices: MutableList<Choice> = ArrayList()
  private val popup = ClientPage.Popup(ROOT, BODY, POPUP, POPUP_ITEMS, POPUP_SCROLL, SENTINEL, A_ITEM, A_POPUP_CLOSE, A_POPUP_WHEEL)

  /** The dropdown setting whose list is open. */
  private var popupFor: Choice? = null
  private var editing: Entry? = null
  private var editText: String = ""
  private var editOutline: Int = -1
  private var editValue: Int = -1

  /** Each row's hit field by plugin index, for the tooltip. */
  private val rowHits: HashMap<Int, Component> = HashMap()

  /** The plugin whose description tooltip is shown, -1 for none. */
  private var tipFor: Int = -1
  private val numberOutline: HashMap<Int, Int> = HashMap()
  private val numberValue: HashMap<Int, Int> = HashMap()

  /** The settings page's content height. */
  private var settingsContent: Int = 0
  private var scrollBar: Int = -1
  private val drag = ClientPage.ThumbDrag()
  private var scrolledFor: PluginRegistration? = null

  /** The plugin manager's button, once the tab column carries it. */
  private var tabButton: Component? = null

  private var icon: NativeSprite? = null
  private var iconToolkit: Toolkit? = null
  private var iconAvailable: Boolean = true

  /** NATIVE_SPRITE_CACHE ids for the sprites the manager draws. */
  private const val ICON_SPRITE: Int = 2147418747

  private const val ICON_RESOURCE: String = "/plugins/icon.rgba"
  private const val ROW_ICON_SPRITE: Int = 2147418748
  private val rowIcons: HashMap<Int, NativeSprite> = HashMap()
  private var rowIconToolkit: Toolkit? = null

  /**
   * Adds the plugin manager's button to the tab column, moving the graphics and audio tabs to
   * make room, and keeps the sprites the manager draws uploaded.
   */
  @JvmStatic
  public fun tick() {
    if (open) {
      ensureRowIcons()
      ensureGears()
    }
    // With no tab column the remembered button is dropped, so the button is built again on the
    // next tick that finds the column.
    val column = Interface.peekComponent(TAB_ROOT) ?: run { tabButton = null; return }
    ensureIcon()
    var moved = moveTo(TAB_GRAPHICS, TAB_X_GRAPHICS)
    moved = moveTo(TAB_GRAPHICS_ICON, TAB_X_GRAPHICS) || moved
    moved = moveTo(TAB_AUDIO, TAB_X_AUDIO) || moved
    moved = moveTo(TAB_AUDIO_ICON, TAB_X_AUDIO + 4) || moved
    val mine = tabButton
    val children = column.slotChildren
    // The button counts as carried only while it still sits in its own slot; a column rebuilt
    // elsewhere loses it and the button is added again below.
    if (mine != null && children != null && mine.slotId < children.size && children[mine.slotId] === mine) {
      // The other tabs may be moved back by the column's own layout, so they are put in place
      // every tick and the column laid out only when one actually moved.
      if (moved) {
        Component.layoutChildren(false, column)
        Component.redrawComponent(column)
      }
      return
    }
    // The existing children are kept in order and the manager's parts are appended, so each new
    // part's slot id is the list size at the moment it is made.
    val list = ArrayList<Component>()
    children?.forEach { if (it != null) list.add(it) }
    list.add(
      ClientPage.sprite(TAB_ROOT, list.size, TAB_X_PLUGINS, TAB_Y, 40, 40, TAB_BUTTON, false, false, false),
    )
    if (iconAvailable) {
      list.add(
        ClientPage.sprite(TAB_ROOT, list.size, TAB_X_PLUGINS + 4, TAB_Y + 4, 32, 32, ICON_SPRITE, false, false, false),
      )
    }
    // The hit field goes last, over the frame and icon, so it takes the clicks; with no icon it
    // carries the label text itself.
    val hit = ClientPage.text(
      TAB_ROOT,
      list.size,
      TAB_X_PLUGINS,
      TAB_Y,
      40,
      40,
      494,
      if (iconAvailable) "" else "Plugins",
      0xEBE0BC,
      1,
      1,
      true,
    )
    hit.hasScript = true
    hit.addOptionName(0, "Plugins")
    hit.opBase = ""
    // The params mark the hook as the manager's, by the sentinel, with the action and an index of
    // zero.
    hit.params = arrayOf(SENTINEL, A_OPEN, 0)
    list.add(hit)
    column.slotChildren = list.toTypedArray()
    tabButton = hit
    Component.layoutChildren(false, column)
    Component.redrawComponent(column)
  }

  private fun moveTo(hash: Int, x: Int): Boolean {
    val c = Interface.peekComponent(hash) ?: return false
    // A component already at the x with an absolute x mode is not touched, so an unmoved column is
    // not laid out again.
    if (c.basePositionX == x && c.aspectXType.toInt() == 0) return false
    c.basePositionX = x
    c.aspectXType = 0
    return true
  }

  private fun ensureIcon() {
    if (!iconAvailable) return
    val toolkit = ClientState.activeToolkit ?: return
    // The cache may evict the sprite at any time, so it is put back whenever it is missing.
    if (Component.NATIVE_SPRITE_CACHE.get(ICON_SPRITE.toLong()) != null) return
    // A sprite belongs to the toolkit that made it; after a toolkit change it is created again.
    if (icon == null || iconToolkit !== toolkit) {
      icon = loadIcon(toolkit)
      iconToolkit = toolkit
      if (icon == null) {
        // A missing icon is not retried: the button stays the plain text one.
        iconAvailable = false
        tabButton = null
        return
      }
    }
    val sprite = icon ?: return
    // The cache size is charged at four bytes a pixel; a 32 by 32 icon costs 4096.
    Component.NATIVE_SPRITE_CACHE.put(sprite, ICON_SPRITE.toLong(), sprite.width * sprite.height * 4)
  }

  private fun loadIcon(toolkit: Toolkit): NativeSprite? {
    val blob = readResource(ICON_RESOURCE) ?: return null
    // The resource is a big-endian width and height, eight bytes in all, then width times height
    // ARGB words.
    if (blob.size < 8) return null
    val width = int(blob, 0)
    val height = int(blob, 4)
    // Sizes run from 1 to 64 a side, and a blob too short for all its pixels is refused; a 32 by
    // 32 icon needs 8 + 4096 bytes.
    if (width <= 0 || height <= 0 || width > 64 || height > 64 || blob.size < 8 + width * height * 4) return null
    val pixels = IntArray(width * height) { int(blob, 8 + it * 4) }
    return toolkit.createNativeSprite(pixels, 0, width, width, height, false)
  }

  /**
   * Uploads every loaded plugin's own icon, the way the manager's button is. A changed toolkit
   * drops the uploads, and they are created again.
   */
  private fun ensureRowIcons() {
    val toolkit = ClientState.activeToolkit ?: return
    if (rowIconToolkit !== toolkit) {
      rowIcons.clear()
      rowIconToolkit = toolkit
    }
    for (i in 0 until PluginRuntime.count) {
      ensureRowIcon(toolkit, i)
    }
  }

  private fun ensureRowIcon(toolkit: Toolkit, i: Int) {
    val icon = PluginRuntime.registrations[i]?.icon ?: return
    // Each plugin's icon takes its own cache id, offset from the first by its registry index.
    val id = (ROW_ICON_SPRITE + i).toLong()
    if (Component.NATIVE_SPRITE_CACHE.get(id) != null) return
    val sprite = rowIcons.getOrPut(i) {
      // A failed upload returns from the whole function, so nothing is cached and the next pass
      // tries again.
      toolkit.createNativeSprite(icon.pixels, 0, icon.width, icon.width, icon.height, false) ?: return
    }
    Component.NATIVE_SPRITE_CACHE.put(sprite, id, icon.width * icon.height * 4)
  }

  /**
   * Reads four bytes from at as one big-endian int; bytes 0x00 0x00 0x00 0x20 give 32.
   */
  private fun int(bytes: ByteArray, at: Int): Int =
    ((bytes[at].toInt() and 0xff) shl 24) or ((bytes[at + 1].toInt() and 0xff) shl 16) or
      ((bytes[at + 2].toInt() and 0xff) shl 8) or (bytes[at + 3].toInt() and 0xff)

  /** The button the column carries for the manager, or null before the column exists. */
  @JvmStatic
  public fun tabButton(): Component? = tabButton

  /** Toggles the manager from the console command, printing the outcome. */
  @JvmStatic
  public fun openFromCommand() {
    if (open) {
      close()
      Console.printToConsole("Plugin manager closed")
    } else {
      Console.printToConsole(open() ?: "Plugin manager open")
    }
  }

  private fun modalSlot(): Int {
    // The modal slot depends on the base window: slot 18 under window 548, slot 8 under any other.
    val slot = if (ClientState.BASE_WINDOW_ID == 548) 18 else 8
    // The component hash packs the interface id into the high sixteen bits and the child slot into
    // the low ones.
    return ClientState.BASE_WINDOW_ID shl 16 or slot
  }

  /** Opens the manager, returning null or why it cannot. */
  @JvmStatic
  public fun open(): String? {
    if (ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN) return "The plugin manager opens in the game"
    if (open) return null
    // The manager will not replace another modal window in the same slot.
    if (InterfaceManager.OPEN_INTERFACES.get(modalSlot()) != null) return "Close the open window first"
    if (SubInterfaceOpener.openSubInterface(WINDOW, modalSlot(), SubInterfaceType.MODAL, true) == null) {
      return "The window cannot be opened"
    }
    val root = Interface.getComponent(ROOT) ?: return "The window has no root"
    // The root is held to a fixed height with an absolute height mode before the layout passes
    // that follow.
    root.baseHeight = HEIGHT
    root.aspectHeightType = 0
    Component.redrawComponent(root)
    InterfaceManager.relayoutAgainstParent(root)
    Component.layoutChildren(false, root)
    Interface.getComponent(TITLE)?.apply {
      text = "Plugins"
      Component.redrawComponent(this)
    }
    Interface.getComponent(CLOSE)?.apply {
      hasScript = true
      addOptionName(0, "Close")
      params = arrayOf(SENTINEL, A_CLOSE, 0)
    }
    // The open flag is set before the rebuild, since the popup and edit paths only repaint while
    // it is true.
    open = true
    selected = null
    listTop = 0
    searchText = ""
    searching = false
    rebuild()
    return null
  }

  /** Closes the manager. */
  @JvmStatic
  public fun close() {
    if (!open) return
    picking = null
    searching = false
    closePopup()
    // The slot is read before anything else runs, and the window is shut only when the slot still
    // holds this interface, so another modal there is left open.
    val mine = InterfaceManager.OPEN_INTERFACES.get(modalSlot()) as SubInterface?
    open = false
    forget()
    if (mine != null && mine.interfaceId == WINDOW) {
      SubInterfaceCloser.closeSubInterface(true, true, mine)
    }
  }

  /** Forgets the manager's state without closing its window. */
  @JvmStatic
  public fun reset() {
    // The popup is closed while open is still true, so its arrow and outline are set back first.
    if (popupFor != null) closePopup()
    open = false
    selected = null
    picking = null
    drag.end()
    searching = false
    sortOpen = false
    tipFor = -1
    forget()
  }

  /**
   * Clears every remembered child slot and field; these indices point into the body's current
   * children and are wrong once the body is rebuilt.
   */
  private fun forget() {
    buttons.clear()
    choices.clear()
    numberOutline.clear()
    numberValue.clear()
    editing = null
    capturing = null
    keyOutline.clear()
    keyValue.clear()
    pickEdit = 0
    rowHits.clear()
    gearSlots.clear()
    searchOutline = -1
    searchValue = -1
    sortOutline = -1
    sortArrow = -1
    sortHit = null
    scrollBar = -1
    settingsContent = 0
  }

  /** Rewrites the body as the list, the colour picker, or the selected plugin's settings. */
  private fun rebuild() {
    // The popup and the tooltip point at components of the old page, so they go before the
    // children are replaced.
    closePopup()
    hideTip()
    val body = Interface.getComponent(BODY) ?: return
    // Slot maps are emptied first, because the page builders fill them again as they add children.
    forget()
    // The row icons are uploaded before the rows that draw them are built.
    ensureRowIcons()
    val children = ArrayList<Component>()
    // A fresh plugin opens at its top: a scroll left over from another one is not carried across.
    val target = selected
    if (target !== scrolledFor) {
      body.scrollY = 0
      scrolledFor = target
    }
    val pick = picking
    if (pick != null) pickerPage(children, pick) else if (target == null) listPage(children) else settingsPage(children, target)
    body.slotChildren = children.toTypedArray()
    // Only a settings page taller than the body scrolls by pixels.
    val page = 305
    val scrolls = target != null && pick == null && settingsContent > page
    // Whenever there is something to scroll, the body takes the wheel and presses and drags of
    // its scrollbar.
    val wheel = scrolls || target == null && pick == null && listed().size > VISIBLE_ROWS
    body.scrollHeight = if (scrolls) settingsContent else 0
    body.hasScript = wheel
    body.onMouseMove = if (wheel) arrayOf(SENTINEL, A_WHEEL, 0) else null
    body.onClick = if (wheel) arrayOf(SENTINEL, A_BODY_PRESS, 0) else null
    body.onHold = if (wheel) arrayOf(SENTINEL, A_THUMB_DRAG, 0) else null
    if (!wheel) drag.end()
    // The list scrolls by rebuilding from listTop, so the body itself stays at pixel offset zero
    // unless the settings page scrolls.
    if (!scrolls) body.scrollY = 0
    Component.layoutChildren(false, body)
    // Re-clamps the kept offset against the new content height and places the new scrollbar's
    // thumb.
    this.scrollTo(body.scrollY)
  }

  /** Scrolls the body to [y], clamped to its content, and moves the scrollbar thumb to match. */
  private fun scrollTo(y: Int) {
    val body = Interface.getComponent(BODY) ?: return
    val page = 305
    // The largest offset is content minus viewport, never below zero; content of 400 allows up to
    // 95.
    val most = maxOf(0, body.scrollHeight - page)
    body.scrollY = y.coerceIn(0, most)
    if (scrollBar >= 0 && most > 0) {
      ClientPage.placePageScrollbar(BODY, scrollBar, body.scrollY, page, body.scrollHeight)
      Component.layoutChildren(false, body)
    }
    Component.redrawComponent(body)
  }

  /** Moves the settings page or the list to follow a dragged scrollbar thumb at mouse [y]. */
  private fun dragThumb(y: Int) {
    val body = Interface.getComponent(BODY) ?: return
    if (selected != null) {
      // On the settings page the drag maps to a pixel offset over the 305 pixel track; a returned
      // value below zero means no drag is active.
      val at = drag.hold(y, 0, 305, ClientPage.pageThumb(305, maxOf(1, body.scrollHeight)), body.scrollHeight - 305)
      if (at >= 0) scrollTo(at)
      return
    }
    val rows = listed().size
    // In the list the drag maps to a top row from 0 to rows minus nine along the list's track.
    val row = drag.hold(y, LIST_BAR_Y, LIST_BAR_HEIGHT, listThumb(rows), rows - VISIBLE_ROWS)
    // The list is rebuilt only when the top row actually changes, since each rebuild replaces
    // every child.
    if (row >= 0 && row != listTop) {
      listTop = row
      rebuild()
    }
  }

  /** Scrolls the settings body by [notches] setting rows. */
  @JvmStatic
  public fun scrollBy(notches: Int) {
    val body = Interface.getComponent(BODY) ?: return
    scrollTo(body.scrollY + notches * SETTING_PITCH)
  }

  /** The body's scroll offset, its content height and its viewport height. */
  @JvmStatic
  public fun scrollPosition(): IntArray {
    val body = Interface.getComponent(BODY) ?: return intArrayOf(0, 0, 305)
    // Returns offset, content height and viewport height; with no body it reports an empty 305
    // pixel view.
    return intArrayOf(body.scrollY, body.scrollHeight, 305)
  }

  private fun button(
    children: ArrayList<Component>,
    label: String,
    selected: Boolean,
    action: Int,
    index: Int,
    x: Int,
    y: Int,
    width: Int,
  ) {
    buttons.add(ClientPage.button(BODY, children, label, selected, SENTINEL, action, index, A_HOVER, A_LEAVE, buttons.size, x, y, width))
  }

  /** Whether [entry] passes the search, by name, id or author. */
  private fun matches(entry: PluginRegistration): Boolean {
    val query = searchText.trim()
    if (query.isEmpty()) return true
    val d = entry.descriptor
    return d.name.contains(query, ignoreCase = true) ||
      d.id.contains(query, ignoreCase = true) ||
      d.author.contains(query, ignoreCase = true)
  }

  /** Whether [entry]'s plugin did not fail to load and is switched on. */
  internal fun enabled(entry: PluginRegistration): Boolean = entry.state != 3 && isOn(entry)

  /** The entries that pass the search, in the chosen sort, as registry indices. */
  private fun listed(): ArrayList<Int> {
    val out = ArrayList<Int>()
    for (i in 0 until PluginRuntime.count) {
      val entry = PluginRuntime.registrations[i] ?: continue
      if (matches(entry)) out.add(i)
    }
    // Name order ignores case and also breaks ties in the other sort modes.
    val byName = Comparator<Int> { a, b ->
      PluginRuntime.registrations[a]!!.descriptor.name.compareTo(PluginRuntime.registrations[b]!!.descriptor.name, ignoreCase = true)
    }
    when (sortMode) {
      1 -> out.sortWith(byName.reversed())
      2 -> out.sortWith((PluginManagerScreenListedInlinedCompareByClosure<Int>() as Comparator<Int>).then(byName))
      3 -> out.sortWith((PluginManagerScreenListedInlinedCompareByClosure2<Int>() as Comparator<Int>).then(byName))
      else -> out.sortWith(byName)
    }
    return out
  }

  private fun listPage(children: ArrayList<Component>) {
    toolbar(children)
    val shown = listed()
    // Sort, search and a shrinking list all shift where the rows sit, so an old offset is
    // clamped back into the list the page now has.
    listTop = listTop.coerceIn(0, maxOf(0, shown.size - VISIBLE_ROWS))
    if (shown.isEmpty()) {
      val why = if (PluginRuntime.count == 0) "No plugins." else "No plugins match \"${searchText.trim()}\"."
      children.add(
        ClientPage.text(BODY, children.size, 0, 48, 501, 16, 495, why, 0x9F9684, 1, 1, false),
      )
      return
    }
    val scrolls = shown.size > VISIBLE_ROWS
    val right = if (scrolls) 475 else 489 // the scrollbar takes the right hand strip
    val x0 = 45
    val height = 25
    var y = LIST_Y + 4
    // The last shown row: a list scrolled to its end shows fewer rows than a full page.
    val last = minOf(shown.size, listTop + VISIBLE_ROWS)
    for (n in listTop until last) {
      val i = shown[n]
      val entry = PluginRuntime.registrations[i] ?: continue
      // The row's hit field goes down first, under the row's own buttons.
      val row = ClientPage.text(BODY, children.size, 6, y - 4, right - 6, height, 494, "", 0xEBE0BC, 0, 0, false)
      row.hasScript = true
      row.onMouseOver = arrayOf(SENTINEL, A_ROW_HOVER, i)
      row.onMouseLeaveScript = arrayOf(SENTINEL, A_ROW_LEAVE, i)
      children.add(row)
      rowHits[i] = row
      // The plugin's own icon, where it has one.
      if (entry.icon != null) {
        children.add(ClientPage.sprite(BODY, children.size, 12, y - 1, height, height, ROW_ICON_SPRITE + i, false, false, false))
      }
      children.add(ClientPage.text(BODY, children.size, x0, y, 190, 16, 495, entry.descriptor.name, 0xEBE0BC, 0, 1, true))
      val detail = detailLine(entry, true)
      val detailColour = if (entry.state == 3) 0xE05050 else 0x9F9684
      children.add(ClientPage.text(BODY, children.size, x0, y + 13, right - x0, 12, 494, detail, detailColour, 0, 1, false))
      // The switch at the right edge, then the settings gear and the panel button to its left.
      var buttonsRight = right - 14
      val on = isOn(entry)
      if (switchable(entry)) {
        ClientPage.tickbox(BODY, children, on, SENTINEL, A_TOGGLE, i, buttonsRight, y + 5, if (on) "Turn off" else "Turn on")
      }
      if (hasSettings(entry)) {
        buttonsRight -= 30
        gear(children, entry, i, buttonsRight, y + 2)
      }
      // A running plugin with a registered panel gets a button that opens it.
      if (entry.context != null && panels.containsKey(entry.descriptor.id)) {
        val openWidth = ClientPage.textWidth(3793, "Open") + 30
        buttonsRight -= openWidth + 10
        button(children, "Open", false, A_OPEN_PANEL, i, buttonsRight, y - 2, openWidth)
      }
      // Divider lines sit only between rows, never under the last one shown.
      if (n < last - 1) {
        children.add(ClientPage.rect(BODY, children.size, 6, y + ROW_PITCH - 3, right - 6, 1, 0x5F5B52, true))
      }
      y += ROW_PITCH
    }
    if (scrolls) listScrollbar(children, shown.size)
  }

  /** The search box, the sort dropdown and the rule under them. */
  private fun toolbar(children: ArrayList<Component>) {
    val x = 12
    val y = TOOLBAR_Y
    val height = 19
    // A fill rectangle then an outline rectangle; the outline's slot is kept so focus can recolour
    // it without a rebuild.
    children.add(ClientPage.rect(BODY, children.size, x, y, SEARCH_WIDTH, height, 0x2E2B26, true))
    searchOutline = children.size
    // The outline slot is recorded as the size before the add, which is the index the outline
    // takes.
    children.add(ClientPage.rect(BODY, children.size, x, y, SEARCH_WIDTH, height, if (searching) 0xB2AA9F else 0x5F5B52, false))
    searchValue = children.size
    val empty = searchText.isEmpty() && !searching
    val value = ClientPage.text(
      BODY,
      children.size,
      x + 4,
      y,
      SEARCH_WIDTH - 8,
      height,
      495,
      if (empty) "Search plugins" else searchShown(),
      if (empty) 0x9F9684 else 0xEBE0BC,
      0,
      1,
      false,
    )
    value.hasScript = true
    value.addOptionName(0, "Search")
    value.opBase = ""
    value.params = arrayOf(SENTINEL, A_SEARCH, 0)
    children.add(value)
    // The sort dropdown, as wide as its widest option.
    val longest = SORTS.maxOf { ClientPage.textWidth(494, it) }
    val width = longest + 25
    val right = 489
    children.add(ClientPage.text(BODY, children.size, right - width - 50, y, 44, height, 494, "Sort", 0x9F9684, 2, 1, false))
    val parts = IntArray(3)
    // The dropdown writes the child slots of its outline and arrow into parts, which the popup
    // recolours later.
    sortHit = ClientPage.dropdown(BODY, children, "Sort", SORTS[sortMode], 0xEBE0BC, SENTINEL, A_SORT, 0, right, y + 1, width, parts)
    sortOutline = parts[0]
    sortArrow = parts[1]
    children.add(ClientPage.rect(BODY, children.size, 6, LIST_Y - 6, right, 1, 0x5F5B52, true))
  }

  /** The search text as it is drawn in the box, with a caret while it is being typed. */
  private fun searchShown(): String = fitText(if (searching) "$searchText|" else searchText, SEARCH_WIDTH - 8)

  private fun listScrollbar(children: ArrayList<Component>, rows: Int) {
    val track = ClientPage.scrollTrack(LIST_BAR_HEIGHT)
    // Called only when rows exceed nine, so the divisor is always at least one.
    val most = rows - VISIBLE_ROWS
    val thumbHeight = listThumb(rows)
    // The thumb is placed in proportion to the top row; at the last row it meets the track's
    // bottom.
    val thumbY = (track - thumbHeight) * listTop / most
    ClientPage.scrollbar(BODY, children, SCROLLBAR_X, LIST_BAR_Y, LIST_BAR_HEIGHT, thumbY, thumbHeight, SENTINEL, A_LIST_UP_ROW, A_LIST_DOWN_ROW, A_THUMB_PRESS)
    // A click on the track above or below the thumb pages the list.
    val trackTop = LIST_Y + 14
    // Each paging hit covers only the track on its side of the thumb, and is left out at the
    // matching end of the list.
    if (listTop > 0) trackHit(children, "Scroll up", A_LIST_UP, trackTop, thumbY)
    if (listTop < most) {
      trackHit(children, "Scroll down", A_LIST_DOWN, trackTop + thumbY + thumbHeight, track - thumbY - thumbHeight)
    }
  }

  /** The list scrollbar's thumb length for [rows] rows: proportional to what is shown. */
  private fun listThumb(rows: Int): Int = maxOf(12, ClientPage.scrollTrack(LIST_BAR_HEIGHT) * VISIBLE_ROWS / rows)

  private fun trackHit(children: ArrayList<Component>, option: String, action: Int, y: Int, height: Int) {
    // A side with no track left, such as above a thumb at the top, gets no hit field.
    if (height <= 0) return
    ClientPage.hit(BODY, children, SCROLLBAR_X, y, 16, height, SENTINEL, action, 0, option)
  }

  private fun scrollListBy(rows: Int) {
    val before = listTop
    listTop = (listTop + rows).coerceIn(0, maxOf(0, listed().size - VISIBLE_ROWS))
    if (listTop != before) rebuild()
  }

  /** The row's settings gear: a sprite swapped for the lit one while the pointer is over its hit field. */
  private fun gear(children: ArrayList<Component>, entry: PluginRegistration, index: Int, x: Int, y: Int) {
    // The gear sprite's slot is stored so hovering can swap its sprite without a rebuild.
    gearSlots[index] = children.size
    children.add(ClientPage.sprite(BODY, children.size, x, y, GEAR_SIZE, GEAR_SIZE, GEAR_SPRITE, false, false, false))
    val hit = ClientPage.text(BODY, children.size, x, y, GEAR_SIZE, GEAR_SIZE, 494, "", 0xEBE0BC, 1, 1, false)
    hit.hasScript = true
    hit.addOptionName(0, "Settings")
    hit.opBase = entry.descriptor.name
    hit.params = arrayOf(SENTINEL, A_SETTINGS, index)
    hit.onMouseOver = arrayOf(SENTINEL, A_GEAR_HOVER, index)
    hit.onMouseLeaveScript = arrayOf(SENTINEL, A_GEAR_LEAVE, index)
    children.add(hit)
  }

  private const val GEAR_SIZE: Int = 20
  private const val GEAR_SPRITE: Int = 2147418746
  private const val GEAR_LIT_SPRITE: Int = 2147418745

  private fun ensureGears() {
    val toolkit = ClientState.activeToolkit ?: return
    if (gears == null || gearToolkit !== toolkit) {
      // Both gears are made before either is stored; if one fails, neither is kept and the next
      // tick tries again.
      val plain = toolkit.createNativeSprite(gearPixels(GEAR_SIZE, lit = false), 0, GEAR_SIZE, GEAR_SIZE, GEAR_SIZE, false) ?: return
      val lit = toolkit.createNativeSprite(gearPixels(GEAR_SIZE, lit = true), 0, GEAR_SIZE, GEAR_SIZE, GEAR_SIZE, false) ?: return
      gears = arrayOf(plain, lit)
      gearToolkit = toolkit
    }
    val pair = gears ?: return
    // Each gear is put back into the cache separately whenever it has been evicted.
    if (Component.NATIVE_SPRITE_CACHE.get(GEAR_SPRITE.toLong()) == null) {
      Component.NATIVE_SPRITE_CACHE.put(pair[0], GEAR_SPRITE.toLong(), GEAR_SIZE * GEAR_SIZE * 4)
    }
    if (Component.NATIVE_SPRITE_CACHE.get(GEAR_LIT_SPRITE.toLong()) == null) {
      Component.NATIVE_SPRITE_CACHE.put(pair[1], GEAR_LIT_SPRITE.toLong(), GEAR_SIZE * GEAR_SIZE * 4)
    }
  }

  /**
   * The gear glyph, drawn procedurally: eight teeth around a round body with a hole, four samples
   * a pixel for soft edges, shaded top to bottom inside a darker outline. [lit] gives the brighter
   * face shown while the pointer is over it.
   */
  @JvmStatic
  public fun gearPixels(size: Int, lit: Boolean): IntArray {
    val gear = IntArray(size * size)
    val c = size / 2f
    val outer = size * 0.49f
    val root = size * 0.38f
    val bore = size * 0.12f
    val border = 1f
    val high = if (lit) 0xFFF2D8 else 0xB4B0A6
    val low = if (lit) 0xC9A85C else 0x5C5850
    val edge = if (lit) 0x3A2C10 else 0x1E1C18
    for (py in 0 until size) {
      for (px in 0 until size) {
        var inside = 0
        var coverHard = 0
        for (s in 0 until 4) {
          // Four samples a pixel, at quarter offsets on a two by two grid, measured from the
          // centre.
          val ox = px + 0.25f + (s and 1) * 0.5f - c
          val oy = py + 0.25f + (s shr 1) * 0.5f - c
          val d = gearDistance(ox, oy, outer, root, bore)
          // A sample with distance at or below zero is inside the gear; one a full pixel further
          // in counts as inside the outline.
          if (d <= 0f) {
            inside++
            if (d <= -border) coverHard++
          }
        }
        if (inside == 0) continue
        // The face shades from the high colour at the top row to the low colour at the bottom.
        val base = blend(high, low, py.toFloat() / (size - 1))
        val body = blend(edge, base, coverHard / 4f)
        // Alpha follows coverage: 0, 63, 127, 191 or 255 for 0 to 4 inside samples.
        gear[py * size + px] = ((inside * 255 / 4) shl 24) or body
      }
    }
    return gear
  }

  /**
   * A signed distance: below zero inside the gear, above it outside, combining body, teeth and
   * bore.
   */
  private fun gearDistance(x: Float, y: Float, outer: Float, root: Float, bore: Float): Float {
    val r = sqrt(x * x + y * y)
    val beta = atan2(y, x)
    // One tooth every eighth of a turn, pi / 4 radians apart.
    val step = 0.7853982f
    val spoke = beta / step
    // The arc length from the nearest tooth centreline at this radius, used for the tooth width.
    val off = abs(spoke - round(spoke)) * step * r
    // Inside means inside the root circle, or inside a tooth and within the outer radius, and in
    // both cases outside the bore.
    return maxOf(
      minOf(r - root, maxOf(off - outer * 0.3f, r - outer)),
      bore - r,
    )
  }

  private fun blend(a: Int, b: Int, t: Float): Int {
    // The weight is clamped to 0 to 1, and each of the three colour channels is mixed alone; alpha
    // is dropped.
    val k = t.coerceIn(0f, 1f)
    fun ch(shift: Int): Int =
      (((a shr shift) and 0xFF) * (1 - k) + ((b shr shift) and 0xFF) * k).toInt()
    return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
  }

  /** A plugin's second line: its version, author and source, or why it failed to load. */
  private fun detailLine(entry: PluginRegistration, withSource: Boolean): String {
    val d = entry.descriptor
    if (entry.state == 3) return "failed: ${entry.error ?: "?"}"
    val line = StringBuilder("Version ${d.version}")
    if (d.author.isNotEmpty()) line.append(" \u00b7 by ${d.author}")
    if (withSource) line.append(" \u00b7 ${if (entry.builtIn) "built in" else entry.source}")
    // Only a built in plugin with no enabled setting of its own gets the always on note.
    if (entry.builtIn && !switchable(entry)) line.append(" \u00b7 always on")
    return line.toString()
  }

  /** Whether [entry]'s enable can be flipped from the list. */
  private fun switchable(entry: PluginRegistration): Boolean {
    // A plugin that failed to load can be switched only while it still reports itself as loadable.
    if (!entry.builtIn) return entry.state != 3 || entry.loadable()
    // A built in plugin switches itself off only where it declared an enabled setting.
    return enabledEntry(entry) != null
  }

  /** The switch settings entry named `enabled`, the convention the switch rides on. */
  private fun enabledEntry(entry: PluginRegistration): Entry? =
    entry.context?.schema?.entries?.firstOrNull { it.key == "enabled" && it.kind == 0 }

  private fun isOn(entry: PluginRegistration): Boolean {
    // A plugin that is not built in is on exactly while it has a running context.
    if (!entry.builtIn) return entry.context != null
    // A built in plugin with no enabled setting, or with no context, counts as on.
    val schema = enabledEntry(entry) ?: return true
    val context = entry.context ?: return true
    return context.config().getBoolean("enabled", schema.defaultInt == 1)
  }

  /** Whether a running plugin has at least one setting beyond the switch. */
  private fun hasSettings(entry: PluginRegistration): Boolean {
    val context = entry.context ?: return false
    return context.schema.entries.any { it.key != "enabled" }
  }

  private fun toggle(entry: PluginRegistration) {
    if (entry.builtIn) {
      val schema = enabledEntry(entry) ?: return
      val context = entry.context ?: return
      val now = !context.config().getBoolean("enabled", schema.defaultInt == 1)
      context.config().setBoolean("enabled", now)
      context.config().save()
      PluginRuntime.settingChanged(entry, "enabled")
      return
    }
    // The plugin is turned on when it has no context and off when it has one, and the runtime's
    // message goes to the console.
    Console.printToConsole(PluginRuntime.setPluginEnabled(entry, entry.context == null))
  }

  private fun settingsPage(children: ArrayList<Component>, entry: PluginRegistration) {
    val context = entry.context
    val x = 12
    children.add(ClientPage.text(BODY, children.size, 0, 2, 501, 18, 4040, entry.descriptor.name, 0xEBE0BC, 1, 1, true))
    children.add(
      ClientPage.text(BODY, children.size, 0, 20, 501, 12, 494, detailLine(entry, false), 0x9F9684, 1, 1, false),
    )
    // Back is centred at its label's width.
    val backWidth = ClientPage.textWidth(3793, "Back") + 30
    if (context == null) {
      children.add(
        ClientPage.text(BODY, children.size, 0, 48, 501, 16, 495, "Turn the plugin on to change its settings.", 0x9F9684, 1, 1, false),
      )
      button(children, "Back", false, A_BACK, 0, (501 - backWidth) / 2, 275, backWidth)
      return
    }
    val config = context.config()
    val entries = context.schema.entries
    val y0 = 40
    // Every dropdown on the page is as wide as the widest option of any dropdown setting, plus 21
    // pixels.
    val longest = entries.maxOfOrNull { e -> e.options?.maxOfOrNull { ClientPage.textWidth(494, it) } ?: 0 } ?: 0
    val dropdownWidth = longest + 21
    // Count the rows first: when the page runs past the body, the scrollbar takes the right hand strip.
    val page = 305
    var rows = 0
    for (entry in entries) if (entry.key == "enabled" && entry.kind == 0) continue else rows++
    val content = maxOf(275, y0 + rows * SETTING_PITCH + 8) + 30
    val scrolls = content > page
    val right = if (scrolls) 473 else 489
    var y = y0
    val mine = entries
    for (i in mine.indices) {
      val entry = mine[i]
      // The enabled switch lives on the list row, not here.
      if (entry.key == "enabled" && entry.kind == 0) continue
      children.add(ClientPage.text(BODY, children.size, x, y, 477, 16, 495, entry.label, 0xEBE0BC, 0, 1, true))
      // Kinds: 0 a switch, 1 a number, 2 a choice, 3 text, 4 a colour, 5 a key.
      when (entry.kind) {
        0 -> {
          val on = config.getBoolean(entry.key, entry.defaultInt == 1)
          ClientPage.tickbox(BODY, children, on, SENTINEL, A_SET_TOGGLE, i, right - 14, y + 1, if (on) "Turn off" else "Turn on")
        }
        1 -> {
          val value = config.getInt(entry.key, entry.defaultInt)
          val bx = right - NUMBER_BOX_WIDTH
          children.add(ClientPage.text(BODY, children.size, x, y + 1, bx - x - 6, 16, 494, "${entry.min} to ${entry.max}", 0x9F9684, 2, 1, false))
          children.add(ClientPage.rect(BODY, children.size, bx, y - 1, NUMBER_BOX_WIDTH, 19, 0x2E2B26, true))
          numberOutline[i] = children.size
          children.add(ClientPage.rect(BODY, children.size, bx, y - 1, NUMBER_BOX_WIDTH, 19, 0x5F5B52, false))
          numberValue[i] = children.size
          val text = ClientPage.text(BODY, children.size, bx, y - 1, NUMBER_BOX_WIDTH, 19, 495, value.toString(), 0xEBE0BC, 1, 1, false)
          text.hasScript = true
          text.addOptionName(0, "Edit")
          text.opBase = ""
          text.params = arrayOf(SENTINEL, A_EDIT, i)
          children.add(text)
        }
        2 -> {
          val value = config.get(entry.key, entry.defaultText)
          val parts = IntArray(3)
          val hit = ClientPage.dropdown(BODY, children, entry.label, value, 0xEBE0BC, SENTINEL, A_SET_CHOICE, choices.size, right, y, dropdownWidth, parts)
          choices.add(Choice(entry, hit, parts[0], parts[1]))
        }
        3 -> {
          val value = config.get(entry.key, entry.defaultText)
          val bx = right - TEXT_BOX_WIDTH
          children.add(ClientPage.rect(BODY, children.size, bx, y - 1, TEXT_BOX_WIDTH, 19, 0x2E2B26, true))
          // Text fields reuse the number slot maps, since one edit path serves both kinds.
          numberOutline[i] = children.size
          children.add(ClientPage.rect(BODY, children.size, bx, y - 1, TEXT_BOX_WIDTH, 19, 0x5F5B52, false))
          numberValue[i] = children.size
          val text = ClientPage.text(BODY, children.size, bx + 4, y - 1, TEXT_BOX_WIDTH - 8, 19, 495, fitText(value, TEXT_BOX_WIDTH - 8), 0xEBE0BC, 0, 1, false)
          text.hasScript = true
          text.addOptionName(0, "Edit")
          text.opBase = ""
          text.params = arrayOf(SENTINEL, A_EDIT, i)
          children.add(text)
        }
        4 -> {
          val argb = config.getColour(entry.key, entry.defaultInt)
          val bx = right - SWATCH_WIDTH
          // For a colour setting, a max of 1 means the colour carries alpha, and its hex shows
          // eight digits.
          children.add(ClientPage.text(BODY, children.size, x, y + 1, bx - x - 8, 16, 494, hexOf(argb, entry.max == 1), 0x9F9684, 2, 1, false))
          swatch(children, bx, y - 1, SWATCH_WIDTH, 19, argb)
          val hit = ClientPage.text(BODY, children.size, bx, y - 1, SWATCH_WIDTH, 19, 494, "", 0xEBE0BC, 1, 1, false)
          hit.hasScript = true
          hit.addOptionName(0, "Pick")
          hit.opBase = entry.label
          hit.params = arrayOf(SENTINEL, A_COLOUR, i)
          children.add(hit)
        }
        5 -> {
          val code = config.getInt(entry.key, entry.defaultInt)
          val bx = right - KEY_BOX_WIDTH
          children.add(ClientPage.rect(BODY, children.size, bx, y - 1, KEY_BOX_WIDTH, 19, 0x2E2B26, true))
          keyOutline[i] = children.size
          children.add(ClientPage.rect(BODY, children.size, bx, y - 1, KEY_BOX_WIDTH, 19, 0x5F5B52, false))
          keyValue[i] = children.size
          val text = ClientPage.text(BODY, children.size, bx, y - 1, KEY_BOX_WIDTH, 19, 495, KeyCode.name(code), 0xEBE0BC, 1, 1, false)
          text.hasScript = true
          text.addOptionName(0, "Set")
          text.opBase = ""
          text.params = arrayOf(SENTINEL, A_KEYBIND, i)
          children.add(text)
        }
      }
      y += SETTING_PITCH
    }
    // When y has not moved, nothing but the switch was in the schema.
    if (y == y0) {
      children.add(
        ClientPage.text(BODY, children.size, 0, y0, 501, 16, 495, "This plugin has no settings beyond its switch.", 0x9F9684, 1, 1, false),
      )
    }
    // Back sits after the last setting line; a short list holds it at its place further down.
    val backY = maxOf(275, y + 8)
    button(children, "Back", false, A_BACK, 0, (501 - backWidth) / 2, backY, backWidth)
    // The content height counts the Back row; the scrollbar appears only past the 305 pixel
    // viewport.
    settingsContent = backY + 30
    if (settingsContent > page) {
      scrollBar = ClientPage.scrollbar(BODY, children, 481, 0, page, 0, 12, SENTINEL, A_PAGE_UP, A_PAGE_DOWN, A_THUMB_PRESS)
    }
  }

  private fun writeSetting(entry: PluginRegistration, setting: Entry, text: String?, number: Int, toggle: Boolean) {
    val context = entry.context ?: return
    val config = context.config()
    when (setting.kind) {
      // Each kind is written with the setter that matches its reader on the page; choice and text
      // use the plain string setter.
      0 -> config.setBoolean(setting.key, toggle)
      1, 5 -> config.setInt(setting.key, number)
      4 -> config.setColour(setting.key, number)
      else -> config.set(setting.key, text ?: setting.defaultText)
    }
    // The change is saved before the runtime is told, so the plugin reads back the stored value.
    config.save()
    PluginRuntime.settingChanged(entry, setting.key)
  }

  /** The colour as hex: with its alpha byte when [alpha], otherwise as six digits. */
  private fun hexOf(argb: Int, alpha: Boolean): String {
    val full = PluginConfigImpl.formatColour(argb)
    // The formatted colour leads with a hash and two alpha digits, so dropping those leaves a hash
    // and six digits.
    return if (alpha) full else "#${full.substring(3)}"
  }

  /** Paints [argb] over a checkerboard, so the swatch shows its opacity. */
  private fun swatch(children: ArrayList<Component>, x: Int, y: Int, width: Int, height: Int, argb: Int) {
    val halfW = width / 2
    val halfH = height / 2
    children.add(ClientPage.rect(BODY, children.size, x, y, width, height, 0xC8C8C8, true))
    // Two dark quarters on the light fill make a checkerboard of four squares.
    children.add(ClientPage.rect(BODY, children.size, x, y, halfW, halfH, 0x7A7A7A, true))
    children.add(ClientPage.rect(BODY, children.size, x + halfW, y + halfH, width - halfW, height - halfH, 0x7A7A7A, true))
    val colour = ClientPage.rect(BODY, children.size, x, y, width, height, argb and 0xffffff, true)
    // transparency counts up as the colour goes clear.
    colour.transparency = 255 - (argb ushr 24)
    children.add(colour)
    children.add(ClientPage.rect(BODY, children.size, x, y, width, height, 0x5F5B52, false))
  }

  // Nine rows of twenty four cells: 216 palette cells in all.
  private const val PALETTE_ROWS: Int = 9

  /**
   * Recents are capped at one palette row's worth, twenty four colours.
   */
  private const val MAX_RECENT: Int = HUES

  /**
   * The [index]-th palette cell: the first four rows of hues brighten to full value, the next
   * four fade toward white, and the last row is a grey ramp.
   */
  @JvmStatic
  public fun paletteColour(index: Int): Int {
    val row = index / HUES
    val column = index % HUES
    // The last row is a grey ramp: column 0 is black and column 23 is white.
    if (row >= PALETTE_ROWS - 1) {
      val grey = column * 255 / (HUES - 1)
      return 0xFF000000.toInt() or (grey shl 16) or (grey shl 8) or grey
    }
    // Twenty four hues, fifteen degrees apart.
    val hue = column * 360f / HUES
    // Rows 0 to 3 are fully saturated at value 0.25, 0.5, 0.75 and 1; rows 4 to 7 keep value 1 and
    // fall to saturation 0.8, 0.6, 0.4 and 0.2.
    val saturation = if (row < 4) 1f else 1f - (row - 3) * 0.2f
    val value = if (row < 4) ((row + 1) * 0.25f) else 1f
    return hsv(hue, saturation, value)
  }

  private fun hsv(hue: Float, s: Float, v: Float): Int {
    val c = v * s
    val h = hue / 60f
    val x = c * (1 - abs(h % 2 - 1))
    val m = v - c
    // The hue's sixty degree sector chooses which channel takes the chroma; 360 degrees and above
    // fall to the last sector.
    val (r, g, b) = when (h.toInt()) {
      0 -> Triple(c, x, 0f)
      1 -> Triple(x, c, 0f)
      2 -> Triple(0f, c, x)
      3 -> Triple(0f, x, c)
      4 -> Triple(x, 0f, c)
      else -> Triple(c, 0f, x)
    }
    // Each channel is rounded to nearest and held to the byte range.
    val ri = ((r + m) * 255f + 0.5f).toInt().coerceIn(0, 255)
    val gi = ((g + m) * 255f + 0.5f).toInt().coerceIn(0, 255)
    val bi = ((b + m) * 255f + 0.5f).toInt().coerceIn(0, 255)
    return 0xFF000000.toInt() or (ri shl 16) or (gi shl 8) or bi
  }

  /**
   * Shows the colour picker, opening the manager for it when it is shut. [done] receives the
   * chosen colour, and a manager opened for the pick closes again afterwards. Null when the picker
   * shows, or why not.
   */
  @JvmStatic
  public fun pickColour(initial: Int, alpha: Boolean, done: (Int) -> Unit): String? {
    var openedForIt = false
    if (!open) {
      val why = open()
      if (why != null) return why
      openedForIt = true
    }
    startPick(initial, alpha, openedForIt, done)
    return null
  }

  private fun startPick(initial: Int, alpha: Boolean, openedForIt: Boolean, done: (Int) -> Unit) {
    closeEdit()
    closePopup()
    searching = false
    picking =
      Pick(
        alpha = alpha,
        // Without alpha the colour is kept opaque.
        argb = if (alpha) initial else initial or 0xFF000000.toInt(),
        done = done,
        openedForIt = openedForIt,
      )
    rebuild()
  }

  private fun finishPick(ok: Boolean) {
    val pick = picking ?: return
    picking = null
    if (ok) {
      // A re-picked colour moves to the front instead of appearing twice, and the list is trimmed
      // to its cap.
      recentColours.remove(pick.argb)
      recentColours.add(0, pick.argb)
      while (recentColours.size > MAX_RECENT) recentColours.removeAt(recentColours.size - 1)
      // The callback runs with picking already cleared, so it cannot see or resume this pick.
      pick.done(pick.argb)
    }
    // A cancel skips the callback but still closes a manager that was opened for the pick.
    if (pick.openedForIt) close() else if (open) rebuild()
  }

  private fun pickerPage(children: ArrayList<Component>, pick: Pick) {
    val x = 34 // (501 - 24 * 18) / 2, the grid centred
    children.add(ClientPage.text(BODY, children.size, 0, 2, 501, 18, 4040, "Choose a colour", 0xEBE0BC, 1, 1, true))
    var y = 26
    for (i in 0 until HUES * PALETTE_ROWS) {
      val cx = x + (i % HUES) * CELL_WIDTH
      val cy = y + (i / HUES) * CELL_HEIGHT
      cell(children, cx, cy, paletteColour(i), A_PICK_CELL, i)
    }
    y += PALETTE_ROWS * CELL_HEIGHT + 8
    children.add(ClientPage.text(BODY, children.size, x, y, 60, 14, 494, "Recent", 0x9F9684, 0, 1, false))
    // The recents row starts four cells in, after its label, so at most 20 of the 24 kept colours
    // are shown.
    for (i in 0 until minOf(recentColours.size, 20)) {
      cell(children, x + (i + 4) * CELL_WIDTH, y, recentColours[i], A_PICK_RECENT, i)
    }
    y += 26
    // The chosen swatch with its hex and, for colours that carry an opacity, the alpha beside it.
    swatch(children, x, y, 60, 30, pick.argb)
    var bx = x + 76
    children.add(ClientPage.text(BODY, children.size, bx, y + 7, 30, 16, 495, "Hex", 0xEBE0BC, 0, 1, true))
    bx += 34
    val boxes = IntArray(2)
    editBox(children, bx, y + 6, 100, if (pickEdit == 1) "$pickText|" else hexOf(pick.argb, pick.alpha), A_PICK_HEX, boxes)
    pickHexOutline = boxes[0]
    pickHexValue = boxes[1]
    pickAlphaOutline = -1
    pickAlphaValue = -1
    if (pick.alpha) {
      bx += 120
      children.add(ClientPage.text(BODY, children.size, bx, y + 7, 60, 16, 495, "Opacity", 0xEBE0BC, 0, 1, true))
      bx += 60
      val text = if (pickEdit == 2) "$pickText|" else (pick.argb ushr 24).toString()
      editBox(children, bx, y + 6, 70, text, A_PICK_ALPHA, boxes)
      pickAlphaOutline = boxes[0]
      pickAlphaValue = boxes[1]
      children.add(ClientPage.text(BODY, children.size, bx + 70 + 8, y + 7, 60, 16, 494, "0 to 255", 0x9F9684, 0, 1, false))
    }
    // The focused box's outline is lit by slot after the boxes are placed.
    if (pickEdit == 1 && pickHexOutline >= 0) children[pickHexOutline].color = 0xB2AA9F
    else if (pickEdit == 2 && pickAlphaOutline >= 0) children[pickAlphaOutline].color = 0xB2AA9F
    val by = 275
    // Both buttons take Cancel's width, the longer label, so they match.
    val okWidth = ClientPage.textWidth(3793, "Cancel") + 30
    button(children, "OK", false, A_PICK_OK, 0, 501 / 2 - okWidth - 6, by, okWidth)
    button(children, "Cancel", false, A_PICK_CANCEL, 0, 501 / 2 + 6, by, okWidth)
  }

  /** A palette cell of [argb] that runs [action] with [index] when picked. */
  private fun cell(children: ArrayList<Component>, x: Int, y: Int, argb: Int, action: Int, index: Int) {
    children.add(ClientPage.rect(BODY, children.size, x, y, CELL_WIDTH, CELL_HEIGHT, argb and 0xffffff, true))
    children.add(ClientPage.rect(BODY, children.size, x, y, CELL_WIDTH, CELL_HEIGHT, 0x2E2B26, false))
    val hit = ClientPage.text(BODY, children.size, x, y, CELL_WIDTH, CELL_HEIGHT, 494, "", 0xEBE0BC, 1, 1, false)
    hit.hasScript = true
    hit.addOptionName(0, "Pick")
    hit.opBase = hexOf(argb, false)
    hit.params = arrayOf(SENTINEL, action, index)
    children.add(hit)
  }

  /** A bordered field that runs [action] on a click; [slots] receives its outline and value slots. */
  private fun editBox(children: ArrayList<Component>, x: Int, y: Int, width: Int, text: String, action: Int, slots: IntArray) {
    children.add(ClientPage.rect(BODY, children.size, x, y, width, 19, 0x2E2B26, true))
    slots[0] = children.size
    children.add(ClientPage.rect(BODY, children.size, x, y, width, 19, 0x5F5B52, false))
    slots[1] = children.size
    val value = ClientPage.text(BODY, children.size, x, y, width, 19, 495, text, 0xEBE0BC, 1, 1, false)
    value.hasScript = true
    value.addOptionName(0, "Edit")
    value.opBase = ""
    value.params = arrayOf(SENTINEL, action, 0)
    children.add(value)
  }

  private fun startPickEdit(which: Int) {
    val pick = picking ?: return
    // A second click on the box that is being edited ends the edit without keeping the text.
    if (pickEdit == which) {
      endPickEdit(keep = false)
      return
    }
    pickEdit = which
    // The edit starts from the current value: the hex for box 1, the alpha byte as decimal for box
    // 2.
    pickText = if (which == 1) hexOf(pick.argb, pick.alpha) else (pick.argb ushr 24).toString()
    rebuild()
  }

  private fun endPickEdit(keep: Boolean) {
    val which = pickEdit
    pickEdit = 0
    val pick = picking
    if (keep && pick != null) {
      when (which) {
        1 -> {
          val parsed = PluginConfigImpl.parseColour(pickText)
          if (parsed != null) {
            // A six digit hex keeps the opacity the colour already had; an eight digit one sets
            // it too. Without alpha the colour stays opaque.
            val sixDigits = pickText.trim().removePrefix("#").length == 6
            pick.argb = if (!pick.alpha) parsed or 0xFF000000.toInt()
            else if (sixDigits) (pick.argb and 0xffffff.inv()) or (parsed and 0xffffff)
            else parsed
          }
        }
        // Typed opacity is held to 0 to 255 and only the alpha byte changes; 300 becomes 255.
        2 -> pickText.toIntOrNull()?.let { pick.argb = ((it.coerceIn(0, 255)) shl 24) or (pick.argb and 0xffffff) }
      }
    }
    if (open) rebuild()
  }

  private fun pickKeyTyped(record: KeyRecord) {
    val code = record.getCode()
    val ch = record.getCharacter()
    when {
      code == KEY_ENTER -> {
        endPickEdit(keep = true)
        return
      }
      code == KEY_ESCAPE -> {
        endPickEdit(keep = false)
        return
      }
      code == KEY_BACKSPACE -> if (pickText.isNotEmpty()) pickText = pickText.dropLast(1)
      // The hex text holds at most nine characters, a leading hash and eight digits, and takes a
      // hash only as its first character.
      pickEdit == 1 && pickText.length < 9 &&
        (ch.isDigit() || ch.uppercaseChar() in 'A'..'F' || (ch == '#' && pickText.isEmpty())) -> pickText += ch
      pickEdit == 2 && pickText.length < 3 && ch.isDigit() -> pickText += ch
      else -> return
    }
    // Typing only repaints the value child with a caret, without a rebuild.
    val slot = if (pickEdit == 1) pickHexValue else pickAlphaValue
    val value = ClientPage.childOf(BODY, slot) ?: return
    value.text = "$pickText|"
    Component.redrawComponent(value)
  }

  /** The colour the open picker is showing, or null. */
  @JvmStatic
  public fun pickedColour(): Int? = picking?.argb

  /** Picks the palette cell at [index], keeping the picked colour's alpha. */
  @JvmStatic
  public fun clickPaletteCell(index: Int): Boolean {
    val pick = picking ?: return false
    // A palette cell replaces only the RGB and keeps the pick's opacity.
    pick.argb = (pick.argb and 0xffffff.inv()) or (paletteColour(index) and 0xffffff)
    rebuild()
    return true
  }

  /** Confirms the open pick. */
  @JvmStatic
  public fun clickPickOk(): Boolean {
    if (picking == null) return false
    finishPick(ok = true)
    return true
  }

  /** [text] with leading characters dropped until it fits [width], so its end stays in view. */
  private fun fitText(text: String, width: Int): String {
    var shown = text
    // Leading characters are dropped until it fits, so the caret end stays in view; text too wide
    // even at one character ends empty.
    while (shown.isNotEmpty() && ClientPage.textWidth(495, shown) > width) shown = shown.drop(1)
    return shown
  }

  /** Width of the search field's box. */
  private const val SEARCH_WIDTH: Int = 260

  /** [entry]'s value as the page draws it. */
  private fun settingText(config: PluginConfig, entry: Entry): String =
    if (entry.kind == 3) config.get(entry.key, entry.defaultText)
    else config.getInt(entry.key, entry.defaultInt).toString()

  private fun startEdit(index: Int) {
    val entry = selected ?: return
    val context = entry.context ?: return
    val setting = entryAt(entry, index) ?: return
    // Only a row built with a field has its slots recorded, so any other index does nothing.
    val outline = numberOutline[index] ?: return
    val value = numberValue[index] ?: return
    closeEdit()
    closePopup()
    editing = setting
    editText = settingText(context.config(), setting)
    editOutline = outline
    editValue = value
    // The outline is lit in place instead of rebuilt, so the field keeps its slot while typing.
    ClientPage.setColour(BODY, outline, 0xB2AA9F)
    showEdit()
  }

  private fun showEdit() {
    val value = ClientPage.childOf(BODY, editValue) ?: return
    value.text = if (editing?.kind == 3) fitText("$editText|", TEXT_BOX_WIDTH - 8) else "$editText|"
    Component.redrawComponent(value)
  }

  private fun closeEdit() {
    // The field is cleared first, and repainted only while the manager is open and the field's
    // plugin is still showing.
    val setting = editing ?: return
    editing = null
    if (!open) return
    ClientPage.setColour(BODY, editOutline, 0x5F5B52)
    val entry = selected ?: return
    val context = entry.context ?: return
    val value = ClientPage.childOf(BODY, editValue) ?: return
    val text = settingText(context.config(), setting)
    value.text = if (setting.kind == 3) fitText(text, TEXT_BOX_WIDTH - 8) else text
    Component.redrawComponent(value)
  }

  private fun commitEdit() {
    val setting = editing ?: return
    val entry = selected
    if (setting.kind == 3) {
      // The text is read before closeEdit, which does not touch editText but ends the edit state.
      val text = editText.trim()
      closeEdit()
      // The page is rebuilt only when a write happened.
      if (entry != null) writeSetting(entry, setting, text, 0, false).also { rebuild() }
      return
    }
    // A typed number is held to the setting's declared range.
    val typed = editText.toIntOrNull()
    closeEdit()
    if (typed != null && entry != null) {
      var number = typed
      // Typed 500 with a range of 0 to 100 is stored as 100; text that does not parse leaves the
      // setting as it was.
      if (number < setting.min) number = setting.min
      if (number > setting.max) number = setting.max
      writeSetting(entry, setting, null, number, false)
      rebuild()
    }
  }

  private const val KEY_ENTER: Int = 84
  private const val KEY_BACKSPACE: Int = 85
  private const val KEY_ESCAPE: Int = 13

  /** Width of a settings page's number field box. */
  private const val NUMBER_BOX_WIDTH: Int = 70

  /** Width of a settings page's colour swatch. */
  private const val SWATCH_WIDTH: Int = 40

  /** Width of a settings page's key field box. */
  private const val KEY_BOX_WIDTH: Int = 110

  /** Width of a settings page's text field box. */
  private const val TEXT_BOX_WIDTH: Int = 240

  /** The most digits a number field holds. */
  private const val MAX_DIGITS: Int = 9

  /**
   * Takes a typed key while one of the manager's fields has the keyboard: a keybind capture
   * swallows it, and the picker, search and setting fields type it. Returns true when the key was
   * the manager's.
   */
  @JvmStatic
  public fun keyTyped(record: KeyRecord): Boolean {
    // While a key is being captured, typed characters are swallowed; the capture takes its key
    // from keyPressed.
    if (open && capturing != null) return true
    if (open && pickEdit != 0) {
      pickKeyTyped(record)
      return true
    }
    if (open && searching) {
      searchKeyTyped(record)
      return true
    }
    // The checks run in order: capture, picker field, search, then a setting field; only one of
    // them takes the key.
    val setting = editing ?: return false
    if (!open) {
      // The manager closed under an open field, so the field goes too.
      editing = null
      return false
    }
    val ch = record.getCharacter()
    val code = record.getCode()
    when {
      code == KEY_ENTER -> commitEdit()
      code == KEY_ESCAPE -> closeEdit()
      code == KEY_BACKSPACE -> if (editText.isNotEmpty()) {
        editText = editText.dropLast(1)
        showEdit()
      }
      // A text setting takes printable ASCII only, up to the setting's max as a length.
      setting.kind == 3 -> if (ch >= ' ' && ch < '\u007f' && editText.length < setting.max) {
        editText += ch
        showEdit()
      }
      ch in '0'..'9' && editText.length < MAX_DIGITS -> {
        editText += ch
        showEdit()
      }
      // A minus sign starts a number only when the range allows negatives and the field is empty.
      ch == '-' && setting.min < 0 && editText.isEmpty() -> {
        editText = "-"
        showEdit()
      }
    }
    return true
  }

  /** Whether the manager holds the keyboard: a keybind capture or a field being typed into. */
  @JvmStatic
  public fun hasKeyboard(): Boolean = open && (capturing != null || pickEdit != 0 || searching || editing != null)

  /** Takes a key for a keybind capture: Escape cancels and Backspace clears the binding. */
  @JvmStatic
  public fun keyPressed(record: KeyRecord): Boolean {
    if (!open) return false
    val setting = capturing
    if (setting != null) {
      val code = record.getCode()
      capturing = null
      val entry = selected
      // Escape cancels and leaves the binding; Backspace stores key code 0, clearing it.
      if (entry != null && code != KEY_ESCAPE) writeSetting(entry, setting, null, if (code == KEY_BACKSPACE) 0 else code, false)
      rebuild()
      return true
    }
    // While a field is being typed into, key presses are claimed too, so they do not reach the
    // game.
    return editing != null || pickEdit != 0 || searching
  }

  /** Typing into the toolbar search field. */
  private fun searchKeyTyped(record: KeyRecord) {
    val code = record.getCode()
    val ch = record.getCharacter()
    when {
      code == KEY_ENTER -> searching = false
      code == KEY_ESCAPE -> {
        searching = false
        searchText = ""
      }
      // Backspace on empty search text leaves the list as it is, without a rebuild.
      code == KEY_BACKSPACE -> if (searchText.isNotEmpty()) searchText = searchText.dropLast(1) else return
      ch >= ' ' && ch < '\u007f' && searchText.length < MAX_SEARCH -> searchText += ch
      else -> return
    }
    // Any change to the search sends the list back to its top.
    listTop = 0
    rebuild()
  }

  /** Focuses the search field, or lets go of it when it is already focused. */
  private fun toggleSearch() {
    closePopup()
    hideTip()
    searching = !searching
    rebuild()
  }

  /**
   * Shows the plugin's description in a tooltip under its row, or above it where it would run
   * past the window. A plugin with no description shows "No description.".
   */
  private fun showTip(index: Int) {
    val row = rowHits[index] ?: return
    val entry = PluginRuntime.registrations[index] ?: return
    val root = Interface.getComponent(ROOT) ?: return
    val body = Interface.getComponent(BODY) ?: return
    val tip = Interface.getComponent(POPUP) ?: return
    hideTip()
    val text = entry.descriptor.description.trim().ifEmpty { "No description." }
    val lines = wrap(text, TIP_WIDTH - 10)
    val width = (lines.maxOfOrNull { ClientPage.textWidth(494, it) } ?: 0) + 10
    val height = 6 + lines.size * TIP_LINE_HEIGHT
    // The tip is placed on screen from the root, body and row offsets, less the body's scroll.
    val x = root.x + body.x - body.scrollX + row.x + 10
    var y = root.y + body.y - body.scrollY + row.y + row.height
    // Above the row when below would run past the window's foot.
    if (y + height > root.y + root.height - 4) y = root.y + body.y - body.scrollY + row.y - height
    ClientPage.place(tip, x, y, width, height)
    tip.hidden = false
    InterfaceManager.relayoutAgainstParent(tip)
    val children = ArrayList<Component>()
    children.add(ClientPage.rect(POPUP, children.size, 0, 0, width, height, TIP_FILL, true))
    children.add(ClientPage.rect(POPUP, children.size, 0, 0, width, height, TIP_LINE, false))
    lines.forEachIndexed { i, line ->
      children.add(ClientPage.text(POPUP, children.size, 5, 3 + i * TIP_LINE_HEIGHT, width - 10, TIP_LINE_HEIGHT, 494, line, 0x000000, 0, 1, false))
    }
    tip.slotChildren = children.toTypedArray()
    Component.layoutChildren(false, tip)
    Component.redrawComponent(tip)
    tipFor = index
  }

  /** Hides the row tooltip, if one is up. */
  private fun hideTip() {
    if (tipFor < 0) return
    tipFor = -1
    val tip = Interface.getComponent(POPUP) ?: return
    tip.slotChildren = null
    tip.hidden = true
    Component.redrawComponent(tip)
  }

  private fun wrap(text: String, width: Int): ArrayList<String> {
    val out = ArrayList<String>()
    var line = ""
    for (word in text.split(' ')) {
      // Repeated spaces make empty words, which are skipped.
      if (word.isEmpty()) continue
      val next = if (line.isEmpty()) word else "$line $word"
      // A word wider than the whole width still goes on a line of its own rather than being split.
      if (line.isNotEmpty() && ClientPage.textWidth(494, next) > width) {
        out.add(line)
        line = word
      } else {
        line = next
      }
    }
    if (line.isNotEmpty()) out.add(line)
    return out
  }

  private fun openPopup(choice: Choice) {
    closePopup()
    hideTip()
    val entry = selected ?: return
    val context = entry.context ?: return
    val options = choice.entry.options ?: return
    val current = context.config().get(choice.entry.key, choice.entry.defaultText)
    // The list leaves out the current value, so any item that is picked is a change.
    val values = options.filter { it != current }
    val shown = values.toTypedArray()
    popup.open(choice.hit, shown, shown, IntArray(shown.size) { 0xEBE0BC })
    // When the popup did not open, the arrow and outline keep their closed look.
    if (!popup.open) return
    ClientPage.setSprite(BODY, choice.arrow, 2556)
    ClientPage.setColour(BODY, choice.outline, 0xB2AA9F)
    popupFor = choice
  }

  private fun openSort() {
    closePopup()
    hideTip()
    val hit = sortHit ?: return
    val values = SORTS.filter { it != SORTS[sortMode] }
    val shown = values.toTypedArray()
    popup.open(hit, shown, shown, IntArray(shown.size) { 0xEBE0BC })
    if (!popup.open) return
    ClientPage.setSprite(BODY, sortArrow, 2556)
    ClientPage.setColour(BODY, sortOutline, 0xB2AA9F)
    sortOpen = true
  }

  private fun setSort(mode: Int) {
    sortMode = mode
    listTop = 0
    rebuild()
  }

  private fun closePopup() {
    // The sort popup and a setting popup share one popup, and either may be open; each is restored
    // to its closed look.
    if (sortOpen) {
      sortOpen = false
      popup.close()
      if (open) {
        ClientPage.setSprite(BODY, sortArrow, 2554)
        ClientPage.setColour(BODY, sortOutline, 0x5F5B52)
      }
    }
    val choice = popupFor ?: return
    popupFor = null
    popup.close()
    if (open) {
      ClientPage.setSprite(BODY, choice.arrow, 2554)
      ClientPage.setColour(BODY, choice.outline, 0x5F5B52)
    }
  }

  @JvmStatic
  public fun hook(hook: HookRequest) {
    val params = hook.params ?: return
    if (params.size < 3) return
    // Params are the sentinel, the action and an index, in that order.
    val action = params[1] as Int
    val index = params[2] as Int
    if (action == A_OPEN) {
      open()?.let { Console.printToConsole(it) }
      return
    }
    // Only the open action runs while the manager is shut; every other hook is ignored.
    if (!open) return
    // A press on the body ends a thumb drag; holding it drags the thumb.
    if (action == A_BODY_PRESS) {
      drag.end()
      return
    }
    if (action == A_THUMB_DRAG) {
      dragThumb(hook.mouseY)
      return
    }
    val target = selected
    // Hover, leave and wheel pass through without dropping an open field, so moving the pointer
    // does not end typing.
    if (editing != null && action != A_EDIT && action != A_HOVER && action != A_LEAVE && action != A_ROW_HOVER && action != A_ROW_LEAVE && action != A_WHEEL) closeEdit()
    if (pickEdit != 0 && action != A_PICK_HEX && action != A_PICK_ALPHA && action != A_HOVER && action != A_LEAVE) endPickEdit(keep = false)
    if (searching && action != A_SEARCH && action != A_HOVER && action != A_LEAVE && action != A_ROW_HOVER && action != A_ROW_LEAVE && action != A_WHEEL && action != A_GEAR_HOVER && action != A_GEAR_LEAVE) {
      // Any other action lets go of the search field.
      searching = false
      ClientPage.setColour(BODY, searchOutline, 0x5F5B52)
      ClientPage.childOf(BODY, searchValue)?.let {
        it.text = if (searchText.isEmpty()) "Search plugins" else searchShown()
        it.color = if (searchText.isEmpty()) 0x9F9684 else 0xEBE0BC
        Component.redrawComponent(it)
      }
    }
    // Any real action other than pointer movement cancels a key capture and rebuilds to show the
    // old binding.
    if (capturing != null && action != A_HOVER && action != A_LEAVE && action != A_ROW_HOVER && action != A_ROW_LEAVE && action != A_WHEEL) {
      capturing = null
      rebuild()
    }
    when (action) {
      A_CLOSE -> close()
      // The index comes from the hook, so it is checked against the registry count before use.
      A_TOGGLE -> if (index < PluginRuntime.count) {
        PluginRuntime.registrations[index]?.let {
          toggle(it)
          rebuild()
        }
      }
      A_SETTINGS -> if (index < PluginRuntime.count) {
        selected = PluginRuntime.registrations[index]
        rebuild()
      }
      A_BACK -> { selected = null; rebuild() }
      // Clicking the track pages the list by eight rows, one fewer than a page, so a row stays in
      // view.
      A_LIST_UP -> scrollListBy(-8)
      A_LIST_DOWN -> scrollListBy(8)
      A_HOVER -> if (index < buttons.size) ClientPage.paint(buttons[index], true)
      A_LEAVE -> if (index < buttons.size) ClientPage.paint(buttons[index], false)
      A_SET_TOGGLE -> target?.let {
        // A stale index returns from the whole hook, skipping the rebuild.
        val setting = entryAt(it, index) ?: return
        val context = it.context ?: return
        writeSetting(it, setting, null, 0, !context.config().getBoolean(setting.key, setting.defaultInt == 1))
        rebuild()
      }
      A_SET_CHOICE -> if (index < choices.size) {
        val choice = choices[index]
        if (popupFor === choice) closePopup() else openPopup(choice)
      }
      A_ITEM ->
        if (sortOpen) {
          // The visible items are every option but the active one, in order, so the position maps
          // to the sort list by indexOf rather than by the click index itself.
          val mode = if (index < popup.values.size) SORTS.indexOf(popup.values[index]) else -1
          closePopup()
          if (mode >= 0) setSort(mode)
        } else {
          val choice = popupFor
          if (target != null && choice != null && index < popup.values.size) {
            val value = popup.values[index]
            closePopup()
            writeSetting(target, choice.entry, value, 0, false)
            rebuild()
          }
        }
      A_POPUP_CLOSE -> closePopup()
      A_POPUP_WHEEL -> popup.scrollBy(hook.mouseY)
      A_EDIT -> target?.let {
        if (editing != null && editing === entryAt(it, index)) closeEdit() else startEdit(index)
      }
      A_ROW_HOVER -> if (selected == null) showTip(index)
      A_ROW_LEAVE -> if (tipFor == index) hideTip()
      A_WHEEL ->
        if (target != null) {
          // The settings page scrolls a setting row a notch.
          val body = Interface.getComponent(BODY) ?: return
          scrollTo(body.scrollY + hook.mouseY * SETTING_PITCH)
        } else {
          // The list scrolls a row a notch, and the picker not at all.
          if (picking == null) scrollListBy(hook.mouseY)
        }
      A_COLOUR -> target?.let {
        val setting = entryAt(it, index) ?: return
        val context = it.context ?: return
        // A colour pick started from a page returns to the page on finish, since it did not open
        // the manager.
        startPick(context.config().getColour(setting.key, setting.defaultInt), setting.max == 1, openedForIt = false) { argb ->
          writeSetting(it, setting, null, argb, false)
        }
      }
      A_KEYBIND -> target?.let {
        val setting = entryAt(it, index) ?: return
        capturing = setting
        ClientPage.setColour(BODY, keyOutline[index] ?: -1, 0xB2AA9F)
        ClientPage.childOf(BODY, keyValue[index] ?: -1)?.let { value ->
          value.text = "Press a key"
          Component.redrawComponent(value)
        }
      }
      A_PAGE_UP -> scrollBy(-1)
      A_PAGE_DOWN -> scrollBy(1)
      A_THUMB_PRESS -> drag.press(hook.mouseY)
      A_LIST_UP_ROW -> scrollListBy(-1)
      A_LIST_DOWN_ROW -> scrollListBy(1)
      A_SEARCH -> toggleSearch()
      A_SORT -> if (sortOpen) closePopup() else openSort()
      A_GEAR_HOVER -> ClientPage.setSprite(BODY, gearSlots[index] ?: -1, GEAR_LIT_SPRITE)
      A_GEAR_LEAVE -> ClientPage.setSprite(BODY, gearSlots[index] ?: -1, GEAR_SPRITE)
      A_OPEN_PANEL -> if (index < PluginRuntime.count) {
        val opener = PluginRuntime.registrations[index]?.descriptor?.id?.let { panels[it] }
        if (opener != null) {
          // The manager closes before the panel opens in its place.
          close()
          opener()?.let { Console.printToConsole(it) }
        }
      }
      A_PICK_CELL -> picking?.let {
        it.argb = (it.argb and 0xffffff.inv()) or (paletteColour(index) and 0xffffff)
        rebuild()
      }
      A_PICK_RECENT -> picking?.let {
        if (index < recentColours.size) {
          // A recent colour brings its own alpha only where alpha can be edited; otherwise it is
          // made opaque.
          it.argb = if (it.alpha) recentColours[index] else recentColours[index] or 0xFF000000.toInt()
          rebuild()
        }
      }
      A_PICK_HEX -> startPickEdit(1)
      A_PICK_ALPHA -> startPickEdit(2)
      A_PICK_OK -> finishPick(ok = true)
      A_PICK_CANCEL -> finishPick(ok = false)
    }
  }

  private fun entryAt(entry: PluginRegistration, index: Int): Entry? {
    val context = entry.context ?: return null
    return context.schema.entries.getOrNull(index)
  }

  /** The sort modes the dropdown offers. */
  private val SORTS: Array<String> = arrayOf("Name A-Z", "Name Z-A", "Enabled first", "Disabled first")

  /** The number of rows the open list has after the search, or -1 while the list is not showing. */
  @JvmStatic
  public fun rowsShown(): Int = if (open && selected == null) listed().size else -1

  /** How many list rows fit one page. */
  @JvmStatic
  public fun visibleRows(): Int = VISIBLE_ROWS

  /** Sets the search text, as typing it would. */
  @JvmStatic
  public fun search(text: String) {
    searchText = text.take(MAX_SEARCH)
    searching = false
    listTop = 0
    if (open) rebuild()
  }

  /** Sorts the list by the [SORTS] entry [mode], as the dropdown's items do. */
  @JvmStatic
  public fun sort(mode: Int) {
    if (mode !in SORTS.indices || !open) return
    setSort(mode)
  }

  /** The ids of the listed plugins, top to bottom. */
  @JvmStatic
  public fun listedIds(): List<String> = listed().map { PluginRuntime.registrations[it]!!.descriptor.id }

  /** Whether the plugin with [id] is shown enabled. */
  @JvmStatic
  public fun listedEnabled(id: String): Boolean = PluginRuntime.find(id)?.let { enabled(it) } ?: false

  /** Scrolls the open list by [rows] rows, returning the new top row. */
  @JvmStatic
  public fun scrollList(rows: Int): Int {
    scrollListBy(rows)
    return listTop
  }

  /**
   * Shows the settings gear of the row for [id] lit or plain, as the pointer would, and returns
   * the sprite it now shows, or -1.
   */
  @JvmStatic
  public fun hoverGear(id: String, over: Boolean): Int {
    for (i in 0 until PluginRuntime.count) {
      if (PluginRuntime.registrations[i]?.descriptor?.id != id) continue
      val slot = gearSlots[i] ?: return -1
      ClientPage.setSprite(BODY, slot, if (over) GEAR_LIT_SPRITE else GEAR_SPRITE)
      return ClientPage.childOf(BODY, slot)?.spriteId ?: -1
    }
    return -1
  }

  /** Clicks the switch of the row for [id], false when it has none. */
  @JvmStatic
  public fun clickToggle(id: String): Boolean {
    val entry = PluginRuntime.find(id) ?: return false
    if (!open || !switchable(entry)) return false
    toggle(entry)
    rebuild()
    return true
  }

  /** Opens the settings page for the plugin with [id], null on success or why not. */
  @JvmStatic
  public fun openSettings(id: String): String? {
    val entry = PluginRuntime.find(id) ?: return "No plugin $id"
    // The manager is opened first and any reason it cannot is returned before the plugin is
    // checked.
    open()?.let { return it }
    // hasSettings is false for a plugin with no context, which is why that message says the plugin
    // is off.
    if (!hasSettings(entry)) return "The plugin is off: turn it on to change its settings"
    selected = entry
    rebuild()
    return null
  }

  /**
   * Opens the choice list for the setting with [key] on the page showing, as the mouse would, and
   * reports whether the list scrolls and its scroll height.
   */
  @JvmStatic
  public fun openChoiceList(key: String): IntArray {
    val choice = choices.firstOrNull { it.entry.key == key } ?: return intArrayOf(0, 0)
    openPopup(choice)
    return intArrayOf(if (popup.scrolls) 1 else 0, popup.scrollPosition()[1])
  }

  /** Scrolls the open choice list by [turns], returning its scroll position. */
  @JvmStatic
  public fun scrollChoiceList(turns: Int): IntArray {
    popup.scrollBy(turns)
    return popup.scrollPosition()
  }

  /** Clicks the settings gear of the row for [id], false when the plugin has no settings. */
  @JvmStatic
  public fun clickSettings(id: String): Boolean {
    val entry = PluginRuntime.find(id) ?: return false
    if (!open || !hasSettings(entry)) return false
    selected = entry
    rebuild()
    return true
  }

  /** The screen point to click on the row of [id], or null when it is not listed. */
  @JvmStatic
  public fun rowCentre(id: String): IntArray? {
    val position = listedIds().indexOf(id)
    if (position < 0) return null
    // The list is scrolled to the row first, so the row is drawn.
    if (position < listTop || position >= listTop + VISIBLE_ROWS) {
      listTop = position
      rebuild()
    }
    for (i in 0 until PluginRuntime.count) {
      if (PluginRuntime.registrations[i]?.descriptor?.id != id) continue
      val row = rowHits[i] ?: return null
      // The point is 40 pixels in from the row's left edge and halfway down it.
      return intArrayOf(row.screenX() + 40, row.screenY() + row.height / 2)
    }
    return null
  }

  /** The tooltip's line count, zero while hidden. */
  @JvmStatic
  public fun tipLines(): Int {
    if (tipFor < 0) return 0
    val tip = Interface.getComponent(POPUP) ?: return 0
    // Two chrome rectangles ahead of the text lines.
    return (tip.slotChildren?.size ?: 2) - 2
  }

  /**
   * Types [text] into the number or text setting with [key] on the page showing and commits it,
   * as the click-to-edit field would.
   */
  @JvmStatic
  public fun typeNumber(key: String, text: String): Boolean {
    val entry = selected ?: return false
    val context = entry.context ?: return false
    // Only number and text settings can be typed this way.
    val index = context.schema.entries.indexOfFirst { it.key == key && (it.kind == 1 || it.kind == 3) }
    if (index < 0) return false
    startEdit(index)
    if (editing == null) return false
    // The typed text replaces the field's whole contents and is committed with the same clamping
    // as Enter.
    editText = text
    commitEdit()
    return true
  }

  /** Goes from the settings page back to the list, when one is showing. */
  @JvmStatic
  public fun clickBack(): Boolean {
    if (!open || selected == null) return false
    selected = null
    rebuild()
    return true
  }

  /** A dropdown setting the page drew, with its hit field and the child slots of its outline and arrow. */
  private class Choice(
    @JvmField val entry: Entry,
    @JvmField val hit: Component,
    @JvmField val outline: Int,
    @JvmField val arrow: Int,
  )

  /**
   * An open colour pick: the colour it shows and where the result goes. [alpha] says whether the
   * opacity can be edited; otherwise the colour is kept opaque.
   */
  private class Pick(
    @JvmField val alpha: Boolean,
    @JvmField var argb: Int,
    @JvmField val done: (Int) -> Unit,
    @JvmField val openedForIt: Boolean,
  )

}
