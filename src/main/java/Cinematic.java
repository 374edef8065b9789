/**
 * Cinematic script interpreter.
 *
 * <p>A cinematic is a set of binary tracks taken from {@link GameScreen#mapTiles}.
 * Each track starts with a type byte, and its last two bytes hold the offset of
 * its first command block. A command block is encoded as:
 * <pre>
 *   [short keyframe] [num-commands-byte] ([cmd-opcode] [args…])*
 * </pre>
 * Time advances in ticks of {@code 1000 / frameRateDivisor} milliseconds.
 *
 * <p>Opcodes 104 and 110 are handled inline; the other opcodes of 100 and
 * above are handled by {@link #runOpcode}.
 */
public final class Cinematic {
    // -----------------------------------------------------------------------
    // Timing constants
    // -----------------------------------------------------------------------

    /** Cinematic ticks per second. */
    private static int frameRateDivisor;

    /** Milliseconds between cinematic ticks = {@code 1000 / frameRateDivisor}. */
    private static int frameThreshold;

    static {
        frameRateDivisor = 15;
        // Integer division drops the fraction, so the threshold is 66 ms and fifteen ticks take
        // 990 ms rather than a full second.
        frameThreshold = 1000 / frameRateDivisor; // ~66 ms per tick
    }

    /** Argument byte length of each opcode from 100 on, read by {@link GameScreen#getOpcodeArgLength}. */
    static final byte[] opcodeArgLengths = {
        16, 4, 10, 4, 4, 4, 4, 2, 3, 4, 8, 4, 10, 4, 10, 1, 14, 12, 4
    };

    // -----------------------------------------------------------------------
    // Playback state
    // -----------------------------------------------------------------------

    /**
     * Set by {@link #pause()}, cleared by {@link #unpause()}, {@link #stop()}
     * and {@link #start}; returned by {@link #isFinished()}.
     */
    private boolean finished;

    /** Set by {@link #pause()}; while set and not {@link #skipping}, {@link #update} does nothing. */
    private boolean paused;

    /**
     * When set, a tick runs on every {@link #update} call without waiting for
     * the accumulator, and command 100 opens no dialog.
     */
    public boolean skipping;

    /** Set by event 0; makes {@link #stop()} restart the cinematic from tick 0. */
    private boolean restartFlag;

    /** Current tick within the timeline (−2 = ended, −1 = not started, 0+ = running). */
    public int time;

    /** Index into {@link GameScreen#mapTiles} of the running script; −1 = none. */
    public int index = -1;

    /** Per-track read cursor: byte offset into each track. */
    private int[] offsets;

    /** Entity used instead of the per-track UID lookups; {@code null} = look up by UID. */
    private Entity overrideEntity = null;

    /**
     * Set when a camera track switched the camera mode; {@link #stop()} then
     * releases the attached entities and restores camera mode 0.
     */
    private boolean cameraTrackActive = false;

    /** Accumulator for sub-tick millisecond remainders. */
    private int accumulator;

    /** Script index to switch to after the current tick; {@code -1} = none. */
    private int jumpToIndex = -1;

    // --- Entity spawning system (commands 101-103) ---

    /** Whether the spawn system is currently active (set by cmd 103). */
    private boolean spawnActive = false;

    /**
     * Set when command 101 had a zero flag: spawns are updated before the
     * timeline, and command 103 pauses playback.
     */
    private boolean waitForSpawns = false;

    /** Value from command 101, added to the spawned entities' sprite id and kept in their stat 14. */
    private int spawnOffset = -1;

    /** Number of spawned entity slots in use. */
    private int spawnCount = -1;

    /** Pool of spawned helper entities (max 10). */
    private Entity[] spawnedObjects;

    /** Per-slot lifespan value from command 102, compared with the entity's stat 16 when scoring. */
    private int[] spawnTimes;

    /** Per-slot [x, y] offset from the camera target, reapplied on every update. */
    private int[][] spawnPositions;

    /** Script id played when all spawned entities are gone and none had flag 4. */
    private int nextScene = -1;

    /** Script id played when all spawned entities are gone and one had flag 4. */
    private int failScene = -1;

    /** Set when a spawned entity has flag 4; makes {@link #updateSpawns} pick {@link #failScene}. */
    private boolean anyKilled = false;

    /** Score from spawned entities that got flag 3 (200 or 100 each). */
    private int score = 0;

    // -----------------------------------------------------------------------
    // Initialisation
    // -----------------------------------------------------------------------

    /**
     * Starts the cinematic for the given script index without an override
     * entity (tracks look up their entities by UID).
     *
     * @param scriptIndex  index into {@link GameScreen#mapTiles}
     */
    public final void play(int scriptIndex) {
        // start() leaves time at -1, which isPlaying() treats as not running, so nothing advances
        // until rewind() sets tick 0.
        this.start(scriptIndex, null);
    }

    /**
     * Core initialisation: records the entity override, resets the state and
     * reads each track's start offset into {@link #offsets}.
     */
    private void start(int scriptIndex, Entity overrideEntity) {
        // A non-null override makes track types 2 and 3, commands 44-46 and command 118 use this
        // entity instead of looking one up.
        this.overrideEntity = overrideEntity;
        this.time = -1;
        this.accumulator = 0;
        this.cameraTrackActive = false;
        this.restartFlag = false;
        this.skipping = false;
        this.finished = false;
        // start() always clears restartFlag, so a restart made by stop() happens once unless event
        // 0 runs again in the new pass.
        this.restartFlag = false;
        this.paused = false;

        // Scan all tracks to build the offsets array
        byte[][] tracks = GameScreen.mapTiles[scriptIndex];
        // Each cursor starts at the offset stored in its track's last two bytes. A track whose
        // stored offset already reaches those bytes counts as ended from the first tick.
        this.offsets = null;
        this.offsets = new int[tracks.length];
        for (int t = 0; t < tracks.length; ++t) {
            byte[] track = tracks[t];
            // The last 2 bytes of each track hold the offset of its first command block.
            this.offsets[t] = Draw.readShort(track, track.length - 2);
        }

        this.index = scriptIndex;
        Draw.log("start cinematic : " + GameScreen.mapOffsets[this.index]);
    }

    // -----------------------------------------------------------------------
    // Playback control
    // -----------------------------------------------------------------------

    /** Rewinds the cinematic to tick 0 and clears {@link #skipping}. */
    public final void rewind() {
        // Only the tick counter is reset; the track cursors and the accumulator keep their values.
        this.skipping = false;
        this.time = 0;
    }

