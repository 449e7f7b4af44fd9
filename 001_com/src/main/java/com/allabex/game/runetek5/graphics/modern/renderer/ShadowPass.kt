/*
 * Renders a depth-only shadow map from an orthographic light view into an offscreen framebuffer
 * and exposes that depth texture for sampling. initialize builds the square framebuffer and shader
 * once, and updateLightMatrix rebuilds lightViewProjectionMatrix from a sun direction and scene
 * centre. A frame then calls beginPass, which saves the viewport, clears depth and sets depth-only
 * state, then setModelMatrix and optional enableAlphaTest or disableAlphaTest per draw, then
 * endPass. bindShadowMap serves the later pass, and resize rebuilds only the framebuffer.
 */
package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.framebuffer.Framebuffer
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL33
import org.lwjgl.opengl.GL33.*

class ShadowPass {
  private var shadowFbo: Framebuffer? = null
  var shadowMapSize = DEFAULT_SHADOW_MAP_SIZE
    private set

  private var shadowShader: ShaderProgram? = null

  private var uLightViewProjectionLocation = -1

  private var uModelMatrixLocation = -1

  private var uAlphaTestEnabledLocation = -1

  private var uTextureLocation = -1

  private var uAlphaThresholdLocation = -1

  val lightViewProjectionMatrix = Matrix4f()

  private val lightViewMatrix = Matrix4f()
  private val lightProjectionMatrix = Matrix4f()

  private val lightPosition = Vector3f()
  private val lightTarget = Vector3f()
  private val lightUp = Vector3f()

  private var isInitialized = false

  /** Whether shadow mapping is currently enabled. */
  var isEnabled = true

  /** Shadow map depth bias used to avoid self-shadowing. */
  var shadowBias = 0.002f

  // Stored clamped, so setting 1.5 keeps 1.0 and setting -0.2 keeps 0.0.
  var shadowIntensity = 0.4f
    set(value) {
      field = value.coerceIn(0.0f, 1.0f)
    }

  // Viewport x, y, width and height read in beginPass and written back in endPass.
  private val savedViewport = IntArray(4)

  /** Initialize the shadow pass with the given shadow map resolution. */
  fun initialize(mapSize: Int = DEFAULT_SHADOW_MAP_SIZE) {
    // A failed attempt returns before isInitialized is set, so a later call tries again; once it
    // succeeds, mapSize is ignored.
    if (isInitialized) return
    shadowMapSize = mapSize

    shadowFbo = Framebuffer(shadowMapSize, shadowMapSize).apply {
      addDepthTexture()
    }

    if (!shadowFbo!!.create()) {
      println("[ShadowPass] Failed to create shadow FBO")
      return
    }

    // The framebuffer has only a depth attachment, so draw and read buffers are set to none for it
    // to be usable without a colour buffer.
    GLWrapper.bindFramebuffer(GL_FRAMEBUFFER, shadowFbo!!.id)
    GL33.glDrawBuffer(GL33.GL_NONE)
    GL33.glReadBuffer(GL33.GL_NONE)
    GLWrapper.bindFramebuffer(GL_FRAMEBUFFER, 0)

    // On shader failure the framebuffer is destroyed, leaving the pass uninitialized.
    try {
      shadowShader = ShaderProgram.createFromResources(
        "/shaders/shadow.vert",
        "/shaders/shadow.frag",
      )
    } catch (e: Exception) {
      println("[ShadowPass] Failed to compile shadow shader: ${e.message}")
      shadowFbo?.destroy()
      shadowFbo = null
      return
    }

    // Locations are looked up once; a missing uniform yields -1, which GL ignores when set.
    shadowShader!!.bind()
    uLightViewProjectionLocation = shadowShader!!.getUniformLocation("uLightViewProjection")
    uModelMatrixLocation = shadowShader!!.getUniformLocation("uModelMatrix")
    uAlphaTestEnabledLocation = shadowShader!!.getUniformLocation("uAlphaTestEnabled")
    uTextureLocation = shadowShader!!.getUniformLocation("uTexture")
    uAlphaThresholdLocation = shadowShader!!.getUniformLocation("uAlphaThreshold")
    shadowShader!!.unbind()

    isInitialized = true
    println("[ShadowPass] Initialized (${shadowMapSize}x$shadowMapSize)")
  }

