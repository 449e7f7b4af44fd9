/*
 * Resolves the client's per-user data folder under the user's home, and copies a legacy folder
 * into the new one the first time only the legacy folder exists. userFolder is computed lazily
 * once, while dir lets either of two environment variables override it, with the new name checked
 * first. migrate copies into a staging sibling named with the process id and then moves it into
 * place atomically. If the copy fails, resolveUserFolder falls back to the legacy folder.
 * relocateLegacyPath rewrites saved absolute paths inside the legacy folder to their counterparts
 * under the new one.
 */
package com.obnoria

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Comparator

object ClientHome {
    const val FOLDER = ".newschool99"
    const val LEGACY_FOLDER = ".darkanrs"
    /**
     * Checked before LEGACY_HOME_ENV by overrideDir; a blank value counts as unset.
     */
    const val HOME_ENV = "NS99_HOME"
    const val LEGACY_HOME_ENV = "OBNORIA_HOME"

    /**
     * Resolved on first access and then fixed for the process, so a migration runs at most once
     * per run; the JVM name keeps the getter from clashing with getUserFolder.
     */
    @JvmStatic
    @get:JvmName("userFolderFile")
    val userFolder: File by lazy { resolveUserFolder(File(System.getProperty("user.home"))) }

    /** [userFolder], in the form most callers use. */
    fun getUserFolder(): File = userFolder

    /**
     * Reads the environment on every access; the lazy userFolder, and with it any migration, is
     * only touched when neither variable is set.
     */
    @JvmStatic
    val dir: File
        get() = overrideDir(System::getenv) ?: userFolder

    // Both new and legacy env names are honoured.
    fun overrideDir(env: (String) -> String?): File? =
        (env(HOME_ENV)?.takeIf(String::isNotBlank)
            ?: env(LEGACY_HOME_ENV)?.takeIf(String::isNotBlank))
            ?.let(::File)

    // A pre-rename user's saves live under their old folder; migrate them once, forward.
    fun resolveUserFolder(home: File): File {
        val fresh = File(home, FOLDER)
        val legacy = File(home, LEGACY_FOLDER)
        // Migration is tried only when the new folder is absent and the legacy one exists: with
        // only .darkanrs present this yields .newschool99 after a good copy, else .darkanrs
        // itself; if both exist the new one wins.
        if (!fresh.isDirectory && legacy.isDirectory) return if (migrate(legacy.toPath(), fresh.toPath())) fresh else legacy
        return fresh
    }

    // The old folder is left in place as a backup.
    fun migrate(legacy: Path, target: Path): Boolean {
        // Staging sits on the target's parent so the final move is a rename on one file system;
        // the pid keeps concurrent processes from sharing a staging folder.
        val staging = target.resolveSibling("${target.fileName}.migrating-" + ProcessHandle.current().pid())
        return try {
            // Clears leftovers from an earlier run that had the same pid.
            deleteTree(staging)
            var skipped = 0
            Files.walkFileTree(legacy, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Mirrors every legacy directory under staging, the root included (its
                    // relative path is empty), before its files are visited.
                    Files.createDirectories(staging.resolve(legacy.relativize(dir).toString()))
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    try {
                        // A file that fails to copy is counted and skipped rather than ending the
                        // walk.
                        Files.copy(
                            file,
                            staging.resolve(legacy.relativize(file).toString()),
                            StandardCopyOption.COPY_ATTRIBUTES,
                        )
                    } catch (_: IOException) {
                        skipped++
                    }
                    return FileVisitResult.CONTINUE
                }

                // A file that can't be read is skipped instead of aborting the walk.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                    skipped++
                    return FileVisitResult.CONTINUE
                }
            })
            try {
                // Publishes the whole copy at once, so the target is never seen half-filled.
                Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: IOException) {
                // Another process may have moved its copy into place first; accept it.
                deleteTree(staging)
                // A failed move is accepted only if a directory now exists at the target;
                // otherwise the outer catch falls back to the legacy folder.
                if (!Files.isDirectory(target)) throw e
            }
            println(
                "[ClientHome] Copied $legacy to $target" +
                    (if (skipped > 0) " ($skipped file(s) skipped)" else "") +
                    "; the old folder is kept",
            )
            // Counts as success even when files were skipped; the count is only reported.
            true
        } catch (e: Exception) {
            println(
                "[ClientHome] Could not copy $legacy to $target (${e.message}); using the old folder",
            )
            // Cleanup is best-effort so that a failure here cannot replace the false result.
            try {
                deleteTree(staging)
            } catch (_: Throwable) {
            }
            false
        }
    }

    // Re-point a path saved under the legacy folder at its copy under the new folder;
    // anything else is returned untouched.
    fun relocateLegacyPath(path: String, userFolder: File = ClientHome.userFolder): String {
        // Only applies when the resolved folder is the new one; after a fallback to the legacy
        // folder, saved paths already point at it.
        if (userFolder.name != FOLDER) return path
        return try {
            val legacy = File(userFolder.parentFile, LEGACY_FOLDER).toPath().toAbsolutePath().normalize()
            // Normalising both sides lets inputs such as a/../.darkanrs/x pass the prefix check.
            val saved = Path.of(path).toAbsolutePath().normalize()
            // Path.startsWith compares whole name elements, so a sibling such as .darkanrs2 does
            // not match.
            if (!saved.startsWith(legacy)) return path
            val moved = userFolder.toPath().toAbsolutePath().resolve(legacy.relativize(saved).toString())
            // Rewritten only if the counterpart is a directory: home/.darkanrs/plugins becomes
            // home/.newschool99/plugins when that exists, and any other path is returned as given.
            if (Files.isDirectory(moved)) moved.toString() else path
        } catch (_: Exception) {
            // A path string that cannot be parsed comes back unchanged.
            path
        }
    }

    private fun deleteTree(root: Path) {
        if (!Files.exists(root)) return
        // Reverse order puts children before their parents, so each directory is already empty
        // when it is deleted.
        Files.walk(root).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
    }
}
