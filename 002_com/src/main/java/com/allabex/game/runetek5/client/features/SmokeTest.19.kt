package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.LocGeometry
import kotlin.collections.ArrayDeque
import lang.currentTimeMillis

object SmokeTest {

	private var inventoryGridStep = 0
	private var inventoryGridFrame = -1
	private var inventoryGridSlot = -1
	private var inventoryGridWasEnabled = false
	private var inventoryGridHeld: Component? = null
	private val inventoryGridParent = Component()

	private var examineFrame = -1

	private var entityHiderStep = 0
	private var entityHiderFrame = -1
	private var entityHiderNpcs = 0

	private var animationSmoothingStep = 0
	private var animationSmoothingFrame = -1
	private var animationSmoothingCount = 0
	private var animationSmoothingOffCount = 0
	private var animationSmoothingWasEnabled = false

	private var entityHiderWasEnabled = false

	private var frames = 0

	// item id of the glory(4) put into the backpack for the drag
	private const val GLORY = 1712

	private fun inventoryGridDone(): Boolean {
		when (inventoryGridStep) {
			0 -> {
				val backpack = ClientApiImpl.itemContainer(93) ?: return false
				// Takes the first empty slot only, since the slot is set once and later empties
				// are ignored.
				for (slot in 0 until backpack.size()) if (inventoryGridSlot < 0 && backpack.itemId(slot) < 0) inventoryGridSlot = slot
				if (inventoryGridSlot < 0) {
					fail("Inventory Grid: no empty backpack slot")
					return true
				}
				openInventoryTab()
				inventoryGridFrame = frames
				inventoryGridStep = 1
			}

			1 -> {
				// Gives the opened tab 40 frames to draw before the item is put in.
				if (frames - inventoryGridFrame < 40) return false
				// fill the empty slot with the glory(4) and turn the grid on
				fakeBackpackItem(inventoryGridSlot, GLORY)
				inventoryGridWasEnabled = InventoryGrid.enabled
				InventoryGrid.enabled = true
				inventoryGridFrame = frames
				inventoryGridStep = 2
			}

			2 -> {
				val backpack = ClientApiImpl.widget(149, 0) as? Component
				inventoryGridHeld = backpack?.child(inventoryGridSlot) as? Component
				val mx = ClientApiImpl.mouseX()
				val my = ClientApiImpl.mouseY()
				val backpackShown = backpack != null && inventoryGridHeld != null && mx >= backpack.screenX() && my >= backpack.screenY()
					&& mx < backpack.screenX() + backpack.width() && my < backpack.screenY() + backpack.height()
				// with the mouse over the backpack the held drag cannot be faked, so the check is skipped
				if (backpackShown) {
					releaseDrag()
					fakeBackpackItem(inventoryGridSlot, -1)
					println("SMOKE inventory grid: not run, the mouse is over the backpack")
					return true
				}
				// The fake drag parent borrows the backpack's cache reference, with 0 when the
				// backpack widget is missing.
				inventoryGridParent.cacheReference = backpack?.cacheReference ?: 0
				holdDrag()
				// wait until every slot is shaded, or give up after 500 frames
				if (InventoryGrid.slotsDrawn < 28 && frames - inventoryGridFrame < 500) return false
				inventoryGridFrame = frames
				inventoryGridStep = 3
			}

			else -> {
				// keep the drag held until the frame is saved
				holdDrag()
				if (frames - inventoryGridFrame < 40) return false
				saveFrame("build/smoke/frame-inventorygrid.png")
				val shaded = InventoryGrid.slotsDrawn
				// -1 stands for no dragged widget, so it can never equal GLORY.
				val dragged = ClientApiImpl.draggedWidget()?.itemId() ?: -1
				releaseDrag()
				// The faked item is removed on every finishing path, passed or failed, so the
				// backpack is left as it was found.
				fakeBackpackItem(inventoryGridSlot, -1)
				if (shaded == 28 && dragged == GLORY) {
					println(
						"SMOKE inventory grid: the glory(4) held as dragged, its id read " +
							"from draggedWidget, all 28 slots shaded",
					)
					return true
				}
				fail(
					"Inventory Grid: $shaded slots shaded, the dragged widget holds $dragged",
				)
				return true
			}
		}
		return false
	}

