package com.obnoria.bot.ui

import java.awt.Color
import javax.swing.UIManager

/**
 * Semantic colours that are not l&f defaults: success/danger/warning, accent
 * and the favourite star. Theme text and surfaces come from the current
 * theme ([UIManager] keys first, fixed fallbacks otherwise).
 */
object Palette {
    /**
     * These are getters, so each read follows the current theme; a theme switch needs no restart.
     */
    val text: Color get() = UIManager.getColor("textForeground") ?: Color(0xBBBBBB)
    val secondaryText: Color get() = UIManager.getColor("textForegroundSecondary") ?: Color(0x919191)

    /** Outlines / separators. */
    val border: Color get() = UIManager.getColor("borderSecondary") ?: Color(0x555555)
    /** Element fill. */
    val cardBackground: Color get() = UIManager.getColor("backgroundAlternative") ?: Color(0x414547)
    /** Header bands. */
    val headerBackground: Color get() = UIManager.getColor("backgroundHeader") ?: Color(0x45484A)

    /**
     * Fixed colours, the same under every theme; LogsPanel derives translucent highlight colours
     * from danger and warning.
     */
    val success = Color(0x5DC48F)
    val successFill = Color(0x2E7D4F)
    val danger = Color(0xE74848)
    val dangerFill = Color(0x9A3333)
    val warning = Color(0xE5C07B)
    val accent = Color(0x589DF6)
    val favourite = Color(0xF5B041)
}
