package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.graphics.hd.gl.HdGl

/**
 * The HD form of toolkit.opengl.effect.ReflectingTextureEffect: reflection lookups into the HD
 * environment cube map ([HdToolkit.environmentSampler]) on unit 1. With no cube map it only sets
 * unit 0's transparency source.
 */
public class HdReflectingTextureEffect(glToolkit: HdToolkit?) : HdMaterialEffect(glToolkit) {
    private var loaded = false

    private var lists: HdRenderList? = null

    init {
        val toolkit = toolkit!!
        if (toolkit.arbTextureCubeMap) {
            val lists = HdRenderList(toolkit, 2)
            this.lists = lists
            lists.newList(0)
            toolkit.activateTexture(1)
            toolkit.loadTextureCombineMode(34165, 7681)
            toolkit.setTexture(2, 34168, 770)
            toolkit.setTextureTransparency(0, 34167)
            // Mode 34066 generates reflection coordinates for the cube map on unit 1.
            HdGl.glTexGeni(8192, 9472, 34066)
            HdGl.glTexGeni(8193, 9472, 34066)
            HdGl.glTexGeni(8194, 9472, 34066)
            HdGl.glEnable(3168)
            HdGl.glEnable(3169)
            HdGl.glEnable(3170)
            toolkit.activateTexture(0)
            lists.endList()
            lists.newList(1)
            toolkit.activateTexture(1)
            toolkit.loadTextureCombineMode(8448, 8448)
            toolkit.setTexture(2, 34166, 770)
            toolkit.setTextureTransparency(0, 5890)
            HdGl.glDisable(3168)
            HdGl.glDisable(3169)
            HdGl.glDisable(3170)
            HdGl.glMatrixMode(5890)
            HdGl.glLoadIdentity()
            HdGl.glMatrixMode(5888)
            toolkit.activateTexture(0)
            lists.endList()
        }
    }

    override fun isSupported(): Boolean = true

    override fun enable(lit: Boolean) {
        if (Loader.MATERIAL_EFFECTS_DISABLED[7]) return
        val toolkit = toolkit!!
        val cubeMap = toolkit.environmentSampler?.cubeTexture
        if (lists != null && cubeMap != null && lit) {
            lists!!.callList(0)
            toolkit.activateTexture(1)
            toolkit.setActiveTexture(cubeMap)
            HdGl.glMatrixMode(5890)
            // The inverse sun rotation keeps the reflections fixed relative to that frame.
            HdGl.glLoadMatrixf(toolkit.inverseSunMatrix44.extractRotationInto(toolkit.textureMatrix), 0)
            HdGl.glMatrixMode(5888)
            toolkit.activateTexture(0)
            loaded = true
        } else {
            toolkit.setTextureTransparency(0, 34168)
        }
    }

    override fun disable() {
        val toolkit = toolkit!!
        if (loaded) {
            lists!!.callList(1)
            toolkit.activateTexture(1)
            toolkit.setActiveTexture(null as HdTexture?)
            toolkit.activateTexture(0)
        } else {
            toolkit.setTextureTransparency(0, 5890)
        }
        toolkit.loadTextureCombineMode(8448, 8448)
        loaded = false
    }

    override fun applyTextureCombine(lit: Boolean) {
        toolkit!!.loadTextureCombineMode(8448, 7681)
    }

    override fun setEffectParams(effectParam1: Int, effectParam2: Int) = Unit

    override fun bindTexture(texture: HdTexture?, combineMode: Int) {
        toolkit!!.setActiveTexture(texture)
        toolkit.setColourOp(combineMode)
    }
}
