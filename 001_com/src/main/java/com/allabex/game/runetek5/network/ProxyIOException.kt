/*
 * An IOException subtype that carries only a message, so callers can catch it apart from other
 * IOExceptions.
 */
package com.allabex.game.runetek5.network

import java.io.IOException

class ProxyIOException(message: String) : IOException(message)
