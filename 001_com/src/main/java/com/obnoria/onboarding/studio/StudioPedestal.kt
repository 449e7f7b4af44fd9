package com.obnoria.onboarding.studio

import com.allabex.game.runetek5.graphics.model.Mesh
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The dais the character stands on: a lathed surface of revolution with a ring of rune
 * inlays on its top. Every length is a fraction of the hero height it is built for, so the
 * dais keeps its proportions whatever mesh stands on it.
 */
object StudioPedestal {
    /** Segments round the outline. */
    const val SEGMENTS = 48

    /** Rune inlays set into the top, evenly spaced. */
    private const val RUNES = 8

    /** Packs an HSL colour: hue in the top bits, saturation (0-7), lightness (0-127). */
    fun hsl(hue: Int, saturation: Int, lightness: Int) = (hue shl 10) or (saturation shl 7) or lightness

    /** The disc's top. */
    val TOP = hsl(37, 1, 44)

    /** Darker gold, for the faces under the lips. */
    val GOLD_DARK = hsl(6, 4, 32)

    /** The foot. */
    val DEEP = hsl(39, 2, 11)

    /**
     * Side walls of the disc.
     */
    val SIDE = hsl(38, 2, 20)
    /**
     * The rune inlays and the inner ring on the top.
     */
    val EMERALD = hsl(22, 7, 62)
    /**
     * The gold rims and bands.
     */
    val GOLD = hsl(7, 4, 58)

    /**
     * A surface of revolution. Each step is a ring at the given radius and height; the faces
     * between a step and the next take the step's colour and shading.
     */
    data class Step(val radius: Float, val y: Float, val colour: Int, val flat: Boolean)

    /**
     * Holds vertex indices into Geometry plus a packed HSL colour; flat selects flat shading over
     * smooth.
     */
    data class Face(val a: Int, val b: Int, val c: Int, val colour: Int, val flat: Boolean)

    /**
     * x, y and z run in parallel, so vertex i is (x[i], y[i], z[i]).
     */
    data class Geometry(val x: IntArray, val y: IntArray, val z: IntArray, val faces: List<Face>) {
        val vertexCount: Int
            get() = x.size
    }

    /**
     * The steps run from the centre of the top outward, then down the side to the foot, all scaled
     * by radius or hero height.
     */
    fun profile(radius: Float, hero: Float): List<Step> {
        return listOf(
            Step(0f, 0f, TOP, true),
            Step(radius * 0.56f, 0f, EMERALD, true),
            Step(radius * 0.61f, 0f, TOP, true),
            Step(radius * 0.92f, 0f, GOLD, true),
            Step(radius, hero * 0.006f, GOLD, false),
            Step(radius * 1.02f, hero * 0.02f, GOLD_DARK, false),
            Step(radius * 1.02f, hero * 0.052f, SIDE, false),
            Step(radius * 0.95f, hero * 0.064f, SIDE, false),
            Step(radius * 0.95f, hero * 0.15f, GOLD, true),
            Step(radius * 1.1f, hero * 0.158f, GOLD_DARK, false),
            Step(radius * 1.13f, hero * 0.176f, DEEP, false),
            Step(radius * 1.13f, hero * 0.26f, DEEP, false),
        )
    }

