package com.allabex.game.runetek5.plugin

import awt.CursorType
import awt.defaultCursor
import awt.getPredefinedCursor

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.OverlayMenuEntry
import com.allabex.game.runetek5.plugin.api.OverlayOrigin
import com.allabex.game.runetek5.plugin.api.OverlayOriginX
import com.allabex.game.runetek5.plugin.api.OverlayOriginY
import com.allabex.game.runetek5.plugin.api.OverlayPosition
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

// Lays out the panel overlays: the anchor corners, edit mode with dragging and resizing, the
// measurement of the client's chatbox, sidepanel and minimap, the origin menu and persistence.
object OverlayLayout {

  // One overlay in the managed set.
  class Entry(
    @JvmField val overlay: PanelOverlay,
    // The owning plugin, or null for built in overlays and edit mode's corner entries.
    @JvmField val owner: PluginRegistration?,
    // Registration order; also identifies the entry in menu actions.
    @JvmField val serial: Int,
  ) {

    // Prefix of the keys this entry's placement is saved under.
    @JvmField val key: String = if (owner == null) overlay.name else owner.descriptor.id + "." + overlay.name

    // Bounds from the last draw.
    @JvmField var x: Int = 0

    @JvmField var y: Int = 0

    @JvmField var width: Int = 0

    @JvmField var height: Int = 0

    fun contains(px: Int, py: Int): Boolean =
      width > 0 && height > 0 && px >= x && py >= y && px < x + width && py < y + height

    fun intersects(other: Entry): Boolean =
      width > 0 && height > 0 && other.width > 0 && other.height > 0 &&
        x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height
  }

  private const val PADDING: Int = 2 // px between packed overlays at a corner
  private const val RESIZE_TOLERANCE: Int = 5 // px from the edge where the resize cursors take over

  // Edit mode outlines.
  private const val MOVING: Int = (100 shl 24) or 0xFFFF00 // yellow: movable
  private const val MOVING_ACTIVE: Int = (200 shl 24) or 0xFFFF00 // yellow: being dragged
  private const val MOVING_TARGET: Int = (255 shl 24) or 0xFF0000 // red: drop target of the dragged one
  private const val MOVING_RESIZING: Int = (200 shl 24) or 0xFF00FF // magenta: being resized

  // Resize edges, as outcode bits.
  private const val OUT_LEFT = 1
  private const val OUT_TOP = 2
  private const val OUT_RIGHT = 4
  private const val OUT_BOTTOM = 8

  // Root interface of the fixed size layout, and the chatbox and sidepanel components of both layouts.
  private const val FIXED_ROOT = 548
  private const val FIXED_CHAT = 191
  private const val RESIZABLE_CHAT = 68
  private const val FIXED_SIDE = 206
  private const val RESIZABLE_SIDE = 90

  // Resizable components near the minimap, and the range of tab components.
  private val RESIZABLE_MAP_PARTS = intArrayOf(224, 170, 178, 171, 172, 173, 174, 175, 176)
  private const val RESIZABLE_FIRST_TAB = 35
  private const val RESIZABLE_LAST_TAB = 50

  // Key suffixes of the saved settings.
  private const val PREFERRED_LOCATION = "_preferredLocation"
  private const val PREFERRED_POSITION = "_preferredPosition"
  private const val PREFERRED_SIZE = "_preferredSize"
  private const val ORIGIN = "_origin"
  private const val ORIGIN_X = "_originX"
  private const val ORIGIN_Y = "_originY"

  private const val MENU_TARGET = "<col=ff9040>"

  // Drag key: hold it to enter edit mode and drag, resize and reset overlays.
  @JvmField var dragKey: Int = 86

  // The panel background as ARGB.
  @JvmField var background: Int = 0x9C463D32.toInt()

  // Default, tooltip and info box typefaces, as indices into the interface typefaces.
  @JvmField var interfaceFont: Int = 1
  @JvmField var tooltipFont: Int = 0
  @JvmField var infoboxFont: Int = 1

  // Place the hover tooltip above its target rather than below.
  @JvmField var tooltipAbove: Boolean = false

  // Icon size of the info box and whether its text is outlined.
  @JvmField var infoBoxSize: Int = 35
  @JvmField var infoBoxTextOutline: Boolean = false

  // The managed set, sorted for drawing each frame.
  @JvmField val entries = ArrayList<Entry>()
  private var nextSerial = 1

  // The anchor corners, indexed by OverlayPosition ordinal.
  private val corners: Array<SnapCorner> = SnapCorner.all()

  // Edit mode's entries for the anchor corners.
  private val cornerEntries = ArrayList<Entry>()

  // The layout store, created on first use.
  private var store: PluginConfigImpl? = null

  @JvmField var editMode: Boolean = false
  @JvmField var dragging: Boolean = false
  @JvmField var resizing: Boolean = false

  // The entry being moved or resized, and the entry it would be dropped onto.
  @JvmField var current: Entry? = null
  private var dragTarget: Entry? = null
  private var hovered: Entry? = null
  private var lastHovered: Entry? = null

  // Cursor to grab point, taken at press so the overlay does not snap to the cursor.
  private var offsetX = 0
  private var offsetY = 0

  // Outcode of the press: which edges it pulls, or zero for a plain drag.
  private var resizeEdges = 0
  private var startX = 0
  private var startY = 0
  private var startWidth = 0
  private var startHeight = 0

  // -1 while the default cursor is shown, else the cursor type set on the canvas.
  private var shownCursor = -1

