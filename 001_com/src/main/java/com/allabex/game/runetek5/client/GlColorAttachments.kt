package com.allabex.game.runetek5.client

import kotlin.jvm.JvmField

/** The OpenGL framebuffer colour attachment points, GL_COLOR_ATTACHMENT0 upwards. */
object GlColorAttachments {
    /** GL_COLOR_ATTACHMENT0 (0x8CE0). */
    private const val GL_COLOR_ATTACHMENT0: Int = 0x8CE0

    @JvmField
    val COLOR_ATTACHMENTS: IntArray = IntArray(16) { GL_COLOR_ATTACHMENT0 + it }
}
