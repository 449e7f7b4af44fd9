/*
 * Draws a linked list of point particles as camera-facing textured quads. drawParticles computes a
 * view depth for each particle and drops the particles into depth buckets, with spill-over lists
 * for crowded buckets. It groups runs of consecutive particles that share a material and light
 * flag into batches. For each batch it sets the texture and sun brightness, then calls draw, which
 * writes four interleaved vertices per particle and issues one draw call. initialize must run
 * before any drawing. The bucket arrays are filled by drawParticles and read by draw.
 * sunBrightness is saved in disableLights, used by the batches and restored in enableLights.
 */
package com.allabex.game.runetek5.toolkit.opengl

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.graphics.model.particle.PointEntity
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import com.allabex.game.runetek5.utils.BufferUtils

import prinevio.OpenGL

import kotlin.jvm.JvmField

class GlParticleRenderer {
    /**
     * Created in initialize and dereferenced with !! in draw, so initialize must be called before
     * drawParticles. Each batch's vertex bytes are uploaded into it.
     */
    var arrayBuffer: ArrayBufferGL? = null
    /**
     * The three views share arrayBuffer with a 24-byte stride and start at byte offsets 0, 8 and
     * 20. That matches what draw writes per vertex: 2 floats (8 bytes), then 3 floats (12 bytes),
     * then 4 bytes.
     */
    var textureCoordinates: OpenGlArrayDrawBuffer? = null
    var vertices: OpenGlArrayDrawBuffer? = null
    var colors: OpenGlArrayDrawBuffer? = null
    /**
     * Number of overflowBucketEntities rows handed out in the current batch, from 0 to 64. It is
     * reset at the start of every batch.
     */
    var overflowBucketCount = 0

    /**
     * Staging area refilled for every batch. 786336 equals 8191 quads × 4 vertices × 24 bytes.
     * Since particleDepths caps a frame at 8191 particles and a batch stores each particle at most
     * once, one batch's quads fit.
     */
    val textureBuffer = GlBitBuffer(786336)

    /**
     * Used only when the depth range is too wide for one bucket per depth unit, to work out how
     * far depths are shifted right.
     */
    val depthBucketShiftBits = BufferUtils.ilog(1600)
    /**
     * Depth of each particle in list order. The index is shared with the counter count in
     * drawParticles, so both walks of the list must visit particles in the same order.
     */
    val particleDepths = IntArray(8191)
    /**
     * Per-bucket value. From 0 to 64 it is the number of entries in depthBucketEntities[bucket].
     * Above 64 the bucket is full and the value minus 65 is the index of its
     * overflowBucketEntities row.
     */
    val depthBucketCounts = IntArray(1600)
    val overflowBucketSizes = IntArray(64)
    /**
     * First 64 particles of each depth bucket. The entries are not cleared between batches, so
     * only depthBucketCounts says which slots are valid.
     */
    val depthBucketEntities: Array<Array<PointEntity?>> = Array(1600) { arrayOfNulls<PointEntity>(64) }
    /**
     * Spill-over rows, each holding up to 768 particles. A row belongs to a single depth bucket
     * for the current batch.
     */
    val overflowBucketEntities: Array<Array<PointEntity?>> = Array(64) { arrayOfNulls<PointEntity>(768) }

    // Diagnostic tap: particle position logging (enabled when -Drender.particlediag is set).
    // Dumps sample particle positions, their Y range and view matrix element 14 every 40 frames.
    private val PARTICLE_POS_DIAG = System.getProperty("render.particlediag") != null
    /**
     * Counts only the calls where the head particle matches, so a dump is printed on ticks 0, 40,
     * 80 and so on.
     */
    private var posDiagTick = 0

    /**
     * Allocates the shared vertex buffer and defines three views into it. All three views share
     * the same 24-byte stride.
     */
    fun initialize(toolkit: OpenGlToolkit) {
        this.arrayBuffer = toolkit.createArrayBuffer(24, null, 196584, true)
        this.textureCoordinates = OpenGlArrayDrawBuffer(arrayBuffer!!, 5126, 2, 0)
        this.vertices = OpenGlArrayDrawBuffer(arrayBuffer!!, 5126, 3, 8)
        this.colors = OpenGlArrayDrawBuffer(arrayBuffer!!, 5121, 4, 20)
    }

