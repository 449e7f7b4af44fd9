package com.allabex.game.runetek5.graphics.modern.core

/** Thrown when a shader fails to compile. **/
class ShaderCompilationException(message: String) : RuntimeException(message)
