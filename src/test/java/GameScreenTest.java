/*
 * Drives GameScreen headless through GameHost. Each test boots afresh, then advances with frame,
 * key and tap, each ending in one step plus one paint, and reads the drawn text back with shows
 * and count. State changes asked for by keys, taps, runAction or setPendingState land at a frame
 * boundary, so tests poll currentState with reach and a frame limit. The states used are 1 and 2
 * before the menu, 3 loading, 5 main menu, 6 options, 7 pause, 10 the level, 11 help, 12 about, 22
 * and 26 from the map and shop actions.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** GameScreen as the MIDlet drives it, headless: boot, then frames of step + paint with keys and taps. */
public class GameScreenTest
{
    @Before
    public void boot()
    {
        GameHost.boot();
    }

    private static void toMenu()
    {
        // reach allows up to 80 frames for the menu; the extra frame paints it so text holds its
        // labels.
        assertTrue(GameHost.reach(5, 80));
        GameHost.frame();
    }

    @Test
    public void launchShowsSplashesThenAReadableMainMenu()
    {
        GameHost.frame();
        assertEquals(1, GameScreen.currentState);
        assertTrue(GameHost.shows("GAMELOFT"));
        GameHost.key(5);
        GameHost.frame();
        assertEquals(2, GameScreen.currentState);
        toMenu();
        assertEquals(2, GameScreen.previousState);
        assertEquals(1, GuiElement.currentScreen);
        for (String s : new String[] {"NEW GAME", "OPTIONS", "HELP", "ABOUT", "EXIT"})
            assertTrue(s, GameHost.shows(s));
        assertFalse(GameHost.shows("MORE GAMES"));      // no link in the manifest

        // Progress above 0, with the menu entered again through setPendingState, makes CONTINUE
        // appear.
        GameScreen.levelProgress = 2;
        GameScreen.setPendingState(5);
        GameHost.frame();
        assertTrue(GameHost.shows("CONTINUE"));
    }

    @Test
    public void optionsToggleTheirLabelsAndAreSavedAcrossARestart()
    {
        GameHost.pick(1);
        assertTrue(GameHost.reach(6, 10));
        // No toggle is off yet, so OFF is not drawn at all.
        GameHost.frame();
        assertEquals(0, GameHost.count("OFF"));
        GameHost.key(5);                                // cursor starts on sound (more games hidden)
        GameHost.frame();
        assertFalse(GameScreen.soundOn);
        // Each switched toggle adds one OFF: sound makes the count 1, and effects make it 2.
        assertEquals(1, GameHost.count("OFF"));
        GameHost.key(2);
        GameHost.key(5);
        GameHost.frame();
        assertFalse(GameScreen.effectsOn);
        assertEquals(2, GameHost.count("OFF"));
        assertTrue(GameHost.shows("TOUCH"));
        // Two downs from effects reach the touch entry; switching it gives touchMode 0 and the
        // label KEYS.
        GameHost.key(2);
        GameHost.key(2);
        GameHost.key(5);
        GameHost.frame();
        assertEquals(0, GameScreen.touchMode);
        assertTrue(GameHost.shows("KEYS"));

        // The fields are reverted by hand, so only loadSettings can bring back what the toggles
        // stored.
        GameScreen.soundOn = true;                      // a restart reads them back
        GameScreen.touchMode = 1;
        RmsSaveManager.loadSettings();
        assertFalse(GameScreen.soundOn);
        assertEquals(0, GameScreen.touchMode);

        // Key 19 leaves options for the menu within 3 frames.
        GameHost.key(19);
        assertTrue(GameHost.reach(5, 3));
    }

    @Test
    public void helpPagesWithKeysAndArrowsThenBack()
    {
        GameHost.pick(2);
        assertTrue(GameHost.reach(11, 10));
        GameHost.frame();
        assertTrue(GameHost.shows("1 / 6") && GameHost.shows("MOVE"));
        // Key 4 pages forward and key 3 back, wrapping round: from page 2, two presses go to 1 and
        // then 6. Key 4 on page 6 wraps to 1, which the next-arrow tap then turns into 2.
        GameHost.key(4);
        assertTrue(GameHost.shows("2 / 6") && GameHost.shows("FIGHT"));
        GameHost.key(3);
        GameHost.key(3);
        assertTrue(GameHost.shows("6 / 6") && GameHost.shows("MENU"));
        GameHost.key(4);
        GameHost.tap(200, 270);                         // the next arrow
        GameHost.frame();
        assertTrue(GameHost.shows("2 / 6"));
        GameHost.tap(40, 270);                          // the previous arrow
        GameHost.frame();
        assertTrue(GameHost.shows("1 / 6"));
        GameHost.key(19);
        assertTrue(GameHost.reach(5, 3));
    }

