package com.allabex.game.runetek5.graphics.modern.renderer

import java.nio.ByteBuffer
import java.nio.ShortBuffer
import org.joml.Matrix4f

/**
 * A single draw command: geometry, transform, material and sort depth.
 */
data class DrawCommand(
  // Vertex data
  val vertices: ByteBuffer,
  val indices: ShortBuffer,
  val indexCount: Int,

  // Transform data
  val modelMatrix: Matrix4f,

  /** Material / texture ID to bind. */
  val materialId: Int,

  /** Depth for sorting/ordering. */
  val depth: Float,
)