    /**
     * Lights are switched off first and switched back on at the end, even when an exception ends
     * drawing early. Particles are drawn in consecutive runs of equal material and light flag. A
     * later run with a repeated material gets its own draw call.
     */
    fun drawParticles(toolkit: OpenGlToolkit, particleWrapper: ParticleWrapper) {
        this.disableLights(toolkit)

        // Elements 2, 6, 10 and 14 are combined with x, y, z and 1 below, giving one row of the
        // matrix applied to each particle's position. That single value is the particle's depth.
        val vertexZA = toolkit.viewMatrix44.elements[2]
        val vertexZB = toolkit.viewMatrix44.elements[6]
        val vertexZC = toolkit.viewMatrix44.elements[10]
        val vertexZD = toolkit.viewMatrix44.elements[14]

        try {
            // maxDepth starts at 0, not at the lowest int. When every depth is negative, the range
            // measured below therefore stretches up to 0.
            var minDepth = Int.MAX_VALUE

            var maxDepth = 0
            var totalParticles = 0
            val tree = particleWrapper.particleBinaryTree.current

            // The list is circular, with tree acting as the sentinel. Walking child links ends
            // when the walk returns to tree, so an empty list skips every loop and nothing is
            // drawn.
            var particle = tree.child
            while (particle != tree) {
                val particleEntity = particle as PointEntity
                // Positions are shifted right by 12 before use, the same way draw treats them. For
                // example, x = 40960 becomes 10.
                val depth = (vertexZA * (particleEntity.x shr 12) + vertexZB * (particleEntity.y shr 12)
                        + vertexZC * (particleEntity.z shr 12) + vertexZD).toInt()
                if (depth > maxDepth) maxDepth = depth
                if (depth < minDepth) minDepth = depth
                // A list longer than 8191 particles runs past this array. The exception is
                // swallowed by the catch below, so no particle is drawn that frame.
                particleDepths[totalParticles++] = depth
                particle = particle.child
            }

            // Diag: position dump, only when the first particle uses material 744.
            if (PARTICLE_POS_DIAG) {
                val head = tree.child as? PointEntity
                if (head != null && head.materialId == 744) {
                    if ((posDiagTick++) % 40 == 0 && totalParticles > 0) {
                        val sb = StringBuilder()
                        sb.append("[ParticlePos] legacy n=").append(totalParticles)
                        var q = tree.child
                        var k = 0
                        // Prints at most the first four particles. The null check also stops the
                        // walk if a link is missing.
                        while (q != null && q !== tree && k < 4) {
                            val pe = q as PointEntity
                            sb.append(" p").append(k).append("=(")
                                .append(pe.x shr 12).append(",")
                                .append(pe.y shr 12).append(",")
                                .append(pe.z shr 12).append(" sz=")
                                .append(pe.size shr 12).append(" mat=")
                                .append(pe.materialId).append(")")
                            q = pe.child
                            k++
                        }
                        // Y range across the legacy particle list (excluding tree head).
                        var yMin = Int.MAX_VALUE
                        var yMax = Int.MIN_VALUE
                        var qq = tree.child
                        while (qq != null && qq !== tree) {
                            val yy = (qq as PointEntity).y shr 12
                            if (yy < yMin) yMin = yy
                            if (yy > yMax) yMax = yy
                            qq = qq.child
                        }
                        sb.append(" yRange=").append(yMin).append("..").append(yMax)
                        sb.append(" view14=").append(toolkit.viewMatrix44.elements[14])
                        System.err.println(sb)
                    }
                }
            }

            // Number of buckets needed. Depths 100 to 500 give a range of 400, which fits, so
            // there are 402 buckets and no shift. Depth 100 goes to bucket 0 and depth 500 to
            // bucket 400.
            var bucketsMin = maxDepth - minDepth
            var shiftBits = 0
            if (((bucketsMin + 2) <= 1600)) {
                bucketsMin = (bucketsMin shr 0) + 2
            } else {
                // For wider ranges, depths are shifted right so that the bucket index (range >>
                // shiftBits) stays small. The extra 2 buckets cover the largest index.
                shiftBits = 1 + BufferUtils.ilog(bucketsMin) - depthBucketShiftBits
                bucketsMin = (bucketsMin shr shiftBits) + 2
            }

            // count indexes particleDepths and advances once per particle placed or skipped, never
            // on the particle that ends a batch. This keeps it aligned with the list position.
            var count = 0
            // -2 is only a placeholder. updateRequired is true, so the first particle always
            // replaces it before it is read.
            var materialId = -2
            var brightnessUpdate = true
            var updateRequired = true

            // Each pass of this loop is one batch. The inner loop fills the buckets until the
            // material or light flag changes, then the batch is drawn and the next pass resumes at
            // the particle that ended it.
            var particles = tree.child
            while (particles != tree) {
                this.overflowBucketCount = 0
                // Only the first bucketsMin counts are cleared, because bucket indices computed
                // from the depth range never reach beyond that.
                for (i in 0 until bucketsMin) {
                    this.depthBucketCounts[i] = 0
                }
                for (i in 0 until 64) {
                    overflowBucketSizes[i] = 0
                }
                while (particles != tree) {
                    val particleEntity = particles as PointEntity
                    if (updateRequired) {
                        materialId = particleEntity.materialId
                        brightnessUpdate = particleEntity.lightIntensityAdjustment
                        updateRequired = false
                    } else if ((count > 0)
                        && ((materialId != particleEntity.materialId) || (brightnessUpdate != particleEntity.lightIntensityAdjustment))
                    ) {
                        // The loop breaks before count and particles advance. The next pass
                        // therefore starts with this same particle and takes its material and flag
                        // as the new batch key.
                        updateRequired = true
                        break
                    }
                    val depthBucket = (particleDepths[count++] - minDepth) shr shiftBits
                    // Indices of 1600 or more are dropped silently, since the bucket arrays have
                    // exactly 1600 rows.
                    if (depthBucket < 1600) {
                        if (this.depthBucketCounts[depthBucket] < 64) {
                            depthBucketEntities[depthBucket][this.depthBucketCounts[depthBucket]++] = particleEntity
                        } else {
                            // The 65th particle of a bucket claims the next free overflow row by
                            // raising the count above 64. The first bucket to overflow gets 64 + 1
                            // + 0 = 65 (row 0), and the second gets 66 (row 1). Later particles of
                            // that bucket skip this step because the count is no longer 64.
                            if (this.depthBucketCounts[depthBucket] == 64) {
                                // When all 64 overflow rows are taken, further particles for full
                                // buckets are skipped. Their depth slot was already consumed by
                                // count++.
                                if (this.overflowBucketCount == 64) {
                                    particles = particles.child
                                    continue
                                }
                                this.depthBucketCounts[depthBucket] += 1 + this.overflowBucketCount++
                            }
                            val overflowIdx = this.depthBucketCounts[depthBucket] - 64 - 1
                            // Once a row holds 768 particles, further particles for that bucket
                            // are dropped.
                            if (overflowBucketSizes[overflowIdx] < overflowBucketEntities[overflowIdx].size) {
                                overflowBucketEntities[overflowIdx][overflowBucketSizes[overflowIdx]++] = particleEntity
                            }
                        }
                    }
                    particles = particles.child
                }
                // A negative material ID, including the placeholder, is passed on as -1.
                if (materialId >= 0) {
                    toolkit.renderTexture(materialId)
                } else {
                    toolkit.renderTexture(-1)
                }
                // Particles with the light flag set use the brightness saved in disableLights; the
                // others use 1. updateSun is called only when the value actually changes.
                if (brightnessUpdate) {
                    if (toolkit.sunBrightness != sunBrightness) {
                        toolkit.updateSun(sunBrightness)
                    }
                } else if (toolkit.sunBrightness != 1f) {
                    toolkit.updateSun(1f)
                }
                this.draw(toolkit, bucketsMin)
            }
        } catch (e: Exception) {
            // Errors abort the remaining draw silently.
        }
        // This runs after the try/catch, so depth writes, the two capabilities and the sun
        // brightness are restored even when drawing aborted.
        this.enableLights(toolkit)
    }

