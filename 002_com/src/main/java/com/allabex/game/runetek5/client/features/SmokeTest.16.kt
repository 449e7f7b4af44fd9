package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.ScriptRunner
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.ItemPrices
import com.allabex.game.runetek5.plugin.PluginPaths
import com.allabex.game.runetek5.plugin.api.Widget
import java.io.File
import lang.currentTimeMillis
import lang.getProperty

/**
 * Headless smoke test: scenarios that drive the logged-in client frame by
 * frame, save frames under `build/smoke` and print `SMOKE ...` lines with
 * what they found. A scenario teleports the player back where it started
 * once it is over.
 */
object SmokeTest {
	/** The test account's name, from the `client.test.user` property. */
	private val USER: String = getProperty("client.test.user", "smoketest")

	/** The Chat Commands scenario's step; -1 before it starts. */
	private var chatCommandsStep = -1

	/** The tile and plane the Chat Commands scenario started on, teleported back to once it is over. */
	private var chatCommandsHome: IntArray? = null

	/** The frame the current Chat Commands wait started on; 0 before a step's first frame. */
	private var chatCommandsFrame = 0

	/** The Bot Nav Editor scenario's step; -1 before it starts. */
	private var botNavStep = -1

	/** The tile and plane the Bot Nav Editor scenario started on, teleported back to once it is over. */
	private var botNavHome: IntArray? = null

	/** The frame the current Bot Nav Editor wait started on. */
	private var botNavFrame = 0

	/** Why the Bot Nav Editor scenario failed; reported once the player is back home. */
	private var botNavFailure: String? = null

	private var frames = 0

	/**
	 * `!price`, `!lvl` and `!qp` answered from faked prices and hiscores, then
	 * `!total` answered in place once its hiscores come. Returns true once the
	 * scenario is over.
	 */
	private fun chatCommandsDone(): Boolean {
		val api = ClientApiImpl
		val asked = arrayOf("!price rune scimitar", "!lvl att", "!qp")
		val wanted = arrayOf("Price of <col=ff0000>Rune scimitar", "Level <col=ff0000>Attack: 99", "Quest points: ")
		when (chatCommandsStep) {
			-1 -> {
				if (chatCommandsFrame == 0) {
					// Remember where the player is, to teleport back at the end.
					val here = api.localPlayer()
					chatCommandsHome =
						intArrayOf(api.sceneBaseX() + (here?.serverTileX() ?: 0), api.sceneBaseY() + (here?.serverTileY() ?: 0), here?.level() ?: 0)
					sendCommand("tele 3222 3218 0")
					chatCommandsFrame = frames
					return false
				}
				// Off Tutorial Island and 150 frames later, start asking.
				if (MapRegion.inTutorialIsland == 0 && frames - chatCommandsFrame >= 150) {
					chatCommandsFrame = 0
					chatCommandsStep = 0
					return false
				}
				// At 600 frames the player has still not left Tutorial Island, so the teleport is
				// taken to have failed.
				if (frames - chatCommandsFrame >= 600) {
					fail("Chat Commands: the player did not leave Tutorial Island (admin ::tele)")
					return true
				}
				return false
			}

			0, 1, 2 -> {
				val ask = chatCommandsStep
				if (chatCommandsFrame == 0) {
					if (ask == 0) {
						// Turn the commands on and fake the price and hiscores the answers need.
						ChatCommands.enabled = true
						// Item 1333 is the rune scimitar the first question asks about.
						ItemPrices.setForTest(mapOf(1333 to 15000))
						HiscoreLookup.put(USER, smokeHiscores())
					}
					ChatCommands.answered.clear()
					ScriptRunner.sendPublicChat(asked[ask], 5008)
					chatCommandsFrame = frames
					return false
				}
				// Only the five newest chat lines are searched, and a line matches when it starts
				// with the expected text.
				val line = (0..4).mapNotNull { api.chatLine(it)?.message() }.firstOrNull { it.startsWith(wanted[ask]) }
				if (line == null) {
					if (frames - chatCommandsFrame >= 300) {
						fail("Chat Commands: \"${asked[ask]}\" was not answered; the newest line is \"${api.chatLine(0)?.message()}\"")
						return true
					}
					return false
				}
				println("SMOKE chat commands: \"${asked[ask]}\" became \"${OpponentInfo.removeTags(line)}\"")
				if (ask == 2) {
					saveFrame("build/smoke/frame-chatcommands.png")
					// With the hiscores cleared, !total has to wait for them and then answer in place.
					HiscoreLookup.clear()
					ChatCommands.answered.clear()
					ScriptRunner.sendPublicChat("!total", 5008)
				}
				chatCommandsStep++
				chatCommandsFrame = if (ask == 2) frames else 0
				return false
			}

			3 -> {
				// The typed !total line must come back unchanged, because it is the line whose
				// answer is later written in place.
				val line = (0..4).mapNotNull { api.chatLine(it) }.firstOrNull { it.message() == "!total" }
				if (line == null) {
					if (frames - chatCommandsFrame >= 300) {
						fail("Chat Commands: \"!total\" did not come back as typed")
						return true
					}
					return false
				}
				// The hiscores are back: queue the typed line so its answer is written in place.
				HiscoreLookup.put(USER, smokeHiscores())
				// The pending entry carries the chat line's id, so the answer can replace that
				// line once the hiscores are back.
				ChatCommands.pending.add(
					ChatCommands.Pending(
						line.id(), USER, line.name()?.let(OpponentInfo::removeTags), "!total", currentTimeMillis(),
					),
				)
				chatCommandsFrame = frames
				chatCommandsStep = 4
				return false
			}

			4 -> {
				val answered = (0..4).mapNotNull { api.chatLine(it)?.message() }.firstOrNull { it.startsWith("Level <col=ff0000>Overall") }
				// The answer must be on screen and at least 40 frames must have passed before the
				// frame is saved, so the in-place rewrite has time to draw.
				if (answered == null || frames - chatCommandsFrame < 40) {
					if (frames - chatCommandsFrame >= 300) {
						fail("Chat Commands: \"!total\" was not answered in place once the hiscores came; the newest line is \"${api.chatLine(0)?.message()}\"")
						return true
					}
					return false
				}
				saveFrame("build/smoke/frame-chatcommands-late.png")
				println("SMOKE chat commands: \"!total\" answered in place when the hiscores came: \"${OpponentInfo.removeTags(answered)}\"")
				chatCommandsHome?.let { (x, y, level) -> sendCommand("tele $x $y $level") }
				chatCommandsFrame = frames
				chatCommandsStep = 5
				return false
			}

			else -> {
				// Wait for the teleport home to Tutorial Island, at most 600 frames.
				if (MapRegion.inTutorialIsland == 0 && frames - chatCommandsFrame < 600) {
					return false
				}
				return true
			}
		}
	}

