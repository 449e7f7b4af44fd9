/*
 * List node used by ParticleBinaryTree.
 */
package com.allabex.game.runetek5.graphics.model.particle

import com.allabex.game.runetek5.entity.EntityNode

open class ParticleNode : EntityNode() {
	@JvmField
	var child: ParticleNode? = null
	@JvmField
	var treeNext: ParticleNode? = null

	/**
	 * Joins the neighbours to each other and clears both links. A node with no treeNext is left
	 * unchanged.
	 */
	fun unlinkTree() {
		val nextNode = treeNext
		if (nextNode == null) {
			return
		}
		val n = nextNode
		n.child = this.child
		child?.treeNext = n
		child = null
		treeNext = null
	}
}
