package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.Image
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.OverheadTextChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import lang.readResource

/** The Emojis plugin. Replaces emoticons in player chat and in players' overhead text with emoji pictures, which are
 * registered with the client as chat icons and referenced as "<img=N>". */
public object Emojis : Plugin {
    
    /** Reads the plugin's settings. */
    @JvmStatic
    public fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
    }
    
    /** Replaces the emoticons in a player chat message with emoji pictures, when the plugin is enabled and the
     * pictures are available. */
    @JvmStatic
    public fun chat(client: ClientApi, event: ChatMessage) {
        if (enabled && isPlayerChat(event.type)) {
            val message = event.message ?: return
            // The message is only reassigned when something was replaced; a null from
            // updateMessage or missing icons leaves the event's text untouched.
            event.message = updateMessage(message, iconNumbers(client) ?: return) ?: return
        }
    }
    
    /** Like [chat], but for the overhead text of players. */
    @JvmStatic
    public fun overhead(client: ClientApi, event: OverheadTextChanged) {
        if (enabled && event.actor is Player) {
            // The overhead text is set only when at least one emoticon was replaced, so unchanged
            // text is never written back.
            event.actor.setOverheadText(updateMessage(event.text, iconNumbers(client) ?: return) ?: return)
        }
    }
    
    /** Is this chat message type one written by players, so that emojis are shown in it? */
    @JvmStatic
    public fun isPlayerChat(type: Int): Boolean {
        return when (type) {
            1, 2, 3, 6, 7, 9 -> true
            else -> false
        }
    }
    
    /** Replaces every word of the message that matches an entry in [TRIGGERS] with "<img=N>", N being that entry's
     * number in [iconNumbers]. Returns the modified message, or null when it needed no changes. */
    @JvmStatic
    public fun updateMessage(message: String, iconNumbers: IntArray): String? {
        // Emoticons are whole words, separated by whitespace.
        var edited = message
        // The index of the last separator; -1 before the first word.
        var startWs = -1
        // How far positions in the edited string have moved from those in the message.
        var shift = 0
        var i = 0
        while (i < message.length) {
            // End of the current word...
            if (message[i].isWhitespace() || message[i] == NBSP || i + 1 == message.length) {
                // ...but go to the end of the string on the last character.
                val endWs = if (i + 1 == message.length) message.length else i
                val wordStart = startWs + 1
                val shortname = removeFormattingTags(message.substring(wordStart, endWs))
                // startWs moves to the separator, so the next word starts one past it; on the last
                // character it moves to the end, which no later word uses.
                startWs = i
                // The lookup uses the word with its formatting tags stripped, so a coloured ":)"
                // still matches; escape tags such as "<gt>" stay, which is why triggers are
                // written with them.
                val emoji = TRIGGERS.indexOf(shortname)
                // An empty word arises between two adjacent separators; it is skipped even if it
                // were ever found in TRIGGERS.
                if (emoji >= 0 && shortname.isNotEmpty()) {
                    // The replacement covers only this word's span in the edited string, and its
                    // formatting tags stay. For "a :) b", startWs ends at 1 after "a", the word ":)"
                    // is cut out as 2..4 and becomes "<img=N>".
                    val word = edited.substring(wordStart + shift, endWs + shift)
                    val replaced = word.replaceFirst(shortname, "<img=${iconNumbers[emoji]}>")
                    edited = edited.replaceRange(wordStart + shift, endWs + shift, replaced)
                    shift += replaced.length - word.length
                }
            }
            i++
        }
        // Comparing with the original tells callers whether anything changed, so they can skip
        // writing back.
        return if (edited == message) null else edited
    }
    
    /** A non-breaking space, counted as whitespace between words. */
    private const val NBSP: Char = '\u00A0'
    
    // Matches a formatting tag.
    private val TAG = Regex("<[^>]*>")
    
    // Escape tags that are part of triggers, and so are kept while every other tag is stripped away.
    private val KEPT_TAGS = arrayOf("<lt>", "<gt>", "<at>", "<nbh>")
    
    /** Strips the formatting tags from the text, keeping the escape tags in [KEPT_TAGS]. */
    @JvmStatic
    public fun removeFormattingTags(text: String): String {
        // A tag is dropped unless it is one of the kept escape tags, so "<col=ff0000>:)" reduces
        // to ":)".
        return text.replace(TAG) { match -> if (match.value in KEPT_TAGS) match.value else "" }
    }
    
    /** The chat icon numbers of the emoji pictures, in the order of [TRIGGERS], registering the pictures with the
     * client the first time. Null when the pictures could not be loaded or registered. */
    private fun iconNumbers(client: ClientApi): IntArray? {
        var icons = icons
        // Loading happens at most once after a failure of the resource; a failure while adding
        // icons leaves both fields unset, so the next call tries again.
        if (icons == null && !triedLoading) {
            val images = loadImages(client)
            if (images == null) {
                triedLoading = true // don't try loading again
                return null
            }
            icons = IntArray(images.size)
            for (i in images.indices) {
                icons[i] = client.addChatIcon(images[i])
                // A negative number from addChatIcon is taken as failure; icons already added for
                // earlier images are not removed.
                if (icons[i] < 0) {
                    return null // if even one icon could not be added, use none
                }
            }
            // The numbers are cached only after every image was added, so a cached array always
            // holds one valid number per trigger.
            this.icons = icons
        }
        return icons
    }
    
    /** The emoji images read from [RESOURCE], in the order of [TRIGGERS], or null when the resource is missing or the
     * data does not fit it. See the description of [RESOURCE] for the file's layout. */
    private fun loadImages(client: ClientApi): Array<Image>? {
        val bytes = readResource(RESOURCE) ?: return null
        // The header holds two 4-byte ints, count and edge size.
        if (bytes.size < 8) return null
        val count = bytes.readInt(0)
        val size = bytes.readInt(4)
        // The count must match TRIGGERS so that index i of an icon is index i of its trigger. For
        // count 67 and size 16, the file needs at least 8 + 67*16*16*4 = 68,616 bytes.
        if (count != TRIGGERS.size || size <= 0 || bytes.size < 8 + count * size * size * 4) return null
        val images = ArrayList<Image>(count)
        for (i in 0 until count) {
            // Pixel p of image i starts at byte 8 + (i*size*size + p)*4, images following each
            // other without padding.
            val pixels = IntArray(size * size) { p -> bytes.readInt(8 + (i * size * size + p) * 4) }
            // One image the client cannot create makes the whole load fail.
            images.add(client.createImage(size, size, pixels) ?: return null)
        }
        return images.toTypedArray()
    }
    
    /** Reads a big-endian 32-bit integer starting at the given offset. */
    private fun ByteArray.readInt(at: Int): Int {
        // Masking each byte with 0xFF stops sign extension; the shifts bind tighter than "and", so
        // each masked byte is then shifted into place.
        return (this[at].toInt() and 0xFF shl 24) or (this[at + 1].toInt() and 0xFF shl 16) or
                (this[at + 2].toInt() and 0xFF shl 8) or (this[at + 3].toInt() and 0xFF)
    }
    
    /** Whether the plugin is enabled. */
    @JvmField public var enabled: Boolean = false
    // The chat icon numbers of the loaded emoji pictures, in the order of [TRIGGERS].
    private var icons: IntArray? = null
    
    // Set once loading the pictures has failed, so that it is not tried again.
    private var triedLoading = false
    
    
    private var context: PluginContext? = null
    
    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Emojis", false)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.OVERHEAD_TEXT_CHANGED, overheadListener)
        // The command flips the stored setting and saves it, so the change outlasts a restart.
        context.registerCommand("emojis", toggle)
    }
    
    override fun stop() {
        context = null
    }
    
    // Updates the settings when they have changed.
    private val settingListener =
            EventListener<SettingChanged> { event -> if (event.pluginId == DESCRIPTOR.id) context?.let { c -> readSettings(c.config()) } }
    
    // Replaces the emoticons in incoming chat messages with emoji pictures.
    private val chatListener = EventListener<ChatMessage> { event -> context?.let { c -> chat(c.client() ?: return@let, event) } }
    
    // do the same in the player's overhead text.
    private val overheadListener = EventListener<OverheadTextChanged> { event -> context?.let { c -> overhead(c.client() ?: return@let, event) } }
    
    // Toggles the plugin from the console.
    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.let { c -> c.config().setBoolean("enabled", enabled) }
        context?.let { c -> c.config().save() }
        context?.let { c -> c.client() }?.let { client ->
            client.consolePrint(if (enabled) "Emojis enabled." else "Emojis disabled.")
        }
    }
    
    /** Metadata for plugin discovery. */
    @JvmField
    public val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        "emojis",
        "Emojis",
        "1",
        40,
        "Shows emoticons such as :) and ^_^ in chat and over players' heads as emoji pictures.",
        "Pixel",
    )
    
    /** The emoticons replaced with emoji pictures, in the order of the images in [RESOURCE]. */
    @JvmField
    public val TRIGGERS: Array<String> = arrayOf(
        ":)", "=')", "3:)", "^_^", ":D", "=D", ";)", "X-P", ":P", "=P~", "<gt>:D<lt>",
        ":<gt>", ":-?", ":/", "=|", ":|", ":-|", ":(", "=(", ":'(", ":_(", ":$", ":-#", "<gt>_<lt>",
        "8-)", "O:)", "<gt>:)", "<gt>:(", ":-O", ":O", ":-@", "X_X",
        "\\:D/", "(Ok)",
        "(Y)", "(N)", "<lt>3", "<lt>/3", "Zzz", "<lt><gt><lt>",
        ":3", "=3", "V(;,;)V", "--E", "--(o)", "@@@", "O.O", ";;", "~@~", "(/\\)", "(@.@)", "8=D", "(^_^)/",
        "(*.*)", "M-)", "V_V", "<lt>D~", ":G", "(n_n)", "Xd", "--o", "Dx", "<gt>==<gt>", ":O)", "3:O", "(=)",
        "=:3",
    )
    
    // The bundled emoji pictures. The resource starts with the image count and the edge size in pixels as big-endian
    // ints, followed by the images as size*size ARGB ints.
    const val RESOURCE: String = "/emojis/emojis.rgba"
}
