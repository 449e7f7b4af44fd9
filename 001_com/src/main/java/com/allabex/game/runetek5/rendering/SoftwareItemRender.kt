package com.allabex.game.runetek5.rendering

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.graphics.sprite.IItemRenderer

/**
 * The key of an item sprite drawn by a toolkit: the same item, amount, outline, shadow, stack mode
 * and toolkit give the same sprite, so it can be reused from the sprite cache.
 */
class SoftwareItemRender : IItemRenderer {
    @JvmField
    var rendererId: Int = 0

    @JvmField
    var itemId: Int = 0

    @JvmField
    var itemAmount: Int = 0

    @JvmField
    var outlineSize: Int = 0

    @JvmField
    var shadowColor: Int = 0

    @JvmField
    var renderStack: Component.StackMode? = null

    @JvmField
    var hasPlayerAppearance: Boolean = false

    /** The item id in the high half and a mix of the other fields in the low half. */
    override val uid: Long
        get() {
            // The arithmetic wraps at 32 bits, so two keys can share a uid; matches compares the
            // fields themselves.
            var low = itemAmount
            low = low * 31 + outlineSize
            low = low * 31 + shadowColor
            // An enum's hashCode is its identity hash, so the uid holds only within one run of the
            // JVM.
            low = low * 31 + (renderStack?.hashCode() ?: 0)
            low = low * 31 + rendererId
            low = low * 31 + (if (hasPlayerAppearance) 1 else 0)
            // The mask stops a negative low half from sign-extending over the item id. For
            // example, low -1 becomes 0xffffffff.
            return (itemId.toLong() shl 32) or (low.toLong() and 0xffffffffL)
        }

    override fun matches(other: IItemRenderer): Boolean {
        if (other !is SoftwareItemRender) return false
        return other.rendererId == rendererId &&
            other.itemId == itemId &&
            other.itemAmount == itemAmount &&
            other.outlineSize == outlineSize &&
            other.shadowColor == shadowColor &&
            other.renderStack === renderStack &&
            other.hasPlayerAppearance == hasPlayerAppearance
    }
}
