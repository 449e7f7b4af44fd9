package com.allabex.game.runetek5.graphics.modern.debug

import com.obnoria.bot.Bot
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcTrace
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.KeyboardMovement
import kotlin.math.roundToInt

// Answers a tell or an attack with a timed step away from the npc, or with a roll
internal fun MotionTest.stepOut(step: Step.Tactic, now: Long): Boolean {
    val trigger = step.trigger
    // A nonzero holdUntilNs means keys are being held from an earlier step-out; zero means no hold
    // is running.
    if (holdUntilNs != 0L) {
        if (now < holdUntilNs) return false
        holdUntilNs = 0
        stepOuts++
        KeyboardMovement.holdScripted(emptySet())
        System.err.println("[MotionTest] STEPOUT release n=$stepOuts at=${System.currentTimeMillis()}")
        // Returning true finishes the step: with no trigger there is a single step-out, otherwise
        // the step ends after step.times waves.
        if (trigger == null || stepOuts >= step.times) return true
        tellBaseline = tellCount(trigger) // the next wave counts from here
        waitSinceNs = now
    }
    // Zero means no step-out is armed yet, so this call either arms one or keeps waiting for a
    // wave.
    if (triggerNs == 0L) {
        if (trigger == null) {
            target = NpcTrace.foe() // no trigger: step out now from the current foe
            seenNs = now
            triggerNs = now
        } else {
            val count = tellCount(trigger)
            if (count == tellBaseline) {
                // 30_000_000_000 ns is 30 s with no new tell or attack since the baseline, after
                // which the step gives up.
                if (now - waitSinceNs >= 30_000_000_000L) {
                    System.err.println("[MotionTest] STEPOUT timeout after $stepOuts of ${step.times}")
                    return true
                }
                return false // no fresh wave yet
            }
            tellBaseline = count
            val tell = trigger == "tell"
            target = if (tell) NpcTrace.lastTellNpc else NpcTrace.lastAttackNpc
            seenNs = if (tell) NpcTrace.lastTellNs else NpcTrace.lastAttackNs
            // The delay counts from when the trace saw the wave, not from this poll. With delayMs
            // 250 the step-out fires 250,000,000 ns after seenNs.
            triggerNs = seenNs + step.delayMs * 1_000_000L
            // The timestamp is moved back by the lag between the trace and this poll.
            System.err.println("[MotionTest] TELL npc=${target?.playerIndex} kind=${if (tell) NpcTrace.lastTellKind else "anim"} at=${System.currentTimeMillis() - (now - seenNs) / 1_000_000L}")
        }
    }
    if (now < triggerNs) return false
    // Disarming here sends the next call into the hold branch, or back to waiting if no hold was
    // started.
    triggerNs = 0
    if ("ROLL" in step.keys) {
        // Directional keys are released first so the roll is not combined with a held heading.
        KeyboardMovement.holdScripted(emptySet())
        KeyboardMovement.scriptedRoll()
        // seconds is converted to ns: 1.5 s gives 1,500,000,000 ns of hold before release.
        holdUntilNs = now + (step.seconds * 1_000_000_000).toLong()
        System.err.println("[MotionTest] STEPOUT roll n=${stepOuts + 1} npc=${target?.playerIndex} lagMs=${(now - seenNs) / 1_000_000} at=${System.currentTimeMillis()}")
        return false
    }
    val heading = target?.let { headingAway(it) }
    if (heading == null) { // no model to flee from, credit the wave anyway
        System.err.println("[MotionTest] STEPOUT no target")
        stepOuts++
        if (trigger == null || stepOuts >= step.times) return true
        waitSinceNs = now
        return false
    }
    KeyboardMovement.steerScripted(heading.east, heading.north, step.keys)
    holdUntilNs = now + (step.seconds * 1_000_000_000).toLong()
    System.err.println("[MotionTest] STEPOUT n=${stepOuts + 1} npc=${target?.playerIndex} dir=${"%.2f".format(heading.east)},${"%.2f".format(heading.north)} lagMs=${(now - seenNs) / 1_000_000} at=${System.currentTimeMillis()}")
    return false
}

