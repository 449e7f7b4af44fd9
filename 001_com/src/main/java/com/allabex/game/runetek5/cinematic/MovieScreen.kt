/*
 * Clears the screen to opaque black and draws a movie picture scaled to cover it, keeping one
 * native sprite whose pixels are refreshed in place when the picture changes. A toolkit change, or
 * a sprite type with no in-place path, leads to clear and a rebuild.
 */
package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.OpaqueSpriteSM
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.graphics.sprite.TransparentSpriteSM
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import kotlin.math.ceil

/**
 * Draws one recorded movie frame scaled to cover the screen, reusing a single NativeSprite across
 * frames and rebuilding it when the toolkit changes.
 */
internal class MovieScreen {
  private var sprite: NativeSprite? = null
  private var spriteToolkit: AbstractToolkit? = null
  private var spritePicture: RecordedMovie.Picture? = null

  fun draw(toolkit: AbstractToolkit, frame: RecordedMovie.Picture?, width: Int, height: Int) {
    toolkit.resetClipping()
    toolkit.drawFilledRectangle(0, 0, width, height, OPAQUE_BLACK, BLEND_ALPHA)
    if (frame == null) return
    // Dropping the cached sprite here makes the branch below create a new one from this toolkit.
    if (spriteToolkit !== toolkit) clear()
    val current = sprite
    if (current == null) {
      sprite = toolkit.createNativeSprite(frame.pixels, 0, frame.width, frame.width, frame.height, false)
      spriteToolkit = toolkit
    } else if (spritePicture !== frame) {
      when (current) {
        is SpriteGL -> {
          (toolkit as? ModernGLToolkit)?.spriteRenderer?.flush("movie frame")
          val yFlipped = current.texture2d.length - current.texture2d.singleLength
          current.updateTextureRegion(0, yFlipped, frame.width, frame.height, frame.pixels, frame.width)
        }
        is OpaqueSpriteSM -> frame.pixels.copyInto(current.pixels)
        is TransparentSpriteSM -> frame.pixels.copyInto(current.pixels)
        else -> {
          clear()
          sprite = toolkit.createNativeSprite(frame.pixels, 0, frame.width, frame.width, frame.height, false)
          spriteToolkit = toolkit
        }
      }
    }
    // Compared by identity on the next draw, so a different Picture object refreshes the pixels
    // even if they are equal.
    spritePicture = frame
    // Taking the larger ratio fills both sides and crops the overflow evenly; e.g. 400x200 on
    // 800x600 gives scale 3, drawn 1200x600 at x -200.
    val scale = maxOf(width / frame.width.toDouble(), height / frame.height.toDouble())
    val drawWidth = ceil(frame.width * scale).toInt()
    val drawHeight = ceil(frame.height * scale).toInt()
    sprite?.drawColoredCircle((width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight, 1, 0, 1)
  }

  /**
   * Also forgets the toolkit and picture, so the next draw builds a fresh sprite.
   */
  fun clear() {
    (sprite as? SpriteGL)?.texture2d?.dispose()
    sprite = null
    spriteToolkit = null
    spritePicture = null
  }

  private companion object {
    const val OPAQUE_BLACK = -0x1000000
    const val BLEND_ALPHA = 1
  }
}
