package com.allabex.game.runetek5.graphics.hd

/**
 * Marks a declaration with the short name it had in the obfuscated build.
 */
@Retention(AnnotationRetention.BINARY)
annotation class Obfuscated(val value: String)

/**
 * Marks a class whose fields were read through getters in the obfuscated build, or a field read
 * through the getter named by [value].
 */
@Retention(AnnotationRetention.BINARY)
annotation class ObfGetter(val value: String = "")

/**
 * Marks a member that only wrapped another one in the obfuscated build.
 */
@Retention(AnnotationRetention.BINARY)
annotation class ObfWrapper

/**
 * Marks a declaration with the readable name [value] it answers to.
 */
@Retention(AnnotationRetention.BINARY)
annotation class ObfName(val value: String)
