/*
 * Pairs any object with a mutable integer slot.
 */
package com.allabex.game.runetek5.cache.node

public class QueuedObjectNode public constructor(@JvmField public val `object`: Any, @JvmField public var slot: Int)
