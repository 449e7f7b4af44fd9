/*
 * Holds a 0/1 character shadow preference that depends on the owning GamePreferences'
 * isLowMemoryJava flag. canMod, canSet and validate all read that flag, so gamePreferences must be
 * non-null before they run. The default is 1. validate forces 0 on low-memory Java before it
 * checks the range.
 */
package com.allabex.game.runetek5.preference

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * The character shadow.
 */
@OriginalClass("client!vu")
public class CharacterShadowPreference : Preference {

    @OriginalMember(owner = "client!vu", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(@OriginalArg(0) clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!vu", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(@OriginalArg(0) value: Int, @OriginalArg(1) clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!vu", name = "e", descriptor = "(I)I")
    public override fun getValue(): Int {
        return this.value
    }

    @OriginalMember(owner = "client!vu", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int {
        return 1
    }

    /**
     * True only when the client is not low-memory Java, the same case in which canSet returns 1.
     */
    @OriginalMember(owner = "client!vu", name = "d", descriptor = "(I)Z")
    public fun canMod(): Boolean {
        val gamePreferences: GamePreferences = this.gamePreferences!!
        return !gamePreferences.isLowMemoryJava
    }

    @OriginalMember(owner = "client!vu", name = "a", descriptor = "(II)V")
    public override fun setValue(@OriginalArg(1) value: Int) {
        this.value = value
    }

    /**
     * Returns 3 on low-memory Java and 1 otherwise, whatever value is asked for.
     */
    @OriginalMember(owner = "client!vu", name = "b", descriptor = "(II)I")
    public override fun canSet(@OriginalArg(1) value: Int): Int {
        val gamePreferences: GamePreferences = this.gamePreferences!!
        if (gamePreferences.isLowMemoryJava) {
            return 3
        }
        return 1
    }

    @OriginalMember(owner = "client!vu", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // On low-memory Java the value becomes 0 here and then passes the range check below. The
        // default of 1 is therefore never applied in that mode.
        val gamePreferences: GamePreferences = this.gamePreferences!!
        if (gamePreferences.isLowMemoryJava) {
            this.value = 0
        }
        if (this.value == 1 || this.value == 0) {
            return
        }
        // Reached only for values other than 0 and 1; a stored 5, for example, becomes 1.
        this.value = getDefaultValue()
    }
}
