/*
 * Lists the four sides a pointer can sit on relative to a rectangle.
 */
package com.allabex.game.runetek5.sanctum

enum class PointerSide { ABOVE, BELOW, LEFT, RIGHT }
