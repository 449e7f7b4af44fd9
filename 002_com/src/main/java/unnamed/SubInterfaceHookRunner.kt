/*
 * Runs sub-interface scripts over a component tree. For each non-null component, a container first
 * recurses into its slot children and into whatever sub-interface is open at its hash, so nested
 * components fire before the container itself. Mode 0 then runs the component's onSubClose hook
 * and mode 1 its onSubChange hook, each through a fresh HookRequest passed to
 * CS2Executor.executeHookInner. Any other mode runs no hooks but still recurses.
 */
package unnamed

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object SubInterfaceHookRunner {
    @JvmStatic
    @OriginalMember(owner = "client!qu", name = "a", descriptor = "([Lclient!at;II)V")
    public fun runInterfaceScripts(
        @OriginalArg(0) components: Array<Component?>?,
        @OriginalArg(1) scriptMode: Int,
    ) {
        // components must be non-null; null entries inside the array are skipped.
        for (i: Int in components!!.indices) {
            val component: Component? = components[i]
            if (component == null) {
                continue
            }
            var skip: Boolean = false
            if (component.type == ComponentType.CONTAINER) {
                if (component.slotChildren != null) {
                    SubInterfaceHookRunner.runInterfaceScripts(component.slotChildren, scriptMode)
                }

                // Sub-interfaces are keyed by the hash of the component they are mounted in, so
                // this finds the interface nested inside this container.
                val subInterface: SubInterface? = InterfaceManager.OPEN_INTERFACES.get(component.idHash) as SubInterface?
                if (subInterface != null) {
                    VorbisStopAndInterfaceHooks.runSubInterfaceHooks(subInterface.interfaceId, scriptMode)
                }
            }

            var hookRequest: HookRequest? = null
            if (scriptMode == 0) {
                if (component.onSubClose != null) {
                    hookRequest = HookRequest()
                    hookRequest.source = component
                    hookRequest.params = component.onSubClose
                    CS2Executor.executeHookInner(hookRequest)
                }
            }

            if (scriptMode == 1) {
                if (component.onSubChange != null) {
                    // A slot child only runs its hook while it is still in its parent's slot.
                    if (component.slotId >= 0) {
                        // The lookup by the component's own idHash is treated as the parent
                        // holding the slot. Three cases skip the hook: no parent or no slot array,
                        // a slotId past the end (slotId 3 with only 3 slots), or the slot now
                        // holding a different object by identity.
                        val bParent: Component? = Interface.getComponent(component.idHash)
                        if (bParent == null || bParent.slotChildren == null) {
                            skip = true
                        } else if (bParent.slotChildren!!.size <= component.slotId) {
                            skip = true
                        } else if (component !== bParent.slotChildren!![component.slotId]) {
                            skip = true
                        }
                    }
                    if (!skip) {
                        hookRequest = HookRequest()
                        hookRequest.source = component
                        hookRequest.params = component.onSubChange
                        CS2Executor.executeHookInner(hookRequest)
                    }
                }
            }
        }
    }
}
