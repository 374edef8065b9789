/**
 * Runs the player character as a numbered state machine. update() runs each tick: it reads the
 * static input bit mask, runs the branch for the current state, then applies motion and refreshes
 * the collision boxes. setState() flushes motion, calls onLeaveState() for the outgoing state and
 * does entry work such as picking the animation from animTable. tryAttackNearby() turns an attack
 * press into an action, and takeDamage() picks hurt or death states. The vars array is scratch
 * shared by the states and by drawOverlay(), which draws beams from it. Static members hold skill
 * unlocks, the rage meter, timed buffs, score helpers and a mission tracker.
 */
final class Player2 extends Entity {
    /**
     * Bit mask of the inputs seen in the current update, tested by hasInput() and ORed by
     * addInput(). switchTarget() and the state 13 entry OR in bit 8192 before calling
     * tryAttackNearby(), so later checks of that bit in the same update see a press. It is static,
     * so every instance reads the same bits.
     */
    static int inputFlags = 0;
    /**
     * True while a beam or strike is live. drawOverlay() only draws the beam while it is set. The
     * aiming code reads it to tell whether vars[0..5] were already set up for this action, or must
     * be set up on this frame.
     */
    boolean attacking;
    /**
     * Set to true in the auto swing 32 and the swing states 39 to 48 on every update. setState()
     * also ORs in isPreparing(), so entering state 23 or 25 raises it as well.
     */
    boolean busy;
    /**
     * While this is set on the player, showEmote() returns at once, so no threat is recorded and
     * no emote starts.
     */
    boolean inputBlocked;
    /**
     * Ground line saved by resetHeight() as the y at which height was zeroed. The fall state 5
     * rebuilds height as y - landY. Enemies dropped from a carry are placed at the player's landY.
     */
    int landY;
    /**
     * Last combo state (13 to 17) left, stored by onLeaveState(). When state 33 ends on a live
     * enemy it resumes at lastState + 1. Entering 33 more than 15 * fps ticks after lastStateTick
     * resets it to -1.
     */
    private int lastState = -1;
    /**
     * RmsSaveManager.ticks at the moment lastState was recorded. Entering state 33 compares it
     * with the current ticks to decide whether the combo memory has gone stale.
     */
    private int lastStateTick;
    /**
     * Counts ranged shots started by tryAttackNearby(). When it is already 4, state 37 is used
     * instead of state 20. Entering 37 then zeroes it, because setState() resets it for every
     * state except 0 and 20. An enemy target outside states 26, webbed and grabbed also resets it
     * before counting.
     */
    private int attackCount = 0;
    /**
     * Set by lock() and cleared by reset(). While set, tryAttackNearby() returns false at once,
     * and the move bit in the standing state starts state 1 instead of the run state 2.
     */
    private boolean locked;
    /**
     * When true, tryAttackNearby() will not start the automatic swing state 32. Other attack
     * choices are unaffected.
     */
    boolean frozen;
    /**
     * When true, the automatic swing state 32 is not started by tryAttackNearby(). Every other
     * branch of that method still runs.
     */
    boolean noAutoAim;
    /**
     * Per-update velocity change used by the swing states 40 to 47. It is added to the carried
     * velocity in vars[24]/vars[25] before clamping, and reset to zero wherever a clamp is hit.
     */
    private int accelX;
    private int accelY;
    /**
     * Entity that last raised a kind 1 or 2 emote through showEmote(). dodge() counters it when it
     * is an enemy winding up or dazed. update() drops it, together with the emote, once a
     * non-machine threat has died.
     */
    Entity threat;
    /**
     * Helper effect tagged with uid 6006. update() finds it or spawns it the first time, and then
     * sets its depth on every update: 199 in state 32, one above the layer otherwise.
     */
    private Entity marker;
    /**
     * Base maximum hp before buff percentages. It is read only by getMaxHp().
     */
    static int powerBase;
    /**
     * Number of updates before the standing state may show its normal idle animation again. It is
     * reset to 20 while hasActiveThreats() holds and counted down otherwise. onLeaveState() zeroes
     * it when a non-action state is left for state 0. tryAttackNearby() also refuses the auto
     * swing while it is positive.
     */
    static int cooldown;
    /**
     * Hides the emote in draw() while in states 3, 62 and 66. Entry into each of them sets it, and
     * onLeaveState() clears it when any of them is left.
     */
    private boolean hideEmote;

    // { animId, ... } for the combo states, indexed by state - 13
    private static short[][] stateAnims = {
        {7, 134},
        {8, 135},
        {9, 136},
        {10, 137},
        {11, 139},
        {12, 138}
    };

    // { state, animId, animSpeed }
    private static short[][] animTable = {
        {0, 1, -1}, {1, 2, -1}, {2, 3, -1}, {3, 26, 1}, {4, 30, 1}, {26, 16, 1}, {7, 15, 1},
        {8, 16, 1}, {9, 17, 1}, {13, 7, 1}, {14, 8, 1}, {15, 9, 1}, {16, 10, 1}, {17, 11, 1}, {18, 12, 1},
        {19, 47, 1}, {20, 75, 1}, {21, 23, 1}, {23, 4, 1}, {11, 2, -1}, {33, 39, 1}, {32, 48, 1}, {5, 61, -1},
        {6, 62, 1}, {27, 59, 1}, {10, 71, 1}, {12, 3, -1}, {37, 76, 1}, {38, 82, 1}, {24, 14, 1}, {39, 86, 1},
        {40, 87, 1}, {41, 94, 1}, {42, 89, 1}, {43, 91, 1}, {44, 92, 1}, {46, 93, 1}, {47, 92, 1}, {48, 90, 1},
        {45, 96, -1}, {49, 66, -1}, {50, 117, 1}, {51, 118, 1}, {58, 80, 1}, {59, 110, 1}, {60, 111, 1},
        {61, 146, 1}, {62, 112, 1}, {63, 126, -1}, {66, 133, 1}, {34, 97, 1}, {35, 98, 1}, {36, 99, 1}
    };

    /**
     * Tip sprite for the first beam, replaced by createExplosionEffect() and dropped by
     * clearBeamSprites(). drawBeams() draws and advances it at the first beam's end, and moves the
     * tip by its box 0. It is static, so one sprite serves every instance.
     */
    private static MediaPlayerManager sprLeft;
    /**
     * Tip sprite for the second beam. It is only created when createExplosionEffect() is called
     * with doubleSprite, and it always plays animation 38.
     */
    private static MediaPlayerManager sprRight;

    // { state, damage, range }
    private static short[][] skillTable;

    // { cost, tier, required skill, required skill }
    public static final int[][] skillData;
    /**
     * Chooses the special that tryUnleash() starts: tiers 0 to 4 map to states 58 to 62. It also
     * selects the rage cost in getRageMax().
     */
    static int comboTier;
    /**
     * Charge added by addRage() and spent by tryUnleash() in steps of getRageMax(). addRage() caps
     * it at getRageMax(), or at twice that once skill 5 is unlocked, so two uses can be stored.
     */
    static int rageMeter;
    static boolean rageReady;
    /**
     * One single-element row per skill, built by loadSkills(). The values are 0 for locked with
     * requirements unmet, 1 for ready to buy, 2 for a bought skill in 0..4 and 3 for a bought
     * skill in 5..11. isUnlocked() treats 2 and 3 alike.
     */
    private static int[][] skillStates;
    /**
     * Five [ticksLeft, value] pairs counted down by tickBuffs(). Row 0's value is a damage percent
     * in applyBonus(). While row 1 is running, takeDamage() enters state 66 instead of hurting.
     * getMaxHp() sums the values of rows 2 to 4 as a percent.
     */
    static int[][] buffs;
    static boolean buffFlag;
    /**
     * Hint animation for each mission id, or -1 for none. showHint() indexes it by missionId, and
     * it has 26 entries to match missionDone.
     */
    private static int[] hintAnims;
    /**
     * True between startMission() and finishMission() for every mission id except 15 and 16, which
     * only set missionId.
     */
    private static boolean inMission;
    /**
     * Id of the mission being tracked, or -1 for none. isMissionOf() compares against it, and
     * showHint() and finishMission() use it as an array index.
     */
    static int missionId;
    /**
     * Arrow phase chosen by startMission(): 1 for mission 18, 2 for missions 1, 9, 14, 19, 24 and
     * 25, and 3 for missions 4 and 6. It is reset to -1 on finish.
     */
    static int missionPhase;
    /**
     * When true, isMissionTarget() accepts only missionTarget.
     */
    private static boolean missionTargetOnly;
    /**
     * Entity that startMission() resolved by uid. Mission 25 treats every entity except this one
     * as a mission target.
     */
    private static Entity missionTarget;
    /**
     * Updates to wait between completeMission() and finishMission(). It is 7 for mission 4 and 0
     * for every other mission. isMissionOf() reports false once it has run out while ending.
     */
    private static int missionEndDelay;
    /**
     * Set by completeMission() and cleared by finishMission(). While set, updateMission() counts
     * down missionEndDelay and then finishes the mission.
     */
    private static boolean missionEnding;
    /**
     * Start delay counted down by updateMission(). While it is positive, isMissionOf() reports
     * false and the hint is neither advanced nor drawn. The state 49 entry sets it to 0.
     */
    private static int missionDelay;
    /**
     * Shared hint sprite, created once by showHint(). Bit 0x20 in its anchor marks it as shown;
     * updateMission() and drawMissionHint() test that bit, and hideHint() clears it.
     */
    static MediaPlayerManager hintSprite;
    /**
     * Screen position for the hint, chosen per mission in startMission() and applied by
     * positionHint().
     */
    private static int hintX;
    private static int hintY;
    /**
     * One flag per mission id, set by finishMission(). resetMissions() rebuilds it with 26
     * entries. Mission 14's tutorial in state 49 and the special HUD read it to avoid repeats.
     */
    private static boolean[] missionDone;

    static {
        int[] colors = {1291811905, 1291823960, -2130706433};
        // Rows are found by their first column in lookupSkill(). Column 1, the damage, is passed
        // through applyBonus(). Column 2 is returned as stored. A state with no row yields 0 for
        // both.
        skillTable = new short[][]{{13, 30, 1}, {14, 30, 1}, {15, 40, 1}, {16, 40, 1}, {17, 50, 1}, {20, 0, 0}, {21, 40, 1},
                {22, 200, 1}, {33, 40, 2}, {19, 50, 1}, {35, 90, 5}, {36, 120, 1}, {27, 30, 1}, {50, 30, 1},
                {24, 40, 1}, {58, 300, 5}, {59, 500, 5}, {60, 600, 7}, {61, 2000, 6}};
        // The row index is the skill number used by skillStates and by the unlockedSkills bit
        // mask. Columns 2 and 3 name prerequisite skills, or -1 for none. For example, skill 8
        // needs skills 5 and 6 unlocked, and skill 7 needs skills 0 and 1.
        skillData = new int[][]{{0, 0, -1, -1}, {50, 0, -1, -1}, {820, 0, 7, -1}, {700, 1, 8, -1}, {400, 2, -1, -1},
                {500, 1, -1, -1}, {600, 1, -1, -1}, {650, 0, 0, 1}, {880, 1, 5, 6}, {800, 2, 4, -1}, {999, 0, 7, -1},
                {550, 2, 9, -1}};
        comboTier = 0;
        rageMeter = 0;
        rageReady = false;
        // Five buff rows, all starting with no ticks left and a value of 0.
        buffs = new int[5][2];
        buffFlag = false;
        // Twenty-six entries, one per mission id, in the same range as missionDone.
        hintAnims = new int[]{17, 18, -1, -1, -1, 18, -1, -1, -1, 18, -1, -1, -1, -1, -1, -1, -1, -1, 19, 18, 18, -1, -1, -1,
                18, -1};
        // -1 in missionId and missionPhase means no mission is being tracked.
        missionId = -1;
        missionPhase = -1;
    }

    /**
     * Builds an instance and initialises it with the graphics id and archetype. It then registers
     * it with Entity, passing 0, before returning it.
     */
    public static Entity create(int gfxId, short[] archetype) {
        Player2 player;
        (player = new Player2()).init(gfxId, archetype);
        Entity.register(player, 0);
        return player;
    }

    /**
     * States 39 through 47 form the swing sequence. takeDamage() sends a hit during it to state 43
     * or 45 instead of the normal hurt handling, and update() skips retargeting while it lasts.
     */
    final boolean isSwinging() {
        if (state >= 39 && state <= 47) {
            return true;
        }
        return false;
    }

