/*
 * Draws camera-facing particle quads with OpenGL through a streamed vertex buffer and a fixed
 * index buffer. initialize must run first: it compiles the shader, describes the vertex layout,
 * fills the index buffer and caches uniform locations, and renderParticles returns at once until
 * then. Each renderParticles call walks the particle list once to measure depths. It then splits
 * the list into runs that share a material and lighting flag, bucket-sorts each run by depth and
 * issues one draw per run. Draw and particle counts build up across calls until resetFrameStats,
 * and destroy releases GL objects and native memory so that initialize can run again.
 */
package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.model.particle.ParticleNode
import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.graphics.model.particle.PointEntity
import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.material.TextureScroll
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.utils.BufferUtils
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL11.GL_DEPTH_TEST
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL11.GL_UNSIGNED_SHORT
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.system.MemoryUtil

class ModernParticleRenderer {

    /**
     * These are null until initialize runs and again after destroy.
     */
    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null
    private var shader: ShaderProgram? = null
    private var vertexData: ByteBuffer? = null
    private var staticIndices: ShortBuffer? = null

    /**
     * Each location stays -1 until cacheUniformLocations fills it.
     */
    private var uViewProjectionLocation = -1
    private var uTextureLocation = -1
    private var uTextureEnabledLocation = -1
    private var uFogEnabledLocation = -1
    private var uFogStartLocation = -1
    private var uFogEndLocation = -1
    private var uFogColorLocation = -1
    private var uCombineModeLocation = -1
    private var uTextureScrollLocation = -1
    private var uAmbientLocation = -1

    private var isInitialized = false
    /**
     * Running totals for getFrameStats. They grow with every draw, and only resetFrameStats zeroes
     * them.
     */
    private var drawCallsThisFrame = 0
    private var particlesThisFrame = 0

    /**
     * Reused on every call to hold the view-projection matrix, so rendering allocates no new
     * array.
     */
    private val vpScratch = FloatArray(16)
    /**
     * Holds the depth of the n-th particle in list order. The first walk writes it, and
     * particlePtr reads it back in the same order during batching.
     */
    private val particleDepths = IntArray(MAX_PARTICLES)
    private val bucketCounts = IntArray(MAX_DEPTH_BUCKETS)
    private val overflowCounts = IntArray(MAX_OVERFLOW_BUCKETS)

    /**
     * Each depth bucket holds up to MAX_PER_BUCKET particles. bucketCounts tracks how full each
     * one is and, above 64, also encodes which overflow bucket that depth owns.
     */
    private val primaryBuckets = Array(MAX_DEPTH_BUCKETS) {
        arrayOfNulls<PointEntity>(MAX_PER_BUCKET)
    }
    /**
     * Extra storage lent to full primary buckets, 768 entries each. Entries beyond that are
     * dropped.
     */
    private val overflowBuckets = Array(MAX_OVERFLOW_BUCKETS) {
        arrayOfNulls<PointEntity>(768)
    }
    private var overflowBucketIndex = 0
    private val depthShift = BufferUtils.ilog(MAX_DEPTH_BUCKETS)
    /**
     * Diagnostic logging turns on whenever the render.particlediag system property is set,
     * whatever its value.
     */
    private val PARTICLE_POS_DIAG = System.getProperty("render.particlediag") != null
    private var posDiagTick = 0

    fun resetFrameStats() {
        drawCallsThisFrame = 0
        particlesThisFrame = 0
    }

