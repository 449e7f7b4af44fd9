/*
 * Hosts client plugins in one object. It registers them, starts and stops them, and relays client
 * events to their listeners through a single shared bus. Everything a plugin adds (listeners,
 * tasks, overlays, draw filters, console commands and menu actions) is stored with its owner, so
 * removeAll can strip one plugin out of all of them when it stops or fails. Client hooks call the
 * dispatch methods, most of which return early until start has run and build no event when nothing
 * listens. Menus are built in stages: the menuTarget methods open a window in which plugins add
 * entries, menuBuilt opens one in which they edit the list, and menuClicked decodes param0 to
 * route a click back to its action. Plugin code that throws goes through fail, which disables and
 * stops its owner.
 */
package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.Cursor
import com.allabex.game.runetek5.SceneDrawer
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.ObjStack
import com.allabex.game.runetek5.cache.node.ObjStackEntry
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.features.PluginManagerScreen
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import com.allabex.game.runetek5.client.input.keyboard.KeyRecordEntry
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.ColoredMiniMenuEntry
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentContentType
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.core.datastruct.key.DequeIterator
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.network.packet.StockMarketOffer
import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.ActorFilter
import com.allabex.game.runetek5.plugin.api.AnimationFilter
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.GrandExchangeOffer
import com.allabex.game.runetek5.plugin.api.MenuAction
import com.allabex.game.runetek5.plugin.api.MenuEntry
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.ProjectileFilter
import com.allabex.game.runetek5.plugin.api.Task
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.AnimationChanged
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.ConsoleCommand
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.GrandExchangeOfferChanged
import com.allabex.game.runetek5.plugin.api.events.GroundItem
import com.allabex.game.runetek5.plugin.api.events.HitsplatApplied
import com.allabex.game.runetek5.plugin.api.events.InterfaceChanged
import com.allabex.game.runetek5.plugin.api.events.ItemContainerChanged
import com.allabex.game.runetek5.plugin.api.events.KeyInput
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.KeyReleased
import com.allabex.game.runetek5.plugin.api.events.KeyTyped
import com.allabex.game.runetek5.plugin.api.events.LocAnimationChanged
import com.allabex.game.runetek5.plugin.api.events.LocChanged
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.MenuOptionClicked
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.MouseClicked
import com.allabex.game.runetek5.plugin.api.events.MouseWheel
import com.allabex.game.runetek5.plugin.api.events.OverheadTextChanged
import com.allabex.game.runetek5.plugin.api.events.ProjectileSpawned
import com.allabex.game.runetek5.plugin.api.events.ServerTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.SpotAnimSpawned
import com.allabex.game.runetek5.plugin.api.events.StatChanged
import com.allabex.game.runetek5.plugin.api.events.ToolkitChanged
import com.allabex.game.runetek5.plugin.api.events.TopInterfaceChanged
import com.allabex.game.runetek5.plugin.api.events.VarpChanged
import com.allabex.game.runetek5.plugin.api.events.ViewportDraw
import com.allabex.game.runetek5.scene.Scene

import java.util.ArrayList

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.jClass
import lang.printlnErr

/**
 * Runs plugins and dispatches client events to them. Most dispatch entry
 * points do nothing until [start] has run.
 */
object PluginRuntime {

	/* registry */

	private const val MAX_PLUGINS = 128

	/**
	 * Cap on how many menu entries postMenuBuilt collects for editing. Collection starts at the
	 * tail of the list, so with more than 500 entries the ones nearest the head are not offered to
	 * MenuBuilt listeners.
	 */
	private const val MAX_MENU_ENTRIES = 500

	// Console commands only a built-in plugin may register.
	private val RESERVED_COMMANDS = arrayOf(
		"plugins", "plugin", "commands", "help", "cls", "displayfps", "renderer", "heap",
		"tk0", "tk1", "tk2", "tk3", "tk5", "tk6", "xpdrops", "shiftdrop", "msaa", "smaa",
		"renderscale", "hd", "hdsettings", "pluginmanager", "printfps", "occlude", "fpson",
		"fpsoff", "fps", "systemmem", "rebuild", "zoom", "errortest", "nativememerror",
		"heapdump", "setoutput", "closeoutput", "runscript", "resetanchors"
	)

	/**
	 * The one bus every plugin listener is added to. The init block sets its failure hook, so a
	 * listener that throws disables its plugin through fail.
	 */
	@JvmField
	val bus = EventBusImpl()

	/**
	 * Slots 0 until count hold every added plugin in add order, including ones refused at load
	 * (state 3). Slots past count stay null, which is why the loops over 0 until count use !!.
	 */
	@JvmField
	val registrations = arrayOfNulls<PluginRegistration>(MAX_PLUGINS)

	/**
	 * Number of filled slots in registrations. Only add raises it and nothing here empties a slot,
	 * so a plugin's index stays fixed once it is added.
	 */
	@JvmField
	var count = 0

	/**
	 * Set once by start; a second start returns at once. stop does not clear it, so dispatch
	 * continues after plugins are stopped.
	 */
	@JvmField
	var started = false

	/** What the loaded plugins were discovered in, for the console. */
	@JvmField
	var sourceDescription: String? = null

	// -1 until toolkitChanged is called.
	@JvmField
	var toolkitId = -1

	// One mutable instance per event type, reused. Listeners read what they
	// need during dispatch and keep no reference.
	private val viewport = Viewport()
	/**
	 * Holds the same Viewport object that drawViewport fills in, so the event carries the current
	 * bounds without being rebuilt.
	 */
	private val viewportDrawEvent = ViewportDraw(ToolkitGraphics, viewport)
	private val frameDrawEvent = FrameDraw(ToolkitGraphics)
	private val minimapDrawEvent = MinimapDraw(ToolkitGraphics)
	/**
	 * Set by minimapDrawn and cleared by drawMinimap. MinimapDraw is therefore posted at most once
	 * for each recorded minimap draw, however often drawFrame runs.
	 */
	private var minimapPending = false
	private val clientTickEvent = ClientTick()
	private val gameTickEvent = GameTick()

	/**
	 * Scene tile under the cursor, as given to hoveredTile. clientTick resets both coordinates to
	 * -1, so a value other than -1 means hoveredTile was called since the last client tick.
	 */
	@JvmField
	var hoveredTileX = -1

	@JvmField
	var hoveredTileY = -1

	// Where the minimap last drew.
	@JvmField
	var minimapX = 0

	@JvmField
	var minimapY = 0

	@JvmField
	var minimapWidth = 0

	@JvmField
	var minimapHeight = 0

	// The scene frame the minimap was last drawn in; -100 until it is drawn.
	@JvmField
	var minimapFrame = -100

	/**
	 * Per-row start offset and width of the drawn minimap, indexed by the row below minimapY.
	 * onMinimap tests a point against this shape, and null means the shape is unknown.
	 */
	private var minimapRowStart: IntArray? = null
	private var minimapRowWidth: IntArray? = null
	private val locChangedEvent = LocChanged()
	private val serverTickEvent = ServerTick()
	private val locAnimationEvent = LocAnimationChanged()
	private val grandExchangeEvent = GrandExchangeOfferChanged()
	/**
	 * Set by menuTargetWorldMap when its listeners grew the menu, and read and cleared by the next
	 * menuBuilt, which then chooses the default entry itself.
	 */
	private var worldMapEntries = false

	// The API versions from which world map and minimap targets are offered.
	private const val API_WORLD_MAP = 37
	/**
	 * postSince compares these values with each listener's descriptor apiVersion. A listener that
	 * has no owning plugin receives the post whatever the version.
	 */
	private const val API_MINIMAP = 38

	// Scratch for PluginWorldMap.tileAt.
	private val worldMapTile = IntArray(3)

	// The entry a left click would run, recorded when the menu is built.
	@JvmField
	var topClickType = -1

	/**
	 * topParam0, topParam1, topUid and topOption are copied from the recorded entry by
	 * recordTopEntry. When no entry is found, only topClickType is set to -1 and these four keep
	 * their previous values.
	 */
	@JvmField
	var topParam0 = 0

	@JvmField
	var topParam1 = 0

	@JvmField
	var topUid = 0L

	@JvmField
	var topOption: String? = null

	/**
	 * Client cycle of the last recordTopEntry call. It is set even when no entry was found.
	 */
	@JvmField
	var topCycle = -1

	/** The viewport of the last viewport draw. */
	@JvmStatic
	fun viewX() = viewport.x

	@JvmStatic
	fun viewY() = viewport.y

	@JvmStatic
	fun viewWidth() = viewport.width

	/**
	 * Order matters here. Settings load before any plugin is checked for being enabled. Built-ins
	 * are added before discovered plugins, so a discovered plugin whose id clashes with a built-in
	 * is the one refused. Every plugin is added before any starts, so all clashes are settled
	 * first.
	 */
	@JvmStatic
	fun start() {
		if (started) {
			return
		}
		started = true
		// Seeded from the current client, so the first stepChanged or clientTick after start
		// reports only later changes, not the state the client was already in.
		lastState = ClientApiImpl.stateOf(ClientState.mainLogicStep)
		lastTopInterface = ClientState.BASE_WINDOW_ID

		// Must run before the start loop below, which asks PluginSettings.isEnabled for each
		// plugin that is not built in.
		PluginSettings.load()

		// Builtins are added before discovery so they hold the first slots.
		for (builtin in BuiltinPlugins.all()) {
			// A null from BuiltinPlugins.all is skipped rather than added.
			add(builtin ?: continue)
		}

		// If discovery throws, the error is logged and discovered stays empty, so built-in plugins
		// still start.
		var discovered: Array<PluginRegistration> = arrayOf()
		try {
			discovered = discoverPlugins()
		} catch (cause: Throwable) {
			printlnErr("Plugins: cannot look for plugins: $cause")
			printlnErr(cause.stackTraceToString())
		}

		for (plugin in discovered) {
			add(plugin)
		}

		// Visits built-ins and discovered plugins alike. A plugin already refused (state 3) or not
		// loadable is left exactly as it is.
		for (index in 0 until count) {
			val registration = registrations[index]!!
			if (registration.state == 3 || !registration.loadable()) {
				continue
			}

			// A built-in plugin always starts; any other only when enabled in
			// the settings.
			if (!registration.builtIn && !PluginSettings.isEnabled(registration.descriptor.id)) {
				registration.state = 2
				continue
			}

			startPlugin(registration)
		}

		// The summary counts only discovered plugins that reached state 1, so built-ins are left
		// out of it. Nothing is printed when discovery found none.
		if (discovered.isNotEmpty()) {
			var on = 0
			for (plugin in discovered) {
				if (plugin.state == 1) {
					on++
				}
			}
			printlnErr(
				"Plugins: ${discovered.size} found" +
						(if (sourceDescription != null) " in $sourceDescription" else "") +
						", $on on (::plugins lists them)"
			)
		}
	}

