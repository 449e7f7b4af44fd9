/*
 * Defines the two filter modes, NEAREST and LINEAR, with no behaviour attached.
 */
package com.allabex.game.runetek5.graphics.modern.texture

enum class FilterMode { NEAREST, LINEAR }
