package com.allabex.game.runetek5.movement

import com.allabex.game.runetek5.movement.combat.FreeCombatNet

/**
 * The client side of the stamina pool: predicts spends and regeneration with [model] between
 * the server's stamina messages and gates evades on it. The model is advanced on every access by
 * the real time passed, at the gait of the last walk sent.
 */
object Stamina {

    /** Whether this client asks the server for stamina (obnoria.stamina, on unless "false"). */
    @JvmField
    var enabled: Boolean = System.getProperty("obnoria.stamina", "true").lowercase() != "false"

    @JvmField
    val rules: StaminaRules = StaminaRules.load()

    private val backing = StaminaModel(rules)

    private var gait = StaminaGait.STAND
    /**
     * Starts at object load; the first advance counts time from then.
     */
    private var lastAdvanceNs = System.nanoTime()
    private var lastSpendMs = 0L
    private var lastRefusalMs = 0L

    /** Server sp and pool arrive in tenths of a point. */
    private const val SERVER_SCALE = 10.0
    private const val FLAG_WINDED = 0x1
    private const val FLAG_SNAP = 0x8
    private const val ZONE_SHIFT = 1
    private const val ZONE_MASK = 0x3

    /** Sprint pace in the keyboard walk packet; 0 stands, 1 walks and 2 jogs. */
    private const val PACE_SPRINT = 3

    val model: StaminaModel
        get() {
            advance()
            return backing
        }

    private fun advance() {
        val now = System.nanoTime()
        val seconds = (now - lastAdvanceNs) / 1_000_000_000.0
        lastAdvanceNs = now
        // A zero or negative interval leaves the model untouched.
        if (seconds <= 0.0) {
            return
        }
        val wasWinded = backing.winded
        backing.advance(seconds, gait)
        // The sounds play only on a change of winded state.
        if (backing.winded && !wasWinded) {
            StaminaSounds.winded()
        } else if (wasWinded && !backing.winded) {
            StaminaSounds.recovered()
        }
    }

    private fun spent(amount: Double) {
        // Only a real cost restarts the time since the last spend, but the winded sound plays on
        // every spend while winded.
        if (amount > 0.0) {
            lastSpendMs = System.currentTimeMillis()
        }
        if (backing.winded) {
            StaminaSounds.winded()
        }
    }

    /** True while the server tracks stamina for this connection and the client predicts it. */
    fun predicting(): Boolean = enabled && FreeCombatNet.serverTracksStamina()

    fun msSinceSpend(): Long = System.currentTimeMillis() - lastSpendMs

    fun msSinceRefusal(): Long = System.currentTimeMillis() - lastRefusalMs

    fun reset() {
        backing.reset()
        gait = StaminaGait.STAND
        lastAdvanceNs = System.nanoTime()
        lastSpendMs = 0L
        lastRefusalMs = 0L
    }

    /** A keyboard walk went out at [pace]; the pool drains or regains at that gait from now. */
    fun walkSent(pace: Int) {
        advance()
        // Any pace outside 0..3 is treated as sprint.
        gait = when (pace) {
            0 -> StaminaGait.STAND
            1 -> StaminaGait.WALK
            2 -> StaminaGait.JOG
            PACE_SPRINT -> StaminaGait.SPRINT
            else -> StaminaGait.SPRINT
        }
        backing.keys(gait == StaminaGait.SPRINT)
    }

    fun swingSent(delayTicks: Int, ranged: Boolean, heavy: Boolean, sprint: Boolean) {
        if (!predicting()) return
        advance()
        spent(backing.swing(delayTicks, ranged, heavy, sprint))
    }

    /** A roll ([backStep] false) or a back step went out; its cost is spent. */
    fun evadeSent(backStep: Boolean) {
        if (!predicting()) return
        advance()
        spent(if (backStep) backing.backStep() else backing.roll())
    }

    fun allowsEvade(backStep: Boolean): Boolean {
        // With no prediction, evades are always allowed here.
        if (!predicting()) return true
        advance()
        return backing.canEvade(if (backStep) rules.backStep else rules.roll)
    }

    fun allowsAnyEvade(): Boolean = allowsEvade(true) || allowsEvade(false)

    /** An action was refused for lack of stamina. */
    fun refuse(reason: String) {
        lastRefusalMs = System.currentTimeMillis()
        StaminaSounds.refused()
    }

    /**
     * The server's stamina message: [sp] and [pool] in tenths of a point, [flags] bit 0 winded,
     * bits 1-2 the zone and bit 3 a forced snap.
     */
    fun received(sp: Int, pool: Int, flags: Int) {
        // The prediction is first brought up to now, then the server values replace it. Example:
        // sp 1234 is 123.4, and flags 11 is winded, zone 1 and a snap.
        advance()
        backing.reconcile(
            sp / SERVER_SCALE,
            pool / SERVER_SCALE,
            flags and FLAG_WINDED != 0,
            StaminaZone.of((flags shr ZONE_SHIFT) and ZONE_MASK),
            flags and FLAG_SNAP != 0,
        )
    }

    /** A hit landed: the combat window slows regeneration for a while. */
    fun hitsplat(hitsplatId: Int, damage: Int) {
        // Negative ids and zero damage do not open the combat window.
        if (!predicting() || hitsplatId < 0 || damage <= 0) return
        advance()
        backing.noteCombat()
    }

    fun describe(): String {
        // Reading model advances the prediction first.
        val m = model
        return "stamina ${"%.1f".format(m.sp)}/${"%.0f".format(m.pool)} ${m.zone}" +
            (if (m.winded) " winded" else "") + (if (m.pauseLeft > 0.0) " paused" else "") + " gait=$gait" +
            (if (predicting()) "" else " (not predicting)")
    }
}
