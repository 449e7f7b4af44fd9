/*
 * Defines four dependency kinds as single instances; with no fields or equals override, they
 * compare by identity.
 */
package com.allabex.game.runetek5.js5.dependency

import kotlin.jvm.JvmField

class DependencyType {
    companion object {
        @JvmField
        val CONFIG = DependencyType()
        @JvmField
        val ENCODING = DependencyType()
        @JvmField
        val LABELS = DependencyType()
        @JvmField
        val NATIVE = DependencyType()
    }
}
