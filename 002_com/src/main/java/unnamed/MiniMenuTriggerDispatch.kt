package unnamed

import com.allabex.game.runetek5.ClientTrigger

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object MiniMenuTriggerDispatch {
    @JvmStatic
    @OriginalMember(owner = "client!kb", name = "a", descriptor = "(IIII)V")
    public fun onWorldmapMinimenuClick(@OriginalArg(0) clickType: Int, @OriginalArg(1) param0: Int, @OriginalArg(2) uid: Int) {
        // Only these world-map click types run a trigger. Any other value does nothing.
        when (clickType) {
            1002 -> CS2Interpreter.executeTrigger(ClientTrigger.aClass350_10, uid, param0)
            1003 -> CS2Interpreter.executeTrigger(ClientTrigger.aClass350_1, uid, param0)
            1006 -> CS2Interpreter.executeTrigger(ClientTrigger.aClass350_9, uid, param0)
            1009 -> CS2Interpreter.executeTrigger(ClientTrigger.aClass350_3, uid, param0)
            1012 -> CS2Interpreter.executeTrigger(ClientTrigger.aClass350_6, uid, param0)
        }
    }

}
