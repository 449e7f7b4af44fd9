/*
 * Holds server combat results and shows them at the moment the local client expects them to land.
 * Own strikes are tracked by sequence number. register() records the swing, contact() marks the
 * melee impact, landing() gives a shot its landing cycle, and receive() queues the server events.
 * cycle(nowMs) must run every client cycle: it stamps landing times, reveals whatever has come due
 * through the Sink, and prunes old state. Each reveal records the splat, bar and animation it
 * painted as Expected entries. dropSplat, dropBar and dropAnim then report whether a later server
 * update matches one of them, and consume it.
 */
package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcTrace
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.vfx.GameplayLights
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

object StrikeReveal {
  /**
   * Read once at class load, defaulting to true; when false, receive() ignores every event, so
   * nothing is ever queued or revealed.
   */
  @JvmField
  var enabled: Boolean = java.lang.Boolean.parseBoolean(java.lang.System.getProperty("obnoria.combat.strikeresults", "true"))

  /**
   * Kind codes double as indexes into listOf(splats, bars, anims) in held(), so their order must
   * match that list.
   */
  private const val SPLAT = 0
  private const val BAR = 1
  private const val ANIM = 2
  const val LATE_MS = 120L
  /**
   * Milliseconds per client cycle, used by landingMs to turn remaining cycles into time.
   */
  const val CYCLE_MS = 20L
  /**
   * How long a painted copy waits for its server twin before prune or consume discards it.
   */
  const val MATCH_MS = 2_000L
  /**
   * HP tolerance when matching a bar update, so an expected 50 matches any server value from 48 to
   * 52.
   */
  const val BAR_SLACK = 2
  /**
   * A reveal within this many milliseconds of a contact the client predicted as a miss still gets
   * a short hit stop.
   */
  const val LATE_HIT_STOP_WINDOW_MS = 100L
  const val LATE_HIT_STOP_SECONDS = 0.04
  const val WATCHER_HIT_STOP_SECONDS = 0.06
  const val CRIT_HIT_STOP_SECONDS = 0.1

  /** Mark tint length in client cycles. */
  const val TINT_CYCLES = 3
  /**
   * Upper bound on tracked own strikes; the oldest is evicted first.
   */
  private const val MAX_OWN = 16
  /**
   * Target value meaning the event has no NPC; a whiff carrying it cancels nothing.
   */
  private const val NO_NPC = 0xffff
  /**
   * Wildcard index for cancel(), matching every pending entry of a sequence.
   */
  private const val NONE = -1
  @JvmField
  var sink: Sink = ClientSink
  @JvmField
  var myIndex: () -> Int = { PlayerUpdate.myPlayerIndex }
  @JvmField
  var cycle: () -> Int = { Client.cycles }
  @JvmField
  var relayDelayMs: () -> Long = { (RemoteCombat.delaySeconds * 1000).roundToLong() }


  /**
   * One locally started strike; every -1 or false field means that stage has not happened yet.
   */
  class Own(@JvmField val seq: Int, @JvmField val startMs: Long, @JvmField val startC: Int, @JvmField val power: Boolean = false) {
    @JvmField
    var contactMs: Long = -1L

    @JvmField
    var contactC: Int = -1
    @JvmField
    var localTouch = false

    /**
     * Client cycle the shot is expected to land on; cycle(nowMs) stamps landMs once that cycle is
     * reached.
     */
    @JvmField
    var landC: Int = -1
    @JvmField
    var landMs: Long = -1L
    @JvmField
    var verdictC: Int = -1
    @JvmField
    var resultC: Int = -1
    @JvmField
    var whiff = false
    @JvmField
    var refused = false
    @JvmField
    val events = ArrayList<StrikeEvent>()
    /**
     * Event indexes already shown, so a later result for the same index adds only what the verdict
     * lacked.
     */
    @JvmField
    val revealed = java.util.HashSet<Int>()
  }
  /**
   * Newest strike is last; lookups use lastOrNull, so a reused seq resolves to the latest record.
   */
  private val own = ArrayDeque<Own>()

