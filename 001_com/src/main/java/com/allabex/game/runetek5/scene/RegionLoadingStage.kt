/*
 * Lists four region-loading stages; their ordinals follow the order declared here.
 */
package com.allabex.game.runetek5.scene

enum class RegionLoadingStage {
    LOADING_MAPS,
    LOADING_LOCS,
    LOADING,
    PREPARE_DISPLAY,
}
