package com.obnoria.onboarding.studio

import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.sequence.InterfaceSequence
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Paints the pre-game backdrop — sky, sun rays, drifting clouds, glows and floating motes —
 * together with a pedestal and the local player's figure straight onto the game canvas.
 *
 * The figure is a stock interface component showing a
 * [com.allabex.game.runetek5.config.rsinterface.MediaType.PLAYER_MODEL] of the local player,
 * re-aimed for each pass and drawn through the stock interface renderer.
 */
internal object StudioScene {

    /**
     * Camera pitch, as the hero component's sprite pitch. The camera uses the same angle
     * in the trig tables' units (eight times this).
     */
    const val PITCH = 88

    /** Sprite scale the hero component is drawn at; it also sizes the projection's focal length. */
    const val SCALE = 420

    /** Figure height used when the player's model cannot be measured. */
    private const val FALLBACK_HERO = 800

    /** Blend mode: ordinary alpha blending. */
    private const val ALPHA = 1

    /** Blend mode: additive, so light brightens whatever is under it. */
    private const val ADDITIVE = 2

    /** Day colour the canvas is cleared to before the backdrop goes on. */
    private const val DAY_FILL = 0xFF8CBBE8.toInt()

    /** The toolkit every asset below was uploaded through. */
    private var toolkit: AbstractToolkit? = null

    private var sky: NativeSprite? = null
    private var rays: NativeSprite? = null
    private var clouds: NativeSprite? = null
    private var glow: NativeSprite? = null
    private var shade: NativeSprite? = null
    private var mote: NativeSprite? = null
    private var beam: NativeSprite? = null

    private var pedestal: Model? = null

    /** Measured once; a model's bounds do not change. */
    private var hero = 0

    /** Reused every frame: the model renderer copies it. */
    private val camera = Matrix43()

    private val eye = FloatArray(3)

    /** Flip the pedestal's winding if it draws inside-out. */
    private val flip = System.getProperty("ns99.studio.pedestalWinding") == "flip"

    /** Where the hero's feet stand, in screen space. */
    var feet: Pair<Float, Float> = 0f to 0f
        private set

    /** True once the local player's body model could be built for the hero component. */
    var heroShown = false
        private set

    /** Releases every uploaded sprite and the pedestal; the next [draw] uploads them again. */
    fun reset() {
        heroShown = false
        // Only GL-backed sprites own a texture to dispose. Other sprite kinds are simply dropped.
        for (sprite in listOf(sky, rays, clouds, glow, shade, mote, beam)) {
            (sprite as? SpriteGL)?.texture2d?.dispose()
        }
        sky = null; rays = null; clouds = null; glow = null
        shade = null; mote = null; beam = null
        pedestal = null
        hero = 0
        toolkit = null
    }

