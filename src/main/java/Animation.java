import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet, bitmap font and tileset, loaded from a blank placeholder descriptor
 * (the art is missing, so everything is drawn as flat boxes or with the device font).
 * Descriptor blob, little-endian, first byte = kind:
 * <pre>
 * kind 0 sprite : u8 0; u16 animCount; u8 framesPerAnim; u8 duration (66 ms ticks); u16 frameCount;
 *                 u16 w; u16 h; s16 offX; s16 offY   (bbox of every frame, relative to the origin)
 *                 [u16 boxCount; boxCount x {u16 frameId (0xFFFF = every frame); u8 type; s16 x0, y0, x1, y1}]
 *                 anim a, frame i -> frameId (a*framesPerAnim + i) % frameCount
 * kind 1 font   : u8 1; u8 charW; u8 lineH; s8 lineSpacing; u8 spaceW   (fixed pitch)
 * kind 2 tileset: u8 2; u8 mode (0 grid / 1 modules); u16 tileCount    (16x16 tiles)
 * </pre>
 * Missing or truncated fields read as 0; counts are clamped to >= 1 and every index is folded into range.
 * Text may hold 6-char backslash escapes ("\\" + 5 chars): zero width, not drawn.
 */
final class Animation
{
    /**
     * Counts start at 1 and are kept at 1 or more, so fold and % never divide by zero, even when
     * the descriptor is a font or a tileset.
     */
    private int animCount = 1, perAnim = 1, duration = 1, frameCount = 1, w, h, offX, offY;
    private short[] boxes = new short[0];           // 6 per box: frameId (-1 = all), type, x0, y0, x1, y1
    private int charW = 6, lineH = 10, lineSpacing, spaceW = 4;
    private int mode, tileCount, palette;

    /**
     * Every wrapText call shares this array, so the next wrap overwrites a returned result. It
     * holds 64 lines before it doubles.
     */
    private static short[] wrap = new short[1 + 5 * 64];
    private static int lastWidth;
    private static final int[] point = new int[4], rect = new int[4];
    private static Image dummy;
    private static Font font;

    Animation(byte[] d)
    {
        if (d == null)
            d = new byte[0];
        switch (le(d, 0, 1))
        {
            case 0:
                animCount = Math.max(1, le(d, 1, 2));
                perAnim = Math.max(1, le(d, 3, 1));
                duration = Math.max(1, le(d, 4, 1));
                frameCount = Math.max(1, le(d, 5, 2));
                w = le(d, 7, 2);
                h = le(d, 9, 2);
                // The cast sign-extends the u16, so 0xFFF0 reads as -16.
                offX = (short) le(d, 11, 2);
                offY = (short) le(d, 13, 2);
                // Only whole 11-byte records that are present get read. A 40-byte blob holds (40 -
                // 17) / 11 = 2 boxes even when the count says 5, and a blob shorter than 17 bytes
                // gives 0.
                int n = Math.max(0, Math.min(le(d, 15, 2), (d.length - 17) / 11));
                boxes = new short[6 * n];
                for (int i = 0, p = 17; i < 6 * n; p += 11)
                {
                    // The cast turns a 0xFFFF frame id into -1, the every-frame marker that
                    // getBoxCount and findBox test.
                    boxes[i++] = (short) le(d, p, 2);
                    boxes[i++] = (short) le(d, p + 2, 1);
                    for (int k = 3; k < 11; k += 2)
                        boxes[i++] = (short) le(d, p + k, 2);
                }
                break;
            case 1:
                charW = le(d, 1, 1);
                lineH = le(d, 2, 1);
                lineSpacing = (byte) le(d, 3, 1);
                spaceW = le(d, 4, 1);
                break;
            case 2:
                mode = le(d, 1, 1);
                tileCount = le(d, 2, 2);
                break;
        }
    }

    /** Unsigned little-endian value of n bytes at off; 0 past the end. */
    private static int le(byte[] d, int off, int n)
    {
        int v = 0;
        // Bytes are taken from the highest down, so the byte at off ends up in the low bits: 0x34,
        // 0x12 gives 0x1234.
        for (int i = n - 1; i >= 0; i--)
            v = v << 8 | (off + i < d.length ? d[off + i] & 0xFF : 0);
        return v;
    }

