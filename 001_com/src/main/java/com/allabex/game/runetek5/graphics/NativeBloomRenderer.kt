/*
 * Applies a chain of bloom shaders to a scene drawn offscreen. beginCapture binds a composite
 * texture and depth buffer as the target, so the scene is drawn into them. endCapture then calls
 * draw, which runs each shader's passes in list order and alternates between two rectangle-texture
 * framebuffers (ping and pong). initialize adds shaders and raises formatType to the highest value
 * any shader asks for, and getFormat builds every texture, framebuffer and the depth buffer in
 * that format. Each pass draws one triangle whose three vertices carry only the texcoord values 0,
 * 1 and 2.
 */
package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.graphics.shader.program.AbstractBloomShader
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.RectangleTextureSampler
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclaration
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationAction
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationComponent

/**
 * width and height give the size of all three textures and the depth buffer; beginCapture
 * overwrites them and rebuilds when a different size arrives.
 */
public class NativeBloomRenderer(@kotlin.jvm.JvmField public val toolkit: AbstractNativeToolkit, @kotlin.jvm.JvmField public var width: Int, @kotlin.jvm.JvmField public var height: Int) {

   
   @kotlin.jvm.JvmField
   public var triangleVertexStream: NativeStream? = null

   
   @kotlin.jvm.JvmField
   public var triangleVertexDeclaration: VertexDeclaration? = null

   
   @kotlin.jvm.JvmField
   public var format: GLActionFormat = GLActionFormat.PIXEL_FORMAT

   
   @kotlin.jvm.JvmField
   public var directDisplay: DirectDisplay? = null

   
   @kotlin.jvm.JvmField
   public var pingTextureSampler: RectangleTextureSampler? = null

   
   @kotlin.jvm.JvmField
   public var pingFramebuffer: com.allabex.game.runetek5.framebuffer.FrameBuffer? = null

   
   @kotlin.jvm.JvmField
   public var pongTextureSampler: RectangleTextureSampler? = null

   
   @kotlin.jvm.JvmField
   public var pongFramebuffer: com.allabex.game.runetek5.framebuffer.FrameBuffer? = null

   
   @kotlin.jvm.JvmField
   public var compositeTextureSampler: RectangleTextureSampler? = null

   
   @kotlin.jvm.JvmField
   public var compositeFramebuffer: com.allabex.game.runetek5.framebuffer.FrameBuffer? = null

   
   @kotlin.jvm.JvmField
   public var depthRenderBuffer: com.allabex.game.runetek5.framebuffer.RenderBuffer? = null

   
   /**
    * Maps to a texture format in getFormat: 0 is PIXEL_FORMAT, 1 is FLOAT_16_ARB and 2 is
    * FLOAT_32_ARB. Only initialize changes it, and only upward; removing a shader never lowers it.
    */
   @kotlin.jvm.JvmField
   public var formatType: Int = 0

   
   /**
    * List order is pass order in draw, and only the last element's final pass takes the
    * resizeDisplay branch.
    */
   @kotlin.jvm.JvmField
   public val bloomVector: java.util.Vector<AbstractBloomShader> = java.util.Vector()

   
   /**
    * Set only by a beginCapture that succeeds, and cleared by endCapture after drawing, so draw
    * runs at most once per capture.
    */
   @kotlin.jvm.JvmField
   public var isCapturingBloom: Boolean = false

   /**
    * Appends the shader, because the insert index is the current list size.
    */
   public fun initialize(bloomShader: AbstractBloomShader): Boolean {
      return initialize(bloomVector.size, bloomShader)
   }

