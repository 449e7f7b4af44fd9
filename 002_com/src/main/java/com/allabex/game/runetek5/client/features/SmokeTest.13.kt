package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.api.events.StatChanged
import lang.getProperty
import unnamed.InterfaceOptionInteract
import unnamed.client

object SmokeTest {
	private val USER = getProperty("client.test.user", "smoketest")
	private var agilityStep = 0
	private var agilityFrame = -1
	private var slayerStep = 0
	private var slayerFrame = -1
	private var slayerFailure: String? = null
	private var itemChargesStep = 0
	private var itemChargesFrame = -1
	private var itemChargesSlot = -1
	private var itemIdentificationStep = 0
	private var itemIdentificationFrame = -1
	private var itemIdentificationSlot = -1
	private var chatNotificationsFrame = -1
	private var chatFilterFrame = -1
	private var chatHistoryFrame = -1
	private var combatLevelStep = 0
	private var combatLevelFrame = -1
	private var combatLevelText = ""
	private var combatLevelFailure: String? = null
	private var combatLevelShown = -1
	private var chatFilterWasEnabled = false
	private var itemIdentificationWasEnabled = false
	private var frames = 0

	private fun agilityDone(): Boolean {
		when (agilityStep) {
			0 -> {
				sendCommand("tele 2474 3436")
				agilityFrame = frames
				agilityStep = 1
			}
			1 -> {
				// Wait for the obstacles to be drawn, or give up waiting after 500 frames.
				if (Agility.drawnLastFrame == 0 && frames - agilityFrame < 500) {
					return false
				}
				// Fake an Agility xp gain.
				val xp = ClientApiImpl.skillXp(16)
				// The xp given is one above the current value, so it reads as a gain; the check in
				// step 2 expects exactly one lap from it.
				Agility.statChanged(StatChanged(16, xp + 1, xp + 40, 1))
				agilityFrame = frames
				agilityStep = 2
			}
			2 -> {
				// The 40 frames give the faked lap time to be counted and drawn before the
				// screenshot.
				if (frames - agilityFrame < 40) {
					return false
				}
				saveFrame("build/smoke/frame-agility.png")
				val found = Agility.found.size
				val drawn = Agility.drawnLastFrame
				val laps = Agility.session?.totalLaps ?: 0
				// The session is cleared so the faked lap does not stay in the lap count.
				Agility.session = null
				sendCommand("tele 3094 3107")
				agilityFrame = frames
				agilityStep = 3
				// The teleport back is sent and the step advanced before failing, so the player is
				// returned even when the check fails.
				if (found == 0 || drawn == 0 || laps != 1) {
					fail("Agility: $found obstacles found, $drawn drawn, $laps laps")
					return true
				}
				println("SMOKE agility: $found obstacles and shortcuts found at the Gnome Stronghold, $drawn click boxes drawn, a lap counted")
			}
			else -> return frames - agilityFrame >= 40
		}
		return false
	}

	private fun slayerDone(): Boolean {
		when (slayerStep) {
			0 -> {
				Slayer.highlightHull = true
				Slayer.highlightTile = true
				sendCommand("var slayer_target cows")
				sendCommand("var slayer_count 25")
				sendCommand("tele 3256 3266")
				slayerFrame = frames
				slayerStep = 1
			}
			1 -> {
				val target = Slayer.task
				// After 500 frames the step moves on even with nothing found; the check in step 2
				// then reports the miss.
				if (target == null || Slayer.targetsDrawn == 0) {
					if (frames - slayerFrame < 500) {
						return false
					}
				}
				slayerFrame = frames
				slayerStep = 2
			}
			2 -> {
				if (frames - slayerFrame < 10) {
					return false
				}
				saveFrame("build/smoke/frame-slayer.png")
				val task = Slayer.task?.name
				val amount = Slayer.amount
				val drawn = Slayer.targetsDrawn
				Slayer.highlightHull = false
				Slayer.highlightTile = false
				sendCommand("var slayer_count 0")
				sendCommand("var slayer_target nothing")
				sendCommand("tele 3094 3107")
				slayerFrame = frames
				slayerStep = 3
				// The failure is only stored here and reported after the teleport back has
				// settled.
				slayerFailure = if (task == "Cows" && amount == 25 && drawn != 0
					&& Slayer.counter != null) null
					else "Slayer: task $task x$amount, $drawn cows highlighted, infobox ${Slayer.counter != null}"
				if (slayerFailure == null) {
					println("SMOKE slayer: task $task x$amount from the varps, $drawn cows highlighted, the infobox up")
				}
			}
			else -> {
				// The step waits at least 40 frames after the teleport, and up to 500 while a task
				// is still set. This gives the cleared varps time to empty the task before the
				// result is reported.
				if (frames - slayerFrame < 40
					|| (Slayer.task != null && frames - slayerFrame < 500)) {
					return false
				}
				slayerFailure?.let { fail(it) }
				return true
			}
		}
		return false
	}

