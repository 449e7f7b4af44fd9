package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.Sprite
import com.allabex.game.runetek5.js5.Js5ResourceProvider

/**
 * The metrics of a bitmap font: each glyph's advance, the kerning between glyph pairs, the line
 * height and the space above and below the baseline. Text may carry tags in angle brackets:
 * `<br>` breaks the line, `<img=N>` places icon N, `<lt>` and `<gt>` stand for the brackets, and
 * other tags (colours, shadows, underlines) take no width.
 *
 * The metrics file is: a version byte (0), a kerning flag byte, 256 glyph advances; with kerning,
 * per glyph its first row and row count (256 bytes each), then per glyph the distance from its
 * right edge and from its left edge to the ink on each row (delta coded); without kerning, the
 * line height byte. The last two bytes are the space above and below the baseline.
 */
class FontMetrics(data: ByteArray) {

    /** The advance of each glyph. */
    @JvmField
    val glyphAdvances = ByteArray(256)

    /** The adjustment between glyph pairs, at (left shl 8) + right; null without kerning. */
    @JvmField
    var kerning: ByteArray? = null

    /** The distance between the baselines of consecutive lines. */
    @JvmField
    var verticalSpacing = 0

    /** The space above the baseline (ascent). */
    @JvmField
    var topPadding = 0

    /** The space below the baseline (descent). */
    @JvmField
    var bottomPadding = 0

    val paddingTop: Int
        get() = topPadding

    val paddingBottom: Int
        get() = bottomPadding

    init {
        var position = 0
        // The version byte must be 0; any other value throws before anything else is read.
        val version = data[position++].toInt() and 0xff
        if (version != 0) {
            throw RuntimeException("")
        }
        // Only a flag of exactly 1 turns kerning on; any other value reads as no kerning.
        val hasKerning = (data[position++].toInt() and 0xff) == 1
        // The 256 advances follow the two header bytes unchanged; a shorter file throws here.
        System.arraycopy(data, position, glyphAdvances, 0, 256)
        position += 256
        if (hasKerning) {
            val firstRows = IntArray(256)
            val rowCounts = IntArray(256)
            for (glyph in 0 until 256) firstRows[glyph] = data[position++].toInt() and 0xff
            for (glyph in 0 until 256) rowCounts[glyph] = data[position++].toInt() and 0xff
            val rightEdges = arrayOfNulls<ByteArray>(256)
            val leftEdges = arrayOfNulls<ByteArray>(256)
            for (glyph in 0 until 256) {
                val rows = ByteArray(rowCounts[glyph])
                var value: Byte = 0
                for (row in rows.indices) {
                    // Each byte is a step from the previous row's value, wrapping as a signed
                    // byte: steps 3, 2, -1 give rows 3, 5, 4.
                    value = (value + data[position++]).toByte()
                    rows[row] = value
                }
                rightEdges[glyph] = rows
            }
            // All right-edge rows come before any left-edge rows, so this loop must stay after the
            // first.
            for (glyph in 0 until 256) {
                val rows = ByteArray(rowCounts[glyph])
                var value: Byte = 0
                for (row in rows.indices) {
                    value = (value + data[position++]).toByte()
                    rows[row] = value
                }
                leftEdges[glyph] = rows
            }
            // One signed byte per ordered pair, 256 × 256 entries; pairs with a space stay 0.
            val table = ByteArray(65536)
            for (left in 0 until 256) {
                // Spaces (32 and the non-breaking 160) are never kerned.
                if (left == 32 || left == 160) continue
                for (right in 0 until 256) {
                    if (right == 32 || right == 160) continue
                    table[(left shl 8) + right] = pairKerning(rightEdges, leftEdges, firstRows, rowCounts, left, right).toByte()
                }
            }
            kerning = table
            // The space glyph's box spans the whole line.
            verticalSpacing = firstRows[32] + rowCounts[32]
        } else {
            verticalSpacing = data[position++].toInt() and 0xff
        }
        // The padding bytes are read from the end of the file, not at position; with fewer than
        // two bytes left both stay 0.
        if (data.size - position >= 2) {
            topPadding = data[data.size - 2].toInt() and 0xff
            bottomPadding = data[data.size - 1].toInt() and 0xff
        }
    }

