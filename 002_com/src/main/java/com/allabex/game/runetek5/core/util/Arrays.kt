package com.allabex.game.runetek5.core.util

/** The array helpers (copy, setVariables) are the ones of utils.ArrayUtils. */
typealias Arrays = com.allabex.game.runetek5.utils.ArrayUtils
