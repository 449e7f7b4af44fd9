package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.PluginRuntime
import lang.getProperty
import lang.javaSplit
import lang.javaTrim
import lang.parseInt
import lang.round
import unnamed.ClientCommandProcessor
import unnamed.ToolkitSwitch

object SmokeTest {

	/** Client property client.test.npcDump: comma separated NPC type ids to dump: name, size, the
	 * cache's model ids, and per model its faces by material and height. */
	private val NPC_DUMP: String = getProperty("client.test.npcDump", "")

	/** Client property client.test.shot: the path of the frame shot, and what other shots are named
	 * from. Default: build/smoke/frame.png */
	private val SHOT: String = getProperty("client.test.shot", "build/smoke/frame.png")

	/** The run's summary line: each check appends what it saw. */
	private var firstImage: String? = null

	/** The step the sub-interface check is on. */
	private var subInterfaceStep = 0

	/** The frame a step's work was done on: the next step waits a moment past it. */
	private var subInterfaceFrame = -1

	/** The container the modal opens into. */
	private var modalParent = -1L

	/** Every overlay open before the modal: closing modals must leave as many open. */
	private var overlaysAtStart = 0

	/** The step the respawn check is on. */
	private var respawnStep = 0

	/** The frame the guide's despawn was sent on. */
	private var respawnFrame = -1

	/** The guide the respawn check despawns and brings back. */
	private var respawnGuide: NPCEntity? = null

	/** Whether the respawn timer was shown before the check turned it on. */
	private var respawnTimerWasOn = false

	/** Walking from the mini menu is judged across frames: the step the check is on. */
	private var menuWalkStep = 0

	/** The scene tile the player walks back to: where it started, or client.test.menuWalkHome (x,y). */
	private var menuWalkHomeX = -1

	private var menuWalkHomeY = -1

	/** The tile the walk away went to. */
	private var menuWalkAwayX = -1

	private var menuWalkAwayY = -1

	/** Frames counted so far: checks wait some frames between their steps. */
	private var frames = 0

	/**
	 * NPC dump mode: client.test.npcDump=id,id,... Each npc's name, size, and every
	 * referenced model with its faces by material and height.
	 */
	private fun npcDump() {
		for (text in NPC_DUMP.javaSplit(",")) {
			// Blank or non-numeric entries are skipped, so a trailing comma or an empty property
			// dumps nothing for them.
			val id = text.javaTrim().toIntOrNull() ?: continue
			val type = TypeLists.NPC!!.list(id)
			val models = type.hdModelIds()
			val report = buildString {
				append("SMOKE NPC $id \"${type.name}\" size ${type.size} models ${models?.joinToString(" ") ?: "none"}\n")
				for (modelId in models ?: IntArray(0)) {
					if (modelId == -1) continue
					// A model that throws while loading is reported as not loaded instead of
					// ending the whole dump.
					val mesh = try {
						Mesh.fromResource(TypeLists.NPC!!.meshes, modelId)
					} catch (e: Exception) {
						null
					}
					if (mesh == null) {
						append("  model $modelId: not loaded\n")
						continue
					}
					val y = mesh.verticesY!!
					var minY = Int.MAX_VALUE
					var maxY = Int.MIN_VALUE
					for (v in 0 until mesh.numVertices) {
						if (y[v] < minY) minY = y[v]
						if (y[v] > maxY) maxY = y[v]
					}
					append("  model $modelId: ${mesh.numFaces} faces, y $minY..$maxY\n")
					// per material: face count and height range
					val byMaterial = HashMap<Int, IntArray>()
					for (f in 0 until mesh.numFaces) {
						// Faces of a mesh without materials are grouped under -1, which is never
						// looked up in the material provider.
						val material = (mesh.facesMaterial?.get(f)?.toInt() ?: -1)
						// Stats hold the face count, then the lowest and highest vertex y,
						// starting at the extremes so the first vertex sets both.
						val stats = byMaterial.getOrPut(material) { intArrayOf(0, Int.MAX_VALUE, Int.MIN_VALUE) }
						stats[0]++
						for (v in intArrayOf(mesh.facesA!![f].toInt(), mesh.facesB!![f].toInt(), mesh.facesC!![f].toInt())) {
							if (y[v] < stats[1]) stats[1] = y[v]
							if (y[v] > stats[2]) stats[2] = y[v]
						}
					}
					for (material in byMaterial.keys.sorted()) {
						val stats = byMaterial[material]!!
						append("    material $material: ${stats[0]} faces, y ${stats[1]}..${stats[2]}")
						if (material >= 0) {
							val metrics = ClientState.activeToolkit?.materialProvider?.getMetrics(material)
							metrics?.let {
								append(" effectType ${it.effectType} combiner ${it.effectCombiner} alpha ${it.alpha.toInt() and 0xFF} hdr ${it.hdr} scroll ${it.speedU},${it.speedV}")
							}
						}
						append('\n')
					}
					// every face of a small mesh, otherwise only the transparent ones
					val alpha = mesh.facesAlpha
					// A mesh of more than 64 faces without alpha has no transparent faces to list,
					// so its face listing is skipped entirely.
					if (alpha == null && mesh.numFaces > 64) continue
					for (f in 0 until mesh.numFaces) {
						// Transparency is the unsigned byte, so a stored -1 reads as 255, which is
						// opacity 0.
						val transparency = if (alpha == null) 0 else (alpha[f].toInt() and 0xFF)
						// Large meshes list only faces with nonzero transparency; meshes of 64
						// faces or fewer list every face.
						if (transparency == 0 && mesh.numFaces > 64) continue
						val ya = y[mesh.facesA!![f].toInt()]
						val yb = y[mesh.facesB!![f].toInt()]
						val yc = y[mesh.facesC!![f].toInt()]
						val flat = ya == yb && yb == yc
						val material = mesh.facesMaterial?.get(f)?.toInt() ?: -1
						val layer = mesh.facesLayer?.get(f)?.toInt() ?: -1
						val texture = mesh.facesTexture?.get(f)?.toInt() ?: -1
						val shade = mesh.facesColor!![f].toInt() and 0xFFFF
						append("    face $f: transparency $transparency (opacity ${255 - transparency}) y $ya,$yb,$yc${if (flat) " flat" else ""} colour $shade material $material texture $texture layer $layer\n")
					}
				}
			}
			print(report)
		}
	}

