package com.allabex.game.runetek5.graphics.hd.content

import java.io.File
import java.util.Locale

/**
 * Game content, reloaded from JSON data files.
 *
 * The folder comes from `-Dclient.hd.dataDir`. With `-Dclient.debug` and no data dir,
 * `src/jvmMain/resources/634hd/data` is used when it exists. Without either the bundled
 * data is used.
 */
class HdContent {

  /** Bumped when the data is reloaded; holders compare against it to invalidate. */
  @Volatile
  var version: Int = 0
    private set

  var lights: List<LightDef> = emptyList()
    private set

  /** Zones in file order: the first whose area contains a point decides. */
  var environments: List<EnvironmentDef> = emptyList()
    private set

  /** Materials, indexed by source texture id. */
  var materials: Map<Int, MaterialDef> = emptyMap()
    private set

  /** Model overrides, in file order. */
  var overrides: List<OverrideDef> = emptyList()
    private set

  /** Foliage configs keyed by object id. */
  var foliage: Map<Int, FoliageDef> = emptyMap()
    private set

  /** Tile re-materialising (floors/roads). */
  var tileOverrides: List<TileOverrideDef> = emptyList()
    private set

  /** Lights by entity id; a later light claiming the same id replaces an earlier one. */
  val lightsByObject = HashMap<Int, LightDef>()
  val lightsByNpc = HashMap<Int, LightDef>()
  val lightsBySpotAnimation = HashMap<Int, LightDef>()
  val lightsByProjectile = HashMap<Int, LightDef>()

  class LightDef(
    val name: String,
    val objects: IntArray,
    val npcs: IntArray,
    val spotAnimations: IntArray,
    val projectiles: IntArray,
    var red: Float,
    var green: Float,
    var blue: Float,
    var radius: Float,
    var intensity: Float,
    var offsetX: Float, var offsetY: Float, var offsetZ: Float,
    var flicker: Int, // 0 none, 1 flicker, 2 pulse
  )

  /**
   * A lighting zone — sun and ambient for a stretch of the world.
   *
   * A zone with no [regions] and no [bounds] is the default: it matches everywhere and
   * loses to any zone that matched.
   */
  class EnvironmentDef(val name: String, val line: Int) {
    /** Written back as-is on save. */
    var source: String? = null
    var regions: IntArray? = null
    var bounds: Array<IntArray>? = null
    /** Bounding range of [bounds], so a point off the square never walks the rectangles. */
    var box: IntArray? = null
    var levels: IntArray? = null

    var sunPitch = Float.NaN
    var sunYaw = Float.NaN
    var sunColour: FloatArray? = null
    var sunIntensity = 1f

    var ambientColour: FloatArray? = null
    var ambientIntensity = 1f

    /** Distance fog. */
    var fogColour: FloatArray? = null
    var fogDepth = Float.NaN
    var fogEnd = Float.NaN

    /** Sky gradient. */
    var skyTop: FloatArray? = null
    var skyHorizon: FloatArray? = null

    /** Ground fog; an opacity of zero leaves it off. */
    var groundFogStart = 0f
    var groundFogEnd = 0f
    var groundFogOpacity = 0f

    /** Colour-grade LUT filename for this zone, or null. */
    var lut: String? = null

    /** Water tuning. */
    var waterTint: FloatArray? = null
    var waterStrength = Float.NaN
    var waterWaves = 1f
    var waterSpeed = 1f
    var waterSize = 1f
    var waterGlint = 1f

    /** True for the everywhere fallback, which has no area to match. */
    val isDefault get() = regions == null && bounds == null

