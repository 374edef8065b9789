/*
 * Combines three jobs that share no state. Each instance is a frame cursor over one Animation
 * sequence: setAnimation picks it, advanceTime moves the frame by ticks and counts loops, and
 * drawCurrent renders it. The static audio side lets game code call queueClip or processQueue to
 * add commands to a per-slot ring under the commandQueue lock. The SoundThread started by
 * initialize runs updateTracks every tickMs to take one command per pass, drive players and step
 * volume fades. The static layer side needs initLayers before setupLayer, then draws up to eight
 * tile maps either directly or through a wrapping off-screen cache.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;

public class MediaPlayerManager implements Runnable
{
    /**
     * Position and anchor handed unchanged to Animation.drawFrame by drawCurrent.
     */
    protected int originX;
    protected int originY;
    protected int anchor;

    /**
     * index is the sequence inside source, -1 when none is selected, and frame is the position
     * inside that sequence.
     */
    protected Animation source;
    private int index;
    private int frame;

    /**
     * elapsed counts ticks spent on the current frame; tickLength multiplies each frame's duration
     * and is set from tickMs whenever a sequence starts.
     */
    protected int elapsed;
    protected int tickLength;

    /**
     * Repeats left after the current pass: 0 stops at the end of this pass, and a negative value
     * loops forever because advanceTime only decrements positive counts.
     */
    private int loopsLeft;
    private boolean finished;


    /**
     * Shared period: the sound thread sleeps this many milliseconds between passes, and every new
     * sequence uses it as its tick length.
     */
    private static int tickMs = 66;

    // -1 draws with the animation's current variant
    private int palette;

    /**
     * Every per-slot audio array is sized by this; queueClip always writes slot 0.
     */
    private static final int slotCount = 1;

    /**
     * Divisor used by getVolumeLevel; 100 leaves the player's level unchanged.
     */
    private static int volumeScale;
    private static int clipCount;
    private static boolean initialized;
    private static boolean enabled;
    /**
     * Clip bytes and content-type codes indexed by clip number; initialize fills 90 entries.
     */
    private static byte[][] clipData;
    private static int[] clipTypes;
    /**
     * One player per slot, null whenever stopSlot has run or nothing was started.
     */
    private static Player[] players;
    /**
     * Time the slot last started playing; updateTracks takes no new command for a slot until the
     * clock has moved past it.
     */
    private static long[] startTimes;
    /**
     * Clip loaded in each slot, -1 when empty; processQueue matches clips against it.
     */
    private static int[] slotSource;
    private static int[] slotStopFlags;
    /**
     * Slot state as the code sets it: 0 after stopSlot, 1 after prefetch, 2 while playing, 3 after
     * a pause fade stops the player.
     */
    private static int[] slotStates;
    private static int[] slotLoopsSet;
    private static int[] slotLoopCounts;
    private static Thread updateThread;
    private static MediaPlayerManager instance;

    // per slot: a ring of 10 commands of 7 ints each
    private static int[] commandQueue;
    /**
     * Ring of 10 entries per slot: the oldest entry is at queueHead and queueCount entries follow
     * it, wrapping through wrapFrame.
     */
    private static int[] queueHead;
    private static int[] queueCount;
    /**
     * Set while a pass of updateTracks runs so a second caller returns at once; it is claimed
     * under the commandQueue lock.
     */
    private static boolean updating;
    /**
     * Work copy of the command taken this pass: the 7 queued ints plus the queue length in the
     * eighth cell.
     */
    private static int[] pendingCommand;
    /**
     * Four ints per slot: fade type, target volume, duration in milliseconds and start volume;
     * type 0 or 1 means no fade is running.
     */
    private static int[] fadeStart;
    /**
     * Same four-int layout as fadeStart; setSlotCommand writes it.
     */
    private static int[] fadeTarget;
    /**
     * Four ints per slot for a rate ramp: type, target rate, duration and start rate.
     */
    private static int[] rateTarget;
    private static long[] fadeStartTime;
    private static long[] rateStartTime;
    private static long nowMs;

    /**
     * Clip reserved for a slot, -1 for none; findSlot and isSlotActive treat a reservation like a
     * live player.
     */
    private static int[] slotClip;

    /**
     * Set by the stop commands 3 and 4 and cleared when their fade completes; while set, the slot
     * takes no further commands.
     */
    private static boolean[] stopped;

    private static int[] slotVolume;
    /**
     * Sum of Draw.frameDelta values not yet used up; a pass only runs the fade steps once this sum
     * is not negative.
     */
    private static int elapsedTicks;
    private static boolean[] mediaTimeNeeded;
    /**
     * True while a fade written by queueCommand is in progress; updateTracks takes no command for
     * the slot until it clears.
     */
    private static boolean[] fadingIn;
    private static boolean[] rateChanging;


    // Tile map layers
    private static int layerCount;
    /**
     * Cells per layer in layerTiles.
     */
    private static final int layerCells;
    /**
     * Shared cell geometry: [0],[1] view width and height; [2],[3],[4] cell width, its shift and
     * mask; [5],[6],[7] cell height, its shift and mask.
     */
    private static int[] layerHeader;
    /**
     * Per-layer ints: [0],[1] must both be 1 to draw; [2],[3] map columns and rows; [5],[6] map
     * size in pixels; [7],[8] cache image size; [9]-[12] cached cell range x0,y0,x1,y1; [13],[14]
     * scroll; [15] flags; [16],[17] extra scroll; [18],[19] view size.
     */
    private static int[][] layerTiles;
    /**
     * Per layer: [0] holds tile values as 16-bit pairs with 65535 marking an empty cell, and [1]
     * holds 2-bit transform codes packed four to a byte, or null.
     */
    private static byte[][][] layerData;
    private static ImageHolder[][] layerImages;
    private static Graphics[][] layerGraphics;
    private static Animation[] layerAnimations;
    /**
     * Tile draw scale in percent; 100 draws without the scaling effect and also leaves the view
     * size unchanged.
     */
    private static int drawScale;
    private static boolean tilesReady;

    static
    {
        tilesReady = false;
        layerCount = 8;
        layerCells = 20;
        drawScale = 100;
    }

    /**
     * Starts with no sequence and finished set, so the first setAnimation call always takes
     * effect.
     */
    public MediaPlayerManager()
    {
        originY = originX = 0;
        index = -1;
        frame = 0;
        source = null;
        anchor = 0;
        elapsed = 0;
        loopsLeft = 1;
        palette = -1;
        finished = true;
    }

    public final void setOrigin(int x, int y) {this.originX = x; this.originY = y;}

    public final Animation getSource() {return source;}

    /**
     * A non-null source goes through setAnimation(-1, -1), which clears the sequence the same way
     * a null source does.
     */
    public final void setSource(Animation animation) {if ((source = animation) != null) setAnimation(-1, -1); else index = -1;}

    public final void setIndexAndReset(int index) {setAnimation(index, -1);}

    /**
     * Switching to index -1 first makes the next call see a different index, so the sequence
     * restarts from frame 0 even if it is the one still playing.
     */
    public final void restartAnimation(int index, int loops, boolean resetFrame) {if (resetFrame) setAnimation(-1, 1); setAnimation(index, loops);}
    /**
     * Does nothing when the same sequence is still running, so calling it every frame keeps the
     * position. loops 1 plays once (loopsLeft 0), 3 plays three passes, and 0 gives loopsLeft -1
     * and loops forever.
     */
    public void setAnimation(int index, int loops) {if (finished || index != this.index) {this.index = index; this.tickLength = tickMs; advanceFrame(0); this.loopsLeft = loops - 1; this.finished = false;}}

    public final int getIndex() {return index;}

    /**
     * Wraps the request by the frame count and restarts the frame's timer; with 4 frames, 6
     * becomes 2. Returns -1 and changes nothing when no sequence is selected.
     */
    public final int advanceFrame(int frame) {if (index < 0) return -1; this.frame = frame % getFrameCount(); elapsed = 0; return this.frame;}

    public final int getFrame() {return frame;}

    public final int getCurrentValue() {return source == null || index == -1 ? -1 : source.getFrameId(this.index, this.frame);}

    public final void setPalette(int palette) {this.palette = palette;}

    public final int getPalette() {return palette;}

    public final int getLoopsLeft() {return loopsLeft;}

    public final int getFrameCount() {return index < 0 ? -1 : source.getFrameCount(this.index);}

    /**
     * Frame duration from the animation scaled by tickLength; a duration of 2 with tickLength 66
     * gives 132.
     */
    public final int getFrameTicks() {return index < 0 ? 0 : (source.getFrameDuration(index, frame) * tickLength);}

    /**
     * True with no sequence; a sequence with a negative loopsLeft never reports finished.
     */
    public final boolean isFinished() {return index < 0 || (loopsLeft >= 0 && finished);}

    /**
     * A palette override is swapped into the shared Animation only for this draw and the previous
     * palette is put back, so other users keep theirs.
     */
    public final void drawCurrent()
    {
        if (index < 0)
            return;

        if (palette != -1)
        {
            int savedPalette = source.getPalette();
            source.setPalette(palette);
            source.drawFrame(Draw.graphics, index, this.frame, originX, originY, anchor);
            source.setPalette(savedPalette);
        }
        else
        {
            source.drawFrame(Draw.graphics, index, frame, originX, originY, anchor);
        }
    }

    /**
     * Compares elapsed with the frame length before adding the new ticks, so a frame change shows
     * one call late and moves at most one frame per call. With a length of 132 and elapsed 100, a
     * 66-tick call only raises elapsed to 166; the next call moves the frame, leaves 34 and adds
     * 66 to reach 100.
     */
    public void advanceTime(int ticks)
    {
        if (finished || index < 0)
            return;

        int c;
        // A frame of zero duration holds the cursor in place for good.
        if ((c = getFrameTicks()) == 0)
            return;

        if (elapsed >= c)
        {
            elapsed -= c;

            // At the last frame a loopsLeft of 0 marks the cursor finished while it stays on that
            // frame; a positive count is decremented and a negative one is kept, and both restart
            // at frame 0.
            if (frame < source.getFrameCount(index)-1) {frame++;}
            else if (loopsLeft == 0) {finished = true;}
            else {if (loopsLeft > 0) {loopsLeft--;} frame = 0;}
        }

        elapsed += ticks;
    }


    /**
     * Brings a ring position into 0..9, so 12 becomes 2 and -1 becomes 9.
     */
    private static final int wrapFrame(int n) {while (n >= 10) {n -= 10;} while (n < 0) {n += 10;} return n;}

    /**
     * Start of a 7-int queue entry: 70 ints per slot, so entry 3 of slot 0 starts at 21.
     */
    private static final int frameOffset(int slot, int frame) {return slot * 10 * 7 + frame * 7;}

    /**
     * Runs once because of the initialized flag. It allocates every audio array, loads the clip
     * table, sets enabled and starts the sound thread. Until then enabled is false, so queueClip,
     * processQueue and the other audio calls return without touching the null arrays.
     */
    static void initialize(int param)
    {
        if (initialized)
            return;

        players = new Player[slotCount];
        slotVolume = new int[slotCount];
        slotSource = new int[slotCount];
        slotStopFlags = new int[slotCount];
        slotStates = new int[slotCount];
        slotLoopsSet = new int[slotCount];
        slotLoopCounts = new int[slotCount];
        Draw.fill(slotLoopCounts, 1);
        commandQueue = new int[slotCount * 10 * 7];
        queueHead = new int[slotCount];
        queueCount = new int[slotCount];
        pendingCommand = new int[8];
        // Fade and rate arrays hold four ints per slot, hence slotCount shifted left by 2.
        fadeStart = new int[slotCount << 2];
        fadeTarget = new int[slotCount << 2];
        rateTarget = new int[slotCount << 2];
        mediaTimeNeeded = new boolean[slotCount];
        fadingIn = new boolean[slotCount];
        rateChanging = new boolean[slotCount];
        fadeStartTime = new long[slotCount];
        rateStartTime = new long[slotCount];
        stopped = new boolean[slotCount];
        slotClip = new int[slotCount];
        Draw.fill(slotClip, -1);

        for (int i = 0; i < slotCount; i++)
        {
            fadeStart[i << 2] = 0;
            fadeTarget[i << 2] = 0;
            mediaTimeNeeded[i] = false;
        }

        elapsedTicks = 0;

        for (int i = 0; i < slotCount; i++)
        {
            slotSource[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }

        clipData = new byte[clipCount = 90][];
        clipTypes = new int[clipCount];
        // the original sounds are missing: every clip is the same silent wav (type 1)
        byte[] wav = Draw.readFile("/sound.wav");
        for (int i = 0; i < clipCount; i++)
        {
            clipData[i] = wav;
            clipTypes[i] = 1;
        }
        startTimes = new long[slotCount];

        volumeScale = 100;
        enabled = true;

        // The thread gets its own manager instance, used only as the Runnable; run keeps looping
        // while updateThread is set.
        if (updateThread == null) {(updateThread = new Thread(instance = new MediaPlayerManager(), "SoundThread")).start();}

        initialized = true;
    }


    /**
     * stopSlot closes any earlier player first, so each start builds a new Player from the clip
     * bytes. It then realizes and prefetches it but does not start it; case 2 of updateTracks
     * starts it. With no bytes for the clip it returns and leaves the slot state at 0.
     */
    private static void startSlot(int slot, int clipIndex) throws IOException, MediaException
    {
        stopSlot(slot);
        if (players[slot] == null)
        {
            if (clipData[clipIndex] == null)
                return;
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(clipData[clipIndex]), Draw.getContentType(clipTypes[clipIndex]));
        }
        if (players[slot] == null)
            return;
        players[slot].realize();
        players[slot].prefetch();


        slotStates[slot] = 1;
        slotSource[slot] = clipIndex;
    }


    /**
     * Restores the volume scale to 100 when audio is enabled; the argument is not read.
     */
    static void resetVolume(int ignored)
    {
        if (!enabled)
            return;

        if (!enabled)
            return;

        volumeScale = 100;
    }

    /**
     * Computes level*100*100/(volumeScale*100), which is level*100/volumeScale: at scale 100 it
     * returns the level unchanged, and level 50 at scale 50 gives 100. If the slot has no player
     * or no VolumeControl, the call throws inside the try and 0 is returned.
     */
    private static int getVolumeLevel(int slot)
    {
        if (!enabled)
            return 0;

        int r = 0;
        try {if (players[slot] == null)r = 0; r = (((((VolumeControl)((Controllable)players[slot]).getControl("VolumeControl")).getLevel() * 100) * 100) / (volumeScale * 100));} catch (Exception e) {}
        return r;
    }


    /**
     * Returns the first slot that has the clip reserved, or has it loaded while isSlotActive
     * holds; -1 when none matches. A slot whose check throws is passed over.
     */
    static final int findSlot(int clipIndex) {int slot = -1; for (int i = 0; i < slotCount; i++) {try {if (slotClip[i] == clipIndex || (slotSource[i] == clipIndex && isSlotActive(i, true))) return i;} catch (Exception e) {}} return slot;}


    /**
     * One pass over all slots. For each slot it closes a player that has stopped, takes at most
     * one queued command unless a fade or stop is in progress, then advances the fade state
     * machines. The updating flag makes a concurrent call from processQueue return instead of
     * running two passes at once.
     */
    private static void updateTracks()
    {
        if (!enabled)
            return;

        synchronized (commandQueue)
        {
            if (updating)
                return;

            updating = true;
        }
        for (int slot = 0; slot < slotCount; slot++)
        {
            // isSlotActive is true for a player only in the started state or while a reservation
            // exists, so a finished clip is closed here and its slot freed.
            try {if (players[slot] != null) {if (!isSlotActive(slot, true)) {stopSlot(slot);}}} catch (Exception e) {}

            if (!fadingIn[slot] && !stopped[slot] && ((Draw.currentTime()) - startTimes[slot]) > 0)
            {
                // pendingCommand[7] keeps the queue length seen before taking the command
                synchronized (commandQueue)
                {
                    pendingCommand[7] = queueCount[slot];

                    if (queueCount[slot] > 0)
                    {
                        int base = frameOffset(slot, queueHead[slot]);

                        System.arraycopy(commandQueue, base, pendingCommand, 0, 7);
                        // Pops the oldest entry; a head at 9 wraps to 0.
                        queueHead[slot] = wrapFrame(queueHead[slot] + 1);

                        queueCount[slot]--;
                    }
                }

                // Commands: 0 loads a clip without playing, 1 stops, 2 loads and plays, 3 and 4
                // write a stop fade and mark the slot stopped, 5 writes a pause fade, 6 writes a
                // type-7 fade back to slotVolume. 5 and 6 are ignored while the slot is stopped.
                if (pendingCommand[7] > 0)
                {try {switch (pendingCommand[0])
                {
                    case 0:
                        startSlot(slot, pendingCommand[1]);
                        break;

                    case 1:
                        stopSlot(slot);
                        break;

                    case 2:
                    {
                        int loops;
                        stopSlot(slot);
                        // Entry layout for play: [1] clip, [2] stop flag, [3] value used as loops
                        // or fade target, [4] player loop count, [6] follow-up fade speed. A
                        // nonzero [6] forces loops to 0.
                        loops = pendingCommand[6] == 0 ? pendingCommand[3] : 0;

                        int clipIndex = pendingCommand[1];
                        int stopFlag = pendingCommand[2];
                        int loopCount = pendingCommand[4];

                        // While Draw.suspended is set, a play command only clears the reservation
                        // and nothing is started.
                        if (Draw.suspended) {slotClip[slot] = -1; } else
                        {
                            startSlot(slot, clipIndex);

                            if (!Draw.suspended)
                            {
                                // The player is started only if prefetch completed (state 1). A
                                // loop count of 0 becomes -1, which MMAPI plays indefinitely, so
                                // queueClip(2, 5, 0) repeats clip 5 until stopped and queueClip(2,
                                // 5, 3) plays it three times.
                                if (slotStates[slot] == 1 && players[slot] != null)
                                {
                                    if (loopCount == 0) {players[slot].setLoopCount(-1);} else {players[slot].setLoopCount(loopCount);}
                                    players[slot].start();

                                    slotClip[slot] = -1;
                                    slotStates[slot] = 2;
                                    slotLoopsSet[slot] = loops;
                                    slotLoopCounts[slot] = loopCount;
                                    slotStopFlags[slot] = stopFlag;
                                    slotSource[slot] = clipIndex;
                                    // Recording the start time holds back the next queued command
                                    // for this slot until the clock has advanced.
                                    startTimes[slot] = Draw.currentTime();
                                }
                                else
                                {
                                    slotClip[slot] = -1;
                                }
                            }
                        }

                        // When the command carries a nonzero [6], a type-2 fade toward the value
                        // in [3] is written after the start.
                        if (loops == 0 && pendingCommand[6] != 0) {queueCommand(2, slot, pendingCommand[3], pendingCommand[6]);}
                        break;
                    }

                    case 3:
                        queueCommand(3, slot, 0, pendingCommand[6]);
                        stopped[slot] = true;
                        break;

                    case 4:
                        queueCommand(4, slot, 0, pendingCommand[6]);
                        stopped[slot] = true;
                        break;

                    case 5:
                        if (!stopped[slot]) {queueCommand(5, slot, 0, pendingCommand[6]);}
                        break;

                    case 6:
                        if (!stopped[slot]) {queueCommand(7, slot, slotVolume[slot], pendingCommand[6]);}
                        break;

                    default:
                        break;
                }} catch (Exception e) {}}
            }

            // Frame deltas add up across slots and passes; while the sum is negative the fade work
            // is skipped, otherwise the whole sum is used as span and cleared.
            int activeSlot = slot;
            if ((elapsedTicks += Draw.frameDelta) < 0)
                continue;

            int span = elapsedTicks;
            elapsedTicks = 0;

            long mediaTime;
            // getMediaTime reports microseconds. A position from 0 up to span*1000 sets
            // mediaTimeNeeded for this pass, and the end of the pass clears it again.
            if ((mediaTime = getSlotMediaTime(activeSlot)) >= 0L && mediaTime <= (span * 1000))
            {
                mediaTimeNeeded[activeSlot] = true;
            }


            // Start of this slot's four-int group in the fade and rate arrays.
            int fadeOffset = activeSlot << 2;
            int fadeType = fadeStart[fadeOffset];
            // An exception from the state check skips all fade and rate work for this slot in this
            // pass.
            try {isSlotActive(activeSlot, true);} catch (Exception e) {continue;}

            if (fadeType != 0 && fadeType != 1)
            {
                // up holds when the start volume is at or above the target, so the ramp moves down
                // or not at all; the clamp after the step uses the same flag.
                boolean up = fadeStart[fadeOffset + 3] >= fadeStart[fadeOffset + 1];
                int targetVol = fadeStart[fadeOffset + 1];
                int startVol = fadeStart[fadeOffset + 3];
                int volume = 0;

                try
                {
                    volume = getVolumeLevel(activeSlot);
                    MediaPlayerManager.nowMs = Draw.currentTime();
                    int duration = fadeStart[fadeOffset + 2];

                    // queueCommand, the only writer of fadeStart, always stores a duration of 0,
                    // so its fades reach the target on their first step.
                    if (duration == 0) {volume = targetVol;}
                    else
                    {
                        // Type 3 on audio/x-wav content lowers the read volume by 2 per pass.
                        // Otherwise the step is linear: start 100, target 0, duration 1000 ms and
                        // 250 ms gone gives 75. A step past the target is clamped, and the clamped
                        // value is also copied into slotLoopsSet.
                        if (fadeType == 3 && Draw.getContentType(clipTypes[slotSource[activeSlot]]).compareTo("audio/x-wav") == 0) {volume -= 2;}
                        else {volume = (int) (startVol + ((targetVol - startVol) * (MediaPlayerManager.nowMs - fadeStartTime[activeSlot])) / duration);}

                        if ((up && volume < targetVol) || (!up && volume > targetVol)) {volume = targetVol; slotLoopsSet[activeSlot] = volume;}
                    }
                }

                catch (Exception e) {volume = targetVol; slotLoopsSet[activeSlot] = volume;}

                // Type 7 restarts a player paused by a type-5 fade, then writes a type-2 fade
                // toward the saved volume and records that volume in slotVolume.
                if (fadeType == 7)
                {
                    if (slotStates[activeSlot] == 3)
                    {
                        try {if (slotStates[activeSlot] == 3 && players[activeSlot] != null) {players[activeSlot].start(); slotStates[activeSlot] = 2;}} catch (Exception e) {}
                    }


                    int v = fadeStart[fadeOffset + 1];
                    if (enabled)
                    {
                        queueCommand(2, activeSlot, v, 0);

                        slotVolume[activeSlot] = v;
                    }
                }

                // On reaching the target, type 2 marks the slot playing, types 3 and 4 close the
                // player, reset the slot and clear stopped, and type 5 stops the player and sets
                // state 3. queueCommand(0) then resets the fade to idle, and clearing fadingIn
                // lets the slot take commands again.
                if ((up && volume <= targetVol) || (!up && volume >= targetVol))
                {
                    switch (fadeType)
                    {
                        case 2:
                            slotStates[activeSlot] = 2;
                            break;

                        case 3:
                        case 4:
                            try {if (players[activeSlot] != null) {stopSlot(activeSlot); slotLoopCounts[activeSlot] = 1; slotStates[activeSlot] = 1; startTimes[activeSlot] = 0L;} stopped[activeSlot] = false;} catch (Exception e) {}
                            break;

                        case 5:
                            try {if (players[activeSlot] != null) {players[activeSlot].stop(); slotStates[activeSlot] = 3;}} catch (Exception e) {}
                            break;
                    }

                    queueCommand(0, activeSlot, 0, 0);
                    fadingIn[activeSlot] = false;
                }
            }


            if ((fadeType = fadeTarget[fadeOffset]) != 0 && fadeType != 1)
            {
                int targetVol = fadeTarget[fadeOffset + 1];
                int currentVol = -1;

                try
                {
                    currentVol = getSlotRateState(activeSlot);
                    int thr = 1 > ((fadeTarget[fadeOffset + 2] * span) / 1000) ? 1 : ((fadeTarget[fadeOffset + 2] * span) / 1000);

                    currentVol = (-1 < targetVol) ? targetVol < (thr - 1) ? targetVol : (thr - 1) : targetVol > (-1 - thr) ? targetVol : (-1 - thr);

                    getSlotFadeState(activeSlot);
                }

                catch (Exception e) {setSlotCommand(0, activeSlot);}

                if (currentVol < 0 || Math.abs(currentVol - targetVol) < 500) {setSlotCommand(1, activeSlot);}
            }

            else if (mediaTimeNeeded[activeSlot] && fadeType == 1)
            {
                try
                {
                    int targetVol = fadeTarget[fadeOffset + 1];
                    getSlotRateState(activeSlot);
                    if (Math.abs(-1 - targetVol) >= 500) {getSlotFadeState(activeSlot);}
                }
                catch (Exception e) {}
            }


            if ((fadeType = rateTarget[fadeOffset]) != 0 && fadeType != 1)
            {
                boolean up = rateTarget[fadeOffset + 3] >= rateTarget[fadeOffset + 1];
                int targetRate = rateTarget[fadeOffset + 1];
                int startRate = rateTarget[fadeOffset + 3];
                int rate;

                try
                {
                    MediaPlayerManager.nowMs = Draw.currentTime();
                    int duration = rateTarget[fadeOffset + 2];

                    if (duration == 0) {rate = targetRate;} else {rate = (int) (startRate + ((targetRate - startRate) * (MediaPlayerManager.nowMs - rateStartTime[activeSlot])) / duration);}

                    if ((up && rate < targetRate) || (!up && rate > targetRate)) {rate = targetRate;}
                }

                catch (Exception e) {rate = targetRate;}

                RateControl rc;
                if (players[activeSlot] != null && (rc = (RateControl) ((Controllable) players[activeSlot]).getControl("RateControl")) != null) {rc.setRate(rate);}

                if ((up && rate <= targetRate) || (!up && rate >= targetRate)) {rateChanging[activeSlot] = false;}
            }


            // The media-time mark lives for a single pass.
            mediaTimeNeeded[activeSlot] = false;
        }
        // Released only after every slot is done, so a caller that found the flag set skipped this
        // whole pass.
        updating = false;
    }


    /**
     * Body of the SoundThread: one updateTracks pass every tickMs milliseconds for as long as
     * updateThread is non-null.
     */
    public void run()
    {
        while (updateThread != null)
        {
            updateTracks();
            try {Thread.sleep(tickMs);} catch (Exception e){}
        }
    }


    /**
     * False when audio is disabled, the slot is out of range, or it has neither a player nor a
     * reservation. Otherwise true if there is no player (reservation only), the player is in state
     * 400 (Player.STARTED), or a reservation exists.
     */
    private static boolean isSlotActive(int slot, boolean is_A)
    {
        if (!enabled)
            return false;

        return !(slot >= slotCount || (players[slot] == null && slotClip[slot] == -1)) && (players[slot] == null || players[slot].getState() == 400 || slotClip[slot] != -1);
    }

    /**
     * Stops, deallocates and closes the player so its resources are freed, then marks the slot
     * empty (state 0, no clip). MediaException from stop is passed to the caller.
     */
    private static void stopSlot(int slot) throws MediaException
    {
        if (!enabled)
            return;

        if (players[slot] != null) {players[slot].stop(); players[slot].deallocate(); players[slot].close(); players[slot] = null;}
        slotStates[slot] = 0;
        slotSource[slot] = -1;
    }


    /**
     * Uses its argument as a clip index for findSlot and returns that slot's player media time. It
     * returns -1 when audio is disabled, nothing matches, or the player throws.
     */
    private static long getSlotMediaTime(int clipIndex) {if (!enabled) return -1L; int i; if ((i = findSlot(clipIndex)) == -1) {return -1L;} long r = -1L; try {r = players[i].getMediaTime();} catch (Exception e) {} return r;}

    private static int getSlotRateState(int clipIndex) {if (!enabled) return -1; if (findSlot(clipIndex) == -1) {return -1;} return -1;}


    private static boolean getSlotFadeState(int clipIndex) {if (!enabled) return false; if (findSlot(clipIndex) == -1) {return false;} return false;}

    /**
     * Writes the slot's fade state as type cmd, target volume, duration 0, the current volume as
     * the start and the current time. Setting fadingIn holds off queued commands until the fade
     * completes in updateTracks.
     */
    private static void queueCommand(int cmd, int slot, int volume, int speed)
    {
        int base = slot << 2;
        fadeStart[base] = cmd;
        fadeStart[base + 1] = volume;
        fadeStart[base + 2] = 0;
        fadeStart[base + 3] = getVolumeLevel(slot);
        MediaPlayerManager.fadeStartTime[slot] = Draw.currentTime();
        fadingIn[slot] = true;
    }

    /**
     * Sets the type in fadeTarget; any type other than 1 also clears the target and duration.
     */
    private static void setSlotCommand(int cmd, int slot)
    {
        int base = slot << 2;
        fadeTarget[base] = cmd;

        if (cmd != 1)
        {
            fadeTarget[base + 1] = 0;
            fadeTarget[base + 2] = 0;
        }
    }


    // Queues a command on the slot: 1 stops it, 2 plays clip (loopCount 0 loops until stopped)
    static void queueClip(int cmd, int clip, int loopCount)
    {
        if (!enabled)
            return;
        synchronized (commandQueue)
        {
            if (queueCount[0] >= 10)
                return;
            int base = frameOffset(0, wrapFrame(queueHead[0] + queueCount[0]));
            commandQueue[base] = cmd;
            commandQueue[base + 1] = clip;
            commandQueue[base + 2] = 0;
            commandQueue[base + 3] = 0;
            commandQueue[base + 4] = loopCount;
            commandQueue[base + 5] = -1;
            commandQueue[base + 6] = 0;
            queueCount[0]++;
        }
    }

    /**
     * Adds a stop command 3 for every slot whose loaded clip is in the clip table, unless that
     * slot's ring is full or already holds a 3. Then, while Draw.suspended is set, it runs
     * updateTracks on the calling thread. Any exception is swallowed.
     */
    static void processQueue()
    {
        if (!enabled)
            return;

        try {if (enabled)
        {
            for (int clip = 0; clip < clipCount; ++clip)
            {
                if (enabled)
                {
                    slotLoop:
                    for (int slot = 0; slot < slotCount; ++slot)
                    {
                        if (slotSource[slot] != clip)
                            continue;

                        fadingIn[slot] = false;
                        int tail = 0;
                        int speed = -1;
                        int loops = -1;

                        int volume = -1;
                        int zResult = -1;
                        int stopCommand = 3;
                        int queueSlot = slot;

                        if (enabled) synchronized (commandQueue)
                        {
                            int head = queueHead[queueSlot];
                            int count = queueCount[queueSlot];
                            // continue moves on to the next slot; a full ring gets no stop
                            // command.
                            if (count >= 10)
                                continue;
                            tail = wrapFrame(head + count);

                            // skip when a command 3 is already queued for this slot
                            for (int i = 0; i < count; ++i)
                            {
                                // Walks backwards from the newest entry; with head 0 and 2
                                // entries, tail is 2 and entries 1 and 0 are checked.
                                int base = frameOffset(queueSlot, wrapFrame(tail - i - 1));

                                if (commandQueue[base] == stopCommand)
                                    continue slotLoop;
                            }

                            int base = frameOffset(queueSlot, tail);
                            // Stop entry: command 3, and -1 in the clip, stop flag, loops, loop
                            // count and speed fields.
                            commandQueue[base] = 3;
                            commandQueue[base + 1] = volume;
                            commandQueue[base + 2] = zResult;
                            commandQueue[base + 3] = loops;
                            commandQueue[base + 4] = -1;
                            commandQueue[base + 5] = speed;
                            commandQueue[base + 6] = 0;
                            queueCount[queueSlot]++;
                        }
                    }
                }
            }

            // While suspended the sound thread may not be relied on, so the queue is drained here;
            // a pass already running on the sound thread makes these calls return at once.
            if (Draw.suspended)
            {
                updateTracks();
            }
        }

        if (Draw.suspended)
        {
            updateTracks();
        }

        } catch (Exception e) {}
    }

    /**
     * Allocates storage for all eight layers and fixes the cell geometry in layerHeader. Each axis
     * keeps a shift, a size of 1 << shift and a mask of size - 1, so a shift of 4 means 16-pixel
     * cells and mask 15. The view size comes from width and height. frame and param are not read.
     */
    public static void initLayers(int width, int height, int frame, int param)
    {
        layerHeader = new int[8];
        layerTiles = new int[layerCount][layerCells];
        layerImages = new ImageHolder[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        layerData = new byte[layerCount][2][];
        layerAnimations = new Animation[layerCount];
        int tw = Draw.getShift(16);
        int th = Draw.getShift(16);
        layerHeader[3] = tw; // shifts
        layerHeader[2] = 1 << tw;
        layerHeader[4] = layerHeader[2] - 1;
        layerHeader[6] = th;
        layerHeader[5] = 1 << th;
        layerHeader[7] = layerHeader[5] - 1;
        layerHeader[0] = width;
        layerHeader[1] = height;
        tilesReady = true;
    }

    /**
     * Layer flags live in cell 15. 1 wraps columns, 2 wraps rows, 4 uses the cached image, 8
     * mirrors the vertical scroll, 16 clamps columns and 32 clamps rows.
     */
    private static boolean hasLayerFlag(int layer, int flag) {if ((layerTiles[layer][15] & flag) != 0) return true; return false;}
    private static void setLayerFlag(int layer, int flag, boolean enabled) {if (enabled) {layerTiles[layer][15] |= flag;} else {layerTiles[layer][15] &= ~flag;}}

    /**
     * Goes through setupLayerInternal with no cache image; which_A 1 wraps columns, 0 clamps them
     * and any other value does neither. Rows are neither wrapped nor clamped.
     */
    public static void setupLayerFull(int layer, byte[] bos, byte[] bos2, byte[] bos3, Animation animation, int which_A, int which_B) {setupLayerInternal(layer, bos, bos2, bos3, animation, -1, 16, which_A, 2, false);}
    /**
     * Like setupLayerFull but with wrapped columns, and which names the layer that owns the cache
     * image (-1 for none).
     */
    public static void setupLayer(int layer, byte[] bos, byte[] bos2, byte[] bos3, Animation animation, int which) {setupLayerInternal(layer, bos, bos2, bos3, animation, which, 16, 1, 2, false);}
    /**
     * bos1 starts with the map's columns and rows as two shorts at bytes 0 and 2. bos2 holds one
     * 16-bit tile value per cell and bos3 holds one transform byte per cell, of which only the low
     * two bits are kept. Nothing happens before initLayers has set tilesReady.
     */
    private static void setupLayerInternal(int layer, byte[] bos1, byte[] bos2, byte[] bos3, Animation animation, int which_B, int param, int which_A, int which, boolean flag)
    {
        byte[] tiles = bos2;
        byte[] type2 = bos3;

        if (tilesReady)
        {
            resetLayer(layer, false);

            // The view size is taken from the shared header; drawLayerRegion also falls back to it
            // when a stored size is 0.
            layerTiles[layer][18] = 0;
            layerTiles[layer][19] = 0;
            layerTiles[layer][18] = layerHeader[0];
            layerTiles[layer][19] = layerHeader[1];

            // Packs the low two bits of each cell's byte. With 6 bytes, quo 1 and rem 2 give 2
            // output bytes: byte 0 holds cells 3,2,1,0 from high to low bits and byte 1 holds cell
            // 5 at bits 2-3 and cell 4 at bits 0-1. Cell i ends up in byte i>>2 at shift (i&3)*2,
            // the layout getLayerTileIndex reads.
            if (type2 != null)
            {
                int len = type2.length;
                int quo = len >> 2;
                int rem = len - (quo << 2);
                // packs four 2-bit values into each byte
                byte[] unpacked = new byte[quo + (rem == 0 ? 0 : 1)];
                for (int s = quo, x = type2.length - rem - 1; s-- != 0;)
                {
                    unpacked[s] = (byte) (((type2[x--] & 3) << 6) | ((type2[x--] & 3) << 4) | ((type2[x--] & 3) << 2) | (type2[x--] & 3));
                }

                int byt = type2.length - 1;
                while (rem != 0)
                {
                    unpacked[quo] |= ((type2[byt] & 3) << ((rem - 1) << 1));
                    byt--;
                    rem--;
                }

                type2 = unpacked;
            }

            layerData[layer][0] = tiles;
            layerData[layer][1] = type2;
            layerTiles[layer][2] = Draw.readShort(bos1, 0);
            layerTiles[layer][3] = Draw.readShort(bos1, 2);
            // Map size in pixels is columns or rows times the cell size.
            layerTiles[layer][5] = layerTiles[layer][2] * layerHeader[2];
            layerTiles[layer][6] = layerTiles[layer][3] * layerHeader[5];
            layerAnimations[layer] = animation;

            // With a cache owner given, the cache image is the view rounded down to whole cells
            // plus one cell, and one more cell when the spare margin is under a cell. With
            // 16-pixel cells a 240 view gives 256, but a 250 view gives 240+16=256 and then, since
            // 6 < 16, 272.
            if (which_B > -1)
            {
                int scrollWidth = layerHeader[0];
                int scrollHeight = layerHeader[1];

                if (layer >= 0)
                {
                    scrollWidth = layerTiles[layer][18];
                    scrollHeight = layerTiles[layer][19];
                }

                layerTiles[layer][7] = (scrollWidth & ~layerHeader[4]) + layerHeader[2];
                layerTiles[layer][8] = (scrollHeight & ~layerHeader[7]) + layerHeader[5];

                if ((layerTiles[layer][7] - layerHeader[0]) < layerHeader[2]) {layerTiles[layer][7] += layerHeader[2];}
                if ((layerTiles[layer][8] - layerHeader[1]) < layerHeader[5]) {layerTiles[layer][8] += layerHeader[5];}

                // The owning layer creates a mutable image only when it has none or the size
                // differs. Any other layer shares the owner's image and Graphics, so the owner
                // must be set up first or the shared cells are null.
                if (which_B == layer)
                {
                    if (layerImages[layer][0] == null || layerImages[layer][0].image.getWidth() != layerTiles[layer][7] || layerImages[layer][0].image.getHeight() != layerTiles[layer][8])
                    {
                        int aLayer = layer;
                        try {layerImages[aLayer][0] = new ImageHolder(Image.createImage(layerTiles[aLayer][7], layerTiles[aLayer][8]));
                            layerGraphics[aLayer][0] = layerImages[aLayer][0].image.getGraphics();

                        } catch (Exception e) {}
                    }
                }

                else
                {
                    layerImages[layer][0] = layerImages[which_B][0];
                    layerGraphics[layer][0] = layerGraphics[which_B][0];
                }

                setLayerFlag(layer, 4, true);
            }

            // A cached range of -1 means nothing is cached, so the first draw repaints every
            // visible cell.
            layerTiles[layer][9] = -1;
            layerTiles[layer][10] = -1;
            layerTiles[layer][11] = -1;
            layerTiles[layer][12] = -1;
            layerTiles[layer][0] = 1;
            layerTiles[layer][1] = 1;
            layerTiles[layer][13] = 0;
            layerTiles[layer][14] = 0;
            layerTiles[layer][16] = 0;
            layerTiles[layer][17] = 0;
            setLayerFlag(layer, 1, which_A == 1);
            setLayerFlag(layer, 16, which_A == 0);
            setLayerFlag(layer, 2, which == 1);
            setLayerFlag(layer, 32, which == 0);
            setLayerFlag(layer, 8, false);
        }
    }

    /**
     * Clears the layer including its cache image holders; resetLayer with false keeps the image so
     * a same-size cache can be reused.
     */
    public static void enableLayer(int layer) {resetLayer(layer, true);}

    /**
     * Gives the layer fresh zeroed cells, which clears its flags and makes it undrawable until
     * setupLayer sets cells 0 and 1 again. Nothing happens before initLayers.
     */
    private static void resetLayer(int layer, boolean initialize)
    {
        if (!tilesReady)
            return;

        layerTiles[layer] = new int[layerCells];

        if (initialize)
        {
            layerImages[layer] = new ImageHolder[1];
            layerGraphics[layer] = new Graphics[1];
        }

        layerData[layer] = new byte[2][];
        layerAnimations[layer] = null;
    }

    /**
     * Passing -1 draws all eight layers from 0 upward.
     */
    public static final void drawLayers(Graphics graphics, int layerIndex)
    {
        drawLayerRegion(graphics, 0, 0, layerIndex);
    }

    /**
     * Draws one layer, or every layer when topLayer is -1, at the given screen offset. A cached
     * layer first repaints only the cells that scrolled into view, then copies the visible part of
     * the wrapping cache image. Any other layer draws its visible cells directly each call.
     */
    private static void drawLayerRegion(Graphics g, int offsetX, int offsetY, int topLayer)
    {
        if (!tilesReady)
            return;

        if (topLayer == -1) {for (int s = 0; s < layerCount; s++) {drawLayerRegion(g, offsetX, offsetY, s);} return;}

            // The visible area is divided by the draw scale; a 240-pixel view at scale 200 covers
            // 120 map pixels.
            int viewWidth = (layerTiles[topLayer][18] * 100) / drawScale;
            int viewHeight = (layerTiles[topLayer][19] * 100) / drawScale;

            if (viewWidth == 0) {layerTiles[topLayer][18] = layerHeader[0]; viewWidth = layerTiles[topLayer][18];}
            if (viewHeight == 0) {layerTiles[topLayer][19] = layerHeader[1]; viewHeight = layerTiles[topLayer][19];}

            if (layerTiles[topLayer][0] == 1 && layerTiles[topLayer][1] == 1)
            {
                // Scroll is the stored position plus the extra offset in cells 16 and 17.
                int scrollX = layerTiles[topLayer][13] + layerTiles[topLayer][16];
                int scrollY = layerTiles[topLayer][14] + layerTiles[topLayer][17];

                // flag 4: tiles are cached in an off-screen image that is only redrawn where the view moved
                if (hasLayerFlag(topLayer, 4))
                {
                    int clipX = 0;
                    int clipY = 0;
                    int clipWidth = 0;
                    int clipHeight = 0;

                    if (Draw.hasClip(g))
                    {
                        clipX = Draw.getClipX(g);
                        clipY = Draw.getClipY(g);
                        clipWidth = Draw.getClipWidth(g);
                        clipHeight = Draw.getClipHeight(g);
                    }

                    // Inclusive cell range covering the view at this scroll.
                    int x0 = scrollX >> layerHeader[3];
                    int y0 = scrollY >> layerHeader[6];
                    int x1 = (scrollX + layerHeader[0]) >> layerHeader[3];
                    int y1 = (scrollY + layerHeader[1]) >> layerHeader[6];

                    int firstRow = 0;
                    int lastRow = 0;

                    // Finds the rows newly in view against the cached range. Cached 2..17 moving
                    // to 3..18 gives only row 18, cached 3..18 moving to 2..17 gives only row 2,
                    // and a jump with no overlap repaints the whole new range.
                    if (layerTiles[topLayer][10] != y0 || layerTiles[topLayer][12] != y1)
                    {
                        if (layerTiles[topLayer][10] >= y0 && layerTiles[topLayer][12] >= y1) {if (layerTiles[topLayer][10] > y1) {firstRow = y0; lastRow = y1;} else {firstRow = y0; lastRow = layerTiles[topLayer][10] - 1;}}
                        else {if (layerTiles[topLayer][12] < y0) {firstRow = y0; lastRow = y1;} else {firstRow = layerTiles[topLayer][12] + 1; lastRow = y1;}}
                    }

                    if (layerTiles[topLayer][9] != x0 || layerTiles[topLayer][11] != x1)
                    {
                        int firstCol;
                        int lastCol;

                        // Same test for columns. The row range is then cut out of the column strip
                        // so cells in newly exposed rows are not drawn twice; those rows are drawn
                        // across the full width next.
                        if (layerTiles[topLayer][9] >= x0 && layerTiles[topLayer][11] >= x1) {if (layerTiles[topLayer][9] > x1) {firstCol = x0; lastCol = x1;} else {firstCol = x0; lastCol = layerTiles[topLayer][9] - 1;}}
                        else {if (layerTiles[topLayer][11] < x0) {firstCol = x0; lastCol = x1;} else {firstCol = layerTiles[topLayer][11] + 1; lastCol = x1;}}

                        int height = y1 - y0;
                        int y = y0;
                        if (layerTiles[topLayer][10] != y0 || layerTiles[topLayer][12] != y1)
                        {height -= (lastRow - firstRow + 1); if (layerTiles[topLayer][10] >= y0 && layerTiles[topLayer][12] >= y1) {y += (lastRow - firstRow + 1);}}

                        // Counts passed to drawLayerTiles are last minus first, because it draws
                        // count+1 cells.
                        if (height >= 0)
                            drawLayerTiles(layerGraphics[topLayer][0], topLayer, firstCol, y, lastCol-firstCol, height, 0, 0);

                        layerTiles[topLayer][9] = x0;
                        layerTiles[topLayer][11] = x1;
                    }

                    if (layerTiles[topLayer][10] != y0 || layerTiles[topLayer][12] != y1)
                    {
                        drawLayerTiles(layerGraphics[topLayer][0], topLayer, x0, firstRow, x1-x0, lastRow-firstRow, 0, 0);

                        layerTiles[topLayer][10] = y0;
                        layerTiles[topLayer][12] = y1;
                    }

                    // A null Graphics only refreshes the cache image.
                    if (g != null)
                    {
                        // Mask 273 holds bits 1, 16 and 256. Without them the scroll is held
                        // inside the map and the overflow moves the screen offset instead, so a
                        // scrollX of -10 becomes 0 with offsetX raised by 10.
                        if (!hasLayerFlag(topLayer, 273))
                        {
                            if (scrollX < 0) {offsetX -= scrollX; scrollX = 0;}
                            else if (scrollX > layerTiles[topLayer][5] - viewWidth) {offsetX -= scrollX - (layerTiles[topLayer][5] - viewWidth); scrollX = layerTiles[topLayer][5] - viewWidth;}
                        }

                        else
                        {
                            // A wrapping axis is brought to a non-negative value so the modulo
                            // below gives a position inside the cache image.
                            while (scrollX < 0) {scrollX += layerTiles[topLayer][7];}
                        }

                        if (!hasLayerFlag(topLayer, 290))
                        {
                            if (scrollY < 0) {offsetY -= scrollY; scrollY = 0;} else if (scrollY > layerTiles[topLayer][6] - viewHeight) {offsetY -= scrollY - (layerTiles[topLayer][6] - viewHeight); scrollY = layerTiles[topLayer][6] - viewHeight;}
                        }

                        else
                        {
                            while (scrollY < 0) {scrollY += layerTiles[topLayer][8];}
                        }

                        // Where the view starts and ends inside the wrapping cache image.
                        int imageX    = scrollX % layerTiles[topLayer][7];
                        int imageY    = scrollY % layerTiles[topLayer][8];
                        int imageEndX = (scrollX + viewWidth) % layerTiles[topLayer][7];
                        int imageEndY = (scrollY + viewHeight) % layerTiles[topLayer][8];

                        Draw.setClip(g, clipX, clipY, clipWidth, clipHeight);

                        // the cached image wraps around, so the view may need up to four pieces
                        if (imageEndX > imageX)
                        {
                            if (imageEndY > imageY) {drawLayerTile(g, topLayer, imageX, imageY, viewWidth, viewHeight, offsetX, offsetY, clipX, clipY, clipWidth, clipHeight);}
                                else
                                {
                                    drawLayerTile(g, topLayer, imageX, imageY, viewWidth, viewHeight - imageEndY, offsetX, offsetY, clipX, clipY, clipWidth, clipHeight);
                                    Draw.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                    drawLayerTile(g, topLayer, imageX, 0, viewWidth, imageEndY, offsetX, viewHeight - imageEndY + offsetY, clipX, clipY, clipWidth, clipHeight);
                                }
                        } else if (imageEndY > imageY)
                        {
                            drawLayerTile(g, topLayer, imageX, imageY, viewWidth - imageEndX, viewHeight, offsetX, offsetY, clipX, clipY, clipWidth, clipHeight);
                            Draw.setClip(g, clipX, clipY, clipWidth, clipHeight);
                            drawLayerTile(g, topLayer, 0, imageY, imageEndX, viewHeight, viewWidth - imageEndX + offsetX, offsetY, clipX, clipY, clipWidth, clipHeight);
                        } else
                            {
                                // Both axes wrap, so the view is put together from four corner
                                // pieces of the cache image; the clip is restored between pieces
                                // because drawLayerTile narrows it.
                                drawLayerTile(g, topLayer, imageX, imageY, viewWidth - imageEndX, viewHeight - imageEndY, offsetX, offsetY, clipX, clipY, clipWidth, clipHeight);
                                Draw.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawLayerTile(g, topLayer, imageX, 0, viewWidth - imageEndX, imageEndY, offsetX, viewHeight - imageEndY + offsetY, clipX, clipY, clipWidth, clipHeight);
                                Draw.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawLayerTile(g, topLayer, 0, imageY, imageEndX, viewHeight - imageEndY, viewWidth - imageEndX + offsetX, offsetY, clipX, clipY, clipWidth, clipHeight);
                                Draw.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawLayerTile(g, topLayer, 0, 0, imageEndX, imageEndY, viewWidth - imageEndX + offsetX, viewHeight - imageEndY + offsetY, clipX, clipY, clipWidth, clipHeight);
                            }
                        Draw.setClip(g, clipX, clipY, clipWidth, clipHeight);
                    }


                    return;
                }


                // Uncached path: covers the view with whole cells, rounding partial cells up, and
                // moves the start left or up by the part of the first cell that is scrolled off.
                if (g != null)
                {
                    int leftCell = scrollX >> layerHeader[3];
                    int topCell = scrollY >> layerHeader[6];
                    int cellsAcross = viewWidth >> layerHeader[3];

                    if ((cellsAcross << layerHeader[3]) < viewWidth) {cellsAcross++;}
                    int cellsDown = viewHeight >> layerHeader[6];
                    if ((cellsDown << layerHeader[6]) < viewHeight) {cellsDown++;}

                    offsetX = (leftCell << layerHeader[3]) - scrollX + offsetX;
                    offsetY = (topCell << layerHeader[6]) - scrollY + offsetY;
                    drawLayerTiles(g, topLayer, leftCell, topCell, cellsAcross, cellsDown, offsetX, offsetY);
                }

                return;
            }
        }

    /**
     * Skips a piece lying wholly outside the saved clip. Otherwise it clips to the piece and draws
     * the whole cache image shifted so that point (x, y) of the image lands on (destX, destY).
     */
    private static void drawLayerTile(Graphics g, int topLayer, int x, int y, int width, int height, int destX, int destY, int clipX, int clipY, int clipWidth, int clipHeight)
    {
            if (destX > clipX + clipWidth || destY > clipY + clipHeight || destX + width < clipX || destY + height < clipY)
                return;

            Draw.clipRect(g, destX, destY, width, height);
            Draw.drawImage(g, layerImages[topLayer][0], destX - x, destY - y);
        }

    /**
     * Draws one map cell at (dx, dy); the value 65535 marks an empty cell. The transform row goes
     * through adjustLayerOffset. Mode 0 hands the transform to drawTileImage; other modes move the
     * origin by a cell size for each flip bit before drawModule.
     */
    public static void drawLayerCell(Graphics graphics, int layer, int cellX, int cellY, int dx, int dy)
    {
        int value = getLayerTileValue(layer, 0, cellX, cellY);
        if (value != 65535)
        {
            Animation animation = layerAnimations[layer];
            int y = adjustLayerOffset(layer, cellY);

            int flags;
            if (layerData[layer][1] == null)
                flags = 0;
            else
                flags = getLayerTileValue(layer, 1, cellX, y);

            if (animation.getMode() == 0)
            {
                animation.drawTileImage(graphics, value, dx, dy, flags);
            }
            else
            {
                int x = dx;
                y = dy;

                if ((flags & 1) != 0)
                    x += layerHeader[2];

                if ((flags & 2) != 0)
                    y += layerHeader[5];

                if ((flags & 4) != 0)
                {
                    if ((flags & 1) != 0) {x -= layerHeader[5];} else {x += layerHeader[5];}
                }

                animation.drawModule(graphics, value, x, y, flags);
            }
        }
    }

    /**
     * Draws a block of cells starting at (cellX, cellY); tiles_x and tiles_y are counts minus one,
     * since both loops run count+1 times. Wrapping axes walk around the map, clamped axes draw
     * past it unchecked, and other axes trim the block to the map. When cached, positions wrap
     * inside the cache image.
     */
    private static void drawLayerTiles(Graphics graphics, int layer, int cellX, int cellY, int tiles_x, int tiles_y, int x, int y)
    {
        boolean cached = hasLayerFlag(layer, 4);
        boolean wrapX = hasLayerFlag(layer, 1);
        boolean wrapY = hasLayerFlag(layer, 2);
        int mapCols = layerTiles[layer][2]; // map_cols
        int mapRows = layerTiles[layer][3]; // map_rows
        int width  = layerHeader[2];  // cell width
        int height = layerHeader[5];  // cell height
        int size   = mapCols * mapRows;

        // Each cell has a fixed place in the cache image: cell 20 with 16-pixel cells in a
        // 272-pixel cache lands at 320 % 272 = 48.
        if (cached)
        {
            x = x + ((cellX << layerHeader[3]) % layerTiles[layer][7]);
            y = y + ((cellY << layerHeader[6]) % layerTiles[layer][8]);
            if (x < 0)
                x += layerTiles[layer][7];

            if (y < 0)
                y += layerTiles[layer][8];
        }

        int sx = x;
        if (wrapX)
        {
            while (cellX < 0)
                cellX += mapCols;

            while (cellX >= mapCols)
                cellX -= mapCols;
        }
        else if (!hasLayerFlag(layer, 16))
        {
            if (cellX < 0)
            {
                sx -= cellX * width;
                tiles_x += cellX;
                cellX = 0;

                if (cached && sx >= layerTiles[layer][7])
                    sx = 0;
            }

            // Trims so the last column drawn is the map's last column: 30 columns, start 25 and
            // count 10 becomes 4, drawing columns 25..29.
            if (cellX + tiles_x >= mapCols)
                tiles_x = mapCols - cellX - 1;

            if (tiles_x < 0)
                return;
        }

        if (wrapY)
        {
            while (cellY < 0)
                cellY += mapRows;

            while (cellY >= mapRows)
                cellY -= mapRows;
        }
        else if (!hasLayerFlag(layer, 32))
        {
            if (cellY < 0)
            {
                y -= cellY * height;
                tiles_y += cellY;
                cellY = 0;

                if (cached && y >= layerTiles[layer][8])
                    y = 0;
            }

            if (cellY + tiles_y >= mapRows)
                tiles_y = mapRows - cellY - 1;

            if (tiles_y < 0)
                return;
        }

        int yy = y;
        while (tiles_y-- >= 0)
        {
            int xx = sx;

            for (int i = tiles_x, xt = cellX; i-- >= 0;)
            {
                // Row-major cell index; the size check stops reads past the tile data.
                int index = xt + (cellY * mapCols);
                int value;

                if ((index < size) && ((value = getLayerTileIndex(layer, 0, index, true)) != 65535))
                {
                    int z; // transform bits: 1 = flip x, 2 = flip y, 4 = swap axes

                    if (layerData[layer][1] == null)
                        z = 0;
                    else
                        z = getLayerTileIndex(layer, 1, index, false);

                    // A scale other than 100 wraps each tile's draw in effect 18 with the scale as
                    // its parameter.
                    if (drawScale != 100)
                    {
                        Draw.beginEffect(18);
                        Draw.setEffectParam(18, 1, drawScale);
                        Draw.setEffectEnabled(true);
                    }

                    if (layerAnimations[layer].getMode() == 0) {
                        layerAnimations[layer].drawTileRegion(graphics, value, xx, yy, z, layerHeader[2], layerHeader[5]);
                    } else
                    {
                        int dx = xx;
                        int dy = yy;

                        // In module mode the origin moves by a cell dimension for each flip so the
                        // transformed image still covers its cell; the swap-axes cases use height
                        // for x and width for y.
                        if ((z & 4) != 0)
                        {
                            if ((z & 1) != 0 && (z & 2) != 0) {dy += width;}
                            else if ((z & 1) != 0) {dx += height; dy += width;}
                            else if ((z & 2) == 0) {dx += height;}
                        }
                        else
                        {
                            if ((z & 1) != 0) {dx += width;}
                            if ((z & 2) != 0) {dy += height;}
                        }

                        layerAnimations[layer].drawModule(graphics, value, dx, dy, z);

                    }

                    if (drawScale != 100)
                    {
                        Draw.setEffectEnabled(false);
                        Draw.endEffect(18);
                    }
                }

                xx += width;
                xt++;

                // Past the map's last column, a wrapping layer goes back to column 0, otherwise
                // the rest of the row is skipped.
                if (xt >= mapCols) {if (wrapX) xt = 0; else break;}

                if (cached && xx >= layerTiles[layer][7])
                    xx = 0;

            }

            yy += height;

            // Past the last row, a wrapping layer goes back to row 0, otherwise drawing ends.
            if (++cellY >= mapRows) {if (wrapY) cellY = 0; else return;}

            if (cached && yy >= layerTiles[layer][8])
                yy = 0;
        }
    }

    /**
     * With flag 8 the vertical position is mirrored against the map: a 480-pixel map, 320-pixel
     * view and offset 10 give 150.
     */
    private static final int adjustLayerOffset(int layer, int offset) {return hasLayerFlag(layer, 8) ? (layerTiles[layer][6] - layerHeader[1]) - offset : offset;}

    public static final void setDrawScale(int val) {drawScale = val;}

    /**
     * Stores the scroll, mirroring y when flag 8 is set. Flags 16 and 32 clamp the axis to
     * 0..size-view-1, so a 480-pixel map with a 240 view turns x 300 into 239. A negative y
     * returns right after being clamped to 0.
     */
    public static final void setLayerScroll(int layer, int x, int y) {layerTiles[layer][13] = x; layerTiles[layer][14] = adjustLayerOffset(layer, y); if (hasLayerFlag(layer, 16)) {if (layerTiles[layer][13] < 0) { layerTiles[layer][13] = 0; } else if (layerTiles[layer][13] + layerHeader[0] >= layerTiles[layer][5]) { layerTiles[layer][13] = (layerTiles[layer][5] - layerHeader[0]) - 1; }} if (hasLayerFlag(layer, 32)) {if (layerTiles[layer][14] < 0) { layerTiles[layer][14] = 0; return; } if (layerTiles[layer][14] + layerHeader[1] >= layerTiles[layer][6]) { layerTiles[layer][14] = (layerTiles[layer][6] - layerHeader[1]) - 1; } }}

    public static final int getLayerScrollX(int layer) {return layerTiles[layer][13];}

    /**
     * Undoes the mirroring applied by setLayerScroll, so callers get back the value they set when
     * no clamp applied.
     */
    public static final int getLayerScrollY(int layer)
    {
        if (hasLayerFlag(layer, 8))
            return (layerTiles[layer][6] - layerHeader[1]) - layerTiles[layer][14];

        return layerTiles[layer][14];
    }

    public static final int getLayerWidth(int layer) {return layerTiles[layer][5];}

    public static final int getLayerHeight(int layer) {return layerTiles[layer][6];}

    /**
     * Returns the column count of layer 1.
     */
    public static final int getLayerTileWidth() {return layerTiles[1][2];}

    /**
     * Marks the cached range empty so the next draw repaints every visible cell of the layer.
     */
    public static void resetLayerState(int layer) {if (!tilesReady) return; layerTiles[layer][9] = -1; layerTiles[layer][10] = -1; layerTiles[layer][11] = -1; layerTiles[layer][12] = -1;}

    /**
     * Tile reads take the 16-bit value at byte index*2 as unsigned. Type 1 reads the 2-bit field
     * at byte index>>2, shift (index&3)*2, so index 6 uses bits 4-5 of byte 1. Any other type
     * reads one unsigned byte.
     */
    private static int getLayerTileIndex(int layer, int type, int index, boolean tile) {return tile ? Draw.readShort(layerData[layer][type], index << 1) & 0xFFFF : type == 1 ? (layerData[layer][type][index >> 2] >> (((index & 3) << 1))) & 3 : layerData[layer][type][index] & 0xFF;}

    private static final int getLayerTileValue(int layer, int type, int index, int y) {return type != 1 ? getLayerTileRaw(layer, type, index, y, true) : getLayerTileRaw(layer, type, index, y, false);}

    /**
     * Turns a column and row into the row-major index using the layer's column count.
     */
    private static int getLayerTileRaw(int layer, int type, int index, int y, boolean tile) {return getLayerTileIndex(layer, type, y * layerTiles[layer][2] + index, tile);}
}
