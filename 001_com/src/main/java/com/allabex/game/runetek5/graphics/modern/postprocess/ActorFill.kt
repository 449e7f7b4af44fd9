package com.allabex.game.runetek5.graphics.modern.postprocess

import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.scene.Scene

/**
 * Shading for actors.
 *
 * [tag] lifts an actor's four light slots by [LIGHT_TAG] so the shader can tell actor geometry
 * apart from the world; [upload] sets the actor shading uniforms. [drawingActor] is only true
 * while a pathing entity is being drawn, so world geometry is never tagged.
 */
object ActorFill {
    /** Offset added to every light slot of a tagged actor. */
    const val LIGHT_TAG = 4096f

    /* Hemisphere tints for the actor fill: cool from above, warm from below. */
    private val SKY = floatArrayOf(0.98f, 1.04f, 1.16f)
    private val GROUND = floatArrayOf(1.02f, 0.92f, 0.80f)

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private val DEBUG = System.getProperty("render.actorfilldebug") != null
    private var tagged = 0L
    private var uploads = 0L

    /**
     * Requires either actor fill or shadows, and the entity currently being drawn must be a
     * pathing entity.
     */
    fun drawingActor(): Boolean =
        (SceneEffectSettings.actorFill || SceneEffectSettings.shadows) && Scene.currentDrawEntity is PathingEntity

    /**
     * The caller must pass at least four slots. Each call adds LIGHT_TAG again, so tagging the
     * same slots twice lifts them by 8192.
     */
    fun tag(slots: FloatArray) {
        tagged++
        slots[0] += LIGHT_TAG
        slots[1] += LIGHT_TAG
        slots[2] += LIGHT_TAG
        slots[3] += LIGHT_TAG
    }

    fun upload(shader: ShaderProgram) {
        // With actor fill off the shade is forced to 0 even when shadows keep tagging going, so
        // the tag stays visible while the fill does nothing.
        shader.setUniform("uActorShade", if (SceneEffectSettings.actorFill) SceneEffectSettings.actorShade.coerceIn(0f, 1f) else 0f)
        shader.setUniform("uActorRim", SceneEffectSettings.actorRim.coerceAtLeast(0f))
        shader.setUniform("uActorSky", SKY[0], SKY[1], SKY[2])
        shader.setUniform("uActorGround", GROUND[0], GROUND[1], GROUND[2])
        shader.setUniform("uActorDebug", if (DEBUG) 1f else 0f)
        // Logs about once every 300 uploads and only when the debug property is set.
        if (DEBUG && ++uploads % 300 == 0L) System.err.println("[ActorFill] tagged=$tagged uploads=$uploads shade=${SceneEffectSettings.actorShade} on=${SceneEffectSettings.actorFill} loc=${shader.getUniformLocation("uActorShade")}")

        /* Camera position for the rim term. */
        val camera = SceneLook.cameraPosition
        // Read on every upload, so the rim follows the current camera.
        shader.setUniform("uActorCamera", camera[0], camera[1], camera[2])
    }
}
