package unnamed

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import kotlin.jvm.JvmStatic

/**
 * The client as the launcher starts it: [main] reads the world, language and game from its
 * arguments and opens the [Client] in its own frame. Its static members are the names the
 * unnamed code reads the client's state under; each is [Client]'s.
 */
public class client : Client() {

    public companion object {
        /** Default size of the game frame. */
        private const val FRAME_WIDTH: Int = 765
        private const val FRAME_HEIGHT: Int = 503

        /**
         * Arguments: world id, game world id, member flag ("0"/"1"), server environment name
         * ("live", "wip", "local"…), language name and game name.
         */
        @JvmStatic
        public fun main(args: Array<String>) {
            // Any other count prints the usage line and returns before a client is built or any
            // static is set.
            if (args.size != 6) {
                System.err.println("client: expected 6 arguments (world, world, members, environment, language, game), got ${args.size}")
                return
            }
            // A world id that is not a number falls back to world 1.
            val world = args[0].toIntOrNull() ?: 1
            Client.memberWorld = args[2] == "1"
            // Matched by environment name, ignoring case; an unknown name runs against LIVE.
            ServerEnvironment.SERVER_ENVIRONMENT =
                ServerEnvironment.entries.firstOrNull { it.environmentName.equals(args[3], true) } ?: ServerEnvironment.LIVE
            val language = Language.forName(args[4]) ?: Language.ENGLISH
            // Both language fields are set from the same value so they agree; ClientState keeps
            // only the language's value.
            Client.CURRENT_LANGUAGE = language
            ClientState.language = language.value
            Client.worldId = world
            // Matched against the enum constant's name, ignoring case; an unknown game runs as
            // RUNESCAPE.
            Client.CURRENT_GAME = Game.values().firstOrNull { it.name.equals(args[5], true) } ?: Game.RUNESCAPE
            val instance = client()
            // Published before startApplication, so [shell] returns this instance as soon as the
            // application starts.
            ActiveClient.activeClient = instance
            // With no formatted name, the raw game argument becomes the frame title.
            instance.startApplication(FRAME_WIDTH, FRAME_HEIGHT, Client.CURRENT_GAME?.formattedName ?: args[5])
        }

        /**
         * Each member below reads or writes the Client field on every access; nothing is cached
         * here.
         */
        @JvmStatic
        public val statXp: IntArray
            get() = Client.SKILL_XP

        @JvmStatic
        public val statLevels: IntArray
            get() = Client.SKILL_LEVEL_VISIBLE

        @JvmStatic
        public var runWeight: Int
            get() = Client.RUN_WEIGHT
            set(value) {
                Client.RUN_WEIGHT = value
            }

        @JvmStatic
        public var rebootTimer: Int
            get() = Client.REBOOT_TIMER
            set(value) {
                Client.REBOOT_TIMER = value
            }

        @JvmStatic
        public var recentlyUsedItemContainersCursorPos: Int
            get() = Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS
            set(value) {
                Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS = value
            }

        @JvmStatic
        public var isForcedSafemode: Boolean
            get() = Client.isForcedSafemode
            set(value) {
                Client.isForcedSafemode = value
            }

        @JvmStatic
        public val KEY_RECORDS: Array<KeyRecord?>
            get() = Client.KEY_RECORDS

        @JvmStatic
        public val maximumHeldKeys: Int
            get() = Client.maximumHeldKeys

        @JvmStatic
        public val shell: GameShell?
            get() = ActiveClient.activeClient
    }
}
