/*
 * Chooses the camera-look input mode. configured() returns LEGACY when the camera.legacylook
 * property is true; otherwise it tries the camera.input property, then the saved "input"
 * preference, then the machine default. The result passes through supported(), which turns RAW and
 * CURSOR into ROBOT on any system that is not Windows.
 */
package com.allabex.game.runetek5.client.input.camera

enum class LookSource {
    RAW, CURSOR, ROBOT, LEGACY;

    companion object {
        private const val PREF_INPUT = "input"

        val isWindows: Boolean =
            System.getProperty("os.name", "").lowercase().startsWith("windows")

        /**
         * Null, blank or unknown names give null, so configured() falls through to the next
         * choice.
         */
        fun parse(name: String?): LookSource? = when (name?.trim()?.lowercase()) {
            "raw" -> RAW
            "cursor" -> CURSOR
            "robot" -> ROBOT
            "legacy" -> LEGACY
            else -> null
        }

        @JvmStatic
        val legacyRequested: Boolean
            get() = System.getProperty("camera.legacylook", "false").toBoolean()

        fun configured(): LookSource {
            if (legacyRequested) return LEGACY
            val chosen = parse(System.getProperty("camera.input"))
                ?: saved()
                ?: machineDefault()
            return supported(chosen)
        }

        @JvmStatic
        fun machineDefault(): LookSource = if (isWindows) CURSOR else ROBOT

        @JvmStatic
        fun supported(source: LookSource): LookSource =
            if (!isWindows && (source == RAW || source == CURSOR)) ROBOT else source

        @JvmStatic
        fun saved(): LookSource? = parse(LookPrefs.read().getProperty(PREF_INPUT))

        @JvmStatic
        fun save(source: LookSource?) {
            LookPrefs.write(mapOf(PREF_INPUT to source?.name?.lowercase()))
        }
    }
}
