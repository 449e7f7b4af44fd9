package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginPaths
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.KeyTyped
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.MouseClicked
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import java.io.File

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs

import lang.readResource
import lang.requestResource

/**
 * Bot Nav Editor: shows and edits Void's bot navigation graph (nodes, walk
 * edges, action edges, areas) in the game. The data ships with the client as
 * bundled resources (`/bot-nav/nav.txt.gz` and the object name table
 * `/bot-nav/objects.tsv.gz`); edits are kept as working copies under
 * `bot-nav/work/`, and `::botnav export` puts the changed lines on the
 * clipboard and writes the edited files to `bot-nav/export/` for copying into
 * the server's data.
 */
object BotNavEditor : Plugin {

  @JvmField
  val DESCRIPTOR: PluginDescriptor =
    PluginDescriptor(
      id = "botnav",
      name = "Bot Nav Editor",
      version = "1",
      apiVersion = 40,
      description =
        "For server developers: see and edit Void's bot navigation graph and areas in " +
          "the game (Shift right-click a tile), then ::botnav export the files for the server.",
      author = "Pixel",
    )

  private const val BUNDLE_FILE: String = "/bot-nav/nav.txt.gz"
  private const val OBJECTS_FILE: String = "/bot-nav/objects.tsv.gz"

  /** Default bundle paths for created files. */
  const val DEFAULT_EDGES_FILE: String = "bot/editor.nav-edges.toml"
  const val DEFAULT_AREAS_FILE: String = "area/editor.areas.toml"

  private const val NEAR_FILE: Int = 64

  /** Cycles to wait for the resources; then give up rather than wait forever. */
  private const val FETCH_CYCLES: Int = 1500

  private const val DATA_NONE: Int = 0

  private const val DATA_WAITING: Int = 1

  private const val DATA_DECODING: Int = 2

  private const val DATA_READY: Int = 3

  private const val DATA_FAILED: Int = 4

  /** Key codes the editor reacts to. */
  const val KEY_ENTER: Int = 84
  const val KEY_BACKSPACE: Int = 85
  const val KEY_ESCAPE: Int = 13

  private var context: PluginContext? = null

  /** Resource fetch / gunzip+parse state; only DATA_READY does anything. */
  private var dataState: Int = DATA_NONE

  private var dataWait: Int = 0

  /** Graph version at the last working-copy save; differences trigger a save. */
  private var savedVersion: Int = 0

  /**
   * Settings mirrored into fields, refreshed by [readSettings]. `labelDistance`
   * is in tiles; `panelOpacity` and `opacity` are percentages.
   */
  @JvmField var enabled: Boolean = false

  @JvmField var showAreas: Boolean = true

  @JvmField var showWalks: Boolean = true

  @JvmField var showActions: Boolean = true

  @JvmField var showLabels: Boolean = true

  @JvmField var labelDistance: Int = 20

  @JvmField var drawOnMinimap: Boolean = true

  @JvmField var drawOnWorldMap: Boolean = true

  @JvmField var panelOpacity: Int = 80

  @JvmField var opacity: Int = 100

  @JvmField var colourWalk: Int = 0xFF4CB8FF.toInt()
  @JvmField var colourAction: Int = 0xFFFF9A3C.toInt()
  @JvmField var colourArea: Int = 0xFF3CE05A.toInt()
  @JvmField var colourNode: Int = 0xFF2FB4FF.toInt()

  /** The loaded, parsed data; null until the bundled data is decoded. */
  @JvmField var graph: BotNavGraph? = null

  /** loc display name -> cache id and the reverse, from the bundled object table. */
  @JvmField var objectIds: Map<String, Int> = emptyMap()

  @JvmField var objectNames: Map<Int, String> = emptyMap()

  /** The plugin context while the plugin is started. */
  @JvmStatic
  fun context(): PluginContext? = context

  private fun readSettings(config: PluginConfig) {
    enabled = config.getBoolean("enabled", false)
    showAreas = config.getBoolean("showAreas", true)
    showWalks = config.getBoolean("showWalks", true)
    showActions = config.getBoolean("showActions", true)
    showLabels = config.getBoolean("showLabels", true)
    // labelDistance is clamped to 1..104 and opacity to 10..100, the same ranges as the sliders
    // registered in start().
    labelDistance = config.getInt("labelDistance", 20).coerceIn(1, 104)
    drawOnMinimap = config.getBoolean("drawOnMinimap", true)
    drawOnWorldMap = config.getBoolean("drawOnWorldMap", true)
    panelOpacity = config.getInt("panelOpacity", 80).coerceIn(0, 100)
    opacity = config.getInt("opacity", 100).coerceIn(10, 100)
    colourWalk = config.getColour("colourWalk", 0xFF4CB8FF.toInt())
    colourAction = config.getColour("colourAction", 0xFFFF9A3C.toInt())
    colourArea = config.getColour("colourArea", 0xFF3CE05A.toInt())
    colourNode = config.getColour("colourNode", 0xFF2FB4FF.toInt())
    // Turning the editor off drops any pending mode and stops panel text editing, so neither is
    // still in progress when it is turned back on.
    if (!enabled) {
      cancelMode()
      BotNavPanel.stopEditing()
    }
  }