    /** Whether a point at ([x], [y]) on [level] lies in this zone. */
    fun contains(x: Int, y: Int, level: Int): Boolean {
      val lvl = levels
      // Levels filter everything, including a zone matched by region. A zone with only levels has
      // bounds and regions null, so it counts as default and is never asked.
      if (lvl != null && level !in lvl) return false
      val regs = regions
      val rects = bounds
      // A zone with neither is the catch-all: it has no boundary to miss.
      if (regs == null && rects == null) return true
      // Region id: ((x shr 6) shl 8) or (y shr 6).
      if (regs != null && ((x shr 6) shl 8) or (y shr 6) in regs) return true
      // The bounding range rejects a point outright before the rectangles are touched.
      val box = box
      // The box is set only when bounds is non-empty. An empty bounds list skips this test and
      // falls through to any(), which returns false.
      if (rects != null && box != null && (x < box[0] || x > box[2] || y < box[1] || y > box[3])) return false
      // Rectangles are normalised: they may be written whichever way round.
      return rects?.any { r ->
        x >= minOf(r[0], r[2]) && x <= maxOf(r[0], r[2]) && y >= minOf(r[1], r[3]) && y <= maxOf(r[1], r[3])
      } ?: false
    }
  }

  class MaterialDef(
    val texture: Int,
    val line: Int,
  ) {
    var albedo: String? = null
    var normal: String? = null
    var orm: String? = null
    var height: String? = null
    var emissive: String? = null

    /** Surface scroll, U and V. */
    var scrollU = 0f
    var scrollV = 0f

    var specular = 0.5f
    var emissiveStrength = 1f
    var parallax = 0.04f

    /** Flow map; null for none. */
    var flowMap: String? = null
    var flowStrength = 0f
    var flowDurationU = 0f
    var flowDurationV = 0f

    /** Bypass the lighting path: the surface is read as-is. */
    var unlit = false

    /** This material's own light colour. */
    var lightRed = 0f
    var lightGreen = 0f
    var lightBlue = 0f

    /** Present on water materials. */
    var water: WaterDef? = null
  }

  /** Look-and-feel for a water surface. */
  class WaterDef {
    var surface = colour("#69809c")
    var foam = colour("#b0a492")
    var depth = colour("#00758e")
    var opacity = 0.5f
    var specular = 0.5f
    var gloss = 500f
    var normalStrength = 0.09f
    var fresnel = 0.85f
    var duration = 1f
    var hasFoam = true
    var flat = false
  }

  class OverrideDef(val name: String) {
    var objects: IntArray? = null
    var models: IntArray? = null
    var faceColours: IntArray? = null
    /** [minX, minZ, maxX, maxZ], inclusive; null ignores it. */
    var area: IntArray? = null
    var material = -1

    /** Sway this model in the wind. */
    var wind = false

    /** Whether this model casts shadows. */
    var castShadows = true

    /** UV mode, "world" by default. */
    var uv = "world"
    var uvScale = 1f
    var replace = false
  }

  class FoliageDef(val objects: IntArray, val strength: Float, val frequency: Float)

  /**
   * Tile re-materialising (floors/roads) parsed from tile_overrides.json, the floor
   * counterpart of [OverrideDef]: underlay/overlay ids to retarget to a material.
   */
  class TileOverrideDef(val name: String) {
    var underlays: IntArray? = null
    var overlays: IntArray? = null
    /** [minX, minZ, maxX, maxZ], inclusive; null ignores it. */
    var area: IntArray? = null
    var material = -1
    var scale = 1f
    var replace = false
  }

  /** Parse failures, in discovery order. Printed and reset on each load. */
  val warnings = ArrayList<String>()

  /** The folder being watched, or null when running the bundled data. */
  val folder: File? = folder()

  private val modified = HashMap<String, Long>()
  private var lastCheck = 0L

  /** A material file from the folder or the bundled resources. */
  fun materialFile(texture: Int, name: String) = materialFile(texture.toString(), name)

  fun materialFile(folder: String, name: String): ByteArray? {
    // Materials live next to the data folder, one level up, in "materials/<folder>". Without a
    // folder, or when that file is absent, the bundled copy is read.
    val file = this.folder?.let { File(it, "../materials/$folder/$name") }
    if (file != null && file.isFile) return file.readBytes()
    return HdContent::class.java.getResourceAsStream("/634hd/materials/$folder/$name")?.use { it.readBytes() }
  }

