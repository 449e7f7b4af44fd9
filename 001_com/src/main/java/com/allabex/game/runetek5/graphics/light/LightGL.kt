/*
 * Builds and draws a lit overlay mesh for one point light over the ground tiles within its reach.
 * The constructor does all the work in order. It derives a tile box from the light's position and
 * radius and computes a normal at each corner of that box from ground heights. It counts the
 * triangle indices the tile mask asks for, then walks the same tiles again, calling addVertex,
 * which lights each vertex and writes it and its index through writeIndex into temporary buffers.
 * Those become GL buffers, after which drawLightMesh culls against the camera and draws the mesh
 * in one call.
 */
package com.allabex.game.runetek5.graphics.light

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.HashTable
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ShortNode
import com.allabex.game.runetek5.graphics.hd.HdGround
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import com.allabex.game.runetek5.utils.MathUtils

/**
 * tileMask holds one entry per tile of the light's box, read z-row by z-row, x inside, through a
 * counter shared across rows: 0 skips the tile, 1 uses the tile's own coloured triangles, and 2 to
 * 5 each pick one triangle from the tile's corners.
 */
class LightGL(
    val toolkit: OpenGlToolkit, val ground: Ground, val pointLight: PointLight, tileMask: IntArray
) : Node<LightGL>() {
    /**
     * Next vertex index to hand out; it counts only vertices actually written, since shared edge
     * vertices reuse an earlier index.
     */
    var vertexCount = 0
    /**
     * Inclusive tile bounds of the light's box in absolute ground tile coordinates; they may fall
     * outside the ground, which each loop checks before use.
     */
    val minTileX: Int
    val maxTileX: Int
    val minTileZ: Int
    val maxTileZ: Int
    /**
     * Unit normals at tile corners, indexed [x - minTileX][z - minTileZ]; one larger than the tile
     * count per axis because n tiles have n + 1 corners. Corners on or beyond the ground's border
     * rows keep 0. Live only during construction.
     */
    var tileNormalsX: Array<FloatArray>? = null
    var tileNormalsY: Array<FloatArray>? = null
    var tileNormalsZ: Array<FloatArray>? = null

    /**
     * Null together with the other three GL objects when the mask selects no triangles;
     * drawLightMesh checks this one to skip drawing.
     */
    val indexBuffer: ElementsBufferGL?
    val vertexBuffer: ArrayBufferGL?

    val positionDrawBuffer: OpenGlArrayDrawBuffer?
    val colorDrawBuffer: OpenGlArrayDrawBuffer?

    var indexPacket: Packet? = null
    /**
     * Interleaved vertex bytes, 16 per vertex: x, y, z floats then red, green, blue, alpha bytes.
     */
    var bitBuffer: GlBitBuffer? = null
    /**
     * Maps a packed scene x/z key to the index of an edge vertex already written, so neighbouring
     * tiles share it.
     */
    var vertexHashTable: HashTable? = null
    /**
     * Number of 16-bit indices, three per triangle; set by the counting pass and used as the draw
     * count.
     */
    var totalIndexCount = 0

    init {
        // The radius is the light's size less half a tile. Example: size2d 512, tileUnits 128,
        // tileScale 7 and x 1000 give radius 448 and tiles (552 shr 7) = 4 to (1448 shr 7) = 11.
        val lightRadius = pointLight.size2d - (ground.tileUnits shr 1)
        // Infix shr binds looser than + and -, so the shift applies to the whole sum.
        minTileX = pointLight.x - lightRadius shr ground.tileScale
        maxTileX = pointLight.x + lightRadius shr ground.tileScale
        minTileZ = pointLight.z - lightRadius shr ground.tileScale
        maxTileZ = pointLight.z + lightRadius shr ground.tileScale
        val tileRangeX = maxTileX - minTileX + 1
        val tileRangeZ = maxTileZ - minTileZ + 1
        // Example: tiles 4 to 11 give tileRangeX 8 and 9 corner columns.
        tileNormalsX = Array(tileRangeX + 1) { FloatArray(tileRangeZ + 1) }
        tileNormalsY = Array(tileRangeX + 1) { FloatArray(tileRangeZ + 1) }
        tileNormalsZ = Array(tileRangeX + 1) { FloatArray(tileRangeZ + 1) }
        var tileZ = 0
        var tileAbsZ = 0
        var tileX = 0
        var tileAbsX = 0
        var heightDeltaX = 0
        var heightDeltaZ = 0
        tileZ = 0
        while (tileZ <= tileRangeZ) {
            tileAbsZ = tileZ + minTileZ
            // Central differences need a neighbour on each side, so the outermost ground rows and
            // columns are skipped.
            if (tileAbsZ > 0 && tileAbsZ < ground.length - 1) {
                tileX = 0
                while (tileX <= tileRangeX) {
                    tileAbsX = tileX + minTileX
                    if (tileAbsX > 0 && tileAbsX < ground.width - 1) {
                        heightDeltaX =
                            ground.getHeight(tileAbsX + 1, tileAbsZ) - ground.getHeight(tileAbsX - 1, tileAbsZ)
                        heightDeltaZ =
                            ground.getHeight(tileAbsX, tileAbsZ + 1) - ground.getHeight(tileAbsX, tileAbsZ - 1)
                        // Normalizes the vector (heightDeltaX, -256, heightDeltaZ); 65536 is 256
                        // squared. Flat ground gives deltas 0, invMagnitude 1/256 and normal (0,
                        // -1, 0).
                        val invMagnitude =
                            (1.0 / Math.sqrt((heightDeltaX * heightDeltaX + heightDeltaZ * heightDeltaZ + 65536).toDouble())).toFloat()
                        tileNormalsX!![tileX][tileZ] = heightDeltaX * invMagnitude
                        tileNormalsY!![tileX][tileZ] = -256.0f * invMagnitude
                        tileNormalsZ!![tileX][tileZ] = heightDeltaZ * invMagnitude
                    }
                    tileX++
                }
            }
            tileZ++
        }
        // Counting pass: tileZ is reused as a running index into tileMask that advances for every
        // x visited, on the ground or not, while tileAbsZ is the absolute row.
        tileZ = 0
        tileAbsZ = minTileZ
        while (tileAbsZ <= maxTileZ) {
            if (tileAbsZ >= 0 && tileAbsZ < ground.length) {
                tileX = minTileX
                while (tileX <= maxTileX) {
                    if (tileX >= 0 && tileX < ground.width) {
                        // Here tileAbsX holds the mask value, not a coordinate.
                        tileAbsX = tileMask[tileZ]
                        val tileColors = ground.tileColors!!
                        val tileColors1: IntArray? = tileColors.get(tileX)[tileAbsZ]
                        if (tileColors1 != null && tileAbsX != 0) {
                            // Mask 1 counts three indices per triangle whose three colours are all
                            // set (not -1); colours come in groups of three, one per corner.
                            if (tileAbsX == 1) {
                                heightDeltaZ = 0
                                while (heightDeltaZ < tileColors1.size) {
                                    if (tileColors1[heightDeltaZ] != -1 && tileColors1[heightDeltaZ + 1] != -1 && tileColors1[heightDeltaZ + 2] != -1) {
                                        totalIndexCount += 3
                                    }
                                    heightDeltaZ += 3
                                }
                            } else {
                                // Any other non-zero value counts as one triangle.
                                totalIndexCount += 3
                            }
                        }
                    }
                    tileZ++
                    tileX++
                }
            } else {
                tileZ += maxTileX - minTileX
            }
            tileAbsZ++
        }
        // Buffers are sized for the case where no vertex is shared: 2 bytes per index and 16 bytes
        // of vertex per index; the hash table gets the next power of two of the index count.
        if (totalIndexCount > 0) {
            indexPacket = Packet(totalIndexCount * 2)
            bitBuffer = GlBitBuffer(totalIndexCount * 16)
            vertexHashTable = HashTable(MathUtils.nextPowerOfTwo(totalIndexCount))
            // Second pass repeats the counting walk with reused variables: tileX is the absolute z
            // row, heightDeltaX the absolute x, tileAbsZ and tileAbsX the local corner indices
            // into the normal grids, tileZ the mask counter and heightDeltaZ the mask value.
            tileAbsZ = 0
            tileZ = 0
            tileX = minTileZ
            while (tileX <= maxTileZ) {
                if (tileX >= 0 && tileX < ground.length) {
                    tileAbsX = 0
                    heightDeltaX = minTileX
                    while (heightDeltaX <= maxTileX) {
                        if (heightDeltaX >= 0 && heightDeltaX < ground.width) {
                            heightDeltaZ = tileMask[tileZ]
                            val tileColors = ground.tileColors!!
                            val tileColors1: IntArray? = tileColors.get(heightDeltaX)[tileX]
                            if (tileColors1 != null && heightDeltaZ != 0) {
                                if (heightDeltaZ == 1) {
                                    // The per-vertex x and z offsets inside the tile line up with
                                    // the colour array, one per corner.
                                    val tileOffsetsX = ground.tileOffsetsX!!
                                    val tileOffsetsX1: IntArray? = tileOffsetsX.get(heightDeltaX)[tileX]
                                    val tileOffsetsZ = ground.tileOffsetsZ!!
                                    val tileOffsetsZ1: IntArray? = tileOffsetsZ.get(heightDeltaX)[tileX]
                                    var colorIndex = 0
                                    while (colorIndex < tileColors1.size) {
                                        if (tileColors1[colorIndex] != -1 && tileColors1[colorIndex + 1] != -1 && tileColors1[colorIndex + 2] != -1) {
                                            val x3 = tileOffsetsX1!![colorIndex]
                                            // Emits the triangle's three corners in stored order;
                                            // colorIndex advances once per corner so it lands on
                                            // the next group.
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                x3,
                                                tileOffsetsZ1!![colorIndex]
                                            )
                                            colorIndex++
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                tileOffsetsX1[colorIndex],
                                                tileOffsetsZ1[colorIndex]
                                            )
                                            colorIndex++
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                tileOffsetsX1[colorIndex],
                                                tileOffsetsZ1[colorIndex]
                                            )
                                            colorIndex++
                                        } else {
                                            colorIndex += 3
                                        }
                                    }
                                } else {
                                    // Each case is one triangle of corner offsets (x, z) with U =
                                    // tileUnits: 2 is (U,0),(U,U),(0,0); 3 is (0,0),(U,0),(0,U); 4
                                    // is (0,U),(0,0),(U,U); 5 is (U,U),(0,U),(U,0). Other values
                                    // emit nothing here.
                                    when (heightDeltaZ) {
                                        2 -> {
                                            addVertex(tileAbsX, tileAbsZ, heightDeltaX, tileX, ground.tileUnits, 0)
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                ground.tileUnits,
                                                ground.tileUnits
                                            )
                                            addVertex(tileAbsX, tileAbsZ, heightDeltaX, tileX, 0, 0)
                                        }
                                        3 -> {
                                            addVertex(tileAbsX, tileAbsZ, heightDeltaX, tileX, 0, 0)
                                            addVertex(tileAbsX, tileAbsZ, heightDeltaX, tileX, ground.tileUnits, 0)
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                0,
                                                ground.tileUnits
                                            )
                                        }
                                        4 -> {
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                0,
                                                ground.tileUnits
                                            )
                                            addVertex(tileAbsX, tileAbsZ, heightDeltaX, tileX, 0, 0)
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                ground.tileUnits,
                                                ground.tileUnits
                                            )
                                        }
                                        5 -> {
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                ground.tileUnits,
                                                ground.tileUnits
                                            )
                                            addVertex(
                                                tileAbsX,
                                                tileAbsZ,
                                                heightDeltaX,
                                                tileX,
                                                0,
                                                ground.tileUnits
                                            )
                                            addVertex(tileAbsX, tileAbsZ, heightDeltaX, tileX, ground.tileUnits, 0)
                                        }
                                    }
                                }
                            }
                        }
                        // All three counters move per x tile, whether or not it lies on the
                        // ground, keeping the mask and local indices in step with the counting
                        // pass.
                        tileZ++
                        tileAbsX++
                        heightDeltaX++
                    }
                } else {
                    tileZ += maxTileX - minTileX
                }
                // tileAbsZ advances even for rows off the ground, so local z stays tied to the
                // absolute row.
                tileAbsZ++
                tileX++
            }
            val toolkit1 = toolkit
            val buffer = indexPacket!!.buffer
            // Only the bytes actually written are uploaded, since shared vertices leave the vertex
            // data shorter than its allocated size.
            indexBuffer = toolkit1.createElementsArrayBuffer(buffer, indexPacket!!.currentPosition, false)
            val toolkit2 = toolkit
            val buffer1 = bitBuffer!!.buffer
            vertexBuffer = toolkit2.createArrayBuffer(16, buffer1, bitBuffer!!.currentPosition, false)
            // 5126 is GL_FLOAT and 5121 GL_UNSIGNED_BYTE: positions are three floats at offset 0
            // and colours four bytes at offset 12, within the 16-byte stride.
            positionDrawBuffer = OpenGlArrayDrawBuffer(vertexBuffer, 5126, 3, 0)
            colorDrawBuffer = OpenGlArrayDrawBuffer(vertexBuffer, 5121, 4, 12)
        } else {
            indexBuffer = null
            vertexBuffer = null
            positionDrawBuffer = null
            colorDrawBuffer = null
        }
        // Temporary data is dropped once uploaded; calling addVertex or writeIndex after
        // construction throws on these null buffers.
        bitBuffer = null
        indexPacket = null
        vertexHashTable = null
        tileNormalsZ = null
        tileNormalsY = null
        tileNormalsX = null
    }

    /**
     * Writes one 16-bit index in the byte order the toolkit reports, the same order chosen for the
     * vertex floats.
     */
    fun writeIndex(index: Short) {
        if (toolkit.bigEndianess) {
            indexPacket!!.writeShort(index.toInt())
        } else {
            indexPacket!!.writeShortLittle(index.toInt())
        }
    }

    /**
     * Each call writes exactly one index, either a reused one or a new vertex's, so indices
     * written match calls made. localTileX/Z select corners in the normal grids, tileX/Z are
     * absolute tiles and the offsets lie within the tile.
     */
    fun addVertex(localTileX: Int, localTileZ: Int, tileX: Int, tileZ: Int, offsetX: Int, offsetZ: Int) {
        var hashKey: Long = -1
        // Example: tileX 5, tileScale 7 and offsetX 64 give sceneX 704.
        val sceneX = offsetX + (tileX shl ground.tileScale)
        val sceneZ = (tileZ shl ground.tileScale) + offsetZ
        val sceneY = ground.getAverageHeight(sceneX, sceneZ)
        // Vertices on tile edges are shared between tiles, so they are reused by scene position
        if (offsetX and 127 == 0 || offsetZ and 127 == 0) {
            // Packs the low 16 bits of z above those of x. Example: x 704, z 640 give 640 * 65536
            // + 704 = 41943744. Interior vertices keep -1 and are never shared.
            hashKey = (sceneZ.toLong() and 65535L shl 16) or (sceneX.toLong() and 65535L)
            val existingNode: Node<*>? = vertexHashTable!![hashKey]
            if (existingNode != null) {
                writeIndex((existingNode as ShortNode).value)
                return
            }
        }
        // The index is stored as a Short, so only its low 16 bits reach the buffer.
        val vertexIndex = vertexCount++.toShort()
        if (hashKey != -1L) {
            vertexHashTable!!.put(ShortNode(vertexIndex), hashKey)
        }
        var normalX = 0.0f
        var normalY = 0.0f
        var normalZ = 0.0f
        var interpFracX = 0.0f
        var interpFracZ = 0.0f
        var normalTopLeftX = 0.0f
        var normalTopLeftY = 0.0f
        var normalTopLeftZ = 0.0f
        var normalTopRightX = 0.0f
        var normalTopRightY = 0.0f
        var normalTopRightZ = 0.0f
        // Vertices on a tile corner take that corner's normal directly.
        if (offsetX == 0 && offsetZ == 0) {
            normalX = tileNormalsX!![localTileX][localTileZ]
            normalY = tileNormalsY!![localTileX][localTileZ]
            normalZ = tileNormalsZ!![localTileX][localTileZ]
        } else if (offsetX == ground.tileUnits && offsetZ == 0) {
            normalX = tileNormalsX!![localTileX + 1][localTileZ]
            normalY = tileNormalsY!![localTileX + 1][localTileZ]
            normalZ = tileNormalsZ!![localTileX + 1][localTileZ]
        } else if (offsetX == ground.tileUnits && ground.tileUnits == offsetZ) {
            normalX = tileNormalsX!![localTileX + 1][localTileZ + 1]
            normalY = tileNormalsY!![localTileX + 1][localTileZ + 1]
            normalZ = tileNormalsZ!![localTileX + 1][localTileZ + 1]
        } else if (offsetX == 0 && ground.tileUnits == offsetZ) {
            normalX = tileNormalsX!![localTileX][localTileZ + 1]
            normalY = tileNormalsY!![localTileX][localTileZ + 1]
            normalZ = tileNormalsZ!![localTileX][localTileZ + 1]
        } else {
            // Any other point blends the four surrounding corner normals bilinearly; offset 64 in
            // a 128-unit tile gives fraction 0.5.
            interpFracX = offsetX.toFloat() / ground.tileUnits.toFloat()
            interpFracZ = offsetZ.toFloat() / ground.tileUnits.toFloat()
            var normalTopLeftXVar = tileNormalsX!![localTileX][localTileZ]
            var normalTopLeftYVar = tileNormalsY!![localTileX][localTileZ]
            var normalTopLeftZVar = tileNormalsZ!![localTileX][localTileZ]
            var normalTopRightXVar = tileNormalsX!![localTileX + 1][localTileZ]
            var normalTopRightYVar = tileNormalsY!![localTileX + 1][localTileZ]
            var normalTopRightZVar = tileNormalsZ!![localTileX + 1][localTileZ]
            // This pass blends along Z using the Z fraction and the next pass blends along X using
            // the X fraction.
            normalTopLeftXVar += (tileNormalsX!![localTileX][localTileZ + 1] - normalTopLeftXVar) * interpFracZ
            normalTopLeftYVar += (tileNormalsY!![localTileX][localTileZ + 1] - normalTopLeftYVar) * interpFracZ
            normalTopLeftZVar += (tileNormalsZ!![localTileX][localTileZ + 1] - normalTopLeftZVar) * interpFracZ
            normalTopRightXVar += (tileNormalsX!![localTileX + 1][localTileZ + 1] - normalTopRightXVar) * interpFracZ
            normalTopRightYVar += (tileNormalsY!![localTileX + 1][localTileZ + 1] - normalTopRightYVar) * interpFracZ
            normalTopRightZVar += (tileNormalsZ!![localTileX + 1][localTileZ + 1] - normalTopRightZVar) * interpFracZ
            normalX = normalTopLeftXVar + (normalTopRightXVar - normalTopLeftXVar) * interpFracX
            normalY = normalTopLeftYVar + (normalTopRightYVar - normalTopLeftYVar) * interpFracX
            normalZ = normalTopLeftZVar + (normalTopRightZVar - normalTopLeftZVar) * interpFracX
        }
        // Unit vector from the vertex toward the light.
        var deltaX = (pointLight.x - sceneX).toFloat()
        var deltaY = (pointLight.y - sceneY).toFloat()
        var deltaZ = (pointLight.z - sceneZ).toFloat()
        val distance = Math.sqrt((deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ).toDouble()).toFloat()
        val invDistance = 1.0f / distance
        deltaX *= invDistance
        deltaY *= invDistance
        deltaZ *= invDistance
        // Falloff is quadratic in distance over size2d and reaches zero at the light's edge.
        // Example: distance 256 and size2d 512 give attenuation 0.5 and intensity 0.75.
        val attenuation = distance / pointLight.size2d
        var intensity = 1.0f - attenuation * attenuation
        if (intensity < 0.0f) {
            intensity = 0.0f
        }
        // Lambert term: surfaces facing away from the light get 0.
        var dotProduct = deltaX * normalX + deltaY * normalY + deltaZ * normalZ
        if (dotProduct < 0.0f) {
            dotProduct = 0.0f
        }
        // Doubled then capped at 1. Example: dot 0.8 and intensity 0.75 give 1.2, capped to 1, the
        // light's full colour.
        var lightFactor = dotProduct * intensity * 2.0f
        if (lightFactor > 1.0f) {
            lightFactor = 1.0f
        }
        val lightColor = pointLight.color
        // pointLight.color is read as 0xRRGGBB; each channel is scaled by the light factor.
        var red = (lightFactor * (lightColor shr 16 and 255)).toInt()
        if (red > 255) {
            red = 255
        }
        var green = (lightFactor * (lightColor shr 8 and 255)).toInt()
        if (green > 255) {
            green = 255
        }
        var blue = (lightFactor * (lightColor and 255)).toInt()
        if (blue > 255) {
            blue = 255
        }
        // Layout must match the draw buffers: three position floats then four colour bytes with
        // alpha fixed at 255.
        if (toolkit.bigEndianess) {
            bitBuffer!!.writeFloatBigEndian(sceneX.toFloat())
            bitBuffer!!.writeFloatBigEndian(sceneY.toFloat())
            bitBuffer!!.writeFloatBigEndian(sceneZ.toFloat())
        } else {
            bitBuffer!!.writeFloatLittleEndian(sceneX.toFloat())
            bitBuffer!!.writeFloatLittleEndian(sceneY.toFloat())
            bitBuffer!!.writeFloatLittleEndian(sceneZ.toFloat())
        }
        bitBuffer!!.writeByte(red)
        bitBuffer!!.writeByte(green)
        bitBuffer!!.writeByte(blue)
        bitBuffer!!.writeByte(255)
        writeIndex(vertexIndex)
    }

    /**
     * Draws nothing unless the mesh exists and at least one of its tiles lies strictly within
     * visibleRange of the camera tile and is flagged in tilesOnScreen, indexed [visibleRange +
     * dx][visibleRange + dz]. The first such tile triggers one draw of every index, then it
     * returns.
     */
    fun drawLightMesh(cameraGridX: Int, cameraGridZ: Int, visibleRange: Int, tilesOnScreen: Array<BooleanArray>) {
        // Quick reject when the light's box does not overlap the camera's square.
        if (indexBuffer == null || minTileX > visibleRange + cameraGridX || maxTileX < cameraGridX - visibleRange || minTileZ > visibleRange + cameraGridZ || maxTileZ < cameraGridZ - visibleRange) {
            return
        }
        var tileZ = minTileZ
        while (tileZ <= maxTileZ) {
            var tileX = minTileX
            while (tileX <= maxTileX) {
                val relativeX = tileX - cameraGridX
                val relativeZ = tileZ - cameraGridZ
                if (relativeX > -visibleRange && relativeX < visibleRange && relativeZ > -visibleRange && relativeZ < visibleRange && tilesOnScreen[visibleRange + relativeX][visibleRange + relativeZ]) {
                    // The light's alpha goes into the top byte of the texture env colour with the
                    // colour bytes zero; alpha 0.5 gives 127 shl 24.
                    toolkit.setTextureEnvColor((pointLight.alpha * 255.0f).toInt() shl 24)
                    toolkit.toggleDrawingClientstates(positionDrawBuffer, null, colorDrawBuffer, null)
                    toolkit.drawElements(indexBuffer, 0, totalIndexCount)
                    return
                }
                if (tileX == maxTileX) break
                tileX++
            }
            if (tileZ == maxTileZ) break
            tileZ++
        }
    }

    /** HdGround's argument order: the visible tiles, the camera tile x and z, and the visible range. */
    fun drawLightMesh(tilesOnScreen: Array<BooleanArray?>?, cameraGridX: Int, cameraGridZ: Int, visibleRange: Int) =
        drawLightMesh(cameraGridX, cameraGridZ, visibleRange, tilesOnScreen as Array<BooleanArray>)
}

// The lit ground is the GL toolkit's (GroundGL) or the HD toolkit's (HdGround, whose tile colours are tileColours).
private val Ground.tileColors: Array<Array<IntArray?>>? get() = if (this is HdGround) tileColours else (this as GroundGL).tileColors
/**
 * Any Ground that is neither HdGround nor GroundGL fails the cast with ClassCastException.
 */
private val Ground.tileOffsetsX: Array<Array<IntArray?>>? get() = if (this is HdGround) tileOffsetsX else (this as GroundGL).tileOffsetsX
private val Ground.tileOffsetsZ: Array<Array<IntArray?>>? get() = if (this is HdGround) tileOffsetsZ else (this as GroundGL).tileOffsetsZ
