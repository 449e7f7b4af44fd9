/*
 * Declares three scene-target operations: beginning a scene over a rectangle, ending it, and
 * dropping the target.
 */
package com.allabex.game.runetek5.client.features

interface SceneTargetToolkit {
    fun beginScene(x: Int, y: Int, width: Int, height: Int)

    fun endScene()

    fun dropSceneTarget()
}
