/*
 * Routes a world map element's mini menu click to its CS2 trigger, chosen by click type.
 */
package unnamed

import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.ClientTrigger

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object MiniMenuTriggerDispatch {
    @JvmStatic
    @OriginalMember(owner = "client!kb", name = "a", descriptor = "(IIII)V")
    public fun onWorldmapMinimenuClick(@OriginalArg(0) clickType: Int, @OriginalArg(1) param0: Int, @OriginalArg(2) uid: Int) {
        // Click types 1009 and 1012 map to options 1 and 2, and 1002, 1003 and 1006 map to options
        // 3, 4 and 5; any other type is ignored. Each trigger receives uid before param0.
        when (clickType) {
            1002 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION3, uid, param0)
            1003 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION4, uid, param0)
            1006 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION5, uid, param0)
            1009 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION1, uid, param0)
            1012 -> CS2Executor.executeTrigger(ClientTriggerType.MINIMENU_CLICK_MEC_OPTION2, uid, param0)
        }
    }

}
