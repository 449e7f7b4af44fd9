/*
 * Names three matrix kinds; only the ordinal tells them apart.
 */
package com.allabex.game.runetek5.toolkit.companion

enum class MatrixMode {
    ORTHO,
    PROJECTION,
    MODEL_VIEW
}