internal fun MotionTest.tellCount(trigger: String): Int {
    return if (trigger == "tell") NpcTrace.tells else NpcTrace.attacks
}

internal fun MotionTest.steer(step: Step.Tactic) {
    val target = NpcTrace.foe()
    val me = PlayerUpdate.MY_PLAYER
    if (target == null || me == null) {
        // The miss is logged once per loss of target, not on every poll.
        if (!targetMissing) {
            targetMissing = true
            System.err.println("[MotionTest] ${step.move} no target")
        }
        // Releasing the keys stops the player from walking on with no foe.
        KeyboardMovement.holdScripted(emptySet())
        return
    }
    targetMissing = false

    val selfPos = me.absolutePosition.coords
    val targetPos = target.absolutePosition.coords
    val dx = selfPos.x - targetPos.x
    val dz = selfPos.z - targetPos.z
    val distance = Math.hypot(dx, dz)

    if (step.move == "STRAFE") {
        if (radius == 0.0) {
            // Orbit radius fixed from the first reading
            radius = CombatSteering.strafeRadius(step.radiusTiles, distance)
            System.err.println("[MotionTest] STRAFE npc=${target.playerIndex} radius=${radius.toInt()} left=${step.left}")
        }
        val heading = CombatSteering.strafe(selfPos.x, selfPos.z, targetPos.x, targetPos.z, radius, step.left)
        if (heading == null) KeyboardMovement.holdScripted(emptySet())
        else KeyboardMovement.steerScripted(heading.east, heading.north, step.keys)
        return
    }

    // KITE: back away while the gap is under the keep-off distance
    val keepOff = (if (step.radiusTiles > 0) step.radiusTiles else 2.0) * 512.0
    // At distance 1536 with size 2, the gap is 1536 - 512 = 1024.
    val gap = distance - target.size.toDouble() * 512 / 2 // minus half its footprint
    val wasBacking = backing
    backing = CombatSteering.backOff(gap, backing, keepOff, keepOff + 1024) // hysteresis between the two distances
    if (backing != wasBacking) System.err.println("[MotionTest] KITE ${if (backing) "back" else "hold"} npc=${target.playerIndex} gap=${gap.toInt()} at=${System.currentTimeMillis()}")
    val heading = if (backing) CombatSteering.away(selfPos.x, selfPos.z, targetPos.x, targetPos.z) else null
    if (heading == null) KeyboardMovement.holdScripted(emptySet())
    else KeyboardMovement.steerScripted(heading.east, heading.north, step.keys)
}

/** Heading away from [npc]; null without the player's position */
internal fun MotionTest.headingAway(npc: NpcEntity): CombatSteering.Heading? {
    val selfPos = PlayerUpdate.MY_PLAYER?.absolutePosition?.coords ?: return null
    val targetPos = npc.absolutePosition.coords
    return CombatSteering.away(selfPos.x, selfPos.z, targetPos.x, targetPos.z)
}

internal fun MotionTest.inventoryCount(item: Int): Int = Bot.inventory.container.itemIds?.count { it == item } ?: 0

/** Id in [slot] of the worn list (container 94), or -1 */
internal fun MotionTest.worn(slot: Int): Int = ItemContainer.getContainer(94, false)?.itemIds?.getOrNull(slot)?.takeIf { it >= 0 } ?: -1

internal fun MotionTest.wornAnywhere(item: Int): Boolean {
    return ItemContainer.getContainer(94, false)?.itemIds?.contains(item) ?: false
}