	/** Runs a client command as if it were typed after ::. */
	private fun sendCommand(command: String) {
		try {
			// Failures are reported through fail with the command text instead of escaping to the
			// caller.
			ClientCommandProcessor.executeCommand(command, false, false)
		} catch (e: Exception) {
			fail("cannot send ::$command: $e")
		}
	}

	/** Switches the client to the given toolkit. */
	private fun switchToolkit(toolkit: Int) {
		try {
			// Loading assets for the toolkit performs the switch; any exception is reported
			// through fail.
			ToolkitSwitch.loadAssets(false, toolkit)
		} catch (e: Exception) {
			fail("cannot switch to toolkit $toolkit: $e")
		}
	}

	private fun format(value: Double): String {
		// Rounds to one decimal place: 2.46 gives 24.6, rounded to 25, then 2.5.
		val rounded = round(value * 10.0) / 10.0
		return rounded.toString()
	}

	/**
	 * Whether any component of the interface has an onLoad script; true while the interface is
	 * not loaded. Peeking, not fetching.
	 */
	private fun hasLoadScripts(interfaceId: Int): Boolean {
		// An interface whose components are not loaded yet counts as having load scripts, so it is
		// never preferred as the modal.
		val components = Interface.peekComponents(interfaceId) ?: return true
		return components.any { it?.onLoadScript != null }
	}

	private var menuWalkFrame = -1
	private var menuWalkStartX = -1

	private var menuWalkStartY = -1

