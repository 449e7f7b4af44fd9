package com.allabex.game.runetek5.movement.combat.powers

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.movement.combat.CombatClips
import com.allabex.game.runetek5.movement.combat.WeaponFamily
import com.allabex.game.runetek5.movement.motion.PlayerMotion
import com.allabex.game.runetek5.movement.motion.Pose
import com.allabex.game.runetek5.movement.motion.PoseSequence
import com.allabex.game.runetek5.movement.motion.SequenceFrames
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders

/**
 * The power preview component: the local player's body replaying the chosen power's leg, as
 * [PowerStage] times it. The chosen power is the last one the local player cast (the cast
 * [PowerPlayer] predicts); before any cast nothing is drawn.
 *
 * One replay is the window's lead at its start, its band at the body's rate, then its rest at its
 * end, over and over. The body is the player's own, posed from the stand frame with the power's
 * clip laid over it, turned to the window's bearing and fitted to the component's height.
 */
object PowerPreview {

    /**
     * The last non-zero prediction is kept, so the preview survives the prediction being cleared.
     */
    private var chosen = 0
    private val pose = Pose()
    private val shown = PoseSequence()

    fun draw(x: Int, y: Int, width: Int, height: Int, clipLeft: Int, clipTop: Int, clipRight: Int, clipBottom: Int) {
        if (PowerPlayer.predictedPower != 0) chosen = PowerPlayer.predictedPower
        val power = PowerTable.get(chosen) ?: return
        val me = PlayerUpdate.MY_PLAYER ?: return
        val appearance = me.playerAppearance ?: return
        // The leg is the one the player's wielded weapon plays, as for a real cast.
        val family = PowerTable.powerFamily(WeaponFamily.familyOf(WeaponFamily.equipment(appearance)))
        val window = PowerStage.window(power, family)
        val body = window.body ?: return
        val clip = body.clip?.let { CombatClips[it] } ?: return
        val stand = SequenceFrames.of(me.bastype.standSequenceId) ?: return
        val base = stand.base
        // Combat clips pose the human skeleton only, as in PlayerMotion.
        if (base.id != PlayerMotion.HUMAN_BASE) return
        val types = base.transformationType

        // Place in the replay, in wall seconds: lead, band, rest.
        val loop = window.lead + window.seconds + window.rest
        // For example, lead 0.2, band 0.8 and rest 0.5 give a 1.5 s loop. A wall time of 3.1 s
        // sits at 0.1 s, still in the lead, so it shows window.start.
        val at = if (loop > 0.0) (System.currentTimeMillis() / 1000.0) % loop else 0.0
        val band = (at - window.lead).coerceIn(0.0, window.seconds)
        // The lead shows the band's start and the rest shows its end. The rate is clamped to
        // PowerStage's range, and minOf keeps the time at or before window.end.
        val time = minOf(window.start + band * body.rate.coerceIn(PowerStage.MIN_RATE, PowerStage.MAX_RATE), window.end)

        // Clearing stops the last frame's values from leaking in. The clip is sampled after the
        // stand frame so it overrides the groups it covers.
        pose.clear()
        stand.sampleTime(0.0, types, pose)
        clip.sample(time, types, pose)
        shown.show(pose.emit(base))

        val toolkit = Renderers.activeToolkit!!
        val model = appearance.getBodyModel(toolkit, 2048, TypeLists.BAS!!, TypeLists.IDK!!, TypeLists.NPC!!,
            TypeLists.OBJ!!, VarProviders.PLAYER_VAR_PROVIDER as VarDomain, shown, null, null, null, 0,
            TypeLists.EQUIPMENT_DEFAULTS!!) ?: return
        Resource.mapRegion!!.getEnvironmentManager().prepareLights()

        // Drawn as a model component at 1:1 scale (512), centred in the area; the camera stands
        // back far enough that the body's height fills four fifths of the area's height.
        val bodyHeight = -model.getMinY()
        // This also guards the division below against a zero height.
        if (bodyHeight <= 0 || height <= 0) return
        // This is integer maths. For example, a body 400 high in a 200-high area gives 400 * 512 *
        // 5 / 800 = 1280.
        val distance = bodyHeight * 512 * 5 / (height * 4)
        InterfaceComponentRenderer.setModelCamera(toolkit, Client.SUN_MATRIX, x + width / 2, y + height / 2, distance,
            GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
        Client.INTERFACE_MODEL_MATRIX.rotateMatrix(0.0f, 1.0f, 0.0f, Math.toRadians(window.azimuth.toDouble()).toFloat())
        // The model is shifted down by half its height so its middle sits at the area's centre.
        Client.INTERFACE_MODEL_MATRIX.translate(0.0f, (bodyHeight shr 1).toFloat(), distance.toFloat())
        // The clip is widened to the area for the draw, then restored to the caller's clip.
        toolkit.expandClipping(x, y, x + width, y + height)
        model.drawMatrixThreaded(Client.INTERFACE_MODEL_MATRIX, null, 1)
        toolkit.setClipping(clipLeft, clipTop, clipRight, clipBottom)
    }
}