  /** A result waiting to be revealed. */
  private class Pending(@JvmField val e: StrikeEvent, @JvmField val dueMs: Long, @JvmField val own: Boolean, @JvmField val receivedC: Int, @JvmField val copies: List<Expected>? = null)
  /**
   * Events waiting for their due time; copies holds Expected entries registered before the reveal,
   * if any.
   */
  private val pending = ArrayList<Pending>()
  @JvmStatic
  @JvmOverloads
  fun register(seq: Int, startMs: Long, power: Boolean = false) {
    // Negative sequences are never tracked.
    if (seq < 0)
      return
    // Re-registering a sequence replaces its record, discarding any contact, landing or results
    // gathered for it.
    own.removeAll { it.seq == seq }
    own.addLast(Own(seq, startMs, cycle(), power))
    // The 17th live registration evicts the oldest record.
    while (own.size > MAX_OWN)
      own.removeFirst()
  }

  /** @return hit-stop seconds for the contact. */
  @JvmStatic
  fun contact(nowMs: Long, touched: Boolean, heavy: Boolean): Double {
    // Picks the newest non-power strike that has no contact yet; with none, it returns only the
    // default stop for a local touch.
    val normal = if (heavy) 0.08 else 0.06
    val o = own.lastOrNull { !it.power }?.takeIf { it.contactMs < 0L } ?: return if (touched) normal else 0.0
    o.contactMs = nowMs
    o.contactC = cycle()
    o.localTouch = touched
    // Only real hits fire contact feedback and count toward the hit stop.
    val hits = o.events.filter { !it.whiff && !it.refused }
    for (e in hits)
      StrikeFeedback.contact(e)
    // The client touched locally but the server has sent nothing yet for this strike.
    if (touched && o.events.isEmpty())
      StrikeFeedback.unanswered()
    trace(o, "contact", null, "touched=$touched results=${o.events.size}")
    // Held melee results of this strike are shown now instead of at their due time; shots keep
    // waiting for their landing.
    val ready = pending.filter { it.own && it.e.seq == o.seq && !it.e.ranged && !it.e.magic }
    if (ready.isNotEmpty()) {
      pending.removeAll(ready.toSet())
      for (item in ready)
        reveal(item, nowMs, atContact = true)
    }
    // Parsed as refused, or a whiff with no hits, so a whiff in a multi-target strike that also
    // landed hits still stops.
    if (o.refused || o.whiff && hits.isEmpty())
      return 0.0
    if (hits.any { it.ranged || it.magic })
      return 0.0
    if (hits.any { it.crit || it.kill })
      // A crit or a kill anywhere in the strike outranks the heavy or normal stop.
      return CRIT_HIT_STOP_SECONDS
    return if (hits.isNotEmpty() || touched) normal else 0.0
  }
  @JvmStatic
  fun landing(seq: Int, landC: Int, nowMs: Long = FreeCombatNet.clockMs()) {
    val o = own.lastOrNull { it.seq == seq } ?: return
    o.landC = landC
    // For example, landC 105 read at cycle 102 gives an estimate of now + 60 ms.
    o.landMs = -1L
    for (item in pending)
      if (item.own && item.e.seq == seq && isShot(item.e))
        StrikeFeedback.held(item.e, landingMs(o, nowMs))
  }