    private static int fold(int v, int n)
    {
        // Java's % keeps the sign of the dividend, so a negative result is shifted up: fold(-1, 4)
        // = 3. n must be positive.
        return (v %= n) < 0 ? v + n : v;
    }

    /** Muted colour derived from an id. */
    private static int colour(int id, int base)
    {
        // The mask leaves 6 bits per channel. OR-ing it into base keeps each channel between base
        // and base | 0x3F, e.g. 0x60..0x7F for 0x606060.
        return base | (id * 0x9E3779B1) >>> 8 & 0x3F3F3F;
    }

    /** Flat box [x0,x1) x [y0,y1) with a darker 1px outline; g's colour is kept. */
    private static void box(Graphics g, int x0, int y0, int x1, int y1, int c)
    {
        int old = g.getColor();
        g.setColor(c);
        g.fillRect(x0, y0, x1 - x0, y1 - y0);
        // This halves each channel, and the 0x7F7F7F mask drops the bit shifted in from the next
        // channel, so 0x606060 becomes 0x303030.
        g.setColor(c >> 1 & 0x7F7F7F);
        // drawRect covers width + 1 pixels, hence the -1, which keeps the outline inside [x0, x1).
        g.drawRect(x0, y0, x1 - x0 - 1, y1 - y0 - 1);
        g.setColor(old);
    }

    /** Rect (lx,ly,w,h) around the origin after flags (1 flip X, 2 flip Y, 4 swap axes) -> r = {l,t,r,b}. */
    private static void xform(int lx, int ly, int w, int h, int flags, int[] r)
    {
        int x0 = lx, y0 = ly, x1 = lx + w, y1 = ly + h, t;
        // Flips mirror around the origin: [lx, lx + w) becomes [-(lx + w), -lx), so offX -8 with w
        // 16 stays [-8, 8).
        if ((flags & 1) != 0) { t = x0; x0 = -x1; x1 = -t; }
        if ((flags & 2) != 0) { t = y0; y0 = -y1; y1 = -t; }
        // The swap runs after the flips and turns x into -y: x [0, 10), y [0, 4) becomes x [-4,
        // 0), y [0, 10).
        if ((flags & 4) != 0) { t = x0; x0 = -y1; y1 = x1; x1 = -y0; y0 = t; }
        r[0] = x0; r[1] = y0; r[2] = x1; r[3] = y1;
    }

    static int[] tmpPoint() { return point; }

    // ---- sprite ----

    int getFrameId(int anim, int i)
    {
        // anim and i wrap into range first. With animCount 3, perAnim 4 and frameCount 10, anim 2
        // and i 5 give (2*4 + 1) % 10 = 9, and anim -1 reads as anim 2.
        return (fold(anim, animCount) * perAnim + fold(i, perAnim)) % frameCount;
    }

    int getAnimFrame(int anim, int i) { return getFrameId(anim, i); }
    int getFrameCount(int anim) { return perAnim; }
    int getLength(int anim) { return perAnim; }
    int getFrameDuration(int anim, int i) { return duration; }
    int getAnimOffsetX(int anim, int i) { return 0; }
    int getAnimOffsetY(int anim, int i) { return 0; }
    int getMotionX(int anim, int i) { return 0; }
    int getMotionY(int anim, int i) { return 0; }
    int getFrameWidth(int frame) { return w; }
    int getFrameHeight(int frame) { return h; }
    int getFrameOffsetX(int frame) { return offX; }
    int getFrameOffsetY(int frame) { return offY; }
    int getFrameModuleCount(int frame, int sel) { return 1; }
    int getPalette() { return palette; }
    void setPalette(int p) { palette = p; }

    /** The 4 corners of the frame bbox relative to the origin (x,y pairs). */
    void getFramePolygon(int frame, int sel, int[] out)
    {
        out[0] = out[6] = offX;
        out[2] = out[4] = offX + w;
        out[1] = out[3] = offY;
        out[5] = out[7] = offY + h;
    }

