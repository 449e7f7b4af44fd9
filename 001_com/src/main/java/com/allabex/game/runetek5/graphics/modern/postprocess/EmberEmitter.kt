package com.allabex.game.runetek5.graphics.modern.postprocess

/**
 * One drift volume the scene contributes to the embers.
 */
class EmberEmitter(
    @JvmField val minX: Float,
    @JvmField val minY: Float,
    @JvmField val minZ: Float,
    @JvmField val maxX: Float,
    @JvmField val maxY: Float,
    @JvmField val maxZ: Float,
    @JvmField val ash: Boolean,
    @JvmField val rate: Float,
    @JvmField val life: Float,
    /** Scene-clock time at which slots become live. Default: already. */
    @JvmField val from: Float = -1e9f,
    /** Slots cease at this scene-clock time. Default: never. */
    @JvmField val until: Float = 1e9f,
    @JvmField val velocityX: Float = 0f,
    @JvmField val velocityY: Float = 0f,
    @JvmField val velocityZ: Float = 0f,
    @JvmField val drag: Float = 0f,
    @JvmField val rise: Float = 0f,
    /** Hangs the box off the camera rather than the world. */
    @JvmField val followCamera: Boolean = false,
    /** Particle size factor. */
    @JvmField val size: Float = 1f,
    /** Procedural form drawn in the motes' place, or 0 for the plain motes. */
    @JvmField val effect: Int = 0,
    /** The portal quad's horizontal half-width. */
    @JvmField val portalHalfWidth: Float = 0f,
    /** The portal quad's vertical half-height. */
    @JvmField val portalHalfHeight: Float = 0f,
    /** Which way the portal quad faces, in radians. */
    @JvmField val portalYaw: Float = 0f,
    /** RGB tint, or a negative value for no tint. */
    @JvmField val colour: Int = -1,
    /** Brightness multiplier for the emitter's colour. */
    @JvmField val intensity: Float = 1f,
    /** If > 0, the number of slots emitted at once as a burst. */
    @JvmField val burst: Int = 0,
    /** Outward speed of a burst. */
    @JvmField val radial: Float = 0f,
    /** Burst half-angle about the centre line, degrees. 180 = full sphere. */
    @JvmField val cone: Float = 180f,
    /** Downward pull on the particles. */
    @JvmField val gravity: Float = 0f,
)
