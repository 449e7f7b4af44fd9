/*
 * Keeps the client's graphics options as plain static fields and converts them to and from text.
 * set parses one named value and applyPreset fills most fields from one of five levels; each
 * successful change bumps version, which currentPreset uses to cache which preset the fields
 * match. valueOf renders a field in the form set accepts, so save writes name=value lines that
 * load feeds back through set. On first use of the object, client.hd.* properties are applied, and
 * the settings file is read only if none was given; version then restarts at zero.
 */
package com.allabex.game.runetek5.client.features

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.getProperty
import lang.printlnErr

/**
 * The 634HD graphics settings.
 *
 * They come from the client.hd properties at start, or else from a file in the
 * home folder, and change by name through set or in groups through the presets.
 */
object HdSettings {

    // the world
    @JvmField
    var dither: Boolean = true

    /** Tone mapping, the tonemap property: 0=off 1=aces 2=agx. */
    @JvmField
    var tonemap: Int = 0

    /**
     * set takes 0, 2, 4, 8 or 16 here, while the presets only use 0, 4 and 16.
     */
    @JvmField
    var anisotropy: Int = 0

    @JvmField
    var mipmaps: Boolean = false

    @JvmField
    var fog: Boolean = false

    @JvmField
    var fade: Boolean = false

    /**
     * set also reaches this under the short name ao.
     */
    @JvmField
    var ambientOcclusion: Boolean = false

    @JvmField
    var pixelLighting: Boolean = false

    /** shadow map size: 0 (off), 1024, 2048 or 4096 */
    @JvmField
    var shadows: Int = 0

    @JvmField
    var lights: Boolean = false

    @JvmField
    var terrainBlend: Boolean = false

    /** water detail, 0 to 2 */
    @JvmField
    var water: Int = 0

    @JvmField
    var foliage: Boolean = false

    @JvmField
    var sky: Boolean = false

    @JvmField
    var softParticles: Boolean = false

    // the finish
    @JvmField
    var fxaa: Boolean = false

    @JvmField
    var bloom: Boolean = false

    /**
     * set accepts both the colour and color spellings of this name.
     */
    @JvmField
    var colourGrading: Boolean = false

    // the interface
    @JvmField
    var interfaceScale: Int = 0

    /**
     * Like interfaceScale and panel, this is absent from SAVED, so save and load skip it and it
     * can come only from a property or set.
     */
    @JvmField
    var smoothInterface: Boolean = false

    // effects
    @JvmField
    var particles: Boolean = false

    @JvmField
    var materials: Boolean = false

    /** 0 = auto, else 1, 1.5 or 2; used from the next start. */
    @JvmField
    var renderDistance: Double = 0.0

    /** 0 = auto, else 1 to 3 in steps of a half; used from the next start. */
    @JvmField
    var scale: Double = 0.0

    // piece by piece
    @JvmField
    var cutoutShadows: Boolean = false

    @JvmField
    var worldTextures: Boolean = false

    @JvmField
    var environmentLighting: Boolean = false

    @JvmField
    var playerLight: Boolean = false

    @JvmField
    var reflections: Boolean = false

    @JvmField
    var caustics: Boolean = false

    @JvmField
    var lightGrid: Boolean = false

    @JvmField
    var lightingModel: Boolean = false

    @JvmField
    var textureReplacements: Boolean = false

    @JvmField
    var grassDisplacement: Boolean = false

    /** 0 off, -1 real time, else the real minutes one cycle lasts */
    @JvmField
    var dayNight: Int = 0

    /**
     * Neither the presets nor the all switch touch this, and it is not saved; it comes from
     * client.hd.panel or set.
     */
    @JvmField
    var panel: Boolean = false

    /** The settings a client.hd property can give at start, in one order. */
    private val NAMES: Array<String> = arrayOf(
        "tonemap",
        "dither",
        "anisotropy",
        "mipmaps",
        "fog",
        "fade",
        "ambientOcclusion",
        "pixelLighting",
        "shadows",
        "lights",
        "terrainBlend",
        "water",
        "foliage",
        "sky",
        "softParticles",
        "fxaa",
        "bloom",
        "colourGrading",
        "interfaceScale",
        "smoothInterface",
        "materials",
        "particles",
        "panel",
        "cutoutShadows",
        "worldTextures",
        "environmentLighting",
        "caustics",
        "grassDisplacement",
        "dayNight",
        "textureReplacements",
        "lightingModel",
        "playerLight",
        "reflections",
        "lightGrid",
    )

