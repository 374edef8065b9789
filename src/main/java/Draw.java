import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static engine helper: graphics wrapper, input state, 8.8 fixed-point math,
 * little-endian reads, resource packs, frame timing and the 1 Hz ticker.
 */
final class Draw
{
    // ---- frame state (written by updateFrame, read by the game) ----
    static Graphics graphics;
    static int frameTime;     // ms of the last frame
    static int frameDelta;    // same ms, for sound timing
    static int restartFrame;  // ms fed to Cinematic after a script jump
    static int frameCount;
    static boolean suspended;
    static volatile boolean tickerRunning;
    static int seconds;       // counted by tick()

    /**
     * 0 means no frame has started yet, so the first frame gets dt 0.
     */
    private static long lastFrameStart;
    private static int screenWidth = 240, screenHeight = 320;
    private static Thread ticker;

    // ---- keys: bit i = key index i (1 up, 2 down, 3 left, 4 right, 5 fire, 6+digit, 16 *, 17 #, 18/19 soft) ----
    private static int keysDown;      // live, from key events
    private static int keysLatched;   // went down since the last frame step
    private static int keysPressed;   // edges visible this frame
    private static int keysHeld;      // held during this frame

    // ---- pointer ----
    static int pointerX, pointerY;    // live: position of the last pointer event
    private static boolean pointerDown;
    private static int pointerLatched = -1, pointerFrameEvent = -1;
    /**
     * pointerBaseY is y at the start of the frame. updateFrame turns it into the previous y for
     * the drag delta.
     */
    private static int pointerBaseY, pointerCurY, pointerPrevY;

    /**
     * Shared output of quadPoint and Entity.probe. Each call overwrites it.
     */
    private static int resX, resY;
    private static final Random rnd = new Random();

