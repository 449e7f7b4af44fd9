package com.obnoria.bot.ui

import com.obnoria.bot.scripts.ScriptCategory

/** Orders script categories by display name, case-sensitively (ordinal). */
class ScriptCategoryNameComparator : Comparator<ScriptCategory> {
    /**
     * Ordinal comparison puts uppercase first, so "Zeta" sorts before "alpha".
     */
    override fun compare(a: ScriptCategory, b: ScriptCategory): Int =
        compareValues(a.readableName, b.readableName)
}
