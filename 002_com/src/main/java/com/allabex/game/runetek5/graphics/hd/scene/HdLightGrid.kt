package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import com.allabex.game.runetek5.scene.CollisionFlag
import org.lwjgl.opengl.GL33C
import java.nio.ByteBuffer

/**
 * "Room light" (HdSettings.lightGrid): keeps each light of the frame inside the room it stands in.
 * For every light the frame uniforms carry (the first [HdLights.used]), one layer of a 2D array
 * texture on unit 24 (uHdLightGrid) marks the tiles of a [SIZE] x [SIZE] window round the light
 * that it reaches from its own tile without passing a wall of its level: a flood fill over the
 * collision flags, as far as its radius. The frame's grid entry holds the layer, the world x and z
 * of the window's corner and the light's ceiling (the ground of the level above where that level
 * has a tile, else none); the light's floor is its own ground. A light with layer -1 lights freely.
 * Layers are kept while the light, its tile and the content version stay the same. The grid does
 * not change with the time of day, so prepare's night value is not read here.
 */
class HdLightGrid {

    companion object {
        /** Tiles along each side of a light's window; one texel per tile. */
        const val SIZE = 32
        /**
         * World units per tile, used for the corner and tile conversions.
         */
        private const val TILE = 512
        private const val UNIT = 24
        private val WALL_N = CollisionFlag.N_OBJ.flag
        private val WALL_S = CollisionFlag.S_OBJ.flag
        private val WALL_E = CollisionFlag.E_OBJ.flag
        private val WALL_W = CollisionFlag.W_OBJ.flag
    }

    private var texture = 0
    /**
     * One byte per texel, reused for every layer upload.
     */
    private val layer = ByteBuffer.allocateDirect(SIZE * SIZE)
    private val reached = BooleanArray(SIZE * SIZE)
    private val queue = IntArray(SIZE * SIZE)
    /**
     * The key of the light whose layer fills each slot. Long.MIN_VALUE marks a slot to refill.
     */
    private val slotKey = LongArray(HdFrameUniforms.MAX_LIGHTS) { Long.MIN_VALUE }
    private var contentVersion = -1
    private var region: Any? = null

