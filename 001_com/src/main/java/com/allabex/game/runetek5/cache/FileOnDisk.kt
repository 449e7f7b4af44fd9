package com.allabex.game.runetek5.cache

/** The open files of the on-disk cache, and state read from disk at start-up. */
object FileOnDisk {
    /** One index file per archive index; the data file they point into is GameShell.cacheFileData. */
    @JvmField
    var cacheFileIndices: Array<JFS32?>? = null

    @JvmField
    var lobbyGraceExpiry: Int = 0
}