   /**
    * Built once; the null check makes later calls do nothing. After three putFloat calls the
    * buffer position is 12, so all 12 bytes set up by create are uploaded.
    */
   public fun initializeTriangleStream() {
      if (triangleVertexStream == null) {
         triangleVertexStream = toolkit.createStream(false)
         val stream = triangleVertexStream!!
         stream.create(12, 4)
         val buffer = toolkit.directBuffer
         buffer.clear()
         buffer.putFloat(0.0F)
         buffer.putFloat(1.0F)
         buffer.putFloat(2.0F)
         stream.upload(0, buffer.position(), toolkit.directBufferAddress)
         val components = arrayOf(VertexDeclarationComponent(VertexDeclarationAction.TEXCOORD_1F))
         triangleVertexDeclaration = toolkit.createVertexDeclaration(components)
      }
   }

   /**
    * Every !! here needs getFormat to have run first, or a NullPointerException is thrown. The
    * shaders are destroyed but kept in bloomVector, so a later getFormat can call
    * onRendererInitialized on them again.
    */
   public fun destroy() {
      directDisplay!!.cleanup()
      pingFramebuffer!!.deallocate()
      pongFramebuffer!!.deallocate()
      compositeFramebuffer!!.deallocate()
      pingTextureSampler!!.deallocate()
      pongTextureSampler!!.deallocate()
      compositeTextureSampler!!.deallocate()
      depthRenderBuffer!!.deallocate()
      val count = bloomVector.size
      var index = 0

      while (index < count) {
         val bloomShader = bloomVector.elementAt(index)
         bloomShader.destroy()
         ++index
      }
   }

   /**
    * Any formatType outside 0..2 throws before any texture is made.
    */
   public fun getFormat() {
      initializeTriangleStream()
      when (formatType) {
         0 -> format = GLActionFormat.PIXEL_FORMAT
         1 -> format = GLActionFormat.FLOAT_16_ARB
         2 -> format = GLActionFormat.FLOAT_32_ARB
         else -> throw RuntimeException()
      }

      directDisplay = toolkit.getImageProducer()
      pingTextureSampler = toolkit.createRectangleTexture(GLFormat.RGBA, format, width, height)
      val pingSampler = pingTextureSampler!!
      // Each framebuffer comes from its own sampler, and draw swaps the two together, so a
      // framebuffer and its texture stay paired.
      pingFramebuffer = pingSampler.framebuffer
      pongTextureSampler = toolkit.createRectangleTexture(GLFormat.RGBA, format, width, height)
      val pongSampler = pongTextureSampler!!
      pongFramebuffer = pongSampler.framebuffer
      compositeTextureSampler = toolkit.createRectangleTexture(GLFormat.RGBA, format, width, height)
      val compositeSampler = compositeTextureSampler!!
      compositeFramebuffer = compositeSampler.framebuffer
      depthRenderBuffer = toolkit.getRenderBuffer(width, height)
      val count = bloomVector.size
      var index = 0

      while (index < count) {
         val bloomShader = bloomVector.elementAt(index)
         bloomShader.onRendererInitialized()
         ++index
      }
   }

   public fun drawTriangles() {
      toolkit.setStreamSource(0, triangleVertexStream!!)
      toolkit.setVertexDeclaration(triangleVertexDeclaration!!)
      toolkit.drawPrimitive(PrimitiveDrawMode.TRIANGLES, 0, 1)
   }

   /**
    * insertAtIndex must lie in 0..size, or Vector.insertElementAt throws.
    */
   public fun initialize(insertAtIndex: Int, bloomShader: AbstractBloomShader): Boolean {
      // A shader that is neither loaded nor loadable is destroyed and dropped from the list. This
      // returns false, so callers can tell it from a successful add.
      if (!bloomShader.isLoaded() && !bloomShader.loadShader()) {
         removeBloomShader(bloomShader)
         return false
      } else {
         bloomVector.insertElementAt(bloomShader, insertAtIndex)
         bloomShader.onRendererInitialized()
         // Example: with formatType 0, a shader returning 2 raises it to 2, and a later one
         // returning 1 leaves it at 2. The new format is used only the next time getFormat runs.
         val shaderFormatType = bloomShader.getFormatType()
         if (shaderFormatType > formatType) {
            formatType = shaderFormatType
         }

         bloomShader.hasLinkedVector = true
         return true
      }
   }