  /** The model override for [id], or null. Area-scoped entries only match inside their bounds. */
  fun overrideFor(id: Int, x: Int, z: Int): OverrideDef? {
    // Only the indexed override for this id is tried by id. If it has an area and the point is
    // outside it, the search falls through to the area-only overrides, not to an earlier override
    // that named the same id.
    val byId = overridesByObject[id]
    if (byId != null) {
      val area = byId.area ?: return byId
      if (inArea(area, x, z)) return byId
    }
    for (o in overrides) {
      // An entry with no objects and no area never matches. With objects it was already handled by
      // the id lookup above.
      if (o.objects?.isNotEmpty() != true && o.area != null && inArea(o.area!!, x, z)) return o
    }
    return null
  }

  /**
   * An area with fewer than four values never contains anything.
   */
  private fun inArea(area: IntArray, x: Int, z: Int) =
    area.size >= 4 && x >= area[0] && z >= area[1] && x <= area[2] && z <= area[3]

  /** The tile override to apply to a floor tile's kind + position, or null. */
  fun tileOverrideFor(x: Int, z: Int, underlayId: Int, overlayId: Int): TileOverrideDef? {
    for (o in tileOverrides) {
      if (o.area != null && !inArea(o.area!!, x, z)) continue
      // An empty list excludes every id, while a missing list (null) accepts every id.
      if (o.underlays != null && underlayId !in o.underlays!!) continue
      if (o.overlays != null && overlayId !in o.overlays!!) continue
      // An entry with no filters at all is skipped, so it cannot act as a catch-all. The first
      // entry that passes every filter it does have wins.
      if (o.area == null && o.underlays == null && o.overlays == null) continue
      return o
    }
    return null
  }

  /** Overrides by object id; a later override claiming the same id replaces an earlier one. */
  val overridesByObject = HashMap<Int, OverrideDef>()

  internal fun parseTileOverride(o: Json.Obj) = TileOverrideDef(str(o["name"]).orEmpty()).also { d ->
    o["underlays"]?.let { d.underlays = ids(it) }
    o["overlays"]?.let { d.overlays = ids(it) }
    o["area"]?.let { d.area = ids(it) }
    d.material = (o["material"] as? Json.Num)?.value?.toInt() ?: -1
    d.scale = num(o["scale"], 1f)
    d.replace = (o["replace"] as? Json.Bool)?.value ?: false
  }

  /** The zone at this point, zones in file order. Null when the data has none. */
  fun environmentAt(x: Int, y: Int, level: Int) = environmentAt(environments, x, y, level)

  /** File text by relative path, from the folder or the bundled copy. */
  fun read(name: String): String? {
    val file = folder?.let { File(it, name) }
    if (file != null && file.isFile) return file.readText()
    // Bundled text is decoded as UTF-8. File.readText above uses UTF-8 as well.
    return HdContent::class.java.getResourceAsStream("/634hd/data/$name")?.use { it.readBytes().toString(Charsets.UTF_8) }
  }

  /**
   * Reloads whenever a file in the folder changed. Checked at most once a second.
   * Without a folder nothing is checked.
   */
  fun poll() {
    val folder = folder ?: return
    val now = System.currentTimeMillis()
    // Throttles the file stat calls to one pass per second. Because lastCheck starts at 0, the
    // first poll always checks.
    if (now - lastCheck < 1_000) return
    lastCheck = now
    var changed = false
    for (name in FILES) {
      val modified = File(folder, "$name.json").let { if (it.isFile) it.lastModified() else 0L }
      // A missing file is recorded as 0, so deleting or re-creating a file also counts as a
      // change. loadAll leaves the map holding the same values, so the reload it triggers does not
      // trigger another.
      if (modified != this.modified[name]) {
        this.modified[name] = modified
        changed = true
      }
    }
    if (changed) {
      // One reload rereads all six files, even if only one of them changed.
      loadAll()
      println("634HD: data reloaded from $folder")
    }
  }

