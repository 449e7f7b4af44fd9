/*
 * Drives a Direct3D 9 device as one of the client's rendering toolkits. The companion factory
 * checks the adapter's capabilities, builds present parameters and a device, and hands them with a
 * swap chain to the constructor, which records capability flags and puts the device into a known
 * sampler, render and light state. Most overrides turn the base toolkit's abstract state (blend,
 * fog, depth, lights, texture stages, matrices) into device calls, while per-slot arrays mirror
 * sampler and stage states so unchanged values are not sent again. Scenes are bracketed by
 * BeginScene and EndScene: the constructor opens the first, and flip and resizeSurface end it,
 * present or reset, then open the next. Matrix uploads share one static float buffer, so each
 * upload must be sent before the next one fills it.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.D3DEnumTranslator
import com.allabex.game.runetek5.D3DSwapChain
import com.allabex.game.runetek5.D3DTexture
import com.allabex.game.runetek5.Texture3DSampler
import com.allabex.game.runetek5.buffer.NativeMemoryGL
import com.allabex.game.runetek5.buffer.NativeMemoryNode
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.graphics.FlipException
import com.allabex.game.runetek5.graphics.Renderer
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.dx.D3DCubeMapTexture
import com.allabex.game.runetek5.graphics.dx.D3DTexture2D
import com.allabex.game.runetek5.graphics.dx.D3DTexture3D
import com.allabex.game.runetek5.graphics.dx.DxIndexBuffer
import com.allabex.game.runetek5.graphics.dx.DxVertexBuffer
import com.allabex.game.runetek5.graphics.dx.DxVertexDeclaration
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.shader.Shader
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.TextureStageState
import com.allabex.game.runetek5.graphics.texture.TextureState
import com.allabex.game.runetek5.graphics.texture.sampler.CubeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.RectangleTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.SampleMode
import com.allabex.game.runetek5.imageproducer.DelegatingDisplay
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.companion.BlendFuncMode
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclaration
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationComponent

import belrebex.memory.heap.NativeHeap
import belrebex.peer.hb

import jagdx.D3DADAPTER_IDENTIFIER
import jagdx.D3DCAPS
import jagdx.D3DDISPLAYMODE
import jagdx.D3DLIGHT
import jagdx.D3DPRESENT_PARAMETERS
import jagdx.GeometryBuffer
import jagdx.IDirect3D
import jagdx.IDirect3DDevice
import jagdx.IDirect3DEventQuery
import jagdx.IDirect3DPixelShader
import jagdx.IDirect3DSurface
import jagdx.IDirect3DVertexShader
import jagdx.PixelBuffer
import jagdx.fda
import jagdx.ue

import java.awt.Canvas
import java.awt.Rectangle

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.yield

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Holds the device, its capability flags and three reusable light objects. Device light 0 is the
 * sun, light 1 the anti-sun, and scene point lights use device slots from 2 upward. Several
 * base-toolkit operations are not supported here and throw UnsupportedOperationException.
 */
@OriginalClass("client!bfa")
@Suppress("TooManyFunctions")
public class D3DToolkit
/**
 * Takes a device and swap chain already created by createToolkit, and makes the given canvas the
 * active display.
 */
