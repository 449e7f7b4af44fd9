/*
 * Keeps a setting from 0 to 2 that is locked to 0 under low memory or while the shared textures
 * preference is 0. canSet, canMod and validate all read those two conditions from gamePreferences
 * at call time, so a textures change affects the stored value only when validate runs again.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!mca")
public class HardShadowsOption : Preference {

    @OriginalMember(owner = "client!mca", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(value: Int, clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!mca", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!mca", name = "b", descriptor = "(II)I")
    public override fun canSet(level: Int): Int {
        // Returns 3 for every level when either condition holds and 1 otherwise; the level itself
        // is not read.
        return if (gamePreferences!!.isLowMemoryJava() || gamePreferences!!.textures!!.getValue() == 0) {
            3
        } else {
            1
        }
    }

    @OriginalMember(owner = "client!mca", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // Both forcing checks run before the range check, so a stored 9 with textures at 0 ends as
        // 0 rather than the default 2.
        if (gamePreferences!!.isLowMemoryJava()) {
            value = 0
        }

        if (gamePreferences!!.textures!!.getValue() == 0) {
            value = 0
        }

        if (value < 0 || value > 2) {
            value = getDefaultValue()
        }
    }

    @OriginalMember(owner = "client!mca", name = "a", descriptor = "(II)V")
    public override fun setValue(value: Int) {
        this.value = value
    }

    @OriginalMember(owner = "client!mca", name = "d", descriptor = "(I)Z")
    public fun canMod(): Boolean {
        return if (gamePreferences!!.isLowMemoryJava()) {
            false
        } else {
            gamePreferences!!.textures!!.getValue() != 0
        }
    }

    @OriginalMember(owner = "client!mca", name = "e", descriptor = "(I)I")
    public override fun getValue(): Int = value

    @OriginalMember(owner = "client!mca", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int = 2

}
