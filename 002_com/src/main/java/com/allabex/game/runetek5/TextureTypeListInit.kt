package com.allabex.game.runetek5

/** The texture list's shared state (texture source, model resource) and its set-up: [com.allabex.game.runetek5.config.material.texture.TextureTypeList]. */
typealias TextureTypeListInit = com.allabex.game.runetek5.config.material.texture.TextureTypeList