  /**
   * Update the light view-projection matrix for the current frame.
   *
   * @param sunDirection Normalised direction TOWARD the sun.
   * @param sceneCenter Centre of the scene in world space.
   */
  fun updateLightMatrix(sunDirection: Vector3f, sceneCenter: Vector3f) {
    if (!isInitialized) return

    // The light sits LIGHT_HEIGHT_OFFSET along the sun direction: centre (0,0,0) and sun (0,1,0)
    // give (0,4000,0).
    lightPosition.set(sceneCenter)
      .add(sunDirection.x * LIGHT_HEIGHT_OFFSET, sunDirection.y * LIGHT_HEIGHT_OFFSET, sunDirection.z * LIGHT_HEIGHT_OFFSET)
    lightTarget.set(sceneCenter)

    // An up vector almost parallel to the view direction makes lookAt degenerate, so a
    // near-vertical sun (|y| > 0.99) uses +Z instead.
    if (kotlin.math.abs(sunDirection.y.toDouble()) > 0.99) {
      lightUp.set(0f, 0f, 1f)
    } else {
      lightUp.set(0f, 1f, 0f)
    }

    lightViewMatrix.identity().lookAt(lightPosition, lightTarget, lightUp)

    // The box spans -3000..3000 across and 1..8000 deep from the light, so the scene centre, 4000
    // away, is inside it.
    lightProjectionMatrix.identity().ortho(
      -ORTHO_SIZE, ORTHO_SIZE,
      -ORTHO_SIZE, ORTHO_SIZE,
      NEAR_PLANE, FAR_PLANE,
    )

    // Computes projection × view into lightViewProjectionMatrix, so the view transform applies
    // first.
    lightProjectionMatrix.mul(lightViewMatrix, lightViewProjectionMatrix)
  }

  /** Begin the shadow pass. Sets up state for rendering geometry into the shadow map from the light's perspective. */
  fun beginPass() {
    // endPass has the same guard, so with shadows disabled neither call changes any state.
    if (!isInitialized || !isEnabled) return

    GL33.glGetIntegerv(GL33.GL_VIEWPORT, savedViewport)

    shadowFbo!!.bind()
    GLWrapper.clear(GL_DEPTH_BUFFER_BIT)

    GLWrapper.enable(GL_DEPTH_TEST)
    GLWrapper.depthFunc(GL_LESS)
    GLWrapper.depthMask(true)

    // Only depth is written, so colour writes are switched off.
    GLWrapper.colorMask(false, false, false, false)

    GLWrapper.disable(GL_BLEND)
    GLWrapper.enable(GL_CULL_FACE)
    // Culling front faces stores the depth of back faces, which keeps lit front surfaces from
    // shadowing themselves.
    GLWrapper.cullFace(GL_FRONT)

    shadowShader!!.bind()
    shadowShader!!.setUniformMatrix4(uLightViewProjectionLocation, lightViewProjectionMatrix)
    // Each pass starts with alpha testing off and the threshold reset to 0.5.
    shadowShader!!.setUniform(uAlphaTestEnabledLocation, 0)
    shadowShader!!.setUniform(uAlphaThresholdLocation, 0.5f)
  }

  // The shader is bound only between beginPass and endPass, so per-draw matrices belong there;
  // with no shader this does nothing.
  fun setModelMatrix(modelMatrix: Matrix4f) {
    shadowShader?.setUniformMatrix4(uModelMatrixLocation, modelMatrix)
  }

  // Texture must already be bound on textureUnit; fragments below threshold are tested by the
  // shader.
  fun enableAlphaTest(textureUnit: Int = 0, threshold: Float = 0.5f) {
    shadowShader?.apply {
      setUniform(uAlphaTestEnabledLocation, 1)
      setUniform(uTextureLocation, textureUnit)
      setUniform(uAlphaThresholdLocation, threshold)
    }
  }

  fun disableAlphaTest() {
    shadowShader?.setUniform(uAlphaTestEnabledLocation, 0)
  }

