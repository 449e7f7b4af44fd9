package unnamed

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.Cursor
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuBuilder
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Starts use-with (interface selection) mode for a component option.
 * Sets up the interface cursor, target masks, interface-selection
 * mode flag, and selected item data, then marks the component for re-rendering.
 */
object InterfaceSelectionStart {

    /**
     * Replacement for client!eaa.a.
     *
     * Fires the component's target-enter hook and starts
     * interface-selection mode.
     *
     * @param interfaceId The target param ID.
     * @param useOptionFlags The use target mask.
     * @param component The component to start interface selection on.
     */
    @OriginalMember(owner = "client!eaa", name = "a", descriptor = "(IILclient!at;B)V")
    @JvmStatic
    fun startInterfaceSelection(
        @OriginalArg(0) interfaceId: Int,
        @OriginalArg(1) useOptionFlags: Int,
        @OriginalArg(2) component: Component?,
    ) {
        // With a null component the call does nothing: no hook runs and the selection state is
        // left as it was.
        if (component == null) {
            return
        }

        // Fire the onTargetEnter hook if the component has one
        if (component.onTargetEnter != null) {
            val request = HookRequest()
            request.params = component.onTargetEnter
            request.source = component
            // The hook runs before the selection state is set, so scripts on it still see the
            // previous selection.
            CS2Executor.executeHookInner(request)
        }

        // Set the cursor for the interface-selection mode
        Cursor.interfaceCursorId = component.targetLeaveCursor

        // Set up the selection state
        MiniMenu.targetParamId = interfaceId
        // These fields together describe the active selection; they are set as one group so later
        // menu building sees a consistent state.
        MiniMenu.useTargetMask = useOptionFlags
        MiniMenu.selectedItemId = component.containerItemId
        MiniMenu.interfaceSelectionActive = true
        MiniMenu.slotId = component.slotId
        MiniMenu.useOnCursor = component.targetOverCursor
        // The component's idHash is stored in USE_OPTIONS_FLAGS, as the code has it.
        MiniMenuBuilder.USE_OPTIONS_FLAGS = component.idHash

        // Mark the component as needing re-render
        Component.redrawComponent(component)
    }
}