    /**
     * How far [right] may move towards [left]: the smallest gap between the two glyphs' ink over
     * the rows they share, at most the narrower advance, as a negative adjustment.
     */
    private fun pairKerning(rightEdges: Array<ByteArray?>, leftEdges: Array<ByteArray?>, firstRows: IntArray, rowCounts: IntArray, left: Int, right: Int): Int {
        val leftTop = firstRows[left]
        val rightTop = firstRows[right]
        // Only rows both glyphs cover count; when they do not overlap vertically the loop runs no
        // times and the narrower advance is used.
        val top = maxOf(leftTop, rightTop)
        val bottom = minOf(leftTop + rowCounts[left], rightTop + rowCounts[right])
        // Starting at the narrower advance caps the result: advances 7 and 5 with row gaps 3, 2
        // and 4 give -2; with no shared rows, -5.
        var gap = minOf(glyphAdvances[left].toInt() and 0xff, glyphAdvances[right].toInt() and 0xff)
        val leftRows = rightEdges[left]!!
        val rightRows = leftEdges[right]!!
        // Row indices relative to each glyph's own first row, so both walk the same screen row.
        var leftRow = top - leftTop
        var rightRow = top - rightTop
        for (row in top until bottom) {
            // Byte plus Byte is an Int, so the sum does not wrap; the edge distances are signed.
            val rowGap = leftRows[leftRow++] + rightRows[rightRow++]
            if (rowGap < gap) gap = rowGap
        }
        return -gap
    }

    fun advance(glyph: Int): Int = glyphAdvances[glyph].toInt() and 0xff

    fun kerningBetween(previous: Int, glyph: Int): Int {
        val table = kerning ?: return 0
        // -1 marks no preceding glyph (start of text or after an icon), which takes no kerning.
        if (previous < 0) return 0
        // Both glyphs must be 0..255 or the lookup throws.
        return table[(previous shl 8) + glyph].toInt()
    }

    /** The width of [text] on one line, with icons from [icons] for `<img=N>` tags. */
    fun getTextWidth(text: String?, icons: Array<out Any?>?): Int {
        if (text == null) return 0
        var width = 0
        var previous = -1
        // -1 while outside a tag; a second '<' before '>' restarts the tag, and a tag never closed
        // adds no width.
        var tagStart = -1
        for (index in text.indices) {
            val c = text[index]
            if (c == '<') {
                tagStart = index
                continue
            }
            if (tagStart != -1) {
                if (c != '>') continue
                val tag = text.substring(tagStart + 1, index)
                tagStart = -1
                // A tag naming a glyph is measured and kerned as that glyph; icon and inline
                // sprite tags break the kerning chain; any other tag adds nothing and keeps the
                // previous glyph.
                val glyph = tagGlyph(tag)
                if (glyph >= 0) {
                    width += kerningBetween(previous, glyph) + advance(glyph)
                    previous = glyph
                } else if (tag.startsWith("img=")) {
                    width += iconWidth(icons, tag.substring(4))
                    previous = -1
                } else if (InlineSprites.isTag(tag)) {
                    width += InlineSprites.width(tag)
                    previous = -1
                }
                continue
            }
            // Characters outside Windows-1252 are measured as '?'.
            val glyph = glyphIndex(c)
            width += kerningBetween(previous, glyph) + advance(glyph)
            previous = glyph
        }
        return width
    }

    fun getTextWidth(text: String?): Int = getTextWidth(text, null)

    fun getWidthNoSprites(text: String?): Int = getTextWidth(text, null)

    fun stringWidth(text: String?): Int = getTextWidth(text, null)

    /**
     * Splits [text] into [lines] at `<br>` tags and, where [widths] is given, wraps it so line i
     * fits widths[i] (the last width for later lines; 0 means no limit). Lines break after the last
     * space or hyphen that fits, or inside a word too long for the line. Returns the line count.
     */
    fun splitLinesToBuffer(text: String?, widths: IntArray?, lines: Array<String?>, icons: Array<out Any?>?): Int {
        if (text == null) return 0
        var count = 0
        // Each `<br>` starts a new line even when the paragraph is empty, so "" yields one empty
        // line.
        for (paragraph in text.split("<br>")) {
            var rest = paragraph
            while (true) {
                // The limit follows the overall line number, so wrapped lines of earlier
                // paragraphs use up entries of widths.
                val limit = lineLimit(widths, count)
                if (limit <= 0 || getTextWidth(rest, icons) <= limit) {
                    count = store(lines, count, rest)
                    break
                }
                val cut = wrapIndex(rest, limit, icons)
                // A break after a space drops that space from the stored line, and the remainder
                // starts after it; a hyphen stays on the line.
                val keep = if (rest[cut - 1] == ' ') cut - 1 else cut
                count = store(lines, count, rest.substring(0, keep))
                rest = rest.substring(cut)
                // Text ending exactly at a break adds no trailing empty line.
                if (rest.isEmpty()) break
            }
        }
        return count
    }

    private fun store(lines: Array<String?>, count: Int, line: String): Int {
        // Lines beyond the buffer are counted but not stored, so the return may exceed lines.size.
        if (count < lines.size) lines[count] = line
        return count + 1
    }

