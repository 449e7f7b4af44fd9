package com.allabex.game.runetek5.plugin.api.events

/** * Dispatched when an action on the menu is clicked.
 */
public class MenuOptionClicked {
  /**
   * Type of click
   */
  @JvmField
  public var clickType: Int = 0

  /** Op -- containing target if applicable */
  @JvmField
  public var option: String? = null

  /** Op -- displayed on viewport for the specific entity */
  @JvmField
  public var target: String? = null

  @JvmField
  public var param0: Int = 0

  @JvmField
  public var param1: Int = 0

  /**
   * A 64-bit value, unlike the Int params.
   */
  @JvmField
  public var entityUid: Long = 0

  /**
   * Item id of the clicked entry, or -1
   */
  @JvmField
  public var itemId: Int = -1

  /**
   * Once set, the flag stays set for this instance; consume only ever sets it to true.
   */
  @JvmField
  public var consumed: Boolean = false

  public fun consume() {
    consumed = true
  }
}
