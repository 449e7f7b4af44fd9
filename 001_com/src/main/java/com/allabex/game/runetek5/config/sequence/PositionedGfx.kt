/*
 * Wraps one SpotAnimation in a CacheableNode, so it can be stored wherever cacheable nodes are.
 */
package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.entity.spotanimation.SpotAnimation

class PositionedGfx(@JvmField val objectGfx: SpotAnimation) : CacheableNode()