    @Test
    public void aboutShowsTheVersionScrollsAndGoesBack()
    {
        GameHost.pick(3);
        assertTrue(GameHost.reach(12, 12));
        GameHost.frame();
        assertTrue(GameHost.shows("Version"));
        // lastCharY keeps the y of the last V drawn; three down presses must lift the Version line
        // by at least 50.
        int y = GameHost.lastCharY('V');
        GameHost.key(2);
        GameHost.key(2);
        GameHost.key(2);
        assertTrue(GameHost.lastCharY('V') <= y - 50);
        GameHost.key(19);
        assertTrue(GameHost.reach(5, 3));
    }

    @Test
    public void exitAsksThenSavesAndEnds()
    {
        toMenu();
        GameScreen.levelProgress = 3;
        // Key 19 in the menu asks before exiting.
        GameHost.key(19);
        GameHost.frame();
        assertTrue(GuiElement.stackActive);
        assertTrue(GameHost.shows("Exit the game?"));
        GameHost.key(5);                                // focus starts on "no"
        GameHost.frame();
        assertFalse(GuiElement.stackActive);
        assertEquals(5, GameScreen.currentState);

        // This time key 1 moves focus to yes, and nine frames let the exit finish.
        GameHost.key(19);
        GameHost.key(1);
        GameHost.key(5);
        GameHost.frames(9);
        assertTrue(GameScreen.exited);
        assertFalse(GameScreen.running);
        // Progress is zeroed in memory, so loadGameState can only bring back 3 from the save made
        // on exit.
        GameScreen.levelProgress = 0;
        RmsSaveManager.loadGameState(false);
        assertEquals(3, GameScreen.levelProgress);
    }

