/*
 * Holds one particle binary tree per list, created with the object and never replaced, since the
 * field is a val.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.graphics.model.particle.ParticleBinaryTree

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!mda")
class ParticleList {
	@OriginalMember(owner = "client!mda", name = "f", descriptor = "Lclient!lh;")
	@JvmField
	val particles: ParticleBinaryTree = ParticleBinaryTree()
}
