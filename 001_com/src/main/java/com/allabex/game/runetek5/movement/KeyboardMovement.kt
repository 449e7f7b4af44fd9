package com.allabex.game.runetek5.movement

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyDownCommand
import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.collision.CircleBody
import com.allabex.game.runetek5.movement.collision.LocFootprints
import com.allabex.game.runetek5.movement.collision.ServerTileRules
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.network.packet.PacketEncoder

/**
 * Keyboard (WASD) movement of the local player. While the player is being driven from the
 * keyboard the client's own position leads: server moves of the local player are recorded as
 * the server's tile but not applied, click-to-walk is withheld and the movement keys are kept
 * out of chat and key-triggered interface actions. Test scripts can hold keys and steer through
 * the scripted entry points.
 */
object KeyboardMovement {

    /** Whether keyboard movement is on (obnoria.keyboardmovement, on unless "false"). */
    @JvmField
    var enabled: Boolean = System.getProperty("obnoria.keyboardmovement", "true").lowercase() != "false"

    /** True while the chat line is open for typing; movement keys then type instead of moving. */
    @JvmField
    var chatOpen = false

    private val MOVE_CHARS = charArrayOf('w', 'a', 's', 'd')
    private val MOVE_KEYS = setOf("W", "A", "S", "D")
    private const val SHIFT_CODE = 81

    /** How long driving lasts after the last movement input. */
    private const val DRIVE_HOLD_NS = 600_000_000L

    /** One tile in body units. */
    private const val TILE = 512.0

    private var scriptedKeys: Set<String> = emptySet()
    private var steerEast = 0.0
    private var steerNorth = 0.0
    private var steering = false

    private var rollRequested = false
    private var jumpRequested = false
    private var drivingUntilNs = 0L
    private var forced = false

    /** The local player's tile as last sent by the server, in scene coordinates. */
    private var serverX = -1
    private var serverY = -1
    private var serverMoveType = 0
    private var serverRelays = false

    private var lastEnterRecord: Any? = null

    /** The client's key codes of W, A, S and D (CanvasKeyRecorder's keyboard rows). */
    private val MOVE_CODES = mapOf("W" to 33, "A" to 48, "S" to 49, "D" to 50)

    /** The driven body and its tile rules while the keyboard drives; null otherwise. */
    private var body: CircleBody? = null
    private var rules: ServerTileRules? = null
    private var sentX = -1
    private var sentY = -1
    private var sentPace = 0
    private var bodyBaseX = 0
    private var bodyBaseY = 0

    private var sampleNs = 0L
    private var sampleX = 0.0
    private var sampleY = 0.0
    private var velocityX = 0.0
    private var velocityY = 0.0

    fun reset() {
        scriptedKeys = emptySet()
        steering = false
        rollRequested = false
        jumpRequested = false
        drivingUntilNs = 0L
        forced = false
        serverX = -1
        serverY = -1
        serverMoveType = 0
        serverRelays = false
        chatOpen = false
        body = null
        rules = null
        sentPace = 0
        sampleNs = 0L
        velocityX = 0.0
        velocityY = 0.0
    }