    /**
     * Paints the whole scene. Returns `false` when there is no toolkit or no sized canvas to
     * paint on.
     */
    fun draw(seconds: Double, turn: Int, reveal: Float): Boolean {
        val tk = Renderers.activeToolkit ?: return false
        val canvas = GameShell.gameCanvas ?: return false
        val w = canvas.width
        val h = canvas.height
        if (w <= 0 || h <= 0) {
            return false
        }

        // Identity comparison: a different toolkit instance, even an equal one, forces a fresh
        // upload.
        if (tk !== toolkit) {
            // Sprites uploaded through another toolkit are of no use to this one.
            reset()
            toolkit = tk
        }
        upload(tk)

        val layout = StudioChannel.layoutFor(w, h)
        tk.resetClipping()

        // Clear to the day colour before the backdrop goes on.
        tk.drawFilledRectangle(0, 0, w, h, DAY_FILL, 0)

        backdrop(w, h, seconds, layout)

        // The component can be null. Then the figure is skipped, but the pedestal and glows are
        // still drawn.
        val rsi = Component.fromHash(Creator.hash(133))
        // A hero of 0 means "not measured yet". measureHero never returns 0 (it returns 200..4000
        // or FALLBACK_HERO), so this runs once per reset.
        if (hero == 0) {
            hero = measureHero(tk)
        }
        // Focal length that makes the measured figure span the layout's hero height.
        val focal = (layout.heroHeight * SCALE * 4f / hero).roundToInt().coerceAtLeast(64)
        cameraMatrix(turn)
        // Projecting the world origin with a zero centre gives its raw offset. If the origin is
        // behind the eye, the frame ends with only the backdrop and still reports success.
        val o = project(0f, 0f, 0f, 0f, 0f, focal.toFloat()) ?: return true
        // Shift so the projected world origin lands on the layout's feet.
        val cx = (layout.feetX - o.first).roundToInt()
        val cy = (layout.feetY - o.second).roundToInt()
        feet = layout.feetX to layout.feetY

        // Swings between 0.64 and 1.0 roughly every 3.7 seconds.
        val pulse = (0.82 + 0.18 * sin(seconds * 1.7)).toFloat()

        // Light from behind the figure, sized to the hero rather than the screen.
        glowAt(
            layout.feetX,
            layout.feetY - layout.heroHeight * 0.52f,
            layout.heroHeight * 1.50f,
            layout.heroHeight * 1.25f,
            0x0E2A2A,
            reveal,
        )

        // A shaft of light down onto the figure.
        beam?.drawColoredCircle(
            (layout.feetX - layout.heroHeight * 0.32f).roundToInt(),
            0,
            (layout.heroHeight * 0.64f).roundToInt(),
            layout.feetY.roundToInt(),
            0,
            tint(0x12301F, reveal),
            ADDITIVE,
        )

        drawPedestal(tk, cx, cy, focal, w, h)

        // The glow under the feet widens with the camera's sideways pull: when two faces are
        // visible the figure is wide, and a circle sized to the height alone is seen edge-on.
        val rim = project(hero * 0.46f, 0f, 0f, cx.toFloat(), cy.toFloat(), focal.toFloat())
        val deep = project(0f, 0f, hero * 0.46f, cx.toFloat(), cy.toFloat(), focal.toFloat())
        if (rim != null && deep != null) {
            val rx = (abs(rim.first - layout.feetX)
                .coerceAtLeast(abs(deep.first - layout.feetX)) * 1.35f)
            // ry never drops below 18% of rx, so the pool keeps some depth when seen nearly
            // edge-on.
            val ry = (abs(deep.second - layout.feetY)
                .coerceAtLeast(abs(rim.second - layout.feetY))
                .coerceAtLeast(rx * 0.18f)) * 1.5f
            glowAt(
                layout.feetX,
                layout.feetY,
                rx * 1.7f,
                ry * 1.7f,
                scaleRgb(0x0C4A2E, pulse),
                reveal,
            )
        }

        if (rsi != null) {
            drawHero(rsi, cx, cy, focal, w, h, turn)
        }

        // Checked until the player's model can be built.
        if (!heroShown && rsi != null) {
            // Once true, it stays true until reset.
            heroShown = heroReady(rsi, tk)
        }

        motes(layout, seconds, reveal)
        return true
    }

    private fun upload(tk: AbstractToolkit) {
        fun make(pic: StudioArt.Picture?, alpha: Boolean): NativeSprite? =
            pic?.let { tk.createNativeSprite(it.pixels, 0, it.width, it.width, it.height, alpha) }

        if (sky == null) {
            sky = make(StudioArt.sky, alpha = false)
        }
        if (rays == null) {
            rays = make(StudioArt.rays, alpha = false)
        }
        if (clouds == null) {
            clouds = make(StudioArt.clouds, alpha = true)
        }
        if (glow == null) {
            glow = make(StudioArt.glow, alpha = false)
        }
        if (shade == null) {
            shade = make(StudioArt.shade, alpha = true)
        }
        if (mote == null) {
            mote = make(StudioArt.mote, alpha = false)
        }
        if (beam == null) {
            beam = make(StudioArt.beam, alpha = false)
        }
    }

