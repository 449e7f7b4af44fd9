/*
 * Immutable description of an item drawn in an interface component, carrying id, amount, outline,
 * shadow and stack mode, linkable as a Node.
 */
package com.allabex.game.runetek5.graphics.ifcomponent

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.config.rsinterface.Component

class Item(
    @JvmField val id: Int,
    @JvmField val amount: Int,
    @JvmField val outlineSize: Int,
    @JvmField val shadowColor: Int,
    @JvmField val stackMode: Component.StackMode,
    @JvmField val hasPlayerAppearance: Boolean
) : Node<Item>()
