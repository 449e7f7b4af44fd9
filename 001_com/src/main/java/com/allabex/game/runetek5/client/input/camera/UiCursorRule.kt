package com.allabex.game.runetek5.client.input.camera

import kotlin.jvm.JvmStatic

/**
 * Decides which open interface components need the cursor.
 */
public object UiCursorRule {
  public const val FIXED_GAME_FRAME: Int = 548
  public const val RESIZABLE_GAME_FRAME: Int = 746
  public const val MODAL: Int = 0

  private const val CHATBOX = 752
  private const val DIALOGUE_COMPONENT = 13
  /** Central component of the resizable game frame. */
  private const val CENTRAL_RESIZABLE = 29
  /** Central component of the fixed game frame. */
  private const val CENTRAL_FIXED = 44

  /** What an open component commits the pointer to. */
  public enum class Need { WINDOW, DIALOGUE }

  @JvmStatic
  public fun isGameFrame(baseWindow: Int): Boolean = baseWindow == FIXED_GAME_FRAME || baseWindow == RESIZABLE_GAME_FRAME

  /**
   * What the component at [parentHash] (interface id in the high 16 bits, component id in the low
   * 16) with [type] needs, if anything.
   */
  @JvmStatic
  public fun need(baseWindow: Int, parentHash: Int, type: Int): Need? {
    // ushr rather than shr, so interface ids with the top bit set stay positive.
    val parentInterface = parentHash ushr 16
    val componentId = parentHash and 0xFFFF
    return when {
      // The match is on the base window itself: a modal child or the central slot claims the
      // window.
      parentInterface == baseWindow && (type == MODAL || componentId == centralSlot(baseWindow)) -> Need.WINDOW
      parentInterface == CHATBOX && componentId == DIALOGUE_COMPONENT -> Need.DIALOGUE
      else -> null
    }
  }

  /**
   * Any window other than the fixed frame uses the resizable central slot.
   */
  private fun centralSlot(baseWindow: Int): Int = if (baseWindow == FIXED_GAME_FRAME) CENTRAL_FIXED else CENTRAL_RESIZABLE
}
