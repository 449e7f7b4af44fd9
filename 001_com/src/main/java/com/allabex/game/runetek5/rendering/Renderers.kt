/*
 * Keeps the process-wide rendering state: the active toolkit, a separate GPU item toolkit with its
 * font renderer, and a queue of spot animations. prepareForRendering switches to a requested
 * toolkit id, painting a message through a temporary toolkit 0 while it works when one is given.
 * It then records the id in the preferences and initializes the toolkit. After that it rebuilds
 * the state that depends on the toolkit: camera matrix, view range, bloom and the atmosphere of
 * loaded regions. If creation fails, it puts the previous toolkit back, stores 0 as the preference
 * and calls itself with the id that was stored before.
 */
package com.allabex.game.runetek5.rendering

import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.toolkit.AbstractToolkit

object Renderers {
    /**
     * The toolkit everything is drawn with; it is null until the first prepareForRendering, and
     * the early return there only applies once it is set.
     */
    @JvmField
    var activeToolkit: AbstractToolkit? = null

    @JvmField
    var FONT_RENDERER: AbstractFontRenderer? = null

    /**
     * A second toolkit, owned here only to be released; freeGpuItemRenderer releases it with
     * free(), cleanup with cleanupAndShutdown().
     */
    @JvmField
    var GPU_ITEM_RENDERER: AbstractToolkit? = null

    /**
     * Belongs to GPU_ITEM_RENDERER and is nulled together with it, so it never outlives that
     * toolkit.
     */
    @JvmField
    var GPU_ITEM_FONT_RENDERER: AbstractFontRenderer? = null

    /**
     * The queue of positioned spot animations waiting to be placed in the scene (the deque the
     * other copy of this object named activeToolkit).
     */
    @JvmField
    val gfxQueue: Deque = Deque()

    /** Releases the GPU item renderer and its font; repeated calls do nothing. */
    @JvmStatic
    fun freeGpuItemRenderer() {
        if (GPU_ITEM_RENDERER != null) {
            GPU_ITEM_RENDERER!!.free()
            GPU_ITEM_FONT_RENDERER = null
            GPU_ITEM_RENDERER = null
        }
    }

    // The "render.msaa" system property, when numeric, overrides the preferred sample count;
    // else the command line's --msaa (ClientFeatures.msaa) does.
    @JvmStatic
    fun multiSamplesFor(preference: Int): Int {
        // A value such as "high" is not numeric, so toIntOrNull gives null and the feature setting
        // is used; "0" is taken as is.
        return System.getProperty("render.msaa")?.toIntOrNull() ?: ClientFeatures.sceneSamples(preference)
    }

    @JvmStatic
    fun cleanup() {
        // Also runs on every switch that reaches the end of prepareForRendering, so the GPU item
        // renderer never spans two active toolkits.
        GPU_ITEM_RENDERER?.let {
            it.cleanupAndShutdown()
            GPU_ITEM_RENDERER = null
            GPU_ITEM_FONT_RENDERER = null
        }
    }