    fun prepare(uniforms: HdFrameUniforms, lights: HdLights, content: HdContent, night: Float) {
        // Written before the early return, so shaders see 0 when the feature is off.
        uniforms.setGridParams(if (HdSettings.lightGrid) 1f else 0f, 1f)
        if (!HdSettings.lightGrid) return
        val mapRegion = Resource.mapRegion
        val scene = mapRegion?.scene
        // A new region or new content makes every kept layer stale.
        if (contentVersion != content.version || region !== mapRegion) {
            contentVersion = content.version
            region = mapRegion
            slotKey.fill(Long.MIN_VALUE)
        }
        if (texture == 0) {
            texture = GL33C.glGenTextures()
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, texture)
            // One R8 layer per light slot, allocated once without data. Layers are filled only
            // when their key changes.
            GL33C.glTexImage3D(GL33C.GL_TEXTURE_2D_ARRAY, 0, GL33C.GL_R8, SIZE, SIZE, HdFrameUniforms.MAX_LIGHTS, 0,
                GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, null as ByteBuffer?)
            // Linear filtering blends the 0/255 edge between neighbouring tiles.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE)
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE)
        }
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + UNIT)
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, texture)
        val count = minOf(lights.used, HdFrameUniforms.MAX_LIGHTS)
        for (i in 0 until count) {
            val x = lights.usedX(i)
            val z = lights.usedZ(i)
            val loc = lights.usedLocIndex(i)
            // A light without a loc uses the local player's plane.
            val level = if (loc >= 0) lights.locLightLevel(loc) else PlayerUpdate.MY_PLAYER_PLANE
            val collision = mapRegion?.collisionMaps?.getOrNull(level)
            if (scene == null || collision == null) {
                uniforms.setLightGrid(i, -1f, 0f, 0f, HdFrameUniforms.NO_CEILING)
                uniforms.setLightFloor(i, HdFrameUniforms.NO_FLOOR)
                continue
            }
            // floorDiv keeps negative positions in the right tile: -1 maps to tile -1, not 0.
            val tileX = Math.floorDiv(x.toInt(), TILE)
            val tileZ = Math.floorDiv(z.toInt(), TILE)
            // The light's tile sits at cell (16, 16) of the window, where fill starts.
            val cornerX = tileX - SIZE / 2
            val cornerZ = tileZ - SIZE / 2
            // Packs loc (16 bits), level (4 bits), tileX and tileZ (22 bits each). The radius is
            // not part of the key.
            val key = ((loc.toLong() and 0xFFFF) shl 48) or ((level.toLong() and 0xF) shl 44) or
                ((tileX.toLong() and 0x3FFFFF) shl 22) or (tileZ.toLong() and 0x3FFFFF)
            if (slotKey[i] != key) {
                slotKey[i] = key
                fill(collision.collisionFlags, collision.offsetX, collision.offsetY, cornerX, cornerZ,
                    Math.ceil(lights.usedRadius(i).toDouble()).toInt() + 1)
                GL33C.glTexSubImage3D(GL33C.GL_TEXTURE_2D_ARRAY, 0, 0, 0, i, SIZE, SIZE, 1,
                    GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, layer)
            }
            val above = level + 1
            // Level 3 has nothing above it. Only a surface tile directly above the light's tile
            // counts as a roof.
            val roofed = above < 4 && scene.surfaceTiles.getOrNull(above)?.getOrNull(tileX)?.getOrNull(tileZ) != null
            val ceiling = if (roofed) {
                scene.surfaceHeightmap[above]?.getAverageHeight(x.toInt(), z.toInt())?.toFloat() ?: HdFrameUniforms.NO_CEILING
            } else {
                HdFrameUniforms.NO_CEILING
            }
            val floor = scene.surfaceHeightmap.getOrNull(level)?.getAverageHeight(x.toInt(), z.toInt())?.toFloat()
                ?: HdFrameUniforms.NO_FLOOR
            uniforms.setLightGrid(i, i.toFloat(), (cornerX * TILE).toFloat(), (cornerZ * TILE).toFloat(), ceiling)
            uniforms.setLightFloor(i, floor)
        }
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0)
    }

    /**
     * Marks in [layer] the window tiles reached from the window's centre within [reach] tiles,
     * stepping to a side neighbour only where neither tile has a wall on the shared edge.
     */
    private fun fill(flags: Array<IntArray>, offsetX: Int, offsetZ: Int, cornerX: Int, cornerZ: Int, reach: Int) {
        reached.fill(false)
        val start = (SIZE / 2) * SIZE + SIZE / 2
        reached[start] = true
        queue[0] = start
        var head = 0
        var tail = 1
        while (head < tail) {
            val cell = queue[head++]
            val cx = cell % SIZE
            val cz = cell / SIZE
            val here = flagsAt(flags, cornerX + cx - offsetX, cornerZ + cz - offsetZ)
            for (direction in 0 until 4) {
                val nx = cx + (if (direction == 0) 1 else if (direction == 1) -1 else 0)
                val nz = cz + (if (direction == 2) 1 else if (direction == 3) -1 else 0)
                if (nx < 0 || nz < 0 || nx >= SIZE || nz >= SIZE) continue
                // Limits the fill to a square of side 2 * reach + 1 round the centre, clipped to
                // the window.
                if (Math.abs(nx - SIZE / 2) > reach || Math.abs(nz - SIZE / 2) > reach) continue
                val next = nz * SIZE + nx
                if (reached[next]) continue
                val there = flagsAt(flags, cornerX + nx - offsetX, cornerZ + nz - offsetZ)
                val blocked = when (direction) {
                    0 -> (here and WALL_E) != 0 || (there and WALL_W) != 0
                    1 -> (here and WALL_W) != 0 || (there and WALL_E) != 0
                    2 -> (here and WALL_N) != 0 || (there and WALL_S) != 0
                    else -> (here and WALL_S) != 0 || (there and WALL_N) != 0
                }
                if (blocked) continue
                reached[next] = true
                queue[tail++] = next
            }
        }
        layer.clear()
        for (cell in 0 until SIZE * SIZE) layer.put(if (reached[cell]) 255.toByte() else 0)
        // The limit becomes 1024 bytes, exactly one layer for glTexSubImage3D.
        layer.flip()
    }

    /** The collision flags of a local tile; tiles off the map read as walled on every side. */
    private fun flagsAt(flags: Array<IntArray>, x: Int, z: Int): Int =
        if (x < 0 || z < 0 || x >= flags.size || z >= flags[x].size) -1 else flags[x][z]

    fun release() {
        if (texture != 0) GL33C.glDeleteTextures(texture)
        texture = 0
        // Clearing the keys makes every layer refill once a new texture is made.
        slotKey.fill(Long.MIN_VALUE)
    }
}
