package com.allabex.game.launch

import com.allabex.game.runetek5.client.Engine
import com.allabex.game.runetek5.sign.SignLink
import com.obnoria.launch.ClientProfile
import unnamed.RuneTek5
import java.applet.Applet
import java.awt.BorderLayout
import java.awt.Graphics
import java.math.BigInteger
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The launcher. As a program ([main]) it picks the server from the client profile and the first
 * argument, then starts the client through [RuneTek5.main]. As an applet it hosts an [Engine]
 * (the client) and passes its life cycle on to it.
 */
class Loader : Applet() {

    @JvmField
    var engine: Engine? = null

    /** Places [engine] in this applet and starts it. */
    fun host(engine: Engine) {
        this.engine = engine
        layout = BorderLayout()
        // Only an engine that is an AWT component is laid out in the applet; any other engine is
        // still started.
        if (engine is java.awt.Component) {
            add(engine, BorderLayout.CENTER)
        }
        // The applet is handed over before init, so the engine already has it during init and
        // start.
        engine.supplyApplet(this)
        engine.init()
        engine.start()
    }

    override fun start() {
        engine?.start()
    }

    override fun destroy() {
        engine?.destroy()
    }

    override fun paint(graphics: Graphics) {
        engine?.paint(graphics)
    }

    /**
     * Paints straight away instead of the default update, which clears the background first.
     */
    override fun update(graphics: Graphics) {
        paint(graphics)
    }

    companion object {
        /** The lobby server's address; the client connects to it for the lobby and the file server. */
        @JvmField
        var IP_ADDRESS: String? = null

        @JvmField
        var LOBBY_PORT: Int = 43594

        /** The cache folder's name under the home folder. */
        @JvmField
        var CACHE_DIR: String = SignLink.CACHE_FOLDER

        /** Shows each interface op's source next to its text (`-Dclient.debugIfOps=true`). */
        @JvmField
        var DEBUG_IF_OPS: Boolean = java.lang.Boolean.getBoolean("client.debugIfOps")

        /** Hit splats shown times ten (`-Dclient.x10Hits=true`). */
        @JvmField
        var X10_HITS_MODE: Boolean = java.lang.Boolean.getBoolean("client.x10Hits")

        /**
         * Material effects turned off by id, from `-Dclient.disableEffects=4,5,...`.
         */
        @JvmField
        val MATERIAL_EFFECTS_DISABLED: BooleanArray = BooleanArray(16).also { disabled ->
            System.getProperty("client.disableEffects")?.split(',')?.forEach { id ->
                val index = id.trim().toIntOrNull()
                // Ids that are not numbers or lie outside 0..15 are skipped: "4, 5,x,99" turns off
                // only 4 and 5.
                if (index != null && index in disabled.indices) {
                    disabled[index] = true
                }
            }
        }

        /** The login block's RSA exponent. */
        @JvmField
        var RSA_PUBLIC_EXPONENT: BigInteger = BigInteger.valueOf(65537L)

        /**
         * The login block's RSA modulus: the client profile's, or the one given with
         * `--login-modulus`/`--keys` (RuneTek5 sets it).
         */
        @JvmField
        var RSA_PUBLIC_MODULUS: BigInteger = ClientProfile.current.rsaModulus

        /**
         * Starts the client. A first argument that is not an option names the server's host; without
         * one the client profile's default host is used. The other arguments are the client's
         * options ([RuneTek5.main]).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // A first argument counts as the host only when it does not start with "-".
            val hostGiven = args.isNotEmpty() && !args[0].startsWith("-")
            val profile = ClientProfile.current
            val host = if (hostGiven) ClientProfile.resolveHost(args, profile) else profile.defaultHost
            // Set before the client starts, so it is already there when the client reads it.
            IP_ADDRESS = host
            val options = ArrayList<String>()
            // An --address or --port in the arguments wins; the defaults are added only when it is
            // missing.
            if (args.none { it == "--address" }) {
                options.add("--address")
                options.add(host)
            }
            if (args.none { it == "--port" }) {
                options.add("--port")
                options.add(LOBBY_PORT.toString())
            }
            // The host argument is left out of the options. For ["-x"] the options become
            // --address, the default host, --port, 43594, -x.
            for (i in (if (hostGiven) 1 else 0) until args.size) {
                options.add(args[i])
            }
            RuneTek5.main(options.toTypedArray())
        }
    }
}
