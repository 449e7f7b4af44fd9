/*
 * Runs a background loop that repaints the loading screen about every 20 ms until stop is called.
 * Other threads push loading progress in through initialize and swap the displayed component
 * through setDisplayedGametip. Those calls and each loop iteration all lock this renderer, so a
 * swap or progress update never lands partway through a frame. After a swap, if the outgoing
 * component reports a nonzero fade time, the loop cross-fades from it to the new component through
 * an offscreen sprite for that many milliseconds, then cleans up the outgoing component and forces
 * a window clear. The initial legacy screen is drawn directly, with no fade and no toolkit frame
 * presentation.
 */
package com.allabex.game.runetek5.graphics.loginscreen

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.FrameRenderException
import com.allabex.game.runetek5.tools.TimeTools
import com.allabex.game.runetek5.utils.Utils

class AssetLoadingScreenRenderer : Runnable {

    @JvmField
    var loadingStageChangedTime: Long = 0
    @JvmField
    var loadingText: String? = null
    @JvmField
    var loadingPercentage: Int = 0
    @JvmField
    var loadingStage: LoadingStage? = null
    /**
     * Increased once per loop iteration and exposed through cycle.
     */
    @JvmField
    var cycles = 0

    @JvmField
    var backComponent: LoginScreenComponent? = null
    /**
     * While this is still the legacy screen, run draws it directly and skips fading, frame
     * presentation and window adjustment.
     */
    @JvmField
    var frontComponent: LoginScreenComponent = LegacyAssetLoadingScreen()
    /**
     * Set by requestFillrect or when an outgoing component is discarded, and reset after each
     * iteration that completes without an exception.
     */
    @JvmField
    var clear = false

    @Volatile
    var finished = false
    /**
     * Time of the last component swap; it marks the start of the fade window and is the base time
     * passed to finished.
     */
    @JvmField
    var lastComponentUpdate: Long = 0

    val cycle: Int
        get() = cycles

    @Synchronized
    fun requestFillrect() {
        clear = true
    }

    @Synchronized
    fun initialize(loadingStageChangedTime: Long, loadingText: String?, loadingPercentage: Int, loadingStage: LoadingStage?) {
        this.loadingStageChangedTime = loadingStageChangedTime
        this.loadingText = loadingText
        this.loadingPercentage = loadingPercentage
        this.loadingStage = loadingStage
    }

    /**
     * Returns 0 with no stage. With progress tracking and a percentage below
     * secondaryCompletionDisplay it returns percentage + 1 (40 with secondary 60 gives 41). A
     * negative stage number or the last entry of LOADING_STAGES gives 100. Otherwise it returns
     * primaryCompletionDisplay, unless that already equals the percentage, in which case it
     * returns secondaryCompletionDisplay.
     */
    val loadingStageCompletion: Int
        get() {
            if (loadingStage == null) return 0
            val stage = loadingStage!!.number
            if (loadingStage!!.hasProgressTracking && loadingPercentage < loadingStage!!.secondaryCompletionDisplay) {
                return loadingPercentage + 1
            }
            return if (stage < 0 || stage >= LoadingStage.LOADING_STAGES!!.size - 1) {
                100
            } else (if (loadingStage!!.primaryCompletionDisplay != loadingPercentage) {
                loadingStage!!.primaryCompletionDisplay
            } else {
                loadingStage!!.secondaryCompletionDisplay
            })
        }

    fun getLoadingPercentage(): Int {
        return loadingPercentage
    }

    fun getLoadingText(): String? {
        return loadingText
    }

    fun getLoadingStage(): LoadingStage? {
        return loadingStage
    }

