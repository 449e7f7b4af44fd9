/*
 * Runs a three-pass SMAA anti-aliasing filter over a scene texture with legacy OpenGL. The
 * constructor compiles the edge, blending-weight and neighbourhood programs from the bundled SMAA
 * source and uploads the area and search lookup textures; `available` becomes true only if all of
 * this succeeds. Each `apply` call first resizes three offscreen render targets to the requested
 * size, then chains them: scene to edges, edges to weights, and scene plus weights to `output`.
 * `release` frees the targets, and the next `apply` rebuilds them.
 */
package com.allabex.game.runetek5.graphics.gl

import com.allabex.game.runetek5.GlShader

import prinevio.OpenGL

import java.io.IOException

import kotlin.jvm.JvmField

import lang.printlnErr
import lang.readResource

import unnamed.smaaGlslVersion

class GlSmaaFilter(private val toolkit: GlToolkit?) {

    private var edgeProgram: GlProgram? = null

    private var blendProgram: GlProgram? = null

    private var neighbourhoodProgram: GlProgram? = null

    private var areaTexture: OpenGl2DTexture? = null

    private var searchTexture: OpenGl2DTexture? = null

    @JvmField
    var available = false

    /**
     * Size of the current render targets; 0 means none are allocated, and `use` reads it for the
     * rtMetrics uniform.
     */
    private var width = 0

    private var height = 0

    private var edges: OpenGl2DTexture? = null

    private var weights: OpenGl2DTexture? = null

    @JvmField
    var output: OpenGl2DTexture? = null

    private var edgesTarget: GlFramebuffer? = null

    private var weightsTarget: GlFramebuffer? = null

    private var outputTarget: GlFramebuffer? = null

    init {
        try {
            val smaa = resource("SMAA.hlsl")
            edgeProgram = program(
                smaa,
                "out vec2 vTexcoord;\n" + "out vec4 vOffset[3];\n" + "void main() {\n" + "\tvTexcoord = gl_MultiTexCoord0.xy;\n" + "\tSMAAEdgeDetectionVS(vTexcoord, vOffset);\n" + "\tgl_Position = ftransform();\n" + "}\n",
                "in vec2 vTexcoord;\n" + "in vec4 vOffset[3];\n" + "uniform sampler2D colorTex;\n" + "void main() {\n" + "\tgl_FragColor = vec4(SMAALumaEdgeDetectionPS(vTexcoord, vOffset, colorTex), 0.0, 0.0);\n" + "}\n"
            )
            blendProgram = program(
                smaa,
                "out vec2 vTexcoord;\n" + "out vec2 vPixcoord;\n" + "out vec4 vOffset[3];\n" + "void main() {\n" + "\tvTexcoord = gl_MultiTexCoord0.xy;\n" + "\tSMAABlendingWeightCalculationVS(vTexcoord, vPixcoord, vOffset);\n" + "\tgl_Position = ftransform();\n" + "}\n",
                "in vec2 vTexcoord;\n" + "in vec2 vPixcoord;\n" + "in vec4 vOffset[3];\n" + "uniform sampler2D edgesTex;\n" + "uniform sampler2D areaTex;\n" + "uniform sampler2D searchTex;\n" + "void main() {\n" + "\tgl_FragColor = SMAABlendingWeightCalculationPS(vTexcoord, vPixcoord, vOffset, edgesTex, areaTex, searchTex, vec4(0.0));\n" + "}\n"
            )
            neighbourhoodProgram = program(
                smaa,
                "out vec2 vTexcoord;\n" + "out vec4 vOffset;\n" + "void main() {\n" + "\tvTexcoord = gl_MultiTexCoord0.xy;\n" + "\tSMAANeighborhoodBlendingVS(vTexcoord, vOffset);\n" + "\tgl_Position = ftransform();\n" + "}\n",
                "in vec2 vTexcoord;\n" + "in vec4 vOffset;\n" + "uniform sampler2D colorTex;\n" + "uniform sampler2D blendTex;\n" + "void main() {\n" + "\tgl_FragColor = SMAANeighborhoodBlendingPS(vTexcoord, vOffset, colorTex, blendTex);\n" + "}\n"
            )
            // A null program means a compile or link failed; the early return leaves `available`
            // false and skips the lookup textures.
            if (edgeProgram == null || blendProgram == null || neighbourhoodProgram == null) {
                printlnErr("client.smaa: this OpenGL driver cannot compile the SMAA shaders; SMAA is off")
                return
            }
            // Area texture is linearly filtered and search texture is point-sampled; their formats
            // match the channel selects declared in the shader header.
            areaTexture = lookup(resourceBytes("AreaTex.bin"), 160, 560, GL_LUMINANCE_ALPHA, true)
            searchTexture = lookup(resourceBytes("SearchTex.bin"), 64, 16, GL_LUMINANCE, false)
            available = true
            println("client.smaa: SMAA 1x on")
        } catch (ex: IOException) {
            printlnErr("client.smaa: the SMAA resources are missing; SMAA is off")
        }
    }