  /** True once the editor can act on the live world. */
  @JvmStatic
  fun active(client: ClientApi): Boolean =
    enabled && dataState == DATA_READY && client.gameState() == GameState.LOGGED_IN

  /** The local player's level; 0 while it is unknown. */
  @JvmStatic
  fun level(client: ClientApi): Int = client.localPlayer()?.level() ?: 0

  /** Manhattan distance between two packed tiles, ignoring the level. */
  @JvmStatic
  fun manhattan(a: Int, b: Int): Int =
    abs(BotNavTile.x(a) - BotNavTile.x(b)) + abs(BotNavTile.y(a) - BotNavTile.y(b))

  private fun tick(client: ClientApi) {
    if (!enabled) return
    when (dataState) {
      DATA_NONE -> {
        requestResource(BUNDLE_FILE)
        requestResource(OBJECTS_FILE)
        dataState = DATA_WAITING
        dataWait = 0
      }
      DATA_WAITING -> awaitData(client)
      DATA_READY ->
        {
          // DATA_READY with no graph only happens between stop() and the next start, so there is
          // nothing to save.
          val loaded = graph ?: return
          if (loaded.version != savedVersion) saveWorkingCopies(loaded)
        }
    }
  }

  private fun awaitData(client: ClientApi) {
    val bundle = readResource(BUNDLE_FILE)
    val objects = readResource(OBJECTS_FILE)
    if (bundle == null || objects == null) {
      // Ticks are counted only while a resource is missing. After FETCH_CYCLES ticks the state
      // becomes DATA_FAILED, which tick() ignores, so no further attempt is made until the plugin
      // restarts.
      dataWait++
      if (dataWait > FETCH_CYCLES) {
        dataState = DATA_FAILED
        client.consolePrint("Bot Nav Editor could not fetch its data.")
      }
      return
    }
    // Without a context there is no thread to decode on, so the state stays DATA_WAITING and is
    // tried again next tick.
    val plugin = context ?: return
    // Setting DATA_DECODING before starting the thread keeps later ticks out of awaitData, so only
    // one decode thread is started per load.
    dataState = DATA_DECODING
    // Decompress and parse on a thread of its own, then apply the result
    // through invokeLater. `bundle`/`objects` are not touched elsewhere.
    plugin.startThread("botnav") { decode(plugin, bundle, objects) }
  }

  private fun decode(plugin: PluginContext, bundle: ByteArray, objects: ByteArray) {
    try {
      val loaded = BotNavGraph()
      val problems = ArrayList<String>()
      val bundled = BotNavGraph.splitBundle(ShortestPathGzip.gunzip(bundle).decodeToString())
      val working = readWorkingCopies()
      for ((path, text) in bundled) {
        // A working copy takes precedence over the bundled text of the same path. If it fails to
        // parse, readFile falls back to the bundled text and records a problem; a file that reads
        // neither way is left out of the graph.
        loaded.files.add(readFile(path, text, working[path], problems) ?: continue)
      }
      // A working copy of a file the bundle lacks (a file created in the editor).
      for ((path, text) in working) {
        // Only paths the bundle lacks are added here, so a working copy that shadows a bundled
        // file is not loaded twice.
        if (loaded.file(path) == null) {
          loaded.files.add(readFile(path, text, null, problems)?.also { it.fromWorkingCopy = true } ?: continue)
        }
      }

      val ids = HashMap<String, Int>()
      val names = HashMap<Int, String>()
      for (line in ShortestPathGzip.gunzip(objects).decodeToString().lineSequence()) {
        val tab = line.indexOf('\t')
        // A line needs a tab after at least one character and an integer after the tab. Lines such
        // as "\t5", "name" or "name\tx" are skipped.
        val id = if (tab > 0) line.substring(tab + 1).trim().toIntOrNull() else null
        if (id != null) {
          val name = line.substring(0, tab)
          ids[name] = id
          // When several names share one id, ids keeps every name but names keeps the first one
          // read, e.g. "Door\t12" then "Gate\t12" gives names[12] = "Door".
          names.getOrPut(id) { name }
        }
      }
      plugin.invokeLater {
        // The decode thread finishes later, so the result applies only if the state is still
        // DATA_DECODING. If stop() reset it to DATA_NONE in the meantime, a stale graph is never
        // installed over the restarted load.
        if (dataState != DATA_DECODING) return@invokeLater
        graph = loaded
        // The freshly loaded version counts as saved, so the first DATA_READY tick does not write
        // every file back as a working copy.
        savedVersion = loaded.version
        objectIds = ids
        objectNames = names
        dataState = DATA_READY
        for (problem in problems) plugin.client().consolePrint(problem)
        plugin
          .client()
          .consolePrint(
            "Bot nav: ${loaded.files.size} files, ${loaded.edges().count()} edges, " +
              "${loaded.areas().count()} areas" +
              if (working.isEmpty()) "." else ", ${working.size} from the working copy.",
          )
      }
    } catch (error: Exception) {
      plugin.invokeLater {
        dataState = DATA_FAILED
        plugin.client().consolePrint("Bot Nav Editor could not read its data: ${error.message}")
      }
    }
  }

