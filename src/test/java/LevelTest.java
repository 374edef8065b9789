/*
 * Drives whole levels headlessly, frame by frame: helpers load a level through the loading state,
 * can skip its intro, place the player at pixel positions and feed keys, pointer events and fire
 * presses. Tests then check player state codes, entity health and flags, mission ids and text on
 * screen. Positions are fixed-point with PX units per pixel, so every placement and position check
 * multiplies or divides by PX. put, hold and the tests act on the player p that play caches, so
 * play must run first. Script tests swap GameScreen.mapTiles and mapOffsets for tracks built by
 * track() and start them with playTrack.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Play and scripted scenes through GameScreen as the game joins them: a level loaded by id through the loading screen,
 * frames of step + paint (GameHost), keys and the pointer. The Entity rules themselves are EntityTest's.
 */
public class LevelTest
{
    /**
     * Fixed-point units per pixel: put(160, 256) stores x = 160 * 256 = 40960, and p.x / PX turns
     * a position back into pixels for messages.
     */
    static final int PX = 256;
    /**
     * The level's player, cached by play; tests that reload a level assign it again from
     * Entity.player.
     */
    Player2 p;

    /**
     * Runs before every test, and once more inside aClosedGateAndAWallHold before it loads a
     * second level, so static state one run leaves behind can't leak into the next.
     */
    @Before
    public void boot()
    {
        GameHost.boot();
        GameScreen.touchMode = 0;
        GameScreen.playCount = 0;
        GameScreen.previousState = 0;
        // Releases any key a previous test left held, so the first hold or key starts from an idle
        // keyboard.
        Draw.clearKeys();
    }

    /** Level n through the loading screen (state 3) into state 10. */
    void play(int n)
    {
        GameScreen.currentLevelId = n;
        GameScreen.nextStateCode = 10;
        // The pending state 3 is the loading screen; nextStateCode tells it to go on to play state
        // 10 once currentLevelId is loaded.
        GameScreen.setPendingState(3);
        // Fails the test unless GameHost.reach reports state 10, called with 20 as its bound, so a
        // level that never finishes loading stops here.
        assertTrue(GameHost.reach(10, 20));
        // One frame in state 10 before Entity.player is read.
        GameHost.frame();
        p = Entity.player;
    }

    /** Level n with its intro skipped: the tutorial script runs. */
    void playSkipped(int n)
    {
        play(n);
        // The tests that use this helper expect the tutorial script to be running afterwards; the
        // two frames let the skip take effect first.
        GameScreen.skipCinematic();
        GameHost.frames(2);
    }

    /**
     * Presses key k for n frames, then releases it and runs one more frame so the release is
     * stepped too; a movement key moves the player for about n frames.
     */
    static void hold(int k, int n)
    {
        Draw.keyEvent(k, true);
        GameHost.frames(n);
        Draw.keyEvent(k, false);
        GameHost.frame();
    }

    /** The player stands at x,y px, idle. */
    void put(int x, int y)
    {
        p.setPos(x * PX, y * PX);
        // Height and target are reset as well, so a jump height or target left over from earlier
        // play doesn't carry into the new spot.
        p.resetHeight();
        p.target = null;
        // One frame lets the new position reach the draw coordinates and collision box that
        // callers read next.
        GameHost.frame();
    }

    /** The level's wave (script 3) starts and its page is read: the enemies it brought. */
    static List<Entity> wave()
    {
        // Any open dialog is dropped first so it can't hold up the wave script that starts next.
        GameScreen.activeDialog = null;
        // Script ids map to track indexes through Cinematic.indexOfId; id 3 is the wave script in
        // every level these tests use it on.
        GameScreen.playTrack(Cinematic.indexOfId(3), true);
        GameHost.frames(3);
        read();
        GameHost.frames(3);
        List<Entity> w = new ArrayList<Entity>();
        // Only enemies with a negative id are collected, so the enemies placed in the level, which
        // findById reaches by their positive ids, are left out.
        for (int i = 0; i < Entity.entityCount; i++)
            if (Entity.entities[i].isEnemy() && Entity.entities[i].id < 0)
                w.add(Entity.entities[i]);
        return w;
    }

    /** Reads the script's dialog to its end with fire. */
    static void read()
    {
        // At most 90 fire presses, so a dialog that never closes fails the assert below and
        // doesn't hang the test.
        for (int i = 0; i < 90 && GameScreen.activeDialog != null; i++)
            GameHost.key(5);
        assertNull(GameScreen.activeDialog);
    }

    // ---------------------------------------------------------------- play