    /** The cyclorama: level-pinned to the feet band, sliding slowly so the yard is never frozen. */
    private fun backdrop(w: Int, h: Int, t: Double, layout: StudioLayout) {
        val skyArt = StudioArt.sky

        // The sky is scaled to cover the whole canvas with a little margin.
        val horizon = layout.feetY - layout.heroHeight * 0.42f
        val skyImage = sky
        if (skyImage != null && skyArt != null) {
            // Example: a 1000x500 sky on a 1920x1080 canvas gives max(2.035, 2.246) = 2.246, so
            // height decides.
            val scale = maxOf(w * 1.06f / skyArt.width, h * 1.04f / skyArt.height)
            val dw = skyArt.width * scale
            val dh = skyArt.height * scale
            // Place the picture so 60% of its height lies above the horizon, kept on the canvas.
            val top = (horizon - skyArt.height * 0.60f * scale).coerceIn(h - dh, 0f)
            val (openFrom, openTo) = StudioSky.openSky(layout)
            val x = StudioSky.left(w, dw, sin(t * 0.021), openFrom, openTo)
            skyImage.drawColoredCircle(x.roundToInt(), top.roundToInt(), dw.roundToInt() + 1, dh.roundToInt() + 1, ALPHA, 0, ALPHA)

            rays?.let { shaft ->
                val flicker = (0.62 + 0.26 * sin(t * 0.55) + 0.12 * sin(t * 1.31)).toFloat()
                shaft.drawColoredCircle(
                    x.roundToInt(),
                    top.roundToInt(),
                    dw.roundToInt() + 1,
                    dh.roundToInt() + 1,
                    0,
                    tint(scaleRgb(0xFFFFFF, flicker), 1f),
                    ADDITIVE,
                )
            }
        }

        // Clouds drift in two layers at different speeds, tiled across the width.
        val strip = StudioArt.clouds
        if (strip != null) {
            clouds?.let { vapour ->
                for ((depth, speed) in listOf(0 to 7.0, 1 to 14.0)) {
                    // The far layer is thinner and higher, so it reads as distant.
                    val dh = h * (if (depth == 0) 0.11f else 0.17f)
                    val dw = strip.width * dh / strip.height
                    val y = horizon - dh * (if (depth == 0) 0.62f else 0.30f)
                    val alpha = if (depth == 0) 176 else 144
                    // Taking the offset modulo dw starts the first tile within one tile width left
                    // of the edge. The depth term offsets the two layers so their seams don't line
                    // up.
                    val shift = ((t * speed) + depth * dw * 0.43) % dw
                    var cx = (-shift).toFloat()
                    // Tiles are added until the width is covered. The +1 on the width overlaps
                    // neighbours so no gap shows at seams.
                    while (cx < w) {
                        vapour.drawColoredCircle(
                            cx.roundToInt(),
                            y.roundToInt(),
                            dw.roundToInt() + 1,
                            dh.roundToInt(),
                            0,
                            (alpha shl 24) or 0xFFFFFF,
                            ALPHA,
                        )
                        cx += dw
                    }
                }
            }
        }

        // The shade goes on last, over the whole canvas.
        shade?.drawColoredCircle(0, 0, w, h, ALPHA, 0, ALPHA)
    }

    /** An additive pool of light centred on (cx, cy). */
    private fun glowAt(cx: Float, cy: Float, rx: Float, ry: Float, rgb: Int, reveal: Float) {
        glow?.drawColoredCircle(
            (cx - rx / 2f).roundToInt(),
            (cy - ry / 2f).roundToInt(),
            rx.roundToInt(),
            ry.roundToInt(),
            0,
            tint(rgb, reveal),
            ADDITIVE,
        )
    }

    /** Dust in the light. Cheap, and the thing that stops the scene reading as a mockup. */
    private fun motes(layout: StudioLayout, t: Double, reveal: Float) {
        val motes = mote ?: return
        val cx = layout.feetX
        val cy = layout.feetY
        val spanX = layout.heroHeight * 0.62f
        for (i in 0 until 22) {
            // Gives a fixed pseudo-random value in [0, 1) per mote. For example, i = 1 gives 7919
            // % 1000 = 919, so 0.919.
            val seed = (i * 7919 % 1000) / 1000.0
            val drift = (0.05 + seed * 0.06)
            // phase wraps back to 0, so each mote restarts at the feet after rising 1.15 hero
            // heights.
            val phase = ((t * drift) + i * 0.137) % 1.0
            val x = cx + ((seed * 2.0 - 1.0) * spanX + sin(t * 0.6 + i) * layout.heroHeight * 0.03).toFloat()
            val y = cy - (phase * layout.heroHeight * 1.15).toFloat()
            // A mote is bright in the middle of its climb and gone at the extremes.
            val life = sin(phase * PI).toFloat()
            val size = (6 + seed * 14) * layout.scale
            val rgb = if (i % 3 == 0) 0x6A5A2A else 0x4A5A40
            motes.drawColoredCircle(
                ((x - size / 2).roundToInt()),
                ((y - size / 2).roundToInt()),
                size.roundToInt(),
                size.roundToInt(),
                0,
                tint(scaleRgb(rgb, life), reveal),
                ADDITIVE,
            )
        }
    }

    /**
     * True when the hero component shows the local player and that player's body model can
     * be built.
     */
    private fun heroReady(rsi: Component, tk: AbstractToolkit): Boolean {
        if (rsi.mediaType != MediaType.PLAYER_MODEL || rsi.primaryMediaId != PlayerUpdate.myPlayerIndex) {
            return false
        }
        // Only a model the renderer can actually draw counts.
        val appearance = PlayerUpdate.MY_PLAYER?.playerAppearance ?: return false
        // A throw while building counts as not ready, so the check is simply retried next frame.
        return runCatching {
            appearance.getBodyModel(
                tk,
                2048,
                TypeLists.BAS!!,
                TypeLists.IDK!!,
                TypeLists.NPC!!,
                TypeLists.OBJ!!,
                VarProviders.PLAYER_VAR_PROVIDER as VarDomain,
                rsi.animatingSequence,
                null,
                null,
                null,
                0,
                TypeLists.EQUIPMENT_DEFAULTS!!,
            ) != null
        }.getOrDefault(false)
    }

