/*
 * Drives Player2 and Entity through whole frames the way GameScreen does, then checks what the
 * player's jobs and the collision, damage and targeting rules produce. setUp rebuilds the static
 * world each test touches: registry, sprite and action tables, GUI group 5, skills, powers and
 * input. It then creates the player at (100, 200) px, so every test starts from the same place.
 * Tests place actors with actor(attrs(...)) and advance with step or steps; each step sets input,
 * advances Draw's frame and runs Entity.updateAll once. Attribute positions are pixels, while x, y
 * and Anchor positions are pixels times PX.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Play through Player2 and Entity as GameScreen drives them, then the collision, damage and targeting rules. */
public class EntityTest
{
    /**
     * PX turns a pixel into the units of x, y and Anchor positions, so 600 px is 600 * 256. ANIMS
     * and FRAMES shape the test sprites, and FIRE is the key code step presses.
     */
    static final int PX = 256, ANIMS = 160, FRAMES = 4, FIRE = 11;
    Player2 p;

    /** Blank sprite: ANIMS anims of FRAMES frames, 32x48 frames standing on the origin; boxes {frameId, type}. */
    static Animation sprite(int[][] boxes)
    {
        // n is the total frame count, 160 * 4 = 640, which goes into the header low byte first:
        // (byte) 640, then (byte) (640 >> 8).
        int n = ANIMS * FRAMES;
        // A 17-byte header followed by 11 bytes per box; the bytes of a box after its third stay
        // zero.
        byte[] d = new byte[17 + 11 * boxes.length];
        byte[] head = {0, (byte) ANIMS, 0, FRAMES, 1, (byte) n, (byte) (n >> 8), 32, 0, 48, 0, -16, -1, -48, -1,
                (byte) boxes.length, 0};
        System.arraycopy(head, 0, d, 0, head.length);
        for (int i = 0; i < boxes.length; i++)
        {
            // Box i starts at 17 + 11 * i, so box 0 is at 17 and box 1 at 28. Its frame id is
            // written low byte then high byte, then the type. Frame ids count anim * FRAMES +
            // frame, so {17 * FRAMES, 1} is frame 68, anim 17's frame 0.
            int o = 17 + 11 * i;
            d[o] = (byte) boxes[i][0];
            d[o + 1] = (byte) (boxes[i][0] >> 8);
            d[o + 2] = (byte) boxes[i][1];
        }
        return new Animation(d);
    }

    @Before
    public void setUp() throws Exception
    {
        // Statics outlive a test in one JVM, so the world is cleared first and the lines below
        // rebuild what an earlier test may have changed.
        Entity.resetWorld();
        Animation a = sprite(new int[0][]);
        // Each slot of both tables points at one blank sprite, so any index within them resolves
        // to a real Animation; only slot 1 is replaced afterwards.
        GameScreen.spriteTable = new Animation[48];
        GameScreen.actionAnimTable = new Animation[20];
        for (int i = 0; i < 48; i++)
            GameScreen.spriteTable[i] = a;
        for (int i = 0; i < 20; i++)
            GameScreen.actionAnimTable[i] = a;
        // the player's sheet: the throw anim (17) carries its release box (type 1) on frame 0
        GameScreen.spriteTable[1] = sprite(new int[][] {{17 * FRAMES, 1}});
        // Cheats all off, and state 10, the in-level state GameScreenTest reaches after loading,
        // with a zero screen size and view rectangle.
        GameScreen.cheatEnabled = new boolean[16];
        GameScreen.currentState = 10;
        GameScreen.screenWidth = GameScreen.screenHeight = 0;
        GameScreen.viewRect = new int[4];
        GameScreen.messageBox = null;
        GameScreen.activeEffect = null;
        GameScreen.gameOver = false;
        // elementGroups is private, so reflection fills group 5, the GUI screen GameScreenTest
        // finds current in a level, with 40 blank elements so code reaching into that group finds
        // one at each index 0..39.
        Field f = GuiElement.class.getDeclaredField("elementGroups");
        f.setAccessible(true);
        GuiElement[] hud = new GuiElement[40];
        for (int i = 0; i < 40; i++)
            hud[i] = new GuiElement();
        ((GuiElement[][]) f.get(null))[5] = hud;
        // Skill, mission, power, cooldown and key state are reset so an earlier test's purchases
        // or held keys do not carry over.
        Player2.loadSkills();
        Player2.resetMissionState();
        Player2.resetPowers();
        Player2.cooldown = 0;
        Player2.clearInput();
        Draw.clearKeys();
        // The player stands at (100, 200) px; actors placed at x 125..180 are 25..80 px to its
        // right.
        p = (Player2) Player2.create(1, attrs(0, 0, 100, 200, 0, 1));
        p.setNoAutoAim(true);
    }