    fun initialize() {
        if (isInitialized) {
            return
        }

        shader = ShaderProgram.createFromResources("/shaders/particle.vert", "/shaders/particle.frag")

        this.vao = VertexArray()
        this.vbo = VertexBuffer(VertexBuffer.BufferUsage.STREAM)
        this.ibo = IndexBuffer(IndexBuffer.BufferUsage.STATIC, IndexBuffer.IndexType.UNSIGNED_SHORT)

        this.vao!!.bind()
        this.vbo!!.bind()

        // Each vertex is 24 bytes: position as three floats on attribute 0, texture coordinate as
        // two floats at offset 12 on attribute 2, and colour as four normalized bytes at offset 20
        // on attribute 3.
        this.vao!!.setAttribute(0, 3, GL_FLOAT, false, BYTES_PER_VERTEX, 0L)
        this.vao!!.setAttribute(2, 2, GL_FLOAT, false, BYTES_PER_VERTEX, 12L)
        this.vao!!.setAttribute(3, 4, GL_UNSIGNED_BYTE, true, BYTES_PER_VERTEX, 20L)

        // Two triangles per particle quad
        val indexData = MemoryUtil.memAllocShort(MAX_PARTICLES * 6)
        // Vertices i*4 to i*4+3 form quad i as the triangles (0,1,2) and (2,3,0). With 8191 quads
        // the largest index is 32763, which fits through toShort without wrapping.
        for (i in 0 until MAX_PARTICLES) {
            val base = i * 4
            indexData.put(base.toShort())
            indexData.put((base + 1).toShort())
            indexData.put((base + 2).toShort())
            indexData.put((base + 2).toShort())
            indexData.put((base + 3).toShort())
            indexData.put(base.toShort())
        }
        indexData.flip()
        this.ibo!!.upload(indexData)
        staticIndices = indexData

        // Binding the index buffer while the vertex array is still bound records it in the vertex
        // array state.
        this.ibo!!.bind()
        this.vao!!.unbind()

        // Sized for the largest batch: 8191 quads × 4 vertices × 24 bytes = 786,336 bytes,
        // refilled and re-uploaded for each draw.
        vertexData = MemoryUtil.memAlloc(MAX_PARTICLES * VERTICES_PER_PARTICLE * BYTES_PER_VERTEX)

        cacheUniformLocations()
        isInitialized = true
    }

    /**
     * Looks up each uniform once by name, and returns with nothing changed if there is no shader.
     */
    private fun cacheUniformLocations() {
        val s = shader ?: return
        s.bind()
        uViewProjectionLocation = s.getUniformLocation("uViewProjection")
        uTextureLocation = s.getUniformLocation("uTexture")
        uTextureEnabledLocation = s.getUniformLocation("uTextureEnabled")
        uFogEnabledLocation = s.getUniformLocation("uFogEnabled")
        uFogStartLocation = s.getUniformLocation("uFogStart")
        uFogEndLocation = s.getUniformLocation("uFogEnd")
        uFogColorLocation = s.getUniformLocation("uFogColor")
        uCombineModeLocation = s.getUniformLocation("uCombineMode")
        uTextureScrollLocation = s.getUniformLocation("uTextureScroll")
        uAmbientLocation = s.getUniformLocation("uAmbient")
        s.unbind()
    }

    fun isReady(): Boolean {
        return isInitialized
    }

