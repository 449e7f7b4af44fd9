package com.obnoria.bot.scripts

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import kotlin.concurrent.thread
import org.eclipse.jgit.api.CreateBranchCommand
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.MergeCommand
import org.eclipse.jgit.api.MergeResult
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.transport.URIish
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.TreeWalk

/**
 * Keeps the scripts folder tracking the `dev` branch of the scripts repository.
 *
 * The first sync turns the folder into a checkout of the `dev` branch in place;
 * every later sync is a fast-forward of that branch.
 *
 * ### Safety
 * Before the first checkout, any existing file that sits at one of the paths the
 * branch delivers is renamed aside (`Name.kts` becomes `Name.kts.local`). Later
 * updates are skipped when tracked files have local changes or the branch has
 * local commits.
 */
object ScriptRepository {

    private const val REMOTE = "origin"
    private const val TIMEOUT_SECONDS = 30

    /** Public repository. Overridable with `-Dbot.scripts.remote=<url>`. */
    const val DEFAULT_REMOTE = "https://scripts.example/bot-scripts.git"

    /** The branch kept checked out and fast-forwarded. */
    const val BRANCH: String = "dev"

    /** What this install tracks. */
    val remote: String get() = System.getProperty("bot.scripts.remote") ?: DEFAULT_REMOTE

    private const val REMOTE_BRANCH = "refs/remotes/$REMOTE/$BRANCH"

    /** Whether to sync on startup; `-Dbot.scripts.sync=false` turns it off. */
    val syncOnStartup: Boolean get() = System.getProperty("bot.scripts.sync")?.toBoolean() ?: true

    /** True while a sync is updating the scripts folder. */
    @Volatile
    var syncing: Boolean = false
        private set

    /** The result of one sync run. [ok] is false only when the update could not be completed. */
    sealed class Outcome(val message: String) {
        val ok: Boolean get() = this !is Failed

        /** The folder was just turned into a tracking checkout of the dev branch. */
        class Initialized(directory: File, remote: String, val setAside: List<String>) :
            Outcome(buildString {
                append("Scripts folder ${directory.absolutePath} now tracks branch '$BRANCH' of $remote.")
                if (setAside.isNotEmpty()) {
                    append("\nExisting files with the same names were kept as:\n")
                    append(setAside.joinToString("\n") { "  $it" })
                }
            })

        /** The folder already tracked dev and was up to date. */
        class UpToDate(val commit: String) : Outcome("Scripts are up to date ($commit).")

        /** The folder already tracked dev and dev had new scripts. */
        class Updated(val from: String, val to: String, val changedFiles: Int) :
            Outcome("Scripts updated $from -> $to ($changedFiles file(s) changed).")

        /** Nothing was done because doing it would have risked the user's own files or commits. */
        class Skipped(reason: String) : Outcome(reason)

        /** The update could not be completed, for example no network. */
        class Failed(reason: String, val cause: Throwable? = null) : Outcome(reason)
    }

