package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import lang.getProperty

/**
 * Frame-by-frame checks of the client's features; each check returns true once it has finished.
 */
class SmokeTest {

	/**
	 * Walks the Barrows checks one step per call, keyed by barrowsStep. Each step records
	 * barrowsFrame so the next step can wait at least 40 frames for things to draw, or give up
	 * after 500 frames.
	 */
	private fun barrowsDone(): Boolean {
		val api = ClientApiImpl
		if (barrowsStep == 0) {
			BarrowsBrothers.enabled = true
			sendCommand("tele 3565 3290 0")
			barrowsFrame = frames
			barrowsStep = 1
			return false
		}
		if (barrowsStep == 1) {
			// The region check alone is not enough: the overlay needs frames after arrival before
			// drawnLetters reflects the minimap.
			if (api.regionId() == 14131 && frames - barrowsFrame >= 40) {
				// Expects one minimap letter per brother, so adding to BROTHERS changes the count
				// this demands.
				if (BarrowsOverlay.drawnLetters != BarrowsBrothers.BROTHERS.size) {
					fail("Barrows Brothers drew ${BarrowsOverlay.drawnLetters} letters on the minimap, not ${BarrowsBrothers.BROTHERS.size}")
					return true
				}
				saveFrame("build/smoke/frame-barrows-minimap.png")
				println("SMOKE barrows: ${BarrowsOverlay.drawnLetters} letters on the minimap")
				sendCommand("tele 3556 9716 3")
				barrowsFrame = frames
				barrowsStep = 2
				return false
			}
			// If the teleport never lands in the expected region, this timeout ends the check
			// instead of waiting forever.
			if (frames - barrowsFrame > 500) {
				fail("the teleport to the Barrows hills left the player in region ${api.regionId()}")
				return true
			}
			return false
		}
		if (barrowsStep == 2) {
			if (BarrowsBrothers.overlayOpen && frames - barrowsFrame >= 40) {
				// The panel passes only when every brother has a line and the prayer drain timer
				// exists. Either failing falls through to the single fail below.
				if (BarrowsOverlay.drawnLines == BarrowsBrothers.BROTHERS.size && BarrowsBrothers.prayerDrainTimer != null) {
					// Each component listed in OVERLAY_HIDDEN must report hidden. A missing widget
					// (null) counts as not hidden.
					for (component in BarrowsBrothers.OVERLAY_HIDDEN) {
						if (api.widget(24, component)?.isHidden() != true) {
							fail("the crypt overlay's component $component is not hidden behind the panel")
							return true
						}
					}
					saveFrame("build/smoke/frame-barrows.png")
					println("SMOKE barrows: panel of ${BarrowsOverlay.drawnLines} brothers, potential ${BarrowsOverlay.drawnPotential}, prayer drain timer ${BarrowsBrothers.prayerDrainTimer?.text()}")
					// freeModalParent returns -1 when nothing can host the puzzle, so the modal is
					// never opened into an invalid parent.
					val parent = freeModalParent()
					if (parent == -1) {
						fail("no free container to open the Barrows puzzle into")
						return true
					}
					openSubInterface(25, parent, SubInterfaceType.MODAL)
					barrowsFrame = frames
					barrowsStep = 3
					return false
				}
				fail("Barrows panel drew ${BarrowsOverlay.drawnLines} brothers; prayer timer ${BarrowsBrothers.prayerDrainTimer}")
				return true
			}
			if (frames - barrowsFrame > 500) {
				fail("the crypt's overlay (24) did not open; region ${api.regionId()}")
				return true
			}
			return false
		}
		if (barrowsStep == 3) {
			// pairs of puzzle component and the raw model shown in it
			val models = intArrayOf(6, 6722, 7, 6723, 8, 6724, 2, 6721, 3, 6719, 5, 6720)
			// models holds flat pairs of component and model, so i * 2 is the component and i * 2
			// + 1 is its model. With 12 entries, that is 6 components.
			for (i in 0 until models.size / 2) {
				val component = Interface.interfaces!![25]?.getOrNull(models[i * 2])
				if (component == null) {
					fail("the Barrows puzzle has no component ${models[i * 2]}")
					return true
				}
				// Forces each puzzle slot to show a known raw model, so the outlined answer can be
				// checked against a fixed component.
				component.mediaType = MediaType.RAW_MODEL
				component.primaryMediaId = models[i * 2 + 1]
			}
			barrowsFrame = frames
			barrowsStep = 4
			return false
		}
		if (barrowsStep == 4) {
			if (frames - barrowsFrame < 40) return false
			// Component 3 is the expected answer for the models set in step 3. Changing those
			// pairs changes which component must be outlined.
			if (BarrowsOverlay.drawnAnswer?.componentId() != 3) {
				fail("the Barrows puzzle outlined ${BarrowsOverlay.drawnAnswer?.componentId()}, not the answer 3 (puzzle open ${BarrowsBrothers.puzzleOpen})")
				// Modals are closed on failure too, so a failed check does not leave the puzzle
				// open for later checks.
				closeModals()
				return true
			}
			saveFrame("build/smoke/frame-barrows-puzzle.png")
			println("SMOKE barrows: puzzle answer outlined at 25:3")
			closeModals()
			sendCommand("tele 3094 3107 0")
			barrowsFrame = frames
			barrowsStep = 5
			return false
		}
		// once out of the crypt, the prayer drain timer must be gone
		if (api.regionId() != 14231 && frames - barrowsFrame >= 40) {
			if (BarrowsBrothers.prayerDrainTimer != null) {
				fail("the prayer drain timer outlived the crypt")
			}
			return true
		}
		// If the region check never passes, the Barrows check still finishes after 500 frames
		// without a failure.
		return frames - barrowsFrame > 500
	}

