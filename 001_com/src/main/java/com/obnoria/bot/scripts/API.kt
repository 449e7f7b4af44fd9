/*
 * Helpers for scripts that pick up ground items through Bot. Each overload searches for each
 * requested item, takes a match and then waits until the player stops walking. A search stops
 * early once the inventory has no free slot.
 */
package com.obnoria.bot.scripts

import com.obnoria.bot.Bot

suspend fun Script.findAndPickupItems(items: Array<String>): Boolean {
    items.forEach {
        // The loop returns after its first pickup, so at most one item is taken per call. True
        // means a pickup was issued; false means nothing matched or no slot was free.
        while (Bot.findGroundItem(it) != null && Bot.inventory.freeSlots() > 0) {
            // The item is looked up again because the loop test's result isn't kept. If it is
            // gone, continue re-runs that test.
            val drop = Bot.findGroundItem(it) ?: continue
            Bot.takeGroundItem(drop.id, drop)
            waitThenDelayUntil(1200, 5000) { !Bot.isWalking() }
            return true
        }
    }
    return false
}

suspend fun Script.findAndPickupItems(distance: Int, items: Array<String>): Boolean {
    items.forEach {
        while (Bot.findGroundItem(it, distance) != null && Bot.inventory.freeSlots() > 0) {
            val drop = Bot.findGroundItem(it, distance) ?: continue
            Bot.takeGroundItem(drop.id, drop)
            waitThenDelayUntil(1200, 5000) { !Bot.isWalking() }
            return true
        }
    }
    return false
}


/**
 * Unlike the name-based overloads, this keeps taking each id until none is found or the inventory
 * fills, and it returns nothing.
 */
suspend fun Script.findAndPickupItems(items: IntArray) {
    items.forEach {
        while (Bot.findGroundItem(it) != null && Bot.inventory.freeSlots() > 0) {
            val drop = Bot.findGroundItem(it) ?: continue
            Bot.takeGroundItem(it, drop)
            waitThenDelayUntil(1200, 5000) { !Bot.isWalking() }
        }
    }
}
