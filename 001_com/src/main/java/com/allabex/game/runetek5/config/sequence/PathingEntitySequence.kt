/*
 * An EntitySequence that adds a delayTicks count, starting at zero.
 */
package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.entity.SceneGraphEntity

class PathingEntitySequence(entity: SceneGraphEntity) : EntitySequence(entity) {
    @JvmField
    var delayTicks = 0
}
