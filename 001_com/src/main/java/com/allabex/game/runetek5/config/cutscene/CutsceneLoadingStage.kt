/*
 * Three stateless marker instances naming cutscene loading stages; with no equals override they
 * compare by identity, and they carry no ordering.
 */
package com.allabex.game.runetek5.config.cutscene

public class CutsceneLoadingStage {

    public companion object {
        @JvmField
        public val LOADING_DEFINITIONS: CutsceneLoadingStage = CutsceneLoadingStage()

        @JvmField
        public val CACHING_ASSETS: CutsceneLoadingStage = CutsceneLoadingStage()

        @JvmField
        public val FINISHED: CutsceneLoadingStage = CutsceneLoadingStage()
    }
}