   /**
    * removeElement drops only the first match; the shader is destroyed even if it was not in the
    * list.
    */
   public fun removeBloomShader(bloomShader: AbstractBloomShader) {
      bloomShader.destroy()
      bloomShader.hasLinkedVector = false
      bloomVector.removeElement(bloomShader)
   }

   public fun draw() {
      toolkit.setupUiRenderState()
      toolkit.toggleBlending(0)
      toolkit.setColourType(1)
      toolkit.resetClipping()
      directDisplay!!.setRenderBuffer(null)
      toolkit.resetViewportOffsets()
      val count = bloomVector.size
      // The composite texture is passed as the second input on every pass, not only the first.
      compositeTextureSampler!!.enableMipmapping()
      var index = 0

      while (index < count) {
         val bloomShader = bloomVector.elementAt(index)
         val iterations = bloomShader.getIterations()
         // Example with two shaders of 2 and 1 iterations: shader 0 pass 0 reads composite and
         // writes texture B, and after the swap ping is B. Pass 1 reads B and writes A, and ping
         // becomes A. Shader 1 pass 0 is the last pass; it reads A and takes the resizeDisplay
         // branch.
         val resize = index == count - 1

         for (type in 0 until iterations) {
            // The final pass of the last shader renders straight to the display
            if (resize && type == iterations - 1) {
               toolkit.resizeDisplay(directDisplay!!)
            } else {
               directDisplay!!.setFramebuffer(0, pongFramebuffer)
            }

            // Pass 0 of the first shader reads the captured scene from the composite texture, and
            // every later pass reads the previous pass's output, which the swap below has moved into ping.
            val sourceSampler: RectangleTextureSampler? = if (type == 0 && index == 0) compositeTextureSampler else pingTextureSampler
            bloomShader.initialize(type, directDisplay!!, sourceSampler!! as NativeTextureSampler, compositeTextureSampler!! as NativeTextureSampler)
            drawTriangles()
            bloomShader.reset()
            // Swap ping and pong targets for the next pass
            val swapSampler = pingTextureSampler
            pingTextureSampler = pongTextureSampler
            pongTextureSampler = swapSampler
            val swapFramebuffer = pingFramebuffer
            pingFramebuffer = pongFramebuffer
            pongFramebuffer = swapFramebuffer
         }

         ++index
      }

      toolkit.toggleBlending(1)
      toolkit.setColourType(0)
   }

   /**
    * Returns false without binding anything when no shader is registered. A size change calls
    * destroy, so getFormat must already have run once.
    */
   public fun beginCapture(w: Int, h: Int): Boolean {
      if (bloomVector.isEmpty()) {
         return false
      } else {
         if (w != width || h != height) {
            width = w
            height = h
            destroy()
            getFormat()
         }

         // The composite framebuffer is the scene target that the first bloom pass reads.
         directDisplay!!.setFramebuffer(0, compositeFramebuffer)
         if (depthRenderBuffer != null) {
            directDisplay!!.setRenderBuffer(depthRenderBuffer)
         }

         toolkit.setDisplay(directDisplay!!)
         toolkit.applyClearFlags(3, -16777216)
         toolkit.colorMask(15)
         toolkit.resetAlphaBlendMode()
         // On an incomplete framebuffer this throws and isCapturingBloom stays false, so
         // endCapture will not draw.
         if (!directDisplay!!.isFramebufferComplete()) {
            throw RuntimeException("")
         } else {
            isCapturingBloom = true
            return true
         }
      }
   }

   /**
    * Without a successful beginCapture since the last draw, this does nothing.
    */
   public fun endCapture() {
      if (isCapturingBloom) {
         this.draw()
         isCapturingBloom = false
      }
   }
}