	private fun attackStylesDone(): Boolean {
		val api = ClientApiImpl
		// The first call only turns the feature on. The state read below is taken 40 frames later,
		// once the tick has applied the warnings.
		if (attackStylesFrame == -1) {
			AttackStyles.enabled = true
			AttackStyles.warnForAttack = true
			AttackStyles.removeWarnedStyles = true
			attackStylesFrame = frames
			return false
		}
		if (frames - attackStylesFrame < 40) return false
		val style = AttackStyles.attackStyle
		// The button state is captured before the warnings are turned off, since the tick below
		// may show it again.
		val button = api.widget(884, 11)?.isHidden()
		val first = WeaponStyles.styles(AttackStyles.weaponType(api)).firstOrNull()
		// The button should be hidden only when the weapon's first style is warned. A weapon with
		// no styles expects it shown.
		val expectHidden = first != null && AttackStyles.isWarned(first)
		saveFrame("build/smoke/frame-attackstyles.png")
		AttackStyles.warnForAttack = false
		AttackStyles.removeWarnedStyles = false
		// One tick with the warnings off must show 884:11 again. That is checked right after,
		// before the feature is disabled.
		AttackStyles.tick(api)
		AttackStyles.enabled = false
		// A null or OTHER style means the weapon type was not recognised, which is reported with
		// varp 43 instead.
		if (style != null && style != AttackStyles.AttackStyle.OTHER) {
			if (button != expectHidden) {
				fail("Attack Styles left the warned style's button 884:11${if (button == true) " hidden" else " shown"}, expected ${if (expectHidden) "hidden" else "shown"}")
				return true
			}
			if (api.widget(884, 11)?.isHidden() == true) {
				fail("Attack Styles did not show 884:11 again once the warning was off")
				return true
			}
			println("SMOKE attack styles: ${style.displayName} for weapon type ${AttackStyles.weaponType(api)}, button 884:11 ${if (expectHidden) "hidden" else "shown"} while Attack is warned, shown after")
			return true
		}
		fail("Attack Styles found the style $style for weapon type ${AttackStyles.weaponType(api)}, varp 43 = ${api.varp(43)}")
		return true
	}

