package com.allabex.game.runetek5.preference

/**
 * One client preference: an int value belonging to a [GamePreferences]. A subclass gives the
 * default, which values can be set ([canModify], 1 allowed, 2 allowed with a warning, 3 refused)
 * and how a loaded value is brought back into range ([validate]).
 */
abstract class Preference {

    @JvmField
    val gamePreferences: GamePreferences

    /**
     * This stays 0 until GamePreferences sets the defaults.
     */
    @JvmField
    var value: Int = 0

    /** A preference with its default value, set once every preference of the set exists. */
    constructor(gamePreferences: GamePreferences?) {
        // A null set throws here, at construction.
        this.gamePreferences = gamePreferences!!
    }

    constructor(value: Int, gamePreferences: GamePreferences?) {
        this.gamePreferences = gamePreferences!!
        this.value = value
    }

    abstract fun getDefaultValue(): Int

    /**
     * The JVM name keeps this getter from clashing with getDefaultValue().
     */
    @get:JvmName("defaultValueProperty")
    val defaultValue: Int
        get() = getDefaultValue()

    abstract fun setValue(value: Int)

    open fun getValue(): Int = value

    open fun canSet(value: Int): Int = 1

    /**
     * By default this follows canSet, so a subclass can override either one.
     */
    open fun canModify(value: Int): Int = canSet(value)

    /** Brings a loaded or changed value back into the range the other preferences allow. */
    open fun validate() {
        ensureValid()
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    open fun ensureValid() {
    }
}
