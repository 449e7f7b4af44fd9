package com.allabex.game.runetek5.client

import kotlin.jvm.JvmField

/**
 * The OpenGL framebuffer attachment points by the HD framebuffers' slots: GL_COLOR_ATTACHMENT0
 * upwards for slots 0 to 7, and slot 8 the depth attachment.
 */
object GlColorAttachments {
    /** GL_COLOR_ATTACHMENT0 (0x8CE0). */
    private const val GL_COLOR_ATTACHMENT0: Int = 0x8CE0

    /** GL_DEPTH_ATTACHMENT (0x8D00). */
    private const val GL_DEPTH_ATTACHMENT: Int = 0x8D00

    /**
     * Slot n is attachment 0x8CE0 + n for slots 0 to 7, for example slot 3 is 0x8CE3. Slot 8 is
     * the depth attachment rather than 0x8CE8.
     */
    @JvmField
    val COLOR_ATTACHMENTS: IntArray = IntArray(9) { if (it == 8) GL_DEPTH_ATTACHMENT else GL_COLOR_ATTACHMENT0 + it }
}
