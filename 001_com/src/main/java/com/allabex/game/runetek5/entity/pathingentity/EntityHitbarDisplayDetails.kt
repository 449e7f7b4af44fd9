/*
 * Holds one hitbar display entry: the cycle it starts at, the fill percentages it moves between,
 * and how many cycles it lasts.
 */
package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.runetek5.entity.EntityNode

import kotlin.jvm.JvmField

class EntityHitbarDisplayDetails(
	discardAtCycle: Int,
	fromPercentage: Int,
	toPercentage: Int,
	lifetimeCycles: Int
) :
	EntityNode() {
	@JvmField
	var discardAtCycle: Int

	@JvmField
	var fromPercentage: Int

	@JvmField
	var toPercentage: Int

	@JvmField
	var lifetimeCycles: Int

	init {
		this.discardAtCycle = discardAtCycle
		this.fromPercentage = fromPercentage
		this.toPercentage = toPercentage
		this.lifetimeCycles = lifetimeCycles
	}

	/**
	 * Overwrites all four values in place, so an entry already linked into a list keeps its
	 * position.
	 */
	operator fun set(discardAtCycle: Int, fromPercentage: Int, toPercentage: Int, lifetimeCycles: Int) {
		this.discardAtCycle = discardAtCycle
		this.fromPercentage = fromPercentage
		this.toPercentage = toPercentage
		this.lifetimeCycles = lifetimeCycles
	}
}
