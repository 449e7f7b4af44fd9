/*
 * Antialiases a rendered scene texture in three passes, each drawn as a unit-square quad into its
 * own framebuffer. The first pass detects luma edges in the scene. The second turns those edges,
 * plus two lookup textures, into blend weights. The third blends the scene with those weights into
 * output. The constructor compiles the three programs from one shared shader resource and loads
 * the lookups, setting available only when all of that succeeds. apply() rebuilds the three
 * same-sized targets whenever the size changes, runs the passes and restores the state it touched;
 * release() frees the targets and zeroes the size so the next apply() rebuilds them.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import java.io.IOException
import lang.printlnErr
import lang.readResource
import prinevio.OpenGL
import unnamed.smaaGlslVersion

/**
 * SMAA 1x antialiasing filter: edge detection, blending weight calculation and neighbourhood
 * blending, each drawn as a full-screen quad into its own render target.
 */
public class HdSmaaFilter(private val toolkit: HdToolkit?) {

	/**
	 * Each program is null when its compile or link failed; the constructor checks all three
	 * before loading any lookup texture.
	 */
	private var edgeProgram: HdProgram? = null
	private var blendProgram: HdProgram? = null
	private var neighbourhoodProgram: HdProgram? = null
	/**
	 * Lookup textures sampled only by the weight pass, loaded only once all three programs exist.
	 */
	private var areaTexture: Hd2DTexture? = null
	private var searchTexture: Hd2DTexture? = null

	/** True once the shaders compiled and the lookup textures were loaded. */
	@JvmField
	public var available: Boolean = false

	/**
	 * Size of the current render targets; 0 x 0 means no targets exist, so the next resize() with
	 * a real size builds them.
	 */
	private var width: Int = 0
	private var height: Int = 0

	/**
	 * The first pass writes edges and the second reads them; the second writes weights and the
	 * third reads them.
	 */
	private var edges: Hd2DTexture? = null
	private var weights: Hd2DTexture? = null

	/** The antialiased scene, written by apply(). */
	@JvmField
	public var output: Hd2DTexture? = null

	/**
	 * One framebuffer per texture, each with that texture on attachment 0.
	 */
	private var edgesTarget: HdFramebuffer? = null
	private var weightsTarget: HdFramebuffer? = null
	/** The framebuffer holding [output], read by the toolkit's copy to the window. */
	@JvmField
	public var outputTarget: HdFramebuffer? = null

	/**
	 * If any resource is missing, resourceBytes throws IOException, which leaves available false
	 * along with any programs already built.
	 */
	init {
		try {
			// The shared source is read once and placed, after the header, into each of the six
			// compiled stages.
			val smaa = resource("SMAA.hlsl")
			// Edge pass: the two-component edge result fills red and green, and blue and alpha are
			// written as zero.
			edgeProgram = program(
				smaa,
				"out vec2 vTexcoord;\n" +
					"out vec4 vOffset[3];\n" +
					"void main() {\n" +
					"\tvTexcoord = gl_MultiTexCoord0.xy;\n" +
					"\tSMAAEdgeDetectionVS(vTexcoord, vOffset);\n" +
					"\tgl_Position = ftransform();\n" +
					"}\n",
				"in vec2 vTexcoord;\n" +
					"in vec4 vOffset[3];\n" +
					"uniform sampler2D colorTex;\n" +
					"void main() {\n" +
					"\tgl_FragColor = vec4(SMAALumaEdgeDetectionPS(vTexcoord, vOffset, colorTex), 0.0, 0.0);\n" +
					"}\n",
			)
			// Weight pass: the vertex stage fills vPixcoord and three offsets, and the fragment
			// stage samples the edges, area and search textures, with vec4(0.0) as the last
			// argument.
			blendProgram = program(
				smaa,
				"out vec2 vTexcoord;\n" +
					"out vec2 vPixcoord;\n" +
					"out vec4 vOffset[3];\n" +
					"void main() {\n" +
					"\tvTexcoord = gl_MultiTexCoord0.xy;\n" +
					"\tSMAABlendingWeightCalculationVS(vTexcoord, vPixcoord, vOffset);\n" +
					"\tgl_Position = ftransform();\n" +
					"}\n",
				"in vec2 vTexcoord;\n" +
					"in vec2 vPixcoord;\n" +
					"in vec4 vOffset[3];\n" +
					"uniform sampler2D edgesTex;\n" +
					"uniform sampler2D areaTex;\n" +
					"uniform sampler2D searchTex;\n" +
					"void main() {\n" +
					"\tgl_FragColor = SMAABlendingWeightCalculationPS(vTexcoord, vPixcoord, vOffset, edgesTex, areaTex, searchTex, vec4(0.0));\n" +
					"}\n",
			)
			// Neighbourhood pass: combines the original scene with the weights, passing a single
			// offset vector rather than the three used by the earlier passes.
			neighbourhoodProgram = program(
				smaa,
				"out vec2 vTexcoord;\n" +
					"out vec4 vOffset;\n" +
					"void main() {\n" +
					"\tvTexcoord = gl_MultiTexCoord0.xy;\n" +
					"\tSMAANeighborhoodBlendingVS(vTexcoord, vOffset);\n" +
					"\tgl_Position = ftransform();\n" +
					"}\n",
				"in vec2 vTexcoord;\n" +
					"in vec4 vOffset;\n" +
					"uniform sampler2D colorTex;\n" +
					"uniform sampler2D blendTex;\n" +
					"void main() {\n" +
					"\tgl_FragColor = SMAANeighborhoodBlendingPS(vTexcoord, vOffset, colorTex, blendTex);\n" +
					"}\n",
			)
			if (edgeProgram == null || blendProgram == null || neighbourhoodProgram == null) {
				// A driver that cannot compile the passes must not take rendering down with it:
				// SMAA is switched off.
				printlnErr("client.smaa: this HdContext driver cannot compile the SMAA shaders; SMAA is off")
			} else {
				// Sizes and formats must match the raw bytes in each file: the area table is 160 x
				// 560 with two channels and linear filtering, the search table 64 x 16 with one
				// channel and no linear filtering.
				areaTexture = lookup(resourceBytes("AreaTex.bin"), 160, 560, GL_LUMINANCE_ALPHA, true)
				searchTexture = lookup(resourceBytes("SearchTex.bin"), 64, 16, GL_LUMINANCE, false)
				available = true
				println("client.smaa: SMAA 1x on")
			}
		} catch (e: IOException) {
			printlnErr("client.smaa: the SMAA resources are missing; SMAA is off")
		}
	}

