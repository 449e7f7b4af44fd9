/*
 * Holds one display mode's width, height, bit depth and refresh rate, and offers two static
 * helpers. The first unpacks a window mode's flat int array into these records. The second
 * benchmarks a rendering toolkit and returns how many models it drew per second. It first makes
 * that toolkit active through the client's asset loading if needed, then shows a message box. It
 * then draws the profiling mesh in a triangle of rows until time runs out, working on the shared
 * client, preference and renderer state.
 */
package com.allabex.game.runetek5.client.window

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.rendering.MessageBox
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class DisplayModeDetails {
    @JvmField
    var width = 0

    @JvmField
    var bitDepth = 0

    @JvmField
    var height = 0

    @JvmField
    var refreshRate = 0

    companion object {
        /**
         * Builds the display modes of [windowMode], which are packed as four ints each:
         * width, height, bit depth and refresh rate.
         */
        @JvmStatic
        fun forWindowMode(windowMode: WindowMode): Array<DisplayModeDetails> {
            val modeData = windowMode.getDisplayModes()
            // Each mode takes four ints, so leftover ints are dropped: 10 ints give 2 modes.
            val count = modeData.size shr 2
            val displayModeDetails = Array(count) { DisplayModeDetails() }

            for (index in displayModeDetails.indices) {
                val details = displayModeDetails[index]
                // index shl 2 is index times four, so mode 2 reads ints 8 to 11.
                details.width = modeData[index shl 2]
                details.height = modeData[(index shl 2) + 1]
                details.bitDepth = modeData[(index shl 2) + 2]
                details.refreshRate = modeData[(index shl 2) + 3]
            }

            return displayModeDetails
        }

        /**
         * Draws the profiling mesh repeatedly with the given toolkit for [profilingTime] and returns
         * the number of models drawn per second, 1 if there is no profiling mesh, or -1 on failure.
         */
        @JvmStatic
        fun getProfilingPerformance(toolkitId: Int, profilingTime: Int): Int {
            val entityDefaults = Client.ENTITY_DEFAULTS
            // With no profiling mesh configured, 1 is returned without touching the toolkit.
            if (entityDefaults!!.profilingMesh == -1) {
                return 1
            }

            val preferences = PreferenceManager.preferences
            val activeToolkit = preferences!!.activeToolkit

            if (toolkitId != activeToolkit!!.value) {
                Client.loadAssets(toolkitId, LocalizedText.PROFILING.translate(Client.CURRENT_LANGUAGE!!), true)

                val preferences1 = PreferenceManager.preferences
                val activeToolkit1 = preferences1!!.activeToolkit
                // Preferences are read again after loading; if the active toolkit still is not the
                // requested one, the switch did not take and -1 is returned.
                if (activeToolkit1!!.value != toolkitId) {
                    return -1
                }
            }

            try {
                val gameCanvas = GameShell.gameCanvas
                val dimension = gameCanvas!!.size
                val message = LocalizedText.PROFILING.translate(Client.CURRENT_LANGUAGE!!)

                MessageBox.draw(message, true, Renderers.activeToolkit!!, FontManager.debugOverlayFont, FontManager.messageboxFont)

                val profilingMesh = Mesh.fromResource(Resource.MODEL!!, Client.ENTITY_DEFAULTS!!.profilingMesh)

                // Taken after the mesh is loaded, so loading time is not counted.
                val startTime = Utils.time()
                Renderers.activeToolkit!!.resetClipping()

                Client.SUN_MATRIX.setViewPosition(0.0f, 256.0f, 0.0f)
                Renderers.activeToolkit!!.setViewMatrix(Client.SUN_MATRIX)

                val renderMatrix = Renderers.activeToolkit!!.getScratchMatrix()
                // Centres the projection on the canvas, so 800 by 600 gives 400 and 300.
                val widthOverTwo = dimension.width / 2.0f
                val height = dimension.height / 2.0f

                renderMatrix.setPerspective(widthOverTwo, height, 512.0f, 512.0f,
                    Resource.mapRegion!!.viewRangeStart.toFloat(), Resource.mapRegion!!.viewRangeEnd.toFloat(),
                    dimension.width.toFloat(), dimension.height.toFloat())

                Renderers.activeToolkit!!.setModelMatrix(renderMatrix)
                Renderers.activeToolkit!!.updateSun(1.0f)
                Renderers.activeToolkit!!.applyLighting(16777215, 0.5f, 0.5f, 20.0f, -50.0f, 30.0f)

                val profilingModel = Renderers.activeToolkit!!.createModel(profilingMesh!!, 2048, 64, 64, 768)
                var modelsDrawn = 0

                // Draws a triangle of models, row by row, until the profiling time has elapsed.
                outer@for (i in 0..499) {
                    Renderers.activeToolkit!!.applyClearFlags(3, 0)
                    var row = 15
                    // Runs while row is 0 or more.
                    while (-1 < row) {
                        var col = 0
                        if (col <= row) {
                            while (true) {
                                Client.INTERFACE_MODEL_MATRIX
                                    .setViewPosition(512.0f * (col - row / 2.0f), 0.0f, ((row + 1) * 512).toFloat())

                                profilingModel!!.drawMatrixThreaded(Client.INTERFACE_MODEL_MATRIX, null, 0)
                                modelsDrawn++

                                if (Utils.time() - startTime >= profilingTime) {
                                    break@outer
                                } else if (col == row) {
                                    break
                                }
                                col++
                            }
                        }
                        row--
                    }
                }

                // Waits for the queued threaded draws, so the elapsed time includes their work.
                Renderers.activeToolkit!!.awaitRenderCompletion()
                // Scales the count by 1000 over the elapsed time: 2720 models in 2000 gives 1360.
                // An elapsed time of 0 throws, which the catch turns into -1.
                val performanceIndicator = modelsDrawn * 1000L / (Utils.time() - startTime)
                Renderers.activeToolkit!!.applyClearFlags(3, 0)

                return performanceIndicator.toInt()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                return -1
            }
        }
    }
}
