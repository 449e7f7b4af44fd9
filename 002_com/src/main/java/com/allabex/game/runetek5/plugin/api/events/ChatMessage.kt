package com.allabex.game.runetek5.plugin.api.events

/** * Dispatched when a chat message is received by the client.
 * Consuming the event marks the message as handled; the [message]
 * content may also be changed by the listener.
 * The [type] parameter indicates the type of chat message.
 * The [name] parameter represents the "sender" of the chat message,
 * and may be absent.
 */
public class ChatMessage(
    @JvmField
    public val type: Int,
    @JvmField
    public val name: String?,
    @JvmField
    public var message: String?,
    @JvmField
    public val clan: String?
) {
  /**
   * Starts false for each new message; once set there is no way to clear it.
   */
  private var consumed = false

  /**
   * Calling this more than once has the same effect as calling it once.
   */
  public fun consume() {
    consumed = true
  }

  public fun isConsumed(): Boolean = consumed
}
