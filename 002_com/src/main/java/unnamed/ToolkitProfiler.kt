/*
 * Benchmarks a graphics toolkit and holds entity debug counters. getProfilingPerformance makes the
 * requested toolkit active if needed, shows the profiling message box, then renders a triangular
 * grid of the configured profiling mesh until the time budget runs out. It returns models drawn
 * per second. It returns 1 when no profiling mesh is set, and -1 when the toolkit switch does not
 * take or rendering throws. resetEntityDebugCounters zeroes the four counter fields together.
 */
package unnamed

import awt.getHeight
import awt.getWidth

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.graphics.Matrix
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.MessageBox
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.culling.Culling
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.Utils

import java.awt.Canvas
import java.awt.Dimension

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object ToolkitProfiler {
    @JvmStatic
    @OriginalMember(owner = "client!pp", name = "a", descriptor = "(III)I")
    public fun getProfilingPerformance(
        @OriginalArg(0) toolkitId: Int,
        @OriginalArg(2) profilingTime: Int,
    ): Int {
        // A profilingMesh of -1 means there is nothing to render, so 1 is returned without
        // switching toolkits.
        if (Client.ENTITY_DEFAULTS!!.profilingMesh == -1) {
            return 1
        }
        val uid = GamePreferences.uid
        if (uid!!.toolkit!!.getValue() != toolkitId) {
            // loadAssets is asked to switch to toolkitId. The preference is read again afterwards,
            // and if it still names a different toolkit the method returns -1.
            ToolkitRebuild.loadAssets(LocalizedText.profilingMessage.get(ClientState.language), true, toolkitId)
            val updatedUid = GamePreferences.uid
            if (toolkitId != updatedUid!!.toolkit!!.getValue()) {
                return -1
            }
        }
        try {
            val gameCanvas: Canvas = GameShell.gameCanvas!!
            val size: Dimension = gameCanvas.size
            MessageBox.draw(true, FontManager.messageboxFontMetrics, FontManager.messageboxFont, LocalizedText.profilingMessage.get(ClientState.language), ClientState.activeToolkit)
            val mesh: Mesh? = Mesh.fromResource(Resource.MODEL, Client.ENTITY_DEFAULTS!!.profilingMesh)
            // The clock starts before camera and model setup, so setup time counts against
            // profilingTime and lowers the result.
            val startTime: Long = Utils.currentTimeMillis()
            ClientState.activeToolkit!!.la()
            val cameraMatrix: Matrix = ClientState.cameraMatrix!!
            cameraMatrix.applyTranslation(0, Scene.halfTileOffset, 0)
            ClientState.activeToolkit!!.setCamera(ClientState.cameraMatrix)
            // The first two arguments are the canvas centre, e.g. 400, 300 for an 800x600 canvas.
            ClientState.activeToolkit!!.DA(getWidth(size) / 2, getHeight(size) / 2, 512, 512)
            ClientState.activeToolkit!!.xa(1.0f)
            ClientState.activeToolkit!!.ZA(16777215, 0.5f, 0.5f, 20.0f, -50.0f, 30.0f)
            val model: Model? = ClientState.activeToolkit!!.createModel(mesh, 2048, 64, 64, 768)
            var modelsDrawn: Int = 0
            var result: Int = 0
            // Draw a triangle of models per frame until profilingTime milliseconds have passed.
            loop@ while (result < 500) {
                ClientState.activeToolkit!!.GA(0)
                ClientState.activeToolkit!!.ya()
                for (row: Int in 15 downTo 0) {
                    for (column: Int in 0..row) {
                        val matrix: Matrix = InterfaceComponentRenderer.modelMatrix!!
                        // The offsets centre each row on x = 0 and move each row one tile further
                        // out in z. For example, row 3, column 0 gives x = -1.5 tiles and z = 4
                        // tiles.
                        matrix.applyTranslation(((-(row / 2.0f) + column) * Culling.fullTileDimension.toFloat()).toInt(), 0, (row + 1) * Culling.fullTileDimension)
                        modelsDrawn++
                        model!!.render(InterfaceComponentRenderer.modelMatrix, null, 0)
                        // The time is checked after every model, and the labelled break leaves
                        // both loops at once.
                        if (profilingTime <= Utils.currentTimeMillis() - startTime) {
                            break@loop
                        }
                    }
                }
                result++
            }
            ClientState.activeToolkit!!.finish()
            // This gives models per second, e.g. 6800 models in 2000 ms gives 3400. The Int
            // product stays in range, since it is at most 68000 * 1000 = 68,000,000.
            result = (modelsDrawn * 1000 / (Utils.currentTimeMillis() - startTime)).toInt()
            ClientState.activeToolkit!!.GA(0)
            ClientState.activeToolkit!!.ya()
            return result
        } catch (th: Throwable) {
            // Any exception during profiling is printed and reported as -1.
            th.printStackTrace()
            return -1
        }
    }

    @JvmStatic
    @OriginalMember(owner = "client!mf", name = "b", descriptor = "(B)V")
    public fun resetEntityDebugCounters() {
        ToolkitProfiler.debugPlayerCount = 0
        ToolkitProfiler.debugNpcCount = 0
        ToolkitProfiler.debugLocCount = 0
        ToolkitProfiler.debugModelCount = 0
    }

    /**
     * Zeroed together with debugPlayerCount, debugLocCount and debugModelCount by
     * resetEntityDebugCounters.
     */
    @JvmField
    @OriginalMember(owner = "client!sh", name = "c", descriptor = "I")
    public var debugNpcCount: Int = 0

    @JvmField
    @OriginalMember(owner = "client!ai", name = "x", descriptor = "I")
    public var debugPlayerCount: Int = 0

    @JvmField
    @OriginalMember(owner = "client!qi", name = "d", descriptor = "Z")
    public var showProfiling: Boolean = false

    @JvmField
    @OriginalMember(owner = "client!pu", name = "d", descriptor = "I")
    public var debugModelCount: Int = 0

    @JvmField
    @OriginalMember(owner = "client!lea", name = "f", descriptor = "I")
    public var debugLocCount: Int = 0
}