	/**
	 * Stops only plugins that have a live context. Each ends in state 2 unless it had failed.
	 * Slots, the bus and the started flag stay as they are.
	 */
	@JvmStatic
	fun stop() {
		for (index in 0 until count) {
			val registration = registrations[index]!!
			if (registration.context != null) {
				stopPlugin(registration)
			}
		}
	}

	/**
	 * Case-insensitive linear search of the filled slots, returning the first match. add checks
	 * ids with this same method, and the accepted plugin is always added before any refused
	 * duplicate, so this finds the accepted one.
	 */
	@JvmStatic
	fun find(id: String): PluginRegistration? {
		for (index in 0 until count) {
			if (registrations[index]!!.descriptor.id.equals(id, true)) {
				return registrations[index]
			}
		}
		return null
	}

	/**
	 * Add a plugin. One that cannot load is still kept, with its error, so
	 * `plugins` lists it.
	 */
	private fun add(registration: PluginRegistration) {
		// When the array is full, the plugin is marked refused and not stored. Unlike other
		// unloadable plugins, it is missing from the plugins listing.
		if (count == MAX_PLUGINS) {
			registration.state = 3
			registration.error = "too many plugins (the most is $MAX_PLUGINS)"
			printlnErr("Plugin ${registration.descriptor} (${registration.source}): ${registration.error}")
			return
		}

		// Only a plugin that could otherwise load is checked for a clash. find ignores case, so
		// ids that differ only in case also clash.
		if (registration.state != 3) {
			val clash = find(registration.descriptor.id)
			if (clash != null) {
				// The second plugin with an id is the one that does not load.
				registration.state = 3
				registration.error =
					"another plugin has the id ${registration.descriptor.id} (${clash.source})"
			}
		}

		if (registration.state == 3) {
			printlnErr(
				"Plugin ${registration.descriptor} (${registration.source}) not loaded: ${registration.error}"
			)
		}
		registrations[count++] = registration
	}

	/**
	 * Instantiate, wire and start one plugin. A plugin that fails either stage
	 * is disabled.
	 */
	private fun startPlugin(registration: PluginRegistration) {
		// Cleared first, so starting again from setPluginEnabled does not keep the error from an
		// earlier attempt.
		registration.error = null

		// An existing instance is reused when the plugin is started again. The factory runs only
		// when there is no instance yet.
		var plugin = registration.plugin
		if (plugin == null) {
			// With no instance and no factory, this returns without creating a context, and the
			// state is left as the caller set it.
			val factory = registration.factory ?: return
			try {
				plugin = factory.create()
			} catch (cause: Throwable) {
				fail(registration, cause)
				return
			}
			registration.plugin = plugin
		}

		// The context is attached before plugin.start. Anything registered during start is
		// recorded against this plugin, and if start throws, fail removes it through stopPlugin.
		val context = PluginContextImpl(registration)
		registration.context = context

		try {
			plugin.start(context)
			registration.state = 1
		} catch (cause: Throwable) {
			fail(registration, cause)
		}
	}

	/* Filters asked while drawing. A filter that throws disables its plugin
	 * and the default answer is used. */

	private val actorFilters = ArrayList<ActorFilter>()
	/**
	 * Each owner list runs parallel to its filter list: index i of one belongs with index i of the
	 * other. Every add and every removal touches both lists together.
	 */
	private val actorFilterOwners = ArrayList<PluginRegistration>()
	private val projectileFilters = ArrayList<ProjectileFilter>()
	private val projectileFilterOwners = ArrayList<PluginRegistration>()
	private val animationFilters = ArrayList<AnimationFilter>()
	private val animationFilterOwners = ArrayList<PluginRegistration>()

	// Bumped whenever the animation filters change.
	@JvmField
	var animationFilterGeneration = 0

	@JvmStatic
	fun addActorFilter(registration: PluginRegistration, filter: ActorFilter) {
		actorFilters.add(filter)
		actorFilterOwners.add(registration)
	}

	@JvmStatic
	fun addProjectileFilter(registration: PluginRegistration, filter: ProjectileFilter) {
		projectileFilters.add(filter)
		projectileFilterOwners.add(registration)
	}

	/**
	 * A plugin holds at most one animation filter. Any filter it had is removed first, and passing
	 * null just removes it. The generation goes up on every call, even when nothing was there to
	 * replace.
	 */
	@JvmStatic
	fun setAnimationFilter(registration: PluginRegistration, filter: AnimationFilter?) {
		removeAnimationFilter(registration)

		if (filter != null) {
			animationFilters.add(filter)
			animationFilterOwners.add(registration)
		}
		animationFilterGeneration++
	}

	private fun removeAnimationFilter(registration: PluginRegistration) {
		// Walked backwards so that removeAt does not shift entries that are still to be visited.
		for (index in animationFilters.indices.reversed()) {
			if (animationFilterOwners[index] === registration) {
				animationFilters.removeAt(index)
				animationFilterOwners.removeAt(index)
				animationFilterGeneration++
			}
		}
	}

	/**
	 * True as soon as one filter asks to smooth the sequence. The first filter that throws
	 * disables its plugin, and the search ends with false. Returning at once also avoids reading
	 * on in a list that fail has just shortened through removeAll.
	 */
	@JvmStatic
	fun smoothAnimation(sequenceId: Int): Boolean {
		for (index in animationFilters.indices) {
			try {
				if (animationFilters[index].shouldSmooth(sequenceId)) {
					return true
				}
			} catch (cause: Throwable) {
				fail(animationFilterOwners[index], cause)
				return false
			}
		}
		return false
	}

	/**
	 * The actor is drawn unless a filter returns false, and the first false wins. A filter that
	 * throws disables its plugin, and the actor is drawn without asking the filters after it.
	 */
	@JvmStatic
	fun drawActor(actor: Actor, drawingUI: Boolean): Boolean {
		for (index in actorFilters.indices) {
			try {
				if (!actorFilters[index].shouldDraw(actor, drawingUI)) {
					return false
				}
			} catch (cause: Throwable) {
				fail(actorFilterOwners[index], cause)
				return true
			}
		}
		return true
	}

	/**
	 * Same veto chain as drawActor, keyed by the projectile's graphic id. A throwing filter means
	 * the projectile is drawn.
	 */
	@JvmStatic
	fun drawProjectile(graphicId: Int): Boolean {
		for (index in projectileFilters.indices) {
			try {
				if (!projectileFilters[index].shouldDraw(graphicId)) {
					return false
				}
			} catch (cause: Throwable) {
				fail(projectileFilterOwners[index], cause)
				return true
			}
		}
		return true
	}

	/**
	 * Calls plugin.stop only for a plugin that has both an instance and a context. Then everything
	 * it registered is removed. A stop that throws is logged and does not prevent the removal.
	 */
	private fun stopPlugin(registration: PluginRegistration) {
		val context = registration.context
		if (context != null && registration.plugin != null) {
			try {
				registration.plugin!!.stop()
			} catch (cause: Throwable) {
				// Logged, and the plugin is still removed from everything.
				printlnErr("Plugin ${registration.descriptor} threw while stopping: $cause")
				printlnErr(cause.stackTraceToString())
			}
		}

		// Closed before its registrations are removed.
		context?.closed = true
		removeAll(registration)
		registration.context = null

		// A refused or failed plugin keeps state 3 and its error, so the plugins listing can still
		// show why.
		if (registration.state != 3) {
			registration.state = 2
		}
	}

	/**
	 * Close a plugin's context and remove its registrations, without stopping
	 * it or changing its state.
	 */
	@JvmStatic
	fun release(registration: PluginRegistration) {
		registration.context?.closed = true
		removeAll(registration)
		registration.context = null
	}

	/**
	 * Strip one plugin out of every list it was added to.
	 */
	private fun removeAll(registration: PluginRegistration) {
		bus.removeOwner(registration)

		synchronized(taskLock) {
			pendingTasks.removeAll { it.owner === registration }
		}
		scheduledTasks.removeAll { it.owner === registration }

		OverlayLayout.removeAll(registration)
		InfoBoxes.removeAll(registration)

		for (index in actorFilters.indices.reversed()) {
			if (actorFilterOwners[index] === registration) {
				actorFilters.removeAt(index)
				actorFilterOwners.removeAt(index)
			}
		}
		removeAnimationFilter(registration)
		for (index in projectileFilters.indices.reversed()) {
			if (projectileFilterOwners[index] === registration) {
				projectileFilters.removeAt(index)
				projectileFilterOwners.removeAt(index)
			}
		}

		// Overlay slots are only nulled here. If a plugin fails while drawViewport is looping over
		// overlays, compaction waits until that loop ends, so the loop's indices stay valid.
		for (index in 0 until overlayCount) {
			if (overlayOwners[index] === registration) {
				overlays[index] = null
				overlayOwners[index] = null
				overlaysDirty = true
			}
		}
		if (!drawingOverlays) {
			compactOverlays()
		}

		// Commands are compacted in place and the others keep their order. The freed tail is
		// nulled so no handler stays referenced.
		var start = 0
		for (index in 0 until commandCount) {
			if (commandOwners[index] === registration) {
				continue
			}
			commandNames[start] = commandNames[index]
			commandHandlers[start] = commandHandlers[index]
			commandOwners[start] = commandOwners[index]
			start++
		}
		for (index in start until commandCount) {
			commandNames[index] = null
			commandHandlers[index] = null
			commandOwners[index] = null
		}
		commandCount = start

		// Each freed action slot gets a new 12-bit generation, and menuClicked ignores entries
		// whose param0 still carries the old one. Example: generation 4095 plus 1, masked with
		// 0xFFF, wraps to 0.
		for (index in 0 until MAX_MENU_ACTIONS) {
			if (menuActionOwners[index] === registration) {
				menuActions[index] = null
				menuActionOwners[index] = null
				menuActionGenerations[index] = (menuActionGenerations[index] + 1) and GENERATION_MASK
			}
		}
	}

	// Replaces angle brackets and line breaks, so the text prints as written.
	private fun plain(text: String): String {
		// Example: "a<b>" followed by a line break and "c" becomes "a(b) c".
		val out = StringBuilder(text.length)
		for (character in text) {
			when (character) {
				'<' -> out.append('(')
				'>' -> out.append(')')
				'\n', '\r' -> out.append(' ')
				else -> out.append(character)
			}
		}
		return out.toString()
	}