  /** Queues a server strike result until it is due to be shown. */
  @JvmStatic
  fun receive(e: StrikeEvent, nowMs: Long) {
    if (!enabled)
      return
    // Only events from the local player can match an Own record.
    val mine = e.attacker == myIndex()
    val o = if (mine) own.lastOrNull { it.seq == e.seq } else null
    if (o != null) {
      o.events.add(e)
      // The first arrival cycles of a verdict and of a result are recorded for trace output only.
      if (e.verdict && o.verdictC < 0)
        o.verdictC = cycle()
      if (!e.verdict && o.resultC < 0)
        o.resultC = cycle()
    }
    when {
      e.refused -> {
        if (o != null)
          o.refused = true
        if (mine) {
          // A refused strike drops every pending entry of its sequence.
          cancel(e.seq, NONE)
          StrikeFeedback.refused(e.seq)
        }
        trace(o, "refused", e, "")
      }

      e.whiff -> {
        if (o != null)
          o.whiff = true
        if (mine) {
          if (e.npc != NO_NPC)
            // A whiff against a target cancels only that target's entry.
            cancel(e.seq, e.index)
          StrikeFeedback.verdict(e)
        }
        trace(
          o,
          "whiff",
          e,
          "predicted=${if (o?.localTouch == true) "hit" else "miss"} server=whiff",
        )
      }

      else -> {
        if (e.verdict) {
          // Verdicts about other players' strikes are ignored; only their full results are shown.
          if (!mine)
            return
          StrikeFeedback.verdict(e)
          // Skips a duplicate verdict for an index already shown or already queued.
          if (o?.revealed?.contains(e.index) == true)
            return
          if (pending.any { it.own && it.e.seq == e.seq && it.e.index == e.index })
            return
          val due = dueOwn(o, e, nowMs)
          // The copies are registered now, timed from the later of now and due, so a server update
          // arriving first is already recognised.
          val item = Pending(e, due, true, cycle(), held(e, nowMs, due, null))
          pending.add(item)
          announce(o, e, due)
        } else {
          // The verdict was already shown, so only the spotanim or sound it lacked and the
          // animation are painted here.
          if (mine && o?.revealed?.contains(e.index) == true) {
            val shown = o.events.firstOrNull { it.verdict && it.index == e.index }
            val missing =
              e.copy(
                spotanim = if (shown?.spotanim ?: -1 >= 0) -1 else e.spotanim,
                sound = if (shown?.sound ?: -1 >= 0) -1 else e.sound,
              )
            if (missing.spotanim >= 0 || missing.sound >= 0)
              sink.cosmetics(missing, own = true)
            // The animation is painted at once and expected, so the server's own copy of it is
            // dropped.
            if (e.sequence >= 0 && sink.show(e, own = true, verdictOnly = false, animOnly = true))
              expect(anims, ANIM, e.npc, e.sequence, 0, 0, 0, nowMs)
            return
          }
          // A result replaces any verdict still held for the same target.
          val replaced = pending.filter { it.own && it.e.seq == e.seq && it.e.index == e.index && it.e.verdict }
          // The replaced verdict's copies are handed to held(), which reuses them instead of
          // expecting them twice.
          pending.removeAll(replaced.toSet())
          val due =
            if (mine) dueOwn(o, e, nowMs)
            else nowMs - e.ageMs + relayDelayMs() + e.revealMs
          pending.add(Pending(e, due, mine, cycle(), held(e, nowMs, due, replaced.firstOrNull()?.copies)))
          if (mine)
            announce(o, e, due)
        }
      }
    }
  }

  /** Reveals everything that has come due; own shots with a landing cycle wait until they land. */
  @JvmStatic
  fun cycle(nowMs: Long) {
    // Landing times are stamped before due checks, so a shot is revealed in the same cycle it
    // lands.
    val c = cycle()
    for (o in own) {
      if (o.landC >= 0 && o.landMs < 0L && c >= o.landC)
        o.landMs = nowMs
    }
    // Expired copies are still pruned when nothing is queued.
    if (pending.isEmpty()) {
      prune(nowMs)
      return
    }
    // Due items are revealed in order of due time.
    val due = pending.filter { isDue(it, nowMs) }.sortedBy { it.dueMs }
    if (due.isEmpty())
      return
    pending.removeAll(due.toSet())
    for (item in due)
      reveal(item, nowMs)
    prune(nowMs)
  }
  private fun isDue(item: Pending, nowMs: Long): Boolean {
    // Only own shots look up their strike; once a landing cycle is set they wait for landMs and
    // ignore dueMs.
    val o =
      if (!item.own || !item.e.ranged && !item.e.magic) null
      else own.lastOrNull { it.seq == item.e.seq }
    if (o != null && o.landC >= 0)
      return o.landMs >= 0L
    return item.dueMs <= nowMs
  }
  private fun reveal(item: Pending, nowMs: Long, atContact: Boolean = false) {
    val e = item.e
    val o = if (item.own) own.lastOrNull { it.seq == e.seq } else null
    // How far past due the reveal runs, never negative.
    val late = (nowMs - item.dueMs).coerceAtLeast(0L)
    val verdicted = e.verdict
    // If the sink paints nothing, the item is dropped without being requeued or marked revealed.
    if (!sink.show(e, item.own, verdictOnly = verdicted, animOnly = false)) {
      trace(o, "unseen", e, "")
      return
    }
    if (o != null)
      o.revealed.add(e.index)
    // Without prior copies they are expected now; otherwise their clocks move up to now, so
    // MATCH_MS counts from the paint.
    if (item.copies == null)
      expectCopies(e, nowMs)
    else
      for (c in item.copies)
        c.atMs = maxOf(c.atMs, nowMs)
    // Applies only to an own melee reveal made after contact, where the local touch was predicted
    // as a miss within 100 ms.
    if (!atContact && item.own && o != null && (!e.ranged && !e.magic) && o.contactMs >= 0L && !o.localTouch && nowMs - o.contactMs <= LATE_HIT_STOP_WINDOW_MS)
      sink.lateHitStop(LATE_HIT_STOP_SECONDS)
    if (!item.own && (!e.ranged && !e.magic))
      sink.watcherHitStop(e.attacker)
    // Latency is measured from landing for shots and from contact for melee, so a contact at 1000
    // revealed at 1080 reports 80.
    val reveal =
      when {
        !item.own || o == null -> late
        (e.ranged || e.magic) && o.landMs >= 0L -> nowMs - o.landMs
        o.contactMs >= 0L -> nowMs - o.contactMs
        else -> late
      }
    StrikeFeedback.revealLateMs = reveal
    StrikeFeedback.revealed(e)
    trace(
      o,
      "reveal",
      e,
      "late=$late own=${item.own} verdictOnly=$verdicted inView=${sink.inView(e.npc)} spot=${e.spotanim} sound=${e.sound} predicted=${if (o?.localTouch == true) "hit" else "miss"} server=hit",
    )
  }

