package unnamed

import com.allabex.game.runetek5.FontMetricsLoader
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.Js5TextureSource
import com.allabex.game.runetek5.cache.node.JavaObjSprite
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.Renderers

import java.awt.Canvas

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object ItemSpriteBatchRender {

    /**
     * Render an item to pixel data, handling stacked item type resolution.
     */
    @JvmStatic
    fun itemPixels(objId: Int, amount: Int, numMode: Int = 2): IntArray? {
        // With no active toolkit there is nothing to draw with, so null is returned.
        val interfaceToolkit = ClientState.activeToolkit ?: return null

        val toolkit = interfaceToolkit
        var effectiveToolkit: Toolkit
        var effectiveFontRenderer: AbstractFontRenderer?

        // Check if a non-default toolkit is selected
        val useGpuItems = GamePreferences.uid!!.toolkit!!.value != 0

        if (!useGpuItems) {
            // Use default rendering
            effectiveToolkit = toolkit
            effectiveFontRenderer = Renderers.FONT_RENDERER
        } else {
            // Get or create GPU item renderer
            if (Renderers.GPU_ITEM_RENDERER == null) {
                val canvas = Canvas()
                canvas.setSize(36, 32)
                // The 36 by 32 canvas matches the size of an item sprite; this renderer is built
                // only once and shared with renderItems.
                Renderers.GPU_ITEM_RENDERER = CanvasToolkitFactory.create(0, Js5TextureSource.toolkitMaterialProvider, 0, canvas, Resource.SHADER)
                val metrics = FontMetricsLoader.getFontMetrics(FontManager.p11FullIndex, Resource.FONT_METRICS)
                val sprites = SpriteType.decodeGroup(Resource.SPRITES, FontManager.p11FullIndex)
                Renderers.GPU_ITEM_FONT_RENDERER = Renderers.GPU_ITEM_RENDERER!!.createFontRenderer(metrics, sprites)
            }
            effectiveToolkit = Renderers.GPU_ITEM_RENDERER!!
            effectiveFontRenderer = Renderers.GPU_ITEM_FONT_RENDERER
        }

        var resolvedType = TypeLists.OBJ!!.list(objId)
        val stackIds = resolvedType.stackIds
        // Stack variants apply only when amount is above 1. The last of the 10 thresholds that
        // amount reaches wins; a threshold of 0 is ignored. Example: with thresholds 2, 5, 0 and
        // amount 6, the variant at index 1 is used.
        if (amount > 1 && stackIds != null) {
            var stackObjId = -1
            for (i in 0 until 10) {
                if (amount >= resolvedType.stackTriggerAmount!![i] && resolvedType.stackTriggerAmount!![i] != 0) {
                    stackObjId = stackIds[i]
                }
            }
            if (stackObjId != -1) {
                // The sprite is taken from the stack variant, while amount stays the real count so
                // the number drawn on the sprite is unchanged.
                resolvedType = TypeLists.OBJ!!.list(stackObjId)
            }
        }

        // toolkit is the active toolkit, and effectiveToolkit is the one that actually draws the
        // item.
        return resolvedType.getSpritePixels(
            toolkit,
            effectiveToolkit,
            amount,
            1,
            3153952,
            false,
            Component.StackMode.entries.first { it.id == numMode },
            effectiveFontRenderer!!,
            null
        )
    }

    /**
     * Replacement for client!hk.a.
     *
     * Draws every item sprite queued in [Component.ITEMS] and unlinks it.
     * With the default toolkit the sprites are drawn with [toolkit] and all
     * interface rectangles are invalidated afterwards; otherwise a hidden GPU
     * item renderer is created on first use and used for drawing.
     *
     * @param toolkit The [Toolkit] to draw with.
     */
    @OriginalMember(owner = "client!hk", name = "a", descriptor = "(Lclient!ha;I)V")
    @JvmStatic
    fun renderItems(
        @OriginalArg(0) toolkit: Toolkit?,
    ) {
        // Nothing to do if no items are queued for rendering
        if (Component.ITEMS.size() == 0) return

        // Iterate through the linked queue, drawing and unlinking each item
        var javaObjSprite = Component.ITEMS.first() as JavaObjSprite?
        if (GamePreferences.uid!!.toolkit!!.value == 0) {

            // Each entry is unlinked as soon as it is drawn, so the queue is empty when the loop
            // ends and nothing is drawn twice.
            while (javaObjSprite != null) {
                TypeLists.OBJ!!.getSprite(
                    toolkit!!,
                    toolkit,
                    javaObjSprite.objId,
                    javaObjSprite.invCount,
                    javaObjSprite.outline,
                    javaObjSprite.graphicShadow,
                    false,
                    false,
                    javaObjSprite.objNumMode,
                    Renderers.FONT_RENDERER!!,
                    if (javaObjSprite.objWearCol) PlayerUpdate.MY_PLAYER!!.playerAppearance else null,
                )

                javaObjSprite.unlink()
                javaObjSprite = Component.ITEMS.next() as JavaObjSprite?
            }

            // Invalidate all interface rectangles after batch rendering
            InterfaceRectangles.invalidateAllRectangles()

            // The default path returns here so the GPU renderer is never created while it is not
            // needed.
            return
        }

        // Lazily create the hidden GPU item renderer and its matching font
        // renderer on first use
        if (Renderers.GPU_ITEM_RENDERER == null) {
            val canvas = Canvas()
            canvas.setSize(36, 32)
            // Same lazy setup as in itemPixels; whichever method runs first creates the shared
            // renderer.
            Renderers.GPU_ITEM_RENDERER = CanvasToolkitFactory.create(0, Js5TextureSource.toolkitMaterialProvider, 0, canvas, Resource.SHADER)
            val metrics = FontMetricsLoader.getFontMetrics(FontManager.p11FullIndex, Resource.FONT_METRICS)
            val sprites = SpriteType.decodeGroup(Resource.SPRITES, FontManager.p11FullIndex)
            Renderers.GPU_ITEM_FONT_RENDERER = Renderers.GPU_ITEM_RENDERER!!.createFontRenderer(metrics, sprites)
        }
        // The queue is read again from the start because the check above only took its first
        // entry.
        javaObjSprite = Component.ITEMS.first() as JavaObjSprite?
        while (javaObjSprite != null) {
            // Here the GPU renderer draws the item, while the caller's toolkit is passed as the
            // second toolkit argument.
            TypeLists.OBJ!!.getSprite(
                Renderers.GPU_ITEM_RENDERER!!,
                toolkit!!,
                javaObjSprite.objId,
                javaObjSprite.invCount,
                javaObjSprite.outline,
                javaObjSprite.graphicShadow,
                false,
                false,
                javaObjSprite.objNumMode,
                Renderers.GPU_ITEM_FONT_RENDERER!!,
                if (javaObjSprite.objWearCol) PlayerUpdate.MY_PLAYER!!.playerAppearance else null,
            )
            // Unlinking here empties the queue, just as on the default path.
            javaObjSprite.unlink()
            javaObjSprite = Component.ITEMS.next() as JavaObjSprite?
        }
    }
}