  fun loadAll() {
    warnings.clear()
    lights = parseList("lights", "lights", ::parseLight)
    environments = parseList("environments", "environments", ::parseEnvironment)
    // If two materials share a texture id, the later one wins.
    materials = parseList("materials", "materials", ::parseMaterial).associateBy { it.texture }
    overrides = parseList("model_overrides", "overrides", ::parseOverride)
    tileOverrides = parseList("tile_overrides", "tiles", ::parseTileOverride)
    // An id listed in two foliage entries keeps the later one.
    foliage = HashMap<Int, FoliageDef>().apply {
      for (f in parseList("foliage", "foliage", ::parseFoliage)) for (id in f.objects) put(id, f)
    }

    // Indexing
    lightsByObject.clear()
    lightsByNpc.clear()
    lightsBySpotAnimation.clear()
    lightsByProjectile.clear()
    for (l in lights) {
      // Each id maps to one light. If two lights list the same id, the later one in the file wins.
      for (id in l.objects) lightsByObject[id] = l
      for (id in l.npcs) lightsByNpc[id] = l
      for (id in l.spotAnimations) lightsBySpotAnimation[id] = l
      for (id in l.projectiles) lightsByProjectile[id] = l
    }
    overridesByObject.clear()
    // Overrides without objects are not indexed here. They are matched by area alone in
    // overrideFor.
    for (o in overrides) for (id in o.objects ?: IntArray(0)) overridesByObject[id] = o

    // Records the timestamps seen at load, so the first poll after startup does not reload again.
    // Without a folder every entry is 0, and poll never runs.
    for (name in FILES) {
      modified[name] = folder?.let { File(it, "$name.json").takeIf(File::isFile)?.lastModified() } ?: 0L
    }
    // Incremented only after every list and index is rebuilt, so a holder that sees the new
    // version also sees complete data. The lists and maps themselves are not volatile.
    version++
    for (w in warnings) System.err.println("634HD: $w")
  }

  /** Parses `{ <field>: [...] }` from a data file, with its schema when there is one. */
  private fun <T> parseList(file: String, field: String, convert: (Json.Obj) -> T): List<T> {
    val text = read("$file.json") ?: return emptyList()
    return parseEntries(text, read("$file.schema.json"), file, field, convert, warnings)
  }

  internal fun parseLight(o: Json.Obj): LightDef {
    // A light with no colour throws here and is skipped. colour expects "#rrggbb": substring(1)
    // drops the '#', and anything that is not hex throws NumberFormatException.
    val c = colour(str(o["colour"])!!)
    // An offset with fewer than three numbers throws IndexOutOfBounds on get, and the light is
    // skipped.
    val offset = (o["offset"] as? Json.Arr)?.items?.map { (it as Json.Num).value.toFloat() }
    val flicker = when (str(o["flicker"])) { "flicker" -> 1; "pulse" -> 2; else -> 0 }
    return LightDef(
      str(o["name"]).orEmpty(),
      ids(o["objects"]), ids(o["npcs"]), ids(o["spotAnimations"]), ids(o["projectiles"]),
      c[0], c[1], c[2],
      num(o["radius"], 4f), num(o["intensity"], 1f),
      offset?.get(0) ?: 0f,
      offset?.get(1) ?: 0f,
      offset?.get(2) ?: 0f,
      flicker,
    )
  }

  internal fun parseMaterial(o: Json.Obj) = MaterialDef((o["texture"] as Json.Num).value.toInt(), o.line).also { d ->
    d.albedo = str(o["albedo"])
    d.normal = str(o["normal"])
    d.orm = str(o["orm"])
    d.height = str(o["height"])
    d.emissive = str(o["emissive"])
    (o["uvScroll"] as? Json.Arr)?.let { it.items.let { a -> d.scrollU = (a[0] as Json.Num).value.toFloat(); d.scrollV = (a[1] as Json.Num).value.toFloat() } }
    d.specular = num(o["specular"], d.specular)
    d.emissiveStrength = num(o["emissiveStrength"], d.emissiveStrength)
    d.parallax = num(o["parallax"], d.parallax)
    d.flowMap = str(o["flowMap"])
    d.flowStrength = num(o["flowStrength"], d.flowStrength)
    (o["flowDuration"] as? Json.Arr)?.let { it.items.let { a -> d.flowDurationU = (a[0] as Json.Num).value.toFloat(); d.flowDurationV = (a[1] as Json.Num).value.toFloat() } }
    d.unlit = (o["unlit"] as? Json.Bool)?.value ?: false
    (o["light"] as? Json.Arr)?.let { it.items.let { a -> d.lightRed = (a[0] as Json.Num).value.toFloat(); d.lightGreen = (a[1] as Json.Num).value.toFloat(); d.lightBlue = (a[2] as Json.Num).value.toFloat() } }
    (o["water"] as? Json.Obj)?.let { d.water = parseWater(it) }
  }

