package com.allabex.game.runetek5.graphics

/**
 * The rendering toolkit the game draws through: one name for [com.allabex.game.runetek5.toolkit.AbstractToolkit].
 */
typealias Toolkit = com.allabex.game.runetek5.toolkit.AbstractToolkit
