/*
 * Draws the ground items overlay each frame: lootbeams first, then per-item tile outlines and
 * labels, along with the hotkey boxes and despawn timers. draw is the entry point and reads its
 * settings and item list from GroundItems. It hands each visible item to drawItem, which branches
 * to drawTile and drawLabel. Hit boxes recorded in GroundItems while one frame is drawn are read
 * back by underMouse on the next frame to find the hovered item. The scratch arrays and the
 * offsets map are shared object state that every method reuses, so a drawing call must finish with
 * them before the next call starts.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Viewport
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Draws the Ground items overlay - the in-world label, tile highlight,
 * the hotkey button boxes, despawn timers and lootbeams.
 */
object GroundItemsOverlay {
    /**
     * Radius in tiles around the player; tooFar compares squared distances against its square, so
     * no square root is needed.
     */
    private const val MAX_DISTANCE_TILES = 19.53125
    private const val OFFSET_Z = 80
    /**
     * Vertical pixel step between stacked labels on one tile: the third item on a tile (offset 2)
     * is drawn 30 px higher.
     */
    private const val STRING_GAP = 15
    private const val RECTANGLE_SIZE = 8
    private const val TIMER_DIAMETER = 10

    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val NO_SHADOW = 0xFFFFFFFF.toInt()
    private const val RED = 0xFFFF0000.toInt()
    private const val GREEN = 0xFF00FF00.toInt()
    // ARGB hex written as signed decimal to sidestep Kotlin's
    // Int-overflow rule on 0.. literals.
    private const val BACKGROUND = -1675747810 // 0x9C1E1E1E
    private const val TILE_FILL = 838860800 // 0x32000000 (~50/255 alpha)
    private const val BEAM_HEIGHT = 1400
    private const val BEAM_SEGMENTS = 12

    /**
     * Scratch buffers reused by several methods. Forty entries covers the pie polygon's largest
     * vertex count of 34 (32 steps + 2).
     */
    private val point = IntArray(2)
    private val point2 = IntArray(2)
    private val xs = IntArray(40)
    private val ys = IntArray(40)
    /**
     * Per-tile label counter keyed by tileKey. It is cleared before each pass so the first item on
     * a tile gets offset 0.
     */
    private val offsets = HashMap<Long, Int>()

    /** Items drawn in the most recent frame. */
    @JvmField
    var drawnLastFrame: Int = 0

    /** Most recent rendered label text. */
    @JvmField
    var lastLabel: String = ""

    /** Beam count drawn in the most recent frame. */
    @JvmField
    var beamsLastFrame: Int = 0

    @JvmStatic
    fun draw(g: Graphics, view: Viewport) {
        // Counters are reset before any early return, so a frame that draws nothing reports zero.
        drawnLastFrame = 0
        beamsLastFrame = 0
        val client = GroundItems.context()?.client() ?: return
        if (!GroundItems.enabled || client.gameState() != GameState.LOGGED_IN) return
        val player = client.localPlayer() ?: return

        // Beams are drawn before the label and tile gating, so they still appear when labels and
        // tile highlights are off.
        drawBeams(g, view, client, player)

        val hover = GroundItems.hotKeyPressed
        val showLabels =
            hover || (GroundItems.itemHighlightMode != 2 && GroundItems.itemHighlightMode != 0 && !GroundItems.hideAll)
        if (!showLabels && !GroundItems.highlightTiles) return

        offsets.clear()
        val mouseX = client.mouseX()
        val mouseY = client.mouseY()

        var top: GroundItems.Item? = null
        val order: List<GroundItems.Item> =
            if (hover) {
                // While the hotkey is held, offsets are fixed on a copy up front so the hovered
                // item can be moved without changing its slot. underMouse here reads hit boxes
                // from the previous frame, because they are reset only further down.
                val copy = ArrayList(GroundItems.items)
                for (item in copy) {
                    item.offset = nextOffset(item)
                    if (top == null && underMouse(item, mouseX, mouseY)) top = item
                }
                if (top != null) {
                    // Moving the hovered item to the end makes it draw last, so its background box
                    // paints over neighbouring labels.
                    copy.remove(top)
                    copy.add(top)
                }
                copy
            } else {
                GroundItems.items
            }

        // Box owners are cleared so only items drawn this frame can claim the hit boxes; drawBoxes
        // sets them again.
        GroundItems.textBoxItem = null
        GroundItems.hiddenBoxItem = null
        GroundItems.highlightBoxItem = null
        // Starts the counter empty for the nextOffset calls that drawLabel makes when the hotkey
        // is not held.
        offsets.clear()

        val baseX = client.sceneBaseX()
        val baseY = client.sceneBaseY()
        // Player position in world tiles, to match item.worldX and item.worldY in tooFar.
        val tileX = baseX + player.tileX()
        val tileY = baseY + player.tileY()
        val now = client.clientCycle()
        val instance = client.isInInstance()

        for (item in order) {
            if (item.level != player.level()) continue
            if (tooFar(item, tileX, tileY)) continue
            if (!GroundItems.shouldDisplay(item.ownership)) continue
            drawItem(g, view, client, item, top, showLabels, mouseX, mouseY, now, instance)
        }
    }

