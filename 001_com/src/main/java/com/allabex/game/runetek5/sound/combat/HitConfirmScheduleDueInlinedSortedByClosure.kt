package com.allabex.game.runetek5.sound.combat

/** Orders schedule items by their due time. */
class HitConfirmScheduleDueInlinedSortedByClosure<T> : Comparator<T> {
    /**
     * Any item that is not a HitConfirm.Schedule.Item fails the cast and throws at compare time.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as HitConfirm.Schedule.Item).dueMs, (b as HitConfirm.Schedule.Item).dueMs)
}