  // Test hooks: off unless the tests drive the mouse and keys themselves.
  @JvmField var testMouse: Boolean = false
  @JvmField var testMouseX: Int = 0
  @JvmField var testMouseY: Int = 0
  @JvmField var testButtonDown: Boolean = false
  @JvmField var testKeyHeld: Boolean = false
  @JvmField var testShift: Boolean = false

  // The current view, in view coordinates.
  private val view = Viewport()

  // Chatbox and sidepanel bounds as x, y, width, height, plus scratch space for other components.
  private val chat = IntArray(4)

  private val side = IntArray(4)
  private val part = IntArray(4)
  private var hudTopRight = 0
  private var hudBottom = 0

  // Last known point of each origin, indexed by the OverlayOrigin ordinal.
  private val origins = Array(5) { IntArray(2) }

  // Scratch pair for converting between absolute view coordinates and origin relative ones.
  private val point = IntArray(2)

  // Entries offered in the last menu, and the entry they were offered for.
  private val offeredEntries = ArrayList<OverlayMenuEntry>()
  private var offeredFor: Entry? = null

  private val ORIGIN_OPTIONS = arrayOf(
    "Top left", "Top center", "Top right",
    "Bottom left", "Bottom center", "Bottom right",
    "Sidepanel", "Chatbox", "Minimap",
  )
  private const val ORIGIN_CHOICE = 1000

  private fun store(): PluginConfigImpl =
    store ?: PluginConfigImpl("overlay-layout").also {
      // Assigned before the corners load, since loading may call store again.
      store = it
      for (corner in corners) corner.load(it)
    }

  // Registers an overlay, or returns its existing entry.
  @JvmStatic
  fun add(owner: PluginRegistration?, overlay: PanelOverlay): Entry {
    // Returns the existing entry, so the overlay's saved placement is not loaded a second time.
    for (e in entries) if (e.overlay === overlay) return e // idempotent
    val entry = Entry(overlay, owner, nextSerial++)
    load(entry)
    entries.add(entry)
    return entry
  }

  @JvmStatic
  fun remove(overlay: PanelOverlay) {
    for (i in entries.indices) {
      if (entries[i].overlay === overlay) {
        forget(entries.removeAt(i))
        return
      }
    }
  }

  @JvmStatic
  fun removeAll(owner: PluginRegistration) {
    var i = 0
    while (i < entries.size) {
      // The index stays put after a removal, since the next entry has moved into that slot.
      if (entries[i].owner === owner) forget(entries.removeAt(i))
      else i++
    }
  }

  // Drops any edit mode and hover state still pointing at a removed entry.
  private fun forget(entry: Entry) {
    if (current === entry) resetManaging()
    if (hovered === entry) hovered = null
    if (lastHovered === entry) lastHovered = null
  }

  @JvmStatic
  fun find(overlay: PanelOverlay): Entry? = entries.firstOrNull { it.overlay === overlay }

  @JvmStatic
  fun draw(viewport: Viewport) {
    view.x = viewport.x
    view.y = viewport.y
    view.width = viewport.width
    view.height = viewport.height
    // Cleared at every draw, so an overlay that is no longer under the cursor does not stay
    // hovered.
    hovered = null
    if (!loggedIn()) return

    measureScreen()
    positionCorners()

    val pointerX = mouseX()
    val pointerY = mouseY()

    // In edit mode the anchor corners are drawn first, beneath the overlays
    if (editMode) {
      for (entry in cornerEntries) drawEntry(entry, pointerX, pointerY)
    }

    sortEntries()
    for (entry in entries) drawEntry(entry, pointerX, pointerY)

    val over = hovered
    if (over != null) over.overlay.onMouseOver()
  }

  // Stable insertion sort by position, then by descending priority.
  private fun sortEntries() {
    val size = entries.size
    for (i in 1..<size) {
      val entry = entries[i]
      var j = i - 1
      while (j >= 0 && compare(entries[j], entry) > 0) {
        entries[j + 1] = entries[j]
        j--
      }
      entries[j + 1] = entry
    }
  }

  private fun compare(a: Entry, b: Entry): Int {
    val aPos = a.overlay.preferredPosition ?: a.overlay.position
    val bPos = b.overlay.preferredPosition ?: b.overlay.position
    if (aPos != bPos) return aPos.ordinal - bPos.ordinal
    return b.overlay.priority.compareTo(a.overlay.priority)
  }

