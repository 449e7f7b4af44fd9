/*
 * Keeps a setting from 0 to 2 whose canSet accepts every level. Its only dependency is validate
 * forcing 2 when the shared game is Game.STELLAR_DAWN.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ph")
class IdleAnimationsOption : Preference {

    @OriginalMember(owner = "client!ph", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(value: Int, clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!ph", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!ph", name = "d", descriptor = "(I)I")
    public override fun getValue(): Int = value

    @OriginalMember(owner = "client!ph", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // This is forced before the range check, and 2 is in range, so that game always ends at 2
        // whatever value was stored.
        if (gamePreferences!!.game == Game.STELLAR_DAWN) {
            value = 2
        }

        if (value < 0 || value > 2) {
            // For other games, values outside 0..2, such as -1, fall back to the default of 1.
            value = getDefaultValue()
        }
    }

    @OriginalMember(owner = "client!ph", name = "b", descriptor = "(II)I")
    public override fun canSet(level: Int): Int = 1

    @OriginalMember(owner = "client!ph", name = "a", descriptor = "(II)V")
    public override fun setValue(value: Int) {
        // Stored unchecked; validate corrects the value later.
        this.value = value
    }

    @OriginalMember(owner = "client!ph", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int = 1

}
