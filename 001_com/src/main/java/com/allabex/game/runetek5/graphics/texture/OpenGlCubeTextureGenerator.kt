/*
 * Blends two cube map textures into this generator's own cube map on the GPU by rendering into
 * each of its six faces in turn. drawQuad first saves the toolkit's clipping into the shared
 * CLIPPINGS array. It then sets up an orthographic unit-square projection and a face-sized
 * viewport and binds cubeTextureA and cubeTextureB to two texture units. Next it attaches each
 * face of cubeTexture to the display's framebuffer and draws four vertices whose 3D texture
 * coordinates sweep across that face. Afterwards it detaches the framebuffer, unbinds the
 * textures, restores attributes and clipping, and may build mipmaps, returning whether every
 * face's framebuffer was complete.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.imageproducer.IntegratedGraphicsDisplayGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import prinevio.OpenGL

/**
 * Owns one output cube map sized by largestMaterialSize, and each successful drawQuad call
 * overwrites all six of its faces from the two input textures.
 */
public class OpenGlCubeTextureGenerator(@JvmField public val openglToolkit: OpenGlToolkit, largestMaterialSize: Int) : AbstractOpenGlCubeTextureGenerator() {
    /**
     * The render target of drawQuad; its faces are attached one at a time as the display
     * framebuffer's first color attachment.
     */
    public override val cubeTexture: OpenGlArbCubeMapTexture = OpenGlArbCubeMapTexture(this.openglToolkit, GLFormat.RGBA, GLActionFormat.PIXEL_FORMAT, largestMaterialSize)

    /** The edge length of each cube face. */
    public val largestMaterialSize: Int
        /**
         * The getter is renamed for the JVM because getLargestMaterialSize() below would otherwise
         * have the same JVM signature; both read the same value.
         */
        @JvmName("largestMaterialSizeValue") get() = cubeTexture.largestMaterialSize