    /**
     * Height of the local player's body model, or [FALLBACK_HERO] when it cannot be measured
     * or falls outside a plausible range.
     */
    private fun measureHero(tk: AbstractToolkit): Int {
        // Any throw, including a missing type list, yields FALLBACK_HERO rather than aborting the
        // frame.
        val height = runCatching {
            val appearance = PlayerUpdate.MY_PLAYER?.playerAppearance ?: return@runCatching FALLBACK_HERO
            val model = appearance.getBodyModel(
                tk,
                2048,
                TypeLists.BAS!!,
                TypeLists.IDK!!,
                TypeLists.NPC!!,
                TypeLists.OBJ!!,
                VarProviders.PLAYER_VAR_PROVIDER as VarDomain,
                null,
                null,
                null,
                null,
                0,
                TypeLists.EQUIPMENT_DEFAULTS!!,
            ) ?: return@runCatching FALLBACK_HERO
            (-model.minY).takeIf { it in 200..4000 } ?: FALLBACK_HERO
        }.getOrDefault(FALLBACK_HERO)
        OnboardingClient.log("studio hero height $height")
        return height
    }

    /** Builds the turntable camera from the client's own sine/cosine tables. */
    private fun cameraMatrix(turn: Int) {
        // PITCH shl 3 turns the sprite-pitch units into a trig-table index (88 -> 704).
        val sinPitch = MathUtils.SINE[PITCH shl 3]
        val cosPitch = MathUtils.COSINE[PITCH shl 3]
        // The shift by 14 takes the table product back out of its fixed-point scale, placing the
        // eye 1680 units from the origin along the pitched direction.
        val lift = (sinPitch * 1680) shr 14
        val back = (cosPitch * 1680) shr 14

        camera.rotateMatrix(0f, 0f, 1f, MathUtils.getTheta(0))
        // turn is masked to 0..2047 first, so any turn value wraps to one revolution before
        // scaling to the table's units.
        camera.rotate(0f, 1f, 0f, MathUtils.getTheta((turn and 0x7FF) shl 3))
        camera.translate(0f, lift.toFloat(), back.toFloat())
        camera.rotate(1f, 0f, 0f, MathUtils.getTheta(PITCH shl 3))
    }

    /** World -> screen under [camera]. Null behind the eye. */
    private fun project(x: Float, y: Float, z: Float, cx: Float, cy: Float, focal: Float): Pair<Float, Float>? {
        eye[0] = x * camera.xA + y * camera.xB + z * camera.xC + camera.xD
        eye[1] = x * camera.yA + y * camera.yB + z * camera.yC + camera.yD
        eye[2] = x * camera.zA + y * camera.zB + z * camera.zC + camera.zD
        // Points at or behind the eye plane are rejected, which also avoids dividing by zero or a
        // near-zero depth.
        if (eye[2] < 1f) {
            return null
        }
        return (cx + eye[0] * focal / eye[2]) to (cy + eye[1] * focal / eye[2])
    }

    /** The floating deck under the figure, drawn by the stock model path. */
    private fun drawPedestal(tk: AbstractToolkit, cx: Int, cy: Int, zoom: Int, w: Int, h: Int) {
        // Built once from the measured hero height; reset drops it so a new toolkit rebuilds it.
        val deck = pedestal ?: run {
            val verts = StudioPedestal.build(hero, flip)
            tk.createModel(StudioPedestal.mesh(verts), 2048, Interface.preferenceMask, 64, 768)
                .also { pedestal = it }
        }
        // Flush the queued sprites before the pedestal model draws.
        (tk as? ModernGLToolkit)?.spriteRenderer?.flush("studio pedestal")
        Resource.mapRegion?.environmentManager?.prepareLights()
        Client.SUN_MATRIX.reset()
        tk.setViewMatrix(Client.SUN_MATRIX)
        val projection = tk.getScratchMatrix()
        val regionNow = Resource.mapRegion
        projection.setPerspective(
            cx.toFloat(), cy.toFloat(), zoom.toFloat(), zoom.toFloat(),
            (regionNow?.viewRangeStart ?: 50).toFloat(),
            ((regionNow?.viewRangeEnd ?: 3500) + 420).toFloat(),
            w.toFloat(), h.toFloat(),
        )
        tk.setModelMatrix(projection)
        tk.applyClearFlags(2, 0)

        // The model renderer copies this matrix, so reusing camera every frame is fine.
        Client.INTERFACE_MODEL_MATRIX.copyFrom(camera)
        deck.drawMatrixThreaded(Client.INTERFACE_MODEL_MATRIX, null, 1)
    }