    @Test
    public void theLevelShowsThePlayer()
    {
        // Loops over levels 0 to 5, the same six levels everyLevelTrackParsesWithTheOpcodeLengths
        // walks.
        for (int n = 0; n < 6; n++)
        {
            play(n);
            assertNotNull("level " + n, p);
            // The player must sit in slot 0 of the entity array.
            assertSame(p, Entity.entities[0]);
            assertTrue(Entity.entityCount > 6);
            // Layer 4 must be at least 240 px wide and exactly 320 px high, the screen size the
            // draw checks below assume.
            assertTrue("tiles", MediaPlayerManager.getLayerWidth(4) >= 240 && MediaPlayerManager.getLayerHeight(4) == 320);
            assertTrue("on screen", p.drawX >= 0 && p.drawX < 240 && p.drawY > 0 && p.drawY <= 320);
            // A zero from checkCollision means the player starts without overlapping any other
            // entity.
            assertEquals(0, Entity.checkCollision(p.collisionBox, p));
        }
    }

    @Test
    public void movesInEightDirectionsWithKeysAndThePointer()
    {
        playSkipped(4);
        // arrows and the keypad: right, left, down, up, then 3/9/7/1 for the diagonals
        int[][] keys = {{4, 1, 0}, {3, -1, 0}, {2, 0, 1}, {1, 0, -1}, {9, 1, -1}, {15, 1, 1}, {13, -1, 1}, {7, -1, -1}};
        // Each row is {key code, expected sign of the x change, expected sign of the y change};
        // row {9, 1, -1}, for example, needs x to rise and y to fall after the key is held for 4
        // frames.
        for (int i = 0; i < keys.length; i++)
        {
            // Every key starts from the same idle spot, so the sign of the change comes from that
            // key alone.
            put(160, 256);
            hold(keys[i][0], 4);
            int dx = p.x - 160 * PX, dy = p.y - 256 * PX;
            assertTrue("key " + keys[i][0] + " " + dx / PX + "," + dy / PX + " st " + p.state, Integer.signum(dx) == keys[i][1] && Integer.signum(dy) == keys[i][2]);
            // The extra frames let the walk come to rest before the next put.
            GameHost.frames(3);
        }
        // the pointer held above-left of the player walks that way
        put(160, 256);
        int sx = p.drawX, sy = p.drawY;
        // Pointer code 0 and, after six frames, code 2 at one point 60 px left of and above the
        // player's drawn position; both x and y must end lower.
        GameScreen.pointer(0, sx - 60, sy - 60);
        GameHost.frames(6);
        GameScreen.pointer(2, sx - 60, sy - 60);
        GameHost.frame();
        assertTrue(p.x < 160 * PX && p.y < 256 * PX);
    }

    @Test
    public void comboChainDropsTheThugsHealthUntilItDies()
    {
        playSkipped(0);
        Entity thug = Entity.findById(5);
        put(thug.x / PX - 30, thug.y / PX);
        boolean[] seen = new boolean[20];
        int hp = thug.hp;
        // At most 120 presses; the loop stops as soon as the thug's health drops to 0 or below.
        for (int i = 0; i < 120 && thug.hp > 0; i++)
        {
            GameHost.key(5);
            // States 20 and above are folded into slot 0, so the array only records the combo's
            // low state codes.
            seen[p.state < 20 ? p.state : 0] = true;
            // The thug's health must never rise between presses.
            assertTrue(thug.hp <= hp);
            hp = thug.hp;
        }
        assertTrue(thug.hp <= 0);
        assertTrue("combo past its first move", seen[13] && seen[14]);
    }

    /** The player beside thug id, the frame after it starts to wind up. */
    Entity windUp(int id)
    {
        Entity thug = Entity.findById(id);
        // 34 px left of the thug at its foot line, close enough for the thug to start its wind-up
        // within the 90 frames below.
        put(thug.x / PX - 34, thug.footY() / PX);
        for (int i = 0; i < 90 && !thug.isState(Entity.S_WINDUP); i++)
            GameHost.frame();
        assertTrue("the thug winds up", thug.isState(Entity.S_WINDUP));
        // One frame past the wind-up's start, so the key pressed next meets the telegraphed blow.
        GameHost.frame();
        return thug;
    }

    @Test
    public void telegraphedBlowIsDodgedAndCountered()
    {
        playSkipped(0);
        Entity thug = windUp(5);
        int hp = p.hp, thugHp = thug.hp;
        GameHost.key(17);                           // '#'
        // Either state 23 or 33 counts, since the dodge may have turned into the counter by now.
        assertTrue("dodge into the counter", p.isState(23) || p.isState(33));
        GameHost.frames(20);
        assertTrue("the counter lands", thug.hp < thugHp);
        // The player's health is unchanged: the blow was dodged.
        assertEquals(hp, p.hp);
    }

