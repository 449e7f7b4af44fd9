/*
 * Paints ground telegraphs and ground effects over a frame that is already rendered, each as one
 * fullscreen triangle whose fragment shader rebuilds world positions from the depth texture. draw
 * gathers the live lists from EnemyDecals once per frame. batch and groundUniforms pack them into
 * reused uniform arrays, relative to the map region's base, while project and scissorRect shrink
 * each draw to the projected footprints. pass and groundPass save the caller's blend and scissor
 * state, draw, and then restore it. heightsReady builds a heightmap texture shared by both
 * programs, with four planes stacked by rows, and rebuilds it only when the scene's arrays change
 * identity. Both programs compile lazily, and a warmup path runs count-zero draws ahead of the
 * first live frame; all of this needs the GL context's thread.
 */
package com.allabex.game.runetek5.enemy.decal

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.enemy.EnemyClient
import com.allabex.game.runetek5.enemy.EnemyNet
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.ShaderResources
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.graphics.modern.vfx.VfxRibbons
import com.allabex.game.runetek5.scene.ground.Ground
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL33
import org.lwjgl.system.MemoryUtil

/**
 * Paints the live [EnemyDecals] telegraphs and power ground effects onto the ground. Each pass is one fullscreen
 * triangle: the frame's depth buffer gives every pixel its world position, the scene heightmap decides whether
 * that position is near the decal's floor, and only upward-facing pixels take the tint.
 */
object EnemyDecalRenderer {

    /** Hard cap mirrored by the shader's fixed uniform arrays. */
    private const val MAX = 32

    /** Local scene tile in world units. */
    private const val TILE = 512.0

    /** Planes the heightmap texture carries. */
    private const val PLANES = 4

    /** Bitmask window edge in tiles. */
    private const val WINDOW_TILES = 16

    /** Ints per decal in the bitmask uniform: 16x16 bits = 8 ints = 2 ivec4. */
    private const val WORDS_PER_DECAL = 8

    /** Heightmap sample intervals per axis over the painted rectangle (both edges are sampled). */
    private const val HEIGHT_SAMPLES = 3

    /**
     * OR-ed into a shape's flags word when it has a sight mask. The shader then skips every pixel
     * whose tile is marked in that mask. The value sits above the low flag bits the shader also
     * reads, such as the bit of value 2 that flips a cone's direction.
     */
    private const val SIGHT_FLAG = 256
    /** "No floor here": a height far from any ground, so the shader's floor test never passes on it. */
    private const val NO_FLOOR = 1e9f

    /**
     * Within this vertical distance of a floor, a pixel counts fully as on that floor; the
     * shader's near() fades it to zero at GROUND_FAR. The shader sources repeat 80.0 and 128.0 as
     * literals, so these constants and the GLSL must change together.
     */
    private const val GROUND_NEAR = 80.0
    /** Vertical margin, in world units, added above and below the footprint's heights when it is projected. */
    private const val GROUND_FAR = 128.0
    /**
     * Upper bound on the fill alpha before the rim and stroke are composited; the shape shader
     * carries its own literal 0.5 with the same role.
     */
    private const val FILL_CAP = 0.5

    // ── shape pass state ────────────────────────────────────────────────────────────────────────────────────────

    private var program: ShaderProgram? = null
    /**
     * Set when the shape program fails to build. From then on, draw returns at once for every
     * pass, including the ground pass, and warmupDue stays false; destroy does not clear it.
     */
    private var failed = false
    /** Set once the warmup has run. */
    private var warmed = false
    /**
     * Vertex array bound before every three-vertex drawArrays of both programs; no vertex buffers
     * are attached to it here. It is created by ready or warmUpPower and deleted by destroy.
     */
    private var vertexArray = 0
    /**
     * Count of frames in which at least one pass drew, reported only through state().
     */
    private var drawn = 0L

    // ── the heightmap texture: one block of rows per plane ──────────────────────────────────────────────────────

    private var heightTexture = 0
    /**
     * Texel columns of the height texture: the size of the outer tileHeights array, indexed by x.
     */
    private var heightWidth = 0
    /**
     * Rows of one plane's block: the size of each inner tileHeights array, indexed by z. The
     * texture is this times PLANES rows tall.
     */
    private var heightLength = 0
    /**
     * The tileHeights array each plane was uploaded from. heightsReady compares these by identity
     * to decide whether the texture is still current.
     */
    private val heightSources = arrayOfNulls<Array<IntArray>?>(PLANES)
    /** The Ground instances the held texture derives from. */
    private var heightGrounds: Array<Ground?>? = null

    // ── uniform packs, reused across frames ─────────────────────────────────────────────────────────────────────

    private val shapeOrigins = FloatArray(MAX * 4)  // x: shape, y/z: local origin, w: half width
    /**
     * z is live.progress at the frame's time. w also carries SIGHT_FLAG when a sight mask is
     * present, so the shader must decode it as an int bit field.
     */
    private val shapeDirections = FloatArray(MAX * 4) // x/y: dir, z: progress, w: shape flags
    private val shapeExtents = FloatArray(MAX * 4)   // x: param0, y: param1, z: param2, w: front
    private val shapeAims = FloatArray(MAX * 4)      // x/y: aim, z/w: the bitmask window origin (local)
    /** x: fade, y: urgency, z: the big flag plus twice the plane, w: the attacker's floor. */
    private val shapeTimings = FloatArray(MAX * 4)
    /** Player telegraphs only: the outline colour in x/y/z (w: 1 a windup, 2 a lasting zone). */
    private val outlineColours = FloatArray(MAX * 4)
    /** Player telegraphs only: the wash colour in x/y/z, w = the flash (the blow landing whitens the fill). */
    private val fillColours = FloatArray(MAX * 4)
    /**
     * Eight ints per slot, giving 256 bits for a 16x16 tile window: bit = y * 16 + x and word =
     * bit >> 5. They are uploaded as two ivec4 per decal. A sight mask, when present, is copied
     * over the same eight words.
     */
    private val tiles = IntArray(MAX * WORDS_PER_DECAL)

    /** [minX, minY, maxX, maxY] as viewport fractions, the union of projected footprint corners. */
    private val rect = DoubleArray(4)
    /**
     * Scratch clip-space vector for project. Only x, y and w are written, because the depth
     * component is never needed for the viewport rectangle.
     */
    private val clip = FloatArray(4)

    /** Stencil write mask restored after a pass that skipped stencil bits. */
    private const val ALL_STENCIL_BITS = 0xFF
    /** The caller's scissor box (x, y, w, h), read before a pass and restored after it. */
    private val scissorBox = IntArray(4)

    /** The pass's scissor rect in framebuffer pixels as [x0, y0, x1, y1]. */
    private val box = IntArray(4)

    // ── ground effects: glyphs, shock rings, scorches and glows painted on the floor ────────────────────────────

    private const val GROUND_MAX = 24
    /**
     * Ground effect program, built lazily by groundReady and kept until destroy.
     */
    private var groundProgram: ShaderProgram? = null
    /**
     * Set when building the ground program or any of its textures throws. groundReady then returns
     * null for good, and destroy does not clear it.
     */
    private var groundFailed = false

    /** The sigil atlas texture, one 512px slot per sigil side by side (see [sigilAtlas]). */
    private var sigilAtlas = 0
    /**
     * Greyscale crack texture on unit 3. The ground shader samples it at world xz / 720 to draw
     * veins inside scorches.
     */
    private var crackTexture = 0
    /**
     * Greyscale noise texture on unit 4. The ground shader samples it at world xz / 900 to roughen
     * scorch edges by up to ±75 units.
     */
    private var noiseTexture = 0

    // kind, local x, local z, plane / tint r, g, b, envelope / the per-kind params (see the shader)
    private val groundParams = FloatArray(GROUND_MAX * 4)
    /**
     * Tint unpacked from 0xRRGGBB in x, y and z. w is the fade-in times fade-out envelope computed
     * in groundUniforms.
     */
    private val groundColours = FloatArray(GROUND_MAX * 4)
    /**
     * Per-kind values read as uC; what each component means depends on the kind (see
     * groundUniforms).
     */
    private val groundValues = FloatArray(GROUND_MAX * 4)
    // shape-based effects: shape/origin/half, dir/flags/front, params, aim
    private val groundOrigins = FloatArray(GROUND_MAX * 4)
    /**
     * Written only for the shape-based kinds. For glyphs, shocks and glows the slot keeps whatever
     * it held before, and the shader reads these arrays only in its scorch branch.
     */
    private val groundDirections = FloatArray(GROUND_MAX * 4)
    private val groundExtents = FloatArray(GROUND_MAX * 4)
    private val groundAims = FloatArray(GROUND_MAX * 4)

    /** Sigil atlas slot size in pixels. */
    private const val SIGIL_SIZE = 512
    /** Fade-in and fade-out durations of the ground effects. */
    private const val GROUND_FADE_IN_MS = 140.0
    /**
     * The ramp is eased by smooth(). An effect with 130 ms left gets smooth(0.5) = 0.5 as its
     * fade-out factor.
     */
    private const val GROUND_FADE_OUT_MS = 260.0
    /** Scorch marks fade out more slowly. */
    private const val SCORCH_FADE_OUT_MS = 700.0

    // ── shader sources ──────────────────────────────────────────────────────────────────────────────────────────

    private const val VERTEX = "/shaders/fullscreen.vert"