	private fun releaseDrag() {
		// Restores the user's grid setting along with clearing the drag, so each exit that
		// releases also restores.
		InventoryGrid.enabled = inventoryGridWasEnabled
		inventoryGridHeld = null
		InterfaceDrag.component = null
		InterfaceDrag.isDragging = false
		InterfaceDrag.aClass24_7 = null
	}

	// installs the held slot as the interface drag without a mouse press
	private fun holdDrag() {
		val held = inventoryGridHeld ?: return
		InterfaceDrag.component = held
		InterfaceDrag.isDragging = true
		InterfaceDrag.aClass24_7 = inventoryGridParent
		InterfaceDrag.aClass24_13 = null
		InterfaceDrag.dragParentFound = false
		InterfaceRenderer.dragTickCount = 0
	}

	// examine text written to chat, after which Examine is expected to add the price line
	private const val EXAMINE_MESSAGE = "A vicious, curved sword."

	private fun examineDone(): Boolean {
		if (examineFrame == -1) {
			// The pending item must be set before the message is written, for Examine to pair it
			// with the text.
			Examine.pendingItem = 1333 // Rune scimitar
			Examine.pendingQuantity = 1
			Examine.pendingAt = currentTimeMillis()
			ChatLineWriter.writeMessage(null, EXAMINE_MESSAGE, -1, null, null, 27, 0, null)
			examineFrame = frames
			return false
		}
		val api = ClientApiImpl
		val newest = api.chatLine(0)?.message()
		if (newest?.contains("Price of") == true || frames - examineFrame >= 500) {
			// Even after the price line appears, the frame is saved only once 40 frames have
			// passed since the examine text was written.
			if (frames - examineFrame < 40) return false
			saveFrame("build/smoke/frame-examine.png")
			// the price line is the newest line, the examine text the one before it
			val before = api.chatLine(1)?.message()
			// A timeout after 500 frames also lands here, and then fails since the newest line
			// lacks the price.
			if (newest == null || !ClientFeatures.plainText(newest).startsWith("Price of Rune scimitar:") || before != EXAMINE_MESSAGE) {
				fail("Examine: the newest line \"" + newest + "\", the one before \"" + before + "\"")
				return true
			}
			println("SMOKE examine: \"" + ClientFeatures.plainText(newest) + "\" after the examine text")
			return true
		}
		return false
	}

	// hides the player and NPCs, checks that none is drawn, then checks that they are drawn again
	private fun entityHiderDone(player: PlayerEntity): Boolean {
		val api = ClientApiImpl
		when (entityHiderStep) {
			0 -> {
				var npcs = 0
				for (i in 0 until api.npcCount()) if (api.npc(i)?.isDrawnThisFrame() == true) npcs++
				entityHiderNpcs = npcs
				// Waits up to 500 frames for any NPC to be drawn; after that the check runs with
				// none, and the final step then fails because no NPC is drawn again.
				if (entityHiderNpcs == 0 && frames - entityHiderFrame < 500) {
					// The wait clock starts on the first frame with no NPC drawn, since the frame
					// count begins at -1.
					if (entityHiderFrame < 0) entityHiderFrame = frames
					return false
				}
				entityHiderWasEnabled = EntityHider.enabled
				EntityHider.enabled = true
				EntityHider.hideLocalPlayer = true
				EntityHider.hideNPCs = true
				entityHiderFrame = frames
				entityHiderStep = 1
			}

			1 -> {
				if (frames - entityHiderFrame < 40) return false
				saveFrame("build/smoke/frame-entityhider.png")
				val playerDrawn = player.isDrawnThisFrame()
				var npcs = 0
				for (i in 0 until api.npcCount()) if (api.npc(i)?.isDrawnThisFrame() == true) npcs++
				EntityHider.hideLocalPlayer = false
				EntityHider.hideNPCs = false
				EntityHider.enabled = entityHiderWasEnabled
				if (playerDrawn || npcs > 0) {
					fail("Entity Hider: hidden, the player drawn " + playerDrawn + ", " + npcs + " NPCs drawn")
					return true
				}
				entityHiderFrame = frames
				entityHiderStep = 2
			}

			else -> {
				if (frames - entityHiderFrame < 40) return false
				var npcs = 0
				for (i in 0 until api.npcCount()) if (api.npc(i)?.isDrawnThisFrame() == true) npcs++
				if (!player.isDrawnThisFrame() || npcs == 0) {
					fail("Entity Hider: shown again, the player drawn " + player.isDrawnThisFrame() + ", " + npcs + " NPCs drawn")
					return true
				}
				println(
					"SMOKE entity hider: the player and " + entityHiderNpcs + " NPCs hidden, then " +
						npcs + " NPCs and the player drawn again",
				)
				return true
			}
		}
		return false
	}

