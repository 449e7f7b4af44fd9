/*
 * Chooses a rendering toolkit by benchmarking the candidates the environment allows. Candidates
 * are enabled only under a signed sign-link without Microsoft Java, limited by RAM and operating
 * system, and removed again by the shell's mode flags. When no candidate remains or every
 * benchmark fails, it falls back to `PreferenceManager.calculateDisplayMode`. Otherwise it applies
 * a bias to the hardware scores and passes the winning toolkit id and score to
 * `setHardwarePerformance`. The ids used are 2 for software, 3 for DirectX and 1 for OpenGL, each
 * profiled with the same argument of 1000.
 */
package unnamed

import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.window.DisplayModeDetails
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.graphics.Renderer
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.systeminfo.SystemInfo
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

public object GraphicsAutoDetect {
    @JvmStatic
    @OriginalMember(owner = "client!qfa", name = "m", descriptor = "(I)I")
    public fun calculateGraphics(): Int {
        var softwareProfile = false
        var openGLProfile = false
        var directXProfile = false
        if (GameShell.signLink!!.signed) {
            if (!GameShell.signLink!!.microsoftJava) {
                softwareProfile = true
                // A reported RAM of 0 is treated as unknown and does not disable software
                // profiling; only a known value under 512 does.
                if (SystemInfo.SYSTEM_INFO!!.ram < 512 && SystemInfo.SYSTEM_INFO!!.ram != 0) {
                    softwareProfile = false
                }
                if (SystemInfo.operatingSystemLowercase!!.startsWith("win")) {
                    directXProfile = true
                    openGLProfile = true
                } else {
                    openGLProfile = true
                }
            }
        }

        // The shell mode flags remove a candidate; they do not force it.
        if (GameShell.softwareMode) {
            softwareProfile = false
        }
        if (GameShell.openglMode) {
            openGLProfile = false
        }
        if (GameShell.directxMode) {
            directXProfile = false
        }

        if (!softwareProfile && !openGLProfile && !directXProfile) {
            return PreferenceManager.calculateDisplayMode()
        } else {
            var softwarePerformance = -1
            var openGLPerformance = -1
            var directXPerformance = -1
            if (softwareProfile) {
                // A profiling failure is swallowed and leaves the score at `-1`, which later marks
                // that toolkit as not measured.
                try {
                    softwarePerformance = DisplayModeDetails.getProfilingPerformance(2, 1000)
                } catch (e: Exception) {
                }
            }
            // DirectX is profiled before OpenGL because the active renderer's vendor and driver
            // version, read while toolkit preference 3 is set, can still cancel OpenGL profiling.
            if (directXProfile) {
                try {
                    directXPerformance = DisplayModeDetails.getProfilingPerformance(3, 1000)
                    if (GamePreferences.uid!!.toolkit!!.value == 3) {
                        val renderer: Renderer = ClientState.activeToolkit!!.renderer()!!
                        // Keeps the low 48 bits of the driver version for comparison against the
                        // per-vendor limits.
                        val versionLowWord: Long = renderer.driverVersion and 281474976710655L
                        // Skip OpenGL profiling on AMD (4098) and NVIDIA (4318) drivers older than these versions
                        when (renderer.vendor) {
                            4098 -> {
                                if (openGLProfile && versionLowWord < 60129613779L) {
                                    openGLProfile = false
                                }
                            }

                            4318 -> {
                                if (openGLProfile && versionLowWord < 64425238954L) {
                                    openGLProfile = false
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            if (openGLProfile) {
                try {
                    openGLPerformance = DisplayModeDetails.getProfilingPerformance(1, 1000)
                } catch (e: Exception) {
                }
            }
            if (softwarePerformance == -1 && openGLPerformance == -1 && directXPerformance == -1) {
                return PreferenceManager.calculateDisplayMode()
            } else {
                // Hardware scores get a 10% boost. For example, software 100 against DirectX 95
                // becomes 100 against 104, so a hardware toolkit wins. An unmeasured `-1` becomes
                // -1.1, which truncates back to `-1`.
                directXPerformance = (directXPerformance.toFloat() * 1.100000023841858f).toInt()
                openGLPerformance = (openGLPerformance.toFloat() * 1.100000023841858f).toInt()
                // Software is chosen only when it strictly beats both boosted hardware scores.
                if (directXPerformance < softwarePerformance && openGLPerformance < softwarePerformance) {
                    return PreferenceManager.setHardwarePerformance(2, softwarePerformance)
                } else {
                    // Between the two hardware toolkits, a tie goes to OpenGL.
                    return if (directXPerformance > openGLPerformance) {
                        PreferenceManager.setHardwarePerformance(3, directXPerformance)
                    } else {
                        PreferenceManager.setHardwarePerformance(1, openGLPerformance)
                    }
                }
            }
        }
    }
}
