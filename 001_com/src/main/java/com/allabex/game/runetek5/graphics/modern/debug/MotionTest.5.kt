package com.allabex.game.runetek5.graphics.modern.debug

import com.obnoria.bot.Bot
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcTrace
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.movement.combat.CombatDebug
import java.awt.event.MouseEvent
import kotlin.math.roundToInt

object MotionTest {
    var index = 0

    private var stepStartNs = 0L

    private var equipped = false

    private val remoteTrace = false

    private val npcTrace = false

    private var lastTraceNs = 0L

    private var lastSpamNs = 0L

    private var inputClicks = 0

    var stepStartAt: DoubleArray? = null

    var target: NpcEntity? = null

    var stepOuts = 0

    private var tellBaseline = 0

    private var triggerNs = 0L

    private var holdUntilNs = 0L

    private var waitSinceNs = 0L

    var radius = 0.0

    var backing = false

    var targetMissing = false

    /** Body position in world units (x, z), or null when not in game. */
    private fun bodyAt(): DoubleArray? {
        val p = PlayerUpdate.MY_PLAYER ?: return null
        val mapRegion = Resource.mapRegion ?: return null
        val base = mapRegion.getBaseCoordinates() ?: return null
        val coords = p.absolutePosition.coords
        // Each region base tile spans 512 world units. For example, base.x = 10 and coords.x = 256
        // give 10 * 512 + 256 = 5376.
        return doubleArrayOf(base.x * 512.0 + coords.x, base.y * 512.0 + coords.z)
    }

    private fun tracePositions() {
        val now = System.nanoTime()
        val map = Resource.mapRegion ?: return
        // At most one trace every 20 ms.
        if (now - lastTraceNs < 20_000_000L) return
        // The throttle stamp is taken before either trace runs, so a 20 ms window is spent even
        // when both traces are off.
        lastTraceNs = now
        val base = map.baseCoordinates
        val t = System.currentTimeMillis()
        if (remoteTrace) {
            val self = PlayerUpdate.MY_PLAYER
            val all = ArrayList<PlayerEntity>()
            for (i in 0 until PlayerUpdate.NUM_OUT_PLAYER_INDICES) {
                all.add(PlayerUpdate.players[PlayerUpdate.OUT_PLAYER_INDICES[i]] ?: continue)
            }
            if (self != null) all.add(self)
            // A player listed both in the outside indices and as self is printed only once.
            for (p in all.distinct()) {
                val coords = p.absolutePosition.coords
                val x = base.x * 512.0 + coords.x
                val z = base.y * 512.0 + coords.z
                // The tile is index 0 of the movement arrays plus the region base, so it is in
                // whole tiles, not world units.
                System.err.println("[RemoteTrace] t=" + t +
                    " name=" + p.displayName +
                    " self=" + (p === self) +
                    " x=" + String.format("%.1f", x) +
                    " z=" + String.format("%.1f", z) +
                    " tile=" + (base.x + p.movementBaseX[0]) + "," + (base.y + p.movementBaseY[0]))
            }
        }
        if (npcTrace) {
            for (i in 0 until Client.npcCount) {
                val n = Client.NPC_ARRAY[i]?.value ?: continue
                if (n is NpcEntity) {
                    val coords = n.absolutePosition.coords
                    System.err.println("[NpcTrace] t=" + t +
                        " npc=" + n.playerIndex +
                        " name=" + n.definitions?.name +
                        " x=" + String.format("%.1f", base.x * 512.0 + coords.x) +
                        " z=" + String.format("%.1f", base.y * 512.0 + coords.z) +
                        " tile=" + (base.x + n.movementBaseX[0]) + "," + (base.y + n.movementBaseY[0]))
                }
            }
        }
    }

