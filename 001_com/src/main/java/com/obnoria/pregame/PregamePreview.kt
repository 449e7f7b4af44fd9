/*
 * Renders the pre-game screens offscreen into image files, for previewing them without the running
 * client. `sample` builds a fixed PregameSnapshot for each stage, and that snapshot is pushed into
 * a PregameSurface. The surface reads its animation time from a one-element DoubleArray that the
 * caller advances by hand. `render` paints the surface with `printAll` into a BufferedImage and
 * writes a PNG or a JPEG. `stages` and `graphics` paint a throwaway warm-up image before each kept
 * one, while `frames` writes every step of a clock sweep. `main` picks the mode from its first
 * argument, runs it on the Swing event thread and then exits.
 */
package com.obnoria.pregame

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.swing.SwingUtilities

/**
 * Headless renders of the pre-game stages. Each one paints [PregameSurface] to an image file,
 * without booting the client.
 */
object PregamePreview {

    /**
     * Handed to sample only for stages in its authenticated set; all other stages get an empty
     * list.
     */
    private val worlds = listOf(
        PregameWorld(100, "World 100", 12, 18, "Main world"),
        PregameWorld(101, "World 101", 3, 24, "Wilderness PvP", pvp = true),
        PregameWorld(102, "World 102", 0, 31, "Skill total 1500", members = true),
    )

    private val friends = listOf(
        PregameFriend("Ironhide", "World 100"),
        PregameFriend("Mossbeard", "Offline"),
        PregameFriend("Gilded Scout", "World 101"),
    )

    /** A sample snapshot for [stage]. */
    fun sample(stage: PregameStage): PregameSnapshot {
        // Stages counted as logged in. This drives displayName, worlds, friends and authenticated
        // together. BOOT, LOADING, AUTHENTICATING, LOGIN and ERROR are not in the set, so they get
        // empty values.
        val authed = stage in setOf(
            PregameStage.LOBBY, PregameStage.WORLDS, PregameStage.FRIENDS, PregameStage.FRIENDS_CHAT,
            PregameStage.CLAN_CHAT, PregameStage.DISPLAY_NAME, PregameStage.CONNECTING,
            PregameStage.WORLD_LOADING, PregameStage.QUEUE,
        )
        return PregameSnapshot(
            stage = stage,
            status = when (stage) {
                PregameStage.BOOT -> "Starting New School 99"
                PregameStage.LOADING -> "Loading New School 99"
                PregameStage.WORLD_LOADING -> "Entering World 100"
                PregameStage.AUTHENTICATING -> "Logging in"
                PregameStage.CONNECTING -> "Connecting to World 100"
                PregameStage.QUEUE -> "Waiting for a space"
                else -> ""
            },
            detail = when (stage) {
                PregameStage.LOADING -> "Fetching updates - 64%"
                PregameStage.WORLD_LOADING -> "Preparing the landscape and surroundings."
                PregameStage.AUTHENTICATING -> "Authenticating your account…"
                else -> ""
            },
            progress = when (stage) {
                // Only LOADING and WORLD_LOADING carry progress, and every other stage gets null.
                // `frames` overrides this value with its own sweep.
                PregameStage.LOADING -> 64
                PregameStage.WORLD_LOADING -> 72
                else -> null
            },
            username = if (stage == PregameStage.LOGIN) "" else "Adventurer",
            displayName = if (authed) "Gilded Scout" else "",
            worlds = if (authed) worlds else emptyList(),
            selectedWorld = 100,
            error = if (stage == PregameStage.ERROR) "Your username or password wasn’t recognised. Check your details and try again." else null,
            queuePosition = if (stage == PregameStage.QUEUE) 3 else null,
            authenticated = authed,
            friends = if (authed) friends else emptyList(),
            channelName = if (stage == PregameStage.FRIENDS_CHAT) "Gilded Hall" else null,
            clanName = if (stage == PregameStage.CLAN_CHAT) "Order of the Gilded Gate" else null,
            channelMembers = if (stage == PregameStage.FRIENDS_CHAT ||
                stage == PregameStage.CLAN_CHAT
            ) {
                listOf("Ironhide", "Gilded Scout", "Mossbeard", "Ember", "Thornwick")
            } else {
                emptyList()
            },
            nameFeedback = if (stage == PregameStage.DISPLAY_NAME) "The name Gilded Scout is available!" else null,
            nameAvailable = stage == PregameStage.DISPLAY_NAME,
            graphics = if (stage == PregameStage.GRAPHICS_SETUP ||
                stage == PregameStage.SETTINGS
            ) {
                // GRAPHICS_SETUP and SETTINGS both show the rtx4070 offer with an existing
                // profile, so current is HIGH.
                graphicsSample("rtx4070", existing = true)
            } else {
                null
            },
        )
    }

