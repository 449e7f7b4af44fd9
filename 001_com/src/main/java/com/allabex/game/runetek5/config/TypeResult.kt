/*
 * Pairs a main object with a companion object as a value type, with null-aware equality, a hash
 * that agrees with it, and text output of the form "main, companion".
 */
package com.allabex.game.runetek5.config

import kotlin.jvm.JvmField

class TypeResult(
    @JvmField var mainObject: Any?,
    @JvmField var companionObject: Any?
) {
    override fun toString(): String {
        return "$mainObject, $companionObject"
    }

    override fun equals(other: Any?): Boolean {
        if (other is TypeResult) {
            if (mainObject == null) {
                if (other.mainObject != null) {
                    return false
                }
            } else if (mainObject != other.mainObject) {
                return false
            }
            return if (companionObject == null) {
                other.companionObject == null
            } else companionObject == other.companionObject
        }
        return false
    }

    /**
     * Adds the main hash to 31 times the companion hash, with null counting as 0. For example,
     * hashes 2 and 3 give 95. Both fields are var, so changing one changes the hash.
     */
    override fun hashCode(): Int {
        var hashcode = 0
        if (mainObject != null) {
            hashcode += mainObject.hashCode()
        }
        if (companionObject != null) {
            hashcode += 31 * companionObject.hashCode()
        }
        return hashcode
    }
}
