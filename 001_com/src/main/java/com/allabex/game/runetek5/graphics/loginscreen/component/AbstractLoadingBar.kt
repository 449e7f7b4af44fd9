/*
 * Base for login-screen loading bars that draw a progress label positioned by an anchored element.
 * isCached reports whether the sprite and font files for anchoredElement.fileId are both present,
 * initialize then builds fontRenderer from them, and draw needs that renderer. draw places the bar
 * from its anchors, hands outline and background to subclasses and centres the loading text.
 * loadPercentDecimalFullout gives a smoothed progress value in hundredths of a percent.
 * lastLoadPercent and lastLoadPercentChange are shared by that estimate and by the label in draw.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.config.gametip.component.AnchoredElement
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField

public abstract class AbstractLoadingBar(
    @JvmField public val spriteResource: Js5ResourceProvider,
    @JvmField public val fontResource: Js5ResourceProvider,
    @JvmField public val anchoredElement: AnchoredElement
) : DrawableItem {
    /**
     * Null until initialize runs; draw dereferences it with !!.
     */
    @JvmField
    public var fontRenderer: AbstractFontRenderer? = null
    /**
     * Last loading percentage seen by loadPercentDecimalFullout, compared on each call to detect a
     * change.
     */
    @JvmField
    public var lastLoadPercent: Int = 0
    /**
     * Utils.time() value when lastLoadPercent last changed; draw also uses it to decide when to
     * append the stage number.
     */
    @JvmField
    public var lastLoadPercentChange: Long = 0

    override fun initialize() {
        val metrics = FontMetrics.list(fontResource, anchoredElement.fileId)
        fontRenderer = Renderers.activeToolkit!!.createFontRenderer(
            metrics,
            SpriteType.listGroup(spriteResource, anchoredElement.fileId),
            true
        )
    }

    /**
     * True only when the sprite file and the font file with the same fileId are both cached.
     */
    override fun isCached(): Boolean {
        var cached = true
        if (!spriteResource.isFileCached(anchoredElement.fileId)) {
            cached = false
        }

        if (!fontResource.isFileCached(anchoredElement.fileId)) {
            cached = false
        }

        return cached
    }

    public abstract fun drawBackground(x: Int, y: Int)
    public abstract fun drawOutline(draw: Boolean, x: Int, y: Int)
    /**
     * Returns progress times 100, interpolating between the reported percentage and the stage's
     * completion target while the reported value stays the same.
     */
    public fun loadPercentDecimalFullout(): Int {
        val indexPercentage = LoadingStage.plainLoginScreenRenderer!!.loadingPercentage
        var loadPercentDecimal = 100 * indexPercentage

        // A zero percentage skips interpolation, which also keeps the later division by
        // indexPercentage from dividing by zero.
        if (indexPercentage == lastLoadPercent && indexPercentage != 0) {
            val loadingStageCompletion = LoadingStage.plainLoginScreenRenderer!!.loadingStageCompletion
            if (loadingStageCompletion > indexPercentage) {
                // Time from the stage change to the last percentage change; a non-positive value
                // leaves the plain percentage.
                val loadTimeReal = lastLoadPercentChange - LoadingStage.plainLoginScreenRenderer!!.loadingStageChangedTime()
                if (loadTimeReal > 0) {
                    // Projects the time to cover the remaining gap at the same rate, scaled by
                    // 10000. Example: loadTimeReal 2000, percentage 20, target 30 gives
                    // 2000*10000/20*10 = 10,000,000.
                    val loadTimeSimulated = (loadTimeReal * 10000L / indexPercentage * (loadingStageCompletion - indexPercentage))
                    val simulatedTimeSinceLastChange = (Utils.time() - lastLoadPercentChange) * 10000L
                    if (simulatedTimeSinceLastChange < loadTimeSimulated) {
                        // Continuing the example, 500 units after the last change the simulated
                        // time is 5,000,000, so the result is 100*5,000,000*10/10,000,000 + 2000 =
                        // 2500, i.e. 25.00%.
                        loadPercentDecimal =
                            (100L * simulatedTimeSinceLastChange * (loadingStageCompletion - indexPercentage) / loadTimeSimulated + 100L * indexPercentage).toInt()

                    } else {
                        // Caps the value at the stage's completion target once the projected time
                        // has passed.
                        loadPercentDecimal = 100 * loadingStageCompletion
                    }
                }
            }
        } else {
            // On a change the timer restarts, and this call returns the unsmoothed value.
            lastLoadPercent = indexPercentage
            lastLoadPercentChange = Utils.time()
        }

        return loadPercentDecimal
    }

    override fun draw(draw: Boolean) {
        // Position comes from the anchor relative to the fixed game dimensions, then the
        // configured offsets.
        val x = anchoredElement.horizontalAnchor.calculateDrawX(
            anchoredElement.width,
            Client.GAME_WIDTH
        ) + anchoredElement.offsetX
        val y = anchoredElement.verticalAnchor.calculateDrawY(
            anchoredElement.height,
            Client.GAME_HEIGHT
        ) + anchoredElement.offsetY

        drawOutline(draw, x, y)
        drawBackground(x, y)

        // Draw the load text and status
        var loadingText = LoadingStage.plainLoginScreenRenderer!!.loadingText
        val timePassedSinceLastChange = Utils.time() - lastLoadPercentChange
        // If the percentage has not changed for more than 10000 Utils.time() units, the stage
        // number is appended to the label.
        if (timePassedSinceLastChange > 10000) {
            loadingText =
                loadingText + " (" + LoadingStage.plainLoginScreenRenderer!!.loadingStage!!.number + ")"
        }

        // Centred on the bar's middle, shifted down by the element's text offset plus 4.
        fontRenderer!!.renderCentered(
            loadingText,
            anchoredElement.width / 2 + x,
            anchoredElement.height / 2 + anchoredElement.textOffsetY + y + 4,
            anchoredElement.textColor,
            -1
        )
    }
}
