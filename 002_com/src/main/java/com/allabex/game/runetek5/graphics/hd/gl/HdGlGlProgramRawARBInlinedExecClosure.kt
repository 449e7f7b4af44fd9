/*
 * Loads an ARB program from a raw byte array, if one is given.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlProgramRawARBInlinedExecClosure(
	private val bytes: ByteArray?,
	private val target: Int,
	private val program: Int,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		// A null array only resets arbErrorPosition to 0 and loads nothing.
		if (bytes == null) {
			HdGl.state.arbErrorPosition = 0
		} else {
			// The bytes are decoded as UTF-8 and cut at the first NUL character, so anything after
			// a terminator is dropped.
			val programString = bytes.decodeToString().substringBefore('\u0000')
			val errorPos = 0
			HdGl.loadArbProgram(target, program, programString, errorPos)
		}
	}
}
