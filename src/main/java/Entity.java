/*
 * Keeps every actor of a level in one static registry and runs them each frame. register() keeps
 * the player at index 0, level actors (id 0..5999) in ascending id order and runtime actors after
 * them. rebuildLists() derives the effects, objects and solids views from that registry after
 * every change. updateAll() updates each actor, then resolves the player's attack box against hurt
 * boxes, ticks the HUD timers and compacts out actors that destroy() marked; drawAll() then paints
 * the survivors sorted by layer and ground line. Movement, targeting and hits all go through
 * checkCollision() against worldBounds, solid actors and walkAreas, and through the shared scratch
 * arrays point, tmpRect and box, which each call overwrites.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a level: the player (Player2), enemies, a boss, props, switches, climbables, portals,
 * catchables, talkers, pickups, projectiles and effects. Behaviour is a state machine on `type`.
 *
 * Units: world positions, velocities and rects {x1,y1,x2,y2} are 8.8 fixed point (1 px = 256);
 * angles 0..255 (0 = +x, 64 = +y). For the player y is the drawn position (ground = y - height);
 * for the others y is the ground line and the sprite is drawn at y + height (height < 0 = up).
 *
 * Driven by GameScreen once per frame: updateAll() then drawAll(); a level is loaded with resetWorld(),
 * walkAreas/walkCount/worldBounds, new Anchor(..)/new Point(..), and init()+register() per actor.
 *
 * Archetype `attrs` (short[]), by index:
 *  0 type, 1 id (0..5999 saved level id), 2/3 spawn x/y px, 4 max hp, 5 barrier active (1),
 *  6 base anim, 7 sprite index in GameScreen.spriteTable, 8/9 flash params, 10 scale % (0 = 100),
 *  11 anchor id (portal destination / swing landing), 12 subtype, 13 text id (talker),
 *  14 animMap column, 15 target uid (switch) or y offset (effect), 17 first path waypoint,
 *  18 grabber: 1 = no mash meter, 19 damage, 20 speed px/frame, 21 reach px, 22 sight px,
 *  23 statusFlags (0 = default for the type), 24 layer, 25 score / coin value.
 */
class Entity extends MediaPlayerManager
{
    // ---- actor types ----
    static final int T_BREAKABLE = 3, T_THUG = 4, T_SHOT = 8, T_SWITCH = 9, T_PROP = 10, T_CLIMB = 12, T_PORTAL = 13,
            T_TALKER = 14, T_GRABBER = 15, T_SHOOTER = 16, T_COIN = 20, T_HEALTH = 21, T_RAGE = 22, T_BOSS = 25,
            T_MACHINE = 26, T_BRUTE = 28, T_HAZARD = 29, T_GATE = 27, T_BARRIER = 31, T_SWING = 33, T_CLIP = 109,
            T_EFFECT = 7000, T_BURST = 7001, T_MINI = 7002, T_FLASH = 7003;

    // ---- states of non-player actors (Player2 also sets and reads some of them) ----
    static final int S_IDLE = 0, S_CHASE = 1, S_CAUGHT = 2, S_WINDUP = 3, S_ON = 4, S_ATTACK = 5, S_RECOVER = 6,
            S_DROPPED = 7, S_HURT = 8, S_AIR = 9, S_ULT = 10, S_DOWN = 12, S_DEAD = 13, S_WEBBED = 14, S_CRUSH = 15,
            S_HOLD = 20, S_FLY = 21, S_HELD = 28, S_CARRIED = 33, S_GRAB = 38, S_LEAPT = 51, S_DAZED = 65,
            S_FLEE = 87, S_SMALL = 91;

    // ---- anim offsets from attrs[6] ----
    static final int A_IDLE = 0, A_HIT = 1, A_WALK = 2, A_WINDUP = 3, A_ATTACK = 4, A_DOWN = 5, A_DEAD = 6;

    /**
     * Minimum length of attrs: init pads shorter archetypes with zeros up to this many entries, so
     * indexes 0..25 can always be read.
     */
    static final int ATTR_COUNT = 26;
    /**
     * One pixel in 8.8 fixed point, so 24 * PX = 6144 is 24 px.
     */
    private static final int PX = 256;

    // ---- registry ----
    static Player2 player;
    /**
     * Registry order is kept by register(): player first, then level actors by id, then runtime
     * actors. Actors marked by destroy() stay in it until sweep() compacts it at the end of
     * updateAll().
     */
    static Entity[] entities = new Entity[32];
    /**
     * Live length of entities; slots from here up are null.
     */
    static int entityCount;
    /**
     * The three views below are refilled by rebuildLists() from entities; an actor with flag 0x400
     * sits in solids as well as in effects or objects.
     */
    static Entity[] effects = new Entity[16];
    static int effectCount;
    /**
     * Non-player, non-enemy, non-projectile actors below the effect types: props, switches,
     * pickups and the like.
     */
    static Entity[] objects = new Entity[16];
    static int objectCount;
    /**
     * Actors with flag 0x400 that block movement in checkCollision().
     */
    static Entity[] solids = new Entity[16];
    static int solidCount;
    /**
     * Scratch list for drawAll(); each slot is set back to null once its actor is drawn.
     */
    private static Entity[] order = new Entity[32];
    /**
     * Runtime uids start at 6000, above every level id (0..5999), so a level actor's uid (its id)
     * never clashes with a runtime one; resetWorld() restarts the count.
     */
    private static int nextUid = 6000;

    // ---- level data, filled by GameScreen ----
    /** Walkable areas, 5 ints each: {x1, y1, x2, y2, code} fixed point; code >= 0 ground, -1 hole. */
    static int[] walkAreas;
    /**
     * Number of 5-int records used in walkAreas; at 0, checkCollision() treats every spot inside
     * the bounds and clear of solids as ground code 0.
     */
    static int walkCount;
    /** Playfield {x1,y1,x2,y2}; empty = unbounded. */
    static int[] worldBounds = new int[4];

    // ---- shared statics used by Player2, Cinematic, GuiElement ----
    static int[][] animMap = new int[34][16];
    /**
     * attachedA/B lose flag 0x40 in releaseAttached(); currentGround is rewritten by every
     * checkCollision() call and names the solid that blocked, or null.
     */
    static Entity attachedA, attachedB, barrierA, barrierB, currentGround, flashEffect, lastEffect, partner;
    /**
     * Shared out-arrays: point receives boxes from findBox, getAttachPoint, getPoint and
     * getSpriteBox, tmpRect holds tryStep's probe rect; read them before the next such call.
     */
    static int[] point = new int[4], tmpRect = new int[4], clipRect = new int[4];
    /**
     * Frame countdowns decremented in updateAll(); slot 0 is the combo window, and when it reaches
     * zero the combo count is reset.
     */
    static int[] hudTimers = new int[4];
    /**
     * threatCount and projectileCount are recounted from scratch in every sweep().
     */
    static int comboCount, threatCount, projectileCount, gameMode, ticks;
    /**
     * Frames per second used to turn seconds into frame counts: the default grab lasts 6 * fps =
     * 90 frames.
     */
    static int fps = 15;
    static int timerDuration, timerSource;
    static boolean controlEnabled = true, dialogActive, dialogShown, emoteVisible, flashActive, hintPause, readyFlag,
            toggleFlag;
    static Animation[] spriteTable;
    /**
     * attackSerial numbers the player's swings; each actor stores in hitSerial the swing that last
     * hit it, which limits a swing to one hit per actor. lastAttackState starts at -1 so the first
     * swing always counts as new.
     */
    private static int attackSerial, lastAttackState = -1;
    private static boolean attackOn;
    /**
     * Receives a box from Animation.findBox in unscaled frame pixels before findBox() converts it
     * into point.
     */
    private static final int[] box = new int[4];

    // ---- instance ----
    Entity target, linked, platform, ground, focusEntity, lockTarget;
    /**
     * Destination of a swing: the T_SWING actor stores Anchor.get(attrs[11]) here, and
     * playerSupport() reads it.
     */
    Anchor anchor;
    Animation animation;
    /**
     * Current path waypoint; while it is set, an actor in S_CHASE follows the path instead of
     * chasing the player.
     */
    Point waypoint;
    Cinematic cinematic;
    MediaPlayerManager effectSprite, emoteSprite;
    /**
     * stats is the same array as attrs once init has run, so a write through one shows through the
     * other.
     */
    short[] attrs, stats;
    /**
     * Per-type scratch: a flash keeps colour, width and height in 0..2, a thrown prop its lift and
     * depth steps in 2..3, a launched enemy its vertical speed in 3.
     */
    int[] vars, extraData;
    int[] attackBox = new int[4], bounds = new int[4], collisionBox = new int[4], hitBox = new int[4],
            hurtBox = new int[4];
    /**
     * pendingState -1 means none; subState is cleared with every setState.
     */
    int x, y, height, vx, vy, state, prevState, subState, pendingState = -1, hp, type, uid, id, layer;
    /**
     * Bit 0 of drawFlags faces left and bits 0..1 are passed to the sprite as flip flags;
     * drawX/drawY are screen pixels set by placeOnScreen().
     */
    int animTime, drawFlags, drawX, drawY, hurtTimer, tickCount, lastFrame, statusFlags, baseY, energy;
    boolean useRootMotion, lockedInput, controlsLocked;
    int scriptParam;
    int speedZ; // kept in the checkpoint snapshot only

    /**
     * timer counts frames since the last setState and is bumped before the behaviour runs, so the
     * first behaviour frame in a state sees 1; wait is an extra per-state delay; motionFrame is
     * the last frame whose root motion was applied.
     */
    private int maxHp, timer, wait, hitSerial = -1, motionFrame = -1, holdTime, attackNo, baseX;
    private int destX, destY;
    /**
     * removed is set by destroy() and drops the actor at the next sweep; halted skips update()
     * while the cinematic still runs; alerted makes an idle enemy chase at any distance.
     */
    private boolean removed, halted, knockedDown, alerted;

    // =====================================================================================
    // registry and lookup

    /** Adds e; the player goes first, level actors (id 0..5999) by id, runtime actors at the end. */
    static void register(Entity e, int slot)
    {
        // Grows before the shift below so the arraycopy always has a free slot at the end.
        if (entityCount == entities.length)
            entities = grow(entities);
        // Default slot is the end, used by runtime actors (id outside 0..5999).
        int at = entityCount;
        // A Player2 always goes to slot 0 and becomes the static player.
        if (e instanceof Player2)
        {
            player = (Player2) e;
            at = 0;
        }
        else if (e.id >= 0 && e.id < 6000)
            for (at = 0; at < entityCount; at++)
            {
                // Stops at the first non-player actor that is a runtime actor or has a larger id.
                // With ids [player, 3, 7, runtime], inserting 5 stops at slot 2; an equal id does
                // not stop the scan, so duplicates keep registration order.
                Entity o = entities[at];
                if (o != player && (o.id < 0 || o.id >= 6000 || o.id > e.id))
                    break;
            }
        // Shifts the tail one slot right to open the insertion slot.
        System.arraycopy(entities, at, entities, at + 1, entityCount - at);
        entities[at] = e;
        entityCount++;
        // Clears the removed mark so a destroyed actor registered again is live.
        e.removed = false;
        // Refreshes the views at once, so a new solid blocks movement in the same frame.
        rebuildLists();
    }

