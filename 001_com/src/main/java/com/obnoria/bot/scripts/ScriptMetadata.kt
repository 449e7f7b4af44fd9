/*
 * Holds a script's descriptive details and lazily resolves its class through the supplied compile
 * function, caching the result. Reading the loaded, configurable and running state works off
 * whichever class is cached, plus an optional replaced class. The companion builds an
 * already-loaded instance from a class's ScriptDescription annotation.
 */
package com.obnoria.bot.scripts

class ScriptMetadata(
    val id: String,
    val className: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val category: ScriptCategory = ScriptCategory.OTHER,
    private val declaredConfigurable: Boolean,
    scriptClass: Class<out Script>? = null,
    private val compile: () -> Class<out Script>
) {
    @Volatile
    var scriptClass: Class<out Script>? = scriptClass
        private set

    @Volatile
    internal var replacedClass: Class<out Script>? = null

    val loaded: Boolean get() = scriptClass != null

    val configurable: Boolean
        get() = scriptClass?.let(ConfigurableScript::class.java::isAssignableFrom) ?: declaredConfigurable

    val running: Boolean
        get() = runningClass() != null

    fun runningClass(): Class<out Script>? =
        listOfNotNull(scriptClass, replacedClass).firstOrNull(ScriptExecutor::isScriptRunning)

    fun load(): Class<out Script> {
        scriptClass?.let { return it }
        synchronized(this) {
            // Rechecked under the lock so concurrent callers compile once; if compile throws,
            // nothing is cached and the next call retries.
            scriptClass?.let { return it }
            return compile().also { scriptClass = it }
        }
    }

    override fun toString(): String = "$name v$version by $author"

    companion object {
        /**
         * Returns null when the annotation is missing or not visible; the compile lambda is never
         * reached because the class is already cached.
         */
        fun of(scriptClass: Class<out Script>, id: String = scriptClass.name): ScriptMetadata? {
            val annotation = scriptClass.getAnnotation(ScriptDescription::class.java) ?: return null
            if (!annotation.visible) return null
            return ScriptMetadata(
                id = id,
                className = scriptClass.simpleName,
                name = annotation.name,
                version = annotation.version,
                author = annotation.author,
                description = annotation.description,
                category = annotation.category,
                declaredConfigurable = ConfigurableScript::class.java.isAssignableFrom(scriptClass),
                scriptClass = scriptClass
            ) { scriptClass }
        }
    }
}