	// counts the frames blended through the smoothing filter with the feature on, then checks that
	// none are blended with it off
	private fun animationSmoothingDone(): Boolean {
		when (animationSmoothingStep) {
			0 -> {
				animationSmoothingWasEnabled = AnimationSmoothing.enabled
				AnimationSmoothing.enabled = true
				AnimationSmoothing.refresh()
				animationSmoothingCount = SeqType.pluginSmoothedCount
				animationSmoothingFrame = frames
				animationSmoothingStep = 1
			}

			1 -> {
				if (frames - animationSmoothingFrame < 40) return false
				saveFrame("build/smoke/frame-animationsmoothing.png")
				// Until here the count holds the counter's starting value; now it holds the
				// difference over 40 frames, for example 130 at the end minus 100 at the start
				// gives 30.
				animationSmoothingCount = SeqType.pluginSmoothedCount - animationSmoothingCount
				AnimationSmoothing.enabled = false
				AnimationSmoothing.refresh()
				// nothing blended while on: restore the user's setting and fail
				if (animationSmoothingCount == 0) {
					AnimationSmoothing.enabled = animationSmoothingWasEnabled
					AnimationSmoothing.refresh()
					fail("Animation Smoothing: on, no sequence was blended through its filter")
					return true
				}
				// The baseline is taken after smoothing is turned off, so only blends made while
				// it is off are counted.
				animationSmoothingOffCount = SeqType.pluginSmoothedCount
				animationSmoothingFrame = frames
				animationSmoothingStep = 2
			}

			else -> {
				if (frames - animationSmoothingFrame < 40) return false
				val blendedOff = SeqType.pluginSmoothedCount - animationSmoothingOffCount
				AnimationSmoothing.enabled = animationSmoothingWasEnabled
				AnimationSmoothing.refresh()
				if (blendedOff != 0) {
					fail("Animation Smoothing: off, sequences still blended through its filter")
					return true
				}
				println(
					"SMOKE animation smoothing: " + animationSmoothingCount +
						" blended frames in 40 frames on, none off",
				)
				return true
			}
		}
		return false
	}

	// counts the unhit cells of the mask that cannot be reached from its border through unhit cells
	private fun enclosedGaps(mask: LocGeometry.Mask): Int {
		// A cell is outside when an unhit path joins it to the border; the border's unhit cells
		// seed the flood, so a 3x3 mask hit only in its centre has no gaps.
		val outside = BooleanArray(mask.columns * mask.rows)
		val queue = ArrayDeque<Int>()
		for (y in 0 until mask.rows) for (x in 0 until mask.columns) {
			if (x == 0 || y == 0 || x == mask.columns - 1 || y == mask.rows - 1) {
				if (!mask.hit(x, y)) {
					outside[y * mask.columns + x] = true
					queue.add(y * mask.columns + x)
				}
			}
		}
		while (queue.isNotEmpty()) {
			val at = queue.removeFirst()
			val x = at % mask.columns
			for (d in intArrayOf(-1, 1, -mask.columns, mask.columns)) {
				val next = at + d
				val nx = next % mask.columns
				// Steps of plus or minus a row width run off the top or bottom here; nx is
				// computed before this check but only used after it.
				if (next < 0 || next >= outside.size) continue
				// Index arithmetic alone wraps at row ends: from x == 0 a step of -1 lands on the
				// previous row's last cell, and from the last column a step of 1 lands on column 0
				// of the next row, so both are skipped.
				if (d == -1 && x == 0 || d == 1 && nx == 0) continue
				if (outside[next] || mask.hit(nx, next / mask.columns)) continue
				outside[next] = true
				queue.add(next)
			}
		}
		var gaps = 0
		// An enclosed gap is unhit and never reached, so cells that are hit never count, whatever
		// their position.
		for (i in outside.indices) if (!outside[i] && !mask.hits[i]) gaps++
		return gaps
	}

	/**
	 * Share of hit cells, from 0.0 to 1.0; a mask with 5 of 20 cells hit gives 0.25. An empty mask
	 * divides 0 by 0 and gives NaN.
	 */
	private fun filled(mask: LocGeometry.Mask): Double = mask.hits.count { it }.toDouble() / mask.hits.size

}
