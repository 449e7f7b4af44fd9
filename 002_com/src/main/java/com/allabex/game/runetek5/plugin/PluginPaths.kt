package com.allabex.game.runetek5.plugin

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.getProperty
import lang.printlnErr

/**
 * Where plugins and their settings live on disk: the `.634-client` directory under the user's
 * home.
 */
public object PluginPaths {
    /**
     * When non-null, the home directory used instead of the one the system properties give.
     */
    @JvmField
    public var homeOverride: String? = null

    /** The largest file [readBytes] reads. */
    private const val MAX_READ: Long = 4194304L

    /**
     * The `.634-client` directory, or null when there is no home to put it in. [homeOverride]
     * comes first; under `client.test` the `client.test.pluginHome` system property is used
     * instead of `user.home`.
     */
    @JvmStatic
    public fun root(): File? {
        // homeOverride wins even under client.test. With client.test set but no pluginHome, the
        // result is null and it never falls back to user.home.
        val home = homeOverride ?: if (getProperty("client.test") != null) {
            val test = getProperty("client.test.pluginHome") ?: return null
            return File("$test/.634-client")
        } else {
            getProperty("user.home") ?: return null
        }
        return File("$home/.634-client")
    }

    /** The directory plugin jars live in; null when there is no home. */
    @JvmStatic
    public fun pluginsDirectory(): String? = root()?.let { it.path + "/plugins" }

    /** The file listing the plugins turned off. */
    @JvmStatic
    public fun settingsFile(): File? = root()?.let { File(it.path + "/plugins.properties") }

    /** A plugin's own saved settings file. */
    @JvmStatic
    public fun configFile(id: String): File? = root()?.let { File(it.path + "/plugin-config/$id.properties") }

    /**
     * Every line of [file], or null when it exists but cannot be read. An empty array means
     * the file does not exist yet.
     */
    @JvmStatic
    public fun readLines(file: File): Array<String>? {
        return try {
            // A missing file counts as an empty list, so callers can tell "nothing saved yet"
            // apart from a read failure.
            if (!file.exists()) {
                return emptyArray()
            }
            val lines = ArrayList<String>()
            // Read as UTF-8, the charset writeText always writes.
            val reader = BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8))
            try {
                var line = reader.readLine()
                while (line != null) {
                    lines.add(line)
                    line = reader.readLine()
                }
            } finally {
                reader.close()
            }
            lines.toTypedArray()
        } catch (ex: IOException) {
            printlnErr("Plugins: cannot read ${file.path}: $ex")
            null
        }
    }

    /**
     * The whole of [file], or null when it is missing, larger than [MAX_READ], or cannot be
     * read. The size cap is checked before anything is allocated.
     */
    @JvmStatic
    public fun readBytes(file: File): ByteArray? {
        return try {
            // Checking length before allocating keeps an oversized file from forcing a huge array.
            // The cap is 4 MiB, so toInt() below cannot overflow.
            if (!file.exists() || file.length() > MAX_READ) {
                return null
            }
            val bytes = ByteArray(file.length().toInt())
            val stream = FileInputStream(file)
            try {
                var at = 0
                while (at < bytes.size) {
                    // read may return fewer bytes than asked, so it loops until the buffer is
                    // full. A -1 before that means the file shrank after its length was taken.
                    val read = stream.read(bytes, at, bytes.size - at)
                    if (read < 0) {
                        return null
                    }
                    at += read
                }
            } finally {
                stream.close()
            }
            bytes
        } catch (ex: IOException) {
            printlnErr("Plugins: cannot read ${file.path}: $ex")
            null
        }
    }

    /** Writes [text], creating the parent directory first. Returns whether the write happened. */
    @JvmStatic
    public fun writeText(file: File, text: String): Boolean {
        return try {
            val parent = file.parentFile
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is ignored; if the directory is still missing,
                // FileOutputStream throws and the method returns false.
                parent.mkdirs()
            }
            val stream = FileOutputStream(file)
            try {
                // FileOutputStream truncates, so the file is replaced whole rather than appended
                // to.
                stream.write(text.encodeToByteArray())
            } finally {
                stream.close()
            }
            true
        } catch (ex: IOException) {
            printlnErr("Plugins: cannot write ${file.path}: $ex")
            false
        }
    }
}
