package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper

/**
 * Per-pass sun-shadow state a world pass applies to its own shader: the near and
 * far cascades, the occlusion strength and the sampling constants.
 *
 * [active]: whether the near cascade is in use. [texture] is the near cascade's
 * map, bound to texture unit 7. [texelSize] is uploaded for both axes.
 * [strength] is the shadow strength; zero is uploaded when the cascade is off.
 */
class SunShadowState {
    @JvmField var active = false
    @JvmField var texture = 0
    @JvmField val matrix = FloatArray(16)
    @JvmField var strength = 0f
    @JvmField var texelSize = 0f
    @JvmField var depthBias = 0f

    // Offset along the surface normal applied before the map lookup.
    @JvmField var normalOffset = 0f

    // Extra depth bias applied to actor/player fragments only.
    @JvmField var actorBias = 0f

    // Fade window: center (fadeX, fadeZ) and distance range, uploaded as the
    // start and the reciprocal of the width.
    @JvmField var fadeX = 0f
    @JvmField var fadeZ = 0f
    @JvmField var fadeStart = 0f
    @JvmField var fadeEnd = 0f

    // Far cascade: a second map, bound to texture unit 8.
    @JvmField var farActive = false
    @JvmField var farTexture = 0
    @JvmField val farMatrix = FloatArray(16)
    @JvmField var farTexelSize = 0f
    @JvmField var farDepthBias = 0f
    @JvmField var farNormalOffset = 0f
    @JvmField var farActorBias = 0f

    /**
     * Only the near cascade decides this; the far cascade alone never replaces blob shadows.
     */
    fun replacesBlobShadows(): Boolean = active && texture != 0 && strength > 0f

    fun upload(program: ShaderProgram) {
        val glStrength = program.getUniformLocation("uSunShadowStrength")
        // A program without the strength uniform gets nothing uploaded at all, including no
        // texture bindings.
        if (glStrength < 0) return

        val useCascade = active && texture != 0
        // Strength is uploaded even when the cascade is off, so a program never keeps a strength
        // left from a previous pass.
        GLWrapper.uniform1f(glStrength, if (useCascade) strength else 0f)
        if (!useCascade) return

        // Unit 0 is restored after binding so later texture binds in the pass are not sent to the
        // shadow unit.
        GLWrapper.activeTexture(33991) // GL_TEXTURE7
        GLWrapper.bindTexture(3553, texture) // GL_TEXTURE_2D
        GLWrapper.activeTexture(33984) // GL_TEXTURE0
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uSunShadowMatrix"), false, matrix)
        GLWrapper.uniform2f(program.getUniformLocation("uSunShadowTexel"), texelSize, texelSize)
        GLWrapper.uniform1f(program.getUniformLocation("uSunShadowBias"), depthBias)
        GLWrapper.uniform1f(program.getUniformLocation("uSunShadowNormalOffset"), normalOffset)
        GLWrapper.uniform1f(program.getUniformLocation("uSunShadowActorBias"), actorBias)
        val fadeWidth = fadeEnd - fadeStart
        // Uploading the reciprocal saves a divide per fragment. Example: a fade from 2000 to 3000
        // uploads 0.001; an empty or reversed range uploads 0.
        GLWrapper.uniform4f(program.getUniformLocation("uSunShadowFade"), fadeX, fadeZ, fadeStart, if (fadeWidth > 0f) 1f / fadeWidth else 0f)

        val farOn = farActive && farTexture != 0
        // Always written once the near cascade is on, so the shader never reads a stale far flag
        // from an earlier pass.
        GLWrapper.uniform1f(program.getUniformLocation("uSunShadowFarOn"), if (farOn) 1f else 0f)
        if (!farOn) return
        GLWrapper.activeTexture(33992) // GL_TEXTURE8
        GLWrapper.bindTexture(3553, farTexture) // GL_TEXTURE_2D
        GLWrapper.activeTexture(33984) // GL_TEXTURE0
        GLWrapper.uniformMatrix4fv(program.getUniformLocation("uSunShadowMatrixFar"), false, farMatrix)
        GLWrapper.uniform2f(program.getUniformLocation("uSunShadowTexelFar"), farTexelSize, farTexelSize)
        GLWrapper.uniform1f(program.getUniformLocation("uSunShadowBiasFar"), farDepthBias)
        GLWrapper.uniform1f(program.getUniformLocation("uSunShadowNormalOffsetFar"), farNormalOffset)
        GLWrapper.uniform1f(program.getUniformLocation("uSunShadowActorBiasFar"), farActorBias)
    }

    /**
     * Disable cascade sampling by uploading zero strength, without touching the
     * textures or matrices.
     */
    fun suspend(program: ShaderProgram) {
        val glStrength = program.getUniformLocation("uSunShadowStrength")
        // Only the strength is zeroed, so a later upload can turn sampling back on with the
        // bindings it sets again.
        if (glStrength >= 0) GLWrapper.uniform1f(glStrength, 0f)
    }
}
