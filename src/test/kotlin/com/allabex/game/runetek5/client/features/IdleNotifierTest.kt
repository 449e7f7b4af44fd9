/*
 * Checks the idle notifier through the harness. The test flips the player's animation and
 * hitpoints between game ticks and then reads the chat lines in `said`. A second test calls
 * `IdleDetector` directly and ORs the flags it returns over a run of cycles.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.events.AnimationChanged
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import kotlin.test.Test
import kotlin.test.assertEquals

class IdleNotifierTest {
    /**
     * The player proxy reads these fields on every call, so an assignment changes what the feature
     * sees from the next tick on.
     */
    private var animation = -1
    private var hitpoints = 50
    private val player = fake(Player::class.java, mapOf("animationId" to { _ -> animation }, "tileX" to { _ -> 10 }, "tileY" to { _ -> 10 }))

    @Test
    fun `a stopped skilling animation, a key press and low life points are told in chat as the ticks pass`() {
        // Skill 3 answers `hitpoints` as its current level with a base of 60; every other skill
        // answers 1.
        val h = FeatureHarness("idle", mapOf("gameState" to { _ -> GameState.LOGGED_IN }, "localPlayer" to { _ -> player },
            "skillLevel" to { a -> if (a[0] == 3) hitpoints else 1 }, "skillBaseLevel" to { a -> if (a[0] == 3) 60 else 1 }))
        h.config.setBoolean("enabled", true)
        h.config.setInt("seconds", 2)
        h.config.setBoolean("hitpointsNotification", true)
        h.config.setInt("hitpoints", 300)
        h.start(IdleNotifier)
        // One GameTick per call.
        fun ticks(n: Int) = repeat(n) { h.post(Events.GAME_TICK, GameTick()) }

        animation = IdleAnimations.SKILLING[0]
        h.post(Events.ANIMATION_CHANGED, AnimationChanged(player, animation))
        ticks(20)
        animation = -1
        h.post(Events.ANIMATION_CHANGED, AnimationChanged(player, -1))
        ticks(99)
        // Nothing is said after 99 ticks and the notice comes on the 100th, matching the message
        // that 2 seconds are 100 cycles.
        assertEquals(listOf(), h.said, "2 seconds are 100 cycles")
        ticks(1)
        assertEquals(listOf("You are now idle!"), h.said)

        // another player's animation tells nothing; a key press shortly before the stop cancels the notice
        h.said.clear()
        // A different proxy, unequal to `player` because proxy equality is identity.
        h.post(Events.ANIMATION_CHANGED, AnimationChanged(fake(Player::class.java, mapOf()), IdleAnimations.SKILLING[1]))
        ticks(200)
        animation = IdleAnimations.SKILLING[0]
        h.post(Events.ANIMATION_CHANGED, AnimationChanged(player, animation))
        // The key press comes after the animation starts and before it stops.
        h.post(Events.KEY_PRESSED, KeyPressed())
        ticks(10)
        animation = -1
        h.post(Events.ANIMATION_CHANGED, AnimationChanged(player, -1))
        ticks(400)
        assertEquals(listOf(), h.said)

        // life points fall to the threshold once: one warning until they rise above it again
        h.said.clear()
        // At 30 over three ticks only one warning is given; rising to 31 rearms it, so 29 gives
        // the second.
        hitpoints = 30
        ticks(3)
        hitpoints = 31
        ticks(1)
        hitpoints = 29
        ticks(1)
        assertEquals(listOf("You have low life points!", "You have low life points!"), h.said)
    }

    @Test
    fun `fishing and its animation stopping together is told once`() {
        val d = IdleDetector()
        fun cycles(n: Int, animation: Int, target: Boolean) =
            (1..n).fold(0) { mask, _ -> mask or d.cycle(animation, target, 10, 10, false, 600, 600, 60, 60, 100, 1000) }
        d.interactingChanged(IdleDetector.INTERACT_FISHING)
        d.animationChanged(IdleAnimations.SKILLING[0])
        cycles(20, IdleAnimations.SKILLING[0], true)
        d.interactingChanged(IdleDetector.INTERACT_NONE)
        d.animationChanged(-1)
        // Over three delays only the ANIMATION flag appears, even though the interaction ended as
        // well.
        assertEquals(IdleDetector.ANIMATION, cycles(3 * d.delayCycles, -1, false))
    }
}
