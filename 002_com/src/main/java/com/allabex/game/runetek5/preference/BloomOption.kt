/*
 * Holds a 0/1 bloom preference tied to the rendering toolkit chosen in the owning GamePreferences.
 * canSet, canMod and validate each read gamePreferences.toolkit and pass its value to
 * ToolkitType.isHardwareToolkit. Both gamePreferences and its toolkit must therefore be non-null
 * before any of them is called. The default is 0, and validate forces 0 when an active toolkit is
 * not a hardware one.
 */
package com.allabex.game.runetek5.preference

import com.allabex.game.runetek5.graphics.ToolkitType
import com.allabex.game.runetek5.preference.impl.ToolkitOption
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * The rendering toolkit bloom effect.
 */
@OriginalClass("client!av")
public class BloomOption : Preference {

    @OriginalMember(owner = "client!av", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(@OriginalArg(0) clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!av", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(@OriginalArg(0) value: Int, @OriginalArg(1) clientOptions: GamePreferences?) : super(value, clientOptions)

    /**
     * Returns 1 when the current toolkit value is a hardware toolkit and 3 otherwise. The
     * requested value is not looked at.
     */
    @OriginalMember(owner = "client!av", name = "b", descriptor = "(II)I")
    public override fun canSet(@OriginalArg(1) value: Int): Int {
        val gamePreferences: GamePreferences = this.gamePreferences!!
        val toolkit: ToolkitOption = gamePreferences.toolkit!!
        if (ToolkitType.isHardwareToolkit(toolkit.getValue())) {
            return 1
        }
        return 3
    }

    @OriginalMember(owner = "client!av", name = "d", descriptor = "(I)I")
    public override fun getValue(): Int {
        return this.value
    }

    @OriginalMember(owner = "client!av", name = "a", descriptor = "(II)V")
    public override fun setValue(@OriginalArg(1) value: Int) {
        this.value = value
    }

    /**
     * The toolkit check runs first, so a value forced to 0 then passes the range check. An
     * inactive software toolkit leaves the stored value alone.
     */
    @OriginalMember(owner = "client!av", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        val gamePreferences: GamePreferences = this.gamePreferences!!
        val toolkit: ToolkitOption = gamePreferences.toolkit!!
        if (toolkit.isActive) {
            if (!ToolkitType.isHardwareToolkit(toolkit.getValue())) {
                this.value = 0
            }
        }
        // Anything outside 0..1, such as 2 or -1, falls back to getDefaultValue, which is 0.
        if (this.value < 0 || this.value > 1) {
            this.value = getDefaultValue()
        }
    }

    /**
     * Makes the same test as canSet, as a Boolean: true only for a hardware toolkit value.
     */
    @OriginalMember(owner = "client!av", name = "f", descriptor = "(I)Z")
    public fun canMod(): Boolean {
        val gamePreferences: GamePreferences = this.gamePreferences!!
        val toolkit: ToolkitOption = gamePreferences.toolkit!!
        return ToolkitType.isHardwareToolkit(toolkit.getValue())
    }

    @OriginalMember(owner = "client!av", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int {
        return 0
    }
}