    /**
     * For each pixel, the ground shader rebuilds the world point, finds the terrain height on each
     * effect's plane, and weights the effect by how near the point lies to that height or to the
     * player's floor. Terrain lookups are reused while consecutive entries share a plane. Effects
     * add to a light colour and raise a burn value by max. The output is (light, burn), already
     * premultiplied, and under blend ONE / ONE_MINUS_SRC_ALPHA burn darkens what lies below while
     * light adds to it. A glyph samples atlas u = (slot + st.x) / SIGILS: slot 1 of 3 with st.x
     * 0.5 gives u = 0.5.
     */
    private val GROUND_FRAGMENT = """
        #version 330 core
        in vec2 vUv;
        out vec4 fragColor;

        uniform sampler2D uDepth;
        uniform sampler2D uHeights;
        uniform sampler2D uSigils;
        uniform sampler2D uCracks;
        uniform sampler2D uNoise;
        uniform int uHeightWidth;
        uniform int uHeightLength;
        uniform float uPlayerFloor;
        uniform vec2 uDepthUvOffset;
        uniform vec2 uDepthUvScale;
        uniform mat4 uInvViewProj;
        uniform int uCount;
        uniform vec4 uA[${GROUND_MAX}];
        uniform vec4 uB[${GROUND_MAX}];
        uniform vec4 uC[${GROUND_MAX}];
        uniform vec4 uD[${GROUND_MAX}];
        uniform vec4 uE[${GROUND_MAX}];
        uniform vec4 uF[${GROUND_MAX}];
        uniform vec4 uG[${GROUND_MAX}];

        const float TILE = 512.0;
        const float QUARTER_TURN = 1.5707963;
        const float BODY = 80.0;
        const float GROUND_NEAR = 80.0;
        const float GROUND_FAR = 128.0;
        const int GLYPH = 0;
        const int SHOCK = 1;
        const int SCORCH = 2;
        const int SIGILS = ${EnemyDecals.SIGILS.size};

        vec3 worldPosition(vec2 uv, float depth) {
            vec4 p = uInvViewProj * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
            return p.xyz / p.w;
        }

        vec3 worldAt(vec2 uv) {
            return worldPosition(uv, texture(uDepth, uDepthUvOffset + uv * uDepthUvScale).r);
        }

        float terrain(vec2 p, int plane) {
            vec2 t = clamp(p / TILE, vec2(0.0), vec2(float(uHeightWidth - 1), float(uHeightLength - 1)) - 0.001);
            ivec2 i = ivec2(floor(t));
            vec2 f = t - vec2(i);
            int row = plane * uHeightLength + i.y;
            float h00 = texelFetch(uHeights, ivec2(i.x, row), 0).r;
            float h10 = texelFetch(uHeights, ivec2(i.x + 1, row), 0).r;
            float h01 = texelFetch(uHeights, ivec2(i.x, row + 1), 0).r;
            float h11 = texelFetch(uHeights, ivec2(i.x + 1, row + 1), 0).r;
            return mix(mix(h00, h10, f.x), mix(h01, h11, f.x), f.y);
        }

        float near(float y, float floorY) {
            return 1.0 - smoothstep(GROUND_NEAR, GROUND_FAR, abs(y - floorY));
        }

        float facingUp(vec3 world) {
            vec2 texel = 1.0 / (vec2(textureSize(uDepth, 0)) * uDepthUvScale);
            vec3 r = worldAt(vUv + vec2(texel.x, 0.0));
            vec3 l = worldAt(vUv - vec2(texel.x, 0.0));
            vec3 u = worldAt(vUv + vec2(0.0, texel.y));
            vec3 d = worldAt(vUv - vec2(0.0, texel.y));
            vec3 dx = length(r - world) < length(world - l) ? r - world : world - l;
            vec3 dy = length(u - world) < length(world - d) ? u - world : world - d;
            vec3 n = cross(dx, dy);
            float len = length(n);
            if (len <= 0.0) return 0.0;
            return smoothstep(0.55, 0.7, abs(n.y) / len);
        }

        float boxDistance(vec2 p, vec2 h) {
            vec2 d = abs(p) - h;
            return length(max(d, 0.0)) + min(max(d.x, d.y), 0.0);
        }

        float edgeDistance(vec2 rel, float side) {
            return length(max(abs(rel) - vec2(side), 0.0));
        }

        float angularDistance(vec2 rel, vec2 toward, float deg) {
            if (deg >= 360.0) return -1e9;
            float len = length(rel);
            if (len < 1.0) return -1.0;
            float angle = acos(clamp(dot(rel, toward) / len, -1.0, 1.0));
            return len * sin(min(angle - radians(deg) * 0.5, QUARTER_TURN));
        }

        float segmentDistance(vec2 rel, vec2 dir, float len) {
            float t = clamp(dot(rel, dir) / max(len, 1.0), 0.0, 1.0);
            return length(rel - dir * len * t);
        }

        // DecalShape.signedDistance for the continuous shapes (a scorch never fills a tile set)
        float shapeDistance(int i, vec2 p) {
            vec4 d = uD[i];
            vec4 e = uE[i];
            vec4 c = uF[i];
            int shape = int(d.x + 0.5);
            vec2 rel = p - d.yz;
            float side = d.w;
            vec2 dir = e.xy;
            int flags = int(e.z + 0.5);
            float front = e.w;
            float edge = edgeDistance(rel, side);
            if (shape == 0) {
                vec2 toward = (flags & 2) != 0 ? -dir : dir;
                return max(edge - c.x, angularDistance(rel, toward, c.y)) - BODY;
            } else if (shape == 1) {
                return length(p - uG[i].xy) - c.x - BODY;
            } else if (shape == 2) {
                return max(c.x - edge, edge - c.y) - BODY;
            } else if (shape == 3) {
                float reach = front + c.x;
                float along = dot(rel, dir);
                float across = rel.x * dir.y - rel.y * dir.x;
                float sd = boxDistance(vec2(along - reach * 0.5, across), vec2(reach * 0.5 + BODY, c.y * 0.5 + BODY));
                if (c.z > 0.0) sd = min(sd, length(p - (d.yz + dir * reach)) - c.z - BODY);
                return sd;
            } else if (shape == 4) {
                return max(length(rel) - (front + c.x), angularDistance(rel, dir, c.y)) - BODY;
            } else if (shape == 5) {
                return segmentDistance(rel, dir, front + c.x) - c.y - BODY;
            }
            return 1e9;
        }

        void main() {
            if (uCount == 0) discard;
            vec2 uv = uDepthUvOffset + vUv * uDepthUvScale;
            float depth = texture(uDepth, uv).r;
            if (depth >= 1.0) discard;
            vec3 world = worldPosition(vUv, depth);
            vec2 p = world.xz;
            float playerFloor = near(world.y, uPlayerFloor);
            int groundPlane = -1;
            float groundY = 0.0;
            vec3 light = vec3(0.0);
            float burn = 0.0;
            for (int i = 0; i < uCount; i++) {
                vec4 a = uA[i];
                int plane = int(a.w + 0.5);
                if (plane != groundPlane) {
                    groundPlane = plane;
                    groundY = terrain(p, plane);
                }
                float ground = max(near(world.y, groundY), playerFloor);
                if (ground <= 0.0) continue;
                int kind = int(a.x + 0.5);
                vec2 rel = p - a.yz;
                float dist = length(rel);
                vec3 rgb = uB[i].rgb;
                float env = uB[i].w;
                vec4 c = uC[i];
                if (kind == GLYPH) {
                    if (dist >= c.x) continue;
                    float cs = cos(c.y);
                    float sn = sin(c.y);
                    vec2 q = vec2(cs * rel.x - sn * rel.y, sn * rel.x + cs * rel.y) / c.x;
                    vec2 st = q * 0.5 + 0.5;
                    vec4 sigil = texture(uSigils, vec2((c.w + st.x) / float(SIGILS), st.y));
                    float mask = sigil.a * env * c.z * ground;
                    light += mix(sigil.rgb, rgb, 0.35) * mask * 0.95;
                    // a soft bed of light under the sigil, and a little shade so it reads on bright stone
                    light += rgb * env * 0.16 * (1.0 - smoothstep(0.0, c.x, dist)) * ground;
                    burn = max(burn, 0.14 * mask);
                } else if (kind == SHOCK) {
                    float ring = 1.0 - smoothstep(0.0, max(c.y, 1.0), abs(dist - c.x));
                    float lead = smoothstep(c.x - c.y, c.x + c.y * 0.5, dist);
                    light += rgb * env * ring * (0.55 + 0.45 * lead) * (0.5 + 0.5 * c.z) * ground;
                } else if (kind == SCORCH) {
                    float sd = shapeDistance(i, p);
                    float n = texture(uNoise, p / 900.0).r;
                    float edge = sd + (n - 0.5) * 150.0 + (1.0 - c.x) * c.z;
                    float inside = 1.0 - smoothstep(-36.0, 36.0, edge);
                    if (inside <= 0.0) continue;
                    float crack = texture(uCracks, p / 720.0).r;
                    burn = max(burn, inside * env * 0.58 * ground);
                    float veins = crack * inside * (0.45 + 0.55 * c.y);
                    float rim = (1.0 - smoothstep(0.0, 70.0, abs(edge + 24.0))) * 0.45;
                    light += rgb * (veins + rim) * env * ground;
                } else {
                    float f = 1.0 - smoothstep(0.0, max(c.x, 1.0), dist);
                    light += rgb * c.y * env * f * f * 0.6 * ground;
                }
            }
            if (burn <= 0.002 && max(light.r, max(light.g, light.b)) <= 0.002) discard;
            float up = facingUp(world);
            if (up <= 0.0) discard;
            fragColor = vec4(light * up, burn * up);
        }
    """.trimIndent()