    /**
     * One logic pulse of keyboard movement: the held movement keys (camera-relative) move the
     * local player's body through the loc footprints and the tile walls, and each new tile stood
     * on, or a change of pace, goes to the server as a keyboard walk (pace 0 when the keys are
     * let go).
     */
    @JvmStatic
    fun pulse() {
        val player = PlayerUpdate.MY_PLAYER
        val region = Resource.mapRegion
        val typing = chatOpen || inputDialogOpen() || Console.isOpen()
        // Scripted keys count even while a text field is open. Real keys count only when nothing
        // is typing.
        val held = MOVE_CODES.keys.filterTo(HashSet()) { it in scriptedKeys || !typing && KeyRecorder.keyRecorder?.held(MOVE_CODES[it]!!) == true }
        var inputX = 0.0
        var inputZ = 0.0
        if (steering) {
            inputX = steerEast
            inputZ = steerNorth
        } else {
            // Each axis is -1, 0 or 1; opposite keys held together cancel.
            val forward = (if ("W" in held) 1 else 0) - (if ("S" in held) 1 else 0)
            val right = (if ("D" in held) 1 else 0) - (if ("A" in held) 1 else 0)
            // The camera's facing as CombatController.cameraYaw reads it: angle 0 looks north.
            val angle = ((16384 - Camera.camAngleY.toInt()) and 0x3fff) * Math.PI / 8192
            // At angle 0, W gives (0, 1), north, and D gives (1, 0), east.
            inputX = forward * Math.sin(angle) + right * Math.cos(angle)
            inputZ = forward * Math.cos(angle) - right * Math.sin(angle)
            // Normalised so diagonals are not faster: W+D gives length √2 and each part about
            // 0.707.
            val length = Math.hypot(inputX, inputZ)
            if (length > 0.0) {
                inputX /= length
                inputZ /= length
            }
        }
        val moving = enabled && (inputX != 0.0 || inputZ != 0.0)
        if (moving) {
            // Renewed on every pulse with input, so driving ends DRIVE_HOLD_NS after the last
            // input.
            keepDriving()
        }
        if (player != null) {
            // The roll key (Space, the roll mouse button) rolls toward the held keys' direction.
            if (rollRequested) CombatController.rollPressed(moving, inputX, inputZ)
            CombatController.cycle(player, enabled, moving, inputX, inputZ)
        }
        // Cleared on every pulse, with or without a player, so a roll request never carries over
        // to a later pulse.
        rollRequested = false
        if (player == null || region == null || !drives(player)) {
            // Dropping the body makes the next drive restart from the drawn position.
            body = null
            return
        }
        val base = region.baseCoordinates
        if (base.x != bodyBaseX || base.y != bodyBaseY) {
            // A new scene base (a region rebuild) moved the player; driving restarts from there.
            body = null
            bodyBaseX = base.x
            bodyBaseY = base.y
        }
        val coords = player.basePosition.coords
        val footprints = LocFootprints.ensureAround(region, player.plane.toInt(), coords.x.toDouble(), coords.z.toDouble(), CircleBody.QUERY_REACH)
        // The tile rules are made once and kept when the body is rebuilt.
        val tiles = rules ?: ServerTileRules(LocFootprints.flags).also { rules = it }
        val circle = body ?: CircleBody(footprints, tiles).also {
            // Driving starts where the player is drawn.
            it.place(coords.x.toDouble(), coords.z.toDouble())
            tiles.settleOn(it.x, it.z)
            // Forces a walk packet on the first pulse of a new body.
            sentX = -1
            body = it
        }
        // The body always tests against the footprints fetched on this pulse.
        circle.grid = footprints
        // The jump is handled before moving. It is sent only when Jump.canStart allows it, and a
        // refused request is still dropped.
        if (jumpRequested) {
            jumpRequested = false
            if (Jump.canStart(player)) {
                Jump.start(player)
                PacketEncoder.sendKeyboardJump()
            }
        }
        // Pace 0 stands, 1 walks, 2 runs and 3 sprints; sprint wins over the run key.
        val pace = if (!moving) 0 else if (sprintHeld()) 3 else if (KeyDownCommand.runKeyDown()) 2 else 1
        if (moving) {
            val fromX = circle.x
            val fromZ = circle.z
            // paceRate and MotionReport.encode both take pace + 1, not pace.
            val units = MotionReport.paceRate(pace + 1)
            // Order matters: the body first slides through the loc footprints, then the tile rules
            // clamp the crossing from the start point. The body is placed back where the tiles
            // ended, so both agree.
            circle.moveBy(inputX * units, inputZ * units)
            tiles.x = circle.x
            tiles.z = circle.z
            tiles.clampCrossing(fromX, fromZ)
            tiles.chooseReported()
            circle.place(tiles.x, tiles.z)
            // The height is kept; only the horizontal position follows the body.
            player.setBasePosition(tiles.x.toFloat(), coords.y, tiles.z.toFloat())
            // The reported tile, not the tile under the body, becomes the movement base.
            player.movementBaseX[0] = tiles.reportedX
            player.movementBaseY[0] = tiles.reportedY
            player.turn(CombatController.yawToward(inputX, inputZ).toInt(), true)
        }
        // Sent only on a change of tile or pace; letting go drops pace to 0 and sends one stop.
        if (tiles.reportedX != sentX || tiles.reportedY != sentY || pace != sentPace) {
            sentX = tiles.reportedX
            sentY = tiles.reportedY
            sentPace = pace
            // The packet carries absolute tiles: scene base plus scene tile.
            PacketEncoder.sendKeyboardWalk(base.x + sentX, base.y + sentY, pace)
            // The body's offset from the tile's centre (as the players' fine offsets are read);
            // with the server relaying motion, the gait goes too and a stop marks the rest point.
            val dx = Math.round(circle.x - (sentX * TILE + TILE / 2)).toInt()
            val dy = Math.round(circle.z - (sentY * TILE + TILE / 2)).toInt()
            if (serverRelays) {
                // The last two values are the rest point, sent only on a stop and 0 while moving.
                PacketEncoder.sendKeyboardMotion(base.x + sentX, base.y + sentY, dx, dy, MotionReport.encode(pace + 1), if (moving) 0 else dx, if (moving) 0 else dy)
            } else {
                PacketEncoder.sendKeyboardPosition(base.x + sentX, base.y + sentY, dx, dy)
            }
        }
    }

