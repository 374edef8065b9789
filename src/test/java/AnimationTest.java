import static org.junit.Assert.*;

import org.junit.Test;

public class AnimationTest
{
    /** wrapText splits a long text into ordered lines that fit, breaking on spaces (the MessageBox contract). */
    @Test
    public void wrapTextSplitsLongTextIntoFittingOrderedLines()
    {
        // font: charW 6, lineH 10, lineSpacing 2, spaceW 4
        Animation font = new Animation(new byte[] {1, 6, 10, 2, 4});
        String text = "The quick brown fox jumps over the lazy dog, twice.";
        int maxWidth = 60;

        short[] wrap = font.wrapText(text, maxWidth, 0);
        int count = Animation.getLineCount(wrap);
        assertTrue(count > 1);
        assertEquals(0, Animation.getLineOffset(wrap, 0));
        assertEquals(text.length(), Animation.getLineOffset(wrap, count));
        for (int k = 0; k < count; k++)
        {
            // Each line takes five shorts; the end offset of line k, before its break spaces, sits
            // at index 2 + 5k.
            int start = Animation.getLineOffset(wrap, k), end = wrap[2 + 5 * k];
            int next = Animation.getLineOffset(wrap, k + 1);
            assertTrue(start < end && end <= next);
            // The gap up to the next line's start holds only whitespace, so no word is dropped
            // between lines.
            assertTrue(text.substring(end, next).trim().length() == 0);   // only the break space(s) are skipped
            assertTrue(text.charAt(start) != ' ');
            font.measureString(text.substring(start, end));
            // measureString leaves its result in getLastStringWidth, which must match the width
            // stored for the line.
            assertEquals(Animation.getLastStringWidth(), Animation.getLineWidth(wrap, k));
            assertTrue(Animation.getLineWidth(wrap, k) <= maxWidth);
            assertTrue(Animation.getLineHeight(wrap, k) > 0);
        }
    }
}
