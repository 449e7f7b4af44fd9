/*
 * Lays out a list of text children inside a tinted, double-bordered box and draws them in one
 * pass. Callers add lines and titles, then call render each frame. Render gives each child a
 * preferred size and lets it draw and write its measured size into a reused Size. It then advances
 * a cursor down or across, wrapping if asked. The measured extent is kept in private fields and
 * sizes the box on the next call. The companion supplies the background painter and the greedy
 * word wrapper that line children use.
 */
package com.allabex.game.runetek5.plugin.api

import kotlin.text.clear

/** A stack of lines and titles laid out vertically or horizontally over a bordered background. */
class PanelComponent {
    @JvmField val children = ArrayList<PanelChild>()

    @JvmField var background = PanelOverlay.STANDARD_BACKGROUND
    /**
     * Outer width including borders; children get this minus the left and right borders, e.g. 129
     * - 4 - 4 = 121.
     */
    @JvmField var preferredWidth = STANDARD_WIDTH
    /**
     * Left at 0, innerHeight becomes 0 - 4 - 4 = -8, and the wrap check needs innerHeight above 0,
     * so vertical wrapping never happens.
     */
    @JvmField var preferredHeight = 0
    @JvmField var orientation = VERTICAL
    @JvmField var wrap = false
    @JvmField var borderLeft = STANDARD_BORDER
    @JvmField var borderTop = STANDARD_BORDER
    @JvmField var borderRight = STANDARD_BORDER
    @JvmField var borderBottom = STANDARD_BORDER
    @JvmField var gapX = 0
    @JvmField var gapY = 0

    /**
     * Content extent from the previous render, read at the start of the next one to size the
     * background.
     */
    private var childWidth = 0
    private var childHeight = 0
    /**
     * Reused for every child on every call and reset to 0,0 before each child fills it, so render
     * allocates no Size objects.
     */
    private val childSize = Size()
    private val size = Size()

    fun addLine(left: String?, leftColour: Int, right: String?, rightColour: Int) {
        children.add(LineComponent(left, leftColour, right, rightColour))
    }

    fun addTitle(text: String, colour: Int) {
        children.add(TitleComponent(text, colour))
    }

    fun render(g: Graphics, x: Int, y: Int): Size? {
        // With no children nothing is drawn, and childWidth/childHeight keep whatever the last
        // non-empty render stored.
        if (children.isEmpty()) return null

        // Uses the child extent measured on the previous render.
        val width = borderLeft + childWidth + borderRight
        val height = borderTop + childHeight + borderBottom

        // A background of 0 skips painting, but children still draw.
        if (background != 0) {
            background(g, x, y, width, height, background)
        }

        var curX = x + borderLeft
        var curY = y + borderTop
        val baseX = curX
        val baseY = curY

        var xOff = 0
        var yOff = 0
        var currentWidth = 0
        var currentHeight = 0

        val innerWidth = preferredWidth - borderLeft - borderRight
        val innerHeight = preferredHeight - borderTop - borderBottom

        for (child in children) {
            // Wrapping children get both inner dimensions. Otherwise a vertical stack constrains
            // only width and a horizontal row only height, passing 0 for the free axis.
            val preferredChildWidth = if (wrap) {
                innerWidth
            } else if (orientation == VERTICAL) {
                innerWidth
            } else {
                0
            }
            val preferredChildHeight = if (wrap) {
                innerHeight
            } else if (orientation == VERTICAL) {
                0
            } else {
                innerHeight
            }

            childSize.set(0, 0)
            child.render(g, curX, curY, preferredChildWidth, preferredChildHeight, childSize)

            // Vertical stacking moves down by the child's height plus gapY and widens to the
            // widest child; e.g. two 16-high children with gapY 2 give yOff 18, then 36.
            if (orientation == VERTICAL) {
                yOff += childSize.height + gapY
                curY = baseY + yOff
                xOff = maxOf(xOff, childSize.width)
            } else {
                xOff += childSize.width + gapX
                curX = baseX + xOff
                yOff = maxOf(yOff, childSize.height)
            }

            currentWidth = maxOf(currentWidth, xOff)
            currentHeight = maxOf(currentHeight, yOff)

            // A column or row wraps once its offset reaches the inner limit. The cursor then
            // returns to the base and steps across by the last child's width plus gapX, or down by
            // its height plus gapY.
            if (wrap) {
                if (orientation == VERTICAL) {
                    if (innerHeight > 0 && yOff >= innerHeight) {
                        yOff = 0
                        curY = baseY
                        xOff += childSize.width + gapX
                        curX += childSize.width + gapX
                    }
                } else if (innerWidth > 0 && xOff >= innerWidth) {
                    xOff = 0
                    curX = baseX
                    yOff += childSize.height + gapY
                    curY += childSize.height + gapY
                }
            }
        }

        // Drops the gap added after the last child along the stacking axis; in the example above
        // 36 - 2 = 34, so the next box is 4 + 34 + 4 = 42 high.
        if (orientation == HORIZONTAL) {
            currentWidth -= gapX
        } else {
            currentHeight -= gapY
        }

        // On the first call these are still 0, so the box drawn then, and the size returned, cover
        // only the borders: 8 by 8 with standard borders.
        childWidth = currentWidth
        childHeight = currentHeight

        // Returns the same Size instance on every call, so its values change on the next render.
        return size.set(width, height)
    }

