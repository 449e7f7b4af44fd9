/*
 * Identifies an item renderer by uid and compares it with another.
 */
package com.allabex.game.runetek5.graphics.sprite

public interface IItemRenderer {

    public val uid: Long
    public fun matches(other: IItemRenderer): Boolean

}