  private fun parseWater(o: Json.Obj) = WaterDef().also { w ->
    col(o["surface"])?.let { w.surface = it }
    col(o["foam"])?.let { w.foam = it }
    col(o["depth"])?.let { w.depth = it }
    w.opacity = num(o["opacity"], w.opacity)
    w.specular = num(o["specular"], w.specular)
    w.gloss = num(o["gloss"], w.gloss)
    w.normalStrength = num(o["normalStrength"], w.normalStrength)
    w.fresnel = num(o["fresnel"], w.fresnel)
    w.duration = num(o["duration"], w.duration)
    w.hasFoam = (o["hasFoam"] as? Json.Bool)?.value ?: w.hasFoam
    w.flat = (o["flat"] as? Json.Bool)?.value ?: w.flat
  }

  internal fun parseOverride(o: Json.Obj) = OverrideDef(str(o["name"]).orEmpty()).also { d ->
    o["objects"]?.let { d.objects = ids(it) }
    o["models"]?.let { d.models = ids(it) }
    o["faceColours"]?.let { d.faceColours = ids(it) }
    o["area"]?.let { d.area = ids(it) }
    d.material = (o["material"] as? Json.Num)?.value?.toInt() ?: -1
    d.wind = (o["wind"] as? Json.Bool)?.value ?: false
    d.castShadows = (o["castShadows"] as? Json.Bool)?.value ?: true
    d.uv = str(o["uv"]) ?: "world"
    d.uvScale = num(o["uvScale"], 1f)
    d.replace = (o["replace"] as? Json.Bool)?.value ?: false
  }

  internal fun parseFoliage(o: Json.Obj) = FoliageDef(ids(o["objects"]), num(o["strength"], 1f), num(o["frequency"], 1f))

