package com.allabex.game.runetek5.cinematic

import java.io.File

/** Movie-file loader shared by every cinematic type: the `cinematic.dir` directory first,
 *  then the bundled `/cinematics` resources. */
object CinematicData {

    /** The text of movie [movie]'s [file], or null when it exists nowhere. */
    fun text(movie: String, file: String): String? {
        // When set, the cinematic.dir property takes precedence over the bundled resources for
        // each file.
        System.getProperty("cinematic.dir")?.let { root ->
            val candidate = File(root, "$movie/$file")
            // A directory or missing path falls through to the bundled resource.
            if (candidate.isFile) return candidate.readText()
        }
        // A missing resource stream yields null. The bytes are decoded as UTF-8.
        return CinematicData::class.java
            .getResourceAsStream("/cinematics/$movie/$file")
            ?.use { it.readBytes().decodeToString() }
    }
}
