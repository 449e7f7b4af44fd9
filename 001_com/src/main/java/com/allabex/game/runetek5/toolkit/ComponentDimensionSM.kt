/*
 * A ComponentSurface that carries, for each row, a starting x offset and a width.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import kotlin.jvm.JvmField

class ComponentDimensionSM(@JvmField val rowStartX: IntArray,
                           @JvmField val rowWidth: IntArray) : ComponentSurface()
