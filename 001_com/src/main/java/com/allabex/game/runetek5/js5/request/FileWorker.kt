package com.allabex.game.runetek5.js5.request

import com.allabex.game.runetek5.js5.Js5MasterIndex

/**
 * Supplies archive data, prefetching and progress for the js5 cache; requestArchive blocks until
 * data arrives and may return null.
 */
abstract class FileWorker {

    /**
     * @return master index that will map indexIds to crc, versionId, and fileIds
     */
    abstract fun getMasterIndex(): Js5MasterIndex?

    /**
     * @param archiveId The id of the archive / index to request & block for
     * @return The data associated with the requested archiveId.
     */
    abstract fun requestArchive(archiveId: Int): ByteArray?

    /**
     * Send a priority request for the given id
     * @param fileId The id of the index to request
     */
    abstract fun prefetch(fileId: Int)

    /**
     * @param fileId The id of the file / index to request the progress of
     * @return Progress percentage of the requested file
     */
    abstract fun getProgress(fileId: Int): Int
}
