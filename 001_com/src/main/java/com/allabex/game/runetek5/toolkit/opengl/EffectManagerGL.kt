/*
 * Keeps one GL material effect enabled at a time. The constructor fills the slots of
 * materialEffects, and some water slots are redirected to simpler effects when their own effect
 * failed to initialize. loadEffect maps a request to a slot id and swaps the enabled effect.
 * loadCombiner sends texture combining to that effect. activeEffect, param1 and param2 cache the
 * last applied state.
 */
package com.allabex.game.runetek5.toolkit.opengl

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.texture.water.TextureContainerGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.effect.BreakingWaterEffect
import com.allabex.game.runetek5.toolkit.opengl.effect.CubeMapSpecularEffect
import com.allabex.game.runetek5.toolkit.opengl.effect.HideLightsEffect
import com.allabex.game.runetek5.toolkit.opengl.effect.LappingWaterEffect
import com.allabex.game.runetek5.toolkit.opengl.effect.MaterialEffectGL
import com.allabex.game.runetek5.toolkit.opengl.effect.ReflectingTextureEffect
import com.allabex.game.runetek5.toolkit.opengl.effect.ReflectiveRipplingWaterEffect
import com.allabex.game.runetek5.toolkit.opengl.effect.RipplingWaterEffect
import com.allabex.game.runetek5.toolkit.opengl.effect.StillWaterEffect
import com.allabex.game.runetek5.toolkit.opengl.effect.WaterfallEffect

class EffectManagerGL(@JvmField val openglToolkit: OpenGlToolkit) {
    /**
     * Parameters last given to applyEffectParams; a request is compared against them so unchanged
     * values are not applied again.
     */
    @JvmField
    var param1 = 0
    @JvmField
    var param2 = 0
    /**
     * Id of the enabled effect, or 0 for none. It may carry BUMP_MAP_MASK, so mask it with
     * EFFECT_MASK before indexing.
     */
    @JvmField
    var activeEffect = 0
    @JvmField
    val textureContainer: TextureContainerGL
    /**
     * Slots 1 to 9 are filled in init; slot 0 and slots 10 to 15 stay null.
     */
    @JvmField
    val materialEffects = arrayOfNulls<MaterialEffectGL>(16)
    @JvmField
    val waterEffect: StillWaterEffect

    fun loadEffect(requestedEffect: Int, requestedParam1: Int, requestedParam2: Int, hasLight: Boolean, stillWater: Boolean) {
        var effect = requestedEffect
        var effectParam1 = requestedParam1
        var effectParam2 = requestedParam2
        val useStillWater = stillWater and openglToolkit.stillwaterEffectLoaded()
        // Without usable still water, effects 4, 8 and 9 fall back to 2, and for 4 the second
        // parameter takes the first's value: (4, 7, 3) becomes (2, 7, 7).
        if (!useStillWater && (effect == 4 || effect == 8 || effect == 9)) {
            if (effect == 4) {
                effectParam2 = effectParam1
            }
            effect = 2
        }
        // A lit request differs from an unlit one: 3 becomes 0x80000003, which forces a full swap
        // when only the lighting changes, yet masking still gives slot 3.
        if (effect != 0 && hasLight) {
            effect = effect or BUMP_MAP_MASK
        }
        // The old effect is disabled before the new one is set up. The masked id must be a filled
        // slot, or the !! throws.
        if (activeEffect != effect) {
            if (activeEffect != 0) {
                materialEffects[activeEffect and EFFECT_MASK]!!.disable()
            }
            if (effect != 0) {
                materialEffects[effect and EFFECT_MASK]!!.toggle(hasLight)
                materialEffects[effect and EFFECT_MASK]!!.loadCombineMode()
                materialEffects[effect and EFFECT_MASK]!!.applyEffectParams(effectParam1, effectParam2)
            }
            activeEffect = effect
            param1 = effectParam1
            param2 = effectParam2
        } else if (activeEffect != 0) {
            materialEffects[activeEffect and EFFECT_MASK]!!.loadCombineMode()
            if (effectParam1 != param1 || effectParam2 != param2) {
                materialEffects[activeEffect and EFFECT_MASK]!!.applyEffectParams(effectParam1, effectParam2)
                param1 = effectParam1
                param2 = effectParam2
            }
        }
    }

    /**
     * Returns false with no active effect, leaving combining to the caller.
     */
    fun loadCombiner(combiner: OpenGlTexture?, combineMode: Int): Boolean {
        if (activeEffect == 0) {
            return false
        }
        materialEffects[activeEffect and EFFECT_MASK]!!.loadCombiner(combiner, combineMode)
        return true
    }

    fun stillwaterEffectLoaded(): Boolean {
        return materialEffects[EFFECT_ID_STILL_WATER]!!.isInitialized()
    }

    companion object {
        private const val BUMP_MAPPED_SPECULAR = 1
        private const val MAP_TRANSLATION = 2
        private const val STILL_WATER = 3
        private const val MAP_ROTATION_SCALE = 4
        private const val MAP_ANIMATION = 5
        private const val HIDE_LIGHTABLES = 6
        private const val SECOND_TEXTURE = 7
        private const val REFLECTIVE_WATER = 8
        private const val DUFTEC_WATER = 9
        /**
         * Sign bit that marks a lit variant; EFFECT_MASK clears it to recover the slot.
         */
        private const val BUMP_MAP_MASK = -0x80000000.toInt()
        private const val EFFECT_MASK = 0x7fffffff
        private const val EFFECT_ID_STILL_WATER = 3
    }

    init {
        // Must exist before the water effects below, which take it as a constructor argument.
        textureContainer = TextureContainerGL(openglToolkit)
        materialEffects[BUMP_MAPPED_SPECULAR] = CubeMapSpecularEffect(openglToolkit)
        materialEffects[MAP_TRANSLATION] = LappingWaterEffect(openglToolkit, textureContainer)
        materialEffects[MAP_ROTATION_SCALE] = RipplingWaterEffect(openglToolkit, textureContainer)
        materialEffects[MAP_ANIMATION] = WaterfallEffect(openglToolkit, textureContainer)
        materialEffects[HIDE_LIGHTABLES] = HideLightsEffect(openglToolkit)
        materialEffects[SECOND_TEXTURE] = ReflectingTextureEffect(openglToolkit)
        // The field and slot 3 refer to one instance.
        waterEffect = StillWaterEffect(openglToolkit)
        materialEffects[STILL_WATER] = waterEffect
        materialEffects[REFLECTIVE_WATER] = ReflectiveRipplingWaterEffect(openglToolkit, textureContainer)
        materialEffects[DUFTEC_WATER] = BreakingWaterEffect(openglToolkit, textureContainer)
        // Fall back to simpler water effects when the advanced ones failed to initialize
        if (!materialEffects[REFLECTIVE_WATER]!!.isInitialized()) {
            materialEffects[REFLECTIVE_WATER] = materialEffects[MAP_ROTATION_SCALE]
        }
        // This check runs after slot 8 may already hold the rippling effect, so a failed slot 9
        // can end up sharing that instance.
        if (!materialEffects[DUFTEC_WATER]!!.isInitialized()) {
            materialEffects[DUFTEC_WATER] = materialEffects[REFLECTIVE_WATER]
        }
    }
}
