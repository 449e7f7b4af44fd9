package com.allabex.game.runetek5.graphics.hd.gl

import java.util.HashMap

/**
 * Maps `long` handles to arbitrary objects. Allocate generates monotonically increasing ids starting from `1`, so `0`
 * is never a valid handle.
 */
class LongHandleTable<T : Any> {

	private var next = 1L
	private val map = HashMap<Long, T>()

	/** Registers [obj] and returns its long handle. */
	fun allocate(obj: T): Long {
		// Ids are never reused, so a stale handle after release returns null rather than another
		// object.
		val id = next++
		map[id] = obj
		return id
	}

	/** Returns the object for [id], or `null` if not found. */
	fun get(id: Long): T? = map[id]

	/** Removes the handle. Silently ignores unknown ids. */
	fun release(id: Long) {
		// Releasing an unknown or already released id leaves the map unchanged.
		map.remove(id)
	}

}