	/**
	 * Returns null if either stage fails to compile, otherwise whatever HdProgram.link returns for
	 * the pair.
	 */
	private fun program(smaa: String, vertexMain: String, fragmentMain: String): HdProgram? {
		val version = smaaGlslVersion
		// A GLSL 1.20 version line selects legacy mode: the shim macros map the source's
		// HLSL-style types, helpers and sample calls onto 1.20 built-ins, and in/out declarations
		// become varying.
		val legacy = version.startsWith("#version 120")
		val language =
			if (legacy) {
				"#extension GL_ARB_shader_texture_lod : require\n" +
					"#define SMAA_CUSTOM_SL\n" +
					"#define SMAATexture2D(tex) sampler2D tex\n" +
					"#define SMAATexturePass2D(tex) tex\n" +
					"#define SMAASampleLevelZero(tex, coord) texture2DLod(tex, coord, 0.0)\n" +
					"#define SMAASampleLevelZeroPoint(tex, coord) texture2DLod(tex, coord, 0.0)\n" +
					"#define SMAASampleLevelZeroOffset(tex, coord, offset) texture2DLod(tex, coord + vec2(offset) * SMAA_RT_METRICS.xy, 0.0)\n" +
					"#define SMAASample(tex, coord) texture2D(tex, coord)\n" +
					"#define SMAASamplePoint(tex, coord) texture2D(tex, coord)\n" +
					"#define SMAASampleOffset(tex, coord, offset) texture2D(tex, coord + vec2(offset) * SMAA_RT_METRICS.xy)\n" +
					"#define SMAA_FLATTEN\n" +
					"#define SMAA_BRANCH\n" +
					"#define lerp(a, b, t) mix(a, b, t)\n" +
					"#define saturate(a) clamp(a, 0.0, 1.0)\n" +
					"#define mad(a, b, c) (a * b + c)\n" +
					"#define round(a) floor((a) + 0.5)\n" +
					"#define float2 vec2\n" +
					"#define float3 vec3\n" +
					"#define float4 vec4\n" +
					"#define int2 ivec2\n" +
					"#define int3 ivec3\n" +
					"#define int4 ivec4\n" +
					"#define bool2 bvec2\n" +
					"#define bool3 bvec3\n" +
					"#define bool4 bvec4\n"
			} else {
				"#define SMAA_GLSL_3\n"
			}
		// In legacy mode every backslash-newline pair is removed, joining continued lines of the
		// source into single lines before compilation.
		val source = if (legacy) smaa.replace("\\\n", "") else smaa
		// rtMetrics is set by use() before each pass; area samples are read from the ra channels
		// and search samples from r, matching the two- and one-channel lookup formats.
		val header =
			version +
				language +
				"#define SMAA_PRESET_HIGH\n" +
				"#define SMAA_RT_METRICS rtMetrics\n" +
				"#define SMAA_AREATEX_SELECT(sample) sample.ra\n" +
				"#define SMAA_SEARCHTEX_SELECT(sample) sample.r\n" +
				"uniform vec4 rtMetrics;\n"

		// The same header and source are compiled twice, once with only the vertex code enabled
		// and once with only the fragment code.
		val vertex = HdShader.compile(
			GL_VERTEX_SHADER,
			toolkit,
			header + "#define SMAA_INCLUDE_VS 1\n#define SMAA_INCLUDE_PS 0\n" + source + "\n" + if (legacy) varyings(vertexMain, "out ") else vertexMain,
		)
		val fragment = HdShader.compile(
			GL_FRAGMENT_SHADER,
			toolkit,
			header + "#define SMAA_INCLUDE_VS 0\n#define SMAA_INCLUDE_PS 1\n" + source + "\n" + if (legacy) varyings(fragmentMain, "in ") else fragmentMain,
		)
		return if (vertex == null || fragment == null) null else HdProgram.link(toolkit, vertex, fragment)
	}