    companion object {
        const val VERTICAL = 0
        const val HORIZONTAL = 1
        const val STANDARD_WIDTH = 129
        const val STANDARD_BORDER = 4
        const val SHADOW = -0x1000000

        @JvmStatic
        fun background(g: Graphics, x: Int, y: Int, width: Int, height: Int, argb: Int) {
            // Alpha is boosted by 1.4 and capped at 255. Channels are scaled by 0.8 for the outer
            // rim and by 1.2, capped at 255, for the inner rim. E.g. alpha 128 becomes 179; red
            // 200 gives 160 and 240; red 250 gives 200 and 255.
            val alpha = minOf(255, ((argb ushr 24) * 1.4f).toInt())
            val red = (argb shr 16) and 0xFF
            val green = (argb shr 8) and 0xFF
            val blue = argb and 0xFF
            val darkRed = (red * 0.8f).toInt()
            val darkGreen = (green * 0.8f).toInt()
            val darkBlue = (blue * 0.8f).toInt()
            val brightRed = minOf(255, (red * 1.2f).toInt())
            val brightGreen = minOf(255, (green * 1.2f).toInt())
            val brightBlue = minOf(255, (blue * 1.2f).toInt())
            val outerBorder = (alpha shl 24) or (darkRed shl 16) or (darkGreen shl 8) or darkBlue
            val innerBorder = (alpha shl 24) or (brightRed shl 16) or (brightGreen shl 8) or brightBlue

            // Fills first, then draws the outer rectangle, then a second one inset by one pixel on
            // each side.
            g.fillRect(x, y, width, height, argb)
            g.drawRect(x, y, width, height, outerBorder)
            g.drawRect(x + 1, y + 1, width - 2, height - 2, innerBorder)
        }

        /**
         * A word starts a new line when its width plus one space exceeds what is left on the
         * current line. A word wider than maxWidth stays whole on its own line. E.g. maxWidth 100,
         * space 4, two words 50 wide: after the first word 50 remain, and 54 > 50 gives two lines.
         */
        @JvmStatic
        fun lineBreak(g: Graphics, text: String, maxWidth: Int): List<String> {
            val words = text.split(' ')
            val lines = ArrayList<String>()
            // Empty text returns no lines; the check follows the split because splitting an empty
            // string still yields one empty word.
            if (text.isEmpty()) return lines

            var line = StringBuilder(words[0])
            var remaining = maxWidth - g.textWidth(words[0])
            val spaceWidth = g.textWidth(" ")
            for (i in 1 until words.size) {
                val word = words[i]
                val width = g.textWidth(word)
                if (width + spaceWidth > remaining) {
                    lines.add(line.toString())
                    line.clear()
                    line.append(word)
                    remaining = maxWidth - width
                } else {
                    line.append(' ').append(word)
                    remaining -= width + spaceWidth
                }
            }
            lines.add(line.toString())
            return lines
        }
    }

