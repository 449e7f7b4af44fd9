/*
 * Builds one feature mask from the light-detail and texture preferences and pushes it to every
 * type list and hint renderer that takes it. The map is then rebuilt so cached scene content picks
 * up the new mask.
 */
package unnamed

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.hint.HintTrail
import com.allabex.game.runetek5.preference.GamePreferences
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

public object GraphicCacheReset {
    @JvmStatic
    @OriginalMember(owner = "client!tf", name = "b", descriptor = "(I)V")
    public fun resetGraphicCaches() {
        var featureMask: Int = 0
        // Light detail 1 sets the mask to 55 and any other value leaves it at 0; textures off then
        // ORs in 64, so both together give 119.
        if (GamePreferences.uid!!.lightDetail!!.value == 1) {
            featureMask = 55
        }

        if (GamePreferences.uid!!.textures!!.value == 0) {
            featureMask = (featureMask.toUInt() or 64u).toInt()
        }

        Component.setPreferenceMask(featureMask)
        TypeLists.LOC!!.setFeatureMask(featureMask)
        TypeLists.OBJ!!.setFeatureMask(featureMask)
        TypeLists.NPC!!.setFeatureMask(featureMask)
        TypeLists.SPOT_ANIM!!.setFeatureMask(featureMask)
        PlayerEntity.setPlayerHintFeatureMask(featureMask)
        HintArrow.setHintPreferenceFlags(featureMask)
        HintTrail.setTrailPreferenceFlags(featureMask)
        ItemContainer.setFeatureMask(featureMask)
        // The rebuild comes last so that every setter above already holds the new mask when the
        // scene is reloaded.
        MapRebuild.rebuildMap()
    }
}