	/**
	 * Disables a plugin after its code threw. A throw with no owner is only logged. A plugin that
	 * has already failed and has no context is ignored, so it is not reported twice.
	 */
	@JvmStatic
	fun fail(owner: PluginRegistration?, error: Throwable) {
		if (owner == null) {
			// No plugin to disable.
			printlnErr("Plugins: a listener without a plugin threw $error")
			printlnErr(error.stackTraceToString())
			return
		}

		if (owner.state == 3 && owner.context == null) {
			// Already disabled.
			return
		}

		// Set before stopPlugin runs, so stopPlugin keeps state 3 instead of changing it to 2.
		owner.state = 3
		owner.error = error.toString()

		val message = "Plugin ${owner.descriptor.name} was disabled: $error"
		printlnErr(message)
		printlnErr(error.stackTraceToString())

		stopPlugin(owner)

		// stderr gets the raw message, while the console and chat copies go through plain.
		val line = plain(message)
		Console.printToConsole(line)

		// Also written to chat while on the game screen.
		if (ClientState.mainLogicStep == MainLogicStep.STEP_GAME_SCREEN) {
			ChatLineWriter.writeUnfilterableMessage(line)
		}
	}

	/* Overlays */

	private const val MAX_OVERLAYS = 128

	/**
	 * Plain overlays, filled in slots 0 until overlayCount in add order. During a draw, a removed
	 * overlay may leave a null gap until compactOverlays runs.
	 */
	private val overlays = arrayOfNulls<Overlay>(MAX_OVERLAYS)

	private val overlayOwners = arrayOfNulls<PluginRegistration>(MAX_OVERLAYS)

	private var overlayCount = 0

	// Removal nulls a slot instead of shifting the array; the slots are
	// compacted once no draw loop is running.
	private var overlaysDirty = false
	private var drawingOverlays = false

	/**
	 * PanelOverlay instances are laid out by OverlayLayout and never enter these arrays. Other
	 * overlays are drawn by drawViewport in add order. When all 128 slots are used, the overlay is
	 * dropped with a log line.
	 */
	fun addOverlay(owner: PluginRegistration, overlay: Overlay) {
		if (overlay is PanelOverlay) {
			OverlayLayout.add(owner, overlay)
			return
		}

		if (overlayCount == MAX_OVERLAYS) {
			printlnErr(
				"Plugin ${owner.descriptor}: no room for another overlay (the most is $MAX_OVERLAYS)"
			)
			return
		}
		overlays[overlayCount] = overlay
		overlayOwners[overlayCount] = owner
		overlayCount++
	}

	/**
	 * Matches by identity and clears every slot holding this overlay, so one added twice is
	 * removed completely.
	 */
	fun removeOverlay(overlay: Overlay) {
		if (overlay is PanelOverlay) {
			OverlayLayout.remove(overlay)
			return
		}

		for (index in 0 until overlayCount) {
			if (overlays[index] === overlay) {
				overlays[index] = null
				overlayOwners[index] = null
				overlaysDirty = true
			}
		}
		if (!drawingOverlays) {
			compactOverlays()
		}
	}

	/**
	 * Moves the surviving overlays down over the null gaps, keeping their order. Example: slots
	 * [A, null, B] with count 3 become [A, B, null] with count 2. Nothing is done unless a slot
	 * was nulled since the last run.
	 */
	private fun compactOverlays() {
		if (!overlaysDirty) {
			return
		}
		overlaysDirty = false

		var start = 0
		for (index in 0 until overlayCount) {
			if (overlays[index] == null) {
				continue
			}
			overlays[start] = overlays[index]
			overlayOwners[start] = overlayOwners[index]
			start++
		}
		for (index in start until overlayCount) {
			overlays[index] = null
			overlayOwners[index] = null
		}
		overlayCount = start
	}

	/* Commands */

	private const val MAX_COMMANDS = 128

	private val commandNames = arrayOfNulls<String>(MAX_COMMANDS)

	private val commandHandlers = arrayOfNulls<CommandHandler>(MAX_COMMANDS)

	private val commandOwners = arrayOfNulls<PluginRegistration>(MAX_COMMANDS)

	private var commandCount = 0

	/**
	 * Exact, case-sensitive match. registerCommand stores names lowercased and consoleCommand
	 * lowercases the typed word, so the two agree.
	 */
	private fun findCommand(name: String): Int {
		for (index in 0 until commandCount) {
			if (commandNames[index] == name) {
				return index
			}
		}
		return -1
	}

	/**
	 * Bind a console command. Returns false and binds nothing when the name
	 * cannot be used: empty, spaced, full, already taken, or reserved by the
	 * client for anything but a built-in plugin.
	 */
	fun registerCommand(owner: PluginRegistration, name: String, handler: CommandHandler): Boolean {
		// Example: " Help " becomes "help", which is reserved, so only a built-in plugin can bind
		// it. "my cmd" is refused because of the space.
		val clean = name.trim().lowercase()
		if (clean.isEmpty() || clean.indexOf(' ') >= 0) {
			return false
		}
		// A name bound by any plugin, built-in or not, cannot be bound again, so the first
		// registration keeps it until its owner is removed.
		if (commandCount == MAX_COMMANDS || findCommand(clean) >= 0) {
			return false
		}

		if (!owner.builtIn) {
			for (reserved in RESERVED_COMMANDS) {
				if (reserved == clean) {
					return false
				}
			}
		}
		commandNames[commandCount] = clean
		commandHandlers[commandCount] = handler
		commandOwners[commandCount] = owner
		commandCount++
		return true
	}

	/** A plugin's task and the game cycle it is due at. */
	private class PluginTask(@JvmField val owner: PluginRegistration, @JvmField val task: Task, @JvmField val due: Int)

	// pendingTasks is written from any thread, so it is only touched under the
	// lock; scheduledTasks stays on the game thread.
	private val taskLock = Object()
	/**
	 * pendingTasks and runningTasks trade places on each run instead of being copied. runningTasks
	 * is emptied after every run, so it is empty by the time it becomes the pending list.
	 */
	private var pendingTasks = ArrayList<PluginTask>()
	private var runningTasks = ArrayList<PluginTask>()
	private val scheduledTasks = ArrayList<PluginTask>()

	// Schedules count game cycles, this many to a tick.
	private const val CYCLES_PER_TICK = 30
	/**
	 * Increases by one each time gameTick calls runScheduledTasks. The due values of scheduled
	 * tasks are measured against it.
	 */
	private var gameCycles = 0

	fun invokeLater(owner: PluginRegistration, task: Task) {
		synchronized(taskLock) {
			pendingTasks.add(PluginTask(owner, task, 0))
		}
	}

	/**
	 * Due cycle = gameCycles + ticks × 30 + 1, with negative ticks counted as 0. Example: at
	 * gameCycles 100, ticks 2 gives 161, so the task runs on the gameTick that brings gameCycles
	 * to 161. Ticks 0 gives 101, which is the next gameTick.
	 */
	fun schedule(owner: PluginRegistration, ticks: Int, task: Task) {
		val delay = if (ticks < 0) 0 else ticks
		scheduledTasks.add(PluginTask(owner, task, gameCycles + delay * CYCLES_PER_TICK + 1))
	}

	/**
	 * The thread is a daemon, so it does not keep the JVM running. No reference to it is kept, so
	 * stopping the plugin does not end it. A task queued through invokeLater is dropped once its
	 * plugin has no context.
	 */
	fun startThread(owner: PluginRegistration, name: String, task: Task) {
		val thread = Thread({
			try {
				task.run()
			} catch (cause: Throwable) {
				// Reported on the game thread.
				invokeLater(owner, Task { fail(owner, cause) })
			}
		}, "plugin-${owner.descriptor.id}-$name")
		thread.isDaemon = true
		thread.start()
	}

	/**
	 * Runs the tasks queued since the last call, in the order they were queued. Tasks whose plugin
	 * was stopped meanwhile are skipped.
	 */
	private fun runPendingTasks() {
		synchronized(taskLock) {
			if (pendingTasks.isEmpty()) {
				return
			}

			// Swapped rather than copied, so a task queued from inside a task
			// waits for the next tick.
			val swap = pendingTasks
			pendingTasks = runningTasks
			runningTasks = swap
		}

		// Other threads cannot reach this list now, because new tasks go to the list that was
		// swapped in.
		for (index in 0 until runningTasks.size) {
			val task = runningTasks[index]
			// Dropped when its plugin was stopped meanwhile.
			if (task.owner.context == null) {
				continue
			}
			try {
				task.task.run()
			} catch (cause: Throwable) {
				fail(task.owner, cause)
			}
		}
		runningTasks.clear()
	}

	/**
	 * A due task is removed before it runs. The index only moves past tasks that are not yet due,
	 * because removeAt shifts the next task into the current index. A task scheduled from inside a
	 * task is appended and checked in this same pass, but its due cycle is at least gameCycles +
	 * 1, so it waits for a later call.
	 */
	private fun runScheduledTasks() {
		gameCycles++
		var index = 0
		while (index < scheduledTasks.size) {
			val task = scheduledTasks[index]
			if (task.due > gameCycles) {
				index++
				continue
			}
			scheduledTasks.removeAt(index)

			if (task.owner.context == null) {
				continue
			}
			try {
				task.task.run()
			} catch (cause: Throwable) {
				fail(task.owner, cause)
			}
		}
	}

	/* Menu actions. A registered action's click type is 1100 plus its slot. */

	private const val MAX_MENU_ACTIONS = 100

	/**
	 * Slot s holds the action whose click type is 1100 + s. A null slot is free for
	 * registerMenuAction.
	 */
	private val menuActions = arrayOfNulls<MenuAction>(MAX_MENU_ACTIONS)

	private val menuActionOwners = arrayOfNulls<PluginRegistration>(MAX_MENU_ACTIONS)

	// Bumped when a slot is freed, so entries built for its previous action
	// are ignored.
	private val menuActionGenerations = IntArray(MAX_MENU_ACTIONS)

	/**
	 * How param0 is laid out for plugin entries: bits 0 to 15 hold the low value, bits 16 to 18
	 * the target kind, and bits 19 to 30 the slot generation.
	 */
	private const val GENERATION_SHIFT = 19
	private const val GENERATION_MASK = 0xFFF
	private const val KIND_SHIFT = 16
	private const val KIND_MASK = 0x7

	// Added to a click type to push an entry to the bottom of the menu.
	private const val DEPRIORITIZED = 2000

	/**
	 * Submenus are numbered in the order they are created within one menu build, and menuReset
	 * clears them. Each one holds at most 40 entries.
	 */
	private const val MAX_SUBMENUS = 32
	private const val MAX_SUBMENU_ENTRIES = 40

	/**
	 * submenuParents[s] is the top-level entry with click type 1013 that opens submenus[s].
	 * submenuOf checks it by identity, so an entry from an older build whose uid equals a reused
	 * slot number is not matched.
	 */
	private val submenus = arrayOfNulls<ColoredMiniMenuEntry>(MAX_SUBMENUS)
	private val submenuParents = arrayOfNulls<MiniMenuEntry>(MAX_SUBMENUS)
	private var submenuCount = 0

