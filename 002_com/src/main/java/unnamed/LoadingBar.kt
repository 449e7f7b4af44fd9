/*
 * Draws a loading bar built from six sprites that are read through fontResource: a left cap and a
 * right cap, top and bottom borders tiled between the caps, and a fill texture and an empty
 * texture inside. ready() must report all six files available before init() loads them. drawBorder
 * and drawBackground dereference the sprites with !!, so calling either one before init throws.
 * drawBackground splits the inner area at the smoothed progress, where 10000 means full, into a
 * fill part drawn through the overridable drawCompleted and an empty part. Both draw methods save
 * the toolkit clip rectangle first and restore it as their last step.
 */
package unnamed

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.gametip.component.AnchoredElement
import com.allabex.game.runetek5.config.gametip.component.MultiSpriteLoadingBarElement
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ce")
public open class LoadingBar(
    @OriginalArg(0) index1: Js5ResourceProvider?,
    @OriginalArg(1) index2: Js5ResourceProvider?,
    @OriginalArg(2) fancyProgressBarInstance: MultiSpriteLoadingBarElement?
) : AbstractLoadingBar(index1, index2, fancyProgressBarInstance as AnchoredElement?) {
    @OriginalMember(owner = "client!ce", name = "t", descriptor = "Lclient!mi;")
    private var bottomBorderSprite: NativeSprite? = null

    @OriginalMember(owner = "client!ce", name = "u", descriptor = "Lclient!mi;")
    private var rightCapSprite: NativeSprite? = null

    @OriginalMember(owner = "client!ce", name = "x", descriptor = "Lclient!mi;")
    private var leftCapSprite: NativeSprite? = null

    @OriginalMember(owner = "client!ce", name = "y", descriptor = "Lclient!mi;")
    private var topBorderSprite: NativeSprite? = null

    @OriginalMember(owner = "client!ce", name = "C", descriptor = "Lclient!mi;")
    private var emptySprite: NativeSprite? = null

    /**
     * Protected and a JvmField so that subclasses overriding drawCompleted can draw with it; it
     * stays null until init runs.
     */
    @OriginalMember(owner = "client!ce", name = "G", descriptor = "Lclient!mi;")
    @JvmField
    protected var fillSprite: NativeSprite? = null

    @OriginalMember(owner = "client!ce", name = "a", descriptor = "(B)Z")
    final override fun ready(): Boolean {
        // The base class must be ready before the sprite files are checked, so the anchored
        // element and resources it covers are available.
        if (!super.ready()) {
            return false
        }
        val instance = anchoredElement as MultiSpriteLoadingBarElement
        // The six checks cover the same six files that init loads, in the order D, F, C, B, A, E,
        // and the method returns false at the first file that is not ready.
        if (!fontResource!!.isFileReady(instance.spriteD)) {
            return false
        }
        if (!fontResource!!.isFileReady(instance.spriteF)) {
            return false
        }
        if (!fontResource!!.isFileReady(instance.spriteC)) {
            return false
        }
        if (!fontResource!!.isFileReady(instance.spriteB)) {
            return false
        }
        return fontResource!!.isFileReady(instance.spriteA) && fontResource!!.isFileReady(instance.spriteE)
    }

    @OriginalMember(owner = "client!ce", name = "a", descriptor = "(IIBII)V")
    protected open fun drawCompleted(@OriginalArg(0) y: Int, @OriginalArg(1) height: Int, @OriginalArg(3) x: Int, @OriginalArg(4) width: Int) {
        fillSprite!!.drawTiled(x, y, width, height)
    }

    @OriginalMember(owner = "client!ce", name = "a", descriptor = "(IZBI)V")
    final override fun drawBorder(@OriginalArg(0) x: Int, @OriginalArg(3) y: Int) {
        // The current clip is stored into this array so that the last line can restore it after
        // the narrower clips below.
        val clipping = IntArray(4)
        ClientState.activeToolkit!!.K(clipping)
        ClientState.activeToolkit!!.KA(x, y, x + anchoredElement!!.width, y + anchoredElement!!.height)
        val leftWidth = leftCapSprite!!.scaleWidth()
        val leftHeight = leftCapSprite!!.scaleHeight()
        val rightWidth = rightCapSprite!!.scaleWidth()
        val rightHeight = rightCapSprite!!.scaleHeight()
        // Each cap is centred vertically: with an element height of 40 and a cap height of 20, the
        // cap is drawn at y + 10.
        leftCapSprite!!.render(x, y + (anchoredElement!!.height - leftHeight) / 2)
        rightCapSprite!!.render(anchoredElement!!.width + x - rightWidth, y + (anchoredElement!!.height + -rightHeight) / 2)
        // The clip is limited to a strip as tall as the top sprite, so the tiling below, which is
        // passed the full element height, only shows that strip.
        ClientState.activeToolkit!!.KA(x, y, anchoredElement!!.width + x, y - -topBorderSprite!!.scaleHeight())
        // The tiled width leaves out both cap widths, so the border fills only the span between
        // the caps.
        topBorderSprite!!.drawTiled(x + leftWidth, y, anchoredElement!!.width - leftWidth - rightWidth, anchoredElement!!.height)
        val height = bottomBorderSprite!!.scaleHeight()
        // The clip is limited to a strip at the bottom edge as tall as the bottom sprite, so the
        // bottom border shows only there.
        ClientState.activeToolkit!!.KA(x, y + anchoredElement!!.height - height, anchoredElement!!.width + x, y + anchoredElement!!.height)
        bottomBorderSprite!!.drawTiled(x + leftWidth, -height + y + anchoredElement!!.height, anchoredElement!!.width - leftWidth - rightWidth, anchoredElement!!.height)
        ClientState.activeToolkit!!.KA(clipping[0], clipping[1], clipping[2], clipping[3])
    }

    @OriginalMember(owner = "client!ce", name = "a", descriptor = "(IIIZ)V")
    final override fun drawBackground(@OriginalArg(1) y: Int, @OriginalArg(2) x: Int) {
        // The inner rectangle excludes both caps horizontally and both border strips vertically.
        val x1 = leftCapSprite!!.scaleWidth() + x
        val x2 = anchoredElement!!.width + x - rightCapSprite!!.scaleWidth()
        val y1 = y + topBorderSprite!!.scaleHeight()
        val y2 = y + anchoredElement!!.height - bottomBorderSprite!!.scaleHeight()
        val width = x2 - x1
        val height = y2 - y1
        // Progress is scaled so that 10000 fills the width; for example, width 200 and progress
        // 2500 give 50 pixels, and integer division truncates any fraction.
        val progressWidth = (width * getSmoothedProgress()) / 10000
        val clipping = IntArray(4)
        ClientState.activeToolkit!!.K(clipping)
        // The completed part is clipped from the left edge up to the progress point.
        ClientState.activeToolkit!!.KA(x1, y1, progressWidth + x1, y2)
        drawCompleted(y1, height, x1, width)
        // The empty texture is tiled over the whole inner rectangle but clipped to the part right
        // of the progress point.
        ClientState.activeToolkit!!.KA(progressWidth + x1, y1, x2, y2)
        emptySprite!!.drawTiled(x1, y1, width, height)
        ClientState.activeToolkit!!.KA(clipping[0], clipping[1], clipping[2], clipping[3])
    }

    @OriginalMember(owner = "client!ce", name = "a", descriptor = "(I)V")
    final override fun init() {
        // The base initialisation runs before the sprites load; the cast on the next line throws
        // if the element is not a MultiSpriteLoadingBarElement.
        super.init()
        val fancyProgressBarInstance = anchoredElement as MultiSpriteLoadingBarElement
        fillSprite = LoadingScreenSpriteCache.fromJs5(fancyProgressBarInstance.spriteD, fontResource)
        emptySprite = LoadingScreenSpriteCache.fromJs5(fancyProgressBarInstance.spriteF, fontResource)
        leftCapSprite = LoadingScreenSpriteCache.fromJs5(fancyProgressBarInstance.spriteC, fontResource)
        rightCapSprite = LoadingScreenSpriteCache.fromJs5(fancyProgressBarInstance.spriteB, fontResource)
        topBorderSprite = LoadingScreenSpriteCache.fromJs5(fancyProgressBarInstance.spriteA, fontResource)
        bottomBorderSprite = LoadingScreenSpriteCache.fromJs5(fancyProgressBarInstance.spriteE, fontResource)
    }
}