    /**
     * Draws the wrapper's current particle list. viewMatrixFloats and projectionMatrixFloats are
     * read as column-major 4x4 arrays, and vpOverride replaces their computed product. The lookup
     * lambdas map a material id to a texture handle, combine mode and scroll code. On return,
     * blending and depth test stay enabled and depth writes are back on.
     */
    fun renderParticles(
        particleWrapper: ParticleWrapper,
        viewMatrixFloats: FloatArray,
        projectionMatrixFloats: FloatArray,
        lookupTextureHandle: (Int) -> Int,
        fogEnabled: Boolean,
        fogStart: Float,
        fogEnd: Float,
        fogR: Float,
        fogG: Float,
        fogB: Float,
        vpOverride: FloatArray? = null,
        lookupCombineMode: (Int) -> Int = { 0 },
        lookupScroll: (Int) -> Int = { 0 },
        textureSeconds: Float = 0f,
        sunBrightness: Float = 1f,
        sunR: Float = 1f,
        sunG: Float = 1f,
        sunB: Float = 1f
    ) {
        if (!isInitialized) {
            return
        }

        // Elements 0,4,8 and 1,5,9 are the first two rows of the view matrix, the camera's right
        // and up axes in world space, which turn each quad to face the camera.
        val rightX = viewMatrixFloats[0]
        val rightY = viewMatrixFloats[4]
        val rightZ = viewMatrixFloats[8]
        val upX = viewMatrixFloats[1]
        val upY = viewMatrixFloats[5]
        val upZ = viewMatrixFloats[9]

        // Corner directions for the billboard. writeParticleQuad scales them by the particle size
        // and uses -(right+up) for the first corner.
        val offDiag1X = rightX + upX
        val offDiag1Y = rightY + upY
        val offDiag1Z = rightZ + upZ
        val offDiag2X = rightX - upX
        val offDiag2Y = rightY - upY
        val offDiag2Z = rightZ - upZ
        val offAntiX = upX - rightX
        val offAntiY = upY - rightY
        val offAntiZ = upZ - rightZ

        // Third row of the view matrix. Its dot product with a world position, plus element 14,
        // gives the view-space z used as the sort depth.
        val zNearA = viewMatrixFloats[2]
        val zNearB = viewMatrixFloats[6]
        val zNearC = viewMatrixFloats[10]
        val zNearD = viewMatrixFloats[14]

        // Both paths negate the second row of the view-projection matrix
        val vpMatrix: FloatArray = vpScratch
        if (vpOverride != null) {
            System.arraycopy(vpOverride, 0, vpMatrix, 0, 16)
            // Negating the second row mirrors clip-space y.
            vpMatrix[1] = -vpMatrix[1]
            vpMatrix[5] = -vpMatrix[5]
            vpMatrix[9] = -vpMatrix[9]
            vpMatrix[13] = -vpMatrix[13]
        } else {
            // Column-major product of projection × view: element (row, col) sits at row + col*4.
            for (row in 0 until 4) {
                for (col in 0 until 4) {
                    var sum = 0f
                    for (k in 0 until 4) {
                        sum += projectionMatrixFloats[row + k * 4] * viewMatrixFloats[k + col * 4]
                    }
                    vpMatrix[row + col * 4] = sum
                }
            }
            vpMatrix[1] = -vpMatrix[1]
            vpMatrix[5] = -vpMatrix[5]
            vpMatrix[9] = -vpMatrix[9]
            vpMatrix[13] = -vpMatrix[13]
        }

        GLWrapper.enable(GL_BLEND)
        GLWrapper.blendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        // Depth is tested but not written, so overlapping blended quads do not hide each other.
        // Both return paths set depthMask back to true.
        GLWrapper.depthMask(false)
        GLWrapper.enable(GL_DEPTH_TEST)

        val s = shader!!
        s.bind()

        GLWrapper.uniformMatrix4fv(uViewProjectionLocation, false, vpMatrix)
        s.setUniform(uTextureLocation, 0)
        s.setUniform(uFogEnabledLocation, if (fogEnabled) 1 else 0)
        // Fog range and colour are uploaded only when fog is on. Otherwise the shader keeps the
        // values it last had.
        if (fogEnabled) {
            s.setUniform(uFogStartLocation, fogStart)
            s.setUniform(uFogEndLocation, fogEnd)
            s.setUniform(uFogColorLocation, fogR, fogG, fogB, 1f)
        }

        val tree = particleWrapper.particleBinaryTree.current

        var totalParticles = 0
        var minDepth = Int.MAX_VALUE
        var maxDepth = 0

        // First walk over the circular list, with tree as the sentinel, stopping after
        // MAX_PARTICLES entries. shr 12 drops the low 12 bits of each coordinate, e.g. x = 8192
        // gives 2.
        var particle = tree.child
        while (particle != null && particle != tree && totalParticles < MAX_PARTICLES) {
            val pe = particle as PointEntity
            val depth = (zNearA * (pe.x shr 12) + zNearB * (pe.y shr 12) + zNearC * (pe.z shr 12) + zNearD).toInt()
            if (depth > maxDepth) {
                maxDepth = depth
            }
            if (depth < minDepth) {
                minDepth = depth
            }
            particleDepths[totalParticles++] = depth
            particle = pe.child
        }

        // Nothing to draw: the shader is released and depth writes are restored, while blend and
        // depth test stay enabled.
        if (totalParticles == 0) {
            s.unbind()
            GLWrapper.depthMask(true)
            return
        }

        // Once every 40 calls, and only when the first particle has material 744, this logs the
        // first four positions, the y span of the whole list and two matrix terms to standard
        // error.
        if (PARTICLE_POS_DIAG) {
            val dbgEntity = tree.child as? PointEntity
            if (dbgEntity != null && dbgEntity.materialId == 744) {
                if ((posDiagTick++) % 40 == 0) {
                    val sb = StringBuilder("[ParticlePos] modern n=$totalParticles")
                    var dbgP = tree.child
                    var i = 0
                    while (dbgP != null && dbgP != tree && i < 4) {
                        val pe = dbgP as PointEntity
                        sb.append(" p$i=(${pe.x shr 12},${pe.y shr 12},${pe.z shr 12} " +
                            "sz=${pe.size shr 12} mat=${pe.materialId})")
                        dbgP = pe.child
                        i++
                    }
                    var yMin = Int.MAX_VALUE
                    var yMax = Int.MIN_VALUE
                    var scan = tree.child
                    while (scan != null && scan != tree) {
                        val scanEntity = scan as PointEntity
                        val yy = scanEntity.y shr 12
                        if (yy < yMin) yMin = yy
                        if (yy > yMax) yMax = yy
                        scan = scanEntity.child
                    }
                    sb.append(" yRange=$yMin..$yMax")
                    sb.append(" view14=${viewMatrixFloats[14]} vp13=${vpOverride?.get(13)}")
                    System.err.println(sb)
                }
            }
        }

        // Scale the depth range down so it fits into the available buckets
        var depthRange = maxDepth - minDepth
        var bucketShift = 0
        // A range of 1000 needs 1002 buckets and no shift. Wider ranges are shifted right by an
        // amount derived from ilog of the range, and two spare buckets are always added.
        if (depthRange + 2 > MAX_DEPTH_BUCKETS) {
            bucketShift = 1 + BufferUtils.ilog(depthRange) - depthShift
            depthRange = (depthRange shr bucketShift) + 2
        } else {
            depthRange += 2
        }

        var particleNode: ParticleNode? = tree.child
        var particlePtr = 0
        // -2 marks that no material is set yet. needUpdate lets the first particle of each pass
        // set the batch's material and lighting flag.
        var currentMaterialId = -2
        var currentLightAdjust = true
        var needUpdate = true

        // Each pass batches a run of particles sharing material and lighting mode into one draw call
        while (particleNode != null && particleNode != tree) {
            // Only the first depthRange counts need clearing, because (maxDepth - minDepth) shr
            // bucketShift is at most depthRange - 2.
            overflowBucketIndex = 0
            for (i in 0 until depthRange) {
                bucketCounts[i] = 0
            }
            for (i in 0 until MAX_OVERFLOW_BUCKETS) {
                overflowCounts[i] = 0
            }

            while (particleNode != null && particleNode != tree) {
                val pe = particleNode as PointEntity

                if (needUpdate) {
                    currentMaterialId = pe.materialId
                    currentLightAdjust = pe.lightIntensityAdjustment
                    needUpdate = false
                }
                // A change of material or lighting flag ends the pass without advancing
                // particleNode, so this particle opens the next batch.
                if (particlePtr > 0 && (currentMaterialId != pe.materialId ||
                    currentLightAdjust != pe.lightIntensityAdjustment)) {
                    needUpdate = true
                    break
                }

                // Reaching totalParticles means the MAX_PARTICLES cap was hit. Setting
                // particleNode to tree ends both loops, and the remaining particles are not drawn.
                if (particlePtr >= totalParticles) {
                    particleNode = tree
                    break
                }
                // Gives the bucket index, e.g. depth 5300 with minDepth 5000 and shift 2 gives 300
                // shr 2 = 75.
                val depth = (particleDepths[particlePtr++] - minDepth) shr bucketShift
                if (depth < MAX_DEPTH_BUCKETS) {
                    if (bucketCounts[depth] < MAX_PER_BUCKET) {
                        primaryBuckets[depth][bucketCounts[depth]++] = pe
                    } else {
                        // A full primary bucket gets an overflow bucket, whose index is encoded in its count
                        if (bucketCounts[depth] == MAX_PER_BUCKET) {
                            // When all 64 overflow buckets are taken, this particle is skipped.
                            // particlePtr has already advanced, so the depth order stays aligned.
                            if (overflowBucketIndex == MAX_OVERFLOW_BUCKETS) {
                                particleNode = pe.child
                                continue
                            }
                            // The first overflowing particle sets the count to 65 + index, e.g. 65
                            // for overflow bucket 0. The count never changes after that, so
                            // overflowIdx below recovers that index.
                            bucketCounts[depth] += 1 + overflowBucketIndex++
                        }
                        val overflowIdx = bucketCounts[depth] - MAX_PER_BUCKET - 1
                        if (overflowCounts[overflowIdx] < overflowBuckets[overflowIdx].size) {
                            overflowBuckets[overflowIdx][overflowCounts[overflowIdx]++] = pe
                        }
                    }
                }
                particleNode = pe.child
            }

            // Negative material ids, and handles of zero or less, draw untextured with no
            // scrolling.
            val textureHandle = if (currentMaterialId >= 0) lookupTextureHandle(currentMaterialId) else 0
            if (textureHandle > 0) {
                GLWrapper.activeTexture(GL_TEXTURE0)
                GLWrapper.bindTexture(GL_TEXTURE_2D, textureHandle)
                s.setUniform(uTextureEnabledLocation, 1)
                s.setUniform(uCombineModeLocation, lookupCombineMode(currentMaterialId))
                val scroll = lookupScroll(currentMaterialId)
                // Keeps only the fractional part of the offset, e.g. 5 seconds at speed 32 gives 5
                // × 32 / 64 = 2.5, so 0.5.
                s.setUniform(uTextureScrollLocation,
                    textureSeconds * TextureScroll.speedU(scroll) / 64f % 1f,
                    textureSeconds * TextureScroll.speedV(scroll) / 64f % 1f)
            } else {
                s.setUniform(uTextureEnabledLocation, 0)
                s.setUniform(uCombineModeLocation, 0)
                s.setUniform(uTextureScrollLocation, 0f, 0f)
            }

            // Particles with lightIntensityAdjustment are dimmed by sunBrightness, e.g. brightness
            // 0.5 with sunR 1 gives a red ambient of 0.5. Other particles get the plain sun
            // colour.
            val ambient = if (currentLightAdjust) sunBrightness else 1f
            s.setUniform(uAmbientLocation, ambient * sunR, ambient * sunG, ambient * sunB)

            val vb = vertexData!!
            vb.clear()
            var quadCount = 0

            // Emit quads from the highest depth bucket down
            for (bucketIdx in depthRange - 1 downTo 0) {
                // minOf stops an encoded overflow count above 64 from indexing past the primary
                // bucket.
                val primaryCount = minOf(MAX_PER_BUCKET, bucketCounts[bucketIdx])
                if (primaryCount > 0) {
                    for (pIdx in primaryCount - 1 downTo 0) {
                        val pe = primaryBuckets[bucketIdx][pIdx]!!
                        writeParticleQuad(vb, pe, offDiag1X, offDiag1Y, offDiag1Z,
                            offDiag2X, offDiag2Y, offDiag2Z, offAntiX, offAntiY, offAntiZ)
                        quadCount++
                    }
                    if (bucketCounts[bucketIdx] > MAX_PER_BUCKET) {
                        val overflowIdx = bucketCounts[bucketIdx] - MAX_PER_BUCKET - 1
                        for (oIdx in overflowCounts[overflowIdx] - 1 downTo 0) {
                            val pe = overflowBuckets[overflowIdx][oIdx]!!
                            writeParticleQuad(vb, pe, offDiag1X, offDiag1Y, offDiag1Z,
                                offDiag2X, offDiag2Y, offDiag2Z, offAntiX, offAntiY, offAntiZ)
                            quadCount++
                        }
                    }
                }
            }

            // A pass whose particles were all dropped from full buckets issues no draw.
            if (quadCount > 0) {
                vb.flip()
                vbo!!.upload(vb)

                vao!!.bind()
                ibo!!.bind()
                // Each batch draws from index 0, because the vertex buffer is refilled from its
                // start on every pass.
                GLWrapper.drawElements(GL_TRIANGLES, quadCount * 6, GL_UNSIGNED_SHORT, 0L)
                drawCallsThisFrame++
                particlesThisFrame += quadCount
            }
        }

        s.unbind()
        GLWrapper.depthMask(true)
    }

