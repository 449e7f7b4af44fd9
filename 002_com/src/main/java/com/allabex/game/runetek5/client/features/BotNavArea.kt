/*
 * Holds one area's nav file, its replaceable state, a nullable source and changed/removed flags.
 */
package com.allabex.game.runetek5.client.features

class BotNavArea(@JvmField val file: BotNavFile, @JvmField var state: BotNavAreaState) {
    @JvmField
    var source: BotNavToml.AreaSource? = null
    @JvmField
    var changed = false
    @JvmField
    var removed = false
}
