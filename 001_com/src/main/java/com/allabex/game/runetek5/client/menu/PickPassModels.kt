package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.graphics.model.ModelGL

// Kept apart from PickPass so the pick pass does not need the GL model class.

/** Whether the model has every array picking needs. */
internal fun PickPass.hasPickData(model: ModelGL) =
    model.verticesX != null && model.verticesY != null && model.verticesZ != null &&
        model.triangles != null && model.vertexNormalIndices != null &&
        model.facesA != null && model.facesB != null && model.facesC != null