	/**
	 * Takes the lowest free slot and returns its click type, from 1100 to 1199, or -1 when all 100
	 * slots are taken. A reused slot keeps the generation that was raised when it was freed.
	 */
	fun registerMenuAction(owner: PluginRegistration, action: MenuAction): Int {
		for (slot in 0 until MAX_MENU_ACTIONS) {
			if (menuActions[slot] == null) {
				menuActions[slot] = action
				menuActionOwners[slot] = owner
				return 1100 + slot
			}
		}
		return -1
	}

	/* Dispatch */

	@JvmStatic
	fun clientTick() {
		if (!started) {
			return
		}

		// The top interface is also polled once per tick. The poll compares against the last id
		// passed to topInterfaceChanged, so a change already reported is not posted again.
		if (ClientState.BASE_WINDOW_ID != lastTopInterface) {
			topInterfaceChanged(lastTopInterface, ClientState.BASE_WINDOW_ID)
		}

		// Cleared every tick.
		hoveredTileX = -1
		hoveredTileY = -1

		ToolkitGraphics.cycle()

		ItemPrices.poll()

		// Tasks from invokeLater run before the ClientTick event.
		runPendingTasks()
		clientTickEvent.cycle = ClientState.clientCycle
		bus.post(Events.CLIENT_TICK, clientTickEvent)
	}

	/**
	 * Scheduled tasks advance only here, so their countdown does not move before start.
	 */
	@JvmStatic
	fun gameTick() {
		if (!started) {
			return
		}

		// Due scheduled tasks run before the GameTick event.
		runScheduledTasks()
		gameTickEvent.cycle = ClientState.clientCycle
		gameTickEvent.serverTick = ClientState.serverTick
		bus.post(Events.GAME_TICK, gameTickEvent)
	}

	/**
	 * Viewport listeners draw first, then plain overlays in add order, then info boxes and panel
	 * overlays. The graphics are reset after every listener and every overlay, so state set by one
	 * does not carry into the next.
	 */
	@JvmStatic
	fun drawViewport(areaX: Int, areaY: Int, width: Int, height: Int) {
		if (!started) {
			return
		}

		viewport.x = areaX
		viewport.y = areaY
		viewport.width = width
		viewport.height = height

		// The graphics are reset after each listener.
		bus.afterListener = resetGraphics
		bus.post(Events.VIEWPORT_DRAW, viewportDrawEvent)
		bus.afterListener = null

		// While this is set, removals, including those caused by an overlay failing in this loop,
		// only null slots. Compaction happens after the loop.
		drawingOverlays = true
		for (index in 0 until overlayCount) {
			val overlay = overlays[index] ?: continue

			try {
				overlay.draw(ToolkitGraphics, viewport)
			} catch (cause: Throwable) {
				fail(overlayOwners[index], cause)
			}
			ToolkitGraphics.reset()
		}

		InfoBoxes.cull()
		OverlayLayout.draw(viewport)
		drawingOverlays = false
		compactOverlays()
	}

	/**
	 * Begins the toolkit's overlay frame, then posts any pending minimap draw and draws tooltips.
	 * FrameDraw listeners run after both. The early return when nothing listens still leaves the
	 * minimap and tooltips drawn.
	 */
	@JvmStatic
	fun drawFrame(width: Int, height: Int) {
		if (!started) {
			return
		}

		ClientState.activeToolkit?.beginOverlayFrame()

		drawMinimap()
		Tooltips.draw(width, height)

		if (!bus.hasListeners(Events.FRAME_DRAW)) {
			return
		}
		frameDrawEvent.width = width
		frameDrawEvent.height = height

		// The graphics are reset after each listener.
		bus.afterListener = resetGraphics
		bus.post(Events.FRAME_DRAW, frameDrawEvent)
		bus.afterListener = null
	}

	@JvmStatic
	fun statChanged(skill: Int, oldXp: Int, newXp: Int, level: Int) {
		if (!started || !bus.hasListeners(Events.STAT_CHANGED)) return
		bus.post(Events.STAT_CHANGED, StatChanged(skill, oldXp, newXp, level))
	}

	@JvmStatic
	fun varpChanged(id: Int, value: Int) {
		if (!started || !bus.hasListeners(Events.VARP_CHANGED)) return
		bus.post(Events.VARP_CHANGED, VarpChanged(id, value))
	}

	/** The message as a listener left it, or the original one. */
	@JvmStatic
	fun chatMessage(type: Int, name: String?, message: String?, clan: String?): String? {
		// Returns the original message when nothing listens. A listener replaces the message by
		// setting event.message, and a null there keeps the original.
		val event = chatMessageEvent(type, name, message, clan) ?: return message
		val override = event.message
		return override ?: message
	}

	/** The posted event, or null when nothing is listening. */
	@JvmStatic
	fun chatMessageEvent(type: Int, name: String?, message: String?, clan: String?): ChatMessage? {
		// A new ChatMessage is built for each call rather than a shared event being reused.
		if (!started || !bus.hasListeners(Events.CHAT_MESSAGE)) return null
		val event = ChatMessage(type, name, message, clan)
		bus.post(Events.CHAT_MESSAGE, event)
		return event
	}

	@JvmStatic
	fun containerChanged(containerId: Int) {
		if (!started || !bus.hasListeners(Events.ITEM_CONTAINER_CHANGED)) return
		bus.post(Events.ITEM_CONTAINER_CHANGED, ItemContainerChanged(containerId))
	}

	/**
	 * The GameState last reported, seeded by start. A logic step that maps to the same state posts
	 * nothing.
	 */
	private var lastState = GameState.LOADING

	@JvmStatic
	fun stepChanged() {
		if (!started) return

		val state = ClientApiImpl.stateOf(ClientState.mainLogicStep)
		if (state === lastState) return

		val previous = lastState
		lastState = state
		bus.post(Events.GAME_STATE_CHANGED, GameStateChanged(previous, state))
	}

	/**
	 * The id and the graphics are updated even before start, so the toolkit is known from the
	 * first frame after start. Only the event needs started.
	 */
	@JvmStatic
	fun toolkitChanged(toolkitId: Int) {
		PluginRuntime.toolkitId = toolkitId
		ToolkitGraphics.toolkitChanged()
		if (!started) return
		bus.post(Events.TOOLKIT_CHANGED, ToolkitChanged(toolkitId))
	}

	/**
	 * Written by topInterfaceChanged whether or not the runtime is started or anyone listens, so
	 * clientTick's poll does not report the same change again.
	 */
	private var lastTopInterface = -1

	@JvmStatic
	fun interfaceOpened(interfaceId: Int, parentHash: Int, openType: SubInterfaceType?) {
		if (!started || !bus.hasListeners(Events.INTERFACE_OPENED)) return
		// A null openType is reported as -1.
		bus.post(Events.INTERFACE_OPENED, InterfaceChanged(interfaceId, parentHash, openType?.id ?: -1))
	}

	@JvmStatic
	fun interfaceClosed(interfaceId: Int, parentHash: Int, openType: SubInterfaceType?) {
		if (!started || !bus.hasListeners(Events.INTERFACE_CLOSED)) return
		bus.post(Events.INTERFACE_CLOSED, InterfaceChanged(interfaceId, parentHash, openType?.id ?: -1))
	}

	@JvmStatic
	fun topInterfaceChanged(previous: Int, interfaceId: Int) {
		lastTopInterface = interfaceId

		if (!started || previous == interfaceId || !bus.hasListeners(Events.TOP_INTERFACE_CHANGED)) return
		bus.post(Events.TOP_INTERFACE_CHANGED, TopInterfaceChanged(previous, interfaceId))
	}

	private val consoleCommandEvent = ConsoleCommand()

	/**
	 * Offer a console line to the plugins. Returns true when the runtime, a
	 * plugin command or a listener handled it.
	 */
	@JvmStatic
	fun consoleCommand(line: String): Boolean {
		if (!started) {
			return false
		}

		// Split on single spaces with empty pieces dropped. Example: "plugin  foo   on" yields
		// [plugin, foo, on]. A trimmed, non-empty line always yields at least one word.
		val text = line.trim()
		if (text.isEmpty()) {
			return false
		}

		val parts = ArrayList<String>()
		for (part in text.split(' ')) {
			if (part.isNotEmpty()) {
				parts.add(part)
			}
		}

		// Only the command word is lowercased for matching. A handler receives the word as typed,
		// and the arguments unchanged.
		val word = parts[0].lowercase()

		// resetanchors, plugins and plugin are matched before the registered commands, so a
		// handler bound to one of these names is never reached from here.
		if (word == "resetanchors") {
			OverlayLayout.resetAnchors()
			Console.printToConsole("Snap corners reset.")
			return true
		}

		// Answered by the runtime itself.
		if (word == "plugins") {
			listPlugins()
			return true
		}
		if (word == "plugin") {
			pluginCommand(parts)
			return true
		}

		// A matching plugin command counts as handled even if its handler throws. The failure
		// disables the handler's owner.
		val found = findCommand(word)
		if (found >= 0) {
			val args = Array(parts.size - 1) { parts[it + 1] }
			val handler = commandHandlers[found]!!
			val owner = commandOwners[found]
			try {
				handler.run(parts[0], args)
			} catch (cause: Throwable) {
				fail(owner, cause)
			}
			return true
		}

		// Otherwise the whole trimmed line goes to ConsoleCommand listeners. It counts as handled
		// only if one of them sets consumed.
		if (!bus.hasListeners(Events.CONSOLE_COMMAND)) {
			return false
		}

		consoleCommandEvent.line = text
		consoleCommandEvent.consumed = false
		bus.post(Events.CONSOLE_COMMAND, consoleCommandEvent)
		return consoleCommandEvent.consumed
	}

	/**
	 * Prints one console line per slot, in add order. Each line shows the id, name, version,
	 * optional author, state name and any error, then the source, and passes through plain.
	 */
	private fun listPlugins() {
		Console.printToConsole("Plugins: ${count}${if (sourceDescription != null) " (jars from $sourceDescription)" else ""}")
		for (index in 0 until count) {
			val registration = registrations[index]!!
			val line = StringBuilder()
				.append("  ").append(registration.descriptor.id).append(": ")
				.append(registration.descriptor.name).append(' ').append(registration.descriptor.version)
			if (registration.descriptor.author.isNotEmpty()) {
				line.append(" by ").append(registration.descriptor.author)
			}
			line.append(" [").append(registration.stateName())
			if (registration.error != null) {
				line.append(": ").append(registration.error)
			}
			line.append("] ").append(registration.source)
			Console.printToConsole(plain(line.toString()))
		}
		Console.printToConsole("plugin <id> on|off turns one on or off; a built-in plugin has its own command")
	}

