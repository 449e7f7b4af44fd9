package com.obnoria.onboarding.arrival

import com.obnoria.onboarding.OnboardingCamera
import com.obnoria.onboarding.OnboardingChannel
import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.image.BufferedImage
import kotlin.math.roundToInt

/**
 * Onboarding channel that shows the arrival title card over black, then hands
 * the scene back and acknowledges the server.
 */
object ArrivalChannel : OnboardingChannel {
    private const val BLEND_ALPHA = 1
    private const val OPAQUE_BLACK = -0x1000000
    private const val TITLE_CAPTURE_SECONDS = 1.3
    private const val SANCTUM_CAPTURE_DELAY_SECONDS = 3.2
    private const val SANCTUM_CAPTURE_GIVE_UP_SECONDS = 20.0

    /** How far into the card the minimap is rebuilt. */
    private const val MINIMAP_REBAKE_SECONDS = 1.2

    /** Scale from the wire's distance field to camera distance units. */
    private const val POSE_DISTANCE_UNIT = 32

    private var active = false
    private var startedNanos = 0L
    private var doneNanos = 0L
    private var titleCaptured = false
    /**
     * Starts true so no sanctum capture is pending before any card has run.
     */
    private var sanctumCaptured = true
    private var minimapRebaked = false
    private var poseYaw = 0
    private var posePitch = 0
    private var poseDistance = 0
    private var sprite: NativeSprite? = null
    private var spriteToolkit: AbstractToolkit? = null
    private var spriteCanvas = 0L
    private var spriteWidth = 0
    private var spriteHeight = 0

    override fun onServer(
        kind: Int,
        cue: Int,
        dx: Int,
        dy: Int,
        flags: Int,
    ) {
        when (kind) {
            0 -> {
                poseYaw = dx
                posePitch = dy
                // Wire distance is in units of 32, so flags 20 gives distance 640; flags 0 gives
                // 0, and pose() then skips the pose entirely.
                poseDistance = flags * POSE_DISTANCE_UNIT
                start()
            }

            // These kinds stand the card down.
            2, 3 -> {
                active = false
            }
        }
    }

    private fun start() {
        active = true
        startedNanos = System.nanoTime()
        doneNanos = 0L
        titleCaptured = false
        minimapRebaked = false
        // The sanctum capture is only pending when a QA directory is set.
        sanctumCaptured = OnboardingClient.qaDirectory == null
        pose()
        OnboardingClient.log("arrival title card started")
    }

    /** Apply the scripted camera pose, if one with a distance was sent. */
    private fun pose() {
        if (poseDistance > 0) OnboardingCamera.pose(poseYaw, posePitch, poseDistance)
    }

    private fun seconds(since: Long): Double = (System.nanoTime() - since) / 1_000_000_000.0

    override fun tick() {
        // Rebuild the minimap while the card still covers the screen.
        if (active && !minimapRebaked && seconds(startedNanos) >= MINIMAP_REBAKE_SECONDS) {
            minimapRebaked = true
            ComponentMinimap.reset()
        }
        if (active && seconds(startedNanos) >= ArrivalCard.DURATION) {
            active = false
            doneNanos = System.nanoTime()
            // The pose is applied again as the card ends, over any camera change made while it
            // showed.
            pose()
            // Rebuild once more as the card ends.
            ComponentMinimap.reset()
            // Acknowledgement sent once per card, since active is cleared first.
            OnboardingClient.ack(9, 0xF)
        }
    }

    override fun drawScreen() {
        val g = Renderers.activeToolkit ?: return
        val w = GameShell.gameCanvas?.width ?: return
        val h = GameShell.gameCanvas?.height ?: return
        // A zero-sized canvas cannot hold the card sprite.
        if (w <= 0 || h <= 0) return

        if (!active) {
            // Once the card is inactive, the sprite is freed and the post-card capture is polled
            // here each frame.
            releaseSprite()
            captureSanctumWhenRevealed()
            return
        }

        g.resetClipping()
        // Opaque black under the card.
        g.drawFilledRectangle(0, 0, w, h, OPAQUE_BLACK, BLEND_ALPHA)

        val t = seconds(startedNanos)
        val alpha = ArrivalCard.alpha(t)
        val sprite = cardSprite(g, w, h) ?: return
        // Below about 1/255 the card would round to fully transparent, so skip the draw.
        if (alpha > 0.003) {
            val x = (w - spriteWidth) / 2
            val y = (h - spriteHeight) / 2 + ArrivalCard.drift(t, h).roundToInt()
            val ca = (alpha * 255).roundToInt().coerceIn(0, 255)
            // Alpha is packed into the top byte with white RGB so the sprite keeps its own
            // colours.
            sprite.draw(x, y, 0, (ca shl 24) or 0xFFFFFF, 1)
        }
        // Capture the card once the title is fully visible.
        if (!titleCaptured && t >= TITLE_CAPTURE_SECONDS) {
            titleCaptured = true
            OnboardingClient.capture("arrival-title")
        }
    }

    /**
     * After the card ends, wait a short delay and for the curtain to clear,
     * then capture one frame of the scene.
     */
    private fun captureSanctumWhenRevealed() {
        // doneNanos is zero until a card has finished, so nothing is captured before that.
        if (sanctumCaptured || doneNanos == 0L) return
        val since = seconds(doneNanos)
        // Give up after a timeout rather than wait forever.
        if (since > SANCTUM_CAPTURE_GIVE_UP_SECONDS) {
            sanctumCaptured = true
            OnboardingClient.log("arrival-sanctum capture skipped: the curtain never cleared")
            return
        }
        if (since < SANCTUM_CAPTURE_DELAY_SECONDS) return
        // Only capture once the curtain has cleared.
        if (OnboardingClient.curtain() < 0.01) {
            sanctumCaptured = true
            OnboardingClient.capture("arrival-sanctum")
        }
    }

    private fun cardSprite(
        g: AbstractToolkit,
        w: Int,
        h: Int,
    ): NativeSprite? {
        // Width in the high 32 bits and height in the low; the sprite is rebuilt when the toolkit
        // or canvas size changes.
        val key = (w.toLong() shl 32) or h.toLong()
        if (sprite != null && spriteToolkit === g && spriteCanvas == key) return sprite
        releaseSprite()
        val image: BufferedImage = ArrivalCard.render(w, h)
        spriteWidth = image.width
        spriteHeight = image.height
        val argb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // The scanline stride equals the image width, matching the getRGB call.
        sprite = g.createNativeSprite(argb, image.width, image.width, image.height)
        spriteToolkit = g
        spriteCanvas = key
        return sprite
    }

    /** Drop the cached card sprite, disposing its texture only if it belongs to the active toolkit. */
    private fun releaseSprite() {
        val old = sprite ?: return
        // A texture from an older toolkit is not disposed through the current one; the reference
        // is just dropped.
        if (spriteToolkit === Renderers.activeToolkit) {
            (old as? SpriteGL)?.texture2d?.dispose()
        }
        sprite = null
        spriteToolkit = null
    }

    // Input and cursor are held while the card shows.
    override fun locksInput(): Boolean = active

    override fun hidesCursor(): Boolean = active

    override fun coversLoading(): Boolean = active

    override fun reset() {
        active = false
        doneNanos = 0L
        // No sanctum capture stays pending after a reset.
        sanctumCaptured = true
        // Reset drops the sprite reference without disposing its texture.
        sprite = null
        spriteToolkit = null
    }
}
