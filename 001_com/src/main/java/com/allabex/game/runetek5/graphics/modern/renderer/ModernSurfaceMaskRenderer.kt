package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import java.nio.ByteBuffer
import org.joml.Matrix4f
import org.lwjgl.opengl.GL33.*
import org.lwjgl.system.MemoryUtil

/**
 * Draws a quad that samples a base texture and a mask texture through separate UVs.
 *
 * Filtering of the base texture can optionally be set per call.
 */
class ModernSurfaceMaskRenderer {

  private var shader: ShaderProgram? = null

  private var vao = 0

  private var vbo = 0

  private var ibo = 0

  private var vertexData: ByteBuffer? = null
  // 4 vertices * (vec2 pos + vec2 uvBase + vec2 uvMask) * 4 bytes = 96 bytes

  // Uniform locations
  private var uProjectionLocation = -1

  private var uBaseLocation = -1

  private var uMaskLocation = -1

  private val projection = Matrix4f()
  private var isInitialized = false

  /** Initialize OpenGL resources */
  fun initialize() {
    if (isInitialized) return

    // Create shader
    shader = ShaderProgram.createFromResources(
      "/shaders/surfaceMask.vert",
      "/shaders/surfaceMask.frag"
    )

    shader!!.bind()
    uProjectionLocation = shader!!.getUniformLocation("uProjection")
    uBaseLocation = shader!!.getUniformLocation("uBase")
    uMaskLocation = shader!!.getUniformLocation("uMask")
    shader!!.unbind()

    // Create VAO/VBO/IBO for a quad
    vao = glGenVertexArrays()
    vbo = glGenBuffers()
    ibo = glGenBuffers()

    glBindVertexArray(vao)

    // VBO: 4 vertices * (vec2 pos + vec2 uvBase + vec2 uvMask) = 24 floats, 96 bytes
    glBindBuffer(GL_ARRAY_BUFFER, vbo)
    // Allocates 96 bytes with no data. Every draw overwrites it through glBufferSubData, so this
    // size must match the 24 floats that drawMaskedQuad writes.
    glBufferData(GL_ARRAY_BUFFER, (4 * 6 * 4).toLong(), GL_STREAM_DRAW)

    // Position attribute (location 0)
    glEnableVertexAttribArray(0)
    // Stride is 24 bytes (6 floats) per vertex. Position is at offset 0, base UV at 8 and mask UV
    // at 16, matching the put order in drawMaskedQuad.
    glVertexAttribPointer(0, 2, GL_FLOAT, false, 6 * 4, 0)

    // Base UV attribute (location 1)
    glEnableVertexAttribArray(1)
    glVertexAttribPointer(1, 2, GL_FLOAT, false, 6 * 4, (2 * 4).toLong())

    // Mask UV attribute (location 2)
    glEnableVertexAttribArray(2)
    glVertexAttribPointer(2, 2, GL_FLOAT, false, 6 * 4, (4 * 4).toLong())

    // IBO
    glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo)
    val indices = MemoryUtil.memAllocShort(6)
    // Forms two triangles, 0-1-2 and 0-2-3, so the four corners must be passed in order around the
    // quad, not in strip order.
    indices.put(0).put(1).put(2).put(0).put(2).put(3).flip()
    glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices, GL_STATIC_DRAW)
    MemoryUtil.memFree(indices)

    // The VAO is unbound only after the element buffer is bound, so the IBO binding stays recorded
    // in the VAO for glDrawElements.
    glBindVertexArray(0)

    // Reusable buffer
    vertexData = MemoryUtil.memAlloc(96)

    isInitialized = true
  }

  val isReady: Boolean get() = isInitialized

  /**
   * Draw a quad with decoupled base/mask UVs.
   *
   * @param baseHandle The base texture handle
   * @param maskHandle The mask texture handle
   * @param screenWidth Framebuffer width for projection
   * @param screenHeight Framebuffer height for projection
   * @param baseLinearFilter Whether to enable LINEAR filtering on the base texture. If null,
   *        leave as-is.
   */
  fun drawMaskedQuad(
    baseHandle: Int,
    maskHandle: Int,
    screenWidth: Int,
    screenHeight: Int,
    x0: Float, y0: Float, b0u: Float, b0v: Float, m0u: Float, m0v: Float,
    x1: Float, y1: Float, b1u: Float, b1v: Float, m1u: Float, m1v: Float,
    x2: Float, y2: Float, b2u: Float, b2v: Float, m2u: Float, m2v: Float,
    x3: Float, y3: Float, b3u: Float, b3v: Float, m3u: Float, m3v: Float,
    baseLinearFilter: Boolean? = null,
  ) {
    // A handle of zero or below is treated as no texture, and the whole draw is skipped.
    if (!isInitialized || baseHandle <= 0 || maskHandle <= 0) return
    val shaderProgram = shader ?: return

    GLWrapper.viewport(0, 0, screenWidth, screenHeight)

    // Ortho projection in pixel space
    projection.identity().ortho(
      0f, screenWidth.toFloat(),
      screenHeight.toFloat(), 0f,
      -1f, 1f
    )

    // Alpha blending stays on and depth writes stay off after this call returns.
    GLWrapper.enable(GL_BLEND)
    GLWrapper.blendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
    GLWrapper.disable(GL_DEPTH_TEST)
    GLWrapper.depthMask(false)

    shaderProgram.bind()
    shaderProgram.setUniformMatrix4(uProjectionLocation, projection)
    // uBase samples unit 0 and uMask samples unit 1, matching the activeTexture calls below.
    shaderProgram.setUniform(uBaseLocation, 0)
    shaderProgram.setUniform(uMaskLocation, 1)

    // Bind textures
    GLWrapper.activeTexture(GL_TEXTURE0)
    GLWrapper.bindTexture(GL_TEXTURE_2D, baseHandle)
    // The filter is stored on the texture object, so it persists for every later use of
    // baseHandle.
    if (baseLinearFilter != null) {
      val filter = if (baseLinearFilter) GL_LINEAR else GL_NEAREST
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter)
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter)
    }

    GLWrapper.activeTexture(GL_TEXTURE1)
    GLWrapper.bindTexture(GL_TEXTURE_2D, maskHandle)
    // Unit 0 is left active so that texture binds made afterwards land on unit 0.
    GLWrapper.activeTexture(GL_TEXTURE0)

    // Write vertices directly (no temporary arrays)
    val vb = vertexData!!
    // clear resets the position to 0. The flip after the writes sets the limit to 96, so exactly
    // the written bytes are uploaded.
    vb.clear()
    vb.putFloat(x0).putFloat(y0).putFloat(b0u).putFloat(b0v).putFloat(m0u).putFloat(m0v)
    vb.putFloat(x1).putFloat(y1).putFloat(b1u).putFloat(b1v).putFloat(m1u).putFloat(m1v)
    vb.putFloat(x2).putFloat(y2).putFloat(b2u).putFloat(b2v).putFloat(m2u).putFloat(m2v)
    vb.putFloat(x3).putFloat(y3).putFloat(b3u).putFloat(b3v).putFloat(m3u).putFloat(m3v)
    vb.flip()

    // Upload and draw
    glBindVertexArray(vao)
    glBindBuffer(GL_ARRAY_BUFFER, vbo)
    glBufferSubData(GL_ARRAY_BUFFER, 0, vb)
    glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, 0)
    // The VAO is unbound first. The ARRAY_BUFFER binding is not VAO state, so it is reset
    // separately.
    glBindVertexArray(0)
    glBindBuffer(GL_ARRAY_BUFFER, 0)

    shaderProgram.unbind()
  }

  fun destroy() {
    shader?.destroy()
    shader = null
    if (vao != 0) {
      glDeleteVertexArrays(vao); vao = 0
    }
    if (vbo != 0) {
      glDeleteBuffers(vbo); vbo = 0
    }
    if (ibo != 0) {
      glDeleteBuffers(ibo); ibo = 0
    }
    vertexData?.let { MemoryUtil.memFree(it) }
    vertexData = null
    isInitialized = false
  }
}
