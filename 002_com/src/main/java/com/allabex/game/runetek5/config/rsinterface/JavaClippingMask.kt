package com.allabex.game.runetek5.config.rsinterface

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Per-line widths and offsets of a component clipping surface.
 *
 * Derived from `client!nba.<init>(int,int,int[],int[])` and its
 * `client!nba.e`/`client!nba.f` members.
 */
@OriginalClass("client!nba")
class JavaClippingMask(
    @OriginalArg(0) width: Int,
    @OriginalArg(1) height: Int,
    @OriginalArg(2) @OriginalMember(owner = "client!nba", name = "e", descriptor = "[I") @JvmField val lineWidths: IntArray?,
    @OriginalArg(3) @OriginalMember(owner = "client!nba", name = "f", descriptor = "[I") @JvmField val lineOffsets: IntArray?,
) : ComponentSurface()
