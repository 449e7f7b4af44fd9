package com.allabex.game.runetek5.graphics.modern.core

import com.obnoria.security.ContentEnvelope

/**
 * Reads shader and motion-clip resources. An encrypted copy of a resource is
 * preferred and decrypted with the release key; protected builds (marked by the
 * protected-shaders marker) require encrypted copies of shader and clip resources.
 * The marker probe and the key are each computed once, on first use.
 */
class ShaderResourceReader(
    private val lookup: (String) -> ByteArray?,
    keyProvider: () -> ByteArray?,
) {
    private val protectedBuild by lazy { lookup(PROTECTED_MARKER) != null }
    /**
     * The key is copied once, so later changes to the provider's array do not affect decryption.
     */
    private val key by lazy { keyProvider()?.copyOf() }

    fun readBytes(path: String): ByteArray {
        val encrypted = lookup("$path$SUFFIX")
        // Plaintext is used only when no encrypted copy exists and either the build is unprotected
        // or the path lies outside /shaders/ and the two clip files.
        if (encrypted == null && (!protectedBuild || (!path.startsWith("/shaders/") && path != "/motion/clips.json" && path != "/motion/clips-be.json"))) {
            val plaintext = lookup(path)
                ?: throw ShaderCompilationException("Could not load shader resource: $path")
            // Plaintext above 2097152 bytes (2 MiB) is rejected, the same limit that is passed to
            // decrypt.
            if (plaintext.size > MAX_RESOURCE_BYTES) {
                throw ShaderCompilationException("Shader resource is too large: $path")
            }
            return plaintext
        }
        if (encrypted == null) {
            throw ShaderCompilationException("Missing protected shader resource: $path")
        }
        val releaseKey = key ?: throw ShaderCompilationException("Missing release shader key")
        return try {
            ContentEnvelope.decrypt(encrypted, releaseKey, path, MAX_RESOURCE_BYTES)
        } catch (e: Exception) {
            // Every decrypt failure becomes one exception type, with the original kept as its
            // cause.
            throw ShaderCompilationException("Could not verify protected shader resource: $path").also { it.initCause(e) }
        }
    }

    private companion object {
        const val PROTECTED_MARKER = "/META-INF/obnoria/protected-shaders"
        const val SUFFIX = ".dkr"
        const val MAX_RESOURCE_BYTES = 2097152
    }
}