  private fun drawEntry(entry: Entry, mouseX: Int, mouseY: Int) {
    val overlay = entry.overlay

    // Dragged overlays sit at their saved origin relative spot; the rest are packed into their corner.
    var corner: SnapCorner? = null
    if (overlay.hasPreferredLocation) {
      absolute(
        overlay.origin,
        overlay.originX,
        overlay.originY,
        overlay.preferredX,
        overlay.preferredY,
        point
      )
    } else {
      corner = cornerFor(correctedPosition(overlay))
      corner.nextDrawPosition(entry.width, entry.height, point)
    }
    // Clamped with last frame's size, since this frame's size is only known after render.
    clamp(point[0], point[1], entry.width, entry.height, point)
    entry.x = point[0]
    entry.y = point[1]

    // A preferred size overrides the last measured one
    if (overlay.preferredWidth > 0 || overlay.preferredHeight > 0) {
      entry.width = overlay.preferredWidth
      entry.height = overlay.preferredHeight
    }

    overlay.boundsX = entry.x
    overlay.boundsY = entry.y
    overlay.boundsWidth = entry.width
    overlay.boundsHeight = entry.height
    overlay.backgroundColour = background
    val g = ToolkitGraphics
    g.translate(entry.x, entry.y)
    g.font(interfaceFont)
    val size: Size? =
      try {
        overlay.render(g, view)
      } catch (error: Throwable) {
        PluginRuntime.fail(entry.owner, error)
        null
      }
    g.reset()
    // A failed or empty render leaves the entry with no size, so it is not hovered, outlined, or
    // counted as taking space.
    if (size != null && size.width > 0 && size.height > 0) {
      entry.width = size.width
      entry.height = size.height
    } else {
      entry.width = 0
      entry.height = 0
    }
    overlay.boundsWidth = entry.width
    overlay.boundsHeight = entry.height

    // Only packed overlays with a size push the corner's next slot along; a zero size takes no
    // space.
    if (corner != null && entry.width + entry.height > 0) {
      corner.shift(entry.x, entry.y, entry.width, entry.height, PADDING)
    }

    if (entry.width == 0 || entry.height == 0) return

    if (editMode && overlay.movable) {
      val colour: Int
      if (resizing && current === entry) {
        colour = MOVING_RESIZING
      } else if (dragging && current === entry) {
        colour = MOVING_ACTIVE
      } else if (dragging && overlay.dragTargetable) {
        val cur = current
        if (cur != null && cur.overlay.dragTargetable) {
          if (cur.intersects(entry)) {
            colour = MOVING_TARGET
            dragTarget = entry
          } else {
            colour = MOVING
          }
        } else {
          colour = MOVING
        }
      } else {
        colour = MOVING
      }
      g.drawRect(entry.x, entry.y, entry.width + 1, entry.height + 1, colour)
    }
    if (
      !MiniMenu.isOpen &&
      !MiniMenu.interfaceSelectionActive &&
      entry.contains(mouseX, mouseY)
    ) {
      // The smallest overlay under the cursor wins the hover.
      val h = hovered
      // Ties go to the later drawn entry, since drawing runs in sort order.
      if (h == null || entry.width * entry.height <= h.width * h.height) {
        hovered = entry
      }
    }
  }

  // Canvas placements only exist in resizable mode, so fixed mode falls back to a corner.
  private fun correctedPosition(overlay: PanelOverlay): OverlayPosition {
    val position = overlay.preferredPosition ?: overlay.position
    if (!resizable()) {
      if (position == OverlayPosition.CANVAS_TOP_RIGHT) return OverlayPosition.TOP_RIGHT
      if (position == OverlayPosition.ABOVE_CHATBOX_RIGHT) return OverlayPosition.BOTTOM_RIGHT
    }
    return position
  }

  private fun cornerFor(position: OverlayPosition): SnapCorner = corners[position.ordinal]

  private fun clamp(x: Int, y: Int, width: Int, height: Int, out: IntArray) {
    // The max keeps the range valid when the entry is wider than the view, pinning it to the
    // view's left edge.
    out[0] = x.coerceIn(view.x, max(view.x, view.x + view.width - width))
    out[1] = y.coerceIn(view.y, max(view.y, view.y + view.height - height))
  }

  private fun resizable(): Boolean = ClientState.BASE_WINDOW_ID != FIXED_ROOT

  // Measures the chatbox, the sidepanel and, in resizable mode, the space the minimap and tabs leave free.
  private fun measureScreen() {
    val fixed = !resizable()

    // The chatbox falls back to a zero height strip at the bottom of the view, so CHATBOX anchored
    // offsets still resolve.
    if (!component(ClientState.BASE_WINDOW_ID, if (fixed) FIXED_CHAT else RESIZABLE_CHAT, chat)) {
      // Not found so just assume its at the bottom
      chat[0] = view.x
      chat[1] = view.y + view.height
      chat[2] = view.width
      chat[3] = 0
    }

    // Keep the chatbox top inside the view
    if (chat[1] > view.y + view.height) chat[1] = view.y + view.height

    val sideShown = component(ClientState.BASE_WINDOW_ID, if (fixed) FIXED_SIDE else RESIZABLE_SIDE, side)
    if (!sideShown) {
      // No sidepanel: place it at the bottom right corner with no size
      side[0] = view.x + view.width
      side[1] = view.y + view.height
      side[2] = 0
      side[3] = 0
    }

    hudTopRight = view.x + view.width
    hudBottom = view.y + view.height
    if (fixed) return

    for (index in RESIZABLE_MAP_PARTS) {
      if (
        component(ClientState.BASE_WINDOW_ID, index, part) &&
        part[1] < view.y + view.height / 3
      ) {
        hudTopRight = min(hudTopRight, part[0])
      }
    }
    if (PluginRuntime.minimapWidth > 0 && PluginRuntime.minimapY < view.y + (view.height / 3)) {
      hudTopRight = min(hudTopRight, PluginRuntime.minimapX)
    }
    for (index in RESIZABLE_FIRST_TAB..RESIZABLE_LAST_TAB) {
      // Only tab components in the lower half limit the bottom, so tabs at the top do not shrink
      // it.
      if (component(ClientState.BASE_WINDOW_ID, index, part) && part[1] > view.y + view.height / 2) {
        hudBottom = min(hudBottom, part[1])
      }
    }
    if (sideShown && side[1] > view.y + view.height / 3) {
      hudBottom = min(hudBottom, side[1])
    }
  }