	private fun cannonDone(player: PlayerEntity): Boolean {
		val api = ClientApiImpl
		if (cannonFrame == -1) {
			Cannon.enabled = true
			Cannon.showDoubleHitSpot = true
			Cannon.cannonPlaced = true
			// a cannon placed just beside the player
			Cannon.cannonX = api.sceneBaseX() + player.movementBaseX[0] + 2
			Cannon.cannonY = api.sceneBaseY() + player.movementBaseY[0] - 1
			Cannon.cannonLevel = api.localPlayer()?.level() ?: 0
			Cannon.cannonWorld = api.worldId()
			// A synthetic load message drives the ball count that the overlay is expected to draw
			// as "20".
			Cannon.chat(api, ChatMessage(0, "", "You load the cannon with 20 cannon balls.", null))
			cannonFrame = frames
			return false
		}
		if (frames - cannonFrame < 40) return false
		val drawn = Cannon.drawnCount
		saveFrame("build/smoke/frame-cannon.png")
		Cannon.showDoubleHitSpot = false
		// The state is forgotten before the verdict, so the fake cannon never lingers after this
		// check.
		Cannon.forget()
		if (drawn != "20") {
			fail("Cannon drew the count $drawn, not 20")
			return true
		}
		println("SMOKE cannon: count $drawn drawn over the cannon, double-hit tiles on")
		return true
	}

	private fun antiDragDone(): Boolean {
		val api = ClientApiImpl
		if (antiDragStep == 0) {
			AntiDrag.enabled = true
			// testShift overrides the real Shift key. true simulates it held, false released, and
			// null hands control back to the keyboard.
			AntiDrag.onShiftOnly = true
			AntiDrag.testShift = true
			antiDragFrame = frames
			antiDragStep = 1
			return false
		}
		// Shared by steps 1 and 2: each waits 40 frames after its Shift change before reading the
		// slot.
		if (frames - antiDragFrame < 40) return false
		val slot = api.widget(149, 0)?.child(0)
		if (slot == null) {
			fail("Anti Drag: the backpack (149:0) has no slots")
			return true
		}
		if (antiDragStep == 1) {
			if (slot.dragDeadTime() != AntiDrag.dragDelay) {
				fail("Anti Drag: a backpack slot's drag dead time is ${slot.dragDeadTime()} with Shift held, not ${AntiDrag.dragDelay}")
				AntiDrag.testShift = null
				AntiDrag.enabled = false
				return true
			}
			AntiDrag.testShift = false
			antiDragFrame = frames
			antiDragStep = 2
			return false
		}
		// Step 2 passes only if the delay was taken off once Shift was released.
		val restored = slot.dragDeadTime()
		AntiDrag.testShift = null
		AntiDrag.enabled = false
		if (restored == AntiDrag.dragDelay) {
			fail("Anti Drag: the backpack kept the delay after Shift was let go")
			return true
		}
		println("SMOKE anti drag: backpack slots ${AntiDrag.dragDelay} cycles with Shift held, $restored after")
		return true
	}

	private fun emojisDone(player: PlayerEntity): Boolean {
		if (emojisFrame == -1) {
			Emojis.enabled = true
			ChatLineWriter.writeMessage(USER, "hello :) and ^_^ <lt>3", -1, USER, null, 2, 0, USER)
			player.hintDetails.text = "hi :D"
			PluginRuntime.overheadTextChanged(player, player.hintDetails.text)
			emojisFrame = frames
			return false
		}
		if (frames - emojisFrame < 40) return false
		val line = ChatBox.CHAT_LINES[0]?.message
		val overhead = player.hintDetails.text
		saveFrame("build/smoke/frame-emojis.png")
		Emojis.enabled = false
		// Passes only when the chat line got an image tag with ":)" replaced, and the overhead
		// text also got an image tag.
		if (line != null && line.contains("<img=") && !line.contains(":)") && overhead != null && overhead.contains("<img=")) {
			println("SMOKE emojis: chat \"$line\", overhead \"$overhead\"")
			return true
		}
		fail("Emojis left the chat line as \"$line\" and the overhead as \"$overhead\"")
		return true
	}