    /**
     * Writes one quad's four 24-byte vertices in index order. The corners are -(right+up),
     * (up-right), (right+up) and (right-up) times the size, with texture coordinates (0,0), (0,1),
     * (1,1) and (1,0), and all four share one colour.
     */
    private fun writeParticleQuad(
        buffer: ByteBuffer,
        pe: PointEntity,
        d1x: Float, d1y: Float, d1z: Float,
        d2x: Float, d2y: Float, d2z: Float,
        ax: Float, ay: Float, az: Float
    ) {
        // The ARGB colour is reordered into RGBA bytes to match the normalized colour attribute.
        val color = pe.colorArgb
        val cr = ((color shr 16) and 0xFF).toByte()
        val cg = ((color shr 8) and 0xFF).toByte()
        val cb = (color and 0xFF).toByte()
        val ca = ((color ushr 24) and 0xFF).toByte()

        val x = (pe.x shr 12).toFloat()
        val y = (pe.y shr 12).toFloat()
        val z = (pe.z shr 12).toFloat()
        val size = (pe.size shr 12).toFloat()

        buffer.putFloat(x + d1x * -size)
        buffer.putFloat(y + d1y * -size)
        buffer.putFloat(z + d1z * -size)
        buffer.putFloat(0f)
        buffer.putFloat(0f)
        buffer.put(cr).put(cg).put(cb).put(ca)

        buffer.putFloat(x + ax * size)
        buffer.putFloat(y + ay * size)
        buffer.putFloat(z + az * size)
        buffer.putFloat(0f)
        buffer.putFloat(1f)
        buffer.put(cr).put(cg).put(cb).put(ca)

        buffer.putFloat(x + d1x * size)
        buffer.putFloat(y + d1y * size)
        buffer.putFloat(z + d1z * size)
        buffer.putFloat(1f)
        buffer.putFloat(1f)
        buffer.put(cr).put(cg).put(cb).put(ca)

        buffer.putFloat(x + d2x * size)
        buffer.putFloat(y + d2y * size)
        buffer.putFloat(z + d2z * size)
        buffer.putFloat(1f)
        buffer.putFloat(0f)
        buffer.put(cr).put(cg).put(cb).put(ca)
    }

    fun getFrameStats(): FrameStats {
        return FrameStats(drawCallsThisFrame, particlesThisFrame)
    }

    /**
     * Frees GL objects and native buffers, nulls the references and clears the ready flag. A
     * second call finds every field null and releases nothing more.
     */
    fun destroy() {
        shader?.destroy()
        vao?.destroy()
        vbo?.destroy()
        ibo?.destroy()
        vertexData?.let { MemoryUtil.memFree(it) }
        staticIndices?.let { MemoryUtil.memFree(it) }

        shader = null
        vao = null
        vbo = null
        ibo = null
        vertexData = null
        staticIndices = null
        isInitialized = false
    }

    data class FrameStats(val drawCalls: Int, val particles: Int)

    companion object {
        /**
         * 8191 particles keep every quad index within a short. The other limits set bucket count
         * and capacity.
         */
        private const val MAX_PARTICLES = 8191
        private const val VERTICES_PER_PARTICLE = 4
        const val BYTES_PER_VERTEX = 24

        private const val MAX_DEPTH_BUCKETS = 1600
        private const val MAX_PER_BUCKET = 64
        private const val MAX_OVERFLOW_BUCKETS = 64
    }
}
