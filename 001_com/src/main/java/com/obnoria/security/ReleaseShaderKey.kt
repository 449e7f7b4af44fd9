/*
 * Provides a single function whose result is always null, with no key bytes.
 */
package com.obnoria.security

fun releaseShaderKey(): ByteArray? = null