    // sin of 0..64 (quarter turn of 256 steps), 1.0 = 256
    private static final short[] SIN = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126,
        132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
        213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252,
        253, 254, 255, 255, 256, 256, 256 };
    // tan((k + 0.5) steps) * 256 for k = 0..31: the boundaries between atan results
    private static final short[] ATAN_EDGE = {
        3, 9, 16, 22, 28, 35, 41, 48, 54, 61, 67, 74, 81, 88, 95, 102, 110, 117, 125, 133, 141,
        149, 158, 167, 176, 185, 195, 205, 215, 226, 238, 250 };

    private static Vector pack;         // byte[] resources of the open pack

    // ================= graphics =================

    static void setClip(int x, int y, int w, int h) { graphics.setClip(x, y, w, h); }
    static void setClip(Graphics g, int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    static void clipRect(Graphics g, int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    static int getClipX() { return graphics.getClipX(); }
    static int getClipY() { return graphics.getClipY(); }
    static int getClipWidth() { return graphics.getClipWidth(); }
    static int getClipHeight() { return graphics.getClipHeight(); }
    static int getClipX(Graphics g) { return g.getClipX(); }
    static int getClipY(Graphics g) { return g.getClipY(); }
    static int getClipWidth(Graphics g) { return g.getClipWidth(); }
    static int getClipHeight(Graphics g) { return g.getClipHeight(); }
    static boolean hasClip(Graphics g) { return g != null; }

    static void drawImage(Graphics g, ImageHolder holder, int x, int y)
    {
        if (holder != null && holder.image != null)
            g.drawImage(holder.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void setColor(int rgb) { graphics.setColor(rgb); }
    static void drawRect(int x, int y, int w, int h) { graphics.drawRect(x, y, w, h); }
    static void fillRect(int x, int y, int w, int h) { graphics.fillRect(x, y, w, h); }
    static void drawLine(int x1, int y1, int x2, int y2) { graphics.drawLine(x1, y1, x2, y2); }

    /** System-font text; VCENTER (not allowed by MIDP for text) is turned into TOP. */
    static void drawString(String s, int x, int y, int anchor)
    {
        if (s == null)
            return;
        Font f = getFont();
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // VCENTER|HCENTER becomes TOP|HCENTER, with y raised by half the font height.
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= f.getHeight() >> 1;
        }
        graphics.setFont(f);
        graphics.drawString(s, x, y, anchor);
    }

    static Font getFont() { return Font.getDefaultFont(); }

    // effects / transforms / fades are not supported: no-ops
    static void resetTransform() { }
    static void beginEffect(int id) { }
    static void setEffectParam(int id, int param, int value) { }
    static void setEffectEnabled(boolean on) { }
    static void endEffect(int id) { }
    static void setFullRepaint(boolean on) { }
    static void startFade() { }

    /** Called by the canvas with its real size (default 240x320). */
    static void setScreenSize(int w, int h) { screenWidth = w; screenHeight = h; }
    static int getScreenWidth() { return screenWidth; }
    static int getScreenHeight() { return screenHeight; }

    /** log2 of a power of two (smallest s with 1 << s >= v). */
    static int getShift(int v)
    {
        int s = 0;
        // The cap at 30 keeps 1 << s positive. v 5 gives 3, and v 0 or 1 gives 0.
        while (s < 30 && (1 << s) < v)
            s++;
        return s;
    }

    // ================= input =================

    /** Key index for a MIDP key code, else for its game action; 0 = none. */
    static int keyIndex(int keyCode, int gameAction)
    {
        if (keyCode >= '0' && keyCode <= '9') return 6 + keyCode - '0';
        switch (keyCode)
        {
            case '*': return 16;
            case '#': return 17;
            case -6: case -21: return 18;
            case -7: case -22: return 19;
        }
        switch (gameAction)
        {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 3;
            case Canvas.RIGHT: return 4;
            case Canvas.FIRE: return 5;
        }
        return 0;
    }

    /** Key down/up from the canvas (any thread). Each down is a press: MIDP reports a held key by keyRepeated. */
    static synchronized void keyEvent(int index, boolean down)
    {
        // Index 0 means no key. Above 31 the shift would wrap onto another bit.
        if (index <= 0 || index > 31)
            return;
        int bit = 1 << index;
        if (down)
        {
            // The latch outlives the release, so a tap shorter than one frame still reads as
            // pressed.
            keysLatched |= bit;
            keysDown |= bit;
        }
        else
            keysDown &= ~bit;
    }

    static boolean isKeyPressed(int k) { return (keysPressed >> k & 1) != 0; }
    static boolean isKeyHeld(int k) { return (keysHeld >> k & 1) != 0; }

    /** Consume all keys: nothing is pressed or held until a key goes down again. */
    static synchronized void clearKeys()
    {
        keysPressed = 0;
        keysHeld = 0;
        keysDown = 0;
        keysLatched = 0;
    }

    /** Pointer event from the canvas: type 0 press, 1 drag, 2 release. */
    static synchronized void pointerEvent(int type, int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerDown = type != 2;
        if (type == 0)
            pointerBaseY = y;           // no drag delta across a new press
        // Within one frame, a press or release that is already latched is not overwritten by a
        // later drag.
        if (type != 1 || pointerLatched == -1)
            pointerLatched = type;      // a drag never hides a press or release
    }

    /** -1 if no pointer event reached this frame, else its type (0 press, 1 drag, 2 release). */
    static int getPointerEvent() { return pointerFrameEvent; }
    static boolean isPointerPressed() { return pointerDown; }
    static int getPointerY() { return pointerCurY; }
    static int getPrevPointerY() { return pointerPrevY; }

    // ================= frame =================

    /**
     * Start of a game frame, once per loop iteration before the update:
     * sets the frame times and makes the input since the previous call visible.
     */
    static synchronized void updateFrame()
    {
        long now = currentTime();
        // dt is clamped to 0..200 ms, so a clock step back or a long stall moves nothing far.
        int dt = lastFrameStart == 0 ? 0 : (int) (now - lastFrameStart);
        if (dt < 0) dt = 0;
        if (dt > 200) dt = 200;
        lastFrameStart = now;
        frameTime = frameDelta = restartFrame = dt;
        frameCount++;

        // Order matters here. pressed takes the latch before it is cleared, and held includes keys
        // that were pressed and already released this frame.
        keysPressed = keysLatched;
        keysLatched = 0;
        keysHeld = keysDown | keysPressed;

        pointerFrameEvent = pointerLatched;
        pointerLatched = -1;
        // pointerPrevY is y at the start of the previous frame and pointerCurY the latest y. A
        // press resets the base, so a new touch starts with no delta.
        pointerPrevY = pointerBaseY;
        pointerCurY = pointerBaseY = pointerY;
    }

    static long currentTime() { return System.currentTimeMillis(); }

    // ================= math (angles: 256 per turn, 0 = +x, 64 = +y; 1.0 = 256) =================

    static int sin(int a)
    {
        a &= 255;
        if (a < 64) return SIN[a];
        // The quarters are mirrored: sin(100) = SIN[28] and sin(200) = -SIN[56].
        if (a < 128) return SIN[128 - a];
        if (a < 192) return -SIN[a - 128];
        return -SIN[256 - a];
    }

    static int cos(int a) { return sin(a + 64); }

    static int tan(int a)
    {
        int c = cos(a), s = sin(a);
        // cos is 0 only at 64 and 192, where the largest int stands in for the division.
        if (c == 0)
            return s > 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
        // The result is 8.8: tan(32) = (181 << 8) / 181 = 256, which is 1.0.
        return (s << 8) / c;
    }

    /** atan2(dy, dx) in 0..255; (0,0) gives 0. */
    static int angle(int dx, int dy)
    {
        int ax = dx < 0 ? -dx : dx, ay = dy < 0 ? -dy : dy;
        // Both values are halved together until they are below 2^22, so lo << 8 fits in an int and
        // the ratio is kept.
        while (((ax | ay) >>> 22) != 0)     // keep (v << 8) in range
        {
            ax >>>= 1;
            ay >>>= 1;
        }
        int a;
        if (ax >= ay)
            a = atanOctant(ay, ax);
        else
            a = 64 - atanOctant(ax, ay);
        // This fixes the quadrant. (-1, -1) gives 32, then 128 - 32 = 96, then -96 & 255 = 160.
        if (dx < 0) a = 128 - a;
        if (dy < 0) a = -a;
        return a & 255;
    }

    /** atan(lo / hi) in 0..32 steps, for 0 <= lo <= hi. */
    private static int atanOctant(int lo, int hi)
    {
        if (hi == 0)
            return 0;
        int a = 0;
        // This counts the edges below lo/hi without dividing. For lo 1 and hi 2, 256 > 2*125 but
        // not > 2*133, so a = 19.
        while (a < 32 && (lo << 8) > ATAN_EDGE[a] * hi)
            a++;
        return a;
    }

    static int abs(int v) { return v < 0 ? -v : v; }

    /** Uniform in [lo, hi); lo when the range is empty. */
    static int random(int lo, int hi) { return hi <= lo ? lo : lo + rnd.nextInt(hi - lo); }

    static int clampValue(int v, int min) { return v < min ? min : v; }
    static int toFixed(int v) { return v << 8; }
    static int toFixedValue(int v) { return v << 8; }

    /** Quadratic Bezier P0-C-P1 at t in 0..256 (t = 256 gives P1 exactly); read with resultX/Y. */
    static void quadPoint(int x0, int y0, int cx, int cy, int x1, int y1, int t)
    {
        // The weights sum to 256 * 256, hence the >> 16. t = 128 gives (x0 + 2*cx + x1) / 4. The
        // longs keep the products from overflowing.
        long u = 256 - t;
        long a = u * u, b = 2 * u * t, c = (long) t * t;
        setResult((int) ((a * x0 + b * cx + c * x1) >> 16), (int) ((a * y0 + b * cy + c * y1) >> 16));
    }

    static void setResult(int x, int y) { resX = x; resY = y; }
    static int resultX() { return resX; }
    static int resultY() { return resY; }

    // ================= bytes and arrays (little-endian) =================

    static byte readByte(byte[] b, int off) { return b[off]; }
    /**
     * The high byte is not masked, so its sign carries: 0xFF, 0xFF reads as -1.
     */
    static short readShort(byte[] b, int off) { return (short) ((b[off] & 0xFF) | (b[off + 1] << 8)); }

    static int readInt(byte[] b, int off)
    {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    static void arrayCopy(Object src, int sp, Object dst, int dp, int n) { System.arraycopy(src, sp, dst, dp, n); }

    static void fill(int[] a, int v)
    {
        for (int i = a.length - 1; i >= 0; i--)
            a[i] = v;
    }

    // ================= resource packs =================
    // A pack is a text file in the jar. "==" starts the next resource (numbered from 0), "#" starts a
    // comment. Tokens are little-endian numbers: "12" is an s16, "12b" a byte, "12i" an s32.
    // A line that starts with ":" is a record: a byte counting the s16 values that follow on the line.

    static void openResourcePack(String name)
    {
        closeResourcePack();
        String text = readText(name);
        if (text == null)
        {
            log("no pack " + name);
            return;
        }
        // Lines before the first "==" belong to no resource and are skipped.
        pack = new Vector();
        ByteArrayOutputStream out = null;
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            start = end + 1;
            int hash = line.indexOf('#');
            if (hash >= 0)
                line = line.substring(0, hash).trim();
            if (line.startsWith("=="))
            {
                // A new "==" closes the resource being built. An "==" followed by no value lines
                // gives an empty resource.
                if (out != null)
                    pack.addElement(out.toByteArray());
                out = new ByteArrayOutputStream();
                continue;
            }
            if (out == null || line.length() == 0)
                continue;
            boolean record = line.charAt(0) == ':';
            if (record)
                line = line.substring(1);
            Vector tokens = new Vector();
            for (int p = 0; p < line.length(); )
            {
                while (p < line.length() && line.charAt(p) <= ' ')
                    p++;
                int q = p;
                while (q < line.length() && line.charAt(q) > ' ')
                    q++;
                if (q > p)
                    tokens.addElement(line.substring(p, q));
                p = q;
            }
            if (record)
                out.write(tokens.size());
            for (int t = 0; t < tokens.size(); t++)
            {
                String tok = (String) tokens.elementAt(t);
                char kind = tok.charAt(tok.length() - 1);
                // The suffix picks the width: "12b" writes 0C, "300" writes 2C 01 and "-2" writes
                // FE FF.
                int size = kind == 'b' ? 1 : kind == 'i' ? 4 : 2;
                // A token that is not a number throws NumberFormatException out of
                // openResourcePack.
                int v = Integer.parseInt(size == 2 ? tok : tok.substring(0, tok.length() - 1));
                for (int k = 0; k < size; k++)
                    out.write(v >> (k << 3));
            }
        }
        // The last resource has no closing "==", so it is flushed here.
        if (out != null)
            pack.addElement(out.toByteArray());
    }

    /** Copy of resource i of the open pack; empty when out of range or nothing is open. */
    static byte[] readResource(int i)
    {
        if (pack == null || i < 0 || i >= pack.size())
            return new byte[0];
        byte[] data = (byte[]) pack.elementAt(i);
        // This is a copy, so callers can change it without altering the pack.
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    static void closeResourcePack()
    {
        pack = null;
    }

    /** A UTF-8 text file from the jar, or null when it is missing. */
    static String readText(String name)
    {
        byte[] b = readFile(name);
        try
        {
            return b == null ? null : new String(b, "UTF-8");
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** A file from the jar, or null when it is missing. */
    static byte[] readFile(String name)
    {
        InputStream in = null;
        try
        {
            in = Draw.class.getResourceAsStream(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int c = in.read(); c >= 0; c = in.read())
                out.write(c);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            log("read " + name + ": " + e);
            return null;
        }
        finally
        {
            // This runs on every path, including the early return when the stream is missing.
            // close ignores null.
            close(in);
        }
    }

    private static void close(InputStream in)
    {
        try
        {
            if (in != null)
                in.close();
        }
        catch (IOException e) { }
    }

    // ================= lifecycle and misc =================

    /** Starts the 1 Hz TickThread unless it is already running. */
    static synchronized void startTicker()
    {
        // The flag is set even when the thread is alive. A new thread starts only when none exists
        // or the last one has ended.
        tickerRunning = true;
        if (ticker == null || !ticker.isAlive())
        {
            ticker = new Thread(new TickThread());
            ticker.start();
        }
    }

    /** 1 Hz housekeeping, on the ticker thread. */
    static void tick() { seconds++; }

    /** From destroyApp: stop the ticker, stop starting sounds, drop the open pack. */
    static void shutdown()
    {
        tickerRunning = false;
        suspended = true;
        closeResourcePack();
    }

    static String getContentType(int type)
    {
        switch (type)
        {
            case 0: return "audio/midi";
            case 2: return "audio/amr";
            case 3: return "audio/mpeg";
            default: return "audio/x-wav";
        }
    }

    /** The "more games" link from the JAD/manifest, or null. */
    static String getLinkSetting()
    {
        GloftAS2M m = GloftAS2M.instance;
        return m == null ? null : m.getAppProperty("Gloft-MoreGames");
    }

    /** Replaces the first "%s" in text by value; text unchanged if null or without the token. */
    static String replaceToken(String text, String value)
    {
        // Only the first "%s" is replaced, and a null value inserts nothing: "Score %s" with "5"
        // gives "Score 5".
        int i = text == null ? -1 : text.indexOf("%s");
        if (i < 0)
            return text;
        return new StringBuffer(text.substring(0, i)).append(value == null ? "" : value)
                .append(text.substring(i + 2)).toString();
    }

    static void log(String s) { System.out.println(s); }
    static void debugLog(String s) { System.out.println(s); }
}