  private fun readFile(
    path: String,
    bundled: String,
    working: String?,
    problems: ArrayList<String>,
  ): BotNavFile? {
    if (working != null) {
      try {
        return BotNavFile(path, working).also { it.fromWorkingCopy = true }
      } catch (error: TomlException) {
        problems.add("Bot nav: the working copy of $path does not read (${error.message}); using the bundled one.")
      }
    }
    return try {
      BotNavFile(path, bundled)
    } catch (error: TomlException) {
      problems.add("Bot nav: $path does not read: ${error.message}")
      null
    }
  }

  private fun folder(name: String): File? = PluginPaths.root()?.let { File("${it.path}/bot-nav/$name") }

  /** path -> text of every nav file under `bot-nav/work/`. */
  private fun readWorkingCopies(): Map<String, String> {
    val files = HashMap<String, String>()
    val work = folder("work") ?: return files
    collect(work, "", files, 0)
    return files
  }

  private fun collect(dir: File, prefix: String, out: HashMap<String, String>, depth: Int) {
    // The depth cap stops the walk nine directories down, which bounds recursion through deep or
    // looping directory trees.
    if (depth > 8) return
    for (child in dir.listFiles() ?: return) {
      val path = "$prefix${child.name}"
      if (child.isDirectory) {
        collect(child, "$path/", out, depth + 1)
      } else if (path.endsWith(".nav-edges.toml") || path.endsWith(".areas.toml")) {
        // An unreadable file is skipped rather than failing the whole collection.
        PluginPaths.readBytes(child)?.decodeToString()?.let { out[path] = it }
      }
    }
  }

  private fun saveWorkingCopies(graph: BotNavGraph) {
    // savedVersion is updated before writing, so a failed write or a missing folder is not retried
    // on every tick; the next edit triggers the next save.
    savedVersion = graph.version
    val work = folder("work") ?: return
    for (file in graph.changedFiles()) {
      // Only a file whose write succeeded is marked as coming from the working copy, so export and
      // ::botnav files still see it as edited after its dirty flag goes.
      if (PluginPaths.writeText(File("${work.path}/${file.path}"), file.render())) {
        file.fromWorkingCopy = true
      }
    }
  }

  /**
   * Saves the working copies, puts the changed lines of every edited file on
   * the clipboard and writes the whole edited files to `bot-nav/export/`, to be
   * copied into Void's data folder by hand.
   */
  @JvmStatic
  fun export(client: ClientApi) {
    val graph = graph ?: return
    saveWorkingCopies(graph)
    val edited =
      graph.files.filter { it.dirty || it.fromWorkingCopy }
    if (edited.isEmpty()) {
      report(client, "Nothing edited to export.")
      return
    }

    val clipboard = StringBuilder()
    for (file in edited) {
      val lines = file.changedText()
      // A file with no changed lines adds nothing to the clipboard, but it is still written whole
      // to the export folder below.
      if (lines.isNotEmpty()) clipboard.append("# ").append(file.path).append('\n').append(lines)
    }
    // The clipboard is left as it was when no edited file has changed lines.
    if (clipboard.isNotEmpty()) client.setClipboard(clipboard.toString())

    val export = folder("export")
    if (export == null) {
      report(
        client,
        "No folder to export to: ${edited.size} file(s) changed, the changed lines are on the clipboard.",
      )
      return
    }
    // Clear the last export first, so no stale files linger in the folder.
    var cleared = 0
    val old = HashMap<String, String>()
    collect(export, "", old, 0)
    for (path in old.keys) {
      if (File("${export.path}/$path").delete()) cleared++
    }
    var count = 0
    for (file in edited) {
      if (PluginPaths.writeText(File("${export.path}/${file.path}"), file.render())) count++
    }
    report(
      client,
      "Exported $count file(s) to ${export.path}" +
        (if (cleared > count) " (the last export's other files removed)" else "") +
        ": copy them into Void's data folder and restart the server.",
    )
    for (file in edited) client.consolePrint("  ${file.path}")
  }

