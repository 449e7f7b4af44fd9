package com.allabex.game.runetek5.graphics.modern.state

/** Immutable snapshot of render state. */
data class StateSnapshot(
    val depthTestEnabled: Boolean,
    val depthWriteEnabled: Boolean,
    val depthFunc: DepthFunc,
    val blendEnabled: Boolean,
    val blendMode: BlendMode,
    val cullFaceEnabled: Boolean,
    val cullFace: CullFace,
    val frontFace: FrontFace,
    val scissorEnabled: Boolean,
    val scissorX: Int,
    val scissorY: Int,
    val scissorWidth: Int,
    val scissorHeight: Int,
    val colorMaskR: Boolean,
    val colorMaskG: Boolean,
    val colorMaskB: Boolean,
    val colorMaskA: Boolean,
)
