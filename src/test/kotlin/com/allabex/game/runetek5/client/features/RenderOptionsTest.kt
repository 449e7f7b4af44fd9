package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.rendering.Renderers
import java.net.URL
import java.net.URLClassLoader
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class RenderOptionsTest {
    /**
     * Loads the client's own classes afresh, so its settings objects read the properties that the
     * command line sets now, whatever other tests in this JVM have already read.
     */
    private class Fresh(urls: Array<URL>, parent: ClassLoader) : URLClassLoader(urls, parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: try { findClass(name) } catch (_: ClassNotFoundException) { super.loadClass(name, resolve) }
        }
    }

    private val loader = Fresh(
        // Where the classes in use came from, in the order this test's own loader searches them.
        listOf(javaClass, Renderers::class.java, ClientFeatures::class.java, HdSettings::class.java, unnamed.RuneTek5::class.java)
            .map { it.protectionDomain.codeSource.location }.distinct().toTypedArray(),
        javaClass.classLoader,
    )

    private fun start(vararg args: String) {
        System.setProperty("client.relaunch", "false")
        // --help ends the option loop after the options before it have been set.
        loader.loadClass("unnamed.RuneTek5").getMethod("main", Array<String>::class.java).invoke(null, arrayOf(*args, "--help"))
    }

    private fun field(owner: String, name: String): Any? =
        loader.loadClass("com.allabex.game.runetek5.client.features.$owner").getField(name).get(null)

    private fun samplesFor(preference: Int): Any? = loader.loadClass("com.allabex.game.runetek5.rendering.Renderers")
        .getMethod("multiSamplesFor", Int::class.javaPrimitiveType).invoke(null, preference)

    @AfterTest
    fun clear() {
        for (name in System.getProperties().stringPropertyNames()) if (name.startsWith("client.")) System.clearProperty(name)
        loader.close()
    }

    @Test
    fun `the anti-aliasing, toolkit and HD options reach the settings the renderer reads`() {
        start("--msaa", "4", "--smaa", "--render-scale", "1.5", "--no-a2c", "--toolkit", "hd", "--hd", "fog=true, tonemap = 2,bad")
        assertEquals(4, field("ClientFeatures", "msaa"))
        assertEquals(true, field("ClientFeatures", "smaa"))
        assertEquals(1.5, field("ClientFeatures", "renderScale"))
        assertEquals(false, field("ClientFeatures", "a2c"))
        assertEquals(true, field("ClientFeatures", "AA_PIPELINE"))
        assertEquals(6, field("ClientFeatures", "TOOLKIT"))
        assertEquals(true, field("HdSettings", "fog"))
        assertEquals(2, field("HdSettings", "tonemap"))
        // The toolkit is made with --msaa's sample count, not the game's setting.
        assertEquals(4, samplesFor(2))
    }

    @Test
    fun `bad or missing values keep the game's own settings`() {
        start("--msaa", "3", "--render-scale", "1.25", "--toolkit", "4")
        assertEquals(-1, field("ClientFeatures", "msaa"))
        assertEquals(1.0, field("ClientFeatures", "renderScale"))
        assertEquals(true, field("ClientFeatures", "a2c"))
        assertEquals(-1, field("ClientFeatures", "TOOLKIT"))
        assertEquals(2, samplesFor(2))
    }
}
