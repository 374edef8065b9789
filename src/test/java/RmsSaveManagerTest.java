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
        GameScreen.touchMode = 0;
        RmsSaveManager.saveSettings(true);
        GameScreen.levelProgress = 3;
        Player2.comboTier = 2;
        RmsSaveManager.slotValues[4] = 777;
        RmsSaveManager.saveGameState(true);

        GameScreen.soundOn = true;
        GameScreen.touchMode = 1;
        GameScreen.levelProgress = 0;
        Player2.comboTier = 0;
        RmsSaveManager.slotValues[4] = 0;
        RmsSaveManager.loadSettings();
        RmsSaveManager.loadGameState(false);

        assertFalse(GameScreen.soundOn);
        assertEquals(0, GameScreen.touchMode);
        assertEquals(3, GameScreen.levelProgress);
        assertEquals(2, Player2.comboTier);
        assertEquals(777, RmsSaveManager.slotValues[4]);
    }
}