	/**
	 * Opens an overlay as a modal into a free container of the root interface, then closes the
	 * modals and checks the overlays open before are still open.
	 */
	private fun subInterfacesDone(): Boolean {
		if (subInterfaceStep == 0) {
			var overlay = -1
			overlaysAtStart = 0
			var sub = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
			while (sub != null) {
				if (sub.openType == SubInterfaceType.OVERLAY) {
					overlaysAtStart++
					if (overlay == -1 || !hasLoadScripts(sub.interfaceId)) {
						overlay = sub.interfaceId
					}
				}
				sub = InterfaceManager.OPEN_INTERFACES.next() as SubInterface?
			}
			if (overlaysAtStart == 0) {
				fail("no overlay sub-interface is open after login")
			}
			val root = Interface.interfaces!![ClientState.BASE_WINDOW_ID]
			var i = 0
			// Stops at the first container that has a parent and holds no open sub-interface, so
			// the modal never replaces an interface already open there.
			while (root != null && i < root.size && modalParent == -1L) {
				val c = root[i]
				if (c != null && c.type == ComponentType.CONTAINER && c.parentId != -1
					&& InterfaceManager.OPEN_INTERFACES.get(c.idHash) == null) {
					modalParent = c.idHash
				}
				i++
			}
			if (modalParent == -1L) {
				fail("the root interface ${ClientState.BASE_WINDOW_ID} has no free container to open a modal into")
			}
			openSubInterface(overlay, modalParent.toInt(), SubInterfaceType.MODAL)
			subInterfaceFrame = frames
			subInterfaceStep = 1
			return false
		}
		// Steps 1 and 2 both wait 20 frames after the previous step's work, giving the open or
		// close time to take effect before it is judged.
		if (frames - subInterfaceFrame < 20) {
			return false
		}
		if (subInterfaceStep == 1) {
			val modal = InterfaceManager.OPEN_INTERFACES.get(modalParent) as SubInterface?
			if (modal == null || modal.openType != SubInterfaceType.MODAL) {
				fail("the modal opened into $modalParent is " + (if (modal == null) "not open" else "open as ${modal.openType}"))
			}
			closeModals()
			if (InterfaceManager.OPEN_INTERFACES.get(modalParent) != null) {
				fail("closing modals left the modal in $modalParent open")
			}
			subInterfaceFrame = frames
			subInterfaceStep = 2
			return false
		}
		var overlays = 0
		var sub = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
		while (sub != null) {
			if (sub.openType == SubInterfaceType.OVERLAY) {
				overlays++
			}
			sub = InterfaceManager.OPEN_INTERFACES.next() as SubInterface?
		}
		if (overlays != overlaysAtStart) {
			fail("closing modals changed the overlays open from $overlaysAtStart to $overlays")
		}
		// The container id packs the interface in the high 16 bits and the component in the low
		// 16, so 0x00A10005 prints as 161:5.
		firstImage = "$firstImage; modal opened into ${modalParent shr 16}:${modalParent and 0xffffL} and closed, $overlays overlays kept"
		return true
	}

	/** Walks two tiles away with the mini menu, then back home, and checks the player got there. */
	private fun menuWalkDone(player: PlayerEntity): Boolean {
		val x = player.movementBaseX[0]
		val y = player.movementBaseY[0]
		if (menuWalkStep == 0) {
			menuWalkStartX = x
			menuWalkStartY = y
			menuWalkHomeX = x
			menuWalkHomeY = y
			val home = getProperty("client.test.menuWalkHome", "")
			if (home.isNotEmpty()) {
				// The property takes the form x,y; both parts are trimmed before parsing.
				menuWalkHomeX = parseInt(home.javaSplit(",")[0].javaTrim())
				menuWalkHomeY = parseInt(home.javaSplit(",")[1].javaTrim())
			}
			// The walk away targets two tiles east of where the player stands now.
			walkFromMenu(x + 2, y)
			menuWalkStep = 1
			return false
		}
		if (menuWalkStep == 1) {
			// Step 1 waits until the player leaves the start tile; only then is the return walk
			// sent.
			if (x == menuWalkStartX && y == menuWalkStartY) {
				if (frames - menuWalkFrame >= 400) {
					fail("the player never left scene tile $menuWalkStartX,$menuWalkStartY after a walk from the mini menu")
				}
				return false
			}
			// The tile first seen after leaving is recorded as the away tile, which may be short
			// of the target.
			menuWalkAwayX = x
			menuWalkAwayY = y
			walkFromMenu(menuWalkHomeX, menuWalkHomeY)
			menuWalkStep = 2
			return false
		}
		// Success needs the exact home tile, read from movement base index 0.
		if (x == menuWalkHomeX && y == menuWalkHomeY) {
			firstImage = "$firstImage; walked from the mini menu to $menuWalkAwayX,$menuWalkAwayY and back to $x,$y"
			return true
		}
		if (frames - menuWalkFrame >= 400) {
			fail("the player never got back to scene tile $menuWalkHomeX,$menuWalkHomeY (it is at $x,$y)")
		}
		return false
	}

