/*
 * Soft holder: the garbage collector may clear its value, making getValue return null; reports
 * reusable.
 */
package com.allabex.game.runetek5.cache.node.lru

import java.lang.ref.SoftReference

class LRUSoftReference(
    value: Any?,
    capacity: Int,
) : AbstractLRUNode(capacity) {

    @JvmField
    val softReference: SoftReference<Any?> = SoftReference(value)
    override fun getValue(): Any? = softReference.get()
    override fun isReusable(): Boolean = true
}
