/*
 * Renders the particles of a ParticleWrapper as coloured, textured quads that face the view. The
 * constructor builds fixed GPU data once: an index buffer with two triangles per quad and a stream
 * of identical normals, both sized for 8191 quads. render walks the particle list once to find
 * each particle's view depth and the depth range. It then splits the list into batches of
 * consecutive particles that share a material and lighting flag. Each batch is sorted into depth
 * buckets and passed to renderBatch, which writes four vertices per particle into the toolkit's
 * direct buffer, uploads them and draws. resetVertexStream allocates the dynamic stream storage
 * that renderBatch uploads into.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.graphics.model.particle.PointEntity
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclaration
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationAction
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationComponent
import com.allabex.game.runetek5.utils.BufferUtils

class NativeParticleRenderer(nativeToolkit: AbstractNativeToolkit) {

    var overflowBucketCount = 0
    var maxParticlesPerBucket = 64
    var maxOverflowBuckets = 64
    var maxOverflowEntitiesPerBucket = 768
    var maxDepthBuckets = 1600

    /**
     * Used by render to pick a right shift that squeezes a wide depth range into the bucket table.
     */
    val depthBucketBits = BufferUtils.ilog(1600)
    /**
     * Depths from render's first pass, stored in list order so the second pass can read them back
     * by the same running index.
     */
    val depthValues = IntArray(8191)
    /**
     * Per depth bucket, the number of entries stored in depthBucketEntities, up to 64. A value
     * above 64 means the bucket has spilled and encodes its overflow list as 64 + 1 + list index,
     * so 65 refers to list 0.
     */
    val pointEntityIndices = IntArray(1600)
    /**
     * Fill count of each of the 64 overflow lists in pointEntities; a list holds at most 768
     * entries.
     */
    val overflowBucketSizes = IntArray(64)

    /**
     * Primary storage: up to 64 particles for each of 1600 depth buckets.
     */
    val depthBucketEntities: Array<Array<PointEntity?>> = Array(1600) { arrayOfNulls<PointEntity>(64) }
    /**
     * Overflow lists, each handed to one depth bucket once that bucket's 64 primary slots are
     * full.
     */
    val pointEntities: Array<Array<PointEntity?>> = Array(64) { arrayOfNulls<PointEntity>(768) }

    val vertexDeclaration: VertexDeclaration
    val dynamicVertexStream: NativeStream
    val staticNormalStream: NativeStream
    val indexBuffer: NativeToolkitBuffer

    init {
        overflowBucketCount = 0

        // Two components: the first is read from stream 0 (position, colour, texcoord) and the
        // second from stream 1 (normals); renderBatch binds the streams in that order.
        val components = arrayOf(
            VertexDeclarationComponent(
                *arrayOf(
                    VertexDeclarationAction.POSITION,
                    VertexDeclarationAction.COLOR,
                    VertexDeclarationAction.TEXCOORD
                )
            ),
            VertexDeclarationComponent(VertexDeclarationAction.NORMAL_POINTER_ACTION)
        )

        vertexDeclaration = nativeToolkit.createVertexDeclaration(components)
        dynamicVertexStream = nativeToolkit.createStream(true)
        staticNormalStream = nativeToolkit.createStream(false)
        // 393168 bytes is 8191 quads × 4 vertices × 12 bytes, and the stride of 12 holds one
        // three-float normal.
        staticNormalStream.create(393168, 12)
        indexBuffer = nativeToolkit.createIndexBuffer(false)
        // 49146 is 8191 quads × 6 indices.
        indexBuffer.create(49146)

        val byteBuffer = nativeToolkit.directBuffer
        byteBuffer.clear()

        // two triangles per quad
        for (i in 0..<8191) {
            // The largest value is 8190 × 4 = 32760, so each index up to 32763 still fits in a
            // signed short.
            val quadStart = (i * 4).toShort()

            byteBuffer.putShort(quadStart)
            byteBuffer.putShort((quadStart + 1).toShort())
            byteBuffer.putShort((quadStart + 2).toShort())
            byteBuffer.putShort((quadStart + 2).toShort())
            byteBuffer.putShort((quadStart + 3).toShort())
            byteBuffer.putShort(quadStart)
        }

        indexBuffer.upload(0, byteBuffer.position(), nativeToolkit.directBufferAddress)
        byteBuffer.clear()

        // one normal per quad vertex
        for (i in 0..<8191) {
            // Each quad has four vertices, and every one of them gets the same normal (0, -1, 0).
            byteBuffer.putFloat(0.0f).putFloat(-1.0f).putFloat(0.0f)
            byteBuffer.putFloat(0.0f).putFloat(-1.0f).putFloat(0.0f)

            byteBuffer.putFloat(0.0f).putFloat(-1.0f).putFloat(0.0f)
            byteBuffer.putFloat(0.0f).putFloat(-1.0f).putFloat(0.0f)
        }

        staticNormalStream.upload(0, byteBuffer.position(), nativeToolkit.directBufferAddress)
    }

    /**
     * 786336 bytes is 8191 quads × 4 vertices × 24 bytes; the stride of 24 is 3 position floats, 4
     * colour bytes and 2 texcoord floats, matching what renderBatch writes.
     */
    fun resetVertexStream() {
        dynamicVertexStream.create(
            786336, 24
        )
    }

    /**
     * Releases only the dynamic stream; the normal stream and the index buffer are kept.
     */
    fun deallocate() {
        dynamicVertexStream.deallocate()
    }

    fun render(nativeToolkit: AbstractNativeToolkit, particleWrapper: ParticleWrapper) {

        // Depth buffering stays off for the whole call and is turned back on at the end.
        nativeToolkit.setDepthBuffering(false)

        // The intensity seen on entry is recorded so that batches using the lighting flag, and the
        // final restore, can return the toolkit to it.
        currentLightIntensity = nativeToolkit.lightIntensity

        val particleMatrix = nativeToolkit.particleMatrix

        // Elements 2, 6, 10 and 14 are combined with the particle position below into a single
        // view depth value.
        val _transformX = particleMatrix.elements[2]
        val _transformY = particleMatrix.elements[6]
        val _transformZ = particleMatrix.elements[10]
        val _transformTranslation = particleMatrix.elements[14]

        var _depthIndex = 0
        var depthMin = Int.MAX_VALUE
        var depthMax = 0

        val current = particleWrapper.particleBinaryTree.current

        // The list is circular: it starts at current.child and follows child links until it comes
        // back to the sentinel current.
        var particleNode = current.child
        while (particleNode != current) {
            val point = particleNode as PointEntity

            // Positions are shifted right by 12, dropping their 12 fractional fixed-point bits
            // before the transform.
            val z = (_transformX * (point.x shr 12)
                    + _transformY * (point.y shr 12)
                    + _transformZ * (point.z shr 12)
                    + _transformTranslation).toInt()

            // evaluate the min and max values...
            if (z > depthMax) depthMax = z
            if (z < depthMin) depthMin = z

            // place z value in a temp buffer...
            depthValues[_depthIndex] = z
            _depthIndex++
            particleNode = point.child
        }

        // The bucket count is the depth range plus 2. When that exceeds 1600, the range is first
        // shifted right by an amount derived from ilog. For example, min 100 and max 500 give a
        // range of 400, which becomes 402 buckets with a shift of 0.
        var _depthShiftKey = 0
        var _maxDepth = depthMax - depthMin
        if (_maxDepth + 2 > 1600) {
            _depthShiftKey = 1 + BufferUtils.ilog(_maxDepth) - depthBucketBits
            _maxDepth = (_maxDepth shr _depthShiftKey) + 2
        } else {
            _maxDepth += 2
        }

        particleNode = current.child
        _depthIndex = 0
        // With an empty list the batch loop below never runs, and only the lighting restore and
        // the depth reset happen.
        nativeToolkit.bindIndexBuffer(indexBuffer)

        val particleShader = nativeToolkit.abstractParticleShader!!
        particleShader.setViewProjectionMatrix(AbstractNativeToolkit.WORLD_VIEW_PROJECTION_MATRIX)
        particleShader.textureCoordinateMatrix.identity()
        // -1 sets every bit of the diffuse colour.
        particleShader.diffuseColor = -1

        // -2 is only a placeholder: because forceNewDrawCall starts true, the first particle
        // overwrites these values.
        var previousMaterialId = -2
        var previousIlluminated = true
        var forceNewDrawCall = true

        while (particleNode != current) {
            // Each pass of this loop forms one batch; bucket counters are cleared only across the
            // bucket range this frame uses.
            overflowBucketCount = 0
            for (i in 0..<_maxDepth) {
                pointEntityIndices[i] = 0
            }

            for (i in 0..<64) {
                overflowBucketSizes[i] = 0
            }

            while (particleNode != current) {

                val point = particleNode as PointEntity
                // The first particle of a batch sets that batch's material and lighting flag.
                if (forceNewDrawCall) {
                    previousMaterialId = point.materialId
                    previousIlluminated = point.lightIntensityAdjustment
                    forceNewDrawCall = false
                }
                // On a change of material or flag the loop breaks without advancing particleNode
                // or _depthIndex, so that particle opens the next batch.
                if (_depthIndex > 0 && (previousMaterialId != point.materialId
                            || previousIlluminated != point.lightIntensityAdjustment)
                ) {
                    forceNewDrawCall = true
                    break
                }
                // Kotlin's infix shr binds more loosely than minus, so the offset from depthMin is
                // shifted. _depthIndex advances even for particles dropped below, which keeps
                // depthValues aligned with list order.
                val _entityDepth = (depthValues[_depthIndex++] - depthMin shr _depthShiftKey)

                // Particles whose bucket is at or above 1600 are not stored in this batch.
                if (_entityDepth < 1600) {
                    if (pointEntityIndices[_entityDepth] < 64)
                        depthBucketEntities[_entityDepth][pointEntityIndices[_entityDepth]++] =
                            point
                    else {
                        // over flow bucket
                        if (pointEntityIndices[_entityDepth] == 64) {
                            // All 64 overflow lists are already taken, so this particle is not
                            // stored.
                            if (overflowBucketCount == 64) {
                                particleNode = point.child
                                continue
                            }
                            // Encodes the newly assigned list: with overflowBucketCount at 0 the
                            // counter becomes 64 + 1 + 0 = 65, and later particles for this bucket
                            // decode 65 back to list 0.
                            pointEntityIndices[_entityDepth] += 1 + overflowBucketCount++
                        }
                        val source =
                            pointEntities[pointEntityIndices[_entityDepth] - 64 - 1]
                        val offset = pointEntityIndices[_entityDepth] - 64 - 1
                        // With the overflow list full, the particle is dropped from this batch.
                        if (overflowBucketSizes[offset] == source.size) {
                            particleNode = point.child
                            continue
                        }
                        // Takes the next free slot in the overflow list and advances its fill
                        // count.
                        val bufferIndex = overflowBucketSizes[offset]++
                        source[bufferIndex] = point
                    }
                }
                particleNode = point.child
            }

            val materialCache = nativeToolkit.materialCache!!

            // Negative material ids are all passed to the cache as -1.
            particleShader.diffuseSampler =
                materialCache.getTextureSampler(if (previousMaterialId >= 0) previousMaterialId else -1)

            // Lit batches use the intensity recorded on entry and unlit ones use 1.0; updateSun is
            // called only when the current value differs.
            if (previousIlluminated) {
                if (nativeToolkit.lightIntensity != currentLightIntensity)
                    nativeToolkit.updateSun(currentLightIntensity)
            } else if (nativeToolkit.lightIntensity != 1.0f)
                nativeToolkit.updateSun(1.0f)

            renderBatch(nativeToolkit, _maxDepth)
        }
        // Restores the intensity recorded on entry, in case the last batch changed it.
        if (nativeToolkit.lightIntensity != currentLightIntensity)
            nativeToolkit.updateSun(currentLightIntensity)

        nativeToolkit.setDepthBuffering(true)
    }

    fun renderBatch(nativeToolkit: AbstractNativeToolkit, bucketCount: Int) {
        var vertexCount = 0
        val particleMatrix = nativeToolkit.particleMatrix

        // Elements 0, 4, 8 and 1, 5, 9 act as two axis vectors, here called width and height;
        // their sums and differences below give the four quad corner offsets.
        val transformedWidthX = particleMatrix.elements[0]
        val transformedWidthY = particleMatrix.elements[4]
        val transformedWidthZ = particleMatrix.elements[8]
        val transformedHeightX = particleMatrix.elements[1]
        val transformedHeightY = particleMatrix.elements[5]
        val transformedHeightZ = particleMatrix.elements[9]

        val calculatedHeightX = transformedWidthX + transformedHeightX
        val calculatedHeightY = transformedWidthY + transformedHeightY
        val calculatedHeightZ = transformedWidthZ + transformedHeightZ

        val calculatedWidthX = transformedWidthX - transformedHeightX
        val calculatedWidthY = transformedWidthY - transformedHeightY
        val calculatedWidthZ = transformedWidthZ - transformedHeightZ

        val calculatedSkewX = transformedHeightX - transformedWidthX
        val calculatedSkewY = transformedHeightY - transformedWidthY
        val calculatedSkewZ = transformedHeightZ - transformedWidthZ

        val byteBuffer = nativeToolkit.directBuffer
        byteBuffer.clear()
        val vertexStream = byteBuffer

        // Buckets are emitted from the highest index down to 0, and entries inside a bucket are
        // emitted from the last one stored to the first.
        var currentDepth = bucketCount - 1
        while (currentDepth >= 0) {
            var bucketDepth: Int
            run {
                // A count above 64 only encodes an overflow list, so at most 64 primary entries
                // are read.
                bucketDepth = if (pointEntityIndices[currentDepth] > 64)
                    64
                else pointEntityIndices[currentDepth]
            }
            if (bucketDepth > 0) {

                var mainIndex = bucketDepth - 1
                while (mainIndex >= 0) {
                    val pointEntity = depthBucketEntities[currentDepth][mainIndex]!!

                    // Splits the packed ARGB colour into single bytes; the byte conversion keeps
                    // the low 8 bits of each shift.
                    val particleColor = pointEntity.colorArgb
                    val red = (particleColor shr 16).toByte()
                    val green = (particleColor shr 8).toByte()
                    val blue = particleColor.toByte()
                    val alpha = (particleColor ushr 24).toByte()

                    // The same 12-bit fixed-point scaling as the depth pass, applied here to the
                    // size as well.
                    val centerX = (pointEntity.x shr 12).toFloat()
                    val centerY = (pointEntity.y shr 12).toFloat()
                    val centerZ = (pointEntity.z shr 12).toFloat()
                    val size = (pointEntity.size shr 12).toFloat()

                    // Corner 1 sits at center - size × (width + height) and gets texcoord (0, 0).
                    // The other corners follow with texcoords (0, 1), (1, 1) and (1, 0), matching
                    // the 0-1-2, 2-3-0 index pattern.
                    val leftTopX = centerX + size * -calculatedHeightX
                    val leftTopY = centerY + size * -calculatedHeightY
                    val leftTopZ = centerZ + size * -calculatedHeightZ

                    val buffer = vertexStream
                    buffer.putFloat(leftTopX)
                    buffer.putFloat(leftTopY)
                    buffer.putFloat(leftTopZ)
                    // Endianness type 0 writes the colour as B, G, R, A; any other type writes R,
                    // G, B, A.
                    if (nativeToolkit.endiannessType == 0) {
                        buffer.put(blue)
                        buffer.put(green)
                        buffer.put(red)
                        buffer.put(alpha)
                    } else {
                        buffer.put(red)
                        buffer.put(green)
                        buffer.put(blue)
                        buffer.put(alpha)
                    }
                    buffer.putFloat(0.0f)
                    buffer.putFloat(0.0f)

                    val rightTopX = centerX + size * calculatedSkewX
                    val rightTopY = centerY + size * calculatedSkewY
                    val rightTopZ = centerZ + size * calculatedSkewZ

                    buffer.putFloat(rightTopX)
                    buffer.putFloat(rightTopY)
                    buffer.putFloat(rightTopZ)
                    if (nativeToolkit.endiannessType == 0) {
                        buffer.put(blue)
                        buffer.put(green)
                        buffer.put(red)
                        buffer.put(alpha)
                    } else {
                        buffer.put(red)
                        buffer.put(green)
                        buffer.put(blue)
                        buffer.put(alpha)
                    }

                    buffer.putFloat(0.0f)
                    buffer.putFloat(1.0f)

                    val rightBottomX = centerX + size * calculatedHeightX
                    val rightBottomY = centerY + size * calculatedHeightY
                    val rightBottomZ = centerZ + size * calculatedHeightZ

                    buffer.putFloat(rightBottomX)
                    buffer.putFloat(rightBottomY)
                    buffer.putFloat(rightBottomZ)
                    if (nativeToolkit.endiannessType == 0) {
                        buffer.put(blue)
                        buffer.put(green)
                        buffer.put(red)
                        buffer.put(alpha)
                    } else {
                        buffer.put(red)
                        buffer.put(green)
                        buffer.put(blue)
                        buffer.put(alpha)
                    }

                    buffer.putFloat(1.0f)
                    buffer.putFloat(1.0f)

                    val leftBottomX = centerX + size * calculatedWidthX
                    val leftBottomY = centerY + size * calculatedWidthY
                    val leftBottomZ = centerZ + size * calculatedWidthZ

                    buffer.putFloat(leftBottomX)
                    buffer.putFloat(leftBottomY)
                    buffer.putFloat(leftBottomZ)
                    if (nativeToolkit.endiannessType == 0) {
                        buffer.put(blue)
                        buffer.put(green)
                        buffer.put(red)
                        buffer.put(alpha)
                    } else {
                        buffer.put(red)
                        buffer.put(green)
                        buffer.put(blue)
                        buffer.put(alpha)
                    }

                    buffer.putFloat(1.0f)
                    buffer.putFloat(0.0f)
                    // Incremented once per particle, so it counts quads, not vertices.
                    vertexCount++
                    mainIndex--
                }

                // over flow bucket
                if (pointEntityIndices[currentDepth] <= 64) {
                    // The bucket never spilled, so there is no overflow list to emit.
                    currentDepth--
                    continue
                }

                // Decodes the overflow list index, for example 65 - 64 - 1 = 0.
                mainIndex = pointEntityIndices[currentDepth] - 64 - 1

                var subIndex = overflowBucketSizes[mainIndex] - 1
                while (subIndex >= 0) {
                    val pointEntity = pointEntities[mainIndex][subIndex]!!

                    val particleColor = pointEntity.colorArgb
                    val red = (particleColor shr 16).toByte()
                    val green = (particleColor shr 8).toByte()
                    val blue = particleColor.toByte()
                    val alpha = (particleColor ushr 24).toByte()

                    val centerX = (pointEntity.x shr 12).toFloat()
                    val centerY = (pointEntity.y shr 12).toFloat()
                    val centerZ = (pointEntity.z shr 12).toFloat()
                    val size = (pointEntity.size shr 12).toFloat()

                    val leftTopX = centerX + size * -calculatedHeightX
                    val leftTopY = centerY + size * -calculatedHeightY
                    val leftTopZ = centerZ + size * -calculatedHeightZ

                    val buffer = vertexStream
                    buffer.putFloat(leftTopX)
                    buffer.putFloat(leftTopY)
                    buffer.putFloat(leftTopZ)
                    if (nativeToolkit.endiannessType == 0) {
                        buffer.put(blue)
                        buffer.put(green)
                        buffer.put(red)
                        buffer.put(alpha)
                    } else {
                        buffer.put(red)
                        buffer.put(green)
                        buffer.put(blue)
                        buffer.put(alpha)
                    }

                    buffer.putFloat(0.0f)
                    buffer.putFloat(0.0f)

                    val rightTopX = centerX + size * calculatedSkewX
                    val rightTopY = centerY + size * calculatedSkewY
                    val rightTopZ = centerZ + size * calculatedSkewZ

                    buffer.putFloat(rightTopX)
                    buffer.putFloat(rightTopY)
                    buffer.putFloat(rightTopZ)
                    if (nativeToolkit.endiannessType == 0) {
                        buffer.put(blue)
                        buffer.put(green)
                        buffer.put(red)
                        buffer.put(alpha)
                    } else {
                        buffer.put(red)
                        buffer.put(green)
                        buffer.put(blue)
                        buffer.put(alpha)
                    }

                    buffer.putFloat(0.0f)
                    buffer.putFloat(1.0f)

                    val rightBottomX = centerX + size * calculatedHeightX
                    val rightBottomY = centerY + size * calculatedHeightY
                    val rightBottomZ = centerZ + size * calculatedHeightZ

                    buffer.putFloat(rightBottomX)
                    buffer.putFloat(rightBottomY)
                    buffer.putFloat(rightBottomZ)
                    if (nativeToolkit.endiannessType == 0) {
                        buffer.put(blue)
                        buffer.put(green)
                        buffer.put(red)
                        buffer.put(alpha)
                    } else {
                        buffer.put(red)
                        buffer.put(green)
                        buffer.put(blue)
                        buffer.put(alpha)
                    }

                    buffer.putFloat(1.0f)
                    buffer.putFloat(1.0f)

                    val leftBottomX = centerX + size * calculatedWidthX
                    val leftBottomY = centerY + size * calculatedWidthY
                    val leftBottomZ = centerZ + size * calculatedWidthZ

                    buffer.putFloat(leftBottomX)
                    buffer.putFloat(leftBottomY)
                    buffer.putFloat(leftBottomZ)
                    if (nativeToolkit.endiannessType == 0) {
                        buffer.put(blue)
                        buffer.put(green)
                        buffer.put(red)
                        buffer.put(alpha)
                    } else {
                        buffer.put(red)
                        buffer.put(green)
                        buffer.put(blue)
                        buffer.put(alpha)
                    }

                    buffer.putFloat(1.0f)
                    buffer.putFloat(0.0f)
                    vertexCount++
                    subIndex--
                }
            }

            currentDepth--
        }

        // The byte count is the buffer position, which covers 24 bytes per vertex that was
        // written.
        dynamicVertexStream.upload(0, byteBuffer.position(), nativeToolkit.directBufferAddress)

        // The stream slots match the order of the vertex declaration components: stream 0 is the
        // dynamic vertices and stream 1 is the static normals.
        nativeToolkit.setStreamSource(0, dynamicVertexStream)
        nativeToolkit.setStreamSource(1, staticNormalStream)
        nativeToolkit.setVertexDeclaration(vertexDeclaration)
        val particleShader = nativeToolkit.abstractParticleShader!!
        particleShader.drawParticles(vertexCount)
    }

    companion object {
        /**
         * Shared by every instance: render sets it on entry and later restores the toolkit's light
         * intensity from it.
         */
        @JvmField
        var currentLightIntensity = 0.0f
    }
}