    /** The settings that are saved and loaded. */
    @JvmField
    val SAVED: Array<String> = arrayOf(
        "tonemap",
        "dither",
        "anisotropy",
        "mipmaps",
        "fog",
        "fade",
        "ambientOcclusion",
        "pixelLighting",
        "shadows",
        "lights",
        "terrainBlend",
        "water",
        "foliage",
        "sky",
        "softParticles",
        "fxaa",
        "bloom",
        "colourGrading",
        "materials",
        "particles",
        "cutoutShadows",
        "worldTextures",
        "environmentLighting",
        "caustics",
        "grassDisplacement",
        "dayNight",
        "textureReplacements",
        "lightingModel",
        "playerLight",
        "reflections",
        "lightGrid",
    )

    /** Settings saved after the rest, used from the next start. */
    @JvmField
    val CLIENT_SAVED: Array<String> = arrayOf(
        "renderDistance",
        "scale",
    )

    /** The presets, each is a group of settings turned on or off together. */
    @JvmField
    val PRESETS: Array<String> = arrayOf("off", "low", "medium", "high", "ultra")

    /** True once settings came from client.hd properties, the file, or a save. */
    @JvmField
    var configured: Boolean = false

    /**
     * Apply a preset (off/low/medium/high/ultra). Returns null on success or an
     * error message for an unknown preset.
     */
    @JvmStatic
    fun applyPreset(name: String): String? {
        // Lowercasing makes the match case-blind, so "High" finds index 3, and that index is the
        // level every rule below compares against.
        val want = name.lowercase()
        val level = PRESETS.indexOf(want)
        if (level < 0) return "presets are off, low, medium, high and ultra"

        // Each field turns on from a fixed level upward: high (3) gives tonemap 1, anisotropy 16,
        // water 2 and shadows 2048, while low (1) brings only mipmaps, fxaa, fog and anisotropy 4.
        // dither is on at every level, off included, and interfaceScale, smoothInterface, panel,
        // dayNight, renderDistance and scale keep their values.
        tonemap = if (level >= 2) 1 else 0
        dither = true
        mipmaps = level >= 1
        anisotropy = when {
            level >= 3 -> 16
            level >= 1 -> 4
            else -> 0
        }
        fxaa = level >= 1
        fog = level >= 1
        sky = level >= 2
        pixelLighting = level >= 2
        lights = level >= 2
        water = when {
            level >= 3 -> 2
            level >= 2 -> 1
            else -> 0
        }
        foliage = level >= 2
        terrainBlend = level >= 2
        colourGrading = level >= 2
        shadows = when {
            level >= 4 -> 4096
            level >= 3 -> 2048
            level >= 2 -> 1024
            else -> 0
        }
        ambientOcclusion = level >= 3
        bloom = level >= 3
        materials = level >= 3
        softParticles = level >= 3
        particles = level >= 3
        fade = level >= 3
        cutoutShadows = level >= 3
        worldTextures = level >= 3
        environmentLighting = level >= 2
        caustics = level >= 3
        lightGrid = level >= 3
        reflections = level >= 3
        playerLight = level >= 2
        grassDisplacement = level >= 3
        textureReplacements = level >= 3
        lightingModel = level >= 3
        // One bump for the whole preset, so currentPreset treats its cached answer as stale.
        version++
        return null
    }

    /** Bumped on any change, so readers can notice one. */
    @JvmField
    var version: Int = 0

    /** Which settings the preset was matched for, and the preset it matched. */
    private var presetFor: Int = -1
    /**
     * presetFor holds the version that currentPreset last checked; -1 does not match the starting
     * version 0, so the first call searches.
     */
    private var preset: String? = null

