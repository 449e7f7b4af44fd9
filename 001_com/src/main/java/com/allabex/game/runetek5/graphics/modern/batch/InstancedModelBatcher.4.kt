package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.ShaderResources
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.grass.GrassRenderer
import com.allabex.game.runetek5.graphics.modern.material.TextureScroll
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadowState
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import java.nio.IntBuffer
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL33
import org.lwjgl.opengl.GL42
import org.lwjgl.opengl.GL43
import org.lwjgl.opengl.GL45
import org.lwjgl.system.MemoryUtil

class InstancedModelBatcher {
	class MaterialBatchEntry(val materialId: Int, var indexOffset: Int = 0, var indexCount: Int = 0)
	private var vao: VertexArray? = null
	private var vbo: VertexBuffer? = null

	// Index buffer holding ORIGINAL vertex indices (no rebasing)
	private var ibo: IndexBuffer? = null

	// Per-instance data stream (five vec4s per instance), consumed via divisor = 1
	private var instanceVbo: VertexBuffer? = null

	// Instanced shader (standard or bindless by device support)
	private var shader: ShaderProgram? = null

	private var texHasAlpha: (Int) -> Boolean = { it: Int -> false }

	// Location of the 'uTextureSpeed' uniform.
	private var uTextureSpeedLocation: Int = -1
 
	// Per-texture packed scroll-speed lookup.
	private var textureScrollOf: (Int) -> Int = { it: Int -> 0 }

	// Animation clock (seconds)
	private var textureTime: Float = 0.0f

 
	// Uniform locations
	private var uViewProjectionLocation: Int = -1

	// Fog state
	private var viewMatrix: FloatArray? = null
	private var fogR: Float = 0f
	private var fogG: Float = 0f
	private var fogB: Float = 0f
	private var fogStart: Float = 0f
	private var fogEnd: Float = 0f
	private var fogOn: Boolean = false
	private var sunDirX: Float = 0.0f
	private var sunDirY: Float = 1.0f
	private var sunDirZ: Float = 0.0f
	private var sunBrightness: Float = 0.5f
	private var sunColorR: Float = 1.0f
	private var sunColorG: Float = 1.0f
	private var sunColorB: Float = 1.0f
	private var contrastPos: Float = 1.0f
	private var contrastNeg: Float = 1.0f

	// Per-frame view-projection (projection * view)
	private var vpMatrix: FloatArray? = null

 
	private var shadowTransPacked: Int = 0

	// Translucent placements packed for the shadow-caster passes, drawn in translucentOrder
	// at instance slots starting from translucentBase.
	private var translucentEntries: Array<MeshEntry?> = arrayOfNulls<MeshEntry>(256)
	private var translucentDepthWrite: BooleanArray = BooleanArray(256)
	// Per-entry caster templates: runs of five ints per draw (index count at +0, first index
	// at +2, base vertex at +3), starting at translucentTplOff with translucentTplCount runs.
	// Only entries with depthWrite set are cast.
	private var translucentTpl: Array<IntArray?> = arrayOfNulls<IntArray>(256)
	private var translucentTplOff: IntArray = IntArray(256)
	private var translucentTplCount: IntArray = IntArray(256)
	private var translucentOrder: IntArray = IntArray(256)
	private var translucentBase: Int = 0
	private var translucentPacked: Int = 0

	private var baseInstanceSupported: Boolean = false
	private var indirectSupported: Boolean = false
	private var bindless: Boolean = false
	private var uDrawBaseLocation: Int = 0
	private var drawMatVbo: Int = 0
	private var indirectVbo: Int = 0
	private var casterCommands: Int = 0
	private var opaqueIndirectCommands: Int = 0

