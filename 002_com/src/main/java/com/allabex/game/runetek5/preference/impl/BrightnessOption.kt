/*
 * Keeps a level from 0 to 4 with no dependency on other preferences. canSet accepts every level,
 * and only validate ever corrects the value.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!od")
public class BrightnessOption : Preference {

    @OriginalMember(owner = "client!od", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(value: Int, clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!od", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!od", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        if (value < 0 || value > 4) {
            value = getDefaultValue()
        }
    }

    @OriginalMember(owner = "client!od", name = "a", descriptor = "(II)V")
    public override fun setValue(value: Int) {
        // Stored without a range check, so an out-of-range value stays in place until validate
        // runs.
        this.value = value
    }

    @OriginalMember(owner = "client!od", name = "f", descriptor = "(I)I")
    public override fun getValue(): Int = value

    @OriginalMember(owner = "client!od", name = "b", descriptor = "(II)I")
    public override fun canSet(level: Int): Int = 1

    @OriginalMember(owner = "client!od", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int = 3

}