  companion object {
    val FILES = arrayOf("lights", "environments", "materials", "model_overrides", "foliage", "tile_overrides")

    private fun folder(): File? =
      System.getProperty("client.hd.dataDir")?.let { File(it) }
        ?: if (System.getProperty("client.debug") != null) {
          // The relative path resolves against the working directory, so this finds the folder
          // only when the client is started from the project root.
          File("src/jvmMain/resources/634hd/data").takeIf { it.isDirectory }?.absoluteFile
        } else null

    fun colour(text: String): FloatArray {
      // For example, "#ff8000" gives 0xff8000, which becomes 1.0, 128/255≈0.502, 0.0. Only the low
      // 24 bits are read.
      val value = text.substring(1).toInt(16)
      return floatArrayOf(((value shr 16) and 0xFF) / 255f, ((value shr 8) and 0xFF) / 255f, (value and 0xFF) / 255f)
    }

    private fun ids(json: Json?) = (json as? Json.Arr)?.items?.map { (it as Json.Num).value.toInt() }?.toIntArray() ?: intArrayOf()

    private fun num(json: Json?, default: Float) = (json as? Json.Num)?.value?.toFloat() ?: default

    private fun str(json: Json?) = (json as? Json.Str)?.value

    /** A "#rrggbb" string as a colour, or null when absent. */
    private fun col(json: Json?): FloatArray? = str(json)?.let(::colour)

    /**
     * Splits a file into its entries and builds each one, collecting the problems rather
     * than throwing.
     *
     * Entries are validated one at a time against the schema: a bad entry is dropped and
     * reported, the rest load. A missing schema means nothing is validated.
     */
    fun <T> parseEntries(
      text: String, schemaText: String?, file: String, field: String,
      convert: (Json.Obj) -> T, warnings: MutableList<String>,
    ): List<T> {
      // A file that is not valid JSON loses every entry at once. Only a schema or conversion
      // failure drops a single entry.
      val root = try {
        Json.parse(text)
      } catch (e: Json.ParseException) {
        warnings += "$file.json line ${e.line}: ${e.message}; the file is ignored"
        return emptyList()
      }
      // A schema file that fails to parse, or whose root is not an object, throws out of this
      // function instead of becoming a warning.
      val schema = schemaText?.let { JsonSchema(Json.parse(it) as Json.Obj) }
      val entries = (root as? Json.Obj)?.get(field)?.let { (it as? Json.Arr)?.items }
      if (entries == null) {
        warnings += "$file.json line ${root.line}: no \"$field\" array; the file is ignored"
        return emptyList()
      }

      val out = ArrayList<T>()
      for (entry in entries) {
        // Validate this entry alone by giving it a list of its own, so a problem is reported
        // against the entry that has it.
        if (schema != null) {
          // The entry is wrapped as { field: [entry] }, so the schema sees the same shape as a
          // whole file. Its messages start with "field[0]: " or "field[0].", and those prefixes
          // are cut off below.
          val single = Json.Obj(entry.line, linkedMapOf(field to Json.Arr(entry.line, arrayListOf(entry))))
          val problems = schema.check(single)
          if (problems.isNotEmpty()) {
            for (p in problems)
              warnings += "$file.json line ${p.line}: ${p.message.removePrefix("$field[0]: ").removePrefix("$field[0].")}; entry skipped"
            continue
          }
        }
        // A failing conversion skips the entry.
        val value = try {
          // A non-object entry throws ClassCastException here. That is a RuntimeException, so the
          // entry is reported and skipped rather than ending the load.
          convert(entry as Json.Obj)
        } catch (e: RuntimeException) {
          warnings += "$file.json line ${entry.line}: $e; entry skipped"
          null
        }
        // A conversion that legitimately returns null is dropped silently, with no warning.
        if (value != null) out += value
      }
      return out
    }

    fun parseEnvironments(text: String, schemaText: String?, warnings: MutableList<String>): List<EnvironmentDef> =
      parseEntries(text, schemaText, "environments", "environments", ::parseEnvironment, warnings)

    fun parseEnvironment(o: Json.Obj): EnvironmentDef {
      // A missing name throws NullPointerException, and parseEntries reports that as a skipped
      // entry.
      val e = EnvironmentDef(str(o["name"])!!, o.line)
      e.source = str(o["source"])
      (o["area"] as? Json.Obj)?.let { area ->
        area["regions"]?.let { e.regions = ids(it) }
        (area["bounds"] as? Json.Arr)?.let { b ->
          val rects = b.items.map(::ids).toTypedArray()
          e.bounds = rects
          if (rects.isNotEmpty()) {
            // For example, rectangles [10,0,0,5] and [20,20,15,30] give box [0,0,20,30]. Each
            // corner is normalised first, so rectangles written either way round still fit inside
            // the box.
            e.box = intArrayOf(
              rects.minOf { minOf(it[0], it[2]) }, rects.minOf { minOf(it[1], it[3]) },
              rects.maxOf { maxOf(it[0], it[2]) }, rects.maxOf { maxOf(it[1], it[3]) },
            )
          }
        }
        area["levels"]?.let { e.levels = ids(it) }
      }
      (o["sun"] as? Json.Obj)?.let {
        e.sunPitch = num(it["pitch"], Float.NaN)
        e.sunYaw = num(it["yaw"], Float.NaN)
        e.sunColour = col(it["colour"])
        e.sunIntensity = num(it["intensity"], 1f)
      }
      (o["ambient"] as? Json.Obj)?.let {
        e.ambientColour = col(it["colour"])
        e.ambientIntensity = num(it["intensity"], 1f)
      }
      (o["fog"] as? Json.Obj)?.let {
        e.fogColour = col(it["colour"])
        e.fogDepth = num(it["depth"], Float.NaN)
        e.fogEnd = num(it["end"], Float.NaN)
      }
      (o["sky"] as? Json.Obj)?.let {
        e.skyTop = col(it["top"])
        e.skyHorizon = col(it["horizon"])
      }
      // Optional ground fog; zones that omit it keep it off (opacity 0).
      (o["groundFog"] as? Json.Obj)?.let {
        e.groundFogStart = num(it["start"], 0f)
        e.groundFogEnd = num(it["end"], 0f)
        e.groundFogOpacity = num(it["opacity"], 0f)
      }
      e.lut = str(o["lut"])
      // A "tint" inside the water object takes precedence over the top-level waterTint. Save
      // writes the tint back only in the top-level form.
      e.waterTint = col(o["waterTint"])
      (o["water"] as? Json.Obj)?.let {
        col(it["tint"])?.let { c -> e.waterTint = c }
        e.waterStrength = num(it["strength"], Float.NaN)
        e.waterWaves = num(it["waves"], 1f)
        e.waterSpeed = num(it["speed"], 1f)
        e.waterSize = num(it["size"], 1f)
        e.waterGlint = num(it["glint"], 1f)
      }
      return e
    }

    /**
     * The zone a point belongs to, in file order: the first match wins, and the first
     * default is the fallback when nothing matched.
     */
    fun environmentAt(environments: List<EnvironmentDef>, x: Int, y: Int, level: Int): EnvironmentDef? {
      var fallback: EnvironmentDef? = null
      for (e in environments) {
        // A default zone is never tested with contains, so its levels list has no effect on
        // matching. Only the first default is kept; later ones are never returned.
        if (e.isDefault) {
          if (fallback == null) fallback = e
          continue
        }
        if (e.contains(x, y, level)) return e
      }
      return fallback
    }
  }

