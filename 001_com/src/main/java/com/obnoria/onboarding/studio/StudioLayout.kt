package com.obnoria.onboarding.studio

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Character studio layout: the hero stands between two panels of clickable options
 * (LEFT = the body, RIGHT = the wardrobe) and a confirm bar along the bottom.
 * Pure geometry, derived from the window size.
 */
class StudioLayout(
    val width: Int,
    val height: Int,
    snapshot: StudioSnapshot,
    kitScroll: Int = 0,
    colourScroll: Int = 0,
) {
    // Scale relative to a 1600x900 design, clamped.
    val scale = min(width / 1600f, height / 900f).coerceIn(0.55f, 1.6f)
    private val s = scale

    val margin = 34f * s; val pad = 22f * s; val gap = 8f * s
    val titleBaseline = 86f * s; val kickerBaseline = 46f * s; val subtitleBaseline = 128f * s

    // Side panels, from near the top down to the bottom margin.
    val left = Box(margin, 60f * s, 340f * s, height - margin - 60f * s)
    val right = Box(width - margin - 340f * s, 60f * s, 340f * s, height - margin - 60f * s)
    private val inner = left.w - pad * 2

    // Central confirm bar across the bottom.
    val confirm = Box(width / 2f - 168f * s, height - margin - 64f * s, 336f * s, 64f * s)
    val hintBaseline = height - 12f * s

    // Stage: the space between the panels, above the confirm bar. The hero's feet
    // stand a little above the confirm bar.
    val stage = Box(left.right, 0f, max(0f, right.x - left.right), confirm.y)
    val feetX = width / 2f
    val feetY = confirm.y - 150f * s
    val heroHeight = height * 0.42f

    // ---- LEFT: body canvas ----
    val leftHeaderBaseline = left.y + 40f * s
    val leftDividerY = left.y + 58f * s

    // BODY — male / female.
    val bodyLabel = left.y + 92f * s
    val male = Box(left.x + pad, bodyLabel + 12f * s, (inner - gap) / 2, 40f * s)
    val female = Box(male.right + gap, male.y, male.w, male.h)

    // SKIN — a centred row of equal square swatches.
    val skinLabel = male.bottom + 36f * s
    val skins = run {
        val n = max(1, snapshot.skins.size)
        // Swatches cap at 26*s and shrink to fit the inner width, with 5*s between them.
        val cell = min(26f * s, (inner - (n - 1) * 5f * s) / n)
        val total = n * cell + (n - 1) * 5f * s
        Grid(Box(left.x + pad + (inner - total) / 2, skinLabel + 12f * s, total, cell), n, cell, 5f * s, snapshot.skins.size, 1, 0)
    }

    // STYLE — four to a row.
    val styleLabel = skins.area.bottom + 36f * s
    val styles: Grid = run {
        val cell = (inner - 3 * gap) / 4
        val rows = max(1, ceil(snapshot.styles.size / 4f).toInt())
        Grid(Box(left.x + pad, styleLabel + 12f * s, inner, rows * cell + (rows - 1) * gap), 4, cell, gap, snapshot.styles.size, rows, 0)
    }
    // Baseline for the selected style's name, drawn under the styles grid.
    val styleNameBaseline = styles.area.bottom + 24f * s

    // OUTFIT — a horizontal row of previews, one per outfit, centred in the panel
    // (no scrolling).
    val outfitLabel = styleNameBaseline + 32f * s

    /** One preview box per outfit, centred across the panel. */
    val outfits: List<Box> = run {
        val n = snapshot.outfits.size
        val w = min((inner - 2 * gap) / 3, (inner - (max(1, n) - 1) * gap) / max(1, n))
        val room = left.bottom - pad - (outfitLabel + 12f * s)
        // Height follows the 85:181 portrait aspect but is capped by the room left in the panel,
        // and never drops below 40*s even if that spills past the panel bottom.
        val h = min(w * 181f / 85f, max(40f * s, room))   // portrait strip aspect, capped to the panel
        // With no outfits the total is zero and the list is empty; max avoids a negative gap
        // count.
        val total = n * w + max(0, n - 1) * gap
        val x0 = left.x + pad + (inner - total) / 2
        List(n) { i -> Box(x0 + i * (w + gap), outfitLabel + 12f * s, w, h) }
    }

    // ---- RIGHT: wardrobe ----
    val rightHeaderBaseline = right.y + 40f * s
    val rightDividerY = right.y + 58f * s

    // Horizontal row of wardrobe tabs.
    val tabs: List<Box> = run {
        val n = max(1, snapshot.tabs.size)
        val size = min(58f * s, (inner - (n - 1) * gap) / n)
        val total = n * size + (n - 1) * gap
        val x0 = right.x + pad + (inner - total) / 2
        // The size treats an empty tab list as one tab, but only real tabs get a box.
        List(snapshot.tabs.size) { i -> Box(x0 + i * (size + gap), right.y + 80f * s, size, size) }
    }
    /**
     * With no tabs, the label falls back to where a 58*s tab row would end.
     */
    val tabLabelBaseline = (tabs.firstOrNull()?.bottom ?: (right.y + 138f * s)) + 24f * s
    val kitTitleBaseline = tabLabelBaseline + 30f * s

    val colours: Grid
    val colourLabel: Float
    val kits: Grid

    init {
        // COLOURS sit at the bottom (label + grid), eight to a row; at most four rows
        // show and the grid scrolls if colours outgrow them.
        val cols = 8
        val cell = (inner - (cols - 1) * 6f * s) / cols
        val rows = ceil(snapshot.colours.size.toFloat() / cols).toInt()
        // Empty colours still reserve one row, so the colour label and the kits above it keep a
        // fixed place.
        val shownRows = min(4, max(1, rows))
        val h = shownRows * cell + (shownRows - 1) * 6f * s
        val top = right.bottom - pad - h
        colourLabel = top - 12f * s
        // The scroll is clamped to the rows hidden below the shown ones, so 40 colours (5 rows)
        // with 4 shown allows an offset of 0 or 1. With four or fewer rows the offset is always 0.
        colours = Grid(Box(right.x + pad, top, inner, h), cols, cell, 6f * s, snapshot.colours.size, shownRows, colourScroll.coerceIn(0, max(0, rows - shownRows)))

        // KITS fill the space between the kit title and the colour label, four to a row.
        val kitTop = kitTitleBaseline + 16f * s
        val kitCell = (inner - 3 * gap) / 4
        // Rows that fit between the kit title and the colour label, keeping 30*s clear above the
        // label. Adding one gap to the room counts the last row, which has no gap after it; e.g.
        // room 300, cell 60, gap 8 gives floor(308/68) = 4 rows. Never fewer than one row, even if
        // they overlap the colours.
        val kitRows = max(1, floor((colourLabel - 30f * s - kitTop + gap) / (kitCell + gap)).toInt())
        val totalKitRows = ceil(snapshot.kits.size / 4f).toInt()
        // Kit scroll is clamped the same way, to the kit rows that do not fit.
        kits = Grid(Box(right.x + pad, kitTop, inner, kitRows * kitCell + (kitRows - 1) * gap), 4, kitCell, gap, snapshot.kits.size, kitRows, kitScroll.coerceIn(0, max(0, totalKitRows - kitRows)))
    }
}
