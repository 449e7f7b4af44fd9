/*
 * Moves the shared loading stage forward by one entry in the stage list and always reports 100.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.LoadingStage
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

public object LoadingStageAdvancer {

    @JvmStatic
    @OriginalMember(owner = "client!hr", name = "c", descriptor = "(Z)I")
    public fun finalizeStartup(): Int {
        // At the last stage the index check fails, so the stage stays where it is and 100 is still
        // returned.
        if (LoadingStage.LOADING_STAGE!!.step < LoadingStage.LOADING_STAGES!!.size - 1) {
            LoadingStage.LOADING_STAGE = LoadingStage.LOADING_STAGES!![LoadingStage.LOADING_STAGE!!.step + 1]
        }
        return 100
    }
}