    /** A GPU-autodetect offer for the fake hardware profile [fake], run through the real [TierPicker]. */
    fun graphicsSample(fake: String, existing: Boolean = false): com.obnoria.graphics.autodetect.GraphicsOffer {
        // getValue throws NoSuchElementException when fake is not a key of FAKES. The offer always
        // has hardwareChanged false, and current is HIGH only when existing is true.
        val profile = com.obnoria.graphics.autodetect.HardwareProfile.FAKES.getValue(fake)
        val pick = com.obnoria.graphics.autodetect.TierPicker.pick(profile)
        return com.obnoria.graphics.autodetect.GraphicsOffer(
            recommended = pick.tier,
            current = if (existing) com.obnoria.graphics.autodetect.QualityTier.HIGH else null,
            hardwareChanged = false,
            existingProfile = existing,
        )
    }

    /**
     * The clock lambda reads clock[0] on each call. A caller that writes into the array moves the
     * surface's time without rebuilding the surface.
     */
    private fun surface(w: Int, h: Int, clock: DoubleArray) =
        PregameSurface {}.apply { this.clock = { clock[0] }; setSize(w, h) }

    private fun render(view: PregameSurface, file: File) {
        // TYPE_INT_RGB has no alpha, so anything the surface leaves transparent comes out opaque.
        val image = BufferedImage(view.width, view.height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        view.printAll(g); g.dispose()
        // Only names ending in ".jpg" take the JPEG path at explicit quality 0.93. Every other
        // name is written as PNG whatever its extension.
        if (file.name.endsWith(".jpg")) {
            // Takes the first registered JPEG writer, and next() throws if none is registered.
            val writer = ImageIO.getImageWritersByFormatName("jpg").next()
            val param = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = 0.93f }
            // The output stream is closed by use before the writer is disposed.
            ImageIO.createImageOutputStream(file).use { output ->
                writer.output = output
                writer.write(null, IIOImage(image, null, null), param)
            }
            writer.dispose()
        } else {
            ImageIO.write(image, "png", file)
        }
    }

    /** One PNG per stage, each rendered after a warm-up frame and a clock advance. */
    fun stages(out: File, w: Int, h: Int) {
        // Each stage gets a fresh surface with a clock starting at 100.0, so no stage inherits
        // another's animation state. The file name pads the ordinal, so an ordinal of 3 gives
        // "03-loading.png".
        PregameStage.entries.forEach { stage ->
            val clock = doubleArrayOf(100.0)
            val view = surface(w, h, clock)
            view.updateSnapshot(sample(stage))
            view.doLayout()
            // Warm-up render; the file is deleted at the end.
            view.preloadForPreview()
            render(view, File(out, "warmup.png"))
            // Advance the clock before the real shot, further for LOADING.
            clock[0] += if (stage == PregameStage.LOADING) 6.0 else 3.2
            view.updateSnapshot(sample(stage))
            render(view, File(out, "${stage.ordinal.toString().padStart(2, '0')}-${stage.name.lowercase()}.png"))
            // LOADING gets three more shots further along its clock.
            if (stage == PregameStage.LOADING) {
                // Starting from 106.0, each pass adds 12.0 and then 1.5. The kept shots land at
                // 119.5, 133.0 and 146.5 and are named "-loading-1" to "-loading-3".
                for (mood in 1..3) {
                    clock[0] += 12.0
                    view.preloadForPreview()
                    render(
                        view,
                        File(out, "warmup.png"),
                    )
                    clock[0] += 1.5
                    render(view, File(out, "${stage.ordinal.toString().padStart(2, '0')}-loading-$mood.png"))
                }
            }
        }
        // Every warm-up overwrites this same file, and it is removed once at the end.
        File(out, "warmup.png").delete()
    }

