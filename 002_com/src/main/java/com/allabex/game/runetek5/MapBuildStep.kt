package com.allabex.game.runetek5

import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.grounditem.GroundItemUpdating
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.scene.SwapStager
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import unnamed.MainLogicStepTransition

/** Progress of the map build the client is in (reset when a map build step begins). */
public object MapBuildStep {
    /** The stage of the build (0: loading the map files). */
    @JvmField
    public var mapLoadingStage: Int = 0

    /** How many map files the build needs; starts at 1 so progress ratios never divide by zero. */
    @JvmField
    public var totalMapCount: Int = 1

    /** How many of them are still loading. */
    @JvmField
    public var pendingMapFileCount: Int = 0

    /** The most locs found unloaded at once; starts at 1 for the same reason. */
    @JvmField
    public var maxUnloadedLocCount: Int = 1

    /**
     * One pulse of a map build step. The software toolkit builds the region on the client thread
     * ([com.allabex.game.runetek5.scene.MapRegion.loadRegion] until it is done), as the others
     * build a region that a reload left without a scene (a toolkit switch) while the loader builds
     * none; otherwise they take the region the loader thread built once it is READY, swapping it in
     * and giving the loader the old one to build the next into; the modern toolkit's grass built
     * with the region goes live with it. Then the client goes on to the screen the build was for.
     */
    @JvmStatic
    public fun tick(step: MainLogicStep?) {
        // Without a loader task or a current region there is nothing to build, and the step is
        // ticked again next pulse.
        val loader = Resource.mapRegionLoaderTask ?: return
        val region = Resource.mapRegion ?: return
        val grass = (Renderers.activeToolkit as? ModernGLToolkit)?.grass
        // The synchronous path covers three cases: the safe-mode toolkit, a loader asking for the
        // fallback, or an idle loader while the region has no scene (as after a toolkit switch).
        if (Renderers.activeToolkit is SafeModeToolkit || loader.runSyncFallback() || !loader.isLoadingRegion() && region.scene == null) {
            // The world login enters the game's map build step before the rebuild packet arrives.
            if (step === MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD && !region.hasRequest() || !region.loadRegion()) {
                // loadRegion returns false until the region is built, so the step stays where it
                // is.
                return
            }
            grass?.onRegionSwap()
        } else {
            // This waits until the loader thread has a region READY and, once staging has begun,
            // until the stager allows the swap.
            if (loader.state != AsyncMapLoader.State.READY || (SwapStager.begin(loader) && !SwapStager.readyToSwap(loader))) {
                return
            }
            synchronized(loader.stateLock) {
                // A null pendingRegion while READY returns inside the lock, leaving the state
                // READY and the step unchanged.
                Resource.mapRegion = loader.pendingRegion ?: return
                // The swap finalizes the loader's build: the grass that it built goes live with it.
                loader.state = AsyncMapLoader.State.FINALIZING
                grass?.onRegionSwap()
                // The old region goes back to the loader as the one to build the next region into.
                loader.mapRegion = region
                loader.pendingRegion = null
                // The state is IDLE before the waiters on stateLock are woken, so a woken thread
                // sees the loader free.
                loader.state = AsyncMapLoader.State.IDLE
                (loader.stateLock as Object).notifyAll()
            }
            // Entities shift by new base minus old base. For example, new x 3264 against old x
            // 3200 shifts by 64.
            Resource.mapRegion!!.baseCoordinates.let { PlayerUpdate.shiftScene(it.x - region.baseCoordinates.x, it.y - region.baseCoordinates.y) }
            SwapStager.onSwapped()
        }
        // The ground items kept while the scene was built go on the new scene's tiles.
        Resource.mapRegion!!.let { GroundItemUpdating.refreshSceneGroundItems(it.sceneSizeX, it.sceneSizeY) }
        // These two values mark the build as finished.
        mapLoadingStage = 4
        pendingMapFileCount = 0
        MainLogicStepTransition.setMainLogicStep(
            when {
                // The build step decides where the client returns: the login and lobby builds go
                // back to their screens, and anything else goes to the game screen.
                step === MainLogicStep.STEP_LOGIN_SCREEN_MAP_BUILD -> MainLogicStep.STEP_LOGIN_SCREEN
                step === MainLogicStep.STEP_LOBBY_SCREEN_MAP_BUILD -> MainLogicStep.STEP_LOBBY_SCREEN
                else -> MainLogicStep.STEP_GAME_SCREEN
            }
        )
    }
}