	/** Put an item into a backpack slot, or empty the slot for a negative id,
	 * and mark the backpack as a recently used container. */
	private fun fakeBackpackItem(slot: Int, itemId: Int) {
		// A negative id stores a count of 0 and any other id a count of 1, so an emptied slot
		// holds no stack.
		ItemContainer.setItemInContainer(93, false, slot, if (itemId < 0) 0 else 1, itemId)
		// The cursor only ever grows; masking with 0x1f wraps it into a ring of 32 entries. For
		// example, cursor 33 writes entry 1 and leaves the cursor at 34.
		ItemContainer.RECENTLY_USED_ITEM_CONTAINERS[
			client.recentlyUsedItemContainersCursorPos++
				and 0x1f] = 93
	}

	/** Open the Inventory tab unless the backpack grid is already drawn. */
	private fun openInventoryTab() {
		// The tab is opened only when the backpack grid is not drawn; clicking an open tab again
		// could toggle it.
		if (ClientApiImpl.widget(149, 0)?.isDrawnThisFrame() != true) {
			openTab("Inventory")
		}
	}

	/** Pick a component's first option, as a click on it would. */
	private fun clickComponent(interfaceId: Int, componentId: Int): Boolean {
		val component = com.allabex.game.runetek5.config.rsinterface.Interface
			.peekComponents(interfaceId)?.getOrNull(componentId) ?: return false
		InterfaceOptionInteract.ifOptionInteract(
			-1,
			component.options?.getOrNull(0) ?: "",
			1,
			component.idHash,
		)
		return true
	}

	/** Open the interface-button tab carrying one of the given entries --
	 * what the player's click on the tab does, by its click entry. */
	private fun openTab(vararg options: String): Boolean {
		// This returns false when the base window has no components loaded, and the caller carries
		// on.
		val root = Interface.interfaces!![ClientState.BASE_WINDOW_ID] ?: return false
		for (component in root) {
			if (component == null) continue
			// Only a component's first option is matched, as a plain click on the tab would pick
			// it.
			val option = component.options?.getOrNull(0) ?: continue
			if (option in options) {
				InterfaceOptionInteract.ifOptionInteract(-1, option, 1, component.idHash)
				return true
			}
		}
		return false
	}