    @JvmStatic
    fun prepareForRendering(toolkitId: Int, topleftScreenText: String?, verifySettingsPreUpdate: Boolean) {
        // A missing preference reads as -1, which never equals a requested id, so a toolkit is
        // always created in that case.
        if ((PreferenceManager.preferences?.activeToolkit?.value ?: -1) == toolkitId && activeToolkit != null) {
            println("[Renderers] Toolkit $toolkitId is already active — skipping re-initialization")
            // The canvas may have been made anew (ToolkitRebuild): the toolkit draws on the current one.
            val canvas = GameShell.gameCanvas!!
            // Sizes the toolkit's image producer to the canvas in unscaled units before drawing
            // moves to that canvas.
            activeToolkit!!.ensureImageproducerCreated(canvas, ClientFeatures.unscale(canvas.width), ClientFeatures.unscale(canvas.height))
            activeToolkit!!.setCanvas(canvas)
            return
        }

        // Toolkit 0 draws the message itself, with no temporary toolkit; a preview preference of 2
        // asks for 4 samples unless render.msaa overrides.
        if (toolkitId == 0) {
            activeToolkit = AbstractToolkit.create(
                0,
                GameShell.gameCanvas,
                TypeLists.MATERIALS,
                Resource.SHADER,
                multiSamplesFor(PreferenceManager.preferences!!.antiAliasingPreview!!.value * 2),
            )
            if (topleftScreenText != null) {
                activeToolkit!!.applyClearFlags(1, 0)
                val fontMetrics = FontMetrics.getFontMetrics(Resource.FONT_METRICS, FontManager.p12FullIndex)
                val fr = activeToolkit!!.createFontRenderer(fontMetrics, SpriteType.decodeGroup(Resource.SPRITES, FontManager.p12FullIndex), true)
                WindowMode.fillWindowRect()
                MessageBox.draw(topleftScreenText, true, activeToolkit!!, fr, fontMetrics)
            }
        } else {
            // For any other id, a toolkit 0 with 0 samples draws the message first, so it is on
            // screen while the requested toolkit is created.
            var canvasToolkit: AbstractToolkit? = null
            var fontMetrics: FontMetrics? = null
            var fontRenderer: AbstractFontRenderer? = null
            if (topleftScreenText != null) {
                canvasToolkit = AbstractToolkit.create(0, GameShell.gameCanvas, TypeLists.MATERIALS, Resource.SHADER, 0)
                canvasToolkit.applyClearFlags(1, 0)
                fontMetrics = FontMetrics.getFontMetrics(Resource.FONT_METRICS, FontManager.p12FullIndex)
                fontRenderer = canvasToolkit.createFontRenderer(fontMetrics, SpriteType.decodeGroup(Resource.SPRITES, FontManager.p12FullIndex), true)
                WindowMode.fillWindowRect()
                MessageBox.draw(topleftScreenText, true, canvasToolkit, fontRenderer, fontMetrics)
            }
            val previousToolkit = activeToolkit
            try {
                try {
                    activeToolkit = AbstractToolkit.create(toolkitId, GameShell.gameCanvas, TypeLists.MATERIALS, Resource.SHADER, multiSamplesFor(PreferenceManager.preferences!!.antiAliasingPreview!!.value * 2))
                    // The message is painted again through the temporary toolkit once the
                    // requested toolkit exists.
                    if (topleftScreenText != null) {
                        canvasToolkit!!.applyClearFlags(1, 0)
                        fontMetrics = FontMetrics.getFontMetrics(Resource.FONT_METRICS, FontManager.p12FullIndex)
                        fontRenderer = canvasToolkit.createFontRenderer(fontMetrics, SpriteType.decodeGroup(Resource.SPRITES, FontManager.p12FullIndex), true)
                        WindowMode.fillWindowRect()
                        MessageBox.draw(topleftScreenText, true, canvasToolkit, fontRenderer, fontMetrics)
                    }
                    if (activeToolkit!!.utilisesNativeHeap()) {
                        // More than 256 of RAM gives 140 MiB (146,800,640 bytes), otherwise 100
                        // MiB; if the system info cannot be read, the larger size is used.
                        val maxNativeHeapMB = try { SystemInfo.SYSTEM_INFO!!.ram > 256 } catch (e: Throwable) { true }
                        val heap = if (maxNativeHeapMB) {
                            activeToolkit!!.getNativeMemory(140 * 1024 * 1024)!!
                        } else {
                            activeToolkit!!.getNativeMemory(100 * 1024 * 1024)!!
                        }
                        activeToolkit!!.setNativeHeap(heap)
                    }
                } catch (e: Throwable) {
                    // Creation failed: store toolkit 0 and retry with the previously stored toolkit
                    if (toolkitId == 6) com.allabex.game.runetek5.client.features.HdFallback.failed(e)
                    // A toolkit created before the failure is released, and the previous one is put back.
                    if (activeToolkit !== previousToolkit) {
                        try {
                            activeToolkit?.cleanupAndShutdown()
                        } catch (_: Throwable) {
                        }
                        activeToolkit = previousToolkit
                    }
                    // The old id is read before 0 is stored. Storing 0 keeps the recursive call
                    // from hitting the early return for that id. Example: stored 3, requested 6
                    // fails, so 3 is created. If 3 also fails, the call is made with 0, which
                    // returns early when the restored previous toolkit is not null.
                    val currentValue = PreferenceManager.preferences!!.activeToolkit!!.value
                    PreferenceManager.preferences!!.setValue(PreferenceManager.preferences!!.activeToolkit!!, 0)
                    prepareForRendering(currentValue, topleftScreenText, verifySettingsPreUpdate)
                    if (canvasToolkit != null) {
                        try {
                            canvasToolkit.cleanupAndShutdown()
                        } catch (_: Throwable) {
                        }
                    }
                    // The recursive call has already updated the preferences and initialized a
                    // toolkit, so the rest of this call is skipped.
                    return
                }
                // On success the temporary toolkit is no longer needed; a failure while shutting
                // it down is ignored.
                if (canvasToolkit != null) {
                    try {
                        canvasToolkit.cleanupAndShutdown()
                    } catch (_: Throwable) {
                    }
                }
            } catch (_: Exception) {
                // The temporary toolkit is still released when something escapes the inner
                // handler.
                if (canvasToolkit != null) {
                    try {
                        canvasToolkit.cleanupAndShutdown()
                    } catch (_: Throwable) {
                    }
                }
            }
        }
        // The flag decides whether the settings are checked against the old id before it is
        // stored, or against the new id after it.
        if (verifySettingsPreUpdate) {
            PreferenceManager.preferences!!.verifySettings(PreferenceManager.preferences!!.activeToolkit!!, false)
        }
        PreferenceManager.preferences!!.setValue(PreferenceManager.preferences!!.activeToolkit!!, toolkitId)
        if (!verifySettingsPreUpdate) {
            PreferenceManager.preferences!!.verifySettings(PreferenceManager.preferences!!.activeToolkit!!, true)
        }
        cleanup()
        // The toolkit is initialized only after the preferences name it and the GPU item renderer
        // has been released.
        activeToolkit!!.initialize()
        // The camera matrix the game area is drawn with belongs to the toolkit.
        ClientState.cameraMatrix = activeToolkit!!.createMatrix()
        activeToolkit!!.generateFlags()
        Resource.mapRegion!!.calculateViewRange()
        activeToolkit!!.resetTextureState()
        if (activeToolkit!!.hasBloomSupport()) {
            // A render.bloom value of "true" or "false", in any case, overrides; an unset or other
            // value falls back to the bloom preference being 1.
            val wantBloom = System.getProperty("render.bloom").let{
                if (it.equals("true", true)) {
                    return@let true
                } else if (it.equals("false", true)) {
                    return@let false
                }else{
                    PreferenceManager.preferences!!.bloom!!.value == 1
                }
            }
            PreferenceManager.setBloom(wantBloom)
        }

        // Atmosphere and environment are rebuilt for the new toolkit without a gradual transition.
        Resource.mapRegion!!.resetAtmosphere()
        Resource.mapRegion!!.environmentManager.requestDirectEnvironmentTransition()

        val loadTask = Resource.mapRegionLoaderTask
        if (loadTask != null) {
            // The lock keeps the loader from changing state during the check. The background
            // region is reset only when the loader is IDLE and its environment manager exists.
            synchronized(loadTask.stateLock) {
                val region = loadTask.mapRegion
                if (loadTask.state == AsyncMapLoader.State.IDLE && region.environmentManager != null) {
                    region.resetAtmosphere()
                }
            }
        }
        // Marks the preferences as not saved on the server and asks for a resize, so both are
        // redone for the new toolkit.
        Client.preferencesSavedOnServer = false
        Client.needsResize = true
        WindowMode.setActiveDisplayModeDetails(null)
        // The depth clipping mask is reset last, after the display mode details are cleared.
        activeToolkit!!.resetDepthClippingMask()
    }
}
