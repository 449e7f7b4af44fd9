package com.obnoria.bot.scripts

import java.io.File
import kotlin.script.experimental.api.ResultValue
import kotlin.script.experimental.api.ResultWithDiagnostics
import kotlin.script.experimental.api.ScriptCompilationConfiguration
import kotlin.script.experimental.api.ScriptDiagnostic
import kotlin.script.experimental.api.asSuccess
import kotlin.script.experimental.api.importScripts
import kotlin.script.experimental.api.refineConfiguration
import kotlin.script.experimental.api.with
import kotlin.script.experimental.host.FileBasedScriptSource
import kotlin.script.experimental.host.toScriptSource
import kotlin.script.experimental.jvmhost.BasicJvmScriptingHost
import kotlinx.coroutines.runBlocking

/**
 * Finds the Kotlin scripts the bot can run and compiles them on demand. Files under `lib/` are
 * shared libraries that are imported into every other script.
 */
class KotlinScriptScanner(private val scriptsDirectory: File) {

    val libraryDirectory: File = File(scriptsDirectory, LIBRARY_DIRECTORY)

    /** Shared libraries under [libraryDirectory]. These are imported by compiled scripts. */
    fun libraries(): List<File> = ktsFilesIn(libraryDirectory) { true }

    /** Runnable bot scripts. Reusable helpers live in [libraries] and are excluded here. */
    fun scripts(): List<File> = ktsFilesIn(scriptsDirectory) { !isLibrary(it) }

    fun relativePath(file: File): String =
        file.toRelativeString(scriptsDirectory).replace(File.separatorChar, '/')

    private fun ktsFilesIn(root: File, enter: (File) -> Boolean): List<File> {
        if (!root.isDirectory) return emptyList()
        return root.walkTopDown()
            .onEnter { directory ->
                directory == root || (!directory.isHidden && directory.name != ".git" && enter(directory))
            }
            .filter { it.isFile && it.extension.equals("kts", ignoreCase = true) }
            .sortedBy { relativePath(it) }
            .toList()
    }

    private fun isLibrary(directory: File): Boolean =
        directory.canonicalPath == libraryDirectory.canonicalPath

    /**
     * Lists every runnable script as metadata, compiling only the scripts whose header cannot be
     * read statically. Scripts whose file names collide are skipped.
     */
    fun catalog(): List<ScriptMetadata> {
        if (!scriptsDirectory.isDirectory) return emptyList()
        val seenClassNames = mutableMapOf<String, String>()
        // The library stamp is computed once per catalog, because every script in one pass is
        // checked against the same set of libraries.
        val libraryStamp = stampOf(libraries())
        return scripts().mapNotNull { file ->
            val path = relativePath(file)
            // putIfAbsent keeps the first path sorted by relative path, so for example `a/Foo.kts`
            // wins over `b/Foo.kts` and the second is skipped with a message.
            seenClassNames.putIfAbsent(file.nameWithoutExtension, path)?.let { existing ->
                println("✗ Skipped KotlinScript $path: its file name collides with $existing, " +
                    "so both compile to the same class. Rename one of them.")
                return@mapNotNull null
            }
            try {
                describe(file, path, libraryStamp)
            } catch (e: Exception) {
                println("✗ Failed to read KotlinScript $path: ${e.message}")
                null
            }
        }
    }

    /**
     * Reads a script's header without compiling wherever possible - see [ScriptHeader].
     * Only [ScriptHeader.Unreadable] (a non-literal annotation) compiles, and only that one
     * file. A parsed header gets a loader that compiles the script when it is needed.
     */
    private fun describe(file: File, path: String, libraryStamp: String): ScriptMetadata? =
        when (val header = ScriptHeader.parse(file.readText())) {
            ScriptHeader.Absent -> {
                println("✗ Skipped KotlinScript $path: no @ScriptDescription")
                null
            }
            is ScriptHeader.Unreadable -> {
                println("… KotlinScript $path: @ScriptDescription must use plain literals to be " +
                    "listed without compiling (${header.reason}); compiling it now")
                load(file)?.let { ScriptMetadata.of(it, path) }
            }
            is ScriptHeader.Parsed -> {
                if (!header.visible) null
                else ScriptMetadata(
                    path,
                    header.className,
                    header.name,
                    header.version,
                    header.author,
                    header.description,
                    header.category,
                    header.configurable,
                    cached(file, libraryStamp),
                ) {
                    // A failed compile throws and does not return null, so the caller sees the
                    // diagnostic messages, or a fallback message when none were collected.
                    val result = compile(file)
                    result.scriptClass ?: throw ScriptLoadException(
                        result.errors.ifEmpty { listOf("$path did not compile; see the console") }
                            .joinToString("\n"))
                }
            }
        }

    /** Compiles one script to its class for running. Null means it didn't compile. */
    fun load(file: File): Class<out Script>? = compile(file).scriptClass