  /** Registers the copies this event will paint so the matching server updates can be dropped. */
  private fun held(e: StrikeEvent, nowMs: Long, dueMs: Long, earlier: List<Expected>?): List<Expected>? {
    // A negative bar type means the sink has no such NPC; returning null leaves reveal() to expect
    // the copies itself.
    if (sink.barType(e.npc) < 0)
      return null
    val taken = HashSet<Int>()
    // A copy that can no longer be removed was already matched or pruned, so its kind is skipped
    // rather than expected again.
    earlier?.forEach { c ->
      if (!listOf(splats, bars, anims)[c.kind].remove(c))
        taken.add(c.kind)
    }
    return expectCopies(e, max(nowMs, dueMs), taken)
  }
  private fun expectCopies(e: StrikeEvent, fromMs: Long, skip: Set<Int> = emptySet()): List<Expected> {
    val copies = ArrayList<Expected>(3)
    // Kills and verdicts are capped, so the server splat may carry a smaller amount and still
    // match.
    if (e.hasMark && SPLAT !in skip)
      copies +=
        expect(
          splats,
          SPLAT,
          e.npc,
          a = e.mark,
          b = e.damage,
          c = -1,
          d = -1,
          fromMs = fromMs,
          capped = e.kill || e.verdict,
        )
    val barType = sink.barType(e.npc)
    // This mirrors the bar condition in ClientSink.show, so only bars that get painted are
    // expected.
    if (barType >= 0 && BAR !in skip && (e.hpAfter != 0 || e.hpBefore != 0 || e.kill))
      copies += expect(bars, BAR, e.npc, a = barType, b = e.hpAfter, c = 0, d = 0, fromMs = fromMs)
    // Verdicts never expect an animation, because show() skips the animation for them.
    if (!e.verdict && e.sequence >= 0 && ANIM !in skip)
      copies += expect(anims, ANIM, e.npc, a = e.sequence, b = 0, c = 0, d = 0, fromMs = fromMs)
    return copies
  }
  /**
   * Results arriving after contact, or after a landing, are due at once; a known landing cycle
   * gives an estimate; otherwise the due time is startMs plus revealMs.
   */
  private fun dueOwn(o: Own?, e: StrikeEvent, nowMs: Long): Long =
    when {
      o == null -> nowMs
      isShot(e) ->
        when {
          o.landMs >= 0L -> nowMs
          o.landC >= 0 -> landingMs(o, nowMs)
          else -> o.startMs + e.revealMs
        }
      o.contactMs >= 0L -> nowMs
      else -> o.startMs + e.revealMs
    }
  private fun isShot(e: StrikeEvent) = e.ranged || e.magic
  /**
   * A landing cycle already passed gives nowMs, since the remaining cycles are clamped at zero.
   */
  private fun landingMs(o: Own, nowMs: Long) = nowMs + max(0, o.landC - cycle()) * CYCLE_MS
  private fun announce(o: Own?, e: StrikeEvent, dueMs: Long) {
    // A shot with no landing cycle yet is announced from landing() instead.
    if (isShot(e) && o != null && o.landC < 0 && o.landMs < 0L)
      return
    StrikeFeedback.held(e, dueMs)
  }
  private fun cancel(seq: Int, index: Int) {
    // With NONE, every entry of the sequence is removed; otherwise only the one for that target
    // index.
    pending.removeAll { it.own && it.e.seq == seq && (index == NONE || it.e.index == index) }
  }

