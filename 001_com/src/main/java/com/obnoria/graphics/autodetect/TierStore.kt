package com.obnoria.graphics.autodetect

import java.io.File
import java.util.Properties

/**
 * Persists what auto-detect knows about the current machine, in a small properties file.
 *
 * Read and write failures are only logged, so they never break a launch.
 */
class TierStore(private val file: File) {

    enum class Source {
        AUTO,

        MANUAL,

        KEPT,
    }

    data class State(
        val tier: QualityTier? = null,
        val source: Source = Source.AUTO,
        /** The machine identity this decision was made for. Empty = no decision yet. */
        val fingerprint: String = "",
        val texturePackOff: Boolean = false,
        /** Tiers the player already declined. */
        val declined: Set<QualityTier> = emptySet(),
    )

    val exists: Boolean
        get() = file.isFile

    /**
     * Returns null both when the file is missing and when it cannot be read.
     */
    fun load(): State? {
        if (!file.isFile) return null
        return try {
            val props = Properties()
            file.inputStream().use(props::load)
            // Unknown or blank values fall back to defaults instead of failing, so a hand-edited
            // file still loads.
            State(
                tier = QualityTier.parse(props.getProperty("tier")),
                source = enumOr(props.getProperty("source"), Source.AUTO),
                fingerprint = props.getProperty("fingerprint", ""),
                texturePackOff = props.getProperty("texturePackOff") == "true",
                declined = props.getProperty("declined", "")
                    .split(',').mapNotNull(QualityTier::parse).toSet(),
            )
        } catch (e: Exception) {
            System.err.println("[Autodetect] could not read ${file.name}: ${e::class.java.simpleName}")
            null
        }
    }

    fun save(state: State) {
        try {
            file.parentFile?.mkdirs()
            val props = Properties().apply {
                // Written but never read by load.
                put("version", "1")
                // A null tier writes no key, so load reads it back as null.
                state.tier?.let { put("tier", it.name) }
                put("source", state.source.name)
                put("fingerprint", state.fingerprint)
                put("texturePackOff", state.texturePackOff.toString())
                put("declined", state.declined.joinToString(",") { it.name })
            }
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.outputStream().use { props.store(it, "New School 99 graphics quality (auto-detect)") }
            // Write to a temp file first, then move it over the real one.
            if (!temp.renameTo(file)) {
                file.delete()
                if (!temp.renameTo(file)) {
                    temp.copyTo(file, overwrite = true)
                    temp.delete()
                }
            }
        } catch (e: Exception) {
            System.err.println("[Autodetect] could not save ${file.name}: ${e::class.java.simpleName}")
        }
    }

    /**
     * Matching ignores case and surrounding spaces; null or no match gives the fallback.
     */
    private inline fun <reified E : Enum<E>> enumOr(value: String?, fallback: E): E =
        enumValues<E>().firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: fallback

    companion object {
        const val FILE_NAME = "graphics-tier.properties"
    }
}