  /**
   * Restores one file (path), or every edited file (all), to its bundled text;
   * a file the bundle lacks is dropped.
   */
  private fun revert(client: ClientApi, path: String) {
    val graph = graph ?: return
    val bundle = readResource(BUNDLE_FILE) ?: return
    // The bundle is gunzipped and split again here rather than kept in memory since load; if the
    // resource is not available, revert does nothing.
    val bundled = BotNavGraph.splitBundle(ShortestPathGzip.gunzip(bundle).decodeToString()).toMap()
    val paths =
      if (path == "all") graph.files.filter { it.dirty || it.fromWorkingCopy }.map { it.path } else listOf(path)
    val work = folder("work")
    var reverted = 0
    for (p in paths) {
      val file = graph.file(p) ?: continue
      // The working copy is deleted first, so a reverted file is not reloaded from bot-nav/work/
      // on the next start.
      work?.let { File("${it.path}/$p").delete() }
      val text = bundled[p]
      if (text == null) {
        // A file the bundle lacks was created in the editor or imported, so reverting it removes
        // it from the graph entirely.
        graph.files.remove(file)
      } else {
        graph.replace(BotNavFile(p, text))
      }
      reverted++
    }
    // Undo history is cleared because its entries may refer to file objects that were just
    // replaced or removed.
    graph.clearHistory()
    // Bumping the version marks the graph as changed, while matching savedVersion keeps tick from
    // writing the reverted files straight back as working copies.
    graph.version++
    savedVersion = graph.version
    // The selection may point into a replaced file, so it is cleared.
    select(-1, null, null)
    report(
      client,
      if (reverted == 0) "No edited file $path (::botnav files lists them)."
      else "Reverted $reverted file(s).",
    )
  }

  /**
   * Pulls a file's TOML from the clipboard into the graph, replacing any file
   * of the same path. `path` is where the file lives under Void's `data/`
   * (e.g. `area/void-wilderness.areas.toml`). Reports what it loaded.
   */
  private fun import_(client: ClientApi, path: String) {
    val graph = graph ?: return
    // isDataPath keeps the path relative and inside data/, since the path is later joined onto the
    // work and export folders.
    if (!isDataPath(path)) {
      report(
        client,
        "The path must be under Void's data folder (no .., no leading /) and end " +
          ".nav-edges.toml or .areas.toml.",
      )
      return
    }
    val text = client.clipboard()
    if (text == null) {
      report(client, "The clipboard is empty.")
      return
    }
    val file =
      try {
        BotNavFile(path, text)
      } catch (error: TomlException) {
        report(client, "The clipboard does not read as $path: ${error.message}")
        return
      }
    graph.replace(file)
    // The file is marked dirty even when its text equals the bundled one, so the next export
    // always writes the imported path.
    file.dirty = true // export writes this path, new or not
    select(-1, null, null)
    report(client, "Imported $path: ${file.edges.size} edges, ${file.areas.size} areas.")
  }

  /** Turns the editor on. */
  @JvmStatic
  public fun switchOn() {
    enabled = true
  }

  /** The selected outliner items. */
  @JvmField var selectedNode: Int = -1

  @JvmField var selectedEdge: BotNavEdge? = null
  @JvmField var selectedArea: BotNavArea? = null

  @JvmStatic
  fun select(node: Int, edge: BotNavEdge?, area: BotNavArea?) {
    selectedNode = node
    selectedEdge = edge
    selectedArea = area
    BotNavPanel.stopEditing()
  }

  /** Modes waiting for the click that completes them. */
  const val MODE_NONE: Int = 0

  const val MODE_EDGE: Int = 1
  const val MODE_MOVE_NODE: Int = 2
  const val MODE_AREA_RECT: Int = 3
  const val MODE_AREA_POLYGON: Int = 4
  const val MODE_MOVE_POINT: Int = 5

  @JvmField var mode: Int = MODE_NONE

  /** First rectangle corner, edge start or moved node: a `BotNavTile`. */
  @JvmField var modeTile: Int = -1

  /** Polygon points so far: packed tiles. */
  @JvmField val polygon: ArrayList<Int> = ArrayList()

  /** The point index being moved (MODE_MOVE_POINT against `selectedArea`). */
  @JvmField var movingPoint: Int = -1

  @JvmStatic
  fun cancelMode() {
    mode = MODE_NONE
    modeTile = -1
    movingPoint = -1
    polygon.clear()
  }

  /** The status line text; `statusError` marks it as an error. */
  @JvmField var status: String = ""