    /**
     * Stops the cinematic: disables navigation, closes the active dialog
     * unless it is modal, releases the attached entities after a camera track
     * and terminates the timeline. If {@link #restartFlag} is set the
     * cinematic is immediately re-started from tick 0.
     */
    public final void stop() {
        // Navigation is disabled on every stop; event 1 is the only place here that enables it.
        GuiElement.setNavEnabled(false);

        // Close the active dialog unless it is modal
        if (GameScreen.activeDialog != null && !GameScreen.activeDialog.isModal()) {
            GameScreen.activeDialog.clearBuffers();
            GameScreen.activeDialog = null;
        }

        // Clearing finished reverses the flag set by pause(). Setting time to -2 makes isEnded()
        // true and stops update() from reading the offsets that may be nulled below.
        this.finished = false;
        this.skipping = false;
        this.time = -2;

        if (this.cameraTrackActive) {
            // An attached entity is released only when the player's bounds no longer overlap its
            // hit box. One that still overlaps keeps flag 0x40 and stays attached.
            if (Entity.attachedA != null && !Entity.overlaps(Entity.player.bounds, Entity.attachedA.hitBox)) {
                Entity.attachedA.removeFlags(0x40);
                Entity.attachedA = null;
            }
            if (Entity.attachedB != null && !Entity.overlaps(Entity.player.bounds, Entity.attachedB.hitBox)) {
                Entity.attachedB.removeFlags(0x40);
                Entity.attachedB = null;
            }
            GameScreen.setCameraMode(0);
        }

        // The restart calls start(), which resets time to -1, and then sets tick 0 directly so
        // playback continues without an external rewind().
        if (this.restartFlag) {
            this.accumulator = 0;
            this.finished = false;
            this.start(this.index, this.overrideEntity);
            this.time = 0;
        } else {
            // This is safe to null because time is now -2 and update() reads offsets only while
            // time is 0 or more.
            this.offsets = null;
            this.overrideEntity = null;
        }
    }

    /**
     * Suspends playback. The timeline stops advancing until
     * {@link #unpause()} is called, unless {@link #skipping} is set.
     */
    public final void pause() {
        // finished doubles as the pause flag, so isFinished() reports a pause, not the end of the
        // timeline.
        this.paused = true;
        this.finished = true;
    }

    /** Resumes playback after a {@link #pause()} call. */
    public final void unpause() {
        this.paused = false;
        this.finished = false;
    }

    /** Returns the flag set by {@link #pause()} and cleared by {@link #unpause()} and {@link #stop()}. */
    public final boolean isFinished() {
        return this.finished;
    }

    // -----------------------------------------------------------------------
    // Static query helpers
    // -----------------------------------------------------------------------

    /**
     * Maps a script id to its index in {@link GameScreen#mapTiles}.
     *
     * @param mapId  script id as listed in {@link GameScreen#mapOffsets}
     * @return the array index, or -1 if not found or {@code mapId ≤ 0}
     */
    public static int indexOfId(int mapId) {
        // Ids of zero or below never match. Otherwise the first matching entry wins in a linear
        // scan.
        if (mapId <= 0) return -1;
        for (int i = 0; i < GameScreen.mapOffsets.length; ++i) {
            if (GameScreen.mapOffsets[i] == mapId) return i;
        }
        return -1;
    }

    /** Returns {@code true} if this cinematic has started and not yet ended. */
    public final boolean isPlaying() {
        // Tick -1, set after start() and before rewind(), is neither playing nor ended.
        return index >= 0 && time >= 0;
    }

    public final boolean isEnded() {
        if (index < 0)
            return true;
        if (time == -2)
            return true;
        return false;
    }

    // -----------------------------------------------------------------------
    // Per-tick update
    // -----------------------------------------------------------------------