    /** Runs a sync and returns the outcome; exceptions are reported as [Outcome.Failed]. */
    fun sync(directory: File = scriptsDirectory): Outcome {
        // Set for the whole run and cleared in finally, so it drops back to false on success and
        // on failure alike.
        syncing = true
        return try {
            directory.mkdirs()
            // One sync of a folder at a time, across processes too: the bot's relaunched client
            // syncs again while its parent's sync may still be running.
            FileChannel.open(File(directory, ".sync.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { lock ->
                lock.lock()
                // Presence of .git decides the path, whether it is a folder or a file.
                if (File(directory, ".git").exists()) update(directory) else initialize(directory)
            }
        } catch (e: Exception) {
            Outcome.Failed("Could not update the scripts folder: ${e.message ?: e::class.java.simpleName}", e)
        } finally {
            syncing = false
        }
    }

    /**
     * Runs [sync] on a daemon thread, because JGit blocks on the network.
     * [onDone] is called on that thread.
     */
    fun syncAsync(directory: File = scriptsDirectory, onDone: (Outcome) -> Unit): Thread =
        thread(name = "obnoria-scripts-sync", isDaemon = true) {
            // The outcome is always delivered, as sync turns exceptions into Failed.
            onDone(sync(directory))
        }

    // ------------------------------------------------------------------ initialize

    private fun initialize(directory: File): Outcome {
        // Files the client generated itself are removed first, so they are not
        // set aside as if they were the user's own.
        removeClientGeneratedFiles(directory)

        return Git.init().setDirectory(directory).setInitialBranch(BRANCH).call().use { git ->
            git.remoteAdd().setName(REMOTE).setUri(URIish(remote)).call()
            adopt(git, directory)
        }
    }

    // --------------------------------------------------------------------- update

    private fun update(directory: File): Outcome {
        Git.open(directory).use { git ->
            val repo = git.repository

            // A folder that lost its remote gets it added back.
            val remotes = git.remoteList().call()
            // Only a missing remote is restored; an existing one with a different URL is kept.
            if (remotes.none { it.name == REMOTE }) {
                git.remoteAdd().setName(REMOTE).setUri(URIish(remote)).call()
            }

            // An unborn branch is adopted like any other first sync instead of updated.
            if (repo.resolve("HEAD") == null) return adopt(git, directory)

            val current = repo.branch
            if (current != BRANCH) {
                return Outcome.Skipped(
                    "Scripts folder is on branch '$current', not '$BRANCH'; leaving it alone. " +
                        "Switch back to '$BRANCH' to receive updates."
                )
            }

            git.fetch().setRemote(REMOTE).setTimeout(TIMEOUT_SECONDS).call()

            // Resolved only after the fetch, so it reflects the branch as the server has it now.
            val target = repo.resolve(REMOTE_BRANCH)
                ?: return Outcome.Failed("The scripts repository has no '$BRANCH' branch at $remote.")
            val head = repo.resolve("HEAD")

            // Compared before the status check so an up-to-date folder with local edits reports
            // UpToDate, not Skipped.
            if (head == target) return Outcome.UpToDate(target.short())

            // Never move HEAD out from under the user's own edits to tracked files.
            // Untracked files are allowed.
            if (git.status().call().hasUncommittedChanges()) {
                return Outcome.Skipped(
                    "Scripts folder has local changes to tracked files; not updating so nothing is lost. " +
                        "Commit, stash or revert them, then update again."
                )
            }

            // Fast-forward only: any divergence yields a non-fast-forward status and no merge
            // commit is ever made.
            val merge = git.merge()
                .include(target)
                .setFastForward(MergeCommand.FastForwardMode.FF_ONLY)
                .call()

            return when (merge.mergeStatus) {
                MergeResult.MergeStatus.FAST_FORWARD ->
                    Outcome.Updated(
                        from = head!!.short(),
                        to = target.short(),
                        changedFiles = changedFiles(git, head, target)
                    )
                MergeResult.MergeStatus.ALREADY_UP_TO_DATE -> Outcome.UpToDate(target.short())
                else -> Outcome.Skipped(
                    // HEAD and dev have diverged; the local commits are left alone.
                    "Scripts folder has local commits that are not on '$REMOTE/$BRANCH'; not updating. " +
                        "Rebase them onto '$REMOTE/$BRANCH' or reset the branch to receive updates."
                )
            }
        }
    }

    // ---------------------------------------------------------------------- adopt

    /**
     * Turns [directory] into a checkout of [BRANCH]. Runs for an empty folder and
     * for one that already holds files, which is why colliding files are
     * preserved instead of being overwritten.
     */
    private fun adopt(git: Git, directory: File): Outcome {
        git.fetch().setRemote(REMOTE).setTimeout(TIMEOUT_SECONDS).call()
        val target = git.repository.resolve(REMOTE_BRANCH)
            ?: return Outcome.Failed("The scripts repository has no '$BRANCH' branch at $remote yet.")

        val setAside = setAsideCollidingFiles(git.repository, target, directory)

        // Collisions are set aside before checkout so the checkout never meets an existing file at
        // a path the branch delivers.
        git.checkout()
            .setName(BRANCH)
            .setCreateBranch(git.repository.exactRef("refs/heads/$BRANCH") == null)
            .setStartPoint("$REMOTE/$BRANCH")
            .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
            .call()

        // The URL is read back from the configured remote, which can differ from the current
        // property when the remote already existed.
        val origin = git.remoteList().call().first { it.name == REMOTE }.urIs.first().toString()
        return Outcome.Initialized(directory, origin, setAside)
    }

    /**
     * Renames every file in [directory] that dev is about to put in its place,
     * so the user keeps their copy and the repository takes the name. Returns
     * one line per renamed file, for the log.
     */
    private fun setAsideCollidingFiles(git: Repository, target: ObjectId, directory: File): List<String> {
        val setAside = mutableListOf<String>()
        // A path is renamed only when it is a regular file; a directory at a path the branch
        // delivers is left as is, and a failed rename is left out of the returned list without
        // aborting the sync.
        RevWalk(git).use { walk ->
            val tree = walk.parseCommit(target).tree
            TreeWalk(git).use { treeWalk ->
                treeWalk.addTree(tree)
                treeWalk.isRecursive = true
                while (treeWalk.next()) {
                    val existing = File(directory, treeWalk.pathString)
                    if (!existing.isFile) continue

                    val renamed = existing.availableName()
                    if (existing.renameTo(renamed)) {
                        setAside += "${treeWalk.pathString} -> ${renamed.name}"
                    }
                }
            }
        }
        return setAside
    }

    private fun File.availableName(): File {
        var candidate = File(parentFile, "$name.local")
        var attempt = 2
        // Tries Name.kts.local, then Name.kts.local2, Name.kts.local3 and so on, so an earlier
        // set-aside copy is never overwritten on a repeated first sync.
        while (candidate.exists()) candidate = File(parentFile, "$name.local$attempt").also { attempt++ }
        return candidate
    }

    /**
     * Removes `SampleScript.kts` and `README.md` when their content is still what
     * the client generates, so they do not collide with files the scripts
     * repository owns. Anything else is left for [setAsideCollidingFiles] to handle.
     */
    private fun removeClientGeneratedFiles(directory: File) {
        val sample = File(directory, "SampleScript.kts")
        if (sample.isFile) {
            val firstLine = sample.bufferedReader().use { it.lineSequence().firstOrNull() }
            // Deleted only on an exact first-line match, so an edited sample is treated as the
            // user's and set aside instead.
            if (firstLine == "// Sample KotlinScript Bot Script") sample.delete()
        }

        val readme = File(directory, "README.md")
        if (readme.isFile) {
            val text = readme.readText()
            // Both markers must be present, so a readme that only shares the title survives.
            if (text.startsWith("# Obnoria Bot Scripts") && text.contains("## Supported Script Types")) {
                readme.delete()
            }
        }
    }

    // -------------------------------------------------------------------- helpers

    /** Number of files a fast-forward changed, for the log. */
    private fun changedFiles(git: Git, from: ObjectId, to: ObjectId): Int {
        val repository = git.repository
        return repository.newObjectReader().use { reader ->
            RevWalk(repository).use { walk ->
                val oldTree = CanonicalTreeParser().apply { reset(reader, walk.parseCommit(from).tree) }
                val newTree = CanonicalTreeParser().apply { reset(reader, walk.parseCommit(to).tree) }
                // Counts diff entries between the two commit trees, so a rename without rename
                // detection counts as two.
                git.diff().setOldTree(oldTree).setNewTree(newTree).call().size
            }
        }
    }

    /**
     * The first 8 hex digits of the 40-digit SHA-1 name, e.g. 1a2b3c4d.
     */
    private fun ObjectId.short(): String = name.substring(0, 8)
}
