package com.allabex.game.runetek5.graphics.modern.debug

/**
 * One step of a [MotionTest] script: a labelled action that lasts [seconds].
 */
sealed class Step(val label: String, val seconds: Double) {

    /** Holds the movement [keys], with optional jump, attack and roll. */
    class Hold(label: String, seconds: Double, val keys: Set<String>, val jump: Boolean, val attack: Boolean, val roll: Boolean) : Step(label, seconds)

    /**
     * A combat tactic ([move] is STEPOUT, STRAFE or KITE) holding [keys]. A STEPOUT with a
     * [trigger] waits for that many tells ([times] waves), stepping out [delayMs] after each.
     */
    class Tactic(
        label: String,
        seconds: Double,
        val move: String,
        val keys: Set<String>,
        val trigger: String?,
        val delayMs: Int,
        val times: Int,
        val left: Boolean,
        val radiusTiles: Double,
    ) : Step(label, seconds)

    /** A synthetic input of [kind] (press, rmb, lmb, drag, ...) described by [spec], holding [keys]. */
    class Input(label: String, seconds: Double, val keys: Set<String>, val kind: String, val spec: String) : Step(label, seconds)

    /** Plays the combat clip described by [spec]. */
    class Clip(label: String, seconds: Double, val spec: String) : Step(label, seconds)

    /** Attacks [hz] times a second. */
    class Spam(label: String, seconds: Double, val hz: Double) : Step(label, seconds)

    /** Sets the camera mode from [spec]. */
    class Camera(label: String, seconds: Double, val spec: String) : Step(label, seconds)

    /** Wields [item] with [shield] (-1 for none). */
    class Wield(label: String, seconds: Double, val item: Int, val shield: Int) : Step(label, seconds)

    /** Runs a client [command]. */
    class Command(label: String, seconds: Double, val command: String) : Step(label, seconds)

    /** Unequips the [target] slot name, a slot number, or "all". */
    class Unequip(label: String, seconds: Double, val target: String) : Step(label, seconds)

    /** Equips [item] from the inventory, or drops it when [drop]. */
    class Equip(label: String, seconds: Double, val item: Int, val drop: Boolean = false) : Step(label, seconds)

    /** Clicks component [component] of interface [interfaceId] with option [op] on [slot]. */
    class Button(label: String, seconds: Double, val interfaceId: Int, val component: Int, val op: Int, val slot: Int) : Step(label, seconds)

    /** Picks [action] on the npc named [npc] from the menu, holding [keys]. */
    class Menu(label: String, seconds: Double, val keys: Set<String>, val npc: String, val action: String) : Step(label, seconds)

    /** Clicks [action] on the location named [loc]. */
    class Click(label: String, seconds: Double, val loc: String, val action: String) : Step(label, seconds)

    /** Logs what lies within [radius] tiles. */
    class Scan(label: String, seconds: Double, val radius: Int) : Step(label, seconds)

    /** Dumps the models within [radius] tiles. */
    class Models(label: String, seconds: Double, val radius: Int) : Step(label, seconds)

    /** Writes the footprints within [radius] tiles. */
    class Footprints(label: String, seconds: Double, val radius: Int) : Step(label, seconds)

    /** Logs the scene marks. */
    class Marks(label: String, seconds: Double) : Step(label, seconds)

    /** Reads the stamina state. */
    class StaminaRead(label: String, seconds: Double) : Step(label, seconds)

    /** Turns the body to [degrees]. */
    class Yaw(label: String, seconds: Double, val degrees: Double) : Step(label, seconds)
}