    /**
     * Called once per frame with the elapsed {@code delta} in milliseconds.
     *
     * <p>The delta is scaled by {@link Entity#timeScalePercent()} percent when
     * that is positive and not 100. A tick runs once the accumulator reaches
     * {@code frameThreshold}, or on every call while {@link #skipping}.
     * Spawned entities are updated before the timeline when {@link #waitForSpawns}
     * is set and after it otherwise.
     *
     * @param delta  milliseconds since the last frame
     */
    public final void update(int delta) {
        // With waitForSpawns set, spawns update before the pause check. This is what lets
        // updateSpawns() unpause the timeline after command 103 paused it.
        if (this.waitForSpawns) {
            this.updateSpawns();
        }

        // skipping overrides a pause, so a skipped cinematic keeps running through pauses.
        if (this.paused && !this.skipping) return;

        this.jumpToIndex = -1;
        // Entity resolved by commands 34 and 44-46; kept across tracks of this tick
        Entity commandEntity = null;

        // Tick -1 (started, not rewound) and -2 (stopped) both skip the timeline. Spawns may still
        // update below.
        if (this.index >= 0 && this.time >= 0) {
            int allTracksEnded = 1;
            byte[][] tracks = GameScreen.mapTiles[this.index];
            // tick holds the value before the increment below. All key-frame comparisons in this
            // pass use it, so the first pass after rewind() runs tick 0 and leaves time at 1.
            int tick = this.time;
            // Integer scaling, for example a 60 ms delta at 50 percent becomes 30 ms. A zero or
            // negative percentage leaves the delta unscaled.
            if (Entity.timeScalePercent() != 100 && Entity.timeScalePercent() > 0) {
                delta = delta * Entity.timeScalePercent() / 100;
            }

            // Tick accumulator: advance at 1000/15 ms per logical frame
            if (!this.skipping && this.accumulator < frameThreshold) {
                // The frame that brings the accumulator over the threshold only stores its delta.
                // The tick runs on the next call.
                this.accumulator += delta;
                return;
            }
            // The excess is carried over. With 40 ms frames the accumulator reads 40, then 80; the
            // third call ticks and leaves 80 - 66 + 40 = 54. While skipping, every call subtracts
            // 66, so the accumulator can go negative and must refill before normal ticks resume.
            this.accumulator -= frameThreshold;
            this.accumulator += delta;
            ++this.time;

            // ---- Iterate over all active tracks ----
            for (int t = 0; t < tracks.length; ++t) {
                // savedEntity is reset for every track, while commandEntity persists across all
                // tracks and commands of one tick.
                Entity savedEntity = null;
                byte[] track = tracks[t];
                // Once a cursor reaches the two trailing offset bytes, the track is finished and
                // is skipped, including its entity lookup.
                if (this.offsets[t] < track.length - 2) {

                    // Resolve which entity this track targets
                    byte trackType = track[0];
                    switch (trackType) {
                        case 1: // camera track
                            // The camera mode is set again on every tick in which a camera track
                            // still has blocks. cameraTrackActive tells stop() to restore mode 0.
                            GameScreen.setCameraMode(1);
                            this.cameraTrackActive = true;
                            break;

                        case 2: { // CTRACK OBJ LAYER — single entity by UID
                            short uid = Draw.readShort(track, 2);
                            if (this.overrideEntity != null) {
                                savedEntity = this.overrideEntity;
                            } else {
                                savedEntity = Entity.findByUid(uid);
                            }
                            // On first tick, clear render-enable bits
                            if (tick == 0 && savedEntity != null) {
                                // Only on tick 0; the low two status bits are also the ones
                                // commands 23/63 and 24/64 apply again when the entity has a
                                // sprite.
                                savedEntity.statusFlags &= ~0x3;
                            }
                            if (savedEntity == null) {
                                Draw.log("unknow uid=" + uid + " in CTRACK OBJ LAYER");
                            }
                            break;
                        }

                        case 3: { // SI — composite UID from entity UID, script index and track index
                            // For example, uid 5 in script 3, track 2 gives 5 * 65536 + 3 * 256 +
                            // 2 = 328450. The track index occupies the low 8 bits.
                            int compositeUid = (Draw.readShort(track, 2) << 16) + (this.index << 8) + t;
                            if (this.overrideEntity != null) {
                                savedEntity = this.overrideEntity;
                            } else {
                                savedEntity = Entity.findByUid(compositeUid);
                            }
                            if (savedEntity == null) {
                                Draw.log("unknow uid=" + compositeUid + " in SI");
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // targetFrame stays -1 unless a position command in this block is at or before
                    // its key frame. The interpolation below is skipped in that case.
                    int pos = this.offsets[t];
                    int posX = 0;
                    int posY = 0;
                    short targetFrame = -1;

                    // Read the key-frame time (16-bit)
                    short keyFrame = (short) ((track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8));
                    // The key frame is little-endian and signed, so stored values above 32767 read
                    // as negative and count as already reached. The command count is a signed
                    // byte, so a stored count of 128 or more reads negative and runs no commands.
                    pos += 2;

                    // Read the number of sub-commands at this key-frame
                    int numcmds = track[pos++];

                    // ---- Process each sub-command ----
                    for (int cmd = 0; cmd < numcmds; ++cmd) {
                        // Opcodes are read unsigned, 0-255. Every command must consume exactly its
                        // argument bytes, or the next opcode is read from the wrong offset.
                        int opcode = track[pos++] & 0xFF;

                        // Command 104: ramp stat 10 of the entity with the given id
                        // toward the target value; the entity becomes the track's entity.
                        if (opcode == 104) {
                            // The track's entity is replaced even when the id is 0 or not found,
                            // so later commands and the interpolation of this block then have no
                            // entity.
                            savedEntity = null;
                            short entityUID = Draw.readShort(track, pos);
                            if (entityUID > 0) {
                                savedEntity = Entity.findById(entityUID);
                            }
                            pos += 2;
                            short finalSpeed = Draw.readShort(track, pos);
                            pos += 2;
                            // The ramp runs on every tick until the key frame because the cursor
                            // stays on this block until then. Each step covers 1/frameCount of the
                            // remaining gap and lands exactly on the target at the key frame.
                            // Example: from 100 toward 40 starting two ticks early, 100 + (-60) /
                            // 3 = 80, then 80 + (-40) / 2 = 60, then 60 + (-20) / 1 = 40.
                            if (tick <= keyFrame) {
                                int frameCount = (keyFrame - tick) + 1;
                                if (savedEntity != null) {
                                    // A negative stat 10 is treated as 100 before ramping.
                                    if (savedEntity.stats[10] < 0) {
                                        savedEntity.stats[10] = 100;
                                    }
                                    savedEntity.stats[10] += (finalSpeed - savedEntity.stats[10]) / frameCount;
                                }
                            }
                            continue;
                        }

                        // Command 110: ramp the player's vars[11..14] toward four targets.
                        if (opcode == 110) {
                            short dashSpeed = Draw.readShort(track, pos);
                            pos += 2;
                            short jumpHeight = Draw.readShort(track, pos);
                            pos += 2;
                            short gravity = Draw.readShort(track, pos);
                            pos += 2;
                            short friction = Draw.readShort(track, pos);
                            pos += 2;
                            if (tick <= keyFrame) {
                                int frameCount = (keyFrame - tick) + 1;
                                // This uses the same ramp as command 104, applied to four player
                                // vars at once. It runs every tick up to the key frame, whereas
                                // runOpcode acts only on the key frame itself.
                                Entity.player.vars[11] += (dashSpeed - Entity.player.vars[11]) / frameCount;
                                Entity.player.vars[12] += (jumpHeight - Entity.player.vars[12]) / frameCount;
                                Entity.player.vars[13] += (gravity - Entity.player.vars[13]) / frameCount;
                                Entity.player.vars[14] += (friction - Entity.player.vars[14]) / frameCount;
                                // Any ramp step clears the player's input block.
                                if (Entity.player.inputBlocked) {
                                    Entity.player.inputBlocked = false;
                                }
                            }
                            continue;
                        }

                        // pos advances by the opcode's table length whether or not the command
                        // runs this tick. Entry i of opcodeArgLengths belongs to opcode 100 + i,
                        // for example 100 takes 16 bytes (eight shorts) and 114 takes 10 (two ints
                        // and two bytes). runOpcode's own pos changes never reach this cursor.
                        if (opcode >= 100) {
                            pos += runOpcode(opcode, track, pos, tick, keyFrame);
                            continue;
                        }

                        switch (opcode) {
                            // ---- 11/12/21/41/61: Camera / entity position ----
                            case 11:
                            case 12:
                            case 21:
                            case 41:
                            case 61: {
                                short targetX = (short) ((track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8));
                                pos += 2;
                                short targetY = (short) ((track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8));
                                pos += 2;

                                if (tick <= keyFrame) {
                                    posX = targetX;
                                    posY = targetY;

                                    // Opcode 12 treats the target as a screen centre and shifts it
                                    // by half the base screen size to get the top-left corner.
                                    if (opcode == 12) {
                                        posX -= GameScreen.baseWidth / 2;
                                        posY -= GameScreen.baseHeight / 2;
                                    }

                                    // Cases 11/12 clamp to the layer bounds
                                    if (opcode == 11 || opcode == 12) {
                                        // The offset removes half of the difference between canvas
                                        // size and base size before clamping to the layer 4
                                        // extent.
                                        int rawX = posX - (GameScreen.canvasWidth - GameScreen.baseWidth) / 2;
                                        int rawY = posY - (GameScreen.canvasHeight - GameScreen.baseHeight) / 2;
                                        int layerW = MediaPlayerManager.getLayerWidth(4) - 240;
                                        int layerH = MediaPlayerManager.getLayerHeight(4) - 320;
                                        posX = Entity.clamp(rawX, layerW);
                                        posY = Entity.clamp(rawY, layerH);
                                    }

                                    // Setting targetFrame enables the interpolation after the
                                    // command loop, which moves 1/(keyFrame - tick + 1) of the way
                                    // per tick.
                                    targetFrame = keyFrame;
                                }
                                break;
                            }

                            // ---- 22/62: Set animation ----
                            case 22:
                            case 62: {
                                short animId = Draw.readShort(track, pos);
                                byte loopFlag = Draw.readByte(track, pos + 2);
                                pos += 3;
                                // With `keyFrame <= tick`, a block first reached after its key
                                // frame still runs once. The cursor then moves past it, so it does
                                // not repeat.
                                if (keyFrame <= tick) {
                                    if (savedEntity != null && savedEntity.getSprite() != null) {
                                        // A loop flag of 0 passes 1 and any other value passes -1.
                                        savedEntity.setAnimation(animId, loopFlag == 0 ? 1 : -1);
                                        if (savedEntity == Entity.player && savedEntity.lockedInput) {
                                            savedEntity.lockedInput = false;
                                        }
                                    }
                                }
                                break;
                            }

                            // ---- 23/63: Set flags ----
                            case 23:
                            case 63: {
                                int flags = Draw.readInt(track, pos);
                                pos += 4;
                                if (keyFrame <= tick && savedEntity != null) {
                                    savedEntity.statusFlags |= flags;
                                    if (savedEntity.getSprite() != null) {
                                        savedEntity.statusFlags |= (flags & 0x3);
                                    }
                                }
                                break;
                            }

                            // ---- 24/64: Clear flags ----
                            case 24:
                            case 64: {
                                int flags = Draw.readInt(track, pos);
                                pos += 4;
                                if (keyFrame <= tick && savedEntity != null) {
                                    savedEntity.statusFlags &= ~flags;
                                    if (savedEntity.getSprite() != null) {
                                        savedEntity.statusFlags &= ~(flags & 0x3);
                                    }
                                }
                                break;
                            }

                            // ---- 29: Set entity stat ----
                            case 29: {
                                short statIdx = Draw.readShort(track, pos);
                                short value = Draw.readShort(track, pos + 2);
                                pos += 4;
                                if (keyFrame <= tick && savedEntity != null) {
                                    savedEntity.stats[statIdx] = value;
                                }
                                break;
                            }

                            // ---- 31: Set entity event ----
                            case 31: {
                                short state = Draw.readShort(track, pos);
                                pos += 2;
                                if (keyFrame <= tick && savedEntity != null) {
                                    savedEntity.setEvent(state);
                                }
                                break;
                            }

                            // ---- 32/33: Clear/set bit of stat 6 ----
                            case 32: { // clear bit
                                short bit = Draw.readShort(track, pos);
                                pos += 2;
                                if (keyFrame <= tick && savedEntity != null) {
                                    // Java uses only the low five bits of an int shift count, for
                                    // example bit 3 gives mask 8 and bit 35 also gives mask 8.
                                    savedEntity.stats[6] &= ~(1 << bit);
                                }
                                break;
                            }

                            case 33: { // set bit
                                short bit = Draw.readShort(track, pos);
                                pos += 2;
                                if (keyFrame <= tick && savedEntity != null) {
                                    savedEntity.stats[6] |= 1 << bit;
                                }
                                break;
                            }

                            // ---- 34: Link two entities ----
                            case 34: {
                                short uid = Draw.readShort(track, pos);
                                pos += 2;
                                if (keyFrame <= tick) {
                                    // The entity found here stays in commandEntity and suppresses
                                    // the next command 44-49 of the same tick, even on a later
                                    // track.
                                    commandEntity = Entity.findByUid(uid);
                                    if (savedEntity != null && commandEntity != null) {
                                        savedEntity.setLinked(commandEntity);
                                    }
                                }
                                break;
                            }

                            // ---- 42: Trigger event ----
                            case 42: {
                                short eventId = Draw.readShort(track, pos);
                                pos += 2;
                                // The event fires only when the tick equals the key frame exactly,
                                // so a block first read after its key frame skips the event.
                                if (keyFrame == tick) {
                                    this.runEvent(eventId);
                                }
                                break;
                            }

                            // ---- 44/45/46/47/48/49: Level command ----
                            case 44:
                            case 45:
                            case 46:
                            case 47:
                            case 48:
                            case 49: {
                                // Determine argument count from opcode
                                int numArgs = (opcode - 44) % 3 + 1;

                                // Commands 44-46 first name an entity
                                if (opcode <= 46) {
                                    int uid = (track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                    if (this.overrideEntity != null) {
                                        commandEntity = this.overrideEntity;
                                    } else {
                                        commandEntity = Entity.findByUid(uid);
                                    }
                                }

                                // Read up to 3 argument shorts
                                int action = -1, param1 = -1, param2 = -1;
                                // Opcodes 44/47 take one argument, 45/48 two and 46/49 three;
                                // 44-46 also read a uid first. Arguments are read unsigned,
                                // 0-65535. Every argument is read before the early breaks below so
                                // the cursor stays aligned. 47-49 are also suppressed by an entity
                                // left over from command 34 or 44-46 earlier in the tick, and with
                                // an override entity 44-46 never run.
                                if (numArgs >= 1) {
                                    action = (track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }
                                if (numArgs >= 2) {
                                    param1 = (track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }
                                if (numArgs >= 3) {
                                    param2 = (track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }

                                // A resolved entity is only cleared; the command runs when none is set
                                if (commandEntity != null) {
                                    commandEntity = null;
                                    break;
                                }
                                if (keyFrame != tick) {
                                    break;
                                }

                                switch (numArgs) {
                                    case 3:
                                        switch (action) {
                                            case 0: {
                                                Entity e = Entity.findByUid(param1);
                                                if (e != null) {
                                                    // The event value is also stored in stat 9,
                                                    // truncated to a short.
                                                    e.setEvent(param2);
                                                    e.stats[9] = (short) param2;
                                                }
                                                break;
                                            }

                                            case 1: {
                                                Entity e = Entity.findByUid(param1);
                                                int idx;
                                                if (e != null && (idx = Cinematic.indexOfId(param2)) >= 0) {
                                                    // The entity gets its own Cinematic, started and
                                                    // rewound to tick 0. It runs independently of this
                                                    // one and has no override entity.
                                                    e.cinematic = new Cinematic();
                                                    e.cinematic.start(idx, null);
                                                    e.cinematic.rewind();
                                                }
                                                break;
                                            }

                                            case 2:
                                                // The target array is null, so these writes throw a NullPointerException
                                                ((int[]) null)[0] = ((int[]) null)[0];
                                                ((int[]) null)[1] = ((int[]) null)[1];
                                                ((int[]) null)[0] = param1;
                                                ((int[]) null)[1] = param2;
                                                if (param1 == 0 && param2 == 0) {
                                                    break;
                                                }
                                                Entity.player.setState(64);
                                                break;

                                            case 4: {
                                                Entity e = Entity.findByUid(param1);
                                                if (e != null) {
                                                    e.scriptParam = param2;
                                                }
                                                break;
                                            }

                                            default:
                                                break;
                                        }
                                        break;

                                    case 2:
                                        switch (action) {
                                            case 0:
                                                Entity.setupPlayer(param1);
                                                break;
                                            case 1:
                                                Entity.releaseAttached();
                                                break;
                                            case 2: {
                                                Entity e = Entity.findByUid(param1);
                                                if (e != null) {
                                                    e.reset();
                                                }
                                                break;
                                            }
                                            case 3: {
                                                Entity e = Entity.findByUid(param1);
                                                if (e != null) {
                                                    e.halt();
                                                }
                                                break;
                                            }
                                            case 4: {
                                                Entity e = Entity.findByUid(param1);
                                                if (e != null) {
                                                    e.resume();
                                                }
                                                break;
                                            }
                                            case 5:
                                                // Energy is reduced by param1 through
                                                // Draw.clampValue with bound 1, and the screen
                                                // shakes.
                                                GameScreen.levelPlayer.energy =
                                                        Draw.clampValue(GameScreen.levelPlayer.energy - param1, 1);
                                                GameScreen.setShakeOn();
                                                break;
                                            case 6: {
                                                Entity e = Entity.findByUid(param1);
                                                Entity.player.lockTarget = e;
                                                break;
                                            }
                                            case 7:
                                                Entity.player.setState(param1);
                                                break;
                                            case 9:
                                                // Any nonzero parameter locks the camera.
                                                if (param1 == 0) {
                                                    GameScreen.cameraLocked = false;
                                                } else {
                                                    GameScreen.cameraLocked = true;
                                                }
                                                break;
                                            case 10:
                                                // param1 = seconds; 0 = cancel timer
                                                if (param1 > 0) {
                                                    Entity.timerSource = RmsSaveManager.stepCount;
                                                    Entity.timerDuration = param1 * 1000;
                                                } else {
                                                    Entity.timerSource = 0;
                                                    Entity.timerDuration = 0;
                                                }
                                                break;
                                            case 13: {
                                                Entity ent = Entity.findByUid(param1);
                                                if (ent == null) break;
                                                ent.setState(1);
                                                if (ent.waypoint != null) {
                                                    // A waypoint with zero speed is replaced by its
                                                    // successor before the rate is computed.
                                                    if (ent.waypoint.speed == 0) {
                                                        ent.waypoint = Point.lookup(ent.waypoint.nextId);
                                                    }
                                                    // Speed squared over twice the distance is the
                                                    // constant rate that brings that speed to zero over
                                                    // that distance. A result of 0 is replaced by 1, so
                                                    // vars[1] is never 0 here.
                                                    ent.vars[1] = Draw.toFixedValue(ent.waypoint.speed) * Draw.toFixedValue(ent.waypoint.speed)
                                                            / (2 * Entity.hypot(ent.waypoint.targetX - ent.x, ent.waypoint.targetY - ent.y));
                                                    if (ent.vars[1] == 0) ent.vars[1] = 1;
                                                }
                                                Entity.player.setState(64);
                                                break;
                                            }
                                            case 14:
                                                // Only the value 1 locks the controls; any other
                                                // value unlocks them.
                                                if (param1 == 1) {
                                                    Entity.player.controlsLocked = true;
                                                } else {
                                                    Entity.player.controlsLocked = false;
                                                }
                                                break;
                                            case 15: {
                                                Entity e = Entity.findByUid(param1);
                                                GameScreen.setCameraMode(3);
                                                GameScreen.trackedEntity = e;
                                                break;
                                            }
                                            case 16:
                                                // A parameter of 0 freezes the player; any other
                                                // value unfreezes.
                                                Entity.player.setFrozen(param1 == 0);
                                                break;
                                            case 17:
                                                GameScreen.shakeX = param1;
                                                break;
                                            case 20:
                                                // Shifted by 8 bits, so 3 becomes 768, while shakeX
                                                // above stores param1 unshifted.
                                                GameScreen.shakeY = param1 << 8;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;

                                    case 1:
                                        switch (action) {
                                            case 0:
                                                GameScreen.setShakeOn();
                                                break;
                                            case 1:
                                                GameScreen.setShakeOff();
                                                break;
                                            case 2:
                                                Entity.player.respawn();
                                                Entity.player.finish();
                                                break;
                                            case 3:
                                                GameScreen.clearSpawnFlag();
                                                break;
                                            case 4:
                                                Entity.player.playEmote(3, null);
                                                Entity.readyFlag = true;
                                                break;
                                            case 5:
                                                Entity.toggleFlag = !Entity.toggleFlag;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    } // end sub-command loop

                    // Bail immediately if a sub-command ended the cinematic
                    if (this.isEnded()) return;

                    // Update the track's read cursor
                    if (keyFrame == tick) {
                        // The cursor passes a block only once the tick reaches its key frame.
                        // Until then the same block is read again each tick, which is what drives
                        // the ramps and interpolation.
                        this.offsets[t] = pos;
                    } else if (keyFrame < tick) {
                        this.offsets[t] = pos;
                    }

                    // One track with blocks left keeps the cinematic alive. Tracks skipped at the
                    // top of the loop leave the flag unchanged.
                    if (this.offsets[t] < track.length - 2) {
                        allTracksEnded = 0;
                    }

                    // ---- Fixed-point interpolation for smooth camera/entity movement ----
                    if (targetFrame >= 0) {
                        // All positions use 8 fractional bits. For example, a target of 100 is
                        // 25600; from 20000 with two ticks left, the camera moves (25600 - 20000)
                        // / 2 = 2800 to 22800. The divisor is at least 1 because targetFrame is
                        // only set when tick <= keyFrame.
                        if (trackType == 1) {
                            // Camera track: move the camera target toward the position
                            int scaledX = posX << 8;
                            int scaledY = posY << 8;
                            GameScreen.cameraTargetX += (scaledX - GameScreen.cameraTargetX) / (targetFrame - tick + 1);
                            GameScreen.cameraTargetY += (scaledY - GameScreen.cameraTargetY) / (targetFrame - tick + 1);
                        } else if (savedEntity != null && !this.paused) {
                            // Entity interpolation is skipped while paused, which happens only
                            // when skipping keeps the timeline running.
                            int deltaX = ((posX << 8) - savedEntity.x) / (targetFrame - tick + 1);
                            int deltaY = ((posY << 8) - savedEntity.y) / (targetFrame - tick + 1);
                            savedEntity.setPosition(savedEntity.x + deltaX, savedEntity.y + deltaY);
                            savedEntity.addFlags(0x100000);
                            if (savedEntity == Entity.player) {
                                Entity.player.markGround();
                            }
                        }
                    }
                }
            }

            // ---- Post-tick: handle jump to another script ----
            if (this.jumpToIndex != -1) {
                // The jump stops this script, starts the target and rewinds it. It then runs the
                // new script's first tick in the same frame with Draw.restartFrame as the delta.
                this.stop();
                this.start(this.jumpToIndex, null);
                this.rewind();
                this.jumpToIndex = -1;
                this.update(Draw.restartFrame);
            } else if (allTracksEnded != 0) {
                // With restartFlag set, stop() starts the same script again at tick 0 instead of
                // ending it.
                this.stop();
            }
        }

        // Otherwise the spawn system runs after the timeline update
        if (!this.waitForSpawns) {
            this.updateSpawns();
        }
    }

    // -----------------------------------------------------------------------
    // Cinematic event dispatch (command 42)
    // -----------------------------------------------------------------------

    /**
     * Executes a level-control event triggered by command 42.
     *
     * @param eventId  the event type constant to execute
     */
    private void runEvent(int eventId) {
        switch (eventId) {
            case 0:
                // Restart this cinematic when it stops
                this.restartFlag = true;
                break;

            case 1:
                if (GameScreen.levelLoaded) {
                    // Before the level is loaded, this event enables navigation instead of
                    // skipping.
                    this.skipping = true;
                } else {
                    GuiElement.setNavEnabled(true);
                }
                break;

            case 2:
                GameScreen.setPaused();
                break;

            case 3:
                GameScreen.clearPaused();
                break;

            case 4:
                Entity.player.respawn();
                Entity.player.finish();
                break;

            case 5:
                GameScreen.restartRequested = true;
                break;

            case 6:
                GameScreen.exitRequested = true;
                break;

            case 7:
                GameScreen.startFadeIn();
                break;

            case 8:
                GameScreen.startFade();
                break;

            case 9:
                GameScreen.fadeInFast();
                break;

            case 10:
                GameScreen.stopSoundSlots();
                break;

            case 11:
                GameScreen.scrollCheck = true;
                break;

            case 12:
                GameScreen.scrollCheck = false;
                GameScreen.scrollFlag = false;
                GameScreen.atStart = false;
                GameScreen.scrollDone = true;
                break;

            case 14:
                break;

            case 15:
                Entity.player.lock(true);
                break;

            case 16:
                GameScreen.fadeOut();
                break;

            case 17:
                GameScreen.resetShake();
                break;

            case 18:
                // This runs only while bit 0x40 is set and clears the bit, so repeated events do
                // nothing until the bit is set again.
                if ((GameScreen.flagMask & 0x40) != 0) {
                    GameScreen.flagMask &= ~0x40;
                    Entity.clearEnemyShots();
                    GameScreen.playSoundNow(6);
                }
                break;

            // Put every entity of kind 29 whose stat 12 is 7-10 into state 3,
            // attaching an effect entity when stat 13 names one.
            case 19:
                for (int i = 0; i < Entity.entityCount; ++i) {
                    // 0x1D is kind 29 and 0xC is stat 12. Stat 13 (0xD) holds the animation for
                    // the attached effect, and -1 means no effect.
                    if (Entity.entities[i].type == 0x1D
                            && Entity.entities[i].stats[0xC] >= 7
                            && Entity.entities[i].stats[0xC] <= 10) {
                        Entity.entities[i].setState(3);
                        GameScreen.playSoundNow(70);
                        if (Entity.entities[i].stats[0xD] != -1) {
                            Entity effect = Entity.createEntity(1, 0, 0, 0x23, -1,
                                    Entity.entities[i].stats[0xD],
                                    Entity.entities[i].layer, 100);
                            effect.setAnimWithFlag(Entity.entities[i].stats[0xD], 1, true);
                            effect.setPosition(Entity.entities[i].x, Entity.entities[i].y);
                            Entity.entities[i].attachTo(effect);
                        }
                    }
                }
                break;

            case 20:
                if (Entity.lastEffect != null) {
                    Entity.lastEffect.reset();
                    Entity.lastEffect = null;
                }
                break;

            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Spawn system (commands 101: init, 102: spawn, 103: start)
    // -----------------------------------------------------------------------

    /**
     * Processes the spawn system for this frame.
     *
     * <ol>
     *   <li>Moves the spawned entities with the camera target.</li>
     *   <li>Removes entities with flag 4 (setting {@link #anyKilled}) or
     *       flag 3 (adding to {@link #score}).</li>
     *   <li>When no entity is left, plays {@link #failScene} if any had
     *       flag 4, else {@link #nextScene}, and resets the spawn state.</li>
     * </ol>
     */
    private void updateSpawns() {
        // Without command 103, or after a transition has reset the state, no spawn work happens.
        if (!this.spawnActive) return;

        int alive = 0;
        for (int i = 0; i < this.spawnCount; ++i) {
            if (this.spawnedObjects[i] == null) continue;
            // alive counts slots that are filled when the pass starts, including ones emptied in
            // this pass. The scene transition therefore happens on the first call after the last
            // slot was emptied.
            ++alive;

            // Follow the camera offset each frame
            this.spawnedObjects[i].setPosition(
                    GameScreen.cameraTargetX + Draw.toFixedValue(this.spawnPositions[i][0]),
                    GameScreen.cameraTargetY + Draw.toFixedValue(this.spawnPositions[i][1]));

            // Flag 4 is checked first, so an entity with both flags counts as killed and scores
            // nothing.
            if (this.spawnedObjects[i].hasFlag(4)) {
                this.anyKilled = true;
            } else if (this.spawnedObjects[i].hasFlag(3)) {
                // Double score when half the lifespan is above the entity's stat 16
                if (this.spawnTimes[i] / 2 > this.spawnedObjects[i].stats[0x10]) {
                    // For example, lifespan 60 with stat 16 at 20 gives 30 > 20 and scores 200.
                    // With stat 16 at 30 or more it scores 100.
                    this.score += 200;
                } else {
                    this.score += 100;
                }
            } else {
                continue;  // Neither flag — keep the entity
            }

            this.spawnedObjects[i] = null;
        }

        // If any entity had flag 4, destroy the remaining ones without it
        if (this.anyKilled) {
            // Destroyed entities keep their slots here. Only flag 3 or 4 on a later pass empties
            // them.
            for (int i = 0; i < this.spawnCount; ++i) {
                if (this.spawnedObjects[i] != null && !this.spawnedObjects[i].hasFlag(4)) {
                    this.spawnedObjects[i].destroy();
                }
            }
        }

        // All entities gone — time to transition to the next scene
        if (alive == 0) {
            // Both branches unpause, which reverses the pause command 103 sets when waitForSpawns
            // is on. An id that indexOfId cannot find plays nothing.
            if (this.anyKilled) {
                this.unpause();
                int failIndex = Cinematic.indexOfId(this.failScene);
                if (failIndex >= 0) GameScreen.playTrack(failIndex, true);
            } else {
                this.unpause();
                int nextIndex = Cinematic.indexOfId(this.nextScene);
                if (nextIndex >= 0) GameScreen.playTrack(nextIndex, true);
            }

            // Reset spawn state
            this.spawnActive   = false;
            this.spawnOffset   = -1;
            // Count 0 and spawnActive false keep later calls from touching the nulled arrays until
            // commands 101 and 103 run again.
            this.spawnCount    = 0;
            this.spawnedObjects = null;
            this.spawnTimes    = null;
            this.spawnPositions = null;
        }
    }

    // -----------------------------------------------------------------------
    // Command dispatching (opcodes ≥ 100)
    // -----------------------------------------------------------------------

    /**
     * Runs a command with an opcode of 100 or above when {@code tick} is its
     * key frame.
     *
     * @return the byte length of the command's arguments, from
     *         {@link GameScreen#getOpcodeArgLength}
     */
    private int runOpcode(int rawOpcode, byte[] track, int pos, int tick, int keyFrame) {
        // Look up the argument byte size for this opcode
        int argLen = GameScreen.getOpcodeArgLength(rawOpcode);

        // Only execute the command when this is its key-frame
        if (tick != keyFrame) return argLen;

        // The argument length is returned for every tick, so the caller's cursor advances even
        // when the command does not run. pos here is local, so any change to it stays inside this
        // method.
        switch (rawOpcode) {
            // ---- 100: Open dialog ----
            case 100:
                // While skipping no dialog opens, but the bytes are still consumed through the
                // returned length.
                if (!this.skipping) {
                    short textId = Draw.readShort(track, pos);
                    pos += 2;
                    // Three shorts between the text id and the box coordinates are skipped unread.
                    pos += 2;
                    pos += 2;
                    short boxX = Draw.readShort(track, pos);
                    pos += 2;
                    short boxY = Draw.readShort(track, pos);
                    pos += 2;
                    short boxWidth = Draw.readShort(track, pos);
                    pos += 2;
                    short boxHeight = Draw.readShort(track, pos);
                    pos += 2;
                    short boxFlags = Draw.readShort(track, pos);
                    // Replace the active dialog
                    GameScreen.activeDialog = null;
                    GameScreen.activeDialog = new MessageBox();
                    GameScreen.activeDialog.showText(textId, boxX, boxY, boxWidth, boxHeight, boxFlags);
                }
                break;

            // ---- 101: Configure spawn pattern ----
            case 101: {
                short offset = Draw.readShort(track, pos);
                pos += 2;
                short loopFlag = Draw.readShort(track, pos);
                this.spawnOffset = offset;
                this.spawnCount  = 0;
                // This only prepares up to ten slots and clears the count. Spawned entities are
                // updated only after command 103 sets spawnActive.
                this.spawnedObjects  = new Entity[10];
                this.spawnTimes      = new int[10];
                this.spawnPositions  = new int[10][2];
                // A zero flag makes spawns update before the timeline and makes command 103 pause
                // playback until every spawn is gone.
                this.waitForSpawns = (loopFlag == 0);
                break;
            }

            // ---- 102: Spawn & configure a helper entity ----
            case 102: {
                // The tick value is stored on Entity first because it is part of the sprite id
                // below: 70 + ticks + spawnOffset.
                Entity.ticks = GameScreen.getTicks();

                short spawnX   = Draw.readShort(track, pos);
                pos += 2;
                short spawnY   = Draw.readShort(track, pos);
                pos += 2;
                short objectId = Draw.readShort(track, pos);
                pos += 2;
                short lifespan = Draw.readShort(track, pos);
                pos += 2;
                short variant  = Draw.readShort(track, pos);

                // Commands beyond ten slots are ignored, though their bytes are still consumed.
                if (this.spawnCount < 10) {
                    // Record the offset for per-frame camera-follow correction
                    this.spawnPositions[this.spawnCount][0] = spawnX;
                    this.spawnPositions[this.spawnCount][1] = spawnY;

                    int worldX = GameScreen.cameraTargetX + Draw.toFixedValue(spawnX);
                    int worldY = GameScreen.cameraTargetY + Draw.toFixedValue(spawnY);

                    this.spawnedObjects[this.spawnCount] = Entity.createEntity(
                            2, worldX, worldY, 15, -1,
                            70 + Entity.ticks + this.spawnOffset, 200, 100);

                    // Store spawn metadata in entity stats
                    this.spawnedObjects[this.spawnCount].stats[0xe] = (short) this.spawnOffset;
                    this.spawnedObjects[this.spawnCount].stats[0xf] = objectId;
                    this.spawnedObjects[this.spawnCount].stats[0x10] = lifespan;
                    this.spawnedObjects[this.spawnCount].stats[0x11] = variant;
                    this.spawnedObjects[this.spawnCount].setState(0);
                    this.spawnedObjects[this.spawnCount].removeFlags(0x80);

                    this.spawnTimes[this.spawnCount] = lifespan;
                    ++this.spawnCount;
                }
                break;
            }

            // ---- 103: Start spawn system; register success/fail scenes ----
            case 103: {
                short next = Draw.readShort(track, pos);
                pos += 2;
                short fail = Draw.readShort(track, pos);
                this.nextScene   = next;
                this.failScene   = fail;
                // If command 101 did not run since the last reset, spawnCount is -1 or 0. The next
                // updateSpawns() then finds nothing alive and plays nextScene at once.
                this.spawnActive   = true;
                this.anyKilled = false;
                this.score     = 0;
                if (this.waitForSpawns) {
                    // pause() also sets finished, so isFinished() reports true until the spawns
                    // resolve.
                    this.pause();
                }
                break;
            }

            // ---- 105/106: Set/clear a flag bit on an entity ----
            case 105:   // set bit
            case 106: { // clear bit
                Entity target = null;
                short uid = Draw.readShort(track, pos);
                if (uid > 0) target = Entity.findById(uid);
                pos += 2;
                short bitIndex = Draw.readShort(track, pos);
                if (target == null) break;
                if (rawOpcode == 105) {
                    // As with commands 32/33, only the low five bits of bitIndex count.
                    target.addFlags(1 << bitIndex);
                } else if (rawOpcode == 106) {
                    target.removeFlags(1 << bitIndex);
                }
                break;
            }

            // ---- 107: Play / stop a sound ----
            case 107: {
                byte slot = Draw.readByte(track, pos);
                ++pos;
                // A second byte of 2 stops the slot. Otherwise music ids are queued and other ids
                // play at once.
                if (Draw.readByte(track, pos) == 2) {
                    GameScreen.stopSound(slot);
                } else if (GameScreen.isMusicId(slot)) {
                    GameScreen.queueSound(slot);
                } else {
                    GameScreen.playSoundNowAlt(slot);
                }
                break;
            }

            // ---- 108: Set camera shake parameters ----
            case 108:
                GameScreen.setShake(
                        Draw.readByte(track, pos),
                        Draw.readByte(track, pos + 1),
                        Draw.readByte(track, pos + 2));
                break;

            // ---- 109: Add to player health ----
            case 109:
                // The amount is shifted by 8 bits, so 5 adds 1280.
                GameScreen.levelPlayer.addEnergy(Draw.readShort(track, pos) << 8);
                break;

            // ---- 110: Set player vars[11..14] ----
            case 110:
                Entity.player.vars[11] = Draw.readShort(track, pos);
                Entity.player.vars[12] = Draw.readShort(track, pos + 2);
                Entity.player.vars[13] = Draw.readShort(track, pos + 4);
                Entity.player.vars[14] = Draw.readShort(track, pos + 6);
                break;

            // ---- 112: Set entity velocity & movement-limit vars ----
            case 112: {
                Entity entity = null;
                short uid = Draw.readShort(track, pos);
                if (uid > 0) entity = Entity.findById(uid);
                pos += 2;
                short velX    = Draw.readShort(track, pos);
                pos += 2;
                short velY    = Draw.readShort(track, pos);
                pos += 2;
                short limitX2 = Draw.readShort(track, pos);
                pos += 2;
                short limitY2 = Draw.readShort(track, pos);
                // Encode velocity & movement limits into entity vars[0..3]
                if (entity != null && entity.type == 0) {
                    // Only entities of type 0 are changed. Their vars array is created with four
                    // entries when missing.
                    if (entity.vars == null) entity.vars = new int[4];
                    // Velocities get 8 fractional bits, while vars[2] and vars[3] hold the limit
                    // minus the velocity in unscaled units.
                    entity.vars[0] = velX << 8;
                    entity.vars[1] = velY << 8;
                    entity.vars[2] = limitX2 - velX;
                    entity.vars[3] = limitY2 - velY;
                }
                break;
            }

            // ---- 113: Search the first entity's sprite for a matching frame ----
            case 113: {
                MediaPlayerManager srcSprite = null;
                short sourceUid = Draw.readShort(track, pos);
                if (sourceUid > 0) srcSprite = Entity.findById(sourceUid);
                pos += 2;
                short targetUid = Draw.readShort(track, pos);
                Entity targetEntity = null;
                if (targetUid > 0) {
                    targetEntity = Entity.findById(targetUid);
                }
                if (srcSprite != null && targetEntity != null) {
                    int frameCount = srcSprite.getFrameCount();
                    for (int f = 0; f < frameCount; ++f) {
                        if (srcSprite.getSource().findFrame(f, 0, Entity.spriteTable) != null) break;
                    }
                }
                break;
            }

            // ---- 114: Spawn an entity ----
            case 114: {
                int spawnX    = Draw.readInt(track, pos);
                pos += 4;
                int spawnY    = Draw.readInt(track, pos);
                pos += 4;
                int entityId  = Draw.readByte(track, pos) & 0xFF;
                pos += 1;
                int direction = Draw.readByte(track, pos) & 0xFF;
                GameScreen.spawnEntity(spawnX, spawnY, entityId, direction);
                break;
            }

            // ---- 116: Start a mission ----
            case 116: {
                short missionId = Draw.readShort(track, pos);
                pos += 2;
                short targetOnly = Draw.readShort(track, pos);
                pos += 2;
                short targetUid = Draw.readShort(track, pos);
                pos += 2;
                short unused = Draw.readShort(track, pos);
                Player2.startMission(missionId, targetOnly, targetUid, unused);
                break;
            }

            // ---- 117: Populate UI/count display buffer ----
            case 117: {
                GameScreen.playerAlive = true;
                // The array is created once and then overwritten in place by later 117 commands.
                if (GameScreen.stateValues == null) {
                    GameScreen.stateValues = new int[6];
                }
                GameScreen.stateValues[0] = Draw.readShort(track, pos);
                pos += 2;
                GameScreen.stateValues[1] = Draw.readShort(track, pos);
                pos += 2;
                GameScreen.stateValues[2] = Draw.readShort(track, pos);
                pos += 2;
                GameScreen.stateValues[3] = Draw.readShort(track, pos);
                pos += 2;
                GameScreen.stateValues[4] = Draw.readShort(track, pos);
                pos += 2;
                GameScreen.stateValues[5] = Draw.readShort(track, pos);
                break;
            }

            // ---- 118: Set entity state ----
            case 118: {
                Entity entity = null;
                short uid = Draw.readShort(track, pos);
                if (uid > 0) entity = Entity.findById(uid);
                // The override entity takes precedence over the id lookup
                if (this.overrideEntity != null) {
                    entity = this.overrideEntity;
                }
                pos += 2;
                short state = Draw.readShort(track, pos);
                if (entity != null) {
                    if (entity.isActive()) {
                        // For active entities, state 0x2c (44) sets mode 0 and state 0x21 (33)
                        // attaches the player and puts it in state 26. Inactive entities take any
                        // state directly.
                        if (state == 0x2c) {
                            entity.setMode(0);
                        } else if (state == 0x21) {
                            Entity.player.attachTo(entity);
                            Entity.player.focusEntity = entity;
                            Draw.log("11111111111111111111111111111111111111111111111111111111166666");
                            Entity.player.setState(26);
                        } else {
                            entity.setState(state);
                        }
                    } else {
                        entity.setState(state);
                    }
                }
                break;
            }

            default:
                break;
        }

        return argLen;
    }

}
