/*
 * Keeps an integer setting in the range 0 to 2 whose availability follows the shared
 * GamePreferences, reading its low-memory flag and the groundBlending setting. Every check
 * dereferences gamePreferences, so it must be non-null before canSet, validate or canMod run.
 */
package com.allabex.game.runetek5.preference

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!tl")
class WaterDetailOption : Preference {

    @OriginalMember(owner = "client!tl", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(value: Int, clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!tl", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!tl", name = "b", descriptor = "(II)I")
    public override fun canSet(level: Int): Int {
        // Low memory returns 3 for any level, even 0. Otherwise a nonzero level returns 2 unless
        // groundBlending is 1, so level 2 with groundBlending 0 gives 2, while level 0 gives 1.
        if (gamePreferences!!.isLowMemoryJava()) {
            return 3
        } else if (level != 0 && gamePreferences!!.groundBlending!!.getValue() != 1) {
            return 2
        }

        return 1
    }

    @OriginalMember(owner = "client!tl", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int = 1

    @OriginalMember(owner = "client!tl", name = "e", descriptor = "(I)I")
    public override fun getValue(): Int = value

    @OriginalMember(owner = "client!tl", name = "a", descriptor = "(II)V")
    public override fun setValue(value: Int) {
        this.value = value
    }

    @OriginalMember(owner = "client!tl", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // Low memory forces 0 before the range check runs. An out-of-range value such as 5 falls
        // back to the default of 1.
        if (gamePreferences!!.isLowMemoryJava()) {
            value = 0
        }

        if (value < 0 || value > 2) {
            value = getDefaultValue()
        }
    }

    @OriginalMember(owner = "client!tl", name = "f", descriptor = "(I)Z")
    public fun canMod(): Boolean = !gamePreferences!!.isLowMemoryJava()

}
