package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.cache.node.lru.Shadow
import com.allabex.game.runetek5.graphics.model.Model

/**
 * A location's model together with the hard shadow cast by it (null when no shadow was asked for
 * or it casts none).
 */
class ModelAndShadow(
    @JvmField var model: Model?,
    @JvmField var shadow: Shadow?,
)
