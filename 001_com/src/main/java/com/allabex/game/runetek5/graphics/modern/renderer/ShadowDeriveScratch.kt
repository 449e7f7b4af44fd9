/*
 * Holds three replaceable long arrays, up, mid and down, each starting empty.
 */
package com.allabex.game.runetek5.graphics.modern.renderer

class ShadowDeriveScratch {
  var up = LongArray(0)

  var mid = LongArray(0)

  var down = LongArray(0)
}
