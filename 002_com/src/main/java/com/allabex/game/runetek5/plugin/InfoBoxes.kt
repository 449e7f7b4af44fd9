package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.InfoBox
import com.allabex.game.runetek5.plugin.api.InfoBoxFilter
import com.allabex.game.runetek5.plugin.api.OverlayMenuEntry
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.PanelChild
import com.allabex.game.runetek5.plugin.api.PanelComponent
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Task
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

import lang.currentTimeMillis

/**
 * Keeps plugin {@link InfoBox}es in movable overlay layers. Each box's layer and each
 * layer's orientation are persisted in the overlay config.
 */
object InfoBoxes {
    const val DEFAULT_LAYER: String = "InfoBoxOverlay"
    private const val LAYER_KEY = "infoboxlayer."

    private const val ORIENTATION_KEY = "infoboxoverlay.orient_"
    private const val HORIZONTAL = "HORIZONTAL"
    private const val VERTICAL = "VERTICAL"

    private const val DETACH = "Detach"
    private const val FLIP = "Flip"
    private const val DELETE = "Delete"

    @JvmStatic
    fun add(owner: PluginRegistration?, box: InfoBox) {
        // Adding a box that is already shown does nothing.
        for (layer in layers.values) {
            if (layer.boxes.any { it.box === box }) return
        }
        // A missing or empty saved layer name falls back to the default layer, so only non-default
        // assignments need to be stored.
        val entry = Box(box, owner, OverlayLayout.config().get(LAYER_KEY + box.name, "").ifEmpty { DEFAULT_LAYER })
        // Keep each layer sorted by priority then plugin so the order is stable.
        val layer = layer(entry.layer)
        // Inserts before the first box that sorts strictly after the new one, so boxes that
        // compare equal keep their insertion order.
        var at = layer.boxes.size
        for (i in layer.boxes.indices) {
            if (compare(entry, layer.boxes[i]) < 0) {
                at = i
                break
            }
        }
        layer.boxes.add(at, entry)
    }

    private fun compare(a: Box, b: Box): Int {
        // Lower priority ordinals sort first; ties are broken by plugin name, where a box with no
        // owner or descriptor sorts as the empty name, before any named plugin.
        val byPriority = a.box.priority.ordinal - b.box.priority.ordinal
        if (byPriority != 0) return byPriority
        return pluginName(a).compareTo(pluginName(b))
    }

    private fun pluginName(box: Box): String {
        val owner = box.owner
        return owner?.descriptor?.name ?: ""
    }

    /** Drops one box (by identity) from whichever layer holds it. */
    @JvmStatic
    fun remove(box: InfoBox) {
        for (layer in layers.values) {
            layer.boxes.removeAll { it.box === box }
        }
    }

    /**
     * Drops every box of {@code owner} that the filter accepts, from every layer.
     */
    @JvmStatic
    fun removeIf(owner: PluginRegistration?, filter: InfoBoxFilter) {
        for (layer in layers.values) {
            layer.boxes.removeAll { it.owner === owner && filter.test(it.box) }
        }
    }

    @JvmStatic
    fun removeAll(owner: PluginRegistration) {
        for (layer in layers.values) {
            layer.boxes.removeAll { it.owner === owner }
        }
    }

    /** Drops boxes whose cull check reports them as gone. */
    @JvmStatic
    fun cull() {
        for (layer in layers.values) {
            var i = 0
            // The index only advances when nothing was removed, so the box shifted into slot i is
            // checked next. A cull check that throws counts as not gone and the box stays.
            while (i < layer.boxes.size) {
                val b = layer.boxes[i]
                var gone = false
                try {
                    gone = b.box.cull()
                } catch (error: Throwable) {
                    PluginRuntime.fail(b.owner, error)
                }
                if (gone) layer.boxes.removeAt(i) else i++
            }
        }
    }

    /** Every layer by name, in creation order. */
    @JvmField
    val layers = LinkedHashMap<String, Layer>()

    /** Pixel gap between adjacent info boxes. */
    private const val GAP = 1

    /** Boxes per row or column used for a layer's preferred size. */
    private const val DEFAULT_WRAP_COUNT = 4