  /** Drops a server hitsplat that a reveal already painted; a capped copy also matches a smaller amount. */
  @JvmStatic
  fun dropSplat(npc: Int, id: Int, amount: Int, soakId: Int, soakAmount: Int, nowMs: Long = FreeCombatNet.clockMs()): Boolean {
    // An exact match is tried first; a capped copy with b of 30 then accepts any amount from 0 to
    // 29.
    if (consume(splats, nowMs) { it.npc == npc && it.a == id && it.b == amount && it.c == soakId && it.d == soakAmount })
      return true
    return consume(splats, nowMs) { it.capped && it.npc == npc && it.a == id && amount in 0..<it.b && it.c == soakId && it.d == soakAmount }
  }

  /** Drops a server health bar update that a reveal already painted. */
  @JvmStatic
  fun dropBar(npc: Int, type: Int, to: Int, nowMs: Long = FreeCombatNet.clockMs()) =
    consume(bars, nowMs) { it.npc == npc && it.a == type && abs(it.b - to) <= BAR_SLACK }

  /** Drops a server animation that a reveal already played; only a single repeated sequence can match. */
  @JvmStatic
  fun dropAnim(npc: Int, sequences: IntArray, nowMs: Long = FreeCombatNet.clockMs()): Boolean {
    // An empty array, a negative sequence or a mix of different sequences never matches.
    val sequence = sequences.firstOrNull() ?: return false
    if (sequence < 0)
      return false

    val mixed = sequences.any { it != sequence }
    if (mixed)
      return false

    return consume(anims, nowMs) { it.npc == npc && it.a == sequence }
  }

  /**
   * A copy painted ahead of the server.
   * For a splat a/b are mark and damage and c/d the soak id and amount; for a bar a/b are bar type and HP; for an anim a is the sequence.
   */
  internal class Expected(
    @JvmField val kind: Int,
    @JvmField val npc: Int,
    @JvmField val a: Int,
    @JvmField val b: Int,
    @JvmField val c: Int,
    @JvmField val d: Int,
    @JvmField var atMs: Long,
    @JvmField val capped: Boolean = false,
  )
  /**
   * Painted copies awaiting their server twins, one list per kind.
   */
  private val splats = ArrayList<Expected>()
  private val bars = ArrayList<Expected>()
  private val anims = ArrayList<Expected>()
  /**
   * Builds the entry, appends it to the given list and returns it.
   */
  private fun expect(
    list: ArrayList<Expected>,
    kind: Int,
    npc: Int,
    a: Int,
    b: Int,
    c: Int,
    d: Int,
    fromMs: Long,
    capped: Boolean = false,
  ) = Expected(kind, npc, a, b, c, d, fromMs, capped).also { list.add(it) }

  /** Expired entries are dropped before matching. */
  private inline fun consume(list: ArrayList<Expected>, nowMs: Long, match: (Expected) -> Boolean): Boolean {
    // At most one matching entry is consumed per call.
    if (list.isEmpty())
      return false

    list.removeAll(StrikeRevealConsumeClosure(nowMs)::invoke)
    val which = list.firstOrNull { match(it) } ?: return false

    list.remove(which)
    return true
  }

