import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Runs GameScreen headless: a stub device (fixed font metrics, blank images, a canvas UI that does nothing)
 * and a Graphics that records the text the game draws.
 */
final class GameHost implements InvocationHandler
{
    static final StringBuffer text = new StringBuffer();   // chars drawn by the last frame
    static int lastCharY(char c) { return charY[c & 127]; }
    /**
     * The y where each character was last drawn, kept across frames; characters share a slot by
     * their low seven bits.
     */
    private static final int[] charY = new int[128];

    static void install()
    {
        TestHost.install();
        // The device factory is global, so the stub is installed once and kept for later tests.
        if (DeviceFactory.getDevice() == null)
            DeviceFactory.setDevice((Device) stub(Device.class));
    }

    private static Object stub(Class c)
    {
        return Proxy.newProxyInstance(GameHost.class.getClassLoader(), new Class[] {c}, new GameHost());
    }

    /**
     * Answers every stubbed call: blank images, nested stubs for interface results, 10 for
     * getHeight and 6 for any other int, false for booleans, null otherwise.
     */
    public Object invoke(Object p, Method m, Object[] a)
    {
        if (m == null)
            return null;
        Class r = m.getReturnType();
        if (r == Image.class)
            return new Image();
        if (r.isInterface())
            return stub(r);
        if (r == int.class)
            return new Integer(m.getName().equals("getHeight") ? 10 : 6);
        return r == boolean.class ? Boolean.FALSE : null;
    }

    /** The MIDlet's boot with fresh settings and progress. */
    static void boot()
    {
        install();
        // The MIDlet is created once and reused by later boots.
        if (GloftAS2M.instance == null)
            new GloftAS2M();
        // Dropped so no player from an earlier test carries into this one.
        Entity.player = null;
        GameScreen.boot();
        GameScreen.levelProgress = 0;
        GameScreen.exited = false;
        GameScreen.soundOn = GameScreen.effectsOn = true;
        GameScreen.touchMode = 1;
        // Writing fresh values means a later load in the test reads these defaults, not what an
        // earlier test saved.
        RmsSaveManager.saveSettings(false);
        RmsSaveManager.saveGameState(true);
    }

    /** Main menu (after the splashes), then item n (0 play, 1 options, 2 help, 3 about) with the keys. */
    static void pick(int n)
    {
        reach(5, 80);
        frame();
        for (int i = 0; i < n; i++)
            key(2);
        key(5);
    }

    /** One frame of the loop: step, then paint. */
    static void frame()
    {
        GameScreen.step();
        // Cleared after step and before paint, so text holds only this frame's drawing.
        text.setLength(0);
        GameScreen.paintFrame(SINK);
    }

    static void frames(int n)
    {
        while (n-- > 0)
            frame();
    }

    /** A key press and release between two frames, then one frame. */
    static void key(int k)
    {
        // Press and release both land before the step, so the frame sees one whole key stroke.
        Draw.keyEvent(k, true);
        Draw.keyEvent(k, false);
        frame();
    }

    static void tap(int x, int y)
    {
        GameScreen.pointer(0, x, y);
        GameScreen.pointer(2, x, y);
        frame();
    }

    /** Frames until the state is s (at most n). */
    static boolean reach(int s, int n)
    {
        // If the state is already s, this returns true without running a frame.
        while (GameScreen.currentState != s && n-- > 0)
            frame();
        return GameScreen.currentState == s;
    }

    static boolean shows(String s)
    {
        // Spaces are dropped from the sought text only, so "1 / 6" is looked for as "1/6". Strings
        // drawn separately are joined, and a match may span them.
        return text.toString().indexOf(s.replace(" ", "")) >= 0;
    }

    static int count(String s)
    {
        int n = 0;
        // Overlapping matches count too; unlike shows, spaces are kept.
        for (int i = text.toString().indexOf(s); i >= 0; i = text.toString().indexOf(s, i + 1))
            n++;
        return n;
    }

    private static final Graphics SINK = new Graphics()
    {
        // The clip starts as the whole 240 by 320 screen.
        int cx, cy, cw = 240, ch = 320, colour;
        public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        public void clipRect(int x, int y, int w, int h) { }
        public int getClipX() { return cx; }
        public int getClipY() { return cy; }
        public int getClipWidth() { return cw; }
        public int getClipHeight() { return ch; }
        public void setColor(int c) { colour = c; }
        // Only the int form records a colour for getColor.
        public void setColor(int r, int g, int b) { }
        public int getColor() { return colour; }
        public void setFont(Font f) { }
        public Font getFont() { return Font.getDefaultFont(); }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void drawLine(int x, int y, int x2, int y2) { }
        public void drawImage(Image i, int x, int y, int a) { }
        public void drawString(String s, int x, int y, int a) { text.append(s); }
        public void fillArc(int x, int y, int w, int h, int s, int a) { }
        public void drawChar(char c, int x, int y, int a)
        {
            text.append(c);
            charY[c & 127] = y;
        }
    };
}
