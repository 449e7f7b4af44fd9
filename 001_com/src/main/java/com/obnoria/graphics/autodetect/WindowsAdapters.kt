package com.obnoria.graphics.autodetect

import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Reads the installed display adapters from the Windows registry, including
 * their video-memory size.
 *
 * Two sources are merged:
 *  - The active presence map (`HARDWARE\DEVICEMAP\VIDEO`) — which adapters are
 *    currently attached.
 *  - Each adapter's own `Control\Video\{guid}\0000` node for the name and the
 *    memory capacity (`HardwareInformation.qwMemorySize`).
 *
 * The older `Control\Class` node is used as a fallback when the presence map
 * yields no adapters or no usable `Control\Video` entries.
 */
internal object WindowsAdapters {

    data class Adapter(val name: String, val vramMb: Int) {
        val vendor: GpuVendor get() = GpuVendor.of(null, name)
        val gpuClass: GpuClass get() = GpuCatalog.classify(vendor, name)
    }

    private const val CLASS_KEY =
        """HKLM\SYSTEM\CurrentControlSet\Control\Class\{4d36e968-e325-11ce-bfc1-08002be10318}"""
    private const val VIDEO_KEY = """HKLM\SYSTEM\CurrentControlSet\Control\Video"""
    private const val DEVICE_MAP_KEY = """HKLM\HARDWARE\DEVICEMAP\VIDEO"""
    private const val TIMEOUT_SECONDS = 4L

    /** Matches the `{guid}\0000` suffix of an adapter registry key path. */
    private val ADAPTER_KEY = Regex("""(\{[0-9A-Fa-f-]+}\\\d{4})$""")

    /** Matches an active adapter path inside a DEVICEMAP value. */
    private val DEVICE_MAP_ENTRY = Regex("""\\control\\video\\(\{[0-9a-f-]+}\\\d{4})$""", RegexOption.IGNORE_CASE)

    @JvmStatic
    fun query(): List<Adapter> {
        // Any non-Windows OS, or a missing os.name property, yields an empty list without starting
        // a process.
        if (!System.getProperty("os.name", "").lowercase().contains("windows")) return emptyList()

        // Preferred: only the adapters the system is actually running, with their
        // memory, from the Control\Video nodes.
        val present = run(DEVICE_MAP_KEY)?.let { presentKeys(it) }.orEmpty()
        if (present.isNotEmpty()) {
            val desc = run(VIDEO_KEY, "DriverDesc")
            if (desc != null) {
                val qw = run(VIDEO_KEY, "HardwareInformation.qwMemorySize").orEmpty()
                val mem = run(VIDEO_KEY, "HardwareInformation.MemorySize").orEmpty()
                val parsed = parse(desc, qw, mem, present)
                // An empty result here, for example when no active key matches a description,
                // falls through to the class node.
                if (parsed.isNotEmpty()) return parsed
            }
        }

        // Fallback: the class node; only adapters with a known memory size are kept.
        val desc = run(CLASS_KEY, "DriverDesc") ?: return emptyList()
        val qw = run(CLASS_KEY, "HardwareInformation.qwMemorySize").orEmpty()
        val mem = run(CLASS_KEY, "HardwareInformation.MemorySize").orEmpty()
        // Fallback entries without memory are dropped because the presence filter is not available
        // to weed out inactive ones.
        return parse(desc, qw, mem).filter { it.vramMb > 0 }
    }

    /** Active-adapter registry keys (e.g. `{guid}\0000`) from a DEVICEMAP dump. */
    @JvmStatic
    fun presentKeys(deviceMap: String): Set<String> =
        deviceMap.lineSequence()
            .mapNotNull { DEVICE_MAP_ENTRY.find(it.trim())?.groupValues?.get(1)?.lowercase() }
            .toSet()

