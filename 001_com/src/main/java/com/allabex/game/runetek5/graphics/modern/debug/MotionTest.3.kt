package com.allabex.game.runetek5.graphics.modern.debug

import com.obnoria.bot.Bot
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcTrace
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.CombatController
import java.awt.event.KeyEvent
import java.io.IOException

object MotionTest {
    private val TACTICS: Set<String>
    private val RADIUS = Regex("R(\\d+)")
    private var stepStartNs = 0L
    private var equipped = false
    private val remoteTrace: Boolean
    private val npcTrace: Boolean
    private var lastSpamNs = 0L
    private var index = 0
    private var fileSteps: List<Step>? = null
    private var motionFileCheckNs = 0L
    private var motionFileStamp = 0L
    private var motionFileLength = 0L
    // synthetic clicks issued so far in the current input step
    private var inputClicks = 0
    private var pointerX = 0
    private var pointerY = 0
    private var radius = 0.0
    // inventory count of the item before the equip/drop step acted on it
    private var heldBefore = 0

    /**
     * Parses a "LABEL:MOVE+KEY+...+R<n>" body. Returns null when the body holds
     * any of ! # & ?, has no label, or names no known tactic move.
     */
    private fun tactic(body: String, seconds: Double): Step.Tactic? {
        // Bodies with any of ! # & ? are refused, as are bodies with no ':' to end the label.
        if (body.any { it in "!#&?" } || ':' !in body) return null
        val tokens = body.substringAfter(':').split('+')
            .map { it.trim().uppercase() }
            .filter { it.isNotEmpty() && it != "-" }
        // The first token found in TACTICS is the move. Any later tactic token is kept as a key.
        val move = tokens.firstOrNull { it in TACTICS } ?: return null
        var radiusTiles = 0.0
        val keys = HashSet<String>()
        for (token in tokens) {
            val match = RADIUS.matchEntire(token)
            // The move token and LEFT never become keys. An R<n> token sets the radius, and the
            // last one wins. "A:STEPOUT+W+R3" gives move STEPOUT, keys {W} and radius 3.0.
            if (token != move && token != "LEFT") {
                if (match != null) {
                    radiusTiles = match.groupValues[1].toDouble()
                    continue
                }
                keys.add(token)
            }
        }
        return Step.Tactic(body.substringBefore(':'), seconds, move, keys, null, 0, 1, "LEFT" in tokens, radiusTiles)
    }

