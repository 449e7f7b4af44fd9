package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.graphics.sprite.NativeSprite

import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * The client-wide sprite override store: a plugin image shown in place of a real sprite, keyed by sprite id.
 *
 * The override map is empty unless a plugin actually set one, so a client without overrides pays only an isEmpty()
 * check.
 */
public object PluginSpriteOverrides {

    /** Plugin images keyed by the sprite id they replace. */
    private val overrides: HashMap<Int, PluginImage> = HashMap()

    /**
     * Make spriteId draw image in place of the real sprite, or restore the real one when image is null. When what
     * spriteId would draw changes, the native sprite cache is reset so nothing keeps a copy made from the old pixels.
     */
    @JvmStatic
    public fun set(spriteId: Int, image: PluginImage?) {
        // put returns the previous image. The cache is reset only when a different image instance
        // is stored, and setting the same one again does not reset it.
        val changed = if (image == null) {
            overrides.remove(spriteId) != null
        } else {
            overrides.put(spriteId, image) !== image
        }
        if (changed) {
            Component.NATIVE_SPRITE_CACHE.reset()
        }
    }

    /**
     * The native sprite to blit for spriteId: the plugin image when one is set and has a drawable form on this
     * renderer, else null so the caller draws the real sprite.
     */
    @JvmStatic
    public fun sprite(spriteId: Int): NativeSprite? =
        if (overrides.isEmpty()) {
            null
        } else {
            // Null when the image has no drawable form (no active renderer); the caller then draws
            // the real sprite.
            overrides[spriteId]?.sprite()
        }

    /** Forget every override. */
    @JvmStatic
    public fun clear() {
        // The cache is reset only when something was removed, which keeps clear() cheap when no
        // override is set.
        if (overrides.isNotEmpty()) {
            overrides.clear()
            Component.NATIVE_SPRITE_CACHE.reset()
        }
    }
}
