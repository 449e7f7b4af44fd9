/*
 * Follows one particle-emitting vertex of a model. It caches the vertex position and a horizontal
 * direction built from the particle type's offsets. update copies the vertex coordinates, and when
 * the vertex has a matrix it projects the type's offsets through it into the shared
 * VarpDomain.projectedDirection array. Only the X and Z parts of that array are kept. The
 * constructor calls update once, and later calls refresh the values.
 */
package com.allabex.game.runetek5.cache.node.lru

import com.allabex.game.runetek5.VarpDomain
import com.allabex.game.runetek5.config.particle.ParticleType
import com.allabex.game.runetek5.entity.ParticleSystem
import com.allabex.game.runetek5.graphics.model.particle.EffectiveVertex

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!jo")
public class ParticleEffector(@OriginalArg(0) modelParticleEffector: EffectiveVertex?, @OriginalArg(1) particleSystem: ParticleSystem?) : CacheableNode() {
	@Suppress("JoinDeclarationAndAssignment")
	@OriginalMember(owner = "client!jo", name = "w", descriptor = "Lclient!eca;")
	@JvmField
	public val model: EffectiveVertex?

	@OriginalMember(owner = "client!jo", name = "y", descriptor = "Lclient!po;")
	@JvmField
	public val type: ParticleType?

	@OriginalMember(owner = "client!jo", name = "z", descriptor = "I")
	@JvmField
	public var directionX = 0

	@OriginalMember(owner = "client!jo", name = "B", descriptor = "I")
	@JvmField
	public var directionZ = 0

	@OriginalMember(owner = "client!jo", name = "A", descriptor = "I")
	@JvmField
	public var verticeX = 0

	@OriginalMember(owner = "client!jo", name = "E", descriptor = "I")
	@JvmField
	public var verticeY = 0

	@OriginalMember(owner = "client!jo", name = "G", descriptor = "I")
	@JvmField
	public var verticeZ = 0

	/**
	 * model and type must be set before update runs, because update dereferences both; a null
	 * model throws here.
	 */
	init {
		this.model = modelParticleEffector
		type = model!!.particleType
		update()
	}

	@OriginalMember(owner = "client!jo", name = "a", descriptor = "(I)V")
	public fun update() {
		model!!.also {
			verticeX = it.verticeX
			verticeY = it.verticeY
			verticeZ = it.verticeZ
		}
		if (model!!.matrix != null) {
			// projectDirection writes into the shared VarpDomain.projectedDirection array, which
			// is read back just below.
			model!!.matrix!!.projectDirection(type!!.offsetX, type!!.offsetY, type!!.offsetZ, VarpDomain.projectedDirection)
		}
		// Only X and Z are stored; the Y part of the projection is dropped.
		directionX = VarpDomain.projectedDirection[0]
		directionZ = VarpDomain.projectedDirection[2]
	}
}
