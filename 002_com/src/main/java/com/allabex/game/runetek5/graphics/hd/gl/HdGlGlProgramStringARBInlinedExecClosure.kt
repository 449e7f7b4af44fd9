/*
 * Passes the captured program string, which may be null, to HdGl.loadArbProgram for the target and
 * program with an error position of 0.
 */
package com.allabex.game.runetek5.graphics.hd.gl

internal class HdGlGlProgramStringARBInlinedExecClosure(
	private val target: Int,
	private val program: Int,
	private val string: String?,
) : () -> Unit {
	override fun invoke() = execute()

	fun execute() {
		val errorPos = 0
		HdGl.loadArbProgram(target, program, string, errorPos)
	}
}