    @Test
    public void grabbedPlayerMashesFree()
    {
        playSkipped(1);
        Entity grabber = Entity.findById(4);
        put(grabber.x / PX - 30, grabber.footY() / PX);
        // Waits up to 120 frames, from 30 px left of the grabber, for the grab state 38.
        for (int i = 0; i < 120 && !p.isState(38); i++)
            GameHost.frame();
        assertTrue("grabbed", p.isState(38));
        // Up to 60 fire presses, stopping as soon as the player leaves state 38.
        for (int i = 0; i < 60 && p.isState(38); i++)
            GameHost.key(5);
        assertFalse("mashed free", p.isState(38));
        assertTrue(p.hp > 0);
    }

    @Test
    public void crateIsLiftedAndThrown()
    {
        playSkipped(0);
        Entity crate = Entity.findById(4);
        // 22 px right of the crate, turned towards it by direction 1, so the fire press below
        // lifts it.
        put(crate.x / PX + 22, crate.footY() / PX);
        p.setDirection(1);                          // facing the street's left end
        GameHost.key(5);
        for (int i = 0; i < 20 && !p.isState(8); i++)
            GameHost.frame();
        // One frame after state 8 appears, so the link and the crate's height are in place before
        // the asserts.
        GameHost.frame();
        assertTrue("carrying", p.isState(8));
        assertSame(crate, p.linked);
        // Height is negative above the ground, so below -40 px, that is -10240 units, means the
        // crate is raised more than 40 px.
        assertTrue("held overhead " + crate.height / PX, crate.height < -40 * PX);
        GameHost.key(5);
        GameHost.frames(3);
        assertNull("thrown", p.linked);
        GameHost.frames(20);
        assertTrue(crate.isState(Entity.S_DROPPED));
        // A first collision-box value of 0 or more means the thrown crate ended at or right of the
        // level's left edge.
        assertTrue("it lands in the street " + crate.x / PX, crate.collisionBox[0] >= 0);
    }

    @Test
    public void leverOpensTheGateAsTheTutorialAsks()
    {
        playSkipped(0);
        assertEquals("tutorial: the lever", 9, Player2.missionId);
        assertNotNull("its hint", GameScreen.activeDialog);
        // Anchor bit 32 must be set on the hint sprite.
        assertTrue(Player2.hintSprite != null && (Player2.hintSprite.anchor & 32) != 0);
        Entity gate = Entity.findById(3);
        // Flag 0x400 on the gate is what this test treats as shut; it must clear once the lever is
        // pulled.
        assertTrue(gate.hasFlag(0x400));
        pullTheLever();
        assertTrue("lever pulled", Entity.findById(2).isState(Entity.S_ON));
        assertFalse("gate open", gate.hasFlag(0x400));
        assertFalse(Player2.missionId == 9);
        assertEquals("the script goes on: the rage tutorial", 5, Player2.missionId);
    }

    void pullTheLever()
    {
        // A fixed spot by the lever in level 0; only level-0 tests call this helper.
        put(470, 220);
        GameHost.key(5);
        // Waits up to 120 frames for mission 5, which the script sets after the lever, so callers
        // find the script already moved on.
        for (int i = 0; i < 120 && Player2.missionId != 5; i++)
            GameHost.frame();
    }

    @Test
    public void poleIsClimbed()
    {
        playSkipped(1);
        Entity pole = Entity.findById(6);
        // 24 px left of the pole and 6 px below its foot line, where fire starts the climb.
        put(pole.x / PX - 24, pole.footY() / PX + 6);
        GameHost.key(5);
        boolean climbed = false;
        // The frame runs in the loop's update, after each check, so state is read once per frame
        // and the loop ends on the first climb state from 34 to 36.
        for (int i = 0; i < 20 && !climbed; i++, GameHost.frame())
            climbed = p.state >= 34 && p.state <= 36;
        assertTrue(climbed);
        GameHost.frames(20);
        int x = p.x;
        // Key 3 lowers x, as in the direction table of
        // movesInEightDirectionsWithKeysAndThePointer, so a smaller x shows the player walks
        // again.
        hold(3, 6);
        assertTrue("walks on after the climb", p.x < x);
    }

    @Test
    public void webAnchorSwingsThePlayerOverTheGap()
    {
        playSkipped(3);
        put(340, 256);
        // Right is held until the swing starts, for at most 30 frames.
        Draw.keyEvent(4, true);
        boolean swung = false;
        for (int i = 0; i < 30 && !swung; i++, GameHost.frame())
            swung = p.isSwinging();
        Draw.keyEvent(4, false);
        assertTrue(swung);
        Draw.keyEvent(5, true);                     // hold the web
        // Fire is held for as long as the swing lasts, at most 200 frames.
        for (int i = 0; i < 200 && p.isSwinging(); i++)
            GameHost.frame();
        Draw.keyEvent(5, false);
        assertTrue("across the gap " + p.x / PX + "," + p.y / PX + " st " + p.state, p.x >= 458 * PX);
        // The landing y must be exactly 256 px, the row the swing started from.
        assertEquals(256 * PX, p.y);
    }