    private fun drawItem(
        g: Graphics,
        view: Viewport,
        client: ClientApi,
        item: GroundItems.Item,
        top: GroundItems.Item?,
        showLabels: Boolean,
        mouseX: Int,
        mouseY: Int,
        now: Int,
        instance: Boolean,
    ) {
        // judge runs before the filter below, because the filter reads highlighted and hidden.
        GroundItems.judge(item)
        // Non-highlighted items are skipped when hidden or when only highlighted
        // items are shown; the hotkey bypasses both so the boxes stay usable.
        if (!item.highlighted && !GroundItems.hotKeyPressed) {
            if (item.hidden || GroundItems.showHighlightedOnly) return
        }

        if (GroundItems.highlightTiles) drawTile(g, view, client, item)
        if (showLabels) drawLabel(g, view, client, item, top, mouseX, mouseY, now, instance)
    }

    private fun nextOffset(item: GroundItems.Item): Int {
        val key = LootAttribution.tileKey(item.worldX, item.worldY, item.level)
        // Returns 0 for the first item on a tile and one more for each later item on the same
        // tile.
        val next = (offsets[key]?.plus(1)) ?: 0
        offsets[key] = next
        return next
    }

    /**
     * True only when this item owned a hit box last frame and the mouse lies inside that box.
     */
    private fun underMouse(
        item: GroundItems.Item,
        x: Int,
        y: Int,
    ): Boolean =
        (item === GroundItems.textBoxItem && inside(GroundItems.textBox, x, y)) ||
            (item === GroundItems.hiddenBoxItem && inside(GroundItems.hiddenBox, x, y)) ||
            (item === GroundItems.highlightBoxItem && inside(GroundItems.highlightBox, x, y))

    private fun inside(
        box: IntArray,
        x: Int,
        y: Int,
    ): Boolean = x >= box[0] && y >= box[1] && x <= box[0] + box[2] && y <= box[1] + box[3]

    private fun tooFar(
        item: GroundItems.Item,
        tileX: Int,
        tileY: Int,
    ): Boolean {
        val dx = (item.worldX - tileX).toDouble()
        val dy = (item.worldY - tileY).toDouble()
        return dx * dx + dy * dy > MAX_DISTANCE_TILES * MAX_DISTANCE_TILES
    }

    /** Builds the label text: name, stack size and price per the price display mode. */
    @JvmStatic
    fun label(item: GroundItems.Item): String {
        val text = StringBuilder(item.name)
        if (item.quantity > 1) {
            text.append(" (").append(GroundItemRules.quantityToStackSize(item.quantity.toLong())).append(')')
        }
        // Item id 995 never gets a price suffix. For other items, mode 2 adds both GE and HA
        // totals, mode 1 adds the GE total, mode 3 adds none, and any other mode adds the HA
        // total. Zero totals are omitted.
        if (item.itemId != 995) {
            if (GroundItems.priceDisplayMode == 2) {
                if (item.geTotal() > 0) {
                    text.append(" (GE: ").append(GroundItemRules.quantityToStackSize(item.geTotal())).append(" gp)")
                }
                if (item.haTotal() > 0) {
                    text.append(" (HA: ").append(GroundItemRules.quantityToStackSize(item.haTotal())).append(" gp)")
                }
            } else if (GroundItems.priceDisplayMode != 3) {
                val price = if (GroundItems.priceDisplayMode == 1) item.geTotal() else item.haTotal()
                if (price > 0) {
                    text.append(" (").append(GroundItemRules.quantityToStackSize(price)).append(" gp)")
                }
            }
        }
        return text.toString()
    }

