package com.allabex.game.runetek5.client.input.camera

import com.obnoria.ClientHome
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * On-disk persistence for the look engine's settings, so they survive a restart.
 */
object LookPrefs {
    /** When false nothing is read or written. */
    @JvmField @Volatile var persist = true

    /** Where the settings live. */
    @JvmField @Volatile var file= File(ClientHome.getUserFolder(), "mouselook.properties")

    /** Read whatever is currently saved. Never throws: an absent or unreadable file is just no saved state. */
    @JvmStatic
    @Synchronized
    fun read(): Properties {
        val props = Properties()
        if (!persist) return props
        try {
            // Only an existing regular file is read; a missing file leaves the properties empty
            // without an error.
            if (file.isFile) FileInputStream(file).use { props.load(it) }
        } catch (t: Throwable) {
           println("[LookInput] could not read " + file.name + ": " + t)
        }
        return props
    }

    /**
     * Merge [values] into the saved state and rewrite the file. A null value *removes* that key rather
     * than storing "null".
     *
     * Re-reads the file first so keys not in [values] are kept.
     */
    @JvmStatic
    @Synchronized
    fun write(values: Map<String, String?>) {
        if (!persist) return
        try {
            // The file is re-read inside the same lock, so two writers cannot lose each other's
            // keys. Because read is itself synchronized, this re-entrant call works.
            val props = read()
            for ((key, value) in values) {
                // Properties cannot hold null, so removing the key is the only way to express
                // "unset".
                if (value == null) props.remove(key) else props.setProperty(key, value)
            }
            // Nothing left to save: remove the file rather than write an empty one.
            if (props.isEmpty) {
                // If the delete fails, the old file stays and its keys come back on the next read.
                if (file.isFile) file.delete()
                return
            }
            // The user folder may not exist yet on the first save.
            file.parentFile?.mkdirs()
            // The file is truncated before store writes; a failure partway leaves a partial file
            // that read later loads as far as it parses.
            FileOutputStream(file).use { props.store(it, "New School 99 mouse-look settings") }
        } catch (t: Throwable) {
           println("[LookInput] could not save " + file.name + ": " + t)
        }
    }
}
