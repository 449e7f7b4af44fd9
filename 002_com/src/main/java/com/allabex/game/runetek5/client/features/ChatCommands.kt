package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.plugin.api.ChatLineView
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

/**
 * !lvl skill, !total, !cmb, !price item and !qp, answered in the chat.
 *
 * The stats ones look the sender up on the hiscores, which can take an instant, so they
 * are posted without a result first and then updated once the levels have arrived.
 */
object ChatCommands : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "chatcommands",
        name = "Chat Commands",
        version = "1",
        apiVersion = 40,
        description = "Answers !lvl, !total, !cmb, !price and !qp in the chat.",
        author = "Example Author",
    )

    const val HIGHLIGHT = "<col=ff0000>"
    const val NORMAL = "</col>"

    /** Varp 101 holds the local quest point count. */
    const val QUEST_POINTS_VARP = 101

    /** How long to wait for the hiscores before giving up with no answer. */
    const val PENDING_MILLIS = 30_000L

    // item names are pulled out of the cache this many at a time per tick
    const val INDEX_STEP = 250

    const val LINES_SEARCHED = 30
    const val ANSWERS_KEPT = 20

    /** What !lvl accepts as a skill, next to the full skill name. */
    @JvmField
    val ABBREVIATIONS = mapOf(
        "att" to 0, "atk" to 0, "attk" to 0,
        "def" to 1, "defense" to 1, "defen" to 1,
        "str" to 2, "stren" to 2,
        "hp" to 3, "hitpoints" to 3, "cons" to 3, "lp" to 3,
        "range" to 4, "ranging" to 4, "rng" to 4,
        "pray" to 5,
        "mage" to 6, "magiccc" to 6,
        "cook" to 7,
        "wc" to 8, "wood" to 8, "woodcut" to 8,
        "fletch" to 9,
        "fish" to 10,
        "fm" to 11, "fire" to 11,
        "craft" to 12,
        "smith" to 13,
        "mine" to 14,
        "herb" to 15,
        "agi" to 16, "agil" to 16,
        "thief" to 17, "thiev" to 17,
        "slay" to 18,
        "farm" to 19,
        "rc" to 20, "rune" to 20, "runecraft" to 20,
        "hunt" to 21,
        "con" to 22, "constr" to 22,
        "summ" to 23, "summon" to 23,
        "dung" to 24, "dg" to 24, "dungeon" to 24,
    )

    /** The sentinel skill index for a !lvl total. */
    const val OVERALL = -2

    @JvmField var enabled: Boolean = true

    @JvmField var lvl: Boolean = true

    @JvmField var cmb: Boolean = true

    @JvmField var price: Boolean = true

    @JvmField var qp: Boolean = true

    /**
     * A command whose answer comes from the hiscores.
     *
     * @property lineId the id the chat line gets when posted, so it can be found and
     * changed in place later.
     * @property sender who asked. Levels are looked up by this name.
     */
    class Pending(
        @JvmField val lineId: Int,
        @JvmField val sender: String,
        @JvmField val lineName: String?,
        @JvmField val text: String,
        @JvmField val since: Long,
    )

    /** Commands still waiting for the hiscores. */
    @JvmField val pending: ArrayList<Pending> = ArrayList()

    /** Answers already posted, the most recent [ANSWERS_KEPT] of them. */
    @JvmField val answered: ArrayList<String> = ArrayList()

    /** item names, lowercased, `null` for the items that are not indexed */
    private var names: Array<String?>? = null

    /** the index while it is being read, `null` once it is whole or not started */
    private var reading: Array<String?>? = null

    private var readingNext: Int = 0

    private var context: PluginContext? = null

    private val chatListener = EventListener { event: ChatMessage ->
        val c = context
        if (c != null) {
            val client = c.client()
            if (client != null) chat(client, event)
        }
    }

    private val tickListener = EventListener { _: ClientTick ->
        val c = context
        if (c != null) {
            val client = c.client()
            if (client != null) tick(client)
        }
    }

    private val settingListener = EventListener { event: SettingChanged ->
        if (event.pluginId == DESCRIPTOR.id) {
            val c = context
            if (c != null) {
                c.config()?.let { readSettings(it) }
            }
        }
    }

    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Chat commands", def = true)
        settings.toggle("lvl", "Level command (!lvl, !total)", def = true)
        settings.toggle("cmb", "Combat command (!cmb)", def = true)
        settings.toggle("price", "Price command (!price)", def = true)
        settings.toggle("qp", "Quest points command (!qp)", def = true)
        // Settings are read once here, and settingListener rereads them when this plugin's
        // settings change.
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
    }

    override fun stop() {
        // Listeners check for a null context, so events arriving after stop do nothing. The item
        // index is kept across restarts.
        context = null
        pending.clear()
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        lvl = config.getBoolean("lvl", true)
        cmb = config.getBoolean("cmb", true)
        price = config.getBoolean("price", true)
        qp = config.getBoolean("qp", true)
    }

    /** The chat types on which a command is answered. */
    @JvmStatic
    fun isCommandType(type: Int): Boolean =
        type == 2 || type == 1 || type == 3 ||
            type == 6 ||
            type == 7 || type == 9

    /**
     * Answers a command as soon as it can be answered, and otherwise holds on to it until
     * the hiscores come back, when that is needed. Chat lines that are not commands, or
     * that do not come from a normal player, are left alone.
     */
    @JvmStatic
    fun chat(client: ClientApi, event: ChatMessage) {
        val message = event.message ?: return
        val text = OpponentInfo.removeTags(message).trim()
        // Tags are stripped before the "!" check, so a coloured or icon-prefixed command still
        // counts.
        if (!enabled || !text.startsWith("!") || !isCommandType(event.type)) return

        // Type 6 lines carry the other party's name, so the asker is taken to be the local player
        // instead.
        val sender =
            if (event.type == 6) client.localPlayer()?.name()
            else event.name?.let { OpponentInfo.removeTags(it) }
        if (sender == null) return

        // When an answer exists already, the incoming message text is replaced in place, so no
        // later lookup is needed.
        val reply = answerNow(client, sender, text)
        if (reply != null) {
            event.message = reply
            remember(reply)
            return
        }

        // Anything answerNow could not give straight away is queued, but only if it will ever have
        // an answer. A !qp from another player, or an unknown command, is left as is.
        if (needsHiscores(text) || (isPriceCommand(text) && names == null)) {
            pending.add(
                Pending(
                    lineId = nextLineId(client),
                    sender = sender,
                    lineName = event.name?.let { OpponentInfo.removeTags(it) },
                    text = text,
                    since = currentTimeMillis(),
                ),
            )
        }
    }

    /** !price needs the item index read out of the cache before it can answer. */
    private fun isPriceCommand(text: String): Boolean =
        price && text.lowercase().startsWith("!price ")

    /**
     * Everything that can be given straight away - the local player's own quest points,
     * a !price once the index is read, and the level commands once the sender's
     * hiscores are in.
     */
    @JvmStatic
    fun answerNow(client: ClientApi, sender: String, text: String): String? {
        val command = text.lowercase()
        if (isPriceCommand(text)) {
            if (names == null) return null
            // "!price " is 7 characters long, so substring(7) is the item search. For example,
            // "!price  Cabbage " searches "Cabbage".
            return priceAnswer(client, text.substring(7).trim())
        }
        if (qp && command == "!qp") {
            val own = client.localPlayer()?.name()
            return if (own != null && own.equals(sender, ignoreCase = true)) {
                // The varp only holds the local player's own count, so !qp is answered only for
                // the local player.
                questPointsAnswer(client.varp(QUEST_POINTS_VARP))
            } else null // the varp only holds the local player's count
        }
        if (needsHiscores(text)) {
            val result = HiscoreLookup.lookup(sender) ?: return null
            return hiscoreAnswer(result, text)
        }
        return null
    }

    /** !lvl and !total (when enabled) and !cmb (when enabled) all read the hiscores. */
    @JvmStatic
    fun needsHiscores(text: String): Boolean {
        val command = text.lowercase()
        if (lvl) {
            // "!lvl " is 5 characters long. A !lvl with an unknown skill is not treated as a
            // hiscores command at all, so it is never queued.
            if (command.startsWith("!lvl ") &&
                skillOf(text.substring(5).trim()) != null
            ) return true
            if (command == "!total") return true
        }
        return cmb && command == "!cmb"
    }

    /**
     * The answer for a !lvl, !total or !cmb, given the hiscores, or `null` when the
     * skill is unknown or has no level.
     */
    @JvmStatic
    fun hiscoreAnswer(result: HiscoreLookup.Result, text: String): String? {
        val command = text.lowercase()
        if (command == "!cmb") return combatAnswer(result)
        val skill = if (command == "!total") OVERALL
        else skillOf(text.substring(5).trim()) ?: return null
        return levelAnswer(result, skill)
    }

    /** A skill named in full, by a shorter name, or "total". */
    @JvmStatic
    fun skillOf(search: String): Int? {
        val word = search.lowercase()
        // Checked before Skill.NAMES, so "total" and "overall" always mean OVERALL.
        if (word == "total" || word == "overall") return OVERALL
        val named = Skill.NAMES.indexOfFirst { it.equals(word, ignoreCase = true) }
        // A full skill name takes precedence over an abbreviation, and the index it returns is its
        // position in Skill.NAMES.
        return if (named >= 0) named else ABBREVIATIONS[word]
    }

    @JvmStatic
    fun levelAnswer(result: HiscoreLookup.Result, skill: Int): String? {
        val name = if (skill == OVERALL) "Overall" else Skill.name(skill)
        val level = if (skill == OVERALL) result.overallLevel else result.levels[skill]
        val xp = if (skill == OVERALL) result.overallXp else result.xp[skill]
        val rank = if (skill == OVERALL) result.overallRank else result.ranks[skill]
        // A negative level means the hiscores have no entry for the skill, so there is nothing to
        // post.
        if (level < 0) return null

        val out = StringBuilder()
        out.append("Level ").append(HIGHLIGHT).append(name).append(": ")
            .append(level).append(NORMAL)
        if (xp >= 0) {
            out.append(" Experience: ").append(HIGHLIGHT).append(Examine.formatNumber(xp.toLong()))
                .append(NORMAL)
        }
        // Ranks are shown only when positive, so zero and negative ranks are left out.
        if (rank > 0) {
            out.append(" Rank: ").append(HIGHLIGHT).append(Examine.formatNumber(rank.toLong()))
                .append(NORMAL)
        }
        return out.toString()
    }

    @JvmStatic
    fun combatAnswer(result: HiscoreLookup.Result): String? {
        // attack, strength, defence, hitpoints, ranged, prayer, magic, summoning
        val skills = intArrayOf(
            0, 2, 1, 3,
            4, 5, 6, 23,
        )
        val levels = IntArray(skills.size)
        for (i in skills.indices) {
            // The levels array is indexed by skill number, matching the order in Skill.NAMES.
            val level = result.levels[skills[i]]
            // a skill with no level reads as its base level (10 for hitpoints)
            levels[i] = if (level > 0) level else if (skills[i] == 3) 10 else 1
        }

        // CombatLevel's order is attack, strength, defence, hitpoints, ranged, magic,
        // prayer, summoning
        val combat = CombatLevel.level(
            intArrayOf(
                levels[0], levels[1], levels[2], levels[3],
                levels[4], levels[6], levels[5], levels[7],
            ),
            true,
        )

        val abbreviations = arrayOf("A", "S", "D", "H", "R", "P", "M", "Su")
        val out = StringBuilder("Combat Level: ").append(HIGHLIGHT).append(combat).append(NORMAL)
        for (i in abbreviations.indices) {
            out.append(" ").append(abbreviations[i]).append(": ").append(HIGHLIGHT)
                .append(levels[i]).append(NORMAL)
        }
        return out.toString()
    }

    @JvmStatic
    fun priceAnswer(client: ClientApi, search: String): String? {
        val item = findItem(search) { client.itemPrice(it) } ?: return null
        val name = client.itemName(item) ?: return null
        val market = client.itemPrice(item)
        val alch = client.itemHaPrice(item)

        val out = StringBuilder("Price of ").append(HIGHLIGHT).append(name).append(NORMAL)
        out.append(": GE average ").append(HIGHLIGHT)
            .append(Examine.formatNumber(market.toLong())).append(NORMAL)
        if (alch > 0) {
            out.append(" HA value ").append(HIGHLIGHT)
                .append(Examine.formatNumber(alch.toLong())).append(NORMAL)
        }
        return out.toString()
    }

    @JvmStatic
    fun questPointsAnswer(points: Int): String =
        "Quest points: $HIGHLIGHT$points$NORMAL"

    /**
     * The item this search means, found in the index this plugin built for itself.
     *
     * The exact name wins over the first partial match, so that `cabbage` is not
     * answered with a longer name containing it. Items with no market price are skipped.
     *
     * @param price the item's market price.
     */
    @JvmStatic
    fun findItem(search: String, price: (Int) -> Int): Int? {
        val index = names ?: return null
        return bestMatch(index, search, price)
    }

    /** the part of [findItem] that has nothing to do with the running client */
    @JvmStatic
    fun bestMatch(names: Array<String?>, search: String, price: (Int) -> Int): Int? {
        val query = search.lowercase()
        // An empty search would match every name through contains, so it gives no answer.
        if (query.isEmpty()) return null

        var fallback: Int? = null
        for (i in names.indices) {
            val name = names[i] ?: continue
            // Items with no market price are skipped even on an exact name match.
            if (!name.contains(query) || price(i) <= 0) continue
            // An exact name returns at once, while a partial match is only kept as the first
            // fallback.
            if (name == query) return i
            if (fallback == null) fallback = i
        }
        return fallback
    }

    /**
     * Reads the item name index out of the cache, a slice per pass.
     *
     * Until it exists, !price commands are left waiting.
     */
    private fun readIndex(): Boolean {
        if (names != null) return true
        val obj = TypeLists.OBJ ?: return false
        var work = reading
        if (work == null) {
            work = arrayOfNulls(obj.totalItemCount)
            reading = work
        }

        // Each tick reads at most INDEX_STEP items. For example, 20,000 items would take 80 ticks,
        // so no single tick stalls the client.
        val end = minOf(work.size, readingNext + INDEX_STEP)
        for (i in readingNext until end) {
            val item = obj.list(i)
            // only market items that are not notes, lent copies or dummies are indexed
            if (item.tradeable && item.certTemplateId == -1 && item.lendTemplateId == -1 &&
                item.dummyItem == 0
            ) {
                // Items left out stay null, and bestMatch skips them.
                work[i] = item.name?.lowercase()
            }
        }
        readingNext = end

        // The index becomes visible only once it is whole. A !price never searches a half-read
        // list.
        if (end == work.size) {
            names = work
            reading = null
        }
        return names != null
    }

    /** The id a freshly posted chat line will get, read off the newest line already in the chat. */
    private fun nextLineId(client: ClientApi): Int = (client.chatLine(0)?.id() ?: -1) + 1

    private fun tick(client: ClientApi) {
        // Reading starts only once logged in, and only while !price is switched on. TypeLists.OBJ
        // being null just delays it.
        if (enabled && price && names == null && client.gameState() == GameState.LOGGED_IN) {
            readIndex()
        }
        if (pending.isEmpty()) return

        val now = currentTimeMillis()
        // Pending entries leave the list in one of three ways: answered (or found unanswerable),
        // older than PENDING_MILLIS, or the hiscores report the sender as absent. Every other
        // entry stays and is tried again on the next tick.
        pending.removeAll { p ->
            if (answerLate(client, p)) return@removeAll true
            if (now - p.since > PENDING_MILLIS) return@removeAll true
            HiscoreLookup.notFound(p.sender) // no point waiting on a name that is not there
        }
    }

    /** Fills in a command that was waited on; `true` once it is done with. */
    private fun answerLate(client: ClientApi, p: Pending): Boolean {
        // A !price waits only for the item index. Every other pending command waits for the
        // sender's hiscores, since chat only ever queues those two kinds.
        val reply: String? = if (isPriceCommand(p.text)) {
            if (names == null) return false
            priceAnswer(client, p.text.substring(7).trim())
        } else {
            val result = HiscoreLookup.lookup(p.sender) ?: return false
            hiscoreAnswer(result, p.text)
        }

        // The chat may have moved on since the command was queued, so the line is searched for
        // again instead of trusting the stored id.
        val id = waitingLine(client, p)
        if (reply != null && id != null && client.setChatLine(id, reply)) {
            remember(reply)
        }
        // Returns true even when no line was found or the reply is null. A command whose hiscores
        // or index have arrived is never retried, so an unknown item or skill ends its wait
        // silently.
        return true
    }

    /** The chat line a command is still waiting to have an answer put in. */
    @JvmStatic
    fun waitingLine(client: ClientApi, p: Pending): Int? {
        val found = ArrayList<ChatLineView>(LINES_SEARCHED)
        // Only the newest LINES_SEARCHED lines are looked at. A command pushed further up the chat
        // is dropped without an answer.
        val searched = minOf(client.chatLineCount(), LINES_SEARCHED)
        for (i in 0 until searched) {
            client.chatLine(i)?.let { found.add(it) }
        }

        // Only lines whose stripped text still equals the command qualify. A line already
        // rewritten with an answer no longer matches and is never filled twice.
        val candidates = found.filter {
            OpponentInfo.removeTags(it.message() ?: "").trim() == p.text
        }
        // the line's id is tried first, then the sender's name
        val byId = candidates.firstOrNull { it.id() == p.lineId }
        // Falls back to the sender's name when the id has shifted. With lineName null, only a line
        // with no name matches.
        val byName = byId ?: candidates.firstOrNull {
            OpponentInfo.removeTags(it.name() ?: "") == (p.lineName ?: "")
        }
        return byName?.id()
    }

    private fun remember(text: String) {
        answered.add(text)
        // Keeps the newest ANSWERS_KEPT replies by dropping the oldest first.
        while (answered.size > ANSWERS_KEPT) answered.removeAt(0)
    }
}