    private fun lineLimit(widths: IntArray?, line: Int): Int {
        // No widths, or an empty array, means no limit.
        if (widths == null || widths.isEmpty()) return 0
        return if (line < widths.size) widths[line] else widths[widths.size - 1]
    }

    /** Where to cut [text] so its start fits [limit]; at least one character (a whole tag) goes. */
    private fun wrapIndex(text: String, limit: Int, icons: Array<out Any?>?): Int {
        var lastBreak = -1
        var fits = 0
        var index = 0
        // Each prefix is measured whole, so kerning and tags count as they will when drawn; the
        // cost grows with the square of the length.
        while (index < text.length) {
            var next = index + 1
            // A closed tag is kept together as one step; an unclosed '<' counts as a single
            // character.
            if (text[index] == '<') {
                val end = text.indexOf('>', index)
                if (end != -1) next = end + 1
            }
            if (getTextWidth(text.substring(0, next), icons) > limit) break
            fits = next
            val c = text[index]
            if (c == ' ' || c == '-') lastBreak = next
            index = next
        }
        // Prefer the last space or hyphen that fits, then the longest fitting prefix; when nothing
        // fits still take one character or the whole leading tag so the caller's loop always
        // advances.
        return when {
            lastBreak > 0 -> lastBreak
            fits > 0 -> fits
            else -> if (text[0] == '<' && text.indexOf('>') != -1) text.indexOf('>') + 1 else 1
        }
    }

    private fun splitLines(text: String?, width: Int, icons: Array<out Any?>?): List<String> {
        if (text == null) return emptyList()
        // Each line after the first either follows a four-character `<br>` or consumes at least
        // one character, so text.length + 1 slots hold them all.
        val buffer = arrayOfNulls<String>(maxOf(16, text.length + 1))
        val count = splitLinesToBuffer(text, intArrayOf(width), buffer, icons)
        return (0 until minOf(count, buffer.size)).map { buffer[it] ?: "" }
    }

    fun getLineCount(text: String?, width: Int, icons: Array<out Any?>?): Int = splitLines(text, width, icons).size

    fun getLineCount(icons: Array<out Any?>?, text: String?, width: Int): Int = getLineCount(text, width, icons)

    /** The width of the widest line of [text] wrapped to [width]. */
    fun getTextWidthMultiline(text: String?, width: Int, icons: Array<out Any?>?): Int =
        splitLines(text, width, icons).maxOfOrNull { getTextWidth(it, icons) } ?: 0

    /** The height of [text] wrapped to [width], with [lineSpacing] between baselines (0 for the font's). */
    fun getTextHeightMultiline(text: String?, width: Int, lineSpacing: Int, icons: Array<out Any?>?): Int {
        // 0 selects the font's verticalSpacing.
        val spacing = if (lineSpacing == 0) verticalSpacing else lineSpacing
        return getLineCount(text, width, icons) * spacing
    }

    fun getTextHeightMultiline(icons: Array<out Any?>?, lineSpacing: Int, width: Int, text: String?): Int =
        getTextHeightMultiline(text, width, lineSpacing, icons)

    /**
     * The index in [text] of the character at (x, y) of the text wrapped to [width], with
     * [lineSpacing] between lines (0 for the font's); the end of the nearest line when past it.
     */
    fun getIndexAtPosition(text: String?, width: Int, lineSpacing: Int, x: Int, y: Int, icons: Array<out Any?>?): Int {
        if (text == null) return 0
        val spacing = if (lineSpacing == 0) verticalSpacing else lineSpacing
        val lines = splitLines(text, width, icons)
        // A zero or negative spacing would divide by zero below, so it returns 0.
        if (lines.isEmpty() || spacing <= 0) return 0
        // A y above or below the text picks the first or last line.
        val line = (y / spacing).coerceIn(0, lines.size - 1)
        var start = lineStart(text, lines, line)
        val content = lines[line]
        var index = 0
        while (index < content.length) {
            val next = nextCharEnd(content, index)
            // The caret goes before a character when x is left of its middle: a character from 10
            // to 16 yields its own index for x below 13 and the next index from 13.
            val mid = (getTextWidth(content.substring(0, index), icons) + getTextWidth(content.substring(0, next), icons)) / 2
            if (x < mid) break
            index = next
        }
        start += index
        // Keeps the result within the text.
        return start.coerceAtMost(text.length)
    }