	/**
	 * Expects exactly "plugin <id> on|off". on and off are matched ignoring case, and so is the
	 * id, through find.
	 */
	private fun pluginCommand(parts: ArrayList<String>) {
		if (parts.size != 3 || !(parts[2].equals("on", true) || parts[2].equals("off", true))) {
			Console.printToConsole("Usage: plugin <id> on|off (plugins lists the ids)")
			return
		}

		val id = parts[1]
		val registration = find(id)
		if (registration == null) {
			Console.printToConsole("No plugin $id (plugins lists them)")
			return
		}

		if (registration.builtIn) {
			Console.printToConsole("${registration.descriptor.name} is built in; it has its own command")
			return
		}

		Console.printToConsole(setPluginEnabled(registration, parts[2].equals("on", true)))
	}

	/**
	 * Turn a jar plugin on or off and remember that decision for next launch.
	 * Returns the console line describing what happened, or why nothing did.
	 */
	fun setPluginEnabled(registration: PluginRegistration, on: Boolean): String {
		val name = registration.descriptor.name
		if (registration.builtIn) {
			return "$name is built in; its own setting turns it off"
		}

		// Turning a plugin on resets its state to 0 and reuses any existing instance. The enabled
		// setting is written only after a successful start, so a plugin that fails to start is not
		// saved as enabled.
		if (on) {
			if (registration.context != null) {
				return "$name is already on"
			}
			if (!registration.loadable()) {
				return "$name cannot be turned on: ${registration.error}"
			}

			registration.state = 0
			startPlugin(registration)
			if (registration.state != 1) {
				return "$name failed: ${registration.error}"
			}

			PluginSettings.setEnabled(registration.descriptor.id, true)
			return "$name on"
		}

		if (registration.context == null) {
			return "$name is already off"
		}
		stopPlugin(registration)
		// Forced to 2 with the error cleared, so the listing shows a plain off state.
		registration.state = 2
		registration.error = null
		PluginSettings.setEnabled(registration.descriptor.id, false)
		return "$name off"
	}

	@JvmStatic
	fun settingChanged(registration: PluginRegistration, key: String) {
		if (!started || !bus.hasListeners(Events.SETTING_CHANGED)) return
		bus.post(Events.SETTING_CHANGED, SettingChanged(registration.descriptor.id, key))
	}

	/**
	 * Fills the one shared KeyPressed event and returns its consumed flag after every listener has
	 * run.
	 */
	@JvmStatic
	fun keyPressed(record: KeyRecord): Boolean {
		if (!started || !bus.hasListeners(Events.KEY_PRESSED)) return false

		keyPressedEvent.keyCode = record.getCode()
		keyPressedEvent.keyChar = record.getCharacter()
		keyPressedEvent.modifiers = record.getFlags()
		keyPressedEvent.consumed = false

		bus.post(Events.KEY_PRESSED, keyPressedEvent)

		return keyPressedEvent.consumed
	}

	// Not offered while the console is open.
	@JvmStatic
	fun keyTyped(record: KeyRecord): Boolean {
		if (!started || Console.isOpen() || !bus.hasListeners(Events.KEY_TYPED)) return false

		keyTypedEvent.keyCode = record.getCode()
		keyTypedEvent.keyChar = record.getCharacter()
		keyTypedEvent.modifiers = record.getFlags()
		keyTypedEvent.consumed = false

		bus.post(Events.KEY_TYPED, keyTypedEvent)

		return keyTypedEvent.consumed
	}

	// Not offered while the console is open or the plugin manager has the
	// keyboard. Only pressed (0), released (1) and typed (3) records are
	// offered.
	@JvmStatic
	fun keyInput(entry: KeyRecordEntry): Boolean {
		if (!started || !bus.hasListeners(Events.KEY_INPUT) || Console.isOpen() || PluginManagerScreen.hasKeyboard()) {
			return false
		}

		val type = entry.type
		if (type != 0 && type != 1 && type != 3) {
			return false
		}

		keyInputEvent.type = type
		keyInputEvent.keyCode = entry.keyCode
		keyInputEvent.keyChar = entry.keyCharacter
		keyInputEvent.modifiers = entry.flags
		keyInputEvent.consumed = false

		bus.post(Events.KEY_INPUT, keyInputEvent)

		// A consumed record is reported as handled, and any changes a listener made are not copied
		// back to it.
		if (keyInputEvent.consumed) {
			return true
		}

		// A listener may change the character of a typed record, or the key
		// code of the others to one below MAX_KEY_CODE.
		if (type == 3) {
			entry.keyCharacter = keyInputEvent.keyChar
		}
		else {
			val keyCode = keyInputEvent.keyCode
			// Example: on a pressed record, a listener that sets key code 50 changes the entry. A
			// code of 0, or of 112 or more, is ignored, and the record keeps its own code.
			if (keyCode in 1 until MAX_KEY_CODE) {
				entry.keyCode = keyInputEvent.keyCode
			}
		}

		return false
	}

	/**
	 * Carries no character and has no consumed flag, so listeners can only observe the release.
	 */
	@JvmStatic
	fun keyReleased(record: KeyRecord) {
		if (!started || !bus.hasListeners(Events.KEY_RELEASED)) return

		keyReleasedEvent.keyCode = record.getCode()
		keyReleasedEvent.modifiers = record.getFlags()

		bus.post(Events.KEY_RELEASED, keyReleasedEvent)
	}

	/**
	 * The caller's clickType is passed through as the button without translation.
	 */
	@JvmStatic
	fun mouseClicked(record: MouseRecord, clickType: Int): Boolean {
		if (!started || !bus.hasListeners(Events.MOUSE_CLICKED)) return false

		mouseClickedEvent.x = record.getX()
		mouseClickedEvent.y = record.getY()
		mouseClickedEvent.button = clickType
		mouseClickedEvent.consumed = false

		bus.post(Events.MOUSE_CLICKED, mouseClickedEvent)

		return mouseClickedEvent.consumed
	}

	@JvmStatic
	fun mouseWheel(rotation: Int): Boolean {
		if (!started || !bus.hasListeners(Events.MOUSE_WHEEL)) return false

		mouseWheelEvent.rotation = rotation
		mouseWheelEvent.consumed = false

		bus.post(Events.MOUSE_WHEEL, mouseWheelEvent)

		return mouseWheelEvent.consumed
	}

	private val keyPressedEvent = KeyPressed()
	private val mouseClickedEvent = MouseClicked()
	private val keyTypedEvent = KeyTyped()
	private val keyReleasedEvent = KeyReleased()
	private val mouseWheelEvent = MouseWheel()
	private val keyInputEvent = KeyInput()

	private const val MAX_KEY_CODE = 112

	/** The tile under the cursor; reset to -1 every client tick. */
	@JvmStatic
	fun hoveredTile(tileX: Int, tileY: Int) {
		hoveredTileX = tileX
		hoveredTileY = tileY
	}

	// Recorded here; the MinimapDraw event is posted from drawMinimap.
	@JvmStatic
	fun minimapDrawn(x: Int, y: Int, width: Int, height: Int, rowStart: IntArray?, rowWidth: IntArray?) {
		minimapX = x
		minimapY = y
		minimapWidth = width
		minimapHeight = height
		minimapRowStart = rowStart
		minimapRowWidth = rowWidth
		// The scene frame counter is stored so that menuTargetMinimap can tell whether this record
		// is recent.
		minimapFrame = SceneDrawer.timesSceneRendered
		minimapPending = true
	}

	/**
	 * The pending flag is cleared even when nothing listens, so a listener added later does not
	 * receive an old draw.
	 */
	@JvmStatic
	fun drawMinimap() {
		if (!started || !minimapPending) {
			return
		}
		minimapPending = false

		if (!bus.hasListeners(Events.MINIMAP_DRAW)) {
			return
		}

		minimapDrawEvent.x = minimapX
		minimapDrawEvent.y = minimapY
		minimapDrawEvent.width = minimapWidth
		minimapDrawEvent.height = minimapHeight

		bus.afterListener = resetGraphics
		bus.post(Events.MINIMAP_DRAW, minimapDrawEvent)
		bus.afterListener = null
	}

	// Whether a screen point lies in the minimap's drawn rows; true when no
	// rows are known.
	@JvmStatic
	fun onMinimap(x: Int, y: Int): Boolean {
		// Example: with minimapX 500, minimapY 10, rowStart[5] = 20 and rowWidth[5] = 100, the
		// point (530, 15) falls on row 5 at column 30, inside 20 until 120, so the result is true.
		// A row outside either array gives false.
		val rowStart = minimapRowStart ?: return true
		val rowWidth = minimapRowWidth ?: return true

		val row = y - minimapY
		if (row < 0 || row >= rowStart.size || row >= rowWidth.size) {
			return false
		}
		val col = x - minimapX
		return col >= rowStart[row] && col < rowStart[row] + rowWidth[row]
	}

	/**
	 * Spawn, despawn and interacting events post the actor object itself rather than a wrapper
	 * event.
	 */
	@JvmStatic
	fun npcSpawned(npc: Npc?) {
		if (!started || npc == null || !bus.hasListeners(Events.NPC_SPAWNED)) return
		bus.post(Events.NPC_SPAWNED, npc)
	}

	@JvmStatic
	fun npcDespawned(npc: Npc?) {
		if (!started || npc == null || !bus.hasListeners(Events.NPC_DESPAWNED)) return
		bus.post(Events.NPC_DESPAWNED, npc)
	}

	@JvmStatic
	fun playerSpawned(player: Player?) {
		if (!started || player == null || !bus.hasListeners(Events.PLAYER_SPAWNED)) return
		bus.post(Events.PLAYER_SPAWNED, player)
	}

	@JvmStatic
	fun playerDespawned(player: Player?) {
		if (!started || player == null || !bus.hasListeners(Events.PLAYER_DESPAWNED)) return
		bus.post(Events.PLAYER_DESPAWNED, player)
	}

	/**
	 * The five-argument form reports ownership 0.
	 */
	@JvmStatic
	fun groundItemSpawned(itemId: Int, amount: Int, sceneX: Int, sceneY: Int, level: Int) {
		groundItemSpawned(itemId, amount, sceneX, sceneY, level, 0)
	}

	@JvmStatic
	fun groundItemSpawned(itemId: Int, amount: Int, sceneX: Int, sceneY: Int, level: Int, ownership: Int) {
		if (!started || !bus.hasListeners(Events.ITEM_SPAWNED)) return
		val item = GroundItem(itemId, amount, sceneX, sceneY, level)
		item.ownership = ownership
		bus.post(Events.ITEM_SPAWNED, item)
	}

	@JvmStatic
	fun groundItemDespawned(itemId: Int, amount: Int, sceneX: Int, sceneY: Int, level: Int) {
		if (!started || !bus.hasListeners(Events.ITEM_DESPAWNED)) return
		bus.post(Events.ITEM_DESPAWNED, GroundItem(itemId, amount, sceneX, sceneY, level))
	}

