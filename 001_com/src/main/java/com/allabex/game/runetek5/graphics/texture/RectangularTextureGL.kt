package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.graphics.shader.OpenGLShaderManager
import com.allabex.game.runetek5.graphics.shader.OpenGlShader
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import org.lwjgl.opengl.GL20
import prinevio.OpenGL
import kotlin.jvm.JvmField

/**
 * The GL toolkit's bloom, one pass of the framebuffer compositor over the scene held in a rectangle
 * texture. It works as the modern toolkit's bloom does (ModernBloomPass and its bloom shaders): the
 * bright part of each texel is its colour scaled by how far its luma passes [whitePoint]; that is
 * blurred with the 1-4-6-4-1 kernel in both directions, one step being a texel of a 256-wide image;
 * the result is the scene times max([brightpass], 1) plus the blurred bright part times [bloom].
 */
class RectangularTextureGL(toolkit: OpenGlToolkit) : PostProcessEffect(toolkit) {
    /**
     * Null until createShaders links a program, and again after destroy; draw dereferences it
     * without a check.
     */
    private var program: OpenGLShaderManager? = null
    private var width = 1
    private var height = 1

    /** Needs rectangle textures and GLSL fragment shaders. */
    fun rectangularTextureSupport(): Boolean = activeToolkit.arbRectangleTexturesSupported && activeToolkit.arbFragmentShader

    override fun createShaders(): Boolean {
        // 35632 = GL_FRAGMENT_SHADER
        val fragment = OpenGlShader.createShader(activeToolkit, 35632, FRAGMENT_SOURCE) ?: return false
        program = OpenGLShaderManager.addShaders(activeToolkit, arrayOf(fragment))
        return program != null
    }

    override fun displayPresent(): Boolean = program != null

    override fun calculateMipmaps(s: Int, t: Int) {
        // The blur step is one texel of a 256-wide copy of the s x t image.
        width = s
        height = t
    }

    override fun draw(texture: OpenGl2DTexture) {
        // Throws NullPointerException unless createShaders succeeded since the last destroy;
        // displayPresent tells whether it did.
        val handle = program!!.programHandle
        activeToolkit.setActiveTexture(texture)
        OpenGL.glUseProgram(handle)
        // The scene is read from texture unit 0.
        GL20.glUniform1i(GL20.glGetUniformLocation(handle, "scene"), 0)
        // Rectangle textures are addressed in texels, so a 1024 x 768 scene gives a step of (4, 3)
        // texels, one texel of a 256 x 256 copy.
        GL20.glUniform2f(GL20.glGetUniformLocation(handle, "step"), width / 256.0f, height / 256.0f)
        // The shader reads these as params.x, params.y and params.z.
        GL20.glUniform3f(GL20.glGetUniformLocation(handle, "params"), whitePoint, bloom, brightpass)
    }

    /**
     * Undoes draw: no program and no texture are bound afterwards.
     */
    override fun resetTexture() {
        OpenGL.glUseProgram(0)
        activeToolkit.setActiveTexture(null)
    }

    override fun destroy() {
        // The program is deleted by its own cleanup on the GL thread once unreferenced.
        program = null
    }

    companion object {
        /** Luma above which a texel glows; 1 (the default) lets nothing glow. */
        @JvmField
        var whitePoint = 1.0f

        /** Strength of the added glow. */
        @JvmField
        var bloom = 0.0f

        /** Scale of the scene itself, at least 1. */
        @JvmField
        var brightpass = 1.0f

        /**
         * Each axis's weights sum to 1, so the 25 taps sum to 1 and an evenly bright area keeps
         * its level. The 0.0001 floor keeps black texels from dividing by zero.
         */
        private const val FRAGMENT_SOURCE = """#version 110
#extension GL_ARB_texture_rectangle : require
uniform sampler2DRect scene;
uniform vec2 step;
uniform vec3 params;

vec3 bright(vec2 uv) {
    vec3 c = texture2DRect(scene, uv).rgb;
    float luma = dot(c, vec3(0.2126, 0.7152, 0.0722));
    return c * max(luma - params.x, 0.0) / max(luma, 0.0001);
}

void main() {
    float w[5];
    w[0] = 0.0625; w[1] = 0.25; w[2] = 0.375; w[3] = 0.25; w[4] = 0.0625;
    vec2 uv = gl_TexCoord[0].xy;
    vec3 glow = vec3(0.0);
    for (int i = 0; i < 5; i++) {
        for (int j = 0; j < 5; j++) {
            glow += w[i] * w[j] * bright(uv + vec2(float(i - 2), float(j - 2)) * step);
        }
    }
    vec4 c = texture2DRect(scene, uv);
    gl_FragColor = vec4(c.rgb * max(params.z, 1.0) + glow * params.y, c.a);
}
"""
    }
}
