package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.graphics.model.Model

/**
 * Encapsulates a model with three center vertex arrays and a matrix
 * used to compute texture coordinates.
 *
 */
class TextureTransformationMatrix
/**
 * Constructs a new TextureTransformationMatrix object.
 *
 * @param model   the model
 * @param centerX the center X vertices
 * @param centerY the center Y vertices
 * @param centerZ the center Z vertices
 * @param matrix  the matrix
 */(
    /**
     * The model.
     */
    @JvmField val model: Model,
    /**
     * The center X vertices.
     */
    @JvmField val centerX: IntArray?,
    /**
     * The center Y vertices.
     */
    @JvmField val centerY: IntArray?,
    /**
     * The center Z vertices.
     */
    @JvmField val centerZ: IntArray?,
    /**
     * The matrix.
     */
    @JvmField val matrix: Array<FloatArray>?
)