    /**
     * States 0, 1, 2 and 8 count as idle. Entering one makes setState() rebase height. While idle,
     * update() also drops a target it can no longer reach.
     */
    public final boolean isIdle() {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decides whether animation root motion moves the character. State 3 qualifies only with
     * animations 25 to 27. State 61 qualifies with any animation except 146 and 147. A fixed list
     * of attack states always qualifies. setAnim(), setState() and the end of update() copy the
     * result into useRootMotion before applyMotion().
     */
    public final boolean usesRootMotion() {
        switch (state) {
            case 3:
                switch (getAnim()) {
                    case 25:
                    case 26:
                    case 27:
                        return true;
                    default:
                        return false;
                }
            case 4:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 25:
            case 32:
            case 33:
            case 35:
            case 36:
            case 37:
            case 39:
            case 60:
                return true;
            case 61:
                switch (getAnim()) {
                    case 146:
                    case 147:
                        return false;
                    default:
                        return true;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Reports false for the lunge 17, states 35 and 36, and the swing states 39 to 47. In state 32
     * it reports false only while the player's height is negative, which endAction() treats as
     * above the ground.
     */
    public final boolean canBeHit() {
        switch (state) {
            case 17:
            case 35:
            case 36:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                return false;
            case 32:
                // This reads Entity.player rather than this instance. The two are the same only
                // when the player is the instance asking.
                if (Entity.player.height < 0) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True only in the hurt state 3, the dodge 25 and the counter strike 33.
     */
    public final boolean isSpecial() {
        switch (state) {
            case 3:
            case 25:
            case 33:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for the hold 14, lunge 17, states 35 and 36, and the specials 58 to 61.
     */
    final boolean isAttacking() {
        switch (state) {
            case 14:
            case 17:
            case 35:
            case 36:
            case 58:
            case 59:
            case 60:
            case 61:
                return true;
            default:
                return false;
        }
    }

    /**
     * Combo and ranged states 13 to 21, the skills 58 to 62, and states 24, 32, 33, 35 and 36
     * count as action states. State 25 counts only while it plays animation 54. setState() calls
     * findHitFrame(0) on entering any of them, and does not rebase height for them.
     */
    public final boolean isActionState() {
        if (state >= 13 && state <= 21) {
            return true;
        }
        if (isSkillState()) {
            return true;
        }
        switch (state) {
            case 24:
            case 32:
            case 33:
            case 35:
            case 36:
                return true;
            case 25:
                if (getAnim() == 54) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * States 58 to 62 are the specials started by tryUnleash(). getSkillCost() reports 0 for them.
     */
    public final boolean isSkillState() {
        if (state >= 58 && state <= 62) {
            return true;
        }
        return false;
    }

    /**
     * Saves the current position in vars[0]/vars[1] as the start and the destination in
     * vars[9]/vars[10]. States 11, 12 and 34 and updateRun() move toward that destination.
     * dashTo() stores an offset in vars[9] instead, which state 23 reads.
     */
    private void setTarget(int targetX, int targetY) {
        vars[0] = x;
        vars[1] = y;
        vars[9] = targetX;
        vars[10] = targetY;
    }

    private boolean isLocked() {
        return locked;
    }

    /**
     * Sets the lock until the next reset(). The argument is not read.
     */
    final void lock(boolean unused) {
        locked = true;
    }

    final void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /**
     * True at or below 20% of getMaxHp(). With a maximum of 2640 that means hp of 528 or less. It
     * reads Entity.player, so it always reflects the player.
     */
    private static boolean isLowHealth() {
        if (Entity.player.hp <= getMaxHp() * 20 / 100) {
            return true;
        }
        return false;
    }

    /**
     * Per-update acceleration for the swing states. Every caller re-adds it to the stored velocity
     * in vars[24]/vars[25] each update.
     */
    private void setAccel(int accelX, int accelY) {
        this.accelX = accelX;
        this.accelY = accelY;
    }

    private void resetAccel() {
        accelX = 0;
        accelY = 0;
    }

    private void resetAccelX() {
        accelX = 0;
    }

    private void resetAccelY() {
        accelY = 0;
    }

    /**
     * Reports false while a screen effect is active, unless the player has flag 768. Otherwise it
     * reports whether Entity.threatCount is positive. The standing state uses it to hold animation
     * 0 and to restart the cooldown.
     */
    public static boolean hasActiveThreats() {
        if (GameScreen.activeEffect != null && GameScreen.activeEffect.isActive() && !Entity.player.hasFlag(768)) {
            return false;
        }
        if (Entity.threatCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Puts the character back on its ground line and clears vars[11] and vars[12], which
     * drawOverlay() checks for the second overlay beam. It sets depth 100, drops the lock and
     * clears the threat and emote. A character with no hp goes straight to the death state 4.
     */
    public final void reset() {
        resetHeight();
        vars[11] = 0;
        vars[12] = 0;
        setDepth(100);
        locked = false;
        clearRefs();
        if (hp <= 0) {
            setState(4);
        }
    }

    // Returns to standing, falling first when still high above the ground.
    public final void endAction() {
        // A dead character keeps its current state, so the death animation can finish.
        if (hp <= 0) {
            return;
        }
        // Any live beam and any linked burst effect are dropped before returning to standing;
        // other linked entities are only unlinked.
        attacking = false;
        resetMotion();
        if (linked != null && linked.type == Entity.T_BURST) {
            linked.destroy();
        }
        setLinked((Entity) null);
        // A negative height means the character is above the ground. More than 8960 up hands over
        // to the fall state 5, which lands over later updates. Less than that snaps the character
        // at once: with height -4000, y grows by 4000 and a landing sound plays.
        if (height != 0) {
            if (height < 0) {
                if (Draw.abs(height) > 8960) {
                    setState(5);
                    return;
                }
                setY(y - height);
                resetHeight();
                GameScreen.playSound(26);
            } else {
                resetHeight();
            }
        } else {
            resetHeight();
        }
        // Without player control only the state changes. With control, the ground reference is
        // refreshed and the standing animation is set before setState(0), and root motion is
        // switched off afterwards.
        if (!Entity.controlEnabled) {
            setState(0);
            return;
        }
        ground = Entity.currentGround;
        setAnim(animForState(0), animSpeedForState(0));
        setState(0);
        useRootMotion = false;
    }

    /**
     * Acts only in state 32. It moves y to y - height long enough to build the collision box at
     * ground level, then restores y. If that box overlaps other.bounds, the action ends and the
     * box is rebuilt; it returns whether this happened.
     */
    final boolean landIfTouching(Entity other) {
        if (state == 32) {
            int savedY = this.y;
            setY(this.y - height);
            updateBox(100);
            setY(savedY);
            if (Entity.intersects(collisionBox, other.bounds)) {
                endAction();
                updateBox(100);
                return true;
            }
        }
        return false;
    }

    /**
     * Records the current y as the ground line and zeroes height. Code that later raises the
     * character measures height against this landY.
     */
    public final void resetHeight() {
        landY = y;
        setHeight(0);
    }

    /**
     * Throws a linked prop and unlinks it. It aims at the target when that is a reachable enemy,
     * and straight ahead otherwise. The throw uses a speed of 45 along the aim angle, plus
     * per-update lift and attrs[10] steps spread over the flight.
     */
    private void throwCarried() {
        if (linked != null && linked.type == Entity.T_PROP) {
            int dy = 0;
            int dz = 0;
            int flightTime = -1;
            // An unreachable target is dropped, so the throw falls back to straight ahead.
            if (target != null && !canReach(target)) {
                target = null;
            }
            int angle;
            if (target != null && target.isEnemy()) {
                target.updateBox(0);
                // The difference in attrs[10] between the target and the prop is spread evenly
                // over the flight as depthStep.
                dz = target.attrs[10] - linked.attrs[10];
                int targetX = target.x;
                int targetY = target.y;
                angle = Draw.angle(targetX - linked.x, targetY - linked.y);
                // These are the vertical midpoints of the target's hurt box and of the prop's
                // bounds. Their difference is the height the throw has to make up in flight.
                int targetMid = target.y - (target.hurtBox[3] + target.hurtBox[1] >> 1);
                int ownMid;
                if (linked.type == Entity.T_PROP) {
                    ownMid = linked.y - (linked.bounds[1] + linked.bounds[3] >> 1);
                } else {
                    linked.updateBox(0);
                    ownMid = linked.y - (linked.hurtBox[1] + linked.hurtBox[3] >> 1);
                }
                dy = ownMid - targetMid;
                // Flight time is distance / 45, matching the speed of 45 used below. At distance
                // 900 that gives 20 updates, so a height gap of 2000 becomes a lift of 100 per
                // update.
                flightTime = Entity.distance(target.x, target.y, linked.x, linked.y) / 45;
            } else {
                // On the 0..256 angle scale used here, 128 points left and 0 points right.
                angle = isFacingLeft() ? 128 : 0;
            }
            int speedX = Draw.cos(angle) * 45;
            int speedY = Draw.sin(angle) * 45;
            // A flight time of zero or less is treated as 1, so a target within 45 takes the whole
            // gap in one step.
            int liftStep = dy / (flightTime > 0 ? flightTime : 1);
            int depthStep = dz / (flightTime > 0 ? flightTime : 1);
            linked.throwAt(target, speedX, speedY, liftStep, depthStep);
            setLinked((Entity) null);
            return;
        }
    }

    /**
     * Runs once per tick. Sprite timers advance first, then the marker effect is kept, free camera
     * mode is handled, the character retargets, and the current state is dispatched. Branches that
     * break reach the common tail, which applies motion and rebuilds the boxes. Branches that
     * return skip that tail for the tick.
     */
    final void update() {
        // Nothing runs while a dialog is open or flag 131072 is set. With control disabled, state
        // 17 is frozen too.
        if (!Entity.dialogActive && !hasFlag(131072) && (Entity.controlEnabled || this.state != 17)) {
            // Animation and emote timers advance only if control is on or the state is not 0. They
            // also need no message box to be shown, unless flag 512 lets the character through.
            if ((Entity.controlEnabled || this.state != 0) && getAnimation() != null
                    && (GameScreen.messageBox == null || hasFlag(512))) {
                animate(Draw.frameTime);
                if (emoteSprite != null) {
                    // The emote animation pauses during a busy screen effect, unless the player
                    // has flag 256 or the emote is forced visible.
                    if (!GameScreen.effectBusy || Entity.player.hasFlag(256) || Entity.emoteVisible) {
                        emoteSprite.advanceTime(Draw.frameTime);
                    }
                    // The threat and emote are dropped when the character is invulnerable, when
                    // the player's threat is in state 60 or 61 (which also resets alerts), or when
                    // a non-machine threat has died.
                    if (isInvulnerable()) {
                        clearRefs();
                    }
                    if (Entity.player.threat != null
                            && (Entity.player.threat.isState(61) || Entity.player.threat.isState(60))) {
                        Entity.resetAlerts();
                        clearRefs();
                    }
                    if (threat != null && !threat.isMachine() && (threat.hp < 0 || threat.isDead())) {
                        clearRefs();
                    }
                    // The emote is checked again because clearRefs() above may already have nulled
                    // it.
                    if (emoteSprite != null && emoteSprite.isFinished()) {
                        emoteSprite = null;
                        Entity.emoteVisible = false;
                    }
                }
                if (effectSprite != null) {
                    effectSprite.advanceTime(Draw.frameTime);
                    if (effectSprite.isFinished()) {
                        effectSprite = null;
                    }
                }
            }
            // Binds the marker on first use. It reuses any existing effect with uid 6006 and
            // spawns one a layer above only if none exists, so at most one is created by this
            // code.
            if (marker == null) {
                for (int i = 0; i < Entity.effectCount; i++) {
                    if (Entity.effects[i].uid == 6006) {
                        marker = Entity.effects[i];
                        break;
                    }
                }
                if (marker == null) {
                    marker = Entity.spawnEffect(this.x, this.y, -1, -1, layer + 1, 100);
                    marker.uid = 6006;
                }
                marker.drawFlags = 128;
            }
            // In state 32 the marker is drawn at depth 199; in every other state it sits one layer
            // above the character.
            switch (this.state) {
                case 32:
                    marker.setDepth(199);
                    break;
                default:
                    marker.setDepth(layer + 1);
                    break;
            }
            // free camera movement
            if (GameScreen.freeCamera) {
                // Bits 8, 16, 2 and 4 move up, down, left and right by 2730 each. The player and
                // the camera shift together, and the return skips all state logic and the motion
                // tail.
                if (hasInput(8)) {
                    this.y -= 2730;
                    GameScreen.cameraY -= 2730;
                }
                if (hasInput(16)) {
                    this.y += 2730;
                    GameScreen.cameraY += 2730;
                }
                if (hasInput(2)) {
                    this.x -= 2730;
                    GameScreen.cameraX -= 2730;
                }
                if (hasInput(4)) {
                    this.x += 2730;
                    GameScreen.cameraX += 2730;
                }
                return;
            }
            // State logic runs only in screen state 10 outside sub-state 16. It waits behind an
            // active effect unless flag 256 is set, and behind a message box unless flag 512 is
            // set.
            if (GameScreen.currentState == 10 && GameScreen.currentSubState != 16) {
                if (GameScreen.activeEffect != null && !hasFlag(256)) {
                    return;
                }
                if (GameScreen.messageBox != null && !hasFlag(512)) {
                    return;
                }
                // There is no retargeting in state 23 or during swings. With no target, the
                // nearest one is looked up.
                if (target == null && this.state != 23 && !isSwinging()) {
                    target = Entity.findTarget(this, true);
                } else if (hp > 0 && this.state != 23 && !isSwinging()) {
                    boolean retarget = false;
                    // The labelled block lets the listed states keep their current target by
                    // breaking out before any test. State 2 does so only while running toward a
                    // pending state 37 or 38.
                    check: {
                        switch (this.state) {
                            case 2:
                                if (this.pendingState != 38 && this.pendingState != 37) {
                                    break;
                                }
                                break check;
                            case 7:
                            case 8:
                            case 12:
                            case 19:
                            case 20:
                            case 23:
                            case 24:
                            case 26:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                            case 61:
                            case 63:
                                break check;
                            default:
                                break;
                        }
                        // Retargets when the target has flag 262144, lacks both flags 16 and 64,
                        // or is an enemy without flag 2048. It also retargets when a breakable is
                        // linked to this character, when an enemy is unreachable, in state 34 or
                        // down, or when an enemy is dead while this character stands in state 0.
                        retarget = !(!target.hasFlag(262144) && (target.hasFlag(16) || target.hasFlag(64))
                                && (target.hasFlag(2048) || !target.isEnemy())
                                && (linked == null || linked.type != Entity.T_BREAKABLE)
                                && (canReach(target) && !target.isState(34) && !target.isState(Entity.S_DOWN) || !target.isEnemy())
                                && (!target.isEnemy() || target.hp > 0 || !isState(0)));
                        // An enemy that passes those tests is still dropped beyond distance 240,
                        // and while idle also when it cannot be reached.
                        if (!retarget && target.isEnemy()) {
                            retarget = Entity.distance(this.x, this.y, target.x, target.y) > 240;
                            if (isIdle()) {
                                retarget |= !canReach(target);
                            }
                        }
                    }
                    if (retarget) {
                        target = Entity.findTarget(this, true);
                    }
                }
                // hurtTimer makes isInvulnerable() hold until it reaches zero. takeDamage() sets
                // it to 5, so five updates follow a hit.
                if (hurtTimer > 0) {
                    hurtTimer--;
                }
                switch (this.state) {
                    case 0:
                        // Standing: the idle animation restarts when it ends, and any drift is
                        // stopped every update.
                        if (isAnimDone()) {
                            setAnim(getStateAnim(), getStateAnimSpeed());
                        }
                        stop();
                        if (Entity.controlEnabled) {
                            // The rage bit 65536 tries the special first. Otherwise an attack is
                            // attempted. When neither fires, the idle pose is chosen: the normal
                            // idle when calm and cooled down, otherwise animation 0, with the
                            // cooldown reset to 20 while threats last and counted down after.
                            if (hasInput(65536)) {
                                tryUnleash();
                            } else if (!tryAttackNearby()) {
                                if (!hasActiveThreats() && cooldown <= 0) {
                                    setAnim(getStateAnim(), getStateAnimSpeed());
                                } else {
                                    if (hasActiveThreats()) {
                                        cooldown = 20;
                                    } else {
                                        cooldown--;
                                    }
                                    setAnim(0, -1);
                                }
                                // Bit 1 starts movement: state 1 when locked, otherwise the run
                                // state 2.
                                if (hasInput(1)) {
                                    if (isLocked()) {
                                        setState(1);
                                    } else {
                                        setState(2);
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        // Moves along GameScreen.hintDirection for as long as bit 1 is held, with
                        // speeds of 1792 horizontally and 1536 vertically after Entity.scale().
                        // Releasing the bit returns to standing.
                        if (hasInput(1)) {
                            // Directions between 0 and 64 or between 192 and 256 face right, and
                            // between 64 and 192 face left. Exactly 0, 64 and 192 leave the facing
                            // as it is.
                            if (isFacingLeft() && (GameScreen.hintDirection > 0 && GameScreen.hintDirection < 64
                                    || GameScreen.hintDirection > 192 && GameScreen.hintDirection < 256)) {
                                faceRight();
                            } else if (!isFacingLeft() && GameScreen.hintDirection > 64 && GameScreen.hintDirection < 192) {
                                faceLeft();
                            }
                            setVelocity(Draw.cos(GameScreen.hintDirection) * Entity.scale(1792) >> 8,
                                    Draw.sin(GameScreen.hintDirection) * Entity.scale(1536) >> 8);
                            break;
                        }
                        setState(0);
                        break;
                    case 2:
                        // While running, touching a reachable throwable enemy grabs it. The enemy
                        // is stunned as held for 40, the state becomes 26, buffered input is
                        // cleared and the pad rumbles.
                        if (target != null && target.isEnemy() && canReach(target) && target.canBeThrown()) {
                            target.updateBox(100);
                            if (Entity.intersects(collisionBox, target.collisionBox)) {
                                target.stun(40, Entity.S_HELD);
                                setState(26);
                                clearBufferedInput();
                                GameScreen.startRumble(GameScreen.rumbleStrength);
                                break;
                            }
                        }
                        updateRun();
                        break;
                    case 3:
                        // Hurt state: only animations 25 to 27 move with advance().
                        switch (getAnim()) {
                            case 25:
                            case 26:
                            case 27:
                                advance();
                                break;
                            default:
                                break;
                        }
                        // The hurt animation keeps playing until it ends. The chain below also
                        // runs at once if getLoopsLeft() is negative.
                        if (!isAnimDone() && getLoopsLeft() >= 0) {
                            break;
                        }
                        // Animation 27 chains into 29, and 29 clears the knockdown and stands with
                        // a landing sound. Animation 67 chains into 68 and destroys the linked
                        // burst. Any other animation just ends the action.
                        switch (getAnim()) {
                            case 27:
                                setAnim(29, 1);
                                break;
                            case 29:
                                setKnockedDown(false);
                                endAction();
                                GameScreen.playSound(26);
                                break;
                            case 67:
                                setAnim(68, 1);
                                linked.destroy();
                                setLinked((Entity) null);
                                break;
                            default:
                                endAction();
                                break;
                        }
                        break;
                    case 4:
                        // Death: while on a platform, the character follows the platform's
                        // position plus its point 0.
                        if (platform != null) {
                            setPos(platform.x, platform.y);
                            if (platform.getPoint(0, 0)) {
                                setPos(this.x + Entity.point[0], this.y + Entity.point[1]);
                            }
                        }
                        advance();
                        if (!isAnimDone() && getLoopsLeft() >= 0) {
                            break;
                        }
                        // Animation 67 chains into 70 and removes the linked burst, returning
                        // before the motion tail. Any other death animation zeroes the player's hp
                        // and sets gameOver.
                        if (getAnim() == 67) {
                            setAnim(70, 1);
                            linked.destroy();
                            setLinked((Entity) null);
                            return;
                        }
                        Entity.player.hp = 0;
                        GameScreen.gameOver = true;
                        break;
                    case 5:
                        {
                            // Falling. A non-negative height means the character is already at its
                            // ground line: it lands if the box collides, else a probe of 4096
                            // ahead nudges it sideways when the result is 0 to 4. With negative
                            // height, each update adds gravity to both y and height, so y - height
                            // stays fixed. With an unscaled gravity of 8960, height -20000 becomes
                            // -11040 and then -2080, and the last step moves the remaining 2080
                            // and lands.
                            int gravity = Entity.scale(8960);
                            setVelocity(0, gravity);
                            if (height >= 0) {
                                setHeight(0);
                                move();
                                stop();
                                updateBox(100);
                                // resolveCollision() has already moved to the landing state 6 for
                                // result 0, so endAction() runs only if the state is still 5.
                                if (resolveCollision(collisionBox) >= 0) {
                                    stop();
                                    if (this.state == 5) {
                                        endAction();
                                    }
                                    break;
                                }
                                setHeight(this.y - landY);
                                updateBox(100);
                                int result;
                                if ((result = probe(isFacingLeft() ? -4096 : 4096, 0, attrs[10], true)) >= 0 && result <= 4) {
                                    setX(this.x + Draw.resultX());
                                    updateBox(100);
                                    resolveCollision(collisionBox);
                                    break;
                                }
                                // This leaves y at landY + height, which is the same y that height
                                // was just derived from.
                                setY(landY + height);
                                break;
                            }
                            setVelocity(0, gravity);
                            if (Draw.abs(height) > gravity) {
                                setHeight(height + gravity);
                                move();
                                stop();
                                break;
                            }
                            // The final step moves exactly the remaining distance, so the
                            // character ends on its ground line with height 0.
                            setVelocity(0, -height);
                            useRootMotion = false;
                            move();
                            setHeight(0);
                            updateBox(100);
                            if (resolveCollision(collisionBox) >= 0) {
                                stop();
                                GameScreen.playSound(26);
                                if (this.state == 5) {
                                    endAction();
                                    GameScreen.playSound(26);
                                }
                            }
                            break;
                        }
                    case 6:
                        // Landing: the character holds still until the animation ends, then
                        // stands.
                        stop();
                        if (isAnimDone()) {
                            endAction();
                        }
                        break;
                    case 7:
                    case 26:
                        // Pick-up (7) and hold (26) apply only to a prop or enemy target. A dodge
                        // press against an enemy dodges instead.
                        if (target != null && (target.type == Entity.T_PROP || target.isEnemy())) {
                            if (target.isEnemy() && hasInput(16384)) {
                                dodge();
                                break;
                            }
                            if (target != null) {
                                int holdX = this.x;
                                int holdY = this.y;
                                int frameCount = getFrameCount();
                                int frame = getFrame();
                                if (getAttachPoint(0)) {
                                    holdX += Entity.point[0];
                                    holdY += Entity.point[1];
                                }
                                // State 26 pins the target's attach point onto this character's
                                // attach point. State 7 pulls it there with a velocity of gap *
                                // frame / frameCount: at frame 3 of 6 a gap of 1200 moves 600.
                                if (this.state == 26) {
                                    target.getAttachPoint(0);
                                    target.setPos(holdX - Entity.point[0], holdY - Entity.point[1]);
                                } else {
                                    target.getAttachPoint(0);
                                    int dx = holdX - (target.x + Entity.point[0]);
                                    int dy = holdY - (target.y + Entity.point[1]);
                                    target.setVelocity(dx * frame / frameCount, dy * frame / frameCount);
                                    target.move();
                                }
                                // During the pick-up the beam also tracks the target.
                                if (this.state == 7) {
                                    aimBeamAtTarget();
                                }
                            }
                            // When the animation ends, the target is placed at the hold point with
                            // its attach offset as height and linked to this character. It is
                            // stunned as carried if it is an enemy, and flagged 2048.
                            if (isAnimDone()) {
                                int holdX = this.x;
                                int holdY = this.y;
                                if (getAttachPoint(0)) {
                                    holdX += Entity.point[0];
                                    holdY += Entity.point[1];
                                }
                                target.getAttachPoint(0);
                                target.place(holdX - Entity.point[0], holdY, -Entity.point[1]);
                                attacking = false;
                                setLinked(target);
                                if (linked.isEnemy()) {
                                    linked.stun(40, Entity.S_CARRIED);
                                }
                                target.setFlag(2048);
                                // Coming from combo state 15, a prop is thrown at once:
                                // computeRange() reads the throw frames and the nested update()
                                // runs state 9 in this same call. An enemy is tossed in state 21,
                                // turning round when findBlockedSide() reports 1 while facing left
                                // or 16 while facing right. From any other state the target is
                                // carried in state 8.
                                if (this.prevState == 15) {
                                    target = null;
                                    if (!linked.isEnemy()) {
                                        setState(9);
                                        computeRange();
                                        update();
                                    } else {
                                        int side = Entity.findBlockedSide(this, 150, true);
                                        if (isFacingLeft() && side == 1 || !isFacingLeft() && side == 16) {
                                            turnAround();
                                        }
                                        setState(21);
                                        target = Entity.findTarget(this, true);
                                    }
                                } else {
                                    target = null;
                                    setState(8);
                                }
                            }
                            break;
                        }
                        // A target that is null, or neither a prop nor an enemy, cancels the
                        // pick-up.
                        endAction();
                        break;
                    case 8:
                        {
                            // Carrying: the rage bit 65536 skips straight to the drop code below.
                            // The dodge bit 16384 dodges first and then drops. Otherwise a carried
                            // enemy and a carried prop take separate paths.
                            if (!hasInput(65536)) {
                                if (!hasInput(16384)) {
                                    // A carried enemy that can no longer be carried ends the
                                    // action. Otherwise it is held with animation 22.
                                    if (linked.isEnemy()) {
                                        if (!linked.isCarryable()) {
                                            endAction();
                                            break;
                                        }
                                        setAnim(22, -1);
                                        // During mission 25 the update returns here, before the
                                        // motion tail, until bit 512 is pressed.
                                        if (isMissionOf(25) && !hasInput(512)) {
                                            return;
                                        }
                                        if (hasInput(16384)) {
                                            dodge();
                                            setLinked((Entity) null);
                                            break;
                                        }
                                        // Bit 8192 moves to the wind-up state 27, finishing
                                        // mission 24 if it is running. Bits 512 and 1024 choose a
                                        // side and toss. Bit 32768 with swipe direction 24 turns
                                        // to face right and tosses.
                                        if (hasInput(8192)) {
                                            if (isMissionOf(24)) {
                                                completeCurrentMission();
                                            }
                                            setState(27);
                                        } else if (!hasInput(512) && !hasInput(1024)) {
                                            if (hasInput(32768) && GameScreen.swipeDir == 24) {
                                                if (GameScreen.swipeDir == 24 ? isFacingLeft() : !isFacingLeft()) {
                                                    turnAround();
                                                }
                                                setState(21);
                                            }
                                        } else {
                                            completeMission(25);
                                            // With bit 512 the character turns round if it faces
                                            // right, and with 1024 if it faces left. Then, with no
                                            // target, findFacingTarget() is tried and a hit causes
                                            // one more turn.
                                            if (hasInput(512) ? !isFacingLeft() : isFacingLeft()) {
                                                turnAround();
                                            }
                                            if (target == null) {
                                                target = Entity.findFacingTarget(this);
                                                if (target != null) {
                                                    turnAround();
                                                }
                                            }
                                            target = Entity.findTarget(this, true);
                                            setState(21);
                                        }
                                        // The carried enemy is re-placed at attach point 0 every
                                        // update, with the point's y offset as its height.
                                        // Buffered input is cleared each time.
                                        int holdX = this.x;
                                        int holdY = this.y;
                                        getAttachPoint(0);
                                        linked.place(holdX + Entity.point[0], holdY, Entity.point[1]);
                                        clearBufferedInput();
                                        break;
                                    }
                                    // Carrying a prop: bits 8 and 16 move vertically at 1536, bits
                                    // 2 and 4 horizontally, and 32, 64, 128 and 256 diagonally.
                                    // Horizontal moves turn the character and the prop and refresh
                                    // the target. Bits 32768 or 8192 compute a throw angle
                                    // instead.
                                    int throwAngle = -1;
                                    stop();
                                    if (hasInput(8)) {
                                        setVelocity(0, -1536);
                                    } else if (hasInput(16)) {
                                        setVelocity(0, 1536);
                                    } else if (hasInput(2)) {
                                        setVelocity(-1536, 0);
                                        faceLeft();
                                        target = Entity.findTarget(this, true);
                                        linked.faceLeft();
                                    } else if (hasInput(4)) {
                                        setVelocity(1536, 0);
                                        faceRight();
                                        target = Entity.findTarget(this, true);
                                        linked.faceRight();
                                    } else if (hasInput(32)) {
                                        setVelocity(-1536, -1536);
                                        faceLeft();
                                        target = Entity.findTarget(this, true);
                                        linked.faceLeft();
                                    } else if (hasInput(64)) {
                                        setVelocity(-1536, 1536);
                                        faceLeft();
                                        target = Entity.findTarget(this, true);
                                        linked.faceLeft();
                                    } else if (hasInput(128)) {
                                        setVelocity(1536, -1536);
                                        faceRight();
                                        target = Entity.findTarget(this, true);
                                        linked.faceRight();
                                    } else if (hasInput(256)) {
                                        setVelocity(1536, 1536);
                                        faceRight();
                                        target = Entity.findTarget(this, true);
                                        linked.faceRight();
                                    } else if (hasInput(32768) || hasInput(8192)) {
                                        if (target == null) {
                                            target = Entity.findFacingTarget(this);
                                            if (target != null) {
                                                turnAround();
                                            }
                                        }
                                        int angle;
                                        // The throw aims at the target, 10240 higher for an enemy,
                                        // measured from the prop's raised position. Without a
                                        // target it goes straight ahead.
                                        if (target != null) {
                                            int dx = target.x - linked.x;
                                            int dy = target.y - (linked.y + linked.height);
                                            if (target.isEnemy()) {
                                                dy -= 10240;
                                            }
                                            angle = Draw.angle(dx, dy);
                                        } else {
                                            angle = isFacingLeft() ? 128 : 0;
                                        }
                                        throwAngle = angle;
                                    }
                                    // Walking animation 60 plays while moving, and the state's
                                    // carry pose otherwise.
                                    if (vx == 0 && vy == 0) {
                                        setAnim(animForState(this.state), -1);
                                    } else {
                                        setAnim(60, -1);
                                    }
                                    // A throw stores its angle in vars[4] and runs state 9 at once
                                    // through computeRange() and a nested update().
                                    if (throwAngle != -1) {
                                        stop();
                                        vars[4] = throwAngle;
                                        setState(9);
                                        computeRange();
                                        update();
                                        break;
                                    }
                                    // After moving, the prop is placed at this character's attach
                                    // point 0. Its own attach point is then subtracted so the two
                                    // points meet.
                                    useRootMotion = usesRootMotion();
                                    applyMotion(this);
                                    stop();
                                    int holdX = this.x;
                                    int holdY = this.y;
                                    if (getAttachPoint(0)) {
                                        linked.place(holdX + Entity.point[0], holdY, Entity.point[1]);
                                        if (linked.getAttachPoint(0)) {
                                            linked.place(linked.x - Entity.point[0], linked.y, linked.height - Entity.point[1]);
                                        }
                                    }
                                    break;
                                }
                                dodge();
                            }
                            // Drop: an enemy is released at this x on the player's ground line,
                            // and re-placed at the player's x if checkBlocked() is non-zero. A
                            // prop gets height 0, its attrs[6] + 3 animation and the dropped
                            // state, and is unlinked.
                            if (linked != null) {
                                if (linked.isEnemy()) {
                                    linked.release();
                                    linked.place(this.x, Entity.player.landY, 0);
                                    if (Entity.checkBlocked(linked) != 0) {
                                        linked.place(Entity.player.x, Entity.player.landY, 0);
                                    }
                                } else {
                                    linked.setHeight(0);
                                    linked.setAnim(linked.attrs[6] + 3, 1);
                                    linked.state = Entity.S_DROPPED;
                                    setLinked((Entity) null);
                                }
                            }
                            // The rage bit still tries the special after the drop.
                            if (hasInput(65536)) {
                                tryUnleash();
                            }
                            break;
                        }
                    case 9:
                        // Throw: the prop stays in the hand, the same way as in state 8, until
                        // attach point 1 appears on the current frame. throwCarried() then
                        // launches it, and that attach point is checked on every update.
                        if (linked != null && getAttachPoint(0)) {
                            linked.place(this.x + Entity.point[0], this.y, Entity.point[1]);
                            if (linked.getAttachPoint(0)) {
                                linked.place(linked.x - Entity.point[0], linked.y, linked.height - Entity.point[1]);
                            }
                        }
                        if (getAttachPoint(1)) {
                            throwCarried();
                        }
                        if (isAnimDone()) {
                            endAction();
                        }
                        break;
                    case 10:
                        // Using a switch: animation 71 leads to 72. At the end of 72 the switch is
                        // set on with its attrs[6] + 1 animation and unlinked. Animation 63 then
                        // plays before standing.
                        if (getAnim() == 71 && isAnimDone()) {
                            setAnim(72, 2);
                        }
                        if (getAnim() == 72 && isAnimDone()) {
                            target.setAnim(target.attrs[6] + 1, 1);
                            target.setState(Entity.S_ON);
                            GameScreen.playSound(19);
                            setLinked((Entity) null);
                            setAnim(63, 1);
                        }
                        if (getAnim() == 63 && isAnimDone()) {
                            endAction();
                        }
                        break;
                    case 11:
                        {
                            // Walks to vars[9]/vars[10] using the animation's own x motion between
                            // frames as the step. The y step is that step times Draw.tan(19) >> 8.
                            // Both steps are clamped so the walk never overshoots, and zero
                            // velocity ends the action.
                            int anim = getAnim();
                            int frame = getFrame();
                            int stepX = 0;
                            int stepY = 0;
                            if (frame != lastFrame) {
                                int delta = getAnimation().getMotionX(anim, frame) - getAnimation().getMotionX(anim, lastFrame);
                                lastFrame = frame;
                                stepY = Draw.abs((stepX = Draw.abs(delta << 8)) * Draw.tan(19) >> 8);
                                // With attrs[10] below 100 the steps pass through Entity.scale(),
                                // as the root-motion code in setAnim() does.
                                if (attrs[10] < 100) {
                                    stepX = Entity.scale(stepX);
                                    stepY = Entity.scale(stepY);
                                }
                            }
                            int dx = vars[9] - this.x;
                            int dy = vars[10] - this.y;
                            int distX = Draw.abs(dx);
                            int distY = Draw.abs(dy);
                            if (distX < stepX) {
                                stepX = distX;
                            }
                            if (distY < stepY) {
                                stepY = distY;
                            }
                            setVelocity(dx > 0 ? stepX : -stepX, dy > 0 ? stepY : -stepY);
                            if (vx == 0 && vy == 0) {
                                endAction();
                            }
                            break;
                        }
                    case 12:
                        // Walks to the point set by setTarget(). On arrival it uses a switch whose
                        // attrs[12] is 2 and whose animation is its base attrs[6], entering state
                        // 10. Or it catches a catchable target, entering state 63, and sets that
                        // target's linked entity idle.
                        if (moveToTarget()) {
                            setPos(vars[9], vars[10]);
                            if (target != null) {
                                if (target.type == Entity.T_SWITCH && target.attrs[12] == 2 && target.getAnim() == target.attrs[6]) {
                                    faceX(target.x);
                                    setState(10);
                                } else if (target.isCatchable()) {
                                    target.emoteSprite = null;
                                    faceEntity(target);
                                    setState(63);
                                    playAnim(126, 1, true);
                                    target.setState(Entity.S_CAUGHT);
                                    target.setAnim(target.getAnim() + 1, 1);
                                    if (target.linked != null) {
                                        target.linked.setState(Entity.S_IDLE);
                                        target.linked.setAnim(target.linked.attrs[6], 1);
                                    }
                                }
                            }
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // Combo strikes: a dodge press wins first. In states 13 to 16 a direction
                        // press may switch target and restart the attack.
                        if (hasInput(16384)) {
                            dodge();
                            break;
                        }
                        if (this.state >= 13 && this.state <= 16 && switchTarget()) {
                            break;
                        }
                        // The lunge 17 fires a twin beam. On the first frame with hit boxes, it
                        // aims 6400 out on the side a reachable target faces, adding a second
                        // point when the frame has two boxes. With no reachable target it aims
                        // 12800 ahead of the player. Later frames follow the hand, and a frame
                        // with no boxes clears the beam.
                        if (isState(17)) {
                            int boxes = getAnimation().getBoxCount(getFrameId(), 0);
                            if (!attacking && boxes > 0) {
                                if (canReach(target)) {
                                    if (boxes > 1) {
                                        vars[2] = target.isFacingLeft() ? target.x - 6400 : target.x + 6400;
                                        vars[3] = target.y - 4096;
                                        vars[12] = target.isFacingLeft() ? target.x - 2560 : target.x + 2560;
                                        vars[14] = target.y + 4096;
                                    } else {
                                        vars[2] = target.isFacingLeft() ? target.x - 6400 : target.x + 6400;
                                        vars[3] = target.y;
                                    }
                                } else if (boxes > 1) {
                                    vars[2] = Entity.player.isFacingLeft() ? Entity.player.x - 12800 : Entity.player.x + 12800;
                                    vars[3] = Entity.player.y - 4096;
                                    vars[12] = Entity.player.isFacingLeft() ? Entity.player.x - 5120 : Entity.player.x + 5120;
                                    vars[14] = Entity.player.y + 4096;
                                } else {
                                    vars[2] = Entity.player.isFacingLeft() ? Entity.player.x - 12800 : Entity.player.x + 12800;
                                    vars[3] = Entity.player.y;
                                }
                                vars[0] = this.x;
                                vars[1] = this.y;
                                vars[5] = 100;
                                attacking = true;
                            } else if (attacking) {
                                vars[0] = this.x + Entity.point[0];
                                vars[1] = this.y + Entity.point[1];
                                if (boxes <= 0) {
                                    vars[2] = 0;
                                    vars[3] = 0;
                                    vars[12] = 0;
                                    vars[14] = 0;
                                    vars[0] = 0;
                                    vars[1] = 0;
                                    attacking = false;
                                }
                            }
                            // A non-empty attack box, whose left edge differs from its right,
                            // counts a combo hit and shakes the screen.
                            if (attackBox[0] != attackBox[2]) {
                                Entity.onComboHit();
                                GameScreen.shake(6, 6, 5);
                            }
                        }
                        advance();
                        // From frame 2 on, presses are buffered into vars[6], so a press made
                        // mid-animation still counts when the animation ends.
                        if (getFrame() >= 2 && hasInput(65536)) {
                            bufferInput(65536);
                        }
                        if ((isAnimDone() || getFrame() >= 2) && hasInput(8192)) {
                            bufferInput(8192);
                        }
                        // A rage press buffered during the strike fires the special once the
                        // animation ends.
                        if (isAnimDone() && hasBufferedInput(65536)) {
                            tryUnleash();
                            clearBufferedInput();
                            break;
                        }
                        // The strike keeps playing unless the animation has ended, or unless in 13
                        // or 14 a press is buffered and the frame has not passed vars[21]. With
                        // vars[21] of 4, a press at frame 3 chains at once, while a press at frame
                        // 5 waits for the end.
                        if (!isAnimDone() && (!hasBufferedInput(8192) || !isState(13) && !isState(14) || vars[21] < getFrame())) {
                            break;
                        }
                        // To continue, state 15 grabs anything grabbable nearby (pick-up 7 or hold
                        // 26), or else goes to hold 26 with a 25% chance when the target can be
                        // thrown, or to 16. Other states step to the next, and 17 wraps to 13.
                        // Without a continuation, 16 goes to the finisher 18 and the others end.
                        if (hasBufferedInput(8192) && canContinueCombo()) {
                            if (isState(15)) {
                                Entity grabbable;
                                if ((grabbable = Entity.findGrabbable(this)) != null) {
                                    target = grabbable;
                                    clearBufferedInput();
                                    if (target.isGrabbable()) {
                                        target.grab(this, target.x, target.y + target.height, 0);
                                        setState(7);
                                        GameScreen.playSound(34);
                                        break;
                                    }
                                    setState(26);
                                    target.knockFrom(this, target.x, target.y + target.height, 0);
                                    break;
                                }
                                if (Draw.random(0, 100) < 25 && target.canBeThrown()) {
                                    setState(26);
                                } else {
                                    setState(16);
                                }
                            } else {
                                setState(this.state + 1 > 17 ? 13 : this.state + 1);
                            }
                        } else if (isState(16)) {
                            setState(18);
                        } else {
                            endAction();
                        }
                        clearBufferedInput();
                        break;
                    case 18:
                        // The finisher plays to the end and then stands.
                        if (isAnimDone()) {
                            endAction();
                        }
                        break;
                    case 19:
                        // After a leap, a press from frame 2 on is buffered. At the end, a combo
                        // that can continue resumes at state 14.
                        if ((isAnimDone() || getFrame() >= 2) && hasInput(8192)) {
                            bufferInput(8192);
                        }
                        if (isAnimDone()) {
                            if (hasBufferedInput(8192) && canContinueCombo()) {
                                setState(14);
                            } else {
                                endAction();
                            }
                            clearBufferedInput();
                        }
                        break;
                    case 20:
                    case 37:
                        // Ranged shots fire on a frame that has attach point 0 and differs from
                        // lastFrame, or while lastFrame is 0. Only state 20 records lastFrame
                        // afterwards. State 37 uses projectile animation 77, type 13 and kind 4,
                        // with its own sound.
                        if ((getFrame() != lastFrame || lastFrame == 0) && getAttachPoint(0)) {
                            if (isState(20)) {
                                lastFrame = getFrame();
                            }
                            int projectileAnim = 5;
                            int projectileType = 18;
                            int kind = 0;
                            if (isState(37)) {
                                projectileAnim = 77;
                                projectileType = 13;
                                kind = 4;
                            }
                            if (kind == 4) {
                                GameScreen.playSound(33);
                            } else {
                                GameScreen.playSound(32);
                            }
                            Entity shot = fireProjectile(target, this.x + Entity.point[0], this.y + Entity.point[1], projectileType,
                                    projectileAnim, kind);
                            // A shot toward a target on the left is mirrored.
                            if (target != null && target.x < this.x) {
                                shot.setMirror(1);
                            }
                            // A prop target is dropped after one shot.
                            if (target != null && target.type == Entity.T_PROP) {
                                target = null;
                            }
                        }
                        if (isState(19)) {
                            advance();
                        }
                        if (isAnimDone()) {
                            endAction();
                        }
                        break;
                    case 21:
                        // The toss plays to the end, then stands and clears the buffered input.
                        advance();
                        if (isAnimDone()) {
                            endAction();
                            clearBufferedInput();
                        }
                        break;
                    case 23:
                        {
                            // Dash (entered through dashTo()): an attack press replaces the buffer
                            // with just that press. A dash toward a pending leap (19) keeps the
                            // beam on the target.
                            if (hasInput(8192)) {
                                clearBufferedInput();
                                bufferInput(8192);
                            }
                            if (this.pendingState == 19) {
                                aimBeamAtTarget();
                            }
                            // Only animations 5, 46, 13 and 131 move. Animation 45 chains into 46
                            // and 4 chains into 5, and the stop animation 6 ends the action.
                            if (getAnim() != 5 && getAnim() != 46 && getAnim() != 13 && getAnim() != 131) {
                                if (getAnim() == 45 && isAnimDone()) {
                                    setAnim(46, -1);
                                    break;
                                }
                                if (getAnim() == 4 && isAnimDone()) {
                                    setAnim(5, -1);
                                    break;
                                }
                                if (getAnim() == 6 && isAnimDone()) {
                                    endAction();
                                }
                                break;
                            }
                            int destX = this.x;
                            int destY = this.y;
                            // The destination is the target's position shifted by vars[9] << 8.
                            // dashTo() stores Entity.scale(±45) there, so when unscaled the dash
                            // stops 11520 short on the near side, the same gap that the state 13
                            // entry uses.
                            if (target != null) {
                                destX = target.x + (vars[9] << 8);
                                destY = target.y;
                            }
                            int dx = destX - this.x;
                            int dy = destY - this.y;
                            int distX = Draw.abs(dx);
                            int distY = Draw.abs(dy);
                            boolean arrived = false;
                            // The speed is 25600 for a leap and 6400 otherwise. Within one step of
                            // the goal on both axes, the exact remainder is used instead.
                            int speed = Entity.scale(this.pendingState == 19 ? 25600 : 6400);
                            int angle;
                            int stepX = Draw.cos(angle = Draw.angle(dx, dy)) * speed >> 8;
                            int stepY = Draw.sin(angle) * speed >> 8;
                            if (distX < speed && distY < speed) {
                                stepX = destX - this.x;
                                stepY = destY - this.y;
                            }
                            setSpeed(stepX, stepY);
                            int startX = this.x;
                            int startY = this.y;
                            setVelocity(vx, vy);
                            move();
                            stop();
                            int movedX = this.x;
                            int movedY = this.y;
                            // Barriers may push the character back. Such a push, or reaching the
                            // destination exactly, counts as arrival.
                            if (Entity.barrierA != null && Entity.barrierA.attrs[5] == 1) {
                                Entity.barrierA.pushOut(true);
                            }
                            if (Entity.barrierB != null && Entity.barrierB.attrs[5] == 1) {
                                Entity.barrierB.pushOut(true);
                            }
                            if (movedX != this.x || movedY != this.y) {
                                arrived = true;
                            }
                            updateBox(100);
                            boolean blocked = false;
                            // A collision result below -1 blocks the dash and restores the
                            // position from before this update's move.
                            if (Entity.checkCollision(collisionBox, this) < -1) {
                                blocked = true;
                            }
                            if (destX == this.x && destY == this.y) {
                                arrived = true;
                            }
                            if (!arrived && !blocked) {
                                break;
                            }
                            if (blocked) {
                                setPos(startX, startY);
                            }
                            setHeight(0);
                            // A leap starts unless it is blocked. Another pending state starts
                            // when not blocked. With pending state 0, or when blocked, the stop
                            // animation 6 plays unless a press is buffered or the target is
                            // destructible, in which case combo 13 starts.
                            if (this.pendingState == 19) {
                                if (blocked) {
                                    endAction();
                                } else {
                                    setState(this.pendingState);
                                }
                            } else if (this.pendingState != 0 && !blocked) {
                                setState(this.pendingState);
                            } else if (!hasBufferedInput(8192) && (target == null || !target.isDestructible())) {
                                setAnim(6, 1);
                            } else {
                                clearBufferedInput();
                                setState(13);
                            }
                            attacking = false;
                            break;
                        }
                    case 24:
                        // This mirrors state 19: a press from frame 2 on is buffered, and at the
                        // end a continuing combo resumes at 14.
                        if ((isAnimDone() || getFrame() >= 2) && hasInput(8192)) {
                            bufferInput(8192);
                        }
                        if (isAnimDone()) {
                            if (hasBufferedInput(8192) && canContinueCombo()) {
                                setState(14);
                            } else {
                                endAction();
                            }
                            clearBufferedInput();
                        }
                        break;
                    case 25:
                        // At the end of the dodge, an enemy target is faced before standing.
                        advance();
                        if (isAnimDone()) {
                            if (target != null && target.isEnemy()) {
                                faceEntity(target);
                            }
                            endAction();
                        }
                        break;
                    case 27:
                        // Wind-up before tossing: the first of 8192, 512, 1024 and 32768 pressed
                        // in an update is buffered.
                        if (hasInput(8192)) {
                            bufferInput(8192);
                        } else if (hasInput(512)) {
                            bufferInput(512);
                        } else if (hasInput(1024)) {
                            bufferInput(1024);
                        } else if (hasInput(32768)) {
                            bufferInput(32768);
                        }
                        if (linked.isEnemy() && !linked.isCarryable()) {
                            endAction();
                            break;
                        }
                        // The wind-up plays to its end and then loops animation 22 while a choice
                        // is waited for. Buffered input is cleared on every update from then on.
                        if (!isAnimDone() && getAnim() != 22) {
                            break;
                        }
                        setAnim(22, -1);
                        // Holding key 5 or 11 tosses at once. Otherwise a buffered 512 or 1024
                        // picks a side as in state 8. Swipe 24 faces right and tosses. Swipe 26
                        // finishes mission 25, faces left and tosses.
                        if (!Draw.isKeyHeld(5) && !Draw.isKeyHeld(11)) {
                            if (!hasBufferedInput(512) && !hasBufferedInput(1024)) {
                                if (hasBufferedInput(32768)) {
                                    switch (GameScreen.swipeDir) {
                                        case 24:
                                            if (isFacingLeft()) {
                                                turnAround();
                                            }
                                            setState(21);
                                            break;
                                        case 26:
                                            completeMission(25);
                                            if (!isFacingLeft()) {
                                                turnAround();
                                                setState(21);
                                                break;
                                            }
                                            setState(21);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                if (hasBufferedInput(512) ? !isFacingLeft() : isFacingLeft()) {
                                    turnAround();
                                }
                                if (target == null) {
                                    target = Entity.findFacingTarget(this);
                                    if (target != null) {
                                        turnAround();
                                    }
                                }
                                target = Entity.findTarget(this, true);
                                setState(21);
                            }
                        } else {
                            setState(21);
                        }
                        clearBufferedInput();
                        break;
                    case 32:
                        {
                            // threatened holds while any threat or projectile exists, or while on
                            // a platform. It stops the swing from being extended.
                            boolean threatened = !(Entity.threatCount <= 0 && Entity.projectileCount <= 0 && platform == null);
                            busy = true;
                            useRootMotion = true;
                            if ((getAnim() == 50 && getFrame() == 1 || getAnim() == 51 && getFrame() == 12) && lastFrame != getFrame()
                                    || getAnim() == 48 && getFrame() == 43) {
                                GameScreen.playSound(26);
                            }
                            advance();
                            applyMotion(this);
                            stop();
                            // While the beam is live, vars[5] grows by 100 each update.
                            // drawOverlay() adds a spark at the tip while vars[5] is below the
                            // beam's length.
                            if (attacking) {
                                vars[5] += 100;
                            } else if (getAttachPoint(0)) {
                                vars[0] = this.x + Entity.point[0];
                                vars[1] = this.y + Entity.point[1];
                                vars[2] = isFacingLeft() ? this.x - GameScreen.viewReach : this.x + GameScreen.viewReach;
                                vars[3] = GameScreen.viewRect[1] - GameScreen.viewHeight;
                                vars[4] = Draw.angle(vars[2] - vars[0], vars[3] - vars[1]);
                                vars[5] = 100;
                                attacking = true;
                                vars[17] = 0;
                            }
                            if (getAnim() != 48 && getAnim() != 49) {
                                if (getAnim() == 49 && isAnimDone()) {
                                    setAnim(51, 1);
                                }
                            } else if (!threatened && getFrame() == vars[16]
                                    && getFrame() < (getAnim() == 48 ? getFrameCount() / 2 : getFrameCount() * 3 / 5)) {
                                if (hasInput(Integer.MIN_VALUE)) {
                                    findHitFrame(getFrame() + 1);
                                } else {
                                    attacking = false;
                                    setAnim(50, 1);
                                }
                            } else if (!threatened && hasInput(Integer.MIN_VALUE) && getFrame() == vars[16]
                                    && collisionBox[0] > Entity.worldBounds[0] && collisionBox[2] < Entity.worldBounds[2]) {
                                attacking = false;
                                if (getAnim() == 49) {
                                    setAnim(-1, 1);
                                }
                                setAnim(49, 1);
                                GameScreen.playSound(34);
                                resetHitFrame();
                            }
                            // At the end, the character is moved by a probe of 2048 toward its
                            // back and stands.
                            if (isAnimDone()) {
                                clearBufferedInput();
                                probe(isFacingLeft() ? 2048 : -2048, 0, attrs[10], true);
                                setPos(this.x + Draw.resultX(), this.y + Draw.resultY());
                                endAction();
                            }
                            break;
                        }
                    case 33:
                        {
                            // Counter strike: on the first frame with more than one box, the beam
                            // aims 15360 ahead and 4096 up, with a second point 1024 nearer and
                            // 256 down. It follows the hand until a frame has at most one box.
                            advance();
                            int boxes = animation.getBoxCount(getFrameId(), 0);
                            if (!attacking && boxes > 1) {
                                vars[2] = this.x + (isFacingLeft() ? -1 : 1) * 15360;
                                vars[3] = this.y - 4096;
                                vars[12] = vars[2] + (isFacingLeft() ? 1024 : -1024);
                                vars[14] = this.y + 256;
                                vars[0] = this.x;
                                vars[1] = this.y;
                                vars[5] = 100;
                                attacking = true;
                                GameScreen.playSound(34);
                            } else if (attacking) {
                                vars[0] = this.x + Entity.point[0];
                                vars[1] = this.y + Entity.point[1];
                                if (boxes <= 1) {
                                    vars[2] = 0;
                                    vars[3] = 0;
                                    vars[12] = 0;
                                    vars[14] = 0;
                                    vars[0] = 0;
                                    vars[1] = 0;
                                    attacking = false;
                                }
                            }
                            // Presses are buffered from halfway through the animation.
                            if ((isAnimDone() || getFrame() >= getAnimation().getLength(getAnim()) / 2) && hasInput(8192)) {
                                bufferInput(8192);
                            }
                            // Against a live enemy, next is lastState + 1 while lastState is below
                            // 16, so 13 gives 14 and -1 gives the standing state 0. Otherwise next
                            // is 13. With no live enemy the action ends.
                            if (isAnimDone()) {
                                if (target != null && target.isEnemy() && target.hp > 0) {
                                    int next = 13;
                                    if (lastState < 16) {
                                        next = lastState + 1;
                                    }
                                    setState(next);
                                } else {
                                    endAction();
                                }
                            }
                            break;
                        }
                    case 34:
                        {
                            // Climb approach: the position moves from vars[0]/vars[1] toward
                            // vars[9]/vars[10] by (frame + 1) / frameCount. With 4 frames, frame 1
                            // is halfway and the last frame reaches the end.
                            int dx = vars[9] - vars[0];
                            int dy = vars[10] - vars[1];
                            int frameCount = getFrameCount();
                            int step = getFrame() + 1;
                            setPos(vars[0] + dx * step / frameCount, vars[1] + dy * step / frameCount);
                            if (isAnimDone()) {
                                faceEntity(target);
                                setState(35);
                                GameScreen.playSound(25);
                            }
                            break;
                        }
                    case 35:
                    case 36:
                        // State 35 chains into 36. Frame 8 of state 36 plays sound 26, the sound
                        // used on landings, and the end of 36 ends the action.
                        if (isState(36) && getFrame() != lastFrame && getFrame() == 8) {
                            GameScreen.playSound(26);
                        }
                        advance();
                        if (isAnimDone()) {
                            if (isState(35)) {
                                setState(36);
                            } else {
                                endAction();
                            }
                        }
                        break;
                    case 38:
                        // Tug against the linked grabber. In sub-state 0 the wind-up animation
                        // finishes. Then the mash meter starts, with vars[15] as the fill and
                        // vars[0] as a 5-update decay timer. The grabber is launched toward three
                        // quarters across the view and starts escaping.
                        aimBeamAt(linked);
                        switch (subState) {
                            case 0:
                                if (isAnimDone()) {
                                    subState = 1;
                                    vars[15] = 0;
                                    vars[0] = 5;
                                    createExplosionEffect(getAnimation(), linked.attrs[18] == 1 ? 36 : 35, false);
                                    setAnim(83, -1);
                                    linked.launchTo(22, GameScreen.cameraX + GameScreen.viewWidth * 3 / 4,
                                            GameScreen.cameraY + GameScreen.viewHeight * 3 / 4);
                                    linked.startEscape();
                                }
                                break;
                            case 1:
                                // mash the key to fill the meter before it drains
                                if (linked.attrs[18] != 1) {
                                    short required = linked.attrs[12];
                                    // Without key 5 or 11 held, the timer drops each update. Below
                                    // zero the meter loses one point and the timer restarts at 5.
                                    // With an empty meter, animation 84 plays and the timer keeps
                                    // falling, and below -30 the grabber goes idle and the action
                                    // ends.
                                    if (!Draw.isKeyHeld(5) && !Draw.isKeyHeld(11)) {
                                        vars[0]--;
                                        if (vars[15] <= 0) {
                                            sprLeft.elapsed = 0;
                                        }
                                        if (vars[0] < 0) {
                                            if (vars[15] > 0) {
                                                vars[15]--;
                                                vars[0] = 5;
                                            } else {
                                                setAnim(84, -1);
                                            }
                                            if (vars[0] < -30) {
                                                linked.setState(Entity.S_IDLE);
                                                endAction();
                                            }
                                        }
                                    } else {
                                        // Each held update adds one point and resets the timer.
                                        // Sound 35 plays every fifth tick up to two thirds of
                                        // required (attrs[12]). Passing required wins: with 30
                                        // required, the win comes at 31 and the grabber winds up.
                                        if (tickCount % 5 == 0 && vars[15] <= (required << 1) / 3) {
                                            GameScreen.playSound(35);
                                        }
                                        vars[15]++;
                                        vars[0] = 5;
                                        setAnim(83, -1);
                                        if (vars[15] > required) {
                                            subState = 2;
                                            linked.setState(Entity.S_WINDUP);
                                            linked.cancelAction();
                                            GameScreen.playSound(19);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 39:
                        // Swing start: the beam runs from attach point 0 to half the view reach
                        // ahead, at y viewRect[1] - viewHeight. At the end, the swing proper
                        // (state 40) starts with velocity (1280, 0) kept in vars[24]/vars[25].
                        busy = true;
                        useRootMotion = usesRootMotion();
                        advance();
                        if (attacking) {
                            vars[5] += 100;
                        }
                        if (getAttachPoint(0)) {
                            vars[0] = this.x + Entity.point[0];
                            vars[1] = this.y + Entity.point[1];
                            if (!attacking) {
                                vars[2] = this.x + (GameScreen.viewReach >> 1);
                                vars[3] = GameScreen.viewRect[1] - GameScreen.viewHeight;
                            }
                            vars[4] = Draw.angle(vars[2] - vars[0], vars[3] - vars[1]);
                            if (!attacking) {
                                vars[5] = 100;
                                attacking = true;
                                vars[17] = 0;
                            }
                        }
                        if (isAnimDone()) {
                            setVelocity(1280, 0);
                            vars[24] = vx;
                            vars[25] = vy;
                            setState(40);
                        }
                        break;
                    case 40:
                    case 46:
                        // Swinging: the beam is re-aimed from the hand each update, and vars[5]
                        // grows by 100 while it is live.
                        busy = true;
                        if (attacking) {
                            vars[5] += 100;
                        }
                        if (getAttachPoint(0)) {
                            vars[0] = this.x + Entity.point[0];
                            vars[1] = this.y + Entity.point[1];
                            // With no live beam and not just from 39, the beam aims half the reach
                            // ahead and half a view height up. A live beam slides 5120 left each
                            // update.
                            if (!attacking && this.prevState != 39) {
                                vars[2] = this.x + (GameScreen.viewReach >> 1);
                                vars[3] = GameScreen.viewRect[1] - (GameScreen.viewHeight >> 1);
                            } else if (attacking && this.prevState != 39) {
                                vars[2] -= 5120;
                            }
                            vars[4] = Draw.angle(vars[2] - vars[0], vars[3] - vars[1]);
                            if (!attacking) {
                                vars[5] = 100;
                                attacking = true;
                                vars[17] = 0;
                            }
                        }
                        // Bit 8192 jumps into 41. Releasing 65536 in state 40 drops into 44 up to
                        // frame vars[7], or 42 after that frame.
                        if (hasInput(8192)) {
                            setState(41);
                            return;
                        }
                        if (!hasInput(65536) && isState(40) && this.prevState != 39 && getFrame() <= vars[7]) {
                            setState(44);
                            return;
                        }
                        if (!hasInput(65536) && isState(40) && getFrame() > vars[7]) {
                            setState(42);
                            return;
                        }
                        // accelY ramps by -128 per update down to -896.
                        if (accelY > -896) {
                            accelY -= 128;
                        } else {
                            accelY = -896;
                        }
                        // The carried velocity has floors of 2304 horizontally and -2560
                        // vertically; a floor that is hit also zeroes that acceleration. For
                        // example, vars[25] of -2400 with accelY -256 gives -2656, which is
                        // clamped to -2560.
                        if (vars[24] + accelX <= 2304) {
                            resetAccelX();
                            vars[24] = 2304;
                        }
                        if (vars[25] + accelY <= -2560) {
                            resetAccelY();
                            vars[25] = -2560;
                        }
                        setVelocity(vars[24] + accelX, vars[25] + accelY);
                        vars[24] = vx;
                        vars[25] = vy;
                        // At the end, state 46 returns to 40, and state 40 releases into 42 with a
                        // rumble.
                        if (isAnimDone()) {
                            if (isState(46)) {
                                setState(40);
                            } else {
                                setState(42);
                                GameScreen.startRumble(GameScreen.rumbleStrength);
                            }
                        }
                        break;
                    case 41:
                        // Jump: the vertical speed is capped at 1024, and hitting the cap zeroes
                        // both accelerations. At the end, Draw.frameCount is saved in vars[10] so
                        // the state 41 entry can detect a repeat within 10 frames.
                        if (vars[25] + accelY >= 1024) {
                            resetAccel();
                            vars[25] = 1024;
                        }
                        setVelocity(vars[24], vars[25] + accelY);
                        if (isAnimDone()) {
                            vars[10] = Draw.frameCount;
                            if (hasInput(65536)) {
                                setState(40);
                            } else {
                                setState(44);
                            }
                        }
                        break;
                    case 42:
                        busy = true;
                        // Release: the same floors apply as in state 40. While rising, accelY
                        // counts double.
                        if (vars[24] + accelX <= 2304) {
                            resetAccelX();
                            vars[24] = 2304;
                        }
                        if (vars[25] + accelY <= -2560) {
                            resetAccelY();
                            vars[25] = -2560;
                        }
                        if (vars[25] < 0) {
                            setVelocity(vars[24] + accelX, vars[25] + (accelY << 1));
                        } else {
                            setVelocity(vars[24] + accelX, vars[25] + accelY);
                        }
                        vars[24] = vx;
                        vars[25] = vy;
                        if (hasInput(8192)) {
                            setState(41);
                            return;
                        }
                        // Holding 65536 grabs again, zeroing accelY if the character is already
                        // falling. Without it, the end of the animation drops into 44.
                        if (hasInput(65536)) {
                            if (vars[25] > 0) {
                                resetAccelY();
                            }
                            setState(40);
                            return;
                        }
                        if (isAnimDone()) {
                            if (hasInput(65536)) {
                                if (vars[25] > 0) {
                                    resetAccelY();
                                }
                                setState(40);
                            } else {
                                setState(44);
                            }
                        }
                        break;
                    case 43:
                    case 44:
                    case 45:
                        busy = true;
                        // Falling off the swing: state 44 still accepts a jump (8192) and a
                        // re-grab (65536).
                        if (isState(44) && hasInput(8192)) {
                            setState(41);
                            return;
                        }
                        if (isState(44) && hasInput(65536)) {
                            if (vars[25] > 0) {
                                resetAccelY();
                            }
                            setState(40);
                            return;
                        }
                        // The x speed has a floor of 2304 and the y speed a ceiling of 3072. While
                        // rising, accelY counts three times.
                        if (vars[24] + accelX <= 2304) {
                            resetAccelX();
                            vars[24] = 2304;
                        }
                        if (vars[25] + accelY >= 3072) {
                            resetAccelY();
                            vars[25] = 3072;
                        }
                        if (vars[25] < 0) {
                            setVelocity(vars[24] + accelX, vars[25] + accelY * 3);
                        } else {
                            setVelocity(vars[24] + accelX, vars[25] + accelY);
                        }
                        vars[24] = vx;
                        vars[25] = vy;
                        if (isState(43) && isAnimDone()) {
                            setState(44);
                        }
                        break;
                    case 47:
                        busy = true;
                        // Landing on the anchor. At or below anchor.y, touching an active
                        // barrier's bottom ends the game. Otherwise the character falls straight
                        // down with accelY 256.
                        if (this.y >= anchor.y) {
                            if (Entity.barrierA != null && Entity.barrierA.attrs[5] == 1) {
                                if (collisionBox[3] >= Entity.barrierA.bounds[3]) {
                                    GameScreen.gameOver = true;
                                    return;
                                }
                            } else if (Entity.barrierB != null && Entity.barrierB.attrs[5] == 1
                                    && collisionBox[3] >= Entity.barrierB.bounds[3]) {
                                GameScreen.gameOver = true;
                                return;
                            }
                            if (vars[25] < 0) {
                                vars[25] = 0;
                            }
                            setAccel(0, 256);
                            vars[24] = 0;
                            vars[25] += accelY;
                            setVelocity(0, vars[25] + accelY);
                            setAnim(animForState(this.state), animSpeedForState(this.state));
                            break;
                        }
                        // In the state's own animation, x speed slows by 128 per update to zero
                        // while falling. Reaching anchor.y snaps onto it, clears the anchor and
                        // lands in state 48.
                        if (getAnim() == animForState(this.state)) {
                            if (vars[25] < 0) {
                                vars[25] = 0;
                            }
                            setAccel(-128, 256);
                            if (vars[24] + accelX <= 0) {
                                resetAccelX();
                                vars[24] = 0;
                            }
                            setVelocity(vars[24] + accelX, vars[25] + accelY);
                            vars[24] = vx;
                            vars[25] = vy;
                            if (this.y + vy >= anchor.y) {
                                resetAccel();
                                resetAccel();
                                vars[24] = 0;
                                vars[25] = 0;
                                setPos(this.x, anchor.y);
                                anchor = null;
                                setState(48);
                                GameScreen.playSound(26);
                            }
                            break;
                        }
                        // Animation 87 rises with accel (-64, -256). It returns to the state
                        // animation up to frame vars[7], and hands over to 89 once past frame
                        // vars[8] or at its end.
                        if (getAnim() == 87) {
                            setAccel(-64, -256);
                            setVelocity(vars[24] + accelX, vars[25] + accelY);
                            vars[24] = vx;
                            vars[25] = vy;
                            if (getFrame() <= vars[7]) {
                                setAnim(animForState(this.state), animSpeedForState(this.state));
                                break;
                            }
                            if (!isAnimDone() && (getFrame() <= vars[7] || getFrame() > vars[8])) {
                                break;
                            }
                            setAnim(89, animSpeedForState(this.state));
                            break;
                        }
                        // Animation 89 rises more gently, with accel (-64, -128), and returns to
                        // the state animation when it ends.
                        if (getAnim() == 89) {
                            setAccel(-64, -128);
                            setVelocity(vars[24] + accelX, vars[25] + accelY);
                            vars[24] = vx;
                            vars[25] = vy;
                            if (isAnimDone()) {
                                setAnim(animForState(this.state), animSpeedForState(this.state));
                            }
                            break;
                        }
                        if (getAnim() == 93) {
                            setAnim(animForState(this.state), animSpeedForState(this.state));
                        }
                        break;
                    case 48:
                        // The landing plays to the end and then stands.
                        busy = true;
                        if (isAnimDone()) {
                            endAction();
                        }
                        break;
                    case 49:
                        // Mash against a machine: each press adds 2 to vars[15] out of 50. The
                        // pose is 116 above 80%, 115 above 50% and 114 otherwise, so 42 gives 84%
                        // and pose 116. Passing 50 wins: the player's action is cancelled and
                        // state 50 faces the machine.
                        if (hasInput(8192)) {
                            vars[15] += 2;
                            vars[0] = 5;
                            if (vars[15] * 100 / 50 > 80) {
                                setAnim(116, -1);
                            } else if (vars[15] * 100 / 50 > 50) {
                                setAnim(115, -1);
                            } else {
                                setAnim(114, -1);
                            }
                            if (vars[15] > 50) {
                                Entity.player.cancelAction();
                                setState(50);
                                faceEntity(linked);
                            }
                            GameScreen.shake(4, 0, 5);
                            break;
                        }
                        // With no press, the 5-update timer drains one point and resets, playing a
                        // hit sound and pose 66.
                        vars[0]--;
                        if (vars[0] < 0) {
                            GameScreen.playHitSound(23, 23);
                            if (vars[15] > 0) {
                                vars[15]--;
                                vars[0] = 5;
                                setAnim(66, -1);
                            }
                        }
                        break;
                    case 50:
                        // At the end, state 51 starts and the player moves 1 up. There is no
                        // break, so state 51's end check runs in the same update.
                        if (isAnimDone()) {
                            setState(51);
                            Entity.player.setPos(this.x, this.y - 1);
                        }
                    case 51:
                        if (isAnimDone()) {
                            endAction();
                        }
                        break;
                    case 58:
                        // Special 0: attach point 0 spawns sprite 40, and attach point 4 spawns
                        // sprite 81 with sound 33. A full-screen flash is made on frame vars[7],
                        // and it is removed from frame vars[8] on; computeRange() fills both
                        // frames on entry.
                        if (getFrame() == 34 && lastFrame != getFrame()) {
                            GameScreen.playSound(26);
                        }
                        if (getAttachPoint(0)) {
                            Entity.spawnSprite(1, this.x + Entity.point[0], this.y + Entity.point[1], 13, -1, 40,
                                    Entity.player.layer - 1, 100);
                        } else if (getAttachPoint(4)) {
                            GameScreen.playSound(33);
                            Entity.spawnSprite(1, this.x, this.y, 13, -1, 81, Entity.player.layer + 1, 100);
                        }
                        if (Entity.flashEffect == null && !Entity.flashActive && vars[7] == getFrame()) {
                            Entity.createFlash(0, GameScreen.screenWidth, GameScreen.screenHeight, 200, -268435456);
                            Entity.flashActive = true;
                        } else if (Entity.flashEffect != null && getFrame() >= vars[8]) {
                            Entity.flashEffect.destroy();
                            Entity.flashEffect = null;
                            Entity.flashActive = false;
                        }
                        // The flash's attrs[8]/attrs[9] are set to -1 on frames with attach point
                        // 3, and to 0/-4096 on other frames.
                        if (Entity.flashEffect != null) {
                            if (getAttachPoint(3)) {
                                Entity.flashEffect.attrs[8] = -1;
                                Entity.flashEffect.attrs[9] = -1;
                            } else {
                                Entity.flashEffect.attrs[8] = 0;
                                Entity.flashEffect.attrs[9] = -4096;
                            }
                        }
                        if (isAnimDone()) {
                            setState(0);
                        }
                        break;
                    case 59:
                    case 60:
                        // Specials 1 and 2 play sound 26 on frame 36. State 60 shakes the screen
                        // on frames with attach point 1.
                        if (getFrame() == 36 && lastFrame != getFrame()) {
                            GameScreen.playSound(26);
                        }
                        advance();
                        if (isState(60) && getAttachPoint(1)) {
                            GameScreen.shake(18, 18, 6);
                        }
                        if (isAnimDone()) {
                            setState(0);
                        }
                        break;
                    case 61:
                        // In its first animation, special 3 makes a flash at attach point 1 and
                        // removes it at attach point 2. In later animations, each new frame spawns
                        // hit sprites at the target's attach points.
                        if (getAnim() == animForState(this.state)) {
                            if (Entity.flashEffect == null && getAttachPoint(1)) {
                                Entity.createFlash(0, GameScreen.screenWidth, GameScreen.screenHeight, 99, -251658241);
                            } else if (Entity.flashEffect != null && getAttachPoint(2)) {
                                Entity.flashEffect.destroy();
                                Entity.flashEffect = null;
                            }
                        } else if (target != null && !target.isMachine() && getFrame() != lastFrame && target.isEnemy()) {
                            if (target.getAttachPoint(0)) {
                                GameScreen.playSound(44);
                                spawnAttached(5, this).setPos(target.x + Entity.point[0], target.y + Entity.point[1]);
                            } else if (target.getAttachPoint(1)) {
                                spawnAttached(5, this).setPos(target.x + Entity.point[0], target.y + Entity.point[1]);
                            } else if (target.getAttachPoint(2)) {
                                spawnAttached(14, this).setPos(target.x + Entity.point[0], target.y + Entity.point[1]);
                            }
                        }
                        advance();
                        if (isAnimDone()) {
                            // When the first animation ends, a missing, dead or non-enemy target
                            // is replaced, turning to the nearest enemy if needed, and machines
                            // are dropped. A live target has the player jump 12288 beside it on
                            // the screen-centre side and strike with animation 148. Without one,
                            // the move ends with animation 147.
                            if (getAnim() == animForState(this.state)) {
                                if (target == null || target.hp <= 0 || !target.isEnemy()) {
                                    target = null;
                                    Entity.acquireTarget(this);
                                    Entity nearest;
                                    if (target == null && (nearest = Entity.findNearestEnemy(this, true)) != null) {
                                        target = nearest;
                                        turnAround();
                                    }
                                }
                                if (target != null && target.isMachine()) {
                                    target = null;
                                }
                                if (target != null && target.hp > 0 && (target.isEnemy() || target.isMachine())) {
                                    boolean fromLeft = target.x < GameScreen.cameraX + (GameScreen.viewWidth >> 1);
                                    setPos(target.x + (fromLeft ? 12288 : -12288), target.y);
                                    faceEntity(target);
                                    setAnim(148, 1);
                                    GameScreen.playSound(25);
                                    target.faceEntity(this);
                                    if (target.isSmall()) {
                                        target.setState(Entity.S_SMALL);
                                    } else if (target.isEnemy()) {
                                        target.setState(Entity.S_ULT);
                                        target.setAnim(Entity.animMap[33][target.attrs[14]], 1);
                                    }
                                } else {
                                    setAnim(147, 1);
                                }
                            } else if (getAnim() != 148 && getAnim() != 149) {
                                if (getAnim() == 147 && getFrame() == 4 || getAnim() != 147) {
                                    GameScreen.playSound(26);
                                }
                                setState(0);
                            } else {
                                if (getAnim() == 149) {
                                    GameScreen.playSound(25);
                                }
                                setAnim(getAnim() + 1, 1);
                                if (target != null) {
                                    setPos(target.x, target.y);
                                }
                            }
                        }
                        break;
                    case 62:
                        // Heals once, on the frame after vars[7], unless the shield buff is
                        // already running; the shield it starts blocks a second heal on the same
                        // frame. With skill 9 boosted the heal is 800 with 640-update buffs,
                        // otherwise 500 with 480-update buffs. Buff 0 gives +50% damage in both
                        // cases.
                        if (getFrame() == vars[7] + 1 && buffs[1][0] <= 0) {
                            if (isHealBoosted(9)) {
                                heal(800);
                                setBuff(0, 640, 50);
                                setBuff(1, 640, -1);
                            } else {
                                heal(500);
                                setBuff(0, 480, 50);
                                setBuff(1, 480, -1);
                            }
                            GuiElement.handleEventCode(11, -1);
                        }
                        if (isAnimDone()) {
                            setState(0);
                        }
                        break;
                    case 63:
                        // Catching a target whose attrs[12] is 9 is a mash: the target is linked,
                        // and each press adds one point, with 30 winning. The timer, set to 7 on
                        // entry, drains otherwise. When the meter is empty, or the timer is below
                        // -30, the target is released to idle.
                        if (target.attrs[12] == 9) {
                            if (linked == null) {
                                setLinked(target);
                            }
                            if (hasInput(8192)) {
                                vars[15]++;
                                vars[0] = 5;
                                if (vars[15] >= 30) {
                                    if (target.linked != null) {
                                        target.setState(Entity.S_CAUGHT);
                                        target.setAnim(target.attrs[6], 1);
                                    }
                                    endAction();
                                }
                                break;
                            }
                            vars[0]--;
                            if (vars[0] < 0) {
                                if (vars[15] > 0) {
                                    vars[15]--;
                                    vars[0] = 5;
                                } else {
                                    target.setState(Entity.S_IDLE);
                                    target.setAnim(target.attrs[6], 1);
                                    endAction();
                                }
                            }
                            if (vars[0] < -30) {
                                target.setState(Entity.S_IDLE);
                                target.setAnim(target.attrs[6], 1);
                                endAction();
                            }
                            break;
                        }
                        if (isAnimDone()) {
                            endAction();
                        }
                        break;
                    case 66:
                        // The shield reaction returns to standing when its animation ends.
                        if (isAnimDone()) {
                            setState(0);
                        }
                        break;
                    default:
                        // Any state without a branch falls back to standing.
                        setState(0);
                        break;
                }
                // Root motion is re-evaluated and applied, then boxes 2, 100, 0, 1 and 99 are
                // rebuilt in that order.
                useRootMotion = usesRootMotion();
                applyMotion(this);
                stop();
                updateBox(2);
                updateBox(100);
                updateBox(0);
                updateBox(1);
                updateBox(99);
                return;
            }
            return;
        }
    }

    /**
     * Linear search of animTable for the first row with this state. It returns -1 when there is
     * none, and callers index with the result directly, so every state they are used with needs a
     * row.
     */
    private static int findAnimRow(int state) {
        for (int i = 0; i < animTable.length; i++) {
            if (animTable[i][0] == state) {
                return i;
            }
        }
        new StringBuffer().append("no anim define for state ").append(state);
        return -1;
    }

    /**
     * Animation of the current state's row. animForState() and animSpeedForState() are the same
     * lookups for any given state.
     */
    private int getStateAnim() {
        return animTable[findAnimRow(state)][1];
    }

    private int getStateAnimSpeed() {
        return animTable[findAnimRow(state)][2];
    }

    public static int animForState(int state) {
        return animTable[findAnimRow(state)][1];
    }

    private static int animSpeedForState(int state) {
        return animTable[findAnimRow(state)][2];
    }

    /**
     * A new animation id resets lastFrame. On a change, or a restart of a finished animation,
     * animTime is stamped and root motion is re-evaluated. If root motion is on, the first frame's
     * motion is applied at once: motionX 10 becomes 2560, or -2560 when facing left. It passes
     * through Entity.scale() when attrs[10] is below 100.
     */
    public final void setAnim(int anim, int speed) {
        if (anim != getAnim()) {
            lastFrame = 0;
        }
        boolean restarted = anim >= 0 && getAnim() >= 0 && (isAnimDone() || anim != getAnim());
        super.setAnim(anim, speed);
        if (restarted) {
            animTime = Draw.frameTime;
            useRootMotion = usesRootMotion();
            if (useRootMotion) {
                // apply the animation's root motion
                int dx = animation.getMotionX(anim, 0) << 8;
                int dy = animation.getMotionY(anim, 0) << 8;
                setVelocity(vx + (isFacingLeft() ? -dx : dx), vy + dy);
                if (attrs[10] < 100) {
                    setSpeed(Entity.scale(vx), Entity.scale(vy));
                }
                applyMotion(this);
                stop();
            }
        }
    }

    /**
     * With a threat, outside mission 6 and game mode 1, an enemy threat that is winding up or
     * dazed is countered: it becomes the target and dashTo(33) runs. Otherwise the dodge state 25
     * plays 57 when getFreeSpace() gives its first value greater than its second, and 58
     * otherwise. Any threat becomes the target. The method always returns true.
     */
    private boolean dodge() {
        if (threat != null && !isMissionOf(6) && Entity.gameMode != 1) {
            boolean counter = false;
            if (threat.isEnemy() && (threat.isState(Entity.S_WINDUP) || threat.isState(Entity.S_DAZED))) {
                counter = true;
            }
            if (counter) {
                target = threat;
                emoteSprite = null;
                threat = null;
                dashTo(33);
                return true;
            }
        }
        setState(25);
        int[] space;
        if ((space = Entity.getFreeSpace(collisionBox, this))[0] > space[1]) {
            setAnim(57, 1);
        } else {
            setAnim(58, 1);
        }
        GameScreen.playSound(25);
        if (threat != null) {
            target = threat;
            threat = null;
        }
        emoteSprite = null;
        return true;
    }

    /**
     * Bits 2048 and 4096 search in directions 192 and 64. Bit 512 looks ahead only when facing
     * right, and 1024 only when facing left. A new target gets a faked attack press and a new
     * tryAttackNearby() run, and the method returns true only when the target changed.
     */
    private boolean switchTarget() {
        Entity candidate = null;
        if (hasInput(2048)) {
            candidate = Entity.findTargetInDirection(this, 192, true);
        } else if (hasInput(4096)) {
            candidate = Entity.findTargetInDirection(this, 64, true);
        } else if (hasInput(512)) {
            if (!isFacingLeft()) {
                candidate = Entity.findFacingTarget(this);
            }
        } else if (hasInput(1024) && isFacingLeft()) {
            candidate = Entity.findFacingTarget(this);
        }
        if (candidate != null && target != candidate) {
            target = candidate;
            addInput(8192);
            tryAttackNearby();
            return true;
        }
        return false;
    }

    public final void setNoAutoAim(boolean noAutoAim) {
        this.noAutoAim = noAutoAim;
    }

    /**
     * Decides what an attack press does. It returns true when it started an action or used up the
     * press, and false when the character is locked, the target's hurt box is empty, or no attack
     * key was pressed.
     */
    private boolean tryAttackNearby() {
        if (locked) {
            return false;
        }
        // The automatic swing (state 32) needs no screen effect, platform, freeze or noAutoAim,
        // and no pickup or climbable target. It also needs key 5 or 11, no projectiles or threats,
        // and a finished cooldown.
        if (GameScreen.activeEffect == null && !frozen && platform == null
                && (target == null || !target.isPickup() && !target.isClimbable())
                && (Draw.isKeyPressed(5) || Draw.isKeyPressed(11)) && Entity.projectileCount <= 0
                && Entity.threatCount <= 0 && !noAutoAim && cooldown <= 0) {
            setState(32);
            GameScreen.playSound(34);
            findHitFrame(0);
            return true;
        }
        if (hasInput(16384)) {
            dodge();
            return true;
        }
        // An attack key picks a target when there is none, falling back to findFacingTarget() with
        // a turn when that gives an enemy or machine.
        if (Draw.isKeyPressed(5) || Draw.isKeyPressed(11)) {
            clearBufferedInput();
            if (target == null) {
                target = Entity.findTarget(this, true);
                Entity facing;
                if (target == null && (facing = Entity.findFacingTarget(this)) != null && (facing.isEnemy() || facing.isMachine())) {
                    target = facing;
                    turnAround();
                }
            }
            if (target != null && !target.isDisabled() && !target.isIgnored()) {
                // A talkable target uses up the press and starts nothing here.
                if (target.isTalkable() && GameScreen.messageBox == null) {
                    return true;
                }
                // A switch finishes mission 9. It is used at once (state 10) when its point 0
                // offset is zero, and otherwise walked to in state 12.
                if (target.isSwitch()) {
                    target.emoteSprite = null;
                    completeMission(9);
                    target.getPoint(0, 0);
                    if (this.x == this.x + Entity.point[0] && this.y == this.y + Entity.point[1]) {
                        setState(10);
                    } else {
                        setTarget(target.x + Entity.point[0], target.y + Entity.point[1]);
                        setState(12);
                    }
                    return true;
                }
                // A climbable target starts the climb approach in state 34.
                if (target.isClimbable() && GameScreen.messageBox == null) {
                    setState(34);
                    return true;
                }
                // A portal's anchor comes from its attrs[11]. On first use the anchor is stored on
                // the portal and the player goes to it directly. Later uses offset from the portal
                // by the anchor's distance from the position in attrs[2]/attrs[3]. The player runs
                // there (state 2) with 37 pending, which finishes mission 16.
                if (target.isPortal() && GameScreen.messageBox == null) {
                    Anchor destination = Anchor.get(target.attrs[11]);
                    int destX;
                    int destY;
                    if (target.anchor == null) {
                        destX = destination.x;
                        destY = destination.y;
                        target.anchor = destination;
                    } else {
                        destX = target.x + (destination.x - Draw.toFixed(target.attrs[2]));
                        destY = target.y + (destination.y - Draw.toFixed(target.attrs[3]));
                    }
                    setTarget(destX, destY);
                    faceX(destX);
                    setStateThen(2, 37);
                    if (isMissionOf(16)) {
                        finishMission();
                    }
                    return true;
                }
                // A catchable target is caught at once (state 63) when its point 0 offset is zero,
                // and otherwise walked to in state 12.
                if (target.isCatchable()) {
                    target.getPoint(0, 0);
                    if (this.x == this.x + Entity.point[0] && this.y == this.y + Entity.point[1]) {
                        setState(63);
                    } else {
                        setTarget(target.x + Entity.point[0], target.y + Entity.point[1]);
                        setState(12);
                    }
                    return true;
                }
                if (target.isCatchable() && GameScreen.messageBox == null) {
                    target.getPoint(0, 0);
                    if (this.x == this.x + Entity.point[0] && this.y == this.y + Entity.point[1]) {
                        setState(63);
                    } else {
                        setTarget(target.x + Entity.point[0], target.y + Entity.point[1]);
                        setState(12);
                    }
                    return true;
                }
                // is the way to the target free of solid obstacles?
                Entity goal = target;
                // For enemies and machines, the path is tested against each solid non-enemy with
                // flag 1024 whose hurt box is at least 4096 on each side. The collision box placed
                // toFixed(45) short of the goal must not overlap it. The four lines joining that
                // box's corners to the current box's corners must not cross it either.
                boolean pathClear;
                path: {
                    if (goal.isEnemy() || goal.isMachine()) {
                        for (int i = 0; i < Entity.solidCount; i++) {
                            Entity solid;
                            if ((solid = Entity.solids[i]) != this && !solid.isEnemy() && solid.hasFlag(1024)
                                    && solid.hurtBox[2] - solid.hurtBox[0] >= 4096 && solid.hurtBox[3] - solid.hurtBox[1] >= 4096) {
                                int savedX = this.x;
                                int savedY = this.y;
                                this.x = Entity.scale(this.x < goal.x ? goal.x - Draw.toFixed(45) : goal.x + Draw.toFixed(45));
                                this.y = goal.y;
                                updateBox(100);
                                this.x = savedX;
                                this.y = savedY;
                                if (Entity.intersects(collisionBox, solid.hurtBox)) {
                                    pathClear = false;
                                    break path;
                                }
                                Entity.tmpRect[0] = collisionBox[0];
                                Entity.tmpRect[2] = collisionBox[2];
                                Entity.tmpRect[1] = collisionBox[1];
                                Entity.tmpRect[3] = collisionBox[3];
                                updateBox(100);
                                if (Entity.lineIntersects(collisionBox[0], collisionBox[1], Entity.tmpRect[0], Entity.tmpRect[1], solid.hurtBox)) {
                                    pathClear = false;
                                    break path;
                                }
                                if (Entity.lineIntersects(collisionBox[0], collisionBox[3], Entity.tmpRect[0], Entity.tmpRect[3], solid.hurtBox)) {
                                    pathClear = false;
                                    break path;
                                }
                                if (Entity.lineIntersects(collisionBox[2], collisionBox[1], Entity.tmpRect[2], Entity.tmpRect[1], solid.hurtBox)) {
                                    pathClear = false;
                                    break path;
                                }
                                if (Entity.lineIntersects(collisionBox[2], collisionBox[3], Entity.tmpRect[2], Entity.tmpRect[3], solid.hurtBox)) {
                                    pathClear = false;
                                    break path;
                                }
                            }
                        }
                    }
                    pathClear = true;
                }
                // A blocked path swings at the air with combo 13 and no target.
                if (!pathClear && GameScreen.messageBox == null) {
                    target = null;
                    setState(13);
                    return true;
                }
                // A destructible target is dashed at, and combo 13 follows.
                if (target.isDestructible() && GameScreen.messageBox == null) {
                    dashTo(13);
                    return true;
                }
                // Targets that are neither enemy nor machine are always hit at range. Enemies and
                // machines at distance 150 or more are hit at range unless the angle to them lies
                // in 58..70 or 186..198, so an angle of 64 gets melee.
                boolean ranged;
                if (target != null) {
                    if (!target.isEnemy() && !target.isMachine()) {
                        ranged = true;
                    } else if (Entity.distance(this.x, this.y, target.x, target.y) >= 150) {
                        int angle;
                        if ((angle = Draw.angle(target.x - this.x, target.y - this.y)) <= 57 || angle >= 199) {
                            ranged = true;
                        } else if (angle >= 71 && angle <= 185) {
                            ranged = true;
                        } else {
                            ranged = false;
                        }
                    } else {
                        ranged = false;
                    }
                } else {
                    ranged = false;
                }
                if (ranged && GameScreen.messageBox == null) {
                    // A liftable target is picked up in state 7 when grabbable, or held in state
                    // 26 when attrs[10] matches. An enemy that can be thrown and knocked is held
                    // in state 26.
                    if (target.isLiftable()) {
                        if (target.isGrabbable()) {
                            target.grab(this, target.x, target.y + target.height, 0);
                            clearBufferedInput();
                            faceEntity(target);
                            setState(7);
                            GameScreen.playSound(34);
                            return true;
                        }
                        if (attrs[10] == target.attrs[10]) {
                            setState(26);
                            faceEntity(target);
                            target.knockFrom(this, target.x, target.y + target.height, 0);
                            return true;
                        }
                    } else if (target.isEnemy() && target.canBeThrown() && target.canBeKnocked()) {
                        setState(26);
                        return true;
                    }
                    // Only a target with a hurt box is shot at. An empty hurt box returns false,
                    // leaving the press unused.
                    if (target.hasHurtBox()) {
                        if (Entity.isEmptyRect(target.hurtBox)) {
                            new StringBuffer().append("target hurt invalid, uid:").append(target.uid).append(", anim:")
                                    .append(target.getAnim()).append(", frame:").append(target.getFrame());
                            return false;
                        }
                        if (target.isEnemy() && !target.isState(26) && !target.isState(Entity.S_WEBBED) && !target.isState(Entity.S_GRAB)) {
                            attackCount = 0;
                        }
                        if (attackCount >= 4) {
                            setState(37);
                            GameScreen.playSound(33);
                        } else {
                            attackCount++;
                            setState(20);
                            GameScreen.playSound(32);
                        }
                    }
                    return true;
                }
                // Enemies at distance 100 or more, outside the same two angle bands, are leapt at.
                // dashTo(19) runs with animation 45. The target flees with vars[11] set to 5 if it
                // is skittish and alive, and is marked as leapt otherwise. An effect sprite 74 is
                // linked to it 1280 out on its facing side.
                boolean leap;
                if (target != null && target.isEnemy()) {
                    if (Entity.distance(this.x, this.y, target.x, target.y) >= 100) {
                        int angle;
                        if ((angle = Draw.angle(target.x - this.x, target.y - this.y)) <= 57 || angle >= 199) {
                            leap = true;
                        } else if (angle >= 71 && angle <= 185) {
                            leap = true;
                        } else {
                            leap = false;
                        }
                    } else {
                        leap = false;
                    }
                } else {
                    leap = false;
                }
                if (leap && GameScreen.messageBox == null) {
                    dashTo(19);
                    setAnim(45, 1);
                    GameScreen.playSound(34);
                    if (target.isSkittish() && target.hp > 0) {
                        target.setState(Entity.S_FLEE);
                        target.vars[11] = 5;
                    } else {
                        target.setState(Entity.S_LEAPT);
                    }
                    Entity effect;
                    (effect = Entity.spawnSprite(1, 0, 0, 13, -1, 74, Entity.player.layer + 1, 100))
                            .setPos(target.x + (target.isFacingLeft() ? -1280 : 1280), target.y);
                    effect.playAnim(74, 1, true);
                    effect.attrs[15] = -10240;
                    effect.setLinked(target);
                    effect.setFacingLeft(Entity.player.isFacingLeft());
                    return true;
                }
                // Within a combo, the dash returns into 24 with animation 13. Outside one, a
                // target within 45 starts combo 13 in place, and a farther one is dashed at.
                if (GameScreen.messageBox == null) {
                    if (state >= 13 && state <= 17) {
                        dashTo(24);
                        setAnim(13, 1);
                    } else {
                        Draw.random(0, 100);
                        if (Entity.distance(this.x, this.y, target.x, target.y) <= 45) {
                            setState(13);
                        } else {
                            dashTo(13);
                        }
                    }
                    return true;
                }
            } else if (GameScreen.messageBox == null) {
                target = null;
                setState(13);
                return true;
            }
        }
        return false;
    }

    /**
     * Bosses always allow the combo to continue, and brutes only with attrs[12] 1. Other targets
     * must be an enemy that is staggered, launched or in state 66, or a destructible. A dead one
     * stops the chain, except while in states 13 to 16.
     */
    private boolean canContinueCombo() {
        if (target == null) {
            return false;
        }
        switch (target.type) {
            case Entity.T_BOSS:
                break;
            case Entity.T_BRUTE:
                if (target.attrs[12] != 1) {
                    return false;
                }
                break;
            default:
                if (target.isEnemy() && (target.isStaggered() || target.isLaunched() || target.isState(66)) || target.isDestructible()) {
                    if (target.hp <= 0 && (state < 13 || state >= 17)) {
                        return false;
                    }
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * Reports false during the fall and landing, switch use, the walk to a point, state 35 and the
     * whole swing sequence. In state 61 it reports false unless the carry animation 150 is
     * playing.
     */
    public final boolean isControllable() {
        switch (state) {
            case 5:
            case 6:
            case 10:
            case 11:
            case 12:
            case 35:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                return false;
            case 61:
                if (!isCarrying()) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Animation 150 is the last step of the special 61 chain.
     */
    public final boolean isCarrying() {
        if (getAnim() == 150) {
            return true;
        }
        return false;
    }

    /**
     * The dash 23 and the dodge 25 are preparing states. setState() raises busy for them, and
     * entering one does not rebase height.
     */
    public final boolean isPreparing() {
        switch (state) {
            case 23:
            case 25:
                return true;
            default:
                return false;
        }
    }

    public final boolean isFallingOrLanding() {
        switch (state) {
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * A collision result of 0 stops the character and enters the landing state 6. Every result is
     * returned, and state 5 treats any non-negative value as touching.
     */
    public final int resolveCollision(int[] box) {
        int result;
        switch (result = Entity.checkCollision(box, this)) {
            case 0:
                stop();
                setState(6);
                break;
            default:
                break;
        }
        return result;
    }

    public final void setState(int newState) {
        // Root motion left from the old animation is applied before switching.
        useRootMotion = usesRootMotion();
        applyMotion(this);
        stop();
        // onLeaveState() runs only on a real change, but the entry work below also runs when the
        // same state is entered again.
        if (newState != this.state) {
            onLeaveState(newState);
        }
        prevState = this.state;
        this.state = newState;
        subState = 0;
        // Entering state 32 at ground level rebases height.
        if (isState(32) && height == 0) {
            resetHeight();
        }
        // Standing, idle, or grounded non-action states clear the player's vars[20] to -1 and
        // rebase the ground line.
        if (this.state == 0 || isIdle() || height == 0 && !isFallingOrLanding() && !isPreparing() && !isActionState()) {
            Entity.player.vars[20] = -1;
            resetHeight();
        }
        if (!isState(0) && !isState(20)) {
            attackCount = 0;
        }
        switch (newState) {
            case 0:
                // Standing finds a target if there is none. Animation 29 is left running, and
                // hasActiveThreats() forces animation 0.
                attacking = false;
                if (target == null) {
                    target = Entity.findTarget(this, true);
                }
                switch (getAnim()) {
                    case 29:
                        break;
                    default:
                        setAnim(getStateAnim(), getStateAnimSpeed());
                        break;
                }
                if (hasActiveThreats()) {
                    setAnim(0, -1);
                }
                break;
            case 2:
                setAnim(getStateAnim(), getStateAnimSpeed());
                // Bit mask 98 (2, 32 and 64) faces left and 388 (4, 128 and 256) faces right,
                // matching the carry directions.
                if (hasInput(98)) {
                    faceLeft();
                    break;
                }
                if (hasInput(388)) {
                    faceRight();
                }
                break;
            case 3:
                hideEmote = true;
                break;
            case 4:
                GameScreen.playSound(23);
                setAnim(getStateAnim(), getStateAnimSpeed());
                // Death plays sound 23 and the death animation, and clears the GUI slots.
                GuiElement.clearSlots();
                break;
            case 5:
                // If y - height has drifted from landY, the drift is logged, height is rebuilt
                // from landY, and a probe of 4096 ahead nudges the character clear.
                if (this.y - height != landY) {
                    Draw.log(new StringBuffer().append("Wrong Offset InFall:").append(this.y >> 8).append(",")
                            .append(height >> 8).append(",").append(landY >> 8).toString());
                    setHeight(landY - this.y);
                    int result;
                    if ((result = probe(isFacingLeft() ? -4096 : 4096, 0, attrs[10], true)) >= 0 && result <= 4) {
                        setX(this.x + Draw.resultX());
                        updateBox(100);
                    }
                }
                attacking = false;
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 6:
                attacking = false;
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 7:
            case 9:
                // this.state already holds the new state here, so the block runs only for the
                // throw 9. It finds a target to face, or drops one that is neither enemy nor
                // machine.
                if (this.state == 9) {
                    if (target == null) {
                        target = Entity.findTarget(this, true);
                    }
                    if (target != null && (target.isEnemy() || target.isMachine())) {
                        faceEntity(target);
                    } else {
                        target = null;
                    }
                }
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 8:
                // A carried enemy uses animation 22, while a carried prop uses the state's own
                // row.
                if (linked.isEnemy()) {
                    setAnim(22, 1);
                    break;
                }
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 10:
                // Using a switch clears vars[4] and vars[5] to -1.
                vars[4] = -1;
                vars[5] = -1;
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 11:
                // The walk state 11 faces its destination x first.
                faceX(vars[9]);
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 13:
                // Combo 13 with a target more than 50 away fakes a press and calls
                // tryAttackNearby(), which dashes in, and returns early. A close target gets the
                // player placed 11520 on the near side, which is undone if it collides, and then
                // barriers push out.
                resetHeight();
                if (target != null) {
                    faceEntity(target);
                    if (Entity.distance(this.x, this.y, target.x, target.y) > 50) {
                        addInput(8192);
                        tryAttackNearby();
                        return;
                    }
                    int savedX = this.x;
                    if (target.x > this.x) {
                        setX(target.x - 11520);
                    } else {
                        setX(target.x + 11520);
                    }
                    updateBox(100);
                    if (Entity.checkCollision(collisionBox, this) <= -1) {
                        setX(savedX);
                    }
                    if (Entity.barrierA != null && Entity.barrierA.attrs[5] == 1) {
                        Entity.barrierA.pushOut(true);
                    }
                    if (Entity.barrierB != null && Entity.barrierB.attrs[5] == 1) {
                        Entity.barrierB.pushOut(true);
                    }
                }
                // stateAnims is indexed by state - 13. Column 0 holds the animation, and the speed
                // still comes from animTable.
                setAnim(stateAnims[newState - 13][0], animSpeedForState(newState));
                if (target != null) {
                    findComboFrame(3);
                }
                break;
            case 14:
            case 15:
            case 16:
                setAnim(stateAnims[newState - 13][0], animSpeedForState(newState));
                // this.state is already the new state, so only 14 looks up its cancel frame in
                // vars[21].
                if (this.state == 14) {
                    findComboFrame(3);
                }
                break;
            case 17:
                // The lunge attaches twin beam-tip sprites using animation 38.
                setAnim(stateAnims[newState - 13][0], animSpeedForState(newState));
                createExplosionEffect(animation, 38, true);
                break;
            case 18:
                setAnim(stateAnims[newState - 13][0], animSpeedForState(newState));
                break;
            case 26:
                // Holding an enemy sets animation 21 and fills vars[7]/vars[8]. The enemy is set
                // held and pinned so its attach point meets the hand. With no enemy target this
                // falls through to state 20's entry.
                attacking = false;
                if (target != null && target.isEnemy()) {
                    setAnim(21, 1);
                    computeRange();
                    target.setState(Entity.S_HELD);
                    int holdX = this.x;
                    int holdY = this.y;
                    if (getAttachPoint(0)) {
                        holdX += Entity.point[0];
                        holdY += Entity.point[1];
                    }
                    target.getAttachPoint(0);
                    target.place(holdX - Entity.point[0], holdY - Entity.point[1], 0);
                    break;
                }
            case 20:
                clearBufferedInput();
                if (target != null) {
                    faceEntity(target);
                }
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 25:
                GameScreen.playSound(25);
                break;
            case 33:
                // A lastState older than 15 * fps ticks is forgotten, so the counter strike cannot
                // resume a stale combo.
                if (RmsSaveManager.ticks - lastStateTick > 15 * Entity.fps) {
                    lastState = -1;
                }
                setAnim(animForState(newState), animSpeedForState(newState));
                createExplosionEffect(GameScreen.actionAnimTable[13], 38, true);
                break;
            case 34:
                // The climb aims 12800 on the near side of the target, at the bottom edge of its
                // hurt box.
                setTarget(target.x + (this.x < target.x ? -1 : 1) * 12800, target.hurtBox[3]);
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 36:
                // The target is set winding up and the player turns away from a blocked side found
                // within 50. The target is then dropped.
                if (target != null) {
                    target.setState(Entity.S_WINDUP);
                    target.setAnim(target.attrs[6] + 1, 1);
                    int side = Entity.findBlockedSide(this, 50, false);
                    if (isFacingLeft() && side == 1 || !isFacingLeft() && side == 16) {
                        turnAround();
                    }
                    target = null;
                }
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 37:
                faceEntity(target);
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 38:
                setAnim(animForState(newState), animSpeedForState(newState));
                GameScreen.playSound(35);
                faceX(linked.x);
                createExplosionEffect(getAnimation(), 34, false);
                break;
            case 39:
                setAnim(animForState(newState), animSpeedForState(newState));
                // Starting the swing clears the attack and shield buffs.
                clearBuff(0);
                clearBuff(1);
                GameScreen.playSound(25);
                break;
            case 40:
                // Entering the swing caps the carried fall speed at 1024 and starts the upward
                // acceleration.
                if (vars[25] > 1024) {
                    vars[25] = 1024;
                }
                setAccel(-64, -256);
                setAnim(animForState(newState), animSpeedForState(newState));
                computeRange();
                GameScreen.playSound(34);
                break;
            case 41:
                // A jump within 10 frames of the last one keeps the stored vertical speed and
                // accelerates down by 512. Otherwise the vertical speed restarts at 0.
                resetAccel();
                if (Draw.frameCount - vars[10] < 10) {
                    setAccel(0, 512);
                } else {
                    vars[25] = 0;
                }
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 42:
                setAccel(-64, 256);
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 43:
                // State 43 plays sound 23 and falls through into the entry for 44 and 45. State 44
                // entered from anywhere but 42 uses animation 88.
                GameScreen.playSound(23);
            case 44:
            case 45:
                if (isState(45)) {
                    GameScreen.playSound(23);
                }
                setAccel(-128, 256);
                if (isState(44) && prevState != 42) {
                    setAnim(88, animSpeedForState(newState));
                    break;
                }
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 46:
                setAccel(-64, -256);
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 49:
                // The mash counters are reset. The first time, outside any mission, mission 14
                // starts with a message box and no delay.
                vars[0] = 0;
                vars[15] = 0;
                setAnim(animForState(newState), animSpeedForState(newState));
                if (!inMission && !missionDone[14]) {
                    startMission(14, 0, -1, -1);
                    Entity.dialogActive = true;
                    GameScreen.messageBox = null;
                    (GameScreen.messageBox = new MessageBox()).showText(3, 6171, -1, -1, -1, 0);
                    missionDelay = 0;
                }
                break;
            case 58:
                setAnim(animForState(newState), animSpeedForState(newState));
                computeRange();
                break;
            case 62:
                hideEmote = true;
                computeRange();
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 63:
                // The catch meter starts empty with a timer of 7.
                vars[15] = 0;
                vars[0] = 7;
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
            case 66:
                setAnim(getStateAnim(), getStateAnimSpeed());
                hideEmote = true;
                break;
            default:
                setAnim(animForState(newState), animSpeedForState(newState));
                break;
        }
        // Action states search for their hit frame from 0 and store it in vars[16].
        if (isActionState()) {
            findHitFrame(0);
        }
        // busy is only ever ORed here, so a preparing state sets it and no state clears it.
        busy |= isPreparing();
        playAttackSound();
    }

    /**
     * Does nothing without a target. It stores Entity.scale(±45) as the near-side offset in
     * vars[9] and the target's y in vars[10], faces the target, and dashes in state 23 with
     * nextState pending.
     */
    private void dashTo(int nextState) {
        if (target != null) {
            setTarget(Entity.scale(x < target.x ? -45 : 45), target.y);
            faceEntity(target);
            setStateThen(23, nextState);
        }
    }

    /**
     * Runs at the end of every setState(). It plays sound 32 for the ranged states 20 and 37, in
     * addition to any sound the caller played.
     */
    public final void playAttackSound() {
        switch (state) {
            case 20:
            case 37:
                GameScreen.playSound(32);
                break;
            default:
                break;
        }
    }

    public final void onLeaveState(int nextState) {
        // Leaving a non-action state for state 0 clears the cooldown, so the normal idle may
        // return at once.
        if (!isActionState() && nextState == 0) {
            cooldown = 0;
        }
        switch (state) {
            case 2:
                // Leaving the run toward a pending 37 or 38 clears pendingState. If it was 38 and
                // the new state is not 38, the linked grabber goes idle and is unlinked.
                if (pendingState != 38 && pendingState != 37) {
                    break;
                }
                if (pendingState == 38 && nextState != 38 && linked != null) {
                    linked.setState(Entity.S_IDLE);
                    setLinked((Entity) null);
                }
                pendingState = -1;
                return;
            case 3:
            case 62:
            case 66:
                hideEmote = false;
                return;
            case 10:
                // Leaving switch use drops the switch as the target.
                target = null;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // Leaving a combo state records it for the counter strike. Leaving 17 also dazes a
                // webbed target and drops the beam-tip sprites.
                lastStateTick = RmsSaveManager.ticks;
                lastState = state;
                if (state == 17) {
                    if (target != null && target.isWebbed()) {
                        target.setState(Entity.S_DAZED);
                    }
                    clearBeamSprites();
                    return;
                }
                break;
            case 33:
            case 38:
                // Leaving the counter or the tug drops the beam-tip sprites. The tug also cancels
                // the grabber's action, sets it idle unless it is winding up, and unlinks it.
                clearBeamSprites();
                if (state == 38 && linked != null) {
                    linked.cancelAction();
                    if (!linked.isState(Entity.S_WINDUP)) {
                        linked.setState(Entity.S_IDLE);
                    }
                    setLinked((Entity) null);
                    return;
                }
                break;
            case 40:
                attacking = false;
                return;
            case 49:
                // Leaving the machine mash clears its counters and plays a hit sound.
                vars[15] = 0;
                vars[0] = 0;
                GameScreen.playHitSound(23, 23);
                return;
            case 58:
            case 61:
                // Leaving special 0 or 3 removes any flash it left behind.
                if (Entity.flashEffect != null) {
                    Entity.flashEffect.destroy();
                    Entity.flashEffect = null;
                }
                Entity.flashActive = false;
                return;
            default:
                break;
        }
    }

    /**
     * Within 15 of vars[9]/vars[10] it snaps there, stops and returns true. Otherwise it faces the
     * destination and moves toward it at 3840.
     */
    private boolean moveToTarget() {
        int destX = vars[9];
        int destY = vars[10];
        if (Entity.distance(x, y, destX, destY) <= 15) {
            setPos(destX, destY);
            stop();
            return true;
        }
        faceX(destX);
        moveTowards(destX, destY, 3840);
        return false;
    }

    private void updateRun() {
        // Without a pending 37 or 38, the character runs along hintDirection while bit 1 is held,
        // at 2560 horizontally and 2048 vertically after scaling, checking for attacks first.
        // Releasing the bit stands.
        if (pendingState != 38 && pendingState != 37) {
            if (hasInput(1)) {
                if (tryAttackNearby()) {
                    return;
                }
                // The platform is forgotten once checkCollision() gives 0 and currentGround is
                // some other entity.
                if (platform != null && Entity.checkCollision(collisionBox, this) == 0 && Entity.currentGround != platform) {
                    platform = null;
                }
                if (isFacingLeft() && (GameScreen.hintDirection > 0 && GameScreen.hintDirection < 64
                        || GameScreen.hintDirection > 192 && GameScreen.hintDirection < 256)) {
                    faceRight();
                } else if (!isFacingLeft() && GameScreen.hintDirection > 64 && GameScreen.hintDirection < 192) {
                    faceLeft();
                }
                setVelocity(Draw.cos(GameScreen.hintDirection) * Entity.scale(2560) >> 8,
                        Draw.sin(GameScreen.hintDirection) * Entity.scale(2048) >> 8);
                Entity nearest = Entity.findTarget(this, true);
                if (target != nearest) {
                    target = nearest;
                }
                return;
            }
            setState(0);
            return;
        }
        // With a pending state, the character heads straight for vars[9]/vars[10] at 2560. Within
        // 10 of it, or when the box moved by this step would collide, it starts the pending state.
        int destX = vars[9];
        int destY = vars[10];
        if (Draw.abs(Entity.distance(x, y, destX, destY)) <= 10) {
            setPos(destX, destY);
            setState(pendingState);
            pendingState = -1;
            return;
        }
        int angle;
        setVelocity(Draw.cos(angle = Draw.angle(destX - x, destY - y)) * Entity.scale(2560) >> 8,
                Draw.sin(angle) * Entity.scale(2560) >> 8);
        int[] box;
        Entity.offsetRect(box = Entity.copyRect(collisionBox), vx, vy);
        if (Entity.checkCollision(box, this) != 0) {
            stop();
            setState(pendingState);
            pendingState = -1;
        }
    }

    /**
     * Tests any of the bits in mask, so hasInput(98) holds for any one of bits 2, 32 or 64.
     */
    public static boolean hasInput(int mask) {
        if ((inputFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static void addInput(int mask) {
        inputFlags |= mask;
    }

    public static void clearInput() {
        inputFlags = 0;
    }

    /**
     * Buffered presses live in vars[6]. Clearing them also resets the swipe direction that the
     * toss states read.
     */
    private void clearBufferedInput() {
        vars[6] = 0;
        GameScreen.swipeDir = 0;
    }

    private boolean hasBufferedInput(int mask) {
        if ((vars[6] & mask) != 0) {
            return true;
        }
        return false;
    }

    private void bufferInput(int mask) {
        vars[6] |= mask;
    }

    /**
     * Sets vars[21] to the first frame of the current animation with a type 3 box, or -1 if none.
     * With -1 the combo never cancels early.
     */
    private void findComboFrame(int unused) {
        int frameCount = getFrameCount();
        vars[21] = -1;
        int anim = getAnim();
        for (int i = 0; i < frameCount; i++) {
            int frameId = getAnimation().getFrameId(anim, i);
            if (getAnimation().getBoxCount(frameId, 3) > 0) {
                vars[21] = i;
                return;
            }
        }
    }

    // Finds the first frames carrying boxes of type 1 and 2.
    private void computeRange() {
        // These frames feed the swing, flash, heal and landing timings.
        int frameCount = getFrameCount();
        vars[7] = -1;
        vars[8] = -1;
        int anim = getAnim();
        for (int i = 0; i < frameCount; i++) {
            int frameId = getAnimation().getFrameId(anim, i);
            if (vars[7] == -1 && getAnimation().getBoxCount(frameId, 1) > 0) {
                vars[7] = i;
            }
            if (vars[8] == -1 && getAnimation().getBoxCount(frameId, 2) > 0) {
                vars[8] = i;
            }
        }
        // When boxes are missing, the range covers the whole animation: a start of 0 and an end of
        // frameCount.
        if (vars[7] < 0) {
            vars[7] = 0;
        }
        if (vars[8] < 0) {
            vars[8] = frameCount;
        }
    }

    private void resetHitFrame() {
        findHitFrame(0);
    }

    /**
     * Sets vars[16] to the first frame at or after from with a type 3 box, or to frameCount when
     * there is none, so state 32's hit-frame checks never match.
     */
    private void findHitFrame(int from) {
        int frameCount = getFrameCount();
        vars[16] = frameCount;
        int anim = getAnim();
        for (int i = from; i < frameCount; i++) {
            int frameId = getAnimation().getFrameId(anim, i);
            if (getAnimation().getBoxCount(frameId, 3) > 0) {
                vars[16] = i;
                return;
            }
        }
    }

    private void aimBeamAtTarget() {
        aimBeamAt(target);
    }

    // Points the beam at the given entity.
    private void aimBeamAt(Entity other) {
        if (other == null) {
            return;
        }
        // With a live beam, vars[5] grows each call. An enemy is aimed at 1280 on its facing side
        // and 10240 up, with both ends equal. Other entities are aimed at their attach points, 0/1
        // for the first end and 2/3 for the second.
        if (attacking) {
            vars[5] += 100;
            if (other.isEnemy()) {
                Entity.point[0] = Entity.scale(other.isFacingLeft() ? -1280 : 1280);
                Entity.point[1] = Entity.scale(-10240);
                vars[2] = other.x + Entity.point[0];
                vars[3] = other.y + Entity.point[1];
                vars[12] = other.x + Entity.point[0];
                vars[14] = other.y + Entity.point[1];
                return;
            }
            vars[2] = other.x;
            vars[3] = other.y;
            vars[12] = other.x;
            vars[14] = other.y;
            if (other.getAttachPoint(0)) {
                vars[2] += Entity.point[0];
                vars[3] += Entity.point[1];
                vars[12] += Entity.point[2];
                vars[14] += Entity.point[3];
                return;
            }
        } else if (getAttachPoint(0)) {
            vars[0] = x;
            vars[1] = y;
            if (other.isEnemy()) {
                Entity.point[0] = Entity.scale(other.isFacingLeft() ? -1280 : 1280);
                Entity.point[1] = Entity.scale(-10240);
                Entity.point[2] = Entity.point[0];
                Entity.point[3] = Entity.point[1];
            } else {
                other.getAttachPoint(0);
            }
            vars[2] = other.x + Entity.point[0];
            vars[3] = other.y + Entity.point[1];
            vars[12] = other.x + Entity.point[2];
            vars[14] = other.y + Entity.point[3];
            vars[4] = Draw.angle(vars[2] - vars[0], vars[3] - vars[1]);
            vars[5] = 100;
            attacking = true;
            vars[17] = 0;
        }
    }

    /**
     * Writes px and py into the array from Animation.tmpPoint() and returns it.
     */
    private static int[] makePoint(int px, int py) {
        int[] point;
        (point = Animation.tmpPoint())[0] = px;
        point[1] = py;
        return point;
    }

    /**
     * Draws only in screen state 10. It draws three lines one pixel apart in three colours, either
     * straight or as 16 quadratic segments. The control point is bowed by a fifth of the
     * cross-axis span: from (0,0) to (100,20) it sits at (50,6). Each segment has a chance of
     * drawing a random spark frame.
     */
    private static void drawBeam(int x1, int y1, int x2, int y2, boolean straight) {
        if (GameScreen.currentState != 10) {
            return;
        }
        int startX = x1 * 100 / 100;
        int startY = y1 * 100 / 100;
        int endX = x2 * 100 / 100;
        int endY = y2 * 100 / 100;
        Draw.setColor(11581880);
        if (straight) {
            Draw.drawLine(startX - 1, startY - 1, endX - 1, endY - 1);
            Draw.setColor(16382457);
            Draw.drawLine(startX, startY, endX, endY);
            Draw.setColor(13302259);
            Draw.drawLine(startX + 1, startY + 1, endX + 1, endY + 1);
            return;
        }
        int dx = endX - startX;
        int dy = endY - startY;
        int controlX;
        int controlY;
        if (Draw.abs(dx) > Draw.abs(dy)) {
            controlX = (startX + endX) / 2;
            controlY = (startY + endY) / 2 - dy / 5;
        } else {
            controlY = (startY + endY) / 2;
            controlX = (startX + endX) / 2 + dx / 5;
        }
        int prevX = startX;
        int prevY = startY;
        // curved beam drawn as 16 segments with random sparks
        for (int i = 1; i <= 16; i++) {
            // Segment i samples the curve at (i << 8) / 16, so the last segment reaches 256, the
            // end point.
            Draw.quadPoint(startX, startY, controlX, controlY, endX, endY, (i << 8) / 16);
            Draw.drawLine(prevX - 1, prevY - 1, Draw.resultX() - 1, Draw.resultY() - 1);
            Draw.setColor(16382457);
            Draw.drawLine(prevX, prevY, Draw.resultX(), Draw.resultY());
            Draw.setColor(13302259);
            Draw.drawLine(prevX + 1, prevY + 1, Draw.resultX() + 1, Draw.resultY() + 1);
            if (Draw.random(0, 100) >= 70) {
                int frame = Draw.random(0, 7);
                GameScreen.actionAnimTable[16].drawFrame(Draw.graphics, frame, 0, prevX, prevY, 0);
            }
            prevX = Draw.resultX();
            prevY = Draw.resultY();
        }
    }

    /**
     * Draws the first beam from the attach offset already in Entity.point to (endX,endY), and a
     * second one when end2X > 0. fromWorld decides whether the ends are converted from world
     * space. Each tip sprite is drawn at its beam's end, and its box 0 moves the tip by the offset
     * >> 8.
     */
    private void drawBeams(int endX, int endY, int end2X, int end2Y, boolean fromWorld, boolean straight, boolean viaPoint,
            boolean withSpark) {
        int originX = x + Entity.point[0];
        int originY = y + Entity.point[1];
        int startX = Entity.screenX(originX, true);
        int startY = Entity.screenY(originY, true);
        int tipX = Entity.screenX(endX, fromWorld);
        int tipY = Entity.screenY(endY, fromWorld);
        if (sprLeft != null) {
            sprLeft.setOrigin(tipX, tipY);
            sprLeft.drawCurrent();
            if (Entity.player.getSpriteBox(0, sprLeft.getSource(), sprLeft.getIndex(), sprLeft.getFrame())) {
                tipX += Entity.point[0] >> 8;
                tipY += Entity.point[1] >> 8;
            }
            sprLeft.advanceTime(Draw.frameTime);
        }
        if (viaPoint) {
            int[] tip = makePoint(tipX, tipY);
            drawBeam(startX, startY, tip[0], tip[1], straight);
            if (withSpark) {
                int[] spark = makePoint(tipX, tipY);
                GameScreen.actionAnimTable[16].drawFrame(Draw.graphics, 7, 0, spark[0], spark[1], 0);
            }
        } else {
            drawBeam(startX, startY, tipX, tipY, straight);
        }
        // In the counter strike, the target is drawn again after the beam when the beam crosses
        // its screen bounds.
        if (Entity.player.isState(33) && Entity.player.target != null) {
            int[] rect;
            (rect = new int[4])[0] = Entity.screenX(Entity.player.target.bounds[0], true);
            rect[2] = Entity.screenX(Entity.player.target.bounds[2], true);
            rect[1] = Entity.screenY(Entity.player.target.bounds[1], true);
            rect[3] = Entity.screenY(Entity.player.target.bounds[3], true);
            if (Entity.lineIntersects(startX, startY, tipX, tipY, rect)) {
                Entity.player.target.draw();
            }
        }
        if (end2X > 0) {
            // Attach point 0 is fetched again because the sprite-box lookup overwrote
            // Entity.point.
            getAttachPoint(0);
            int origin2X = x + Entity.point[2];
            int origin2Y = y + Entity.point[3];
            int start2X = Entity.screenX(origin2X, true);
            int start2Y = Entity.screenY(origin2Y, true);
            int tip2X = Entity.screenX(end2X, fromWorld);
            int tip2Y = Entity.screenY(end2Y, fromWorld);
            if (sprRight != null) {
                sprRight.setOrigin(tip2X, tip2Y);
                sprRight.drawCurrent();
                if (Entity.player.getSpriteBox(0, sprRight.getSource(), sprRight.getIndex(), sprRight.getFrame())) {
                    tip2X += Entity.point[0] >> 8;
                    tip2Y += Entity.point[1] >> 8;
                }
                sprRight.advanceTime(Draw.frameTime);
            }
            if (viaPoint) {
                int[] tip = makePoint(tip2X, tip2Y);
                drawBeam(start2X, start2Y, tip[0], tip[1], straight);
                if (withSpark) {
                    GameScreen.actionAnimTable[16].drawFrame(Draw.graphics, 7, 0, tip[0], tip[1], 0);
                }
                return;
            }
            drawBeam(start2X, start2Y, tip2X, tip2Y, straight);
        }
    }

    public final void drawOverlay() {
        // States 17, 20, 23, 33 and 38 draw straight beams. In other states the beam is straight
        // only when the frame has a type 8 box.
        if (attacking) {
            boolean straight;
            switch (state) {
                case 17:
                case 20:
                case 23:
                case 33:
                case 38:
                    straight = true;
                    break;
                default:
                    straight = animation.findBox(getFrameId(), 8, Entity.point) != null;
                    break;
            }
            if (getAttachPoint(0)) {
                // A frame with at most one type 0 box zeroes vars[12], which turns off the second
                // beam.
                if (getAnimation().getBoxCount(getFrameId(), 0) <= 1) {
                    vars[12] = 0;
                }
                int length = Entity.distance(vars[0], vars[1], vars[2], vars[3]);
                drawBeams(vars[2], vars[3], vars[12], vars[14], true, straight, true, vars[5] < length);
            }
        }
        // The screen-space overlay beam from vars[11] to vars[14] is drawn with palette 2 while
        // vars[11] is positive and the frame has a type 0 box.
        if (vars[11] > 0 && getAnimation().findBox(getFrameId(), 0, Entity.point) != null) {
            setPalette(2);
            drawBeams(vars[11], vars[12], vars[13], vars[14], false, true, false, false);
        }
    }

    /**
     * Replaces sprLeft with animation anim from spriteSrc, mirrored by anchor bit 1 when the
     * player faces left. With doubleSprite, sprRight is made the same way with animation 38.
     */
    private static void createExplosionEffect(Animation spriteSrc, int anim, boolean doubleSprite) {
        MediaPlayerManager effectLeft;
        (effectLeft = new MediaPlayerManager()).setSource(spriteSrc);
        effectLeft.setAnimation(anim, -1);
        effectLeft.anchor |= Entity.player.isFacingLeft() ? 1 : 0;
        sprLeft = effectLeft;
        if (doubleSprite) {
            MediaPlayerManager effectRight;
            (effectRight = new MediaPlayerManager()).setSource(spriteSrc);
            effectRight.setAnimation(38, -1);
            effectRight.anchor |= Entity.player.isFacingLeft() ? 1 : 0;
            sprRight = effectRight;
        }
    }

    private static void clearBeamSprites() {
        sprLeft = null;
        sprRight = null;
    }

    /**
     * Ignored while the player's input is blocked or the player is dead. Kinds 1 and 2 record
     * source as the threat, unless an emote with a threat is already showing. Kind 1 also plays an
     * alert when the source is active and this character can be hurt.
     */
    public final void showEmote(int kind, Entity source) {
        if (Entity.player.inputBlocked) {
            return;
        }
        if (Entity.player.isState(4)) {
            return;
        }
        if (kind == 2 || kind == 1) {
            if (emoteSprite != null && this.threat != null) {
                return;
            }
            this.threat = source;
            if (!source.isPassive() && !source.isWebbed() && !source.isAsleep() && !isInvulnerable() && kind != 2) {
                GameScreen.playSound(31);
            }
        }
        if (emoteSprite == null) {
            emoteSprite = new MediaPlayerManager();
        }
        int[] emote = new int[2];
        // Kind 1 uses animation 12 and kinds 2 and 3 use 13, all from action table 18. Kind 3 is
        // started with 1 instead of -1.
        switch (kind) {
            case 1:
                emote[0] = 18;
                emote[1] = 12;
                break;
            case 2:
            case 3:
                emote[0] = 18;
                emote[1] = 13;
                break;
            default:
                break;
        }
        if (kind > 0) {
            if (emoteSprite.getSource() != GameScreen.actionAnimTable[emote[0]]) {
                emoteSprite.setSource(GameScreen.actionAnimTable[emote[0]]);
            }
            if (kind == 3) {
                emoteSprite.setAnimation(emote[1], 1);
                return;
            }
            emoteSprite.setAnimation(emote[1], -1);
        }
    }

    public final void clearRefs() {
        threat = null;
        emoteSprite = null;
    }

    /**
     * Skips drawing when off screen in state 10. The emote is drawn 3840 ahead of the character
     * and 2560 above its bounds.
     */
    public final void draw() {
        if (GameScreen.currentState == 10 && !isOnScreen()) {
            return;
        }
        if (emoteSprite != null && !hideEmote && (!GameScreen.effectBusy || Entity.emoteVisible)) {
            int emoteX = Entity.screenX(x + (isFacingLeft() ? -3840 : 3840), true);
            int emoteY = Entity.screenY(bounds[1] - 2560, true);
            emoteSprite.setOrigin(emoteX, emoteY);
            emoteSprite.drawCurrent();
        }
        drawShadow();
        drawAura();
        // Flag 4096 clips painting to the first clip object's bounds and then restores the full
        // screen.
        if (hasFlag(4096)) {
            Entity.clearRect(Entity.clipRect);
            for (int i = 0; i < Entity.objectCount; i++) {
                if (Entity.objects[i].type == Entity.T_CLIP) {
                    Entity.clipRect = Entity.copyRect(Entity.objects[i].bounds);
                    break;
                }
            }
            if (!Entity.isEmptyRect(Entity.clipRect)) {
                Draw.setClip((Entity.clipRect = Entity.toScreenRect(Entity.clipRect, true))[0], Entity.clipRect[1],
                        Entity.clipRect[2] - Entity.clipRect[0], Entity.clipRect[3] - Entity.clipRect[1]);
            }
            paint();
            Draw.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else if (useRootMotion) {
            if (attrs[10] == 100 || attrs[10] < 0) {
                animation.paintFrame(Draw.graphics, getFrameId(), drawX, drawY, getDrawFlags());
            }
        } else {
            // Mission 0 draws the touch hint under the character during any effect other than id
            // 6.
            if (missionId == 0 && GameScreen.activeEffect != null && GameScreen.activeEffect.id != 6) {
                if (GameScreen.touchSprite == null) {
                    (GameScreen.touchSprite = new MediaPlayerManager()).setSource(GameScreen.actionAnimTable[15]);
                    GameScreen.touchSprite.setAnimation(80, -1);
                }
                GameScreen.touchSprite.setOrigin(drawX, drawY);
                GameScreen.touchSprite.drawCurrent();
            }
            paint();
        }
        if (effectSprite != null) {
            effectSprite.setOrigin(Entity.screenX(x, true), Entity.screenY(y, true));
            effectSprite.drawCurrent();
        }
        // The mash meter shows for the tug, the machine mash and the catch. Its frame is (length -
        // 1) * vars[15] / required, so 15 of 30 on an 11-frame meter draws frame 5.
        boolean showMeter = false;
        if (linked != null && linked.type == Entity.T_GRABBER && linked.attrs[18] == 0 && isState(38) && subState == 1) {
            showMeter = true;
        } else if (linked != null && linked.isMachine() && isState(49)) {
            showMeter = true;
        } else if (linked != null && linked.type == Entity.T_PROP && isState(63)) {
            showMeter = true;
        }
        if (showMeter) {
            short required;
            if (isState(49)) {
                required = 50;
            } else if (isState(63)) {
                required = 30;
            } else {
                required = linked.attrs[12];
            }
            int offset = Entity.scale(isState(49) ? 25600 : 17920);
            int meterX = Entity.screenX(x, true);
            int meterY = Entity.screenY(y - offset, true);
            int frame = (GameScreen.actionAnimTable[18].getLength(16) - 1) * vars[15] / required;
            GameScreen.actionAnimTable[18].drawFrame(Draw.graphics, 16, frame, meterX, meterY, 0);
        }
    }

    /**
     * True while hurtTimer runs or hp is gone. It is also true in death, the counter, states 35
     * and 36, the specials, the heal and the shield state, and in state 3 only with animations 27
     * or 29.
     */
    private boolean isInvulnerable() {
        if (hurtTimer <= 0 && hp > 0) {
            switch (state) {
                case 3:
                    if (getAnim() != 29 && getAnim() != 27) {
                        break;
                    }
                    return true;
                case 4:
                case 33:
                case 35:
                case 36:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 66:
                    return true;
                default:
                    break;
            }
            return false;
        }
        return true;
    }

    /**
     * Hits are ignored with flag 131072, during busy screen effects unless flag 768 is set, and
     * with cheat 11. Cheat 5 makes every hit cost 1.
     */
    final void takeDamage(int damage, Entity attacker) {
        if (hasFlag(131072)) {
            return;
        }
        if (GameScreen.effectBusy && !hasFlag(768) || GameScreen.cheatEnabled[11]) {
            return;
        }
        if (GameScreen.cheatEnabled[5]) {
            damage = 1;
        }
        // A machine's hit is ignored while this character is hurt and already linked.
        if (attacker.isMachine() && isState(3) && linked != null) {
            return;
        }
        if (isInvulnerable()) {
            return;
        }
        if (!isSwinging() && !Entity.player.isState(49)) {
            GameScreen.shake(4, 0, 5);
        }
        // hurtTimer of 5 makes isInvulnerable() hold for the next five updates.
        hurtTimer = 5;
        stop();
        if (!isSwinging() && attacker != null && attacker.type != Entity.T_HAZARD && !attacker.isExplosive() && !attacker.isBurning()) {
            faceEntity(attacker);
        }
        // A running shield buff absorbs the hit with no hp loss. Shots with attrs[12] 3 are
        // ignored, and others spawn a shield sprite and enter state 66.
        if (buffs[1][0] > 0) {
            if (attacker.type == Entity.T_SHOT && attacker.attrs[12] == 3) {
                return;
            }
            Entity shield = Entity.spawnSprite(1, Entity.player.bounds[0] + Entity.player.bounds[2] >> 1,
                    Entity.player.bounds[1] + Entity.player.bounds[3] >> 1, 21, -1, 1, Entity.player.layer + 1, 100);
            shield.playAnim(shield.getAnim(), 1, true);
            setState(66);
            return;
        }
        if (attacker == null || attacker.type != Entity.T_HAZARD && !attacker.isMachine()) {
            Entity spark = Entity.spawnEffect(0, 0, 21, 6, 200, attrs[10]);
            spark.setPos(hurtBox[0] + hurtBox[2] >> 1, hurtBox[1] + hurtBox[3] >> 1);
            spark.drawFlags = drawFlags | 0x100 | 0x200 | 0x40;
            spark.playAnim(spark.getAnim(), 1, true);
        }
        // The target is refreshed, unless a prop with attrs[12] 2 is linked or the character is
        // swinging.
        if ((linked == null || linked.type != Entity.T_PROP || linked.attrs[12] != 2) && !isSwinging()) {
            target = Entity.findTarget(this, true);
        }
        if (linked != null && linked.type == Entity.T_BURST) {
            linked.destroy();
            setLinked((Entity) null);
        }
        // hp drops before the reaction is chosen. A positive hit resets the combo count and raises
        // extraCounterL, which lowers the kind 3 score in computeScore().
        hp -= damage;
        if (damage > 0) {
            Entity.resetComboCount();
            RmsSaveManager.extraCounterL++;
        }
        if (hp > 0) {
            if (damage > 0) {
                if (attacker != null) {
                    // A hit while swinging plays a sound by attacker type and falls off the swing
                    // into 43.
                    if (Entity.player.isSwinging()) {
                        if (attacker.type == Entity.T_BRUTE) {
                            if (attacker.attrs[12] == 0) {
                                GameScreen.playHitSound(29, 29);
                            } else {
                                GameScreen.playSound(70);
                            }
                        } else {
                            GameScreen.playHitSound(23, 23);
                        }
                        setState(43);
                        return;
                    }
                    // cancelAction() here acts on this character. Types 6 and 7 and non-heavy
                    // bosses only cancel it, then take the common hurt handling below.
                    switch (attacker.type) {
                        case 6:
                        case 7:
                            cancelAction();
                            break;
                        case Entity.T_SHOT:
                            cancelAction();
                            // A kind 2 shot from a machine knocks the character down with
                            // animation 67 and a linked burst, and starts GameScreen's timing
                            // window.
                            if (attacker.attrs[12] == 2 && attacker.linked.isMachine()) {
                                setState(3);
                                setAnim(67, 15);
                                Entity burst;
                                (burst = Entity.spawnSprite(6, 0, 0, 40, -1, 22, 200, attrs[10])).setPos(x, y);
                                burst.drawFlags = drawFlags | 0x100 | 0x200 | 0x40;
                                setLinked(burst);
                                GameScreen.timingActive = true;
                                GameScreen.lastInputTime = System.currentTimeMillis();
                                return;
                            }
                            // Other non-zero shots play a sound by kind and use hurt animation 24,
                            // turning to face the attacker.
                            if (attacker.attrs[12] != 0) {
                                if (attacker.linked != null && Entity.hasBits(attacker.linked.statusFlags, 1024)) {
                                    attacker.linked.clearFlag(1024);
                                    GameScreen.playHitSound(23, 23);
                                } else if (attacker.attrs[12] == 3) {
                                    GameScreen.playHitSound(23, 23);
                                } else if (attacker.attrs[12] == 9) {
                                    GameScreen.playHitSound(23, 23);
                                } else {
                                    GameScreen.playHitSound(29, 29);
                                }
                                setState(3);
                                if (isFacingLeft()) {
                                    if (x <= attacker.x) {
                                        faceRight();
                                        setAnim(24, 1);
                                        return;
                                    }
                                    setAnim(24, 1);
                                    return;
                                }
                                if (x <= attacker.x) {
                                    setAnim(24, 1);
                                    return;
                                }
                                faceLeft();
                                setAnim(24, 1);
                                return;
                            }
                            break;
                        case Entity.T_PROP:
                            if (attacker.attrs[12] == 15) {
                                setState(3);
                                setAnim(27, 1);
                                return;
                            }
                            break;
                        case Entity.T_BOSS:
                            // A heavy boss in its crush state leaves no reaction beyond the hp
                            // loss. Any other heavy boss hit knocks down with a burst, as a
                            // machine's shot does.
                            if (attacker.isHeavy()) {
                                GameScreen.playSound(23);
                                if (attacker.isState(Entity.S_CRUSH)) {
                                    return;
                                }
                                if (attacker.getFrame() == 0) {
                                    GameScreen.playHitSound(23, 23);
                                }
                                setState(3);
                                setAnim(67, 15);
                                Entity burst;
                                (burst = Entity.spawnSprite(6, 0, 0, 40, -1, 22, 200, attrs[10])).setPos(x, y);
                                burst.drawFlags = drawFlags | 0x100 | 0x200 | 0x40;
                                setLinked(burst);
                                return;
                            }
                            cancelAction();
                            break;
                        case Entity.T_BRUTE:
                            GameScreen.playHitSound(23, 23);
                            setState(3);
                            setAnim(27, 1);
                            return;
                        case Entity.T_HAZARD:
                            // Hazards with attrs[12] 4 or 5 use animation 28, and 2 uses 27. Other
                            // hazards take the common hurt handling.
                            if (attacker.attrs[12] != 4 && attacker.attrs[12] != 5) {
                                if (attacker.attrs[12] == 9) {
                                    GameScreen.playSoundOnce(23);
                                } else if (attacker.attrs[12] > 1 && attacker.attrs[12] != 7) {
                                    GameScreen.playHitSound(29, 29);
                                } else {
                                    GameScreen.playSoundOnce(23);
                                }
                            } else {
                                GameScreen.playSoundOnce(23);
                            }
                            if (attacker.attrs[12] != 4 && attacker.attrs[12] != 5) {
                                if (attacker.attrs[12] == 2) {
                                    setState(3);
                                    setAnim(27, 1);
                                    return;
                                }
                                break;
                            }
                            setState(3);
                            setAnim(28, 1);
                            return;
                        case 110:
                            setState(3);
                            setAnim(27, 1);
                            GameScreen.playHitSound(29, 29);
                            return;
                        default:
                            break;
                    }
                }
                // Common hurt: state 3 with a sound chosen by attacker kind. A heavy enemy hit
                // uses animation 27, and any other attacker state 3's table animation.
                setState(3);
                if (attacker != null) {
                    if (attacker.type != Entity.T_BRUTE && (attacker.type != Entity.T_SHOT || attacker.attrs[12] == 0) && !attacker.isEnemy()
                            && attacker.type != Entity.T_PROP && attacker.type != 110) {
                        if (attacker.type == 32) {
                            GameScreen.playHitSound(23, 23);
                        } else {
                            GameScreen.playHitSound(29, 23);
                        }
                    } else {
                        GameScreen.playHitSound(29, 29);
                    }
                    if (attacker.isEnemy() && attacker.isHeavyHit()) {
                        setAnim(27, 1);
                        return;
                    }
                    GameScreen.playHitSound(23, 23);
                    setAnim(animForState(3), animSpeedForState(3));
                    return;
                }
            }
        } else {
            // Death first puts an airborne character back on its ground line and drops its action
            // and references.
            if (height != 0) {
                place(x, landY, 0);
            }
            cancelAction();
            clearRefs();
            stop();
            // A boss crush or a kind 1 shot kills with animation 67 and a linked burst. Dying
            // while swinging uses 45.
            if (attacker.type == Entity.T_BOSS && attacker.isState(Entity.S_CRUSH) || attacker != null && attacker.type == Entity.T_SHOT && attacker.attrs[12] == 1) {
                setState(4);
                setAnim(67, 15);
                Entity burst;
                (burst = Entity.spawnSprite(6, 0, 0, 40, -1, 22, 200, attrs[10])).setPos(x, y);
                burst.drawFlags = drawFlags | 0x100 | 0x200 | 0x40;
                setLinked(burst);
                return;
            }
            if (Entity.player.isSwinging()) {
                setState(45);
                return;
            }
            // A machine with attrs[12] 0 gets its state re-set with extra arguments, and the death
            // uses animation 69.
            if (attacker.isMachine() && attacker.attrs[12] == 0) {
                attacker.setStateEx(attacker.state, true, 3);
                setState(4);
                setAnim(69, 1);
                return;
            }
            setState(4);
            // Explosive or burning attackers kill with animation 68. Anything else keeps the death
            // state's table animation.
            if (attacker.isExplosive() || attacker.isBurning()) {
                setAnim(68, 1);
                return;
            }
        }
    }

    /**
     * True only in state 3 with animation 27 or 29.
     */
    public final boolean isRetreating() {
        if (state != 3) {
            return false;
        }
        switch (getAnim()) {
            case 27:
            case 29:
                return true;
            default:
                return false;
        }
    }

    /**
     * Damage for the current state from skillTable, after applyBonus(). States without a row give
     * 0.
     */
    final int getSkillDamage() {
        return lookupSkill(state, 1);
    }

    public final int getSkillRange() {
        return lookupSkill(state, 2);
    }

    /**
     * The specials cost 0, and every other state costs 2.
     */
    public final int getSkillCost() {
        if (state >= 58 && state <= 62) {
            return 0;
        }
        return 2;
    }

    /**
     * State 15 finds row {15, 40, 1}, so column 1 gives 40 passed through applyBonus(), and column
     * 2 gives a range of 1.
     */
    private static int lookupSkill(int skillState, int column) {
        int row = -1;
        for (int i = 0; i < skillTable.length; i++) {
            if (skillState == skillTable[i][0]) {
                row = i;
                break;
            }
        }
        if (row == -1) {
            return 0;
        }
        int value = skillTable[row][column];
        if (column == 1) {
            value = applyBonus(value);
        }
        return value;
    }

    /**
     * The percent is 100 plus the values of buff rows 2 to 4, unless they sum to exactly -1. A
     * result below 2000 is replaced by 1333. A base of 2400 with a 10 bonus gives 2640, and a base
     * of 1800 gives 1333.
     */
    static int getMaxHp() {
        int base = Player2.powerBase;
        int percent = 100;
        int bonus;
        if ((bonus = buffs[2][1] + buffs[3][1] + buffs[4][1]) != -1) {
            percent = bonus + 100;
        }
        int maxHp;
        if ((maxHp = base * percent / 100) < 2000) {
            maxHp = 1333;
        }
        return maxHp;
    }

    /**
     * Adds to hp and clamps it at getMaxHp().
     */
    private void heal(int amount) {
        hp += amount;
        int maxHp = getMaxHp();
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Bit i of unlockedSkills marks skill i as bought: skills 5 to 11 get state 3 and the rest
     * state 2. Every other skill is locked, and refreshUnlockable() then promotes those whose
     * requirements are met.
     */
    static void loadSkills() {
        int unlocked = RmsSaveManager.unlockedSkills;
        skillStates = new int[12][1];
        for (int i = 0; i < skillStates.length; i++) {
            if ((unlocked & 1 << i) != 0) {
                if (isPassiveSkill(i)) {
                    setSkillState(i, 3);
                } else {
                    setSkillState(i, 2);
                }
            } else {
                setSkillState(i, 0);
            }
        }
        refreshUnlockable();
    }

    // Marks locked skills whose requirements are all unlocked.
    private static void refreshUnlockable() {
        // Only locked skills are checked. Columns 2 and 3 of skillData list the requirements, and
        // -1 is skipped.
        for (int i = 0; i < skillStates.length; i++) {
            if (hasSkillState(i, 0)) {
                boolean ready = true;
                for (int j = 2; j < skillData[i].length; j++) {
                    if (skillData[i][j] != -1 && !isUnlocked(skillData[i][j])) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    setSkillState(i, 1);
                }
            }
        }
    }

    /**
     * Skills 0 to 4.
     */
    static boolean isBasicSkill(int skill) {
        if (skill >= 0 && skill <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Skills 5 to 11 receive state 3 when unlocked.
     */
    static boolean isPassiveSkill(int skill) {
        if (skill > 4 && skill < 12) {
            return true;
        }
        return false;
    }

    /**
     * Bought skills, in state 2 or 3, count as unlocked.
     */
    static boolean isUnlocked(int skill) {
        if (skillStates[skill][0] >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether skill 9 is in state 3.
     */
    static boolean isHealBoosted(int skill) {
        return hasSkillState(9, 3);
    }

    static boolean hasSkillState(int skill, int skillState) {
        if (skillStates[skill][0] == skillState) {
            return true;
        }
        return false;
    }

    private static void setSkillState(int skill, int skillState) {
        skillStates[skill][0] = skillState;
    }

    /**
     * Compares the skill's price in skillData column 0 with RmsSaveManager.totalCoins.
     */
    static boolean canAfford(int skill) {
        boolean affordable = false;
        int cost = skillData[skill][0];
        if (RmsSaveManager.totalCoins >= cost) {
            affordable = true;
        }
        return affordable;
    }

    /**
     * Precondition: canAfford(skill). The price is deducted unchecked. The skill is marked bought
     * in both skillStates and the saved bit mask, the game is saved, and newly reachable skills
     * are promoted.
     */
    static void buySkill(int skill) {
        RmsSaveManager.totalCoins -= skillData[skill][0];
        if (isPassiveSkill(skill)) {
            setSkillState(skill, 3);
        } else {
            setSkillState(skill, 2);
        }
        RmsSaveManager.unlockedSkills |= 1 << skill;
        RmsSaveManager.saveGameState(true);
        refreshUnlockable();
    }

    /**
     * True when at least two skills are ready to buy and affordable.
     */
    static boolean hasMultipleAffordable() {
        int count = 0;
        for (int i = 0; i < skillStates.length; i++) {
            if (hasSkillState(i, 1) && canAfford(i)) {
                count++;
            }
        }
        if (count <= 1) {
            return false;
        }
        return true;
    }

    /**
     * Returns the priciest skill that is ready and affordable, as its index + 64, or -1 if none.
     * Ties keep the lower index. With skills 4 (400) and 11 (550) available, it returns 75.
     */
    static int bestAffordableSkill() {
        int result = -1;
        int best = 0;
        int bestCost = 0;
        refreshUnlockable();
        for (int i = 0; i < skillStates.length; i++) {
            if (hasSkillState(i, 1) && canAfford(i)) {
                int cost = skillData[i][0];
                if (bestCost < cost) {
                    bestCost = cost;
                    best = i;
                }
            }
        }
        if (best != 0) {
            result = best + 64;
        }
        return result;
    }

    /**
     * Empties the rage meter and clears every buff, sending the shield HUD event as well.
     */
    static void resetPowers() {
        rageMeter = 0;
        for (int i = 0; i < buffs.length; i++) {
            clearBuff(i);
        }
    }

    /**
     * Ignored for zero or while paused, and cheat 10 fills the meter outright. Crossing max plays
     * sound 19 if skill 5 is unlocked, which also doubles the cap. With max 100, a meter at 90
     * gaining 30 stays at 120 with skill 5, and is cut to 100 without it.
     */
    static void addRage(int amount) {
        if (amount != 0 && !Entity.isPaused()) {
            int max = getRageMax();
            if (GameScreen.cheatEnabled[10]) {
                amount = max;
            }
            if ((rageMeter += amount) >= max) {
                if (rageMeter - amount < max && rageMeter >= max && isUnlocked(5)) {
                    GameScreen.playSound(19);
                }
                if (isUnlocked(5)) {
                    max <<= 1;
                }
                if (rageMeter >= max) {
                    rageMeter = max;
                }
            }
            return;
        }
    }

    /**
     * Tier 4 needs 90, tier 3 needs 70, tier 1 needs 60, and any other tier 100. Passive skill 10
     * takes 30 off for tiers 0 to 2, so tier 1 then needs 30.
     */
    static int getRageMax() {
        int max;
        if (comboTier == 4) {
            max = 90;
        } else if (comboTier == 3) {
            max = 70;
        } else if (comboTier == 1) {
            max = 60;
        } else {
            max = 100;
        }
        if (hasSkillState(10, 3) && (comboTier == 1 || comboTier == 2 || comboTier == 0)) {
            max -= 30;
        }
        return max;
    }

    /**
     * Ready during mission 5, or once mission 5 is done while unpaused, not flying, controllable,
     * not in a transition and not mashing (49/50). Any other running mission blocks it. The HUD
     * gets event 7 when ready and 8 otherwise.
     */
    static boolean updateSpecialHud() {
        boolean ready = false;
        if (isMissionOf(5) || missionDone[5] && !Entity.isPaused() && GameScreen.isNotFlying() && GameScreen.canControl()
                && !GameScreen.isTransitionBusy() && !Entity.player.isState(49) && !Entity.player.isState(50)) {
            ready = true;
        }
        if (inMission && !isMissionOf(5)) {
            ready = false;
        }
        if (ready) {
            GuiElement.handleEventCode(7, 0);
        } else {
            GuiElement.handleEventCode(8, -1);
        }
        return ready;
    }

    /**
     * Does nothing until the HUD is ready and the meter holds a full getRageMax(). It then
     * finishes mission 5 and starts the special for comboTier.
     */
    private static void tryUnleash() {
        boolean full;
        if (!updateSpecialHud()) {
            full = false;
        } else {
            int max = getRageMax();
            full = rageMeter >= max;
        }
        if (!full) {
            return;
        }
        completeMission(5);
        switch (comboTier) {
            case 0:
                Entity.player.setState(58);
                GameScreen.playSound(10);
                break;
            case 1:
                Entity.player.setState(59);
                GameScreen.playSound(10);
                break;
            case 2:
                GameScreen.playSound(47);
                Entity.player.setState(60);
                break;
            case 3:
                Entity.player.setState(61);
                Entity.player.clearRefs();
                GameScreen.playSound(10);
                break;
            case 4:
                GameScreen.playSound(10);
                Entity.player.setState(62);
                break;
            default:
                GameScreen.playSound(10);
                break;
        }
        // One getRageMax() is spent, read again after the state change.
        rageMeter -= getRageMax();
    }

    private static void setBuff(int buff, int duration, int value) {
        buffs[buff][0] = duration;
        buffs[buff][1] = value;
    }

    /**
     * Clearing the shield buff (row 1) also sends HUD event 12.
     */
    private static void clearBuff(int buff) {
        buffs[buff][0] = 0;
        buffs[buff][1] = 0;
        if (buff == 1) {
            GuiElement.handleEventCode(12, -1);
        }
    }

    /**
     * Ordinary attacks get +10 with skill 6 and +20 with skill 9, then +50% with skill 8 once the
     * combo count passes 20. Specials 58 to 60 double with passive skill 7. Buff 0's percent and
     * low-health doubling with skill 11 apply to all. Base 30 with skills 6, 8 and 9, a combo of
     * 25 and a 50 buff gives 135.
     */
    static int applyBonus(int damage) {
        if (!Entity.player.isState(59) && !Entity.player.isState(58) && !Entity.player.isState(60) && !Entity.player.isState(61)) {
            if (isUnlocked(6)) {
                damage += 10;
            }
            if (isUnlocked(9)) {
                damage += 20;
            }
            if (isUnlocked(8) && Entity.comboCount > 20) {
                damage += damage * 50 / 100;
            }
        } else if ((Entity.player.isState(60) || Entity.player.isState(59) || Entity.player.isState(58)) && hasSkillState(7, 3)) {
            damage += damage * 100 / 100;
        }
        int attackBonus;
        if ((attackBonus = buffs[0][1]) != -1) {
            damage += damage * attackBonus / 100;
        }
        if (isLowHealth() && isUnlocked(11)) {
            damage = damage * 200 / 100;
        }
        return damage;
    }

    /**
     * Counts each running buff down, sends HUD event 13 when the shield has 64 left, and clears a
     * buff at 0. It then refreshes the HUD events for skills 11 and 8.
     */
    static void tickBuffs() {
        for (int i = 0; i < buffs.length; i++) {
            if (buffs[i][0] > 0) {
                buffs[i][0]--;
                if (i == 1 && buffs[i][0] == 64) {
                    GuiElement.handleEventCode(13, -1);
                }
                if (buffs[i][0] == 0) {
                    clearBuff(i);
                }
            }
        }
        if (isUnlocked(11)) {
            if (isLowHealth()) {
                GuiElement.handleEventCode(14, -1);
            } else {
                GuiElement.handleEventCode(15, -1);
            }
        }
        if (isUnlocked(8)) {
            if (Entity.comboCount > 20) {
                GuiElement.handleEventCode(16, -1);
                return;
            }
            GuiElement.handleEventCode(17, -1);
        }
    }

    /**
     * Kind 4 is ignored during an effect unless the player has flag 256. Kind 2 scales the level
     * score by (score + 100)%: 10 kills gives 300, so the score is multiplied by 4. Other kinds
     * add their score and update HUD event 2.
     */
    static void addScore(int kind, int amount) {
        if (GameScreen.activeEffect != null && !Entity.player.hasFlag(256) && kind == 4) {
            return;
        }
        int score = computeScore(kind, amount);
        if (kind == 2) {
            RmsSaveManager.levelScore = RmsSaveManager.levelScore * (score + 100) / 100;
        } else {
            RmsSaveManager.levelScore += score;
            GuiElement.handleEventCode(2, RmsSaveManager.levelScore);
        }
        Entity.hudTimers[2] = 96;
    }

    /**
     * Kind 1 gives 3000 minus 500 per continue, or 1000 after two. Kind 3 gives 3000 minus 100 per
     * hit taken, never below 0. Kind 4 gives amount. Kind 5 adds coins worth 5 each, and amount -1
     * means a single coin.
     */
    static int computeScore(int kind, int amount) {
        int score = 0;
        switch (kind) {
            case 1:
                if (RmsSaveManager.continues > 2) {
                    score = 1000;
                    break;
                }
                score = 3000 - RmsSaveManager.continues * 500;
                break;
            case 2:
                score = RmsSaveManager.killCount * 30;
                break;
            case 3:
                {
                    int remaining;
                    score = (remaining = 3000 - RmsSaveManager.extraCounterL * 100) < 0 ? 0 : remaining;
                    break;
                }
            case 4:
                score = amount;
                RmsSaveManager.bonusCount++;
                break;
            case 5:
                if (amount == -1) {
                    score = ++RmsSaveManager.levelCoins * 5;
                } else {
                    RmsSaveManager.levelCoins += amount;
                    score = amount * 5;
                }
                GuiElement.coinPickedUp = true;
                GuiElement.handleEventCode(6, RmsSaveManager.levelCoins);
                break;
            default:
                break;
        }
        return score;
    }

    /**
     * Rebuilds the 26 done flags. After the first play, mission 5 already counts as done.
     */
    static void resetMissions() {
        missionDone = new boolean[26];
        if (GameScreen.playCount != 0) {
            missionDone[5] = true;
        }
    }

    static boolean isInMission() {
        return inMission;
    }

    /**
     * Missions 15 and 16 only compare ids, since startMission() never marks them as running.
     * Others also need a running mission, no start delay, and not an end delay that has already
     * run out.
     */
    static boolean isMissionOf(int id) {
        if (id != 15 && id != 16) {
            if (!inMission) {
                return false;
            }
            if (missionId != id) {
                return false;
            }
            if (missionDelay > 0) {
                return false;
            }
            if (missionEnding && missionEndDelay <= 0) {
                return false;
            }
            return true;
        }
        if (id == missionId) {
            return true;
        }
        return false;
    }

    /**
     * True while a mission is running that isMissionOf(id) does not accept.
     */
    static boolean isOtherMission(int id) {
        if (!inMission) {
            return false;
        }
        if (isMissionOf(id)) {
            return false;
        }
        return true;
    }

    /**
     * A target-only mission matches its target. Mission 5 matches everything, and mission 25
     * everything except its target.
     */
    static boolean isMissionTarget(Entity other) {
        if (inMission && missionTargetOnly && missionTarget != null && missionTarget.equals(other)) {
            return true;
        }
        if (isMissionOf(5)) {
            return true;
        }
        if (isMissionOf(25) && missionTarget != other) {
            return true;
        }
        return false;
    }

    /**
     * Clears the done flags and all tracking.
     */
    static void resetMissionState() {
        resetMissions();
        inMission = false;
        missionId = -1;
        hintSprite = null;
        hintX = 0;
        hintY = 0;
        missionTargetOnly = false;
        missionTarget = null;
        missionDelay = 0;
        missionPhase = -1;
    }

    /**
     * Each call does only one of these steps: the start delay, the end delay, the finish, or
     * advancing the shown hint. Missions 10 to 13 then pause the game through hintPause and drop
     * buffered input.
     */
    static void updateMission() {
        if (!inMission) {
            return;
        }
        if (missionDelay > 0) {
            missionDelay--;
        } else if (missionEnding && missionEndDelay > 0) {
            missionEndDelay--;
        } else if (missionEnding && missionEndDelay <= 0) {
            finishMission();
        } else if (hintSprite != null && Entity.hasBits(hintSprite.anchor, 32)) {
            hintSprite.advanceTime(Draw.frameTime);
            if (missionId == 0 && GameScreen.touchSprite != null) {
                GameScreen.touchSprite.advanceTime(Draw.frameTime);
            }
        }
        if (missionDelay == 0 && isPausingMission()) {
            Entity.hintPause = true;
            Entity.player.clearBufferedInput();
        }
    }

    /**
     * Draws the hint only once the start delay is over. Mission 20 uses animation 91 and mission
     * 23 uses 92.
     */
    static void drawMissionHint() {
        if (missionDelay <= 0 && inMission && hintSprite != null && Entity.hasBits(hintSprite.anchor, 32)) {
            positionHint();
            if (missionId == 20) {
                hintSprite.setAnimation(91, -1);
                hintSprite.drawCurrent();
                return;
            }
            if (missionId == 23) {
                hintSprite.setAnimation(92, -1);
                hintSprite.drawCurrent();
            }
        }
    }

    private static boolean isPausingMission() {
        if (missionId >= 10 && missionId <= 13) {
            return true;
        }
        return false;
    }

    /**
     * Shown once, outside any mission: it opens a message box, choosing the text by touch UI, and
     * starts mission 19.
     */
    static void showIntroMission() {
        if (inMission) {
            return;
        }
        if (missionDone[19]) {
            return;
        }
        Entity.dialogActive = true;
        GameScreen.messageBox = null;
        (GameScreen.messageBox = new MessageBox()).showText(3, GameScreen.isTouchUi() ? 4102 : 4101, -1, -1, -1, 0);
        startMission(19, 0, -1, -1);
    }

    /**
     * Missions 15 and 16 only set missionId. Others clear touches, start tracking, resolve the
     * target by uid and pick a hint position by id. Mission 5 also sends HUD event 7 and fills the
     * rage meter.
     */
    static void startMission(int id, int targetOnly, int targetUid, int unused) {
        if (id != 15 && id != 16) {
            GameScreen.clearTouches();
            inMission = true;
            Player2.missionId = id;
            missionTargetOnly = targetOnly == 1;
            missionTarget = Entity.findByUid(targetUid);
            missionEndDelay = 0;
            switch (id) {
                case 0:
                case 25:
                    hintX = GameScreen.screenWidth / 5;
                    hintY = GameScreen.screenHeight - (GameScreen.screenHeight >> 2);
                    break;
                case 1:
                case 4:
                case 6:
                case 9:
                case 19:
                case 24:
                    hintX = GameScreen.screenWidth - (GameScreen.screenWidth >> 2);
                    hintY = GameScreen.screenHeight - (GameScreen.screenHeight >> 2);
                    break;
                case 5:
                    GuiElement.handleEventCode(7, -1);
                    addRage(getRageMax());
                    hintX = 750;
                    hintY = 420;
                    if (GameScreen.isTouchUi()) {
                        GuiElement button;
                        hintX = (button = GuiElement.getElement(25)).hitRect[0] + button.hitRect[2] >> 1;
                        hintY = button.hitRect[1] + button.hitRect[3] >> 1;
                        hintX = 750;
                        hintY = 420;
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    hintX = GameScreen.hudX;
                    hintY = GameScreen.screenHeight / 3 << 1;
                    break;
                case 14:
                case 17:
                    hintX = 600;
                    hintY = 380;
                    break;
                case 18:
                    hintX = GameScreen.screenWidth / 5;
                    hintY = GameScreen.screenHeight - (GameScreen.screenHeight >> 2);
                    break;
                default:
                    break;
            }
            if (GameScreen.hintArrow == null) {
                (GameScreen.hintArrow = new MediaPlayerManager()).setSource(GameScreen.actionAnimTable[15]);
            }
            // Missions 1, 9, 14, 19, 24 and 25 use phase 2, with arrow 58 for 9 and 14 and 51 for
            // the rest. Missions 4 and 6 use phase 3 with arrow 54, and 18 uses phase 1 with 48.
            if (Player2.missionId != 1 && Player2.missionId != 9 && Player2.missionId != 19 && Player2.missionId != 14
                    && Player2.missionId != 24 && Player2.missionId != 25) {
                if (Player2.missionId != 4 && Player2.missionId != 6) {
                    if (Player2.missionId == 18) {
                        missionPhase = 1;
                        GameScreen.hintArrow.setIndexAndReset(48);
                    }
                } else {
                    missionPhase = 3;
                    GameScreen.hintArrow.setIndexAndReset(54);
                }
            } else {
                missionPhase = 2;
                if (Player2.missionId != 9 && Player2.missionId != 14) {
                    GameScreen.hintArrow.setIndexAndReset(51);
                } else {
                    GameScreen.hintArrow.setIndexAndReset(58);
                }
            }
            // Every mission except 4 and 6 shows its hint at once.
            if (Player2.missionId != 4 && Player2.missionId != 6) {
                showHint();
                return;
            }
            return;
        }
        Player2.missionId = id;
    }

    private static void completeCurrentMission() {
        completeMission(missionId);
    }

    /**
     * Ignored unless id is the running mission. Mission 4 finishes 7 updates later through
     * updateMission(), and the others finish at once.
     */
    static void completeMission(int id) {
        if (!inMission) {
            return;
        }
        if (id != missionId) {
            return;
        }
        missionEnding = true;
        if (missionId == 4) {
            missionEndDelay = 7;
        }
        if (missionEndDelay == 0) {
            finishMission();
        }
    }

    /**
     * Marks the mission done and clears all tracking. It lifts hintPause for missions 10 to 13 and
     * hides the hint, and always returns true.
     */
    private static boolean finishMission() {
        if (Entity.hintPause && isPausingMission()) {
            Entity.hintPause = false;
        }
        inMission = false;
        missionDone[missionId] = true;
        missionId = -1;
        missionPhase = -1;
        hintX = 0;
        hintY = 0;
        missionTarget = null;
        missionTargetOnly = false;
        missionEnding = false;
        missionEndDelay = 0;
        hideHint();
        return true;
    }

    /**
     * Creates the hint sprite on first use. When the mission has a hint animation, it starts it
     * (mission 3 with 1, others with -1) and sets anchor bit 0x20 to mark it shown.
     */
    static void showHint() {
        if (hintSprite == null) {
            (hintSprite = new MediaPlayerManager()).setSource(GameScreen.actionAnimTable[15]);
        }
        if (hintAnims[missionId] != -1) {
            if (missionId == 3) {
                hintSprite.setAnimation(hintAnims[missionId], 1);
            } else {
                hintSprite.setAnimation(hintAnims[missionId], -1);
            }
            hintSprite.anchor |= 0x20;
        }
        positionHint();
    }

    /**
     * Moves the hint sprite to the position startMission() chose.
     */
    private static void positionHint() {
        hintSprite.setOrigin(hintX, hintY);
    }

    /**
     * Clearing anchor bit 0x20 stops updateMission() and drawMissionHint() from using the sprite.
     */
    static void hideHint() {
        if (hintSprite != null) {
            hintSprite.anchor &= ~0x20;
        }
    }
}