    private fun program(smaa: String, vertexMain: String, fragmentMain: String): GlProgram? {
        val version = smaaGlslVersion
        // Version strings starting with "#version 120" take the legacy path: the macro block plus
        // `varyings` rewriting. Others just define SMAA_GLSL_3.
        val legacy = version.startsWith("#version 120")
        val language = if (legacy) GLSL_120 else "#define SMAA_GLSL_3\n"
        // GLSL 1.20 does not accept backslash line continuations in the shader source
        val source = if (legacy) smaa.replace("\\\n", "") else smaa
        // Area samples read `.ra` because a luminance-alpha texture returns luminance in r and
        // alpha in a; the search texture is luminance only, so `.r` is enough. rtMetrics is filled
        // per draw by `use`.
        val header = version + language + "#define SMAA_PRESET_HIGH\n" + "#define SMAA_RT_METRICS rtMetrics\n" + "#define SMAA_AREATEX_SELECT(sample) sample.ra\n" + "#define SMAA_SEARCHTEX_SELECT(sample) sample.r\n" + "uniform vec4 rtMetrics;\n"
        // The same SMAA source is compiled twice, with the include switches selecting only vertex
        // functions here and only pixel functions below.
        val vertex = GlShader.compile(
            GL_VERTEX_SHADER,
            toolkit,
            header + "#define SMAA_INCLUDE_VS 1\n" + "#define SMAA_INCLUDE_PS 0\n" + source + "\n" + (if (legacy) varyings(vertexMain, "out ") else vertexMain)
        )
        val fragment = GlShader.compile(
            GL_FRAGMENT_SHADER,
            toolkit,
            header + "#define SMAA_INCLUDE_VS 0\n" + "#define SMAA_INCLUDE_PS 1\n" + source + "\n" + (if (legacy) varyings(fragmentMain, "in ") else fragmentMain)
        )
        // Null from either stage makes the whole program null, which the constructor reports as
        // unsupported.
        if (vertex == null || fragment == null) return null
        return GlProgram.link(toolkit, vertex, fragment)
    }

    // Rewrites lines starting with the given in/out qualifier as GLSL 1.20 varyings
    private fun varyings(main: String, qualifier: String): String {
        val lines = main.split("\n")
        val out = StringBuilder()
        for (i in lines.indices) {
            val line = lines[i]
            if (line.startsWith(qualifier)) out.append("varying ").append(line.substring(qualifier.length)) else out.append(line)
            // Adds newlines only between lines, so the line count is preserved. For example "out
            // vec2 vTexcoord;" with qualifier "out " becomes "varying vec2 vTexcoord;".
            if (i < lines.size - 1) out.append('\n')
        }
        return out.toString()
    }

    private fun lookup(data: ByteArray, width: Int, height: Int, format: Int, linear: Boolean): OpenGl2DTexture {
        val texture = OpenGl2DTexture(toolkit, 3553, format, width, height)
        // Pixel-store parameter 3317 is set to 1 for the upload and put back to 4 afterwards, so
        // later uploads see the usual value.
        OpenGL.glPixelStorei(3317, 1)
        // Uploads the whole image at offset 0,0; data must cover width × height texels in the
        // given format, e.g. 160 × 560 two-channel texels for the area texture.
        OpenGL.glTexSubImage2Dub(3553, 0, 0, 0, width, height, format, 5121, data, 0)
        OpenGL.glPixelStorei(3317, 4)
        texture.setLinearFilter(linear)
        clamp(texture)
        return texture
    }