	private fun setupVAO() {
		val va: VertexArray = this.vao!!
		va.bind()

		val vbo: VertexBuffer = this.vbo!!
		vbo.bind()
		// Vertex layout uses a 40-byte stride. Position takes 3 floats at offset 0, normal 3
		// floats at 12, UV 2 floats at 24, and colour 4 normalised unsigned bytes at 32.
		GLWrapper.vertexAttribPointer(0, 3, 5126, false, 40, 0L)
		GLWrapper.enableVertexAttribArray(0)
		GLWrapper.vertexAttribPointer(1, 3, 5126, false, 40, 12L)
		GLWrapper.enableVertexAttribArray(1)
		GLWrapper.vertexAttribPointer(2, 2, 5126, false, 40, 24L)
		GLWrapper.enableVertexAttribArray(2)
		GLWrapper.vertexAttribPointer(3, 4, 5121, true, 40, 32L)
		GLWrapper.enableVertexAttribArray(3)

		// Per-instance stream at locations 5..9 (five vec4s, step 1 instance)
		val iv: VertexBuffer = this.instanceVbo!!
		iv.bind()
		for (col in 0..4) {
			val loc: Int = 5 + col
			// Each instance uses 80 bytes, as five vec4 columns 16 bytes apart at locations 5..9.
			// With divisor 1 they advance once per instance rather than per vertex.
			GLWrapper.vertexAttribPointer(loc, 4, 5126, false, 80, (col * 16).toLong())
			GLWrapper.enableVertexAttribArray(loc)
			GLWrapper.vertexAttribDivisor(loc, 1)
		}

		val ibo: IndexBuffer = this.ibo!!
		// The index buffer is bound while the VAO is bound so the VAO records it. Unbinding the
		// VAO afterwards keeps later buffer binds from altering this state.
		ibo.bind()
		va.unbind()
	}

	private fun createInstancedShader(bindless: Boolean): ShaderProgram {
		var vertexSource: String = ShaderResources.loadText("/shaders/instanced" + (if (bindless) "Bindless" else "Standard") + (if (InstancedModelBatcher.LIGHT_ONLY_DEBUG) "Debug" else "") + ".vert")
		vertexSource = vertexSource.replace("@@MAX_POINT_LIGHTS@@", InstancedModelBatcher.MAX_POINT_LIGHTS.toString())
		// Foliage-shader flag values substituted into the vertex source.
		vertexSource = vertexSource
			.replace("@@FOLIAGE_FLAG@@", "256")
			.replace("@@LEAF_LIT_FLAG@@", "512")
		val fragmentSource: String = ShaderResources.loadText("/shaders/instanced" + (if (bindless) "Bindless" else "Standard") + ".frag")
		return ShaderProgram.createFromSource(vertexSource, fragmentSource)
	}

	// Element i of the view-projection, NaN when no viewProjection has been set
	fun vpElement(i: Int): Float { return if (vpMatrix != null) vpMatrix!![i] else Float.NaN }

	fun setViewProjection(vp: FloatArray) {
		// Y-flip: negate the clip-space Y row.
		val fs: FloatArray = vp.copyOf()
		val flipped: FloatArray = fs
		// Negates column-major elements 1, 5, 9 and 13, the clip-space Y row, so every output Y
		// changes sign. The input array is copied first, so the caller's matrix is left unchanged.
		flipped[1] = -flipped[1]
		flipped[5] = -flipped[5]
		flipped[9] = -flipped[9]
		flipped[13] = -flipped[13]
		vpMatrix = flipped
	}

	fun setFog(view: FloatArray, enabled: Boolean, colorRgb: Int, start: Float, end: Float) {
		val current: FloatArray? = viewMatrix
		val fs: FloatArray?
		if (current == null) {
			fs = FloatArray(view.size)
		} else {
			val it: FloatArray = current
			// The existing array is reused only when it is a different array of the same size.
			// When it is the caller's own array or its size differs, a fresh array is allocated,
			// so viewMatrix never aliases the caller's input.
			fs = if ((it === view) || it.size != view.size) null as
				FloatArray? else current
		}
		var staging: FloatArray? = fs
		if (staging == null) {
			staging = FloatArray(view.size)
		}
		view.copyInto(staging!!)
		viewMatrix = staging
		fogOn = enabled
		// Unpacks 0xRRGGBB into 0..1 floats. For example, 0x80FF00 gives fogR = 128/255 ≈ 0.502,
		// fogG = 1.0 and fogB = 0.0. Bits above 24 are ignored.
		fogR = ((colorRgb shr 16) and 0xFF) / 255f
		fogG = ((colorRgb shr 8) and 0xFF) / 255f
		fogB = (colorRgb and 0xFF) / 255f
		fogStart = start
		fogEnd = end
	}

