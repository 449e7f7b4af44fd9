/*
 * Keeps a 0/1 setting gated by the low-memory flag and by whether the shared game is
 * Game.RUNESCAPE. The fog, textures and water preferences consult it, and its canSet reads them
 * back, refusing level 0 while any of them is on. validate forces 1 for other games and 0 under
 * low memory.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!mm")
public class GroundBlendingOption : Preference {

    @OriginalMember(owner = "client!mm", name = "<init>", descriptor = "(ILclient!dh;)V")
    public constructor(value: Int, clientOptions: GamePreferences?) : super(value, clientOptions)

    @OriginalMember(owner = "client!mm", name = "<init>", descriptor = "(Lclient!dh;)V")
    public constructor(clientOptions: GamePreferences?) : super(clientOptions)

    @OriginalMember(owner = "client!mm", name = "a", descriptor = "(II)V")
    public override fun setValue(value: Int) {
        this.value = value
    }

    @OriginalMember(owner = "client!mm", name = "d", descriptor = "(I)Z")
    public fun canMod(): Boolean {
        // Low memory is checked first, so it blocks changes even for Game.RUNESCAPE.
        return if (gamePreferences!!.isLowMemoryJava()) {
            false
        } else {
            gamePreferences!!.game == Game.RUNESCAPE
        }
    }

    @OriginalMember(owner = "client!mm", name = "b", descriptor = "(II)I")
    public override fun canSet(level: Int): Int {
        // Low memory, or any game other than Game.RUNESCAPE, returns 3. For Game.RUNESCAPE only
        // level 0 is tested: fog at 1, textures at 1 or water above 0 each return 2. So level 0
        // with water 2 gives 2, while level 1 always gives 1.
        if (gamePreferences!!.isLowMemoryJava()) {
            return 3
        } else if (gamePreferences!!.game == Game.RUNESCAPE) {
            if (level == 0) {
                if (gamePreferences!!.fog!!.getValue() == 1) {
                    return 2
                } else if (gamePreferences!!.textures!!.getValue() == 1) {
                    return 2
                } else if (gamePreferences!!.water!!.getValue() > 0) {
                    return 2
                }
            }

            return 1
        }

        return 3
    }

    @OriginalMember(owner = "client!mm", name = "a", descriptor = "(Z)V")
    public override fun validate() {
        // The game check comes first, so a game other than Game.RUNESCAPE keeps 1 even under low
        // memory. Both forced values are legal, so the final check only catches stored values such
        // as 2.
        if (gamePreferences!!.game != Game.RUNESCAPE) {
            value = 1
        } else if (gamePreferences!!.isLowMemoryJava()) {
            value = 0
        }

        if (value != 0 && value != 1) {
            value = getDefaultValue()
        }
    }

    @OriginalMember(owner = "client!mm", name = "f", descriptor = "(I)I")
    public override fun getValue(): Int = value

    @OriginalMember(owner = "client!mm", name = "b", descriptor = "(I)I")
    public override fun getDefaultValue(): Int = 1

}
