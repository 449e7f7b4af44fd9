/*
 * Sorts files by their bare name, case-sensitively, ignoring parent directories.
 */
package com.allabex.game.runetek5.sound.combat

import java.io.File

/** Orders files by name. */
class CombatSfxRuntimeBanksFilesInlinedSortedByClosure : Comparator<File> {
    override fun compare(a: File, b: File) = a.name.compareTo(b.name)
}
