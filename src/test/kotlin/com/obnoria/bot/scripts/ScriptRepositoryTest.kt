/*
 * Runs ScriptRepository.sync against a local Git repository named through the bot.scripts.remote
 * property and checks each outcome in turn: Initialized, Updated, UpToDate and Skipped.
 */
package com.obnoria.bot.scripts

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Test

class ScriptRepositoryTest {

    private fun commit(git: Git, name: String, text: String) {
        File(git.repository.workTree, name).writeText(text)
        git.add().addFilepattern(name).call()
        // The author and committer are set here, so the commit carries fixed names whatever the
        // user's Git settings are.
        git.commit().setMessage(name).setAuthor("t", "t@localhost").setCommitter("t", "t@localhost").call()
    }

    @Test
    fun `a scripts folder is set up from the repository, updated, and keeps local scripts aside`() {
        val tmp = Files.createTempDirectory("scripts").toFile()
        val upstream = Git.init().setDirectory(File(tmp, "upstream")).setInitialBranch(ScriptRepository.BRANCH).call()
        commit(upstream, "Woodcutter.kts", "println(1)")
        val folder = File(tmp, "scripts").apply { mkdirs() }
        // This file already sits in the folder under the name of a tracked one, and the first sync
        // moves it to a .local copy.
        File(folder, "Woodcutter.kts").writeText("mine")
        // The property is global to the JVM, so the finally block clears it.
        System.setProperty("bot.scripts.remote", upstream.repository.workTree.toURI().toString())
        try {
            assertIs<ScriptRepository.Outcome.Initialized>(ScriptRepository.sync(folder))
            assertEquals("println(1)", File(folder, "Woodcutter.kts").readText())
            assertEquals("mine", File(folder, "Woodcutter.kts.local").readText())
            commit(upstream, "Miner.kts", "println(2)")
            assertIs<ScriptRepository.Outcome.Updated>(ScriptRepository.sync(folder))
            assertIs<ScriptRepository.Outcome.UpToDate>(ScriptRepository.sync(folder))
            File(folder, "Miner.kts").writeText("edited")
            commit(upstream, "Miner.kts", "println(3)")
            // Miner.kts was edited in the folder before upstream changed it, so this sync returns
            // Skipped.
            assertIs<ScriptRepository.Outcome.Skipped>(ScriptRepository.sync(folder))
        } finally {
            System.clearProperty("bot.scripts.remote")
            tmp.deleteRecursively()
        }
    }
}
