package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.login.LoginProt
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * This class provides an array, OUTGOING_LOGIN_PACKETS, at an indicated offset for each outgoing packet.
 */
@OriginalClass("client!qa")
public class LoginProtTable {

    public companion object {
        /**
         * Indexed by LoginProt.id, so every id must be below 32.
         */
        @OriginalMember(owner = "client!qa", name = "s", descriptor = "[Lclient!hv;")
        private val OUTGOING_LOGIN_PACKETS: Array<LoginProt?> = arrayOfNulls(32)

        init {
            for (prot in LoginProt.loginProtValues()!!) {
                // An id of 32 or more throws during class initialisation, and a duplicate id
                // overwrites the earlier entry.
                OUTGOING_LOGIN_PACKETS[prot!!.id] = prot
            }
        }
    }
}