  // A component counts only when it has a size and is not hidden; fills out with x, y, width, height.
  private fun component(root: Int, index: Int, out: IntArray): Boolean {
    if (root < 0) return false
    // Component ids pack the root interface in the upper 16 bits and the child index in the lower
    // 16.
    val found = Interface.getComponent((root shl 16) or index) ?: return false
    if (
      (found.width() <= 0 && found.height() <= 0) ||
        found.isHidden()
    )
      return false
    out[0] = found.screenX()
    out[1] = found.screenY()
    out[2] = found.width()
    out[3] = found.height()
    return true
  }

  // Resolves an origin relative offset to view coordinates.
  private fun absolute(origin: OverlayOrigin, originX: OverlayOriginX, originY: OverlayOriginY, x: Int, y: Int, out: IntArray) {
    // The anchor origins SIDEPANEL, CHATBOX and MINIMAP use their own point and ignore originX and
    // originY.
    if (origin != OverlayOrigin.AUTO && origin != OverlayOrigin.MANUAL) {
      val at = originPoint(origin)
      out[0] = at[0] + x
      out[1] = at[1] + y
      return
    }
    val bottom = originY == OverlayOriginY.HUD_CONTAINER_BOTTOM
    // With the HUD bottom as the y anchor, the HUD right becomes the full view right, since the
    // minimap only limits the top.
    val hudRight = if (bottom) view.x + view.width else hudTopRight
    out[0] = when (originX) {
      OverlayOriginX.LEFT, OverlayOriginX.HUD_CONTAINER_LEFT -> view.x + x
      OverlayOriginX.RIGHT -> view.x + view.width + x
      OverlayOriginX.HUD_CONTAINER_RIGHT -> hudRight + x
      OverlayOriginX.CENTER -> view.x + view.width / 2 + x
      OverlayOriginX.HUD_CONTAINER_CENTER -> view.x + (hudRight - view.x) / 2 + x
      OverlayOriginX.CHATBOX_LEFT -> chat[0] + x
      OverlayOriginX.CHATBOX_RIGHT -> chat[0] + chat[2] + x
    }
    out[1] = when (originY) {
      OverlayOriginY.TOP, OverlayOriginY.HUD_CONTAINER_TOP -> view.y + y
      OverlayOriginY.BOTTOM -> view.y + view.height + y
      OverlayOriginY.HUD_CONTAINER_BOTTOM -> hudBottom + y
      OverlayOriginY.CENTER -> view.y + view.height / 2 + y
      OverlayOriginY.CHATBOX_TOP -> chat[1] + y
    }
  }

  // The inverse of absolute: an absolute point as an offset from the origin.
  private fun relative(origin: OverlayOrigin, originX: OverlayOriginX, originY: OverlayOriginY, x: Int, y: Int, out: IntArray) {
    absolute(origin, originX, originY, 0, 0, out)
    out[0] = x - out[0]
    out[1] = y - out[1]
  }

  // The anchor's point while it is shown, else the last point it had.
  private fun originPoint(origin: OverlayOrigin): IntArray {
    // The stored point is kept when the anchor is hidden, so an overlay anchored to it keeps its
    // last place; before the anchor is first seen it is 0, 0.
    val at = origins[origin.ordinal]
    when (origin) {
      OverlayOrigin.SIDEPANEL ->
        if (side[2] > 0) {
          at[0] = side[0]
          at[1] = side[1]
        }
      OverlayOrigin.CHATBOX ->
        if (chat[2] > 0) {
          at[0] = chat[0]
          at[1] = chat[1]
        }
      OverlayOrigin.MINIMAP ->
        if (PluginRuntime.minimapWidth > 0) {
          at[0] = PluginRuntime.minimapX
          at[1] = PluginRuntime.minimapY
        }
      else -> {}
    }
    return at
  }

  // Picks the nearest side on each axis, with a centre band between 45% and 55% of the view.
  private fun autoOrigins(overlay: PanelOverlay, x: Int, y: Int, width: Int, height: Int) {
    // The decision uses the overlay's centre relative to the view. Example: in a view 1000 wide, a
    // centre at 600 is past 550 and picks RIGHT.
    val cx = x - view.x + width / 2
    val cy = y - view.y + height / 2
    overlay.originX =
      if (cx > view.width * 0.55f) OverlayOriginX.RIGHT
      else if (cx < view.width * 0.45f) OverlayOriginX.LEFT
           else OverlayOriginX.CENTER
    overlay.originY =
      if (cy > view.height * 0.55f) OverlayOriginY.BOTTOM
      else if (cy > view.height * 0.45f) OverlayOriginY.CENTER
           else OverlayOriginY.TOP
  }

  // Resolves each corner against the current view and keeps it inside it.
  private fun positionCorners() {
    for (corner in corners) {
      absolute(OverlayOrigin.MANUAL, corner.originX, corner.originY, corner.curX, corner.curY, point)
      val cx = point[0]
      val cy = point[1]
      // The clamp is applied to the aligned box, and the same shift is then applied to the
      // unaligned position, so the corner box stays inside the view.
      corner.alignOffset(point)
      val ax = point[0]
      val ay = point[1]
      clamp(ax, ay, corner.lastWidth, corner.lastHeight, point)
      corner.setPosition(cx + (point[0] - ax), cy + (point[1] - ay))
    }
  }

  private fun loggedIn(): Boolean = PluginRuntime.started && ClientApiImpl.gameState() == GameState.LOGGED_IN

  // The test hooks override the recorded mouse.
  @JvmStatic
  fun mouseX(): Int = if (testMouse) testMouseX else MouseRecord.mouseRecorder?.mouseX ?: -1