    /**
     * The game's keys while the movement keys drive (the chat line closed): Space dodges in free
     * combat ([DodgeBinding]) and C turns mouse-look on or off ([MouseLookBinding]); their typed
     * characters go nowhere else. True when [key] is taken.
     */
    fun takeKey(key: KeyRecord): Boolean {
        // While a text field owns the keys, nothing is taken and the field receives them.
        if (!enabled || fieldOwnsEscape()) return false
        val type = key.getType()
        when (DodgeBinding.keyAction(type, key.getCode(), key.getCharacter(), CombatController.freeMode(PlayerUpdate.MY_PLAYER, true))) {
            DodgeBinding.Action.DODGE -> requestRoll()
            DodgeBinding.Action.CONSUME -> {}
            // A type-0 record with the mouse-look key code toggles mouse-look. A type-3 record
            // with its typed character is only swallowed; any other key passes.
            DodgeBinding.Action.PASS -> if (type == 0 && key.getCode() == MouseLookBinding.CLIENT_KEY) MouseLook.toggle()
                else if (type != 3 || key.getCharacter().lowercaseChar() != MouseLookBinding.TYPED) return false
        }
        return true
    }

    /** Keeps the local player under keyboard control for a while longer. */
    fun keepDriving() {
        drivingUntilNs = System.nanoTime() + DRIVE_HOLD_NS
    }

    /** Test scripts: holds exactly these keys ("W", "A", "S", "D", "SHIFT", ...). */
    fun holdScripted(keys: Set<Any>) {
        // Keys are matched in upper case, so "w" and 'w' both hold W. Scripted steering is
        // cleared; steerScripted sets it again afterwards.
        scriptedKeys = keys.mapTo(HashSet()) { it.toString().uppercase() }
        steering = false
        if (scriptedKeys.any { it in MOVE_KEYS }) {
            keepDriving()
        }
    }

    /** Test scripts: drives toward (east, north) with the given keys held. */
    fun steerScripted(east: Double, north: Double, keys: Set<Any>) {
        holdScripted(keys)
        // Normalised, so (3, 4) steers (0.6, 0.8). A zero vector leaves steering off and only the
        // keys act.
        val length = Math.hypot(east, north)
        if (length > 0.0) {
            steerEast = east / length
            steerNorth = north / length
            steering = true
            keepDriving()
        }
    }

    fun scriptedRoll() {
        rollRequested = true
        keepDriving()
    }

    fun scriptedJump() {
        jumpRequested = true
        keepDriving()
    }

    /** The roll mouse button: asks for a roll on the next movement update. */
    fun requestRoll() {
        if (enabled) {
            rollRequested = true
            keepDriving()
        }
    }

    fun sprintHeld(): Boolean = "SHIFT" in scriptedKeys || KeyRecorder.keyRecorder?.held(SHIFT_CODE) == true

    /** True while [player] is the local player and is being driven from the keyboard. */
    fun drives(player: PlayerEntity?): Boolean =
        enabled && !forced && player != null && player === PlayerUpdate.MY_PLAYER &&
            (steering || scriptedKeys.any { it in MOVE_KEYS } || System.nanoTime() < drivingUntilNs)

    /** The tile server steps of [player] are counted from. */
    fun originX(player: PlayerEntity): Int =
        if (drives(player) && serverX >= 0) serverX else player.movementBaseX[0]

    fun originY(player: PlayerEntity): Int =
        if (drives(player) && serverY >= 0) serverY else player.movementBaseY[0]