    private fun drawLabel(
        g: Graphics,
        view: Viewport,
        client: ClientApi,
        item: GroundItems.Item,
        top: GroundItems.Item?,
        mouseX: Int,
        mouseY: Int,
        now: Int,
        instance: Boolean,
    ) {
        val text = label(item)
        val sceneX = item.worldX - client.sceneBaseX()
        val sceneY = item.worldY - client.sceneBaseY()
        // The label is anchored OFFSET_Z height units above the item, and the label is skipped
        // when that point fails to project.
        if (!client.projectTile(sceneX, sceneY, item.level, item.height + OFFSET_Z, point)) return

        val width = g.textWidth(text)
        // Hotkey mode reuses the offset fixed in draw; otherwise offsets are handed out in draw
        // order.
        val offset = if (GroundItems.hotKeyPressed) item.offset else nextOffset(item)
        // Centres the text horizontally on the projected point, then raises it by STRING_GAP per
        // stacked item.
        val textX = view.x + point[0] - width / 2
        val textY = view.y + point[1] - STRING_GAP * offset

        if (GroundItems.hotKeyPressed) {
            drawBoxes(g, item, item === top, width, textX, textY, mouseX, mouseY)
        }

        // Timer mode 1, or a held hotkey, draws a pie. Modes 2 and 3 append text after the label,
        // and mode 3 uses the seconds style.
        if (GroundItems.groundItemTimers == 1 || GroundItems.hotKeyPressed) {
            drawPie(g, item, textX, textY, now, instance)
        } else if (GroundItems.groundItemTimers == 3 || GroundItems.groundItemTimers == 2) {
            val despawn = GroundItems.despawnCycle(item, instance)
            val timerColour = GroundItems.timerColour(item, now, instance)
            if (despawn >= 0 && timerColour != null) {
                // Remaining cycles times 20 gives milliseconds. For example, 50 cycles left gives
                // 1000 ms, shown as " - 1.0" in seconds style.
                val millis = (despawn - now) * 20L
                drawText(g, textX + width, textY, timerText(millis, GroundItems.groundItemTimers == 3), timerColour)
            }
        }

        drawText(g, textX, textY, text, item.colour)
        // Counts labels only; tile highlights are not counted.
        drawnLastFrame++
        lastLabel = text
    }

    /** Pure: " - <seconds>.<tenths>" for the show-seconds style, " - <600 ms ticks>" otherwise. */
    @JvmStatic
    fun timerText(
        millis: Long,
        seconds: Boolean,
    ): String {
        if (!seconds) return " - " + (millis / 600L)
        // Rounds to the nearest tenth. For 12345 ms, tenths = 12395 / 100 = 123, giving " - 12.3".
        // Without seconds the result is 12345 / 600 = 20, giving " - 20".
        val tenths = (millis + 50L) / 100L
        return " - " + (tenths / 10L) + "." + (tenths % 10L)
    }

    private fun drawText(
        g: Graphics,
        x: Int,
        y: Int,
        text: String,
        colour: Int,
    ) {
        if (GroundItems.textOutline) {
            // Outline mode stamps four black copies offset by one pixel in each direction, then
            // draws the coloured text on top.
            g.text(x + 1, y, text, BLACK, WHITE)
            g.text(x - 1, y, text, BLACK, WHITE)
            g.text(x, y + 1, text, BLACK, WHITE)
            g.text(x, y - 1, text, BLACK, WHITE)
            g.text(x, y, text, colour, WHITE)
        } else {
            g.text(x, y, text, colour, BLACK)
        }
    }

