/*
 * Keeps a table of material effects indexed by effect id and switches the active one on each
 * loadEffect call, so that bindTexture can forward to whichever effect is current. The table is
 * built once, with slot 0 left empty to mean no effect, and with effects 8 and 9 falling back to
 * other slots when unsupported. loadEffect remembers the active id and the last two parameters. A
 * repeated call with the same effect only reapplies the texture combine, while a change disables
 * the old effect before enabling the new one.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture

public class HdEffectManager(private val openglToolkit: HdToolkit?) {
    private val textureContainer = HdTextureContainer(openglToolkit)
    /**
     * Indices 1 to 9 are filled in init; index 0 stays null.
     */
    private val materialEffects = arrayOfNulls<HdMaterialEffect>(10)
    /**
     * Last values passed to setEffectParams; each call compares against them to skip unchanged
     * uploads.
     */
    private var param1 = 0
    private var param2 = 0
    /**
     * 0 means no effect is active. A lit effect also carries the top bit, so the value must be
     * masked with 0x7fffffff before it is used as an index.
     */
    private var activeEffect = 0
    @JvmField
    public val waterEffect: HdStillWaterEffect

    init {
        materialEffects[1] = HdCubeMapSpecularEffect(openglToolkit)
        materialEffects[2] = HdLappingWaterEffect(openglToolkit, textureContainer)
        materialEffects[4] = HdRipplingWaterEffect(openglToolkit, textureContainer)
        materialEffects[5] = HdWaterfallEffect(openglToolkit, textureContainer)
        materialEffects[6] = HdUnlitEffect(openglToolkit)
        materialEffects[7] = HdReflectingTextureEffect(openglToolkit)
        waterEffect = HdStillWaterEffect(openglToolkit)
        materialEffects[3] = waterEffect
        materialEffects[8] = HdReflectiveRipplingWaterEffect(openglToolkit, textureContainer)
        materialEffects[9] = HdBreakingWaterEffect(openglToolkit, textureContainer)
        // Fallback chain: an unsupported 8 uses the effect in slot 4, and an unsupported 9 uses
        // whatever slot 8 now holds, which may itself be slot 4's effect.
        if (!materialEffects[8]!!.isSupported()) {
            materialEffects[8] = materialEffects[4]
        }
        if (!materialEffects[9]!!.isSupported()) {
            materialEffects[9] = materialEffects[8]
        }
    }

    public fun loadEffect(param1: Int, brightLight: Boolean, effect: Int, param2: Int, stillWaterAllowed: Boolean) {
        var stillWaterAllowed = stillWaterAllowed
        var effectVal = effect
        var param2Val = param2
        stillWaterAllowed = stillWaterAllowed and openglToolkit!!.stillwaterEffectLoaded()
        // Unless both the flag and the toolkit allow still water, effects 4, 8 and 9 drop to 2;
        // only a request for 4 also replaces param2 with param1.
        if (!stillWaterAllowed && (effectVal == 4
                        || effectVal == 8 || effectVal == 9)) {
            effectVal = 2
            if (effect == 4) {
                param2Val = param1
            }
        }
        if (effectVal != 0 && brightLight) {
            // the top bit keeps the lit and unlit states of an effect apart
            val bits = effectVal.toLong() or 0x80000000L
            // Example: effect 2 with brightLight becomes 0x80000002 as an Int, which differs from
            // a stored 2, so toggling brightLight alone re-enables the effect; masking recovers
            // index 2.
            effectVal = bits.toInt()
        }
        if (effectVal != activeEffect) {
            if (activeEffect != 0) {
                materialEffects[activeEffect and 0x7fffffff]!!.disable()
            }
            if (effectVal != 0) {
                materialEffects[effectVal and 0x7fffffff]!!.enable(brightLight)
                materialEffects[effectVal and 0x7fffffff]!!.applyTextureCombine(brightLight)
                materialEffects[effectVal and 0x7fffffff]!!.setEffectParams(param1, param2Val)
            }
            activeEffect = effectVal
            this.param2 = param2Val
            this.param1 = param1
        } else if (activeEffect != 0) {
            materialEffects[activeEffect and 0x7fffffff]!!.applyTextureCombine(brightLight)
            if (this.param1 != param1 || this.param2 != param2Val) {
                materialEffects[activeEffect and 0x7fffffff]!!.setEffectParams(param1, param2Val)
                this.param1 = param1
                this.param2 = param2Val
            }
        }
    }

    /**
     * Returns false and binds nothing when no effect is active.
     */
    public fun bindTexture(combineMode: Int, texture: OpenGlTexture?): Boolean {
        if (activeEffect == 0) {
            return false
        } else {
            materialEffects[activeEffect and 0x7fffffff]!!.bindTexture(texture, combineMode)
            return true
        }
    }

    public val isStillWaterSupported: Boolean
        get() {
            // Reads slot 3, the still water effect, which has no fallback.
            return materialEffects[3]!!.isSupported()
        }
}