internal fun MotionTest.accountState(): String {
    // A slot counts as used only for an id of 0 or more, out of 28 inventory slots.
    val freeSlots = 28 - (Bot.inventory.container.itemIds?.count { it >= 0 } ?: 0)
    return "worn weapon ${accountStateName(worn(UNEQUIP_SLOTS.getValue("weapon")))}" +
        ", shield ${accountStateName(worn(UNEQUIP_SLOTS.getValue("shield")))}" +
        ", inventory ${freeSlots.coerceAtLeast(0)} free"
}

/** Worn slots a `::unequip target` covers: "all", a slot name, or the worn item's id */
internal fun MotionTest.unequipSlots(target: String): List<Int> {
    return when {
        target == "all" -> UNEQUIP_SLOTS.values.toList()
        target in UNEQUIP_SLOTS -> listOf(UNEQUIP_SLOTS.getValue(target))
        else -> target.toIntOrNull()?.let { item ->
            WORN_COMPONENTS.keys.filter { worn(it) == item }
        } ?: emptyList()
    }
}

/** Clicks [step]'s worn slots; returns what will come off */
internal fun MotionTest.unequip(step: Step.Unequip): String {
    val who = unequipSlots(step.target).mapNotNull { slot ->
        val item = worn(slot)
        // Empty slots get no click, so an all-empty target reports "nothing worn there".
        if (item < 0) null
        else {
            Bot.clickButton(387, WORN_COMPONENTS.getValue(slot), slot, item, 1) // 387 = worn tab
            "$item (slot $slot)"
        }
    }
    return if (who.isEmpty()) "nothing worn there" else "removing ${who.joinToString(", ")}"
}

internal fun MotionTest.check(step: Step) {
    try {
        // Hold steps report movement instead of a CHECK line.
        if (step is Step.Hold) return reportMove(step)
        val line = when (step) {
            is Step.Equip -> {
                val ok = when {
                    !equipped -> false             // ids never arrived: the item never reached the inventory
                    // heldBefore is the count taken before the step ran.
                    step.drop -> inventoryCount(step.item) < heldBefore // dropped: fewer held than before
                    else -> wornAnywhere(step.item)
                }
                val why = when {
                    ok -> if (step.drop) "dropped" else "worn"
                    !equipped -> "item never in the inventory (a full inventory refuses ::item; '!empty' first)"
                    step.drop -> "still in the inventory"
                    else -> "not worn (no room for what it replaced, or the server refused it)"
                }
                "${if (step.drop) "drop" else "equip"} ${step.item} ${if (ok) "ok" else "FAIL"} $why; ${accountState()}"
            }

            is Step.Unequip -> {
                // The step passes only when every covered slot reads empty.
                val stillWorn = unequipSlots(step.target).filter { worn(it) >= 0 }
                val ok = stillWorn.isEmpty()
                "unequip ${step.target} ${if (ok) "ok" else "FAIL still worn in slot ${stillWorn.joinToString(",")}"}; ${accountState()}"
            }

            else -> return
        }
        System.err.println("[MotionTest] CHECK $line")
    } catch (e: RuntimeException) { // the check is diagnostics, never a reason to stop the script
        System.err.println("[MotionTest] CHECK failed: $e")
    }
}

// Logs moved after keys held, still when a wall, the server holding the player, or a cinematic cancelled them
internal fun MotionTest.reportMove(step: Step.Hold) {
    // Without a start position or a current body position there is nothing to compare, so no line
    // is logged.
    val before = stepStartAt ?: return
    if (step.keys.none { it in MOVE_KEYS }) return // no movement key held
    val after = bodyAt() ?: return
    val moved = Math.hypot(after[0] - before[0], after[1] - before[1])
    val still = moved < 128 // under a quarter tile counts as standing still
    // A move of 1024 u over a 2 s hold logs 512 u/s.
    System.err.println("[MotionTest] ${if (still) "STILL" else "MOVED"} ${step.label} ${step.keys.sorted().joinToString("+")}"
            + " ${moved.roundToInt()} u (${(moved / step.seconds).roundToInt()} u/s)"
            + if (still) ": keys held, body stayed (a wall, the server holding the player, or a cinematic)" else "")
}