    /**
     * For each decal, the shape shader computes a signed distance sd (negative inside, every shape
     * grown by BODY = 80) and unions it with the square of half-width side around the origin,
     * where the fill coordinate is forced to 0. The fill coordinate, from 0 to 1, is compared with
     * progress: at progress 0.5, a fill of 0.3 lies fully inside the swept part and 0.6 lies
     * outside it. The fill alpha is capped at 0.5, then the rim goes over it, then a dark stroke
     * outside the edge, reduced by cover. A slot whose uF.w > 0.5 takes its god colours instead of
     * the red palette.
     */
    private val FRAGMENT = """
        #version 330 core

        in vec2 vUv;
        out vec4 fragColor;

        uniform sampler2D uDepth;
        uniform sampler2D uHeights;
        uniform int uHeightWidth;
        uniform int uHeightLength;
        uniform float uPlayerFloor;
        uniform vec2 uDepthUvOffset;
        uniform vec2 uDepthUvScale;
        uniform mat4 uInvViewProj;
        uniform int uCount;
        uniform vec4 uA[${MAX}];
        uniform vec4 uB[${MAX}];
        uniform vec4 uC[${MAX}];
        uniform vec4 uD[${MAX}];
        uniform vec4 uE[${MAX}];
        uniform vec4 uF[${MAX}];
        uniform vec4 uG[${MAX}];
        uniform ivec4 uT[${MAX * (WORDS_PER_DECAL / 4)}];

        const float TILE = 512.0;
        const float QUARTER_TURN = 1.5707963;
        const float STROKE = 8.0;
        const float GOD_GLOW = 70.0;
        const float GOD_FRONT = 0.05;
        const float FAR = 1e4;
        const float BODY = 80.0;
        const float GROUND_NEAR = 80.0;
        const float GROUND_FAR = 128.0;
        const float FILL_CAP = 0.5;
        const int SIGHT_FLAG = $SIGHT_FLAG;

        vec3 worldPosition(vec2 uv, float depth) {
            vec4 p = uInvViewProj * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
            return p.xyz / p.w;
        }

        vec3 worldAt(vec2 uv) {
            return worldPosition(uv, texture(uDepth, uDepthUvOffset + uv * uDepthUvScale).r);
        }

        float terrain(vec2 p, int plane) {
            vec2 t = clamp(p / TILE, vec2(0.0), vec2(float(uHeightWidth - 1), float(uHeightLength - 1)) - 0.001);
            ivec2 i = ivec2(floor(t));
            vec2 f = t - vec2(i);
            int row = plane * uHeightLength + i.y;
            float h00 = texelFetch(uHeights, ivec2(i.x, row), 0).r;
            float h10 = texelFetch(uHeights, ivec2(i.x + 1, row), 0).r;
            float h01 = texelFetch(uHeights, ivec2(i.x, row + 1), 0).r;
            float h11 = texelFetch(uHeights, ivec2(i.x + 1, row + 1), 0).r;
            return mix(mix(h00, h10, f.x), mix(h01, h11, f.x), f.y);
        }

        float near(float y, float floorY) {
            return 1.0 - smoothstep(GROUND_NEAR, GROUND_FAR, abs(y - floorY));
        }

        float facingUp(vec3 world) {
            vec2 texel = 1.0 / (vec2(textureSize(uDepth, 0)) * uDepthUvScale);
            vec3 r = worldAt(vUv + vec2(texel.x, 0.0));
            vec3 l = worldAt(vUv - vec2(texel.x, 0.0));
            vec3 u = worldAt(vUv + vec2(0.0, texel.y));
            vec3 d = worldAt(vUv - vec2(0.0, texel.y));
            vec3 dx = length(r - world) < length(world - l) ? r - world : world - l;
            vec3 dy = length(u - world) < length(world - d) ? u - world : world - d;
            vec3 n = cross(dx, dy);
            float len = length(n);
            if (len <= 0.0) return 0.0;
            return smoothstep(0.55, 0.7, abs(n.y) / len);
        }

        float boxDistance(vec2 p, vec2 h) {
            vec2 d = abs(p) - h;
            return length(max(d, 0.0)) + min(max(d.x, d.y), 0.0);
        }

        float edgeDistance(vec2 rel, float side) {
            return length(max(abs(rel) - vec2(side), 0.0));
        }

        float angularDistance(vec2 rel, vec2 toward, float deg) {
            if (deg >= 360.0) return -1e9;
            float len = length(rel);
            if (len < 1.0) return -1.0;
            float angle = acos(clamp(dot(rel, toward) / len, -1.0, 1.0));
            return len * sin(min(angle - radians(deg) * 0.5, QUARTER_TURN));
        }

        float segmentDistance(vec2 rel, vec2 dir, float len) {
            float t = clamp(dot(rel, dir) / max(len, 1.0), 0.0, 1.0);
            return length(rel - dir * len * t);
        }

        bool tileMarked(int i, vec2 p, vec2 window) {
            ivec2 t = ivec2(floor((p - window) / TILE));
            if (t.x < 0 || t.y < 0 || t.x >= $WINDOW_TILES || t.y >= $WINDOW_TILES) return false;
            int bit = t.y * $WINDOW_TILES + t.x;
            int word = bit >> 5;
            ivec4 words = uT[i * 2 + (word >> 2)];
            int value = words[word & 3];
            return ((value >> (bit & 31)) & 1) != 0;
        }

        bool tileCovered(int i, vec2 q, vec2 window, vec2 centre, float side) {
            return tileMarked(i, q, window) || all(lessThan(abs(q - centre), vec2(side)));
        }

        float tileSetOutside(int i, vec2 p, vec2 window, vec2 centre, float side) {
            vec2 cell = floor(p / TILE);
            vec2 f = p - cell * TILE;
            vec2 mid = (cell + 0.5) * TILE;
            float e = FAR;
            if (tileCovered(i, mid + vec2(-TILE, 0.0), window, centre, side)) e = min(e, f.x);
            if (tileCovered(i, mid + vec2(TILE, 0.0), window, centre, side)) e = min(e, TILE - f.x);
            if (tileCovered(i, mid + vec2(0.0, -TILE), window, centre, side)) e = min(e, f.y);
            if (tileCovered(i, mid + vec2(0.0, TILE), window, centre, side)) e = min(e, TILE - f.y);
            if (tileCovered(i, mid + vec2(-TILE, -TILE), window, centre, side)) e = min(e, length(f));
            if (tileCovered(i, mid + vec2(TILE, -TILE), window, centre, side)) e = min(e, length(vec2(TILE - f.x, f.y)));
            if (tileCovered(i, mid + vec2(-TILE, TILE), window, centre, side)) e = min(e, length(vec2(f.x, TILE - f.y)));
            if (tileCovered(i, mid + vec2(TILE, TILE), window, centre, side)) e = min(e, length(vec2(TILE) - f));
            return e;
        }

        float tileSetDistance(int i, vec2 p, vec2 window, vec2 centre, float side) {
            vec2 cell = floor(p / TILE);
            vec2 f = p - cell * TILE;
            vec2 mid = (cell + 0.5) * TILE;
            float e = TILE;
            if (!tileCovered(i, mid + vec2(-TILE, 0.0), window, centre, side)) e = min(e, f.x);
            if (!tileCovered(i, mid + vec2(TILE, 0.0), window, centre, side)) e = min(e, TILE - f.x);
            if (!tileCovered(i, mid + vec2(0.0, -TILE), window, centre, side)) e = min(e, f.y);
            if (!tileCovered(i, mid + vec2(0.0, TILE), window, centre, side)) e = min(e, TILE - f.y);
            if (!tileCovered(i, mid + vec2(-TILE, -TILE), window, centre, side)) e = min(e, length(f));
            if (!tileCovered(i, mid + vec2(TILE, -TILE), window, centre, side)) e = min(e, length(vec2(TILE - f.x, f.y)));
            if (!tileCovered(i, mid + vec2(-TILE, TILE), window, centre, side)) e = min(e, length(vec2(f.x, TILE - f.y)));
            if (!tileCovered(i, mid + vec2(TILE, TILE), window, centre, side)) e = min(e, length(vec2(TILE) - f));
            return -e;
        }

        void main() {
            if (uCount == 0) discard;
            vec2 uv = uDepthUvOffset + vUv * uDepthUvScale;
            float depth = texture(uDepth, uv).r;
            if (depth >= 1.0) discard;
            vec3 world = worldPosition(vUv, depth);
            vec2 p = world.xz;
            float aa = max(length(fwidth(p)) * 0.75, 1.0);
            float playerFloor = near(world.y, uPlayerFloor);
            int groundPlane = -1;
            float groundY = 0.0;
            float cover = 0.0;
            float fillA = 0.0;
            vec3 fillRgb = vec3(0.0);
            float rimA = 0.0;
            vec3 rimRgb = vec3(0.0);
            float strokeA = 0.0;
            for (int i = 0; i < uCount; i++) {
                vec4 e = uE[i];
                int code = int(e.z + 0.5);
                int plane = code >> 1;
                if (plane != groundPlane) {
                    groundPlane = plane;
                    groundY = terrain(p, plane);
                }
                float ground = max(near(world.y, groundY), max(near(world.y, e.w), playerFloor));
                if (ground <= 0.0) continue;
                vec4 a = uA[i];
                vec4 b = uB[i];
                vec4 c = uC[i];
                vec4 d = uD[i];
                int flags = int(b.w + 0.5);
                if ((flags & SIGHT_FLAG) != 0 && tileMarked(i, p, d.zw)) continue;
                int shape = int(a.x + 0.5);
                vec2 centre = a.yz;
                float side = a.w;
                vec2 dir = b.xy;
                float progress = b.z;
                vec2 rel = p - centre;
                float edge = edgeDistance(rel, side);
                float sd = 1e9;
                float fill = 0.0;
                if (shape == 0) {
                    vec2 toward = (flags & 2) != 0 ? -dir : dir;
                    sd = max(edge - c.x, angularDistance(rel, toward, c.y)) - BODY;
                    fill = edge / max(c.x, 1.0);
                } else if (shape == 1) {
                    float r = length(p - d.xy);
                    sd = r - c.x - BODY;
                    fill = r / max(c.x, 1.0);
                } else if (shape == 2) {
                    sd = max(c.x - edge, edge - c.y) - BODY;
                    fill = (edge - c.x) / max(c.y - c.x, 1.0);
                } else if (shape == 3) {
                    float reach = c.w + c.x;
                    float along = dot(rel, dir);
                    float across = rel.x * dir.y - rel.y * dir.x;
                    sd = boxDistance(vec2(along - reach * 0.5, across), vec2(reach * 0.5 + BODY, c.y * 0.5 + BODY));
                    if (c.z > 0.0) sd = min(sd, length(p - (centre + dir * reach)) - c.z - BODY);
                    fill = along / max(reach, 1.0);
                } else if (shape == 4) {
                    float len = length(rel);
                    sd = max(len - (c.w + c.x), angularDistance(rel, dir, c.y)) - BODY;
                    fill = len / max(c.w + c.x, 1.0);
                } else if (shape == 5) {
                    float reach = c.w + c.x;
                    sd = segmentDistance(rel, dir, reach) - c.y - BODY;
                    fill = dot(rel, dir) / max(reach, 1.0);
                } else if (shape == 6) {
                    if (tileMarked(i, p, c.xy)) {
                        sd = tileSetDistance(i, p, c.xy, centre, side);
                        fill = length((floor(p / TILE) + 0.5) * TILE - centre) / max(c.w, 1.0);
                    } else {
                        sd = tileSetOutside(i, p, c.xy, centre, side);
                    }
                }
                float footprint = boxDistance(rel, vec2(side));
                if (footprint < 0.0) fill = 0.0;
                sd = min(sd, footprint);
                float fade = e.x;
                float urgency = e.y;
                bool big = (code & 1) != 0;
                vec4 godLine = uF[i];
                if (godLine.w > 0.5) {
                    // a player's telegraph in its god's colour: a crisp line lifted off bright ground by a thin dark halo,
                    // a soft glow inside the edge, a 15% fill that sweeps toward the impact behind a brighter front, and a
                    // flash as the blow lands; red stays the enemies' own
                    bool lasting = godLine.w > 1.5;
                    float flash = uG[i].w;
                    float alive = (!lasting && progress >= 1.0) ? flash : 1.0;
                    float godInside = (1.0 - smoothstep(-aa, aa, sd)) * ground;
                    float halo = smoothstep(-aa, aa, sd) * (1.0 - smoothstep(2.0 * aa, 4.0 * aa, sd)) * ground;
                    strokeA = max(strokeA, 0.30 * fade * alive * halo);
                    if (godInside <= 0.0) continue;
                    float f = clamp(fill, 0.0, 1.0);
                    float band = 1.0 - smoothstep(2.0 * aa, 3.0 * aa, -sd);
                    float glow = 1.0 - smoothstep(aa, GOD_GLOW + aa, -sd);
                    float done = lasting ? 1.0 : 1.0 - smoothstep(progress - 0.02, progress + 0.02, f);
                    float front = (lasting || progress >= 1.0) ? 0.0 : (1.0 - smoothstep(0.0, GOD_FRONT, abs(f - progress))) * step(0.02, progress);
                    float ga = fade * alive * ((lasting ? 0.15 : 0.05 + 0.10 * done) + 0.14 * glow + 0.32 * flash) * godInside;
                    if (ga > fillA) {
                        fillA = ga;
                        fillRgb = mix(uG[i].xyz, vec3(1.0), 0.3 * flash);
                    }
                    float la = fade * alive * max((lasting ? 0.6 : 0.9) * band, 0.5 * front) * godInside;
                    if (la > rimA) {
                        rimA = la;
                        rimRgb = mix(godLine.xyz, vec3(1.0), 0.3 * front + 0.4 * flash);
                    }
                    continue;
                }
                float stroke = smoothstep(-aa, aa, sd) * (1.0 - smoothstep(STROKE, STROKE + 2.0 * aa, sd));
                strokeA = max(strokeA, 0.4 * fade * stroke * ground);
                float inside = (1.0 - smoothstep(-aa, aa, sd)) * ground;
                if (inside <= 0.0) continue;
                cover = max(cover, inside * fade);
                fill = clamp(fill, 0.0, 1.0);
                float rim = 1.0 - smoothstep(aa, 26.0 + aa, -sd);
                float filled = 1.0 - smoothstep(progress - 0.02, progress + 0.02, fill);
                float body = big ? 0.42 : 0.34;
                float fa = fade * (body + 0.10 * filled + 0.16 * urgency) * inside;
                if (fa > fillA) {
                    fillA = fa;
                    fillRgb = (big ? vec3(0.62, 0.0, 0.10) : vec3(0.78, 0.04, 0.03)) * (0.45 + 0.35 * urgency);
                }
                float ra = fade * (0.42 + 0.14 * urgency) * rim * inside;
                if (ra > rimA) {
                    rimA = ra;
                    rimRgb = big ? vec3(1.0, 0.10, 0.30) : vec3(1.0, 0.22, 0.16);
                }
            }
            fillA = min(fillA, FILL_CAP);
            strokeA *= 1.0 - cover;
            vec3 colour = fillRgb * fillA;
            float alpha = fillA;
            colour = rimRgb * rimA + colour * (1.0 - rimA);
            alpha = rimA + alpha * (1.0 - rimA);
            colour *= 1.0 - strokeA;
            alpha = strokeA + alpha * (1.0 - strokeA);
            if (alpha <= 0.002) discard;
            float up = facingUp(world);
            if (up <= 0.0) discard;
            fragColor = vec4(colour * up, alpha * up);
        }
    """.trimIndent()

