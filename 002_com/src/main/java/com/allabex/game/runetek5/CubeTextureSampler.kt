/*
 * Declares a marker type that adds no members to TextureSampler.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler

import org.openrs2.deob.annotation.OriginalClass

@OriginalClass("client!nj")
interface CubeTextureSampler : TextureSampler