    @Test
    public void theWebAnchorCatchesThePlayerAfterACounter()
    {
        playSkipped(3);
        // Thug 6 in level 3 is made to wind up so the counter below runs before the web anchor is
        // used.
        windUp(6);
        GameHost.key(17);                           // '#': dodge and counter
        GameHost.frames(30);
        put(340, 256);
        // Walks right from the same spot as webAnchorSwingsThePlayerOverTheGap; the swing must
        // still start after the counter's states.
        hold(4, 10);
        assertTrue("swinging", p.isSwinging());
    }

    @Test
    public void aClosedGateAndAWallHold()
    {
        playSkipped(1);
        Entity.findById(5).destroy();               // no shooter's hit to end a stall
        put(720, 217);
        hold(1, 3);                                 // up the passage to the shut gate; the falling cargo waits behind it
        GameHost.key(5);
        GameHost.frames(40);
        // 205 px is the gate's line; a y still at or below it, as y grows, means the gate held
        // after 40 frames.
        assertTrue("not past the gate " + p.y / PX, p.y >= 205 * PX);
        int y = p.y;
        hold(2, 4);
        assertTrue("and walks on", p.y > y);

        // A fresh boot so the second half loads level 2 from clean static state.
        boot();
        playSkipped(2);
        put(540, 260);                              // the lab's end, the vault behind its wall
        List<Entity> w = wave();
        // Exactly two enemies, and every one must appear left of 560 px, the vault side of the lab
        // wall.
        assertEquals(2, w.size());
        for (Entity e : w)
            assertTrue("the wave comes on the lab's side " + e.x / PX, e.x < 560 * PX);
    }

    @Test
    public void aSwingLetGoOverTheGapLandsBeyondIt()
    {
        playSkipped(3);
        put(392, 256);
        hold(1, 8);                                 // into the web anchor without holding fire: a short swing
        GameHost.frames(10);
        // Ten frames after the swing, x must be past 450 px.
        assertTrue("past the gap " + p.x / PX, p.x >= 450 * PX);
        int x = p.x;
        hold(4, 4);
        assertTrue("and walks on", p.x > x);
    }

    @Test
    public void doorTakesThePlayerIntoTheVault()
    {
        playSkipped(2);
        assertEquals("tutorial: the door", 16, Player2.missionId);
        put(250, 260);
        GameHost.key(5);
        // At most 30 frames for the door to move the player to 640 px or beyond, the vault side.
        for (int i = 0; i < 30 && p.x < 640 * PX; i++)
            GameHost.frame();
        assertTrue("in the vault", p.x >= 640 * PX);
        // Using the door ends the door tutorial; mission id -1 means no mission is running.
        assertEquals(-1, Player2.missionId);
        Entity back = Entity.findById(3);
        for (int use = 0; use < 2; use++)           // the door back, then the first door again
        {
            // First round: 10 px right of the back door and 30 px above its y; second round: the
            // first door again at 250, 260.
            put(use == 0 ? back.x / PX + 10 : 250, use == 0 ? back.y / PX - 30 : 260);
            GameHost.key(5);
            GameHost.frames(30);
        }
        // The round trip must leave the player exactly at 740, 250 px, the same spot each time the
        // first door is used.
        assertEquals("the vault again", 740 * PX, p.x);
        assertEquals(250 * PX, p.y);
    }

    @Test
    public void rageSpecialFromTheKeyAndFromTheHudButton()
    {
        playSkipped(4);
        assertEquals("tutorial: the special", 5, Player2.missionId);
        // The special tutorial starts with the rage meter full.
        assertEquals(Player2.getRageMax(), Player2.rageMeter);
        GameHost.key(16);                           // '*'
        GameHost.frame();
        // States 58 to 62 are the special's states; using it empties the meter and ends mission 5.
        assertTrue(p.state >= 58 && p.state <= 62);
        assertEquals(0, Player2.rageMeter);
        assertEquals(-1, Player2.missionId);
        GameHost.frames(60);
        // The meter is refilled so the HUD button can fire the special a second time.
        Player2.addRage(Player2.getRageMax());
        GameHost.frames(2);
        int[] r = GuiElement.getElement(25).hitRect;
        // Taps ((r[0] + r[2]) >> 1, (r[1] + r[3]) >> 1), since + binds tighter than >>; r = {200,
        // 280, 240, 320} would give (220, 300).
        GameHost.tap(r[0] + r[2] >> 1, r[1] + r[3] >> 1);
        GameHost.frame();
        assertTrue("the HUD button unleashes", p.state >= 58 && p.state <= 62);
    }

