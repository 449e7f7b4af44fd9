/*
 * Maps account-creation response codes to enum constants, each holding an integer opcode that
 * value also returns.
 */
package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.config.Identifiable

public enum class AccountCreationResponseOpcodes(@JvmField public val opcode: Int) : Identifiable {
    NONE(-1),
    AWAITING_RESPONSE(-2),
    NOT_STARTED(-3),
    CONNECTION_ERROR(-4),
    CONNECTION_FAILED(-5),
    CONTINUE(2),
    NAME_UNAVAILABLE(3),
    ACCOUNT_CREATION_DISABLED(7),
    ALREADY_LOGGED_IN(9),
    CLIENT_HAS_BEEN_UPDATED(37),
    ;

    override val value: Int get() = this.opcode

    public companion object {
        /**
         * Builds a new array on each access, not in declaration order, so index positions differ
         * from entries.
         */
        @JvmStatic
        public val values: Array<AccountCreationResponseOpcodes> get() = arrayOf(NOT_STARTED, CLIENT_HAS_BEEN_UPDATED, CONTINUE, ALREADY_LOGGED_IN, AWAITING_RESPONSE, NAME_UNAVAILABLE, CONNECTION_ERROR, ACCOUNT_CREATION_DISABLED, NONE, CONNECTION_FAILED)
        /**
         * Reads AccountCreationStage.RECEIVED_RESPONSE on each access and yields AWAITING_RESPONSE
         * while it is null.
         */
        @JvmStatic
        public val receivedResponse: AccountCreationResponseOpcodes get() = AccountCreationStage.RECEIVED_RESPONSE ?: AWAITING_RESPONSE
    }
}
