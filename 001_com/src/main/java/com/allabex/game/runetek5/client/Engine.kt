/*
 * Contract an engine meets: handed a Loader, driven through its lifecycle and painted via AWT.
 */
package com.allabex.game.runetek5.client

import com.allabex.game.launch.Loader
import java.awt.Graphics

interface Engine {
    fun supplyApplet(applet: Loader)

    fun destroy()
    
    fun start()

    fun init()
    
    fun paint(graphics: Graphics)
}