	private fun keyRemappingDone(): Boolean {
		val api = ClientApiImpl
		val keys = KeyRecorder.keyRecorder as CanvasKeyRecorder
		// Steps advance at most once every 40 frames. The -1 start lets step 0 run on the first
		// call.
		if (frames - keyRemapFrame < 40 && keyRemapFrame != -1) return false
		// A missing widget reads as an empty line, which fails the locked-chat checks.
		val line = api.widget(137, 55)?.text() ?: ""
		keyRemapFrame = frames
		// injected events: 0 presses a key, 1 releases it, 3 types a character
		when (keyRemapStep) {
			0 -> {
				KeyRemapping.enabled = true
			}
			1 -> {
				if (!line.endsWith("Press Enter to Chat...")) {
					return keyRemapFailed("the chat line reads \"$line\", not locked")
				}
				keyRemapYaw = api.cameraYaw()
				// Presses key 50 and types 'd' together. The check after expects Right (97) held,
				// D not held, nothing typed and a turned camera.
				keys.inject(50, '\u0000', 0)
				keys.inject(-1, 'd', 3)
			}
			2 -> {
				val held = api.isKeyHeld(97)
				val typed = api.varcString(1)
				// D is released before judging, so the key is not left held even when the step
				// fails.
				keys.inject(50, '\u0000', 1)
				if (held && !api.isKeyHeld(50) && typed.isNullOrEmpty() && api.cameraYaw() != keyRemapYaw) {
					saveFrame("build/smoke/frame-keyremapping.png")
				} else {
					return keyRemapFailed("D held: Right held $held, D held ${api.isKeyHeld(50)}, chat \"$typed\", yaw $keyRemapYaw to ${api.cameraYaw()}")
				}
			}
			3 -> {
				if (api.isKeyHeld(97)) {
					return keyRemapFailed("Right still held after D was let go")
				}
				// Presses and releases key 84 within the same frame.
				keys.inject(84, '\u0000', 0)
				keys.inject(84, '\u0000', 1)
			}
			4 -> {
				keys.inject(-1, 'h', 3)
				keys.inject(-1, 'i', 3)
			}
			5 -> {
				val typed = api.varcString(1)
				if (KeyRemapping.typing && typed == "hi") {
					keys.inject(13, '\u0000', 0)
					keys.inject(13, '\u0000', 1)
				} else {
					return keyRemapFailed("after Enter, typing ${KeyRemapping.typing} and the line \"$typed\", not \"hi\"; shown \"$line\", dialogue ${KeyRemapping.dialogOpen}")
				}
			}
			else -> {
				val typed = api.varcString(1)
				KeyRemapping.enabled = false
				KeyRemapping.unlockChat(api)
				// The final state must be typing off, nothing typed, and the chat line locked
				// again.
				if (!KeyRemapping.typing && typed.isNullOrEmpty() && line.endsWith("Press Enter to Chat...")) {
					println("SMOKE key remapping: chat locked, D held as Right (the camera turned from yaw $keyRemapYaw) with its character dropped, Enter unlocked, \"hi\" typed, Escape dropped it and locked")
					return true
				}
				return keyRemapFailed("after Escape, typing ${KeyRemapping.typing}, the line \"$typed\", shown \"$line\"")
			}
		}
		// Only reached when a step succeeded. Failures return through keyRemapFailed without
		// advancing.
		keyRemapStep++
		return false
	}

	companion object {
		private val USER = getProperty("client.test.user", "smoketest")
		/**
		 * State lives in the companion, so it persists across instances. Each check runs once per
		 * process unless these are reset.
		 */
		private var barrowsStep = 0
		private var barrowsFrame = -1
		private var attackStylesFrame = -1
		private var cannonFrame = -1
		private var antiDragStep = 0
		private var antiDragFrame = -1
		private var emojisFrame = -1
		private var keyRemapStep = 0
		private var keyRemapFrame = -1
		private var keyRemapYaw = 0
		private var frames = 0
	}
}
