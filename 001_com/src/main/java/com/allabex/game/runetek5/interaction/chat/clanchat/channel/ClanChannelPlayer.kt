package com.allabex.game.runetek5.interaction.chat.clanchat.channel

import kotlin.jvm.JvmField

/**
 * One player in a clan channel: display name, channel rank and the world the player is on.
 */
class ClanChannelPlayer {

    @JvmField
    var name: String? = null

    /**
     * Read as a signed byte; world is read as an unsigned short.
     */
    @JvmField
    var rank = 0

    @JvmField
    var world = 0
}
