package com.allabex.game.runetek5.movement.combat

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The bundled combat clip pack (`DCB1`), with the special attack power clips and the
 * reaction clips merged in when they are present.
 *
 * A file of the same magic can be *pointed at* with the `obnoria.combat.clips` system
 * property (set it to the path); `obnoria.combat.powerclips` and
 * `obnoria.combat.reactionclips` do the same for the power and reaction packs.
 *
 * The parser reads a little-endian [ByteBuffer].
 */
object CombatClips {

    private const val MAGIC = 0x31424344 // "DCB1" read little-endian
    const val VERSION = 1
    const val RESOURCE = "/motion/combat/clips.bin"

    /** Special attack power clips, merged into the main pack. */
    const val POWERS = "/motion/combat/powers.bin"

    /** Reaction clips, merged into the main pack. */
    const val REACTIONS = "/motion/combat/reactions.bin"

    /** Clip rates are stored as integers scaled by this. */
    private const val RATE_SCALE = 100.0

    /** A parsed pack: its version and its clips by name. */
    class Pack(
        @JvmField val version: Int,
        @JvmField val clips: Map<String, CombatClip>
    )

    private val OVERRIDE = System.getProperty("obnoria.combat.clips")

    private val POWERS_OVERRIDE = System.getProperty("obnoria.combat.powerclips")

    private val REACTIONS_OVERRIDE = System.getProperty("obnoria.combat.reactionclips")

    @Volatile
    private var pack: Pack? = null

    @Volatile
    private var failed = false

    operator fun get(name: String): CombatClip? {
        return loaded()?.clips?.get(name)
    }

    val names: List<String>
        get() = loaded()?.clips?.keys?.toList().orEmpty()

    val version: Int
        get() = loaded()?.version ?: 0

    /**
     * Discards the cached pack and loads it again from the same path [get] uses: the
     * jar resource, or the `obnoria.combat.clips` override file. Returns the number of
     * clips loaded, or -1 when nothing could be read.
     */
    @Synchronized
    fun reload(): Int {
        // Clearing failed as well as pack lets a load that failed before be tried again.
        pack = null
        failed = false
        return loaded()?.clips?.size ?: -1
    }

    private fun readOverrideOrResource(override: String?, resource: String): ByteArray? {
        if (override != null) {
            // An override path is read as given, and a missing file throws rather than falling
            // back to the jar resource.
            return File(override).readBytes()
        }
        val stream = CombatClips::class.java.getResourceAsStream(resource) ?: return null
        return stream.use { it.readBytes() }
    }

    @Synchronized
    private fun loaded(): Pack? {
        // Once a pack is cached it is returned as is; only reload clears it.
        pack?.let { return it }
        if (failed) {
            return null
        }
        return try {
            val mainBytes =
                readOverrideOrResource(OVERRIDE, RESOURCE)
                    ?: throw IllegalStateException("no $RESOURCE in the client")
            val main = parse(mainBytes)

            // The special-attack power clips, if any are available.
            val powers = readOverrideOrResource(POWERS_OVERRIDE, POWERS)?.let { parse(it) }

            // The reaction clips, if any are available.
            val reactions = readOverrideOrResource(REACTIONS_OVERRIDE, REACTIONS)?.let { parse(it) }

            // A power or reaction clip is found by name alongside the combat clips;
            // putIfAbsent lets a main-pack clip of the same name win.
            val merged =
                if (powers == null && reactions == null) {
                    main
                } else {
                    // The copy keeps the main pack's order first, then powers, then reactions, and
                    // leaves main.clips itself unchanged.
                    val all = LinkedHashMap(main.clips)
                    powers?.clips?.forEach { (name, clip) -> all.putIfAbsent(name, clip) }
                    reactions?.clips?.forEach { (name, clip) -> all.putIfAbsent(name, clip) }
                    // The merged pack reports the main pack's version; the other packs must still
                    // parse as VERSION to get here.
                    Pack(main.version, all)
                }
            pack = merged
            System.err.println(
                "[Combat] loaded ${merged.clips.size} clips from ${OVERRIDE ?: RESOURCE}" +
                    " (${powers?.clips?.size ?: 0} from $POWERS, ${reactions?.clips?.size ?: 0} from $REACTIONS)"
            )
            merged
        } catch (exception: Exception) {
            // A failure is remembered, so later lookups return null without reading the files
            // again until reload is called.
            failed = true
            System.err.println("[Combat] could not load combat clips: $exception")
            null
        }
    }

    @JvmStatic
    fun parse(bytes: ByteArray): Pack {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The magic is checked before any other field, so a file of another format fails here
        // rather than on a later short read; the 8 bytes cover the magic plus the version and
        // count shorts.
        require(buffer.remaining() >= 8 && buffer.int == MAGIC) { "not a DCB1 combat clip pack" }
        val version = buffer.short.toInt() and 0xFFFF
        require(version == VERSION) { "combat clip pack version $version, expected $VERSION" }
        val count = buffer.short.toInt() and 0xFFFF
        val clips = LinkedHashMap<String, CombatClip>(count * 2)
        repeat(count) {
            val nameBytes = ByteArray(buffer.short.toInt() and 0xFFFF)
            buffer.get(nameBytes)
            val name = String(nameBytes, Charsets.UTF_8)
            val flags = buffer.get().toInt() and 0xFF
            // A stored rate of 150 becomes 1.5 after dividing by RATE_SCALE.
            val rate = buffer.short.toInt() and 0xFFFF
            val frames = buffer.short.toInt() and 0xFFFF
            val groups = IntArray(buffer.get().toInt() and 0xFF) { buffer.get().toInt() and 0xFF }
            require(rate > 0 && frames > 0 && groups.isNotEmpty()) { "$name: empty clip" }
            // Three shorts per group per frame: 10 frames over 4 groups read 120 shorts.
            val spline = ShortArray(frames * groups.size * 3) { buffer.short }
            // Flag bit 2 adds two ints per frame; bit 4 adds one short of yaw per frame.
            val motion = if (flags and 2 != 0) IntArray(frames * 2) { buffer.int } else null
            val yaw = if (flags and 4 != 0) ShortArray(frames) { buffer.short } else null
            val plants = List(buffer.get().toInt() and 0xFF) {
                val frame = buffer.short.toInt() and 0xFFFF
                val foot = buffer.get().toInt()
                val lift = buffer.get().toInt()
                // A foot byte of 0 maps to true and any nonzero lift byte to true.
                CombatClip.Plant(frame, foot == 0, lift != 0)
            }
            val order = clips.put(
                name,
                CombatClip(name, flags, rate / RATE_SCALE, frames, groups, spline, motion, yaw, plants)
            )
            // put returns the earlier clip under the same name, so a second entry of one name
            // rejects the whole pack.
            require(order == null) { "duplicate clip $name" }
        }
        // Leftover bytes mean a count or length disagreed with the data, so the pack is rejected
        // rather than half-trusted.
        require(!buffer.hasRemaining()) { "${buffer.remaining()} trailing bytes" }
        return Pack(version, clips)
    }
}
