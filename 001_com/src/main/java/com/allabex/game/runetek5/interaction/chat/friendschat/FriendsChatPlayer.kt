package com.allabex.game.runetek5.interaction.chat.friendschat

/**
 * Holds one channel member's entry, filled in field by field with no checks on rank or world.
 */
class FriendsChatPlayer {
    /**
     * The rank of the player.
     */
    @JvmField
    var rank: Byte = 0

    /**
     * The username of the player.
     */
    @JvmField
    var username: String? = null

    /**
     * The display name of the player.
     */
    @JvmField
    var displayName: String? = null

    /**
     * The world name the player is in.
     */
    @JvmField
    var worldName: String? = null

    /**
     * The world id the player is in.
     */
    @JvmField
    var worldId: Int = 0

    /**
     * The chat-filtered name for the player.
     */
    @JvmField
    var textName: String? = null
}
