/*
 * Loads identity kit definitions by id from the identity resource and keeps decoded ones in an
 * LRUCache of size 64. On a cache miss, list decodes the definition and stores it. Each IdkType it
 * creates gets a back reference to this list, so it can reach modelResource.
 */
package com.allabex.game.runetek5.config.identitykit

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.SharedConfigsType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

class IdkTypeList(
	@JvmField val identityResource: Js5ResourceProvider,
	@JvmField val modelResource: Js5ResourceProvider
) {

	@JvmField val cache = LRUCache(64)

	fun list(identityId: Int): IdkType {
		synchronized(cache) {
			val cached = cache.get(identityId.toLong()) as IdkType?
			if (cached != null) return cached
		}

		// The file is read outside the cache lock. If no data comes back, an undecoded IdkType is
		// still created and cached.
		val data = synchronized(identityResource) {
			identityResource.getFile(SharedConfigsType.IDENTITY_KIT.id, identityId)
		}

		val type = IdkType()
		type.identityTypeList = this
		if (data != null) {
			type.decode(Packet(data))
		}

		synchronized(cache) {
			cache.put(type, identityId.toLong())
		}

		return type
	}

	init {
		this.identityResource.getArchiveFileCount(SharedConfigsType.IDENTITY_KIT.id)
	}

	fun reset() {
		synchronized(cache) {
			cache.reset()
		}
	}

	fun cycleCache() {
		synchronized(cache) {
			cache.clean(5)
		}
	}

	fun remove() {
		synchronized(cache) {
			cache.resize()
		}
	}
}
