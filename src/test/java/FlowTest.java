import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Level flow, saves and progression through GameScreen as the MIDlet joins them. */
public class FlowTest
{
    @Before
    public void boot()
    {
        GameHost.boot();
    }

    @Test
    public void storeAnswersUnpaidUnlessATestPaysIt()
    {
        GameHost.pick(1);
        assertTrue(GameHost.reach(6, 10));
        GameHost.key(2);
        GameHost.key(2);                                // sound, effects, store
        GameHost.key(5);
        GameHost.frames(10);
        assertFalse(RmsSaveManager.fullVersion);
        assertTrue(GameHost.shows("not completed"));

        GameHost.key(5);                                // OK
        GameHost.frames(10);
        // The second store visit sees the paid answer, because it is set before that visit's keys
        // are pressed.
        BillingService.answer(true);
        GameHost.key(2);
        GameHost.key(2);
        GameHost.key(5);
        GameHost.frames(10);
        // Withdrawing the answer afterwards leaves fullVersion set.
        BillingService.answer(false);
        assertTrue(RmsSaveManager.fullVersion);
    }

    /** The MIDlet boots again and reads its saves back. */
    private static void restart()
    {
        // Clears in memory what the saves hold, so each later assert proves the value was read
        // back from storage and not left over.
        GameScreen.levelProgress = 0;
        RmsSaveManager.totalCoins = RmsSaveManager.unlockedSkills = 0;
        Player2.comboTier = 0;
        GameScreen.boot();
    }

    @Test
    public void buyAndEquipASkillInTheShopKeptAfterARestart()
    {
        GameScreen.levelProgress = 1;
        RmsSaveManager.totalCoins = 900;
        // Bit 2 marks the shop tutorial as seen, so the tutorial does not take the keys pressed
        // below.
        RmsSaveManager.tutorialFlags = 2;
        GameHost.pick(0);                               // CONTINUE: the map
        assertTrue(GameHost.reach(22, 10));
        GameHost.key(5);                                // level 0's panel
        GameHost.frames(15);
        GameHost.key(5);                                // its SHOP
        assertTrue(GameHost.reach(26, 20));
        GameHost.key(2);                                // into the first tier's skills
        GameHost.key(2);                                // its second one, skill 1
        GameHost.frames(3);
        GameHost.key(6);                                // buy
        GameHost.frames(10);
        GameHost.key(5);                                // yes
        GameHost.frames(10);
        // unlockedSkills is a bit mask with skill n at bit n.
        assertEquals(1 << 1, RmsSaveManager.unlockedSkills);
        assertEquals(900 - Player2.skillData[1][0], RmsSaveManager.totalCoins);
        GameHost.key(5);                                // equip it
        GameHost.frames(10);
        assertEquals(1, Player2.comboTier);

        restart();
        assertTrue(Player2.isUnlocked(1));
        assertEquals(1, Player2.comboTier);
        // 850 holds only while skillData[1][0] is 50.
        assertEquals(850, RmsSaveManager.totalCoins);
    }

    @Test
    public void skillPrerequisitesAndCosts()
    {
        RmsSaveManager.unlockedSkills = 0;
        Player2.loadSkills();
        assertTrue(Player2.hasSkillState(7, 0));        // needs skills 0 and 1
        assertTrue(Player2.hasSkillState(2, 0));        // needs skill 7
        // Skills 0 and 1 as bits, the two that skill 7 needs.
        RmsSaveManager.unlockedSkills = 1 | 2;
        Player2.loadSkills();
        assertTrue(Player2.hasSkillState(7, 1));
        // One coin short of the price, then exactly the price; buying at exactly the price leaves
        // 0.
        RmsSaveManager.totalCoins = Player2.skillData[7][0] - 1;
        assertFalse(Player2.canAfford(7));
        RmsSaveManager.totalCoins++;
        assertTrue(Player2.canAfford(7));
        Player2.buySkill(7);
        assertEquals(0, RmsSaveManager.totalCoins);
        assertTrue(Player2.isUnlocked(7));
        assertTrue(Player2.hasSkillState(2, 1));        // its dependant can now be bought
    }