    private fun layer(name: String): Layer {
        // Missing layers are created on demand with their saved orientation.
        val existing = layers[name]
        if (existing != null) return existing
        val stored = OverlayLayout.config().get(ORIENTATION_KEY + name, "")
        val vertical = stored == VERTICAL
        val made = Layer(name, vertical)
        layers[name] = made
        // Registered with no owner, so the layer is not removed along with any single plugin.
        OverlayLayout.add(null, made)
        return made
    }

    /** Drops a layer: forgets its orientation and stops managing it on screen. */
    private fun removeLayer(layer: Layer) {
        // Only the orientation key is cleared; box layer keys are rewritten by the caller before
        // the layer is dropped.
        OverlayLayout.config().remove(ORIENTATION_KEY + layer.name)
        OverlayLayout.remove(layer)
        layers.remove(layer.name)
    }

    /** Persists a box's layer assignment, dropping the entry for the default layer. */
    private fun setLayer(box: InfoBox, layer: String) {
        // The default layer is implied by an absent key, so storing it would be redundant.
        if (layer == DEFAULT_LAYER) {
            OverlayLayout.config().remove(LAYER_KEY + box.name)
        } else {
            OverlayLayout.config().set(LAYER_KEY + box.name, layer)
        }
    }

    /** A registered info box with its owner and the name of the layer holding it. */
    class Box(@JvmField val box: InfoBox, @JvmField val owner: PluginRegistration?, @JvmField var layer: String)

    /**
     * One movable overlay panel holding a vertical or horizontal flow of boxes.
     * Dropping another layer onto it merges that layer's boxes into it.
     */
    class Layer(name: String, @JvmField var vertical: Boolean) : OverlayPanel(name) {
        @JvmField
        val boxes: ArrayList<Box> = ArrayList()

        /** The boxes drawn this frame, for hit-testing mouse events against. */
        @JvmField
        val drawn = ArrayList<Cell>()

        /**
         * The box under the cursor as of the last frame, kept while {@code MiniMenu} is
         * open so the menu entries act on it.
         */
        private var hoveredBox: Box? = null

        init {
            dragTargetable = true
            // The panel's children are cleared at the end of render instead of by the base class,
            // after hit-testing has read the cell positions.
            clearChildren = false // children are assembled from `boxes` each render
            panelComponent.wrap = true
            panelComponent.background = 0
            panelComponent.borderLeft = 0
            panelComponent.borderTop = 0
            panelComponent.borderRight = 0
            panelComponent.borderBottom = 0
            panelComponent.gapX = GAP
            panelComponent.gapY = GAP
        }

        override fun render(g: Graphics, view: Viewport): Size? {
            val menuOpen = MiniMenu.isOpen
            // While the menu is open the previous hovered box is kept, so its menu entries still
            // act on the box the menu was opened for.
            if (!menuOpen) hoveredBox = null
            drawn.clear()
            if (boxes.isEmpty()) return null
            val size = OverlayLayout.infoBoxSize
            // Example: with a box size of 32, the preferred width is 32 * 4 + 1 * 4 = 132 pixels,
            // enough to wrap after four boxes.
            panelComponent.preferredWidth = size * DEFAULT_WRAP_COUNT + GAP * DEFAULT_WRAP_COUNT
            panelComponent.preferredHeight = size * DEFAULT_WRAP_COUNT + GAP * DEFAULT_WRAP_COUNT
            panelComponent.orientation = if (vertical) 0 else 1
            for (b in boxes) {
                var shown = false
                try {
                    // A box that throws during render is treated as hidden for this frame; the
                    // failure is reported against its owner.
                    shown = b.box.render()
                } catch (error: Throwable) {
                    PluginRuntime.fail(b.owner, error)
                }
                if (shown) {
                    val cell = Cell(b, size)
                    drawn.add(cell)
                    panelComponent.children.add(cell)
                }
            }
            val drawnSize = super.render(g, view)
            // The mouse position is turned into panel-local coordinates to match the cell
            // positions set during super.render.
            val mouseX = OverlayLayout.mouseX() - boundsX
            val mouseY = OverlayLayout.mouseY() - boundsY
            for (cell in drawn) {
                // Cells are square, so the hit test uses the cell size on both axes; the right and
                // bottom edges are exclusive.
                if (!cell.placed || mouseX < cell.x || mouseY < cell.y ||
                    mouseX >= cell.x + cell.size || mouseY >= cell.y + cell.size
                ) {
                    continue
                }
                val tooltip = cell.tooltip
                if (!tooltip.isNullOrEmpty()) Tooltips.add(tooltip)
                // Track the box for the menu only while nothing is open, so an open
                // menu keeps acting on the box it was opened for.
                if (!menuOpen) hoveredBox = cell.box
                break
            }
            // Repack from the current set each frame rather than accumulating.
            panelComponent.children.clear()
            return drawnSize
        }

