/*
 * Pairs a set of 16-bit sample arrays with a timestamp as a cacheable node, keyed by the array
 * count and the first array's length.
 */
package com.allabex.game.runetek5.cache.node.lru

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!lm")
public class MonoStereoData(
	@OriginalArg(0) @OriginalMember(owner = "client!lm", name = "E", descriptor = "[[S") @JvmField public val samples: Array<ShortArray>?,
	@OriginalArg(1) @OriginalMember(owner = "client!lm", name = "y", descriptor = "D") @JvmField public var timestamp: Double
) : CacheableNode() {
	@OriginalMember(owner = "client!lm", name = "a", descriptor = "(I)J")
	public fun getCacheKey(): Long {
		// Shifting by 0 changes nothing, so the key is size OR firstLength: 2 arrays of 1024 give
		// 2 or 1024 = 1026. A null or empty samples array throws here.
		return (samples!!.size shl 0 or samples!![0].size).toLong()
	}
}
