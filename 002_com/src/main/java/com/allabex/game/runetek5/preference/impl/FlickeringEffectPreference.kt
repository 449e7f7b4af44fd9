/*
 * Keeps a setting whose only legal values are 0 and 1 and that depends on no other preference.
 * canSet accepts every level, and validate is the only place the value is corrected.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!aj")
public class FlickeringEffectPreference : Preference {

    @OriginalMember(owner = "client!aj", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!aj", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(value: Int, clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!aj", name = "d", descriptor = "(I)I")
    public override fun getValue(): Int = value

    @OriginalMember(owner = "client!aj", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // Anything other than 0 or 1, for example 2 or -1, reverts to the default of 1 rather than
        // to 0.
        if (value != 1 && value != 0) {
            value = getDefaultValue()
        }
    }

    @OriginalMember(owner = "client!aj", name = "b", descriptor = "(II)I")
    public override fun canSet(level: Int): Int = 1

    @OriginalMember(owner = "client!aj", name = "a", descriptor = "(II)V")
    public override fun setValue(value: Int) {
        // No range check is done here; a value of 5 is kept until validate is called.
        this.value = value
    }

    @OriginalMember(owner = "client!aj", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int = 1

}