  /** End the shadow pass. Unbinds the FBO and restores main render state. */
  fun endPass() {
    // Restores viewport, colour writes and culling; depth test stays enabled and blending stays
    // disabled.
    if (!isInitialized || !isEnabled) return

    shadowShader?.unbind()
    shadowFbo!!.unbind()

    GLWrapper.viewport(
      savedViewport[0],
      savedViewport[1],
      savedViewport[2],
      savedViewport[3],
    )

    GLWrapper.colorMask(true, true, true, true)
    GLWrapper.cullFace(GL_BACK)
    GLWrapper.disable(GL_CULL_FACE)
  }

  /**
   * Bind the shadow map texture for sampling in the main pass.
   *
   * @param textureUnit The texture unit to bind to (default 1).
   */
  fun bindShadowMap(textureUnit: Int = 1) {
    if (!isInitialized || !isEnabled) return
    // Returns without binding when there is no framebuffer or its depth texture id is 0.
    val depthTex = shadowFbo?.depthTexture ?: return
    if (depthTex == 0) return

    GLWrapper.activeTexture(GL_TEXTURE0 + textureUnit)
    GLWrapper.bindTexture(GL_TEXTURE_2D, depthTex)
    GLWrapper.activeTexture(GL_TEXTURE0)
  }

  // Unlike bindShadowMap, this has no guard and always clears the unit.
  fun unbindShadowMap(textureUnit: Int = SHADOW_TEXTURE_UNIT) {
    GLWrapper.activeTexture(GL_TEXTURE0 + textureUnit)
    GLWrapper.bindTexture(GL_TEXTURE_2D, 0)
    GLWrapper.activeTexture(GL_TEXTURE0)
  }

  fun getShadowMapTexture(): Int = shadowFbo?.depthTexture ?: 0

  val isReady: Boolean get() = isInitialized && isEnabled

  // Before initialization only the stored size changes; no GL objects exist yet.
  fun resize(newSize: Int) {
    if (newSize == shadowMapSize) return
    if (!isInitialized) {
      shadowMapSize = newSize
      return
    }

    // The old framebuffer is freed first; if creation fails, shadowMapSize already holds the new
    // size.
    shadowFbo?.destroy()

    shadowMapSize = newSize
    shadowFbo = Framebuffer(shadowMapSize, shadowMapSize).apply {
      addDepthTexture()
    }

    if (!shadowFbo!!.create()) {
      println("[ShadowPass] Failed to recreate shadow FBO at ${shadowMapSize}x$shadowMapSize")
      return
    }

    GLWrapper.bindFramebuffer(GL_FRAMEBUFFER, shadowFbo!!.id)
    GL33.glDrawBuffer(GL33.GL_NONE)
    GL33.glReadBuffer(GL33.GL_NONE)
    GLWrapper.bindFramebuffer(GL_FRAMEBUFFER, 0)

    println("[ShadowPass] Resized to ${shadowMapSize}x$shadowMapSize")
  }

  fun getDebugStatus(): Map<String, Any> = mapOf(
    "initialized" to isInitialized,
    "enabled" to isEnabled,
    "shadowMapSize" to shadowMapSize,
    "shadowBias" to shadowBias,
    "shadowIntensity" to shadowIntensity,
    "depthTextureId" to (shadowFbo?.depthTexture ?: 0),
    "fboValid" to (shadowFbo?.isValid() ?: false),
  )

  // Clears isInitialized so initialize can run again; isEnabled and shadowMapSize keep their
  // values.
  fun destroy() {
    shadowShader?.destroy()
    shadowShader = null

    shadowFbo?.destroy()
    shadowFbo = null

    isInitialized = false
  }

  companion object {
    const val DEFAULT_SHADOW_MAP_SIZE = 2048

    const val SHADOW_TEXTURE_UNIT = 1

    /**
     * Half-width of the light's orthographic box in world units.
     */
    private const val ORTHO_SIZE = 3000f

    private const val NEAR_PLANE = 1f

    private const val FAR_PLANE = 8000f

    /**
     * Distance from scene centre to the light, within NEAR_PLANE..FAR_PLANE.
     */
    private const val LIGHT_HEIGHT_OFFSET = 4000f
  }
}