    /**
     * Writes one quad for each particle stored in the buckets, uploads the bytes and draws them.
     * It must only be called after drawParticles has filled the bucket arrays for this batch.
     * Buckets are walked from the highest index (largest depth value) down to 0, and inside each
     * bucket the last-added particle comes first.
     */
    fun draw(toolkit: OpenGlToolkit, bucketsMin: Int) {
        val modelview = toolkit.viewMatrix44.elements
        // The three corner vectors are sums and differences of matrix elements 0/4/8 and 1/5/9, so
        // every quad is aligned with the view. With elements 0 and 5 equal to 1 and the rest 0, a
        // particle at (10,0,0) of size 2 gets corners (8,-2,0), (8,2,0), (12,2,0) and (12,-2,0).
        val vertexXA = modelview[0] + modelview[1]
        val vertexXB = modelview[4] + modelview[5]
        val vertexXC = modelview[8] + modelview[9]

        val vertexYA = -modelview[0] + modelview[1]
        val vertexYB = -modelview[4] + modelview[5]
        val vertexYC = -modelview[8] + modelview[9]

        val vertexZA = modelview[0] - modelview[1]
        val vertexZB = modelview[4] - modelview[5]
        val vertexZC = modelview[8] - modelview[9]

        // Resetting the position here means each batch overwrites the bytes left by the previous
        // one.
        textureBuffer.currentPosition = 0
        // The two branches are identical except for the byte order of the floats, so any change to
        // the vertex layout must be made in both.
        if (toolkit.bigEndianess) {
            run {
                var x = bucketsMin - 1
                while (x >= 0) {
                    val depthBucket = depthBucketCounts[x]
                    if (depthBucket > 0) {
                        // A count above 64 means the inline row is full, so only 64 entries are
                        // read from it and the rest come from the overflow row below.
                        var i = (if ((64 < depthBucket)) 64 else depthBucket) - 1
                        while (i >= 0) {
                            val pointEntity = depthBucketEntities[x][i--]
                            // colorArgb is split into bytes and written in red, green, blue, alpha
                            // order, matching the 4-byte view at offset 20.
                            val red = (pointEntity!!.colorArgb shr 16).toByte()
                            val green = (pointEntity.colorArgb shr 8).toByte()
                            val blue = (pointEntity.colorArgb).toByte()
                            val alpha = (pointEntity.colorArgb ushr 24).toByte()
                            val particleX = (pointEntity.x shr 12).toFloat()
                            val particleY = (pointEntity.y shr 12).toFloat()
                            val particleZ = (pointEntity.z shr 12).toFloat()
                            // Size is also shifted right by 12. It is the distance from the centre
                            // to each corner along the corner vectors.
                            val size = pointEntity.size shr 12

                            // Each vertex is written as texture coordinate, position, then color,
                            // 24 bytes in all. The four vertices use texture coordinates (0,0),
                            // (0,1), (1,1) and (1,0).
                            textureBuffer.writeFloatBigEndian(0.0f)
                            textureBuffer.writeFloatBigEndian(0.0f)

                            textureBuffer.writeFloatBigEndian(particleX + vertexXA * -size)
                            textureBuffer.writeFloatBigEndian(particleY + vertexXB * -size)
                            textureBuffer.writeFloatBigEndian(particleZ + vertexXC * -size)

                            textureBuffer.writeByte(red)
                            textureBuffer.writeByte(green)
                            textureBuffer.writeByte(blue)
                            textureBuffer.writeByte(alpha)

                            textureBuffer.writeFloatBigEndian(0.0f)
                            textureBuffer.writeFloatBigEndian(1.0f)

                            textureBuffer.writeFloatBigEndian(particleX + vertexYA * size)
                            textureBuffer.writeFloatBigEndian(particleY + vertexYB * size)
                            textureBuffer.writeFloatBigEndian(particleZ + vertexYC * size)

                            textureBuffer.writeByte(red)
                            textureBuffer.writeByte(green)
                            textureBuffer.writeByte(blue)
                            textureBuffer.writeByte(alpha)

                            textureBuffer.writeFloatBigEndian(1.0f)
                            textureBuffer.writeFloatBigEndian(1.0f)

                            textureBuffer.writeFloatBigEndian(particleX + vertexXA * size)
                            textureBuffer.writeFloatBigEndian(particleY + vertexXB * size)
                            textureBuffer.writeFloatBigEndian(particleZ + vertexXC * size)

                            textureBuffer.writeByte(red)
                            textureBuffer.writeByte(green)
                            textureBuffer.writeByte(blue)
                            textureBuffer.writeByte(alpha)

                            textureBuffer.writeFloatBigEndian(1.0f)
                            textureBuffer.writeFloatBigEndian(0.0f)

                            textureBuffer.writeFloatBigEndian(particleX + vertexZA * size)
                            textureBuffer.writeFloatBigEndian(particleY + vertexZB * size)
                            textureBuffer.writeFloatBigEndian(particleZ + vertexZC * size)

                            textureBuffer.writeByte(red)
                            textureBuffer.writeByte(green)
                            textureBuffer.writeByte(blue)
                            textureBuffer.writeByte(alpha)
                        }
                        // The same decoding as in drawParticles: count - 65 picks the overflow
                        // row, whose size says how many entries to draw.
                        if (depthBucketCounts[x] > 64) {
                            // i is reused here as the overflow row index, not as a slot in the
                            // inline row.
                            i = -64 + depthBucketCounts[x] - 1
                            var j = overflowBucketSizes[i] - 1
                            while (j >= 0) {
                                val pointEntity = overflowBucketEntities[i][j--]
                                val red = (pointEntity!!.colorArgb shr 16).toByte()
                                val green = (pointEntity.colorArgb shr 8).toByte()
                                val blue = (pointEntity.colorArgb).toByte()
                                val alpha = (pointEntity.colorArgb ushr 24).toByte()
                                val particleX = (pointEntity.x shr 12).toFloat()
                                val particleY = (pointEntity.y shr 12).toFloat()
                                val particleZ = (pointEntity.z shr 12).toFloat()
                                val size = pointEntity.size shr 12

                                textureBuffer.writeFloatBigEndian(0.0f)
                                textureBuffer.writeFloatBigEndian(0.0f)

                                textureBuffer.writeFloatBigEndian(particleX + vertexXA * -size)
                                textureBuffer.writeFloatBigEndian(particleY + vertexXB * -size)
                                textureBuffer.writeFloatBigEndian(particleZ + vertexXC * -size)

                                textureBuffer.writeByte(red)
                                textureBuffer.writeByte(green)
                                textureBuffer.writeByte(blue)
                                textureBuffer.writeByte(alpha)

                                textureBuffer.writeFloatBigEndian(0.0f)
                                textureBuffer.writeFloatBigEndian(1.0f)

                                textureBuffer.writeFloatBigEndian(particleX + vertexYA * size)
                                textureBuffer.writeFloatBigEndian(particleY + vertexYB * size)
                                textureBuffer.writeFloatBigEndian(particleZ + vertexYC * size)

                                textureBuffer.writeByte(red)
                                textureBuffer.writeByte(green)
                                textureBuffer.writeByte(blue)
                                textureBuffer.writeByte(alpha)

                                textureBuffer.writeFloatBigEndian(1.0f)
                                textureBuffer.writeFloatBigEndian(1.0f)

                                textureBuffer.writeFloatBigEndian(particleX + vertexXA * size)
                                textureBuffer.writeFloatBigEndian(particleY + vertexXB * size)
                                textureBuffer.writeFloatBigEndian(particleZ + vertexXC * size)

                                textureBuffer.writeByte(red)
                                textureBuffer.writeByte(green)
                                textureBuffer.writeByte(blue)
                                textureBuffer.writeByte(alpha)

                                textureBuffer.writeFloatBigEndian(1.0f)
                                textureBuffer.writeFloatBigEndian(0.0f)

                                textureBuffer.writeFloatBigEndian(particleX + vertexZA * size)
                                textureBuffer.writeFloatBigEndian(particleY + vertexZB * size)
                                textureBuffer.writeFloatBigEndian(particleZ + vertexZC * size)

                                textureBuffer.writeByte(red)
                                textureBuffer.writeByte(green)
                                textureBuffer.writeByte(blue)
                                textureBuffer.writeByte(alpha)
                            }
                        }
                    }
                    --x
                }
            }
        } else {
            // The little-endian version of the same bucket walk. It must stay in step with the
            // branch above.
            var x = bucketsMin - 1
            while (x >= 0) {
                val depthBucket = depthBucketCounts[x]
                if (depthBucket > 0) {
                    var i = (if ((64 < depthBucket)) 64 else depthBucket) - 1
                    while (i >= 0) {
                        val pointEntity = depthBucketEntities[x][i--]
                        val red = (pointEntity!!.colorArgb shr 16).toByte()
                        val green = (pointEntity.colorArgb shr 8).toByte()
                        val blue = (pointEntity.colorArgb).toByte()
                        val alpha = (pointEntity.colorArgb ushr 24).toByte()
                        val particleX = (pointEntity.x shr 12).toFloat()
                        val particleY = (pointEntity.y shr 12).toFloat()
                        val particleZ = (pointEntity.z shr 12).toFloat()
                        val size = pointEntity.size shr 12

                        textureBuffer.writeFloatLittleEndian(0.0f)
                        textureBuffer.writeFloatLittleEndian(0.0f)

                        textureBuffer.writeFloatLittleEndian(particleX + vertexXA * -size)
                        textureBuffer.writeFloatLittleEndian(particleY + vertexXB * -size)
                        textureBuffer.writeFloatLittleEndian(particleZ + vertexXC * -size)

                        textureBuffer.writeByte(red)
                        textureBuffer.writeByte(green)
                        textureBuffer.writeByte(blue)
                        textureBuffer.writeByte(alpha)

                        textureBuffer.writeFloatLittleEndian(0.0f)
                        textureBuffer.writeFloatLittleEndian(1.0f)

                        textureBuffer.writeFloatLittleEndian(particleX + vertexYA * size)
                        textureBuffer.writeFloatLittleEndian(particleY + vertexYB * size)
                        textureBuffer.writeFloatLittleEndian(particleZ + vertexYC * size)

                        textureBuffer.writeByte(red)
                        textureBuffer.writeByte(green)
                        textureBuffer.writeByte(blue)
                        textureBuffer.writeByte(alpha)

                        textureBuffer.writeFloatLittleEndian(1.0f)
                        textureBuffer.writeFloatLittleEndian(1.0f)

                        textureBuffer.writeFloatLittleEndian(particleX + vertexXA * size)
                        textureBuffer.writeFloatLittleEndian(particleY + vertexXB * size)
                        textureBuffer.writeFloatLittleEndian(particleZ + vertexXC * size)

                        textureBuffer.writeByte(red)
                        textureBuffer.writeByte(green)
                        textureBuffer.writeByte(blue)
                        textureBuffer.writeByte(alpha)

                        textureBuffer.writeFloatLittleEndian(1.0f)
                        textureBuffer.writeFloatLittleEndian(0.0f)

                        textureBuffer.writeFloatLittleEndian(particleX + vertexZA * size)
                        textureBuffer.writeFloatLittleEndian(particleY + vertexZB * size)
                        textureBuffer.writeFloatLittleEndian(particleZ + vertexZC * size)

                        textureBuffer.writeByte(red)
                        textureBuffer.writeByte(green)
                        textureBuffer.writeByte(blue)
                        textureBuffer.writeByte(alpha)
                    }
                    if (depthBucketCounts[x] > 64) {
                        i = -64 + depthBucketCounts[x] - 1
                        var j = overflowBucketSizes[i] - 1
                        while (j >= 0) {
                            val pointEntity = overflowBucketEntities[i][j--]
                            val red = (pointEntity!!.colorArgb shr 16).toByte()
                            val green = (pointEntity.colorArgb shr 8).toByte()
                            val blue = (pointEntity.colorArgb).toByte()
                            val alpha = (pointEntity.colorArgb ushr 24).toByte()
                            val particleX = (pointEntity.x shr 12).toFloat()
                            val particleY = (pointEntity.y shr 12).toFloat()
                            val particleZ = (pointEntity.z shr 12).toFloat()
                            val size = pointEntity.size shr 12

                            textureBuffer.writeFloatLittleEndian(0.0f)
                            textureBuffer.writeFloatLittleEndian(0.0f)

                            textureBuffer.writeFloatLittleEndian(particleX + vertexXA * -size)
                            textureBuffer.writeFloatLittleEndian(particleY + vertexXB * -size)
                            textureBuffer.writeFloatLittleEndian(particleZ + vertexXC * -size)

                            textureBuffer.writeByte(red)
                            textureBuffer.writeByte(green)
                            textureBuffer.writeByte(blue)
                            textureBuffer.writeByte(alpha)

                            textureBuffer.writeFloatLittleEndian(0.0f)
                            textureBuffer.writeFloatLittleEndian(1.0f)

                            textureBuffer.writeFloatLittleEndian(particleX + vertexYA * size)
                            textureBuffer.writeFloatLittleEndian(particleY + vertexYB * size)
                            textureBuffer.writeFloatLittleEndian(particleZ + vertexYC * size)

                            textureBuffer.writeByte(red)
                            textureBuffer.writeByte(green)
                            textureBuffer.writeByte(blue)
                            textureBuffer.writeByte(alpha)

                            textureBuffer.writeFloatLittleEndian(1.0f)
                            textureBuffer.writeFloatLittleEndian(1.0f)

                            textureBuffer.writeFloatLittleEndian(particleX + vertexXA * size)
                            textureBuffer.writeFloatLittleEndian(particleY + vertexXB * size)
                            textureBuffer.writeFloatLittleEndian(particleZ + vertexXC * size)

                            textureBuffer.writeByte(red)
                            textureBuffer.writeByte(green)
                            textureBuffer.writeByte(blue)
                            textureBuffer.writeByte(alpha)

                            textureBuffer.writeFloatLittleEndian(1.0f)
                            textureBuffer.writeFloatLittleEndian(0.0f)

                            textureBuffer.writeFloatLittleEndian(particleX + vertexZA * size)
                            textureBuffer.writeFloatLittleEndian(particleY + vertexZB * size)
                            textureBuffer.writeFloatLittleEndian(particleZ + vertexZC * size)

                            textureBuffer.writeByte(red)
                            textureBuffer.writeByte(green)
                            textureBuffer.writeByte(blue)
                            textureBuffer.writeByte(alpha)
                        }
                    }
                }
                --x
            }
        }

        // A batch whose particles were all dropped writes no bytes, so the upload and draw are
        // skipped.
        if (textureBuffer.currentPosition != 0) {
            arrayBuffer!!.putArray(24, textureBuffer.buffer, textureBuffer.currentPosition)
            toolkit.toggleDrawingClientstates(vertices, null, colors, textureCoordinates)
            // Every vertex takes 24 bytes, so this is the vertex count. Three particles write 12
            // vertices, which is 288 bytes, and 288 / 24 = 12.
            toolkit.drawArrays(textureBuffer.currentPosition / 24)
        }
    }

    /**
     * Must run before any batch, because it saves the brightness that the batches and enableLights
     * compare against. It also turns off depth writes and fixes one normal for every vertex, since
     * no normal array is supplied when drawing.
     */
    fun disableLights(toolkit: OpenGlToolkit) {
        sunBrightness = toolkit.sunBrightness
        toolkit.setupMatrixRendering()
        OpenGL.glDisable(16384)
        OpenGL.glDisable(16385)
        toolkit.setDepthMask(false)
        OpenGL.glNormal3f(0.0f, -1.0f, 0.0f)
    }

    /**
     * Undoes disableLights in reverse. The sun is only reset when a batch changed it.
     */
    fun enableLights(toolkit: OpenGlToolkit) {
        toolkit.setDepthMask(true)
        OpenGL.glEnable(16384)
        OpenGL.glEnable(16385)
        if (toolkit.sunBrightness != sunBrightness) {
            toolkit.updateSun(sunBrightness)
        }
    }

    companion object {
        /**
         * Stored in the companion object and exposed as a static field, so this value is shared by
         * every renderer instance. It holds the brightness saved by the most recent disableLights
         * call.
         */
        @JvmField
        var sunBrightness = 0.0f
    }
}
