/*
 * Two skybox background modes, each carrying the integer value that identifies it.
 */
package com.allabex.game.runetek5.config.skybox

import com.allabex.game.runetek5.config.Identifiable

enum class BackgroundMode(override val value: Int) : Identifiable {
    SINGLE_COLOR(0),
    COLOR_TRANSITION(1);
}
