/*
 * Keeps pickable entities in a linked list sorted by descending screen depth. add drops entries
 * with no calculated polygon. In retained mode it first replaces any older entry for the same
 * entity. The companion holds a non-retained default list, a retained list and an active reference
 * that setActive and resetActive switch between.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.entity.EntityNode
import com.allabex.game.runetek5.entity.EntityNodeList
import com.allabex.game.runetek5.entity.PickableEntity

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ks")
class PickList(retained: Boolean) {
	@OriginalMember(owner = "client!ks", name = "e", descriptor = "Lclient!tca;")
	@JvmField
	val entities = EntityNodeList<EntityNode>()

	@OriginalMember(owner = "client!ks", name = "f", descriptor = "Z")
	@JvmField
	var retained = retained

	@OriginalMember(owner = "client!ks", name = "a", descriptor = "(Lclient!jda;I)V")
	fun add(@OriginalArg(0) pickableEntity: PickableEntity?) {
		// Requires pickableEntity and its boundingBoxPolygons to be non-null, and every polygon
		// checked must be non-null.
		val entity = pickableEntity!!.entity

		var noneCalculated = true
		val pickingCylinders = pickableEntity.boundingBoxPolygons!!
		for (i in pickingCylinders.indices) {
			val polygon = pickingCylinders[i]!!
			if (polygon.positionCalculated) {
				noneCalculated = false
				break
			}
		}

		// Also true when the polygon array is empty, so such entries are never added.
		if (noneCalculated) {
			return
		}

		var pickableEntity2: PickableEntity?
		if (retained) {
			pickableEntity2 = entities.first as PickableEntity?

			while (pickableEntity2 != null) {
				if (entity === pickableEntity2.entity) {
					pickableEntity2.unlinkNode()
					PickableEntity.recycle(pickableEntity2)
				}

				pickableEntity2 = entities.next as PickableEntity?
			}
		}

		// Inserts before the first node whose depth is less than or equal: with depths 50, 30, 10,
		// adding 30 gives 50, new 30, old 30, 10.
		pickableEntity2 = entities.first as PickableEntity?

		while (pickableEntity2 != null) {
			val screenDepth = entity!!.screenDepth

			if (screenDepth >= pickableEntity2.entity!!.screenDepth) {
				EntityNode.insertBefore(pickableEntity2 as EntityNode?, pickableEntity as EntityNode)
				return
			}

			pickableEntity2 = entities.next as PickableEntity?
		}

		// Reached for an empty list or when the new depth is below every entry, so the node goes
		// to the tail.
		entities.offer(pickableEntity as EntityNode)
	}

	@OriginalMember(owner = "client!ks", name = "b", descriptor = "(B)V")
	fun clear() {
		while (true) {
			val firstEntity = entities.removeFirst() as PickableEntity?

			if (firstEntity != null) {
				firstEntity.unlinkNode()
				PickableEntity.recycle(firstEntity)
			} else {
				break
			}
		}
	}

	companion object {
		@JvmField
		@OriginalMember(owner = "client!kga", name = "c", descriptor = "Lclient!ks;")
		val aClass182_2 = PickList(false)

		@JvmField
		@OriginalMember(owner = "client!kga", name = "a", descriptor = "Lclient!ks;")
		var aClass182_1: PickList? = aClass182_2

		@JvmField
		@OriginalMember(owner = "client!pf", name = "P", descriptor = "Lclient!ks;")
		val aClass182_3 = PickList(true)

		@JvmStatic
		@OriginalMember(owner = "client!pe", name = "a", descriptor = "(Lclient!ks;)V")
		fun setActive(@OriginalArg(0) pickList: PickList?) {
			aClass182_1 = pickList
		}

		@JvmStatic
		@OriginalMember(owner = "client!ut", name = "a", descriptor = "()V")
		fun resetActive() {
			aClass182_1 = aClass182_2
		}
	}
}