  @JvmField var statusError: Boolean = false

  /** Sets the status line and echoes it to chat when there is a client. */
  @JvmStatic
  fun report(client: ClientApi?, text: String) {
    status = text
    statusError = false
    client?.chatMessage(text)
  }

  @JvmStatic
  fun fail(text: String) {
    status = text
    statusError = true
  }

  /**
   * The file new edges land in: the one of the nearest edge endpoint on the
   * tile's level within 64 tiles, falling back to the editor's own edges file.
   */
  @JvmStatic
  fun edgesFileFor(graph: BotNavGraph, tile: Int): BotNavFile {
    var best: BotNavFile? = null
    // Starting at 65 admits endpoints up to 64 tiles away. The distance is the larger axis
    // difference: an endpoint 30 east and 64 north counts as 64 and qualifies, but 65 north does
    // not.
    var bestDistance = 65
    for (edge in graph.edges()) {
      for (end in intArrayOf(edge.state.from, edge.state.to)) {
        // Endpoints on other levels never qualify, so a tile on a level with no edges nearby falls
        // back to the editor's edges file.
        if (BotNavTile.level(end) == BotNavTile.level(tile)) {
          val d = maxOf(abs(BotNavTile.x(end) - BotNavTile.x(tile)), abs(BotNavTile.y(end) - BotNavTile.y(tile)))
          if (d < bestDistance) {
            bestDistance = d
            best = edge.file
          }
        }
      }
    }
    // The default edges file starts with an empty edges array, and fileOf adds it to the graph on
    // first use.
    return best ?: fileOf(graph, DEFAULT_EDGES_FILE, "edges = [\n]\n")
  }

  /** The file new areas land in: the one of the area around the tile, else the editor's areas file. */
  @JvmStatic
  fun areasFileFor(graph: BotNavGraph, tile: Int): BotNavFile {
    // A tile inside an existing area puts new areas in that area's file.
    graph.areaAt(BotNavTile.x(tile), BotNavTile.y(tile), BotNavTile.level(tile))?.file?.let {
      return it
    }
    return fileOf(graph, DEFAULT_AREAS_FILE, "")
  }

  /** The file by path, created (and appended to the graph) when absent. */
  private fun fileOf(graph: BotNavGraph, path: String, empty: String): BotNavFile =
    graph.file(path) ?: BotNavFile(path, empty).also { graph.files.add(it) }

  /** Action name -> registered menu-action id. */
  private val actions: HashMap<String, Int> = HashMap()

  /** Menu-action ids for the five loc options. */
  private val objectActions: IntArray = IntArray(5) { -1 }

  private fun registerActions(context: PluginContext) {
    actions.clear()
    fun tile(name: String, run: (ClientApi, Int) -> Unit) {
      actions[name] =
        context.registerMenuAction { _, sceneX, sceneY, _ ->
          val client = context.client()
          graph?.let {
            // The tile is packed with the local player's level, not the level of the menu event.
            run(client, BotNavTile.pack(client.sceneBaseX() + sceneX, client.sceneBaseY() + sceneY, level(client)))
          }
        }
    }
    // Nodes.
    tile("addNode") { client, t -> BotNavEdits.addNode(client, t) }
    tile("selectNode") { _, t -> select(t, null, null) }
    tile("deleteNode") { client, t -> BotNavEdits.deleteNode(client, t) }
    // The edge builder: start, then the endpoint click.
    tile("startEdge") { _, t -> cancelMode(); mode = MODE_EDGE; modeTile = t }
    tile("finishWalk") { client, t -> BotNavEdits.finishEdge(client, t, action = false) }
    tile("finishAction") { client, t -> BotNavEdits.finishEdge(client, t, action = true) }
    tile("startMove") { _, t -> cancelMode(); mode = MODE_MOVE_NODE; modeTile = t }
    tile("moveHere") { client, t -> BotNavEdits.moveNodeTo(client, t) }
    tile("cancel") { _, _ -> cancelMode() }
    // Edges.
    tile("editEdge") { _, _ -> menuEdge?.let { select(-1, it, null) } }
    tile("reverseEdge") { client, _ -> menuEdge?.let { BotNavEdits.reverse(client, it) } }
    tile("deleteEdge") { client, _ -> menuEdge?.let { BotNavEdits.deleteEdge(client, it) } }
    // Areas: select, delete, or digitize a new one (rectangle or polygon).
    tile("selectArea") { _, _ -> menuArea?.let { select(-1, null, it) } }
    tile("deleteArea") { client, _ -> menuArea?.let { BotNavEdits.deleteArea(client, it) } }
    tile("startRect") { _, t -> cancelMode(); mode = MODE_AREA_RECT; modeTile = t }
    tile("finishRect") { client, t -> BotNavEdits.finishRectangle(client, t) }
    // The first polygon point is the clicked tile itself.
    tile("startPolygon") { _, t -> cancelMode(); mode = MODE_AREA_POLYGON; polygon.add(t) }
    tile("addPoint") { _, t -> polygon.add(t) }
    tile("closePolygon") { client, t -> BotNavEdits.finishPolygon(client, t) }
    tile("movePoint") { _, t ->
      selectedArea?.let { area ->
        val i = BotNavEdits.pointAt(area, t)
        // movePoint does nothing unless the tile is on a point of the selected area.
        if (i >= 0) { cancelMode(); mode = MODE_MOVE_POINT; movingPoint = i }
      }
    }
    tile("pointHere") { client, t -> BotNavEdits.movePointTo(client, t) }
    for (op in 0..4) {
      objectActions[op] =
        context.registerMenuAction { _, sceneX, sceneY, id ->
          val client = context.client()
          // op is captured per loop pass, so each registered action reports its own loc option
          // index 0 to 4.
          BotNavEdits.useObject(client, id, client.sceneBaseX() + sceneX, client.sceneBaseY() + sceneY, op)
        }
    }
  }

