/*
 * Wraps a hint trail scene node as a ComparableGraphNode that matches only that exact node
 * instance, compared by reference rather than by equality.
 */
package com.allabex.game.runetek5.entity.hint

import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.ComparableGraphNode

import kotlin.jvm.JvmField

class HintTrailComparable(@JvmField val hintTrailGraphNode: HintTrailGraphNode) : ComparableGraphNode {
	override fun matches(interactive: AbstractInteractiveEntity): Boolean = interactive === hintTrailGraphNode
}
