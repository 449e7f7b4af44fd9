/*
 * Holds a fixed table of login protocol values, each an immutable LoginProt with an integer id.
 * The companion builds fourteen instances once, when it is first loaded. It gives some of them
 * purpose names that are aliases of the same objects, and it exposes all fourteen through
 * loginProtValues. Because an alias shares its instance, an alias and its numbered constant are
 * equal by identity.
 */
package com.allabex.game.runetek5.client.login

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Instances are compared by reference, since no equals or hashCode is overridden, so two LoginProt
 * objects built with the same id would still be different values.
 */
@OriginalClass("client!hv")
class LoginProt @OriginalMember(owner = "client!hv", name = "<init>", descriptor = "(II)V") constructor(
    @OriginalArg(0)
    @OriginalMember(owner = "client!hv", name = "a", descriptor = "I")
    @JvmField
    val id: Int,
    @OriginalArg(1)
    size: Int
) {

    /**
     * Turning a LoginProt into a string always fails, so string templates or logging that include
     * one throw IllegalStateException; print id instead.
     */
    @OriginalMember(owner = "client!hv", name = "toString", descriptor = "()Ljava/lang/String;")
    override fun toString(): String {
        throw IllegalStateException()
    }

    companion object {
        /**
         * The fourteen constants below are declared out of order, and their ids run from 14 to 28;
         * no constant uses 25.
         */
        @OriginalMember(owner = "client!qa", name = "j", descriptor = "Lclient!hv;")
        @JvmField
        val prot6: LoginProt = LoginProt(19, -2)

        @OriginalMember(owner = "client!qa", name = "m", descriptor = "Lclient!hv;")
        @JvmField
        val prot9: LoginProt = LoginProt(22, -2)

        @OriginalMember(owner = "client!qa", name = "h", descriptor = "Lclient!hv;")
        @JvmField
        val prot4: LoginProt = LoginProt(17, 0)

        @OriginalMember(owner = "client!qa", name = "l", descriptor = "Lclient!hv;")
        @JvmField
        val prot8: LoginProt = LoginProt(21, 9)

        @OriginalMember(owner = "client!qa", name = "k", descriptor = "Lclient!hv;")
        @JvmField
        val prot7: LoginProt = LoginProt(20, 6)

        @OriginalMember(owner = "client!qa", name = "d", descriptor = "Lclient!hv;")
        @JvmField
        val prot1: LoginProt = LoginProt(14, 0)

        @OriginalMember(owner = "client!qa", name = "r", descriptor = "Lclient!hv;")
        @JvmField
        val prot14: LoginProt = LoginProt(28, -2)

        @OriginalMember(owner = "client!qa", name = "g", descriptor = "Lclient!hv;")
        @JvmField
        val prot3: LoginProt = LoginProt(16, -2)

        @OriginalMember(owner = "client!qa", name = "f", descriptor = "Lclient!hv;")
        @JvmField
        val prot2: LoginProt = LoginProt(15, 4)

        @OriginalMember(owner = "client!qa", name = "p", descriptor = "Lclient!hv;")
        @JvmField
        val prot12: LoginProt = LoginProt(26, 0)

        @OriginalMember(owner = "client!qa", name = "q", descriptor = "Lclient!hv;")
        @JvmField
        val prot13: LoginProt = LoginProt(27, 0)

        @OriginalMember(owner = "client!qa", name = "o", descriptor = "Lclient!hv;")
        @JvmField
        val prot11: LoginProt = LoginProt(24, -1)

        @OriginalMember(owner = "client!qa", name = "i", descriptor = "Lclient!hv;")
        @JvmField
        val prot5: LoginProt = LoginProt(18, -2)

        @OriginalMember(owner = "client!qa", name = "n", descriptor = "Lclient!hv;")
        @JvmField
        val prot10: LoginProt = LoginProt(23, 4)

        /** Opens a connection for the first step of account creation. */
        @JvmField
        val CREATE_ACCOUNT_CONNECT: LoginProt = prot9

        /** Sends the filled account-creation form. */
        @JvmField
        val ACCOUNT_CREATE_CONNECT_REQUEST: LoginProt = prot5

        /** Asks whether a username is free. */
        @JvmField
        val ACCOUNT_CREATE_AVAILABLE_REQUEST: LoginProt = prot14

        /** A game world login. */
        @JvmField
        val GAMELOGIN: LoginProt = prot3

        /** A lobby login. */
        @JvmField
        val LOBBYLOGIN: LoginProt = prot6

        /**
         * Builds a fresh array on each call, ordered prot1 to prot14, which is also ascending id
         * order, and the aliases add no extra entries. For example, index 10 holds id 24 and index
         * 11 holds id 26, so past the gap an index is not the id minus 14. The result is never
         * null despite its nullable type.
         */
        @OriginalMember(owner = "client!ce", name = "b", descriptor = "(B)[Lclient!hv;")
        @JvmStatic
        fun loginProtValues(): Array<LoginProt?>? {
            return arrayOf(prot1, prot2, prot3, prot4, prot5, prot6, prot7, prot8, prot9, prot10, prot11, prot12, prot13, prot14)
        }
    }
}