    private static Entity[] grow(Entity[] a)
    {
        // Doubles the capacity, e.g. 32 -> 64, keeping the order.
        Entity[] b = new Entity[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Refreshes the effects / objects / solids views of the registry. */
    private static void rebuildLists()
    {
        // The views are rebuilt from scratch, never patched.
        effectCount = objectCount = solidCount = 0;
        // Each view can hold at most entityCount actors, so keeping them as long as entities is
        // enough; fresh arrays suffice since they are refilled right away.
        if (effects.length < entities.length)
        {
            effects = new Entity[entities.length];
            objects = new Entity[entities.length];
            solids = new Entity[entities.length];
        }
        for (int i = 0; i < entityCount; i++)
        {
            Entity e = entities[i];
            // Destroyed actors leave the views at once, even before sweep() drops them from
            // entities.
            if (e.removed)
                continue;
            // Every type from T_EFFECT up (flash, burst, minigame object included) counts as an
            // effect.
            if (e.type >= T_EFFECT)
                effects[effectCount++] = e;
            else if (e != player && !e.isEnemy() && e.type != T_SHOT)
                objects[objectCount++] = e;
            // Tested apart from the category, so a solid gate is both an object and a solid.
            if (e.hasFlag(0x400))
                solids[solidCount++] = e;
        }
    }

    /**
     * First live actor with that level id; runtime effects are created with id -1, so asking for
     * -1 returns the first of them.
     */
    static Entity findById(int id)
    {
        for (int i = 0; i < entityCount; i++)
            if (entities[i].id == id && !entities[i].removed)
                return entities[i];
        return null;
    }

    /**
     * For level actors uid equals id; runtime actors carry unique uids from 6000 up until
     * resetWorld().
     */
    static Entity findByUid(int uid)
    {
        for (int i = 0; i < entityCount; i++)
            if (entities[i].uid == uid && !entities[i].removed)
                return entities[i];
        return null;
    }

    /** Before a save is restored: drops runtime actors and transient state, keeps the level actors. */
    static void clearAll()
    {
        // Compacts in place, keeping the kept actors in their registry order.
        int n = 0;
        for (int i = 0; i < entityCount; i++)
        {
            Entity e = entities[i];
            // Keeps the player and the level actors (id 0..5999); runtime actors such as effects,
            // shots and dropped coins are dropped.
            if (e == player || e.id >= 0 && e.id < 6000)
            {
                entities[n++] = e;
                if (e != player)
                    e.reset();                      // the snapshot then restores what it keeps for the type
            }
        }
        // Nulls the freed tail so dropped actors are no longer referenced.
        for (int i = n; i < entityCount; i++)
            entities[i] = null;
        entityCount = n;
        // Transient links and HUD counters would otherwise point at actors that are gone.
        flashEffect = lastEffect = attachedA = attachedB = null;
        flashActive = false;
        threatCount = projectileCount = comboCount = 0;
        rebuildLists();
    }

    /** Level (re)load: forgets every actor, the player, the ground, anchors and waypoints. */
    static void resetWorld()
    {
        // Empties the registry first, so the clearAll() call below keeps nothing and only resets
        // the transient statics and views.
        for (int i = 0; i < entityCount; i++)
            entities[i] = null;
        entityCount = effectCount = objectCount = solidCount = 0;
        player = null;
        barrierA = barrierB = currentGround = partner = null;
        clearAll();
        walkAreas = null;
        walkCount = 0;
        // All zeros make worldBounds inactive (checkCollision needs x2 > x1).
        worldBounds = new int[4];
        // Anchor and Point constructors register themselves in these static tables, so a new level
        // starts with empty ones.
        Anchor.table.clear();
        Point.table.clear();
        // Runtime uids restart at 6000 for the new level.
        nextUid = 6000;
        lastAttackState = -1;
        dialogActive = dialogShown = hintPause = false;
        controlEnabled = true;
    }

    /** Drops hostile projectiles (script command). */
    static void clearEnemyShots()
    {
        // destroy() only marks the shot; it leaves the registry at the next sweep. Shots linked to
        // the player are kept.
        for (int i = 0; i < entityCount; i++)
            if (entities[i].type == T_SHOT && entities[i].linked != player)
                entities[i].destroy();
    }

    /** Script: puts the player on anchor arg. */
    static void setupPlayer(int arg)
    {
        // An unknown anchor id leaves the player where it is.
        Anchor a = Anchor.get(arg);
        if (player != null && a != null)
        {
            player.place(a.x, a.y, 0);
            player.resetHeight();
        }
    }

    static void releaseAttached()
    {
        // Clearing bit 0x40 makes pick() skip them unless bit 0x10 is also set.
        if (attachedA != null)
            attachedA.removeFlags(0x40);
        if (attachedB != null)
            attachedB.removeFlags(0x40);
        attachedA = attachedB = null;
    }

    void destroy()
    {
        // The mark alone hides the actor from lookups, hits and drawing until sweep() drops it.
        removed = true;
        // Clears both target bits (0x50) and sets the ignore bit 0x40000, so pick() and isSwitch()
        // skip the actor in the frames before the sweep.
        statusFlags = statusFlags & ~0x50 | 0x40000;
        // A flash that ends is no longer referenced as the current one.
        if (flashEffect == this)
            flashEffect = null;
    }

    void remove() {destroy();}

    /**
     * Flag 0x20000 freezes an actor: update() returns at once and canBeHit() is false.
     */
    boolean isActive() {return !removed && !halted && !hasFlag(0x20000);}

    // =====================================================================================
    // creation

    /** Runtime actor: kind 1 effect, 2 minigame object, 6 stun burst; id -1 = not saved. */
    static Entity createEntity(int kind, int x, int y, int gfx, int id, int anim, int layer, int scale)
    {
        // A zeroed archetype: spawn x/y stay 0, so init puts the actor at the origin and setPos
        // below moves it.
        short[] a = new short[ATTR_COUNT];
        // Kind 6 gives T_BURST, kind 2 T_MINI, and every other kind a plain T_EFFECT.
        a[0] = (short) (kind == 6 ? T_BURST : kind == 2 ? T_MINI : T_EFFECT);
        a[1] = (short) id;
        a[6] = (short) anim;
        a[10] = (short) scale;
        a[24] = (short) layer;
        Entity e = new Entity();
        // A negative gfx makes init fall back to attrs[7], which is 0 here.
        e.init(gfx, a);
        e.setPos(x, y);
        // Kind 1 plays its anim once (updateEffect then destroys it when done); other kinds loop.
        e.playAnim(anim, kind == 1 ? 1 : -1, true);
        // With id -1 the actor goes to the end of the registry; an id in 0..5999 is sorted in by
        // id.
        register(e, 1);
        return e;
    }

    static Entity spawnSprite(int kind, int x, int y, int gfx, int id, int anim, int layer, int scale)
    {
        return createEntity(kind, x, y, gfx, id, anim, layer, scale);
    }

    /** Effect actor (gfx/anim -1 = invisible marker, kept until destroyed). */
    static Entity spawnEffect(int x, int y, int gfx, int anim, int layer, int scale)
    {
        return createEntity(1, x, y, gfx, -1, anim, layer, scale);
    }

    /** Hit spark owned by owner (the caller places it). */
    Entity spawnAttached(int effect, Entity owner)
    {
        // Sprite sheet 13, one layer above the owner, at full scale.
        Entity e = createEntity(1, owner.x, owner.y, 13, -1, effect, owner.layer + 1, 100);
        // Copies only the facing bit, so the spark mirrors with its owner.
        e.drawFlags = owner.drawFlags & 1;
        return e;
    }

    /** Full-screen colour rect, kept in flashEffect. */
    static void createFlash(int x, int w, int h, int layer, int argb)
    {
        // Created as an effect and retyped below, so draw() takes the flat-fill path for it.
        Entity e = createEntity(1, x, 0, -1, -1, -1, layer, 100);
        e.type = T_FLASH;
        // draw() fills with the low 24 bits only, starting at screen 0,0 with width vars[1] and
        // height vars[2].
        e.vars[0] = argb;
        e.vars[1] = w;
        e.vars[2] = h;
        flashEffect = e;
    }

    /** Projectile from here toward target (null = straight ahead); kind 4 = charged shot. */
    Entity fireProjectile(Entity aim, int px, int py, int gfx, int anim, int kind)
    {
        // The shot inherits the shooter's scale percent and sits one layer above it.
        Entity s = createEntity(1, px, py, gfx, -1, anim, layer + 1, attrs[10]);
        s.type = T_SHOT;
        s.attrs[12] = (short) kind;
        s.attrs[19] = attrs[19];
        s.linked = this;
        // The shot's ground line is the shooter's; height keeps the muzzle's vertical offset, so
        // the sprite is drawn at py while hits are tested on the ground plane.
        s.y = footY();
        s.height = py - s.y;
        // Without a target the shot flies straight ahead: angle 0 (+x) or 128 (-x).
        int a = isFacingLeft() ? 128 : 0;
        if (aim != null)
            a = Draw.angle(aim.x - px, aim.footY() - s.y);
        // cos is 256 for 1.0, so the speed is 256 * 16 = 4096, i.e. 16 px per frame.
        s.vx = Draw.cos(a) * 16;
        s.vy = Draw.sin(a) * 16;
        if (s.vx < 0)
            s.drawFlags |= 1;
        // The actor was filed as an effect when registered; after retyping to T_SHOT the views
        // must be rebuilt so it leaves effects.
        rebuildLists();
        return s;
    }

    // =====================================================================================
    // init and reset

    void init(int gfx, short[] a)
    {
        // Copies into at least ATTR_COUNT slots, so a short archetype reads zeros for the missing
        // attributes.
        attrs = new short[Math.max(ATTR_COUNT, a.length)];
        System.arraycopy(a, 0, attrs, 0, a.length);
        stats = attrs;
        // Scale 0 means 100 %.
        if (attrs[10] == 0)
            attrs[10] = 100;
        type = attrs[0];
        // A level id doubles as uid; any other id gets a fresh uid from 6000 up.
        uid = id = attrs[1];
        if (id < 0 || id >= 6000)
            uid = nextUid++;
        // vars survive a second init of the same actor.
        if (vars == null)
            vars = new int[32];
        // Spawn pixels to fixed point, e.g. 100 px -> 25600; baseX/baseY are where reset() and
        // respawn() return.
        baseX = x = attrs[2] << 8;
        baseY = y = attrs[3] << 8;
        height = vx = vy = 0;
        // Layer defaults to 100 for the player and 50 for everyone else.
        layer = attrs[24] != 0 ? attrs[24] : this instanceof Player2 ? 100 : 50;
        int h = attrs[4];
        if (this instanceof Player2)
            h = Player2.getMaxHp();
        else if (h <= 0)
            h = type == T_BOSS ? 1000 : isEnemy() || type == T_MACHINE ? 100 : 30;
        maxHp = hp = h;
        // A grabber without a subtype gets subtype 10.
        if (type == T_GRABBER && attrs[12] <= 0)
            attrs[12] = 10;
        // Masking undoes the short's sign extension, so an authored 0x8040 keeps its top bit
        // without spreading it to bits 16..31.
        statusFlags = attrs[23] != 0 ? attrs[23] & 0xFFFF : defaultFlags();
        // A negative gfx takes the archetype's sprite index.
        if (gfx < 0)
            gfx = attrs[7];
        // No sprite when the index is out of range or the table is not loaded; the actor then has
        // a point-sized frame rect.
        Animation s = gfx >= 0 && GameScreen.spriteTable != null && gfx < GameScreen.spriteTable.length
                ? GameScreen.spriteTable[gfx] : null;
        animation = s;
        setSource(s);
        // Starts the base anim looping (loops -1).
        if (s != null && attrs[6] >= 0)
            setAnim(attrs[6], -1);
        state = S_IDLE;
        pendingState = -1;
        // Only positive waypoint ids are looked up; 0 means no path.
        waypoint = attrs[17] > 0 ? Point.lookup(attrs[17]) : null;
        if (type == T_BARRIER)
        {
            // The first barrier loaded fills barrierA; every later one overwrites barrierB.
            if (barrierA == null)
                barrierA = this;
            else
                barrierB = this;
        }
        // Boxes are valid before the first update, so collision and targeting work on the spawn
        // frame.
        refreshBoxes();
    }

    private int defaultFlags()
    {
        switch (type)
        {
            // 0x50 = target bits 0x10 and 0x40; 0x400 makes a gate solid.
            case T_BOSS: return 0x50;
            case T_GATE: return 0x400;
            case T_COIN: case T_HEALTH: case T_RAGE: case T_SHOT: case T_HAZARD: case T_BARRIER: case T_SWING: case T_CLIP:
                // These types are not targetable by pick().
                return 0;
            // Effects get no flags; every other type is targetable through bit 0x40.
            default: return type >= T_EFFECT ? 0 : 0x40;
        }
    }

    /** Back to the initial state (level actors: spawn spot, full hp). */
    void reset()
    {
        halted = false;
        hp = maxHp;
        // Effects keep their position; level actors go back to the spawn spot on the ground.
        if (type < T_EFFECT)
            place(baseX, baseY, 0);
        stop();
        linked = null;
        // setState also restarts timer and wait-based phases.
        setState(S_IDLE);
        if (attrs[6] >= 0 && source != null)
            playAnim(attrs[6], -1, true);
    }

    void halt() {halted = true;}

    void resume() {halted = false;}

    /** Script event: wakes enemies, opens gates (ev != 0), triggers switches, toggles barriers. */
    void setEvent(int ev)
    {
        // Keeps the last event value in attrs[9].
        attrs[9] = (short) ev;
        switch (type)
        {
            case T_GATE:
                if (ev != 0)
                {
                    // Opening: drops solid (0x400) and target (0x40) bits and sets ignore, then
                    // plays the hit anim once.
                    statusFlags = statusFlags & ~0x440 | 0x40000;
                    setAnim(attrs[6] + A_HIT, 1);
                    setState(S_ON);
                }
                else
                {
                    // Closing restores the solid bit and the idle loop.
                    statusFlags = statusFlags & ~0x40000 | 0x400;
                    setAnim(attrs[6], -1);
                    setState(S_IDLE);
                }
                // The solid bit changed, so solids is rebuilt for collision to follow at once.
                rebuildLists();
                break;
            case T_BARRIER:
                // attrs[5] = 1 means active; a non-zero event switches the barrier off, which
                // playerSupport() reads.
                attrs[5] = (short) (ev != 0 ? 0 : 1);
                break;
            case T_SWITCH:
                // setState zeroes timer and update() bumps it to 1 before updateObject, so the
                // switch acts exactly once on its next update.
                setState(S_ON);
                break;
            default:
                // Only idle enemies are woken; those already busy keep their state.
                if (isEnemy() && state == S_IDLE)
                    setState(S_CHASE);
                break;
        }
    }

    /** Script: back to passive idle. */
    void setMode(int mode)
    {
        // Drops the alert and the threat bit 0x800 so the actor no longer counts in threatCount.
        alerted = false;
        clearFlag(0x800);
        setState(mode);
    }

    /**
     * Integer percent, rounded down: maxHp 30 at 50 % gives 15.
     */
    void setHealthPercent(int pct) {hp = (this instanceof Player2 ? Player2.getMaxHp() : maxHp) * pct / 100;}

    void addEnergy(int v) {energy += v;}

    /** Player: revive with full health at the spawn spot. */
    void respawn()
    {
        // The player uses Player2's maximum, every other actor its own maxHp from init.
        hp = this instanceof Player2 ? Player2.getMaxHp() : maxHp;
        place(baseX, baseY, 0);
    }

    /** Player: back to standing. */
    void finish()
    {
        if (this instanceof Player2)
            ((Player2) this).endAction();
        else
            setState(S_IDLE);
    }

    void markGround()
    {
        if (this instanceof Player2)
            ((Player2) this).resetHeight();
        else
            height = 0;
    }

    /** Player: emote kind from a source (script: 3 = silent "!"). */
    void playEmote(int kind, Entity source)
    {
        if (this instanceof Player2)
            ((Player2) this).showEmote(kind, source);
    }

    void setKnockedDown(boolean down) {knockedDown = down;}

    /** Cinematic's lock on a target takes effect at the actor's next update. */
    private void takeLockTarget()
    {
        // Runs at the start of each actor's turn in updateAll, before the halted test, so a halted
        // actor still takes the lock.
        if (lockTarget != null)
        {
            target = lockTarget;
            lockTarget = null;
        }
    }

    // =====================================================================================
    // per frame

    /** Updates every actor once, then resolves the player's hits, counts threats and sweeps removals. */
    static void updateAll()
    {
        // No message box clears both dialog flags; a box already shown becomes active.
        if (GameScreen.messageBox == null)
            dialogActive = dialogShown = false;
        else if (dialogShown)
            dialogActive = true;
        // The count is taken first, so actors spawned during this pass (sparks, coins, shots)
        // first update next frame; the second bound guards against the registry shrinking
        // mid-loop.
        int n = entityCount;
        for (int i = 0; i < n && i < entityCount; i++)
        {
            Entity e = entities[i];
            if (e.removed)
                continue;
            e.takeLockTarget();
            e.tickCount++;
            // The cinematic runs even while the actor is halted.
            if (e.cinematic != null)
                e.cinematic.update(Draw.frameTime);
            if (!e.halted)
                e.update();
        }
        // Swing glides and gap landings are applied after every actor has moved.
        if (player != null)
            playerSupport();
        // The player's hits are resolved after all updates, against this frame's hurt boxes.
        resolvePlayerHits();
        // Only slot 0 ends the combo: onComboHit sets 45, so 45 frames without a hit (3 s at 15
        // fps) reset it.
        for (int i = 0; i < hudTimers.length; i++)
            if (hudTimers[i] > 0 && --hudTimers[i] == 0 && i == 0)
                resetComboCount();
        // Compacting runs last, so nothing marked this frame is skipped by the loops above.
        sweep();
    }

    /** Draws every actor by layer, then by ground line. */
    static void drawAll()
    {
        // order is grown to the registry's capacity when it is shorter than entityCount.
        if (order.length < entityCount)
            order = new Entity[entities.length];
        int n = 0;
        for (int i = 0; i < entityCount; i++)
        {
            Entity e = entities[i];
            if (e.removed)
                continue;
            // Insertion sort by layer, then ground line; ties keep registry order. Higher layers
            // and actors lower on screen (larger foot y) end later and are painted on top.
            int k = n++;
            while (k > 0 && (order[k - 1].layer > e.layer || order[k - 1].layer == e.layer && order[k - 1].footY() > e.footY()))
            {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = e;
        }
        for (int i = 0; i < n; i++)
        {
            // The screen position is taken from the final world position and camera of this frame.
            order[i].placeOnScreen();
            order[i].draw();
            // Clears the slot so order holds no actor after drawing.
            order[i] = null;
        }
    }

    private static void sweep()
    {
        int n = 0;
        // Both counters are rebuilt from the live actors only.
        threatCount = projectileCount = 0;
        for (int i = 0; i < entityCount; i++)
        {
            Entity e = entities[i];
            if (e.removed)
                continue;
            // Shifts each live actor down over the removed ones, keeping order.
            entities[n++] = e;
            // A threat is a living enemy carrying the alert bit 0x800.
            if (e.isEnemy() && e.hp > 0 && e.hasFlag(0x800))
                threatCount++;
            if (e.type == T_SHOT && e.linked != player)
                projectileCount++;
        }
        // Nulls the freed tail.
        for (int i = n; i < entityCount; i++)
            entities[i] = null;
        entityCount = n;
        rebuildLists();
    }

    /** Base behaviour of non-player actors (Player2 overrides). */
    void update()
    {
        // A frozen actor neither animates nor counts frames.
        if (hasFlag(0x20000))
            return;
        // Animation advances by the frame's milliseconds, Draw.frameTime.
        animate(Draw.frameTime);
        if (hurtTimer > 0)
            hurtTimer--;
        // Bumped before the behaviour, so code testing timer == 1 runs on the first frame after
        // setState.
        timer++;
        // Effect types are tested first because they are the largest numbers; machines share the
        // enemy logic.
        if (type >= T_EFFECT)
            updateEffect();
        else if (type == T_SHOT)
            updateShot();
        else if (isEnemy() || type == T_MACHINE)
            updateEnemy();
        else
            updateObject();
        // Boxes follow the new position and frame before hits are resolved.
        refreshBoxes();
    }

    private void refreshBoxes()
    {
        // Order: bounds, feet, hurt, attack, hit; each is computed from the current frame alone.
        updateBox(99);
        updateBox(100);
        updateBox(0);
        updateBox(1);
        updateBox(2);
    }

    /** Screen position of the sprite (Player2 paints at drawX/drawY). */
    private void placeOnScreen()
    {
        // The player is painted at y, every other actor at y + height, its ground line plus its
        // (negative) lift.
        drawX = screenX(x, true);
        drawY = screenY(this instanceof Player2 ? y : y + height, true);
    }

    void draw()
    {
        if (type == T_FLASH)
        {
            // attrs[8] == -1 hides a flash without removing it.
            if (Draw.graphics != null && attrs[8] != -1)
            {
                Draw.setColor(vars[0] & 0xFFFFFF);
                Draw.fillRect(0, 0, vars[1], vars[2]);
            }
            return;
        }
        // In game state 10 actors outside the camera view are skipped.
        if (source == null || GameScreen.currentState == 10 && !isOnScreen())
            return;
        placeOnScreen();
        drawShadow();
        paint();
        if (emoteSprite != null)
        {
            // The emote sits 10 px above the top of the actor's bounds.
            emoteSprite.setOrigin(drawX, screenY(bounds[1], true) - 10);
            emoteSprite.drawCurrent();
        }
        if (effectSprite != null)
        {
            effectSprite.setOrigin(drawX, drawY);
            effectSprite.drawCurrent();
        }
    }

    /** Ground shadow under airborne actors. */
    void drawShadow()
    {
        Graphics g = Draw.graphics;
        // Grounded actors (height 0) cast no shadow.
        if (g == null || height == 0)
            return;
        // The shadow stays on the ground line: a 16 x 6 px ellipse centred on x.
        int gy = screenY(footY(), true);
        g.setColor(0x202020);
        g.fillArc(screenX(x, true) - 8, gy - 3, 16, 6, 0, 360);
    }

    /** Glow around the player while the rage meter is full. */
    void drawAura()
    {
        Graphics g = Draw.graphics;
        // Only the player draws the glow, and only with a full rage meter.
        if (g == null || !(this instanceof Player2) || Player2.rageMeter < Player2.getRageMax())
            return;
        // One pixel outside the bounds on every side.
        int[] r = toScreenRect(bounds, true);
        g.setColor(0xFFE060);
        g.drawRect(r[0] - 1, r[1] - 1, r[2] - r[0] + 1, r[3] - r[1] + 1);
    }

    boolean isOnScreen()
    {
        int w = GameScreen.screenWidth, h = GameScreen.screenHeight;
        // With an unknown screen size every actor counts as visible.
        if (w <= 0 || h <= 0)
            return true;
        int cx = GameScreen.cameraX, cy = GameScreen.cameraY;
        // Camera and bounds are fixed point, so the screen size is shifted by 8 before comparing.
        return bounds[2] >= cx && bounds[0] <= cx + (w << 8) && bounds[3] >= cy && bounds[1] <= cy + (h << 8);
    }

    // =====================================================================================
    // animation (wrappers of MediaPlayerManager)

    int getAnim() {return getIndex();}

    /** Player2 overrides and calls super.setAnim. */
    void setAnim(int anim, int loops)
    {
        // Without a sprite only a negative anim gets through to MediaPlayerManager.
        if (source != null || anim < 0)
            super.setAnimation(anim, loops);
    }

    /** Callers holding a MediaPlayerManager still reach Player2's setAnim. */
    public void setAnimation(int anim, int loops) {setAnim(anim, loops);}

    void playAnim(int anim, int loops, boolean restart) {restartAnimation(anim, loops, restart);}

    void setAnimWithFlag(int anim, int loops, boolean restart) {playAnim(anim, loops, restart);}

    boolean isAnimDone() {return isFinished();}

    void animate(int ms)
    {
        // The manager's elapsed time is mirrored into animTime for readers of that field.
        advanceTime(ms);
        animTime = elapsed;
    }

    int getFrameId() {return getCurrentValue();}

    Animation getAnimation() {return source;}

    Animation getSprite() {return source;}

    int getFrameTimer() {return elapsed;}

    void setFrameTimer(int t) {elapsed = animTime = t;}

    int getDrawFlags() {return drawFlags & 3;}

    void paint()
    {
        setOrigin(drawX, drawY);
        ((MediaPlayerManager) this).anchor = getDrawFlags();
        drawCurrent();
    }

    static void drawSprite(MediaPlayerManager m) {m.drawCurrent();}

    /** Root motion of the current frame added to the velocity. */
    void advance()
    {
        // Root motion is applied once per new frame of the current anim.
        int f = getFrame(), a = getAnim();
        if (source == null || a < 0 || f == motionFrame)
            return;
        // Motion is measured from the last applied frame; first use or a restarted anim (stored
        // frame past the current one) measures from frame 0.
        int p = motionFrame < 0 || motionFrame > f ? 0 : motionFrame;
        // Shift binds looser than minus, so the frame difference as a whole becomes fixed point.
        int dx = source.getMotionX(a, f) - source.getMotionX(a, p) << 8;
        int dy = source.getMotionY(a, f) - source.getMotionY(a, p) << 8;
        motionFrame = f;
        // Mirrored for left facing and scaled by the player's depth percent.
        setVelocity(vx + scale(isFacingLeft() ? -dx : dx), vy + scale(dy));
    }

    // =====================================================================================
    // boxes and points

    /** 0 hurtBox, 1 attackBox, 2 hitBox, 99 bounds, 100 collisionBox (feet), from the current frame. */
    void updateBox(int which)
    {
        switch (which)
        {
            case 99:
                // bounds: the whole frame rect.
                frameRect(bounds);
                break;
            case 0:
                frameRect(hurtBox);
                break;
            case 2:
                frameRect(hitBox);
                break;
            case 100:
            {
                // The feet box starts from the frame rect and keeps only its x span.
                frameRect(collisionBox);
                int w = collisionBox[2] - collisionBox[0];
                // Non-solid actors lose a quarter of the width on each side: 32 px wide becomes 16
                // px.
                if (!hasFlag(0x400))
                {
                    collisionBox[0] += w >> 2;
                    collisionBox[2] -= w >> 2;
                }
                // Below 8 px the box becomes 8 px wide, centred on x.
                if (collisionBox[2] - collisionBox[0] < 8 * PX)
                {
                    collisionBox[0] = x - 4 * PX;
                    collisionBox[2] = x + 4 * PX;
                }
                // The box spans 6 px above to 1 px below the ground line, e.g. foot at 100 px
                // gives 94..101 px.
                int fy = this instanceof Player2 ? y : footY();
                collisionBox[1] = fy - 6 * PX;
                collisionBox[3] = fy + PX;
                break;
            }
            case 1:
                attackRect(attackBox);
                break;
        }
    }

    /** Visual bbox of the current frame in world fixed point (a point when there is no sprite). */
    private void frameRect(int[] r)
    {
        // The frame rect is hung on the drawn position: y for the player, y + height for others.
        int spriteY = this instanceof Player2 ? y : y + height;
        // Without a sprite or anim the rect collapses to the drawn point.
        if (source == null || getIndex() < 0)
        {
            r[0] = r[2] = x;
            r[1] = r[3] = spriteY;
            return;
        }
        // Frame rect in sprite pixels around the origin, with the flip flags applied.
        source.getFrameRect(r, getFrameId(), 0, 0, drawFlags & 3);
        int s = pct();
        // Pixels to fixed point, scaled by the percent: -10 px at 50 % gives -10 * 256 * 50 / 100
        // = -1280, i.e. -5 px.
        r[0] = x + (r[0] << 8) * s / 100;
        r[2] = x + (r[2] << 8) * s / 100;
        r[1] = spriteY + (r[1] << 8) * s / 100;
        r[3] = spriteY + (r[3] << 8) * s / 100;
    }

    /**
     * Attack box: the frame's type-3 box; for an anim without any, the bounds reaching 24 px ahead
     * on the middle frame while attacking. Empty otherwise.
     */
    private void attackRect(int[] r)
    {
        // Empty by default, which resolvePlayerHits treats as no attack.
        r[0] = r[1] = r[2] = r[3] = 0;
        if (source == null || getIndex() < 0)
            return;
        // An authored type-3 box on the current frame takes precedence.
        if (findBox(3))
        {
            int spriteY = this instanceof Player2 ? y : y + height;
            // Mirroring can swap left and right, so min and max restore the order.
            r[0] = x + Math.min(point[0], point[2]);
            r[2] = x + Math.max(point[0], point[2]);
            r[1] = spriteY + point[1];
            r[3] = spriteY + point[3];
            return;
        }
        // The fallback hits only while striking: a player skill with range, or an actor in
        // S_ATTACK.
        boolean striking = this instanceof Player2 ? ((Player2) this).getSkillRange() > 0 : state == S_ATTACK;
        // Only on the middle frame, e.g. frame 2 of 5, so the fallback lasts one frame per swing.
        if (!striking || getFrame() != getFrameCount() / 2)
            return;
        // Any type-3 box anywhere in the anim disables the fallback, so frames authored without
        // one stay harmless.
        for (int i = getFrameCount() - 1; i >= 0; i--)
            if (source.getBoxCount(source.getFrameId(getAnim(), i), 3) > 0)
                return;
        // Facing right with bounds 100..120 px the box becomes 110..144 px: centre to 24 px past
        // the front edge.
        frameRect(r);
        int cx = r[0] + r[2] >> 1, reach = 24 * PX;
        if (isFacingLeft())
        {
            r[0] -= reach;
            r[2] = cx;
        }
        else
        {
            r[0] = cx;
            r[2] += reach;
        }
    }

    /** Box of a type on the current frame into point, fixed point, mirrored and scaled. */
    private boolean findBox(int boxType)
    {
        // The scratch box takes the unscaled pixels before conversion.
        if (source == null || getIndex() < 0 || source.findBox(getFrameId(), boxType, box) == null)
            return false;
        int s = pct();
        // To fixed point and depth scale, like frameRect.
        for (int k = 0; k < 4; k++)
            point[k] = (box[k] << 8) * s / 100;
        // Only x is mirrored, so x1 and x2 swap order when facing left.
        if (isFacingLeft())
        {
            point[0] = -point[0];
            point[2] = -point[2];
        }
        return true;
    }

    /** Box boxType of the current frame into point {x1,y1,x2,y2} relative to the origin; 0s if none. */
    boolean getAttachPoint(int boxType)
    {
        // On success point already holds the box from findBox.
        if (findBox(boxType))
            return true;
        point[0] = point[1] = point[2] = point[3] = 0;
        return false;
    }

    /** Where to stand to use this actor: box type/index, else 24 px on the player's side. */
    boolean getPoint(int boxType, int index)
    {
        if (getAttachPoint(boxType))
            return true;
        // Without a box only the x pair is set, 24 px toward the player's side; y stays 0.
        if (this != player && player != null)
            point[0] = point[2] = player.x < x ? -24 * PX : 24 * PX;
        return false;
    }

    boolean getSpriteBox(int boxType, Animation a, int anim, int frame)
    {
        // Unlike findBox(int), this box is neither scaled nor mirrored.
        if (a == null || a.findBox(a.getFrameId(anim, frame), boxType, box) == null)
            return false;
        for (int k = 0; k < 4; k++)
            point[k] = box[k] << 8;
        return true;
    }

    boolean hasHurtBox() {return source != null && getIndex() >= 0;}

    // =====================================================================================
    // position and movement

    void setPos(int nx, int ny)
    {
        x = nx;
        y = ny;
    }

    void setPosition(int nx, int ny) {setPos(nx, ny);}

    void setX(int v) {x = v;}

    /** Returns the ground code at the new position (0 = normal ground). */
    int setY(int v)
    {
        // The feet box is recomputed, so the returned code and currentGround describe the new
        // spot.
        y = v;
        updateBox(100);
        return checkCollision(collisionBox, this);
    }

    void setHeight(int h) {height = h;}

    void place(int nx, int groundY, int h)
    {
        x = nx;
        y = groundY;
        height = h;
    }

    void setVelocity(int nvx, int nvy)
    {
        vx = nvx;
        vy = nvy;
    }

    void setSpeed(int nvx, int nvy) {setVelocity(nvx, nvy);}

    void stop() {vx = vy = 0;}

    void resetMotion()
    {
        stop();
        motionFrame = -1;
    }

    void move()
    {
        x += vx;
        y += vy;
    }

    void moveTowards(int tx, int ty, int speed)
    {
        int dx = tx - x, dy = ty - y;
        if (hypot(dx, dy) <= speed)
            setVelocity(dx, dy);
        else
        {
            int a = Draw.angle(dx, dy);
            setVelocity(Draw.cos(a) * speed >> 8, Draw.sin(a) * speed >> 8);
        }
    }

    /** Moves e by its velocity, sliding along walls; airborne or flying actors move freely. */
    void applyMotion(Entity e)
    {
        // Nothing to do without velocity.
        if (e.vx == 0 && e.vy == 0)
            return;
        // Player state 47 without an anchor cannot move.
        if (e instanceof Player2 && e.state == 47 && e.anchor == null)
        {
            e.stop();
            return;
        }
        // Lifted or swinging actors ignore walls and holes.
        if (e.height != 0 || e instanceof Player2 && ((Player2) e).isSwinging())
        {
            e.move();
            return;
        }
        e.updateBox(100);
        // Sliding: the full step, else its x part alone, else its y part alone.
        if (!tryStep(e, e.vx, e.vy) && !tryStep(e, e.vx, 0))
            tryStep(e, 0, e.vy);
    }

    private static boolean tryStep(Entity e, int dx, int dy)
    {
        // A zero step counts as failed so the slide tries the other axis.
        if (dx == 0 && dy == 0)
            return false;
        int[] r = tmpRect;
        // 1024 units = 4 px per sub-step: dx = 10 px (2560) gives 2560 >> 10 = 2, so 3 sub-steps
        // of about 3.3 px.
        for (int n = (Math.max(Math.abs(dx), Math.abs(dy)) >> 10) + 1, i = 1; i <= n; i++)  // 4 px at a time: no step over a thin gate
        {
            r[0] = e.collisionBox[0] + dx * i / n;
            r[1] = e.collisionBox[1] + dy * i / n;
            r[2] = e.collisionBox[2] + dx * i / n;
            r[3] = e.collisionBox[3] + dy * i / n;
            // Any negative code, hole or wall, blocks, so walking actors never step into a hole.
            if (checkCollision(r, e) < 0)
                return false;
        }
        // The move is committed only when every sub-step was clear; the box is shifted too for the
        // next try.
        e.x += dx;
        e.y += dy;
        offsetRect(e.collisionBox, dx, dy);
        return true;
    }

    void setDepth(int l) {layer = l;}

    /** Ground line: y - height for the player, y for the others. */
    final int footY() {return this instanceof Player2 ? y - height : y;}

    /**
     * Zero or negative scale reads as 100 %.
     */
    private int pct() {return attrs == null || attrs[10] <= 0 ? 100 : attrs[10];}

    // ---- facing (drawFlags bit 0 = faces left) ----

    boolean isFacingLeft() {return (drawFlags & 1) != 0;}

    void faceLeft() {drawFlags |= 1;}

    void faceRight() {drawFlags &= ~1;}

    void turnAround() {drawFlags ^= 1;}

    void setFacingLeft(boolean left) {if (left) faceLeft(); else faceRight();}

    void setMirror(int m) {setFacingLeft(m != 0);}

    void setDirection(int d) {setFacingLeft(d == 1);}

    /**
     * An equal x keeps the current facing.
     */
    void faceX(int tx)
    {
        if (tx < x)
            faceLeft();
        else if (tx > x)
            faceRight();
    }

    void faceEntity(Entity e)
    {
        if (e != null)
            faceX(e.x);
    }

    // ---- flags ----

    boolean hasFlag(int mask) {return (statusFlags & mask) != 0;}

    void setFlag(int mask) {statusFlags |= mask;}

    void clearFlag(int mask) {statusFlags &= ~mask;}

    void addFlags(int mask) {setFlag(mask);}

    void removeFlags(int mask) {clearFlag(mask);}

    void setLinked(Entity e) {linked = e;}

    void attachTo(Entity e) {setLinked(e);}

    // =====================================================================================
    // collision against walkAreas, worldBounds and solids

    /**
     * Ground code of a feet box: >= 0 on ground (the area's code), -1 over a hole, -2 outside
     * every area (a wall), against the world bounds or a solid actor. Sets currentGround (the solid, or null).
     */
    static int checkCollision(int[] r, Entity self)
    {
        // Reset on every call, so it only names a solid that blocked this very test.
        currentGround = null;
        int[] w = worldBounds;
        // Bounds count only when x2 > x1; leaving them is a wall (-2).
        if (w != null && w[2] > w[0] && (r[0] < w[0] || r[2] > w[2] || r[1] < w[1] || r[3] > w[3]))
            return -2;
        for (int i = 0; i < solidCount; i++)
        {
            Entity s = solids[i];
            // The actor itself, what it carries and what carries it never block it.
            if (s != self && s != self.linked && s.linked != self && !s.removed && s.hasFlag(0x400)
                    && intersects(r, s.collisionBox))
            {
                currentGround = s;
                return -2;
            }
        }
        // Without walk areas everything left counts as ground code 0.
        if (walkCount <= 0)
            return 0;
        // The lowest corner code wins: -2 (outside) beats -1 (hole), which beats ground.
        int worst = groundAt(r[0], r[3]);
        worst = Math.min(worst, groundAt(r[2], r[3]));
        worst = Math.min(worst, groundAt(r[0], r[1]));
        worst = Math.min(worst, groundAt(r[2], r[1]));
        // With every corner on ground, the code under the bottom centre is returned.
        return worst < 0 ? worst : groundAt(r[0] + r[2] >> 1, r[3]);
    }

    /** Code of the walk area under a point: holes (-1) win, -2 outside everything (a wall). */
    private static int groundAt(int px, int py)
    {
        // Edges are inclusive; a hole area returns at once, otherwise the first ground area listed
        // that contains the point gives the code.
        int code = -2;
        for (int i = 0, b = 0; i < walkCount; i++, b += 5)
        {
            int[] a = walkAreas;
            if (px >= a[b] && px <= a[b + 2] && py >= a[b + 1] && py <= a[b + 3])
            {
                if (a[b + 4] < 0)
                    return -1;
                if (code < 0)
                    code = a[b + 4];
            }
        }
        return code;
    }

    /** Non-zero when e stands where it may not. */
    static int checkBlocked(Entity e)
    {
        // Tests the current spot with a fresh feet box.
        e.updateBox(100);
        return checkCollision(e.collisionBox, e) < 0 ? 1 : 0;
    }

    /** Blocked within range px: 1 left, 16 right, 17 both, 0 none. */
    static int findBlockedSide(Entity e, int rangePx, boolean solidsToo)
    {
        e.updateBox(100);
        // d is rangePx in fixed point; the probe box is first moved left by d.
        int side = 0, d = rangePx << 8;
        int[] r = copyRect(e.collisionBox);
        offsetRect(r, -d, 0);
        if (checkCollision(r, e) < 0)
            side |= 1;
        // Moving 2 * d takes the probe from the left test spot to the right one.
        offsetRect(r, 2 * d, 0);
        if (checkCollision(r, e) < 0)
            side |= 16;
        return side;
    }

    /** {free px to the left, free px to the right} of box, up to 80 px. */
    static int[] getFreeSpace(int[] r, Entity e)
    {
        int[] free = new int[2];
        int[] t = new int[4];
        // Steps of 8 px up to 80 px each way, stopping at the first blocked step: clear at 8 and
        // 16 but not 24 gives 16.
        for (int side = 0; side < 2; side++)
            for (int d = 8; d <= 80; d += 8)
            {
                System.arraycopy(r, 0, t, 0, 4);
                offsetRect(t, (side == 0 ? -d : d) << 8, 0);
                if (checkCollision(t, e) < 0)
                    break;
                free[side] = d;
            }
        return free;
    }

    /** A valid spot near the feet box moved k*(dx,dy), k = 0..4: returns k, offset in Draw.result. */
    int probe(int dx, int dy, int scalePct, boolean solidsToo)
    {
        updateBox(100);
        int[] r = new int[4];
        // k = 0 tests the current spot; the first k with ground (code >= 0) is returned, -1 when
        // all five fail.
        for (int k = 0; k <= 4; k++)
        {
            System.arraycopy(collisionBox, 0, r, 0, 4);
            offsetRect(r, dx * k, dy * k);
            if (checkCollision(r, this) >= 0)
            {
                Draw.setResult(dx * k, dy * k);
                return k;
            }
        }
        Draw.setResult(0, 0);
        return -1;
    }

    /** other can be walked to: same depth plane and no wall or solid on the way. */
    boolean canReach(Entity other)
    {
        // Actors more than 30 percentage points apart in scale count as on other depth planes.
        if (other == null || other.removed || Math.abs(pct() - other.pct()) > 30)
            return false;
        int ax = x, ay = footY(), bx = other.x, by = other.footY();
        int[] r = new int[4];
        // At least 5 samples, else one per 4 px: 100 px gives 25 samples.
        for (int n = Math.max(5, distance(ax, ay, bx, by) >> 2), k = 1; k < n; k++)     // every 4 px: no gate is missed
        {
            int px = (bx - ax) * k / n, py = (by - ay) * k / n;    // the feet box carried along the line
            r[0] = collisionBox[0] + px;
            r[1] = collisionBox[1] + py;
            r[2] = collisionBox[2] + px;
            r[3] = collisionBox[3] + py;
            int c = checkCollision(r, this);
            // A wall or solid on the way blocks unless it is the target itself; a hole blocks only
            // at the last sample, next to the target.
            if (c < -1 && currentGround != other || c == -1 && walkCount > 0 && k == n - 1)
                return false;
        }
        return true;
    }

    /** Barrier: pushes the player out of these bounds, back the shorter way. */
    void pushOut(boolean horizontal)
    {
        Player2 p = player;
        if (p == null)
            return;
        p.updateBox(100);
        // Nothing happens unless the player's feet overlap the bounds.
        if (!intersects(p.collisionBox, bounds))
            return;
        // Overlap measured to each edge: feet 90..110 px in bounds 100..200 px give 10 px left and
        // 110 px right, so the player moves 10 px plus one unit left.
        int left = p.collisionBox[2] - bounds[0], right = bounds[2] - p.collisionBox[0];
        p.x += left < right ? -left - 1 : right + 1;
        p.updateBox(100);
    }

    // =====================================================================================
    // geometry and fixed point

    /** v scaled by the player's depth percent. */
    static int scale(int v)
    {
        // Uses the player's scale, not the caller's: at 80 %, 1000 becomes 800.
        int s = player == null ? 100 : ((Entity) player).pct();
        return s == 100 ? v : (int) ((long) v * s / 100);
    }

    /** Time scale percent for scripts. */
    static int timeScalePercent() {return 100;}

    private static int isqrt(long v)
    {
        if (v <= 0)
            return 0;
        // Starts from the double root and corrects both ways to the exact floor of the square
        // root.
        long r = (long) Math.sqrt(v);
        while (r * r > v)
            r--;
        while ((r + 1) * (r + 1) <= v)
            r++;
        return (int) r;
    }

    /** Distance in px between two fixed-point points. */
    static int distance(int x1, int y1, int x2, int y2) {return hypot(x2 - x1, y2 - y1) >> 8;}

    /**
     * Squares in long, so fixed-point deltas do not overflow int.
     */
    static int hypot(int dx, int dy) {return isqrt((long) dx * dx + (long) dy * dy);}

    static int clamp(int v, int max) {return v < 0 ? 0 : v > max ? max : v;}

    static boolean hasBits(int v, int mask) {return (v & mask) != 0;}

    static boolean intersects(int[] a, int[] b)
    {
        // Strict comparisons: rects that only touch do not intersect; null never intersects.
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean overlaps(int[] a, int[] b) {return intersects(a, b);}

    static boolean isEmptyRect(int[] r) {return r == null || r[2] <= r[0] || r[3] <= r[1];}

    static int[] copyRect(int[] r)
    {
        int[] c = new int[4];
        if (r != null)
            System.arraycopy(r, 0, c, 0, 4);
        return c;
    }

    static void clearRect(int[] r)
    {
        if (r != null)
            r[0] = r[1] = r[2] = r[3] = 0;
    }

    static void offsetRect(int[] r, int dx, int dy)
    {
        r[0] += dx;
        r[2] += dx;
        r[1] += dy;
        r[3] += dy;
    }

    /** Segment against rect (any unit): an end inside, or a crossing of an edge. */
    static boolean lineIntersects(int x1, int y1, int x2, int y2, int[] r)
    {
        if (inside(x1, y1, r) || inside(x2, y2, r))
            return true;
        return crosses(x1, y1, x2, y2, r[0], r[1], r[2], r[1]) || crosses(x1, y1, x2, y2, r[0], r[3], r[2], r[3])
                || crosses(x1, y1, x2, y2, r[0], r[1], r[0], r[3]) || crosses(x1, y1, x2, y2, r[2], r[1], r[2], r[3]);
    }

    private static boolean inside(int px, int py, int[] r) {return px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3];}

    private static long cross(long ax, long ay, long bx, long by, long cx, long cy)
    {
        // Long math keeps fixed-point products in range.
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    private static boolean crosses(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
    {
        long d1 = cross(cx, cy, dx, dy, ax, ay), d2 = cross(cx, cy, dx, dy, bx, by);
        long d3 = cross(ax, ay, bx, by, cx, cy), d4 = cross(ax, ay, bx, by, dx, dy);
        // Strict signs: touching or collinear segments do not cross; ends on the rect are caught
        // by inside().
        return (d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0) && (d3 > 0 && d4 < 0 || d3 < 0 && d4 > 0);
    }

    /** world: fixed world -> screen px; otherwise already screen px. */
    static int screenX(int v, boolean world) {return world ? (v - GameScreen.cameraX >> 8) + GameScreen.shakeX : v;}

    /**
     * shakeY is fixed point, unlike shakeX, so it is shifted too.
     */
    static int screenY(int v, boolean world) {return world ? (v - GameScreen.cameraY >> 8) + (GameScreen.shakeY >> 8) : v;}

    static int[] toScreenRect(int[] r, boolean world)
    {
        return new int[] {screenX(r[0], world), screenY(r[1], world), screenX(r[2], world), screenY(r[3], world)};
    }

    /** GUI hit rects need no bookkeeping here: touch tests read GuiElement.hitRect directly. */
    static void registerTouchRect(int[] r) {}

    /**
     * Never 0, so callers can divide by it.
     */
    static int getMaxHealth(Entity e) {return e.maxHp > 0 ? e.maxHp : 1;}

    static boolean isPaused() {return hintPause;}

    // =====================================================================================
    // classification

    boolean isState(int s) {return state == s;}

    boolean isEnemy()
    {
        switch (type)
        {
            // Types 6, 7 and 110 count as enemies too.
            case T_THUG: case 6: case 7: case T_GRABBER: case T_SHOOTER: case T_BOSS: case T_BRUTE: case 110:
                return true;
            default:
                return false;
        }
    }

    boolean isMachine() {return type == T_MACHINE;}

    /**
     * A machine at 0 hp is not dead until it reaches S_DEAD.
     */
    boolean isDead() {return state == S_DEAD || hp <= 0 && type != T_MACHINE;}

    boolean isDestructible() {return type == T_BREAKABLE && hp > 0;}

    boolean isHeavy() {return type == T_BOSS;}

    boolean isHeavyHit() {return type == T_BRUTE || type == 110 || type == T_BOSS;}

    /**
     * Small means a thug with at most 60 max hp.
     */
    boolean isSmall() {return type == T_THUG && maxHp <= 60;}

    boolean isSkittish() {return type == T_SHOOTER;}

    boolean isExplosive() {return type == T_HAZARD && attrs[12] == 9;}

    boolean isBurning() {return type == T_HAZARD && attrs[12] == 7;}

    boolean isStaggered() {return state == S_HURT || state == S_WEBBED;}

    boolean isLaunched() {return state == S_AIR;}

    boolean isWebbed() {return state == S_WEBBED;}

    boolean isAsleep() {return isEnemy() && state == S_IDLE && !alerted;}

    boolean isPassive() {return !isEnemy() && type != T_MACHINE;}

    boolean isDisabled() {return removed || halted || hasFlag(0x20000);}

    boolean isIgnored() {return hasFlag(0x40000);}

    boolean isCarryable() {return isEnemy() && hp > 0 && (state == S_HELD || state == S_CARRIED);}

    boolean canBeThrown() {return isEnemy() && hp > 0 && !isHeavy() && state != S_DOWN && state != S_DEAD && state != S_AIR;}

    boolean canBeKnocked() {return canBeThrown() && type != T_GRABBER;}

    /**
     * Subtypes below 8 are liftable props, from 8 up catchable ones.
     */
    boolean isLiftable() {return type == T_PROP && attrs[12] < 8 && (state == S_IDLE || state == S_DROPPED);}

    boolean isGrabbable() {return isLiftable() && attrs[12] != 15;}

    boolean isCatchable() {return type == T_PROP && attrs[12] >= 8 && state != S_CAUGHT && state != S_ON;}

    boolean isClimbable() {return type == T_CLIMB && state != S_WINDUP;}

    boolean isPickup() {return type == T_COIN || type == T_HEALTH || type == T_RAGE;}

    boolean isPortal() {return type == T_PORTAL;}

    boolean isSwitch() {return type == T_SWITCH && attrs[12] == 2 && !isIgnored();}

    boolean isTalkable() {return type == T_TALKER;}

    /** Takes hits now: alive, enabled, not lying dead or being carried. */
    boolean canBeHit()
    {
        // Removed, dead, frozen or halted actors never take hits.
        if (removed || hp <= 0 || hasFlag(0x20000) || halted)
            return false;
        // Breakables and machines can be hit in any state.
        if (type == T_BREAKABLE || type == T_MACHINE)
            return true;
        // Enemies are immune while dead, carried or down.
        return isEnemy() && state != S_DEAD && state != S_CARRIED && state != S_DOWN;
    }

    private boolean interactable()
    {
        return isEnemy() || isDestructible() || isMachine() || isLiftable() || isCatchable() || isSwitch() || isClimbable()
                || isPortal() || isTalkable();
    }

    // =====================================================================================
    // targeting

    /** Nearest usable actor within 240 px, favouring the facing side and enemies. */
    static Entity findTarget(Entity from, boolean reachable) {return pick(from, 0, -1, reachable, false);}

    /** Nearest usable actor behind `from` (the caller turns around). */
    static Entity findFacingTarget(Entity from) {return pick(from, 1, -1, true, false);}

    /** Nearest usable actor within 48 steps of angle. */
    static Entity findTargetInDirection(Entity from, int angle, boolean reachable) {return pick(from, 2, angle, reachable, false);}

    /** Nearest alive enemy in any direction. */
    static Entity findNearestEnemy(Entity from, boolean reachable) {return pick(from, 3, -1, reachable, true);}

    /** Nearest enemy ahead into from.target. */
    static void acquireTarget(Entity from) {from.target = pick(from, 4, -1, true, true);}

    /** A liftable prop within 80 px ahead. */
    static Entity findGrabbable(Entity from)
    {
        Entity best = null;
        // Starting at 81 keeps props at up to 80 px.
        int bestD = 81;
        for (int i = 0; i < entityCount; i++)
        {
            Entity e = entities[i];
            // Only props on the facing side; one at the same x counts when facing right.
            if (e == from || e.removed || !e.isLiftable() || (e.x < from.x) != from.isFacingLeft())
                continue;
            int d = distance(from.x, from.footY(), e.x, e.footY());
            if (d < bestD)
            {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** mode 0 any (facing bias), 1 behind, 2 toward angle, 3 enemies anywhere, 4 enemies ahead. */
    private static Entity pick(Entity from, int mode, int angle, boolean reachable, boolean enemiesOnly)
    {
        Entity best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < entityCount; i++)
        {
            Entity e = entities[i];
            // Candidates need a target bit (0x10 or 0x40), must not be ignored or frozen, and must
            // be one of the usable kinds.
            if (e == from || e.removed || !e.hasFlag(0x50) || e.hasFlag(0x40000) || e.hasFlag(0x20000) || !e.interactable())
                continue;
            // Dead enemies are skipped even while their body is still shown.
            if (e.isEnemy() && (e.hp <= 0 || e.state == S_DEAD))
                continue;
            if (enemiesOnly && !e.isEnemy() && !e.isMachine())
                continue;
            // An actor at the same x counts as ahead.
            boolean ahead = e.x == from.x || (e.x < from.x) == from.isFacingLeft();
            if (mode == 1 && ahead || mode == 4 && !ahead)
                continue;
            int dx = e.x - from.x, dy = e.footY() - from.footY();
            if (mode == 2)
            {
                // Angle difference modulo 256, kept within 48 steps either side: aiming 0, a
                // target at 240 gives 240, i.e. 16 steps the other way, and stays.
                int diff = Draw.angle(dx, dy) - angle & 255;
                if (diff > 48 && diff < 208)
                    continue;
            }
            int d = distance(0, 0, dx, dy);
            // Range is 320 px for mode 3 and 240 px otherwise; the costly path test runs only
            // after the cheaper filters.
            if (d > (mode == 3 ? 320 : 240) || reachable && !from.canReach(e))
                continue;
            int score = d;
            // Mode 0 doubles the score behind, and enemies score 2/3: an enemy 90 px behind scores
            // 120, so a prop 100 px ahead still wins.
            if (mode == 0 && !ahead)
                score *= 2;
            if (e.isEnemy())
                score = score * 2 / 3;
            if (score < bestScore)
            {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    // =====================================================================================
    // combat

    /** One more hit in the chain (HUD code 0). */
    static void onComboHit()
    {
        comboCount++;
        // Opens a 45-frame window for the next hit.
        hudTimers[0] = 45;
        // The HUD event is sent from the second hit on.
        if (comboCount > 1)
            GuiElement.handleEventCode(0, comboCount);
    }

    static void resetComboCount()
    {
        comboCount = 0;
        hudTimers[0] = 0;
        GuiElement.handleEventCode(1, -1);
    }

    /** Forgets every alert (the counter-dodge window is over). */
    static void resetAlerts()
    {
        threatCount = 0;
        for (int i = 0; i < entityCount; i++)
        {
            entities[i].alerted = false;
            entities[i].clearFlag(0x800);
        }
    }

    /** The player's attack box against hittable actors: one hit per actor per swing. */
    private static void resolvePlayerHits()
    {
        Player2 p = player;
        // No swing this frame: the next attack box starts a fresh swing.
        if (p == null || p.hp <= 0 || isEmptyRect(p.attackBox))
        {
            attackOn = false;
            return;
        }
        // A new serial each time the player's state changes, so every move of a combo may hit the
        // same enemy once again.
        if (!attackOn || p.state != lastAttackState)
            attackSerial++;
        attackOn = true;
        lastAttackState = p.state;
        int dmg = p.getSkillDamage();
        for (int i = 0; i < entityCount; i++)
        {
            Entity e = entities[i];
            // Actors already hit by this swing are skipped.
            if (e == p || e.hitSerial == attackSerial || !e.canBeHit())
                continue;
            // Besides the box overlap, the ground lines must lie within 20 px.
            if (intersects(p.attackBox, e.hurtBox) && Math.abs(p.footY() - e.footY()) <= 20 * PX)
            {
                e.hitSerial = attackSerial;
                p.vars[20] = p.state;
                // Skills without damage hit for 10.
                e.takeDamage(dmg > 0 ? dmg : 10, p);
                onComboHit();
                Player2.addRage(p.getSkillCost());
            }
        }
    }

    /** Damage from `by`: hurt, knock-back or launch, death and rewards (Player2 overrides). */
    void takeDamage(int dmg, Entity by)
    {
        if (!canBeHit())
            return;
        hp -= dmg;
        // Five frames of hurt flash; the alert bit makes the actor a threat.
        hurtTimer = 5;
        alerted = true;
        setFlag(0x800);
        // Spark 24 px above the sprite origin, from sheet 21, anim 6.
        Entity spark = spawnEffect(x, y + height - 24 * PX, 21, 6, layer + 1, attrs[10]);
        spark.drawFlags = drawFlags & 1;
        if (hp <= 0)
        {
            // A machine at 0 hp goes down instead of dying; S_DOWN lets the player finish it.
            if (type == T_MACHINE)
            {
                hp = 0;
                setState(S_DOWN);
                return;
            }
            die(by);
            return;
        }
        // Breakables and machines do not react to hits that leave them alive.
        if (type == T_BREAKABLE || type == T_MACHINE)
            return;
        if (by != null)
            faceEntity(by);
        // Heavy hits deal 100 or more, or come from player states 17 or 18.
        boolean heavy = dmg >= 100 || by instanceof Player2 && (by.state == 17 || by.state == 18);
        if (isHeavy())
        {
            // The boss flinches except mid-attack or crush; wait 4 extends S_HURT to 14 frames.
            if (state != S_ATTACK && state != S_CRUSH)
                setState(S_HURT);
            wait = 4;
            return;
        }
        // Knocked away from the hitter; at the same x it goes to +x.
        int away = by != null && by.x > x ? -1 : 1;
        if (heavy)
        {
            setState(S_AIR);
            // Launch starts at -6 px per frame and S_AIR adds 2 px each frame: heights -6, -10,
            // -12, -12, -10, -6, 0 px, landing on the seventh frame.
            vars[3] = -6 * PX;
            setVelocity(away * 2 * PX, 0);
        }
        else
        {
            setState(S_HURT);
            // A light hit pushes 1 px per frame, which friction in S_HURT shrinks by a quarter
            // each frame.
            setVelocity(away * PX, 0);
        }
    }

    private void die(Entity by)
    {
        hp = 0;
        stop();
        height = 0;
        setState(S_DEAD);
        // Clears threat (0x800) and both target bits (0x50).
        clearFlag(0x850);
        setAnim(attrs[6] + A_DEAD, 1);
        if (isEnemy() || type == T_MACHINE)
            RmsSaveManager.killCount++;
        // Score is attrs[25], else 1000 for the boss and 100 for others.
        if (player != null)
            Player2.addScore(4, attrs[25] > 0 ? attrs[25] : isHeavy() ? 1000 : 100);
        // The dropped coin is a runtime level-less actor built here: placed at the body, anim base
        // + 9 of the same sheet, worth 10 for the boss and 1 otherwise.
        short[] c = new short[ATTR_COUNT];
        c[0] = T_COIN;
        c[1] = -1;
        c[2] = (short) (x >> 8);
        c[3] = (short) (y >> 8);
        c[6] = (short) (attrs[6] + 9);
        c[7] = attrs[7];
        c[25] = (short) (isHeavy() ? 10 : 1);
        Entity coin = new Entity();
        coin.init(-1, c);
        coin.layer = layer;
        register(coin, 1);
    }

    /** Abort the current action: the player drops what it holds; an enemy stops attacking or grabbing. */
    void cancelAction()
    {
        if (this instanceof Player2)
        {
            ((Player2) this).attacking = false;
            // The player drops a held prop or enemy, but never a stun burst it is linked to.
            if (linked != null && linked.type != T_BURST && (linked.type == T_PROP || linked.isEnemy()))
            {
                linked.release();
                linked = null;
            }
            return;
        }
        // An enemy in windup falls down; one attacking, grabbing or crushing recovers.
        if (state == S_WINDUP)
            setState(S_DOWN);
        else if (state == S_ATTACK || state == S_GRAB || state == S_CRUSH)
            setState(S_RECOVER);
    }

    /** Re-enter a state (force = even when already in it); n frames of wait. */
    void setStateEx(int s, boolean force, int n)
    {
        // wait is set even when the state stays the same.
        if (force || state != s)
            setState(s);
        wait = n;
    }

    void setState(int s)
    {
        // prevState lets S_AIR know the actor was carried or held before landing.
        prevState = state;
        state = s;
        subState = 0;
        timer = 0;
        motionFrame = -1;
    }

    void setStateThen(int s, int then)
    {
        setState(s);
        pendingState = then;
    }

    void stun(int frames, int s)
    {
        setState(s);
        wait = frames;
        stop();
    }

    /** Held by `by` (a prop lifted or grabbed) at the given spot. */
    void grab(Entity by, int gx, int gy, int h)
    {
        linked = by;
        // Enemies become S_HELD, everything else S_HOLD.
        setState(isEnemy() ? S_HELD : S_HOLD);
        stop();
    }

    void knockFrom(Entity by, int gx, int gy, int h) {grab(by, gx, gy, h);}

    /** Let go by the carrier. */
    void release()
    {
        linked = null;
        height = 0;
        // A released enemy staggers; a prop lies dropped.
        if (isEnemy())
            setState(S_HURT);
        else
            setState(S_DROPPED);
    }

    /** Thrown: flies with (tvx, tvy), rising liftStep and changing depth depthStep per frame. */
    void throwAt(Entity aim, int tvx, int tvy, int liftStep, int depthStep)
    {
        setState(S_FLY);
        target = aim;
        linked = null;
        setVelocity(tvx, tvy);
        // fly() adds vars[2] to height each frame and vars[3] to the scale percent.
        vars[2] = liftStep;
        vars[3] = depthStep;
        if (tvx < 0)
            faceLeft();
        else
            faceRight();
    }

    /** Tug-of-war: pull anim toward a point. */
    void launchTo(int anim, int sx, int sy)
    {
        setAnim(anim, -1);
        destX = sx;
        destY = sy;
    }

    /** Tug-of-war: the grip lasts about four seconds. */
    void startEscape() {holdTime = timer + 4 * fps;}

    // =====================================================================================
    // behaviour: enemies, boss, machine

    private int damage() {return attrs[19] > 0 ? attrs[19] : isHeavy() ? 150 : 60;}

    /**
     * Default speed 3 px per frame, in fixed point.
     */
    private int speed() {return (attrs[20] > 0 ? attrs[20] : 3) * PX;}

    private int reach() {return attrs[21] > 0 ? attrs[21] : 40;}

    private int sight() {return attrs[22] > 0 ? attrs[22] : 200;}

    private void anim(int off, int loops)
    {
        // Offsets are added to the base anim; skipped without a sprite or with a negative base.
        if (source != null && attrs[6] >= 0)
            setAnim(attrs[6] + off, loops);
    }

    /** Player within reach ahead and on the same ground line. */
    private boolean inReach(Player2 p, int extra)
    {
        int dx = p.x - x;
        // Within reach plus extra px, within 16 px of ground line, and on the facing side.
        return Math.abs(dx) <= (reach() + extra) * PX && Math.abs(p.footY() - footY()) <= 16 * PX
                && (dx == 0 || (dx < 0) == isFacingLeft());
    }

    private void updateEnemy()
    {
        Player2 p = player;
        // Enemies only act on a living player outside state 4 while controls are enabled.
        boolean live = p != null && p.hp > 0 && !p.isState(4) && controlEnabled;
        // If this actor left S_GRAB while the player is still held by it, the player's action
        // ends.
        if (p != null && p.isState(S_GRAB) && p.linked == this && state != S_GRAB)
            p.endAction();
        switch (state)
        {
            case S_IDLE:
                stop();
                anim(A_IDLE, -1);
                if (type == T_MACHINE)
                {
                    // Machines fire only after 45 idle frames with the player in sight.
                    if (live && timer > 45 && distance(x, y, p.x, p.footY()) < sight())
                        setState(S_ATTACK);
                    break;
                }
                // Once alerted an enemy chases at any distance.
                if (live && (alerted || distance(x, y, p.x, p.footY()) < sight()))
                {
                    alerted = true;
                    setFlag(0x800);
                    setState(S_CHASE);
                }
                break;
            case S_CHASE:
                // A path takes precedence over chasing.
                if (waypoint != null)
                {
                    followPath();
                    break;
                }
                if (!live)
                {
                    setState(S_IDLE);
                    break;
                }
                faceEntity(p);
                // Goal is 3/4 of reach away on the near side (30 px for reach 40); shooters keep
                // 120 px.
                int dx = p.x - x, gx = p.x + (dx > 0 ? -1 : 1) * reach() * PX * 3 / 4;
                if (type == T_SHOOTER)
                    gx = p.x + (dx > 0 ? -1 : 1) * 120 * PX;
                // Moves only when farther than one step in x or more than 8 px off the player's
                // ground line.
                if (Math.abs(gx - x) > speed() || Math.abs(p.footY() - y) > 8 * PX)
                {
                    moveTowards(gx, p.footY(), speed());
                    applyMotion(this);
                    // The velocity is used for this step only, so knock-back velocity never
                    // carries into the chase.
                    stop();
                    anim(A_WALK, -1);
                }
                else
                    anim(A_IDLE, -1);
                // wait, set in S_RECOVER, delays the next windup.
                if (wait > 0)
                    wait--;
                else if (type == T_SHOOTER ? Math.abs(p.footY() - y) <= 16 * PX : inReach(p, 8))
                    setState(S_WINDUP);
                break;
            case S_WINDUP:
                stop();
                // timer == 1 is the first frame in the state: the windup anim starts and the
                // player sees a warning emote.
                if (timer == 1)
                {
                    anim(A_WINDUP, -1);
                    if (live)
                        p.showEmote(1, this);
                }
                // The windup lasts 18 frames, 24 for the boss.
                if (timer >= (isHeavy() ? 24 : 18))
                    setState(S_ATTACK);
                break;
            case S_ATTACK:
                if (timer == 1)
                    anim(A_ATTACK, 1);
                // The blow lands on the third frame; recovery follows at 8 unless strike switched
                // to grab or crush.
                if (timer == 3)
                    strike(p, live);
                if (timer >= 8 && state == S_ATTACK)
                    setState(S_RECOVER);
                break;
            case S_RECOVER:
                if (timer == 1)
                {
                    // Pause before the next windup: 15..39 frames.
                    wait = Draw.random(15, 40);
                    anim(A_IDLE, -1);
                }
                if (p != null && p.threat == this)
                    p.clearRefs();
                if (timer >= 6)
                    setState(type == T_MACHINE ? S_IDLE : S_CHASE);
                break;
            case S_HURT:
                anim(A_HIT, 1);
                // Lift is cleared and motion applied through walls and holes.
                height = 0;                         // hit in the air or let go: back on its feet, where walls hold it
                applyMotion(this);
                applyFriction();
                // The stagger lasts 10 frames plus any wait added by a boss hit.
                if (timer >= 10 + wait)
                {
                    wait = 0;
                    setState(S_CHASE);
                }
                break;
            case S_AIR:
                anim(A_HIT, 1);
                updateBox(100);
                // A launch stops at walls or solids but keeps falling.
                if (!tryStep(this, vx, vy))
                    stop();                         // flung against a wall or a solid: it drops there
                height += vars[3];
                vars[3] += 2 * PX;
                if (height >= 0)
                {
                    height = 0;
                    stop();
                    // Landing after being held or carried adds 40 damage credited to the player.
                    if (prevState == S_CARRIED || prevState == S_HELD)
                        takeDamage(40, p);
                    // takeDamage may have killed the actor; S_DEAD is not overwritten.
                    if (state == S_AIR)
                        setState(S_DOWN);
                }
                break;
            case S_DOWN:
                stop();
                anim(A_DOWN, 1);
                if (type == T_MACHINE)
                {
                    // A downed machine dies when the player, linked to it, is in state 50 or 51;
                    // an idle player within 60 px links to it and enters state 49.
                    if (p != null && p.isState(50) && p.linked == this || p != null && p.isState(51) && p.linked == this)
                        die(p);
                    else if (p != null && p.isIdle() && p.linked == null && distance(x, y, p.x, p.footY()) < 60)
                    {
                        p.linked = this;
                        p.faceEntity(this);
                        p.setState(49);
                    }
                    break;
                }
                // Other actors get up after 24 frames.
                if (timer >= 24)
                    setState(S_CHASE);
                break;
            case S_DEAD:
                stop();
                // The body stays 15 frames, then is removed.
                if (timer >= 15)
                    destroy();
                break;
            case S_WEBBED:
                stop();
                anim(A_HIT, -1);
                // Webbed lasts 60 frames, 4 s at 15 fps.
                if (timer >= 60)
                    setState(S_CHASE);
                break;
            case S_ULT: case S_LEAPT: case S_SMALL:
                stop();
                if (timer >= 40)
                    setState(S_CHASE);
                break;
            case S_DAZED:
                if (timer >= 10)
                    setState(S_WINDUP);
                break;
            case S_FLEE:
                if (p != null)
                {
                    faceEntity(p);
                    setVelocity(p.x < x ? speed() : -speed(), 0);
                    applyMotion(this);
                    stop();
                }
                // Fleeing lasts 6 frames per vars[11], at least 6.
                if (timer >= 6 * Math.max(1, vars[11]))
                    setState(S_CHASE);
                break;
            case S_HELD: case S_CARRIED:
                // The carrier's throw (player state 21) launches the enemy 5 px per frame up and
                // 10 px per frame ahead.
                if (state == S_CARRIED && p != null && p.isState(21))
                {
                    setState(S_AIR);                // thrown: the carrier keeps it linked until its throw ends
                    vars[3] = -5 * PX;
                    setVelocity(p.isFacingLeft() ? -10 * PX : 10 * PX, 0);
                }
                else if ((p == null || p.linked != this && p.target != this) && timer > wait)
                    setState(S_HURT);
                break;
            case S_GRAB:
                if (p == null || !p.isState(38) || p.linked != this)
                {
                    setState(S_RECOVER);
                    break;
                }
                // Without startEscape the grip deals damage after 6 * fps = 90 frames; with it, at
                // the stored time.
                if (holdTime > 0 && timer >= holdTime || holdTime == 0 && timer >= 6 * fps)
                {
                    holdTime = 0;
                    p.takeDamage(damage(), this);
                }
                break;
            case S_CRUSH:
                // Crush damage lands at timer 5, 15 and 25, a third of normal each; recovery at
                // 30.
                if (live && timer % 10 == 5 && inReach(p, 16))
                    p.takeDamage(damage() / 3, this);
                if (timer >= 30)
                    setState(S_RECOVER);
                break;
            default:
                // Other states fall back to idle after 30 frames.
                if (timer >= 30)
                    setState(S_IDLE);
                break;
        }
    }

    /** The hit frame of an attack: grab, crush, shoot or strike. */
    private void strike(Player2 p, boolean live)
    {
        attackNo++;
        if (type == T_SHOOTER || type == T_MACHINE)
        {
            if (live)
            {
                // Muzzle 16 px ahead and 24 px above the sprite origin.
                Entity s = fireProjectile(p, x + (isFacingLeft() ? -16 : 16) * PX, y + height - 24 * PX, attrs[7], attrs[6] + 8, 0);
                // Machine shots get subtype 2; damage follows the shooter, not the copy
                // fireProjectile made.
                s.attrs[12] = (short) (type == T_MACHINE ? 2 : 0);
                s.attrs[19] = (short) damage();
            }
            return;
        }
        if (!live || !inReach(p, 4) || !p.canBeHit())
            return;
        // A grabber seizes only a grounded, free, non-swinging player, who then enters state 38.
        if (type == T_GRABBER && p.linked == null && !p.isSwinging() && p.height == 0)
        {
            p.cancelAction();
            p.target = this;
            p.linked = this;
            p.setState(38);
            setState(S_GRAB);
            holdTime = 0;
            return;
        }
        // Every third boss strike becomes a crush instead.
        if (isHeavy() && attackNo % 3 == 0)
        {
            setState(S_CRUSH);
            return;
        }
        p.takeDamage(damage(), this);
    }

    private void applyFriction()
    {
        // Each frame keeps 3/4: 1024 -> 768 -> 576.
        vx = vx * 3 / 4;
        vy = vy * 3 / 4;
    }

    /** Waypoints: walk to waypoint at its speed, then on to the next one. */
    private void followPath()
    {
        Point w = waypoint;
        // A speed-0 waypoint is a jump to the next id without moving.
        if (w.speed == 0)
        {
            waypoint = Point.lookup(w.nextId);
            if (waypoint == null)
                setState(S_IDLE);
            return;
        }
        int sp = w.speed * PX;
        moveTowards(w.targetX, w.targetY, sp);
        // Path walking moves directly, without wall or hole tests.
        move();
        stop();
        faceX(w.targetX);
        anim(A_WALK, -1);
        // moveTowards snaps to the target within one step, so this exact test is reached.
        if (x == w.targetX && y == w.targetY)
        {
            // A nextId of 0 or less ends the path.
            waypoint = w.nextId > 0 ? Point.lookup(w.nextId) : null;
            if (waypoint == null)
                setState(S_IDLE);
        }
    }

    // =====================================================================================
    // behaviour: projectiles and effects

    private void updateShot()
    {
        move();
        // A shot lives 45 frames, or until it leaves the world bounds in x.
        if (timer > 45 || worldBounds[2] > worldBounds[0] && (x < worldBounds[0] || x > worldBounds[2]))
        {
            destroy();
            return;
        }
        // The shot's drawn point is tested against hurt boxes.
        int spriteY = y + height;
        if (linked == player)
        {
            for (int i = 0; i < entityCount; i++)
            {
                Entity e = entities[i];
                if (e == this || !e.canBeHit() || !inside(x, spriteY, e.hurtBox) || Math.abs(e.footY() - y) > 20 * PX)
                    continue;
                // Charged shots (kind 4) and non-enemies take 60 damage; ordinary player shots web
                // enemies instead.
                if (attrs[12] == 4 || !e.isEnemy())
                    e.takeDamage(60, player);
                else if (e.state != S_DEAD)
                {
                    e.stun(0, S_WEBBED);
                    e.alerted = true;
                    e.setFlag(0x800);
                }
                onComboHit();
                Player2.addRage(player.getSkillCost());
                destroy();
                return;
            }
            // A player shot never tests the player.
            return;
        }
        Player2 p = player;
        if (p != null && p.hp > 0 && p.canBeHit() && inside(x, spriteY, p.hurtBox) && Math.abs(p.footY() - y) <= 20 * PX)
        {
            // Enemy shots deal attrs[19], else 40.
            p.takeDamage(attrs[19] > 0 ? attrs[19] : 40, this);
            destroy();
        }
    }

    private void updateEffect()
    {
        // An effect linked to an actor other than the player follows its ground line, offset by
        // attrs[15] px.
        if (linked != null && type == T_EFFECT && linked != player)
            setPos(linked.x, linked.footY() + (attrs[15] << 8));
        // One-shot effects are removed once their anim ends.
        if (type == T_EFFECT && source != null && getAnim() >= 0 && isAnimDone())
            destroy();
    }

    // =====================================================================================
    // behaviour: props, switches, climbables, portals, catchables, talkers, pickups, hazards

    private void updateObject()
    {
        Player2 p = player;
        boolean live = p != null && p.hp > 0;
        switch (type)
        {
            case T_PROP:
                if (state == S_FLY)
                    fly();
                else if (state == S_CAUGHT && live && !p.isState(63))
                {
                    Player2.addScore(4, attrs[25] > 0 ? attrs[25] : 500);
                    setState(S_ON);
                    statusFlags = statusFlags & ~0x50 | 0x40000;
                }
                else if (state == S_HOLD && (p == null || p.linked != this && p.target != this))
                    release();
                break;
            case T_SWITCH:
                if (state == S_ON && timer == 1)
                {
                    statusFlags |= 0x40000;         // pulled: the checkpoint snapshot keeps flags, not the state
                    // The target is found by uid from attrs[15]; 0 means none.
                    Entity t = attrs[15] != 0 ? findByUid(attrs[15]) : null;
                    if (t != null)
                        t.setEvent(1);
                }
                break;
            case T_CLIMB:
                // After use a climbable stays unusable for 60 frames.
                if (state == S_WINDUP && timer >= 60)
                {
                    setState(S_IDLE);
                    anim(A_IDLE, -1);
                }
                break;
            case T_PORTAL:
                // The player enters a portal in state 2 with pending state 37, targeting it and
                // overlapping its bounds; the destination comes from player vars 9 and 10.
                if (live && p.isState(2) && p.pendingState == 37 && p.target == this && intersects(p.collisionBox, bounds))
                {
                    p.setPos(p.vars[9], p.vars[10]);
                    p.resetHeight();
                }
                break;
            case T_TALKER:
                // a running mission keeps every message box open (MessageBox), so a talker waits for its end
                if (live && p.target == this && GameScreen.messageBox == null && !dialogActive && !Player2.isInMission()
                        && (Draw.isKeyPressed(5) || Draw.isKeyPressed(11)) && distance(x, y, p.x, p.footY()) < 60)
                {
                    faceEntity(p);
                    dialogActive = true;
                    (GameScreen.messageBox = new MessageBox()).showText(2, attrs[13], -1, -1, -1, 0);
                }
                break;
            case T_COIN: case T_HEALTH: case T_RAGE:
                // Collected within 16 px in x and 12 px of ground line.
                if (live && Math.abs(p.x - x) <= 16 * PX && Math.abs(p.footY() - y) <= 12 * PX)
                {
                    int v = attrs[25] > 0 ? attrs[25] : 1;
                    // A coin worth 1 is passed as -1; health adds 100 hp per unit, capped; rage
                    // adds 10 per unit.
                    if (type == T_COIN)
                        Player2.addScore(5, v == 1 ? -1 : v);
                    else if (type == T_HEALTH)
                        p.hp = Math.min(Player2.getMaxHp(), p.hp + v * 100);
                    else
                        Player2.addRage(v * 10);
                    destroy();
                }
                break;
            case T_HAZARD:
                // Hurts every 15th frame, except while in windup; default 50 damage.
                if (state != S_WINDUP && live && timer % 15 == 0 && p.canBeHit() && Math.abs(p.x - x) <= reach() * PX
                        && Math.abs(p.footY() - y) <= 16 * PX)
                    p.takeDamage(attrs[19] > 0 ? attrs[19] : 50, this);
                break;
            case T_SWING:
                // A walking or jumping player (not heading into a portal) who overlaps starts
                // swinging, but only if the anchor exists.
                if (live && (p.isState(1) || p.isState(2) && p.pendingState != 37 && p.pendingState != 38) && intersects(p.collisionBox, bounds))
                {
                    p.anchor = Anchor.get(attrs[11]);
                    if (p.anchor != null)
                        p.setState(39);
                }
                break;
        }
    }

    /** Thrown prop: flies, hits the first hittable actor, then rests. */
    private void fly()
    {
        move();
        // Height can only rise to 0 (the ground); scale changes each frame but never drops below
        // 10 %.
        height = Math.min(0, height + vars[2]);
        attrs[10] = (short) Math.max(10, attrs[10] + vars[3]);
        refreshBoxes();
        // The rect is stretched back over this frame's move, so a fast prop does not pass over a
        // thin actor.
        int[] r = copyRect(bounds);
        if (vx > 0)
            r[0] -= vx;
        else
            r[2] -= vx;
        for (int i = 0; i < entityCount; i++)
        {
            Entity e = entities[i];
            // The target must stand within 24 px of the prop's ground line.
            if (e != this && e != player && e.canBeHit() && intersects(r, e.hurtBox) && Math.abs(e.footY() - y) <= 24 * PX)
            {
                // Default 100 damage, credited to the player.
                e.takeDamage(attrs[19] > 0 ? attrs[19] : 100, player);
                onComboHit();
                land();
                return;
            }
        }
        // Only walls and solids stop it; holes are flown over.
        if (checkCollision(collisionBox, this) < -1)
        {
            x -= vx;                                // against the street's edge or a solid: back where it was free
            y -= vy;
            land();
        }
        else if (timer > 20)
            land();
    }

    private void land()
    {
        stop();
        height = 0;
        target = null;
        setState(S_DROPPED);
        // Offset 3 from the base anim, played once.
        anim(3, 1);
    }

    /** Swing: once past the anchor or sinking, the glide lands on the anchor's line (Player2 state 47). */
    private static void playerSupport()
    {
        Player2 p = player;
        Anchor a = p.anchor;
        // In state 48 over a gap, probe steps of 16 px ahead (up to 64 px) find ground beyond; k >
        // 0 there since the current spot failed.
        if (p.state == 48 && p.setY(p.y) < 0 && p.probe(p.isFacingLeft() ? -16 * PX : 16 * PX, 0, 100, true) > 0)
            p.setX(p.x + Draw.resultX());           // let go over the gap: lands on the ground beyond it
        if (a == null || !p.isSwinging())
            return;
        // States 42..45, or 40 once past the anchor's x, turn into the glide 47.
        if (p.state >= 42 && p.state <= 45 || p.state == 40 && p.x >= a.x)
            p.setState(47);
        else if (p.state == 47 && p.y > a.y && !(barrierA != null && barrierA.attrs[5] == 1)
                && !(barrierB != null && barrierB.attrs[5] == 1))
        {
            p.setPos(p.x, a.y);
            p.anchor = null;
            p.setState(48);
        }
    }
}