    fun tick(readyNs: Long) {
        NpcTrace.frame()
        // position tracing only runs once the client is ready
        if ((remoteTrace || npcTrace) && readyNs != 0L) tracePositions()
        if (readyNs == 0L) return
        val now = System.nanoTime()
        pollMotionFile(now)
        if (steps.isEmpty()) return
        if (index < 0) {
            // The first step starts 20 s after the client became ready.
            if (now - readyNs >= 20_000_000_000L) begin(0, now)
            return
        }
        if (index >= steps.size) return
        val step = steps[index]
        FrameHitches.frame(now, step.label)
        logMarksOnChange()
        // aimed RMB: queue a right-click at the stored pointer on the client's
        // own mouse recorder, or log when no recorder is available
        if (step is Step.Input && step.kind == "aimedrmb" && inputClicks == 0 && now - stepStartNs >= 100_000_000L) {
            inputClicks = 1
            val mgr = MouseRecord.recorder as? MouseManager
            if (mgr != null) {
                synchronized(mgr) { mgr.queueAction(2, pointerX, pointerY, 1, true) }
                System.err.println("[MotionTest] SIMULATED aimed RMB $pointerX,$pointerY capture=${MouseLook.capturing} c=${Client.cycles} top=${topEntry()}")
            } else {
                System.err.println("[MotionTest] SIMULATED aimed RMB unavailable: no client mouse recorder")
            }
        }
        // scripted mouse: open the context menu, then pick the row named by the
        // third spec field ("Attack" when none is given)
        if (step is Step.Input && step.kind == "rmb") {
            val elapsed = now - stepStartNs
            if (inputClicks == 0 && elapsed >= 100_000_000L) {
                inputClicks = 1; rightClick()
            } else if (inputClicks == 1 && elapsed >= 450_000_000L) {
                // The pick comes 350 ms after the right-click, which leaves time for the menu to
                // open.
                inputClicks = 2
                // A '+' stands for a space because ',' separates fields, so "x,y,Walk+here" picks
                // "Walk here".
                val action = step.spec.split(',').getOrNull(2)?.trim()?.replace('+', ' ')?.takeIf { it.isNotEmpty() } ?: "Attack"
                System.err.println("[MotionTest] RMB pick $action -> ${pickMenu(action)} c=${Client.cycles}")
            }
        }
        // press step: release the held key after the press offset
        if (step is Step.Input && step.kind == "press" && inputClicks == 0 &&
            now - stepStartNs >= 150_000_000L) {
            // Marking the click stops pollMotionFile from releasing the key a second time.
            inputClicks = 1
            pressKey(step.spec, KeyEvent.KEY_RELEASED)
        }
        // pick step: pick the menu row named by the third spec field
        if (step is Step.Input && step.kind == "pick" && inputClicks == 0 &&
            now - stepStartNs >= 350_000_000L) {
            inputClicks = 1
            // A missing third field picks "", not "Attack".
            val token = step.spec.split(',').getOrNull(2)?.trim()?.replace('+', ' ') ?: ""
            System.err.println("[MotionTest] PICK $token -> ${pickMenu(token, false)} c=${Client.cycles}")
        }
        // drag step: driven by the time elapsed in the step
        if (step is Step.Input && step.kind == "drag") drag(step, now - stepStartNs)
        // left-click once, or repeatedly at the rate (Hz) in the third spec field
        if (step is Step.Input && step.kind == "lmb") {
            // A missing or unparseable rate gives a single click. At 4 Hz the clicks come 250 ms
            // apart.
            val hz = step.spec.split(',').getOrNull(2)?.toDoubleOrNull() ?: 0.0
            val due = inputClicks == 0 ||
                (hz > 0.0 && now - lastSpamNs >= 1_000_000_000.0 / hz)
            if (now - stepStartNs >= 100_000_000L && due) {
                lastSpamNs = now; inputClicks++
                leftClick()
            }
        }
        if (step is Step.Spam && step.hz > 0.0) {
            if (now - lastSpamNs >= 1_000_000_000.0 / step.hz) { lastSpamNs = now; CombatController.attack() }
        }
        // equip or drop the item once it is found in the inventory
        if (step is Step.Equip && !equipped) {
            val slot = Bot.inventory.container.itemIds?.indexOf(step.item) ?: -1
            if (slot >= 0) {
                equipped = true; heldBefore = inventoryCount(step.item)
                if (step.drop) Bot.dropItem(step.item, slot) else Bot.equipItem(step.item, slot)
                System.err.println("[MotionTest] ${if (step.drop) "DROP" else "EQUIP"} ${step.item} slot $slot")
            }
        }
        // STEPOUT decides its own completion; other steps run for their duration
        val done = if (step is Step.Tactic && step.move == "STEPOUT") {
            stepOut(step, now)
        } else {
            if (step is Step.Tactic) steer(step)
            // 2.5 seconds ends after 2.5e9 ns.
            now - stepStartNs >= step.seconds * 1_000_000_000L
        }
        if (done) {
            check(step)
            val next = index + 1
            if (next < steps.size) begin(next, now)
            else if (looping) begin(0, now)
            else { index = steps.size; KeyboardMovement.holdScripted(emptySet()); NpcTrace.setListening(false); System.err.println(FrameHitches.summary()); System.err.println("[MotionTest] DONE") }
        }
    }

    private fun pollMotionFile(now: Long) {
        val source = motionFile ?: return
        // The file is checked at most once per second.
        if (now - motionFileCheckNs < 1_000_000_000L) return
        motionFileCheckNs = now
        try {
            if (!source.isFile) return
            val stamp = source.lastModified()
            val length = source.length()
            // Rereads only when the modification time or length differs from the last successful
            // read.
            if (stamp == motionFileStamp && length == motionFileLength) return
            // The UTF-8 byte order mark is stripped so the first step still parses.
            val text = source.readText().removePrefix("\uFEFF")
            // The stamp is stored before parsing, so a rejected file is not reparsed every second
            // until it changes again. If readText throws, the stamp is not stored and the read is
            // retried at the next poll.
            motionFileStamp = stamp
            motionFileLength = length
            // Steps are separated by newlines or ';'.
            val parsed = text.lineSequence()
                .flatMap { it.split(';').asSequence() }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toList()
                .map(::parse)
            // All or nothing: one bad step keeps the whole current script running.
            if (parsed.any { it == null }) {
                System.err.println("[MotionTest] FILE rejected: malformed step; current script kept")
                return
            }
            // release a key still held by the press step being replaced
            val abortedPress = steps.getOrNull(index) as? Step.Input
            // inputClicks still 0 means the press step has not yet sent its KEY_RELEASED.
            if (abortedPress?.kind == "press" && inputClicks == 0) {
                pressKey(abortedPress.spec, KeyEvent.KEY_RELEASED)
            }
            KeyboardMovement.holdScripted(emptySet())
            NpcTrace.setListening(false)
            fileSteps = parsed.filterNotNull()
            // Parks the runner past the end, so an empty file leaves it idle instead of
            // restarting.
            index = steps.size
            System.err.println("[MotionTest] FILE replay steps=${steps.size}")
            if (steps.isNotEmpty()) begin(0, now)
        } catch (error: IOException) {
            System.err.println("[MotionTest] FILE read failed: ${error.javaClass.simpleName}")
        }
    }
}