    // client.hd properties win over the settings file
    init {
        // given records whether any client.hd property existed, even one that set rejected, so a
        // bad property still keeps the file from loading.
        var given = false
        // The index runs over NAMES and then CLIENT_SAVED as one range; with 34 names, index 34
        // maps to renderDistance and 35 to scale.
        for (i in 0 until NAMES.size + CLIENT_SAVED.size) {
            val name = if (i < NAMES.size) NAMES[i] else CLIENT_SAVED[i - NAMES.size]
            val value = getProperty("client.hd.$name") ?: continue
            given = true
            // A rejected value leaves the field at its default and is only reported.
            val error = set(name, value)
            if (error != null) printlnErr("client.hd.$name: $error")
        }
        // load runs only when no property was given, which is how properties win over the file;
        // configured stays false when neither source supplied anything.
        if (given || load()) configured = true
        // The sets above bumped version, so resetting it and presetFor makes the loaded state the
        // baseline and forces currentPreset to search afresh.
        version = 0
        presetFor = -1
    }

    /** The preset the current settings match, or null when none does. */
    @JvmStatic
    fun currentPreset(): String? {
        // Cache hit: nothing has changed since the last search, so the stored answer stands, null
        // included.
        if (version == presetFor) return preset
        // Snapshots the SAVED fields as text, so they can be compared and later written back
        // through set.
        val current = values()
        var found: String? = null
        for (preset in PRESETS) {
            // Each preset is tried for real, in order from off to ultra, and the first match wins;
            // fields a preset does not touch, such as dayNight, stay as they were and so always
            // compare equal.
            applyPreset(preset)
            val match = sameValues(current, values())
            // restore runs before the break, so the fields end up as they started even on a match.
            restore(current)
            if (match) {
                found = preset
                break
            }
        }
        // Taken after the search because applyPreset and restore each bumped version; recording
        // the final count keeps those bumps from invalidating the answer just found.
        presetFor = version
        preset = found
        return found
    }

    /**
     * Both arrays come from values(), so they share SAVED's length and order.
     */
    private fun sameValues(a: Array<String>, b: Array<String>): Boolean {
        for (i in a.indices) if (a[i] != b[i]) return false
        return true
    }

    private fun restore(values: Array<String>) {
        // Goes through set so that text such as aces or realtime parses back to the field's
        // number; each set bumps version.
        for (i in SAVED.indices) set(SAVED[i], values[i])
    }

    /**
     * One string per SAVED name, in SAVED order, in the form set accepts.
     */
    @JvmStatic
    fun values(): Array<String> = Array(SAVED.size) { valueOf(SAVED[it]) }

    /** A number without the tail a whole number carries, "1.0" reads as "1". */
    @JvmStatic
    fun number(value: Double): String =
        if (value == kotlin.math.floor(value)) value.toInt().toString() else value.toString()

    /**
     * Names match exactly here, unlike set, which ignores case; names outside the listed cases,
     * including interfaceScale, smoothInterface and panel, give an empty string.
     */
    @JvmStatic
    fun valueOf(name: String): String = when(name) {
        "tonemap" -> when(tonemap) {
            1 -> "aces"
            2 -> "agx"
            else -> "off"
        }
        "dither" -> onOff(dither)
        "anisotropy" -> anisotropy.toString()
        "mipmaps" -> onOff(mipmaps)
        "fog" -> onOff(fog)
        "fade" -> onOff(fade)
        "ambientOcclusion" -> onOff(ambientOcclusion)
        "pixelLighting" -> onOff(pixelLighting)
        "shadows" -> shadows.toString()
        "lights" -> onOff(lights)
        "terrainBlend" -> onOff(terrainBlend)
        "water" -> water.toString()
        "foliage" -> onOff(foliage)
        "sky" -> onOff(sky)
        "softParticles" -> onOff(softParticles)
        "fxaa" -> onOff(fxaa)
        "bloom" -> onOff(bloom)
        "colourGrading" -> onOff(colourGrading)
        "materials" -> onOff(materials)
        "particles" -> onOff(particles)
        "cutoutShadows" -> onOff(cutoutShadows)
        "worldTextures" -> onOff(worldTextures)
        "environmentLighting" -> onOff(environmentLighting)
        "caustics" -> onOff(caustics)
        "grassDisplacement" -> onOff(grassDisplacement)
        "dayNight" -> if (dayNight == 0) "off"
            else if (dayNight < 0) "realtime"
            else dayNight.toString()
        "textureReplacements" -> onOff(textureReplacements)
        "lightingModel" -> onOff(lightingModel)
        "playerLight" -> onOff(playerLight)
        "reflections" -> onOff(reflections)
        "lightGrid" -> onOff(lightGrid)
        "renderDistance" -> if (renderDistance > 0.0) number(renderDistance) else "auto"
        "scale" -> if (scale > 0.0) number(scale) else "auto"
        else -> ""
    }

