package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.texture.water.NativeWaterTexture
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

/** Water drawn with the "EvtWaterMapper" cache program ([NativeWaterProgramShader]). */
class NativeEvtWaterMapper(toolkit: AbstractNativeToolkit, waterTexture: NativeWaterTexture) :
    NativeWaterProgramShader(toolkit, waterTexture, "EvtWaterMapper")