  @JvmStatic
  fun mouseY(): Int = if (testMouse) testMouseY else MouseRecord.mouseRecorder?.mouseY ?: -1

  private val leftDown: Boolean
    get() = if (testMouse) testButtonDown else MouseRecord.mouseRecorder?.isLeftButtonDown() == true

  private val dragKeyHeld: Boolean
    get() {
      if (testMouse) return testKeyHeld
      val keys = KeyRecorder.keyRecorder ?: return false
      // The focus check drops the mode when the client loses focus.
      return dragKey > 0 && keys.isPressed(dragKey) && GameShell.appletHasFocus
    }

  // Per cycle: holding the drag key enters edit mode, releasing it leaves.
  @JvmStatic
  fun cycle() {
    // Edit mode needs both a logged in state and the held key, so logging out or losing focus also
    // leaves it.
    val managing = loggedIn() && dragKeyHeld
    if (managing != editMode) {
      if (managing) enterEditMode() else leaveEditMode()
    }
    if (!editMode) {
      setCursor(CursorType.DEFAULT_CURSOR)
      return
    }

    val pointerX = mouseX()
    val pointerY = mouseY()
    // When the button comes up during a drag or resize, the release handles the drop instead of
    // one more move.
    if (current != null && (dragging || resizing)) {
      if (!leftDown) released(pointerX, pointerY) else dragged(pointerX, pointerY)
    } else {
      moved(pointerX, pointerY)
    }
  }

  private fun enterEditMode() {
    editMode = true
    cornerEntries.clear()

    for (corner in corners) {
      // Corner entries are rebuilt with new serials each time edit mode is entered.
      val overlay = corner.overlay() as PanelOverlay
      cornerEntries.add(Entry(overlay, null, nextSerial++))
    }
  }

  private fun leaveEditMode() {
    editMode = false
    cornerEntries.clear()
    val s = store()
    // Corners are saved when edit mode ends, since they can only be moved while in it.
    for (corner in corners) corner.save(s)
    s.save()

    // The cursor state does not have to outlive the mode.
    resetManaging()
  }

  private fun resetManaging() {
    dragging = false
    resizing = false
    current = null
    dragTarget = null
    resizeEdges = 0
    for (corner in corners) corner.inDragMode = false
    setCursor(CursorType.DEFAULT_CURSOR)
  }

  // The entry hovered when the menu was last built, or in edit mode a smaller corner under the mouse.
  private fun lastHoveredEntry(mouseX: Int, mouseY: Int): Entry? {
    var found = lastHovered
    if (editMode) {
      for (entry in cornerEntries) {
        if (entry.contains(mouseX, mouseY) && (found == null || entry.width * entry.height <= found.width * found.height)) {
          found = entry
        }
      }
    }
    return found
  }

  // Shows the resize cursor for the edge under the mouse.
  private fun moved(mouseX: Int, mouseY: Int) {
    val entry = lastHoveredEntry(mouseX, mouseY)
    if (entry != null && entry.overlay.resizable) {
      resizeEdges = outcode(entry, mouseX, mouseY)
      setCursor(cursorFor(resizeEdges))
      return
    }
    resizeEdges = 0
    setCursor(CursorType.DEFAULT_CURSOR)
  }

  // An axis too small for the tolerance counts as both of its edges.
  private fun outcode(entry: Entry, px: Int, py: Int): Int {
    val x = entry.x + RESIZE_TOLERANCE
    val y = entry.y + RESIZE_TOLERANCE
    val width = entry.width - RESIZE_TOLERANCE * 2
    val height = entry.height - RESIZE_TOLERANCE * 2
    var code = 0
    // An axis within twice the tolerance has no middle, so any press there pulls both of its
    // edges; cursorFor maps such combinations to the default cursor, and dragged matches none of
    // them, so no resize happens.
    if (width <= 0) code = code or OUT_LEFT or OUT_RIGHT
    else if (px < x) code = code or OUT_LEFT
    else if (px > x + width) code = code or OUT_RIGHT
    if (height <= 0) code = code or OUT_TOP or OUT_BOTTOM
    else if (py < y) code = code or OUT_TOP
    else if (py > y + height) code = code or OUT_BOTTOM
    return code
  }

  private fun cursorFor(edges: Int): Int =
    when (edges) {
      OUT_LEFT -> CursorType.W_RESIZE_CURSOR
      OUT_TOP -> CursorType.N_RESIZE_CURSOR
      OUT_LEFT or OUT_TOP -> CursorType.NW_RESIZE_CURSOR
      OUT_RIGHT -> CursorType.E_RESIZE_CURSOR
      OUT_RIGHT or OUT_TOP -> CursorType.NE_RESIZE_CURSOR
      OUT_BOTTOM -> CursorType.S_RESIZE_CURSOR
      OUT_LEFT or OUT_BOTTOM -> CursorType.SW_RESIZE_CURSOR
      OUT_RIGHT or OUT_BOTTOM -> CursorType.SE_RESIZE_CURSOR
      else -> CursorType.DEFAULT_CURSOR
    }