    @Test
    public void coinsRaiseTheHudCounter() throws Exception
    {
        playSkipped(0);
        int coins = RmsSaveManager.levelCoins;
        put(130, 240);
        // Walking right from 130, 240 for 8 frames picks up exactly one coin.
        hold(4, 8);
        assertEquals(coins + 1, RmsSaveManager.levelCoins);
        // The HUD element's text field is private, so it is read through reflection; with 3 coins
        // before, element 2 must show "4".
        Field f = GuiElement.class.getDeclaredField("text");
        f.setAccessible(true);
        assertEquals(String.valueOf(coins + 1), f.get(GuiElement.getElement(2)));
    }

    @Test
    public void deathSetsGameOver()
    {
        playSkipped(0);
        die();
        assertTrue(p.hp <= 0);
    }

    @Test
    public void aLiftedEnemyIsThrownAndHurtNotLiftedAgainInPlace()
    {
        playSkipped(0);
        Entity thug = Entity.findById(5);
        put(thug.x / PX - 10, thug.footY() / PX);
        int hp = thug.hp;
        for (int i = 0; i < 6 && thug.hp == hp; i++)
            hold(3, 3);
        assertTrue("thrown, it lands hurt", thug.hp < hp);
        assertTrue(thug.x < p.x + 10 * PX);
    }

    @Test
    public void aTalkerSpeaksOutsideAMissionAndFireClosesItsPage()
    {
        playSkipped(1);
        Entity t = Entity.findById(1);
        put(t.x / PX + 20, t.footY() / PX);
        GameHost.key(5);
        assertNull("a mission runs: its pages stay open, so the talker waits", GameScreen.messageBox);
        Player2.resetMissionState();
        GameScreen.activeDialog = null;
        put(t.x / PX + 20, t.footY() / PX);
        GameHost.key(5);
        assertNotNull(GameScreen.messageBox);
        for (int i = 0; i < 60 && GameScreen.messageBox != null; i++)
            GameHost.key(5);
        assertNull(GameScreen.messageBox);
    }

    // ---------------------------------------------------------------- level flow

    /** Beaten by the level-0 thug at low health: the game-over dialog (focus on its second choice). */
    void die()
    {
        Entity thug = Entity.findById(5);
        put(thug.x / PX - 30, thug.footY() / PX);
        // Health 1 lets the thug's next hit end the run; the loop waits up to 200 frames for the
        // dialog stack.
        p.hp = 1;
        for (int i = 0; i < 200 && !GuiElement.stackActive; i++)
            GameHost.frame();
        assertTrue(GameHost.shows("GAME OVER"));
    }

    @Test
    public void dieThenRetryFromTheCheckpoint()
    {
        playSkipped(0);
        int x = p.x, y = p.y;
        // The lever is pulled after the checkpoint, so the retry must shut the gate again.
        pullTheLever();                             // after the checkpoint: undone by the retry
        // The thug's health is set to 40 here so the retry can be seen to restore it to 100.
        Entity.findById(5).hp = 40;                 // and so is the thug's damage
        die();
        // Key 1 moves the focus from the second choice to YES; fire then confirms.
        GameHost.key(1);                            // YES
        GameHost.key(5);
        assertTrue(GameHost.reach(10, 20));
        GameHost.frames(12);
        // p is read again from Entity.player so the checks below test the player the retry left in
        // play.
        p = Entity.player;
        assertFalse(GuiElement.stackActive);
        assertTrue(p.hp > 0);
        assertEquals(x, p.x);
        assertEquals(y, p.y);
        assertEquals("the thug is back, unhurt", 100, Entity.findById(5).hp);
        // The score for these arguments must now be 2500, with the continue counted.
        assertEquals("the tally counts the continue", 2500, Player2.computeScore(1, -1));
        assertTrue("the gate is shut again", Entity.findById(3).hasFlag(0x400));
        pullTheLever();
        assertEquals("the lever pulls again, the rage tutorial follows", 5, Player2.missionId);
        GameHost.key(16);
        GameHost.frame();
        assertTrue(p.state >= 58 && p.state <= 62);
    }

    @Test
    public void dieThenGiveUpToTheMap()
    {
        playSkipped(0);
        die();
        // The dialog opens with focus on its second choice, NO, so fire alone gives up and the
        // game goes to state 22.
        GameHost.key(5);                            // NO: give up
        assertTrue(GameHost.reach(22, 20));
    }

