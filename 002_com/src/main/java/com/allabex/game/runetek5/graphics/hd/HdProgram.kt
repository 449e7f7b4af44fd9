/*
 * Links compiled shader objects into a GL program through the ARB shader-object calls and wraps
 * the resulting handle. The companion's link returns null whenever linking cannot start or fails.
 * The finalizer passes the handle to the toolkit's cleanup request rather than calling GL itself.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.shader.OpenGLShaderManager
import lang.decodeDefaultCharset

public class HdProgram {
    @JvmField
    val programHandle: Long
    private val glToolkit: HdToolkit?

    constructor(glToolkit: HdToolkit?, program: Long, shaders: Array<HdShader?>?) {
        programHandle = program
        this.glToolkit = glToolkit
    }

    protected fun finalize() {
        glToolkit!!.requestShaderProgramCleanup(programHandle)
    }

    companion object {
        /**
         * The vararg overload copies the shaders into a nullable array and delegates to the array
         * form.
         */
        @JvmStatic
        @JvmName("linkShaders")
        fun link(glToolkit: HdToolkit?, vararg shaders: HdShader): HdProgram? = link(glToolkit, arrayOf<HdShader?>(*shaders))

        @JvmStatic
        fun link(glToolkit: HdToolkit?, shaders: Array<HdShader?>?): HdProgram? {
            // Each entry is checked before any GL object is created, so a null shader or a handle
            // of zero or below returns null with nothing to release.
            for (i in shaders!!.indices) {
                if (shaders[i] == null) {
                    return null
                }
                if (shaders[i]!!.handle <= 0L) {
                    return null
                }
            }

            val program = HdGl.glCreateProgramObjectARB()
            for (j in shaders.indices) {
                HdGl.glAttachObjectARB(program, shaders[j]!!.handle)
            }
            HdGl.glLinkProgramARB(program)
            // Link status is written to slot 0 of the shared OpenGLShaderManager.BUFFER, and slot
            // 1 then holds the info log length.
            HdGl.glGetObjectParameterivARB(program, HdGl.GL_OBJECT_LINK_STATUS_ARB, OpenGLShaderManager.BUFFER, 0)
            if (OpenGLShaderManager.BUFFER[0] == 0) {
                println("Shader linking failed:")
                HdGl.glGetObjectParameterivARB(program, HdGl.GL_OBJECT_INFO_LOG_LENGTH_ARB, OpenGLShaderManager.BUFFER,
                        1)
                // The reported length counts the terminating null, so a length of 1 means the log
                // is empty and nothing is printed.
                if (OpenGLShaderManager.BUFFER[1] > 1) {
                    val responseArray = ByteArray(OpenGLShaderManager.BUFFER[1])
                    HdGl.glGetInfoLogARB(program, OpenGLShaderManager.BUFFER[1], OpenGLShaderManager.BUFFER, 1,
                            responseArray, 0)
                    val responseString = decodeDefaultCharset(responseArray)
                    println(responseString)
                }

                if (OpenGLShaderManager.BUFFER[0] == 0) {
                    // Each shader is detached before the program is deleted, and the shader
                    // objects themselves are left alone.
                    for (k in shaders.indices) {
                        HdGl.glDetachObjectARB(program, shaders[k]!!.handle)
                    }
                    HdGl.glDeleteObjectARB(program)
                    return null
                }
            }

            return HdProgram(glToolkit, program, shaders)
        }
    }
}