    @Test
    public void interruptionResumesOnTheSameScreen() throws Exception
    {
        // A GameScreen built with null arguments serves only for its onPause and onResume.
        GameScreen screen = new GameScreen(null, null);
        GameHost.pick(1);
        assertTrue(GameHost.reach(6, 10));
        screen.onResume();
        assertTrue(GameScreen.running);
        screen.onPause();
        assertFalse(GameScreen.running);
        assertTrue(Draw.suspended);
        // The sleeps give the loop thread time to stop or start before the next check.
        Thread.sleep(150);
        screen.onResume();
        assertFalse(Draw.suspended);
        screen.onPause();                               // paused and resumed within one frame
        screen.onResume();
        Thread.sleep(150);
        // The stack traces of all live threads count frames in GameScreen.run; a pause and resume
        // within one frame must not leave a second loop running.
        int loops = 0;
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st)
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run"))
                    loops++;
        assertEquals("one loop steps the game", 1, loops);
        screen.onPause();
        Thread.sleep(150);
        // After all the pauses, the options screen (state 6, GUI screen 9) is still current.
        assertEquals(6, GameScreen.currentState);
        assertEquals(9, GuiElement.currentScreen);
    }

    @Test
    public void newGamePassesThroughLoadingIntoTheLevel()
    {
        GameScreen.levelProgress = 0;
        GameHost.pick(0);
        // One frame after NEW GAME, the loading screen names level 1 and holds 10 as the state to
        // follow.
        GameHost.frame();
        assertEquals(3, GameScreen.currentState);
        assertEquals(10, GameScreen.nextStateCode);
        assertTrue(GameHost.shows("LOADING") && GameHost.shows("LEVEL 1"));
        assertTrue(GameHost.reach(10, 5));
        assertEquals(3, GameScreen.previousState);
        assertEquals(5, GuiElement.currentScreen);
        assertFalse(GameScreen.levelLoaded);            // first visit: the intro offers SKIP
    }

    /** Dispatcher: action id -> resulting state (via the frame boundary). */
    @Test
    public void dispatcherActionsLeadToTheirStates()
    {
        toMenu();
        // Pairs of an action id and the state it leads to, each applied by the next frame: action
        // 1 returns to the menu and 113 starts loading (3). The level then follows within 5
        // frames.
        int[][] cases = {{2, 6}, {1, 5}, {3, 11}, {1, 5}, {14, 22}, {17, 26}, {113, 3}};
        for (int i = 0; i < cases.length; i++)
        {
            GameScreen.runAction(cases[i][0]);
            GameHost.frame();
            assertEquals("action " + cases[i][0], cases[i][1], GameScreen.currentState);
        }
        assertTrue(GameHost.reach(10, 5));
        GameScreen.runAction(18);                     // pause, then resume keeps the HUD
        GameHost.frame();
        assertEquals(7, GameScreen.currentState);
        GameScreen.runAction(3);                      // help from the pause menu goes back there
        GameHost.frame();
        GameScreen.runAction(1);
        GameHost.frame();
        assertEquals(7, GameScreen.currentState);
        // Action 19 resumes the level with GUI group 5 current again.
        GameScreen.runAction(19);
        GameHost.frame();
        assertEquals(10, GameScreen.currentState);
        assertEquals(5, GuiElement.currentScreen);
        GameScreen.runAction(18);
        GameHost.frame();
        GameScreen.runAction(13);                     // quit level? -> yes -> main menu
        GameHost.frame();
        assertTrue(GuiElement.stackActive);
        // 102 answers yes; the menu follows within 10 frames with the dialog closed.
        GameScreen.runAction(102);
        assertTrue(GameHost.reach(5, 10));
        assertFalse(GuiElement.stackActive);
    }

    @Test
    public void dispatcherSettingsDialogsAndDeferredFlags()
    {
        toMenu();
        // Boot switched sound, effects and touch on, so one call each to actions 6, 7 and 8 turns
        // all three off.
        GameScreen.runAction(6);
        GameScreen.runAction(7);
        GameScreen.runAction(8);
        assertFalse(GameScreen.soundOn || GameScreen.effectsOn);
        assertEquals(0, GameScreen.touchMode);
        GameScreen.runAction(9);                      // store: a message with OK
        GameHost.frame();
        assertTrue(GuiElement.stackActive && GameHost.shows("not completed"));
        // Action 101 closes the message at once, without a frame.
        GameScreen.runAction(101);
        assertFalse(GuiElement.stackActive);
        GameScreen.runAction(4);                      // about waits for the button animation
        GameHost.frame();
        assertEquals(5, GameScreen.currentState);
        assertTrue(GameHost.reach(12, 10));
        // Action -1 changes nothing, so about stays current.
        GameScreen.runAction(-1);
        GameHost.frame();
        assertEquals(12, GameScreen.currentState);
    }

    /** The log panel, once enabled, sets itself up, shows its first 20 lines and pages with UP and DOWN. */
    @Test
    public void logPanelShowsItsLinesAndPages()
    {
        toMenu();
        // enabled is static; the finally block resets it so later tests draw no panel.
        LogPanel.enabled = true;
        try
        {
            GameHost.frame();
            assertTrue(GameHost.shows("CLEAR") && GameHost.shows("[0]") && GameHost.shows("[19]"));
            GameHost.tap(200, 20);                      // UP on the first page stays there
            assertTrue(GameHost.shows("[0]"));
            GameHost.tap(280, 20);                      // DOWN
            assertTrue(GameHost.shows("[20]") && !GameHost.shows("[0]"));
        }
        finally
        {
            LogPanel.enabled = false;
        }
    }

    /** setPendingState acts at the next frame: the old screen exits before the new one enters. */
    @Test
    public void stateChangesAtTheFrameBoundaryExitBeforeEnter()
    {
        toMenu();
        GameScreen.setPendingState(11);
        assertEquals(5, GameScreen.currentState);
        assertEquals(1, GuiElement.currentScreen);
        GameHost.frame();
        assertEquals(11, GameScreen.currentState);
        assertEquals(5, GameScreen.previousState);
        assertEquals(4, GuiElement.currentScreen);      // entered after the exit cleared the old screen
        // stateTicks is 1 after the frame that entered the new state.
        assertEquals(1, GameScreen.stateTicks);
    }
}