        override fun menuEntries(): List<OverlayMenuEntry> {
            menu.clear()
            // With no hovered box the menu is empty, so the layer offers no entries.
            val b = hoveredBox ?: return menu
            try {
                menu.addAll(b.box.menuEntries())
            } catch (error: Throwable) {
                PluginRuntime.fail(b.owner, error)
            }
            menu.add(OverlayMenuEntry(DETACH, "InfoBox", Task { detach(b) }))
            menu.add(OverlayMenuEntry(FLIP, "InfoBox Group", Task { flip(b) }))
            // The default layer cannot be deleted because deleting a group merges its boxes into
            // the default layer.
            if (b.layer != DEFAULT_LAYER) {
                menu.add(OverlayMenuEntry(DELETE, "InfoBox Group", Task { delete(b) }))
            }
            return menu
        }
        private val menu = ArrayList<OverlayMenuEntry>()

        override fun onDrag(source: PanelOverlay): Boolean {
            // Only another info box layer can be dropped here; any other overlay is refused.
            if (source !is Layer) return false
            merge(source, this)
            return true
        }
    }

    /** One drawn cell: its place within this frame plus the data needed to hit-test it. */
    class Cell(@JvmField val box: Box, @JvmField val size: Int) : PanelChild {
        @JvmField
        var x: Int = 0
        @JvmField
        var y: Int = 0
        @JvmField
        var placed: Boolean = false
        @JvmField
        var text: String? = null
        @JvmField
        var tooltip: String? = null

        private val fitted = IntArray(2)

        override fun render(
            g: Graphics,
            x: Int,
            y: Int,
            preferredWidth: Int,
            preferredHeight: Int,
            out: Size,
        ) {
            val infoBox = box.box
            val image = infoBox.image
            val spriteId = infoBox.spriteId
            var w = 0
            var h = 0
            if (image != null) {
                w = image.width()
                h = image.height()
            } else if (spriteId >= 0) {
                w = g.spriteWidth(spriteId)
                h = g.spriteHeight(spriteId)
            } else if (infoBox.itemId >= 0) {
                // Item icons are always icon size.
                w = ITEM_ICON_WIDTH
                h = ITEM_ICON_HEIGHT
            }
            // A box with no image, no valid sprite and no item has nothing to draw and takes no
            // space in the flow.
            if (w <= 0 || h <= 0) {
                out.set(0, 0)
                return
            }
            // The position is only recorded for cells that draw, which the hit test in
            // Layer.render relies on.
            this.x = x
            this.y = y
            placed = true
            var text: String? = null
            // If any plugin callback throws, the values read before it are kept and the remaining
            // ones stay at their defaults.
            var colour = WHITE
            try {
                text = infoBox.text()
                colour = infoBox.textColour()
                tooltip = infoBox.tooltip()
            } catch (error: Throwable) {
                PluginRuntime.fail(box.owner, error)
            }
            this.text = text

            // Boxes smaller than the default size use font 0 instead of the configured one.
            g.font(if (this.size < DEFAULT_SIZE) 0 else OverlayLayout.infoboxFont)
            PanelComponent.background(g, x, y, this.size, this.size, OverlayLayout.background)

            fit(w, h, this.size, fitted)

            // The fitted image is centred within the square cell; for example a 32x16 image in a
            // 32 cell is drawn 8 pixels down.
            val ix = x + (this.size - fitted[0]) / 2
            val iy = y + (this.size - fitted[1]) / 2
            if (image != null) {
                if (fitted[0] == w && fitted[1] == h) {
                    g.image(image, ix, iy)
                } else {
                    g.imageScaled(image, ix, iy, fitted[0], fitted[1])
                }
            } else if (spriteId < 0) {
                g.itemIcon(infoBox.itemId, 1, x + (this.size - ITEM_ICON_WIDTH) / 2, y + (this.size - ITEM_ICON_HEIGHT) / 2)
            } else if (fitted[0] == w && fitted[1] == h) {
                g.sprite(spriteId, ix, iy)
            } else {
                g.spriteScaled(spriteId, ix, iy, fitted[0], fitted[1])
            }

            if (!text.isNullOrEmpty()) {
                // Text is centred horizontally and its baseline sits SEPARATOR pixels above the
                // bottom edge.
                val tx = x + (this.size - g.textWidth(text)) / 2
                val ty = y + this.size - SEPARATOR
                if (OverlayLayout.infoBoxTextOutline) {
                    outlined(g, tx, ty, text, colour)
                } else {
                    g.text(tx, ty, text, colour, BLACK)
                }
            }
            out.set(this.size, this.size)
        }
    }

