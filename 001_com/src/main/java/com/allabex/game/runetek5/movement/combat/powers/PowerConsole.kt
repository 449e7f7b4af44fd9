/*
 * Handles the "combat power" console commands, with the second word choosing the action. "status"
 * prints the power table, the prediction flags, slots 1 to 3 and the effect state. "show" plays a
 * power locally on the player's own model. A bare slot number fires that hotbar slot or, with
 * "hold", starts an aim that "release" or "cancel" later ends. The only state is the held slot,
 * which is set only when a press succeeds and cleared by release or cancel.
 */
package com.allabex.game.runetek5.movement.combat.powers

import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate

object PowerConsole {
    /** Slot held down by console, released by `combat power release`. */
    private var held: Int? = null

    fun run(words: List<String>) {
        // The action is lowercased, and a missing second word falls into the help branch through
        // null.
        when (val action = words.getOrNull(1)?.lowercase()) {
            "status" -> {
                val table = PowerTable.table()
                Console.writeLine(
                    "powers=${table.powers.size} shipped=${table.shipped.size} sha=${table.sha256.take(12)} " +
                        "locked=${PowerPlayer.locked()} aiming=${PowerInput.aiming()}"
                )
                for (slot in 1..3) {
                    val power = PowerInput.slotPower(slot)
                    Console.writeLine("slot " + slot + ": " + (power?.let { "${it.id} ${it.name}" } ?: "none"))
                }
                Console.writeLine(PowerVfx.status())
            }
            "show" -> {
                // A non-numeric id, or one the table cannot find, gives null, and so does a
                // missing local player below; either case prints the usage line.
                val power = words.getOrNull(2)?.toIntOrNull()?.let(PowerTable::get)
                val me = PlayerUpdate.MY_PLAYER
                if (power == null || me == null) {
                    Console.writeLine("Usage: combat power show <id>")
                } else {
                    val aim = PowerInput.aim(me, power)
                    val body = PowerPlayer.bodyFor(me, power)
                    // The body animation plays only when a body is found, but the effects below
                    // are cast either way.
                    if (body != null) PowerPlayer.play(me, power.id, body, aim.yaw, 0.0)
                    // The end point is the aim origin plus its deltas, stamped with the current
                    // wall-clock time.
                    PowerVfx.cast(
                        PowerVfx.Cast(
                            PlayerUpdate.myPlayerIndex, power, me.plane.toInt(),
                            aim.originX, aim.originY, aim.yaw,
                            aim.originX + aim.endDx, aim.originY + aim.endDy,
                            System.currentTimeMillis(),
                        )
                    )
                    Console.writeLine("Showing ${power.name} (${power.id})")
                }
            }
            "release" -> {
                // With nothing held this does nothing; otherwise the slot is released and
                // forgotten.
                held?.let { PowerInput.release(it); held = null }
            }
            "cancel" -> {
                // Held is cleared even if no aim was active.
                PowerInput.cancelAim()
                held = null
            }
            "help", null -> {
                Console.writeLine("combat power <1-3> [hold] [yaw] - fire hotbar power slot (hold: aim until 'combat power release'; yaw 0-16383 aims it)")
                Console.writeLine("combat power release | cancel - fire or drop the held aim")
                Console.writeLine("combat power show <id> - draw power <id> here, this client only")
                Console.writeLine("combat power status - table, prediction and effects")
            }
            else -> {
                val slot = action?.toIntOrNull()
                if (slot == null || slot !in 1..3) {
                    Console.writeLine("Unknown: combat power ${action ?: ""} (try 'combat power help')")
                    return
                }
                // Takes the first integer after the slot word, so "combat power 2 hold 4096" gives
                // 4096, and with no integer the yaw is null.
                PowerInput.nextYaw = words.drop(2).firstNotNullOfOrNull { it.toIntOrNull() }
                // A missing third word compares as unequal, so the slot fires at once.
                if (words.getOrNull(2).equals("hold", true)) {
                    // Held is recorded only when the press is accepted.
                    if (PowerInput.press(slot)) held = slot
                    else Console.writeLine("Power keys are off here (free combat, relay)")
                } else {
                    Console.writeLine(
                        if (PowerInput.fire(slot)) "Cast slot $slot"
                        else "Not sent (free combat off or the relay not acknowledged)"
                    )
                }
            }
        }
    }
}