    /**
     * Draws a left-aligned and a right-aligned text on one row, or on several rows when they
     * overflow. It reports the full preferred width and the height it used.
     */
    class LineComponent(
        @JvmField var left: String?,
        @JvmField var leftColour: Int,
        @JvmField var right: String?,
        @JvmField var rightColour: Int,
    ) : PanelChild {
        override fun render(
            g: Graphics,
            x: Int,
            y: Int,
            preferredWidth: Int,
            preferredHeight: Int,
            out: Size,
        ) {
            val leftText = left ?: ""
            val rightText = right ?: ""
            val fontHeight = g.fontHeight()
            var lineY = y + fontHeight
            val leftWidth = g.textWidth(leftText)
            val rightWidth = g.textWidth(rightText)

            // Wraps only when both texts together overflow the width; otherwise each is drawn once
            // on a single row.
            if (preferredWidth < leftWidth + rightWidth) {
                val leftMaxWidth: Int
                val rightMaxWidth: Int
                if (rightText.isNotEmpty()) {
                    // When right text is present it gets a third of the width and the left text
                    // the rest, e.g. 121 splits into 40 and 81.
                    rightMaxWidth = preferredWidth / 3
                    leftMaxWidth = preferredWidth - rightMaxWidth
                } else {
                    leftMaxWidth = preferredWidth
                    rightMaxWidth = 0
                }

                val leftLines = lineBreak(g, leftText, leftMaxWidth)
                // Empty right text yields an empty list here, so only left lines are drawn.
                val rightLines = lineBreak(g, rightText, rightMaxWidth)
                val lineCount = maxOf(leftLines.size, rightLines.size)
                for (i in 0 until lineCount) {
                    if (i < leftLines.size) {
                        g.text(x, lineY, leftLines[i], leftColour, SHADOW)
                    }
                    if (i < rightLines.size) {
                        // Each right line is right-aligned by its own width.
                        g.text(
                            x + preferredWidth - g.textWidth(rightLines[i]),
                            lineY,
                            rightLines[i],
                            rightColour,
                            SHADOW,
                        )
                    }
                    lineY += fontHeight
                }
                // Reported height is the number of rows drawn times fontHeight, since lineY
                // started one font height below y.
                out.set(preferredWidth, lineY - (y + fontHeight))
            } else {
                if (leftText.isNotEmpty()) {
                    g.text(x, lineY, leftText, leftColour, SHADOW)
                }
                if (rightText.isNotEmpty()) {
                    g.text(x + preferredWidth - rightWidth, lineY, rightText, rightColour, SHADOW)
                }
                out.set(preferredWidth, fontHeight)
            }
        }
    }

    /**
     * Draws one centred line of text and reports a single font height.
     */
    class TitleComponent(@JvmField var text: String, @JvmField var colour: Int) : PanelChild {
        override fun render(
            g: Graphics,
            x: Int,
            y: Int,
            preferredWidth: Int,
            preferredHeight: Int,
            out: Size,
        ) {
            val fontHeight = g.fontHeight()
            // Centred by halving the spare width: with width 121 and text 41 wide, the title
            // starts 40 pixels in.
            val titleX = x + (preferredWidth - g.textWidth(text)) / 2
            val titleY = y + fontHeight
            g.text(titleX, titleY, text, colour, SHADOW)
            out.set(preferredWidth, fontHeight)
        }
    }
}