    /**
     * Produces the words set reads as on and off, so the text round-trips.
     */
    private fun onOff(value: Boolean): String = if (value) "on" else "off"

    /** The settings file, null under client.test or when there is no home to save them to. */
    private fun file(): File? {
        // Any client.test property turns saving and loading off, whatever its value.
        if (getProperty("client.test") != null) return null
        val home = getProperty("user.home") ?: return null
        return File("$home/.634hd-settings.txt")
    }

    /** Save every setting to the file, returns whether it did. */
    @JvmStatic
    fun save(): Boolean {
        val file = file() ?: return false
        try {
            // load skips this leading # line as a comment.
            val text = StringBuilder("# 634HD settings, written by the client (the 634HD page of Graphics Options)\n")
            for (name in SAVED) text.append(name).append('=').append(valueOf(name)).append('\n')
            // renderDistance and scale are written after the rest; their values only take effect
            // from the next start.
            for (name in CLIENT_SAVED) text.append(name).append('=').append(valueOf(name)).append('\n')
            val stream = FileOutputStream(file)
            try {
                // encodeToByteArray writes UTF-8, and the finally closes the stream even when
                // write throws.
                stream.write(text.toString().encodeToByteArray())
            } finally {
                stream.close()
            }
            // configured turns true only after a complete write.
            configured = true
            return true
        } catch (ex: Exception) {
            // Any failure, such as an unwritable home folder, is reported and returned as false
            // rather than thrown.
            printlnErr("634HD: cannot save the settings: $ex")
            return false
        }
    }

    /** Load every setting from the file, returns whether it read the file. */
    @JvmStatic
    fun load(): Boolean {
        val file = file() ?: return false
        try {
            // A missing file is not an error; returning false leaves configured unset in init.
            if (!file.exists()) return false
            val reader = BufferedReader(InputStreamReader(FileInputStream(file)))
            try {
                while (true) {
                    val line = reader.readLine() ?: break
                    val equals = line.indexOf('=')
                    // equals <= 0 drops lines with no = and lines that begin with one; # lines are
                    // comments such as save's header. A line " water = 2 " gives name water and
                    // value 2 after trimming. set's result is ignored, so unknown names and bad
                    // values are skipped silently.
                    if (equals <= 0 || line.startsWith("#")) continue
                    set(line.substring(0, equals).trim(), line.substring(equals + 1).trim())
                }
            } finally {
                reader.close()
            }
            // True means the file was read, even if some lines were rejected.
            return true
        } catch (ex: Exception) {
            printlnErr("634HD: cannot read the settings: $ex")
            return false
        }
    }

    /** Any finishing pass on, and so the pipeline should run. */
    @JvmStatic
    fun postProcessing(): Boolean = tonemap != 0 || fxaa || bloom || colourGrading || softParticles

