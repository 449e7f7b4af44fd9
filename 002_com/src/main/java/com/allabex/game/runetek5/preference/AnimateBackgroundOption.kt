/*
 * Holds an integer preference for background animation whose default comes from the owning
 * GamePreferences. setValue and getValue write and read the inherited value field directly.
 * validate always replaces that field with the default, so a stored value does not survive
 * validation.
 */
package com.allabex.game.runetek5.preference

import com.allabex.game.runetek5.client.Game
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Whether the background is animated.
 */
@OriginalClass("client!fo")
public class AnimateBackgroundOption : Preference {

    @OriginalMember(owner = "client!fo", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(@OriginalArg(0) clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!fo", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(@OriginalArg(0) value: Int, @OriginalArg(1) clientOptions: GamePreferences?) : super(value, clientOptions)

    /**
     * Both checks must hold to return 0. A RUNESCAPE client that is not low-memory Java gets 1,
     * and so does any other game. gamePreferences must be non-null, or the !! throws.
     */
    @OriginalMember(owner = "client!fo", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int {
        val gamePreferences: GamePreferences = this.gamePreferences!!
        if (gamePreferences.game == Game.RUNESCAPE) {
            val gamePreferences1: GamePreferences = this.gamePreferences!!
            if (gamePreferences1.isLowMemoryJava) {
                return 0
            }
        }
        return 1
    }

    @OriginalMember(owner = "client!fo", name = "a", descriptor = "(II)V")
    public override fun setValue(@OriginalArg(1) value: Int) {
        this.value = value
    }

    /**
     * Returns 3 for every value and ignores the argument.
     */
    @OriginalMember(owner = "client!fo", name = "b", descriptor = "(II)I")
    public override fun canSet(@OriginalArg(1) value: Int): Int {
        return 3
    }

    @OriginalMember(owner = "client!fo", name = "d", descriptor = "(I)I")
    public override fun getValue(): Int {
        return value
    }

    @OriginalMember(owner = "client!fo", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // Overwrites value whatever it held: a stored 0 becomes 1 unless the client is low-memory
        // RUNESCAPE.
        this.value = getDefaultValue()
    }
}
