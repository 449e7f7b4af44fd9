/*
 * Gives types an integer value, plus a linear lookup that returns the first array element whose
 * value matches, or null.
 */
package com.allabex.game.runetek5.config

interface Identifiable {
    val value: Int

    companion object {

        @JvmStatic
        fun <T : Identifiable> identify(identifiables: Array<out T>, value: Int): T? {
            for (identifiable in identifiables) {
                if (value == identifiable.value) {
                    return identifiable
                }
            }
            return null
        }
    }
}
