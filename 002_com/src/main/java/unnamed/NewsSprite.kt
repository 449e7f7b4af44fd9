/*
 * Draws a positioned sprite as a drawable item. ready reports whether the sprite's file is
 * available in its JS5 resource, init loads the sprite from that resource, and execute draws it at
 * an anchored position. Calls must come in that order, because execute dereferences the sprite and
 * only init sets it.
 */
package unnamed

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.gametip.component.SpritePositioning
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import com.allabex.game.runetek5.rendering.MessageBox

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!nl")
public open class NewsSprite(
    @OriginalArg(0) spriteResource: Js5ResourceProvider?,
    @OriginalArg(1) imageInstance: SpritePositioning?
) : DrawableItem {
    /**
     * Null until init runs; execute throws if it is still null.
     */
    @OriginalMember(owner = "client!nl", name = "d", descriptor = "Lclient!mi;")
    @JvmField
    protected var sprite: NativeSprite? = null

    @OriginalMember(owner = "client!nl", name = "j", descriptor = "Lclient!in;")
    private val spriteResource: Js5ResourceProvider? = spriteResource

    @OriginalMember(owner = "client!nl", name = "h", descriptor = "Lclient!vr;")
    @JvmField
    protected val spritePositioning: SpritePositioning? = imageInstance

    @OriginalMember(owner = "client!nl", name = "a", descriptor = "(B)Z")
    public final override fun ready(): Boolean {
        // The resource and the positioning must both be non-null, or this throws.
        return spriteResource!!.isFileReady(spritePositioning!!.spriteId)
    }

    @OriginalMember(owner = "client!nl", name = "a", descriptor = "(BZ)V")
    public override fun execute() {
        // The horizontal anchor places the sprite against GAME_WIDTH and its scaled width, and the
        // vertical anchor against MessageBox.paddingTop and its scaled height. Each result is then
        // shifted by an offset taken from the positioning.
        val x = spritePositioning!!.horizontalAnchor!!.getX(GameShell.GAME_WIDTH, sprite!!.scaleWidth()) + spritePositioning.y
        val y = spritePositioning.verticalAnchor!!.getY(MessageBox.paddingTop, sprite!!.scaleHeight()) + spritePositioning.x
        sprite!!.render(x, y)
    }

    @OriginalMember(owner = "client!nl", name = "a", descriptor = "(I)V")
    public final override fun init() {
        // The sprite is looked up by the positioning's sprite id in the stored resource.
        sprite = LoadingScreenSpriteCache.fromJs5(spritePositioning!!.spriteId, spriteResource)
    }
}
