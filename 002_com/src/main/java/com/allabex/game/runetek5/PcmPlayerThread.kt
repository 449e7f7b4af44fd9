/*
 * Runs a background loop that cycles up to two PCM players about every 10 milliseconds until it is
 * told to stop. Other threads set stopping and read running, which are volatile for that reason.
 * Each pass ends by posting a dummy action event through GameShell with the stored SignLink.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.core.util.TimeUtils
import com.allabex.game.runetek5.sign.SignLink
import com.allabex.game.runetek5.sound.player.PcmPlayer

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

import unnamed.runLoop

@OriginalClass("client!tm")
class PcmPlayerThread : Runnable {
	@OriginalMember(owner = "client!tm", name = "k", descriptor = "Lclient!wea;")
	@JvmField
	var signLink: SignLink? = null

	@OriginalMember(owner = "client!tm", name = "a", descriptor = "[Lclient!cba;")
	@JvmField
	val players = arrayOfNulls<PcmPlayer>(2)

	@OriginalMember(owner = "client!tm", name = "d", descriptor = "Z")
	@JvmField
	@Volatile
	var stopping = false

	@OriginalMember(owner = "client!tm", name = "f", descriptor = "Z")
	@JvmField
	@Volatile
	var running = false

	@OriginalMember(owner = "client!tm", name = "run", descriptor = "()V")
	override fun run() {
		// Set before the loop starts and cleared in the final block passed to runLoop.
		running = true
		runLoop(
			prelude = { true },
			step = { runStep() },
			onError = { ex ->
				return@runLoop if (ex is Exception) {
					ExplicitRuntimeException.reportError(null, ex)
				} else {
					throw ex
				}
			}
		) {
			running = false
		}
	}

	/**
	 * Returns false once stopping is set and true after a full pass; either player slot may be
	 * null and is then skipped.
	 */
	private fun runStep(): Boolean {
		if (stopping) {
			return false
		}

		for (i in 0 until 2) {
			val player = players[i]

			player?.cycle()
		}

		TimeUtils.sleep(10L)
		GameShell.performDummyActionEvent(null, signLink)
		return true
	}
}
