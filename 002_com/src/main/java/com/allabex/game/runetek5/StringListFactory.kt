/*
 * Both functions return a new StringList built with the arguments 1 and false. create only
 * delegates, so each call gives a separate instance.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.core.datastruct.StringList

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object StringListFactory {

    @JvmStatic
    @OriginalMember(owner = "client!mu", name = "a", descriptor = "(BI)Lclient!bo;")
    fun createStringList(): StringList {
        return StringList(1, false)
    }

    @JvmStatic
    @OriginalMember(owner = "client!iia", name = "a", descriptor = "(B)Lclient!bo;")
    fun create(): StringList = createStringList()
}