	/**
	 * Tags the guide (npc 945), tells the plugins it despawned, checks its respawn timer is drawn,
	 * then brings it back and checks a respawn time was learnt.
	 */
	private fun respawnDone(): Boolean {
		if (respawnStep == 0) {
			var guide: NPCEntity? = null
			for (i in 0 until NPCList.npcCount) {
				val node = NPCList.NPC_ARRAY[i]
				val npc = node?.npc
				// The last matching guide in the NPC list wins if several are present.
				if (npc != null && npc.npcType?.id == 945) {
					guide = npc
				}
			}
			if (guide == null) {
				fail("no guide (npc 945) in the scene for the respawn check")
				return true
			}
			respawnGuide = guide
			// The previous timer setting is saved so it can be restored once the check is
			// finished.
			respawnTimerWasOn = NpcIndicators.showRespawnTimer
			NpcIndicators.enabled = true
			NpcIndicators.showRespawnTimer = true
			NpcIndicators.tag(guide.playerIndex)
			PluginRuntime.npcDespawned(guide)
			// Despawning the one tagged guide must leave exactly one pending respawn; anything
			// else means the tag or despawn was not recorded.
			if (NpcIndicators.pendingRespawns() != 1) {
				fail("the guide's despawn left ${NpcIndicators.pendingRespawns()} dead npcs remembered, not 1")
			}
			respawnFrame = frames
			respawnStep = 1
			return false
		}
		// Waits 10 frames so the timer has been drawn at least once before respawnsDrawnLastFrame
		// is read.
		if (frames - respawnFrame < 10) {
			return false
		}
		val guide = respawnGuide ?: return true
		if (NpcIndicators.respawnsDrawnLastFrame != 1) {
			fail("no respawn timer drawn on the guide's tile (${NpcIndicators.respawnsDrawnLastFrame} drawn in the last frame)")
		}
		checkImage("-respawn", SHOT.replace(".png", "-respawn.png"))
		// Spawning the same guide again must move it from pending to learnt: one learnt respawn,
		// none pending.
		PluginRuntime.npcSpawned(guide)
		if (NpcIndicators.learnedRespawns() != 1 || NpcIndicators.pendingRespawns() != 0) {
			fail("the guide's return did not teach a respawn time (${NpcIndicators.learnedRespawns()} learnt, ${NpcIndicators.pendingRespawns()} still dead)")
		}
		// Undoes the tag and restores the timer setting, leaving indicators enabled.
		NpcIndicators.untag(guide.playerIndex)
		NpcIndicators.showRespawnTimer = respawnTimerWasOn
		firstImage = "$firstImage; the guide's respawn timer drawn and its time learnt"
		respawnStep = 2
		return true
	}

	/**
	 * Finds the XP button on the root interface, opens XP Drops' settings and checks the progress
	 * bar's choice list scrolls to its end.
	 */
	private fun xpButtonSetup(): String {
		val frame = ClientState.BASE_WINDOW_ID
		var found = -1
		// Scans components 0 to 399 of the root interface; the last one offering "Reset XP Total"
		// is taken.
		for (component in 0 until 400) {
			// The widget id packs the interface in the high 16 bits and the component in the low
			// 16.
			val widget = ClientApiImpl.widgetById(frame shl 16 or component) ?: continue
			for (i in 0 until widget.actionCount()) {
				if (widget.action(i) == "Reset XP Total") {
					found = component
				}
			}
		}
		if (found < 0) {
			fail("no component of interface $frame has the XP button's \"Reset XP Total\"")
			return "no XP button"
		}
		val why = PluginManagerScreen.openSettings(XpDrops.DESCRIPTOR.id)
		// Fails when a reason comes back or when the screen did not actually open.
		if (why != null || !PluginManagerScreen.open) {
			fail("Setup did not open XP Drops' settings: $why")
		}
		val list = PluginManagerScreen.openChoiceList("progressBar")
		// The list must report it scrolls and a positive furthest offset before the wheel is
		// tried.
		if (list[0] != 1 || list[1] <= 0) {
			fail("the progress bar's list does not scroll (${list[0]}, most ${list[1]})")
		}
		// A wheel of 100 is meant to reach past the end, so the offset must then equal the
		// furthest offset.
		val end = PluginManagerScreen.scrollChoiceList(100)
		if (end[0] != end[1]) {
			fail("the wheel did not take the progress bar's list to its end (${end[0]} of ${end[1]})")
		}
		PluginManagerScreen.close()
		println("SMOKE XP button: $frame:$found")
		return "the XP button is $frame:$found, its Setup opens the settings, the progress bar's list scrolls ${end[1]} pixels"
	}

}
