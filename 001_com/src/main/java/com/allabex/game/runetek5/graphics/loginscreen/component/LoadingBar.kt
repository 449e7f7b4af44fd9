/*
 * Draws a loading bar from six sprites taken from the sprite provider: a tiled fill area and a
 * tiled empty area, with end caps at each side and borders above and below. initialize loads the
 * sprites named by the MultiSpriteLoadingBarElement, and isCached reports whether their files are
 * present. The draw methods read the sprites through !!, so initialize must run before either draw
 * method. Both draw methods save the toolkit's clipping rectangle, narrow it for each piece, and
 * restore it at the end.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.config.gametip.component.MultiSpriteLoadingBarElement
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers

open class LoadingBar(
    spriteResource: Js5ResourceProvider,
    fontResource: Js5ResourceProvider,
    anchoredElement: MultiSpriteLoadingBarElement
) : AbstractLoadingBar(spriteResource, fontResource, anchoredElement) {

    /**
     * The sprite used to display the fill portion.
     */
    @JvmField
    var fillSprite: NativeSprite? = null

    /**
     * The sprite used to display the empty portion.
     */
    @JvmField
    var emptySprite: NativeSprite? = null

    /**
     * The left cap sprite.
     */
    @JvmField
    var leftCapSprite: NativeSprite? = null

    /**
     * The right cap sprite.
     */
    @JvmField
    var rightCapSprite: NativeSprite? = null

    /**
     * The top border sprite.
     */
    @JvmField
    var topBorderSprite: NativeSprite? = null

    /**
     * The bottom border sprite.
     */
    @JvmField
    var bottomBorderSprite: NativeSprite? = null

    override fun initialize() {
        super.initialize()
        // The cast holds because the constructor only accepts a MultiSpriteLoadingBarElement.
        // spriteA to spriteF map in order to fill, empty, left cap, right cap, top border and
        // bottom border.
        val loadingElement = anchoredElement as MultiSpriteLoadingBarElement
        fillSprite = NativeSprite.fromJs5(spriteResource, loadingElement.spriteA)
        emptySprite = NativeSprite.fromJs5(spriteResource, loadingElement.spriteB)
        leftCapSprite = NativeSprite.fromJs5(spriteResource, loadingElement.spriteC)
        rightCapSprite = NativeSprite.fromJs5(spriteResource, loadingElement.spriteD)
        topBorderSprite = NativeSprite.fromJs5(spriteResource, loadingElement.spriteE)
        bottomBorderSprite = NativeSprite.fromJs5(spriteResource, loadingElement.spriteF)
    }

    /**
     * Nothing is drawn when draw is false. The caps are centred vertically inside the element, and
     * the borders are tiled between them. With width 200, a 10-wide left cap and a 12-wide right
     * cap, the borders cover 178 pixels starting at x + 10.
     */
    override fun drawOutline(draw: Boolean, x: Int, y: Int) {
        if (draw) {
            val clipping = IntArray(4)
            Renderers.activeToolkit!!.getClipping(clipping)
            Renderers.activeToolkit!!.setClipping(x, y, anchoredElement.width + x, y + anchoredElement.height)
            val width = leftCapSprite!!.spriteWidth
            val leftHeight = leftCapSprite!!.spriteHeight
            val rightWidth = rightCapSprite!!.spriteWidth
            val rightHeight = rightCapSprite!!.spriteHeight

            leftCapSprite!!.draw(x, y + (anchoredElement.height - leftHeight) / 2)
            rightCapSprite!!.draw(
                anchoredElement.width + x - rightWidth,
                y + (anchoredElement.height - rightHeight) / 2
            )
            // Border tiles are drawn at the full element height. Clipping to a strip as tall as
            // the top border is what keeps them on the top edge, and the bottom border below works
            // the same way.
            Renderers.activeToolkit!!.setClipping(x, y, anchoredElement.width + x, y + topBorderSprite!!.spriteHeight)
            topBorderSprite!!.drawTiled(width + x, y, anchoredElement.width - width - rightWidth, anchoredElement.height)

            val height = bottomBorderSprite!!.spriteHeight
            Renderers.activeToolkit!!.setClipping(
                x,
                y + anchoredElement.height - height,
                anchoredElement.width + x,
                y + anchoredElement.height
            )
            bottomBorderSprite!!.drawTiled(
                width + x,
                y + anchoredElement.height - height,
                anchoredElement.width - width - rightWidth,
                anchoredElement.height
            )
            // Restores the clipping saved at the start, so later drawing is not limited to the
            // bottom strip.
            Renderers.activeToolkit!!.setClipping(clipping[0], clipping[1], clipping[2], clipping[3])
        }
    }

    override fun drawBackground(x: Int, y: Int) {
        val clipLeft = x + leftCapSprite!!.spriteWidth
        val clipRight = anchoredElement.width + x - rightCapSprite!!.spriteWidth
        val clipTop = y + topBorderSprite!!.spriteHeight
        val clipBottom = y + anchoredElement.height - bottomBorderSprite!!.spriteHeight
        val width = clipRight - clipLeft
        val height = clipBottom - clipTop
        // loadPercentDecimalFullout() is scaled so that 10000 fills the whole inner width. With
        // width 178 and a value of 5000 the filled part is 89 pixels, and integer division rounds
        // down.
        val loadedPartWidth = loadPercentDecimalFullout() * width / 10000
        val clipping = IntArray(4)
        Renderers.activeToolkit!!.getClipping(clipping)
        Renderers.activeToolkit!!.setClipping(clipLeft, clipTop, clipLeft + loadedPartWidth, clipBottom)
        // drawFillArea covers the whole inner area, and the clip set just before it limits drawing
        // to the loaded part. An override therefore only needs to fill the rectangle it is given.
        drawFillArea(clipLeft, clipTop, width, height)
        Renderers.activeToolkit!!.setClipping(clipLeft + loadedPartWidth, clipTop, clipRight, clipBottom)
        // The empty sprite is also tiled over the whole inner area, clipped to the part right of
        // the loaded width.
        emptySprite!!.drawTiled(clipLeft, clipTop, width, height)
        Renderers.activeToolkit!!.setClipping(clipping[0], clipping[1], clipping[2], clipping[3])
    }

    open fun drawFillArea(x: Int, y: Int, width: Int, height: Int) {
        fillSprite!!.drawTiled(x, y, width, height)
    }

    /**
     * Short-circuits: returns false if the base class is not cached, and otherwise true only when
     * all six sprite files are cached.
     */
    override fun isCached(): Boolean {
        if (!super.isCached()) {
            return false
        } else {
            val loadingElement = anchoredElement as MultiSpriteLoadingBarElement
            return spriteResource.isFileCached(loadingElement.spriteA) && spriteResource.isFileCached(loadingElement.spriteB) && spriteResource.isFileCached(
                loadingElement.spriteC
            ) && spriteResource.isFileCached(loadingElement.spriteD) && spriteResource.isFileCached(loadingElement.spriteE) && spriteResource.isFileCached(
                loadingElement.spriteF
            )
        }
    }
}