    /** The (x, y) of the top left of the character at [index] of [text] wrapped to [width]. */
    fun getPositionAtIndex(text: String?, width: Int, lineSpacing: Int, index: Int, icons: Array<out Any?>?): IntArray? {
        if (text == null) return null
        val spacing = if (lineSpacing == 0) verticalSpacing else lineSpacing
        val lines = splitLines(text, width, icons)
        if (lines.isEmpty()) return intArrayOf(0, 0)
        for (line in lines.indices) {
            val start = lineStart(text, lines, line)
            val end = start + lines[line].length
            // An index at a line's end belongs to that line, not the next; an index past the text
            // lands on the last line.
            if (index <= end || line == lines.size - 1) {
                // Negative offsets clamp to the line start.
                val column = (index - start).coerceIn(0, lines[line].length)
                return intArrayOf(getTextWidth(lines[line].substring(0, column), icons), line * spacing)
            }
        }
        return null
    }

    /** How much taller than [verticalSpacing] the lines of [text] wrapped to [width] are made by inline sprites. */
    fun inlineExtraHeight(text: String?, width: Int): Int {
        val extents = IntArray(2)
        var extra = 0
        // Without icons, `<img=N>` tags take no width when wrapping here.
        for (line in splitLines(text, width, null)) {
            InlineSprites.extents(line, verticalSpacing, extents)
            // Both extents from InlineSprites are added for every line.
            extra += extents[0] + extents[1]
        }
        return extra
    }

    /** Where line [line] starts in [text], skipping the `<br>` tags and the spaces lost at wraps. */
    private fun lineStart(text: String, lines: List<String>, line: Int): Int {
        var position = 0
        for (previous in 0 until line) {
            position += lines[previous].length
            // After each line the source holds either a `<br>` or the single space dropped at a
            // wrap; a hyphen break drops nothing.
            when {
                text.startsWith("<br>", position) -> position += 4
                position < text.length && text[position] == ' ' -> position++
            }
        }
        return position
    }

    private fun nextCharEnd(text: String, index: Int): Int {
        if (text[index] == '<') {
            val end = text.indexOf('>', index)
            if (end != -1) return end + 1
        }
        return index + 1
    }

    private fun iconWidth(icons: Array<out Any?>?, id: String): Int {
        // An id that is not a number, or out of range of icons, is 0 wide.
        val index = id.toIntOrNull() ?: return 0
        if (icons == null || index < 0 || index >= icons.size) return 0
        return when (val icon = icons[index]) {
            is NativeSprite -> icon.getSpriteWidth()
            is Sprite -> icon.spriteWidth
            else -> 0
        }
    }

    companion object {
        @JvmField
        var defaultFontMetrics: FontMetrics? = null

        @JvmField
        var forMinimenu: FontMetrics? = null

        @JvmField
        var useBoldFont: Boolean = false

        @JvmField
        var boldFontRenderer: AbstractFontRenderer? = null

        /** The metrics with file id [id], or null when the file is not available. */
        @JvmStatic
        fun list(resource: Js5ResourceProvider?, id: Int): FontMetrics? {
            // A null resource throws; a missing file gives null.
            val data = resource!!.getFile(id) ?: return null
            return FontMetrics(data)
        }

        @JvmStatic
        fun list(id: Int, resource: Js5ResourceProvider?): FontMetrics? = list(resource, id)

        @JvmStatic
        fun getFontMetrics(resource: Js5ResourceProvider?, id: Int): FontMetrics? = list(resource, id)

        /** The glyph a tag stands for (`lt`, `gt` and a few named characters), or -1. */
        @JvmStatic
        fun tagGlyph(tag: String): Int = when (tag) {
            "lt" -> '<'.code
            "gt" -> '>'.code
            "nbsp" -> 160
            "shy" -> 173
            "times" -> 215
            "euro" -> 128
            "copy" -> 169
            "reg" -> 174
            else -> -1
        }

        private val CP1252_HIGH = charArrayOf(
            '\u20ac', '\u0000', '\u201a', '\u0192', '\u201e', '\u2026', '\u2020', '\u2021',
            '\u02c6', '\u2030', '\u0160', '\u2039', '\u0152', '\u0000', '\u017d', '\u0000',
            '\u0000', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014',
            '\u02dc', '\u2122', '\u0161', '\u203a', '\u0153', '\u0000', '\u017e', '\u0178',
        )

        /** The glyph of [c]: its Windows-1252 code, or '?' for characters outside it. */
        @JvmStatic
        fun glyphIndex(c: Char): Int {
            val code = c.code
            // Codes 1..127 and 160..255 are their own glyph; code 0 becomes '?'.
            if (code in 1..127 || code in 160..255) return code
            val high = CP1252_HIGH.indexOf(c)
            return if (high >= 0 && c != '\u0000') 128 + high else '?'.code
        }
    }
}
