package lang

import java.lang.reflect.Constructor
import java.lang.reflect.Method
import kotlin.reflect.KClass

actual typealias JClass<T> = java.lang.Class<T>

actual val <T : Any> T.jClass: JClass<T>
    get() = javaClass

actual val <T : Any> KClass<T>.jClass: JClass<T>
    get() = java

/**
 * Throws ClassNotFoundException when no class of that name can be loaded.
 */
actual fun forName(name: String?) = Class.forName(name)

/**
 * A null class loader, as for bootstrap classes, stays null instead of being wrapped.
 */
actual fun <T : Any> Class<T>.getClassLoader(): ClassLoader? = classLoader?.let(ClassLoader::wrap)

/**
 * The spread operator forwards the varargs array to the Java overload, which only sees public
 * members.
 */
actual fun <T : Any> Class<T>.getMethod(name: String?, vararg parameterTypes: Class<*>): Method = getMethod(name, *parameterTypes)

actual fun <T : Any> Class<T>.getDeclaredMethod(name: String?, vararg parameterTypes: Class<*>): Method = getDeclaredMethod(name, *parameterTypes)

actual fun <T : Any> Class<T>.getDeclaredConstructor(vararg parameterTypes: Class<*>): Constructor<T> = getDeclaredConstructor(*parameterTypes)
