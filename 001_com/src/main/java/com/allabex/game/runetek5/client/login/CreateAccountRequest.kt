/*
 * Lists account-creation request outcomes, each tied to an integer code. AccountCreationStage
 * stores one in currentRequest through setCurrentRequest, and initAccountCreation resets it to
 * NOT_STARTED. value exposes the same code for Identifiable.
 */
package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.config.Identifiable

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CreateAccountRequest(
    @JvmField public val responseCode: Int,
) : Identifiable {
    NOT_STARTED(-2),
    AWAITING_RESPONSE(-3),
    SUCCESS(2),
    UNKNOWN_ERROR(3),
    USERNAME_UNAVAILABLE(9),
    INVALID_USERNAME(10),
    INVALID_PASSWORD(20),
    PASSWORD_TOO_SIMILAR(21),
    INVALID_DOB(30),
    EMAIL_ALREADY_IN_USE(31),
    INVALID_EMAIL(32),
    TERMS_NOT_ACCEPTED(33),
    TOO_MANY_ATTEMPTS(34),
    SERVER_UNAVAILABLE(38);

    /**
     * Mirrors responseCode; for example, EMAIL_ALREADY_IN_USE reports 31 as its Identifiable
     * value.
     */
    override val value: Int
        get() = responseCode

    companion object {
        @JvmStatic
        fun getAll(): Array<CreateAccountRequest> {
            val values: Array<CreateAccountRequest> = Array(14, { NOT_STARTED })
            values[0] = INVALID_USERNAME
            values[1] = PASSWORD_TOO_SIMILAR
            values[2] = INVALID_DOB
            values[3] = INVALID_EMAIL
            values[4] = NOT_STARTED
            values[5] = UNKNOWN_ERROR
            values[6] = EMAIL_ALREADY_IN_USE
            values[7] = TOO_MANY_ATTEMPTS
            values[8] = AWAITING_RESPONSE
            values[9] = USERNAME_UNAVAILABLE
            values[10] = SERVER_UNAVAILABLE
            values[11] = SUCCESS
            values[12] = INVALID_PASSWORD
            values[13] = TERMS_NOT_ACCEPTED
            return values
        }
    }
}
