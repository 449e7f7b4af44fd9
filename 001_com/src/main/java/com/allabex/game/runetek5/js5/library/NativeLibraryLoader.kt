package com.allabex.game.runetek5.js5.library

import com.allabex.game.runetek5.js5.Js5ResourceProvider
import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * Takes the native libraries from the native library archive: each is the group named after the
 * platform's file name for the library (for example libsw3d.so), or after the bare library name;
 * it is written to a directory of its own and loaded from there.
 */
class NativeLibraryLoader(private val resourceProvider: Js5ResourceProvider) : INativeLibraryLoader {

    /**
     * The directory is created lazily, only when the first library is written, and each loader
     * gets a fresh one.
     */
    private val directory: File by lazy { Files.createTempDirectory("runetek5-native").toFile() }

    /** Libraries written to disk, by name. */
    private val extracted = HashMap<String, File>()

    private val loaded = HashSet<String>()

    val isPridalixLoaded: Boolean
        get() = loaded.contains("pridalix")

    private fun groupName(name: String): String? {
        val fileName = System.mapLibraryName(name)
        // The platform's mapped file name is tried first, then the bare library name.
        if (resourceProvider.validFile(fileName)) {
            return fileName
        }
        return if (resourceProvider.validFile(name)) name else null
    }

    /**
     * 0 to 99 while the library is downloading; 100 once it is on disk; -1 when the archive has no
     * such library or it cannot be written.
     */
    fun getLibraryLoadingPercent(name: String): Int {
        if (extracted.containsKey(name)) {
            return 100
        }
        val group = groupName(name) ?: return -1
        if (!resourceProvider.isCached(group)) {
            // The percentage is capped at 99, so 100 always means the library is on disk.
            return minOf(resourceProvider.getArchiveLoadingPercent(group), 99)
        }
        val groupId = resourceProvider.getGroupId(group)
        // The library is file 0 of its group.
        val data = resourceProvider.getFile(groupId, 0) ?: return -1
        try {
            directory.mkdirs()
            val file = File(directory, System.mapLibraryName(name))
            // The file is rewritten only when its bytes differ from the archive's.
            if (!file.exists() || !file.readBytes().contentEquals(data)) {
                file.writeBytes(data)
            }
            extracted[name] = file
        } catch (e: IOException) {
            return -1
        }
        return 100
    }

    override fun loadIntoMemory(libraryName: String): Boolean {
        if (loaded.contains(libraryName)) {
            return true
        }
        if (!extracted.containsKey(libraryName) && getLibraryLoadingPercent(libraryName) != 100) {
            return false
        }
        val file = extracted[libraryName] ?: return false
        return try {
            System.load(file.absolutePath)
            loaded.add(libraryName)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /** Loaded libraries stay loaded; the files written and their directory are removed. */
    override fun shutdown(): Boolean {
        for (file in extracted.values) {
            file.delete()
            // The directory delete only succeeds once it is empty, so it takes effect after the
            // last file goes.
            file.parentFile.delete()
        }
        extracted.clear()
        return true
    }
}
