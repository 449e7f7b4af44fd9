package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import org.lwjgl.opengl.ARBShaderObjects.GL_OBJECT_COMPILE_STATUS_ARB

/** One compiled GLSL shader object of the HD toolkit, linked into programs by HdProgram.link. */
public class HdShader private constructor(private val glToolkit: HdToolkit?, @JvmField public val handle: Long, @JvmField public val type: Int) {

    /** Deletion is handed to the toolkit as a request, as for programs. */
    protected fun finalize() {
        // Nothing is requested when glToolkit is null. A failed compile deletes its handle
        // directly and never builds an HdShader.
        glToolkit?.requestShaderProgramCleanup(handle)
    }

    public companion object {
        /**
         * Shared scratch array. Index 0 takes the compile status and index 1 the log length, and
         * the log call then overwrites index 0.
         */
        private val STATUS = IntArray(2)

        /** Compiles source as a shader of the given type; on failure prints the log and returns null. */
        @JvmStatic
        public fun compile(type: Int, glToolkit: HdToolkit?, source: String?): HdShader? {
            val handle = HdGl.glCreateShaderObjectARB(type)
            HdGl.glShaderSourceARB(handle, source)
            HdGl.glCompileShaderARB(handle)
            HdGl.glGetObjectParameterivARB(handle, GL_OBJECT_COMPILE_STATUS_ARB, STATUS, 0)
            if (STATUS[0] == 0) {
                println("Shader compile failed:")
                HdGl.glGetObjectParameterivARB(handle, HdGl.GL_OBJECT_INFO_LOG_LENGTH_ARB, STATUS, 1)
                // The length counts the terminating NUL, so 1 means an empty log.
                if (STATUS[1] > 1) {
                    val log = ByteArray(STATUS[1])
                    HdGl.glGetInfoLogARB(handle, STATUS[1], STATUS, 0, log, 0)
                    println(String(log))
                }
                HdGl.glDeleteObjectARB(handle)
                return null
            }
            return HdShader(glToolkit, handle, type)
        }
    }
}
