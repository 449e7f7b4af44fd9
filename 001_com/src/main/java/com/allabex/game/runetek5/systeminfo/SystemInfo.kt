package com.allabex.game.runetek5.systeminfo

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.sign.SignLink
import com.allabex.game.runetek5.tools.Language
import java.lang.management.ManagementFactory
import java.util.Locale

/**
 * What the client knows about the machine it runs on: Java version, operating system, memory and
 * processors. Sent to the server with the login data and read by the scripts.
 */
class SystemInfo(@JvmField val collectHardware: Boolean, @JvmField val signLink: SignLink?) {
    /** Major Java version: 6 for 1.6, 17 for 17. */
    @JvmField
    var javaBuild: Int = 0

    @JvmField
    var javaMinor: Int = 0

    @JvmField
    var javaUpdate: Int = 0

    /** Physical memory in MB, or 0 when unknown. */
    @JvmField
    var ram: Int = 0

    @JvmField
    var maxHeapMb: Int = 0

    @JvmField
    var processorCount: Int = 0

    @JvmField
    var is64Bit: Boolean = false

    @JvmField
    var osType: Int = 0

    constructor() : this(false, null)

    init {
        // A missing property parses as an empty string, which leaves the build, minor and update
        // at 0.
        parseJavaVersion(System.getProperty("java.version") ?: "")
        val os = operatingSystemLowercase
        // Sent as osType: 1 Windows, 2 macOS, 3 Linux, 4 anything else.
        osType = when {
            os.startsWith("win") -> 1
            os.startsWith("mac") -> 2
            os.startsWith("linux") -> 3
            else -> 4
        }
        val arch = OperatingSystemInfo.OS_ARCHITECTURE
        is64Bit = arch.contains("64")
        // Bytes to MB: a 2 GiB heap gives 2048.
        maxHeapMb = (Runtime.getRuntime().maxMemory() / 1048576L).toInt()
        processorCount = Runtime.getRuntime().availableProcessors()
        if (collectHardware) {
            ram = try {
                val bean = ManagementFactory.getOperatingSystemMXBean()
                // Only the com.sun bean reports total memory; any other bean gives 0. Throwable is
                // caught so a runtime without that class also gives 0 instead of failing startup.
                if (bean is com.sun.management.OperatingSystemMXBean) {
                    (bean.totalMemorySize / 1048576L).toInt()
                } else {
                    0
                }
            } catch (e: Throwable) {
                0
            }
        }
    }

    /** Reads e.g. "1.6.0_10" as build 6, update 10 and "17.0.2" as build 17, update 2. */
    private fun parseJavaVersion(version: String) {
        try {
            var rest = version
            if (rest.startsWith("1.")) rest = rest.substring(2)
            // The '-' and '+' splits take builds like "17.0.2+8", which gives 17, 0 and 2 with the
            // trailing 8 ignored.
            val parts = rest.split('.', '_', '-', '+')
            javaBuild = parts.getOrNull(0)?.toIntOrNull() ?: 0
            if (version.startsWith("1.")) {
                javaMinor = parts.getOrNull(1)?.toIntOrNull() ?: 0
                javaUpdate = parts.getOrNull(2)?.toIntOrNull() ?: 0
            } else {
                javaMinor = parts.getOrNull(1)?.toIntOrNull() ?: 0
                javaUpdate = parts.getOrNull(2)?.toIntOrNull() ?: 0
            }
        } catch (e: Exception) {
            javaBuild = 0
        }
    }

    /** Appends the machine description sent with the login data. */
    fun writeMachineInformation(buffer: Packet) {
        // The server reads these fields in exactly this order and width.
        buffer.writeByte(6)
        buffer.writeByte(osType)
        buffer.writeByte(if (is64Bit) 1 else 0)
        buffer.writeByte(javaBuild)
        buffer.writeByte(javaMinor)
        buffer.writeByte(javaUpdate)
        // Capped so the value fits the two-byte and one-byte fields: a 70000 MB heap is sent as
        // 65535.
        buffer.writeShort(Math.min(maxHeapMb, 65535))
        buffer.writeByte(Math.min(processorCount, 255))
        // RAM is written in three bytes, in MB.
        buffer.writeMedium(ram)
    }

    companion object {
        @JvmField
        var SYSTEM_INFO: SystemInfo? = null

        @JvmField
        var operatingSystemLowercase: String = OperatingSystemInfo.OS_NAME.lowercase(Locale.ROOT)

        /** The store build the client was started from (33 and 34 are test builds). */
        @JvmField
        var storeId: Int = 0

        /**
         * Writes the value as a decimal with the given number of decimal places (value is scaled
         * by 10^decimals), grouping thousands when asked, with the language's separators.
         */
        @JvmStatic
        fun getCacheCompletionPercent(value: Int, decimals: Int, grouped: Boolean, language: Language): String {
            val english = language == Language.ENGLISH
            val groupSeparator = if (english) ',' else '.'
            val decimalSeparator = if (english) '.' else ','
            val negative = value < 0
            // Widened to Long first, since the absolute value of Int.MIN_VALUE does not fit in an
            // Int.
            var digits = Math.abs(value.toLong()).toString()
            // Padded so at least one whole digit remains: value 5 with 2 decimals becomes "005",
            // which gives "0.05".
            while (digits.length <= decimals) digits = "0$digits"
            val whole = StringBuilder(digits.substring(0, digits.length - decimals))
            if (grouped) {
                var i = whole.length - 3
                // Separators are inserted from the right so earlier positions stay valid:
                // "1234567" gives "1,234,567".
                while (i > 0) {
                    whole.insert(i, groupSeparator)
                    i -= 3
                }
            }
            val builder = StringBuilder()
            if (negative) builder.append('-')
            builder.append(whole)
            if (decimals > 0) builder.append(decimalSeparator).append(digits.substring(digits.length - decimals))
            return builder.toString()
        }

        /** Draws frame rate and memory use in the component's top right corner. */
        @JvmStatic
        fun drawDebugInformation(x: Int, y: Int, component: Component) {
            val font = FontManager.debugOverlayFont ?: return
            val textX = x + component.width - 5
            var textY = y + 15
            font.renderLeftAligned("Fps:" + GameShell.FPS, textX, textY, 16776960, -1)
            textY += 15
            val runtime = Runtime.getRuntime()
            val usedMemoryKb = ((runtime.totalMemory() - runtime.freeMemory()) / 1024L).toInt()
            // Yellow normally, red once more than 65536 kB (64 MB) is in use.
            font.renderLeftAligned("Mem:" + usedMemoryKb + "k", textX, textY, if (usedMemoryKb > 65536) 16711680 else 16776960, -1)
        }
    }
}
