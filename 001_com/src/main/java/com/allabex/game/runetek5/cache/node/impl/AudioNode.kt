/*
 * Abstract node type carrying a mutable active-voice count that starts at zero.
 */
package com.allabex.game.runetek5.cache.node.impl

import com.allabex.game.runetek5.cache.node.Node
import kotlin.jvm.JvmField

abstract class AudioNode : Node<Any?>() {
    @JvmField
    var activeVoiceCount = 0
}
