/*
 * Plain mutable holder that pairs a QuickchatMessageType with an int id and an optional int array;
 * the fields start null or zero.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.quickchat.QuickchatMessageType

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!iia")
public class QuickChatPhrase {
    @JvmField
    @OriginalMember(owner = "client!iia", name = "d", descriptor = "Lclient!td;")
    public var type: QuickchatMessageType? = null

    @JvmField
    @OriginalMember(owner = "client!iia", name = "e", descriptor = "I")
    public var id: Int = 0

    /**
     * Stays null until a caller sets it, and nothing here ties its length to the type.
     */
    @JvmField
    @OriginalMember(owner = "client!iia", name = "g", descriptor = "[I")
    public var values: IntArray? = null
}
