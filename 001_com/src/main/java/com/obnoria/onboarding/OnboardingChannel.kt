package com.obnoria.onboarding

import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity

/**
 * One context of the onboarding surface. [OnboardingClient] routes server cues
 * to the channel and queries it for what it presents each frame.
 */
interface OnboardingChannel {
    /** A wire cue from the server's onboarding controller. */
    fun onServer(kind: Int, cue: Int, dx: Int, dy: Int, flags: Int)

    /** Advance transient state. */
    fun tick() {}

    /** Draw the channel's presentation over the world. */
    fun drawScreen() {}

    /** Hide the pregame interface tree while presenting. */
    fun drawInsteadOfInterfaces(): Boolean = false

    /** Block player input so the scene stays put. */
    fun locksInput(): Boolean = false

    /** Hide the mouse cursor while presenting. */
    fun hidesCursor(): Boolean = false

    /** Cover the loading screen while presenting. */
    fun coversLoading(): Boolean = false

    /** Whether this channel suppresses the given NPC's model this frame. */
    fun holdsNpc(npc: NpcEntity): Boolean = false

    /** Whether this channel suppresses the whole hud this frame. */
    fun hidesHud(): Boolean = false

    /** Per-frame callback. */
    fun frame() {}

    /** Called for each entity screen projection before the entity is drawn. */
    fun entityOnScreen(entity: PathingEntity, x: Int, y: Int) {}

    /** Return to idle and release anything held. */
    fun reset() {}
}