    /** {left, top, right, bottom} of the frame drawn at x,y with flags. */
    void getFrameRect(int[] out, int frame, int x, int y, int flags)
    {
        xform(offX, offY, w, h, flags, out);
        out[0] += x; out[1] += y; out[2] += x; out[3] += y;
    }

    int getBoxCount(int frame, int type)
    {
        int n = 0;
        frame = fold(frame, frameCount);
        for (int i = 0; i < boxes.length; i += 6)
            if (boxes[i + 1] == type && (boxes[i] == -1 || boxes[i] == frame))
                n++;
        return n;
    }

    /** First box of that type on the frame (unmirrored px) into out, or null. */
    int[] findBox(int frame, int type, int[] out)
    {
        frame = fold(frame, frameCount);
        for (int i = 0; i < boxes.length; i += 6)
            if (boxes[i + 1] == type && (boxes[i] == -1 || boxes[i] == frame))
            {
                for (int k = 0; k < 4; k++)
                    out[k] = boxes[i + 2 + k];
                return out;
            }
        return null;
    }

    /** Placeholder art has no frame links. */
    int[] findFrame(int frame, int sel, Animation[] table) { return null; }

    void drawFrame(Graphics g, int anim, int i, int x, int y, int flags)
    {
        paintFrame(g, getFrameId(anim, i), x, y, flags);
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags)
    {
        if (g == null || w <= 0 || h <= 0)
            return;
        xform(offX, offY, w, h, flags, rect);
        box(g, x + rect[0], y + rect[1], x + rect[2], y + rect[3], colour(fold(frame, frameCount), 0x606060));
    }

    // ---- tileset ----

    int getMode() { return mode; }

    void drawTileImage(Graphics g, int tile, int x, int y, int flags)
    {
        drawTileRegion(g, tile, x, y, flags, 16, 16);
    }

    /** Cell drawn with its top-left at x,y (flips do not move a flat box). */
    void drawTileRegion(Graphics g, int tile, int x, int y, int flags, int tw, int th)
    {
        // When tileCount is 0 the id is used as it is, since fold would divide by zero.
        if (g != null)
            box(g, x, y, x + tw, y + th, colour(tileCount > 0 ? fold(tile, tileCount) : tile, 0x303030));
    }

    /** 16x16 module; flips mirror around x,y. */
    void drawModule(Graphics g, int module, int x, int y, int flags)
    {
        if (g == null)
            return;
        xform(0, 0, 16, 16, flags, rect);
        box(g, x + rect[0], y + rect[1], x + rect[2], y + rect[3], colour(tileCount > 0 ? fold(module, tileCount) : module, 0x303030));
    }

    // ---- font ----

    Image getFontImage()
    {
        if (dummy == null)
            dummy = Image.createImage(1, 1);
        return dummy;
    }

    Image getImage() { return getFontImage(); }
    int getLineSpacing() { return lineSpacing; }
    static int getLastStringWidth() { return lastWidth; }
    static int getLineCount(short[] a) { return a[0]; }
    static int getLineWidth(short[] a, int line) { return a[3 + 5 * line]; }
    static int getLineHeight(short[] a, int line) { return a[4 + 5 * line]; }

    /** Start offset of a line; for line >= count, the end of the last line (= text length). */
    static int getLineOffset(short[] a, int line)
    {
        // a[5 * count - 3] is the end field of the last line. With no lines the result is 0.
        return line < a[0] ? a[1 + 5 * line] : a[0] > 0 ? a[5 * a[0] - 3] : 0;
    }

    void measureString(String s)
    {
        int n = s.length(), wd = 0;
        for (int i = 0; i < n; i++)
        {
            char c = s.charAt(i);
            // An escape is 6 chars: 5 are skipped here and the loop's own step adds the sixth.
            if (c == '\\')
                i += 5;
            else if (c != '\n')
                wd += c == ' ' ? spaceW : charW;
        }
        lastWidth = wd;
    }