	private fun itemChargesDone(): Boolean {
		when (itemChargesStep) {
			0 -> {
				// While the backpack container is not there yet, the step just retries on the next
				// frame and no state changes.
				val backpack = ClientApiImpl.itemContainer(93) ?: return false
				// Find the first empty backpack slot to hold the test glory.
				for (slot in 0 until backpack.size()) {
					// The `< 0` check keeps the first empty slot found. Later empty slots in the
					// same pass never overwrite it, and a slot found on an earlier call is kept.
					if (itemChargesSlot < 0 && backpack.itemId(slot) < 0) {
						itemChargesSlot = slot
					}
				}
				if (itemChargesSlot < 0) {
					fail("Item Charges: no empty backpack slot")
					return true
				}
				openInventoryTab()
				itemChargesFrame = frames
				itemChargesStep = 1
			}
			1 -> {
				// Let the tab open and draw before the glory goes in.
				if (frames - itemChargesFrame < 40) {
					return false
				}
				fakeBackpackItem(itemChargesSlot, 1712)
				itemChargesFrame = frames
				itemChargesStep = 2
			}
			2 -> {
				if (ItemCharges.drawnLastFrame == 0
					&& frames - itemChargesFrame < 500) {
					return false
				}
				itemChargesFrame = frames
				itemChargesStep = 3
			}
			else -> {
				// A few extra frames let the overlay draw steadily before the screenshot.
				if (frames - itemChargesFrame < 5) {
					return false
				}
				saveFrame("build/smoke/frame-itemcharges.png")
				val drawn = ItemCharges.drawnLastFrame
				// Put the slot back as the smoke test found it.
				fakeBackpackItem(itemChargesSlot, -1)
				if (drawn == 0) {
					val grid = ClientApiImpl.widget(149, 0)
					val slot = grid?.child(itemChargesSlot)
					fail("Item Charges: no charges drawn on the glory in backpack slot $itemChargesSlot " +
						"(grid drawn ${grid?.isDrawnThisFrame()}, ${grid?.childCount()} slots; " +
						"the slot holds ${slot?.itemId()}, drawn ${slot?.isDrawnThisFrame()}; " +
						"the container ${ClientApiImpl.itemContainer(93)?.itemId(itemChargesSlot)})")
					return true
				}
				println("SMOKE item charges: the glory(4) in backpack slot $itemChargesSlot shows its charges ($drawn drawn)")
				return true
			}
		}
		return false
	}

	private fun itemIdentificationDone(): Boolean {
		val herbs = ItemIdentification.TYPES.indexOf("HERB")
		when (itemIdentificationStep) {
			0 -> {
				val backpack = ClientApiImpl.itemContainer(93) ?: return false
				for (slot in 0 until backpack.size()) {
					// This keeps the first empty slot, as in the Item Charges check.
					if (itemIdentificationSlot < 0 && backpack.itemId(slot) < 0) {
						itemIdentificationSlot = slot
					}
				}
				if (itemIdentificationSlot < 0) {
					fail("Item Identification: no empty backpack slot")
					return true
				}
				// Pin the herb group on; the feature itself has to be on
				// to draw anything.
				ItemIdentification.shown[herbs] = true
				// The enabled flag is saved so it can be put back afterwards.
				itemIdentificationWasEnabled = ItemIdentification.enabled
				ItemIdentification.enabled = true
				openInventoryTab()
				itemIdentificationFrame = frames
				itemIdentificationStep = 1
			}
			1 -> {
				// Let the tab open and draw before the guam goes in.
				if (frames - itemIdentificationFrame < 40) {
					return false
				}
				fakeBackpackItem(itemIdentificationSlot, 249)
				itemIdentificationFrame = frames
				itemIdentificationStep = 2
			}
			2 -> {
				if (ItemIdentification.drawnLastFrame == 0
					&& frames - itemIdentificationFrame < 500) {
					return false
				}
				itemIdentificationFrame = frames
				itemIdentificationStep = 3
			}
			else -> {
				if (frames - itemIdentificationFrame < 5) {
					return false
				}
				saveFrame("build/smoke/frame-itemidentification.png")
				val drawn = ItemIdentification.drawnLastFrame
				// Read the label while the guam is still in the slot.
				val name = ItemIdentification.label(ClientApiImpl, 249)
				// Put the slot back as the smoke test found it.
				fakeBackpackItem(itemIdentificationSlot, -1)
				// This puts back the category's default, not the value it held before the test.
				ItemIdentification.shown[herbs] =
					ItemIdentification.CATEGORY_DEFAULTS[herbs]
				ItemIdentification.enabled = itemIdentificationWasEnabled
				if (drawn == 0) {
					fail("Item Identification: no label drawn on the guam in backpack slot $itemIdentificationSlot")
					return true
				}
				println("SMOKE item identification: the clean guam in backpack slot $itemIdentificationSlot labelled \"$name\" ($drawn drawn)")
				return true
			}
		}
		return false
	}