    /**
     * Compiles one script, capturing its diagnostics. The class is reused while the script and the
     * libraries are unchanged.
     */
    fun compile(file: File): ScriptCompileResult {
        // Compilation and the cache share one lock in the companion object, so scanners on
        // different directories still compile one script at a time and never race on the shared
        // cache.
        synchronized(lock) {
            // A script that is itself a library is left out of its own import list and its own
            // stamp, so it never imports itself.
            val libraries = libraries().filter { it.canonicalPath != file.canonicalPath }
            // The stamp joins the script's stamp and every library's path, modification time and
            // length, so touching, resizing, adding or removing a library invalidates every cached
            // class.
            val stamp = stampOf(listOf(file)) + stampOf(libraries)
            compiledScripts[file.canonicalPath]
                ?.takeIf { it.first == stamp }
                ?.let { return ScriptCompileResult(scriptClass = it.second, errors = emptyList()) }

            val startedNs = System.nanoTime()
            val errors = mutableListOf<String>()
            try {
                val result = scriptingHost.eval(
                    file.toScriptSource(),
                    configurationImporting(libraries),
                    null,
                )
                when (result) {
                    is ResultWithDiagnostics.Success -> {
                        val resultValue = result.value.returnValue
                        // Without a trailing value the script instance itself is checked, so a
                        // script class that is the script's own result is also accepted.
                        val instance = when (resultValue) {
                            is ResultValue.Value -> resultValue.value
                            is ResultValue.Error -> {
                                resultValue.error.printStackTrace()
                                errors += "${file.name}: ${resultValue.error.message}"
                                null
                            }
                            else -> resultValue.scriptInstance
                        }
                        // Only a result that is a Script is cached. Every other outcome falls
                        // through to the failure report below.
                        if (instance is Script) {
                            val klass = instance.javaClass
                            compiledScripts[file.canonicalPath] = stamp to klass
                            val elapsedMs = (System.nanoTime() - startedNs) / 1_000_000
                            println("✓ Compiled KotlinScript ${relativePath(file)} in ${elapsedMs} ms")
                            return ScriptCompileResult(scriptClass = klass, errors = emptyList())
                        }
                        if (resultValue !is ResultValue.Error) {
                            errors += "${file.name} must end with an expression such as " +
                                "MyScript() (got ${instance?.javaClass?.name ?: "null"})"
                        }
                    }
                    is ResultWithDiagnostics.Failure -> {
                        // Warnings are printed to help diagnosis, but only errors and above become
                        // part of the returned errors.
                        result.reports
                            .filter { it.severity >= ScriptDiagnostic.Severity.WARNING }
                            .forEach { diagnostic ->
                                val where = diagnostic.sourcePath?.let { File(it).name } ?: file.name
                                val at = diagnostic.location?.let { ":${it.start.line}:${it.start.col}" } ?: ""
                                if (diagnostic.severity >= ScriptDiagnostic.Severity.ERROR) {
                                    errors += "$where$at: ${diagnostic.message}"
                                }
                                println("  ${diagnostic.severity}: ${diagnostic.message}")
                                // A location line is printed only when it adds something: a known
                                // position, or a diagnostic raised in another file such as an
                                // imported library.
                                if (at.isNotEmpty() || where != file.name) {
                                    println("    at $where$at")
                                }
                            }
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown during evaluation are reported like compile errors, so
                // compile() never throws because of a broken script.
                e.printStackTrace()
                errors += "${file.name}: ${e.message}"
            }

            println("✗ Failed to compile KotlinScript ${relativePath(file)}")
            errors.forEach { println("  $it") }
            return ScriptCompileResult(scriptClass = null, errors = errors)
        }
    }

    /** The cached class, or null when the source changed since it was compiled. */
    private fun cached(file: File, libraryStamp: String): Class<out Script>? =
        compiledScripts[file.canonicalPath]
            ?.takeIf { it.first == stampOf(listOf(file)) + libraryStamp }
            ?.second

    private fun stampOf(files: List<File>): String =
        files.joinToString("") { "${it.canonicalPath}:${it.lastModified()}:${it.length()};" }

    /**
     * Compiles [file] and returns only its diagnostics at errors and above, each as
     * `name:line:col: message`.
     */
    fun compileErrors(file: File): List<String> {
        // compileErrors goes straight to the closure and never reads or fills the compiled-class
        // cache.
        val libraries = libraries().filter { it.canonicalPath != file.canonicalPath }
        val result = runBlocking { scriptingHost.compiler(file.toScriptSource(), configurationImporting(libraries)) }
        return result.reports
            .filter { it.severity >= ScriptDiagnostic.Severity.ERROR }
            .map { diagnostic ->
                val at = diagnostic.location?.let { ":${it.start.line}:${it.start.col}" } ?: ""
                "${file.name}$at: ${diagnostic.message}"
            }
    }

    /**
     * The bot compilation configuration, importing every library into each compiled script that
     * is not itself one of the libraries.
     */
    internal fun configurationImporting(libraries: List<File>): ScriptCompilationConfiguration {
        val base = BotScriptCompilationConfiguration()
        // With no libraries the base configuration is used as it is, and no refinement step is
        // added.
        if (libraries.isEmpty()) return base
        val libraryPaths = libraries.map { it.canonicalPath }.toSet()
        val librarySources = libraries.map { it.toScriptSource() }
        // Library imports are added in a refinement step before compiling, so scripts that share
        // this configuration get the imports except libraries compiled through it, which are
        // matched by canonical path.
        return ScriptCompilationConfiguration(base) {
            refineConfiguration {
                beforeCompiling { context ->
                    val path = (context.script as? FileBasedScriptSource)?.file?.canonicalPath
                    // A library compiles without the shared imports, so it never imports itself.
                    if (path in libraryPaths) context.compilationConfiguration.asSuccess()
                    else context.compilationConfiguration.with {
                        importScripts(librarySources)
                    }.asSuccess()
                }
            }
        }
    }

    companion object {
        const val LIBRARY_DIRECTORY = "lib"

        // Guards compilation and the compiled-class cache.
        private val lock = Any()

        /**
         * The host is created lazily once and shared by all scanners.
         */
        internal val scriptingHost by lazy { BasicJvmScriptingHost() }

        // Canonical script path to the stamp it was compiled at and its class.
        private val compiledScripts = HashMap<String, Pair<String, Class<out Script>>>()
    }
}