    /**
     * Wraps s at maxWidth (<= 0: unlimited) on spaces and '\n'; a word longer than a line is cut.
     * Returns the shared wrap array: [0] count, then per line {start, end (excl.), width, height, 0}.
     * The space a line breaks on ends that line; the next line starts after the spaces.
     * The last line always ends at s.length(). maxHeight is informational.
     */
    short[] wrapText(String s, int maxWidth, int maxHeight)
    {
        int n = s == null ? 0 : s.length(), count = 0, start = 0;
        if (maxWidth <= 0)
            maxWidth = Integer.MAX_VALUE >> 1;
        // The do/while means an empty or null string still yields one line {0, 0, 0, lineH}.
        do
        {
            int i = start, wd = 0, sp = -1, spW = 0, end = -1, next = n;
            while (i < n)
            {
                char c = s.charAt(i);
                if (c == '\\') { i += 6; continue; }
                if (c == '\n') { end = i; next = i + 1; break; }
                int cw = c == ' ' ? spaceW : charW;
                // The i > start test keeps at least one char on every line, so a char wider than
                // maxWidth still makes progress.
                if (wd + cw > maxWidth && i > start)
                {
                    // A space at the limit ends the line without adding its width. Otherwise the
                    // line breaks at the last space after start, with the width measured before
                    // that space. Failing both, the word is cut so that char i opens the next
                    // line.
                    if (c == ' ') { end = i; next = i + 1; }
                    else if (sp > start) { end = sp; wd = spW; next = sp + 1; }
                    else { end = i; next = i; }
                    while (next < n && s.charAt(next) == ' ')
                        next++;
                    break;
                }
                if (c == ' ') { sp = i; spW = wd; }
                wd += cw;
                i++;
            }
            // When there is no break, or only spaces remain, the line runs to n. This keeps the
            // last line ending at s.length().
            if (end < 0 || next >= n)
                end = n;
            if (wrap.length < 6 + 5 * count)
            {
                short[] t = new short[wrap.length * 2];
                System.arraycopy(wrap, 0, t, 0, wrap.length);
                wrap = t;
            }
            int b = 1 + 5 * count++;
            wrap[b] = (short) start;
            wrap[b + 1] = (short) end;
            wrap[b + 2] = (short) wd;
            wrap[b + 3] = (short) lineH;
            wrap[b + 4] = 0;
            start = next;
        }
        while (start < n);
        wrap[0] = (short) count;
        return wrap;
    }

    void drawWrappedText(Graphics g, String s, short[] a, int x, int y, int first, int count, int anchor)
    {
        drawText(g, s, a, x, y, first, count, anchor);
    }

    /**
     * Draws lines [first, first+count) (count < 0: all) as one block anchored at x,y
     * (VCENTER/BOTTOM place the block, HCENTER/RIGHT align each line), with the device font at the fixed pitch.
     */
    void drawText(Graphics g, String s, short[] a, int x, int y, int first, int count, int anchor)
    {
        if (g == null || s == null || a == null)
            return;
        int last = count < 0 ? a[0] : Math.min(a[0], first + count), pitch = lineH + lineSpacing;
        if (first < 0)
            first = 0;
        if (first >= last)
            return;
        // The spacing after the last line is left out: 3 lines with lineH 10 and spacing 2 give 3
        // * 12 - 2 = 34.
        int bh = (last - first) * pitch - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= bh >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= bh;
        if (font == null)
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font oldFont = g.getFont();
        int oldColour = g.getColor(), fy = (lineH - font.getHeight()) >> 1;
        g.setFont(font);
        g.setColor(palette == 1 ? 0xFFD040 : palette == 2 ? 0xA0A0A0 : 0xFFFFFF);
        for (int l = first; l < last; l++, y += pitch)
        {
            // e is capped at s.length(), so a wrap array built from a longer string cannot index
            // past s.
            int b = 1 + 5 * l, lw = a[b + 2], e = Math.min(a[b + 1], s.length());
            int px = (anchor & Graphics.HCENTER) != 0 ? x - (lw >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - lw : x;
            for (int i = a[b]; i < e; i++)
            {
                char c = s.charAt(i);
                if (c == '\\')
                    i += 5;
                else if (c == ' ')
                    px += spaceW;
                else if (c != '\n')
                {
                    g.drawChar(c, px + ((charW - font.charWidth(c)) >> 1), y + fy, Graphics.TOP | Graphics.LEFT);
                    px += charW;
                }
            }
        }
        g.setFont(oldFont);
        g.setColor(oldColour);
    }
}
