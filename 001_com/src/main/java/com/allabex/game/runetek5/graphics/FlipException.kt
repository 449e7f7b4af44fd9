package com.allabex.game.runetek5.graphics

/**
 * Thrown when a finished frame cannot be presented (flipped to the screen), for example while the
 * display device is lost.
 */
class FlipException : Exception()
