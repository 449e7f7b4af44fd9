/*
 * Keeps timed hitbar display entries for one hitbar type, ordered by start cycle. updateHitbar
 * inserts or overwrites entries under the maxVisibleHitbars cap. getActiveDisplay prunes
 * superseded entries and returns the one to draw.
 */
package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.hitbar.HitbarType
import com.allabex.game.runetek5.entity.EntityNode
import com.allabex.game.runetek5.entity.EntityNodeList

import kotlin.jvm.JvmField

class EntityHitbar(@JvmField val hitbarType: HitbarType) : EntityNode() {
	@JvmField
	val entityList: EntityNodeList<EntityHitbarDisplayDetails> =
		EntityNodeList<EntityHitbarDisplayDetails>()

	fun getActiveDisplay(clientCycle: Int): EntityHitbarDisplayDetails? {
		var displayDetails = entityList.first
		// discardAtCycle is read as the entry's start, so if even the first entry has not started,
		// nothing shows.
		if (displayDetails == null || displayDetails.discardAtCycle > clientCycle) return null
		var nextDisplayDetails = entityList.next
		// Unlinks each older entry while the next one has also started, which keeps the latest
		// started entry.
		while (nextDisplayDetails != null && nextDisplayDetails.discardAtCycle <= clientCycle) {
			displayDetails!!.unlinkNode()
			displayDetails = nextDisplayDetails
			nextDisplayDetails = entityList.next
		}
		// Visible through start + lifetime + fade - 1: start 100, lifetime 30 and fade 10 show
		// through cycle 139, and the entry is unlinked at 140.
		return if (hitbarType.fadeOutDuration + displayDetails.discardAtCycle + displayDetails.lifetimeCycles > clientCycle) {
			displayDetails
		} else {
			displayDetails.unlinkNode()
			null
		}
	}

	/**
	 * An entry with the same cycle is overwritten in place; otherwise adjustedHitbar ends as the
	 * last entry starting no later than discardCycle.
	 */
	fun updateHitbar(discardCycle: Int, fromPercentage: Int, toPercentage: Int, lifetimeCycles: Int) {
		var adjustedHitbar: EntityHitbarDisplayDetails? = null
		var hitbarCount = 0
		var hitbarDisplay = entityList.getFirst()
		while (hitbarDisplay != null) {
			hitbarCount++
			if (hitbarDisplay.discardAtCycle == discardCycle) {
				hitbarDisplay.set(discardCycle, fromPercentage, toPercentage, lifetimeCycles)
				return
			}
			if (hitbarDisplay.discardAtCycle <= discardCycle) adjustedHitbar = hitbarDisplay
			hitbarDisplay = entityList.next
		}
		if (adjustedHitbar == null) {
			if (hitbarCount < Client.ENTITY_DEFAULTS!!.maxVisibleHitbars) {
				entityList.getPrevious(
					EntityHitbarDisplayDetails(
						discardCycle,
						fromPercentage,
						toPercentage,
						lifetimeCycles
					)
				)
			}
		} else {
			replace(
				EntityHitbarDisplayDetails(discardCycle, fromPercentage, toPercentage, lifetimeCycles),
				adjustedHitbar
			)
			// hitbarCount excludes the new entry, so reaching the cap drops the first entry.
			if (hitbarCount >= Client.ENTITY_DEFAULTS!!.maxVisibleHitbars) {
				entityList.first!!.unlinkNode()
			}
		}
	}

	@JvmName("isEmpty")
	fun isEmpty(): Boolean {
		return entityList.isEmpty()
	}
}