    /**
     * Draws the re-aimed hero component through the stock interface renderer, restoring the
     * component's fields afterwards.
     */
    private fun drawHero(rsi: Component, cx: Int, cy: Int, zoom: Int, w: Int, h: Int, turn: Int) {
        animate(rsi)

        // The component is re-aimed for this pass only; its own fields are put back afterwards.
        val saved = intArrayOf(
            rsi.width, rsi.height, rsi.aspectWidth, rsi.aspectHeight,
            rsi.spritePitch, rsi.spriteRoll, rsi.spriteYaw, rsi.spriteScale,
            rsi.offsetX, rsi.offsetY,
        )
        val wasHidden = rsi.hidden
        val wasOrigin = rsi.hasOrigin
        val wasOrtho = rsi.usesOrthogonal
        try {
            // A zoom-sized square, drawn so that its centre lands on (cx, cy).
            rsi.width = zoom
            rsi.height = zoom
            rsi.aspectWidth = 512
            rsi.aspectHeight = 512
            rsi.spritePitch = StudioScene.PITCH
            // The roll uses the same masked turn as the camera yaw, so the figure and the pedestal
            // rotate together.
            rsi.spriteRoll = turn and 0x7FF
            rsi.spriteYaw = 0
            rsi.spriteScale = StudioScene.SCALE
            rsi.offsetX = 0
            rsi.offsetY = 0
            rsi.hidden = false
            rsi.hasOrigin = false
            rsi.usesOrthogonal = false

            Client.PREV_COMPONENT_ON_TOP[0] = true
            InterfaceComponentRenderer.drawComponents(
                arrayOf(rsi), rsi.parentId, 0, 0, w, h, cx - zoom / 2 - rsi.x, cy - zoom / 2 - rsi.y, -1, false,
            )
        } finally {
            rsi.width = saved[0]
            rsi.height = saved[1]
            rsi.aspectWidth = saved[2]
            rsi.aspectHeight = saved[3]
            rsi.spritePitch = saved[4]
            rsi.spriteRoll = saved[5]
            rsi.spriteYaw = saved[6]
            rsi.spriteScale = saved[7]
            rsi.offsetX = saved[8]
            rsi.offsetY = saved[9]
            rsi.hidden = wasHidden
            rsi.hasOrigin = wasOrigin
            rsi.usesOrthogonal = wasOrtho
            Renderers.activeToolkit?.resetClipping()
        }
    }

    /** Keeps the hero component on the local player's stand animation and advances it. */
    private fun animate(rsi: Component) {
        // Any throw while reading the stand sequence is treated as "no stand animation" (-1).
        val stand = runCatching { PlayerUpdate.MY_PLAYER?.getBastype()?.standSequenceId }.getOrNull() ?: -1
        if (stand >= 0 && rsi.animation != stand) {
            rsi.animation = stand
            rsi.animatingSequence = InterfaceSequence().also { ani -> ani.update(stand) }
        }
        // Zero or negative means no animation to advance.
        if (rsi.animation <= 0) {
            return
        }
        val seq = rsi.animatingSequence ?: InterfaceSequence().also { fresh ->
            fresh.update(rsi.animation)
            rsi.animatingSequence = fresh
        }
        // The sequence only progresses while the component is hidden and the client step is
        // positive, and it is reset only when progress reports it needs one.
        if (rsi.hidden && Client.animatingStep > 0 && seq.progressCycle(Client.animatingStep) && seq.needsReset()) {
            seq.reset()
        }
    }

    /**
     * Alpha is forced opaque and reveal is clamped to 0..1. Under additive blending, a reveal of 0
     * adds black, so the light vanishes.
     */
    private fun tint(rgb: Int, reveal: Float): Int =
        (0xFF shl 24) or scaleRgb(rgb, reveal.coerceIn(0f, 1f))

    /**
     * Each channel is scaled and clamped. For example, 0x0C4A2E at k = 0.5 gives 0x062517. A k
     * above 1 saturates at 255.
     */
    private fun scaleRgb(rgb: Int, k: Float): Int {
        val r = (((rgb shr 16) and 0xFF) * k).roundToInt().coerceIn(0, 255)
        val g = (((rgb shr 8) and 0xFF) * k).roundToInt().coerceIn(0, 255)
        val b = ((rgb and 0xFF) * k).roundToInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }
}