    /**
     * Change one setting by name. Returns null on success or an error message
     * for the user.
     */
    @JvmStatic
    fun set(name: String, value: String): String? {
        // One string can count as on or off and also as a number: "1" makes on true and n 1, "0"
        // makes off true and n 0, and each setting below decides which reading wins.
        val on = when (value.lowercase()) {
            "on", "true", "1", "yes" -> true
            else -> false
        }
        val off = when (value.lowercase()) {
            "off", "false", "0", "no" -> true
            else -> false
        }
        // Anything that is not an integer becomes -1, which none of the integer ranges below
        // accepts.
        val n = value.lowercase().toIntOrNull() ?: -1
        // Names match ignoring case, so the cases below are written in lower case.
        when (name.lowercase()) {
            "all" -> {
                // all needs a plain on or off; it leaves dither, interfaceScale, smoothInterface,
                // panel, dayNight, renderDistance and scale as they are.
                val enable = if (on || off) on else return "takes on or off"
                tonemap = if (enable) 1 else 0
                anisotropy = if (enable) 16 else 0
                mipmaps = enable
                fog = enable
                fade = enable
                ambientOcclusion = enable
                pixelLighting = enable
                // all uses 2048 for shadows and 16 for anisotropy, the same as the high preset,
                // not ultra's 4096.
                shadows = if (enable) 2048 else 0
                lights = enable
                terrainBlend = enable
                water = if (enable) 2 else 0
                foliage = enable
                sky = enable
                softParticles = enable
                materials = enable
                particles = enable
                fxaa = enable
                bloom = enable
                colourGrading = enable
                cutoutShadows = enable
                worldTextures = enable
                environmentLighting = enable
                caustics = enable
                lightGrid = enable
                playerLight = enable
                reflections = enable
                grassDisplacement = enable
                textureReplacements = enable
                lightingModel = enable
            }
            "tonemap" -> tonemap = when {
                // Word names are checked first, then off or a number from 0 to 2, so "1" gives
                // aces, while "on" is rejected because its n is -1.
                value.lowercase() == "aces" -> 1
                value.lowercase() == "agx" -> 2
                off -> 0
                n in 0..2 -> n
                else -> return "takes off, aces or agx"
            }
            "dither" -> dither = if (on || off) on else return "takes on or off"
            "anisotropy" -> {
                // off passes this check even though its n is -1, and "0" passes as a listed value.
                if (n !in listOf(0, 2, 4, 8, 16) && !off) return "takes 0, 2, 4, 8 or 16"
                anisotropy = if (off) 0 else n
            }
            "mipmaps" -> mipmaps = if (on || off) on else return "takes on or off"
            "fog" -> fog = if (on || off) on else return "takes on or off"
            "fade" -> fade = if (on || off) on else return "takes on or off"
            "ambientocclusion", "ao" -> ambientOcclusion = if (on || off) on else return "takes on or off"
            "pixellighting" -> pixelLighting = if (on || off) on else return "takes on or off"
            "shadows" -> {
                // on also passes: "on" or "1" give 2048, "off" or "0" give 0, and a listed size is
                // kept, so "1024" gives 1024.
                if (n !in listOf(0, 1024, 2048, 4096) && !off && !on) return "takes off, on, 1024, 2048 or 4096"
                shadows = when {
                    off -> 0
                    on -> 2048
                    else -> n
                }
            }
            "lights" -> lights = if (on || off) on else return "takes on or off"
            "terrainblend" -> terrainBlend = if (on || off) on else return "takes on or off"
            "water" -> water = when {
                // The range test comes before on, so "1" gives water 1 rather than 2, while "on"
                // or "yes" (n -1) give 2.
                off -> 0
                n in 0..2 -> n
                on -> 2
                else -> return "takes 0, 1 or 2"
            }
            "foliage" -> foliage = if (on || off) on else return "takes on or off"
            "sky" -> sky = if (on || off) on else return "takes on or off"
            "softparticles" -> softParticles = if (on || off) on else return "takes on or off"
            "fxaa" -> fxaa = if (on || off) on else return "takes on or off"
            "bloom" -> bloom = if (on || off) on else return "takes on or off"
            "colorgrading", "colourgrading" -> colourGrading = if (on || off) on else return "takes on or off"
            "interfacescale" -> interfaceScale = when {
                // "1" is rejected: it reads as on, which is not handled here, and n 1 is outside
                // 2..4.
                off -> 0
                n in 2..4 -> n
                else -> return "takes off, 2, 3 or 4"
            }
            "smoothinterface" -> smoothInterface = if (on || off) on else return "takes on or off"
            "materials" -> materials = if (on || off) on else return "takes on or off"
            "particles" -> particles = if (on || off) on else return "takes on or off"
            "panel" -> panel = if (on || off) on else return "takes on or off"
            "renderdistance" -> {
                val d = when {
                    // auto and "0" both give 0.0, meaning auto; unparsable text becomes -1.0 and
                    // fails the check.
                    value.lowercase() == "auto" -> 0.0
                    else -> value.lowercase().toDoubleOrNull() ?: -1.0
                }
                if (d != 0.0 && d != 1.0 && d != 1.5 && d != 2.0) return "takes 1, 1.5 or 2"
                renderDistance = d
            }
            "scale" -> {
                val d = when {
                    value.lowercase() == "auto" -> 0.0
                    else -> value.lowercase().toDoubleOrNull() ?: -1.0
                }
                // Doubling must give a whole number, which allows halves: 2.5 doubles to 5 and
                // passes, 1.25 doubles to 2.5 and fails; 0.0 skips the range test as auto.
                if (d != 0.0 && (d < 1.0 || d > 3.0 || (d * 2) != kotlin.math.floor(d * 2))) return "takes auto, 1, 1.5, 2, 2.5 or 3"
                scale = d
            }
            "cutoutshadows" -> cutoutShadows = if (on || off) on else return "takes on or off"
            "worldtextures" -> worldTextures = if (on || off) on else return "takes on or off"
            "environmentlighting" -> environmentLighting = if (on || off) on else return "takes on or off"
            "caustics" -> caustics = if (on || off) on else return "takes on or off"
            "lightgrid" -> lightGrid = if (on || off) on else return "takes on or off"
            "daynight" -> dayNight = when {
                off -> 0
                // realtime is stored as -1, which valueOf turns back into realtime; "1" means one
                // minute because off is tested before the range.
                value.lowercase() == "realtime" -> -1
                n in 1..1440 -> n
                else -> return "takes off, realtime, or the minutes a day lasts (1 to 1440)"
            }
            "playerlight" -> playerLight = if (on || off) on else return "takes on or off"
            "reflections" -> reflections = if (on || off) on else return "takes on or off"
            "grassdisplacement" -> grassDisplacement = if (on || off) on else return "takes on or off"
            "textureReplacements".lowercase() -> textureReplacements = if (on || off) on else return "takes on or off"
            "lightingModel".lowercase() -> lightingModel = if (on || off) on else return "takes on or off"
            else -> return "unknown setting $name"
        }
        // Reached only on success, since every error returns earlier; a success bumps version even
        // if the value did not change.
        version++
        return null
    }

