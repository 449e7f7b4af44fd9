/*
 * Renders a blend of two cube maps into an owned cube texture, one face at a time, using the
 * toolkit's framebuffer as an offscreen target. blendCubeTextures sets up a unit-square
 * orthographic projection and binds one source cube to each of two texture units. For each of the
 * six faces it attaches that face to the framebuffer and draws one quad whose texture coordinates
 * point at that face's corners. Afterwards it undoes the texture, framebuffer and attribute state
 * it changed, and it builds mipmaps only if every face was drawn. The savedClip array is passed to
 * the toolkit before drawing, and its four entries are handed back afterwards.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glBegin
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glEnd
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glLoadIdentity
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glMatrixMode
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glMultiTexCoord3i
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glOrtho
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glPopAttrib
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glPushAttrib
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glTexCoord3i
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glVertex2f
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glViewport

/**
 * Owns the destination cube texture; glToolkit must be non-null by the time blendCubeTextures
 * runs, because that method dereferences it with !!.
 */
public class HdCubeTextureGenerator(private val glToolkit: HdToolkit?, size: Int) : HdEnvironmentSampler() {

    // 6408 = GL_RGBA
    override val cubeTexture = HdCubeTexture(this.glToolkit, 6408, size)
    /**
     * Edge length of each face, read from cubeTexture; the same value sizes the viewport while the
     * faces are rendered.
     */
    public val size: Int
        get() = cubeTexture.size

