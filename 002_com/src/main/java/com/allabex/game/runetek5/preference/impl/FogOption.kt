/*
 * Keeps a 0/1 setting that may be nonzero only while the shared groundBlending preference is 1.
 * canSet and validate both read groundBlending's current value, so a change there reaches this
 * stored value only when validate runs again.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!sba")
class FogOption : Preference {

    @OriginalMember(owner = "client!sba", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!sba", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(value: Int, clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!sba", name = "b", descriptor = "(II)I")
    public override fun canSet(level: Int): Int {
        return if (level == 0 || gamePreferences!!.groundBlending!!.getValue() == 1) 1 else 2
    }

    @OriginalMember(owner = "client!sba", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // The dependency is checked before the range. A stored 3 with groundBlending 0 therefore
        // becomes 0, not the default 1.
        if (value != 0 && gamePreferences!!.groundBlending!!.getValue() != 1) {
            value = 0
        }

        if (value < 0 || value > 1) {
            value = getDefaultValue()
        }
    }

    @OriginalMember(owner = "client!sba", name = "d", descriptor = "(I)I")
    public override fun getValue(): Int = value

    @OriginalMember(owner = "client!sba", name = "a", descriptor = "(II)V")
    public override fun setValue(value: Int) {
        this.value = value
    }

    @OriginalMember(owner = "client!sba", name = "e", descriptor = "(I)Z")
    public fun canMod(): Boolean = true

    @OriginalMember(owner = "client!sba", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int = 1

}
