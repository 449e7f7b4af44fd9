/*
 * Compiles one GLSL source string into a shader object wrapped with its toolkit. createShader
 * creates the shader, uploads the source, compiles it, then reads the status into the shared
 * FETCHED_SHADER_PARAMETERS array, with slot 0 for the status and slot 1 for the log length. A
 * failed compile prints any log, deletes the shader and returns null.
 */
package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import prinevio.OpenGL
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class OpenGlShader(@JvmField val activeToolkit: OpenGlToolkit, @JvmField val shaderHandle: Int) {
    @Throws(Throwable::class)
    protected fun finalize() {
        activeToolkit.requestShaderProgramCleanup(shaderHandle.toLong())
    }

    companion object {
        @JvmField
        val FETCHED_SHADER_PARAMETERS = IntArray(2)
        @JvmStatic
        fun createShader(toolkit: OpenGlToolkit, shaderType: Int, source: String): OpenGlShader? {
            val shaderHandle = OpenGL.glCreateShader(shaderType)
            OpenGL.glShaderSource(shaderHandle, source)
            OpenGL.glCompileShader(shaderHandle)
            OpenGL.glGetShaderiv(shaderHandle, OpenGL.GL_COMPILE_STATUS, FETCHED_SHADER_PARAMETERS, 0)
            if (FETCHED_SHADER_PARAMETERS[0] == 0) {
                OpenGL.glGetShaderiv(shaderHandle, OpenGL.GL_INFO_LOG_LENGTH, FETCHED_SHADER_PARAMETERS, 1)
                // A length of 1 or less holds at most the terminator, so no log is printed.
                if (FETCHED_SHADER_PARAMETERS[1] > 1) {
                    val shaderInfoLog = ByteArray(FETCHED_SHADER_PARAMETERS[1])
                    OpenGL.glGetShaderInfoLog(shaderHandle, FETCHED_SHADER_PARAMETERS[1], FETCHED_SHADER_PARAMETERS, 1, shaderInfoLog, 0)
                    val logString: String = shaderInfoLog.toString(Charsets.UTF_8)
                    println(logString)
                }
                if (FETCHED_SHADER_PARAMETERS[0] == OpenGL.GL_FALSE) {
                    OpenGL.glDeleteShader(shaderHandle)
                    return null
                }
            }
            return OpenGlShader(toolkit, shaderHandle)
        }
    }
}
