/*
 * Carries one interface hook call: its source and target components, arguments, mouse position,
 * typed key, and chosen option. It extends Node so it can be linked into node collections.
 */
package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.cache.node.Node

class HookRequest : Node<Any>() {
    @JvmField
    var clickedOption = 0
    @JvmField
    var hasMousePosition = false
    @JvmField
    var source: Component? = null
    @JvmField
    var params: Array<Any?>? = null
    @JvmField
    var mouseY = 0
    @JvmField
    var typedKeyChar = 0
    @JvmField
    var targetComponent: Component? = null
    @JvmField
    var typedKeyCode = 0
    @JvmField
    var mouseX = 0
    @JvmField
    var optionName: String? = null
    @JvmField
    var requestId = 0
}