  // Saving: each writes the file shape the parser accepts.

  fun writableFile(name: String): File? = folder?.let { File(it, name) }

  private fun hex(c: FloatArray): String {
    // Rounds to the nearest step of 1/255, then clamps values outside [0,1] into 0..255. For
    // example, 0.502 becomes 128, written as "80".
    val r = (c[0] * 255 + 0.5f).toInt().coerceIn(0, 255)
    val g = (c[1] * 255 + 0.5f).toInt().coerceIn(0, 255)
    val b = (c[2] * 255 + 0.5f).toInt().coerceIn(0, 255)
    return "#%02x%02x%02x".format(r, g, b)
  }

  /**
   * Whole values print without a decimal point. Others print with 3 decimals and trailing zeros
   * trimmed, so 0.5 becomes "0.5". Locale.ROOT keeps '.' as the decimal separator. Float.NaN is
   * never whole, so it would print as "NaN", which is not valid JSON.
   */
  private fun num(v: Float) =
    if (v == Math.round(v).toFloat()) Math.round(v).toString()
    else "%.3f".format(Locale.ROOT, v).trimEnd('0').trimEnd('.')

  private fun ids(a: IntArray) = a.joinToString(", ", "[", "]")

  fun saveLights(): String {
    val file = writableFile("lights.json") ?:
      return "no data folder: run with client.debug from the repository, or set client.hd.dataDir"
    val out = StringBuilder("{\n  \"lights\": [\n")
    lights.forEachIndexed { i, l ->
      out.append("    {\n      \"name\": \"").append(l.name).append("\",\n")
      if (l.objects.isNotEmpty()) out.append("      \"objects\": ").append(ids(l.objects)).append(",\n")
      if (l.npcs.isNotEmpty()) out.append("      \"npcs\": ").append(ids(l.npcs)).append(",\n")
      if (l.spotAnimations.isNotEmpty()) out.append("      \"spotAnimations\": ").append(ids(l.spotAnimations)).append(",\n")
      if (l.projectiles.isNotEmpty()) out.append("      \"projectiles\": ").append(ids(l.projectiles)).append(",\n")
      out.append("      \"colour\": \"").append(hex(floatArrayOf(l.red, l.green, l.blue))).append("\",\n")
      out.append("      \"radius\": ").append(num(l.radius)).append(",\n")
      out.append("      \"intensity\": ").append(num(l.intensity)).append(",\n")
      out.append("      \"offset\": [").append(num(l.offsetX)).append(", ").append(num(l.offsetY))
        .append(", ").append(num(l.offsetZ)).append("],\n")
      // Flicker values other than 1 or 2 are written as "none", and the parser reads that back as
      // 0.
      out.append("      \"flicker\": \"").append(when (l.flicker) { 1 -> "flicker"; 2 -> "pulse"; else -> "none"  }).append("\"\n")
      out.append(if (i == lights.size - 1) "    }\n" else "    },\n")
    }
    out.append("  ]\n}\n")
    file.writeText(out.toString())
    return "wrote $file"
  }

