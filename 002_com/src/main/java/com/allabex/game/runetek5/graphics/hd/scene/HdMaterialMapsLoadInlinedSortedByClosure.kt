/*
 * Sorts material definitions by texture in ascending order using compareValues. A null argument or
 * one of another type throws.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.graphics.hd.content.HdContent

/** Orders material definitions by their texture value, ascending. */
class HdMaterialMapsLoadInlinedSortedByClosure<T> : Comparator<Any> {

    override fun compare(first: Any?, second: Any?): Int {
        return compareValues((first as HdContent.MaterialDef?)!!.texture, (second as HdContent.MaterialDef?)!!.texture)
    }
}