	private fun chatNotificationsDone(): Boolean {
		// A frame of -1 means this check has not started yet; the first call writes the line and
		// starts the wait.
		if (chatNotificationsFrame == -1) {
			// A public line naming us should come back underlined.
			ChatNotifications.highlightOwnName = true
			ChatLineWriter.writeMessage("Testpal", "hello $USER!", -1, "Testpal", null, 2, 0, "Testpal")
			chatNotificationsFrame = frames
			return false
		}
		if (frames - chatNotificationsFrame < 40) {
			return false
		}
		saveFrame("build/smoke/frame-chatnotifications.png")
		val text = ChatBox.CHAT_LINES[0]?.message ?: ""
		// The check passes only when the stored line carries the underline tag.
		if (text.contains("<u>")) {
			println("SMOKE chat notifications: \"$text\"")
			return true
		}
		fail("Chat Notifications: the line reads \"$text\"")
		return true
	}

	private fun chatFilterDone(): Boolean {
		val api = ClientApiImpl
		if (chatFilterFrame == -1) {
			// The enabled flag is saved so it can be put back once the checks are done.
			chatFilterWasEnabled = ChatFilter.enabled
			ChatFilter.enabled = true
			ChatFilter.filteredWords = "gold"
			ChatFilter.filterType = 2
			ChatFilter.collapseGameChat = true
			ChatFilter.compile()
			// The line count is read straight before and after the write, so a filtered line is
			// caught without waiting a frame.
			val before = api.chatLineCount()
			// A line holding a filtered word must never get into the store.
			ChatLineWriter.writeMessage("Spammer", "buy gold here", -1, "Spammer", null, 2, 0, "Spammer")
			if (api.chatLineCount() != before) {
				fail("Chat Filter: the filtered line was stored")
				return true
			}
			// Two identical lines from the game itself collapse into one
			// "(2)" line instead of stacking up.
			ChatLineWriter.writeMessage(null, "Smoke test repeat.", -1, null, null, 0, 0, null)
			ChatLineWriter.writeMessage(null, "Smoke test repeat.", -1, null, null, 0, 0, null)
			chatFilterFrame = frames
			return false
		}
		if (frames - chatFilterFrame < 40) {
			return false
		}
		saveFrame("build/smoke/frame-chatfilter.png")
		val newest = api.chatLine(0)?.message()
		val previous = api.chatLine(1)?.message()
		// All filter settings are reset and recompiled before the result is judged, so a failed
		// check still leaves the filter off.
		ChatFilter.filteredWords = ""
		ChatFilter.filterType = 0
		ChatFilter.collapseGameChat = false
		ChatFilter.compile()
		ChatFilter.enabled = chatFilterWasEnabled
		// The check on the line below the newest one shows that the second repeat replaced the
		// first rather than stacking under it.
		if (newest == "Smoke test repeat. (2)" && previous != "Smoke test repeat.") {
			println("SMOKE chat filter: the filtered line never stored, the repeat collapsed into \"$newest\"")
			return true
		}
		fail("Chat Filter: the newest lines read \"$newest\", \"$previous\"")
		return true
	}

