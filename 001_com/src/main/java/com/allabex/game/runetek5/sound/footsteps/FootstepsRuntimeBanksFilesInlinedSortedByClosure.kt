/*
 * Orders files by their final name component alone, case-sensitively, ignoring parent directories.
 */
package com.allabex.game.runetek5.sound.footsteps

import java.io.File

import kotlin.comparisons.compareValues

/** Orders files by name. */
class FootstepsRuntimeBanksFilesInlinedSortedByClosure : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