    /** Runs `reg query`, tolerating a missing value or a wedged process. */
    private fun run(key: String, value: String? = null): String? = try {
        val query = if (value == null) listOf("reg", "query", key)
        else listOf("reg", "query", key, "/s", "/v", value)
        val process = ProcessBuilder(query).redirectErrorStream(true).start()
        val out = StringBuilder()
        // The output is drained on a separate thread so a full pipe buffer cannot stall the
        // process before waitFor returns.
        val reader = Thread {
            runCatching { process.inputStream.bufferedReader().use { out.append(it.readText()) } }
        }.apply { isDaemon = true }
        reader.start()
        // The wait is bounded, so a wedged reg process makes the query return null and never
        // blocks the caller.
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            null
        } else {
            // Gives the reader up to a second to finish after the process exits; the join does not
            // check whether it did.
            reader.join(1_000)
            out.toString()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Pure parser: joins each adapter key with its description and memory by the
     * `{guid}\0000` path. When [present] is supplied, only those keys are kept
     * (active-adapter filter); `qwMemorySize` takes precedence over legacy memory.
     */
    @JvmStatic
    fun parse(
        names: String,
        qwordSizes: String,
        legacySizes: String = "",
        present: Set<String>? = null,
    ): List<Adapter> {
        val desc = values(names)
        val memory = values(legacySizes)
            .mapNotNull { (key, raw) -> number(raw)?.let { key to it } }.toMap(HashMap())
        // qw (64-bit) overrides legacy where both are present.
        values(qwordSizes)
            .mapNotNull { (key, raw) -> number(raw)?.let { key to it } }
            .forEach { (key, bytes) -> memory[key] = bytes }
        return desc.mapNotNull { (key, name) ->
            val clean = name.takeIf { it.isNotBlank() }?.trim() ?: return@mapNotNull null
            if (present != null && key !in present) return@mapNotNull null
            // Converts bytes to whole MiB, rounding down; an adapter with no known memory gets 0
            // instead of being dropped.
            Adapter(clean, ((memory[key] ?: 0L) / (1024 * 1024)).toInt())
        }.distinct()
    }

    /**
     * Walks a `reg query /s` dump and collects value lines keyed by the most
     * recent adapter-GUID-key path seen above them. Columns may be separated by
     * two or more spaces or by tabs.
     */
    private fun values(output: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        var key: String? = null
        for (line in output.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("HKEY_", ignoreCase = true)) {
                // A header that is not an adapter path sets the key to null, so its value lines
                // are skipped until the next adapter header.
                key = ADAPTER_KEY.find(trimmed)?.groupValues?.get(1)?.lowercase()
                continue
            }
            val currentKey = key ?: continue
            if (trimmed.isEmpty()) continue
            // name <separators> REG_TYPE <separators> data
            val parts = trimmed.split(Regex("\\s{2,}|\\t+"), limit = 3)
            if (parts.size != 3 || !parts[1].startsWith("REG_")) continue
            // Only one value is kept per key; if a key lists several matching values, the last one
            // wins.
            result[currentKey] = parts[2]
        }
        return result
    }

    /** Parses `0x…` hex or a bare hex DWORD/QWORD from a reg data value. */
    private fun number(raw: String): Long? {
        val text = raw.trim()
        if (text.startsWith("0x", ignoreCase = true)) {
            // Reads the digits as unsigned, so a full 16-digit value still parses, and then
            // reinterprets the bits as a Long; a value at or above 2^63 comes back negative.
            return text.substring(2).toULongOrNull(16)?.toLong()
        }
        // Bare hex of a DWORD/QWORD, byte-reversed little-endian.
        if (Regex("[0-9A-Fa-f]{2,16}").matches(text) && text.length % 2 == 0) {
            // Folds the byte pairs in reversed order, so "00000010" reads as 0x10000000 (256 MB);
            // the whole value must fit in 16 hex digits.
            return text.chunked(2).reversed().fold(0L) { acc, b -> (acc shl 8) or b.toLong(16) }
        }
        return null
    }

    /**
     * Chooses the adapter that drew the frame and, when the drawing GPU is
     * integrated, a discrete card that did not draw and is therefore idle.
     */
    @JvmStatic
    fun match(renderer: String, adapters: List<Adapter>): Pair<Adapter?, Adapter?> {
        val target = GpuCatalog.displayName(renderer).lowercase()
        val drawing = adapters.firstOrNull { a ->
            target.isNotEmpty() && (a.name.lowercase().contains(target) ||
                target.contains(GpuCatalog.displayName(a.name).lowercase()))
        } ?: adapters.firstOrNull { it.vendor == GpuVendor.of(null, renderer) }

        val drawingClass = GpuCatalog.classify(GpuVendor.of(null, renderer), renderer)
        val inactive = if (drawingClass.integrated) {
            // Compares by reference so that an identical-looking entry is not mistaken for the
            // drawing adapter; this can still be null when no discrete card exists.
            adapters.firstOrNull { it !== drawing && it.gpuClass.discrete }
        } else null
        return drawing to inactive
    }
}
