/*
 * Holds a 0/1 custom cursor preference with a fixed default of 1. None of its methods read
 * gamePreferences. setValue accepts any integer, and validate returns anything other than 0 or 1
 * to the default.
 */
package com.allabex.game.runetek5.preference

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Whether custom cursors are used.
 */
@OriginalClass("client!wca")
public class CustomCursorsPreference : Preference {

    @OriginalMember(owner = "client!wca", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(@OriginalArg(0) clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!wca", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(@OriginalArg(0) value: Int, @OriginalArg(1) clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!wca", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int {
        return 1
    }

    /**
     * The two early returns keep 0 and 1 unchanged. Anything else, such as -1 or 2, becomes 1.
     */
    @OriginalMember(owner = "client!wca", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        if (value == 1) {
            return
        }
        if (value == 0) {
            return
        }
        value = getDefaultValue()
    }

    @OriginalMember(owner = "client!wca", name = "a", descriptor = "(II)V")
    public override fun setValue(@OriginalArg(1) value: Int) {
        this.value = value
    }

    /**
     * Returns 1 for every value.
     */
    @OriginalMember(owner = "client!wca", name = "b", descriptor = "(II)I")
    public override fun canSet(@OriginalArg(1) value: Int): Int {
        return 1
    }

    @OriginalMember(owner = "client!wca", name = "d", descriptor = "(I)I")
    public override fun getValue(): Int {
        return this.value
    }
}