    /**
     * Returns true only when all six faces were attached to a complete framebuffer. On false the
     * loop stopped at the first incomplete face, so that face and the later ones stay unwritten,
     * but the state restore below still runs because the loop exits by break rather than return.
     */
    public fun drawQuad(cubeTextureA: OpenGlArbCubeMapTexture, cubeTextureB: OpenGlArbCubeMapTexture, alpha: Float): Boolean {
        var framebuffersReady: Boolean = true
        // Throws NullPointerException if the toolkit has no integratedGraphicsImageProducer; the
        // same display is passed to resizeDisplay at the end.
        var display: IntegratedGraphicsDisplayGL = this.openglToolkit.integratedGraphicsImageProducer!!
        // Saves the current clip rectangle into the shared CLIPPINGS array before resetting it;
        // setClipping at the end reads these four values back, so nothing may write CLIPPINGS in
        // between.
        this.openglToolkit.`getClipping`(CLIPPINGS)
        this.openglToolkit.`resetClipping`()
        this.openglToolkit.`setOrthoMatrixMode`()
        OpenGL.glMatrixMode(5889)
        OpenGL.glLoadIdentity()
        // Maps x and y in 0..1 onto the viewport, so the vertices (0,0) to (1,1) drawn below cover
        // the whole face.
        OpenGL.glOrtho(0.0, 1.0, 0.0, 1.0, -1.0, 1.0)
        OpenGL.glMatrixMode(5888)
        OpenGL.glLoadIdentity()
        // Saved here and restored by glPopAttrib after the loop, bracketing the viewport change
        // below.
        OpenGL.glPushAttrib(2048)
        // The viewport matches the face edge, for example 256 by 256 for a 256-pixel cube map, so
        // one draw fills the face exactly.
        OpenGL.glViewport(0, 0, this.cubeTexture.largestMaterialSize, this.cubeTexture.largestMaterialSize)
        // Fog, lighting, depth test and depth writes are switched off so scene state does not
        // interfere with the copy.
        this.openglToolkit.`toggleFog`(false)
        this.openglToolkit.`setLightingEnabled`(false)
        this.openglToolkit.`toggleZbuffer`(false)
        this.openglToolkit.`setDepthMask`(false)
        this.openglToolkit.`renderTexture`(-2)
        this.openglToolkit.`activateTexture`(1)
        // alpha is handed over as the fourth argument while texture unit 1 is active, ahead of
        // that unit's combine mode.
        this.openglToolkit.`updatePointSizeRange`(0.0F, 0.0F, 0.0F, alpha)
        this.openglToolkit.`loadTextureCombineMode`(34165, 34165)
        // cubeTextureB goes on unit 1 and cubeTextureA on unit 0, and unit 0 is left active for
        // the drawing.
        this.openglToolkit.`setActiveTexture`(cubeTextureB)
        this.openglToolkit.`activateTexture`(0)
        this.openglToolkit.`loadTextureCombineMode`(1)
        this.openglToolkit.`setActiveTexture`(cubeTextureA)
        this.openglToolkit.`setDisplay`(display)
        // Render a full-screen quad into each of the six cube map faces
        for (index in 0 until 6) {
            // Face targets are consecutive: index 0..5 gives 34069..34074, the six values handled
            // by the when below.
            var cubeFace: Int = index + 34069
            display.`setFramebuffer`(0, this.cubeTexture.getAttachableTexture(cubeFace))
            display.`drawBuffer`(0)
            // Stops at the first incomplete attachment instead of drawing into it.
            if (!display.`isFramebufferComplete`()) {
                framebuffersReady = false
                break
            }
            this.openglToolkit.`legacyDrawTrace`()
            OpenGL.glBegin(7)
            // Each face fixes one axis at +65535 or -65535 and moves the other two between -65534
            // and 65534 across the four corners. The fixed axis stays the largest component even
            // at the corners, which keeps the cube map lookup on this face. The same coordinates
            // go through glMultiTexCoord3i for the other unit, so both inputs are sampled along
            // one direction.
            when (cubeFace) {
                34069 -> {
                    OpenGL.glTexCoord3i(65535, 65534, 65534)
                    OpenGL.glMultiTexCoord3i(33985, 65535, 65534, 65534)
                    OpenGL.glVertex2f(0.0F, 0.0F)
                    OpenGL.glTexCoord3i(65535, 65534, -65534)
                    OpenGL.glMultiTexCoord3i(33985, 65535, 65534, -65534)
                    OpenGL.glVertex2f(1.0F, 0.0F)
                    OpenGL.glTexCoord3i(65535, -65534, -65534)
                    OpenGL.glMultiTexCoord3i(33985, 65535, -65534, -65534)
                    OpenGL.glVertex2f(1.0F, 1.0F)
                    OpenGL.glTexCoord3i(65535, -65534, 65534)
                    OpenGL.glMultiTexCoord3i(33985, 65535, -65534, 65534)
                    OpenGL.glVertex2f(0.0F, 1.0F)
                }
                34070 -> {
                    OpenGL.glTexCoord3i(-65535, 65534, -65534)
                    OpenGL.glMultiTexCoord3i(33985, -65535, 65534, -65534)
                    OpenGL.glVertex2f(0.0F, 0.0F)
                    OpenGL.glTexCoord3i(-65535, 65534, 65534)
                    OpenGL.glMultiTexCoord3i(33985, -65535, 65534, 65534)
                    OpenGL.glVertex2f(1.0F, 0.0F)
                    OpenGL.glTexCoord3i(-65535, -65534, 65534)
                    OpenGL.glMultiTexCoord3i(33985, -65535, -65534, 65534)
                    OpenGL.glVertex2f(1.0F, 1.0F)
                    OpenGL.glTexCoord3i(-65535, -65534, -65534)
                    OpenGL.glMultiTexCoord3i(33985, -65535, -65534, -65534)
                    OpenGL.glVertex2f(0.0F, 1.0F)
                }
                34071 -> {
                    OpenGL.glTexCoord3i(-65534, 65535, -65534)
                    OpenGL.glMultiTexCoord3i(33985, -65534, 65535, -65534)
                    OpenGL.glVertex2f(0.0F, 0.0F)
                    OpenGL.glTexCoord3i(65534, 65535, -65534)
                    OpenGL.glMultiTexCoord3i(33985, 65534, 65535, -65534)
                    OpenGL.glVertex2f(1.0F, 0.0F)
                    OpenGL.glTexCoord3i(65534, 65535, 65534)
                    OpenGL.glMultiTexCoord3i(33985, 65534, 65535, 65534)
                    OpenGL.glVertex2f(1.0F, 1.0F)
                    OpenGL.glTexCoord3i(-65534, 65535, 65534)
                    OpenGL.glMultiTexCoord3i(33985, -65534, 65535, 65534)
                    OpenGL.glVertex2f(0.0F, 1.0F)
                }
                34072 -> {
                    OpenGL.glTexCoord3i(-65534, -65535, 65534)
                    OpenGL.glMultiTexCoord3i(33985, -65534, -65535, 65534)
                    OpenGL.glVertex2f(0.0F, 0.0F)
                    OpenGL.glTexCoord3i(65534, -65535, 65534)
                    OpenGL.glMultiTexCoord3i(33985, 65534, -65535, 65534)
                    OpenGL.glVertex2f(1.0F, 0.0F)
                    OpenGL.glTexCoord3i(65534, -65535, -65534)
                    OpenGL.glMultiTexCoord3i(33985, 65534, -65535, -65534)
                    OpenGL.glVertex2f(1.0F, 1.0F)
                    OpenGL.glTexCoord3i(-65534, -65535, -65534)
                    OpenGL.glMultiTexCoord3i(33985, -65534, -65535, -65534)
                    OpenGL.glVertex2f(0.0F, 1.0F)
                }
                34073 -> {
                    OpenGL.glTexCoord3i(-65534, 65534, 65535)
                    OpenGL.glMultiTexCoord3i(33985, -65534, 65534, 65535)
                    OpenGL.glVertex2f(0.0F, 0.0F)
                    OpenGL.glTexCoord3i(65534, 65534, 65535)
                    OpenGL.glMultiTexCoord3i(33985, 65534, 65534, 65535)
                    OpenGL.glVertex2f(1.0F, 0.0F)
                    OpenGL.glTexCoord3i(65534, -65534, 65535)
                    OpenGL.glMultiTexCoord3i(33985, 65534, -65534, 65535)
                    OpenGL.glVertex2f(1.0F, 1.0F)
                    OpenGL.glTexCoord3i(-65534, -65534, 65535)
                    OpenGL.glMultiTexCoord3i(33985, -65534, -65534, 65535)
                    OpenGL.glVertex2f(0.0F, 1.0F)
                }
                34074 -> {
                    OpenGL.glTexCoord3i(65534, 65534, -65535)
                    OpenGL.glMultiTexCoord3i(33985, 65534, 65534, -65535)
                    OpenGL.glVertex2f(0.0F, 0.0F)
                    OpenGL.glTexCoord3i(-65534, 65534, -65535)
                    OpenGL.glMultiTexCoord3i(33985, -65534, 65534, -65535)
                    OpenGL.glVertex2f(1.0F, 0.0F)
                    OpenGL.glTexCoord3i(-65534, -65534, -65535)
                    OpenGL.glMultiTexCoord3i(33985, -65534, -65534, -65535)
                    OpenGL.glVertex2f(1.0F, 1.0F)
                    OpenGL.glTexCoord3i(65534, -65534, -65535)
                    OpenGL.glMultiTexCoord3i(33985, 65534, -65534, -65535)
                    OpenGL.glVertex2f(0.0F, 1.0F)
                }
            }
            OpenGL.glEnd()
        }
        // Detaches the last face from the display's first color attachment before the toolkit
        // resizes the display.
        display.`setFramebuffer`(0, null as FrameBuffer?)
        this.openglToolkit.`resizeDisplay`(display)
        // Unbinds both units and sets unit 1's combine mode to 8448, ending with unit 0 active.
        this.openglToolkit.`activateTexture`(1)
        this.openglToolkit.`setActiveTexture`(null as OpenGlTexture?)
        this.openglToolkit.`loadTextureCombineMode`(8448, 8448)
        this.openglToolkit.`activateTexture`(0)
        this.openglToolkit.`setActiveTexture`(null as OpenGlTexture?)
        OpenGL.glPopAttrib()
        // Restores the clip rectangle saved at the start of the call.
        this.openglToolkit.`setClipping`(CLIPPINGS[0], CLIPPINGS[1], CLIPPINGS[2], CLIPPINGS[3])
        // Mipmaps are rebuilt only when every face was written and the toolkit's radeonGpu flag is
        // off; otherwise only the faces' base level is updated.
        if (framebuffersReady && !this.openglToolkit.radeonGpu) {
            this.cubeTexture.generateMipmaps()
        }

        return framebuffersReady
    }

    /**
     * Returns the same value as the largestMaterialSize property.
     */
    public fun getLargestMaterialSize(): Int {
        return this.cubeTexture.largestMaterialSize
    }

    public companion object {
        /**
         * Scratch buffer shared by every instance, which holds the clip rectangle only for the
         * span of one drawQuad call.
         */
        @JvmField
        public val CLIPPINGS: IntArray = IntArray(4)
    }
}