  /** Drops expectations older than MATCH_MS. */
  private fun prune(nowMs: Long) {
    // Entries are discarded once more than MATCH_MS has passed since their atMs.
    splats.removeAll { nowMs - it.atMs > MATCH_MS }
    bars.removeAll { nowMs - it.atMs > MATCH_MS }
    anims.removeAll { nowMs - it.atMs > MATCH_MS }
  }
  /**
   * Queue sizes, internal to the module.
   */
  internal fun expectedSplats() = splats.size
  internal fun expectedBars() = bars.size
  internal fun expectedAnims() = anims.size
  internal fun held() = pending.size
  @JvmStatic
  fun reset() {
    // Clears all strike, queue and copy state at once.
    own.clear()
    pending.clear()
    splats.clear()
    bars.clear()
    anims.clear()
  }
  private fun trace(o: Own?, event: String, e: StrikeEvent?, rest: String) {
    // Tracing writes to stderr only when FreeCombatNet.TRACE is set.
    if (!FreeCombatNet.TRACE)
      return
    val of = e ?: o?.events?.firstOrNull()
    // The event kind comes from the given event, or else from the strike's first result.
    val kind = of?.let { if (it.magic) "magic" else if (it.ranged) "ranged" else "melee" } ?: "-"
    System.err.println(
      "[StrikeTrace] t=${FreeCombatNet.clockMs()} c=${cycle()} event=$event " +
        "seq=${e?.seq ?: o?.seq} kind=$kind " +
        "who=${e?.attacker} npc=${e?.npc} startC=${o?.startC} impactC=${o?.contactC} verdictC=${o?.verdictC} resultC=${o?.resultC} revealC=${cycle()} " +
        "mark=${e?.mark} dmg=${e?.damage} flags=${e?.flags} i=${e?.index} $rest",
    )
  }

