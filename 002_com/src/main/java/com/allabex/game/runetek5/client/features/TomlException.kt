package com.allabex.game.runetek5.client.features

/** A TOML error. */
class TomlException(message: String) : RuntimeException(message)
