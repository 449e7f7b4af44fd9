/*
 * Derives an attribute's lookup key by hashing its name through Utils.hashAsLong.
 */
package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.utils.Utils

class ProgramAttributeHandler : IProgramAttributeHandler {
    override fun getHandle(name: String): Long {
        return Utils.hashAsLong(name)
    }
}