    private fun begin(i: Int, now: Long) {
        index = i
        stepStartNs = now
        // This stays null when not in game, so anything reading stepStartAt must handle null.
        stepStartAt = bodyAt()
        // This is cleared on every step change, not only for Equip steps.
        equipped = false
        val step = steps[i]
        // Stamina model state at step start, when predicting.
        val sp = if (Stamina.predicting()) {
            " sp=" + String.format("%.1f", Stamina.model.sp) +
                "/" + String.format("%.0f", Stamina.model.pool) +
                if (Stamina.model.winded) " winded" else ""
        } else ""
        System.err.println("[MotionTest] STEP " + (i + 1) + "/" + steps.size +
            " " + step.label + " at=" + System.currentTimeMillis() + " c=" + Client.cycles + sp)
        // Only a Tactic step with a trigger listens to the NPC trace.
        NpcTrace.setListening(
            step is Step.Tactic && step.trigger != null
        )
        // Every branch except StaminaRead sets the scripted keys. A StaminaRead step therefore
        // leaves the previous step's keys held.
        when (step) {
            is Step.Tactic -> {
                // A Tactic step starts with no keys held and clears all per-step targeting state
                // from the previous step.
                KeyboardMovement.holdScripted(emptySet<Int>())
                target = null
                stepOuts = 0
                triggerNs = 0L
                holdUntilNs = 0L
                waitSinceNs = now
                radius = 0.0
                backing = false
                targetMissing = false
                // This captures the trigger's count at step start, and only when a trigger is set.
                if (step.trigger != null) tellBaseline = tellCount(step.trigger)
            }
            is Step.Hold -> {
                KeyboardMovement.holdScripted(step.keys)
                // Jump, roll and attack fire once at step start.
                if (step.jump) KeyboardMovement.scriptedJump()
                if (step.roll) KeyboardMovement.scriptedRoll()
                if (step.attack) CombatController.attack()
            }
            is Step.Spam -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                // First swing immediately.
                lastSpamNs = now
                CombatController.attack()
            }
            is Step.Input -> {
                KeyboardMovement.holdScripted(step.keys)
                // The click counter is reset before input runs, so it counts only this step's
                // clicks.
                inputClicks = 0
                try {
                    val result = input(step)
                    System.err.println("[MotionTest] INPUT " + step.kind + "=" + step.spec + " -> " + result + " c=" + Client.cycles)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] input failed: " + t)
                }
            }
            is Step.Camera -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                // The spec is only stored as a system property here; nothing in begin applies it.
                System.setProperty("autologin.camera", step.spec)
            }
            is Step.Wield -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                val result = CombatDebug.wield(step.item, step.shield)
                System.err.println("[MotionTest] WIELD " + step.item + ":" + step.shield + " -> " + result)
            }
            is Step.Command -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try {
                    Bot.command(step.command)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] command failed: " + t)
                }
            }
            is Step.Equip -> {
                // Equip releases the keys here and does nothing else at step start.
                KeyboardMovement.holdScripted(emptySet<Int>())
            }
            is Step.Unequip -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try {
                    val result = unequip(step)
                    System.err.println("[MotionTest] UNEQUIP " + step.target + " -> " + result + " c=" + Client.cycles)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] unequip failed: " + t)
                }
            }
            is Step.Button -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try {
                    Bot.clickButton(step.interfaceId, step.component, step.slot, -1, step.op)
                    System.err.println("[MotionTest] BUTTON " + step.interfaceId + ":" + step.component +
                        " op " + step.op + " slot " + step.slot + " c=" + Client.cycles)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] button failed: " + t)
                }
            }
            is Step.Click -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try {
                    val result = click(step.loc, step.action)
                    System.err.println("[MotionTest] CLICK " + step.loc + ":" + step.action + " -> " + result)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] click failed: " + t)
                }
            }
            is Step.Menu -> {
                // Keys are held from step onset.
                KeyboardMovement.holdScripted(step.keys)
                try {
                    System.err.println("[MotionTest] MENU " + step.npc + ":" + step.action + " -> " + menuClick(step.npc, step.action) +
                        " c=" + Client.cycles)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] menu failed: " + t)
                }
            }
            is Step.Scan -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                scan(step.radius)
            }
            is Step.Footprints -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                System.err.println("[MotionTest] FOOTPRINTS " + FootprintDump.write(step.label, step.radius))
            }
            is Step.Clip -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                // CombatDebug.parseSpec has the field order of the spec.
                val req = CombatDebug.parseSpec(step.spec)
                System.err.println("[MotionTest] CLIP " + step.spec + " -> " +
                    (if (req == null) "bad spec" else CombatDebug.play(req)))
            }
            is Step.Models -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try { models(step.radius) } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] models failed: " + t)
                }
            }
            is Step.Marks -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                logMarks()
            }
            is Step.StaminaRead -> {
                // The cached stamina model, stated.
                System.err.println(
                    Stamina.describe() +
                    " c=" + Client.cycles + " step=" + step.label
                )
            }
            is Step.Yaw -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                // Turn the body to the given bearing in degrees, mapped onto 16384
                // rotation units. Local only.
                val me = PlayerUpdate.MY_PLAYER
                // Degrees map onto 16384 units per turn, and floorMod keeps the result in
                // 0..16383. For example, 90 becomes 4096, -90 becomes -4096 and then 12288, and
                // 360 becomes 16384 and then 0.
                val rsf = Math.floorMod((step.degrees / 360.0 * 16384).roundToInt(), 16384)
                me?.turn(rsf, true)
                System.err.println("[MotionTest] YAW " + step.degrees + " -> " + (if (me == null) "not in game" else "body " + rsf) + " c=" + Client.cycles)
            }
        }
    }

    /** Print the live combat marks and remember the family and chain they
        were taken from. */
    private fun logMarks() {
        try {
            for (m in CombatDebug.marks()) System.err.println(m)
        } catch (t: RuntimeException) {
            System.err.println("[MotionTest] marks failed: " + t)
        }
        // Family and chain are recorded even when marks() throws. Otherwise logMarksOnChange would
        // retry on every call until the dump succeeded.
        marksFamily = CombatController.family
        marksChain = CombatController.chain
    }

    /** Re-log the animation marks when the controller's family or chain
        changes identity. */
    private fun logMarksOnChange() {
        val fam = CombatController.family ?: return
        // This compares identity, not equality, so a new but equal family or chain object still
        // triggers a re-log. A null family never logs and leaves the remembered values unchanged.
        if (fam === marksFamily && CombatController.chain === marksChain) return
        logMarks()
    }

    /** Right-click the game canvas at the pointer position. */
    private fun rightClick() {
        val canvas = GameShell.gameCanvas ?: return
        val now = System.currentTimeMillis()
        // The press carries the button-3 down mask and is flagged as a popup trigger. The release
        // has no modifiers and no popup flag. pointerX and pointerY are canvas coordinates.
        canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON3_DOWN_MASK, pointerX, pointerY, 1, true, MouseEvent.BUTTON3))
        // Both events use the same timestamp and are delivered synchronously through
        // dispatchEvent.
        canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, now, 0, pointerX, pointerY, 1, false, MouseEvent.BUTTON3))
        System.err.println("[MotionTest] RMB " + pointerX + "," + pointerY + " c=" + Client.cycles)
    }

    var pointerX = 0
    var pointerY = 0

    /** Family identity last re-logged. */
    private var marksFamily: Any? = null
    /** Chain identity last re-logged. */
    private var marksChain: Any? = null

}