    /**
     * Builds a row of Entity.ATTR_COUNT shorts with type, id, pixel x and y, hp and anim at
     * indices 0, 1, 2, 3, 4 and 6. Every other index stays zero until a test sets it, as the
     * portal and swing tests do with index 11, the id of an Anchor.
     */
    static short[] attrs(int type, int id, int xPx, int yPx, int hp, int anim)
    {
        short[] a = new short[Entity.ATTR_COUNT];
        a[0] = (short) type;
        a[1] = (short) id;
        a[2] = (short) xPx;
        a[3] = (short) yPx;
        a[4] = (short) hp;
        a[6] = (short) anim;
        return a;
    }

    static Entity actor(short[] a)
    {
        // init with 0 and register with 1 put the actor in Entity.entities, where findById and the
        // frame updates reach it.
        Entity e = new Entity();
        e.init(0, a);
        Entity.register(e, 1);
        return e;
    }

    /** One frame with these input bits; key FIRE is pressed during it when fire is set. */
    static void step(int input, boolean fire)
    {
        // The key goes down before updateFrame and up only after updateAll, so it is held for
        // exactly this one frame.
        if (fire)
            Draw.keyEvent(FIRE, true);
        // Input bits are cleared and set afresh each call, so bits from the previous step never
        // linger.
        Player2.clearInput();
        Player2.addInput(input);
        Draw.updateFrame();
        // frameTime is written after updateFrame, so updateAll sees 66 whatever updateFrame
        // stored, and each step covers the same time.
        Draw.frameTime = 66;
        Entity.updateAll();
        if (fire)
            Draw.keyEvent(FIRE, false);
    }

