/*
 * Translates the renderer's enum values (sample modes, primitive modes, texture combine modes and
 * arguments, pixel formats and texture transform states) into the integer codes passed to
 * Direct3D. It also picks a back buffer format, a depth stencil format and a multisample setting
 * for a device. Each translator is a plain comparison chain, and all but the transform-flags one
 * throw IllegalArgumentException for null or an unmapped value. selectPresentFormats walks
 * BACK_BUFFER_FORMATS and DEPTH_STENCIL_FORMATS in order, queries IDirect3D for each, and writes
 * the first working combination into the present parameters.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.graphics.texture.TextureStageState
import com.allabex.game.runetek5.graphics.texture.TextureState
import com.allabex.game.runetek5.graphics.texture.sampler.SampleMode
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import com.allabex.game.runetek5.toolkit.companion.TextureCombineMode
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import jagdx.D3DDISPLAYMODE
import jagdx.D3DPRESENT_PARAMETERS
import jagdx.IDirect3D
import jagdx.ue

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object D3DEnumTranslator {
    /**
     * Back buffer candidates in order of preference; selectPresentFormats tries index 0 first at
     * each multisample level. 22 is also the code toD3DFormat returns for RGB.
     */
    @OriginalMember(owner = "client!bfa", name = "Tg", descriptor = "[I")
    private val BACK_BUFFER_FORMATS: IntArray = intArrayOf(
        22,
        23,
    )

    /**
     * A single 16-float array allocated once and not written by any method here; all code that
     * uses it shares this storage.
     */
    @OriginalMember(owner = "client!bfa", name = "ah", descriptor = "[F")
    @JvmField
    val MATRIX_BUFFER: FloatArray = FloatArray(16)

    /**
     * Depth stencil candidates, also tried in order; 77 is the same code toD3DFormat returns for
     * DEPTH.
     */
    @OriginalMember(owner = "client!bfa", name = "mh", descriptor = "[I")
    @JvmField
    val DEPTH_STENCIL_FORMATS: IntArray = intArrayOf(
        77,
        80,
    )

    @JvmStatic
    @OriginalMember(
        owner = "client!bfa",
        name = "a",
        descriptor = "(Lclient!ria;B)I",
    )
    /**
     * Compares with equals rather than identity, so null matches neither branch and reaches the
     * throw; LINEAR gives 2 and NEAREST gives 1.
     */
    fun toD3DFilter(@OriginalArg(0) filter: SampleMode?): Int {
        if (SampleMode.LINEAR == filter) {
            return 2
        }
        if (SampleMode.NEAREST == filter) {
            return 1
        }
        throw IllegalArgumentException()
    }

    @JvmStatic
    @OriginalMember(
        owner = "client!bfa",
        name = "a",
        descriptor = "(Lclient!hj;B)I",
    )
    fun toD3DPrimitiveType(@OriginalArg(0) primitiveType: PrimitiveDrawMode?): Int {
        if (primitiveType === PrimitiveDrawMode.LINES) {
            return 2
        }
        if (PrimitiveDrawMode.LINE_STRIP === primitiveType) {
            return 3
        }
        if (PrimitiveDrawMode.GL_POINTS === primitiveType) {
            return 1
        }
        if (primitiveType === PrimitiveDrawMode.TRIANGLES) {
            return 4
        }
        if (PrimitiveDrawMode.TRIANGLE_FAN === primitiveType) {
            return 6
        }
        if (primitiveType === PrimitiveDrawMode.TRIANGLE_STRIP) {
            return 5
        }
        throw IllegalArgumentException("")
    }

    @JvmStatic
    @OriginalMember(
        owner = "client!bfa",
        name = "a",
        descriptor = "(ILclient!sia;)I",
    )
    /**
     * Codes are REPLACE 2, MODULATE 4, ADD 7, SUBTRACT 10 and INTERPOLATE 26. They are not
     * consecutive, so any new mode needs its own explicit branch.
     */
    fun toD3DTextureOp(@OriginalArg(1) combineFunction: TextureCombineMode?): Int {
        if (TextureCombineMode.REPLACE === combineFunction) {
            return 2
        }
        if (TextureCombineMode.MODULATE === combineFunction) {
            return 4
        }
        if (TextureCombineMode.INTERPOLATE === combineFunction) {
            return 26
        }
        if (combineFunction === TextureCombineMode.ADD) {
            return 7
        }
        if (combineFunction === TextureCombineMode.SUBTRACT) {
            return 10
        }
        throw IllegalArgumentException()
    }

    @JvmStatic
    @OriginalMember(
        owner = "client!bfa",
        name = "a",
        descriptor = "(ILclient!baa;Lclient!wq;)I",
    )
    /**
     * Formats are mapped only when type is GLActionFormat.BYTE. Any other type throws, even when paired
     * with a listed format.
     */
    fun toD3DFormat(
        @OriginalArg(1) type: GLActionFormat?,
        @OriginalArg(2) format: GLFormat?,
    ): Int {
        // Example: (BYTE, LUMINANCE_ALPHA) gives 51, while a null format under BYTE matches no
        // branch and also throws.
        if (type === GLActionFormat.BYTE) {
            if (GLFormat.RGB === format) {
                return 22
            }
            if (GLFormat.RGBA === format) {
                return 21
            }
            if (GLFormat.ALPHA === format) {
                return 28
            }
            if (GLFormat.LUMINANCE === format) {
                return 50
            }
            if (format ===
                GLFormat.LUMINANCE_ALPHA
            ) {
                return 51
            }
            if (format ===
                GLFormat.DEPTH
            ) {
                return 77
            }
        }
        throw IllegalArgumentException("")
    }

    @JvmStatic
    @OriginalMember(
        owner = "client!bfa",
        name = "a",
        descriptor = "(Lclient!kf;I)I",
    )
    /**
     * Codes are TEXTURE 2, PRIMARY_COLOR 0, PREVIOUS 1 and CONSTANT 3. A valid result can be 0, so
     * 0 is not an error marker here; null throws.
     */
    fun toD3DTextureArg(@OriginalArg(0) combineSource: TextureStageState?): Int {
        if (TextureStageState.TEXTURE === combineSource) {
            return 2
        }
        if (combineSource === TextureStageState.PRIMARY_COLOR) {
            return 0
        }
        if (TextureStageState.PREVIOUS === combineSource) {
            return 1
        }
        if (TextureStageState.CONSTANT ===
            combineSource
        ) {
            return 3
        }
        throw IllegalArgumentException()
    }

    @JvmStatic
    @OriginalMember(
        owner = "client!bfa",
        name = "b",
        descriptor = "(ILclient!tr;)I",
    )
    /**
     * Unlike the other translators, null or an unlisted mode returns 0 instead of throwing.
     * PARTIAL_COPY_LAST, the state the fixed-function shaders set for 2D texture coordinates,
     * gives 2 (two transformed coordinates).
     */
    fun toD3DTextureTransformFlags(@OriginalArg(1) transformMode: TextureState?): Int {
        // Codes are UNUSED_T4 1, PARTIAL_COPY_LAST 2, UNUSED_T2 3, UNUSED_T3 4 and UNUSED_T5 256.
        // Every listed mode gives a nonzero code, so a result of 0 always means no listed match.
        if (transformMode === TextureState.UNUSED_T4) {
            return 1
        }
        if (transformMode === TextureState.PARTIAL_COPY_LAST) {
            return 2
        }
        if (transformMode === TextureState.UNUSED_T2) {
            return 3
        }
        if (TextureState.UNUSED_T3 === transformMode) {
            return 4
        }
        if (transformMode === TextureState.UNUSED_T5) {
            return 256
        }
        return 0
    }

    // Lowers the multisample type until a supported back buffer / depth stencil pair is found.
    @JvmStatic
    @OriginalMember(
        owner = "client!bfa",
        name = "a",
        descriptor = "(Lclient!jagdx/D3DPRESENT_PARAMETERS;IILclient!jagdx/IDirect3D;II)Z",
    )
    /**
     * Returns true only after writing all four present-parameter fields; on false they are left
     * untouched. Multisample level is the outer loop, so a higher level with the second back
     * buffer format wins over a lower level with the first.
     */
    fun selectPresentFormats(
        @OriginalArg(0) d3DPRESENT_PARAMETERS: D3DPRESENT_PARAMETERS?,
        @OriginalArg(2) adapter: Int,
        @OriginalArg(3) iDirect3D: IDirect3D?,
        @OriginalArg(4) deviceType: Int,
        @OriginalArg(5) maxMultiSampleType: Int,
    ): Boolean {
        var maxMultiSampleType = maxMultiSampleType
        // All three stay 0 until a full match is found, which is why the success check can test
        // the two formats against 0.
        var depthStencilFormat = 0
        var backBufferFormat = 0
        var multiSampleType = 0
        try {
            val d3DDISPLAYMODE: D3DDISPLAYMODE = D3DDISPLAYMODE()
            // When ue.a reports true for the result of reading the adapter's display mode, no
            // format is tried. The mode's Format is the adapter format used in every later check.
            if (ue.a(
                    97.toByte(),
                    iDirect3D!!.a(adapter, d3DDISPLAYMODE),
                )
            ) {
                return false
            }
            // Counts down from maxMultiSampleType to 0. break@l1 exits without decrementing, so
            // after a match the counter is still 0 or more, while exhausting every level leaves it
            // at -1.
            l1@ while (maxMultiSampleType >= 0) {
                // Level 1 is never tried, so a start of 2 with no match at 2 goes straight to 0.
                if (maxMultiSampleType != 1) {
                    multiSampleType = maxMultiSampleType
                    val length: Int = BACK_BUFFER_FORMATS.size
                    for (i in 0..<length) {
                        // Every check must return 0. At level 0 the multisample query is skipped,
                        // so a format only needs plain device and format support. Example: a start
                        // of 4 with no pair at 4, 3 or 2 ends at level 0 and sets MultiSampleType
                        // to 0.
                        if (iDirect3D.CheckDeviceType(
                                adapter,
                                deviceType,
                                d3DDISPLAYMODE.Format,
                                BACK_BUFFER_FORMATS[i],
                                true,
                            ) == 0 &&
                            iDirect3D.CheckDeviceFormat(
                                adapter,
                                deviceType,
                                d3DDISPLAYMODE.Format,
                                1,
                                1,
                                BACK_BUFFER_FORMATS[i],
                            ) == 0 &&
                            (
                                maxMultiSampleType == 0 ||
                                    iDirect3D.CheckDeviceMultiSampleType(
                                        adapter,
                                        deviceType,
                                        BACK_BUFFER_FORMATS[i],
                                        true,
                                        multiSampleType,
                                    ) == 0
                            )
                        ) {
                            val length1: Int = DEPTH_STENCIL_FORMATS.size
                            for (j in 0..<length1) {
                                // The depth format must be usable, must match the chosen back
                                // buffer format and must support the same multisample level; the
                                // first one that passes all three wins.
                                if (iDirect3D.CheckDeviceFormat(
                                        adapter,
                                        deviceType,
                                        d3DDISPLAYMODE.Format,
                                        2,
                                        1,
                                        DEPTH_STENCIL_FORMATS[j],
                                    ) == 0 &&
                                    iDirect3D.CheckDepthStencilMatch(
                                        adapter,
                                        deviceType,
                                        d3DDISPLAYMODE.Format,
                                        BACK_BUFFER_FORMATS[i],
                                        DEPTH_STENCIL_FORMATS[j],
                                    ) == 0 &&
                                    (
                                        maxMultiSampleType == 0 ||
                                            iDirect3D.CheckDeviceMultiSampleType(
                                                adapter,
                                                deviceType,
                                                DEPTH_STENCIL_FORMATS[j],
                                                true,
                                                multiSampleType,
                                            ) == 0
                                    )
                                ) {
                                    depthStencilFormat = DEPTH_STENCIL_FORMATS[j]
                                    backBufferFormat = BACK_BUFFER_FORMATS[i]
                                    break@l1
                                }
                            }
                        }
                    }
                }
                maxMultiSampleType--
            }
            // The format tests catch the case where the loop ran out of levels; a negative
            // starting value skips the loop entirely and also returns false.
            if (maxMultiSampleType >= 0 && backBufferFormat != 0 && depthStencilFormat != 0) {
                // multiSampleType equals the level that matched, since it is assigned at the start
                // of each level tried.
                d3DPRESENT_PARAMETERS!!.MultiSampleType = multiSampleType
                d3DPRESENT_PARAMETERS.AutoDepthStencilFormat =
                    depthStencilFormat
                d3DPRESENT_PARAMETERS.MultiSampleQuality = 0
                d3DPRESENT_PARAMETERS.BackBufferFormat = backBufferFormat
                return true
            }
            return false
        } catch (ignored: Throwable) {
        }
        // Reached only after a Throwable, including the NullPointerException from a null iDirect3D
        // or d3DPRESENT_PARAMETERS, so any failure is reported the same way as finding no usable
        // format.
        return false
    }
}