  // Collapses repeat sets, so the canvas is only touched when the cursor actually changes.
  private fun setCursor(type: Int) {
    // shownCursor is -1 rather than DEFAULT_CURSOR while the default is shown, so a repeat default
    // is caught by the next check instead.
    if (type == shownCursor) return
    // Nothing to restore while the default cursor is already shown.
    if (shownCursor == -1 && type == CursorType.DEFAULT_CURSOR) return
    val canvas = GameShell.gameCanvas ?: return
    shownCursor = type
    if (type == CursorType.DEFAULT_CURSOR) {
      canvas.cursor = defaultCursor
      shownCursor = -1
      // Makes the cursor manager set its own cursor again.
      CursorManager.currentCursor = -2
    } else {
      canvas.cursor = getPredefinedCursor(type)
    }
  }

  // In edit mode a press on a movable overlay is consumed.
  @JvmStatic
  fun mousePressed(mouseX: Int, mouseY: Int, clickType: Int): Boolean {
    if (!editMode) return false
    // Uses the hover from the last menu build, since hovered is cleared at every draw.
    val entry = lastHoveredEntry(mouseX, mouseY) ?: return false
    val overlay = entry.overlay
    if (!overlay.movable) return false

    // Click type 2 resets the overlay; only type 0 starts a drag or resize.
    when (clickType) {
      2 -> {
        if (overlay.resettable) reset(entry)
        return true
      }
      0 -> Unit
      else -> return false
    }
    current = entry
    // The offset keeps the grab point under the cursor while dragging.
    offsetX = mouseX - entry.x
    offsetY = mouseY - entry.y

    resizeEdges = if (overlay.resizable) outcode(entry, mouseX, mouseY) else 0
    resizing = resizeEdges != 0
    dragging = !resizing
    startX = entry.x
    startY = entry.y
    startWidth = entry.width
    startHeight = entry.height

    // Corners show their drop zones only for a move, not a resize.
    for (corner in corners) corner.inDragMode = dragging
    return true
  }

  private fun dragged(mouseX: Int, mouseY: Int) {
    val entry = current ?: return
    val overlay = entry.overlay
    val target = dragTarget

    // The target is recomputed as overlays are drawn; once the dragged entry no longer overlaps
    // it, the drop must not go to it.
    if (target != null && !entry.intersects(target)) dragTarget = null
    // Ignore the mouse while it is outside the view.
    if (mouseX < view.x || mouseY < view.y || mouseX >= view.x + view.width || mouseY >= view.y + view.height) return

    if (resizing) {
      val left = mouseX - startX
      val top = mouseY - startY
      var x = startX
      var y = startY
      var width = startWidth
      var height = startHeight
      when (resizeEdges) {
        OUT_LEFT -> {
          x += left
          width -= left
        }
        OUT_TOP -> {
          y += top
          height -= top
        }
        OUT_LEFT or OUT_TOP -> {
          x += left
          y += top
          width -= left
          height -= top
        }
        OUT_RIGHT -> width = left
        OUT_RIGHT or OUT_TOP -> {
          y += top
          width = left
          height -= top
        }
        OUT_BOTTOM -> height = top
        OUT_LEFT or OUT_BOTTOM -> {
          x += left
          width -= left
          height = top
        }
        OUT_RIGHT or OUT_BOTTOM -> {
          width = left
          height = top
        }
      }

      // Clamp to the minimum size, keeping the opposite edge in place.
      val minimum = overlay.minimumSize
      val widthOverflow = max(0, minimum - width)
      val heightOverflow = max(0, minimum - height)
      if (widthOverflow > 0) {
        width = minimum
        // The left or top edge moved inward past the minimum: pulling it back by the overflow
        // keeps the right or bottom edge where it was. Example: minimum 20, startX 100, width 30,
        // left edge pulled to 115 gives x 115 and width 15; this makes it x 110 and width 20.
        if (x > startX) x -= widthOverflow
      }
      if (heightOverflow > 0) {
        height = minimum
        if (y > startY) y -= heightOverflow
      }
      val dx = x - startX
      val dy = y - startY
      startX = x
      startY = y
      startWidth = width
      startHeight = height
      overlay.preferredWidth = width
      overlay.preferredHeight = height

      // A packed overlay has no saved offset to shift; only an overlay placed by origin keeps its
      // left or top edge moving with the resize.
      if (overlay.hasPreferredLocation) {
        overlay.preferredX += dx
        overlay.preferredY += dy
      }
      return
    }

    clamp(mouseX - offsetX, mouseY - offsetY, entry.width, entry.height, point)
    val x = point[0]
    val y = point[1]

    // With the AUTO origin the anchoring sides follow wherever the overlay is dropped; other
    // origins keep their chosen sides.
    if (overlay.origin == OverlayOrigin.AUTO) autoOrigins(overlay, x, y, entry.width, entry.height)
    relative(overlay.origin, overlay.originX, overlay.originY, x, y, point)
    // A dragged overlay is placed by its offset alone, so any preferred corner is dropped.
    overlay.preferredPosition = null
    overlay.hasPreferredLocation = true
    overlay.preferredX = point[0]
    overlay.preferredY = point[1]

    try {
      overlay.onMoved()
    } catch (error: Throwable) {
      PluginRuntime.fail(entry.owner, error)
    }
  }