    /** Default box size; smaller boxes use font 0. */
    private const val DEFAULT_SIZE = 32

    /** Dimensions of an item icon, which is drawn unscaled. */
    private const val ITEM_ICON_WIDTH = 36
    private const val ITEM_ICON_HEIGHT = 32

    /** Offset of the text baseline above the bottom edge of a box. */
    private const val SEPARATOR = 3

    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val BLACK = 0xFF000000.toInt()

    private fun detach(box: Box) {
        val layer = layers[box.layer] ?: return
        val old = layer

        // Move every box with the same name in that layer onto a new layer
        // named after it.
        val moving = old.boxes.filter { it.box.name == box.box.name }
        // Removal happens before the new layer is made so an emptied non-default layer is dropped
        // rather than left behind.
        old.boxes.removeAll(moving)
        // The default layer is kept even when empty.
        if (old.boxes.isEmpty() && old.name != DEFAULT_LAYER) removeLayer(old)

        // The current time makes the new layer name distinct from earlier detaches of the same box
        // name.
        val name = box.box.name + "_" + currentTimeMillis()
        val made = layer(name)
        for (b in moving) {
            setLayer(b.box, name)
            b.layer = name
            made.boxes.add(b)
        }
        OverlayLayout.config().save()
    }

    /** Moves every box of {@code source} into {@code dest} and drops {@code source}'s layer. */
    @JvmStatic
    fun merge(source: Layer, dest: Layer) {
        for (b in source.boxes) {
            setLayer(b.box, dest.name)
            b.layer = dest.name
        }
        // Source boxes are appended in their existing order after the destination's boxes, without
        // re-sorting by priority.
        dest.boxes.addAll(source.boxes)
        source.boxes.clear()
        removeLayer(source)
        OverlayLayout.config().save()
    }

    private fun flip(box: Box) {
        val layer = layers[box.layer] ?: return
        layer.vertical = !layer.vertical
        OverlayLayout.config().set(ORIENTATION_KEY + layer.name, if (layer.vertical) VERTICAL else HORIZONTAL)
        OverlayLayout.config().save()
    }

    private fun delete(box: Box) {
        val source = layers[box.layer] ?: return
        val dest = layer(DEFAULT_LAYER)
        // Deleting from the default layer itself would merge it into itself and then remove it, so
        // that case is skipped.
        if (source !== dest) merge(source, dest)
    }

    /**
     * Fits an image into a {@code size} square keeping its proportions; images that already
     * fit keep their own size.
     */
    @JvmStatic
    fun fit(width: Int, height: Int, size: Int, out: IntArray) {
        // A size below 2 is raised to 2, so a zero or negative size still yields a non-empty box.
        // Images no larger than the limit on both axes are never upscaled.
        val limit = max(2, size)
        if (limit >= width && limit >= height) {
            out[0] = width
            out[1] = height
            return
        }
        // Scale both axes by the same factor, which caps the longest axis at the limit
        // and leaves the other one smaller.
        val scale = min(limit.toDouble() / width, limit.toDouble() / height)
        out[0] = (width * scale).toInt()
        out[1] = (height * scale).toInt()
    }

    /** Draws text with a black one-pixel outline for readability. */
    @JvmStatic
    fun outlined(g: Graphics, x: Int, y: Int, text: String, colour: Int) {
        // The four offset black copies form the outline; the coloured text is drawn last so it
        // sits on top.
        g.text(x, y + 1, text, BLACK, 0)
        g.text(x, y - 1, text, BLACK, 0)
        g.text(x + 1, y, text, BLACK, 0)
        g.text(x - 1, y, text, BLACK, 0)
        g.text(x, y, text, colour, 0)
    }
}
