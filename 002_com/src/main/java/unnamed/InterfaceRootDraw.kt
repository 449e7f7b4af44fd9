package unnamed

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Entry point for drawing an interface tree root.
 *
 * Loads the interface and draws its components; in ortho mode the dirty area
 * state is saved around the drawing and restored afterwards. If the interface
 * can't be loaded, the affected rectangles are flagged instead.
 */
object InterfaceRootDraw {

    /** 1 while an ortho interface draw is open; the drawing sets 2 when it reports a dirty area. */
    @JvmField
    var dirtyAreaReport: Int = 0

    /**
     * Replacement for client!ow.a.
     *
     * @param offsetY The Y offset to draw the interface at.
     * @param interfaceId The interface ID to render.
     * @param clipStartY The minimum Y of the clipping rectangle.
     * @param layerIndex The layer index to draw, or a negative value for all.
     * @param offsetX The X offset to draw the interface at.
     * @param clipEndX The maximum X of the clipping rectangle.
     * @param clipEndY The maximum Y of the clipping rectangle.
     * @param clipStartX The minimum X of the clipping rectangle.
     */
    @OriginalMember(owner = "client!ow", name = "a", descriptor = "(IIIIIIIBI)V")
    @JvmStatic
    fun drawInterface(
        @OriginalArg(0) offsetY: Int,
        @OriginalArg(1) interfaceId: Int,
        @OriginalArg(2) clipStartY: Int,
        @OriginalArg(3) layerIndex: Int,
        @OriginalArg(4) offsetX: Int,
        @OriginalArg(5) clipEndX: Int,
        @OriginalArg(6) clipEndY: Int,
        @OriginalArg(8) clipStartX: Int,
    ) {
        // Only a loaded interface is drawn; otherwise the rectangles it covers are flagged so they
        // are redrawn once loading finishes.
        if (InterfaceManager.loadInterface(interfaceId)) {
            // Save ortho mode dirty area state if engaged — it is restored
            // once the interface has been drawn
            var savedDirtyMinX = 0
            var savedDirtyMinY = 0
            var savedDirtyMaxX = 0
            var savedDirtyMaxY = 0
            var savedMediumPos = 0
            if (OrthoMode.orthoEnabled) {
                savedDirtyMinX = OrthoMode.dirtyAreaMinX
                // The dirty-area bounds and dirtyAreaReport are global, so they are saved here and put
                // back below; a nested interface draw then leaves the caller's state as it was.
                savedMediumPos = dirtyAreaReport
                savedDirtyMaxX = OrthoMode.dirtyAreaMaxX
                savedDirtyMinY = LoginManager.dirtyAreaMinY
                savedDirtyMaxY = OrthoMode.dirtyAreaMaxY
                // Setting dirtyAreaReport to 1 lets the drawing step report a dirty area by changing it
                // to 2, which is checked after drawing.
                dirtyAreaReport = 1
            }

            // Draw the interface using the appropriate component array
            if (Interface.INTERFACES!![interfaceId]!!.subComponents == null) {
                // A negative layerIndex draws all layers; the -1 passed as the parent means
                // top-level components.
                InterfaceComponentRenderer.drawComponents(
                    Interface.peekComponents(interfaceId)!!,
                    -1,
                    clipStartX,
                    clipStartY,
                    clipEndX,
                    clipEndY,
                    offsetX,
                    offsetY,
                    layerIndex,
                    layerIndex < 0,
                )
            } else {
                InterfaceComponentRenderer.drawComponents(
                    Interface.INTERFACES!![interfaceId]!!.subComponents!!,
                    -1,
                    clipStartX,
                    clipStartY,
                    clipEndX,
                    clipEndY,
                    offsetX,
                    offsetY,
                    layerIndex,
                    layerIndex < 0,
                )
            }

            // Mark the ortho tiles dirty if drawing flagged the dirty area,
            // then restore the saved ortho mode state
            if (OrthoMode.orthoEnabled) {
                // Tiles are only marked when a single layer was drawn and drawing moved dirtyAreaReport
                // to 2.
                if (layerIndex >= 0 && dirtyAreaReport == 2) {
                    OrthoMode.markOrthoTilesDirty(
                        minX = OrthoMode.dirtyAreaMinX,
                        maxX = OrthoMode.dirtyAreaMaxX,
                        minY = LoginManager.dirtyAreaMinY,
                        maxY = OrthoMode.dirtyAreaMaxY,
                    )
                }

                // The saved values go back even when no tiles were marked, so the caller's dirty
                // area is never lost.
                dirtyAreaReport = savedMediumPos
                OrthoMode.dirtyAreaMaxX = savedDirtyMaxX
                LoginManager.dirtyAreaMinY = savedDirtyMinY
                OrthoMode.dirtyAreaMaxY = savedDirtyMaxY
                OrthoMode.dirtyAreaMinX = savedDirtyMinX
            }
        } else if (layerIndex == -1) {
            // Interface not loaded and all layers requested: flag every
            // rectangle slot
            for (rectangleIndex in 0..99) {
                // 100 rectangle slots are flagged, which assumes IS_COMPONENT_ON_TOP has at least
                // 100 entries.
                InterfaceRectangles.IS_COMPONENT_ON_TOP[rectangleIndex] = true
            }
        } else {
            // Interface not loaded: flag only the specified rectangle slot
            InterfaceRectangles.IS_COMPONENT_ON_TOP[layerIndex] = true
        }
    }
}