    private fun clamp(texture: OpenGl2DTexture) {
        // Binds the texture first because the wrap parameters below apply to whatever texture is
        // currently bound.
        toolkit!!.setActiveTexture(texture)
        OpenGL.glTexParameteri(3553, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        OpenGL.glTexParameteri(3553, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    }

    private fun target(width: Int, height: Int): OpenGl2DTexture {
        val texture =
            OpenGl2DTexture(toolkit, 3553, 6408, width, height)
        texture.setLinearFilter(true)
        clamp(texture)
        return texture
    }

    private fun framebuffer(texture: OpenGl2DTexture): GlFramebuffer {
        val framebuffer = GlFramebuffer(toolkit)
        // Left bound on return; `attachTexture` and `drawBuffer` act on it.
        framebuffer.bind()
        framebuffer.attachTexture(texture, 0)
        framebuffer.drawBuffer(0)
        return framebuffer
    }

    private fun resize(width: Int, height: Int) {
        // Same size reuses the existing targets, so steady frames allocate nothing.
        if (this.width == width && this.height == height) return
        // Frees the old targets before the size fields are overwritten.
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

    fun release() {
        // A null edges target means nothing is allocated, so repeated calls are harmless.
        if (edgesTarget == null) return
        for (framebuffer in arrayOf(edgesTarget, weightsTarget, outputTarget)) {
            // Each framebuffer is bound and its attachment cleared before the textures are
            // deleted.
            framebuffer!!.bind()
            framebuffer.clearAttachment(0)
        }
        edges!!.delete()
        weights!!.delete()
        output!!.delete()
        edgesTarget = null
        weightsTarget = null
        outputTarget = null
        // Zeroing the size forces the next `resize` to reallocate even if it gets the same
        // dimensions.
        width = 0
        height = 0
    }

    fun apply(scene: OpenGl2DTexture?, width: Int, height: Int) {
        // Must run before any pass so the targets exist and `width`/`height` match the viewport
        // used for rtMetrics.
        resize(width, height)
        OpenGL.glPushAttrib(2048)
        OpenGL.glMatrixMode(5889)
        OpenGL.glPushMatrix()
        OpenGL.glLoadIdentity()
        // Maps the unit square to the viewport so `quad` covers every pixel; the saved matrix is
        // restored at the end.
        OpenGL.glOrtho(0.0, 1.0, 0.0, 1.0, -1.0, 1.0)
        OpenGL.glMatrixMode(5888)
        OpenGL.glViewport(0, 0, width, height)
        toolkit!!.pushTarget(edgesTarget)
        // Transparent black means "no edge" for pixels the edge shader discards; the colour stays
        // set for the weights clear below.
        OpenGL.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        OpenGL.glClear(16384)
        use(edgeProgram)
        bind(0, scene, edgeProgram, "colorTex")
        quad()
        toolkit.popTarget(edgesTarget)
        toolkit.pushTarget(weightsTarget)
        OpenGL.glClear(16384)
        use(blendProgram)
        bind(0, edges, blendProgram, "edgesTex")
        bind(1, areaTexture, blendProgram, "areaTex")
        bind(2, searchTexture, blendProgram, "searchTex")
        quad()
        toolkit.popTarget(weightsTarget)
        // The output target is not cleared; the neighbourhood pass writes over it.
        toolkit.pushTarget(outputTarget)
        use(neighbourhoodProgram)
        bind(0, scene, neighbourhoodProgram, "colorTex")
        bind(1, weights, neighbourhoodProgram, "blendTex")
        quad()
        toolkit.popTarget(outputTarget)
        OpenGL.glUseProgramObjectARB(0L)
        // Unbinds textures from units 2 and 1 and leaves unit 0 active, undoing what the passes
        // bound.
        toolkit.activateTexture(2)
        toolkit.setActiveTexture(null as GlTexture?)
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(null as GlTexture?)
        toolkit.activateTexture(0)
        OpenGL.glMatrixMode(5889)
        OpenGL.glPopMatrix()
        OpenGL.glMatrixMode(5888)
        OpenGL.glPopAttrib()
    }

    private fun use(program: GlProgram?) {
        OpenGL.glUseProgramObjectARB(program!!.programHandle)
        // For example, 1920 × 1080 gives (1/1920, 1/1080, 1920, 1080). This must follow the
        // program switch because uniforms go to the program in use.
        OpenGL.glUniform4fARB(
            OpenGL.glGetUniformLocationARB(program.programHandle, "rtMetrics"),
            1.0f / width, 1.0f / height, width.toFloat(), height.toFloat()
        )
    }

    private fun bind(unit: Int, texture: OpenGl2DTexture?, program: GlProgram?, name: String) {
        toolkit!!.activateTexture(unit)
        toolkit.setActiveTexture(texture)
        // Points the sampler uniform at the unit index, not a texture handle; the program must
        // already be in use via `use`.
        OpenGL.glUniform1iARB(
            OpenGL.glGetUniformLocationARB(program!!.programHandle, name),
            unit
        )
    }

    companion object {
        private const val GL_LUMINANCE = 6409

        private const val GL_LUMINANCE_ALPHA = 6410

        private const val GL_TEXTURE_WRAP_S = 10242

        private const val GL_TEXTURE_WRAP_T = 10243

        private const val GL_CLAMP_TO_EDGE = 33071

        private const val GL_VERTEX_SHADER = 35633

        private const val GL_FRAGMENT_SHADER = 35632

        /**
         * Lets the HLSL-style SMAA source compile as GLSL 1.20 by aliasing its types and
         * intrinsics. texture2DLod needs the required LOD extension.
         */
        private val GLSL_120 =
            """#extension GL_ARB_shader_texture_lod : require
#define SMAA_CUSTOM_SL
#define SMAATexture2D(tex) sampler2D tex
#define SMAATexturePass2D(tex) tex
#define SMAASampleLevelZero(tex, coord) texture2DLod(tex, coord, 0.0)
#define SMAASampleLevelZeroPoint(tex, coord) texture2DLod(tex, coord, 0.0)
#define SMAASampleLevelZeroOffset(tex, coord, offset) texture2DLod(tex, coord + vec2(offset) * SMAA_RT_METRICS.xy, 0.0)
#define SMAASample(tex, coord) texture2D(tex, coord)
#define SMAASamplePoint(tex, coord) texture2D(tex, coord)
#define SMAASampleOffset(tex, coord, offset) texture2D(tex, coord + vec2(offset) * SMAA_RT_METRICS.xy)
#define SMAA_FLATTEN
#define SMAA_BRANCH
#define lerp(a, b, t) mix(a, b, t)
#define saturate(a) clamp(a, 0.0, 1.0)
#define mad(a, b, c) (a * b + c)
#define round(a) floor((a) + 0.5)
#define float2 vec2
#define float3 vec3
#define float4 vec4
#define int2 ivec2
#define int3 ivec3
#define int4 ivec4
#define bool2 bvec2
#define bool3 bvec3
#define bool4 bvec4
"""

        // Full-screen quad over the unit square set up by the orthographic projection
        private fun quad() {
            OpenGL.glBegin(7)
            OpenGL.glTexCoord2f(0.0f, 0.0f)
            OpenGL.glVertex2i(0, 0)
            OpenGL.glTexCoord2f(1.0f, 0.0f)
            OpenGL.glVertex2i(1, 0)
            OpenGL.glTexCoord2f(1.0f, 1.0f)
            OpenGL.glVertex2i(1, 1)
            OpenGL.glTexCoord2f(0.0f, 1.0f)
            OpenGL.glVertex2i(0, 1)
            OpenGL.glEnd()
        }

        private fun resource(name: String): String {
            val bytes = resourceBytes(name)
            // Maps each byte to the char of the same unsigned value, so byte -1 becomes char 255
            // and no charset decoding is applied.
            return CharArray(bytes.size) { (bytes[it].toInt() and 255).toChar() }.concatToString()
        }

        private fun resourceBytes(name: String): ByteArray {
            // A missing resource becomes an IOException, which the constructor catches and reports
            // as SMAA being off.
            return readResource("/smaa/$name") ?: throw IOException(name)
        }

    }
}