    /**
     * Returns false as soon as the framebuffer is incomplete for a face, so faces after that one
     * are left unwritten and mipmaps are skipped. The restore steps after the loop still run in
     * that case. alpha reaches the toolkit only through updatePointSizeRange, while unit 1 is
     * active.
     */
    public fun blendCubeTextures(glCubeTexture: HdCubeTexture?, alpha: Float, glCubeTexture2: HdCubeTexture?): Boolean {
        var generationSuccess = true

        val glFramebuffer = glToolkit!!.framebuffer
        glToolkit.K(savedClip)
        glToolkit.la()
        glToolkit.setOrthoMatrixMode()
        glMatrixMode(5889)
        glLoadIdentity()
        // With this projection the quad from (0,0) to (1,1) drawn for each face covers the whole
        // viewport, and so the whole face.
        glOrtho(0.0, 1.0, 0.0, 1.0, -1.0, 1.0)
        glMatrixMode(5888)
        glLoadIdentity()
        // Paired with the glPopAttrib after the loop.
        glPushAttrib(2048)
        glViewport(0, 0, cubeTexture.size, cubeTexture.size)
        glToolkit.toggleFog(false)
        glToolkit.setLightingEnabled(false)
        glToolkit.toggleZbuffer(false)
        glToolkit.setDepthMask(false)
        glToolkit.renderTexture(-2)
        // Unit 1 samples glCubeTexture2 and gets alpha and combine mode 34165; unit 0 then samples
        // glCubeTexture with colour op 1. Unit 0 is left active, and the restore steps after the
        // loop clear the units in the same order.
        glToolkit.activateTexture(1)
        glToolkit.updatePointSizeRange(alpha, 0.0f, 0.0f, 0.0f)
        glToolkit.loadTextureCombineMode(34165, 34165)
        glToolkit.setActiveTexture(glCubeTexture2)
        glToolkit.activateTexture(0)
        glToolkit.setColourOp(1)
        glToolkit.setActiveTexture(glCubeTexture)
        // Every face render goes to glFramebuffer until popTarget runs after the loop.
        glToolkit.pushTarget(glFramebuffer)

        var face = 0
        while (face < 6) {
            // 34069 = GL_TEXTURE_CUBE_MAP_POSITIVE_X
            val cubeFace = face + 34069
            glFramebuffer!!.attachCubeFace(cubeFace, cubeTexture)
            glFramebuffer.drawBuffer(0)
            // The break comes before glBegin, so a failed face never leaves a begin/end pair open.
            if (!glFramebuffer.isFramebufferComplete()) {
                generationSuccess = false
                break
            }
            // Each branch sends the same direction to both units (33985 is the target given to
            // glMultiTexCoord3i), so both source cubes are sampled at the same point. The face's
            // own axis gets magnitude 65535 and the other two get 65534, so that axis is always
            // the largest component. For example, with 34069 the corner (65535, 65534, 65534) has
            // x largest, so the lookup lands on the positive-x face of each source.
            glBegin(7)
            when (cubeFace) {
                34069 -> {
                    glTexCoord3i(65535, 65534, 65534)
                    glMultiTexCoord3i(33985, 65535, 65534, 65534)
                    glVertex2f(0f, 0f)
                    glTexCoord3i(65535, 65534, -65534)
                    glMultiTexCoord3i(33985, 65535, 65534, -65534)
                    glVertex2f(1f, 0f)
                    glTexCoord3i(65535, -65534, -65534)
                    glMultiTexCoord3i(33985, 65535, -65534, -65534)
                    glVertex2f(1f, 1f)
                    glTexCoord3i(65535, -65534, 65534)
                    glMultiTexCoord3i(33985, 65535, -65534, 65534)
                    glVertex2f(0f, 1f)
                }
                // Same pattern with the major axis -x here, and then +y, -y, +z and -z for 34071
                // to 34074.
                34070 -> {
                    glTexCoord3i(-65535, 65534, -65534)
                    glMultiTexCoord3i(33985, -65535, 65534, -65534)
                    glVertex2f(0f, 0f)
                    glTexCoord3i(-65535, 65534, 65534)
                    glMultiTexCoord3i(33985, -65535, 65534, 65534)
                    glVertex2f(1f, 0f)
                    glTexCoord3i(-65535, -65534, 65534)
                    glMultiTexCoord3i(33985, -65535, -65534, 65534)
                    glVertex2f(1f, 1f)
                    glTexCoord3i(-65535, -65534, -65534)
                    glMultiTexCoord3i(33985, -65535, -65534, -65534)
                    glVertex2f(0f, 1f)
                }
                34071 -> {
                    glTexCoord3i(-65534, 65535, -65534)
                    glMultiTexCoord3i(33985, -65534, 65535, -65534)
                    glVertex2f(0f, 0f)
                    glTexCoord3i(65534, 65535, -65534)
                    glMultiTexCoord3i(33985, 65534, 65535, -65534)
                    glVertex2f(1f, 0f)
                    glTexCoord3i(65534, 65535, 65534)
                    glMultiTexCoord3i(33985, 65534, 65535, 65534)
                    glVertex2f(1f, 1f)
                    glTexCoord3i(-65534, 65535, 65534)
                    glMultiTexCoord3i(33985, -65534, 65535, 65534)
                    glVertex2f(0f, 1f)
                }
                34072 -> {
                    glTexCoord3i(-65534, -65535, 65534)
                    glMultiTexCoord3i(33985, -65534, -65535, 65534)
                    glVertex2f(0f, 0f)
                    glTexCoord3i(65534, -65535, 65534)
                    glMultiTexCoord3i(33985, 65534, -65535, 65534)
                    glVertex2f(1f, 0f)
                    glTexCoord3i(65534, -65535, -65534)
                    glMultiTexCoord3i(33985, 65534, -65535, -65534)
                    glVertex2f(1f, 1f)
                    glTexCoord3i(-65534, -65535, -65534)
                    glMultiTexCoord3i(33985, -65534, -65535, -65534)
                    glVertex2f(0f, 1f)
                }
                34073 -> {
                    glTexCoord3i(-65534, 65534, 65535)
                    glMultiTexCoord3i(33985, -65534, 65534, 65535)
                    glVertex2f(0f, 0f)
                    glTexCoord3i(65534, 65534, 65535)
                    glMultiTexCoord3i(33985, 65534, 65534, 65535)
                    glVertex2f(1f, 0f)
                    glTexCoord3i(65534, -65534, 65535)
                    glMultiTexCoord3i(33985, 65534, -65534, 65535)
                    glVertex2f(1f, 1f)
                    glTexCoord3i(-65534, -65534, 65535)
                    glMultiTexCoord3i(33985, -65534, -65534, 65535)
                    glVertex2f(0f, 1f)
                }
                34074 -> {
                    glTexCoord3i(65534, 65534, -65535)
                    glMultiTexCoord3i(33985, 65534, 65534, -65535)
                    glVertex2f(0f, 0f)
                    glTexCoord3i(-65534, 65534, -65535)
                    glMultiTexCoord3i(33985, -65534, 65534, -65535)
                    glVertex2f(1f, 0f)
                    glTexCoord3i(-65534, -65534, -65535)
                    glMultiTexCoord3i(33985, -65534, -65534, -65535)
                    glVertex2f(1f, 1f)
                    glTexCoord3i(65534, -65534, -65535)
                    glMultiTexCoord3i(33985, 65534, -65534, -65535)
                    glVertex2f(0f, 1f)
                }
            }
            glEnd()
            face++
        }
        // The face attachment is cleared before the framebuffer is popped, so the cube texture is
        // no longer attached as a render target.
        glFramebuffer!!.clearAttachment(0)
        glToolkit.popTarget(glFramebuffer)
        glToolkit.activateTexture(1)
        glToolkit.setActiveTexture(null as HdTexture?)
        glToolkit.loadTextureCombineMode(8448, 8448)
        glToolkit.activateTexture(0)
        glToolkit.setActiveTexture(null as HdTexture?)
        glPopAttrib()
        glToolkit.KA(savedClip[0], savedClip[1], savedClip[2], savedClip[3])
        // Mipmaps are built only when all six faces were drawn, and never when the toolkit reports
        // isAmd.
        if (generationSuccess && !glToolkit.isAmd) {
            cubeTexture.generateMipmaps()
        }
        return generationSuccess
    }

    companion object {
        /**
         * One array shared by every instance; it is passed to the toolkit before drawing, and its
         * four entries are passed back at the end of blendCubeTextures.
         */
        @JvmField
        val savedClip = IntArray(4)
    }
}
