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
        /**
         * The loader looks in its own URLs before the parent's, so the listed classes are defined
         * again here. Only classes not found there, such as JDK and test-library ones, come from
         * the parent. The per-name lock stops two threads from defining one class twice.
         */
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: try { findClass(name) } catch (_: ClassNotFoundException) { super.loadClass(name, resolve) }
        }
    }

    /**
     * JUnit makes one test instance per test method, so each test gets its own loader.
     */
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

    /** A side of the HD toolkit's scene target for a display side. */
    private fun sceneTargetSize(side: Int): Any? = loader.loadClass("com.allabex.game.runetek5.graphics.hd.HdToolkit")
        .getMethod("sceneTargetSize", Int::class.javaPrimitiveType).invoke(null, side)

    @AfterTest
    fun clear() {
        // Every client.* property is cleared, so the next test's main sees only what that test
        // sets.
        for (name in System.getProperties().stringPropertyNames()) if (name.startsWith("client.")) System.clearProperty(name)
        // Closing the loader releases the jars it opened.
        loader.close()
    }

    @Test
    fun `the anti-aliasing, toolkit and HD options reach the settings the renderer reads`() {
        // The stray "bad" entry does not stop fog and tonemap from being read, spaces included.
        // 765 x 1.5 = 1147.5, which the scene target rounds to 1148.
        start("--msaa", "4", "--smaa", "--render-scale", "1.5", "--no-a2c", "--toolkit", "hd", "--hd", "fog=true, tonemap = 2,bad")
        assertEquals(4, field("ClientFeatures", "msaa"))
        assertEquals(true, field("ClientFeatures", "smaa"))
        assertEquals(1.5, field("ClientFeatures", "renderScale"))
        assertEquals(false, field("ClientFeatures", "a2c"))
        assertEquals(true, field("ClientFeatures", "AA_PIPELINE"))
        // "hd" selects toolkit 6.
        assertEquals(6, field("ClientFeatures", "TOOLKIT"))
        assertEquals(true, field("HdSettings", "fog"))
        assertEquals(2, field("HdSettings", "tonemap"))
        // The toolkit is made with --msaa's sample count, not the game's setting.
        assertEquals(4, samplesFor(2))
        // The HD toolkit draws the scene at --render-scale times the display's size.
        assertEquals(1148, sceneTargetSize(765))
    }

    @Test
    fun `bad or missing values keep the game's own settings`() {
        // Each of these values is refused. -1 and 1.0 mean no override, so the game's own settings
        // stay.
        start("--msaa", "3", "--render-scale", "1.25", "--toolkit", "4")
        assertEquals(-1, field("ClientFeatures", "msaa"))
        assertEquals(1.0, field("ClientFeatures", "renderScale"))
        assertEquals(true, field("ClientFeatures", "a2c"))
        assertEquals(-1, field("ClientFeatures", "TOOLKIT"))
        assertEquals(2, samplesFor(2))
        assertEquals(765, sceneTargetSize(765))
    }

    @Test
    fun `--fps paces the frames, and a frame between logic pulses blends by the shell's share of the pulse`() {
        start("--fps", "60")
        fun type(name: String) = loader.loadClass("com.allabex.game.runetek5.client.$name")
        assertEquals(60, type("cycle.FrameLimiter").getMethod("getTargetFps").invoke(null))
        // A stored graphics tier's cap, which the autodetect re-applies at start, leaves it in force.
        loader.loadClass("com.obnoria.graphics.autodetect.TierApplier").getMethod("applyFpsCap", Int::class.javaPrimitiveType).invoke(null, 30)
        assertEquals(60, type("cycle.FrameLimiter").getMethod("getTargetFps").invoke(null))
        // A frame a quarter of the way into a pulse: the camera is drawn a quarter of the way from
        // the last pulse's place to this pulse's.
        type("GameShell").getField("renderPulseAlpha").setFloat(null, 0.25f)
        val camera = type("input.camera.Camera")
        val int = Int::class.javaPrimitiveType
        val blend = type("features.ClientFeatures").getMethod("blendCamera", int, int)
        // The camera sits at 1000 on the first pulse and 1400 on the second. At alpha 0.25 that
        // draws 1000 + 0.25 x 400 = 1100.
        for ((cycle, x) in listOf(1 to 1000, 2 to 1400)) {
            camera.getField("cameraPositionAbsoluteX").setInt(null, x)
            blend.invoke(null, cycle, 0)
        }
        assertEquals(1100, camera.getField("cameraPositionAbsoluteX").getInt(null))
        assertEquals(4, type("features.ClientFeatures").getMethod("animationStep").invoke(null))
    }
}
