package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.InfoBoxes
import com.allabex.game.runetek5.plugin.OverlayLayout
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.statics.StatBaseLevels
import lang.getProperty
import unnamed.client

class SmokeTest
{
	companion object
	{
		/** Base path of the screenshots the checks compare. */
		private val SHOT = getProperty("client.test.shot", "build/smoke/frame.png")

		private var firstImage: String? = null

		/** Step of the Bank Organizer check and the frame that step began on. */
		private var bankStep = 0
		private var bankFrame = -1

		/** Step of the Boosts check, the frame that step began on, and what it found so far. */
		private var boostsStep = 0
		private var boostsFrame = -1
		private var boostsSummary = ""

		/** Whether an overlay drag check follows, which needs the Boosts display left on. */
		private val OVERLAY_DRAG = "true" == getProperty("client.test.overlayDrag")
		private var frames = 0

		/** Attack and Defence levels, and Defence's base, from before the Boosts check. */
		private var boostsAttack = 0
		private var boostsDefence = 0
		private var boostsDefenceBase = 0
	}

	/**
	 * Runs the Bank Organizer check and returns true once it has passed.
	 *
	 * The bank is opened with the "bank" command and the Organizer's boxes are read back as a
	 * count; after that the Cook's Assistant quest state and the bank cleanup rules are checked.
	 */
	private fun bankOrganizerDone(): Boolean
	{
		if (bankStep == 0)
		{
			BankOrganizer.enabled = true
			BankOrganizer.showBoxes = true
			sendCommand("bank")
			bankFrame = frames
			bankStep = 1
			return false
		}

		if (bankStep == 1)
		{
			// Mark coins so the Organizer has something to box.
			if (!BankOrganizer.marks.containsKey(995))
			{
				BankOrganizer.marks[995] = intArrayOf(BankCategories.DEFAULT_COLOURS[1],
					BankCategories.DEFAULT_COLOURS[2])
			}

			if (BankOrganizer.drawnBoxes == 0)
			{
				// Gives up after 500 frames without a box and returns true, so the run goes on
				// past a failed check.
				if (frames - bankFrame > 500)
				{
					fail("Bank Organizer drew no box over the bank (762:93) in 500 frames")
					return true
				}
				return false
			}

			// From here on bankFrame marks when boxes first appeared, which starts the 40-frame
			// wait before the screenshot.
			bankFrame = frames
			bankStep = 2
			return false
		}

		// Let the boxes stay on screen for a while before the screenshot.
		if (frames - bankFrame < 40)
		{
			return false
		}

		saveFrame("build/smoke/frame-bank.png")

		val line = "SMOKE bank organizer: " + BankOrganizer.drawnBoxes + " box(es) over the bank grid 762:93"
		println(line)

		// Quest 6 must be Cook's Assistant, its state following varp 29.
		val api = ClientApiImpl
		val cooks = api.questState(6)
		// The expected state follows varp 29: 0 gives 0, 1 gives 1, and 2 or more gives 2.
		val expected = when
		{
			api.varp(29) >= 2 -> 2
			api.varp(29) >= 1 -> 1
			else -> 0
		}
		if (api.questName(6) != "Cook's Assistant" || cooks != expected)
		{
			fail("quest 6 is \"${api.questName(6)}\" in state $cooks with varp 29 at ${api.varp(29)}, not " +
					"Cook's Assistant in state $expected")
		}
		val cookLine = "SMOKE bank cleanup: ${api.questCount()} quests, Cook's Assistant state $cooks " +
				"(varp 29 = ${api.varp(29)}), ${BankCleanupRules.size()} rules"
		println(cookLine)

		closeModals()
		BankOrganizer.enabled = false
		BankOrganizer.marks.clear()
		return true
	}