    /**
     * n frames with the same input bits and fire never pressed.
     */
    static void steps(int n, int input)
    {
        for (int i = 0; i < n; i++)
            step(input, false);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void comboChainDropsAnEnemysHealthUntilItDies()
    {
        // A 100-hp thug 30 px ahead. The kill count and entity count are taken now, so what the
        // fight adds can be measured.
        Entity thug = actor(attrs(Entity.T_THUG, 1, 130, 200, 100, 0));
        int kills = RmsSaveManager.killCount, coins = Entity.entityCount;
        step(0, true);
        assertTrue("first tap starts the chain", p.state >= 13 && p.state <= 17);
        int maxCombo = 0, lowest = thug.hp;
        boolean[] seen = new boolean[20];
        // Up to 80 frames while the thug lives, with input 8192 each frame and fire again only
        // once the player is back in state 0. States 20 and above are folded into seen[0], and hp
        // must never rise from one frame to the next.
        for (int i = 0; i < 80 && thug.hp > 0; i++)
        {
            step(8192, p.state == 0);
            seen[p.state < 20 ? p.state : 0] = true;
            maxCombo = Math.max(maxCombo, Entity.comboCount);
            assertTrue("health only drops", thug.hp <= lowest);
            lowest = thug.hp;
        }
        assertTrue(thug.hp <= 0);
        assertTrue("the chain went on past its first move", seen[14]);
        assertTrue(maxCombo >= 2);
        assertTrue("hits fill the rage meter", Player2.rageMeter > 0);
        // Twenty idle frames let the deferred removal happen before findById is asked.
        steps(20, 0);
        assertNull("the dead enemy leaves", Entity.findById(1));
        assertEquals(kills + 1, RmsSaveManager.killCount);
        // coins was taken with the thug already registered, so once the thug is removed
        // entityCount can only reach it again if something new, the dropped coin, was spawned.
        assertTrue("it dropped a coin", Entity.entityCount >= coins);
    }

    @Test
    public void aBufferedAttackWaitsOutTheMoveOnceItsComboFrameIsPast()
    {
        // move 13 (anim 7) marks its frame 1 as the combo frame; the attack is buffered from frame 2
        p.animation = sprite(new int[][] {{7 * FRAMES + 1, 3}});
        p.setSource(p.animation);
        Entity thug = actor(attrs(Entity.T_THUG, 1, 130, 200, 500, 0));
        thug.takeDamage(10, p);
        p.target = thug;
        p.setState(13);
        int frame = -1;
        // Each pass records the frame before stepping, so when the loop ends, frame holds the last
        // frame move 13 showed. Input 8192 on every frame is the buffered attack, and ten frames
        // bound the wait.
        for (int i = 0; i < 10 && p.state == 13; i++)
        {
            frame = p.getFrame();
            step(8192, false);
        }
        assertEquals(14, p.state);
        // The move must run all 4 frames, so frame 3 is expected rather than a cut-over at frame
        // 1.
        assertEquals("move 13 played to its last frame", FRAMES - 1, frame);
    }

    @Test
    public void telegraphedAttackIsDodgedAndCountered()
    {
        // 500 hp keeps the thug alive through the counter; it stands 50 px ahead.
        Entity thug = actor(attrs(Entity.T_THUG, 1, 150, 200, 500, 0));
        for (int i = 0; i < 60 && !thug.isState(Entity.S_WINDUP); i++)
            step(0, false);
        assertTrue("the enemy telegraphs", thug.isState(Entity.S_WINDUP));
        // One more frame after the windup appears, so the player has time to register the threat.
        step(0, false);
        assertSame("the player is alerted", thug, p.threat);
        step(16384, false);
        assertEquals("dodge turns into a dash-counter", 23, p.state);
        // hp is read after the dodge, so only later damage could change it.
        int full = p.hp;
        for (int i = 0; i < 20 && thug.hp == 500; i++)
            step(0, false);
        assertTrue("the counter lands", thug.hp < 500);
        assertFalse(thug.isState(Entity.S_ATTACK));
        assertEquals("the telegraphed blow never lands", full, p.hp);
    }

    @Test
    public void grabbedPlayerMashesFree()
    {
        Entity grabber = actor(attrs(Entity.T_GRABBER, 1, 130, 200, 200, 0));
        for (int i = 0; i < 80 && !p.isState(38); i++)
            step(0, false);
        assertTrue("grabbed", p.isState(38));
        assertSame(grabber, p.linked);
        // FIRE stays down across the whole loop, since step(0, false) never touches keys; it is
        // released only afterwards.
        Draw.keyEvent(FIRE, true);
        for (int i = 0; i < 40 && p.isState(38); i++)
            step(0, false);
        Draw.keyEvent(FIRE, false);
        assertFalse("mashed free", p.isState(38));
        // Full health means the player broke free before the grip did any damage.
        assertEquals("before the grip hurt", Player2.getMaxHp(), p.hp);
        assertFalse(grabber.isState(Entity.S_GRAB));
    }

    @Test
    public void liftedObjectIsThrownAtAnEnemy()
    {
        // The crate is 25 px ahead and the thug 230 px ahead, so the first fire tap goes to the
        // crate, state 7.
        Entity crate = actor(attrs(Entity.T_PROP, 1, 125, 200, 0, 0));
        Entity thug = actor(attrs(Entity.T_THUG, 2, 330, 200, 300, 0));
        thug.halt();
        thug.resume();
        step(0, true);
        assertEquals("grab pull", 7, p.state);
        for (int i = 0; i < 10 && p.state != 8; i++)
            step(0, false);
        assertEquals("carrying", 8, p.state);
        assertSame(crate, p.linked);
        // hp is set back to 300 just before the throw, so the later check counts only the throw's
        // damage.
        thug.hp = 300;
        // Input 32768 while carrying lets the crate go into S_FLY.
        step(32768, false);
        assertNull("released", p.linked);
        assertTrue(crate.isState(Entity.S_FLY));
        for (int i = 0; i < 10 && crate.isState(Entity.S_FLY); i++)
            step(0, false);
        assertTrue("the throw hit", thug.hp < 300);
        assertTrue(crate.isState(Entity.S_DROPPED));
    }

    @Test
    public void switchOpensItsGate()
    {
        Entity gate = actor(attrs(Entity.T_GATE, 2, 400, 200, 0, 0));
        // A switch 60 px ahead; s[12] and s[15] both hold the gate's id, 2.
        short[] s = attrs(Entity.T_SWITCH, 1, 160, 200, 0, 0);
        s[12] = 2;
        s[15] = 2;
        Entity lever = actor(s);
        // Flag 0x400 is set while the gate is shut and must be gone once the lever is on.
        assertTrue(gate.hasFlag(0x400));
        step(0, true);
        assertEquals("walks to the lever", 12, p.state);
        for (int i = 0; i < 40 && !lever.isState(Entity.S_ON); i++)
            step(0, false);
        assertTrue("lever pulled", lever.isState(Entity.S_ON));
        // One further frame lets the gate react to the lever.
        step(0, false);
        assertFalse("gate open", gate.hasFlag(0x400));
        for (int i = 0; i < Entity.solidCount; i++)
            assertFalse(Entity.solids[i] == gate);
        assertFalse(lever.isSwitch());
    }

    @Test
    public void climbableIsClimbed()
    {
        Entity pole = actor(attrs(Entity.T_CLIMB, 1, 180, 200, 0, 0));
        step(0, true);
        assertEquals(34, p.state);
        for (int i = 0; i < 20 && !pole.isState(Entity.S_WINDUP); i++)
            step(0, false);
        assertTrue(pole.isState(Entity.S_WINDUP));
    }

    @Test
    public void portalTakesThePlayerToItsAnchor()
    {
        // Anchor 7 at (600, 220) px in world units; a[11] = 7 ties the portal to it.
        new Anchor(7, 600 * PX, 220 * PX);
        short[] a = attrs(Entity.T_PORTAL, 1, 140, 200, 0, 0);
        a[11] = 7;
        actor(a);
        step(0, true);
        assertEquals("runs into the portal", 2, p.state);
        for (int i = 0; i < 10 && p.x != 600 * PX; i++)
            step(0, false);
        assertEquals(600 * PX, p.x);
        assertEquals(220 * PX, p.y);
    }

    @Test
    public void swingAnchorCarriesThePlayerToItsLanding()
    {
        new Anchor(3, 400 * PX, 260 * PX);
        short[] a = attrs(Entity.T_SWING, 1, 140, 200, 0, 0);
        a[11] = 3;
        actor(a);
        // hintDirection is static, so it is zeroed here, as in coinsAreCollected, before walking
        // with input 1.
        GameScreen.hintDirection = 0;
        boolean swung = false;
        for (int i = 0; i < 10 && !swung; i++)
        {
            step(1, false);
            swung = p.isSwinging();
        }
        assertTrue("the anchor starts the swing", swung);
        // 200 idle frames bound the swing, and the landing y must equal the anchor's 260 * PX
        // exactly.
        steps(200, 0);
        assertFalse(p.isSwinging());
        assertEquals("landed on the anchor's line", 260 * PX, p.y);
    }

    @Test
    public void coinsAreCollected()
    {
        // A coin 50 px ahead; up to 15 frames walking with input 1 until findById no longer finds
        // it.
        Entity coin = actor(attrs(Entity.T_COIN, 1, 150, 200, 0, 0));
        int before = RmsSaveManager.levelCoins;
        GameScreen.hintDirection = 0;
        for (int i = 0; i < 15 && Entity.findById(1) != null; i++)
            step(1, false);
        assertNull(Entity.findById(1));
        assertEquals(before + 1, RmsSaveManager.levelCoins);
        // A collected coin is both unregistered and disabled.
        assertTrue(coin.isDisabled());
    }

    @Test
    public void deathSetsGameOver()
    {
        // A brute 30 px ahead of a player left with 30 hp; up to 150 frames for it to finish the
        // player, ending in state 4 and gameOver.
        actor(attrs(Entity.T_BRUTE, 1, 130, 200, 100, 0));
        p.hp = 30;
        for (int i = 0; i < 150 && !GameScreen.gameOver; i++)
            step(0, false);
        assertTrue(p.hp <= 0);
        assertEquals(4, p.state);
        assertTrue(GameScreen.gameOver);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void collisionClassifiesGroundHolesWallsAndSolids()
    {
        // Ten ints for walkCount 2, five per area. The box at x 10..20, y 200..210 px is plain
        // ground (0) and the one at x 510..520 reads as a hole (-1). A box at y 320..330 is off
        // the walk areas, and one at x 990..1010 crosses the 1000 px world bound; both count as
        // walls (-2).
        Entity.walkAreas = new int[] {0, 100 * PX, 1000 * PX, 300 * PX, 0, 500 * PX, 150 * PX, 600 * PX, 250 * PX, -1};
        Entity.walkCount = 2;
        Entity.worldBounds = new int[] {0, 0, 1000 * PX, 400 * PX};
        assertEquals(0, Entity.checkCollision(new int[] {10 * PX, 200 * PX, 20 * PX, 210 * PX}, p));
        assertEquals("hole", -1, Entity.checkCollision(new int[] {510 * PX, 200 * PX, 520 * PX, 210 * PX}, p));
        assertEquals("off the walk area: a wall", -2, Entity.checkCollision(new int[] {10 * PX, 320 * PX, 20 * PX, 330 * PX}, p));
        assertEquals("world edge", -2, Entity.checkCollision(new int[] {990 * PX, 200 * PX, 1010 * PX, 210 * PX}, p));
        // The gate at (300, 200) px is solid: a box overlapping it reports -2 and leaves the gate
        // in currentGround.
        Entity gate = actor(attrs(Entity.T_GATE, 1, 300, 200, 0, 0));
        assertEquals("solid", -2, Entity.checkCollision(new int[] {295 * PX, 195 * PX, 305 * PX, 202 * PX}, p));
        assertSame(gate, Entity.currentGround);
        // sliding: blocked along x by the gate, still moves along y
        p.place(270 * PX, 200 * PX, 0);
        p.setVelocity(20 * PX, 4 * PX);
        p.applyMotion(p);
        assertEquals(270 * PX, p.x);
        assertEquals(204 * PX, p.y);
        assertEquals("blocked on the right", 16, Entity.findBlockedSide(p, 40, true));
        p.place(300 * PX, 200 * PX, 0);
        // From x 300, probing 30 px left finds free ground, returns 1 and leaves -30 * PX in
        // Draw.resultX.
        assertEquals("probe finds free ground to the left", 1, p.probe(-30 * PX, 0, 100, true));
        assertEquals(-30 * PX, Draw.resultX());
    }

    @Test
    public void damageStaggersLaunchesAndKills()
    {
        Entity thug = actor(attrs(Entity.T_THUG, 1, 300, 200, 100, 0));
        // The boss is created with hp 0 in its attributes, yet its maximum is 1000, so 200 damage
        // leaves 800.
        Entity boss = actor(attrs(Entity.T_BOSS, 2, 500, 200, 0, 0));
        thug.takeDamage(30, p);
        assertEquals(70, thug.hp);
        assertTrue(thug.isStaggered());
        thug.takeDamage(30, Entity.spawnEffect(0, 0, -1, -1, 1, 100));
        // Whether a hit launches depends on the attacker's state: the player goes to state 17 and
        // the thug is set back to idle first.
        p.setState(17);
        thug.setState(Entity.S_IDLE);
        thug.takeDamage(10, p);
        assertTrue("heavy moves launch", thug.isLaunched());
        boss.takeDamage(200, p);
        assertFalse("a boss is never launched", boss.isLaunched());
        assertEquals(800, boss.hp);
        // Counts are taken just before the killing blow, so the kill and the spawns it causes are
        // measured alone.
        int kills = RmsSaveManager.killCount, n = Entity.entityCount;
        thug.takeDamage(100, p);
        assertTrue(thug.isDead());
        assertFalse("dead actors take no hits", thug.canBeHit());
        assertEquals(kills + 1, RmsSaveManager.killCount);
        assertTrue("loot and sparks spawned", Entity.entityCount > n);
        // remove only marks the thug; it stays in entities until updateAll runs.
        thug.remove();
        boolean listed = false;
        for (int i = 0; i < Entity.entityCount; i++)
            listed |= Entity.entities[i] == thug;
        assertTrue("removal waits for the end of the frame", listed);
        Entity.updateAll();
        assertNull(Entity.findById(1));
        assertTrue("boss health shows on the HUD", boss.hasFlag(16));
        assertEquals(1000, Entity.getMaxHealth(boss));
    }

    @Test
    public void boughtDamageSkillsAddToTheHits()
    {
        // Bits 6, 8 and 9 are loaded, then the saved mask is zeroed; the bonuses still count
        // because loadSkills has already read them.
        RmsSaveManager.unlockedSkills = 1 << 6 | 1 << 8 | 1 << 9;
        Player2.loadSkills();
        RmsSaveManager.unlockedSkills = 0;
        Entity thug = actor(attrs(Entity.T_THUG, 1, 130, 200, 200, 0));
        // comboCount 21 is past 20, so the hit is raised by half: (30 + 10 + 20) * 1.5 = 90,
        // leaving 110 of 200.
        Entity.comboCount = 21;
        step(0, true);
        assertEquals(13, p.state);
        for (int i = 0; i < 20 && thug.hp == 200; i++)
            step(0, false);
        assertEquals("30, +10 and +20, then half again past 20 hits", 200 - 90, thug.hp);
    }

    @Test
    public void playerIsHitOnlyWhenInReachAndHittable()
    {
        // A shooter 150 px away; up to 120 frames for a shot to land.
        Entity shooter = actor(attrs(Entity.T_SHOOTER, 1, 250, 200, 100, 0));
        int full = p.hp;
        for (int i = 0; i < 120 && p.hp == full; i++)
            step(0, false);
        assertTrue("shots reach the player", p.hp < full);
        assertTrue(shooter.isEnemy());
        // Health is restored before checking that state 17 makes the player unhittable.
        p.hp = full;
        p.setState(17);
        assertFalse("the heavy web move is untouchable", p.canBeHit());
    }

    @Test
    public void targetingPrefersWhatIsAheadAndSkipsTheUnusable()
    {
        // Around the player at (100, 200): one thug 80 px right, another 90 px left, a prop 60 px
        // below and a coin 10 px right.
        Entity ahead = actor(attrs(Entity.T_THUG, 1, 180, 200, 100, 0));
        Entity behind = actor(attrs(Entity.T_THUG, 2, 10, 200, 100, 0));
        Entity below = actor(attrs(Entity.T_PROP, 3, 100, 260, 0, 0));
        actor(attrs(Entity.T_COIN, 4, 110, 200, 0, 0));
        p.faceRight();
        assertSame(ahead, Entity.findTarget(p, true));
        assertSame(behind, Entity.findFacingTarget(p));
        assertSame(below, Entity.findTargetInDirection(p, 64, true));
        assertSame(ahead, Entity.findNearestEnemy(p, true));
        // Flag 0x40000 makes an actor untargetable; each step below takes one candidate away to
        // show the next choice.
        ahead.setFlag(0x40000);
        assertSame("untargetable is skipped", below, Entity.findTarget(p, true));
        below.setFlag(0x40000);
        assertSame("behind counts double but still counts", behind, Entity.findTarget(p, true));
        // With behind dead and the other two flagged, only the coin is left, and it is no target.
        behind.hp = 0;
        assertNull("dead enemies and coins are no targets", Entity.findTarget(p, true));
        p.faceLeft();
        ahead.clearFlag(0x40000);
        Entity.acquireTarget(p);
        assertNull("nothing alive ahead", p.target);
        // registry order: player, level actors by id, runtime actors
        Entity mid = actor(attrs(Entity.T_PROP, 2, 0, 0, 0, 0));
        assertSame(p, Entity.entities[0]);
        // From index 1 on, each actor with an id in 0..5999 must follow one whose id is
        // non-negative and no greater; ids outside that range are not checked.
        for (int i = 2; i < Entity.entityCount; i++)
        {
            Entity a = Entity.entities[i - 1], b = Entity.entities[i];
            if (b.id >= 0 && b.id < 6000)
                assertTrue(a.id >= 0 && a.id <= b.id);
        }
        assertNotNull(mid);
    }
}
