/*
 * Matching rule that accepts an interactive entity only when it is a GameObject.
 */
package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.entity.gameobject.GameObject

class ComparableInteractiveEntity() : ComparableGraphNode {

	override fun matches(interactive: AbstractInteractiveEntity): Boolean {
		return interactive is GameObject
	}

}