	// One despawn event per item in the pile.
	@JvmStatic
	fun groundPileDespawned(pile: ObjStack, sceneX: Int, sceneY: Int, level: Int) {
		if (!started || !bus.hasListeners(Events.ITEM_DESPAWNED)) return
		val entry = DequeIterator(pile.groundItems)
		var node = entry.first() as ObjStackEntry?
		while (node != null) {
			bus.post(Events.ITEM_DESPAWNED, GroundItem(node.id, node.amount, sceneX, sceneY, level))
			node = entry.next() as ObjStackEntry?
		}
	}

	@JvmStatic
	fun hitsplatApplied(
		actor: Actor, type: Int, damage: Int, soakType: Int, soakDamage: Int, delay: Int
	) {
		if (!started || !bus.hasListeners(Events.HITSPLAT_APPLIED)) return
		bus.post(
			Events.HITSPLAT_APPLIED,
			HitsplatApplied(actor, type, damage, soakType, soakDamage, delay)
		)
	}

	/** Only the first animation id is reported, -1 when there is none. */
	@JvmStatic
	fun animationChanged(actor: Actor?, animationIds: IntArray?) {
		if (!started || actor == null || !bus.hasListeners(Events.ANIMATION_CHANGED)) return
		// Example: [808, 819] reports 808, while null or an empty array reports -1.
		val id = if (animationIds != null && animationIds.isNotEmpty()) animationIds[0] else -1
		bus.post(Events.ANIMATION_CHANGED, AnimationChanged(actor, id))
	}

	@JvmStatic
	fun interactingChanged(actor: Actor?) {
		if (!started || actor == null || !bus.hasListeners(Events.INTERACTING_CHANGED)) return
		bus.post(Events.INTERACTING_CHANGED, actor)
	}

	// Counts even while the runtime is not started.
	@JvmStatic
	fun serverTick() {
		serverTickEvent.tick++

		if (!started || !bus.hasListeners(Events.SERVER_TICK)) return
		bus.post(Events.SERVER_TICK, serverTickEvent)
	}

	/**
	 * Number of serverTick calls since this object was created. start does not reset it.
	 */
	@JvmStatic
	fun serverTicks() = serverTickEvent.tick

	@JvmStatic
	fun locChanged(
		x: Int,
		y: Int,
		level: Int,
		layer: Int,
		oldId: Int,
		newId: Int,
		shape: Int,
		rotation: Int
	) {
		if (!started || !bus.hasListeners(Events.LOC_CHANGED)) return
		locChangedEvent.sceneX = x
		locChangedEvent.sceneY = y
		locChangedEvent.level = level
		locChangedEvent.layer = layer
		locChangedEvent.oldId = oldId
		locChangedEvent.newId = newId
		locChangedEvent.shape = shape
		locChangedEvent.rotation = rotation
		bus.post(Events.LOC_CHANGED, locChangedEvent)
	}

	// Layer 0 is the wall, 1 the wall decoration, 2 the interactive object,
	// anything else the ground decoration.
	fun locIdAt(level: Int, x: Int, y: Int, layer: Int): Int {
		// Returns -1 when there is no map region, when the level is out of range, or when the loc
		// found is not a GameObject, which includes an empty spot. x and y are passed to the scene
		// as given.
		val scene = Resource.mapRegion?.scene ?: return -1
		val levels = scene.tiles
		if (level < 0 || level >= levels.size) return -1

		val loc: Any? = when (layer) {
			0 -> scene.getWall(level, x, y)
			1 -> scene.getPrimaryWallDecoration(level, x, y)
			2 -> scene.getInteractiveObject(level, x, y, Client.INTERACTIVE_OBJECT_COMPARABLE)
			else -> scene.getGroundDecoration(level, x, y)
		}
		val gameObject = loc as? GameObject
		return gameObject?.id ?: -1
	}

	@JvmStatic
	fun locAnimationChanged(
		x: Int,
		y: Int,
		level: Int,
		layer: Int,
		shape: Int,
		rotation: Int,
		animationId: Int
	) {
		if (!started || !bus.hasListeners(Events.LOC_ANIMATION_CHANGED)) return
		// Positions outside the scene are ignored.
		if (x < 0 || y < 0 || x >= Resource.mapRegion!!.sceneSizeX || y >= Resource.mapRegion!!.sceneSizeY) return
		locAnimationEvent.sceneX = x
		locAnimationEvent.sceneY = y
		locAnimationEvent.level = level
		locAnimationEvent.layer = layer
		locAnimationEvent.shape = shape
		locAnimationEvent.rotation = rotation
		// The loc id is read from the scene when the event is posted, so it names the loc that is
		// in that layer at that moment.
		locAnimationEvent.locId = locIdAt(level, x, y, layer)
		locAnimationEvent.animationId = animationId
		bus.post(Events.LOC_ANIMATION_CHANGED, locAnimationEvent)
	}

	@JvmStatic
	fun grandExchangeOfferChanged(slot: Int) {
		if (!started || !bus.hasListeners(Events.GRAND_EXCHANGE_OFFER_CHANGED)) return

		// The event's offer is reused.
		readGrandExchangeOffer(slot, grandExchangeEvent.offer)
		bus.post(Events.GRAND_EXCHANGE_OFFER_CHANGED, grandExchangeEvent)
	}

	// An empty slot reads as state 0 and item -1.
	@JvmStatic
	fun readGrandExchangeOffer(slot: Int, out: GrandExchangeOffer) {
		val offer = StockMarketOffer.GRAND_EXCHANGE_SLOTS[slot]

		out.slot = slot
		// Every field is written in both branches, so the shared event carries nothing over from a
		// slot read earlier.
		if (offer == null || offer.getSlotState() == 0) {
			out.state = 0
			out.sell = false
			out.itemId = -1
			out.price = 0
			out.quantity = 0
			out.quantityDone = 0
			out.coins = 0
		}
		else {
			out.state = offer.getSlotState()
			out.sell = offer.isBuyOffer() == 1
			out.itemId = offer.itemId
			out.price = offer.price
			out.quantity = offer.amount
			out.quantityDone = offer.currentAmount
			out.coins = offer.totalPrice
		}
	}

	@JvmStatic
	fun overheadTextChanged(actor: Actor?, text: String?) {
		if (!started || actor == null || text == null || !bus.hasListeners(Events.OVERHEAD_TEXT_CHANGED)) return
		bus.post(Events.OVERHEAD_TEXT_CHANGED, OverheadTextChanged(actor, text))
	}

	@JvmStatic
	fun projectileSpawned(
		id: Int,
		level: Int,
		startX: Int,
		startY: Int,
		endX: Int,
		endY: Int,
		startCycle: Int,
		endCycle: Int,
		sourceIndex: Int,
		targetIndex: Int
	) {
		if (!started || !bus.hasListeners(Events.PROJECTILE_SPAWNED)) return
		bus.post(
			Events.PROJECTILE_SPAWNED,
			ProjectileSpawned(
				id,
				level,
				startX,
				startY,
				endX,
				endY,
				startCycle,
				endCycle,
				sourceIndex,
				targetIndex
			)
		)
	}

	@JvmStatic
	fun spotAnimSpawned(id: Int, sceneX: Int, sceneY: Int, level: Int) {
		if (!started || !bus.hasListeners(Events.SPOT_ANIM_SPAWNED)) return
		bus.post(Events.SPOT_ANIM_SPAWNED, SpotAnimSpawned(id, sceneX, sceneY, level))
	}

	/**
	 * Lets listeners add menu entries for a target while the menu is built.
	 */
	@JvmStatic
	fun menuTarget(target: MenuTarget, sceneX: Int, sceneY: Int, level: Int, id: Int, entityUid: Long) {
		if (!started || !bus.hasListeners(Events.MENU_ENTRY_ADDED)) return

		// Set before the listeners and cleared after, so an add outside the
		// post goes nowhere.
		menuBuilding = true
		menuKind = target.kind
		menuParam0Low = sceneX
		menuParam1 = sceneY
		menuEntityUid = entityUid
		// Only ground-item targets carry an item id. For every other target, entries added through
		// addMenuEntry get id -1.
		menuItemId = if (target == MenuTarget.GROUND_ITEM) id else -1

		menuEntryAddedEvent.target = target
		menuEntryAddedEvent.sceneX = sceneX
		menuEntryAddedEvent.sceneY = sceneY
		menuEntryAddedEvent.level = level
		menuEntryAddedEvent.id = id
		menuEntryAddedEvent.widgetId = 0
		menuEntryAddedEvent.slot = -1
		menuEntryAddedEvent.itemId = menuItemId

		bus.post(Events.MENU_ENTRY_ADDED, menuEntryAddedEvent)
		menuBuilding = false
	}

	@JvmStatic
	fun menuTargetWidget(component: Component?) {
		if (!started || component == null || !bus.hasListeners(Events.MENU_ENTRY_ADDED)) return

		// The world map and the minimap components have targets of their own.
		if (component.contentType == ComponentContentType.WORLDMAP) {
			menuTargetWorldMap()
			return
		}

		if (component.contentType == ComponentContentType.MINIMAP) {
			menuTargetMinimap()
			return
		}

		// Only components with an item, an option or text.
		if (
			component.containerItemId == -1
			&& !hasOption(component)
			&& !isText(component)
		) {
			return
		}

		menuBuilding = true
		menuKind = MenuTarget.WIDGET.kind
		// The slot is kept in 16 bits, so slot -1 is stored as 0xFFFF, and menuClicked turns that
		// back into -1 for widget targets.
		menuParam0Low = component.slotId and 0xFFFF
		menuParam1 = component.idHash
		// For widgets, the container item id also becomes the entity uid that actions receive.
		menuEntityUid = component.containerItemId.toLong()
		menuItemId = component.containerItemId

		menuEntryAddedEvent.target = MenuTarget.WIDGET
		menuEntryAddedEvent.sceneX = 0
		menuEntryAddedEvent.sceneY = 0
		menuEntryAddedEvent.level = 0
		menuEntryAddedEvent.id = 0
		menuEntryAddedEvent.widgetId = component.idHash
		menuEntryAddedEvent.slot = component.slotId
		menuEntryAddedEvent.itemId = component.containerItemId

		bus.post(Events.MENU_ENTRY_ADDED, menuEntryAddedEvent)
		menuBuilding = false
	}

	// Only while the minimap was drawn within the last two scene frames and
	// the mouse is on it.
	private fun menuTargetMinimap() {
		val mouse = MouseRecord.mouseRecorder ?: return
		// Example: a minimap recorded at scene frame 40 is still used at frame 42 but not at frame
		// 43.
		if (
			SceneDrawer.timesSceneRendered - minimapFrame > 2
			|| minimapRowStart == null
			|| !onMinimap(mouse.mouseX, mouse.mouseY)
		) {
			return
		}

		menuBuilding = true
		menuKind = MenuTarget.MINIMAP.kind
		menuParam0Low = 0
		menuParam1 = 0
		menuEntityUid = 0L
		menuItemId = -1

		menuEntryAddedEvent.target = MenuTarget.MINIMAP
		menuEntryAddedEvent.sceneX = 0
		menuEntryAddedEvent.sceneY = 0
		menuEntryAddedEvent.level = 0
		menuEntryAddedEvent.id = 0
		menuEntryAddedEvent.widgetId = 0
		menuEntryAddedEvent.slot = -1
		menuEntryAddedEvent.itemId = -1

		// postSince keeps this target from listeners whose API version is older than API_MINIMAP.
		postSince(API_MINIMAP)
		menuBuilding = false
	}