	// Predicate telling whether a texture has alpha
	fun setTextureAlphaPredicate(p: (Int) -> Boolean) {
		texHasAlpha = p
	}

	// Install the per-texture packed scroll-speed lookup.
	fun setTextureScrollLookup(packedSpeedOf: (Int) -> Int) {
		textureScrollOf = packedSpeedOf
	}

	// Animation clock (seconds).
	fun setTextureTime(seconds: Float) {
		textureTime = seconds
	}

	// Upload the texture's packed scroll speed as the uTextureSpeed uniform.
	private fun setTextureSpeedUniform(sh: ShaderProgram, texId: Int) {
		val packed: Int = textureScrollOf(texId)
		sh.setUniform(uTextureSpeedLocation, TextureScroll.speedU(packed), TextureScroll.speedV(packed))
	}

	private var pointLightCount: Int = 0
	private val pointLightPos: FloatArray = FloatArray(MAX_POINT_LIGHTS * 4)
	private val pointLightColor: FloatArray = FloatArray(MAX_POINT_LIGHTS * 3)

	// Copies up to MAX_POINT_LIGHTS lights (4 position floats and 3 colour floats each).
	fun setPointLights(count: Int, pos: FloatArray, color: FloatArray) {
		// Counts above MAX_POINT_LIGHTS are clamped. A zero or negative count stores that value
		// and copies nothing. pos needs at least n*4 floats and color at least n*3, otherwise
		// arraycopy throws.
		val n: Int = if (count > MAX_POINT_LIGHTS) MAX_POINT_LIGHTS else count
		pointLightCount = n
		if (n > 0) {
			System.arraycopy(pos, 0, pointLightPos, 0, n * 4)
			System.arraycopy(color, 0, pointLightColor, 0, n * 3)
		}
	}

	fun setLighting(sunDirX: Float, sunDirY: Float, sunDirZ: Float, brightness: Float, colorR: Float,
			colorG: Float, colorB: Float, contrastPositive: Float, contrastNegative: Float) {
		this.sunDirX = sunDirX
		this.sunDirY = sunDirY
		this.sunDirZ = sunDirZ
		sunBrightness = brightness
		sunColorR = colorR
		sunColorG = colorG
		sunColorB = colorB
		contrastPos = contrastPositive
		contrastNeg = contrastNegative
	}

	// Sun shadow state; null = no sun shadow.
	var sunShadow: SunShadowState? = null

