/*
 * Pairs the side a pointer sits on with the spotlight rectangle.
 */
package com.allabex.game.runetek5.sanctum

class PointerPlacement(val side: PointerSide, val rect: SpotlightRect)