  /** Adds a submenu entry for a registered action; unknown actions are skipped. */
  private fun entry(client: ClientApi, submenu: Int, label: String, action: String) {
    val id = actions[action] ?: return
    client.addSubmenuEntry(submenu, label, id)
  }

  private var menuEdge: BotNavEdge? = null
  private var menuArea: BotNavArea? = null

  private fun menu(client: ClientApi, event: MenuEntryAdded) {
    val graph = graph ?: return
    // 81: Shift.
    if (!active(client) || !client.isKeyHeld(81)) return
    if (event.target == MenuTarget.LOC) {
      locMenu(client, event)
      return
    }
    if (event.target != MenuTarget.TILE) return

    val tile = BotNavTile.pack(client.sceneBaseX() + event.sceneX, client.sceneBaseY() + event.sceneY, event.level)
    // menuEdge and menuArea are captured when the menu is built; the edge and area actions run
    // later and act on these captured values, not on what is hovered at click time.
    menuEdge = BotNavOverlay.hoveredEdge
    menuArea = graph.areaAt(BotNavTile.x(tile), BotNavTile.y(tile), BotNavTile.level(tile))

    val submenu = client.addSubmenu("Bot nav")
    // A negative id means no submenu was created, so no entries are added.
    if (submenu < 0) return
    // A pending mode offers only its completion and Cancel.
    when (mode) {
      MODE_EDGE -> {
        entry(client, submenu, "Finish walk edge here", "finishWalk")
        entry(client, submenu, "Finish action edge here", "finishAction")
      }
      MODE_MOVE_NODE -> entry(client, submenu, "Move node here", "moveHere")
      MODE_AREA_RECT -> entry(client, submenu, "Finish area here", "finishRect")
      MODE_AREA_POLYGON -> {
        entry(client, submenu, "Add polygon point", "addPoint")
        // Closing is offered only once at least two points are placed.
        if (polygon.size >= 2) entry(client, submenu, "Close polygon here", "closePolygon")
      }
      MODE_MOVE_POINT -> entry(client, submenu, "Move area point here", "pointHere")
    }
    // While a mode is pending, the node, edge and area entries below are withheld, so only the
    // completion and Cancel can be chosen.
    if (mode != MODE_NONE) {
      entry(client, submenu, "Cancel", "cancel")
      return
    }
    if (graph.isNode(tile)) {
      entry(client, submenu, "Select node", "selectNode")
      entry(client, submenu, "Start edge from node", "startEdge")
      entry(client, submenu, "Move node", "startMove")
      entry(client, submenu, "Delete node and its edges", "deleteNode")
    } else {
      entry(client, submenu, "Add node", "addNode")
      entry(client, submenu, "Start edge here", "startEdge")
    }
    menuEdge?.let {
      entry(client, submenu, "Edit edge ${edgeName(it)}", "editEdge")
      entry(client, submenu, "Reverse edge", "reverseEdge")
      entry(client, submenu, "Delete edge", "deleteEdge")
    }
    menuArea?.let {
      entry(client, submenu, "Edit area ${it.state.name}", "selectArea")
      entry(client, submenu, "Delete area ${it.state.name}", "deleteArea")
    }
    val selected = selectedArea
    // Move area point is offered only on a point of the selected area, matching the check in the
    // movePoint action.
    if (selected != null && BotNavEdits.pointAt(selected, tile) >= 0) {
      entry(client, submenu, "Move area point", "movePoint")
    }
    entry(client, submenu, "New rectangle area from here", "startRect")
    entry(client, submenu, "New polygon area from here", "startPolygon")
  }

