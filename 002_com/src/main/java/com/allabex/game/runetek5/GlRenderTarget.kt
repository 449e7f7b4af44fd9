package com.allabex.game.runetek5

/** A GL target the toolkit draws into or reads from (a framebuffer), bound and unbound around its use. */
interface GlRenderTarget {
    /**
     * Each bind is paired with its own unbind: bind with unbind, bindDraw with unbindDraw,
     * bindRead with unbindRead.
     */
    fun bind()

    fun unbind()

    fun bindDraw()

    fun unbindDraw()

    fun bindRead()

    fun unbindRead()
}
