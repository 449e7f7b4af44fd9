package com.allabex.game.runetek5.graphics

/**
 * The model/view transform the callers name graphics.Matrix (rotate, rotateMatrix, translate,
 * copyFrom, reset; passed to Model.drawMatrixThreaded and calculateProjection) is the 4x3
 * matrix of math.
 */
typealias Matrix = com.allabex.game.runetek5.math.Matrix43
