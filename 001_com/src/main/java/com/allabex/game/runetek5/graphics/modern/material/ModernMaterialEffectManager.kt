/*
 * Compiles a fixed set of effect shaders from resource files, maps each EffectType to one of them,
 * and tracks which effect is currently active. Call initialize once before lookups; until then,
 * and for any shader that failed to compile, lookups return null, which callers treat as "use the
 * default shader". activateEffect and deactivateEffect share the active-effect, active-shader and
 * hide-lights state, and destroy releases every shader and resets all state so initialize can run
 * again. The three predicate methods classify effect types by what they need, independent of
 * whether their shader compiled.
 */
package com.allabex.game.runetek5.graphics.modern.material

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram

/**
 * Manages special effect shaders for materials.
 * Handles loading, caching, and switching between effect shaders.
 */
class ModernMaterialEffectManager {

    // Cached effect shaders
    private var cubeSpecShader: ShaderProgram? = null
    /**
     * Each slot stays null if its shader failed to compile, so a null here is both "not loaded
     * yet" and "load failed".
     */
    private var lappingWaterShader: ShaderProgram? = null
    private var stillWaterShader: ShaderProgram? = null
    private var ripplingWaterShader: ShaderProgram? = null
    private var waterfallShader: ShaderProgram? = null
    private var reflectingShader: ShaderProgram? = null
    private var hdWaterShader: ShaderProgram? = null
    private var defaultModelShader: ShaderProgram? = null

    // Current state
    private var activeEffect: EffectType = EffectType.NONE
    /**
     * Last shader handed out by activateEffect; deactivateEffect unbinds it through this
     * reference.
     */
    private var activeShader: ShaderProgram? = null
    private var initialized = false
    /**
     * Only activateEffect sets this to true, and only for HIDE_LIGHTS; every other activation
     * clears it.
     */
    private var hideLightsActive = false

    /**
     * Initialize the effect manager by loading/compiling all effect shaders.
     */
    fun initialize() {
        // Makes repeat calls no-ops; after destroy the flag is false again, so shaders are
        // recompiled.
        if (initialized) return

        // Try to load each effect shader; a failure is logged and leaves that shader null
        try {
            // Each shader sits in its own try block so one failure does not stop the rest from
            // loading.
            cubeSpecShader = ShaderProgram.createFromResources(
                "/shaders/materialCubeSpec.vert",
                "/shaders/materialCubeSpec.frag"
            )
            println("[ModernMaterialEffects] Cube map specular shader compiled")
        } catch (e: Exception) {
            println("[ModernMaterialEffects] Failed to compile cube spec shader: ${e.message}")
        }

        try {
            lappingWaterShader = ShaderProgram.createFromResources(
                "/shaders/waterLapping.vert",
                "/shaders/waterLapping.frag"
            )
            println("[ModernMaterialEffects] Lapping water shader compiled")
        } catch (e: Exception) {
            println("[ModernMaterialEffects] Failed to compile lapping water shader: ${e.message}")
        }

        try {
            stillWaterShader = ShaderProgram.createFromResources(
                "/shaders/water.vert",
                "/shaders/water.frag"
            )
            println("[ModernMaterialEffects] Still water shader compiled")
        } catch (e: Exception) {
            println("[ModernMaterialEffects] Failed to compile still water shader: ${e.message}")
        }

        try {
            ripplingWaterShader = ShaderProgram.createFromResources(
                "/shaders/waterRippling.vert",
                "/shaders/waterRippling.frag"
            )
            println("[ModernMaterialEffects] Rippling water shader compiled")
        } catch (e: Exception) {
            println("[ModernMaterialEffects] Failed to compile rippling water shader: ${e.message}")
        }

        try {
            waterfallShader = ShaderProgram.createFromResources(
                "/shaders/waterfall.vert",
                "/shaders/waterfall.frag"
            )
            println("[ModernMaterialEffects] Waterfall shader compiled")
        } catch (e: Exception) {
            println("[ModernMaterialEffects] Failed to compile waterfall shader: ${e.message}")
        }

        try {
            reflectingShader = ShaderProgram.createFromResources(
                "/shaders/waterReflecting.vert",
                "/shaders/waterReflecting.frag"
            )
            println("[ModernMaterialEffects] Reflecting texture shader compiled")
        } catch (e: Exception) {
            println("[ModernMaterialEffects] Failed to compile reflecting shader: ${e.message}")
        }

        try {
            hdWaterShader = ShaderProgram.createFromResources(
                "/shaders/waterHD.vert",
                "/shaders/waterHD.frag"
            )
            println("[ModernMaterialEffects] HD water shader compiled")
        } catch (e: Exception) {
            println("[ModernMaterialEffects] Failed to compile HD water shader: ${e.message}")
        }

        // Set even if every shader failed, so a retry needs destroy first.
        initialized = true
        // The denominator matches the seven slots that getCompiledShaderCount checks.
        println("[ModernMaterialEffects] Initialized ${getCompiledShaderCount()} / 7 effect shaders")
    }