	// Notes whether listeners added entries, so menuBuilt keeps a game entry
	// as the default.
	private fun menuTargetWorldMap() {
		val mouse = MouseRecord.mouseRecorder ?: return
		// tileAt fills worldMapTile with x, y and level. These become param0's low bits, param1
		// and the uid.
		if (!PluginWorldMap.tileAt(mouse.mouseX, mouse.mouseY, worldMapTile)) {
			return
		}

		// Comparing the entry count before and after the post is how this tells whether any
		// listener added an entry.
		val before = MiniMenu.entryCount

		menuBuilding = true
		menuKind = MenuTarget.WORLD_MAP.kind
		menuParam0Low = worldMapTile[0]
		menuParam1 = worldMapTile[1]
		menuEntityUid = worldMapTile[2].toLong()
		menuItemId = -1

		menuEntryAddedEvent.target = MenuTarget.WORLD_MAP
		menuEntryAddedEvent.sceneX = worldMapTile[0]
		menuEntryAddedEvent.sceneY = worldMapTile[1]
		menuEntryAddedEvent.level = worldMapTile[2]
		menuEntryAddedEvent.id = worldMapTile[2]
		menuEntryAddedEvent.widgetId = 0
		menuEntryAddedEvent.slot = -1
		menuEntryAddedEvent.itemId = -1

		postSince(API_WORLD_MAP)
		menuBuilding = false

		worldMapEntries = MiniMenu.entryCount > before
	}

	// The last entry of the list that is not cancel, click type 1004, a
	// submenu (1013) or a plugin action (1100 to 1199).
	private fun topGameEntry(): MiniMenuEntry? {
		var top: MiniMenuEntry? = null
		// The list is walked from its head, so the match kept is the one nearest the tail, the
		// same end recordTopEntry reads as the left-click entry.
		var entry = MiniMenu.entryList.first() as MiniMenuEntry?
		while (entry != null) {
			val type = entry.clickType
			if (
				entry !== MiniMenu.cancelOption
				&& type != 1004
				&& type != 1013
				&& (type < 1100 || type > 1199)
			) {
				top = entry
			}
			entry = MiniMenu.entryList.next() as MiniMenuEntry?
		}
		return top
	}

	// Posts only to listeners of API version `since` or later.
	private fun postSince(since: Int) {
		// The filter applies to this one post and is cleared afterwards, so every other post
		// reaches all listeners.
		bus.listenerFilter = EventBusImpl.ListenerFilter { owner -> owner == null || owner.descriptor.apiVersion >= since }
		bus.post(Events.MENU_ENTRY_ADDED, menuEntryAddedEvent)
		bus.listenerFilter = null
	}

	/**
	 * Add an entry for a registered action to the target being built.
	 */
	fun addMenuEntry(label: String, clickType: Int) {
		// Ignored outside a MenuEntryAdded post, for click types outside 1100 to 1199, and for
		// free action slots. The entry takes the current target's param1, uid and item id, with
		// param0 packed by menuParam0.
		if (!menuBuilding || clickType < 1100 || clickType > 1199) return

		val actionSlot = clickType - 1100
		if (menuActions[actionSlot] == null) return

		MiniMenu.addEntry(
			isUncategorized = false,
			coloredName = "",
			param1 = menuParam1,
			isSelectable = true,
			param0 = menuParam0(menuParam0Low, menuKind, clickType),
			id = menuItemId,
			showOtherLevelIcon = true,
			clickType = clickType,
			bitpacked = 0L,
			action = label,
			entityUid = menuEntityUid,
			cursor = -1,
		)
	}

	/** Packs the low 16 bits, the target kind and the action's generation into param0. */
	@JvmStatic
	fun menuParam0(sceneX: Int, kind: Int, clickType: Int): Int {
		// Example: sceneX 3200, kind 2 and generation 5 give 3200 + (2 shl 16) + (5 shl 19) = 3200
		// + 131072 + 2621440 = 2755712. The generation is at most 4095, so param0 stays
		// non-negative.
		val generation = menuActionGenerations[clickType - 1100]
		return (sceneX and 0xFFFF) or ((kind and KIND_MASK) shl KIND_SHIFT) or (generation shl GENERATION_SHIFT)
	}

	/**
	 * Post a clicked option and run its plugin action, if it has one.
	 *
	 * @return true when the click was handled.
	 */
	@JvmStatic
	fun menuClicked(entry: MiniMenuEntry, clickType: Int): Boolean {
		if (!started) {
			return false
		}

		// The event is filled only when someone listens. The option and target fields are set
		// separately for each listener by apiOneMenuClick.
		if (bus.hasListeners(Events.MENU_OPTION_CLICKED)) {
			menuOptionClickedEvent.clickType = clickType
			clickedOption = entry.opBase
			clickedTarget = entry.op
			clickedTargetName = entry.targetName
			menuOptionClickedEvent.param0 = entry.param0
			menuOptionClickedEvent.param1 = entry.param1
			menuOptionClickedEvent.entityUid = entry.entityUid
			menuOptionClickedEvent.itemId = entry.itemId
			menuOptionClickedEvent.consumed = false

			// Sets option and target for each listener's API version.
			bus.beforeListener = apiOneMenuClick
			bus.post(Events.MENU_OPTION_CLICKED, menuOptionClickedEvent)
			bus.beforeListener = null

			if (menuOptionClickedEvent.consumed) {
				return true
			}
		}

		// Fall through to a registered action only when nothing else claimed the option.
		if (clickType < 1100 || clickType > 1199) {
			return false
		}

		val slot = clickType - 1100
		val action = menuActions[slot]
		if (action == null) {
			// The action was removed after the menu was built.
			return true
		}

		// Example: an entry built while slot 3 had generation 7 carries 7 in bits 19 to 30. If the
		// action was removed and the slot registered again, the generation is now 8, and the click
		// is swallowed without running anything.
		if (((entry.param0 ushr GENERATION_SHIFT) and GENERATION_MASK) != menuActionGenerations[slot]) {
			// The slot was reused since the menu was built.
			return true
		}

		val owner = menuActionOwners[slot]
		val target = MenuTarget.ofKind((entry.param0 ushr KIND_SHIFT) and KIND_MASK)
		var low = entry.param0 and 0xFFFF
		if (target == MenuTarget.WIDGET && low == 0xFFFF) {
			// A widget slot of -1 was stored in 16 bits.
			low = -1
		}

		try {
			// The action receives the decoded target kind, the low 16 bits, param1, and the uid
			// cut down to an Int.
			action.clicked(target, low, entry.param1, entry.entityUid.toInt())
		}
		catch (cause: Throwable) {
			fail(owner, cause)
		}
		return true
	}


	/**
	 * Copies of the clicked entry's strings, read by apiOneMenuClick before each listener runs.
	 */
	private var clickedOption: String? = null
	private var clickedTarget: String? = null
	private var clickedTargetName: String? = null

	private val resetGraphics = Runnable {
		ToolkitGraphics.reset()
	}

	/**
	 * Runs before each MENU_OPTION_CLICKED listener. A listener with no owning plugin gets the
	 * current layout.
	 */
	private val apiOneMenuClick = EventBusImpl.ListenerHook { owner ->
		if (owner != null && owner.descriptor.apiVersion <= 1) {
			// API version 1 listeners get the target as the option and the
			// target name as the target.
			menuOptionClickedEvent.option = clickedTarget
			menuOptionClickedEvent.target = clickedTargetName
		} else {
			menuOptionClickedEvent.option = clickedOption
			menuOptionClickedEvent.target = clickedTarget
		}
	}

	init {
		// Sends listener exceptions to fail. It is set when the object is first initialised,
		// before any plugin can add a listener.
		bus.onFailure = EventBusImpl.FailureHandler { owner, error -> fail(owner, error) }
	}

	@JvmStatic
	fun menuBuilt(): Boolean {
		// Cleared first so that a default promoted in an earlier build is not kept.
		promotedDefault = null

		if (worldMapEntries) {
			worldMapEntries = false
			// When world-map listeners added entries, the last game entry is made the default.
			// With no game entry, the cancel option becomes the default.
			val top = topGameEntry() ?: MiniMenu.cancelOption
			promotedDefault = top
		}

		if (!started || MiniMenu.isOpen) {
			return false
		}

		// True only when a MenuBuilt listener removed, promoted, retargeted or deprioritized an
		// entry. Renames do not set menuEdited.
		val edited = bus.hasListeners(Events.MENU_BUILT) && postMenuBuilt()

		// Recorded after the listeners have run, so it reflects their edits.
		recordTopEntry()
		return edited
	}

	/**
	 * Record the entry a left click would run: the promoted default, else the
	 * last entry of the list.
	 */
	private fun recordTopEntry() {
		// Without a promoted default, this walks back from the tail, skipping any node that is not
		// a MiniMenuEntry, until one is found.
		var entry = promotedDefault
		var node: Node<*>? = MiniMenu.entryList.sentinel.previous

		while (entry == null && node != null && node !== MiniMenu.entryList.sentinel) {
			entry = node as? MiniMenuEntry
			node = node.previous
		}

		topCycle = ClientState.clientCycle

		if (entry == null) {
			topClickType = -1
			return
		}

		// MiniMenuEntry is a MenuEntry, as the return type of menuEntry shows, so this cast always
		// holds.
		val top = entry as MenuEntry
		topClickType = top.clickType()
		topParam0 = top.param0()
		topParam1 = top.param1()
		topUid = top.entityUid()
		topOption = top.option()
	}

	/**
	 * Index 0 is the tail of the list, the entry nearest the top of the menu, so listener indices
	 * count from the top. The collected references are cleared after the post, and editing is
	 * refused outside it.
	 */
	private fun postMenuBuilt(): Boolean {
		// Collected from the tail of the entry list.
		menuEntryTotal = 0
		var node = MiniMenu.entryList.sentinel.previous

		while (node != null && node !== MiniMenu.entryList.sentinel && menuEntryTotal < MAX_MENU_ENTRIES) {
			if (node is MiniMenuEntry) {
				menuEntries[menuEntryTotal++] = node
			}
			node = node.previous
		}

		menuBuiltEvent.entryCount = menuEntryTotal
		menuEdited = false
		menuEditing = true

		bus.post(Events.MENU_BUILT, menuBuiltEvent)

		menuEditing = false
		for (index in 0 until menuEntryTotal) {
			menuEntries[index] = null
		}

		menuEntryTotal = 0
		return menuEdited
	}