  /**
   * Everything StrikeReveal paints goes through this interface; show returns false when nothing
   * could be painted.
   */
  interface Sink {
    fun show(e: StrikeEvent, own: Boolean, verdictOnly: Boolean, animOnly: Boolean): Boolean
    fun cosmetics(e: StrikeEvent, own: Boolean)
    fun barType(npc: Int): Int
    fun watcherHitStop(attacker: Int)
    fun lateHitStop(seconds: Double)
    fun inView(npc: Int): Boolean = true
  }
  private object ClientSink : Sink {
    /**
     * The NPC counts as in view if it was drawn in the latest or previous scene render.
     */
    override fun inView(npc: Int): Boolean {
      val n = npc(npc) ?: return false
      return Client.timesSceneRendered - n.drawCycle <= 1
    }
    /**
     * Bar type is chosen by NPC size; -1 when the NPC is absent, which disables expected copies.
     */
    override fun barType(npc: Int): Int {
      val n = npc(npc) ?: return -1
      return when {
        n.size >= 5 -> 3
        n.size >= 3 -> 4
        else -> 0
      }
    }
    override fun show(e: StrikeEvent, own: Boolean, verdictOnly: Boolean, animOnly: Boolean): Boolean {
      val n = npc(e.npc) ?: return false
      val now = Client.cycles
      // With animOnly, only the animation below plays; splat, bar, tint, light and impact are
      // skipped.
      if (!animOnly) {
        if (e.hasMark)
          n.applyHit(e.mark, e.damage, null, -1, -1, null, now, 0)
        val bar = barType(e.npc)
        if (bar >= 0 && (e.hpAfter != 0 || e.hpBefore != 0 || e.kill))
          n.displayHitbar(bar, now, 0, 0, e.hpAfter, e.hpAfter)
        tint(n, e, now)
        if (e.damage > 0)
          light(n, e)
        impact(n, e, own)
      }
      if (!verdictOnly && e.sequence >= 0)
        // The sequence is repeated four times into the animation array.
        PlayerUpdate.animate(n, IntArray(4) { e.sequence }, 0, true)
      return true
    }
    override fun cosmetics(e: StrikeEvent, own: Boolean) {
      val n = npc(e.npc) ?: return
      impact(n, e, own)
    }
    /**
     * Plays the impact spotanim and sound for a revealed strike.
     */
    private fun impact(n: NpcEntity, e: StrikeEvent, own: Boolean) {
      if (e.spotanim >= 0) {
        // Spell impacts play at the feet, except splash and the ice sparkle; everything else plays raised.
        val height = if (e.magic && e.spotanim != SPLASH && e.spotanim != ICE_SPARKLE) 0 else RAISED
        n.playSpotAnimation(e.spotanim, height, 0, -1, false, 0)
        NpcTrace.spotAnim(n, e.spotanim, height, 0)
      }
      // Own strikes play at full volume, watched ones at half.
      val played =
        !(e.sound < 0 || StrikeFeedback.resultSoundsPlayed) && AreaSoundPlayer.playSoundSynth(e.sound, 1, 0, if (own) 255 else 128, 256) != null
      if (FreeCombatNet.TRACE && (e.spotanim >= 0 || e.sound >= 0))
        java.lang.System.err.println(
          "[StrikeTrace] t=${FreeCombatNet.clockMs()} c=${Client.cycles} event=impact seq=${e.seq} who=${e.attacker} npc=${e.npc} flags=${e.flags} spot=${e.spotanim} sound=${e.sound} queued=$played own=$own",
        )
    }
    private fun npc(index: Int): NpcEntity? {
      // Returns null unless the map entry is an ObjectNode holding an NpcEntity.
      val node = Client.NPC_MAP?.get(index) as? ObjectNode
      return node?.value as? NpcEntity
    }
    /**
     * Kills and crits flash their own colours; any other damaging hit uses the plain colour.
     */
    private fun light(n: NpcEntity, e: StrikeEvent) {
      val at = n.absolutePosition.coords
      GameplayLights.flash(
        at.x,
        at.y - LIGHT_HEIGHT,
        at.z,
        if (e.kill) KILL_LIGHT else if (e.crit) CRIT_LIGHT else HIT_LIGHT,
        LIGHT_RADIUS_TILES,
        LIGHT_MS,
        false,
        e.attacker,
      )
    }
    /**
     * Kill takes precedence over crit; the tint runs for TINT_CYCLES cycles from now.
     */
    private fun tint(n: NpcEntity, e: StrikeEvent, now: Int) {
      when {
        e.kill -> set(n, KILL_HUE, KILL_SATURATION, KILL_LIGHTNESS, KILL_OPACITY)
        e.crit -> set(n, CRIT_HUE, CRIT_SATURATION, CRIT_LIGHTNESS, CRIT_OPACITY)
        else -> set(n, WHITE_HUE, WHITE_SATURATION, WHITE_LIGHTNESS, WHITE_OPACITY)
      }
      n.tintStartCycle = now
      n.tintEndCycle = now + TINT_CYCLES
    }
    private fun set(n: NpcEntity, hue: Int, saturation: Int, lightness: Int, opacity: Int) {
      n.hue = hue.toByte()
      n.saturation = saturation.toByte()
      n.lightness = lightness.toByte()
      n.opacity = opacity.toByte()
    }
    override fun watcherHitStop(attacker: Int) {
      // Ignored when the attacker index has no player entry.
      val player = PlayerUpdate.players.getOrNull(attacker) ?: return
      RemoteCombat.hitStop(player, WATCHER_HIT_STOP_SECONDS)
    }
    override fun lateHitStop(seconds: Double) {
      // Only runs when hit stops are enabled and none is already running, so a late stop never
      // extends an active one.
      if (CombatImpact.hitStop && CombatController.hitStopLeft <= 0.0)
        CombatController.hitStopLeft = seconds
    }
    private const val RAISED = 96 shl 16
    private const val SPLASH = 85
    private const val ICE_SPARKLE = 1677

    /** Tint for an ordinary hit; crits and kills use their own. */
    private const val WHITE_HUE = 0
    private const val WHITE_SATURATION = 0
    private const val WHITE_LIGHTNESS = 127
    private const val WHITE_OPACITY = 90
    private const val CRIT_HUE = 8
    private const val CRIT_SATURATION = 4
    private const val CRIT_LIGHTNESS = 122
    private const val CRIT_OPACITY = 120
    private const val KILL_HUE = 0
    private const val KILL_SATURATION = 6
    private const val KILL_LIGHTNESS = 110
    private const val KILL_OPACITY = 120

    /** Impact sound volumes for own and watched strikes. */
    private const val OWN_VOLUME = 255
    private const val OTHER_VOLUME = 128
    private const val SAMPLE_RATE = 256
    private const val HIT_LIGHT = 0xFFE8C8
    private const val CRIT_LIGHT = 0xFFC860
    private const val KILL_LIGHT = 0xFF6040
    /**
     * Subtracted from the NPC's y coordinate to place the flash.
     */
    private const val LIGHT_HEIGHT = 120f
    private const val LIGHT_RADIUS_TILES = 1.5f
    private const val LIGHT_MS = 120
  }
}
