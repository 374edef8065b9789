/**
 * An on-screen text log with three tappable buttons. handleInput builds the 500-slot line buffer
 * and the CLEAR, UP and DOWN buttons on first use, then scrolls in steps of 20. paint draws the
 * buttons and up to 20 numbered lines starting at scrollOffset. Both methods do nothing until
 * enabled is set, and paint draws nothing until handleInput has created the buffer.
 */
public final class LogPanel
{
    public static void handleInput()
    {
        if(!enabled)
            return;
        
        // A null buttons array means this is the first call, so setup and a CLEAR tap share this
        // branch: both reset the scroll and replace the buffer with empty slots.
        if(buttons == null || GameScreen.isTappedIn(buttons[0]))
        {
            scrollOffset = 0;
            lines = new String[1000 / 2];
            for(int i = 0; i < lines.length; i++)
                lines[i] = null;
            buttons = new int[3][];
            // Buttons sit 70 px apart starting at baseX, each 60 by 30 at y 10; for example, the
            // DOWN button spans x 260 to 320.
            for(int i = 0; i < buttons.length; i++)
                buttons[i] = (new int[] {
                    baseX + i * 70,
                    10,
                    50 + 10,
                    30
                });
            
            font = GameScreen.spriteTable[0];
        } else
        if(GameScreen.isTappedIn(buttons[1]))
        {
            scrollOffset -= 20;
            if(scrollOffset < 0)
            {
                scrollOffset = 0;
            }
        } else
        if(GameScreen.isTappedIn(buttons[2]))
        {
            scrollOffset += 20;
            // The offset is clamped so a full page of 20 remains; with 500 slots the largest
            // offset is 480.
            if(scrollOffset > lines.length - 20)
                scrollOffset = lines.length - 20;
        }
    }

    public static void paint()
    {
        if(!enabled)
            return;
        
        if(lines == null)
            return;
        
        if(buttons != null)
        {
            Draw.setColor(0xff00);
            for(int i = 0; i < buttons.length; i++)
            {
                Draw.drawRect(buttons[i][0], buttons[i][1], buttons[i][2], buttons[i][3]);
                String s = null;
                if(i == 0)
                    s = "CLEAR";
                else
                if(i == 1)
                    s = "UP";
                else
                if(i == 2)
                    s = "DOWN";
                Draw.drawString(s, buttons[i][0], buttons[i][1], 20);
            }

        }
        // Each active cheat flag, at index 0 or 1, pushes the log down 10 px.
        int y = 0;
        if(GameScreen.cheatEnabled[0])
            y += 10;
        if(GameScreen.cheatEnabled[1])
            y += 10;
        
        int lineNumberY = 0;
        int fontHeight = Draw.getFont().getHeight();
        // At most 20 lines are shown, never past the last one
        int end = scrollOffset + 20;
        if(end > lines.length)
            end = lines.length;
        for(int i = scrollOffset; i < end; i++)
        {
            String s = ((new StringBuffer()).append("[").append(i).append("]").append(lines[i]).toString());
            if(font != null && font.getImage() != null)
            {
                short[] layout = font.wrapText(s, 800, 100);
                font.drawText(Draw.graphics, s, layout, 0, y + lineNumberY * (fontHeight + 1), 0, 99, 20);
            }
            lineNumberY++;
        }
    }

    private static int baseX = 120;
    private static String lines[];
    private static int scrollOffset = 0;
    private static int buttons[][];
    public static boolean enabled = false;
    private static Animation font;

}
