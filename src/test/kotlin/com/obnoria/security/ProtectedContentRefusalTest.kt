/*
 * Checks that protected content stays locked: the unconfigured session reports no configuration
 * and returns no texture, and an encrypted envelope opens only with the same key, the same
 * resource name and unaltered, untruncated bytes.
 */
package com.obnoria.security

import java.security.SecureRandom
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** The protected content checks stay in force: without the session's key nothing is unlocked. */
class ProtectedContentRefusalTest {

    @Test
    fun `the closed session refuses protected content`() {
        assertFalse(ProtectedContentSession.isConfigured())
        assertFailsWith<IllegalStateException> { ProtectedContentSession.validateConfiguration() }
        // Even after a request, the texture reads back as null.
        ProtectedContentSession.requestTexture(7)
        assertNull(ProtectedContentSession.readTexture(7))
        assertFalse(ProtectedContentSession.shouldWaitForInterfaces())
    }

    @Test
    fun `an envelope opens for no other key, resource or altered byte`() {
        val random = SecureRandom()
        val key = ByteArray(16).also(random::nextBytes)
        val other = ByteArray(16).also(random::nextBytes)
        val envelope = ContentEnvelope.encrypt("texture".toByteArray(), key, "k1", "js5-8-1")
        assertFailsWith<SecurityException> { ContentEnvelope.decrypt(envelope, other, "js5-8-1") }
        assertFailsWith<SecurityException> { ContentEnvelope.decrypt(envelope, key, "js5-8-2") }
        // Changing the last byte, or cutting the envelope to 10 bytes, fails as a
        // SecurityException, while a 5-byte key fails as an IllegalArgumentException instead.
        val altered = envelope.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertFailsWith<SecurityException> { ContentEnvelope.decrypt(altered, key, "js5-8-1") }
        assertFailsWith<SecurityException> { ContentEnvelope.decrypt(envelope.copyOf(10), key, "js5-8-1") }
        assertFailsWith<IllegalArgumentException> { ContentEnvelope.decrypt(envelope, ByteArray(5), "js5-8-1") }
    }
}
