/*
 * Checks that values saved through RmsSaveManager come back after a reload. The class setup
 * installs TestHost first so record stores live in memory. The test then loads the settings, sets
 * known values, and saves both the settings and the game state. Next it overwrites every one of
 * those fields and loads again, and the assertions expect the saved values.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RmsSaveManagerTest
{
    @BeforeClass
    public static void host()
    {
        TestHost.install();
    }

    @Test
    public void settingsAndGameStateSurviveAReload()
    {
        RmsSaveManager.loadSettings();
        GameScreen.soundOn = false;
        GameScreen.effectsOn = false;
        GameScreen.touchMode = 0;
        RmsSaveManager.saveSettings(true);
        GameScreen.levelProgress = 3;
        Player2.comboTier = 2;
        RmsSaveManager.slotValues[4] = 777;
        RmsSaveManager.totalCoins = 450;
        RmsSaveManager.unlockedSkills = 1 << 11;
        RmsSaveManager.bestScores[7] = 9500;
        RmsSaveManager.saveGameState(true);

        // Each field gets a value other than the one saved, so an assertion can only pass if the
        // load puts the stored value back.
        GameScreen.soundOn = true;
        GameScreen.effectsOn = true;
        GameScreen.touchMode = 1;
        GameScreen.levelProgress = 0;
        Player2.comboTier = 0;
        RmsSaveManager.slotValues[4] = 0;
        RmsSaveManager.totalCoins = 0;
        RmsSaveManager.unlockedSkills = 0;
        RmsSaveManager.bestScores[7] = 0;
        RmsSaveManager.loadSettings();
        RmsSaveManager.loadGameState(false);

        assertFalse(GameScreen.soundOn);
        assertFalse(GameScreen.effectsOn);
        assertEquals(0, GameScreen.touchMode);
        assertEquals(3, GameScreen.levelProgress);
        assertEquals(2, Player2.comboTier);
        assertEquals(777, RmsSaveManager.slotValues[4]);
        assertEquals(450, RmsSaveManager.totalCoins);
        assertEquals(1 << 11, RmsSaveManager.unlockedSkills);
        assertEquals(9500, RmsSaveManager.bestScores[7]);
    }
}