    // ── ENTRY POINTS ────────────────────────────────────────────────────────────────────────────────────────────

    /** A one-line status for diagnostics. */
    fun state(): String =
        if (failed) "failed"
        else if (program == null) "idle"
        else "drawn $drawn frames, heights ${heightWidth}x$heightLength"

    /**
     * Paint every live footprint for this frame over the supplied depth texture. [viewProjection] projects each
     * footprint's corners to bound the scissor box; [inverseViewProjection] lets the shaders rebuild world
     * positions from depth. Shape data is uploaded relative to the map region's base.
     */
    fun draw(
        depthTexture: Int,
        viewProjection: FloatArray,
        inverseViewProjection: FloatArray,
        vx: Int, vy: Int, vw: Int, vh: Int,
        depthUvOffsetX: Float, depthUvOffsetY: Float,
        depthUvScaleX: Float, depthUvScaleY: Float,
        // stencil bits whose set pixels the passes leave untouched
        skipStencilBits: Int = 0
    ) {
        // A failed shape program stops the ground pass too, since that pass runs only from here.
        if (failed) return
        // Warmup runs before any live list is checked, so it can happen on an empty frame. warm
        // sets warmed itself, and clears it again if the heightmap is not ready yet.
        if (warmupDue()) warm(depthTexture, inverseViewProjection, vx, vy, depthUvOffsetX, depthUvOffsetY, depthUvScaleX, depthUvScaleY)
        // Without a loaded region or its base, no local frame exists, so nothing can be placed.
        val region = Resource.mapRegion ?: return
        val base = region.baseCoordinates ?: return
        // The base tile coordinates become world units (×512). Every uploaded position is made
        // relative to them because the shaders index the heightmap from local origin 0, dividing
        // by TILE.
        val baseX = base.x * 512.0
        val baseY = base.y * 512.0
        // One timestamp drives list selection, progress, fades and envelopes for the whole frame,
        // so all passes agree.
        val nowMs = System.currentTimeMillis()
        val decals = EnemyDecals.current(nowMs)
        val power = EnemyDecals.currentPower(nowMs)
        val grounds = EnemyDecals.currentGround(nowMs)
        // With nothing live, no program is built and no GL state is touched.
        if (decals.isEmpty() && power.isEmpty() && grounds.isEmpty()) return
        // Builds the shape program on first use. A failure sets failed and skips this and every
        // later frame.
        val prog = ready() ?: return
        // This also re-uploads the height texture when the scene's height arrays have changed
        // identity since the last upload.
        if (!heightsReady()) return // no usable heightmap yet: no floor tests possible this frame
        // The local player's y coordinate, used as a second floor height. When it is null,
        // NO_FLOOR goes to the shaders so the player-floor term is always zero.
        val floor = PlayerUpdate.MY_PLAYER?.absolutePosition?.coords?.y
        var anyDrawn = false
        if (decals.isNotEmpty()) {
            // Enemy decals, then power decals, then ground effects, each drawn as its own blended
            // triangle, so later passes composite over earlier ones. Both batch calls reuse the
            // same uniform arrays, which works because each pass uploads them before it draws.
            anyDrawn = batch(decals, prog, baseX, baseY, nowMs, floor, depthTexture, viewProjection, inverseViewProjection, vx, vy, vw, vh, depthUvOffsetX, depthUvOffsetY, depthUvScaleX, depthUvScaleY, skipStencilBits)
        }
        if (power.isNotEmpty()) {
            // The call comes before `|| anyDrawn` so it always runs; with the operands swapped,
            // short-circuiting would skip the draw once an earlier pass had drawn.
            anyDrawn = batch(power, prog, baseX, baseY, nowMs, floor, depthTexture, viewProjection, inverseViewProjection, vx, vy, vw, vh, depthUvOffsetX, depthUvOffsetY, depthUvScaleX, depthUvScaleY, skipStencilBits) || anyDrawn
        }
        if (grounds.isNotEmpty()) {
            // Same ordering as above. groundPass builds its own program and returns false if that
            // build has failed.
            anyDrawn = groundPass(grounds, baseX, baseY, nowMs, floor, depthTexture, viewProjection, inverseViewProjection, vx, vy, vw, vh, depthUvOffsetX, depthUvOffsetY, depthUvScaleX, depthUvScaleY, skipStencilBits) || anyDrawn
        }
        // At most one increment per frame, however many passes drew.
        if (anyDrawn) drawn++
    }

    /** One shape pass over [decals] (enemy telegraphs on the red palette, player windups on theirs). */
    private fun batch(
        decals: List<EnemyDecals.Live>, prog: ShaderProgram, baseX: Double, baseY: Double,
        nowMs: Long, floor: Float?, depthTexture: Int, viewProjection: FloatArray, inverseViewProjection: FloatArray,
        vx: Int, vy: Int, vw: Int, vh: Int,
        depthUvOffsetX: Float, depthUvOffsetY: Float, depthUvScaleX: Float, depthUvScaleY: Float,
        skipStencilBits: Int
    ): Boolean {
        // The rectangle starts inverted, so the first projected corner sets all four edges and
        // every later one can only widen it.
        var count = 0
        rect[0] = Double.MAX_VALUE; rect[1] = Double.MAX_VALUE
        rect[2] = -Double.MAX_VALUE; rect[3] = -Double.MAX_VALUE
        var wholeView = false
        // Every bitmask word is cleared first, because tile-set packing ORs bits in and sight
        // masks overwrite only the slots that have one.
        tiles.fill(0)
        for (live in decals) {
            // Beyond MAX slots, the rest of the list is dropped for this frame; list order decides
            // which decals survive.
            if (count >= MAX) break
            val shape = live.shape
            // bounds is [minX, minY, maxX, maxY] in world units. The shape's y axis is the world z
            // axis, hence the renaming to Z once made local.
            val bounds = shape.bounds()
            val minX = bounds[0] - baseX
            val minZ = bounds[1] - baseY
            val maxX = bounds[2] - baseX
            val maxZ = bounds[3] - baseY
            // The owning NPC's foot height, possibly null. It widens the projected height range
            // and becomes the shader's second floor (uE.w).
            val floorY = EnemyDecals.footY(live.npcIndex)
            // the ground height range under the footprint
            var haveY = false
            var minGroundY = 0.0
            var maxGroundY = 0.0
            // 0..HEIGHT_SAMPLES inclusive gives a 4×4 grid of 16 samples that includes both edges.
            // For minX 0 and maxX 1536 the x samples are 0, 512, 1024 and 1536.
            for (sx in 0..HEIGHT_SAMPLES) {
                for (sz in 0..HEIGHT_SAMPLES) {
                    // Null when there is no scene or no heightmap for the plane. Such samples are
                    // skipped rather than counted as zero.
                    val h = groundHeight(
                        live.plane,
                        minX + (maxX - minX) * sx / HEIGHT_SAMPLES,
                        minZ + (maxZ - minZ) * sz / HEIGHT_SAMPLES
                    ) ?: continue
                    if (!haveY) { minGroundY = h; maxGroundY = h; haveY = true }
                    else { minGroundY = min(minGroundY, h); maxGroundY = max(maxGroundY, h) }
                }
            }
            if (!haveY) continue // no heightmap under the footprint: skip the decal
            // The height range is widened by the NPC foot height and the player floor where they
            // exist. Ground 100..300 with a foot at 400 and no player gives 100..400; after the
            // ±GROUND_FAR margin, the projected box spans -28..528.
            val heightMin = listOfNotNull(floorY, floor.takeIf { floor != null }).fold(minGroundY) { y, floor -> min(y, floor.toDouble()) }
            val heightMax = listOfNotNull(floorY, floor.takeIf { floor != null }).fold(maxGroundY) { y, floor -> max(y, floor.toDouble()) }
            // If any corner lies behind the camera, the rectangle is unreliable, so the pass is
            // scissored to the whole viewport instead of dropping the decal.
            if (!project(minX, maxX, minZ, maxZ, heightMin - GROUND_FAR, heightMax + GROUND_FAR, viewProjection)) wholeView = true
            // The sight mask is computed once per live decal and cached on it. sightFound records
            // that the computation ran even when it produced null.
            if (!live.sightFound) { live.sightFound = true; live.sight = DecalSight.mask(shape, live.plane) }
            val sight = live.sight
            // Base float index of this slot in every vec4 array, four floats per decal.
            val o = count * 4
            shapeOrigins[o] = shape.shape.toFloat()
            shapeOrigins[o + 1] = (shape.originX - baseX).toFloat()
            shapeOrigins[o + 2] = (shape.originY - baseY).toFloat()
            shapeOrigins[o + 3] = shape.half.toFloat()
            shapeDirections[o] = shape.dirX.toFloat()
            shapeDirections[o + 1] = shape.dirY.toFloat()
            // Sweep progress, compared in the shader with each pixel's fill coordinate to mark the
            // part already swept.
            shapeDirections[o + 2] = live.progress(nowMs).toFloat()
            shapeDirections[o + 3] = (shape.flags or (if (sight != null) SIGHT_FLAG else 0)).toFloat()
            shapeAims[o] = (shape.aimX - baseX).toFloat()
            shapeAims[o + 1] = (shape.aimY - baseY).toFloat()
            // Zero window origin unless a sight mask below sets one; the shader reads it only when
            // SIGHT_FLAG is set.
            shapeAims[o + 2] = 0f
            shapeAims[o + 3] = 0f
            when (shape.shape) {
                // Shape 3: the shader takes reach = front + param(0), and boxWidth() replaces
                // param(1) as the full box width. A positive param(2) adds a disc of that radius
                // at the far end.
                3 -> {
                    shapeExtents[o] = shape.param(0).toFloat()
                    shapeExtents[o + 1] = shape.boxWidth().toFloat()
                    shapeExtents[o + 2] = shape.param(2).toFloat()
                    shapeExtents[o + 3] = shape.front.toFloat()
                }
                6 -> {
                    // pack the tile set into a 16x16 bitmask whose window starts at the lowest marked tile
                    val cells = shape.tileList()
                    // An empty tile list yields origin (0, 0) and no bits set.
                    val ox = cells.minOfOrNull { it[0] } ?: 0
                    val oy = cells.minOfOrNull { it[1] } ?: 0
                    for (cell in cells) {
                        val cx = cell[0] - ox
                        val cy = cell[1] - oy
                        // Only tiles that fit the window are packed. Offsets cannot be negative
                        // because the origin is the minimum, but any tile 16 or more steps away is
                        // dropped.
                        if (cx >= WINDOW_TILES || cy >= WINDOW_TILES) continue
                        val bit = cy * WINDOW_TILES + cx
                        // The slot's first word plus bit / 32.
                        val word = count * WORDS_PER_DECAL + (bit ushr 5)
                        tiles[word] = tiles[word] or (1 shl (bit and 31))
                    }
                    // The window origin goes from tile index to local world units, for the
                    // shader's tileMarked lookups (uC.xy).
                    shapeExtents[o] = (ox * TILE - baseX).toFloat()
                    shapeExtents[o + 1] = (oy * TILE - baseY).toFloat()
                    shapeExtents[o + 2] = 0f
                    // tileReach divides the distance from a tile's centre to the shape centre in
                    // the shader, so the fill sweeps outward across the tile set.
                    shapeExtents[o + 3] = shape.tileReach().toFloat()
                }
                else -> {
                    // The remaining shapes pass their three parameters through unchanged, with
                    // front in w; the shader adds front to param(0) as the reach for shapes 3, 4
                    // and 5.
                    shapeExtents[o] = shape.param(0).toFloat()
                    shapeExtents[o + 1] = shape.param(1).toFloat()
                    shapeExtents[o + 2] = shape.param(2).toFloat()
                    shapeExtents[o + 3] = shape.front.toFloat()
                }
            }
            if (sight != null) {
                // The sight mask replaces this slot's bitmask words, including any tile-set bits
                // packed just above, and brings its own window origin.
                sight.words.copyInto(tiles, count * WORDS_PER_DECAL)
                shapeAims[o + 2] = (sight.windowX * TILE - baseX).toFloat()
                shapeAims[o + 3] = (sight.windowY * TILE - baseY).toFloat()
            }
            shapeTimings[o] = live.fade(nowMs).toFloat()
            shapeTimings[o + 1] = live.urgency(nowMs).toFloat()
            // Big flag in bit 0 and plane in the bits above it: big on plane 2 gives 1 + 4 = 5.
            // The shader recovers plane = 5 >> 1 = 2 and big = 5 & 1 = 1; the plane is clamped so
            // the heightmap row stays in the texture.
            shapeTimings[o + 2] = ((if (live.big) 1 else 0) + 2 * live.plane.coerceIn(0, PLANES - 1)).toFloat()
            // NO_FLOOR puts the floor 1e9 away from any pixel, so near() returns zero for this
            // term.
            shapeTimings[o + 3] = floorY?.toFloat() ?: NO_FLOOR
            if (live.god) {
                // a player's telegraph: a crisp line, a faint fill that whitens on its flash
                outlineColours[o] = (live.outline shr 16 and 0xFF) / 255f
                outlineColours[o + 1] = (live.outline shr 8 and 0xFF) / 255f
                outlineColours[o + 2] = (live.outline and 0xFF) / 255f
                // The shader tests w > 0.5 for god colours and w > 1.5 for a lasting zone, which
                // has no sweep or flash-out.
                outlineColours[o + 3] = if (live.lasting) 2f else 1f
                fillColours[o] = (live.fill shr 16 and 0xFF) / 255f
                fillColours[o + 1] = (live.fill shr 8 and 0xFF) / 255f
                fillColours[o + 2] = (live.fill and 0xFF) / 255f
                // The flash both gates a finished windup's visibility and whitens its fill and rim
                // in the shader.
                fillColours[o + 3] = live.flash(nowMs).toFloat()
            } else {
                // enemy telegraph: w = 0 keeps the shader on the red palette
                outlineColours[o] = 0f; outlineColours[o + 1] = 0f
                outlineColours[o + 2] = 0f; outlineColours[o + 3] = 0f
                fillColours[o] = 0f; fillColours[o + 1] = 0f
                fillColours[o + 2] = 0f; fillColours[o + 3] = 0f
            }
            count++
        }
        // Every decal was skipped (for example, no heightmap under any), so no GL work is done.
        if (count == 0) return false
        // A box that is empty after clamping (all footprints off one side of the view) skips the
        // pass.
        if (!scissorRect(wholeView, vx, vy, vw, vh)) return false
        // The box's corners become x, y, width and height for the scissor.
        pass(prog, depthTexture, inverseViewProjection, box[0], box[1], box[2] - box[0], box[3] - box[1], count, floor ?: NO_FLOOR, depthUvOffsetX, depthUvOffsetY, depthUvScaleX, depthUvScaleY, skipStencilBits)
        return true
    }

