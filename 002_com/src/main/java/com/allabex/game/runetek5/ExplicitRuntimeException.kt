package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.features.SmokeTest
import com.allabex.game.runetek5.tools.DebugDisplay
import kotlin.jvm.JvmStatic

/**
 * An error the client reports itself: what it was doing ([message]) and why ([cause]).
 */
public class ExplicitRuntimeException(message: String?, cause: Throwable?) : RuntimeException(message, cause) {

    public companion object {
        /** The last report, as it was written out. */
        @Volatile
        @JvmStatic
        public var lastReport: String? = null
            /**
             * Only reportError sets this. It is volatile, so other threads see the latest report.
             */
            private set

        /**
         * Reports an error: [message] (what was being done) and [throwable] (why), written to the
         * error output with the throwable's stack.
         */
        @JvmStatic
        public fun reportError(message: String?, throwable: Throwable?) {
            val stack = DebugDisplay.getStringFromThrowable(throwable)
            val report = buildString {
                append("Error report")
                if (message != null) {
                    append(": ").append(message)
                }
                // With an empty stack the separator is left off: message "loading" gives "Error
                // report: loading".
                if (stack.isNotEmpty()) {
                    append(" | ").append(stack)
                }
            }
            lastReport = report
            System.err.println(report)
            // The report is printed before SmokeTest.error is called, so it is out even if that
            // call throws.
            SmokeTest.error(message, throwable)
        }
    }
}
