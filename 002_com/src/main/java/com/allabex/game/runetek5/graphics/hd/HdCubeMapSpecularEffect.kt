package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl

/**
 * The HD form of toolkit.opengl.effect.CubeMapSpecularEffect: three specular cube maps (exponents
 * 96, 36 and 12) on unit 1, picked by the first effect parameter (1 sharpest .. 3 broadest).
 */
public class HdCubeMapSpecularEffect(glToolkit: HdToolkit?) : HdMaterialEffect(glToolkit) {
    private var lists: HdRenderList? = null

    private var enabled = false

    private var isLimitedTextureUnits = false

    private var cubeMapTextures: Array<HdCubeTexture>? = null

    init {
        val toolkit = toolkit!!
        if (toolkit.arbTextureCubeMap) {
            // With fewer than three units the stage on unit 2 is skipped and intensities peak at 48.
            isLimitedTextureUnits = toolkit.maxTextureUnits < 3
            val maxIntensity = if (isLimitedTextureUnits) 48 else 127
            val exponents = doubleArrayOf(96.0, 36.0, 12.0)
            // Six faces of 64x64 texels; the intensity goes in the alpha byte (GL_ALPHA textures).
            val faces = Array(3) { Array<IntArray?>(6) { IntArray(4096) } }
            var texelIndex = 0
            for (y in 0 until 64) {
                for (x in 0 until 64) {
                    var nx = 2.0f * x / 64.0f - 1.0f
                    var ny = 2.0f * y / 64.0f - 1.0f
                    val nz = (1.0 / Math.sqrt((nx * nx + 1.0f + ny * ny).toDouble())).toFloat()
                    nx *= nz
                    ny *= nz
                    for (face in 0 until 6) {
                        val dot = when (face) { 0 -> -nx; 1 -> nx; 2 -> ny; 3 -> -ny; 4 -> -nz; else -> nz }
                        for (level in 0 until 3) {
                            val intensity = if (dot > 0.0f) (Math.pow(dot.toDouble(), exponents[level]) * maxIntensity).toInt() else 0
                            faces[level][face]!![texelIndex] = intensity shl 24
                        }
                    }
                    texelIndex++
                }
            }
            cubeMapTextures = Array(3) { HdCubeTexture(toolkit, 6406, 64, false, faces[it]) }
            initializeCombineLists()
        }
    }

    private fun initializeCombineLists() {
        val toolkit = toolkit!!
        val lists = HdRenderList(toolkit, 2)
        this.lists = lists
        lists.newList(0)
        toolkit.activateTexture(1)
        HdGl.glTexGeni(8192, 9472, 34065)
        HdGl.glTexGeni(8193, 9472, 34065)
        HdGl.glTexGeni(8194, 9472, 34065)
        HdGl.glEnable(3168)
        HdGl.glEnable(3169)
        HdGl.glEnable(3170)
        HdGl.glMatrixMode(5890)
        HdGl.glLoadIdentity()
        // Tilts the texture matrix 22.5 degrees about X so the highlight is offset from the view axis.
        HdGl.glRotatef(22.5f, 1.0f, 0.0f, 0.0f)
        HdGl.glMatrixMode(5888)
        if (!isLimitedTextureUnits) {
            toolkit.loadTextureCombineMode(7681, 8448)
            toolkit.setTexture(0, 34168, 768)
            toolkit.activateTexture(2)
            toolkit.loadTextureCombineMode(260, 7681)
            toolkit.setTexture(0, 34168, 768)
            toolkit.setTexture(1, 34168, 770)
        } else {
            toolkit.loadTextureCombineMode(260, 7681)
            toolkit.setTexture(0, 5890, 770)
        }
        toolkit.setTextureTransparency(0, 34167)
        toolkit.activateTexture(0)
        lists.endList()
        lists.newList(1)
        toolkit.activateTexture(1)
        HdGl.glDisable(3168)
        HdGl.glDisable(3169)
        HdGl.glDisable(3170)
        HdGl.glMatrixMode(5890)
        HdGl.glLoadIdentity()
        HdGl.glMatrixMode(5888)
        toolkit.loadTextureCombineMode(8448, 8448)
        toolkit.setTexture(0, 5890, 768)
        if (!isLimitedTextureUnits) {
            toolkit.activateTexture(2)
            toolkit.loadTextureCombineMode(8448, 8448)
            toolkit.setTexture(0, 5890, 768)
            toolkit.setTexture(1, 34168, 768)
        }
        toolkit.setTextureTransparency(0, 5890)
        toolkit.activateTexture(0)
        lists.endList()
    }

    override fun isSupported(): Boolean = true

    override fun enable(lit: Boolean) {
        val toolkit = toolkit!!
        if (lists != null && lit) {
            if (!isLimitedTextureUnits) {
                toolkit.activateTexture(2)
                toolkit.setActiveTexture(toolkit.plainTexture)
                toolkit.activateTexture(0)
            }
            lists!!.callList(0)
            enabled = true
        } else {
            toolkit.setTextureTransparency(0, 34168)
        }
    }

    override fun applyTextureCombine(lit: Boolean) {
        toolkit!!.loadTextureCombineMode(8448, 7681)
    }

    override fun disable() {
        val toolkit = toolkit!!
        if (enabled) {
            if (!isLimitedTextureUnits) {
                toolkit.activateTexture(2)
                toolkit.setActiveTexture(null as HdTexture?)
            }
            toolkit.activateTexture(1)
            toolkit.setActiveTexture(null as HdTexture?)
            toolkit.activateTexture(0)
            lists!!.callList(1)
            enabled = false
        } else {
            toolkit.setTextureTransparency(0, 5890)
        }
        toolkit.loadTextureCombineMode(8448, 8448)
    }

    override fun bindTexture(texture: HdTexture?, combineMode: Int) {
        toolkit!!.setActiveTexture(texture)
        toolkit.setColourOp(combineMode)
    }

    /** The specular level must be 1 to 3. */
    override fun setEffectParams(effectParam1: Int, effectParam2: Int) {
        if (enabled) {
            toolkit!!.activateTexture(1)
            toolkit.setActiveTexture(cubeMapTextures!![effectParam1 - 1])
            toolkit.activateTexture(0)
        }
    }
}