    /** A readable dump of every setting, nine lines for the console. */
    @JvmStatic
    fun describe(): Array<String> = arrayOf(
        "tonemap ${when(tonemap) {
            1 -> "aces"
            2 -> "agx"
            else -> "off"
        }}, dither ${onOff(dither)}",
        "anisotropy ${anisotropy}, mipmaps ${onOff(mipmaps)}",
        "fog ${onOff(fog)}, fade ${onOff(fade)}, sky ${onOff(sky)}",
        "ambientOcclusion ${onOff(ambientOcclusion)}, pixelLighting ${onOff(pixelLighting)}, shadows ${shadows}, lights ${onOff(lights)}",
        "terrainBlend ${onOff(terrainBlend)}, water ${water}, foliage ${onOff(foliage)}, softParticles ${onOff(softParticles)}",
        "fxaa ${onOff(fxaa)}, bloom ${onOff(bloom)}, colourGrading ${onOff(colourGrading)}",
        "interfaceScale ${interfaceScale}, smoothInterface ${onOff(smoothInterface)}, materials ${onOff(materials)}, particles ${onOff(particles)}",
        "cutoutShadows ${onOff(cutoutShadows)}, worldTextures ${onOff(worldTextures)}, environmentLighting ${onOff(environmentLighting)}, caustics ${onOff(caustics)}, lightGrid ${onOff(lightGrid)}, playerLight ${onOff(playerLight)}, reflections ${onOff(reflections)}, grassDisplacement ${onOff(grassDisplacement)}, textureReplacements ${onOff(textureReplacements)}, lightingModel ${onOff(lightingModel)}, dayNight ${valueOf("dayNight")}",
        "renderDistance ${valueOf("renderDistance")}, scale ${valueOf("scale")} (from the next start)",
    )
}