    @Test
    public void pauseAndResumeKeepTheHud()
    {
        playSkipped(0);
        int x = p.x;
        // Key 18 is the HUD pause; state 7 is the pause menu.
        GameHost.key(18);                           // the HUD's pause
        assertTrue(GameHost.reach(7, 10));
        GameHost.frames(3);
        assertTrue(GameHost.shows("RESUME"));
        GameHost.key(5);
        assertTrue(GameHost.reach(10, 10));
        GameHost.frame();
        // Back in play, the HUD screen is 5 again and the player is the same object at the same x.
        assertEquals(5, GuiElement.currentScreen);
        assertSame(p, Entity.player);
        assertEquals(x, p.x);
    }

    @Test
    public void quitTheLevelAfterConfirming()
    {
        playSkipped(0);
        GameHost.key(18);
        assertTrue(GameHost.reach(7, 10));
        GameHost.frames(2);
        // Three presses of key 2 move focus from RESUME past help and checkpoint to quit.
        for (int i = 0; i < 3; i++)
            GameHost.key(2);                        // resume, help, checkpoint, quit
        GameHost.key(5);
        GameHost.frames(3);
        assertTrue(GameHost.shows("Quit this level?"));
        GameHost.key(1);                            // YES
        GameHost.key(5);
        assertTrue(GameHost.reach(5, 20));
        // Quitting goes to state 5 and unloads the level.
        assertFalse(GameScreen.levelLoaded);
    }

    @Test
    public void finishALevelThenTallyRankAndTheMapWithTheNextLevelOpen()
    {
        playSkipped(0);
        // Coins are zeroed so the later check of at least 50 can only come from this level's
        // reward.
        RmsSaveManager.totalCoins = 0;
        // Setting the flag directly has the same effect as the end script's event 6; the host
        // reaches tally state 16.
        GameScreen.exitRequested = true;            // what the end script's event 6 does
        assertTrue(GameHost.reach(16, 5));
        GameHost.frames(60);
        GameHost.key(5);
        // One fire press leaves the tally for state 24; another, after 60 frames, opens the skill
        // offer.
        assertTrue(GameHost.reach(24, 20));
        GameHost.frames(60);
        GameHost.key(5);
        GameHost.frames(10);
        assertTrue("the medal coins buy a skill: the offer", GuiElement.stackActive && RmsSaveManager.totalCoins >= 50);
        // Key 2 moves focus from the shop to the map before fire.
        GameHost.key(2);                            // the map, not the shop
        GameHost.key(5);
        assertTrue(GameHost.reach(22, 20));
        assertEquals(1, GameScreen.levelProgress);

        // levelProgress is zeroed in memory and the player dropped; boot must bring progress back
        // to 1, so it comes from saved data.
        GameScreen.levelProgress = 0;               // the program starts again and continues
        Entity.player = null;
        GameScreen.boot();
        assertEquals(1, GameScreen.levelProgress);
        GameHost.pick(0);
        assertTrue(GameHost.reach(22, 10));
    }

    // ---------------------------------------------------------------- scenes and waves

    @Test
    public void introDialogPagesAdvanceWithFire()
    {
        play(0);
        assertNotNull(GameScreen.activeDialog);
        assertFalse("a cutscene: no control", Entity.controlEnabled);
        int x = p.x;
        GameHost.frames(40);
        assertTrue(GameHost.shows("The city streets."));
        // A cinematic time of 1 shows the script stopped to wait on the open page.
        assertEquals("the script waits for the page", 1, GameScreen.cinematic.time);
        GameHost.key(5);
        GameHost.frames(3);
        assertNull("page closed", GameScreen.activeDialog);
        // Up to 80 frames for the next page to open; by then the camera must have panned past 300
        // px.
        for (int i = 0; i < 80 && GameScreen.activeDialog == null; i++)
            GameHost.frame();
        assertTrue("the camera panned", GameScreen.cameraX > 300 * PX);
        GameHost.frames(60);
        assertTrue(GameHost.shows("A gate bars the yard"));
        // The player's x is unchanged after the intro's frames.
        assertEquals(x, p.x);
    }

    @Test
    public void skipEndsTheIntro()
    {
        play(0);
        GameHost.frames(3);
        assertTrue("the skip button shows", GameHost.shows("SKIP"));
        GameHost.key(19);                           // the skip button's action 22
        GameHost.frames(3);
        // mapOffsets, indexed by the current script's index, gives 2 for the tutorial; 4 is the
        // end script in clearedWaveEndsTheLevelWithTheTally.
        assertEquals("the tutorial runs", 2, GameScreen.mapOffsets[GameScreen.cinematic.index]);
        assertEquals(0, GameScreen.cameraMode);
        assertTrue(Entity.controlEnabled);
        assertFalse(GameScreen.worldPaused);
    }

