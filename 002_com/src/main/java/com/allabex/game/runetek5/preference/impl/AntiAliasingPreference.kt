/*
 * Keeps a level from 0 to 2 that can change only on a hardware toolkit, as
 * ToolkitType.isHardwareToolkit judges from the shared toolkit preference's value. canSet and
 * canMod answer from that value at call time. validate resets the level to 0 only when the toolkit
 * is both active and not hardware, then clamps it to 0..2.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.graphics.ToolkitType
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!vca")
public class AntiAliasingPreference : Preference {

    @OriginalMember(owner = "client!vca", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(value: Int, clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!vca", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!vca", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int = 0

    @OriginalMember(owner = "client!vca", name = "b", descriptor = "(II)I")
    public override fun canSet(level: Int): Int {
        // Returns 1 for any level on a hardware toolkit and 3 otherwise; the requested level
        // itself is never read.
        val toolkit = gamePreferences!!.toolkit!!
        return if (ToolkitType.isHardwareToolkit(toolkit.getValue())) {
            1
        } else {
            3
        }
    }

    @OriginalMember(owner = "client!vca", name = "d", descriptor = "(I)Z")
    public fun canMod(): Boolean = ToolkitType.isHardwareToolkit(gamePreferences!!.toolkit!!.getValue())

    @OriginalMember(owner = "client!vca", name = "e", descriptor = "(I)I")
    public override fun getValue(): Int = value

    @OriginalMember(owner = "client!vca", name = "a", descriptor = "(II)V")
    public override fun setValue(value: Int) {
        this.value = value
    }

    @OriginalMember(owner = "client!vca", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        val toolkit = gamePreferences!!.toolkit!!
        // Both conditions are needed: while a non-hardware toolkit is inactive, the stored value
        // is left alone, so a stored 2 survives until the toolkit becomes active.
        if (toolkit.isActive() && !ToolkitType.isHardwareToolkit(gamePreferences!!.toolkit!!.getValue())) {
            value = 0
        }

        // The default is 0, so a value like -1 or 3 ends at 0, the same result as the non-hardware
        // reset.
        if (value < 0 || value > 2) {
            value = getDefaultValue()
        }
    }
}
