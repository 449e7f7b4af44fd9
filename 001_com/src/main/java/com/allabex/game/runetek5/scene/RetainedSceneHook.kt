package com.allabex.game.runetek5.scene

/**
 * Subscriber to the scene lifecycle for state that is retained across
 * [Scene] objects.
 */
interface RetainedSceneHook {
    /** Whether retention applies to [scene]. */
    fun active(scene: Scene): Boolean

    /** [scene] was reset. */
    fun sceneReset(scene: Scene)

    /** A chunk of [scene] changed on [plane] at the given tile. */
    fun chunkChanged(scene: Scene, plane: Int, tileX: Int, tileY: Int)

    /** Submits the static geometry of [scene] with its setting bits, lowest rendered plane and roof preference. */
    fun submitStatics(
        scene: Scene,
        settingBits: Array<Array<ByteArray>>?,
        lowestRenderedPlane: Int,
        roofPreference: Byte,
    )

    /** [next] followed [previous] shifted by the given tiles; returns whether this was handled. Defaults to `false`. */
    fun sceneSucceeded(previous: Scene, next: Scene, dxTiles: Int, dyTiles: Int): Boolean = false

    /** [scene] was built at the given base; [standard] marks a standard scene. */
    fun sceneBuilt(scene: Scene, baseX: Int, baseY: Int, standard: Boolean) {}

    /** [next] became the current scene. */
    fun sceneArrived(next: Scene) {}
}
