/*
 * Seals and opens byte payloads with AES-GCM inside a self-describing envelope: a header holding a
 * magic value, version, key id, plaintext length and a random 12-byte nonce, then ciphertext with
 * a 16-byte tag. encrypt builds the header and authenticates it together with a length-prefixed
 * resource id as associated data. decrypt first runs parse to check the header's structure and
 * sizes, then rebuilds the same associated data, so a wrong resource id or any altered byte fails
 * authentication.
 */
package com.obnoria.security

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

object ContentEnvelope {
    const val MAXIMUM_BYTES = 64 * 1024 * 1024

    private const val MAGIC = 0x444B4331
    private const val VERSION = 1
    private const val NONCE_BYTES = 12
    private const val TAG_BYTES = 16
    /**
     * Magic (4) + version (1) + key-id length (1) + plaintext length (4) + nonce (12) = 22 bytes;
     * the variable-length key id is added on top.
     */
    private const val FIXED_HEADER_BYTES = 4 + 1 + 1 + 4 + NONCE_BYTES
    private const val MAXIMUM_KEY_ID_BYTES = 64
    private const val MAXIMUM_RESOURCE_ID_BYTES = 1024
    private val random = SecureRandom()
    private val validKeyId = Regex("[A-Za-z0-9._-]{1,64}")

    @JvmStatic
    fun encrypt(plaintext: ByteArray, key: ByteArray, keyId: String, resourceId: String): ByteArray {
        require(plaintext.size <= MAXIMUM_BYTES) {
            "Content exceeds the envelope limit"
        }
        require(validKeyId.matches(keyId)) {
            "Invalid content key identifier"
        }
        validateKey(key)
        val associatedData = identity(resourceId)
        val keyIdBytes = keyId.toByteArray(StandardCharsets.UTF_8)
        val nonce = ByteArray(NONCE_BYTES)
        random.nextBytes(nonce)
        // Example: key id "k1" gives a 24-byte header, and 100 bytes of plaintext then yield 24 +
        // 100 + 16 = 140 envelope bytes.
        val header =
            ByteBuffer
                .allocate(FIXED_HEADER_BYTES + keyIdBytes.size)
                .putInt(MAGIC)
                .put(VERSION.toByte())
                .put(keyIdBytes.size.toByte())
                .put(keyIdBytes)
                .putInt(plaintext.size)
                .put(nonce)
                .array()
        val cipher = cipher(Cipher.ENCRYPT_MODE, key, nonce)
        // The header goes in first and the identity second; decrypt feeds the same bytes in the
        // same order, or the tag will not match.
        cipher.updateAAD(header)
        cipher.updateAAD(associatedData)
        return header + cipher.doFinal(plaintext)
    }

    /**
     * Decrypts an envelope whose declared plaintext cannot exceed [maximumBytes].
     */
    @JvmStatic
    @JvmOverloads
    fun decrypt(
        envelope: ByteArray,
        key: ByteArray,
        resourceId: String,
        maximumBytes: Int = MAXIMUM_BYTES,
    ): ByteArray {
        require(maximumBytes in 0..MAXIMUM_BYTES) {
            "Invalid content size limit"
        }
        validateKey(key)
        val associatedData = identity(resourceId)
        val header = parse(envelope, maximumBytes)
        val cipher = cipher(Cipher.DECRYPT_MODE, key, header.nonce)
        cipher.updateAAD(envelope, 0, header.size)
        cipher.updateAAD(associatedData)
        return try {
            // GCM input here is ciphertext followed by tag, so everything after the header is
            // passed; a tag mismatch is rethrown as SecurityException.
            cipher.doFinal(envelope, header.size, envelope.size - header.size)
        } catch (failure: AEADBadTagException) {
            throw SecurityException("Content authentication failed", failure)
        }
    }

    /**
     * Returns the key id of a structurally valid envelope without checking its tag, so a caller
     * can choose the key before calling decrypt.
     */
    @JvmStatic
    fun keyId(envelope: ByteArray): String = parse(envelope, MAXIMUM_BYTES).keyId

    private data class Header(
        val size: Int,
        val keyId: String,
        val nonce: ByteArray,
    )

    private fun parse(
        envelope: ByteArray,
        maximumBytes: Int,
    ): Header {
        // Smallest possible envelope: fixed header, a one-byte key id and the tag.
        if (envelope.size < FIXED_HEADER_BYTES + 1 + TAG_BYTES) {
            invalid()
        }
        val buffer = ByteBuffer.wrap(envelope)
        if (buffer.int != MAGIC || buffer.get() != VERSION.toByte()) {
            invalid()
        }
        /**
         * Read as unsigned so a byte such as 0xC8 counts as 200, not -56, and the range check
         * rejects it.
         */
        val keyIdLength = buffer.get().toInt() and 0xFF
        if (keyIdLength !in 1..MAXIMUM_KEY_ID_BYTES) {
            invalid()
        }
        val headerSize = FIXED_HEADER_BYTES + keyIdLength
        if (envelope.size < headerSize + TAG_BYTES) {
            invalid()
        }
        val keyIdBytes = ByteArray(keyIdLength)
        buffer.get(keyIdBytes)
        val keyId = String(keyIdBytes, StandardCharsets.UTF_8)
        if (!validKeyId.matches(keyId)) {
            invalid()
        }
        val plaintextSize = buffer.int
        if (plaintextSize !in 0..maximumBytes) {
            invalid()
        }
        /**
         * Compared as Long so the sum cannot wrap; the envelope must be exactly header, plaintext
         * and tag, with no trailing bytes.
         */
        if (envelope.size.toLong() != headerSize.toLong() + plaintextSize + TAG_BYTES) {
            invalid()
        }
        val nonce = ByteArray(NONCE_BYTES)
        buffer.get(nonce)
        return Header(headerSize, keyId, nonce)
    }

    private fun identity(resourceId: String): ByteArray {
        val bytes = resourceId.toByteArray(StandardCharsets.UTF_8)
        require(bytes.size in 1..MAXIMUM_RESOURCE_ID_BYTES && '\u0000' !in resourceId) {
            "Invalid content resource identifier"
        }
        // The 4-byte length prefix frames the resource id so its boundary is fixed when it follows
        // the header in the associated data.
        return ByteBuffer.allocate(4 + bytes.size).putInt(bytes.size).put(bytes).array()
    }

    private fun validateKey(key: ByteArray) {
        require(key.size == 16 || key.size == 24 || key.size == 32) {
            "Invalid AES key size"
        }
    }

    private fun cipher(
        mode: Int,
        key: ByteArray,
        nonce: ByteArray,
    ): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        }

    private fun invalid(): Nothing = throw SecurityException("Invalid content envelope")
}
