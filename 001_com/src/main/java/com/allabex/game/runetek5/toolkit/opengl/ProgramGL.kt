/*
 * Wraps an ARB vertex program handle: generateProgram binds a new program, uploads ASCII source,
 * reads the error position into the shared HANDLE array and unbinds, and finalize passes the
 * handle to the toolkit for cleanup.
 */
package com.allabex.game.runetek5.toolkit.opengl

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import prinevio.OpenGL

public class ProgramGL(
    @JvmField public val toolkit: OpenGlToolkit,
    @JvmField public val programHandle: Int,
) {

    protected fun finalize() {
        toolkit.requestArbProgramCleanup(programHandle)
    }

    public companion object {
        /**
         * One-element buffer that glGetIntegerv fills with the error position in generateProgram.
         */
        @JvmField
        public val HANDLE = IntArray(1)

        // 34336 = GL_VERTEX_PROGRAM_ARB
        @JvmStatic
        public fun generateProgram(toolkit: OpenGlToolkit, programCode: String): ProgramGL? {
            val programLocation = OpenGL.glGenProgramARB()
            OpenGL.glBindProgramARB(34336, programLocation)
            OpenGL.glProgramStringARB(34336, GLConstants.GL_PROGRAM_FORMAT_ASCII_ARB, programCode)
            OpenGL.glGetIntegerv(GLConstants.GL_PROGRAM_ERROR_POSITION_ARB, HANDLE, 0)
            // An error position of -1 means the source compiled; any other position returns null.
            return if (HANDLE[0] != -1) {
                OpenGL.glBindProgramARB(34336, 0)
                null
            } else {
                OpenGL.glBindProgramARB(34336, 0)
                ProgramGL(toolkit, programLocation)
            }
        }
    }
}
