package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.runetek5.graphics.model.Model

/**
 * The last animated shadow model an entity built, kept with the key of the pose it was built
 * for; key 0 marks an empty memo.
 */
class ShadowMemo {
    @JvmField
    var model: Model? = null

    /**
     * Zero means nothing is memoised, so a real pose key must never be 0.
     */
    @JvmField
    var key: Long = 0L
}
