/*
 * Keeps particle nodes in insertion order: child links forward and treeNext links backward, so
 * insert appends just before the sentinel. To walk it, call getNext once, then call getNextCached
 * repeatedly. The successor is cached before a node is returned, so unlinking the returned node
 * mid-walk is allowed.
 */
package com.allabex.game.runetek5.graphics.model.particle

/**
 * Circular linked list of particle nodes, with [current] acting as the sentinel.
 */
class ParticleBinaryTree {

	@JvmField
	val current: ParticleNode = ParticleNode()
	@JvmField
	var nextNode: ParticleNode? = null

	init {
		current.child = current
		current.treeNext = current
	}

	fun getNext(): ParticleNode? {
		val next = current.child
		return if (next === current) {
			nextNode = null
			null
		} else {
			nextNode = next!!.child
			next
		}
	}

	fun getNextCached(): ParticleNode? {
		val cachedNext = nextNode
		if (cachedNext != null && cachedNext !== current) {
			nextNode = cachedNext.child
			return cachedNext
		} else {
			nextNode = null
			return null
		}
	}

	/**
	 * A node already in a list is detached first, so it is never linked twice.
	 */
	fun insert(node: ParticleNode) {
		if (node.treeNext != null) {
			node.unlinkTree()
		}
		node.treeNext = current.treeNext
		node.child = current
		node.treeNext!!.child = node
		node.child!!.treeNext = node
	}

	/**
	 * Walks the whole ring, so the cost grows with size; an empty list gives 0.
	 */
	fun getNodeCount(): Int {
		var count = 0
		var i = current.child
		while (i !== current) {
			++count
			i = i!!.child
		}
		return count
	}

	fun unlinkAll() {
		while (true) {
			val node = current.child
			if (node === current) {
				nextNode = null
				break
			}
			node!!.unlinkTree()
		}
	}
}
