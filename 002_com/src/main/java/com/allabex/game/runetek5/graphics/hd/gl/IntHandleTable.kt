package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Maps `Int` handles to arbitrary objects with O(1) allocate, lookup, and release.
 *
 * Starts at handle `1` so that `0` is never a valid handle. Released handles are recycled.
 */
class IntHandleTable<T : Any> {

	private var next = 1
	private var objects: Array<Any?> = arrayOfNulls(256)
	private val free = IntArray(4096)
	private var freeCount = 0

	/** Registers [obj] and returns its int handle. */
	fun allocate(obj: T): Int {
		// Recycled handles are reused last-released first; a fresh handle comes from next only
		// when the free stack is empty.
		val id = if (freeCount > 0) free[--freeCount] else next++
		if (id >= objects.size) objects = objects.copyOf(maxOf(objects.size * 2, id + 1))
		objects[id] = obj
		return id
	}

	/**
	 * Returns the object for [id], or `null` if not found.
	 */
	@Suppress("UNCHECKED_CAST")
	operator fun get(id: Int): T? {
		// Handle 0 and negatives always yield null, as do ids past the array even if never
		// allocated.
		return if (id > 0 && id < objects.size) objects[id] as T? else null
	}

	/** Removes the handle. Silently ignores unregistered handles. */
	fun release(id: Int) {
		if (id <= 0 || id >= objects.size || objects[id] == null) return
		objects[id] = null
		// Once 4096 released handles are pending, further releases are not recycled, so next keeps
		// growing instead.
		if (freeCount < free.size) free[freeCount++] = id
	}

}