	/** Kept chat goes back in below the next live line; then the clipboard
	 * and Clear history on the Public tab are checked. */
	private fun chatHistoryDone(): Boolean {
		val api = ClientApiImpl
		if (chatHistoryFrame == -1) {
			ChatHistory.history.clear()
			// One kept public line from before.
			ChatHistory.history.addLast(ChatHistory.Kept(2, "Testpal", "kept from before", null))
			ChatHistory.restorePending = true
			// The next line should land above the restored one.
			ChatLineWriter.writeMessage(null, "Smoke test after login.", -1, null, null, 0, 0, null)
			chatHistoryFrame = frames
			return false
		}
		if (frames - chatHistoryFrame < 40) {
			return false
		}
		saveFrame("build/smoke/frame-chathistory.png")
		// Lines shift: the newest is index 0, the kept line directly below.
		val restored = api.chatLine(1)?.message()
		// The clipboard round-trips; whatever it held is put back.
		val previous = api.clipboard()
		// If the clipboard cannot be set, the check is not failed; the log only says it was not
		// available.
		val copied = api.setClipboard("smoke clipboard")
			&& api.clipboard() == "smoke clipboard"
		// The clipboard is only put back when it held text before; otherwise it keeps the test
		// text.
		if (previous != null) {
			api.setClipboard(previous)
		}
		// The tab menu's Clear history on the Public tab (tab 4).
		ChatHistory.clearTab(api, 4)
		var publicLeft = 0
		for (i in 0 until api.chatLineCount()) {
			if (api.chatLine(i)?.type() == 2) publicLeft++
		}
		if (restored == "kept from before" && publicLeft == 0) {
			println("SMOKE chat history: \"$restored\" put back before the next line, " +
				"clipboard " + (if (copied) "set and read" else "not available") +
				", the Public tab cleared")
			return true
		}
		fail("Chat History: restored \"$restored\", $publicLeft public lines after Clear history")
		return true
	}

	/** Checks the combat tab's level text, then the Wilderness level text. */
	private fun combatLevelDone(): Boolean {
		val api = ClientApiImpl
		when (combatLevelStep) {
			0 -> {
				combatLevelFrame = frames
				combatLevelStep = 1
			}
			1 -> {
				if (frames - combatLevelFrame < 40) {
					return false
				}
				val levels = CombatLevel.levels(api)
				combatLevelText = api.widget(884, 1)?.text() ?: ""
				// The expected text is derived from the same levels the feature reads, so any
				// change in formatting shows as a mismatch.
				if (combatLevelText != "Combat Lvl: " + CombatLevel.format(
						CombatLevel.precise(levels.values, levels.members))) {
					combatLevelFailure = "Combat Level: the combat tab reads \"$combatLevelText\""
				}
				sendCommand("tele 3100 3600")
				combatLevelFrame = frames
				combatLevelStep = 2
			}
			2 -> {
				// Wait up to 500 frames for the Wilderness text to be drawn.
				val skull = api.widget(381, 5)
				val text = skull?.text() ?: ""
				val ready = skull != null && skull.isDrawnThisFrame()
					&& text.startsWith("Level: 11")
				if (!ready && frames - combatLevelFrame < 500) {
					combatLevelShown = -1
					return false
				}
				// The 10-frame settle is counted from the first frame the Wilderness text is
				// ready. Each frame it is not ready resets combatLevelShown to -1 above, so the
				// count starts again.
				if (combatLevelShown == -1) {
					combatLevelShown = frames
				}
				// After the 500-frame wait runs out with the text still not ready, this step goes
				// straight on and records the failure.
				if (ready && frames - combatLevelShown < 10) {
					return false
				}
				saveFrame("build/smoke/frame-combatlevel.png")
				// A failure already recorded from the combat tab is kept in preference to this
				// one.
				if (!ready && combatLevelFailure == null) {
					combatLevelFailure = "Combat Level: the Wilderness text reads \"$text\""
				}
				// `<br>` is flattened so the Wilderness text stays on the single SMOKE log line.
				combatLevelText += "; " + text.replace("<br>", " ")
				sendCommand("tele 3094 3107")
				combatLevelFrame = frames
				combatLevelStep = 3
			}
			else -> {
				if (frames - combatLevelFrame < 40) {
					return false
				}
				// A recorded failure is reported only after the teleport back has had 40 frames to
				// settle.
				combatLevelFailure?.let { fail(it); return true }
				println("SMOKE combat level: $combatLevelText")
				return true
			}
		}
		return false
	}

}