    /**
     * An animation run: the frames the surface paints across [seconds] of the given [stage],
     * stepped to [fps], numbered from [start]. Optionally passes [hover] to the surface from
     * [hoverAt] seconds on. Progress, where a stage has one, is swept upwards from 0 across the run.
     * Returns the number after the last frame written.
     */
    fun frames(
        out: File,
        stage: PregameStage,
        seconds: Double,
        fps: Int,
        w: Int,
        h: Int,
        start: Int = 0,
        hover: String? = null,
        hoverAt: Double = 2.5,
    ): Int {
        // The clock starts at 0, unlike the 100.0 used by stages.
        val clock = doubleArrayOf(0.0)
        val view = surface(w, h, clock)
        view.updateSnapshot(sample(stage))
        view.doLayout()
        view.preloadForPreview()
        // The frame count truncates, so 4.5 seconds at 24 fps gives 108 frames. An fps of 0 gives
        // 0 frames and writes nothing.
        val total = (seconds * fps).toInt()
        for (i in 0 until total) {
            // The clock is set rather than added to, so frame i always sits at i/fps seconds.
            clock[0] = i.toDouble() / fps
            if (stage == PregameStage.LOADING || stage == PregameStage.WORLD_LOADING) {
                // Progress is truncated and never reaches 100. With total 108, the last frame (i =
                // 107) gives 99.
                val progress = ((i.toDouble() / total) * 100).toInt()
                val detail = when (stage) {
                    PregameStage.LOADING -> "Fetching updates - $progress%"
                    else -> "Preparing the landscape and surroundings."
                }
                view.updateSnapshot(sample(stage).copy(detail = detail, progress = progress))
                // Preloads again once per second of frames, each time i is a multiple of fps.
                if (i % fps == 0) view.preloadForPreview()
            }
            // Before hoverAt, null is passed so nothing is hovered. With no hover argument,
            // previewHover is never called.
            if (hover != null) view.previewHover(if (clock[0] >= hoverAt) hover else null)
            // The ".jpg" name routes to the JPEG writer in render. The number is start + i padded
            // to five digits, for example "frame-00096.jpg".
            render(view, File(out, "frame-${(start + i).toString().padStart(5, '0')}.jpg"))
        }
        // Returning the next free number lets consecutive calls continue one sequence.
        return start + total
    }

    /**
     * A continuous run of boot, loading, login, lobby and world-loading frames at [fps],
     * numbered on from one stage to the next, with hovers on the login and lobby stages.
     */
    fun reel(out: File, fps: Int, w: Int, h: Int) {
        // At 24 fps the stages take 96, 168, 120, 120 and 108 frames. BOOT is numbered 0–95,
        // LOADING starts at 96, and the last frame is 611.
        var frame = 0
        frame = frames(out, PregameStage.BOOT, 4.0, fps, w, h, frame)
        frame = frames(out, PregameStage.LOADING, 7.0, fps, w, h, frame)
        frame = frames(out, PregameStage.LOGIN, 5.0, fps, w, h, frame, hover = "login", hoverAt = 2.2)
        frame = frames(out, PregameStage.LOBBY, 5.0, fps, w, h, frame, hover = "enter", hoverAt = 2.8)
        frames(out, PregameStage.WORLD_LOADING, 4.5, fps, w, h, frame)
    }