  private fun released(mouseX: Int, mouseY: Int) {
    val entry = current ?: return
    val overlay = entry.overlay
    val target = dragTarget
    // A target that accepts the dropped overlay takes it over: no snapping and no save of the
    // moved one.
    if (target != null) {
      var taken = false
      try {
        taken = target.overlay.onDrag(overlay)
      } catch (error: Throwable) {
        PluginRuntime.fail(target.owner, error)
      }
      if (taken) {
        resetManaging()
        return
      }
    }
    if (overlay.snappable && dragging) {
      // Dropped on a corner: snap to it, storing no preference for the overlay's own corner.
      for (corner in corners) {
        if (corner.cornerContains(mouseX, mouseY)) {
          // Dropping on the corner the overlay already resolves to stores nothing; a corner other
          // than its default is kept as preferredPosition.
          val position = corner.position.takeIf { it != correctedPosition(overlay) }

          overlay.preferredPosition = position.takeIf { it != overlay.position }
          overlay.hasPreferredLocation = false
          overlay.origin = OverlayOrigin.AUTO
          overlay.originX = OverlayOriginX.LEFT
          overlay.originY = OverlayOriginY.TOP
          break
        }
      }
    }
    save(entry)
    resetManaging()
  }

  private fun reset(entry: Entry) {
    val overlay = entry.overlay
    overlay.preferredPosition = null
    overlay.hasPreferredLocation = false
    overlay.preferredWidth = 0
    overlay.preferredHeight = 0
    overlay.origin = OverlayOrigin.AUTO
    overlay.originX = OverlayOriginX.LEFT
    overlay.originY = OverlayOriginY.TOP

    try {
      overlay.onReset()
    } catch (error: Throwable) {
      PluginRuntime.fail(entry.owner, error)
    }
    save(entry)
  }

  // Returns every corner to its default place and saves them.
  @JvmStatic
  fun resetAnchors() {
    val s = store()
    for (corner in corners) {
      corner.reset()
      corner.save(s)
    }
    s.save()
  }

  // Restores an entry's saved placement. Corner entries are skipped; the corners persist themselves.
  private fun load(entry: Entry) {
    // Corner overlays keep their own placement in the corners' saved settings, not under an entry
    // key.
    if (entry.owner == null && entry.overlay is SnapCorner.CornerOverlay) return
    val s = store()
    val overlay = entry.overlay
    val location = pair(s.get(entry.key + PREFERRED_LOCATION, ""))
    if (overlay.movable && location != null) {
      overlay.hasPreferredLocation = true
      overlay.preferredX = location[0]
      overlay.preferredY = location[1]
      // The origin is applied only when all three saved names parse, so a partly saved origin
      // leaves the defaults.
      val origin = enumOf(OverlayOrigin.entries, s.get(entry.key + ORIGIN, ""))
      val originX = enumOf(OverlayOriginX.entries, s.get(entry.key + ORIGIN_X, ""))
      val originY = enumOf(OverlayOriginY.entries, s.get(entry.key + ORIGIN_Y, ""))
      if (origin != null && originX != null && originY != null) {
        overlay.origin = origin
        overlay.originX = originX
        overlay.originY = originY
      }
    }
    val size = pair(s.get(entry.key + PREFERRED_SIZE, ""))
    if (size != null) {
      overlay.preferredWidth = size[0]
      overlay.preferredHeight = size[1]
    }
    // Assigned even when nothing is saved, so a non snappable overlay's preferredPosition is left
    // as it was, and a snappable one gets null without a saved name.
    if (overlay.snappable)
      overlay.preferredPosition =
        enumOf(OverlayPosition.entries, s.get(entry.key + PREFERRED_POSITION, ""))
  }

  // Persists an entry's placement under its key.
  @JvmStatic
  fun save(entry: Entry) {
    if (entry.overlay is SnapCorner.CornerOverlay) return
    val s = store()
    val overlay = entry.overlay
    if (overlay.hasPreferredLocation) {

      s.set(entry.key + PREFERRED_LOCATION, "${overlay.preferredX}:${overlay.preferredY}")

      s.set(entry.key + ORIGIN, overlay.origin.name)
      s.set(entry.key + ORIGIN_X, overlay.originX.name)
      s.set(entry.key + ORIGIN_Y, overlay.originY.name)
    } else {
      s.remove(entry.key + PREFERRED_LOCATION)
      s.remove(entry.key + ORIGIN)
      s.remove(entry.key + ORIGIN_X)
      s.remove(entry.key + ORIGIN_Y)
    }
    // The size key is dropped only when both sides are zero or less.
    if (overlay.preferredWidth <= 0 && overlay.preferredHeight <= 0) {
      s.remove(entry.key + PREFERRED_SIZE)
    } else {
      s.set(entry.key + PREFERRED_SIZE, "${overlay.preferredWidth}:${overlay.preferredHeight}")
    }
    val position = overlay.preferredPosition
    if (position != null) {
      s.set(entry.key + PREFERRED_POSITION, position.name)
    } else {
      s.remove(entry.key + PREFERRED_POSITION)
    }
    s.save()
  }

  // The layout store.
  @JvmStatic fun config(): PluginConfigImpl = store()

  // Parses "a:b" into two ints, or null.
  private fun pair(text: String): IntArray? {
    val at = text.indexOf(':')
    // A leading colon or no colon gives null, and so does an empty string.
    if (at <= 0) return null
    val a = text.substring(0, at).trim().toIntOrNull() ?: return null
    val b = text.substring(at + 1).trim().toIntOrNull() ?: return null
    return intArrayOf(a, b)
  }

  private fun <E : Enum<E>> enumOf(values: List<E>, name: String): E? {
    for (value in values) {
      if (value.name == name) return value
    }
    return null
  }