	/**
	 * The entry made the default, or null.
	 */
	@JvmStatic
	fun promotedDefault(): MiniMenuEntry? {
		return promotedDefault
	}

	/* Menu editing, only while MenuBuilt is posted. */

	private val menuBuiltEvent = MenuBuilt()
	private var menuEditing = false
	private val menuEntries = arrayOfNulls<MiniMenuEntry>(MAX_MENU_ENTRIES)
	private var menuEntryTotal = 0
	private var menuEdited = false
	private var promotedDefault: MiniMenuEntry? = null

	/**
	 * Returns null outside a MenuBuilt post and for an index outside 0 until menuEntryTotal. Every
	 * editing method below relies on this to refuse such calls.
	 */
	private fun menuEntryAt(i: Int): MiniMenuEntry? {
		if (!menuEditing || i < 0 || i >= menuEntryTotal) {
			return null
		}

		return menuEntries[i]
	}

	fun menuEntryCount(): Int {
		return if (menuEditing) menuEntryTotal else 0
	}

	fun menuEntry(i: Int): MenuEntry? {
		return menuEntryAt(i)
	}

	/**
	 * Entries with click type 1004 cannot be removed. Later indices shift down by one. Example:
	 * removing index 1 of [A, B, C] leaves [A, C], so a listener removing while counting upward
	 * must not skip the entry that moved into i.
	 */
	fun removeMenuEntry(i: Int): Boolean {
		val entry = menuEntryAt(i) ?: return false

		if (entry.clickType == 1004) {
			return false
		}

		MiniMenu.removeEntry(entry)
		for (index in i until menuEntryTotal - 1) {
			menuEntries[index] = menuEntries[index + 1]
		}

		menuEntryTotal--
		menuEntries[menuEntryTotal] = null

		if (promotedDefault === entry) {
			promotedDefault = null
		}

		menuEdited = true
		return true
	}

	/**
	 * Removes the entry from the menu and adds it back, moves it to index 0, and records it as the
	 * promoted default. Example: promoting index 2 of [A, B, C] gives [C, A, B]. Click type 1004
	 * is refused.
	 */
	fun promoteMenuEntry(i: Int): Boolean {
		val entry = menuEntryAt(i) ?: return false

		if (entry.clickType == 1004) {
			return false
		}

		// Already on top.
		if (i == 0) {
			return true
		}

		// Click type 1011 is only marked as the default.
		if (entry.clickType == 1011) {
			promotedDefault = entry
			return true
		}

		MiniMenu.removeEntry(entry)
		MiniMenu.addEntry(entry)

		// Shift the entries above it down by one.
		for (index in i downTo 1) {
			menuEntries[index] = menuEntries[index - 1]
		}
		menuEntries[0] = entry

		promotedDefault = entry

		menuEdited = true
		return true
	}

	/**
	 * Changes only opBase. It does not set menuEdited, so a rename on its own leaves menuBuilt
	 * returning false.
	 */
	fun renameMenuEntry(i: Int, option: String): Boolean {
		val entry = menuEntryAt(i) ?: return false

		entry.opBase = option
		return true
	}

	/**
	 * Entries 0 through i are removed and then added back from i down to 0, so they keep their
	 * order relative to one another, with index 0 added last. Nothing changes when the target is
	 * already the same.
	 */
	fun retargetMenuEntry(i: Int, target: String): Boolean {
		val entry = menuEntryAt(i) ?: return false
		if (entry.op == target) {
			return true
		}

		// The entries down to this one are removed and re-added around the change.
		for (index in 0..i) {
			MiniMenu.removeEntry(menuEntries[index] ?: continue)
		}

		entry.op = target

		for (index in i downTo 0) {
			MiniMenu.addEntry(menuEntries[index])
		}

		menuEdited = true
		return true
	}

	/**
	 * Adds 2000 to the click type once; a type already at 2000 or more is left alone. The entry
	 * also takes the last index. Example: click type 20 becomes 2020, and deprioritizing index 0
	 * of [A, B, C] gives [B, C, A].
	 */
	fun deprioritizeMenuEntry(i: Int): Boolean {
		val entry = menuEntryAt(i) ?: return false
		if (entry.clickType == 1004) {
			return false
		}

		if (entry.clickType < DEPRIORITIZED) {
			entry.clickType += DEPRIORITIZED
		}

		MiniMenu.removeEntry(entry)
		MiniMenu.addEntry(entry)

		// Moved to the head of the list, the bottom of the menu.
		entry.unlink()
		MiniMenu.entryList.addFirst(entry)

		for (index in i until menuEntryTotal - 1) {
			menuEntries[index] = menuEntries[index + 1]
		}
		menuEntries[menuEntryTotal - 1] = entry

		if (promotedDefault === entry) {
			promotedDefault = null
		}

		menuEdited = true
		return true
	}

	/**
	 * Adds a top-level entry with click type 1013 whose uid is the submenu slot, and submenuOf
	 * finds the submenu through that uid. param0 packs the low value and kind but no generation,
	 * because 1013 is not an action slot. If the menu's entry count did not grow, the slot is
	 * given back and -1 is returned.
	 */
	fun addSubmenu(label: String): Int {
		if (!menuBuilding || MiniMenu.isOpen || submenuCount >= MAX_SUBMENUS) {
			return -1
		}

		val slot = submenuCount++
		val root = ColoredMiniMenuEntry(label)
		submenus[slot] = root

		val before = MiniMenu.entryCount
		MiniMenu.addEntry(
			isUncategorized = false,
			coloredName = "",
			param1 = menuParam1,
			isSelectable = true,
			param0 = menuParam0Low and 0xFFFF or ((menuKind and KIND_MASK) shl KIND_SHIFT),
			id = menuItemId,
			showOtherLevelIcon = true,
			clickType = 1013,
			bitpacked = 0L,
			action = label,
			entityUid = slot.toLong(),
			cursor = -1,
		)

		if (MiniMenu.entryCount == before) {
			// The menu did not take the entry.
			submenus[slot] = null
			submenuCount--
			return -1
		}
		// The new entry is taken to be the list's last node and kept for the identity check in
		// submenuOf.
		submenuParents[slot] = MiniMenu.entryList.last() as? MiniMenuEntry
		return slot
	}

	/**
	 * Entries go into the submenu's own queue, not the main menu, and are packed the same way as
	 * in addMenuEntry. The submenu index must come from this build and the action slot must be
	 * filled. Once the submenu holds 40 entries, further entries are dropped.
	 */
	fun addSubmenuEntry(submenu: Int, label: String, clickType: Int) {
		if (!menuBuilding || submenu < 0 || submenu >= submenuCount || clickType < 1100 || clickType > 1199) {
			return
		}

		val menu = submenus[submenu] ?: return

		if (menuActions[clickType - 1100] == null || menu.queueSize >= MAX_SUBMENU_ENTRIES) {
			return
		}

		val entry = MiniMenuEntry(
			label,
			"",
			Cursor.interfaceCursorId,
			clickType,
			menuItemId,
			menuEntityUid,
			menuParam0(menuParam0Low, menuKind, clickType),
			menuParam1,
			true,
			false,
			0L,
			true
		)

		menu.nodeQueue.insert(entry)
		menu.queueSize++
	}

	/**
	 * Like addSubmenu, but for submenus the client makes itself. It does not need menuBuilding,
	 * and the caller's target text and param0 are used as given.
	 */
	fun clientSubmenu(label: String, target: String, param0: Int): Int {
		if (MiniMenu.isOpen || submenuCount >= MAX_SUBMENUS) {
			return -1
		}

		val slot = submenuCount++
		val root = ColoredMiniMenuEntry(label)
		submenus[slot] = root

		val before = MiniMenu.entryCount
		MiniMenu.addEntry(
			isUncategorized = false,
			coloredName = target,
			param1 = 0,
			isSelectable = true,
			param0 = param0,
			id = -1,
			showOtherLevelIcon = true,
			clickType = 1013,
			bitpacked = 0L,
			action = label,
			entityUid = slot.toLong(),
			cursor = -1,
		)
		if (MiniMenu.entryCount == before) {
			submenus[slot] = null
			submenuCount--
			return -1
		}
		submenuParents[slot] = MiniMenu.entryList.last() as? MiniMenuEntry
		return slot
	}

	/**
	 * Adds entries with click type 1014 and the caller's params. Unlike plugin entries, no action
	 * slot is checked.
	 */
	fun clientSubmenuEntry(submenu: Int, label: String, param0: Int, param1: Int) {
		if (submenu < 0 || submenu >= submenuCount) {
			return
		}
		val menu = submenus[submenu] ?: return
		if (menu.queueSize >= MAX_SUBMENU_ENTRIES) {
			return
		}

		val entry = MiniMenuEntry(
			label,
			"",
			Cursor.interfaceCursorId,
			1014,
			-1,
			0L,
			param0,
			param1,
			true,
			false,
			0L,
			true
		)

		menu.nodeQueue.insert(entry)
		menu.queueSize++
	}

	/**
	 * Returns null for an empty submenu as well, so its 1013 entry has nothing to open.
	 */
	@JvmStatic
	fun submenuOf(entry: MiniMenuEntry?): ColoredMiniMenuEntry? {
		if (entry == null || entry.clickType != 1013) {
			return null
		}
		val slot = entry.entityUid.toInt()
		if (slot < 0 || slot >= submenuCount || submenuParents[slot] !== entry) {
			return null
		}
		val menu = submenus[slot] ?: return null
		return if (menu.queueSize > 0) menu else null
	}

	/**
	 * Drops every submenu and its parent link, so slots count from 0 again in the next build.
	 */
	@JvmStatic
	fun menuReset() {
		for (index in 0 until submenuCount) {
			submenus[index] = null
			submenuParents[index] = null
		}
		submenuCount = 0
	}

	// The target being built, set around the MenuEntryAdded post.
	private var menuBuilding = false
	/**
	 * Holds a MenuTarget kind, of which only 3 bits survive being packed into param0.
	 */
	private var menuKind = 0
	private var menuParam0Low = 0
	private var menuParam1 = 0
	private var menuEntityUid = 0L
	private var menuItemId = -1

	private val menuEntryAddedEvent = MenuEntryAdded()

	private val menuOptionClickedEvent = MenuOptionClicked()

	/**
	 * A text component counts only when its text is non-empty.
	 */
	private fun isText(component: Component): Boolean {
		val text = component.text
		return component.type == ComponentType.TEXT && text != null && text.isNotEmpty()
	}

	/**
	 * True when any option slot is non-null, even if it holds an empty string.
	 */
	private fun hasOption(component: Component): Boolean {
		val options = component.options ?: return false
		for (option in options) {
			if (option != null) return true
		}
		return false
	}

}
