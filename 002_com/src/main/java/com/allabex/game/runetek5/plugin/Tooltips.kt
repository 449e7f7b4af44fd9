package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.plugin.api.PanelComponent

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

/**
 * Toolkit-native tooltips: up to 32 texts or panels per cycle, drawn as one block that
 * follows the mouse. Text lines are separated by '&lt;br&gt;' / '&lt;/br&gt;' tags.
 */
object Tooltips {

    /** Pixels below the cursor the block hangs. */
    private const val UNDER_OFFSET = 24

    private const val PADDING = 2
    private const val OFFSET = 4
    private const val WHITE = 0xFFFFFFFF.toInt()

    /** Line break tags splitting a text tooltip into lines. */
    private val BR = Regex("</?br>")

    /** Tooltip strings and PanelComponents, in call order (at most 32). */
    private val texts = ArrayList<Any>()

    /** Last cycle's block size, used to clamp this cycle's block on screen before it's measured. */
    private var lastWidth = 0
    private var lastHeight = 0

    /** The tooltips drawn last frame, panels flattened to their joined lines. */
    @JvmStatic
    @get:JvmName("drawnLastFrameList")
    var drawnLastFrame: List<String> = emptyList()
        private set

    /** [drawnLastFrame], in the form its callers use. */
    @JvmStatic
    fun getDrawnLastFrame(): List<String> = drawnLastFrame

    /** Queues a text tooltip for this cycle; ignored when empty or once 32 entries are queued. */
    @JvmStatic
    fun add(text: String) {
        if (text.isNotEmpty() && texts.size < 32) texts.add(text)
    }

    /** Queues a panel tooltip for this cycle; ignored once 32 entries are queued. */
    @JvmStatic
    fun add(panel: PanelComponent) {
        if (texts.size < 32) texts.add(panel)
    }

    /** Flattens [panel] to one string: its line and title children joined by "</br>". */
    private fun panelText(panel: PanelComponent): String =
        panel.children.joinToString(
            "</br>",
        ) {
            when (it) {
                is PanelComponent.LineComponent -> "${it.left ?: ""} ${it.right ?: ""}"
                is PanelComponent.TitleComponent -> it.text
                else -> ""
            }
        }.trim()

    /** Draws this cycle's tooltips next to the mouse, then clears them; skipped entirely when empty. */
    @JvmStatic
    fun draw(screenWidth: Int, screenHeight: Int) {
        if (texts.isEmpty()) {
            drawnLastFrame = emptyList()
            return
        }
        // With no mouse recorder the block anchors at the screen origin.
        val mouseX = MouseRecord.mouseRecorder?.mouseX ?: 0
        val mouseY = MouseRecord.mouseRecorder?.mouseY ?: 0
        val graphics = ToolkitGraphics
        graphics.font(OverlayLayout.tooltipFont)

        // Clamp with last cycle's block size so the block stays on screen. Tooltips hang below
        // the cursor, but near the bottom edge they slide up instead.
        val x = min(screenWidth - lastWidth, mouseX)
        var width = 0
        var height = 0
        val y =
            if (OverlayLayout.tooltipAbove) {
                // Above the cursor, the block is placed by last cycle's height and held at the top
                // edge.
                max(0, mouseY - lastHeight)
            } else {
                // Below the cursor, the block rises so last cycle's height still fits above the
                // bottom edge.
                min(screenHeight - lastHeight, mouseY + UNDER_OFFSET)
            }
        val lineHeight = graphics.fontHeight()
        for (text in texts) {
            val top = y + height
            if (text is PanelComponent) {
                val size = text.render(graphics, x, top)
                // A panel that returns no size takes no space, and the next entry draws at the
                // same top.
                if (size != null) {
                    height += size.height + PADDING
                    width = max(width, size.width)
                }
                continue
            }
            text as String
            // limit = 0 keeps every split part, so a trailing tag gives a blank final line.
            val lines = text.split(BR, limit = 0)
            var textWidth = 0
            for (line in lines) textWidth = max(textWidth, graphics.textWidth(line))
            val boxWidth = textWidth + (2 * OFFSET)
            val boxHeight = (lineHeight * lines.size) + (2 * OFFSET)
            PanelComponent.background(graphics, x, top, boxWidth, boxHeight, OverlayLayout.background)
            for (i in lines.indices) {
                graphics.text(
                    x + OFFSET,
                    top + OFFSET + ((i + 1) * lineHeight) - 3,
                    lines[i],
                    WHITE,
                    0xFF000000.toInt(),
                )
            }
            height += boxHeight + PADDING
            width = max(width, boxWidth)
        }
        // Reset stops tooltip font, clip and translation from leaking into later drawing.
        graphics.reset()
        lastWidth = width
        lastHeight = height
        // Panels are flattened so the record of last frame's tooltips holds only strings.
        drawnLastFrame = texts.map { if (it is PanelComponent) panelText(it) else it as String }
        texts.clear()
    }
}
