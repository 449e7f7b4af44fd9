/*
 * Contract for a full screen shown during loading, including its display and fade timing and its
 * load progress.
 */
package com.allabex.game.runetek5.graphics.loginscreen

interface LoginScreenComponent {
    fun initialize()
    fun draw()
    fun cleanup()
    fun finished(initTime: Long): Boolean
    fun timeBetweenUpdatesMs(): Int
    fun calculateLoadingPercent(): Int
}
