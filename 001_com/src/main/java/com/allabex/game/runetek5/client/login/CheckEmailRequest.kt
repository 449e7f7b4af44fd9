/*
 * Lists check-email request states as Identifiable values, each with the fixed code given in its
 * constructor.
 */
package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.config.Identifiable

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CheckEmailRequest constructor(public override val value: Int) : Identifiable {
    DEFAULT(-2),
    SENT_REQUEST(-3),
    UNUSED_2(2),
    RECEIVED_RESPONSE(3),
    UNUSED_21(21),
    UNUSED_20(20);

    companion object {
        @JvmStatic
        fun getValues(): Array<Identifiable> {
            val values: Array<Identifiable> = Array(6, { DEFAULT })
            values[0] = SENT_REQUEST
            values[1] = UNUSED_21
            values[2] = UNUSED_20
            values[3] = RECEIVED_RESPONSE
            values[4] = DEFAULT
            values[5] = UNUSED_2
            return values
        }
    }
}
