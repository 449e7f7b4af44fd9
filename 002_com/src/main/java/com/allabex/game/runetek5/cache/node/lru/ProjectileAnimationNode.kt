/*
 * Wraps a ProjectileAnimation in a CacheableNode so it can be stored wherever cacheable nodes are
 * kept. The reference is fixed at construction and may be null.
 */
package com.allabex.game.runetek5.cache.node.lru

import com.allabex.game.runetek5.entity.ProjectileAnimation

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!jh")
public class ProjectileAnimationNode(@OriginalArg(0) @OriginalMember(owner = "client!jh", name = "x", descriptor = "Lclient!to;") @JvmField public val projectileAnimation: ProjectileAnimation?) : CacheableNode()