	/** Rewrites the out/in declarations of a shader main as GLSL 1.20 varyings. */
	private fun varyings(main: String, qualifier: String): String {
		// Only lines that start exactly with the qualifier change, so indented lines are
		// untouched; for example, with "out ", the line "out vec2 vTexcoord;" becomes "varying
		// vec2 vTexcoord;". Newlines go back only between lines, so the line count is kept.
		val lines = main.split("\n")
		val out = StringBuilder()
		for (i in lines.indices) {
			val line = lines[i]
			if (line.startsWith(qualifier)) {
				out.append("varying ").append(line.substring(qualifier.length))
			} else {
				out.append(line)
			}
			if (i < lines.size - 1) {
				out.append('\n')
			}
		}
		return out.toString()
	}

	/**
	 * Each byte becomes the char with the same code from 0 to 255, so no charset decoding happens;
	 * the mask stops negative bytes from sign-extending.
	 */
	private fun resource(name: String): String {
		val bytes = resourceBytes(name)
		val chars = CharArray(bytes.size)
		for (i in bytes.indices) {
			chars[i] = (bytes[i].toInt() and 0xFF).toChar()
		}
		return chars.concatToString()
	}

	/**
	 * A missing resource becomes an IOException carrying its name, which the constructor catches.
	 */
	private fun resourceBytes(name: String): ByteArray =
		readResource("/smaa/$name") ?: throw IOException(name)

	/**
	 * Allocates the texture, uploads data as bytes over the full width and height, then filters
	 * and clamps it; the pixel-store setting changed for the upload is set back to 4 afterwards.
	 */
	private fun lookup(data: ByteArray, width: Int, height: Int, format: Int, linear: Boolean): Hd2DTexture {
		val texture = Hd2DTexture(toolkit, 3553, format, width, height)
		HdGl.glPixelStorei(3317, 1)
		HdGl.glTexSubImage2Dub(3553, 0, 0, 0, width, height, format, 5121, data, 0)
		HdGl.glPixelStorei(3317, 4)
		texture.setLinearFilter(linear)
		clamp(texture)
		return texture
	}