	// Depth-only shader for the sun-shadow caster passes, created on first use.
	private var shadowCasterShader: ShaderProgram? = null
	fun drawShadowCasters(lightViewProjection: FloatArray) {
		// Cull off for the caster passes.
		GLWrapper.disable(GL11.GL_CULL_FACE)
		if (bindless && casterCommands > 0) {
			drawBindlessCasters(lightViewProjection)
		} else if (opaqueIndirectCommands > 0) {
			var caster:ShaderProgram = shadowCasterShader
				?: run {
					val group:ShaderProgram = createShadowCasterShader()
					shadowCasterShader = group
					group
				}
			caster.bind()
			GL33.glUniformMatrix4fv(caster.getUniformLocation("uLightViewProjection"), false, lightViewProjection)
			vao!!.bind()
			ibo!!.bind()
			GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
			GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, opaqueIndirectCommands, 0)
			vao!!.unbind()
			caster.unbind()
		}
		drawTranslucentCasters(lightViewProjection)
	}

	// Draws the bindless caster commands with the main instanced shader under the light
	// view-projection, then restores the camera view-projection and the sun shadow state.
	private fun drawBindlessCasters(lightViewProjection: FloatArray) {
		val sh: ShaderProgram = this.shader ?: return
		val vp: FloatArray = this.vpMatrix ?: return
		sh.bind()
		// Suspend the sun shadow while casting; upload restores it afterwards.
		sunShadow?.suspend(sh)
		GL33.glUniformMatrix4fv(uViewProjectionLocation, false, lightViewProjection)
		vao!!.bind()
		ibo!!.bind()
		GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
		GL33.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, drawMatVbo)
		// Draw base 0 makes the shader index the draw-material storage buffer from its first
		// entry.
		sh.setUniform(uDrawBaseLocation, 0)
		GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, casterCommands, 0)
		vao!!.unbind()
		GL33.glUniformMatrix4fv(uViewProjectionLocation, false, vp)
		sunShadow?.upload(sh)
		sh.unbind()
	}

	// Casts the packed translucent placements: alpha-tested when bindless leaf shadows are on,
	// otherwise as whole shapes through an indirect draw or a per-entry base-instance loop.
	private fun drawTranslucentCasters(lightViewProjection: FloatArray) {
		// With no packed translucent placements, or without base-instance support, no translucent
		// caster is drawn at all. The caster templates rely on per-draw base instances to find
		// each placement's slot.
		if (translucentPacked == 0 && shadowTransPacked == 0 || !baseInstanceSupported) return
		// When the alpha-tested path returns false (its shader failed to build), drawing falls
		// through to casting whole shapes.
		if (bindless && SceneEffectSettings.leafShadows && drawAlphaTestedCasters(lightViewProjection)) return
		val caster: ShaderProgram = shadowCasterShader
			?: run {
				val group: ShaderProgram = createShadowCasterShader()
				shadowCasterShader = group
				group
			}
		caster.bind()
		GL33.glUniformMatrix4fv(caster.getUniformLocation("uLightViewProjection"), false, lightViewProjection)
		vao!!.bind()
		ibo!!.bind()
		if (indirectSupported) {
			val commands: Int = packTranslucentCasterCommands()
			if (commands > 0) {
				uploadCasterCommands(commands)
				GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, commands, 0)
				// Re-binds the main indirect buffer, because uploadCasterCommands left the caster
				// buffer bound.
				GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
			}
		} else {
			for (oi in 0 until translucentPacked) {
				val i: Int = translucentOrder[oi]
				val entry: MeshEntry = translucentEntries[i] ?: continue
				if (entry.resident && translucentDepthWrite[i]) {
					// Instance slots are assigned in draw order: the oi-th placement in
					// translucentOrder reads instance slot translucentBase + oi.
					val slot: Int = translucentBase + oi
					val template: IntArray? = translucentTpl[i]
					if (template != null) {
						var c: Int = translucentTplOff[i]
						repeat(translucentTplCount[i]) {
							// Each template run is five ints, using the count at +0, the first
							// index at +2 and the base vertex at +3. The index offset is
							// multiplied by 4 because indices are 32-bit unsigned ints. c advances
							// by 5 per run.
							GL42.glDrawElementsInstancedBaseVertexBaseInstance(GL11.GL_TRIANGLES, template[c], GL11.GL_UNSIGNED_INT,
								template[c + 2].toLong() * 4, 1, template[c + 3], slot)
							c += 5
						}
					} else {
						for (batch in entry.materialBatches) {
							GL42.glDrawElementsInstancedBaseInstance(GL11.GL_TRIANGLES, batch.indexCount, GL11.GL_UNSIGNED_INT,
								batch.indexOffset.toLong() * 4, 1, slot)
						}
					}
				}
			}
		}
		vao!!.unbind()
		caster.unbind()
	}

 
	private var alphaCasterShader: ShaderProgram? = null
	private var alphaCasterFailed: Boolean = false
	private var casterMatVbo: Int = 0
	private var casterMatBuffer: IntBuffer? = null
	private var casterMatScratch: IntArray = IntArray(0)
	private var alphaCasterCommands: Int = -1

	// Casts the alpha-tested translucent placements cutout-style. Returns false when the
	// shader could not be built, so the caller falls back to casting whole shapes.
	private fun drawAlphaTestedCasters(lightViewProjection: FloatArray): Boolean {
		// After a shader build failure this path is skipped for good, so the build is not retried
		// and the error is not logged every frame.
		if (alphaCasterFailed) return false
		var caster:ShaderProgram = alphaCasterShader ?: run {
			try {
				val group:ShaderProgram = createAlphaCasterShader()
				alphaCasterShader = group
				group
			} catch (t: Throwable) {
				System.err.println("[InstancedModelBatcher] alpha-tested shadow casters failed, casting whole shapes: $t")
				alphaCasterFailed = true
				return false
			}
		} 
		// Pack and upload the commands and their material words once (negative = not packed yet).
		if (alphaCasterCommands < 0) {
			// The result is cached: after the first pack, later frames reuse the uploaded commands
			// and material words. The pack is skipped while alphaCasterCommands stays
			// non-negative.
			alphaCasterCommands = packTranslucentCasterCommands(true)
			if (alphaCasterCommands > 0) {
				uploadCasterCommands(alphaCasterCommands)

				if (casterMatVbo == 0) casterMatVbo = GL33.glGenBuffers()
				// There are four material ints per command. For example, 10 commands need 40 ints
				// in the storage buffer.
				val words:Int = alphaCasterCommands * 4
				var mb:IntBuffer? = casterMatBuffer
				if (mb == null || mb.capacity() < words) {
					mb?.let { MemoryUtil.memFree(it) }
					// The buffer is sized from the full scratch array rather than from words, so
					// it can hold at least the words written below whenever the scratch array
					// holds that many.
					mb = MemoryUtil.memAllocInt(casterMatScratch.size)
					casterMatBuffer = mb
				}
				mb.clear()
				mb.put(casterMatScratch, 0, words)
				mb.flip()
				GL33.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, casterMatVbo)
				GL33.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, mb, GL15.GL_STREAM_DRAW)
			} 
		} 
		// Zero commands still returns true, so the caller does not fall back to whole-shape
		// casting.
		if (alphaCasterCommands == 0) return true
		caster.bind()
		GL33.glUniformMatrix4fv(caster.getUniformLocation("uLightViewProjection"), false, lightViewProjection)
		caster.setUniform("uWindSeconds", GrassRenderer.windSeconds())
		caster.setUniform("uWind", SceneEffectSettings.wind)
		caster.setUniform("uTextureTime", textureTime)
		caster.setUniform("uAlphaThreshold", frameAlphaThreshold)
		caster.setUniform("uLeafCut", SceneEffectSettings.leafShadowCut)

		vao!!.bind()
		ibo!!.bind()
		// Material words go to storage binding 1, and the caster commands go to their own indirect
		// buffer. The main indirect buffer is re-bound after drawing so later passes find it in
		// place.
		GL33.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, casterMatVbo)
		GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, casterIndirectVbo)
		GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, alphaCasterCommands, 0)
		GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
		vao!!.unbind()
		caster.unbind()
		return true
	}

	// Uploads the first commands * 5 ints of casterCommandScratch into the caster indirect buffer,
	// leaving it bound as the draw-indirect buffer.
	private fun uploadCasterCommands(commands: Int) {
		if (casterIndirectVbo == 0) casterIndirectVbo = GL33.glGenBuffers()
		val ints: Int = commands * 5
		var ib: IntBuffer? = casterIndirectBuffer
		if (ib == null || ib.capacity() < ints) {
			ib?.let { MemoryUtil.memFree(it) }
			// Same sizing rule as the material buffer: the buffer is allocated to the scratch
			// array's size and reallocated only when its capacity is below commands * 5.
			ib = MemoryUtil.memAllocInt(casterCommandScratch.size)
			casterIndirectBuffer = ib
		}
		ib.clear()
		ib.put(casterCommandScratch, 0, ints)
		ib.flip()
		GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, casterIndirectVbo)
		GL33.glBufferData(GL45.GL_DRAW_INDIRECT_BUFFER, ib, GL15.GL_STREAM_DRAW)
	}

	private var casterIndirectVbo: Int = 0
	private var casterIndirectBuffer: IntBuffer? = null
	private var casterCommandScratch: IntArray = IntArray(0)

	private var frameAlphaThreshold: Float = 0.0f

}