	/** Records why the scenario failed, turns the editor off and teleports home; the failure is reported once home. */
	private fun botNavFail(why: String): Boolean {
		botNavFailure = why
		BotNavEditor.select(-1, null, null)
		BotNavEditor.enabled = false
		botNavHome?.let { (x, y, level) -> sendCommand("tele $x $y $level") }
		botNavFrame = frames
		botNavStep = 2
		return false
	}

	/**
	 * The Bot Nav Editor at the Fred's farm stile: the overlay draws, the
	 * stile's edge is selected into the panel, a cost edit rewrites one line of
	 * its file and the undo puts it back, and the export writes the file and
	 * clears the last export's. Returns true once the scenario is over.
	 */
	private fun botNavDone(): Boolean {
		val api = ClientApiImpl
		when (botNavStep) {
			-1 -> {
				// With the developer commands off the editor does not exist, so the scenario fails
				// at once without teleporting.
				if (!ClientFeatures.DEV_COMMANDS) {
					fail("Bot Nav Editor: it is only there with the developer commands (-Pclient.devCommands=true)")
					return true
				}
				if (botNavFrame == 0) {
					val here = api.localPlayer()
					botNavHome =
						intArrayOf(api.sceneBaseX() + (here?.serverTileX() ?: 0), api.sceneBaseY() + (here?.serverTileY() ?: 0), here?.level() ?: 0)
					// To the stile whose edge the scenario edits.
					sendCommand("tele 3199 3274 0")
					BotNavEditor.switchOn()
					botNavFrame = frames
					return false
				}
				// The 150 frames give the scene time to settle after the teleport before the
				// overlay counts are read.
				if (MapRegion.inTutorialIsland == 0 && frames - botNavFrame >= 150 && BotNavEditor.loaded()) {
					botNavFrame = frames
					botNavStep = 0
					return false
				}
				// After 900 frames the message names which wait failed: the data loaded but the
				// teleport did not land, or the data never loaded.
				if (frames - botNavFrame >= 900) return botNavFail("Bot Nav Editor: ${if (BotNavEditor.loaded()) "the player did not reach Lumbridge (admin ::tele)" else "its data did not load"}")
				return false
			}

			0 -> {
				// All three overlay counts must be non-zero and 40 frames must have passed since
				// the teleport, or the wait goes on until 300 frames and fails.
				if (BotNavOverlay.drawnEdges == 0 || BotNavOverlay.drawnNodes == 0 || BotNavOverlay.drawnAreas == 0 || frames - botNavFrame < 40) {
					if (frames - botNavFrame >= 300) return botNavFail("Bot Nav Editor: drew ${BotNavOverlay.drawnEdges} edges, ${BotNavOverlay.drawnNodes} nodes and ${BotNavOverlay.drawnAreas} areas at the stile")
					return false
				}
				saveFrame("build/smoke/frame-botnav.png")
				println("SMOKE bot nav: ${BotNavOverlay.drawnEdges} edges, ${BotNavOverlay.drawnNodes} nodes, ${BotNavOverlay.drawnAreas} areas, ${BotNavOverlay.drawnLabels} labels, ${BotNavOverlay.drawnMinimap} minimap lines")
				// Select the stile's edge so the panel shows it.
				val graph = BotNavEditor.graph ?: return false
				val stile = graph.edges().firstOrNull { it.state.comment == "freds_farm_stile_north_to_south" }
					?: return botNavFail("Bot Nav Editor: no freds_farm_stile_north_to_south edge in the bundled data")
				BotNavEditor.select(-1, stile, null)
				botNavFrame = frames
				botNavStep = 1
				return false
			}

			1 -> {
				if (BotNavPanel.panel.boundsWidth == 0 || frames - botNavFrame < 40) {
					if (frames - botNavFrame >= 300) return botNavFail("Bot Nav Editor: the panel did not show the selected edge")
					return false
				}
				saveFrame("build/smoke/frame-botnav-edge.png")
				val graph = BotNavEditor.graph ?: return false
				val stile = BotNavEditor.selectedEdge ?: return false
				// Raise the edge's cost: exactly one line of its file should change, and the
				// undo should put the file back as it was.
				val before = stile.file.render()
				graph.changeEdge(stile, stile.state.with(cost = stile.state.cost + 1))
				val after = stile.file.render().lines()
				val beforeLines = before.lines()
				// Counts the lines of the old rendering that differ from the new one, or that the
				// new one no longer reaches; lines added past the old end are not counted, so a
				// single changed cost line gives 1.
				val changed = beforeLines.indices.count { it >= after.size || beforeLines[it] != after[it] }
				graph.undo()
				// The undo is checked by comparing the whole rendering with the one taken before
				// the edit, not just the changed line.
				if (changed != 1 || stile.file.render() != before) {
					return botNavFail("Bot Nav Editor: a cost edit changed $changed lines of ${stile.file.path}${if (stile.file.render() != before) " and the undo did not put it back" else ""}")
				}
				// Export with the cost edit in place: it should write the edge's file and
				// remove the file a last export left behind.
				val root = PluginPaths.root()
				// Without a plugin root the export check is skipped, and only the edit and undo
				// are reported.
				if (root != null) {
					val stale = File("${root.path}/bot-nav/export/bot/stale.nav-edges.toml")
					PluginPaths.writeText(stale, "edges = [\n]\n")
					// The cost is raised again so that the export has an edit to write; the undo
					// afterwards puts the graph back.
					graph.changeEdge(stile, stile.state.with(cost = stile.state.cost + 1))
					BotNavEditor.export(api)
					graph.undo()
					val exported = File("${root.path}/bot-nav/export/${stile.file.path}")
					if (stale.exists() || !exported.exists()) {
						return botNavFail("Bot Nav Editor: export ${if (stale.exists()) "left the last export's file" else "did not write ${stile.file.path}"}")
					}
					// The work copy the edit left behind is deleted, so later runs start from the
					// bundled data.
					File("${root.path}/bot-nav/work/${stile.file.path}").delete()
					println("SMOKE bot nav: export wrote ${stile.file.path} and cleared the last export's file")
				}
				println("SMOKE bot nav: the stile edge in its panel (${BotNavPanel.panel.boundsWidth}x${BotNavPanel.panel.boundsHeight}), a cost edit rewrote one line of ${stile.file.path} and the undo put it back")
				BotNavEditor.select(-1, null, null)
				BotNavEditor.enabled = false
				botNavHome?.let { (x, y, level) -> sendCommand("tele $x $y $level") }
				botNavFrame = frames
				botNavStep = 2
				return false
			}

			else -> {
				// The same wait is used for the home teleport whether the scenario passed or
				// failed.
				if (MapRegion.inTutorialIsland == 0 && frames - botNavFrame < 600) return false
				botNavFailure?.let(::fail)
				return true
			}
		}
	}

	/** Fake hiscores for the test account: every skill at 99, ranks from 1000 up. */
	private fun smokeHiscores(): HiscoreLookup.Result {
		// Each of the 25 skills gets level 99, rank 1000 plus its index and 13,034,431 xp; the
		// overall values are set separately below.
		val r = HiscoreLookup.Result(
			USER,
			IntArray(25) { 99 },
			IntArray(25) { 1000 + it },
			LongArray(25) { 13_034_431L },
		)
		// 2475 is 25 skills times 99.
		r.overallLevel = 2475
		// 325,860,775 is 25 times 13,034,431.
		r.overallXp = 325_860_775L
		r.overallRank = 5
		return r
	}

	/** The fairy table's rows that are shown and have text. */
	private fun fairyRows(): List<Widget> {
		val rows = ArrayList<Widget>()
		// The 64 children from 14 up in interface 735 are checked, and missing ones are skipped.
		for (i in 0 until 64) {
			val row = ClientApiImpl.widget(735, 14 + i) ?: continue
			if (row.isHidden() || row.text().isNullOrEmpty()) continue
			rows.add(row)
		}
		return rows
	}
}
