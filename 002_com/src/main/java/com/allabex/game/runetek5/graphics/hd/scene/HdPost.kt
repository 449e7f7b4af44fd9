package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.gl.HdShaders
import com.allabex.game.runetek5.graphics.hd.gl.Mat4
import com.allabex.game.runetek5.graphics.hd.gl.WebGLProgram
import org.lwjgl.opengl.GL33C
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

/**
 * The post-processing chain: bloom over the resolved scene colour, composited with a colour
 * grade (LUT), a tonemap and dithering into the viewport, with an optional FXAA pass. Runs as
 * fullscreen-triangle passes issuing raw GL directly.
 */
class HdPost {
  private var vao = 0
  private var bright: WebGLProgram? = null
  private var down: WebGLProgram? = null
  private var up: WebGLProgram? = null
  private var composite: WebGLProgram? = null
  private var fxaa: WebGLProgram? = null
  private var sky: WebGLProgram? = null
  /** The identity 2D strip grade, built once. */
  private var lut = 0

  /** bloom[0] is the composite input (half res). */
  private val bloom = arrayOfNulls<Target>(BLOOM_LEVELS)
  private var resolved: Target? = null

  /** The grading texture sampled; 0 selects the identity [lut]. */
  var gradingTexture = 0
    private set
  /** The grading being crossfaded away from; 0 samples the identity [lut]. */
  private var gradingPrevious = 0
  /** The crossfade progress, 0 just triggered, 1 the fade is finished. */
  private var gradingMix = 1f
  private var gradingLast = 0L

  /** The selected grading's per-axis size; 16 for the identity strip. */
  @JvmField
  var gradingSize = LUT_SIZE
  /** Loaded grading tables by file name, 0 while one won't load. */
  private val gradingTables = HashMap<String, Int>()

  /** Set the grading to sample, crossfading from the previous one. */
  fun useGrading(table: Int) {
    // The fade advances only on repeat calls with the same table. Each call adds the elapsed time,
    // capped at 100 ms, so a full fade takes one second of calls. At 16 ms per frame that is about
    // 62 calls, and a 2 s stall advances it by only 0.1.
    val now = System.nanoTime()
    // Switching tables restarts the fade from 0, with the outgoing table as the previous grade.
    // Switching again mid-fade drops the older table.
    if (table != gradingTexture) {
      gradingPrevious = gradingTexture
      gradingTexture = table
      gradingMix = 0f
    } else if (gradingMix < 1f) {
      gradingMix = min(1f, gradingMix + (now - gradingLast).coerceIn(0, 100_000_000) / 1e9f)
    }
    gradingLast = now
  }

  private fun program(fragment: String): WebGLProgram {
    val vertex = HdShaders.compile(
      GL33C.GL_VERTEX_SHADER, HdShaders.source("post.vert"), "post.vert"
    )
    val frag = HdShaders.compile(
      GL33C.GL_FRAGMENT_SHADER, HdShaders.source(fragment), fragment
    )
    val program = HdShaders.link(vertex, frag, fragment)
    GL33C.glDeleteShader(vertex.id)
    GL33C.glDeleteShader(frag.id)
    return program
  }

