/*
 * Reflects the toolkit's cube map on texture unit 1. When cube maps are supported, the constructor
 * records list 0, which sets combine and generation state on unit 1, and list 1, which reverses it
 * and resets the matrix selected by 5890 to identity. toggle replays list 0, binds the cube map,
 * loads the rotation part of the inverse sun matrix into that matrix and sets loaded. disable
 * replays list 1, unbinds the map and clears loaded.
 */
package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.graphics.texture.OpenGlArbCubeMapTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GlListUtils

import prinevio.OpenGL

import kotlin.jvm.JvmField

public class ReflectingTextureEffect(toolkit: OpenGlToolkit) : MaterialEffectGL(toolkit) {

    /**
     * True only between a successful toggle and the next disable; it tells disable whether there
     * is list state to undo.
     */
    @JvmField
    public var loaded: Boolean = false

    @JvmField
    public var listUtils: GlListUtils? = null

    init {
        if (toolkit.arbTextureCubeMap) {
            listUtils = GlListUtils(2)
            listUtils!!.newList(0)
            glToolkit.activateTexture(1)
            glToolkit.loadTextureCombineMode(34165, 7681)
            glToolkit.setTexture(2, 34168, 770)
            glToolkit.setTextureTransparency(0, 34167)
            OpenGL.glTexGeni(8192, 9472, 34066)
            OpenGL.glTexGeni(8193, 9472, 34066)
            OpenGL.glTexGeni(8194, 9472, 34066)
            OpenGL.glEnable(3168)
            OpenGL.glEnable(3169)
            OpenGL.glEnable(3170)
            glToolkit.activateTexture(0)
            listUtils!!.endList()
            listUtils!!.newList(1)
            glToolkit.activateTexture(1)
            glToolkit.loadTextureCombineMode(8448, 8448)
            glToolkit.setTexture(2, 34166, 770)
            glToolkit.setTextureTransparency(0, 5890)
            OpenGL.glDisable(3168)
            OpenGL.glDisable(3169)
            OpenGL.glDisable(3170)
            // List 1 resets this matrix because toggle loads a rotation into it outside the
            // recorded lists.
            OpenGL.glMatrixMode(5890)
            OpenGL.glLoadIdentity()
            OpenGL.glMatrixMode(5888)
            glToolkit.activateTexture(0)
            listUtils!!.endList()
        }
    }

    /**
     * The combine mode reset and the cleared flag run in both branches, so repeated calls leave
     * the same state.
     */
    public override fun disable() {
        if (loaded) {
            listUtils!!.callList(1)
            glToolkit.activateTexture(1)
            glToolkit.setActiveTexture(null)
            glToolkit.activateTexture(0)
        } else {
            glToolkit.setTextureTransparency(0, 5890)
        }
        glToolkit.loadTextureCombineMode(8448, 8448)
        loaded = false
    }

    public override fun applyEffectParams(param1: Int, param2: Int): Unit = Unit

    public override fun loadCombiner(combiner: OpenGlTexture?, combineMode: Int) {
        glToolkit.setActiveTexture(combiner)
        glToolkit.loadTextureCombineMode(combineMode)
    }

    public override fun isInitialized(): Boolean = true

    public override fun loadCombineMode() {
        glToolkit.loadTextureCombineMode(8448, 7681)
    }

    public override fun toggle(enabled: Boolean) {
        // With slot 7 of Loader.MATERIAL_EFFECTS_DISABLED set, the call does nothing, loaded stays
        // false, and disable takes its fallback branch.
        if (!Loader.MATERIAL_EFFECTS_DISABLED[7]) {
            val cubeMap: OpenGlArbCubeMapTexture? = glToolkit.getCubeMap()
            // All three conditions are needed: there are no lists without cube map support,
            // nothing to bind without a cube map from the toolkit, and a false enabled only
            // changes transparency.
            if (listUtils != null && cubeMap != null && enabled) {
                listUtils!!.callList(0)
                glToolkit.activateTexture(1)
                glToolkit.setActiveTexture(cubeMap)
                OpenGL.glMatrixMode(5890)
                // The loaded matrix is the rotation part of inverseSunMatrix44 placed in
                // glToolkit.textureMatrix, read from offset 0.
                OpenGL.glLoadMatrixf(glToolkit.inverseSunMatrix44.extractRotationInto(glToolkit.textureMatrix), 0)
                OpenGL.glMatrixMode(5888)
                glToolkit.activateTexture(0)
                loaded = true
            } else {
                glToolkit.setTextureTransparency(0, 34168)
            }
        }
    }
}
