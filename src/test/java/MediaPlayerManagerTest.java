import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Sound through GameScreen's members, MediaPlayerManager's queue and MicroEmulator's MIDP player. */
public class MediaPlayerManagerTest
{
    @Before
    public void soundWithoutItsThread() throws Exception
    {
        GameHost.boot();                    // starts the sound with the game
        GameHost.reach(5, 80);
        GameHost.frame();
        // The sound thread is taken out before the field is cleared, so it can still be joined.
        Thread sound = (Thread) field("updateThread").get(null);
        field("updateThread").set(null, null); // the test runs the queue itself
        if (sound != null)
            sound.join(20000); // its last pass: stopping a clip can take seconds
        // Draw.suspended is cleared and sound switched on, so every tick here plays.
        Draw.suspended = false;
        GameScreen.soundOn = true;
        GameScreen.stopAllSounds();
        // Two ticks clear the slot after stopAllSounds, so each test starts with nothing playing.
        tick();
        tick();
    }

    private static Field field(String name) throws Exception
    {
        Field f = MediaPlayerManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void tick() throws Exception
    {
        Thread.sleep(5); // a slot takes its next command once time has moved on since its last start
        Method m = MediaPlayerManager.class.getDeclaredMethod("updateTracks");
        m.setAccessible(true);
        m.invoke(null);
    }

    private static int playing() throws Exception
    {
        Object player = ((Object[]) field("players").get(null))[0];
        // Only slot 0 is checked; -1 means no player is in it.
        return player == null ? -1 : ((int[]) field("slotSource").get(null))[0];
    }

    @Test
    public void menuMoveAndHitStartTheirClips() throws Exception
    {
        GameHost.key(2);                    // a move in the main menu
        tick();
        assertEquals(11, playing());
        GameScreen.playHitSound(23, 23);
        tick();
        assertEquals(23, playing());
    }

    @Test
    public void soundOffPlaysNothing() throws Exception
    {
        GameScreen.soundOn = false;
        GameHost.key(2);
        GameScreen.playSound(23);
        tick();
        assertEquals(-1, playing());
    }

    @Test
    public void pauseStopsWhatWasPlaying() throws Exception
    {
        GameScreen.queueSound(2);
        tick();
        assertEquals(2, playing());
        GameHost.install();
        // onPause is called on a new GameScreen built with null arguments.
        new GameScreen(null, null).onPause();
        assertEquals(-1, playing());
    }

    @Test
    public void queuedCommandsRunInOrderOnePerTick() throws Exception
    {
        // Both are queued before any tick; each tick starts only the next one.
        GameScreen.playSound(30);
        GameScreen.playSound(31);
        tick();
        assertEquals(30, playing());
        tick();
        assertEquals(31, playing());
    }
}
