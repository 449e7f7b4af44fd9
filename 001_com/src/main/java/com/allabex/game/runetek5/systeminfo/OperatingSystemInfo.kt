/*
 * Reads Java and operating-system properties once, when the companion object is first initialized,
 * and keeps the operating-system name and architecture as lowercase constants. Each property read
 * is wrapped in a try, so a property that is missing, which gives a null that fails on lowercase,
 * or that cannot be read falls back to "Unknown". The instance initializer throws, so the class is
 * used only through its companion.
 */
package com.allabex.game.runetek5.systeminfo

import java.io.File
import java.util.Locale

class OperatingSystemInfo {

    init {
        // Any construction fails here, so no instance ever exists and callers read only the
        // companion's fields.
        throw Error()
    }

    companion object {
        private val NO_VALUE = "Unknown"

        @JvmField
        val OS_NAME: String
        @JvmField
        val OS_ARCHITECTURE: String

        init {
            var infoCollect: String

            infoCollect = try {
                System.getProperty("java.vendor").lowercase(Locale.ROOT)
            } catch (ignored: Exception) {
                NO_VALUE
            }
            infoCollect = infoCollect.lowercase(Locale.ROOT)

            infoCollect = try {
                System.getProperty("java.version").lowercase(Locale.ROOT)
            } catch (ignored: Exception) {
                NO_VALUE
            }
            infoCollect = infoCollect.lowercase(Locale.ROOT)

            infoCollect = try {
                System.getProperty("os.name").lowercase(Locale.ROOT)
            } catch (ignored: Exception) {
                NO_VALUE
            }
            // The second lowercase also turns the fallback "Unknown" into "unknown", so OS_NAME is
            // lowercase in every case.
            OS_NAME = infoCollect.lowercase(Locale.ROOT)

            infoCollect = try {
                System.getProperty("os.arch").lowercase(Locale.ROOT)
            } catch (ignored: Exception) {
                NO_VALUE
            }
            // Same pattern as OS_NAME: either the lowercased os.arch value or "unknown".
            OS_ARCHITECTURE = infoCollect.lowercase(Locale.ROOT)

            infoCollect = try {
                System.getProperty("os.version").lowercase(Locale.ROOT)
            } catch (e: Exception) {
                NO_VALUE
            }
            infoCollect = infoCollect.lowercase(Locale.ROOT)

            infoCollect = try {
                System.getProperty("user.home").lowercase(Locale.ROOT)
            } catch (e: Exception) {
                "~/"
            }
            File(infoCollect)
        }
    }
}
