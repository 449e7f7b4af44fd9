/*
 * Wraps a linked OpenGL program handle and builds it from compiled shader wrappers. link needs
 * both a vertex and a fragment shader, then hands them to addShaders, which checks every handle,
 * creates a program, attaches, links and reads the status. A failed link returns null. The static
 * BUFFER is scratch space shared by all calls: slot 0 holds the link status and slot 1 the log
 * length.
 */
package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import prinevio.OpenGL
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class OpenGLShaderManager(@JvmField val activeToolkit: OpenGlToolkit, @JvmField val programHandle: Int) {
    /**
     * On garbage collection, passes the program handle to the toolkit's cleanup request instead of
     * deleting it here.
     */
    protected fun finalize() {
        activeToolkit.requestShaderProgramCleanup(programHandle.toLong())
    }

    companion object {

        @JvmField
        val BUFFER = IntArray(2)
        /** Links a program of [vertex] and [fragment] shaders; null when either is missing or linking fails. */
        @JvmStatic
        fun link(toolkit: OpenGlToolkit, vertex: OpenGlShader?, fragment: OpenGlShader?): OpenGLShaderManager? {
            if (vertex == null || fragment == null) return null
            return addShaders(toolkit, arrayOf(vertex, fragment))
        }

        @JvmStatic
        fun addShaders(toolkit: OpenGlToolkit, openglShaders: Array<OpenGlShader>): OpenGLShaderManager? {
            for (shader in openglShaders) {
                if (shader == null || shader.shaderHandle <= 0) {
                    return null
                }
            }

            val programHandle = OpenGL.glCreateProgram()
            for (shader in openglShaders) {
                OpenGL.glAttachShader(programHandle, shader.shaderHandle)
            }
            OpenGL.glLinkProgram(programHandle)
            OpenGL.glGetProgramiv(programHandle, OpenGL.GL_LINK_STATUS, BUFFER, 0)
            if (BUFFER[0] == 0) {
                // Writes the log length into slot 1, so the link status in slot 0 survives for the
                // check below.
                OpenGL.glGetProgramiv(programHandle, OpenGL.GL_INFO_LOG_LENGTH, BUFFER, 1)
                if (BUFFER[1] > 1) {
                    val infoLogBuffer = ByteArray(BUFFER[1])
                    OpenGL.glGetProgramInfoLog(programHandle, BUFFER[1], BUFFER, 1, infoLogBuffer, 0)
                }
                if (BUFFER[0] == OpenGL.GL_FALSE) {
                    // Detaches each shader and deletes the program, so a failed link leaves no
                    // program handle behind.
                    for (shader in openglShaders) {
                        OpenGL.glDetachShader(programHandle, shader.shaderHandle)
                    }
                    OpenGL.glDeleteProgram(programHandle)
                    return null
                }
            }
            return OpenGLShaderManager(toolkit, programHandle)
        }
    }
}
