/*
 * Loads billboard definitions by id from a resource provider and keeps decoded ones in an LRUCache
 * built with 64. initialize must be called before list, or the non-null assertion on the provider
 * throws.
 */
package com.allabex.game.runetek5.graphics.model.billboard

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public object BillboardTypeList {
	@JvmField
	public val BILLBOARD_CACHE: LRUCache = LRUCache(64)
	@JvmField
	public var BILLBOARD_RESOURCE: Js5ResourceProvider? = null
	@JvmStatic
	public fun initialize(billboardsResource: Js5ResourceProvider) {
		BILLBOARD_RESOURCE = billboardsResource
	}
	@JvmStatic
	public fun list(id: Int): BillboardType {
		var billboardType = BILLBOARD_CACHE.get(id.toLong()) as BillboardType?
		if (billboardType == null) {
			// If the file is missing, list returns a fresh default BillboardType that is not
			// cached, so later lookups ask the provider again.
			val billboardData = BILLBOARD_RESOURCE!!.getFile(0, id) ?: return BillboardType()
			billboardType = BillboardType()
			billboardType.decode(Packet(billboardData))
			BILLBOARD_CACHE.put(billboardType, id.toLong())
		}
		return billboardType
	}
}