    @Test
    public void restartSkipsTheIntroByItself()
    {
        play(0);
        // A restart passes through loading state 3 again and must come back straight into the
        // tutorial, without the skip key.
        GameScreen.restartRequested = true;
        assertTrue(GameHost.reach(3, 3));
        assertTrue(GameHost.reach(10, 10));
        GameHost.frames(3);
        assertEquals(2, GameScreen.mapOffsets[GameScreen.cinematic.index]);
    }

    @Test
    public void clearedWaveEndsTheLevelWithTheTally()
    {
        playSkipped(0);
        List<Entity> w = wave();
        assertEquals("two thugs came", 2, w.size());
        for (Entity e : w)
            e.takeDamage(1000, p);
        GameHost.frames(20);
        assertEquals("the end script", 4, GameScreen.mapOffsets[GameScreen.cinematic.index]);
        GameHost.frames(30);
        assertTrue(GameHost.shows("The street is clear!"));
        read();
        assertTrue("score tally", GameHost.reach(16, 10));
    }

    // ---------------------------------------------------------------- scripts

    @Test
    public void everyLevelTrackParsesWithTheOpcodeLengths()
    {
        // Checks the table against getOpcodeArgLength for all 19 opcodes from 100 to 118; 100
        // takes 16 bytes and 116 takes 14.
        for (int op = 100; op <= 118; op++)
            assertEquals(Cinematic.opcodeArgLengths[op - 100], GameScreen.getOpcodeArgLength(op));
        assertEquals(16, GameScreen.getOpcodeArgLength(100));
        assertEquals(14, GameScreen.getOpcodeArgLength(116));
        // Opcodes below 100 have their argument lengths set here; any other op with length 0 fails
        // the check below unless it is op 0.
        int[] inline = new int[100];                // argument bytes of the opcodes below 100 the levels use
        inline[11] = inline[12] = inline[29] = 4;
        inline[22] = 3;
        inline[31] = inline[42] = 2;
        for (int n = 0; n < 6; n++)
        {
            play(n);
            for (int s = 0; s < GameScreen.mapTiles.length; s++)
                for (int t = 0; t < GameScreen.mapTiles[s].length; t++)
                {
                    byte[] b = GameScreen.mapTiles[s][t];
                    // The last two bytes hold the offset of the first block; track() writes 4, 0
                    // there, pointing just past its four header bytes.
                    int pos = Draw.readShort(b, b.length - 2), last = -1;
                    while (pos < b.length - 2)
                    {
                        // Each block is a short key frame, a one-byte command count, then each
                        // command's op byte and argument bytes.
                        int key = Draw.readShort(b, pos), cmds = b[pos + 2];
                        // Key frames must rise strictly within a track.
                        assertTrue("key frames rise: level " + n + " script " + s + " track " + t + " at " + pos, key > last);
                        last = key;
                        pos += 3;
                        for (int c = 0; c < cmds; c++)
                        {
                            int op = b[pos++] & 0xFF;
                            int len = op >= 100 ? GameScreen.getOpcodeArgLength(op) : inline[op];
                            assertTrue("level " + n + " op " + op, len > 0 || op == 0);
                            pos += len;
                        }
                    }
                    // The walk must end exactly at the two trailing bytes, so a wrong argument
                    // length anywhere in a track fails here.
                    assertEquals("level " + n + " script " + s + " track " + t, b.length - 2, pos);
                }
        }
    }

    /** A one-track script of blocks {key, op, args...} (shorts; the op and nCmds as bytes). */
    static byte[] track(int type, int[][] blocks)
    {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        o.write(type);
        o.write(0);
        o.write(0);
        o.write(0);
        for (int i = 0; i < blocks.length; i++)
        {
            // Shorts are written low byte first, and -1 becomes 0xFF, 0xFF, since write keeps only
            // the low 8 bits.
            o.write(blocks[i][0]);
            o.write(blocks[i][0] >> 8);
            // Each block holds exactly one command.
            o.write(1);
            o.write(blocks[i][1]);
            for (int k = 2; k < blocks[i].length; k++)
            {
                o.write(blocks[i][k]);
                o.write(blocks[i][k] >> 8);
            }
        }
        o.write(4);
        o.write(0);
        return o.toByteArray();
    }