  // Adds the hovered overlay's own menu entries while shift is held.
  @JvmStatic
  fun menuBuilt() {
    // Kept even when no menu is added, so edit mode presses can find the entry hovered as of the
    // last menu build.
    lastHovered = hovered
    val entry = hovered ?: return
    if (MiniMenu.isOpen || !loggedIn()) return
    val keys = KeyRecorder.keyRecorder ?: return
    if (if (testMouse) !testShift else !keys.isPressed(81)) return

    offeredEntries.clear()
    offeredFor = entry

    var menu: List<OverlayMenuEntry> = emptyList()
    try {
      menu = entry.overlay.menuEntries()
    } catch (error: Throwable) {
      PluginRuntime.fail(entry.owner, error)
    }
    if (menu.isNotEmpty()) {
      // Taken before the overlay's entries are added, so it can be moved back above them
      // afterwards.
      val top = MiniMenu.entryList.last() as MiniMenuEntry?
      for (i in menu.indices.reversed()) {
        val item = menu[i]
        offeredEntries.add(item)
        MiniMenu.addEntry(
          isUncategorized = false,
          coloredName = MENU_TARGET + item.target,
          param1 = offeredEntries.size - 1,
          isSelectable = true,
          param0 = entry.serial,
          id = -1,
          showOtherLevelIcon = true,
          clickType = 1014,
          bitpacked = 0L,
          action = item.option,
          entityUid = 0L,
          cursor = -1,
        )
      }
      // Keep the previous top entry on top.
      if (top != null) {
        top.unlink()
        MiniMenu.entryList.addLast(top)
      }
    }

    // Movable overlays also get the origin submenu.
    if (entry.overlay.movable && entry.overlay !is SnapCorner.CornerOverlay) addOriginMenu(entry)
  }

  private fun addOriginMenu(entry: Entry) {
    val first = MiniMenu.entryList.first() as MiniMenuEntry? ?: return
    val submenu = PluginRuntime.clientSubmenu("Overlay Origin", "", entry.serial)
    if (submenu < 0) return
    for (i in ORIGIN_OPTIONS.indices) {
      PluginRuntime.clientSubmenuEntry(submenu, ORIGIN_OPTIONS[i], entry.serial, ORIGIN_CHOICE + i)
    }
    val parent = MiniMenu.entryList.last() as MiniMenuEntry? ?: return
    // Move the submenu to just after the first menu entry.
    val after = first.next
    // Skipped when the submenu already sits right after the first entry, since it would then be
    // inserted before itself.
    if (after != null && after !== parent) Node.insertBefore(parent, after)
  }

  @JvmStatic
  fun menuClicked(serial: Int, choice: Int) {
    val offered = offeredFor ?: return
    val entry = offered
    // Checks both the serial and membership: the entry the menu was built for may have been
    // removed since, and a stale serial must not run another entry's actions.
    if (entry.serial != serial || entry !in entries) return // the overlay it was offered for is gone
    // Choices from ORIGIN_CHOICE up come from the origin submenu; lower choices index
    // offeredEntries, the overlay's own entries.
    if (choice >= ORIGIN_CHOICE) {
      chooseOrigin(entry, choice - ORIGIN_CHOICE)
      return
    }
    if (choice in offeredEntries.indices) {
      try {
        offeredEntries[choice].action.run()
      } catch (error: Throwable) {
        PluginRuntime.fail(entry.owner, error)
      }
    }
  }

  // Applies an origin picked from the submenu and confirms it in chat.
  private fun chooseOrigin(entry: Entry, option: Int) {
    val overlay = entry.overlay
    // Options 0 to 5 are the screen corners and centres: option % 3 picks the column and below 3
    // is the top row. Example: option 5 gives bottom right.
    if (option < 6) {
      val originX =
        when (option % 3) {
          0 -> OverlayOriginX.LEFT
          1 -> OverlayOriginX.CENTER
          else -> OverlayOriginX.RIGHT
        }
      val originY = if (option < 3) OverlayOriginY.TOP else OverlayOriginY.BOTTOM
      val s = originY.name.lowercase()
      val s1 = originX.name.lowercase()
      ClientApiImpl.chatMessage(
        "This overlay will now be automatically repositioned relative to the $s $s1 of the screen when the client is resized."
      )
      // The offset is taken from the entry's current spot, so changing the origin does not move
      // the overlay.
      relative(OverlayOrigin.MANUAL, originX, originY, entry.x, entry.y, point)
      overlay.preferredX = point[0]
      overlay.preferredY = point[1]
      overlay.hasPreferredLocation = true
      overlay.preferredPosition = null
      overlay.origin = OverlayOrigin.MANUAL
      overlay.originX = originX
      overlay.originY = originY
    } else {
      val origin =
        when (option) {
          6 -> OverlayOrigin.SIDEPANEL
          7 -> OverlayOrigin.CHATBOX
          else -> OverlayOrigin.MINIMAP
        }
      val s = origin.name.lowercase()
      ClientApiImpl.chatMessage(
        "This overlay will now be automatically repositioned relative to the $s when the client is resized."
      )
      // Anchor origins keep the overlay's current sides, since absolute ignores them for these
      // origins.
      relative(origin, overlay.originX, overlay.originY, entry.x, entry.y, point)
      overlay.preferredX = point[0]
      overlay.preferredY = point[1]
      overlay.hasPreferredLocation = true
      overlay.preferredPosition = null
      overlay.origin = origin
    }
    save(entry)
  }

  @JvmStatic
  fun entryNamed(name: String): Entry? = entries.firstOrNull { it.overlay.name == name }

  @JvmStatic
  fun cornerBox(position: OverlayPosition, out: IntArray) {
    corners[position.ordinal].cornerBox(out)
  }
}