@OriginalMember(owner = "client!bfa", name = "<init>", descriptor = "(IILjava/awt/Canvas;Lclient!belrebex/peer/hb;Lclient!jagdx/IDirect3D;Lclient!jagdx/IDirect3DDevice;Lclient!je;Lclient!jagdx/D3DPRESENT_PARAMETERS;Lclient!jagdx/D3DCAPS;Lclient!d;Lclient!in;I)V")
public constructor(adapter: Int, deviceType: Int, canvas: Canvas?, peerTracker: hb?, iDirect3D: IDirect3D?, iDirect3DDevice: IDirect3DDevice?, swapChain: D3DSwapChain?, d3DPRESENT_PARAMETERS: D3DPRESENT_PARAMETERS?, d3DCAPS: D3DCAPS?, textureSource: MaterialProvider?, shaderResource: Js5ResourceProvider?, multiSampleCount: Int) : AbstractNativeToolkit(textureSource, shaderResource, multiSampleCount, 0) {
    // Last shader passed to setVertexShader; while it is non-null, setTextureMatrix turns texture
    // transforms off for the current slot.
    @OriginalMember(owner = "client!bfa", name = "Xg", descriptor = "Lclient!jagdx/IDirect3DVertexShader;")
    private var iDirect3DVertexShader: IDirect3DVertexShader? = null

    // Counts consecutive flips that found the swap chain invalid. A valid flip resets it to 0, and
    // the 51st failure in a row throws FlipException.
    @OriginalMember(owner = "client!bfa", name = "Og", descriptor = "I")
    private var failedFlipCount: Int = 0

    // Dirty flag for device lights 0 and 1. Every setter that changes sunLight or antiSunLight
    // clears it, and enableLights uploads both lights again only while it is false.
    @OriginalMember(owner = "client!bfa", name = "eh", descriptor = "Z")
    private var lightsConfigured: Boolean = false

    @OriginalMember(owner = "client!bfa", name = "Rg", descriptor = "Lclient!belrebex/peer/hb;")
    @JvmField
    public val peerTracker: hb?

    @OriginalMember(owner = "client!bfa", name = "dh", descriptor = "Lclient!jagdx/D3DPRESENT_PARAMETERS;")
    private val d3DPRESENT_PARAMETERS: D3DPRESENT_PARAMETERS?

    @OriginalMember(owner = "client!bfa", name = "kh", descriptor = "I")
    private val deviceType: Int

    // Used after creation for format checks, adapter information and choosing present formats
    // again on reset.
    @OriginalMember(owner = "client!bfa", name = "Wg", descriptor = "Lclient!jagdx/IDirect3D;")
    private val iDirect3D: IDirect3D?

    @OriginalMember(owner = "client!bfa", name = "ch", descriptor = "I")
    private val adapter: Int

    // The swap chain that flip presents. setSurface can switch it to another display, while
    // primarySwapChain stays the one rebuilt on reset.
    @OriginalMember(owner = "client!bfa", name = "Qg", descriptor = "Lclient!je;")
    private var currentSwapChain: D3DSwapChain?

    /** The swap chain of the canvas the device was made on; a device reset re-binds it. */
    private val primarySwapChain: D3DSwapChain

    /** Whether the device can sample cube textures. */
    @JvmField
    public val cubeMapSupported: Boolean

    @OriginalMember(owner = "client!bfa", name = "nh", descriptor = "Lclient!jagdx/IDirect3DDevice;")
    @JvmField
    public val iDirect3DDevice: IDirect3DDevice?

    @OriginalMember(owner = "client!bfa", name = "Ug", descriptor = "Lclient!jagdx/D3DCAPS;")
    @JvmField
    public val d3DCAPS: D3DCAPS?

    @OriginalMember(owner = "client!bfa", name = "Sg", descriptor = "Lclient!jagdx/D3DLIGHT;")
    private val sunLight: D3DLIGHT

    // Uploaded to device light 1 by enableLights; its direction comes from lightPosition and its
    // diffuse colour from the negated anti-sun intensity.
    @OriginalMember(owner = "client!bfa", name = "Zg", descriptor = "Lclient!jagdx/D3DLIGHT;")
    private val antiSunLight: D3DLIGHT

    // A single scratch light reused by configureLights. It is refilled for each point light and
    // passed to SetLight before the next light overwrites it.
    @OriginalMember(owner = "client!bfa", name = "lh", descriptor = "Lclient!jagdx/D3DLIGHT;")
    private val scenePointLight: D3DLIGHT

    // Lock target reused by copyPixelRectangle to read surface rows back into an int array.
    @OriginalMember(owner = "client!bfa", name = "gh", descriptor = "Lclient!jagdx/PixelBuffer;")
    @JvmField
    public val pixelBuffer: PixelBuffer

    @OriginalMember(owner = "client!bfa", name = "oh", descriptor = "Lclient!jagdx/GeometryBuffer;")
    @JvmField
    public val geometryBuffer: GeometryBuffer

    @OriginalMember(owner = "client!bfa", name = "bh", descriptor = "Z")
    @JvmField
    public val mipmapSupported: Boolean

    // True when TextureCaps bit 2 is clear, so this test is inverted compared with the other
    // capability flags.
    @OriginalMember(owner = "client!bfa", name = "Vg", descriptor = "Z")
    @JvmField
    public val nonPowerOfTwoSupported: Boolean

    @OriginalMember(owner = "client!bfa", name = "fh", descriptor = "Z")
    @JvmField
    public val mipmappedCubeMapSupported: Boolean

    // The six per-slot arrays below mirror what was last sent to each sampler and texture stage.
    // They are indexed by currentTextureSlot and sized by maxConcurrentTextures. Bind methods
    // compare against them to skip redundant device calls, so any code that changes those device
    // states directly must also update the matching entry.
    @OriginalMember(owner = "client!bfa", name = "jh", descriptor = "[Z")
    private val textureRepeatV: BooleanArray

    // Whether the slot's mip state was last set for a mipmapped texture.
    @OriginalMember(owner = "client!bfa", name = "hh", descriptor = "[Z")
    private val textureMipmapped: BooleanArray

    // True while a texture is set on the slot; the colour and alpha stage ops fall back to 1 while
    // it is false.
    @OriginalMember(owner = "client!bfa", name = "Ng", descriptor = "[Z")
    private val textureBound: BooleanArray

    // Set to LINEAR by setupSamplerState; bindTexture compares each texture's filter against this
    // entry.
    @OriginalMember(owner = "client!bfa", name = "Yg", descriptor = "[Lclient!ria;")
    private val textureFilters: Array<SampleMode?>

    // Texture transform flags last sent as stage state 24; 0 means the transform is off.
    @OriginalMember(owner = "client!bfa", name = "ih", descriptor = "[I")
    private val textureTransformFlags: IntArray

    @OriginalMember(owner = "client!bfa", name = "Pg", descriptor = "[Z")
    private val textureRepeatU: BooleanArray

    // Fields are assigned first because later steps read them. The per-slot arrays must exist
    // before setupSamplerState, which fills them while it writes the device defaults. Any failure
    // prints the stack trace, calls free() and rethrows as a RuntimeException.
    init {
        try {
            this.peerTracker = peerTracker
            this.d3DPRESENT_PARAMETERS = d3DPRESENT_PARAMETERS
            this.deviceType = deviceType
            this.iDirect3D = iDirect3D
            this.adapter = adapter
            currentSwapChain = swapChain
            primarySwapChain = swapChain!!
            // Links the swap chain back to this toolkit.
            swapChain.toolkit = this
            this.iDirect3DDevice = iDirect3DDevice
            this.d3DCAPS = d3DCAPS
            sunLight = D3DLIGHT(this.peerTracker)
            antiSunLight = D3DLIGHT(this.peerTracker)
            scenePointLight = D3DLIGHT(this.peerTracker)
            pixelBuffer = PixelBuffer(this.peerTracker)
            geometryBuffer = GeometryBuffer(this.peerTracker)
            GeometryBuffer(this.peerTracker)
            // Capability flags are read once from TextureCaps bits; a later device reset does not
            // read them again.
            cubeMapSupported = (this.d3DCAPS!!.TextureCaps and 2048) != 0
            mipmapSupported = (this.d3DCAPS.TextureCaps and 16384) != 0
            nonPowerOfTwoSupported = (this.d3DCAPS.TextureCaps and 2) == 0
            mipmappedCubeMapSupported = (this.d3DCAPS.TextureCaps and 65536) != 0
            // A device that reports 0 or fewer active lights is treated as supporting 8.
            maxActiveLights = if (this.d3DCAPS.MaxActiveLights <= 0) 8 else this.d3DCAPS.MaxActiveLights
            SUPPORTS_TEXTURE3D = (this.d3DCAPS.TextureCaps and 8192) != 0
            maxConcurrentTextures = this.d3DCAPS.MaxSimultaneousTextures
            // With no multisample count requested, multisampling is reported available only if the
            // adapter accepts multisample type 2 for the back buffer format. Any positive count is
            // taken as available without a check.
            GLARBMultisample = if (this.multiSampleCount <= 0) this.iDirect3D!!.CheckDeviceMultiSampleType(this.adapter, this.deviceType, this.d3DPRESENT_PARAMETERS!!.BackBufferFormat, true, 2) == 0 else true
            textureRepeatV = BooleanArray(maxConcurrentTextures)
            textureMipmapped = BooleanArray(maxConcurrentTextures)
            textureBound = BooleanArray(maxConcurrentTextures)
            textureFilters = arrayOfNulls<SampleMode>(maxConcurrentTextures)
            textureTransformFlags = IntArray(maxConcurrentTextures)
            textureRepeatU = BooleanArray(maxConcurrentTextures)
            // Opens the first scene, which the first flip ends; each later EndScene is followed by
            // a BeginScene so the pair stays balanced.
            this.iDirect3DDevice!!.BeginScene()
            setupSamplerState()
            // The swap chain is the display of the canvas the device was made on.
            addImageProducer(canvas!!, swapChain)
            setActiveCanvas(canvas)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            free()
            throw RuntimeException("")
        }
    }

    // Writes the base light colour scaled by lightIntensity into the ambient term of sunLight. For
    // example, base (1.0, 0.8, 0.6) with intensity 0.5 gives ambient (0.5, 0.4, 0.3). Clearing
    // lightsConfigured makes the next enableLights upload it.
    @OriginalMember(owner = "client!bfa", name = "H", descriptor = "(I)V")
    override fun setFogColorAndIntensity() {
        sunLight.SetAmbient(baseLightColorRed * lightIntensity, lightIntensity * baseLightColorGreen, baseLightColorBlue * lightIntensity, 0.0f)
        lightsConfigured = false
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(Lclient!kf;IBZ)V")
    override fun setTextureAlphaStage(sourceIndex: Int, state: TextureStageState) {
        // Source 1 maps to stage state 6, source 2 to 27, and any other index to 5. That state on
        // the current slot then receives the translated argument.
        val argState: Int = when (sourceIndex) {
            1 -> 6
            2 -> 27
            else -> 5
        }
        iDirect3DDevice!!.SetTextureStageState(currentTextureSlot, argState, D3DEnumTranslator.toD3DTextureArg(state))
    }

    // Reads back a width by height rectangle of pixels from surface 0 through a lockable surface.
    // Returns a blank rectangle if the copy or the lock fails, and both surfaces are released on every path.
    @OriginalMember(owner = "client!bfa", name = "na", descriptor = "(IIII)[I")
    override fun copyPixelRectangle(x: Int, y: Int, width: Int, height: Int): IntArray {
        var pixels: IntArray? = null
        val sourceSurface = iDirect3DDevice!!.c(0)
        val targetSurface: IDirect3DSurface? = iDirect3DDevice.a(width, height, 21, 0, 0, true)
        if (ue.a(iDirect3DDevice.StretchRect(sourceSurface, x, y, width, height, targetSurface, 0, 0, width, height, 0), false)) {
            if (ue.a(targetSurface!!.LockRect(0, 0, width, height, 16, pixelBuffer), false)) {
                pixels = IntArray(height * width)
                val rowPitch = pixelBuffer.getRowPitch()
                // Tightly packed rows (row pitch equal to width * 4, e.g. 400 for width 100) allow
                // one bulk copy. A padded pitch such as 512 means each row is copied separately,
                // from offset i * rowPitch in the locked buffer to offset i * width in the array.
                if (width * 4 == rowPitch) {
                    pixelBuffer.b(pixels, 0, 0, width * height)
                } else {
                    for (i in 0 until height) {
                        pixelBuffer.b(pixels, i * width, i * rowPitch, width)
                    }
                }
                targetSurface.UnlockRect()
            }
        }
        sourceSurface!!.a(9275)
        targetSurface!!.a(9275)
        return pixels ?: IntArray(height * width)
    }

    // Does nothing in this toolkit; device textures are set by bindTexture and cleared by
    // unbindCurrentTexture.
    @OriginalMember(owner = "client!bfa", name = "j", descriptor = "(Z)V")
    override fun activateCurrentTexture() {
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(ILclient!np;)V")
    override fun setVertexDeclaration(vertexDeclaration: VertexDeclaration) {
        // The declaration must be a DxVertexDeclaration, such as one from createVertexDeclaration;
        // any other type fails the cast.
        val layout = vertexDeclaration as DxVertexDeclaration?
        iDirect3DDevice!!.SetVertexDeclaration(layout!!.vertexDeclaration)
    }

    // Binds through bindTexture, then sends the U and V address modes only when they differ from
    // the slot's cache: 1 when the texture repeats on that axis and 3 when it does not. For
    // example, a texture that repeats on U but not on V, bound to a slot still at the defaults,
    // sends only the V change.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(ILclient!kt;)V")
    public fun bindTexture2D(texture: D3DTexture2D?) {
        bindTexture(texture)
        val wasRepeatU = textureRepeatU[currentTextureSlot]
        if (wasRepeatU != texture!!.repeatU) {
            iDirect3DDevice!!.SetSamplerState(currentTextureSlot, 1, if (texture.repeatU) 1 else 3)
            textureRepeatU[currentTextureSlot] = texture.repeatU
        }
        if (textureRepeatV[currentTextureSlot] != texture.repeatV) {
            iDirect3DDevice!!.SetSamplerState(currentTextureSlot, 2, if (texture.repeatV) 1 else 3)
            textureRepeatV[currentTextureSlot] = texture.repeatV
        }
    }

    // Depth writes are on only when depth buffering and the depth mask are both enabled; turning
    // either flag off turns them off.
    @OriginalMember(owner = "client!bfa", name = "j", descriptor = "(B)V")
    override fun setDepthRenderState() {
        iDirect3DDevice!!.a(14, depthBufferingEnabled && depthMaskEnabled)
    }

    @OriginalMember(owner = "client!bfa", name = "v", descriptor = "()V")
    override fun compositeBloomEffects() {
        // empty
    }

    // Every volume texture is made 128 by 128 by 16.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(IILclient!wq;ZI[B)Lclient!ir;")
    override fun create3DTexture(format: GLFormat, data: ByteArray): Texture3DSampler {
        return D3DTexture3D(this, format, 128, 128, 16, data)
    }

    // Fog is on only when it is supported, enabled and fogDistance is not negative. A distance of
    // -1 turns it off even while fog is enabled.
    @OriginalMember(owner = "client!bfa", name = "g", descriptor = "(B)V")
    override fun toggleFog() {
        iDirect3DDevice!!.a(28, (fogSupported && fogEnabled && fogDistance >= 0))
    }

    @OriginalMember(owner = "client!bfa", name = "t", descriptor = "(B)V")
    // A null matrix uploads the identity.
    private fun uploadModelMatrix(modelMatrix: Matrix44?) {
        // The identity is written into the shared MATRIX_BUFFER element by element: 1 at indices
        // 0, 5, 10 and 15, and 0 elsewhere. This overwrites whatever the previous upload left in
        // the buffer.
        if (modelMatrix == null) {
            D3DEnumTranslator.MATRIX_BUFFER[1] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[2] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[15] = 1.0f
            D3DEnumTranslator.MATRIX_BUFFER[3] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[9] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[6] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[0] = 1.0f
            D3DEnumTranslator.MATRIX_BUFFER[7] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[11] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[13] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[10] = 1.0f
            D3DEnumTranslator.MATRIX_BUFFER[8] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[12] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[5] = 1.0f
            D3DEnumTranslator.MATRIX_BUFFER[14] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[4] = 0.0f
        } else {
            modelMatrix.copyInto(D3DEnumTranslator.MATRIX_BUFFER)
        }
        // Sent as transform 256 straight after filling, before any other upload reuses the shared
        // buffer.
        iDirect3DDevice!!.SetTransform(256, D3DEnumTranslator.MATRIX_BUFFER)
    }

    // Passes the flag straight to render state 161.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(BZ)V")
    override fun toggleMultisampling(enabled: Boolean) {
        iDirect3DDevice!!.a(161, enabled)
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(ZZILclient!kf;Z)V")
    override fun setTextureStageState(sourceIndex: Int, state: TextureStageState) {
        // Calls with useAlpha and invert both false, so no modifier bits are added to the
        // argument.
        setTextureColourSource(false, sourceIndex, state, false)
    }

    // Picks stage state 2, 3 or 26 for source index 0 (or any unlisted index), 1 or 2, and ORs
    // modifier bits onto the translated argument: 32 when useAlpha is set and 16 when invert is
    // set. For example, useAlpha and invert together OR 48 onto the argument value.
    public fun setTextureColourSource(useAlpha: Boolean, sourceIndex: Int, state: TextureStageState?, invert: Boolean) {
        val argState: Int = when (sourceIndex) {
            1 -> 3
            2 -> 26
            else -> 2
        }
        var argModifiers = 0
        if (useAlpha) {
            argModifiers = 32
        }
        if (invert) {
            argModifiers = argModifiers or 16
        }
        iDirect3DDevice!!.SetTextureStageState(currentTextureSlot, argState, (argModifiers or D3DEnumTranslator.toD3DTextureArg(state)))
    }

    // Each light shines along its negated position, from the given point toward the origin; a sun
    // at (0, 1, 0) gets direction (0, -1, 0). Both directions stay pending until enableLights
    // runs.
    @OriginalMember(owner = "client!bfa", name = "x", descriptor = "(I)V")
    override fun setLightPosition() {
        sunLight.SetDirection(-sunPosition[0], -sunPosition[1], -sunPosition[2])
        antiSunLight.SetDirection(-lightPosition[0], -lightPosition[1], -lightPosition[2])
        lightsConfigured = false
    }

    override fun getRenderBuffer(width: Int, height: Int): RenderBuffer {
        throw UnsupportedOperationException("getRenderBuffer not implemented for this toolkit")
    }

    // Sets stage state 11 of the current slot to the given coordinate index.
    @OriginalMember(owner = "client!bfa", name = "b", descriptor = "(BI)V")
    public fun setTexCoordIndex(texCoordIndex: Int) {
        iDirect3DDevice!!.SetTextureStageState(currentTextureSlot, 11, texCoordIndex)
    }

    // Always sets the texture on the current slot, then updates sampler states only where the
    // cache differs. A filter change sends the same translated filter for states 6 and 5 and
    // records it. Mip state 7 gets the texture's filter when the texture is mipmapped and 0
    // otherwise, and it is sent only when the mipmapped flag changes.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(BLclient!cg;)V")
    public fun bindTexture(texture: D3DTexture?) {
        iDirect3DDevice!!.SetTexture(currentTextureSlot, texture!!.getTexture())
        if (textureFilters[currentTextureSlot] != texture.filter) {
            val filterMode = D3DEnumTranslator.toD3DFilter(texture.filter)
            iDirect3DDevice.SetSamplerState(currentTextureSlot, 6, filterMode)
            iDirect3DDevice.SetSamplerState(currentTextureSlot, 5, filterMode)
            textureFilters[currentTextureSlot] = texture.filter
            if (textureMipmapped[currentTextureSlot] != texture.mipmapped) {
                iDirect3DDevice.SetSamplerState(currentTextureSlot, 7, (if (texture.mipmapped) D3DEnumTranslator.toD3DFilter(texture.filter) else 0))
                textureMipmapped[currentTextureSlot] = texture.mipmapped
            }
        } else if (textureMipmapped[currentTextureSlot] != texture.mipmapped) {
            iDirect3DDevice.SetSamplerState(currentTextureSlot, 7, (if (texture.mipmapped) D3DEnumTranslator.toD3DFilter(texture.filter) else 0))
            textureMipmapped[currentTextureSlot] = texture.mipmapped
        }
        // The first bind on an empty slot sets textureBound and recomputes both stage ops, because
        // they read that flag. Later binds to the same slot skip this until unbindCurrentTexture
        // clears the flag.
        if (!textureBound[currentTextureSlot]) {
            textureBound[currentTextureSlot] = true
            setTextureAlphaStage()
            setTextureColorStage()
        }
    }

    // World (256), view (2) and projection (3) are uploaded in that order. Each one fills the
    // shared buffer only after the previous transform has been sent.
    override fun setMatrixTransform(modelMatrix: Matrix44, viewMatrix: Matrix44, projectionMatrix: Matrix44) {
        uploadModelMatrix(modelMatrix)
        uploadViewMatrix(viewMatrix)
        iDirect3DDevice!!.SetTransform(3, projectionMatrix.copyInto(D3DEnumTranslator.MATRIX_BUFFER))
    }

    // The whole transform goes in as the projection, with identity world and view transforms.
    override fun loadWorldViewProjectionMatrix(cacheInto: Matrix44) {
        uploadModelMatrix(null)
        uploadViewMatrix(null)
        iDirect3DDevice!!.SetTransform(3, cacheInto.copyInto(D3DEnumTranslator.MATRIX_BUFFER))
    }

    // Records the shader before refreshing the texture transform, because setTextureMatrix turns
    // texture transforms off whenever a shader is set.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(Lclient!jagdx/IDirect3DVertexShader;B)V")
    public fun setVertexShader(vertexShader: IDirect3DVertexShader?) {
        iDirect3DVertexShader = vertexShader
        iDirect3DDevice!!.SetVertexShader(vertexShader)
        setTextureMatrix()
    }

    override fun bindIndexBuffer(indexBuffer: NativeToolkitBuffer) {
        // Only DxIndexBuffer instances, such as those from createIndexBuffer, are accepted; any
        // other type fails the cast.
        iDirect3DDevice!!.SetIndices(((indexBuffer as DxIndexBuffer)).indexBuffer)
    }

    // The second device argument is always 0, and baseVertexIndex is passed in the third position.
    override fun drawIndexedPrimitive(quadType: PrimitiveDrawMode, baseVertexIndex: Int, vertexCount: Int, startIndex: Int, primitiveCount: Int) {
        iDirect3DDevice!!.DrawIndexedPrimitive(D3DEnumTranslator.toD3DPrimitiveType(quadType), 0, baseVertexIndex, vertexCount, startIndex, primitiveCount)
    }

    override fun getImageProducer(): DirectDisplay {
        throw UnsupportedOperationException("getImageProducer not implemented for this toolkit")
    }

    override fun createDelegatingDisplay(canvas: Canvas, width: Int, height: Int): DelegatingDisplay {
        throw UnsupportedOperationException("createDelegatingDisplay not implemented for this toolkit")
    }

    @OriginalMember(owner = "client!bfa", name = "w", descriptor = "(I)V")
    override fun setScissorRect() {
        // Subtracting -cTop adds it, so the rectangle starts at (viewportOffsetX + cLeft,
        // viewportOffsetY + cTop), while cRight and cBottom are passed without the offset. For
        // example, offsets (10, 20) with clip (5, 5, 300, 200) give (15, 25, 300, 200).
        iDirect3DDevice!!.SetScissorRect(viewportOffsetX + cLeft, viewportOffsetY - -cTop, cRight, cBottom)
    }

    // Forwards x and y to flip, which presents the current swap chain.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "([Ljava/awt/Rectangle;III)V")
    @Throws(FlipException::class)
    public fun flipDirtyRect(dirtyRects: Array<Rectangle>?, num: Int, x: Int, y: Int) {
        flip(x, y)
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(ZLclient!wq;Lclient!baa;)Z")
    override fun supports3DTextureFormat(format: GLFormat, type: GLActionFormat): Boolean {
        // Fetches the adapter's current display mode, then asks whether the translated format can
        // be used with resource type 4 in that mode. If either call fails, the result is false.
        val d3DDISPLAYMODE = D3DDISPLAYMODE()
        return ue.a(iDirect3D!!.a(adapter, d3DDISPLAYMODE), false) && ue.a(iDirect3D.CheckDeviceFormat(adapter, deviceType, d3DDISPLAYMODE.Format, 0, 4, D3DEnumTranslator.toD3DFormat(type, format)), false)
    }

    // Switches which swap chain flip presents; an object that is not a D3DSwapChain fails the
    // cast.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(Ljava/lang/Object;BLjava/awt/Canvas;)V")
    public fun setSurface(surfaceObject: Any?, canvas: Canvas?) {
        currentSwapChain = surfaceObject as D3DSwapChain?
    }

    @OriginalMember(owner = "client!bfa", name = "h", descriptor = "(Z)V")
    override fun setSunParameters() {
        // With the sun disabled, both lights get zero diffuse. The anti-sun diffuse uses the
        // negated intensity, so an anti-sun intensity of 0.3 with base colour (1, 1, 1) gives
        // diffuse (-0.3, -0.3, -0.3).
        val sunIntensity = if (sunEnabled) sunColorIntensity else 0.0f
        val antiSunIntensity = if (sunEnabled) -antiSunColorIntensity else 0.0f
        sunLight.SetDiffuse(sunIntensity * baseLightColorRed, baseLightColorGreen * sunIntensity, sunIntensity * baseLightColorBlue, 0.0f)
        antiSunLight.SetDiffuse(baseLightColorRed * antiSunIntensity, baseLightColorGreen * antiSunIntensity, baseLightColorBlue * antiSunIntensity, 0.0f)
        lightsConfigured = false
    }

    @OriginalMember(owner = "client!bfa", name = "b", descriptor = "()V")
    override fun awaitRenderCompletion() {
        // Issues an event query and, if the issue succeeds, polls IsSignaled, yielding the thread
        // while it returns 1 and stopping on any other value. If the issue fails, it returns
        // without waiting.
        val query: IDirect3DEventQuery = iDirect3DDevice!!.b()!!
        if (ue.a(query.Issue(), false)) {
            while (true) {
                val status = query.IsSignaled()
                if (status != 1) {
                    break
                }
                yield()
            }
        }
        query.a(9275)
    }

    @OriginalMember(owner = "client!bfa", name = "P", descriptor = "(I)V")
    override fun setTextureEnvironmentColor() {
        // Sends envColor as render state 60 unchanged.
        iDirect3DDevice!!.SetRenderState(60, envColor)
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(Lclient!wh;Lclient!wh;FLclient!wh;)Lclient!wh;")
    override fun drawQuad(a: AbstractCubeTextureGenerator?, b: AbstractCubeTextureGenerator?, alpha: Float, targetTexture: AbstractCubeTextureGenerator?): AbstractCubeTextureGenerator? {
        // No drawing happens here: alpha below 0.5 returns a, and anything from 0.5 up returns b.
        // For example, 0.49 gives a and 0.5 gives b.
        return if (alpha < 0.5f) a else b
    }

    @OriginalMember(owner = "client!bfa", name = "e", descriptor = "(B)V")
    override fun configureLights() {
        // Device lights 0 and 1 belong to the sun pair, so scene light i goes to device slot i +
        // 2. The first loop fills lastSceneLightCount slots, and the second disables slots from
        // there up to currentSceneLightCount. For example, counts 3 and 5 enable slots 2 to 4 and
        // disable slots 5 and 6.
        var lightIndex = 0
        while (lightIndex < lastSceneLightCount) {
            val pointLight: PointLight = lightSources!![lightIndex]!!
            val deviceLightIndex = lightIndex + 2
            // The colour is packed as 0xRRGGBB and scaled by alpha / 255. Colour 0xFF8000 with
            // alpha 128 gives a diffuse of about (128.0, 64.25, 0).
            val range = pointLight.color
            val intensityScale = pointLight.alpha / 255.0f
            scenePointLight.SetPosition(pointLight.x.toFloat(), pointLight.y.toFloat(), pointLight.z.toFloat())
            scenePointLight.SetDiffuse(intensityScale * ((range shr 16) and 255), (((range shr 8) and 255)).toFloat() * intensityScale, intensityScale * (range and 255), 0.0f)
            // Only the third attenuation term is set, to 1 / size2d squared, and the range equals
            // size2d. A size2d of 10 gives 0.01 and a range of 10.
            scenePointLight.SetAttenuation(0.0f, 0.0f, 1.0f / (pointLight.size2d * pointLight.size2d))
            scenePointLight.SetRange(pointLight.size2d.toFloat())
            iDirect3DDevice!!.SetLight(deviceLightIndex, scenePointLight)
            iDirect3DDevice.LightEnable(deviceLightIndex, true)
            ++lightIndex
        }
        while (currentSceneLightCount > lightIndex) {
            iDirect3DDevice!!.LightEnable(lightIndex + 2, false)
            ++lightIndex
        }
    }

    // A sampler registered for the slot binds itself; otherwise the slot is cleared through
    // unbindCurrentTexture.
    @OriginalMember(owner = "client!bfa", name = "d", descriptor = "(B)V")
    override fun setTextureOnCurrentSlot() {
        val sampler = textureSamplers!![currentTextureSlot]
        if (sampler != null) {
            sampler.bindTexture()
        } else {
            unbindCurrentTexture()
        }
    }

    // Does nothing if the slot is already empty. Otherwise it clears the device texture and
    // recomputes both stage ops, which drop to 1 once textureBound is false.
    public fun unbindCurrentTexture() {
        if (textureBound[currentTextureSlot]) {
            textureBound[currentTextureSlot] = false
            iDirect3DDevice!!.SetTexture(currentTextureSlot, null)
            setTextureAlphaStage()
            setTextureColorStage()
        }
    }

    @OriginalMember(owner = "client!bfa", name = "z", descriptor = "(I)V")
    // A null matrix uploads the identity.
    private fun uploadViewMatrix(viewMatrix: Matrix44?) {
        if (viewMatrix != null) {
            viewMatrix.copyInto(D3DEnumTranslator.MATRIX_BUFFER)
        } else {
            D3DEnumTranslator.MATRIX_BUFFER[1] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[7] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[12] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[0] = 1.0f
            D3DEnumTranslator.MATRIX_BUFFER[5] = 1.0f
            D3DEnumTranslator.MATRIX_BUFFER[13] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[2] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[11] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[9] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[10] = 1.0f
            D3DEnumTranslator.MATRIX_BUFFER[14] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[8] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[4] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[15] = 1.0f
            D3DEnumTranslator.MATRIX_BUFFER[6] = 0.0f
            D3DEnumTranslator.MATRIX_BUFFER[3] = 0.0f
        }
        iDirect3DDevice!!.SetTransform(2, D3DEnumTranslator.MATRIX_BUFFER)
    }

    // Calls a(13) on the peer tracker before the base shutdown runs.
    @OriginalMember(owner = "client!bfa", name = "h", descriptor = "()V")
    override fun shutdown() {
        peerTracker!!.a(13)
        super.shutdown()
    }

    // Every index buffer made here uses the SHORT format.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(IZ)Lclient!uq;")
    override fun createIndexBuffer(dynamic: Boolean): NativeToolkitBuffer {
        return DxIndexBuffer(this, GLActionFormat.SHORT, dynamic)
    }

    // Bits 1, 2 and 4 of the mask (colour, depth, stencil) are the device's clear flags. The depth
    // mask is turned on first so the depth clear is not blocked by a disabled depth write.
    override fun applyClearFlags(functionMask: Int, backgroundColorArgb: Int) {
        if ((functionMask and 2) != 0) {
            setDepthMaskEnabled(true)
        }
        // Depth is cleared to 1.0 and stencil to 0. Bits above 4 in functionMask are dropped, so a
        // mask of 11 clears with flags 3.
        iDirect3DDevice!!.Clear(functionMask and 7, backgroundColorArgb, 1.0f, 0)
    }

    @OriginalMember(owner = "client!bfa", name = "o", descriptor = "(I)V")
    override fun configureFog() {
        // The fog band ends fogOffset short of the far plane and starts fogDistance before that,
        // but never nearer than camNear. With camFar 3000, fogOffset 200 and fogDistance 1000 it
        // runs from 1800 to 2800. A fogDistance of 3000 would start at -200 and is clamped to
        // camNear.
        fogEnd = camFar - fogOffset
        fogStart = -fogDistance + fogEnd
        if (fogStart < camNear) {
            fogStart = camNear
        }
        iDirect3DDevice!!.a(36, fogStart)
        iDirect3DDevice.a(37, fogEnd)
        iDirect3DDevice.SetRenderState(34, fogColorRgb)
    }

    override fun createNativeTexture(format: GLFormat, width: Int, length: Int, pixels: FloatArray): NativeTextureSampler {
        throw UnsupportedOperationException("createNativeTexture not implemented for this toolkit")
    }

    // Uploads sunLight to slot 0 and antiSunLight to slot 1, disabling both before SetLight and
    // enabling them afterwards. When lightsConfigured is already true, nothing is sent.
    @OriginalMember(owner = "client!bfa", name = "r", descriptor = "(B)V")
    override fun enableLights() {
        if (lightsConfigured) {
            return
        }
        iDirect3DDevice!!.LightEnable(0, false)
        iDirect3DDevice.LightEnable(1, false)
        iDirect3DDevice.SetLight(0, sunLight)
        iDirect3DDevice.SetLight(1, antiSunLight)
        iDirect3DDevice.LightEnable(0, true)
        iDirect3DDevice.LightEnable(1, true)
        lightsConfigured = true
    }

    @OriginalMember(owner = "client!bfa", name = "D", descriptor = "(B)V")
    override fun setViewport() {
        // Covers the whole display from the viewport offset, with depth from 0 to 1; with no
        // display, the size is 0 by 0.
        iDirect3DDevice!!.SetViewport(viewportOffsetX, viewportOffsetY, display?.getWidth() ?: 0, display?.getHeight() ?: 0, 0.0f, 1.0f)
    }

    // Volume textures always repeat: after bindTexture, U and V are forced to mode 1 wherever the
    // cache shows anything else.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(ILclient!nc;)V")
    public fun bindTexture3D(texture: D3DTexture3D?) {
        bindTexture(texture)
        if (!textureRepeatU[currentTextureSlot]) {
            iDirect3DDevice!!.SetSamplerState(currentTextureSlot, 1, 1)
            textureRepeatU[currentTextureSlot] = true
        }
        if (!textureRepeatV[currentTextureSlot]) {
            iDirect3DDevice!!.SetSamplerState(currentTextureSlot, 2, 1)
            textureRepeatV[currentTextureSlot] = true
        }
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(IILclient!hj;Z)V")
    override fun drawPrimitive(drawMode: PrimitiveDrawMode, first: Int, primitiveCount: Int) {
        iDirect3DDevice!!.DrawPrimitive(D3DEnumTranslator.toD3DPrimitiveType(drawMode), first, primitiveCount)
    }

    // Recomputes both diffuse colours and uploads them at once. enableLights sends them because
    // setSunParameters has just cleared lightsConfigured.
    @OriginalMember(owner = "client!bfa", name = "d", descriptor = "(Z)V")
    override fun toggleSun() {
        setSunParameters()
        enableLights()
    }

    @OriginalMember(owner = "client!bfa", name = "q", descriptor = "()V")
    override fun renderLastFrame() {
        // empty
    }

    @OriginalMember(owner = "client!bfa", name = "Q", descriptor = "(I)V")
    override fun toggleBlending() {
        iDirect3DDevice!!.a(27, enableBlending)
    }

    @OriginalMember(owner = "client!bfa", name = "p", descriptor = "(I)V")
    override fun toggleDepthTest() {
        iDirect3DDevice!!.a(7, enableDepthTest)
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(IIII[BLclient!wq;IZ)Lclient!wfa;")
    override fun createNativeTextureSampler(format: GLFormat, width: Int, height: Int, mipmapped: Boolean, pixels: ByteArray?): NativeTextureSampler {
        return D3DTexture2D(this, format, width, height, mipmapped, pixels, 0, 0)
    }

    // Runs under the toolkit's monitor and calls b(-82) on the peer tracker before the base class
    // animates textures.
    @OriginalMember(owner = "client!bfa", name = "b", descriptor = "(I)V")
    @Synchronized
    override fun animateTextures(time: Int) {
        peerTracker!!.b(-82)
        super.animateTextures(time)
    }

    // A half-pixel shift, the offset Direct3D 9 needs to line up texel centres with pixel centres.
    @OriginalMember(owner = "client!bfa", name = "i", descriptor = "(Z)F")
    override fun getPixelOffset(): Float {
        return -0.5f
    }

    // A reset is tried only when TestCooperativeLevel returns 0 or the device-not-reset code. Any
    // other result returns false without touching any resources.
    @OriginalMember(owner = "client!bfa", name = "q", descriptor = "(Z)Z")
    private fun resetDevice(): Boolean {
        val cooperativeLevel = iDirect3DDevice!!.TestCooperativeLevel()
        // -2005530519 is D3DERR_DEVICENOTRESET
        when (cooperativeLevel) {
            -2005530519, 0 -> {
                // Device resources and the primary swap chain are released before Reset. The back
                // buffer size is zeroed unless scaled mode sets it to the swap chain's own width
                // and height.
                deallocate()
                primarySwapChain.release()
                d3DPRESENT_PARAMETERS!!.BackBufferHeight = 0
                d3DPRESENT_PARAMETERS.BackBufferWidth = 0
                if (ClientFeatures.scaled()) {
                    d3DPRESENT_PARAMETERS.BackBufferWidth = primarySwapChain.getWidth()
                    d3DPRESENT_PARAMETERS.BackBufferHeight = primarySwapChain.getHeight()
                }
                // Present formats are chosen again for the same multisample count. If that step or
                // Reset fails, the result is false, and the resources have already been released.
                if (D3DEnumTranslator.selectPresentFormats(d3DPRESENT_PARAMETERS, adapter, iDirect3D, deviceType, multiSampleCount)) {
                    val result = iDirect3DDevice.Reset(d3DPRESENT_PARAMETERS)
                    if (ue.a(result, false)) {
                        // After a successful Reset, the primary swap chain is bound to the
                        // device's new surfaces, renderers are rebuilt, sampler defaults and
                        // caches are restored, and graphics state is set up again, in that order.
                        primarySwapChain.setSwapChain(iDirect3DDevice.b(0), iDirect3DDevice.c())
                        initializeRenderers()
                        setupSamplerState()
                        setupGraphics()
                        return true
                    }
                }
            }
        }
        return false
    }

    // A bound slot uses its RGB combine mode translated to a device op; an empty slot gets op 1.
    @OriginalMember(owner = "client!bfa", name = "F", descriptor = "(I)V")
    override fun setTextureColorStage() {
        val colourOp = if (textureBound[currentTextureSlot]) D3DEnumTranslator.toD3DTextureOp(textureRgbCombineModes!![currentTextureSlot]) else 1
        iDirect3DDevice!!.SetTextureStageState(currentTextureSlot, 1, colourOp)
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(I[IZBIII)Lclient!wfa;")
    override fun createTextureSampler(width: Int, height: Int, mipmapped: Boolean, pixels: IntArray, offset: Int, rowLength: Int): NativeTextureSampler {
        return D3DTexture2D(this, width, height, mipmapped, pixels, offset, rowLength)
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "([[IZII)Lclient!nj;")
    override fun generateNativeCubeTexture(size: Int, mipmapped: Boolean, pixels: Array<IntArray>): CubeTextureSampler {
        return D3DCubeMapTexture(this, size, mipmapped, pixels)
    }

    @OriginalMember(owner = "client!bfa", name = "E", descriptor = "(B)V")
    override fun toggleAlpha() {
        iDirect3DDevice!!.a(15, enableAlphaTest)
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(I[Lclient!jl;)Lclient!np;")
    override fun createVertexDeclaration(vertexDeclarationElements: Array<out VertexDeclarationComponent>): VertexDeclaration {
        return DxVertexDeclaration(this, vertexDeclarationElements)
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(ILclient!jagdx/IDirect3DPixelShader;)V")
    public fun setPixelShader(pixelShader: IDirect3DPixelShader?) {
        iDirect3DDevice!!.SetPixelShader(pixelShader)
    }

    @OriginalMember(owner = "client!bfa", name = "b", descriptor = "(ZI)Lclient!tc;")
    override fun createStream(dynamic: Boolean): NativeStream {
        return DxVertexBuffer(this, dynamic)
    }

    // Scissor testing follows boundsCalculated.
    @OriginalMember(owner = "client!bfa", name = "G", descriptor = "(I)V")
    override fun toggleScissorTest() {
        iDirect3DDevice!!.a(174, boundsCalculated)
    }

    // Same check as supports3DTextureFormat, but with resource type 3.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(Lclient!baa;Lclient!wq;B)Z")
    override fun supportsTextureFormat(format: GLFormat, type: GLActionFormat): Boolean {
        val d3DDISPLAYMODE = D3DDISPLAYMODE()
        return ue.a(iDirect3D!!.a(adapter, d3DDISPLAYMODE), false) && ue.a(iDirect3D.CheckDeviceFormat(adapter, deviceType, d3DDISPLAYMODE.Format, 0, 3, D3DEnumTranslator.toD3DFormat(type, format)), false)
    }

    // Sets every slot to the same translated filter for states 6 and 5, mip state 0 and address
    // mode 1 on both axes, and writes the matching values into the caches so they agree with the
    // device. It runs in the constructor and after each reset, because Reset discards device
    // state.
    @OriginalMember(owner = "client!bfa", name = "q", descriptor = "(B)V")
    private fun setupSamplerState() {
        for (i in 0 until maxConcurrentTextures) {
            iDirect3DDevice!!.SetSamplerState(i, 7, 0)
            iDirect3DDevice.SetSamplerState(i, 6, 2)
            iDirect3DDevice.SetSamplerState(i, 5, 2)
            iDirect3DDevice.SetSamplerState(i, 1, 1)
            iDirect3DDevice.SetSamplerState(i, 2, 1)
            textureFilters[i] = SampleMode.LINEAR
            textureRepeatV[i] = true
            textureRepeatU[i] = true
            textureMipmapped[i] = false
            textureTransformFlags[i] = 0
        }
        // Next come the fixed render states, one float render state (38, set to 0.95) and the
        // light types: type 3 for sunLight and antiSunLight and type 1 for scenePointLight.
        // Clearing lightsConfigured makes the next enableLights upload both sun lights again.
        iDirect3DDevice!!.SetTextureStageState(0, 6, 1)
        iDirect3DDevice.SetRenderState(9, 2)
        iDirect3DDevice.SetRenderState(23, 4)
        iDirect3DDevice.SetRenderState(25, 5)
        iDirect3DDevice.SetRenderState(24, 0)
        iDirect3DDevice.SetRenderState(22, 2)
        iDirect3DDevice.SetRenderState(147, 1)
        iDirect3DDevice.SetRenderState(145, 1)
        iDirect3DDevice.a(38, 0.95f)
        iDirect3DDevice.SetRenderState(140, 3)
        sunLight.SetType(3)
        antiSunLight.SetType(3)
        scenePointLight.SetType(1)
        lightsConfigured = false
    }

    // Reports the adapter's vendor ID, the API name with version 9, the adapter description (empty
    // when null) and the driver version.
    @OriginalMember(owner = "client!bfa", name = "c", descriptor = "()Lclient!fia;")
    override fun getRenderInfo(): Renderer {
        val identifier: D3DADAPTER_IDENTIFIER = iDirect3D!!.a(adapter, 0)!!
        return Renderer(identifier.VendorID, "Direct3D", 9, identifier.Description.orEmpty(), identifier.DriverVersion)
    }

    // A bound slot uses its alpha combine mode translated to a device op; an empty slot gets op 1.
    @OriginalMember(owner = "client!bfa", name = "K", descriptor = "(I)V")
    override fun setTextureAlphaStage() {
        val alphaOp = if (textureBound[currentTextureSlot]) D3DEnumTranslator.toD3DTextureOp(textureAlphaCombineModes!![currentTextureSlot]) else 1
        iDirect3DDevice!!.SetTextureStageState(currentTextureSlot, 4, alphaOp)
    }

    // With no vertex shader and a slot state other than INITIALIZE, the slot's matrix is sent as
    // transform currentTextureSlot + 16 (slot 1 uses 17), and PARTIAL_COPY_LAST goes through
    // copy2DInto. The translated flags are sent only when they differ from the cache. Every other
    // case, including any bound vertex shader, turns the transform off with flags 0.
    @OriginalMember(owner = "client!bfa", name = "M", descriptor = "(I)V")
    override fun setTextureMatrix() {
        if (iDirect3DVertexShader == null) {
            val textureStates = this.textureStates!!
            if (textureStates[currentTextureSlot] != TextureState.INITIALIZE) {
                if (TextureState.PARTIAL_COPY_LAST == textureStates[currentTextureSlot]) {
                    val transformSlot = currentTextureSlot + 16
                    val matrix = textureMatrices!![currentTextureSlot]!!
                    iDirect3DDevice!!.SetTransform(transformSlot, copy2DInto(matrix, D3DEnumTranslator.MATRIX_BUFFER))
                } else {
                    val transformSlot = currentTextureSlot + 16
                    val matrix = textureMatrices!![currentTextureSlot]!!
                    iDirect3DDevice!!.SetTransform(transformSlot, matrix.copyInto(D3DEnumTranslator.MATRIX_BUFFER))
                }
                val transformFlags = D3DEnumTranslator.toD3DTextureTransformFlags(textureStates[currentTextureSlot])
                if (transformFlags != textureTransformFlags[currentTextureSlot]) {
                    iDirect3DDevice.SetTextureStageState(currentTextureSlot, 24, transformFlags)
                    textureTransformFlags[currentTextureSlot] = transformFlags
                }
                return
            }
        }
        iDirect3DDevice!!.SetTextureStageState(currentTextureSlot, 24, 0)
        textureTransformFlags[currentTextureSlot] = 0
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(IBILclient!baa;Lclient!wq;)Lclient!wfa;")
    override fun createNativeTexture2D(format: GLFormat, type: GLActionFormat, width: Int, height: Int): NativeTextureSampler {
        return D3DTexture2D(this, format, type, width, height)
    }

    // Acts only for the canvas of the current swap chain, and only when it has positive width and
    // height, so a 0 by 0 canvas is left alone. The scene is ended before the reset and opened
    // again afterwards, whether or not the reset succeeded.
    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(ILjava/awt/Canvas;Ljava/lang/Object;)V")
    public fun resizeSurface(canvas: Canvas?) {
        if (canvas != currentSwapChain?.canvas) {
            return
        }
        val dimension = canvas!!.size
        if (dimension.width > 0 && dimension.height > 0) {
            iDirect3DDevice!!.EndScene()
            resetDevice()
            iDirect3DDevice.BeginScene()
        }
    }

    // Lighting is on only when lightingEnabled is set and forceLightsDisabled is not.
    @OriginalMember(owner = "client!bfa", name = "u", descriptor = "(I)V")
    override fun toggleLights() {
        iDirect3DDevice!!.a(137, (lightingEnabled && !forceLightsDisabled))
    }

    // Sets render states 19 and 20 as a pair: 5 and 6 for alpha blending, 2 and 2 for opaque, and
    // 9 and 2 for colour blending. Any other mode leaves both states as they were.
    @OriginalMember(owner = "client!bfa", name = "S", descriptor = "(I)V")
    override fun blendDrawBuffer() {
        if (BlendFuncMode.ALPHA_BLENDING == blendFuncMode) {
            iDirect3DDevice!!.SetRenderState(19, 5)
            iDirect3DDevice.SetRenderState(20, 6)
        } else if (blendFuncMode == BlendFuncMode.OPAQUE_BLENDING) {
            iDirect3DDevice!!.SetRenderState(19, 2)
            iDirect3DDevice.SetRenderState(20, 2)
        } else if (BlendFuncMode.COLOR_BLENDING == blendFuncMode) {
            iDirect3DDevice!!.SetRenderState(19, 9)
            iDirect3DDevice.SetRenderState(20, 2)
        }
    }

    // Ends the scene, then presents if the swap chain is valid, and calls resetDevice when
    // ue.a(97, result) is true. An invalid swap chain adds a failure and tries a reset, so 50
    // failures in a row are tolerated and the 51st throws FlipException. BeginScene then opens the
    // scene for the next frame.
    @OriginalMember(owner = "client!bfa", name = "b", descriptor = "(II)V")
    @Throws(FlipException::class)
    public fun flip(x: Int, y: Int) {
        iDirect3DDevice!!.EndScene()
        if (currentSwapChain!!.isValid()) {
            failedFlipCount = 0
            if (ue.a(97.toByte(), currentSwapChain!!.present())) {
                resetDevice()
            }
        } else {
            ++failedFlipCount
            if (failedFlipCount > 50) {
                throw FlipException()
            }
            resetDevice()
        }
        iDirect3DDevice.BeginScene()
    }

    @OriginalMember(owner = "client!bfa", name = "a", descriptor = "(ILclient!tc;I)V")
    override fun setStreamSource(streamIndex: Int, vertexBuffer: NativeStream) {
        // The stride comes from the buffer and the offset is always 0; only DxVertexBuffer
        // instances are accepted.
        val dxVertexBuffer = vertexBuffer as DxVertexBuffer?
        iDirect3DDevice!!.SetStreamSource(streamIndex, dxVertexBuffer!!.vertexBuffer, 0, dxVertexBuffer.getStride())
    }

    // Each frame presents the current swap chain.
    @Throws(FlipException::class)
    override fun render() {
        flip(0, 0)
    }

    // A 2D texture transform takes (u, v, 1), so the translation row moves up to the third row.
    private fun copy2DInto(matrix: Matrix44, buffer: FloatArray): FloatArray {
        matrix.copyInto(buffer)
        // A translation (tx, ty) in elements 12 and 13 moves to elements 8 and 9, element 10
        // becomes 1 and element 11 becomes 0. Elements 12 to 15 keep their copied values.
        buffer[8] = buffer[12]
        buffer[9] = buffer[13]
        buffer[10] = 1.0f
        buffer[11] = 0.0f
        return buffer
    }

    override fun colorMask(flags: Int) {
        // Bits 1, 2, 4 and 8 enable red, green, blue and alpha writes, as the device's write mask.
        iDirect3DDevice!!.SetRenderState(168, flags)
    }

    // The mode value goes to render state 8 unchanged.
    override fun setPolygonMode(mode: Int) {
        iDirect3DDevice!!.SetRenderState(8, mode)
    }

    override fun debugModeChanged() {
        // The fixed-function device state does not depend on the debug mode.
    }

    // Direct3D runs the fixed-function pipeline here: no programmable shaders are loaded.
    override fun supportsArbVertexShader(): Boolean = false

    override fun supportsArbFragmentShader(): Boolean = false

    override fun loadShader(shaderName: String): Shader? = null

    // Nodes are NativeMemoryGL, the same type extractNativeHeap casts back to; a node of any other
    // type fails that cast.
    override fun createNativeMemory(capacity: Int): NativeMemoryNode = NativeMemoryGL(capacity)

    override fun extractNativeHeap(nativeMemoryNode: NativeMemoryNode): NativeHeap = (nativeMemoryNode as NativeMemoryGL).nativeHeap

    override fun createModel(vertexCount: Int, triangleCount: Int, hasNormals: Boolean, hasTexCoords: Boolean): Model {
        throw UnsupportedOperationException("createModel not implemented for this toolkit")
    }

    override fun createRectangleTexture(textureType: GLFormat, format: GLActionFormat, width: Int, height: Int): RectangleTextureSampler {
        throw UnsupportedOperationException("createRectangleTexture not implemented for this toolkit")
    }

    public companion object {
        @JvmStatic
        @OriginalMember(owner = "client!bfa", name = "createToolkit", descriptor = "(Ljava/awt/Canvas;Lclient!d;Lclient!in;Ljava/lang/Integer;)Lclient!ha;")
        public fun createToolkit(canvas: Canvas?, textureSource: MaterialProvider?, shaderResource: Js5ResourceProvider?, multiSampleCount: Int?): Toolkit {
            var d3DToolkit: D3DToolkit? = null
            try {
                val adapter: Byte = 0
                val deviceType: Byte = 1
                val peerTracker = hb()
                val direct3D = IDirect3D.a(-2147483616, peerTracker)!!
                val d3DCAPS = direct3D.b(adapter.toInt(), (deviceType.toInt()))!!
                if ((d3DCAPS.RasterCaps and 16777216) == 0) {
                    throw RuntimeException("")
                }
                if (d3DCAPS.MaxSimultaneousTextures < 2) {
                    throw RuntimeException("")
                }
                if ((d3DCAPS.TextureOpCaps and 2) == 0) {
                    throw RuntimeException("")
                }
                if ((d3DCAPS.TextureOpCaps and 8) == 0) {
                    throw RuntimeException("")
                }
                if ((d3DCAPS.TextureOpCaps and 64) == 0) {
                    throw RuntimeException("")
                }
                if ((d3DCAPS.TextureOpCaps and 512) == 0) {
                    throw RuntimeException("")
                }
                if ((d3DCAPS.TextureOpCaps and 33554432) == 0) {
                    throw RuntimeException("")
                }
                // Each blend test needs its bit set in both SrcBlendCaps and DestBlendCaps.
                if ((d3DCAPS.DestBlendCaps and 16 and d3DCAPS.SrcBlendCaps) == 0) {
                    throw RuntimeException("")
                }
                if ((d3DCAPS.DestBlendCaps and d3DCAPS.SrcBlendCaps and 32) == 0) {
                    throw RuntimeException("")
                }
                if ((d3DCAPS.SrcBlendCaps and d3DCAPS.DestBlendCaps and 2) == 0) {
                    throw RuntimeException("")
                }
                if (d3DCAPS.MaxActiveLights > 0 && d3DCAPS.MaxActiveLights < 2) {
                    throw RuntimeException("")
                }
                if (d3DCAPS.MaxStreams >= 5) {
                    // Present parameters start from the canvas, get formats for the requested
                    // multisample count, and are then set to windowed with an automatic
                    // depth-stencil buffer and PresentationInterval Int.MIN_VALUE. Scaled mode
                    // fixes the back buffer to the canvas size.
                    val d3DPRESENT_PARAMETERS = D3DPRESENT_PARAMETERS(canvas)
                    if (!D3DEnumTranslator.selectPresentFormats(d3DPRESENT_PARAMETERS, adapter.toInt(), direct3D, deviceType.toInt(), multiSampleCount!!)) {
                        throw RuntimeException("")
                    }
                    d3DPRESENT_PARAMETERS.PresentationInterval = Int.MIN_VALUE
                    d3DPRESENT_PARAMETERS.EnableAutoDepthStencil = true
                    d3DPRESENT_PARAMETERS.Windowed = true
                    if (ClientFeatures.scaled()) {
                        val gameSize = canvas!!.size
                        d3DPRESENT_PARAMETERS.BackBufferWidth = gameSize.width
                        d3DPRESENT_PARAMETERS.BackBufferHeight = gameSize.height
                    }
                    // Behaviour flags start at 2 and gain 16 when DevCaps has bit 1048576.
                    // Creation is tried with 64 added and, if that throws fda, retried with 32
                    // instead.
                    var behaviourFlags = 2
                    if ((d3DCAPS.DevCaps and 1048576) != 0) {
                        behaviourFlags = behaviourFlags or 16
                    }
                    val iDirect3DDevice = try {
                        direct3D.a(adapter.toInt(), deviceType.toInt(), canvas, behaviourFlags or 64, d3DPRESENT_PARAMETERS)
                    } catch (ex: fda) {
                        direct3D.a(adapter.toInt(), deviceType.toInt(), canvas, behaviourFlags or 32, d3DPRESENT_PARAMETERS)
                    }
                    val swapChain = D3DSwapChain(canvas, iDirect3DDevice!!, iDirect3DDevice.b(0), iDirect3DDevice.c())
                    // initializeTables runs only after the constructor has finished setting up the
                    // device state.
                    d3DToolkit = D3DToolkit(adapter.toInt(), deviceType.toInt(), canvas, peerTracker, direct3D, iDirect3DDevice, swapChain, d3DPRESENT_PARAMETERS, d3DCAPS, textureSource, shaderResource, multiSampleCount)
                    d3DToolkit.initializeTables()
                    return d3DToolkit
                } else {
                    throw RuntimeException("")
                }
            } catch (ex: RuntimeException) {
                d3DToolkit?.shutdown()
                throw ex
            }
        }
    }
}
