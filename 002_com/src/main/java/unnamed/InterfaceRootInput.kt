package unnamed

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Input entry point that mirrors InterfaceRootDraw: it picks the same component array so input and
 * drawing work on the same components.
 */
object InterfaceRootInput {

    /**
     * Replacement for client!qca.a.
     *
     * Loads an interface tree and delegates to InterfaceRenderer.processInterfaceCycle to
     * process mouse input for its components.
     *
     * @param interfaceId The interface ID to process input for.
     * @param offsetX The X offset of the interface.
     * @param clipStartX The clipping rectangle minimum X.
     * @param clipEndX The clipping rectangle maximum X.
     * @param rawMouseY The raw mouse Y coordinate.
     * @param rawMouseX The raw mouse X coordinate.
     * @param mouseX The mouse X coordinate.
     * @param clipEndY The clipping rectangle maximum Y.
     * @param offsetY The Y offset of the interface.
     * @param mouseY The mouse Y coordinate.
     * @param clipStartY The clipping rectangle minimum Y.
     */
    @OriginalMember(owner = "client!qca", name = "a", descriptor = "(IIIIIIIIIIII)V")
    @JvmStatic
    fun processInterfaceInput(
        @OriginalArg(0) interfaceId: Int,
        @OriginalArg(1) offsetX: Int,
        @OriginalArg(2) clipStartX: Int,
        @OriginalArg(3) clipEndX: Int,
        @OriginalArg(4) rawMouseY: Int,
        @OriginalArg(5) rawMouseX: Int,
        @OriginalArg(7) mouseX: Int,
        @OriginalArg(8) clipEndY: Int,
        @OriginalArg(9) offsetY: Int,
        @OriginalArg(10) mouseY: Int,
        @OriginalArg(11) clipStartY: Int,
    ) {
        // An interface that is not loaded gets no input this cycle; unlike drawing, nothing is
        // flagged.
        if (!InterfaceManager.loadInterface(interfaceId)) return

        // When the interface has a reordered copy of its components (subComponents) that array is
        // used; otherwise the decoded component list is used.
        if (Interface.INTERFACES!![interfaceId]!!.subComponents == null) {
            // -1 as the parent selects top-level components; the mouse is passed with the same
            // offsets as the bounds.
            InterfaceRenderer.processInterfaceCycle(
                Interface.INTERFACES!![interfaceId]!!,
                Interface.peekComponents(interfaceId)!!,
                -1,
                clipStartX,
                clipStartY,
                clipEndX,
                clipEndY,
                offsetX,
                offsetY,
                mouseX,
                mouseY,
            )
        } else {
            InterfaceRenderer.processInterfaceCycle(
                Interface.INTERFACES!![interfaceId]!!,
                Interface.INTERFACES!![interfaceId]!!.subComponents!!,
                -1,
                clipStartX,
                clipStartY,
                clipEndX,
                clipEndY,
                offsetX,
                offsetY,
                mouseX,
                mouseY,
            )
        }
    }
}