    /**
     * Renders the graphics stages — the offer card for several fake GPUs, the choose-yourself
     * card and the settings tab — and the autodetect toasts.
     */
    fun graphics(out: File, w: Int, h: Int) {
        // Base snapshot for the cards. Each shot copies it with its own graphics offer.
        val toSurface = sample(PregameStage.GRAPHICS_SETUP)
        fun shot(name: String, snapshot: PregameSnapshot, choosing: com.obnoria.graphics.autodetect.QualityTier? = null, open: Boolean = false) {
            val clock = doubleArrayOf(100.0)
            val view = surface(w, h, clock)
            view.updateSnapshot(snapshot)
            view.doLayout()
            // The chooser is opened before the preload and the warm-up, so both renders show it.
            if (open) view.previewGraphicsChoosing(choosing)
            view.preloadForPreview()
            render(view, File(out, "warmup.png"))
            clock[0] += 3.2
            view.updateSnapshot(snapshot)
            render(view, File(out, name))
        }
        // One offer card per fake hardware profile.
        for ((fake, existing) in listOf("rtx4070" to true, "gtx1060" to false, "laptop4gb" to false, "hybrid" to false, "unknown" to false, "nodriver" to false)) {
            shot("card-$fake.png", toSurface.copy(graphics = graphicsSample(fake, existing)))
        }
        // The choose-yourself card, opened at High.
        shot("card-choose.png", toSurface.copy(graphics = graphicsSample("amd-igpu")), choosing = com.obnoria.graphics.autodetect.QualityTier.HIGH, open = true)
        // The settings tab.
        shot("settings.png", sample(PregameStage.SETTINGS).copy(graphics = graphicsSample("rtx4070", existing = true)))
        // Removed here because the toasts below do not go through render or the warm-up file.
        File(out, "warmup.png").delete()
        // The toast's result and guard kinds.
        val toasts = com.obnoria.graphics.autodetect.AutodetectToast
        // The toast images come from AutodetectToast.previewImage and are written straight to PNG,
        // without a surface.
        for ((name, image) in listOf(
            "toast-result.png" to toasts.previewImage(
                com.obnoria.graphics.autodetect.AutodetectToast.Card(
                    com.obnoria.graphics.autodetect.AutodetectToast.Kind.RESULT, "Graphics", "Balanced on", "Settings changes it any time.",
                ),
            ),
            "toast-guard.png" to toasts.previewImage(
                com.obnoria.graphics.autodetect.AutodetectToast.Card(
                    com.obnoria.graphics.autodetect.AutodetectToast.Kind.GUARD, "Frame rate", "Running below 36 fps", "Balanced would keep play smooth.",
                    listOf("Switch to Balanced", "Keep High"),
                ),
                0,
            ),
        )) {
            ImageIO.write(image, "png", File(out, name))
        }
    }
}

fun main(args: Array<String>) {
    // Argument 0 is the mode, defaulting to "stages". Any unrecognised mode also falls through to
    // stages.
    val mode = args.getOrElse(0) { "stages" }
    // The output directory defaults to "ns99-preview" and is created along with any missing
    // parents.
    val out = File(args.getOrElse(1) { "ns99-preview" }).apply { mkdirs() }
    // invokeAndWait runs the whole render on the event dispatch thread and blocks main until it
    // returns. PregameStage.valueOf throws on a stage name that is not an enum constant. Missing
    // or unparsable numeric arguments fall back to the per-mode defaults.
    SwingUtilities.invokeAndWait {
        when (mode) {
            "frames" -> PregamePreview.frames(
                out,
                stage = PregameStage.valueOf(args.getOrElse(2) { "BOOT" }),
                seconds = args.getOrNull(3)?.toDoubleOrNull() ?: 6.0,
                fps = args.getOrNull(4)?.toIntOrNull() ?: 30,
                w = args.getOrNull(5)?.toIntOrNull() ?: 1600,
                h = args.getOrNull(6)?.toIntOrNull() ?: 900,
            )
            "reel" -> PregamePreview.reel(
                out,
                fps = args.getOrNull(2)?.toIntOrNull() ?: 24,
                w = args.getOrNull(3)?.toIntOrNull() ?: 1280,
                h = args.getOrNull(4)?.toIntOrNull() ?: 720,
            )
            "graphics" -> PregamePreview.graphics(
                out,
                w = args.getOrNull(2)?.toIntOrNull() ?: 1519,
                h = args.getOrNull(3)?.toIntOrNull() ?: 906,
            )
            else -> PregamePreview.stages(
                out,
                w = args.getOrNull(2)?.toIntOrNull() ?: 1600,
                h = args.getOrNull(3)?.toIntOrNull() ?: 900,
            )
        }
    }
    // Ends the JVM explicitly so that AWT threads started by the Swing work cannot keep the
    // process open.
    System.exit(0)
}