  /** Shift-right-click a loc while an edge is selected: record the use. */
  private fun locMenu(client: ClientApi, event: MenuEntryAdded) {
    // Loc actions are recorded against the selected edge, so without one no loc submenu is added.
    selectedEdge ?: return
    val type = client.locType(event.id) ?: return
    var submenu = -1
    for (op in 0..4) {
      val option = type.action(op) ?: continue
      // The submenu is created on the first option found, so a loc with no options gets no empty
      // submenu.
      if (submenu < 0) {
        submenu = client.addSubmenu("Bot nav: edge action")
        if (submenu < 0) return
      }
      // The entry id is the registered action for the same option index, which is how useObject
      // learns which option was chosen.
      client.addSubmenuEntry(submenu, "$option ${type.name() ?: "object"}", objectActions[op])
    }
  }

  /** The edge's comment, or its endpoints when it has none. */
  @JvmStatic
  fun edgeName(edge: BotNavEdge): String {
    val comment = edge.state.comment
    if (!comment.isNullOrEmpty()) return comment
    return "${BotNavTile.format(edge.state.from)} -> ${BotNavTile.format(edge.state.to)}"
  }

  /*
   * Key events: ctrl+z / ctrl+y undo and redo unless the human is typing in a
   * panel field (its text field keeps them).
   */

  override fun start(context: PluginContext) {
    this.context = context
    readSettings(context.config())
    context.settings().toggle("enabled", "Bot nav editor", false)
    context.settings().toggle("showAreas", "Show areas", true)
    context.settings().toggle("showWalks", "Show walk edges", true)
    context.settings().toggle("showActions", "Show action edges", true)
    context.settings().toggle("showLabels", "Show action labels", true)
    context.settings().number("labelDistance", "Label distance (tiles)", 20, 1, 104, 1)
    context.settings().toggle("drawOnMinimap", "Draw on the minimap", true)
    context.settings().toggle("drawOnWorldMap", "Draw on the world map", true)
    context.settings().number("panelOpacity", "Panel background opacity (%)", 80, 0, 100, 5)
    context.settings().number("opacity", "Overlay opacity (%)", 100, 10, 100, 5)
    context.settings().colour("colourWalk", "Walk edge colour", 0xFF4CB8FF.toInt(), false)
    context.settings().colour("colourAction", "Action edge colour", 0xFFFF9A3C.toInt(), false)
    context.settings().colour("colourArea", "Area colour", 0xFF3CE05A.toInt(), false)
    context.settings().colour("colourNode", "Node colour", 0xFF2FB4FF.toInt(), false)
    registerActions(context)

    context.events().subscribe(Events.SETTING_CHANGED, settingListener)
    context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
    context.events().subscribe(Events.CLIENT_TICK, tickListener)
    // The minimap and the world map draw through their own events; the
    // overlay draws the scene.
    context.events().subscribe(Events.MINIMAP_DRAW, minimapListener)
    context.events().subscribe(Events.FRAME_DRAW, frameListener)
    context.events().subscribe(Events.MOUSE_CLICKED, clickListener)
    context.events().subscribe(Events.KEY_TYPED, keyTypedListener)
    context.events().subscribe(Events.KEY_PRESSED, keyPressedListener)
    context.addOverlay(overlay)
    context.addOverlay(BotNavPanel.panel)
    context.registerCommand("botnav", command)
  }

  override fun stop() {
    // Clearing graph and resetting to DATA_NONE makes the next start fetch and decode again, and
    // makes any decode still running discard its result.
    context = null
    graph = null
    dataState = DATA_NONE
    cancelMode()
    select(-1, null, null)
    BotNavPanel.stopEditing()
  }

  private val overlay: Overlay = Overlay { g, view -> BotNavOverlay.drawScene(g, view) }

  private val minimapListener: EventListener<MinimapDraw> =
    EventListener { event -> BotNavOverlay.drawMinimap(event.graphics) }

  // The world map draws on every frame.
  private val frameListener: EventListener<FrameDraw> =
    EventListener { event -> BotNavOverlay.drawWorldMap(event.graphics) }

  private val tickListener: EventListener<ClientTick> = EventListener { _ -> context?.client()?.let { tick(it) } }

  private val settingListener: EventListener<SettingChanged> =
    EventListener { event ->
      if (event.pluginId == DESCRIPTOR.id) context?.config()?.let { readSettings(it) }
    }

  private val menuListener: EventListener<MenuEntryAdded> = EventListener { event -> context?.client()?.let { menu(it, event) } }

  private val clickListener: EventListener<MouseClicked> = EventListener { event -> BotNavPanel.clicked(event) }

  private val keyTypedListener: EventListener<KeyTyped> = EventListener { event -> BotNavPanel.typed(event) }

