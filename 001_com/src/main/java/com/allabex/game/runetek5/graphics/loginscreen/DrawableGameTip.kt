/*
 * Builds one drawable item per tip detail entry through GameTipsLoader and presents them together
 * as a login-screen component drawn in array order. initialize binds the items to the active
 * toolkit, marks the tip dirty when that toolkit changed, clears, and initializes every item; draw
 * renders them all and clears dirty. Display duration and fade time come straight from the
 * constructor, and loading progress is the share of items that are cached.
 */
package com.allabex.game.runetek5.graphics.loginscreen

import com.allabex.game.runetek5.config.gametip.GameTipType
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.Utils

class DrawableGameTip(
    @JvmField val tipsType: GameTipType,
    @JvmField val displayDurationMs: Int,
    @JvmField val timeBetweenUpdatesMs: Int,
    gameTipsLoader: GameTipsLoader
) : LoginScreenComponent {
    @JvmField
    val drawableItems: Array<DrawableItem?>

    @JvmField
    var toolkit: AbstractToolkit? = null
    @JvmField
    var dirty = false

    init {
        // Entries whose details are null or have an unmatched render type stay null and are
        // skipped when drawing.
        drawableItems = arrayOfNulls(tipsType.tipDetailsCache!!.size)
        for (index in drawableItems.indices) {
            drawableItems[index] = gameTipsLoader.fromDetails(tipsType.tipDetailsCache!![index])
        }
    }

    override fun initialize() {
        if (toolkit != Renderers.activeToolkit) {
            toolkit = Renderers.activeToolkit
            dirty = true
        }
        // Assumes a toolkit is active by the time initialize runs.
        toolkit!!.applyClearFlags(3, 0)
        for (item in drawableItems) {
            item?.initialize()
        }
    }

    override fun draw() {
        for (item in drawableItems) {
            item?.draw(true)
        }
        dirty = false
    }

    override fun cleanup() {}
    /**
     * With initTime T and a displayDurationMs of 5000, this becomes true from T + 5000 onward.
     */
    override fun finished(initTime: Long): Boolean {
        return Utils.time() >= initTime + displayDurationMs
    }

    override fun timeBetweenUpdatesMs(): Int {
        return timeBetweenUpdatesMs
    }

    override fun calculateLoadingPercent(): Int {
        var cachedEntries = 0
        for (item in drawableItems) {
            // Null slots count as cached, so they never hold the percentage down.
            if (item == null || item.isCached()) {
                ++cachedEntries
            }
        }
        // With 3 of 4 items counted, this gives 3 * 100 / 4 = 75.
        return cachedEntries * 100 / drawableItems.size
    }
}
