package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.config.Identifiable

/**
 * The server environments that the client can connect to.
 *
 * @property environmentName The name of the environment.
 * @property environmentIdentifier The identification token for this environment.
 */
enum class ServerEnvironment(
    @JvmField val environmentName: String,
    @JvmField val environmentIdentifier: Int,
) : Identifiable {
    /**
     * Local worlds.
     */
    LOCAL("LOCAL", 4),

    /**
     * WTWIP worlds.
     */
    WTWIP("WTWIP", 3),

    /**
     * WTI worlds.
     */
    WTI("WTI", 5),

    /**
     * WTQA worlds.
     */
    WTQA("WTQA", 2),

    /**
     * WTRC worlds.
     */
    WTRC("WTRC", 1),

    /**
     * INTBETA worlds.
     */
    INTBETA("INTBETA", 6),

    /**
     * Live worlds.
     */
    LIVE("LIVE", 0);

    /**
     * Reports the numeric identifier, not the ordinal; declaration order runs 4, 3, 5, 2, 1, 6, 0,
     * so ordinal and identifier differ for every constant.
     */
    override val value: Int get() = environmentIdentifier

    companion object {

        /**
         * The server environment that this client is connecting to.
         */
        @JvmField
        var SERVER_ENVIRONMENT: ServerEnvironment? = null

        @JvmField
        var flashCycleCounter = 0

        @JvmStatic
        fun getUrl(): String {
            var web = "www"
            // LOCAL, INTBETA, LIVE and null all keep "www"; only the four WT environments get
            // their own host prefix.
            when (SERVER_ENVIRONMENT) {
                WTRC -> web = "www-wtrc"
                WTQA -> web = "www-wtqa"
                WTWIP -> web = "www-wtwip"
                WTI -> web = "www-wti"
                else -> {}
            }
            var affiliate = ""
            // The "/p=" segment is added only when affiliateP is set, so without it the URL ends
            // right after the affiliate value.
            if (Client.affiliateP != null) {
                affiliate = "/p=" + Client.affiliateP
            }
            // Throws if CURRENT_GAME has not been set yet.
            return "http://" + web + ".${Client.CURRENT_GAME!!.name}.com/l=" + Client.CURRENT_LANGUAGE + "/a=" + Client.AFFILIATE + affiliate + "/"
        }

        @JvmStatic
        fun isHostedTestEnvironment(environment: ServerEnvironment): Boolean {
            // LOCAL and LIVE are the only environments not counted here.
            return environment == WTRC || environment == WTQA || environment == WTWIP || environment == WTI || environment == INTBETA
        }
    }
}
