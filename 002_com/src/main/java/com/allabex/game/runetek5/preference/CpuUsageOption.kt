/*
 * Holds a CPU usage level in 0..4 whose default comes from the processor count in the owning
 * GamePreferences. setValue and getValue touch the stored field directly, and only validate
 * enforces the range. An out-of-range value passed to setValue therefore stays until validate
 * runs.
 */
package com.allabex.game.runetek5.preference

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * The CPU usage level.
 */
@OriginalClass("client!ti")
public class CpuUsageOption : Preference {

    @OriginalMember(owner = "client!ti", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(@OriginalArg(0) clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!ti", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(@OriginalArg(0) value: Int, @OriginalArg(1) clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!ti", name = "a", descriptor = "(II)V")
    public override fun setValue(@OriginalArg(1) value: Int) {
        this.value = value
    }

    /**
     * More than one processor gives 4, the top of the valid range. A single processor, or a count
     * of 0, gives 2.
     */
    @OriginalMember(owner = "client!ti", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int {
        val gamePreferences: GamePreferences = this.gamePreferences!!
        if (gamePreferences.processorSpecs.processorCount > 1) {
            return 4
        }
        return 2
    }

    @OriginalMember(owner = "client!ti", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // A stored 7, for example, becomes 4 on a two-processor machine and 2 on a
        // single-processor one.
        if (this.value < 0 || this.value > 4) {
            this.value = getDefaultValue()
        }
    }

    /**
     * Returns 1 for every value.
     */
    @OriginalMember(owner = "client!ti", name = "b", descriptor = "(II)I")
    public override fun canSet(@OriginalArg(1) value: Int): Int {
        return 1
    }

    @OriginalMember(owner = "client!ti", name = "e", descriptor = "(I)I")
    public override fun getValue(): Int {
        return value
    }
}