    /**
     * Faces are wound a, c, b by default; flipWinding keeps a, b, c, the opposite facing.
     */
    fun build(hero: Int, flipWinding: Boolean = false): Geometry {
        // The height is clamped to 200..4000, so a hero of 1000 gives a radius of 1000 * 0.46 =
        // 460.
        val h = hero.coerceIn(200, 4000).toFloat()
        val radius = h * 0.46f
        val steps = profile(radius, h)
        val xs = ArrayList<Int>()
        val ys = ArrayList<Int>()
        val zs = ArrayList<Int>()
        val faces = ArrayList<Face>()

        fun vertex(x: Float, y: Float, z: Float): Int {
            xs.add(x.roundToInt())
            ys.add(y.roundToInt())
            zs.add(z.roundToInt())
            return xs.size - 1
        }

        fun face(a: Int, b: Int, c: Int, colour: Int, flat: Boolean) {
            faces.add(if (flipWinding) Face(a, b, c, colour, flat) else Face(a, c, b, colour, flat))
        }

        // One ring of vertex indices per step; a zero-radius step collapses to a single centre vertex.
        val rings = steps.map { step ->
            if (step.radius == 0f) {
                // Every entry of this ring points to the same centre vertex.
                val centre = vertex(0f, step.y, 0f)
                IntArray(SEGMENTS) { centre }
            } else {
                IntArray(SEGMENTS) { i ->
                    val angle = 2 * PI * i / SEGMENTS
                    vertex(step.radius * cos(angle).toFloat(), step.y, step.radius * sin(angle).toFloat())
                }
            }
        }

        // Each step colours the band below it, so the last step only closes the outline and its
        // colour and shading are never used.
        for (i in 0 until steps.size - 1) {
            val upper = rings[i]
            val lower = rings[i + 1]
            val step = steps[i]
            for (j in 0 until SEGMENTS) {
                // The last segment wraps back to the first, closing the ring.
                val k = (j + 1) % SEGMENTS
                // A zero-radius ring repeats one centre vertex, so each segment needs only one
                // triangle; the second would be degenerate.
                if (steps[i].radius == 0f) {
                    face(upper[j], lower[k], lower[j], step.colour, step.flat)
                } else {
                    face(upper[j], upper[k], lower[k], step.colour, step.flat)
                    face(upper[j], lower[k], lower[j], step.colour, step.flat)
                }
            }
        }

        // Diamond-shaped runes laid just above the top, long axis pointing out from the centre.
        val runeRadius = radius * 0.77f
        // At a radius of 460 each rune is about 25 across from its centre to a side point and
        // about 40 from its centre to the outer and inner tips.
        val size = radius * 0.055f
        for (r in 0 until RUNES) {
            // The half-slot offset spreads the eight runes between the axes, 45 degrees apart,
            // starting at 22.5.
            val angle = 2 * PI * (r + 0.5) / RUNES
            val cx = runeRadius * cos(angle).toFloat()
            val cz = runeRadius * sin(angle).toFloat()
            val ux = cos(angle).toFloat()
            val uz = sin(angle).toFloat()
            // A negative y sits above the top surface at y 0, since the profile's heights grow
            // towards the foot; this keeps the runes from fighting the top faces.
            val lift = -h * 0.002f
            val outer = vertex(cx + ux * size * 1.6f, lift, cz + uz * size * 1.6f)
            // (-uz, ux) is perpendicular to the radial direction, so the side points lie across
            // the rune.
            val side1 = vertex(cx - uz * size, lift, cz + ux * size)
            val inner = vertex(cx - ux * size * 1.6f, lift, cz - uz * size * 1.6f)
            val side2 = vertex(cx + uz * size, lift, cz - ux * size)
            face(outer, side2, inner, EMERALD, true)
            face(outer, inner, side1, EMERALD, true)
        }

        return Geometry(xs.toIntArray(), ys.toIntArray(), zs.toIntArray(), faces)
    }

    fun mesh(geometry: Geometry): Mesh {
        val mesh = Mesh(geometry.vertexCount, geometry.faces.size, 0)
        for (i in 0 until geometry.vertexCount) {
            // The Mesh is sized to vertexCount, so every index fits.
            mesh.verticesX!![i] = geometry.x[i]
            mesh.verticesY!![i] = geometry.y[i]
            mesh.verticesZ!![i] = geometry.z[i]
        }
        mesh.numVertices = geometry.vertexCount
        for (face in geometry.faces) {
            mesh.addFace(
                face.a, face.b, face.c,
                (if (face.flat) 1 else 0).toByte(),
                (-1).toByte(),
                face.colour.toShort(),
                0.toByte(),
                (-1).toShort()
            )
        }
        mesh.maxDepth = mesh.numVertices
        mesh.faceGroups = null
        mesh.vertexGroups = null
        mesh.facesLayer = null
        return mesh
    }
}
