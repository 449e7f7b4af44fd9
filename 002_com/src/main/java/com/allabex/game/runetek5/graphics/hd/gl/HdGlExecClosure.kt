package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Wraps a GL routine so it can be run later.
 * @param [op] The work to run when invoked.
 */
public class HdGlExecClosure(private val op: () -> Unit) : () -> Unit {

    /**
     * Runs the wrapped routine.
     */
    private fun execute() {
        op()
    }

    override fun invoke() {
        // invoke only forwards to execute, so the wrapped routine runs once per invocation and may
        // be replayed any number of times.
        execute()
    }
}
