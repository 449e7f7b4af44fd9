package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.model.Model
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import lang.currentTimeMillis
import lang.flushOut
import lang.getProperty
import lang.halt
import unnamed.ModalInterfaceClose

/**
 * Smoke test for the client.
 *
 * Enable with `-Dclient.test=smoke`.
 */
object SmokeTest {
	@JvmField
	val ENABLED: Boolean = "smoke" == getProperty("client.test")

	private val START = currentTimeMillis()

	/**
	 * Halts with exit code 1 after flushing, so no later code or shutdown handling runs.
	 */
	private fun fail(why: String) {
		val s = "SMOKE FAIL $why"; println(s)
		flushOut()
		halt(1)
	}

	/**
	 * Whole seconds since the object was first used, rounded down.
	 */
	private fun elapsed() = (currentTimeMillis() - START) / 1000

	private fun closeModals() {
		try { ModalInterfaceClose.closeInterface() }
		catch (e: Exception) { fail("cannot close the modals: $e") }
	}

	private var firstImage: String? = null
	private var frames = 0
	private var windowStep = 0
	private var windowFrame = -1
	private var startMode: WindowModeType? = null
	/**
	 * Steps through switching to the other windowed mode and back, returning true only when the
	 * cycle is finished or skipped.
	 */
	private fun windowModesDone(): Boolean {
		if (windowStep == 0) {
			startMode = WindowMode.getWindowMode()
			// A full screen start skips the mode cycle and returns done at once, recording why.
			if (startMode == WindowModeType.FULLSCREEN) {
				firstImage += "; window modes skipped (full screen)"
				return true
			}
			val other = if (startMode == WindowModeType.FIXED) {
				WindowModeType.RESIZABLE
			} else {
				WindowModeType.FIXED
			}
			val s = "SMOKE window mode $startMode, switching to $other"
			println(s)
			sendCommand(if (other == WindowModeType.FIXED) {
				"wm1"
			} else {
				"wm2"
			})
			// The switch is checked right after the command, so a mode that does not change at
			// once fails the test.
			if (WindowMode.getWindowMode() != other) {
				fail("the window mode is ${WindowMode.getWindowMode()} after switching to $other")
			}
			windowFrame = frames
			windowStep = 1
			return false
		}
		// Each switch must stay in place for at least 30 counted frames before the next step, so
		// both modes are actually drawn.
		if (frames - windowFrame < 30) {
			// Give it time to draw.
			return false
		}
		if (windowStep == 1) {
			val s = "SMOKE drew ${frames - windowFrame} frames in ${WindowMode.getWindowMode()}" +
					", switching back to $startMode"
			println(s)
			sendCommand(if (startMode == WindowModeType.FIXED) {
				"wm1"
			} else {
				"wm2"
			})
			if (WindowMode.getWindowMode() != startMode) {
				fail("the window mode is ${WindowMode.getWindowMode()} after switching back to $startMode")
			}
			windowFrame = frames
			windowStep = 2
			return false
		}
		firstImage += "; window modes $startMode to " +
				(if (startMode == WindowModeType.FIXED) {
					WindowModeType.RESIZABLE
				} else {
					WindowModeType.FIXED
				}) + " and back, drawn in both"
		return true
	}

	private var commandFrame = 0

	/**
	 * Whether a spot animation model has been built for the local player.
	 * Set by the player drawn hook.
	 */
	private var spotModelBuilt = false

	@JvmStatic
	fun drawn(player: PlayerEntity?, models: Array<Model?>?) {
		if (!ENABLED || commandFrame < 0 || player !== PlayerUpdate.localPlayer) {
			return
		}
		// Only the local player counts, and only once the smoke run is active (commandFrame is not
		// negative). A spot animation is treated as built when its id is set and the matching
		// models slot, 1 for primary or 2 for secondary, is filled.
		if (player!!.primarySpotAnimation.spotAnimationId != -1 &&
			models!![1] != null || player.secondarySpotAnimation.spotAnimationId != -1 &&
			models!![2] != null) {
			spotModelBuilt = true
		}
	}

	@JvmStatic
	fun error(message: String?, ex: Throwable?) {
		if (!ENABLED) {
			return
		}
		if (ex != null) {
			// fail halts the client, so anything that is not printed here is lost.
			val s = ex.stackTraceToString().lineSequence().take(30).joinToString("\n")
			println(s)
		}
		fail("client error: $message" + if (ex == null) "" else " $ex")
	}
}