  fun saveEnvironments(): String {
    val file = writableFile("environments.json") ?:
      return "no data folder: run with client.debug from the repository, or set client.hd.dataDir"
    val out = StringBuilder("{\n  \"environments\": [\n")
    environments.forEachIndexed { i, e ->
      val f = ArrayList<String>()
      f += "\"name\": \"${e.name}\""
      e.source?.let { f += "\"source\": \"$it\"" }
      val area = ArrayList<String>()
      e.regions?.let { area += "\"regions\": ${ids(it)}" }
      e.bounds?.let { area += "\"bounds\": ${it.joinToString(", ", "[", "]") { r -> ids(r) }}" }
      e.levels?.let { area += "\"levels\": ${ids(it)}" }
      if (area.isNotEmpty()) f += "\"area\": { ${area.joinToString(", ")} }"
      val sun = ArrayList<String>()
      if (!e.sunPitch.isNaN()) sun += "\"pitch\": ${num(e.sunPitch)}"
      if (!e.sunYaw.isNaN()) sun += "\"yaw\": ${num(e.sunYaw)}"
      e.sunColour?.let { sun += "\"colour\": \"${hex(it)}\"" }
      // Only values that differ from the parser's defaults are written, so the file round-trips
      // without filling up with defaults.
      if (e.sunIntensity != 1f) sun += "\"intensity\": ${num(e.sunIntensity)}"
      if (sun.isNotEmpty()) f += "\"sun\": { ${sun.joinToString(", ")} }"
      val amb = ArrayList<String>()
      e.ambientColour?.let { amb += "\"colour\": \"${hex(it)}\"" }
      if (e.ambientIntensity != 1f) amb += "\"intensity\": ${num(e.ambientIntensity)}"
      if (amb.isNotEmpty()) f += "\"ambient\": { ${amb.joinToString(", ")} }"
      val fog = ArrayList<String>()
      e.fogColour?.let { fog += "\"colour\": \"${hex(it)}\"" }
      if (!e.fogDepth.isNaN()) fog += "\"depth\": ${num(e.fogDepth)}"
      if (!e.fogEnd.isNaN()) fog += "\"end\": ${num(e.fogEnd)}"
      if (fog.isNotEmpty()) f += "\"fog\": { ${fog.joinToString(", ")} }"
      val sky = ArrayList<String>()
      e.skyTop?.let { sky += "\"top\": \"${hex(it)}\"" }
      e.skyHorizon?.let { sky += "\"horizon\": \"${hex(it)}\"" }
      if (sky.isNotEmpty()) f += "\"sky\": { ${sky.joinToString(", ")} }"
      // Ground fog with opacity 0 is left out entirely, even if start and end are set. Reading the
      // file back then gives 0 for all three.
      if (e.groundFogOpacity != 0f)
        f += "\"groundFog\": { \"start\": ${num(e.groundFogStart)}, \"end\": ${num(e.groundFogEnd)}, \"opacity\": ${num(e.groundFogOpacity)} }"
      e.lut?.let { f += "\"lut\": \"$it\"" }
      e.waterTint?.let { f += "\"waterTint\": \"${hex(it)}\"" }
      val water = ArrayList<String>()
      if (!e.waterStrength.isNaN()) water += "\"strength\": ${num(e.waterStrength)}"
      if (e.waterWaves != 1f) water += "\"waves\": ${num(e.waterWaves)}"
      if (e.waterSpeed != 1f) water += "\"speed\": ${num(e.waterSpeed)}"
      if (e.waterSize != 1f) water += "\"size\": ${num(e.waterSize)}"
      if (e.waterGlint != 1f) water += "\"glint\": ${num(e.waterGlint)}"
      if (water.isNotEmpty()) f += "\"water\": { ${water.joinToString(", ")} }"
      out.append("    {\n      ").append(f.joinToString(",\n      "))
        .append(if (i == environments.size - 1) "\n    }\n" else "\n    },\n")
    }
    out.append("  ]\n}\n")
    file.writeText(out.toString())
    return "wrote $file"
  }

  /**
   * Runs after every property initializer above, so folder, warnings and the index maps already
   * exist when the first load reads and fills them.
   */
  init {
    loadAll()
  }
}
