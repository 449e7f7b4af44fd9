/*
 * Keeps a fixed-layout uniform block of SIZE bytes in a native-order direct buffer and sends it to
 * one GL uniform buffer each frame. The setters write vec4, ivec4 or mat4 values at fixed byte
 * offsets in the companion. Values stay in the buffer until overwritten, so a setter that is
 * skipped leaves last frame's value. The setters must run before upload(), which writes the flags
 * word, creates the GL buffer on its first call, sends the whole block and attaches it to BINDING.
 * After release(), the next upload creates a new buffer.
 */
package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.HdSettings
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.lwjgl.opengl.GL33C

/**
 * HD per-frame uniforms: a uniform buffer at binding 0, uploaded once per frame.
 */
class HdFrameUniforms {

    /**
     * Only absolute puts touch this buffer, so its position stays at 0. The direct allocation lets
     * LWJGL pass it to glBufferSubData, and native order matches how the GPU reads the bytes.
     */
    private val data = ByteBuffer.allocateDirect(SIZE).order(ByteOrder.nativeOrder())

    private var buffer = 0
    /**
     * Frame counter that upload() writes to the w lane of the flags vector and then increments, so
     * the first upload writes 0. As an Int it wraps to negative after Int.MAX_VALUE uploads.
     */
    private var frame = 0

    /**
     * The word from the last upload(); it stays 0 until upload() is first called.
     */
    var flags = 0
        private set

    /** The flags word for the current HD settings. */
    fun flagsFromSettings(): Int {
        // Each enabled setting ORs in its own bit. For example, tonemap 1 with only fog on gives 1
        // or 16 = 17. Water 1 sets only HD_WATER, while water 2 or more also sets
        // HD_WATER_SURFACE. The light grid bit needs lights or the player light to be on as well,
        // and a non-zero dayNight sets HD_ENV_LIGHT even when environmentLighting is off.
        var f = 0
        if (HdSettings.tonemap != 0) f = f or HD_LINEAR
        if (HdSettings.pixelLighting) f = f or HD_PIXEL_LIGHTING
        if (HdSettings.shadows != 0) f = f or HD_SHADOWS
        if (HdSettings.lights || HdSettings.playerLight) f = f or HD_LIGHTS
        if (HdSettings.fog) f = f or HD_FOG
        if (HdSettings.fade) f = f or HD_FADE
        if (HdSettings.sky) f = f or HD_SKY
        if (HdSettings.ambientOcclusion) f = f or HD_AO
        if (HdSettings.terrainBlend) f = f or HD_TERRAIN
        if (HdSettings.water != 0) f = f or HD_WATER
        if (HdSettings.water >= 2) f = f or HD_WATER_SURFACE
        if (HdSettings.foliage) f = f or HD_FOLIAGE
        if (HdSettings.softParticles) f = f or HD_SOFT_PARTICLES
        if (HdSettings.mipmaps) f = f or HD_MIPMAPS
        if (HdSettings.materials) f = f or HD_MATERIALS
        if (HdSettings.environmentLighting || HdSettings.dayNight != 0) f = f or HD_ENV_LIGHT
        if (HdSettings.caustics) f = f or HD_CAUSTICS
        if (HdSettings.grassDisplacement) f = f or HD_GRASS
        if (HdSettings.lightingModel) f = f or HD_LIGHTING_MODEL
        if (HdSettings.reflections) f = f or HD_REFLECTIONS
        if (HdSettings.lightGrid && (HdSettings.lights || HdSettings.playerLight)) f = f or HD_LIGHT_GRID
        return f
    }

    /**
     * Writes four consecutive 4-byte lanes from byte offset at. An offset past SIZE - 16 makes the
     * ByteBuffer throw IndexOutOfBoundsException.
     */
    fun putInt4(at: Int, x: Int, y: Int, z: Int, w: Int) {
        data.putInt(at, x).putInt(at + 4, y).putInt(at + 8, z).putInt(at + 12, w)
    }

