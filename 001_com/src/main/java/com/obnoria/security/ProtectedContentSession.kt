package com.obnoria.security

import kotlin.jvm.JvmStatic

/**
 * The protected content session: the state under which protected game content (texture
 * replacements, post-login archives, protected interfaces) is unlocked for this client.
 *
 * Content is unlocked only with a content key (the key of [ContentEnvelope]) held by a
 * configured session. No file of this build configures one and none is made here, so the
 * session stays closed and refuses all protected content: [isConfigured] is false,
 * [validateConfiguration] fails, [readTexture] gives nothing, no texture is requested or
 * re-revisioned, and the packet decoder is never held back for protected interfaces. Its
 * callers treat that as the unprotected path (folder texture pack, disk texture cache,
 * generated textures).
 */
object ProtectedContentSession {
    /** The session's content key; none is configured. */
    private val contentKey: ByteArray? = null

    /**
     * The single test the rest of the session keys off: a content key is held only when it is
     * non-null.
     */
    @JvmStatic
    fun isConfigured(): Boolean = contentKey != null

    /** Fails unless a session with a content key is configured: protected archives need one. */
    @JvmStatic
    fun validateConfiguration() {
        // A closed session throws IllegalStateException with this message, so a protected archive
        // cannot load without a configured session.
        check(isConfigured()) { "Protected content requires a configured content session" }
    }

    /** The encoded replacement of [materialId]; refused (null) without a configured session. */
    @JvmStatic
    fun readTexture(materialId: Int): ByteArray? = null

    /** Whether the packet decoder must hold back frames until protected interfaces arrive. */
    @JvmStatic
    fun shouldWaitForInterfaces(): Boolean = false

    /** The revision [textureId] was delivered at; 0: the closed session delivers none. */
    @JvmStatic
    fun textureRevision(textureId: Int): Long = 0L

    /**
     * Asks the session for the replacement of [textureId]. A closed session refuses: nothing is
     * requested and [readTexture] keeps returning null.
     */
    @JvmStatic
    fun requestTexture(textureId: Int) {
        if (!isConfigured()) return
    }
}
