package com.allabex.game.runetek5

import kotlin.jvm.JvmField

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
}