    fun putVec4(at: Int, x: Float, y: Float, z: Float, w: Float) {
        data.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z).putFloat(at + 12, w)
    }

    fun putFloat(at: Int, x: Float) {
        data.putFloat(at, x)
    }

    /**
     * Copies m[0] to m[15] in array order into 64 bytes, so the caller's element order is the
     * order the shader receives. An array shorter than 16 throws.
     */
    fun putMat4(at: Int, m: FloatArray) {
        for (i in 0 until 16) data.putFloat(at + i * 4, m[i])
    }

    /** Elapsed seconds, wind, and the fade start and length. */
    fun setTime(seconds: Float, wind: Float, fadeStart: Float, fadeLength: Float) {
        putVec4(TIME, seconds, wind, fadeStart, fadeLength)
    }

    /** Sun direction, and whether a sun is present. */
    fun setSun(x: Float, y: Float, z: Float, present: Boolean) {
        // The w lane carries present as 1 or 0.
        putVec4(SUN_DIRECTION, x, y, z, if (present) 1f else 0f)
    }

    fun setSunColour(r: Float, g: Float, b: Float) {
        putVec4(SUN_COLOUR, r, g, b, 1f)
    }

    fun setAmbient(r: Float, g: Float, b: Float) {
        putVec4(AMBIENT, r, g, b, 1f)
    }

    fun setFog(r: Float, g: Float, b: Float, scaledDepth: Float, end: Float, skyDensity: Float) {
        putVec4(FOG_COLOUR, r, g, b, 1f)
        // The w lane of the fog parameters is always written as 0.
        putVec4(FOG_PARAMS, scaledDepth, end, skyDensity, 0f)
    }

    /** Ground fog start and end distances and its opacity. */
    fun setGroundFog(start: Float, end: Float, opacity: Float) {
        putVec4(GROUND_FOG, start, end, opacity, 0f)
    }

    fun setSky(topR: Float, topG: Float, topB: Float, horizonR: Float, horizonG: Float, horizonB: Float) {
        putVec4(SKY_TOP, topR, topG, topB, 1f)
        putVec4(SKY_HORIZON, horizonR, horizonG, horizonB, 1f)
    }

    fun setShadowMatrix(m: FloatArray) {
        putMat4(SHADOW_MATRIX, m)
    }

    /** Matrix from view space to world space. */
    fun setViewToWorld(m: FloatArray) {
        putMat4(VIEW_TO_WORLD, m)
    }

    /** Viewport origin and size in pixels. */
    fun setViewport(x: Float, y: Float, width: Float, height: Float) {
        putVec4(VIEWPORT, x, y, width, height)
    }

    /** One dynamic light for this frame: position, radius and colour. */
    fun setLight(index: Int, x: Float, y: Float, z: Float, radius: Float, r: Float, g: Float, b: Float) {
        // Each light takes 16 bytes in both arrays. Index 3, for example, writes position at 304 +
        // 48 = 352 and colour at 1328 + 48 = 1376. Indices must stay below MAX_LIGHTS, because
        // index 64 would land in the colour array. The colour's w lane is set to 0 here, so
        // setLightFloor for the same index must come after this call.
        putVec4(LIGHT_POSITION + index * 16, x, y, z, radius)
        putVec4(LIGHT_COLOUR + index * 16, r, g, b, 0f)
    }

    fun setLightCount(count: Int) {
        // Only the x lane holds the count; the other three are zeroed.
        putInt4(LIGHT_INFO, count, 0, 0, 0)
    }

    /** Ambient occlusion matrix and parameters for baking. */
    fun setAmbientOcclusionBake(matrix: FloatArray, params: FloatArray) {
        putMat4(AO_BAKE_MATRIX, matrix)
        // params must have at least four elements.
        putVec4(AO_BAKE_PARAMS, params[0], params[1], params[2], params[3])
    }

    /** Debug overlay mode; the second lane is set when client.test.hdOverlayRaw is defined. */
    fun setDebug(overlay: Int) {
        // The system property is read again on every call.
        putInt4(DEBUG, overlay, if (System.getProperty("client.test.hdOverlayRaw") != null) 1 else 0, 0, 0)
    }

    fun setWater(r: Float, g: Float, b: Float, strength: Float) {
        putVec4(WATER, r, g, b, strength)
    }

    fun setTonemap(exposure: Float) {
        putVec4(TONEMAP, exposure, 0f, 0f, 0f)
    }

    /** Scene X and Z sizes and their base coordinates. */
    fun setSceneSize(x: Float, z: Float, baseX: Float, baseZ: Float) {
        putVec4(SCENE_SIZE, x, z, baseX, baseZ)
    }

    /** Grid strength and texels per tile. */
    fun setGridParams(strength: Float, texelsPerTile: Float) {
        putVec4(GRID_PARAMS, strength, texelsPerTile, 0f, 0f)
    }

    /** One entry of the light grid: layer, X, Z and ceiling. */
    fun setLightGrid(index: Int, layer: Float, x: Float, z: Float, ceiling: Float) {
        // Entries are 16 bytes apart and run from 2816 up to GROUND_FOG at 3840, which gives room
        // for 64 entries.
        putVec4(LIGHT_GRID + index * 16, layer, x, z, ceiling)
    }

    /** Stores a floor height in the w lane of one light's colour. */
    fun setLightFloor(index: Int, floor: Float) {
        // The offset + 12 selects the w lane of the light's colour vector, which setLight writes
        // as 0.
        putFloat(LIGHT_COLOUR + index * 16 + 12, floor)
    }

    /** Sun direction and state, moon direction and the night amount. */
    fun setDayNight(x: Float, y: Float, z: Float, on: Boolean, moonX: Float, moonY: Float, moonZ: Float, night: Float) {
        putVec4(DAY_NIGHT, x, y, z, if (on) 1f else 0f)
        putVec4(MOON, moonX, moonY, moonZ, night)
    }

    /**
     * Actor positions as pairs of floats; [count] of [MAX_ACTORS] entries are live.
     */
    fun setActors(positions: FloatArray, count: Int) {
        // The live count travels as a float in the x lane.
        putVec4(ACTOR_INFO, count.toFloat(), 0f, 0f, 0f)
        // All MAX_ACTORS slots are written whatever count is, so positions needs at least 16
        // floats. Pairs past count are copied as they are.
        for (i in 0 until MAX_ACTORS) {
            putVec4(ACTORS + i * 16, positions[i * 2], positions[i * 2 + 1], 0f, 0f)
        }
    }

    /** Water wave strength, speed, glint and size. */
    fun setWaterParams(waves: Float, speed: Float, glint: Float, size: Float) {
        putVec4(WATER_PARAMS, waves, speed, glint, size)
    }

    /**
     * Water animation clock, the size being changed from and the transition amount.
     */
    fun setWaterClock(seconds: Float, fromSize: Float, transition: Float) {
        putVec4(WATER_CLOCK, seconds, fromSize, transition, 0f)
    }

    fun setEnvironmentLight(sunR: Float, sunG: Float, sunB: Float, ambientR: Float, ambientG: Float, ambientB: Float) {
        putVec4(ENV_SUN, sunR, sunG, sunB, 1f)
        putVec4(ENV_AMBIENT, ambientR, ambientG, ambientB, 1f)
    }

    fun setAmbientOcclusion(matrix: FloatArray, params: FloatArray) {
        putMat4(AO_MATRIX, matrix)
        putVec4(AO_PARAMS, params[0], params[1], params[2], params[3])
    }

    /** Uploads the block and binds it as the HD uniform buffer. */
    fun upload(shadowSize: Int) {
        // Flags are recomputed on every upload, so a settings change takes effect on the next
        // frame.
        flags = flagsFromSettings()
        // The lanes hold the flags, the tonemap mode, the shadow size and the frame number.
        putInt4(FLAGS, flags, HdSettings.tonemap, shadowSize, frame++)

        // The first upload allocates SIZE bytes with no initial data, and the glBufferSubData
        // below then fills them.
        if (buffer == 0) {
            buffer = GL33C.glGenBuffers()
            GL33C.glBindBuffer(GL33C.GL_UNIFORM_BUFFER, buffer)
            GL33C.glBufferData(GL33C.GL_UNIFORM_BUFFER, SIZE.toLong(), GL33C.GL_DYNAMIC_DRAW)
        } else {
            GL33C.glBindBuffer(GL33C.GL_UNIFORM_BUFFER, buffer)
        }

        // Sets the position to 0 and the limit to the capacity, so all SIZE bytes are sent.
        data.clear()
        GL33C.glBufferSubData(GL33C.GL_UNIFORM_BUFFER, 0L, data)
        GL33C.glBindBuffer(GL33C.GL_UNIFORM_BUFFER, 0)
        // Attaches the buffer to uniform binding point 0, where the shaders' block is read from.
        GL33C.glBindBufferBase(GL33C.GL_UNIFORM_BUFFER, BINDING, buffer)
    }

    /**
     * Resets buffer to 0, so a later upload() creates a fresh GL buffer.
     */
    fun release() {
        if (buffer != 0) {
            GL33C.glDeleteBuffers(buffer)
            buffer = 0
        }
    }

    companion object {
        const val BINDING = 0

        // Flag bits of the flags word.
        const val HD_LINEAR = 1
        const val HD_PIXEL_LIGHTING = 2
        const val HD_SHADOWS = 4
        const val HD_LIGHTS = 8
        const val HD_FOG = 16
        const val HD_FADE = 32
        const val HD_SKY = 64
        const val HD_AO = 128
        const val HD_TERRAIN = 256
        const val HD_WATER = 512
        const val HD_FOLIAGE = 1024
        const val HD_SOFT_PARTICLES = 2048
        const val HD_MIPMAPS = 4096
        const val HD_MATERIALS = 8192
        const val HD_ENV_LIGHT = 16384
        const val HD_CAUSTICS = 32768
        const val HD_GRASS = 65536
        const val HD_LIGHTING_MODEL = 131072
        const val HD_REFLECTIONS = 262144
        const val HD_LIGHT_GRID = 524288
        /**
         * The flag bits are the 21 powers of two from 1 to 1048576, so all fit in one Int lane.
         */
        const val HD_WATER_SURFACE = 1048576

        /**
         * Sizes three 1024-byte arrays: light positions, light colours and light grid entries, at
         * 64 × 16 bytes each.
         */
        const val MAX_LIGHTS = 64
        // Sentinels for a light without a floor or a ceiling.
        const val NO_FLOOR = 1000000000.0f
        const val NO_CEILING = -1000000000.0f
        /**
         * Actor slots use 8 × 16 = 128 bytes, from 2608 to DAY_NIGHT at 2736.
         */
        const val MAX_ACTORS = 8

        /**
         * Byte offsets into the block, each a multiple of 16. A vec4 takes 16 bytes and a mat4
         * takes 64, for example SHADOW_MATRIX runs from 144 to VIEW_TO_WORLD at 208.
         */
        private const val FLAGS = 0
        private const val TIME = 16
        private const val SUN_DIRECTION = 32
        private const val SUN_COLOUR = 48
        private const val AMBIENT = 64
        private const val FOG_COLOUR = 80
        private const val FOG_PARAMS = 96
        private const val SKY_TOP = 112
        private const val SKY_HORIZON = 128
        private const val SHADOW_MATRIX = 144
        private const val VIEW_TO_WORLD = 208
        private const val VIEWPORT = 272
        private const val LIGHT_INFO = 288
        private const val LIGHT_POSITION = 304
        private const val LIGHT_COLOUR = 1328
        private const val AO_MATRIX = 2352
        private const val AO_PARAMS = 2416
        private const val WATER = 2432
        private const val DEBUG = 2448
        private const val AO_BAKE_MATRIX = 2464
        private const val AO_BAKE_PARAMS = 2528
        private const val ENV_SUN = 2544
        private const val ENV_AMBIENT = 2560
        private const val WATER_PARAMS = 2576
        private const val ACTOR_INFO = 2592
        private const val ACTORS = 2608
        private const val DAY_NIGHT = 2736
        private const val MOON = 2752
        private const val TONEMAP = 2768
        private const val SCENE_SIZE = 2784
        private const val GRID_PARAMS = 2800
        private const val LIGHT_GRID = 2816
        private const val GROUND_FOG = 3840
        private const val WATER_CLOCK = 3856
        /**
         * Equal to WATER_CLOCK + 16, the end of the last vec4.
         */
        const val SIZE = 3872
    }

}
