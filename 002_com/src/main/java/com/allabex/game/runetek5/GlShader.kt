package com.allabex.game.runetek5

import com.allabex.game.runetek5.graphics.shader.OpenGlShader
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import kotlin.jvm.JvmStatic

/**
 * Compiles a GL shader for the GL post effects; the shader is an [OpenGlShader] (the same
 * compile, with the type before the toolkit as those callers pass it).
 */
object GlShader {
    @JvmStatic
    fun compile(type: Int, toolkit: OpenGlToolkit?, source: String): OpenGlShader? {
        // A null toolkit throws NullPointerException here. type and toolkit are swapped into
        // createShader's order.
        return OpenGlShader.createShader(toolkit!!, type, source)
    }
}