    /**
     * The server moved [player] to (x, y). Returns whether the move is applied: always for other
     * players, and for the local player unless the keyboard is driving it (jumps and plane
     * changes are always applied).
     */
    fun serverMoved(player: PlayerEntity, x: Int, y: Int, jump: Boolean, planeOffset: Int): Boolean {
        if (player !== PlayerUpdate.MY_PLAYER) {
            return true
        }
        // The server's tile is recorded even when the move is not applied.
        serverX = x
        serverY = y
        // Read before forced is cleared, so the move that ends a forced movement is itself
        // applied.
        val driving = drives(player)
        forced = false
        return !driving || jump || planeOffset != 0
    }

    fun serverMoveType(player: PlayerEntity, moveType: Int) {
        if (player === PlayerUpdate.MY_PLAYER) {
            serverMoveType = moveType
        }
    }

    /** The server relays the player's fine motion to others. */
    fun serverRelaysMotion() {
        serverRelays = true
    }

    /** A forced movement (exact move) takes the player out of keyboard control until the next server move. */
    fun forcedMovement(player: PlayerEntity) {
        if (player === PlayerUpdate.MY_PLAYER) {
            forced = true
            drivingUntilNs = 0L
            steering = false
        }
    }

    /**
     * The driven player's absolute position and velocity (x, y, vx, vy in body units and body
     * units per second), or null when the keyboard is not driving.
     */
    fun predictionSample(nowNs: Long): DoubleArray? {
        val player = PlayerUpdate.MY_PLAYER ?: return null
        if (!drives(player)) {
            // Stopping drops the sample, so the next drive does not measure velocity across the
            // pause.
            sampleNs = 0L
            return null
        }
        val base = Resource.mapRegion?.baseCoordinates ?: return null
        val x = base.x * TILE + player.basePosition.coords.x
        val y = base.y * TILE + player.basePosition.coords.z
        // Velocity comes from consecutive samples. On a first sample or a clock that did not
        // advance, the last velocity is kept, or with steering it is one tile per second toward
        // the steer direction.
        if (sampleNs != 0L && nowNs > sampleNs) {
            val seconds = (nowNs - sampleNs) / 1_000_000_000.0
            velocityX = (x - sampleX) / seconds
            velocityY = (y - sampleY) / seconds
        } else if (steering) {
            velocityX = steerEast * TILE
            velocityY = steerNorth * TILE
        }
        sampleNs = nowNs
        sampleX = x
        sampleY = y
        return doubleArrayOf(x, y, velocityX, velocityY)
    }

    /**
     * An input dialog (amount, name or text entry) is open and owns the keyboard; these open in
     * the chat box's dialogue slot.
     */
    fun inputDialogOpen(): Boolean = Client.OPEN_INTERFACES?.get(CombatController.DIALOGUE_SLOT) != null

    /** Escape and enter belong to a text field rather than to the game. */
    fun fieldOwnsEscape(): Boolean = chatOpen || inputDialogOpen()

    fun allowsClickToWalk(): Boolean = !drives(PlayerUpdate.MY_PLAYER)

    private fun isMovementChar(c: Char): Boolean = c.lowercaseChar() in MOVE_CHARS

    /** Movement keys do not fire key-triggered interface actions while they drive the player. */
    fun suppressesKeyTrigger(keyCode: Int): Boolean {
        if (!enabled || chatOpen || inputDialogOpen()) {
            return false
        }
        // Only this cycle's pressed records are scanned; the key is suppressed only when its typed
        // character is w, a, s or d.
        for (i in 0 until Client.keyCachePointerPoss) {
            val record = Client.KEYS_PRESSED[i] ?: continue
            if (record.getCode() == keyCode && isMovementChar(record.getCharacter())) {
                return true
            }
        }
        return false
    }

    /**
     * Whether the typed key at [keyIndex] is kept from the chat input component. Enter opens and
     * closes the chat line; while it is closed the movement keys drive instead of typing.
     */
    fun blocksChatInput(componentHash: Int, keyIndex: Int): Boolean {
        if (!enabled || inputDialogOpen()) {
            return false
        }
        val record = Client.KEYS_PRESSED[keyIndex] ?: return false
        val c = record.getCharacter()
        if (c == '\n' || c == '\r') {
            // Each typed enter toggles once, however many components see it.
            if (lastEnterRecord !== record) {
                lastEnterRecord = record
                chatOpen = !chatOpen
            }
            // Enter is never kept from the component.
            return false
        }
        return !chatOpen && isMovementChar(c)
    }
}
