/*
 * Derives a URL-safe, unpadded Base64 string from one SHA-256 digest fed, in order, a fixed domain
 * label, the four seed ints as big-endian bytes, and the lobby token's UTF-8 bytes; a seed of
 * another size or a token outside 1 to 512 chars is rejected.
 */
package com.obnoria.security

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

object ContentCredential {
    fun derive(seed: IntArray, lobbyToken: String): String {
        require(seed.size == SEED_INTS)
        require(lobbyToken.length in 1..MAX_TOKEN_LENGTH)

        val seedBytes = ByteBuffer.allocate(SEED_INTS * Int.SIZE_BYTES)
            .apply { seed.forEach(::putInt) }
            .array()
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(domain)
            update(seedBytes)
        }
        val tokenDigest = digest.digest(lobbyToken.toByteArray(StandardCharsets.UTF_8))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(tokenDigest)
    }

    /**
     * The trailing NUL byte ends the label before the seed bytes begin.
     */
    private val domain = "obnoria-content-session-v1\u0000".toByteArray(StandardCharsets.UTF_8)

    private const val SEED_INTS = 4
    private const val MAX_TOKEN_LENGTH = 512
}
