/*
 * Picks the card's rectangle on the canvas. It starts centered GAP above the hotbar, or at a
 * bottom margin when there is no hotbar. It then moves right of the chat box, or above it, if they
 * would overlap, and finally clamps inside a GAP border.
 */
package com.obnoria.onboarding.hints

internal object CursorHintLayout {
    const val GAP = 12
    const val MIN_BOTTOM_MARGIN = 96
    const val BOTTOM_SHARE = 0.14

    fun place(
        canvasWidth: Int,
        canvasHeight: Int,
        cardWidth: Int,
        cardHeight: Int,
        hotbar: HintRect?,
        chat: HintRect?,
    ): HintRect {
        var bottom = if (hotbar != null) {
            hotbar.y - GAP
        } else {
            // The margin is 14% of the height but at least 96. For a height of 1080 it is 151, so
            // the card's bottom is 929.
            canvasHeight - maxOf(MIN_BOTTOM_MARGIN, (canvasHeight * BOTTOM_SHARE).toInt())
        }
        val centerX = if (hotbar != null) hotbar.x + hotbar.width / 2 else canvasWidth / 2
        var x = centerX - cardWidth / 2

        // The overlap test pads the chat box by GAP on all sides. The card shifts right only when
        // it still fits there.
        if (chat != null &&
            x < chat.right + GAP && x + cardWidth > chat.x - GAP && bottom > chat.y - GAP) {
            val beside = chat.right + GAP
            if (beside + cardWidth <= canvasWidth - GAP) {
                x = maxOf(x, beside)
            } else {
                bottom = chat.y - GAP
            }
        }

        // maxOf keeps the upper bound at or above GAP, so coerceIn never gets an empty range. An
        // oversized card is pinned at GAP.
        x = x.coerceIn(GAP, maxOf(GAP, canvasWidth - cardWidth - GAP))
        val y = (bottom - cardHeight).coerceIn(GAP, maxOf(GAP, canvasHeight - cardHeight - GAP))
        return HintRect(x, y, cardWidth, cardHeight)
    }
}
