/*
 * Draws the sprite rotated about its centre and then advances the angle by the positioning's
 * utAngle, so the spin speed is a fixed step per execute() call. The position comes from the
 * horizontal anchor against GAME_WIDTH and the vertical anchor against paddingTop, each plus an
 * offset.
 */
package unnamed

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.gametip.component.RotatableSpritePositioning
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.MessageBox

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ep")
class RotatingImage(
    @OriginalArg(0) spriteResource: Js5ResourceProvider?,
    @OriginalArg(1) rotatingImageInstance: RotatableSpritePositioning?,
) : NewsSprite(spriteResource, rotatingImageInstance) {

    @OriginalMember(owner = "client!ep", name = "q", descriptor = "I")
    private var angle = 0

    @OriginalMember(owner = "client!ep", name = "a", descriptor = "(BZ)V")
    public override fun execute() {
        val x = (spritePositioning!!.horizontalAnchor!!.getX(GameShell.GAME_WIDTH, sprite!!.scaleWidth()) + spritePositioning!!.y).toFloat()
        val y = spritePositioning!!.verticalAnchor!!.getY(MessageBox.paddingTop, sprite!!.scaleHeight()) + spritePositioning!!.x
        // The centre is the corner plus half the scaled size, so x 100 with a width of 40 gives
        // 120.
        val centreX = x + sprite!!.scaleWidth() / 2
        val centreY = y + sprite!!.scaleHeight() / 2
        sprite!!.drawRotatedCenter(centreX, centreY, 4096, angle)
        // The cast requires the positioning to be a RotatableSpritePositioning. The new angle is
        // used on the next call.
        angle += (spritePositioning as RotatableSpritePositioning).utAngle
    }
}