  private val keyPressedListener: EventListener<KeyPressed> = EventListener { event -> keyPressed(event) }

  private fun keyPressed(event: KeyPressed) {
    // The panel gets the key first, so ctrl+z and ctrl+y in a text field edit the field, not the
    // graph.
    if (BotNavPanel.keyPressed(event)) return
    val client = context?.client() ?: return
    if (!active(client)) return
    // Escape cancels a pending draw; it passes through otherwise (the client's
    // own Escape handling and other plugins keep working).
    if (event.keyCode == KEY_ESCAPE && mode != MODE_NONE) {
      cancelMode()
      event.consume()
      return
    }
    // 82: Ctrl.
    if (!client.isKeyHeld(82)) return
    val key = event.keyChar.lowercaseChar()
    when {
      // With Ctrl held, some keyboards deliver the control character itself (0x1A for Z, 0x19 for
      // Y) instead of the letter, so both forms are accepted.
      key == 'z' || event.keyChar == 0x1A.toChar() ->
        {
          BotNavEdits.undo(client)
          event.consume()
        }
      key == 'y' || event.keyChar == 0x19.toChar() ->
        {
          BotNavEdits.redo(client)
          event.consume()
        }
    }
  }

  /** ::botnav: toggles the editor (no argument, on, off) and runs its file commands. */
  private val command: CommandHandler = CommandHandler { _, args ->
    val client = context?.client() ?: return@CommandHandler
    when (val what = if (args.isEmpty()) "" else args[0].lowercase()) {
      "", "on", "off" ->
        {
          enabled =
            when (what) {
              "" -> !enabled
              else -> what == "on"
            }
          // The toggle is saved to config, so it survives a restart and matches the settings
          // toggle.
          context?.config()?.setBoolean("enabled", enabled)
          context?.config()?.save()
          client.consolePrint(if (enabled) "Bot nav editor on." else "Bot nav editor off.")
        }
      else ->
        {
          val graph = graph
          // File commands need the decoded graph; on, off and toggling work before it loads.
          if (graph == null) {
            client.consolePrint("The bot nav editor is not loaded: ::botnav on.")
            return@CommandHandler
          }
          val rest = args.drop(1).joinToString(" ")
          when (what) {
            "export" -> export(client)
            "import" ->
              if (rest.isEmpty()) client.consolePrint("::botnav import <path under data/> (the file's TOML on the clipboard)")
              else import_(client, rest)
            "revert" ->
              if (rest.isEmpty()) client.consolePrint("::botnav revert <path>|all")
              else revert(client, rest)
            "find" -> find(client, graph, rest)
            "undo" -> BotNavEdits.undo(client)
            "redo" -> BotNavEdits.redo(client)
            "files" ->
              {
                val edited = graph.files.filter { it.dirty || it.fromWorkingCopy }
                client.consolePrint(if (edited.isEmpty()) "No files edited." else "${edited.size} file(s) edited:")
                for (file in edited) client.consolePrint("  ${file.path}")
              }
            else -> client.consolePrint("::botnav [on|off|export|files|revert <path>|import <path>|undo|redo|find <area>]")
          }
        }
    }
  }

  /** Points a hint arrow at the middle of an area and selects it. */
  private fun find(client: ClientApi, graph: BotNavGraph, name: String) {
    val area = graph.area(name)
    if (area == null) {
      client.consolePrint("No area $name.")
      return
    }
    val xs = area.state.xs()
    val ys = area.state.ys()
    if (xs.isEmpty() || ys.isEmpty()) return
    // The arrow points at the middle of the bounding box, not the centroid. Example: xs 3200..3210
    // and ys 3500..3503 give (3205, 3501).
    val x = (xs.min() + xs.max()) / 2
    val y = (ys.min() + ys.max()) / 2
    // A negative level is shown as level 0.
    val level = maxOf(0, area.state.level())
    client.setHintArrow(x, y, level)
    select(-1, null, area)
    client.consolePrint(
      "${area.state.name} is around ${BotNavTile.format(BotNavTile.pack(x, y, level))} " +
        "(${area.file.path}).",
    )
  }

  /**
   * "area/x.areas.toml" passes; "/a.areas.toml", "a/../b.areas.toml", "a//b.areas.toml" and
   * "c:\\x.areas.toml" fail.
   */
  @JvmStatic public fun isDataPath(path: String): Boolean =
    (path.endsWith(".nav-edges.toml") || path.endsWith(".areas.toml")) &&
      !path.startsWith("/") && '\\' !in path && ':' !in path &&
      path.split('/').none { it.isEmpty() || it == "." || it == ".." }

  @JvmStatic public fun loaded(): Boolean = dataState == DATA_READY
}