    override fun run() {
        while (!finished) {
            val cycleStart: Long = Utils.time()
            synchronized(this) {
                try {
                    this.cycles++
                    val cycles = this.cycles
                    if (frontComponent is LegacyAssetLoadingScreen) {
                        frontComponent.draw()
                    } else {
                        val currentTime: Long = Utils.time()
                        val back: LoginScreenComponent? = backComponent
                        // The fade runs only while a toolkit exists, an outgoing component is
                        // present with a nonzero fade time, and less than that time has passed
                        // since the swap. With 500 ms and 125 ms elapsed, dstAlpha = 255 * 125 /
                        // 500 = 63 and srcAlpha = 192.
                        if (Renderers.activeToolkit != null && back != null && back.timeBetweenUpdatesMs() != 0
                            && lastComponentUpdate >= currentTime - back.timeBetweenUpdatesMs()
                        ) {
                            // Cross-fade from the previous component to the current one
                            val dstAlpha = (255L * (currentTime - lastComponentUpdate) / back.timeBetweenUpdatesMs()).toInt()
                            val srcAlpha: Int = 255 - dstAlpha
                            // Alpha goes in the top byte over white, so the sprite is blended only
                            // by transparency.
                            val dstColor: Int = (dstAlpha shl 24) or 0xFFFFFF
                            val srcColor: Int = (srcAlpha shl 24) or 0xFFFFFF
                            WindowMode.fillWindowRect()
                            Renderers.activeToolkit!!.applyClearFlags(1, 0)
                            // The outgoing component is drawn into this sprite and blitted at
                            // srcAlpha, then the incoming one is drawn into the same sprite and
                            // blitted at dstAlpha on top.
                            val sprite: NativeSprite = Renderers.activeToolkit!!.generateEmptySprite(
                                GameShell.screenCanvasWidth, GameShell.screenCanvasHeight
                            )
                            val display: DirectDisplay = Renderers.activeToolkit!!.getImageProducer()
                            display.setFramebuffer(0, sprite.getFramebuffer())
                            Renderers.activeToolkit!!.setDisplay(display)
                            back.draw()
                            Renderers.activeToolkit!!.resizeDisplay(display)
                            sprite.draw(0, 0, 0, srcColor, 1)
                            Renderers.activeToolkit!!.setDisplay(display)
                            Renderers.activeToolkit!!.applyClearFlags(1, 0)
                            frontComponent.draw()
                            Renderers.activeToolkit!!.resizeDisplay(display)
                            sprite.draw(0, 0, 0, dstColor, 1)
                        } else {
                            // Reached once the fade window has passed, or when no fade applies.
                            // The outgoing component is cleaned up exactly once and a full clear
                            // is forced for this frame.
                            if (back != null) {
                                clear = true
                                back.cleanup()
                                backComponent = null
                            }
                            if (clear) {
                                WindowMode.fillWindowRect()
                                if (Renderers.activeToolkit != null) {
                                    Renderers.activeToolkit!!.applyClearFlags(1, 0)
                                }
                            }
                            frontComponent.draw()
                        }
                        // A failed frame presentation is reported to the server with the client
                        // debug string appended, and then Client.loadAssets(0, true) is called.
                        try {
                            if (Renderers.activeToolkit != null && frontComponent !is LegacyAssetLoadingScreen) {
                                Renderers.activeToolkit!!.renderFrame()
                            }
                        } catch (renderException: FrameRenderException) {
                            val message = renderException.message
                            PacketEncoder.sendErrorToServer(
                                message + ClientStartup.activeClient!!.debugString, renderException
                            )
                            Client.loadAssets(0, true)
                        }
                    }
                    clear = false
                    if (Renderers.activeToolkit != null && frontComponent !is LegacyAssetLoadingScreen) {
                        // The window is adjusted only while the stage is before INITIALIZE_PLAYER.
                        if (loadingStage!!.number < LoadingStage.INITIALIZE_PLAYER.number) {
                            WindowMode.adjustActiveWindow()
                        }
                    }
                } catch (e: Exception) {
                    // Any exception skips the rest of the iteration, including the reset of clear
                    // and the sleep, so the next cycle starts immediately.
                    continue
                }
            }
            val cycleEnd: Long = Utils.time()
            // Sleeps for whatever remains of a 20 ms budget. An 8 ms iteration sleeps 12 ms, and
            // an iteration of 20 ms or more does not sleep.
            val sleepDuration: Long = 20L - (cycleEnd - cycleStart)
            if (sleepDuration > 0L) {
                TimeTools.sleep(sleepDuration)
            }
        }
    }

    /**
     * Not synchronized; the volatile flag ends the loop after the current iteration.
     */
    fun stop() {
        finished = true
    }

    fun loadingStageChangedTime(): Long {
        return loadingStageChangedTime
    }

    @Synchronized
    fun setDisplayedGametip(gametip: LoginScreenComponent) {
        // The current front becomes the back, so the following iterations fade from it to the new
        // tip.
        backComponent = frontComponent
        frontComponent = gametip
        lastComponentUpdate = Utils.time()
    }

    /**
     * True once the front component's display time, counted from the last swap, has elapsed.
     */
    @Synchronized
    fun replaceComponent(): Boolean {
        return frontComponent.finished(lastComponentUpdate)
    }
}