    @Test
    public void tallyAddsBonusesKeepsTheBestScoreAndPaysMedalCoins()
    {
        GameScreen.currentLevelId = 2;                  // medals at 2000 / 10000 / 14000, coins 100 / 125 / 150
        RmsSaveManager.levelScore = 1000;
        RmsSaveManager.levelCoins = 10;
        RmsSaveManager.totalCoins = 0;
        RmsSaveManager.continues = 1;                   // continue bonus 2500
        RmsSaveManager.extraCounterL = 5;               // hits taken: bonus 2500
        RmsSaveManager.killCount = 3;                   // +90 %
        RmsSaveManager.bestScores[2] = 12000;
        // State 16 runs the tally on the next frame.
        GameScreen.setPendingState(16);
        GameHost.frame();
        // 1000 + 2500 + 2500 = 6000, and adding 90 % gives 11400. That is below the kept 12000, so
        // the best score stays. 11400 passes the 2000 and 10000 medals only, so the coins are 10 +
        // 100 + 125.
        assertEquals(11400, RmsSaveManager.levelScore);
        assertEquals(12000, RmsSaveManager.bestScores[2]);
        assertEquals(10 + 100 + 125, RmsSaveManager.totalCoins);
        // Cleared in memory, so the 12000 after the restart can only come from the save.
        RmsSaveManager.bestScores[2] = 0;
        restart();
        assertEquals(12000, RmsSaveManager.bestScores[2]);  // saved by the tally
    }

    @Test
    public void theShopsFirstVisitRunsItsTutorialOnce()
    {
        GameScreen.levelProgress = 1;
        RmsSaveManager.totalCoins = 900;
        RmsSaveManager.tutorialFlags = RmsSaveManager.unlockedSkills = Player2.comboTier = 0;
        Player2.loadSkills();
        GameHost.pick(0);
        assertTrue(GameHost.reach(22, 10));
        GameHost.key(5);
        GameHost.frames(15);
        GameHost.key(5);                                // the panel's SHOP
        assertTrue(GameHost.reach(26, 20));
        GameHost.frames(5);
        // The shop's tutorial is up on this first visit, since tutorialFlags had no bit 2.
        assertTrue(GuiElement.specialFlag);
        for (int i = 0; i < 2; i++)
        {
            GameHost.key(5);                            // its first pages
            GameHost.frames(5);
        }
        GameHost.key(6);                                // buy
        GameHost.frames(5);
        GameHost.key(5);                                // yes
        GameHost.frames(5);
        assertTrue(Player2.isUnlocked(1));
        assertTrue(GameHost.shows("COINS" + RmsSaveManager.totalCoins));   // the label drops at once
        GameHost.key(5);                                // equip it
        GameHost.frames(5);
        assertEquals(1, Player2.comboTier);
        // Bit 2 is set once the tutorial is finished, and the restart shows it was saved.
        assertEquals(2, RmsSaveManager.tutorialFlags & 2);
        restart();
        assertEquals(2, RmsSaveManager.tutorialFlags & 2);
    }

    @Test
    public void continueOpensTheMapWhereAnUnlockedLevelIsPicked()
    {
        GameScreen.levelProgress = 1;
        RmsSaveManager.tutorialFlags = 2;
        GameHost.pick(0);                               // CONTINUE
        assertTrue(GameHost.reach(22, 10));
        GameHost.key(5);                                // the newest level's panel slides in
        GameHost.frames(20);
        GameHost.key(1);                                // from SHOP to PLAY
        GameHost.key(5);
        assertTrue(GameHost.reach(10, 20));
        assertEquals(1, GameScreen.currentLevelId);
    }

    /** PLAY starts the level its panel names, though the map's cursor is elsewhere. */
    @Test
    public void playStartsTheLevelThePanelNames()
    {
        // Way 0 moves the map's cursor while the panel slides in. Way 1 opens a panel by tapping
        // its node. Each pass boots afresh.
        for (int way = 0; way < 2; way++)
        {
            GameHost.boot();
            GameScreen.levelProgress = 3;
            RmsSaveManager.tutorialFlags = 2;
            GameHost.pick(0);
            assertTrue(GameHost.reach(22, 10));
            GameHost.key(3);
            GameHost.key(2);                            // the cursor to level 3 (LEVEL 4), wherever the map put it
            if (way == 0)
            {
                GameHost.key(5);                        // its panel slides in
                GameHost.key(1);                        // up before it stops: the map's cursor goes to level 0
            }
            else
                GameHost.tap(119, 95);                  // level 1's node opens its panel
            GameHost.frames(10);
            // The panel keeps the level it opened with, not the cursor's current one.
            assertTrue(GameHost.shows(way == 0 ? "LEVEL 4" : "LEVEL 2"));
            GameHost.key(2);                            // from SHOP to PLAY
            GameHost.key(5);
            assertTrue(GameHost.reach(10, 20));
            assertEquals(way == 0 ? 3 : 1, GameScreen.currentLevelId);
        }
    }
}
