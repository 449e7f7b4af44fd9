/*
 * A LoadingBar whose completed part is the fill sprite tiled with a horizontal offset. The offset
 * grows with the loading screen cycle count, so the pattern scrolls.
 */
package unnamed

import com.allabex.game.runetek5.config.gametip.component.AnimatedLoadingBarElement
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ww")
class AnimatedProgressBar(
    @OriginalArg(0) fontIndex: Js5ResourceProvider?,
    @OriginalArg(1) spriteIndex: Js5ResourceProvider?,
    @OriginalArg(2) animatedProgressBarInstance: AnimatedLoadingBarElement?
) : LoadingBar(fontIndex, spriteIndex, animatedProgressBarInstance) {
    @OriginalMember(owner = "client!ww", name = "a", descriptor = "(IIBII)V")
    override fun drawCompleted(@OriginalArg(0) y: Int, @OriginalArg(1) height: Int, @OriginalArg(3) x: Int, @OriginalArg(4) width: Int) {
        val barWidth = fillSprite!!.scaleWidth()
        // The offset wraps within one sprite width: scrollSpeed 5, cycle 100 and width 32 give 500
        // / 10 % 32 = 18.
        val offsetX = (anchoredElement!! as AnimatedLoadingBarElement).scrollSpeed * LoadingScreenCycleCount.getCycle() / 10 % barWidth
        // Starting one width left of the offset and widening by barWidth - offsetX ends the tiling
        // exactly at x + width. With offset 18 and width 32, it starts at x - 14.
        fillSprite!!.drawTiled(x + offsetX - barWidth, y, width + barWidth - offsetX, height)
    }
}