    @Test
    public void rampedOpcodesEaseWhileFiredOnesWaitForTheirKeyFrame()
    {
        playSkipped(0);
        GameScreen.activeDialog = null;
        Entity thug = Entity.findById(5);
        // One script of three tracks: op 11 moves the camera target to 200 px at key 10, op 104
        // takes actor 5 to 50 at key 10, and track three has op 105 at key 10 and event 17 at key
        // 30.
        GameScreen.mapTiles = new byte[][][] {{track(1, new int[][] {{10, 11, 200, 0}}),
                track(0, new int[][] {{10, 104, 5, 50}}), track(0, new int[][] {{10, 105, 5, 20}, {30, 42, 17}})}};
        GameScreen.mapOffsets = new int[] {9};
        GameScreen.playTrack(0, true);
        // The camera target is zeroed so any value between 0 and 200 px shows a ramp in progress.
        GameScreen.cameraTargetX = 0;
        GameHost.frames(6);                         // ticks 0..4
        assertTrue("camera eases", GameScreen.cameraTargetX > 0 && GameScreen.cameraTargetX < 200 * PX);
        assertTrue("scale eases", thug.attrs[10] < 100 && thug.attrs[10] > 50);
        assertFalse("fired: not yet", thug.hasFlag(1 << 20));
        GameHost.frames(6);
        // After six more frames the camera target is exactly 200 * 256 = 51200 and the thug's
        // attribute 10 is exactly 50.
        assertEquals(200 * PX, GameScreen.cameraTargetX);
        assertEquals(50, thug.attrs[10]);
        assertTrue("fired at its key frame", thug.hasFlag(1 << 20));
    }

    @Test
    public void aDialogsSecondPageIsTypedIntoView()
    {
        playSkipped(0);
        GameScreen.activeDialog = null;
        // Op 100's eight shorts fill its 16 argument bytes; event 17 follows at key 1.
        GameScreen.mapTiles = new byte[][][] {{track(0, new int[][] {{0, 100, 2, 0, 0, 363, -1, 0, 0, 0}, {1, 42, 17}})}};
        GameScreen.mapOffsets = new int[] {1};
        GameScreen.playTrack(0, true);              // a centred box, 4 lines: 3 on its first page
        GameHost.frames(60);
        assertTrue(GameHost.shows("A gap splits") && !GameHost.shows("across"));
        GameHost.key(5);
        GameHost.frames(3);
        // Three frames after fire only the first letters of "across" show; ten more frames show
        // the whole word.
        assertTrue("being typed", GameHost.shows("acr") && !GameHost.shows("across"));
        GameHost.frames(10);
        assertTrue(GameHost.shows("across."));
    }

    @Test
    public void aScriptsEndStopsItAndItsEventsReachTheGame()
    {
        playSkipped(0);
        GameScreen.activeDialog = null;
        // Script 0 opens a dialog with event 17 at key 3; script 1 holds only event 6.
        GameScreen.mapTiles = new byte[][][] {{track(0, new int[][] {{0, 100, 0, 0, 0, 310, -1, 0, 0, 30}, {3, 42, 17}})},
                {track(0, new int[][] {{1, 42, 6}})}};
        GameScreen.mapOffsets = new int[] {1, 2};
        GameScreen.playTrack(0, true);
        GameHost.frames(3);
        assertNotNull("dialog opened", GameScreen.activeDialog);
        // No key is pressed: the dialog must close by itself within 100 frames.
        for (int i = 0; i < 100 && GameScreen.activeDialog != null; i++)
            GameHost.frame();
        assertNull("its pause ran out", GameScreen.activeDialog);
        GameHost.frames(6);
        assertTrue(GameScreen.cinematic.isEnded());
        // The first script ends without leaving play state 10; the second script's event 6 must
        // lead to state 16.
        assertEquals(10, GameScreen.currentState);
        GameScreen.playTrack(1, true);
        assertTrue("event 6 ends the level", GameHost.reach(16, 6));
    }

    @Test
    public void commandsNamingNoActorAreSkippedAndTheScriptGoesOn()
    {
        playSkipped(0);
        GameScreen.activeDialog = null;
        // Cleared first, so seeing it set after 12 frames shows the script got past the commands
        // for the absent uid 999 and reached event 11 at key 4.
        GameScreen.scrollCheck = false;
        // an event on an untyped track; script parameter and path start for the absent uid 999; then event 11
        GameScreen.mapTiles = new byte[][][] {{track(0, new int[][] {{2, 31, 1}}), track(0, new int[][] {{2, 49, 4, 999, 7}}),
                track(0, new int[][] {{2, 48, 13, 999}, {4, 42, 11}})}};
        GameScreen.mapOffsets = new int[] {9};
        GameScreen.playTrack(0, true);
        GameHost.frames(12);
        assertTrue("the script ran on to its event", GameScreen.scrollCheck);
        assertTrue(GameScreen.cinematic.isEnded());
    }

}
