package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.cache.node.Node

/**
 * Base for full-screen effects. The toolkit is kept as activeToolkit so subclasses can issue GL
 * calls through it. isActive starts false.
 */
abstract class HdPostProcessEffect(glToolkit: HdToolkit?) : Node<Any>() {
    @JvmField
    var isActive: Boolean = false

    /**
     * pass ranges over 0 until getPassCount(), which is always 1 here.
     */
    abstract fun draw(depthTexture: Hd2DTexture?, colorTexture: Hd2DTexture?, pass: Int)

    fun requiresDepth(): Boolean = false

    /**
     * Is this effect currently active?
     * @return - 'true' if active, otherwise 'false'.
     */
    fun isActive(): Boolean = this.isActive

    abstract fun isLoaded(): Boolean

    abstract fun resize(height: Int, width: Int)

    abstract fun endPass(pass: Int)

    open fun getFormat(): Int {
        return 0
    }

    @JvmField
    val activeToolkit: HdToolkit?

    init {
        this.activeToolkit = glToolkit
    }


    abstract fun createShaders(): Boolean

    abstract fun destroy()

    /**
     * Returns the number of passes this effect requires.
     * @return - Always '1'.
     */
    fun getPassCount(): Int = 1
}
