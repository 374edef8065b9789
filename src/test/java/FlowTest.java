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
        BillingService.answer(true);
        GameHost.key(2);
        GameHost.key(2);
        GameHost.key(5);
        GameHost.frames(10);
        BillingService.answer(false);
        assertTrue(RmsSaveManager.fullVersion);
    }
}
