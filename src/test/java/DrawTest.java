import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DrawTest
{
    @Test
    public void keyPressIsSeenOneFrameAndHoldLastsWhileDown()
    {
        int fire = Draw.keyIndex('5', 0);           // keypad 5 pairs with FIRE (5)
        // The keypad code and the game action land in different slots: '5' in 11, FIRE in 5.
        assertEquals(11, fire);
        assertEquals(5, Draw.keyIndex(0, Canvas.FIRE));
        // Clear and step once so no key state from an earlier test carries into the checks.
        Draw.clearKeys();
        Draw.updateFrame();

        // Events are latched and only become visible at the next updateFrame.
        Draw.keyEvent(fire, true);
        assertFalse("visible only after the frame step", Draw.isKeyPressed(fire));
        Draw.updateFrame();
        assertTrue(Draw.isKeyPressed(fire));
        assertTrue(Draw.isKeyHeld(fire));
        Draw.updateFrame();
        assertFalse("one press is seen once", Draw.isKeyPressed(fire));
        assertTrue(Draw.isKeyHeld(fire));
        Draw.keyEvent(fire, false);
        Draw.updateFrame();
        assertFalse(Draw.isKeyHeld(fire));

        // MicroEmulator releases '*' as '8', then reports the next '*' as repeated: a press all the same
        GameHost.install();
        GameScreen canvas = new GameScreen(null, null);
        canvas.keyPressed('*');
        canvas.keyReleased('8');
        Draw.updateFrame();
        // '*' lands in slot 16.
        assertTrue(Draw.isKeyPressed(16));
        canvas.keyRepeated('*');
        Draw.updateFrame();
        assertTrue("pressed again", Draw.isKeyPressed(16));
        canvas.keyRepeated('*');                    // held: no new press
        Draw.updateFrame();
        assertFalse(Draw.isKeyPressed(16));
        canvas.keyPressed('4');                     // while another key is held, '*' still presses
        canvas.keyRepeated('*');
        Draw.updateFrame();
        assertTrue(Draw.isKeyPressed(16));
        canvas.keyReleased('4');

        // a tap that is over before the frame is still one press
        Draw.keyEvent(1, true);
        Draw.keyEvent(1, false);
        Draw.updateFrame();
        assertTrue(Draw.isKeyPressed(1));
        Draw.updateFrame();
        assertFalse(Draw.isKeyPressed(1));

        // clearKeys consumes the key: not pressed, not held, until pressed again
        Draw.keyEvent(fire, true);
        Draw.updateFrame();
        Draw.clearKeys();
        assertFalse(Draw.isKeyPressed(fire));
        assertFalse(Draw.isKeyHeld(fire));
        Draw.updateFrame();
        assertFalse(Draw.isKeyHeld(fire));
        Draw.keyEvent(fire, false);
    }

    @Test
    public void angleCoversAllFourQuadrants()
    {
        // Angles run 0..255 per turn, so 64 is a quarter turn; with y pointing down, 64 is
        // straight down.
        int[][] cases = { // dx, dy, expected angle (y points down)
            { 1, 0, 0 }, { 1, 1, 32 }, { 0, 1, 64 }, { -1, 1, 96 },
            { -1, 0, 128 }, { -1, -1, 160 }, { 0, -1, 192 }, { 1, -1, 224 },
            { 300 << 8, 300 << 8, 32 }, { 2, 1, 19 }, { -2, -1, 147 } };
        for (int i = 0; i < cases.length; i++)
        {
            int dx = cases[i][0], dy = cases[i][1], a = Draw.angle(dx, dy);
            assertEquals("angle(" + dx + "," + dy + ")", cases[i][2], a);
            assertEquals("cos sign", sign(dx), sign(Draw.cos(a)));
            assertEquals("sin sign", sign(dy), sign(Draw.sin(a)));
        }
        // sin and cos use 256 for 1.0.
        assertEquals(256, Draw.cos(0));
        assertEquals(256, Draw.sin(64));
        assertEquals(128, Draw.tan(19));
        // angle inverts sin/cos within one step all around the circle
        for (int a = 0; a < 256; a++)
        {
            // Masked to 0..255, so one step below a reads 255, even across the wrap at 0.
            int d = (Draw.angle(Draw.cos(a) * 1000, Draw.sin(a) * 1000) - a) & 255;
            assertTrue("angle " + a, d <= 1 || d >= 255);
        }
    }

    private static int sign(int v)
    {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }
}