    /**
     * Get the shader program for a specific effect type.
     * Returns null if no special effect (use default shader).
     */
    fun getShaderForEffect(effectType: EffectType): ShaderProgram? {
        // With no else branch, this when must cover every EffectType, so adding a new effect type
        // stops compiling until it gets a branch here.
        return when (effectType) {
            // A null result has three meanings the caller cannot tell apart: no effect,
            // HIDE_LIGHTS, or a shader that failed to compile.
            EffectType.NONE -> null

            EffectType.CUBE_MAP_SPECULAR -> cubeSpecShader

            EffectType.LAPPING_WATER -> lappingWaterShader

            EffectType.STILL_WATER -> stillWaterShader

            EffectType.RIPPLING_WATER -> ripplingWaterShader

            EffectType.WATERFALL -> waterfallShader

            EffectType.HIDE_LIGHTS -> {
                // Special: the flag is set by activateEffect, uses default shader
                null
            }

            EffectType.REFLECTION_MAP -> reflectingShader

            // REFLECTIVE_RIPPLING_WATER and HD_WATER share the same program, so any uniform
            // difference between them must come from the caller.
            EffectType.REFLECTIVE_RIPPLING_WATER -> hdWaterShader

            EffectType.HD_WATER -> hdWaterShader
        }
    }

    /**
     * Activate an effect shader.
     *
     * @param effectType The effect type to activate
     * @param hasLight Whether the material has light rendering
     * @return The shader program to use, or null for default
     */
    fun activateEffect(effectType: EffectType, hasLight: Boolean): ShaderProgram? {
        // Recorded before the HIDE_LIGHTS check so getActiveEffect reports HIDE_LIGHTS too.
        activeEffect = effectType

        // Handle hide lights effect
        if (effectType == EffectType.HIDE_LIGHTS) {
            // Returns early without touching activeShader, so whatever shader was active before
            // stays recorded.
            hideLightsActive = true
            return null
        } else {
            // Clearing here means switching from HIDE_LIGHTS to any other effect turns the light
            // hiding off without needing deactivateEffect.
            hideLightsActive = false
        }

        // May store null, for NONE or an uncompiled shader; the safe call in deactivateEffect then
        // unbinds nothing.
        activeShader = getShaderForEffect(effectType)
        return activeShader
    }

    /**
     * Deactivate the current effect shader.
     */
    fun deactivateEffect() {
        // Unbinds before clearing the reference, because once the reference is cleared the bound
        // program can no longer be reached from here.
        activeShader?.unbind()
        activeEffect = EffectType.NONE
        activeShader = null
        hideLightsActive = false
    }

    /**
     * Whether lights should be hidden due to the HIDE_LIGHTS effect.
     */
    fun isHideLightsActive(): Boolean = hideLightsActive

    /**
     * Get the current active effect type.
     */
    fun getActiveEffect(): EffectType = activeEffect

    /**
     * Check if an effect is a water effect.
     */
    fun isWaterEffect(effectType: EffectType): Boolean {
        // STILL_WATER counts as water but appears in neither texture check below, so it needs
        // neither a cube map nor a 3D texture.
        return effectType == EffectType.STILL_WATER ||
               effectType == EffectType.LAPPING_WATER ||
               effectType == EffectType.RIPPLING_WATER ||
               effectType == EffectType.WATERFALL ||
               effectType == EffectType.REFLECTIVE_RIPPLING_WATER ||
               effectType == EffectType.HD_WATER
    }

