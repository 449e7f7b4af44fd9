/*
 * Turns objects and KClass references into java.lang.Class and forwards reflection lookups such as
 * forName, getMethod and getDeclaredConstructor to it. The jClass properties and the getJClass
 * functions give the same Class in two call styles.
 */
package lang

import java.lang.reflect.Constructor
import java.lang.reflect.Method
import kotlin.reflect.KClass

typealias JClass<T> = java.lang.Class<T>

val <T : Any> T.jClass: JClass<T>
    get() = javaClass

val <T : Any> KClass<T>.jClass: JClass<T>
    get() = java

fun forName(name: String?) = Class.forName(name)

fun <T : Any> Class<T>.getClassLoader(): ClassLoader? = classLoader

fun <T : Any> Class<T>.getMethod(name: String?, vararg parameterTypes: Class<*>): Method = getMethod(name, *parameterTypes)

fun <T : Any> Class<T>.getDeclaredMethod(name: String?, vararg parameterTypes: Class<*>): Method = getDeclaredMethod(name, *parameterTypes)

fun <T : Any> Class<T>.getDeclaredConstructor(vararg parameterTypes: Class<*>): Constructor<T> = getDeclaredConstructor(*parameterTypes)

/**
 * The instance extension and getJClass(obj) both compile to a static method that takes one Object,
 * so separate JVM names keep their signatures from clashing.
 */
@JvmName("javaClassOfInstance")
fun <T : Any> T.getJClass(): JClass<T> = javaClass

@JvmName("javaClassOfKClass")
fun <T : Any> KClass<T>.getJClass(): JClass<T> = java

@JvmName("javaClassOf")
fun getJClass(obj: Any): JClass<*> = obj.javaClass
