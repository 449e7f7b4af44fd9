/*
 * Declares a marker interface that adds no members to TextureSampler.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler

import org.openrs2.deob.annotation.OriginalClass

@OriginalClass("client!ir")
interface Texture3DSampler : TextureSampler