	/**
	 * The texture is bound through the toolkit first, because the wrap parameters apply to
	 * whatever is bound; both axes clamp to the edge.
	 */
	private fun clamp(texture: Hd2DTexture) {
		toolkit!!.setActiveTexture(texture)
		HdGl.glTexParameteri(3553, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
		HdGl.glTexParameteri(3553, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
	}

	/**
	 * All three render targets share one format, linear filtering and edge clamping.
	 */
	private fun target(width: Int, height: Int): Hd2DTexture {
		val texture = Hd2DTexture(toolkit, 3553, 6408, width, height)
		texture.setLinearFilter(true)
		clamp(texture)
		return texture
	}

	/**
	 * Leaves the new framebuffer bound, with the texture on attachment 0, which is also the buffer
	 * drawn to.
	 */
	private fun framebuffer(texture: Hd2DTexture): HdFramebuffer {
		val framebuffer = HdFramebuffer(toolkit)
		framebuffer.bind()
		framebuffer.attachTexture(texture, 0)
		framebuffer.drawBuffer(0)
		return framebuffer
	}

	/**
	 * For example, 800 x 600 followed by 800 x 600 does nothing, while 800 x 600 followed by 1024
	 * x 768 frees the old targets and rebuilds all three textures and framebuffers.
	 */
	private fun resize(width: Int, height: Int) {
		if (this.width == width && this.height == height) {
			return
		}
		release()
		this.width = width
		this.height = height
		edges = target(width, height)
		weights = target(width, height)
		output = target(width, height)
		edgesTarget = framebuffer(edges!!)
		weightsTarget = framebuffer(weights!!)
		outputTarget = framebuffer(output!!)
	}

	/**
	 * Does nothing when no targets exist, so repeated calls are harmless. Each framebuffer is
	 * bound and its attachment cleared before the textures are deleted, and the size is zeroed so
	 * the next apply() rebuilds.
	 */
	public fun release() {
		if (edgesTarget == null) {
			return
		}
		for (target in arrayOf(edgesTarget, weightsTarget, outputTarget)) {
			target!!.bind()
			target.clearAttachment(0)
		}
		edges!!.delete()
		weights!!.delete()
		output!!.delete()
		edgesTarget = null
		weightsTarget = null
		outputTarget = null
		width = 0
		height = 0
	}

	/**
	 * Runs the three passes over [scene], leaving the resolved image in [output].
	 */
	public fun apply(scene: Hd2DTexture?, width: Int, height: Int) {
		// Must come before use(), which reads width and height to fill rtMetrics.
		resize(width, height)
		HdGl.glPushAttrib(2048)
		HdGl.glMatrixMode(5889)
		HdGl.glPushMatrix()
		HdGl.glLoadIdentity()
		// With this projection the unit-square quad fills the whole viewport, and its 0 to 1
		// texture coordinates span the whole texture.
		HdGl.glOrtho(0.0, 1.0, 0.0, 1.0, -1.0, 1.0)
		HdGl.glMatrixMode(5888)
		HdGl.glViewport(0, 0, width, height)

		val toolkit = toolkit!!
		// The passes write their results as they are: no blending and no alpha test (the scene's alpha
		// may be 0), the scene's blend mode is put back at the end.
		val blendMode = toolkit.activeBlendAlpha
		toolkit.setBlendMode(0)
		// The quads go through HdGl's own vertex and index buffers; the toolkit's bound buffers (which
		// it keeps track of and won't bind again) are put back at the end.
		val buffers = IntArray(2)
		OpenGL.glGetIntegerv(34964, buffers, 0)
		OpenGL.glGetIntegerv(34965, buffers, 1)
		// The clear color set here is also used by the weight pass's clear; the output target is
		// not cleared, since the last quad covers all of it.
		toolkit.pushTarget(edgesTarget)
		HdGl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
		HdGl.glClear(16384)
		use(edgeProgram)
		bind(0, scene, edgeProgram, "colorTex")
		quad()
		toolkit.popTarget(edgesTarget)

		toolkit.pushTarget(weightsTarget)
		HdGl.glClear(16384)
		use(blendProgram)
		// Units 0, 1 and 2 hold edges, area and search, and each sampler uniform is pointed at the
		// matching unit.
		bind(0, edges, blendProgram, "edgesTex")
		bind(1, areaTexture, blendProgram, "areaTex")
		bind(2, searchTexture, blendProgram, "searchTex")
		quad()
		toolkit.popTarget(weightsTarget)

		toolkit.pushTarget(outputTarget)
		use(neighbourhoodProgram)
		// The scene is sampled a second time here, on unit 0, beside the weights on unit 1.
		bind(0, scene, neighbourhoodProgram, "colorTex")
		bind(1, weights, neighbourhoodProgram, "blendTex")
		quad()
		toolkit.popTarget(outputTarget)

		HdGl.glUseProgramObjectARB(0L)
		// The quads' vertex attribute arrays are switched off again: attribute 0 stands for the
		// vertex array of the toolkit's own (fixed-function) draws.
		HdGl.bindClientArrays()
		// Units 2 and 1 are unbound and unit 0 is left active, undoing the extra binds made by the
		// weight and neighbourhood passes.
		toolkit.activateTexture(2)
		toolkit.setActiveTexture(null as HdTexture?)
		toolkit.activateTexture(1)
		toolkit.setActiveTexture(null as HdTexture?)
		toolkit.activateTexture(0)
		// Restored in reverse order of the saves at the top: projection matrix, then attributes,
		// then the buffers and the blend mode.
		HdGl.glMatrixMode(5889)
		HdGl.glPopMatrix()
		HdGl.glMatrixMode(5888)
		HdGl.glPopAttrib()
		OpenGL.glBindBufferARB(34962, buffers[0])
		OpenGL.glBindBufferARB(34963, buffers[1])
		toolkit.setBlendMode(blendMode)
	}

	/**
	 * Sets rtMetrics from the current target size; for example, 800 x 600 gives (0.00125,
	 * 0.0016667, 800, 600).
	 */
	private fun use(program: HdProgram?) {
		val gl = HdGl
		gl.glUseProgramObjectARB(program!!.programHandle)
		gl.glUniform4fARB(
			gl.glGetUniformLocationARB(program.programHandle, "rtMetrics"), 1.0f / width, 1.0f / height, width.toFloat(),
			height.toFloat(),
		)
	}

	/**
	 * Activates the unit, binds the texture there and points the named sampler at that unit; the
	 * program must already be in use, which use() ensures.
	 */
	private fun bind(unit: Int, texture: Hd2DTexture?, program: HdProgram?, name: String) {
		val toolkit = toolkit!!
		toolkit.activateTexture(unit)
		toolkit.setActiveTexture(texture)
		HdGl.glUniform1iARB(HdGl.glGetUniformLocationARB(program!!.programHandle, name), unit)
	}

	public companion object {

		private const val GL_LUMINANCE: Int = 6409
		private const val GL_LUMINANCE_ALPHA: Int = 6410
		private const val GL_TEXTURE_WRAP_S: Int = 10242
		private const val GL_TEXTURE_WRAP_T: Int = 10243
		private const val GL_CLAMP_TO_EDGE: Int = 33071
		private const val GL_VERTEX_SHADER: Int = 35633
		private const val GL_FRAGMENT_SHADER: Int = 35632

		/**
		 * Preprocessor shims that let SMAA.hlsl compile under GLSL 1.20.
		 */
		private const val GLSL_120: String =
			"#extension GL_ARB_shader_texture_lod : require\n" +
				"#define SMAA_CUSTOM_SL\n" +
				"#define SMAATexture2D(tex) sampler2D tex\n" +
				"#define SMAATexturePass2D(tex) tex\n" +
				"#define SMAASampleLevelZero(tex, coord) texture2DLod(tex, coord, 0.0)\n" +
				"#define SMAASampleLevelZeroPoint(tex, coord) texture2DLod(tex, coord, 0.0)\n" +
				"#define SMAASampleLevelZeroOffset(tex, coord, offset) texture2DLod(tex, coord + vec2(offset) * SMAA_RT_METRICS.xy, 0.0)\n" +
				"#define SMAASample(tex, coord) texture2D(tex, coord)\n" +
				"#define SMAASamplePoint(tex, coord) texture2D(tex, coord)\n" +
				"#define SMAASampleOffset(tex, coord, offset) texture2D(tex, coord + vec2(offset) * SMAA_RT_METRICS.xy)\n" +
				"#define SMAA_FLATTEN\n" +
				"#define SMAA_BRANCH\n" +
				"#define lerp(a, b, t) mix(a, b, t)\n" +
				"#define saturate(a) clamp(a, 0.0, 1.0)\n" +
				"#define mad(a, b, c) (a * b + c)\n" +
				"#define round(a) floor((a) + 0.5)\n" +
				"#define float2 vec2\n" +
				"#define float3 vec3\n" +
				"#define float4 vec4\n" +
				"#define int2 ivec2\n" +
				"#define int3 ivec3\n" +
				"#define int4 ivec4\n" +
				"#define bool2 bvec2\n" +
				"#define bool3 bvec3\n" +
				"#define bool4 bvec4\n"

		/**
		 * Four corners of the unit square, counter-clockwise from the origin, each with texture
		 * coordinates equal to its position.
		 */
		private fun quad() {
			HdGl.glBegin(7)
			HdGl.glTexCoord2f(0.0f, 0.0f)
			HdGl.glVertex2i(0, 0)
			HdGl.glTexCoord2f(1.0f, 0.0f)
			HdGl.glVertex2i(1, 0)
			HdGl.glTexCoord2f(1.0f, 1.0f)
			HdGl.glVertex2i(1, 1)
			HdGl.glTexCoord2f(0.0f, 1.0f)
			HdGl.glVertex2i(0, 1)
			HdGl.glEnd()
		}
	}
}