    private fun drawBoxes(
        g: Graphics,
        item: GroundItems.Item,
        isTop: Boolean,
        width: Int,
        textX: Int,
        textY: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val height = g.fontHeight()
        // Layout example with textX=100, width=50 and font height 12: the text box spans x 98 to
        // 152. The hidden toggle starts at 154 and the highlight toggle at 164; both are 8 px
        // boxes, vertically centred near the text line.
        val bx = textX - 2
        val by = textY - height - 2
        val bw = width + 4
        val bh = height + 4
        val hx = bx + bw + 2
        val hy = textY - (RECTANGLE_SIZE + height) / 2
        val lx = hx + RECTANGLE_SIZE + 2

        val inText = mouseX in bx..(bx + bw) && mouseY in by..(by + bh)
        val inHidden = mouseX in hx..(hx + RECTANGLE_SIZE) && mouseY in hy..(hy + RECTANGLE_SIZE)
        val inHighlight = mouseX in lx..(lx + RECTANGLE_SIZE) && mouseY in hy..(hy + RECTANGLE_SIZE)

        // Only one box is recorded per item, checked in the order text, hidden, highlight. A later
        // item drawn under the mouse overwrites an earlier one, so the last item drawn wins.
        if (inText) {
            set(GroundItems.textBox, bx, by, bw, bh)
            GroundItems.textBoxItem = item
        } else if (inHidden) {
            set(GroundItems.hiddenBox, hx, hy, RECTANGLE_SIZE, RECTANGLE_SIZE)
            GroundItems.hiddenBoxItem = item
        } else if (inHighlight) {
            set(GroundItems.highlightBox, lx, hy, RECTANGLE_SIZE, RECTANGLE_SIZE)
            GroundItems.highlightBoxItem = item
        }

        // The dark background appears only for the item chosen as top, and only while the mouse is
        // over one of its boxes.
        if (isTop && (inText || inHidden || inHighlight)) {
            g.fillRect(bx, by, bw, bh, BACKGROUND)
            g.drawRect(bx, by, bw, bh, BLACK)
        }

        box(g, hx, hy, if (isTop && inHidden) RED else item.colour, item.hidden, true)
        box(g, lx, hy, if (isTop && inHighlight) GREEN else item.colour, item.highlighted, false)
    }

    private fun set(
        box: IntArray,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
    ) {
        box[0] = x
        box[1] = y
        box[2] = w
        box[3] = h
    }

    private fun box(
        g: Graphics,
        x: Int,
        y: Int,
        colour: Int,
        fill: Boolean,
        hiddenBox: Boolean,
    ) {
        // Draws a black shadow one pixel down and right, then the coloured outline. The optional
        // fill marks the toggle as on.
        g.drawRect(x + 1, y + 1, RECTANGLE_SIZE + 1, RECTANGLE_SIZE + 1, BLACK)
        g.drawRect(x, y, RECTANGLE_SIZE + 1, RECTANGLE_SIZE + 1, colour)
        if (fill) g.fillRect(x, y, RECTANGLE_SIZE + 1, RECTANGLE_SIZE + 1, colour)
        g.line(x + 2, y + RECTANGLE_SIZE / 2, x + RECTANGLE_SIZE - 2, y + RECTANGLE_SIZE / 2, WHITE)
        // The hidden toggle shows a minus sign; the highlight toggle adds a vertical stroke to
        // make a plus sign.
        if (!hiddenBox) {
            g.line(x + RECTANGLE_SIZE / 2, y + 2, x + RECTANGLE_SIZE / 2, y + RECTANGLE_SIZE - 2, WHITE)
        }
    }

    private fun drawPie(
        g: Graphics,
        item: GroundItems.Item,
        textX: Int,
        textY: Int,
        now: Int,
        instance: Boolean,
    ) {
        val despawn = GroundItems.despawnCycle(item, instance)
        val timerColour = GroundItems.timerColour(item, now, instance) ?: return
        // Skips items whose despawn cycle is not after their spawn cycle, which also keeps the
        // divisor below positive.
        if (despawn <= item.spawnCycle) return
        // Fraction of lifetime left: with spawn 0, despawn 100 and now 25, the fraction is 0.75.
        val fraction = 1f - ((now - item.spawnCycle).toFloat() / (despawn - item.spawnCycle).toFloat())

        val cx = textX - TIMER_DIAMETER
        val cy = textY - TIMER_DIAMETER / 2
        val radius = TIMER_DIAMETER / 2f
        // The arc resolution scales with the fraction left, with at least 2 steps. A fraction of
        // 0.5 gives 16 steps sweeping π radians, which makes 18 vertices including the centre.
        val steps = max(2, (fraction * 32f).toInt())
        xs[0] = cx
        ys[0] = cy
        var i = 0
        while (i <= steps) {
            // sin for x and minus cos for y start the sweep at 12 o'clock and turn clockwise on a
            // downward-y screen.
            val angle = 2 * PI * fraction * i / steps
            xs[i + 1] = cx + Math.rint(radius * sin(angle)).toInt()
            ys[i + 1] = cy - Math.rint(radius * cos(angle)).toInt()
            i++
        }
        g.fillPolygon(xs, ys, steps + 2, timerColour)
        g.polygon(xs, ys, steps + 2, timerColour)
    }