    /** Fills [box] with the whole viewport or the projected rectangle; false when the box is empty. */
    private fun scissorRect(wholeView: Boolean, vx: Int, vy: Int, vw: Int, vh: Int): Boolean {
        // Used when a footprint corner fell behind the camera.
        if (wholeView) {
            box[0] = vx; box[1] = vy
            box[2] = vx + vw; box[3] = vy + vh
        } else {
            // Edges are clamped to the viewport and rounded outward so partly covered pixels are
            // kept. With vw 1000, a left edge of 0.1234 gives 123 and a right edge of 0.5678 gives
            // 568.
            box[0] = vx + floor(rect[0].coerceIn(0.0, 1.0) * vw).toInt()
            box[1] = vy + floor(rect[1].coerceIn(0.0, 1.0) * vh).toInt()
            box[2] = vx + ceil(rect[2].coerceIn(0.0, 1.0) * vw).toInt()
            box[3] = vy + ceil(rect[3].coerceIn(0.0, 1.0) * vh).toInt()
        }
        // False when both x edges clamp to the same side, such as a footprint entirely right of
        // the view (both become 1.0).
        return box[2] > box[0] && box[3] > box[1]
    }

    // ── WARMUP: everything the first live draw touches, built now ────────────────────────────────────────────────

    /** True while the renderer has not warmed up yet and decals may soon be needed. */
    fun warmupDue(): Boolean = !warmed && !failed && EnemyClient.decals &&
        (powersWarmDue || EnemyNet.enabled && (EnemyNet.serverAnnounced || EnemyNet.engaged()))

    /** Set when player powers need the renderer warmed up. */
    @JvmField @Volatile var powersWarmDue = false

    /**
     * Builds the power ground program, its textures and the vertex array ahead of the first ground effect.
     * Returns 1 when it did the work, else 0. Main thread (needs the GL context).
     */
    fun warmUpPower(): Int {
        // Nothing to do once the program exists or its build has failed; the 0/1 result tells the
        // caller whether work was done.
        if (groundProgram != null || groundFailed) return 0
        val t = System.nanoTime()
        // Compiles the ground program and builds its three textures.
        groundReady() ?: return 0
        // The ground pass also needs the vertex array, and the shape program that normally creates
        // it may not have been built yet.
        if (vertexArray == 0) vertexArray = GLWrapper.genVertexArrays()
        System.err.println("[EnemyDecals] power ground pass ready in ${(System.nanoTime() - t) / 1_000_000} ms")
        return 1
    }

    /** The ground program plus its sigil atlas, crack and noise textures, built once; null after a failure. */
    private fun groundReady(): ShaderProgram? {
        // Cached after the first success.
        groundProgram?.let { return it }
        if (groundFailed) return null
        return try {
            // The program is stored only after all three textures are built. Any exception from
            // the compile, the atlas build or the texture loads sets groundFailed and returns null
            // from then on.
            val built = ShaderProgram.create(ShaderResources.loadText(VERTEX), GROUND_FRAGMENT)
            sigilAtlas = sigilAtlas()
            crackTexture = VfxRibbons.greyTexture("/vfx/textures/crack_scorch.png")
            noiseTexture = VfxRibbons.greyTexture("/vfx/textures/noise_fbm.png")
            groundProgram = built
            built
        } catch (e: Exception) {
            groundFailed = true
            System.err.println("[EnemyDecals] power ground effects disabled: ${e.message ?: e}")
            null
        }
    }

