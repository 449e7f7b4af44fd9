package com.allabex.game.runetek5.plugin.api

/**
 * Decides whether a projectile should be drawn, registered through
 * [PluginContext.addProjectileFilter].
 */
fun interface ProjectileFilter {
    /**
     * Asks whether the projectile using graphic [graphicId] should be drawn.
     *
     * @return false to hide the projectile, true to draw it as normal
     */
    fun shouldDraw(graphicId: Int): Boolean
}