    private fun drawTile(
        g: Graphics,
        view: Viewport,
        client: ClientApi,
        item: GroundItems.Item,
    ) {
        // A tile spans 512 scene units; the four corners are taken at the item's height.
        val x = (item.worldX - client.sceneBaseX()) * 512
        val y = (item.worldY - client.sceneBaseY()) * 512
        val cornersX = intArrayOf(x, x + 512, x + 512, x)
        val cornersY = intArrayOf(y, y, y + 512, y + 512)
        for (i in 0 until 4) {
            // If any corner fails to project, the whole tile outline is skipped rather than drawn
            // partly.
            if (!client.projectPoint(cornersX[i], cornersY[i], item.level, item.height, point)) return
            xs[i] = view.x + point[0]
            ys[i] = view.y + point[1]
        }
        g.fillPolygon(xs, ys, 4, TILE_FILL)
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            g.thickLine(xs[i], ys[i], xs[j], ys[j], 2, item.colour)
        }
    }

    /**
     * The beam colour for a tile. Highlighted ("Hi") outranks the tier when
     * beams for highlighted items are on. Manually HIDDEN items are excluded
     * from tier resolution, so a hidden item holding the tile cannot claim or
     * suppress the beam. No qualifying item -> null.
     */
    @JvmStatic
    fun beamColour(tileItems: List<GroundItems.Item>): Int? {
        // Both beam sources off means no beam at all, which saves resolving the tile.
        if (!GroundItems.showLootbeamForHighlighted && GroundItems.showLootbeamTier == 0) return null
        var highestPrice = -1L
        var highest: GroundItems.Item? = null
        for (item in tileItems) {
            if (!GroundItems.shouldDisplay(item.ownership)) continue
            val verdict = GroundItems.hiddenOrHighlighted(item)
            // With highlighted beams on, the first highlighted displayable item decides the colour
            // at once, before any price comparison.
            if (GroundItems.showLootbeamForHighlighted && verdict == 1) {
                return GroundItems.itemColour(item.itemId) ?: GroundItems.highlightedColour
            }
            if (verdict == 2) continue // hidden: invisible to beam resolution
            val price = GroundItems.valueByMode(item.geTotal(), item.haTotal())
            // Strict greater-than keeps the earliest item when prices tie. Because highestPrice
            // starts at -1, an item priced 0 still qualifies.
            if (price > highestPrice) {
                highestPrice = price
                highest = item
            }
        }
        val top = highest ?: return null
        // With the tier at 0, only the highlighted early return above can produce a colour.
        if (GroundItems.showLootbeamTier == 0) return null
        // Returns the colour of the first tier index whose price the best value exceeds, provided
        // that value also exceeds the price of the selected minimum tier. The item's own colour,
        // when set, takes precedence.
        for (i in GroundItems.tierPrices.indices) {
            if (highestPrice > GroundItems.tierPrices[i] && highestPrice > GroundItems.tierPrice(GroundItems.showLootbeamTier)) {
                return GroundItems.itemColour(top.itemId) ?: GroundItems.tierColours[i]
            }
        }
        return null
    }

    /** Draws one lootbeam per tile on the player's level. */
    private fun drawBeams(
        g: Graphics,
        view: Viewport,
        client: ClientApi,
        player: Player,
    ) {
        if (!GroundItems.showLootbeamForHighlighted && GroundItems.showLootbeamTier == 0) return
        // Group by tile so each tile's beam is decided over its full stack,
        // not a single item.
        val tiles = LinkedHashMap<Long, ArrayList<GroundItems.Item>>()
        for (item in GroundItems.items) {
            if (item.level != player.level()) continue
            // LinkedHashMap keeps tiles in first-seen order, and the first item on each tile
            // anchors the beam's position.
            tiles.getOrPut(LootAttribution.tileKey(item.worldX, item.worldY, item.level)) { ArrayList() }.add(item)
        }
        for (tileItems in tiles.values) {
            val colour = beamColour(tileItems) ?: continue
            drawBeam(g, view, client, tileItems[0], colour)
        }
    }

    /**
     * Tapered column from the tile base (fat, near-opaque) up to BEAM_HEIGHT
     * height units above the tile (thin, fading): a translucent mass plus a
     * bright core.
     */
    private fun drawBeam(
        g: Graphics,
        view: Viewport,
        client: ClientApi,
        item: GroundItems.Item,
        colour: Int,
    ) {
        // Adding 256 puts the beam at the centre of the 512-unit tile.
        val cx = (item.worldX - client.sceneBaseX()) * 512 + 256
        val cy = (item.worldY - client.sceneBaseY()) * 512 + 256
        if (!client.projectPoint(cx, cy, item.level, item.height, point)) return
        val bottomX = view.x + point[0]
        val bottomY = view.y + point[1]
        // Half-width from the projected span of a short offset on the tile,
        // so the beam scales with distance from the camera.
        if (!client.projectPoint(cx + 64, cy, item.level, item.height, point2)) return
        // If a 64-unit offset projects 6 px away, half is 6. Classic style then gives a mass
        // tapering from 9 to 6 px and a core from 2 to 1 px. The minimum of 2 keeps distant beams
        // visible.
        var half = abs(view.x + point2[0] - bottomX)
        if (client.projectPoint(cx, cy + 64, item.level, item.height, point2)) {
            half = max(half, abs(view.x + point2[0] - bottomX))
        }
        half = max(2, half)
        if (!client.projectPoint(cx, cy, item.level, item.height + BEAM_HEIGHT, point)) return
        val topX = view.x + point[0]
        val topY = view.y + point[1]
        // The alpha byte is stripped because column ORs its own alpha into the top byte.
        val rgb = colour and 0xFFFFFF
        if (GroundItems.lootbeamStyle == 0) {
            // Classic: a translucent mass + a brighter hotter core.
            column(g, bottomX, bottomY, topX, topY, half * 3 / 2, half, rgb, 110)
            column(g, bottomX, bottomY, topX, topY, max(1, half / 3), max(1, half / 4), lighter(rgb), 200)
        } else {
            // Core: a denser solid mass tapering fast with a vivid tip.
            column(g, bottomX, bottomY, topX, topY, half, half * 2 / 3, rgb, 170)
            column(g, bottomX, bottomY, topX, topY, max(1, half / 3), max(1, half / 5), lighter(rgb), 230)
        }
        beamsLastFrame++
    }

    /** Stacked translucent trapezoid segments from an opaque base to a fading top. */
    private fun column(
        g: Graphics,
        bx: Int,
        by: Int,
        tx: Int,
        ty: Int,
        bottomHalf: Int,
        topHalf: Int,
        rgb: Int,
        alpha: Int,
    ) {
        for (s in 0 until BEAM_SEGMENTS) {
            // f0 and f1 are the segment's start and end fractions along the base-to-top line, used
            // for both position and half-width.
            val f0 = s.toFloat() / BEAM_SEGMENTS
            val f1 = (s + 1).toFloat() / BEAM_SEGMENTS
            val x0 = bx + ((tx - bx) * f0).toInt()
            val y0 = by + ((ty - by) * f0).toInt()
            val x1 = bx + ((tx - bx) * f1).toInt()
            val y1 = by + ((ty - by) * f1).toInt()
            val h0 = bottomHalf + ((topHalf - bottomHalf) * f0).toInt()
            val h1 = bottomHalf + ((topHalf - bottomHalf) * f1).toInt()
            xs[0] = x0 - h0
            ys[0] = y0
            xs[1] = x0 + h0
            ys[1] = y0
            xs[2] = x1 + h1
            ys[2] = y1
            xs[3] = x1 - h1
            ys[3] = y1
            // Alpha fades linearly with the segment's start fraction. With alpha 110, the base
            // segment gets 110 and the twelfth segment gets 110 × 1/12 ≈ 9.
            val a = (alpha * (1f - f0)).toInt().coerceIn(0, 255)
            g.fillPolygon(xs, ys, 4, (a shl 24) or rgb)
        }
    }

    private fun lighter(rgb: Int): Int {
        // Adds 96 to each channel and caps it at 255, so 0xFF0000 becomes 0xFF6060. The result has
        // no alpha byte, which column relies on.
        val r = (((rgb shr 16) and 0xFF) + 96).coerceAtMost(255)
        val g = (((rgb shr 8) and 0xFF) + 96).coerceAtMost(255)
        val b = ((rgb and 0xFF) + 96).coerceAtMost(255)
        return (r shl 16) or (g shl 8) or b
    }
}
