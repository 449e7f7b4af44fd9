/*
 * Holds process-wide render switches and tuning values as mutable fields, each seeded once, when
 * the object first initializes, from a "render.<key>" system property or else from its default.
 * The switches and values maps expose these fields by string key as bound property references, so
 * a caller can read or write any setting by name at runtime, in a fixed insertion order. Several
 * keyed entries are computed properties with no storage here; they forward reads and writes to
 * FilmLighting, CinematicLook, ShotCamera and SceneLook. anyScreenEffect derives one flag from
 * five of the switches.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import com.allabex.game.runetek5.cinematic.look.CinematicLook
import com.allabex.game.runetek5.cinematic.look.ShotCamera
import kotlin.reflect.KMutableProperty0

// Per-scene render effect switches and tuning values. Each starts from its "render.<name>" system
// property when that parses, otherwise from its default.
object SceneEffectSettings {
    @JvmField
    var sky: Boolean = enabled("sky")

    @JvmField
    var shadows: Boolean = enabled("shadows")

    @JvmField
    var ambientOcclusion: Boolean = enabled("ssao")

    /**
     * Seeded from the system property render.atmosfog, but listed under the key "fog" in switches,
     * so the startup key and the runtime key differ.
     */
    @JvmField
    var fog: Boolean = enabled("atmosfog")

    /**
     * Off by default, so only -Drender.dof=true turns it on at startup; a value like "yes" or "1"
     * does not parse and leaves it false.
     */
    @JvmField
    var distanceBlur: Boolean = enabled("dof", false)

    @JvmField
    var sunRays: Boolean = enabled("sunrays")

    @JvmField
    var grade: Boolean = enabled("grade")

    @JvmField
    var grass: Boolean = enabled("grass")

    /**
     * Defaults to false, unlike grass, so grass blades render without shadows unless this is
     * enabled separately.
     */
    @JvmField
    var grassShadows: Boolean = enabled("grassshadows", false)

    @JvmField
    var canopy: Boolean = enabled("canopy")

    @JvmField
    var leafLight: Boolean = enabled("leaflight")

    @JvmField
    var leaves: Boolean = enabled("leaves")

    @JvmField
    var leafShadows: Boolean = enabled("leafshadows")

    @JvmField
    var roofShadows: Boolean = enabled("roofshadows")

    /**
     * Defaults to false; rayCeiling and the other ray tuning values below are stored whatever this
     * switch holds.
     */
    @JvmField
    var rayCap: Boolean = enabled("raycap", false)

    @JvmField
    var glareLimit: Boolean = enabled("glarelimit")

    @JvmField
    var storeySlits: Boolean = enabled("storeyslits")

    @JvmField
    var eaveMeet: Boolean = enabled("eavemeet")

    @JvmField
    var storeyMeet: Boolean = enabled("storeymeet")

    @JvmField
    var soffits: Boolean = enabled("soffits")

    @JvmField
    var soffitRoofs: Boolean = enabled("soffitroofs")

    /**
     * Defaults to false while soffits and soffitRoofs default to true.
     */
    @JvmField
    var soffitWalls: Boolean = enabled("soffitwalls", false)

    @JvmField
    var embers: Boolean = enabled("embers")

    @JvmField
    var actorFill: Boolean = enabled("actorfill")

    /**
     * From here on, each number() name matches its key in values, except cloudCover, which is read
     * from render.clouds.
     */
    @JvmField
    var actorShade: Float = number("actorshade", 0.85f)

    @JvmField
    var actorRim: Float = number("actorrim", 0.22f)

    /**
     * Defaults to 0, as do lightAzimuth, ambientJitter, rayPhaseCap and streakCeiling, so these
     * stay 0 unless a property or a runtime write sets them.
     */
    @JvmField
    var lightElevation: Float = number("lightelevation", 0f)

    @JvmField
    var lightAzimuth: Float = number("lightazimuth", 0f)

    @JvmField
    var leafShade: Float = number("leafshade", 0.5f)

    @JvmField
    var leafGlow: Float = number("leafglow", 0.45f)

    @JvmField
    var ambientJitter: Float = number("ambientjitter", 0f)

    @JvmField
    var brightnessStep: Float = number("brightnessstep", 0.03f)

    /**
     * Read from render.clouds; for example -Drender.clouds=0.3 gives 0.3, while an unset or
     * unparsable value gives 0.7.
     */
    @JvmField
    var cloudCover: Float = number("clouds", 0.7f)

    @JvmField
    var haze: Float = number("haze", 0.05f)

    @JvmField
    var shadowStrength: Float = number("shadowstrength", 1f)

    @JvmField
    var shadowRangeTiles: Float = number("shadowrange", 24f)

    @JvmField
    var shadowFarTiles: Float = number("shadowfar", 72f)

    @JvmField
    var shadowActorBias: Float = number("shadowactorbias", 64f)

    @JvmField
    var aoRadiusTiles: Float = number("aoradius", 0.6f)

    @JvmField
    var aoIntensity: Float = number("aointensity", 1.6f)

    @JvmField
    var aoStrength: Float = number("aostrength", 0.85f)

    @JvmField
    var fogStartTiles: Float = number("fogstart", 48f)

    @JvmField
    var fogDensity: Float = number("fogdensity", 0.0015f)

    @JvmField
    var edgeFadeTiles: Float = number("edgefade", 16f)

    @JvmField
    var blurStartTiles: Float = number("blurstart", 40f)

    @JvmField
    var blurEndTiles: Float = number("blurend", 110f)

    @JvmField
    var blurStrength: Float = number("blurstrength", 0.75f)

    @JvmField
    var rayStrength: Float = number("raystrength", 1f)

    @JvmField
    var rayDensity: Float = number("raydensity", 0.000009f)

    @JvmField
    var rayAnisotropy: Float = number("rayanisotropy", 0.7f)

    @JvmField
    var rayStreaks: Float = number("raystreaks", 1.3f)

    @JvmField
    var rayCeiling: Float = number("rayceiling", 0.35f)

    @JvmField
    var rayWhite: Float = number("raywhite", 0.8f)

    @JvmField
    var rayKnee: Float = number("rayknee", 0.6f)

    @JvmField
    var rayFloor: Float = number("rayfloor", 0.15f)

    @JvmField
    var rayPhaseCap: Float = number("rayphasecap", 0f)

    @JvmField
    var streakCeiling: Float = number("streakceiling", 0f)

    @JvmField
    var rayBudget: Float = number("raybudget", 0.3f)

    @JvmField
    var rayAirTiles: Float = number("rayair", 40f)

    @JvmField
    var shaftReachTiles: Float = number("shaftreach", 12f)

    @JvmField
    var rayNear: Float = number("raynear", 0.15f)

    @JvmField
    var shoulder: Float = number("shoulder", 0.8f)

    @JvmField
    var contrast: Float = number("contrast", 1.12f)

    @JvmField
    var saturation: Float = number("saturation", 1.16f)

    @JvmField
    var vignette: Float = number("vignette", 0.05f)

    @JvmField
    var grassDensity: Float = number("grassdensity", 0.7f)

    @JvmField
    var grassRangeTiles: Float = number("grassrange", 44f)

    @JvmField
    var grassHeight: Float = number("grassheight", 1f)

    @JvmField
    var wind: Float = number("wind", 1f)

    @JvmField
    var canopyDensity: Float = number("canopydensity", 1f)

    @JvmField
    var leafRate: Float = number("leafrate", 1f)

    @JvmField
    var leafShadowCut: Float = number("leafshadowcut", 0.3f)

    @JvmField
    var sunElevation: Float = number("sunelevation", 30f)

    @JvmField
    var sunAzimuth: Float = number("sunazimuth", 110f)

    @JvmField
    var exposure: Float = number("exposure", 1.18f)

    @JvmField
    var warmth: Float = number("warmth", 0.12f)

    @JvmField
    var skyBlue: Float = number("skyblue", 0.75f)

    @JvmField
    var emberRate: Float = number("emberrate", 1f)

    // Runtime bool toggles, by key.
    val switches: Map<String, KMutableProperty0<Boolean>> = linkedMapOf(
        "sky" to ::sky,
        "shadows" to ::shadows,
        "ssao" to ::ambientOcclusion,
        "fog" to ::fog,
        "dof" to ::distanceBlur,
        "sunrays" to ::sunRays,
        "grade" to ::grade,
        "grass" to ::grass,
        "grassshadows" to ::grassShadows,
        "canopy" to ::canopy,
        "leaflight" to ::leafLight,
        "leaves" to ::leaves,
        "leafshadows" to ::leafShadows,
        "roofshadows" to ::roofShadows,
        "raycap" to ::rayCap,
        "glarelimit" to ::glareLimit,
        "storeyslits" to ::storeySlits,
        "eavemeet" to ::eaveMeet,
        "storeymeet" to ::storeyMeet,
        "soffits" to ::soffits,
        "soffitroofs" to ::soffitRoofs,
        "soffitwalls" to ::soffitWalls,
        "embers" to ::embers,
        // Per-pixel filmic lighting.
        "filmpixel" to ::filmPixel,
        "actorfill" to ::actorFill,
    )

    // Runtime numeric params, by key.
    val values: Map<String, KMutableProperty0<Float>> = linkedMapOf(
        "rayair" to ::rayAirTiles,
        "shaftreach" to ::shaftReachTiles,
        "raynear" to ::rayNear,
        "ambientjitter" to ::ambientJitter,
        "brightnessstep" to ::brightnessStep,
        "clouds" to ::cloudCover,
        "haze" to ::haze,
        "shadowstrength" to ::shadowStrength,
        "shadowrange" to ::shadowRangeTiles,
        "shadowfar" to ::shadowFarTiles,
        "shadowactorbias" to ::shadowActorBias,
        "aoradius" to ::aoRadiusTiles,
        "aointensity" to ::aoIntensity,
        "aostrength" to ::aoStrength,
        "fogstart" to ::fogStartTiles,
        "fogdensity" to ::fogDensity,
        "edgefade" to ::edgeFadeTiles,
        "blurstart" to ::blurStartTiles,
        "blurend" to ::blurEndTiles,
        "blurstrength" to ::blurStrength,
        "raystrength" to ::rayStrength,
        "raydensity" to ::rayDensity,
        "rayanisotropy" to ::rayAnisotropy,
        "raystreaks" to ::rayStreaks,
        "rayceiling" to ::rayCeiling,
        "raywhite" to ::rayWhite,
        "rayknee" to ::rayKnee,
        "rayfloor" to ::rayFloor,
        "rayphasecap" to ::rayPhaseCap,
        "streakceiling" to ::streakCeiling,
        "raybudget" to ::rayBudget,
        "shoulder" to ::shoulder,
        "contrast" to ::contrast,
        "saturation" to ::saturation,
        "vignette" to ::vignette,
        "grassdensity" to ::grassDensity,
        "grassrange" to ::grassRangeTiles,
        "grassheight" to ::grassHeight,
        "wind" to ::wind,
        "canopydensity" to ::canopyDensity,
        "leafrate" to ::leafRate,
        "leafshadowcut" to ::leafShadowCut,
        "sunelevation" to ::sunElevation,
        "sunazimuth" to ::sunAzimuth,
        "lightelevation" to ::lightElevation,
        "lightazimuth" to ::lightAzimuth,
        "leafshade" to ::leafShade,
        "leafglow" to ::leafGlow,
        "actorshade" to ::actorShade,
        "actorrim" to ::actorRim,
        "exposure" to ::exposure,
        "warmth" to ::warmth,
        "skyblue" to ::skyBlue,
        "emberrate" to ::emberRate,
        // Cinematic look preview controls: look index and film time.
        "look" to ::look,
        "film" to ::film,
        // Shot-camera preview controls: shot index to hold and its time offset.
        "shotcam" to ::shotCam,
        "shotcamt" to ::shotCamTime,
        "firelight" to ::fireLight,
    )

    /**
     * Has no backing field and is never seeded from a system property; it reads and writes
     * FilmLighting.perPixel, so the "filmpixel" switch changes that object's state directly.
     */
    var filmPixel: Boolean
        get() = FilmLighting.perPixel
        set(value) {
            FilmLighting.perPixel = value
        }

    /**
     * Exposed as a Float so it fits the values map; writes truncate toward zero, so 2.7 selects
     * look 2 and -0.5 selects look 0.
     */
    var look: Float
        get() = CinematicLook.previewLookIndex().toFloat()
        set(value) = CinematicLook.previewLook(value.toInt())

    /**
     * Widened to Double on write; reads return the film time CinematicLook reports, narrowed to
     * Float.
     */
    var film: Float
        get() = CinematicLook.previewFilmTime().toFloat()
        set(value) = CinematicLook.previewFilm(value.toDouble())

    /**
     * Writes call ShotCamera.hold with the truncated index, for example 3.9 holds shot 3; reads
     * return ShotCamera.shotIndex, which may differ from the value written.
     */
    var shotCam: Float
        get() = ShotCamera.shotIndex.toFloat()
        set(value) = ShotCamera.hold(value.toInt())

    /**
     * Stores straight into ShotCamera.offset as a Double; reads narrow it back to Float.
     */
    var shotCamTime: Float
        get() = ShotCamera.offset.toFloat()
        set(value) { ShotCamera.offset = value.toDouble() }

    /**
     * Shares its state with SceneLook.fireLight, so writes through the "firelight" key and direct
     * writes to SceneLook land on the same value.
     */
    var fireLight: Float
        get() = SceneLook.fireLight
        set(value) { SceneLook.fireLight = value }

    /**
     * True when at least one of these five switches is on; sky, shadows, grass and the other
     * switches do not count, so with only shadows on this is false.
     */
    val anyScreenEffect: Boolean
        get() = ambientOcclusion || fog || distanceBlur || sunRays || grade

    /**
     * toBooleanStrictOrNull accepts only the exact strings "true" and "false", so "TRUE" or "1"
     * falls back to the default, as does a missing property.
     */
    private fun enabled(name: String, default: Boolean = true): Boolean {
        return System.getProperty("render.$name")?.toBooleanStrictOrNull() ?: default
    }

    /**
     * A missing property or a value that does not parse as a float, such as "abc", yields the
     * default; for example -Drender.haze=0.2 sets haze to 0.2 instead of 0.05.
     */
    private fun number(name: String, default: Float): Float {
        return System.getProperty("render.$name")?.toFloatOrNull() ?: default
    }
}