  private fun ensure() {
    // A non-zero vao marks everything below as built. release() resets it so the next use
    // rebuilds.
    if (vao != 0) return
    vao = GL33C.glGenVertexArrays()
    bright = program("post_bright.frag")
    down = program("post_down.frag")
    up = program("post_up.frag")
    composite = program("post_composite.frag")
    fxaa = program("post_fxaa.frag")
    sky = program("sky.frag")
    // Identity 16^3 neutral grade, built once, stored as a 256x16 strip.
    val size = LUT_SIZE
    val pixels = ByteBuffer.allocateDirect(size * size * size * 4).order(ByteOrder.nativeOrder())
    // g selects the row and b the 16-texel tile, with r innermost. Texel (x = b*16 + r, y = g)
    // holds (r, g, b) scaled by 255/15; for example, r = 1 gives 17 and r = 15 gives 255.
    for (g in 0 until size) for (b in 0 until size) for (r in 0 until size) {
      pixels.put((r * 255 / (size - 1)).toByte()).put((g * 255 / (size - 1)).toByte())
        .put((b * 255 / (size - 1)).toByte()).put(0xFF.toByte())
    }
    pixels.flip()
    lut = GL33C.glGenTextures()
    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, lut)
    GL33C.glTexImage2D(
      GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, size * size, size, 0, GL33C.GL_RGBA,
      GL33C.GL_UNSIGNED_BYTE, pixels
    )
    GL33C.glTexParameteri(
      GL33C.GL_TEXTURE_2D,
      GL33C.GL_TEXTURE_MIN_FILTER,
      GL33C.GL_LINEAR
    )
    GL33C.glTexParameteri(
      GL33C.GL_TEXTURE_2D,
      GL33C.GL_TEXTURE_MAG_FILTER,
      GL33C.GL_LINEAR
    )
    GL33C.glTexParameteri(
      GL33C.GL_TEXTURE_2D,
      GL33C.GL_TEXTURE_WRAP_S,
      GL33C.GL_CLAMP_TO_EDGE
    )
    GL33C.glTexParameteri(
      GL33C.GL_TEXTURE_2D,
      GL33C.GL_TEXTURE_WRAP_T,
      GL33C.GL_CLAMP_TO_EDGE
    )
    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0)
  }

  /** (Re)allocates [target] at size/format, reusing it when unchanged. */
  private fun sized(target: Target?, width: Int, height: Int, format: Int): Target {
    // Reuse requires width, height and format all to match. Any change frees the old target before
    // allocating.
    if (target != null && target.width == width && target.height == height && target.format == format) {
      return target
    }
    target?.release()
    return Target(width, height, format)
  }

  private fun use(program: WebGLProgram, name: String): Int =
    GL33C.glGetUniformLocation(program.id, name)

  private fun bindTexture(unit: Int, texture: Int) {
    GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit)
    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture)
    // Unbinding any sampler object on this unit keeps the texture's own linear, clamped parameters
    // in effect.
    GL33C.glBindSampler(unit, 0)
  }

  /**
   * Composes [scene] (the resolved scene colour) into the viewport at [x],[y] of size
   * [viewWidth]x[viewHeight].
   */
  fun compose(
    scene: Int,
    width: Int,
    height: Int,
    x: Int,
    y: Int,
    viewWidth: Int,
    viewHeight: Int,
    frame: Int
  ) {
    // Make the queued immediate draws (and, crucially, their back buffer pixels) visible
    // to this composite in draw order.
    HdGl.flushImmediate()
    ensure()
    // The probe runs before state is captured. It leaves the scene texture bound on unit 8, which
    // is UNIT_A and is rebound below anyway.
    if (PROBE && frame % 30 == 0) probe(scene, width, height, frame)
    // Everything changed below is captured here and restored at the end, so the host's state
    // survives the passes.
    val drawTarget = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING)
    val readTarget = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING)
    val viewport = IntArray(4)
    GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport)
    val blend = GL33C.glIsEnabled(GL33C.GL_BLEND)
    val blendSrc = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB)
    val blendDst = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB)
    val depth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST)
    val scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST)
    val cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE)
    GL33C.glDisable(GL33C.GL_BLEND)
    GL33C.glDisable(GL33C.GL_DEPTH_TEST)
    GL33C.glDisable(GL33C.GL_SCISSOR_TEST)
    GL33C.glDisable(GL33C.GL_CULL_FACE)
    GL33C.glColorMask(true, true, true, true)
    GL33C.glBindVertexArray(vao)

    // Bloom: threshold → 5-level down chain → additive up chain, all halves of the scene.
    var bloomTexture = 0
    if (HdSettings.bloom) {
      // Each level halves the previous one and never drops below 1 pixel. A 1920x1080 scene gives
      // 960x540, 480x270, 240x135, 120x67 and 60x33.
      var w = Math.max(1, width / 2)
      var h = Math.max(1, height / 2)
      for (i in 0 until BLOOM_LEVELS) {
        bloom[i] = sized(bloom[i], w, h, GL33C.GL_RGBA16F)
        w = Math.max(1, w / 2)
        h = Math.max(1, h / 2)
      }
      val brightProgram = bright!!
      GL33C.glUseProgram(brightProgram.id)
      GL33C.glUniform1i(use(brightProgram, "uSource"), UNIT_A)
      // The bright pass samples the full-resolution scene, so the texel step is the scene's, not
      // bloom[0]'s.
      GL33C.glUniform2f(use(brightProgram, "uTexel"), 1f / width, 1f / height)
      GL33C.glUniform1f(use(brightProgram, "uThreshold"), 0.75f)
      GL33C.glUniform1i(
        use(brightProgram, "uLinear"),
        if (HdSettings.tonemap != 0) 1 else 0
      )
      bindTexture(UNIT_A, scene)
      draw(bloom[0]!!)

      val downProgram = down!!
      GL33C.glUseProgram(downProgram.id)
      GL33C.glUniform1i(use(downProgram, "uSource"), UNIT_A)
      // Each level reads the one above it, so the texel size is the source level's.
      for (i in 1 until BLOOM_LEVELS) {
        GL33C.glUniform2f(
          use(downProgram, "uTexel"), 1f / bloom[i - 1]!!.width, 1f / bloom[i - 1]!!.height
        )
        bindTexture(UNIT_A, bloom[i - 1]!!.texture)
        draw(bloom[i]!!)
      }

      val upProgram = up!!
      GL33C.glUseProgram(upProgram.id)
      GL33C.glUniform1i(use(upProgram, "uSource"), UNIT_A)
      GL33C.glUniform1f(use(upProgram, "uRadius"), 1f)
      // Additive blending makes each upsample add onto the larger level's downsampled content.
      // bloom[0] ends up holding the sum of all levels.
      GL33C.glEnable(GL33C.GL_BLEND)
      GL33C.glBlendFunc(GL33C.GL_ONE, GL33C.GL_ONE)
      for (i in BLOOM_LEVELS - 1 downTo 1) {
        GL33C.glUniform2f(
          use(upProgram, "uTexel"), 1f / bloom[i]!!.width, 1f / bloom[i]!!.height
        )
        bindTexture(UNIT_A, bloom[i]!!.texture)
        draw(bloom[i - 1]!!)
      }
      // Blending must be off again so the composite overwrites its target.
      GL33C.glDisable(GL33C.GL_BLEND)
      bloomTexture = bloom[0]!!.texture
    }

    // Composite: tonemap + bloom + grade + dither. With FXAA on it renders into the
    // resolved target first, which the FXAA pass then reads; otherwise straight to the
    // bound framebuffer.
    val compositeProgram = composite!!
    GL33C.glUseProgram(compositeProgram.id)
    GL33C.glUniform1i(use(compositeProgram, "uScene"), UNIT_A)
    GL33C.glUniform1i(use(compositeProgram, "uBloom"), UNIT_B)
    GL33C.glUniform1i(use(compositeProgram, "uLut"), UNIT_C)
    GL33C.glUniform1i(use(compositeProgram, "uLutPrevious"), UNIT_D)
    GL33C.glUniform1f(use(compositeProgram, "uLutMix"), gradingMix)
    GL33C.glUniform1i(use(compositeProgram, "uTonemap"), HdSettings.tonemap)
    // With bloom off, bloomTexture is 0 and unit B is bound to nothing, so the shader is told to
    // skip it.
    GL33C.glUniform1i(use(compositeProgram, "uBloomOn"), if (bloomTexture != 0) 1 else 0)
    GL33C.glUniform1f(use(compositeProgram, "uBloomStrength"), BLOOM_STRENGTH)
    GL33C.glUniform1i(use(compositeProgram, "uLutOn"), if (HdSettings.colourGrading) 1 else 0)
    // The identity strip is always 16 per axis, whatever size the last selected table had.
    GL33C.glUniform1f(use(compositeProgram, "uLutSize"), (if (gradingTexture != 0) gradingSize else LUT_SIZE).toFloat())
    GL33C.glUniform1i(use(compositeProgram, "uDither"), if (HdSettings.dither) 1 else 0)
    GL33C.glUniform1f(use(compositeProgram, "uExposure"), HdPost.exposure())
    GL33C.glUniform1i(use(compositeProgram, "uFrame"), frame)
    bindTexture(UNIT_A, scene)
    bindTexture(UNIT_B, bloomTexture)
    // With no grading selected, composite the identity grade.
    bindTexture(UNIT_C, if (gradingTexture != 0) gradingTexture else lut)
    // Mid-fade from no grading, the previous side still samples the identity strip.
    bindTexture(UNIT_D, if (gradingPrevious != 0) gradingPrevious else lut)

    if (HdSettings.fxaa) {
      resolved = sized(resolved, width, height, GL33C.GL_RGBA8)
      // With FXAA on, the composite renders into the full-size resolved target. The FXAA program
      // then becomes current, so the final draw below runs FXAA over it instead of the composite.
      draw(resolved!!)
      val fxaaProgram = fxaa!!
      GL33C.glUseProgram(fxaaProgram.id)
      GL33C.glUniform1i(use(fxaaProgram, "uSource"), UNIT_A)
      GL33C.glUniform2f(use(fxaaProgram, "uTexel"), 1f / width, 1f / height)
      bindTexture(UNIT_A, resolved!!.texture)
    }
    GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, drawTarget)
    // Only the default framebuffer is scaled by the window scale. Offscreen targets are addressed
    // in their own pixels.
    val n = if (drawTarget == 0) HdGl.windowScale else 1
    GL33C.glViewport(x * n, y * n, viewWidth * n, viewHeight * n)
    // Whichever program is current draws the viewport: composite without FXAA, FXAA with it.
    GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3)
    bindTexture(UNIT_A, 0)
    bindTexture(UNIT_B, 0)
    bindTexture(UNIT_C, 0)

    // Restore exactly what the recorder and the host expect.
    GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, drawTarget)
    GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, readTarget)
    GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
    // Depth, scissor and cull were all disabled above, so re-enabling only those that were on
    // restores them exactly.
    if (blend) GL33C.glEnable(GL33C.GL_BLEND) else GL33C.glDisable(GL33C.GL_BLEND)
    GL33C.glBlendFunc(blendSrc, blendDst)
    if (depth) GL33C.glEnable(GL33C.GL_DEPTH_TEST)
    if (scissor) GL33C.glEnable(GL33C.GL_SCISSOR_TEST)
    if (cull) GL33C.glEnable(GL33C.GL_CULL_FACE)
    val state = HdGl.state
    // The VAO, active unit and program were changed behind HdGl's state tracking. They are reset
    // from it, and its program cache is dropped so the next use rebinds.
    GL33C.glBindVertexArray(state.vertexArray)
    GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + state.activeTextureUnit)
    state.invalidateProgramCache()
  }

  /**
   * Draws the procedural sky at the far plane into whatever framebuffer is currently bound.
   * Depth is read at `LEQUAL` so pixels still at the far depth take the sky; geometry in
   * front of it stays in front.
   *
   * @param srgb passed to the sky shader as its sRGB output flag.
   */
  fun drawSky(projection: FloatArray, srgb: Boolean = false) {
    // Drain the immediate draws so the sky sees the colour and depth they leave behind.
    HdGl.flushImmediate()
    ensure()

    // A singular projection skips the sky before any state is touched.
    val inverse = Mat4.invert(projection) ?: return
    val blend = GL33C.glIsEnabled(GL33C.GL_BLEND)
    val depth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST)
    val depthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC)
    val depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK)
    val cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE)
    GL33C.glDisable(GL33C.GL_BLEND)
    GL33C.glDisable(GL33C.GL_CULL_FACE)
    GL33C.glEnable(GL33C.GL_DEPTH_TEST)
    GL33C.glDepthFunc(GL33C.GL_LEQUAL)
    // The sky tests depth but never writes it, so later draws still see the far plane there.
    GL33C.glDepthMask(false)

    GL33C.glBindVertexArray(vao)
    val program = sky!!
    GL33C.glUseProgram(program.id)
    GL33C.glUniformMatrix4fv(use(program, "uInverseProjection"), false, inverse)
    GL33C.glUniform1i(use(program, "uHdScene"), 1)
    GL33C.glUniform1i(use(program, "uSrgbOut"), if (srgb) 1 else 0)
    GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3)

    // Blend and cull were disabled above, so they need re-enabling only. Depth test was forced on,
    // so it is turned off only if it was off.
    if (blend) GL33C.glEnable(GL33C.GL_BLEND)
    if (!depth) GL33C.glDisable(GL33C.GL_DEPTH_TEST)
    GL33C.glDepthFunc(depthFunc)
    GL33C.glDepthMask(depthMask)
    if (cull) GL33C.glEnable(GL33C.GL_CULL_FACE)
    GL33C.glBindVertexArray(HdGl.state.vertexArray)
    HdGl.state.invalidateProgramCache()
  }

  /**
   * The grading strip for [name] (a file under /634hd/luts) as a 2D texture, or 0 when it
   * won't load — a missing file leaves the identity grade in place rather than breaking the
   * frame. Results are cached by name.
   */
  fun gradingTable(name: String): Int {
    // Failures are cached as 0 too, so a bad or missing file is tried once, not every frame.
    gradingTables[name]?.let { return it }
    var texture = 0
    try {
      HdPost::class.java.getResourceAsStream("/634hd/luts/$name")?.use { input ->
        val strip = ImageIO.read(input)
        // Any N-high strip is accepted when its width is N*N; for example, 16 high needs 256 wide
        // and 32 high needs 1024 wide.
        if (strip == null || strip.width != strip.height * strip.height) {
          System.err.println("634HD: luts/$name is not a 16x16x16 strip (256x16)")
        } else {
          val size = strip.height
          val pixels = ByteBuffer.allocateDirect(size * size * size * 4).order(ByteOrder.nativeOrder())
          for (y in 0 until size) for (x in 0 until strip.width) {
            val rgb = strip.getRGB(x, y)
            // Texels are copied row by row in the strip's own layout, no swizzle.
            pixels.put((rgb shr 16).toByte()).put((rgb shr 8).toByte()).put(rgb.toByte())
              .put(0xFF.toByte())
          }
          pixels.flip()
          texture = GL33C.glGenTextures()
          GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture)
          GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, strip.width, strip.height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels)
          GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR)
          GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR)
          GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE)
          GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE)
          GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0)
        }
      } ?: System.err.println("634HD: no luts/$name")
    } catch (e: IOException) {
      System.err.println("634HD: luts/$name: $e")
    }
    gradingTables[name] = texture
    return texture
  }

  /** Reads the scene texture back to the log: the peak channel and how many pixels exceed 4. */
  private fun probe(scene: Int, width: Int, height: Int, frame: Int) {
    // There are 16 bytes per pixel for four floats of RGBA. The readback stalls until the scene is
    // finished.
    val pixels = ByteBuffer.allocateDirect(width * height * 16).order(ByteOrder.nativeOrder()).asFloatBuffer()
    GL33C.glActiveTexture(GL33C.GL_TEXTURE8)
    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, scene)
    GL33C.glGetTexImage(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, pixels)
    // Starting below any channel value makes the first pixel set the peak. With a zero-size scene
    // the peak stays -1.
    var peak = -1f
    var peakX = 0
    var peakY = 0
    var over4 = 0
    for (y in 0 until height) {
      for (x in 0 until width) {
        val i = (y * width + x) * 4
        val v = max(pixels[i], max(pixels[i + 1], pixels[i + 2]))
        if (v > 4f) over4++
        if (v > peak) {
          peak = v
          peakX = x
          peakY = y
        }
      }
    }
    println(
      "HDPROBE frame $frame max $peak at $peakX,${height - 1 - peakY} over4 $over4"
    )
  }

  private fun draw(target: Target) {
    // Every pass goes through here, so the viewport always matches the target being drawn.
    GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target.framebuffer)
    GL33C.glViewport(0, 0, target.width, target.height)
    GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3)
  }

  fun release() {
    for (i in 0 until BLOOM_LEVELS) {
      bloom[i]?.release()
      bloom[i] = null
    }
    resolved?.release()
    resolved = null
    // GL objects exist only after ensure() ran. Resetting gradingTexture makes the next compose
    // fall back to the identity grade.
    if (vao != 0) {
      GL33C.glDeleteVertexArrays(vao)
      GL33C.glDeleteTextures(lut)
      for (program in arrayOf(bright, down, up, composite, fxaa, sky)) {
        if (program != null) GL33C.glDeleteProgram(program.id)
      }
      for (table in gradingTables.values) if (table != 0) GL33C.glDeleteTextures(table)
      gradingTables.clear()
      gradingTexture = 0
      vao = 0
    }
  }

  /**
   * An offscreen colour target, linear and edge-clamped. RGBA16F is allocated as half floats and
   * anything else as unsigned bytes, with contents left undefined.
   */
  private class Target(val width: Int, val height: Int, val format: Int) {
    val texture: Int = GL33C.glGenTextures()
    val framebuffer: Int = GL33C.glGenFramebuffers()

    init {
      GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture)
      GL33C.glTexImage2D(
        GL33C.GL_TEXTURE_2D, 0, format, width, height, 0, GL33C.GL_RGBA,
        if (format == GL33C.GL_RGBA16F) GL33C.GL_HALF_FLOAT else GL33C.GL_UNSIGNED_BYTE, null as? ByteBuffer
      )
      GL33C.glTexParameteri(
        GL33C.GL_TEXTURE_2D,
        GL33C.GL_TEXTURE_MIN_FILTER,
        GL33C.GL_LINEAR
      )
      GL33C.glTexParameteri(
        GL33C.GL_TEXTURE_2D,
        GL33C.GL_TEXTURE_MAG_FILTER,
        GL33C.GL_LINEAR
      )
      GL33C.glTexParameteri(
        GL33C.GL_TEXTURE_2D,
        GL33C.GL_TEXTURE_WRAP_S,
        GL33C.GL_CLAMP_TO_EDGE
      )
      GL33C.glTexParameteri(
        GL33C.GL_TEXTURE_2D,
        GL33C.GL_TEXTURE_WRAP_T,
        GL33C.GL_CLAMP_TO_EDGE
      )
      GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0)
      // The new framebuffer is left bound for drawing. Callers rebind before each pass.
      GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer)
      GL33C.glFramebufferTexture2D(
        GL33C.GL_DRAW_FRAMEBUFFER,
        GL33C.GL_COLOR_ATTACHMENT0,
        GL33C.GL_TEXTURE_2D,
        texture,
        0
      )
    }

    fun release() {
      GL33C.glDeleteFramebuffers(framebuffer)
      GL33C.glDeleteTextures(texture)
    }
  }

  companion object {
    private const val UNIT_A = 8
    private const val UNIT_B = 9
    private const val UNIT_C = 10
    private const val UNIT_D = 11 // the previous grading mid-crossfade
    private const val BLOOM_LEVELS = 5
    private const val LUT_SIZE = 16

    /** Tonemap input scale per operator: AgX (tonemap 2) and otherwise ACES. */
    private const val EXPOSURE_ACES = 0.95f
    private const val EXPOSURE_AGX = 1.05f

    /**
     * Tonemap 2 uses the AgX exposure of 1.05; every other value, including 0, uses 0.95.
     */
    fun exposure(): Float = if (HdSettings.tonemap == 2) EXPOSURE_AGX else EXPOSURE_ACES

    /** Bloom strength in the composite and its brightness threshold. */
    private const val BLOOM_STRENGTH = 0.175f
    private const val BLOOM_THRESHOLD = 0.75f

    /** `-Dclient.test.hdSceneMax` dumps the scene buffer's brightness every 30 frames. */
    private val PROBE: Boolean = System.getProperty("client.test.hdSceneMax") != null
  }
}
