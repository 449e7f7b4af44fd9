/*
 * Tests whether an interactive entity satisfies a caller's matching rule.
 */
package com.allabex.game.runetek5.entity

interface ComparableGraphNode {

	fun matches(interactive: AbstractInteractiveEntity): Boolean

}