    /**
     * Builds the sigil atlas texture, one 512px slot per sigil: shipped art where it is found, otherwise a
     * drawn placeholder.
     */
    private fun sigilAtlas(): Int {
        // One 512-pixel square per sigil side by side: three sigils give a 1536×512 atlas.
        val atlas = BufferedImage(SIGIL_SIZE * EnemyDecals.SIGILS.size, SIGIL_SIZE, BufferedImage.TYPE_INT_ARGB)
        val g = atlas.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The slot index matches the order of EnemyDecals.SIGILS, which is also the index the
        // ground shader selects with uC.w.
        EnemyDecals.SIGILS.forEachIndexed { slot, god ->
            val x = slot * SIGIL_SIZE
            val art = sigilImage(god)
            if (art != null) g.drawImage(art, x, 0, SIGIL_SIZE, SIGIL_SIZE, null) else drawnSigil(g, x, slot)
        }
        g.dispose()
        // Off-heap buffer of width × height × 4 bytes. Every byte is written below, and the
        // finally block frees it even if a GL call throws.
        val pixels = MemoryUtil.memAlloc(atlas.width * atlas.height * 4)
        return try {
            val data = atlas.getRGB(0, 0, atlas.width, atlas.height, null, 0, atlas.width)
            for (argb in data) {
                // ARGB ints are rewritten as R, G, B, A bytes to match GL_RGBA / GL_UNSIGNED_BYTE.
                // Rows go top first, so the image's top row lands at texture v = 0.
                pixels.put((argb shr 16 and 0xFF).toByte()).put((argb shr 8 and 0xFF).toByte())
                    .put((argb and 0xFF).toByte()).put((argb ushr 24).toByte())
            }
            // flip sets the limit to the bytes written, which texImage2D reads as the upload size.
            pixels.flip()
            val texture = GLWrapper.genTextures()
            // Built on unit 2, the unit the ground pass binds the atlas to; unit 0 is made active
            // again before returning.
            GLWrapper.activeTexture(GL13.GL_TEXTURE2)
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, texture)
            GLWrapper.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, atlas.width, atlas.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels)
            // Mipmaps with trilinear minification keep the sigil readable when it covers few
            // pixels on screen.
            GLWrapper.generateMipmap(GL11.GL_TEXTURE_2D)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, 0)
            GLWrapper.activeTexture(GL13.GL_TEXTURE0)
            texture
        } finally {
            MemoryUtil.memFree(pixels)
        }
    }

    /** A god's 512px cel: art at `/vfx/textures/sigil_<god>.png` (or in the folder named by a system property)
     *  replaces the drawn placeholder. */
    private fun sigilImage(god: String): BufferedImage? {
        val file = "sigil_$god.png"
        // If the resource exists, whatever ImageIO.read returns (even null) is the result and the
        // directory is not tried. A read exception here propagates and disables the ground pass
        // through groundReady's catch.
        EnemyDecalRenderer::class.java.getResourceAsStream("/vfx/textures/$file")?.use { return ImageIO.read(it) }
        // Art is next looked for in the directory named by this system property; without it the
        // drawn placeholder is used.
        val dir = System.getProperty("obnoria.vfx.sigils") ?: return null
        val on = File(dir, file)
        // File read failures are swallowed and fall back to the placeholder.
        return if (on.isFile) runCatching { ImageIO.read(on) }.getOrNull() else null
    }

    /** A drawn placeholder sigil: two rings, alternating spokes and a ring of ticks, in near-opaque white. */
    private fun drawnSigil(g: Graphics2D, x: Int, slot: Int) {
        // Centre of the slot in pixels (256), measured from the slot's left edge x.
        val c = SIGIL_SIZE / 2.0
        g.color = Color(255, 255, 255, 230)
        g.stroke = BasicStroke(9f)
        // Outer ring inset 14 px on each side, with a 9 px stroke.
        g.drawOval(x + 14, 14, SIGIL_SIZE - 28, SIGIL_SIZE - 28)
        g.stroke = BasicStroke(5f)
        // Inner ring inset 44 px, with a 5 px stroke, which also stays in effect for the spokes
        // and ticks below.
        g.drawOval(x + 44, 44, SIGIL_SIZE - 88, SIGIL_SIZE - 88)
        // The spoke count grows with the slot, so each placeholder differs: slot 0 gets 3, slot 2
        // gets 5.
        val spokes = 3 + slot
        for (i in 0 until spokes * 2) {
            val a = i * PI / spokes.toDouble()
            val inner = if (i % 2 == 0) 0.18 else 0.42
            g.drawLine((x + c + cos(a) * c * inner).toInt(), (c + sin(a) * c * inner).toInt(),
                       (x + c + cos(a) * c * 0.64).toInt(), (c + sin(a) * c * 0.64).toInt())
        }
        for (i in 0 until 24) { // the ring of ticks between the spokes and the inner circle
            // 24 ticks, 15° apart, from 0.72 to 0.80 of the radius.
            val a = i * PI / 12.0
            g.drawLine((x + c + cos(a) * c * 0.72).toInt(), (c + sin(a) * c * 0.72).toInt(),
                       (x + c + cos(a) * c * 0.80).toInt(), (c + sin(a) * c * 0.80).toInt())
        }
    }

    /** One fullscreen pass painting every live ground effect (glyphs, shocks, scorches and glows). */
    private fun groundPass(
        grounds: List<EnemyDecals.Ground>, baseX: Double, baseY: Double, nowMs: Long, floor: Float?,
        depthTexture: Int, viewProjection: FloatArray, inverseViewProjection: FloatArray,
        vx: Int, vy: Int, vw: Int, vh: Int,
        depthUvOffsetX: Float, depthUvOffsetY: Float, depthUvScaleX: Float, depthUvScaleY: Float,
        skipStencilBits: Int
    ): Boolean {
        // The ground program may be built here on first use if warmUpPower never ran.
        val prog = groundReady() ?: return false
        var count = 0
        rect[0] = Double.MAX_VALUE; rect[1] = Double.MAX_VALUE
        rect[2] = -Double.MAX_VALUE; rect[3] = -Double.MAX_VALUE
        var wholeView = false
        for (ground in grounds) {
            if (count >= GROUND_MAX) break
            // Effects scheduled for the future are skipped without taking a slot.
            if (nowMs < ground.startMs) continue
            val bounds = ground.bounds()
            val minX = bounds[0] - baseX
            val minZ = bounds[1] - baseY
            val maxX = bounds[2] - baseX
            val maxZ = bounds[3] - baseY
            // The range starts inverted, so it stays inverted (min > max) when no sample finds a
            // heightmap.
            var minY = Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            for (sx in 0..HEIGHT_SAMPLES) {
                for (sz in 0..HEIGHT_SAMPLES) {
                    val h = groundHeight(
                        ground.plane,
                        minX + (maxX - minX) * sx / HEIGHT_SAMPLES,
                        minZ + (maxZ - minZ) * sz / HEIGHT_SAMPLES
                    ) ?: continue
                    minY = min(minY, h)
                    maxY = max(maxY, h)
                }
            }
            if (minY > maxY) continue // no heightmap under the effect: skip it
            // The player floor is included because the ground shader also accepts pixels near it.
            // Unlike the shape pass, no NPC foot height is involved.
            if (floor != null) { minY = min(minY, floor.toDouble()); maxY = max(maxY, floor.toDouble()) }
            if (!project(minX, maxX, minZ, maxZ, minY - GROUND_FAR, maxY + GROUND_FAR, viewProjection)) wholeView = true
            // A faded-out or unpaintable effect gives its slot to the next one, but its projection
            // has already widened the scissor rectangle.
            if (!groundUniforms(ground, count, baseX, baseY, nowMs)) continue
            count++
        }
        if (count == 0 || !scissorRect(wholeView, vx, vy, vw, vh)) return false
        // save the caller's blend and scissor state
        val srcRgb = GL33.glGetInteger(GL14.GL_BLEND_SRC_RGB)
        val dstRgb = GL33.glGetInteger(GL14.GL_BLEND_DST_RGB)
        val srcAlpha = GL33.glGetInteger(GL14.GL_BLEND_SRC_ALPHA)
        val dstAlpha = GL33.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
        val scissored = GL33.glIsEnabled(GL11.GL_SCISSOR_TEST)
        GL33.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox)
        // The fullscreen triangle must cover every pixel regardless of scene depth or winding.
        GLWrapper.disable(GL11.GL_DEPTH_TEST)
        GLWrapper.disable(GL11.GL_CULL_FACE)
        // the same stencil skip as `pass`
        if (skipStencilBits != 0) {
            GLWrapper.enable(GL11.GL_STENCIL_TEST)
            GLWrapper.stencilMask(0)
            GLWrapper.stencilFunc(GL11.GL_EQUAL, 0, skipStencilBits)
        } else GLWrapper.disable(GL11.GL_STENCIL_TEST)
        GLWrapper.enable(GL11.GL_SCISSOR_TEST)
        // Only the projected union of the effect footprints runs the shader.
        GLWrapper.scissor(box[0], box[1], box[2] - box[0], box[3] - box[1])
        GLWrapper.enable(GL11.GL_BLEND)
        // Premultiplied blending: dst = src + dst × (1 − srcAlpha). A burn of 0.5 with no light
        // halves the ground's colour, and light is added on top.
        GLWrapper.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA)
        prog.bind()
        // Units 4 down to 0, ending with unit 0 active so later texture binds by the caller land
        // where expected.
        GLWrapper.activeTexture(GL13.GL_TEXTURE4)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, noiseTexture)
        GLWrapper.activeTexture(GL13.GL_TEXTURE3)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, crackTexture)
        GLWrapper.activeTexture(GL13.GL_TEXTURE2)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, sigilAtlas)
        GLWrapper.activeTexture(GL13.GL_TEXTURE1)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, heightTexture)
        GLWrapper.activeTexture(GL13.GL_TEXTURE0)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, depthTexture)
        prog.setUniform("uDepth", 0)
        prog.setUniform("uHeights", 1)
        prog.setUniform("uSigils", 2)
        prog.setUniform("uCracks", 3)
        prog.setUniform("uNoise", 4)
        prog.setUniform("uHeightWidth", heightWidth)
        prog.setUniform("uHeightLength", heightLength)
        // A missing player floor becomes NO_FLOOR, which zeroes the shader's player-floor term.
        prog.setUniform("uPlayerFloor", floor ?: NO_FLOOR)
        prog.setUniform("uDepthUvOffset", depthUvOffsetX, depthUvOffsetY)
        prog.setUniform("uDepthUvScale", depthUvScaleX, depthUvScaleY)
        GLWrapper.uniformMatrix4fv(prog.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        prog.setUniform("uCount", count)
        // Only count vec4s per array are uploaded. The shader loops to uCount, so stale slots
        // beyond it are never read.
        GLWrapper.uniform4fv(prog.getArrayUniformLocation("uA"), groundParams, count)
        GLWrapper.uniform4fv(prog.getArrayUniformLocation("uB"), groundColours, count)
        GLWrapper.uniform4fv(prog.getArrayUniformLocation("uC"), groundValues, count)
        GLWrapper.uniform4fv(prog.getArrayUniformLocation("uD"), groundOrigins, count)
        GLWrapper.uniform4fv(prog.getArrayUniformLocation("uE"), groundDirections, count)
        GLWrapper.uniform4fv(prog.getArrayUniformLocation("uF"), groundExtents, count)
        GLWrapper.uniform4fv(prog.getArrayUniformLocation("uG"), groundAims, count)
        GLWrapper.bindVertexArray(vertexArray)
        GLWrapper.drawArrays(GL11.GL_TRIANGLES, 0, 3)
        // Every unit is unbound in the same top-down order, leaving unit 0 active.
        for (unit in intArrayOf(GL13.GL_TEXTURE4, GL13.GL_TEXTURE3, GL13.GL_TEXTURE2, GL13.GL_TEXTURE1, GL13.GL_TEXTURE0)) {
            GLWrapper.activeTexture(unit)
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, 0)
        }
        // restore the caller's blend functions
        GLWrapper.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha)

        GLWrapper.scissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3])
        if (!scissored) GLWrapper.disable(GL11.GL_SCISSOR_TEST)
        // With a skip mask, the stencil write mask is set back to all bits and the test is
        // disabled.
        if (skipStencilBits != 0) {
            GLWrapper.stencilMask(ALL_STENCIL_BITS)
            GLWrapper.disable(GL11.GL_STENCIL_TEST)
        }
        return true
    }

    /** Packs one ground effect into slot [i]; false when it has faded out or has no paintable shape. */
    private fun groundUniforms(ground: EnemyDecals.Ground, i: Int, baseX: Double, baseY: Double, nowMs: Long): Boolean {
        val o = i * 4
        // Negative once the end has passed, which drives the fade-out factor to zero.
        val age = (nowMs - ground.startMs).toDouble()
        val remaining = (ground.endMs - nowMs).toDouble()
        // At least 1 ms, so the progress divisions below are defined for zero-length effects.
        val life = (ground.endMs - ground.startMs).toDouble().coerceAtLeast(1.0)
        // Kind 2 is the scorch kind in the shader, so it lingers with the longer fade-out.
        val outMs = if (ground.kind == 2) SCORCH_FADE_OUT_MS else GROUND_FADE_OUT_MS
        // Eased fade-in times eased fade-out. At age 70 ms with 1 s left: smooth(0.5) × smooth(1)
        // = 0.5 × 1 = 0.5.
        val live = (smooth((age / GROUND_FADE_IN_MS).coerceIn(0.0, 1.0)) * smooth((remaining / outMs).coerceIn(0.0, 1.0))).toFloat()
        // Below the shader's own discard threshold the effect would contribute nothing visible, so
        // its slot is not spent.
        if (live <= 0.002f) return false
        groundParams[o] = ground.kind.toFloat()
        groundParams[o + 1] = (ground.x - baseX).toFloat()
        groundParams[o + 2] = (ground.y - baseY).toFloat()
        // Clamped so the shader's row index (plane × length + z) stays inside the four stacked
        // blocks.
        groundParams[o + 3] = ground.plane.coerceIn(0, PLANES - 1).toFloat()
        groundColours[o] = (ground.rgb shr 16 and 0xFF) / 255f
        groundColours[o + 1] = (ground.rgb shr 8 and 0xFF) / 255f
        groundColours[o + 2] = (ground.rgb and 0xFF) / 255f
        groundColours[o + 3] = live
        val seconds = age / 1000.0
        when (ground.kind) {
            0 -> {
                groundValues[o] = ground.radius.toFloat()
                // Rotation in radians from spin in degrees per second: a spin of 90 after 2 s
                // gives 180°, which is π.
                groundValues[o + 1] = Math.toRadians(ground.spin * seconds).toFloat()
                // With a pulse, intensity swings between 0.56 and 1.0 of peak at pulseHz; without
                // one it stays at peak.
                groundValues[o + 2] = (ground.peak * if (ground.pulseHz > 0f) 0.78 + 0.22 * sin(2 * PI * ground.pulseHz * seconds) else 1.0).toFloat()
                // Atlas slot index; the shader samples u = (slot + st.x) / SIGILS.
                groundValues[o + 3] = ground.sigil.toFloat()
            }
            1 -> {
                // Ring progress over the effect's life, clamped so late frames hold the end state.
                val t = (age / life).coerceIn(0.0, 1.0)
                // Ease-out: t = 0.5 gives 0.75, so the ring covers three quarters of its travel by
                // mid-life. From radius 200 to 1000 that is 800.
                val eased = 1 - (1 - t) * (1 - t)
                groundValues[o] = (ground.radius + (ground.toRadius - ground.radius) * eased).toFloat()
                // Half band width from a width of at least 8, narrowing to half of that by the
                // end: width 40 gives 20 at the start and 10 at t = 1.
                groundValues[o + 1] = (ground.width.coerceAtLeast(8) * 0.5 * (1 - 0.5 * t)).toFloat() // the band relaxes as it travels
                groundValues[o + 2] = (1 - t).toFloat() // the leading edge's brightness
                groundValues[o + 3] = 0f
            }
            3 -> {
                // Kind 3 is a radial glow that reaches peak over the first 15% of its life and
                // eases back out over the rest.
                val t = (age / life).coerceIn(0.0, 1.0)
                groundValues[o] = ground.radius.toFloat()
                // At t = 0.075, smooth(0.5) gives half of peak on the way up; at t = 0.575, (0.425
                // / 0.85) = 0.5 gives 1 − 0.5, also half, on the way down.
                groundValues[o + 1] = (ground.peak * if (t < 0.15) smooth(t / 0.15) else 1 - smooth((t - 0.15) / 0.85)).toFloat()
                groundValues[o + 2] = 0f
                groundValues[o + 3] = 0f
            }
            else -> {
                // shape-based effects: the DecalShape's fields for the shader's shapeDistance, plus growth and pulse
                val shape = ground.shape ?: return false
                // Tile sets are rejected because the ground shader has no tile masks to evaluate
                // them.
                if (shape.shape == 6) return false
                val bounds = shape.bounds()
                // Growth from 0 to 1 over growMs. The shader pushes the edge out by (1 − growth) ×
                // the half-extent, so the shape spreads from inside; without growMs it starts at
                // full size.
                groundValues[o] = if (ground.growMs > 0) smooth((age / ground.growMs).coerceIn(0.0, 1.0)).toFloat() else 1f
                // The pulse runs between 0 and 1 at 1.1 cycles per second and brightens the
                // cracks; without a pulse the value stays at 0.6.
                groundValues[o + 1] = if (ground.pulse) (0.5 + 0.5 * sin(Math.PI * 2.2 * seconds)).toFloat() else 0.6f
                // Half the larger side of the bounds: 1000 × 600 gives 500, so at growth 0.5 the
                // edge is pushed out by 250.
                groundValues[o + 2] = kotlin.math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]).times(0.5).toFloat()
                groundValues[o + 3] = 0f
                // The layout differs from the shape pass: origin in uD, direction, flags and front
                // in uE, parameters in uF, aim in uG, matching shapeDistance in the ground shader.
                groundOrigins[o] = shape.shape.toFloat()
                groundOrigins[o + 1] = (shape.originX - baseX).toFloat()
                groundOrigins[o + 2] = (shape.originY - baseY).toFloat()
                groundOrigins[o + 3] = shape.half.toFloat()
                groundDirections[o] = shape.dirX.toFloat()
                groundDirections[o + 1] = shape.dirY.toFloat()
                groundDirections[o + 2] = shape.flags.toFloat()
                groundDirections[o + 3] = shape.front.toFloat()
                groundExtents[o] = shape.param(0).toFloat()
                // As in the shape pass, a box (shape 3) takes boxWidth() in place of its second
                // parameter.
                groundExtents[o + 1] = (if (shape.shape == 3) shape.boxWidth() else shape.param(1)).toFloat()
                groundExtents[o + 2] = shape.param(2).toFloat()
                groundExtents[o + 3] = 0f
                groundAims[o] = (shape.aimX - baseX).toFloat()
                groundAims[o + 1] = (shape.aimY - baseY).toFloat()
                groundAims[o + 2] = 0f
                groundAims[o + 3] = 0f
            }
        }
        return true
    }

    /**
     * Cubic smoothstep for inputs already clamped to 0..1: smooth(0.25) = 0.15625 and smooth(0.5)
     * = 0.5.
     */
    private fun smooth(t: Double): Double = t * t * (3 - 2 * t)

    /** Bind uniforms and draw the single full-screen triangle. */
    private fun pass(
        prog: ShaderProgram, depthTexture: Int, inverseViewProjection: FloatArray,
        x: Int, y: Int, w: Int, h: Int, count: Int, floor: Float,
        depthUvOffsetX: Float, depthUvOffsetY: Float, depthUvScaleX: Float, depthUvScaleY: Float,
        skipStencilBits: Int = 0
    ) {
        // save the caller's blend and scissor state
        val srcRgb = GL33.glGetInteger(GL14.GL_BLEND_SRC_RGB)
        val dstRgb = GL33.glGetInteger(GL14.GL_BLEND_DST_RGB)
        val srcAlpha = GL33.glGetInteger(GL14.GL_BLEND_SRC_ALPHA)
        val dstAlpha = GL33.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
        val scissored = GL33.glIsEnabled(GL11.GL_SCISSOR_TEST)
        GL33.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox)
        GLWrapper.disable(GL11.GL_DEPTH_TEST)
        GLWrapper.disable(GL11.GL_CULL_FACE)
        // Same stencil rule as the ground pass: no writes, and pixels with any skip bit set are
        // left untouched.
        if (skipStencilBits != 0) {
            GLWrapper.enable(GL11.GL_STENCIL_TEST)
            GLWrapper.stencilMask(0)
            GLWrapper.stencilFunc(GL11.GL_EQUAL, 0, skipStencilBits)
        } else GLWrapper.disable(GL11.GL_STENCIL_TEST)
        GLWrapper.enable(GL11.GL_SCISSOR_TEST)
        // The box comes from scissorRect, so only the projected footprints run the shader.
        GLWrapper.scissor(x, y, w, h)
        GLWrapper.enable(GL11.GL_BLEND)
        GLWrapper.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA)

        prog.bind()
        // The heights go on unit 1 and depth on unit 0, ending with unit 0 active.
        GLWrapper.activeTexture(GL13.GL_TEXTURE1)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, heightTexture)
        GLWrapper.activeTexture(GL13.GL_TEXTURE0)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, depthTexture)
        prog.setUniform("uDepth", 0)
        prog.setUniform("uHeights", 1)
        prog.setUniform("uHeightWidth", heightWidth)
        prog.setUniform("uHeightLength", heightLength)
        // NO_FLOOR when there is no player, which zeroes the player-floor term.
        prog.setUniform("uPlayerFloor", floor)
        prog.setUniform("uDepthUvOffset", depthUvOffsetX, depthUvOffsetY)
        prog.setUniform("uDepthUvScale", depthUvScaleX, depthUvScaleY)
        GLWrapper.uniformMatrix4fv(prog.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        prog.setUniform("uCount", count)
        // The warmup draw passes count 0, which skips the array uploads. The shader then discards
        // every pixel on its uCount check.
        if (count > 0) {
            // Shape arrays map to uA through uG in this order: origins, directions, extents, aims,
            // timings, outline colours, fill colours.
            GLWrapper.uniform4fv(prog.getArrayUniformLocation("uA"), shapeOrigins, count)
            GLWrapper.uniform4fv(prog.getArrayUniformLocation("uB"), shapeDirections, count)
            GLWrapper.uniform4fv(prog.getArrayUniformLocation("uC"), shapeExtents, count)
            GLWrapper.uniform4fv(prog.getArrayUniformLocation("uD"), shapeAims, count)
            GLWrapper.uniform4fv(prog.getArrayUniformLocation("uE"), shapeTimings, count)
            GLWrapper.uniform4fv(prog.getArrayUniformLocation("uF"), outlineColours, count)
            GLWrapper.uniform4fv(prog.getArrayUniformLocation("uG"), fillColours, count)
            // A trimmed copy is allocated each pass so the array holds exactly count × 2 ivec4,
            // which sets how many the upload writes.
            GL33.glUniform4iv(prog.getArrayUniformLocation("uT"), tiles.copyOf(count * WORDS_PER_DECAL))
        }
        GLWrapper.bindVertexArray(vertexArray)
        GLWrapper.drawArrays(GL11.GL_TRIANGLES, 0, 3)
        // Units 1 and 0 are unbound, leaving unit 0 active.
        GLWrapper.activeTexture(GL13.GL_TEXTURE1)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, 0)
        GLWrapper.activeTexture(GL13.GL_TEXTURE0)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, 0)
        // restore the caller's blend functions
        GLWrapper.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha)

        // The caller's scissor box and enable are restored; depth test, culling and blending stay
        // as set here.
        GLWrapper.scissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3])
        if (!scissored) GLWrapper.disable(GL11.GL_SCISSOR_TEST)
        if (skipStencilBits != 0) {
            GLWrapper.stencilMask(ALL_STENCIL_BITS)
            GLWrapper.disable(GL11.GL_STENCIL_TEST)
        }
    }

    /**
     * Compile the shape program and run one count-0 draw through the same state changes as a real pass (all
     * pixels discarded), plus a probe sight mask and the ground warmup, so the first live frame does not pay
     * for them.
     */
    private fun warm(
        depthTexture: Int, inverseViewProjection: FloatArray,
        x: Int, y: Int, depthUvOffsetX: Float, depthUvOffsetY: Float, depthUvScaleX: Float, depthUvScaleY: Float
    ) {
        // warmed is set first so a failed program build does not retry every frame (failed is then
        // set as well).
        warmed = true
        val t = System.nanoTime()
        val prog = ready() ?: return
        // Without a heightmap the count-zero pass would bind no height texture; warmed is cleared
        // so a later frame runs the warmup again.
        if (!heightsReady()) { warmed = false; return } // not yet: a later frame retries
        // a probe mask so DecalSight's first-use costs are paid here too
        DecalSight.mask(DecalShape(4, 0, 0, 1, 0, 0, 0, intArrayOf(2048, 60), 0)) { _, _ -> 0 }
        // A 1×1 scissor at the viewport corner with count 0: the pass changes the same state as a
        // real pass while every pixel is discarded.
        pass(prog, depthTexture, inverseViewProjection, x, y, 1, 1, 0, NO_FLOOR, depthUvOffsetX, depthUvOffsetY, depthUvScaleX, depthUvScaleY)
        // The ground program is warmed in the same frame, which also builds its atlas and
        // textures.
        warmGround(depthTexture, inverseViewProjection, x, y, depthUvOffsetX, depthUvOffsetY, depthUvScaleX, depthUvScaleY)
        System.err.println("[EnemyDecals] renderer ready in ${(System.nanoTime() - t) / 1_000_000} ms")
    }

    /**
     * Count-0 ground pass so the first real ground effect starts from a warmed device state.
     */
    private fun warmGround(
        depthTexture: Int, inverseViewProjection: FloatArray,
        vx: Int, vy: Int, depthUvOffsetX: Float, depthUvOffsetY: Float, depthUvScaleX: Float, depthUvScaleY: Float
    ) {
        // Nothing is warmed if the ground program cannot be built; groundReady has then already
        // logged and set groundFailed.
        val prog = groundReady() ?: return
        val srcRgb = GL33.glGetInteger(GL14.GL_BLEND_SRC_RGB)
        val dstRgb = GL33.glGetInteger(GL14.GL_BLEND_DST_RGB)
        val srcAlpha = GL33.glGetInteger(GL14.GL_BLEND_SRC_ALPHA)
        val dstAlpha = GL33.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
        val scissored = GL33.glIsEnabled(GL11.GL_SCISSOR_TEST)
        GL33.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox)
        GLWrapper.disable(GL11.GL_DEPTH_TEST)
        GLWrapper.disable(GL11.GL_CULL_FACE)
        // The stencil test is simply disabled here, with no skip mask, and is not restored
        // afterwards.
        GLWrapper.disable(GL11.GL_STENCIL_TEST)
        GLWrapper.enable(GL11.GL_SCISSOR_TEST)
        // A single pixel at the viewport corner keeps the warm draw cheap; with uCount 0 the
        // shader discards it anyway.
        GLWrapper.scissor(vx, vy, 1, 1)
        GLWrapper.enable(GL11.GL_BLEND)
        GLWrapper.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA)
        prog.bind()
        // The same five units as groundPass, so the first real ground pass finds them already
        // bound once.
        GLWrapper.activeTexture(GL13.GL_TEXTURE4)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, noiseTexture)
        GLWrapper.activeTexture(GL13.GL_TEXTURE3)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, crackTexture)
        GLWrapper.activeTexture(GL13.GL_TEXTURE2)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, sigilAtlas)
        GLWrapper.activeTexture(GL13.GL_TEXTURE1)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, heightTexture)
        GLWrapper.activeTexture(GL13.GL_TEXTURE0)
        GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, depthTexture)
        prog.setUniform("uDepth", 0)
        prog.setUniform("uHeights", 1)
        prog.setUniform("uSigils", 2)
        prog.setUniform("uCracks", 3)
        prog.setUniform("uNoise", 4)
        prog.setUniform("uHeightWidth", heightWidth)
        prog.setUniform("uHeightLength", heightLength)
        prog.setUniform("uPlayerFloor", NO_FLOOR)
        prog.setUniform("uDepthUvOffset", depthUvOffsetX, depthUvOffsetY)
        prog.setUniform("uDepthUvScale", depthUvScaleX, depthUvScaleY)
        GLWrapper.uniformMatrix4fv(prog.getUniformLocation("uInvViewProj"), false, inverseViewProjection)
        // Zero count, so the per-effect arrays are not uploaded.
        prog.setUniform("uCount", 0)
        GLWrapper.bindVertexArray(vertexArray)
        GLWrapper.drawArrays(GL11.GL_TRIANGLES, 0, 3)
        // All five units are unbound, leaving unit 0 active.
        for (unit in intArrayOf(GL13.GL_TEXTURE4, GL13.GL_TEXTURE3, GL13.GL_TEXTURE2, GL13.GL_TEXTURE1, GL13.GL_TEXTURE0)) {
            GLWrapper.activeTexture(unit)
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, 0)
        }
        GLWrapper.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha)
        GLWrapper.scissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3])
        if (!scissored) GLWrapper.disable(GL11.GL_SCISSOR_TEST)
    }

    /**
     * Project the footprint box's eight corners (local frame) and fold their viewport positions into [rect];
     * false when any corner lies behind or on the camera plane (the whole view is then scissored).
     */
    private fun project(minX: Double, maxX: Double, minZ: Double, maxZ: Double, minY: Double, maxY: Double, m: FloatArray): Boolean {
        // The bits of i pick the corner: bit 0 picks x, bit 1 picks y, bit 2 picks z. i = 5
        // (binary 101) gives maxX, minY and maxZ.
        for (i in 0 until 8) {
            val wx = if (i and 1 == 0) minX else maxX
            val wy = if (i and 2 == 0) minY else maxY
            val wz = if (i and 4 == 0) minZ else maxZ
            // m is read column-major, so row 0 of the matrix is m[0], m[4], m[8] and m[12]. Only
            // clip x, y and w are needed for the viewport rectangle.
            clip[0] = (m[0] * wx + m[4] * wy + m[8] * wz + m[12]).toFloat()
            clip[1] = (m[1] * wx + m[5] * wy + m[9] * wz + m[13]).toFloat()
            clip[3] = (m[3] * wx + m[7] * wy + m[11] * wz + m[15]).toFloat()
            // A corner on or behind the camera plane has no meaningful projection. Corners already
            // folded into rect stay there, but the caller switches to the whole viewport.
            if (clip[3] <= 0f) return false
            val ndcX = clip[0] / clip[3]
            val ndcY = clip[1] / clip[3]
            // NDC −1..1 becomes a viewport fraction 0..1: ndcX −0.5 gives 0.25.
            rect[0] = min(rect[0], ndcX * 0.5 + 0.5)
            rect[1] = min(rect[1], ndcY * 0.5 + 0.5)
            rect[2] = max(rect[2], ndcX * 0.5 + 0.5)
            rect[3] = max(rect[3], ndcY * 0.5 + 0.5)
        }
        return true
    }

    /**
     * Samples the scene heightmap at a local world point, clamped into the scene. It is used by
     * the CPU side to bound footprints vertically.
     */
    private fun groundHeight(plane: Int, x: Double, z: Double): Double? {
        val region = Resource.mapRegion ?: return null
        val scene = region.scene ?: return null
        val heights = scene.localHeightmap
        // Planes outside the heightmap are clamped to the nearest existing one, and a null plane
        // gives no height.
        val map = heights.getOrNull(plane.coerceIn(0, heights.size - 1)) ?: return null
        // The last local unit inside the scene: 104 tiles give 104 × 512 − 1 = 53247.
        val maxX = region.sceneSizeX * 512.0 - 1.0
        val maxZ = region.sceneSizeY * 512.0 - 1.0
        return map.getAverageHeight(x.coerceIn(0.0, maxX).toInt(), z.coerceIn(0.0, maxZ).toInt()).toDouble()
    }

    /**
     * Ensures the shared height texture matches the scene's current heightmaps, uploading it when
     * they have changed; false when no scene or no plane exists.
     */
    private fun heightsReady(): Boolean {
        val region = Resource.mapRegion ?: return false
        val scene = region.scene ?: return false
        val planes = scene.localHeightmap
        // The first non-null plane sets the texture's size, and every plane is assumed to share
        // it.
        val first = planes.firstOrNull { it != null } ?: return false
        // reuse the texture while the same Ground arrays and height tables are live, compared by identity
        if (heightTexture != 0 && heightGrounds === planes &&
            (0 until PLANES).all { heightSources[it] === planes.getOrNull(it)?.tileHeights }
        ) return true
        // The outer array is indexed by x and gives the texture width; each inner array is indexed
        // by z.
        val width = first.tileHeights.size
        val length = first.tileHeights.firstOrNull()?.size ?: return false
        // Four planes of width × length floats in one off-heap buffer, freed in the finally block
        // below.
        val buffer = MemoryUtil.memAlloc(width * length * PLANES * Float.SIZE_BYTES)
        return try {
            // Rows are z and columns x, with each plane's block following the previous one. Texel
            // (x, plane × length + z) matches the shader's row formula: length 105, plane 2, z 10
            // gives row 220.
            for (plane in 0 until PLANES) {
                val heights = planes.getOrNull(plane)?.tileHeights
                heightSources[plane] = heights
                // Missing planes, rows or entries upload as height 0.
                for (z in 0 until length) for (x in 0 until width) buffer.putFloat((heights?.getOrNull(x)?.getOrNull(z) ?: 0).toFloat())
            }
            buffer.flip()
            // An existing texture name is reused and only its storage is replaced.
            if (heightTexture == 0) heightTexture = GLWrapper.genTextures()
            GLWrapper.activeTexture(GL13.GL_TEXTURE1)
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, heightTexture)
            // Nearest filtering, because the shaders read with texelFetch and interpolate the four
            // corners themselves.
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
            GLWrapper.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
            // One 32-bit float channel, length × PLANES rows tall.
            GLWrapper.texImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, width, length * PLANES, 0, GL11.GL_RED, GL11.GL_FLOAT, buffer)
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, 0)
            GLWrapper.activeTexture(GL13.GL_TEXTURE0)
            // The identity keys and the size are recorded only after the upload succeeds, so a
            // throwing upload leaves the next frame to retry.
            heightGrounds = planes
            heightWidth = width
            heightLength = length
            true
        } finally {
            MemoryUtil.memFree(buffer)
        }
    }

    /**
     * Builds the shape program once; on failure the whole renderer is disabled through failed.
     */
    private fun ready(): ShaderProgram? {
        program?.let { return it }
        return try {
            // The vertex array is created before compiling, so it exists even if the compile
            // throws.
            if (vertexArray == 0) vertexArray = GLWrapper.genVertexArrays()
            ShaderProgram.create(ShaderResources.loadText(VERTEX), FRAGMENT).also {
                program = it
            }
        } catch (e: Exception) {
            failed = true
            // The reason is logged once to stderr; later frames return early without retrying.
            System.err.println("[EnemyDecals] disabled: ${e.message ?: e}")
            null
        }
    }

    /**
     * Drops the held references to the Ground objects the heightmap was built from once the live ones differ;
     * true when it did.
     */
    fun releaseStaleGrounds(liveGrounds: Array<Ground?>?): Boolean {
        // Nothing is held, or the held Ground array is still the live one: nothing to drop.
        val held = heightGrounds ?: return false
        if (held === liveGrounds) return false
        // The texture and its size are kept. With the identity key cleared, the next heightsReady
        // sees a mismatch and uploads fresh heights.
        heightGrounds = null
        heightSources.fill(null)
        return true
    }

    /**
     * Frees every GL object this renderer owns. Programs, textures and the vertex array are
     * rebuilt lazily on next use, while failed and groundFailed stay as they were.
     */
    fun destroy() {
        program?.destroy(); program = null
        groundProgram?.destroy(); groundProgram = null
        // Only texture names that were actually created are deleted; each field is then zeroed so
        // a later build creates new ones.
        for (t in intArrayOf(sigilAtlas, crackTexture, noiseTexture)) if (t != 0) GLWrapper.deleteTextures(t)
        sigilAtlas = 0; crackTexture = 0; noiseTexture = 0
        // Clearing warmed lets the warmup run again against the rebuilt objects.
        warmed = false
        if (vertexArray != 0) GLWrapper.deleteVertexArrays(vertexArray)
        vertexArray = 0
        if (heightTexture != 0) GLWrapper.deleteTextures(heightTexture)
        heightTexture = 0
        // Clearing the identity keys together with the texture forces a full upload on the next
        // heightsReady.
        heightGrounds = null
        heightSources.fill(null)
    }
}
