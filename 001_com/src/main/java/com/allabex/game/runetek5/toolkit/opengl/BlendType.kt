/*
 * Int constants 0 to 3 naming blend types for compile-time use.
 */
package com.allabex.game.runetek5.toolkit.opengl

object BlendType {
    const val DISABLED = 0
    const val ALPHA = 1
    const val ADDITIVE = 2
    const val MULTIPLY = 3
}
