/*
 * Holds a graphics quality level in 0..4 with a fixed default of 0. setValue stores any integer as
 * given, and validate enforces the range by replacing out-of-range values with the default. None
 * of these methods consult gamePreferences.
 */
package com.allabex.game.runetek5.preference

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * The graphics quality level.
 */
@OriginalClass("client!fv")
public class GraphicsQuality : Preference {

    @OriginalMember(owner = "client!fv", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(@OriginalArg(0) clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!fv", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(@OriginalArg(0) value: Int, @OriginalArg(1) clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!fv", name = "d", descriptor = "(I)I")
    public override fun getValue(): Int {
        return value
    }

    @OriginalMember(owner = "client!fv", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int {
        return 0
    }

    @OriginalMember(owner = "client!fv", name = "a", descriptor = "(II)V")
    public override fun setValue(@OriginalArg(1) value: Int) {
        this.value = value
    }

    /**
     * Returns 1 for every value.
     */
    @OriginalMember(owner = "client!fv", name = "b", descriptor = "(II)I")
    public override fun canSet(@OriginalArg(1) value: Int): Int {
        return 1
    }

    @OriginalMember(owner = "client!fv", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // Both bounds are inclusive, so 0 and 4 are kept, while 5 or -1 drop to the default of 0.
        if (value >= 0) {
            if (value <= 4) {
                return
            }
        }

        value = getDefaultValue()
    }
}
