package com.allabex.game.runetek5.plugin.api

/** the font ids [Graphics.font] takes. */
object Font {
    /**
     * The values match what Graphics.font expects and are not indices into anything else.
     */
    const val SMALL = 0
    const val REGULAR = 1
    const val BOLD = 2
}