	/** Sets [skill]'s current level and tells the plugins about it. */
	private fun setLevel(skill: Int, level: Int)
	{
		val xp = client.statXp[skill]
		PluginRuntime.statChanged(skill, xp, xp, level)
		// The plugins are told before statLevels is written, so during the callback the array
		// still holds the old level.
		client.statLevels[skill] = level
	}

	/** Puts the levels and the Boosts settings the Boosts check changed back to what they were. */
	private fun restoreBoosts()
	{
		// A negative boostsAttack means the saved levels have already been put back, so a second
		// call changes nothing.
		if (boostsAttack < 0)
		{
			return
		}

		StatBaseLevels.statBaseLevels[1] = boostsDefenceBase
		setLevel(0, boostsAttack)
		setLevel(1, boostsDefence)
		// Set to -1 so the guard above skips any later call until the Boosts check saves the
		// levels again.
		boostsAttack = -1

		// Reload the plugin's settings from its config.
		Boosts.quiet = false
		Boosts.context()?.config()?.let { Boosts.readSettings(it) }
		Boosts.configChanged()
		Boosts.reset()
	}

	/**
	 * Runs the Boosts check and returns true once it has passed.
	 *
	 * Attack is boosted and then falls to the notification threshold, and Defence is drained. The
	 * result is read back through the notification, the infobox list and the stat-change timers,
	 * then through the panel's rows and the compact display's rows.
	 */
	private fun boostsDone(): Boolean
	{
		val api = ClientApiImpl

		if (boostsStep == 0)
		{
			// Wait until the plugin has its context.
			if (Boosts.context() == null)
			{
				return false
			}

			// These are saved before any level is changed, so restoreBoosts can put back the
			// levels from before the check.
			boostsAttack = client.statLevels[0]
			boostsDefence = client.statLevels[1]
			boostsDefenceBase = StatBaseLevels.statBaseLevels[1]

			Boosts.enabled = true
			Boosts.quiet = true
			Boosts.displayBoosts = 1
			Boosts.relativeBoost = false
			Boosts.displayIndicators = true
			Boosts.displayPanel = false
			Boosts.compactDisplay = false
			Boosts.displayNextBuffChange = 1
			Boosts.displayNextDebuffChange = 1
			Boosts.boostThreshold = 4
			Boosts.notifyOnBoost = true
			Boosts.configChanged()
			Boosts.lastNotification = null

			// Attack boosted by 5, then falling to the threshold of 4.
			val base = api.skillBaseLevel(0)
			setLevel(0, base + 5)
			// Going from base + 5 down to base + 4 crosses a boostThreshold of 4, which should
			// leave "Attack level is getting low!" as the last notification.
			setLevel(0, base + 4)

			// Defence drained below a base of 10, then partly restored.
			StatBaseLevels.statBaseLevels[1] = 10
			// Setting the Defence base to 10 makes the expected rows exact: a level of 7 reads
			// "Defence 7/10" in the panel and "Defence -3" in the compact display.
			setLevel(1, 6)
			setLevel(1, 7)

			boostsFrame = frames
			boostsStep = 1
			return false
		}

		// Give each display a while on screen before it is checked.
		if (frames - boostsFrame < 40)
		{
			return false
		}

		if (boostsStep == 1)
		{
			checkImage("-boosts-infobox", SHOT.replace(".png", "-boosts-infobox.png"))

			// The last notification must be the fall to the threshold.
			val afterNotice = api.skillBaseLevel(0)
			if (Boosts.lastNotification != "Attack level is getting low!")
			{
				fail("the boost falling to the threshold notified ${Boosts.lastNotification}, not " +
						"\"Attack level is getting low!\"")
			}

			if (!Boosts.toDisplay[0] || !Boosts.toDisplay[1] || !Boosts.changedUp || !Boosts.changedDown)
			{
				fail("Boosts shows Attack ${Boosts.toDisplay[0]} and Defence ${Boosts.toDisplay[1]}, up ${Boosts.changedUp}, " +
						"down ${Boosts.changedDown}")
			}

			// Both timers should read about a minute.
			val down = Boosts.changeDownSeconds(api)
			val up = Boosts.changeUpSeconds(api)
			// Both timers must fall within 50 to 60 seconds; a reading outside that range fails
			// the check but the steps go on.
			if (down !in 50..60 || up !in 50..60)
			{
				fail("the boost timers read $down s (buff) and $up s (debuff), not about a minute")
			}

			// The Attack and Defence boxes first, then the two timers.
			val drawn = InfoBoxes.layers["InfoBoxOverlay"]?.drawn?.map { "${it.box.box.name}=${it.text}" } ?: emptyList()
			val expected = listOf("Boost Attack=${afterNotice + 4}", "Boost Defence=7")
			// The list must hold exactly four entries, with the two boost boxes first and in this
			// order, followed by the two timer boxes.
			if (drawn.size != 4 || drawn.subList(0, 2) != expected
				|| !drawn[2].startsWith("BoostsPlugin_StatChangeIndicator=")
				|| !drawn[3].startsWith("BoostsPlugin_StatChangeIndicator="))
			{
				fail("the infoboxes drawn are $drawn, not $expected and the two timers")
			}

			val line = "Boosts: infoboxes ${drawn.size} (Attack ${afterNotice + 4}, Defence 7, " +
					"timers $down s and $up s), notified at the threshold"
			boostsSummary = line

			// Only the panel is switched on for the next step, so the next screenshot and row
			// check see the panel alone.
			Boosts.displayIndicators = false
			Boosts.displayPanel = true
			boostsFrame = frames
			boostsStep = 2
			return false
		}

		if (boostsStep == 2)
		{
			checkImage("-boosts-panel", SHOT.replace(".png", "-boosts-panel.png"))

			val afterNotice = api.skillBaseLevel(0)
			val rows = BoostsOverlay.panelRows
			if (rows == null || rows.size != 4
				|| !rows[0].startsWith("Next + restore in ")
				|| !rows[1].startsWith("Next - restore in ")
				|| rows[2] != "Attack ${afterNotice + 4}/$afterNotice"
				|| rows[3] != "Defence 7/10")
			{
				fail("the boosts panel drew $rows")
			}
			boostsSummary += ", panel $rows"

			Boosts.displayPanel = false
			Boosts.compactDisplay = true
			// With relativeBoost on, the compact rows show offsets from the base level, so Attack
			// at base + 4 reads "+4" and Defence at 7 of 10 reads "-3".
			Boosts.relativeBoost = true

			boostsFrame = frames
			boostsStep = 3
			return false
		}

		checkImage("-boosts-compact", SHOT.replace(".png", "-boosts-compact.png"))

		// The compact rows show the boosts relative to the base levels.
		val rows = BoostsOverlay.compactRows
		if (rows == null || rows.size != 4
			|| rows[0] != "Attack +4" || rows[1] != "Defence -3"
			|| !rows[2].startsWith("- ") || !rows[3].startsWith("+ "))
		{
			fail("the compact boosts drew $rows")
		}
		boostsSummary += ", compact $rows"
		// Appends the Boosts result to the firstImage text; when firstImage is still null this
		// gives a string that starts with "null".
		firstImage += "; $boostsSummary"

		// Restore the boosts unless an overlay drag check follows.
		if (!OVERLAY_DRAG)
		{
			restoreBoosts()
		}
		else
		{
			// Leave the panel and the indicators on for the drag check.
			Boosts.compactDisplay = false
			Boosts.relativeBoost = false
			Boosts.displayPanel = true
			Boosts.displayIndicators = true
		}
		return true
	}

	/** Writes the centre of [entry] into [out]. */
	private fun middle(entry: OverlayLayout.Entry, out: IntArray)
	{
		// Integer division rounds down, so an entry at x 10 with width 5 gives a centre x of 12.
		out[0] = entry.x + entry.width / 2
		out[1] = entry.y + entry.height / 2
	}
}
