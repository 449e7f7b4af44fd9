package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.texture.water.NativeWaterTexture
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

/** Water drawn with the "Waterfall" cache program ([NativeWaterProgramShader]). */
class NativeWaterfall(toolkit: AbstractNativeToolkit, waterTexture: NativeWaterTexture) :
    NativeWaterProgramShader(toolkit, waterTexture, "Waterfall")
