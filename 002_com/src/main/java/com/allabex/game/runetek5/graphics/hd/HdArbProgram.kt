package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.toolkit.opengl.ProgramGL
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.lwjgl.opengl.ARBVertexProgram.GL_PROGRAM_ERROR_POSITION_ARB
import org.lwjgl.opengl.ARBVertexProgram.GL_PROGRAM_FORMAT_ASCII_ARB
import org.lwjgl.opengl.ARBVertexProgram.GL_VERTEX_PROGRAM_ARB

/**
 * Represents an OpenGL ARB program.
 *
 * @property glToolkit The toolkit instance to register the program with.
 * @param target The target type this ARB program binds to (e.g. `GL_VERTEX_PROGRAM_ARB`).
 * @property programId The integer identifier for the ARB program.
 */
@ObfGetter
public class HdArbProgram(private val glToolkit: HdToolkit?, target: Int, @JvmField public val programId: Int) {

    /**
     * Requests that the program is deleted when the object is garbage collected.
     */
    @Obfuscated("finalize")
    public fun finalize() {
        this.glToolkit!!.requestArbProgramCleanup(this.programId)
    }

    @ObfWrapper
    public companion object {

        /**
         * Assembles the given ARB program text into an OpenGL program valid for rendering purposes.
         *
         * @param glToolkit The toolkit instance to register the program with.
         * @param programString The ARB assembly program string.
         * @return an instance of [HdArbProgram] if the program was compiled and loaded successfully or `null` if there was an error.
         */
        @Obfuscated("f")
        @ObfGetter
        @JvmStatic
        public fun create(glToolkit: HdToolkit?, programString: String?): HdArbProgram? {
            // Only vertex programs are created here, whatever target is later passed to the
            // constructor.
            val id = HdGl.glGenProgramARB()
            HdGl.glBindProgramARB(GL_VERTEX_PROGRAM_ARB, id)
            HdGl.glProgramStringARB(GL_VERTEX_PROGRAM_ARB, GL_PROGRAM_FORMAT_ASCII_ARB, programString)

            // The error position must be read straight after glProgramStringARB, because it
            // reports the result of the last program load.
            HdGl.glGetIntegerv(GL_PROGRAM_ERROR_POSITION_ARB, ProgramGL.HANDLE, 0)
            return if (ProgramGL.HANDLE[0] == -1) { // -1 means no error
                // The program is unbound on both paths, so no program is left bound after create
                // returns.
                HdGl.glBindProgramARB(GL_VERTEX_PROGRAM_ARB, 0)
                HdArbProgram(glToolkit, GL_VERTEX_PROGRAM_ARB, id)
            } else {
                HdGl.glBindProgramARB(GL_VERTEX_PROGRAM_ARB, 0)
                null
            }
        }
    }
}