    /**
     * Check if an effect requires a cube map texture.
     */
    fun requiresCubeMap(effectType: EffectType): Boolean {
        // Overlaps the water check: REFLECTIVE_RIPPLING_WATER and HD_WATER are water effects that
        // also need a cube map, while CUBE_MAP_SPECULAR and REFLECTION_MAP need one without being
        // water.
        return effectType == EffectType.CUBE_MAP_SPECULAR ||
               effectType == EffectType.REFLECTION_MAP ||
               effectType == EffectType.REFLECTIVE_RIPPLING_WATER ||
               effectType == EffectType.HD_WATER
    }

    /**
     * Check if an effect requires a 3D texture.
     */
    fun requires3DTexture(effectType: EffectType): Boolean {
        // REFLECTIVE_RIPPLING_WATER and HD_WATER appear in all three checks, so both texture kinds
        // must be bound for them.
        return effectType == EffectType.LAPPING_WATER ||
               effectType == EffectType.RIPPLING_WATER ||
               effectType == EffectType.WATERFALL ||
               effectType == EffectType.REFLECTIVE_RIPPLING_WATER ||
               effectType == EffectType.HD_WATER
    }

    /**
     * Get the number of successfully compiled shaders.
     */
    fun getCompiledShaderCount(): Int {
        // Counts the same seven slots that initialize loads; for example, if only the two water
        // shaders compile, this returns 2 and initialize prints "2 / 7".
        var count = 0
        if (cubeSpecShader != null) count++
        if (lappingWaterShader != null) count++
        if (stillWaterShader != null) count++
        if (ripplingWaterShader != null) count++
        if (waterfallShader != null) count++
        if (reflectingShader != null) count++
        if (hdWaterShader != null) count++
        return count
    }

    /**
     * Get debug status string.
     */
    fun getDebugStatus(): String {
        // Each line reports a slot as OK or FAILED by its null state alone, so before initialize
        // every shader shows FAILED.
        return buildString {
            appendLine("ModernMaterialEffectManager:")
            appendLine("  initialized: $initialized")
            appendLine("  activeEffect: $activeEffect")
            appendLine("  hideLightsActive: $hideLightsActive")
            appendLine("  Shaders:")
            appendLine("    cubeMapSpecular (1): ${if (cubeSpecShader != null) "OK" else "FAILED"}")
            appendLine("    lappingWater (2): ${if (lappingWaterShader != null) "OK" else "FAILED"}")
            appendLine("    stillWater (3): ${if (stillWaterShader != null) "OK" else "FAILED"}")
            appendLine("    ripplingWater (4): ${if (ripplingWaterShader != null) "OK" else "FAILED"}")
            appendLine("    waterfall (5): ${if (waterfallShader != null) "OK" else "FAILED"}")
            appendLine("    reflecting (7): ${if (reflectingShader != null) "OK" else "FAILED"}")
            appendLine("    hdWater (8/9): ${if (hdWaterShader != null) "OK" else "FAILED"}")
        }
    }

    /**
     * Clean up all shaders.
     */
    fun destroy() {
        // Safe calls skip slots that never compiled.
        cubeSpecShader?.destroy()
        lappingWaterShader?.destroy()
        stillWaterShader?.destroy()
        ripplingWaterShader?.destroy()
        waterfallShader?.destroy()
        reflectingShader?.destroy()
        hdWaterShader?.destroy()

        // Clearing the references after destroying makes a second destroy call a no-op rather than
        // destroying the same program twice.
        cubeSpecShader = null
        lappingWaterShader = null
        stillWaterShader = null
        ripplingWaterShader = null
        waterfallShader = null
        reflectingShader = null
        hdWaterShader = null

        // Resetting the flag lets a later initialize call compile all shaders again.
        initialized = false
        activeEffect = EffectType.NONE
        activeShader = null
        hideLightsActive = false
    }
}
