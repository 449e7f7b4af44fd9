/*
 * Tests whether the mouse is over a drawn entity. It checks each pick polygon, shifted by the
 * owning cache's hover offset, and then runs the entity's own projection test.
 */
package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.scene.InteractiveEntityCache
import com.allabex.game.runetek5.toolkit.AbstractToolkit

class RenderedEntity {

    @JvmField var entity: SceneGraphEntity? = null
    @JvmField var parent: InteractiveEntityCache? = null
    @JvmField var interactive: Boolean = false

    fun hovered(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean {
        val sizeShift = entity!!.getMaxSizeShift()

        if (entity!!.boundingBoxPolygons != null) {

            for (i in entity!!.boundingBoxPolygons!!.indices) {
                // Each polygon's size is scaled up by the entity's size shift only for this test.
                // With a shift of 2, a size of 10 becomes 40 and is shifted back to 10 on both
                // exit paths.
                entity!!.boundingBoxPolygons!![i].size = entity!!.boundingBoxPolygons!![i].size shl sizeShift

                // The polygon test runs first, and calculateProjection is reached only for a
                // polygon that was hit.
                if (entity!!.boundingBoxPolygons!![i].hovered(mouseX + parent!!.hoverOffsetX, mouseY + parent!!.hoverOffsetY)
                        && entity!!.calculateProjection(toolkit, mouseX, mouseY)
                ) {
                    entity!!.boundingBoxPolygons!![i].size = entity!!.boundingBoxPolygons!![i].size shr sizeShift
                    return true
                }

                entity!!.boundingBoxPolygons!![i].size = entity!!.boundingBoxPolygons!![i].size shr sizeShift
            }
        }

        // No polygons, or no polygon passing both tests, means the entity is not hovered.
        return false
    }

}
