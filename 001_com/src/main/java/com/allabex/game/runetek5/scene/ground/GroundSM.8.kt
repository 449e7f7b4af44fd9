package com.allabex.game.runetek5.scene.ground

import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.scene.tile.PlainTile
import com.allabex.game.runetek5.scene.tile.PlainTileBlended
import com.allabex.game.runetek5.scene.tile.TextureBlendedTile
import com.allabex.game.runetek5.toolkit.SafeModeToolkit

class GroundSM(
    @JvmField val toolkit: SafeModeToolkit
) : Ground() {

    @JvmField
    var scenePlainTiles: Array<Array<PlainTile>>? = null

    @JvmField
    var plainBlendedTiles: Array<Array<PlainTileBlended>>? = null

    @JvmField
    var blendedTexturedTiles: Array<Array<TextureBlendedTile>>? = null

    override fun addLight(light: PointLight, lightDisplacement: IntArray) {
        // No-op in safe mode
    }

    // Picks the tile renderer based on which tile set is present
    fun render(x: Int, y: Int) {
        // Throws if the toolkit holds no resource for the calling thread, so render must run on a
        // thread the toolkit has set up.
        val thread = toolkit.getThreadResource(Thread.currentThread())!!
        val rasterizer = thread.rasterizer!!
        // Reset before any tile is drawn, so alpha left from earlier draws does not carry into
        // these tiles.
        rasterizer.blendingAlpha = 0
        // Only one tile set is drawn per call. If several are set, untextured blended tiles win,
        // then plain tiles, then textured blended tiles. If none is set, nothing is drawn.
        if (plainBlendedTiles != null) {
            renderBlendedUntexturedTile(
                x, y, thread.hasWaterUpdate, thread, rasterizer, thread.perspectiveX,
                thread.perspectiveY, thread.perspectiveZNear, thread.perspectiveZFar, thread.fogAlphaBuffer, 0
            )
        } else if (scenePlainTiles != null) {
            renderBlockTile(
                x, y, rasterizer, thread.perspectiveX, thread.perspectiveY, thread.perspectiveZNear,
                thread.perspectiveZFar, 0
            )
        } else if (blendedTexturedTiles != null) {
            renderBlendedTexturesTile(
                x, y, thread.hasWaterUpdate, thread, rasterizer, thread.perspectiveX,
                thread.perspectiveY, thread.perspectiveZNear, thread.perspectiveZFar, thread.fogAlphaBuffer, 0
            )
        }
    }
}
