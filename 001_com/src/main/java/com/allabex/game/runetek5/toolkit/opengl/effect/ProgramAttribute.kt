/*
 * A Node subclass that only carries a mutable attribute name and program index, with no behaviour
 * of its own.
 */
package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.runetek5.cache.node.Node

import kotlin.jvm.JvmField

public open class ProgramAttribute : Node<ProgramAttribute>() {

    @JvmField
    public var attributeName: String? = null

    @JvmField
    public var programIndex: Int = 0
}
