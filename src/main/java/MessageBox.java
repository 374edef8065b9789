/**
 * Shows one text box at a time and types its text out character by character: either a panel that
 * slides in from the top or bottom edge (mode 0) or a centered dialog animation (modes 2 and 3).
 * initLayout must run first, because it loads the shared sprite sheet and computes the geometry
 * that showText and render read. showText resets the box to phase 0. update is then called once
 * per frame to step through phases 0 (opening), 2 (typing), 3 (page shown), 1 (closing) and 5
 * (done), and render draws whatever state update left. update leaves mode 1 in phase 0.
 */
public final class MessageBox
{
    private static int marginX;
    private static int marginY;
    private static int baseline;
    private static int panelWidth;
    private static int panelHeight;
    private static int iconWidth;
    private static int iconOffsetX;
    private static int iconOffsetY;
    private static int leftTextX;
    private static int rightTextX;
    private static int leftTextWidth;
    private static int rightTextWidth;
    /**
     * Lines shown per page; update sets it to 3 for every screen mode, and only textOffsetY varies
     * between modes.
     */
    private int linesPerPage = 3;
    private int textOffsetY = 25;
    /**
     * Both start at -1, so isFinished and isModal return false before the first showText.
     */
    private int mode = -1;
    private int phase = -1;
    /**
     * Created on the first initLayout call from sprite 14 and shared by all instances; it plays
     * the opening animation of modes 2 and 3.
     */
    private static MediaPlayerManager dialogView = null;
    public static MediaPlayerManager iconView = null;
    public static Animation spriteSheet = null;
    /**
     * How far the mode 0 panel has slid in, from 0 up to panelHeight.
     */
    private int slideOffset;
    private int side;
    private int iconIndex;
    private Animation font = null;
    private int textId;
    /**
     * A copy of the wrap layout made by layoutText, holding the line count at index 0 followed by
     * five entries per line, which Animation reads for line offsets and widths.
     */
    private short lineWidths[];
    private String text;
    /**
     * The first wrapped line of the current page.
     */
    private int lineStart;
    /**
     * The number of characters typed so far, counted from the current line's offset.
     */
    private int charOffset;
    private int lineIndex;
    /**
     * The character count of the line being typed; the segment ends once charOffset reaches this
     * value minus one.
     */
    private int segmentLength;
    private int maxLineWidth;
    private int textX;
    private int textWidth;
    private boolean cursorVisible = false;

    /**
     * The number of frames a finished page is held before moving on; 0 means the page waits for a
     * confirm key instead.
     */
    private int pauseFrames = 0;
    private int frameCounter = 0;

    static void initLayout()
    {
        // The sheet and dialog player are created only on the first call; the geometry below is
        // recomputed on every call.
        if(spriteSheet == null)
        {
            spriteSheet = GameScreen.spriteTable[14];
            dialogView = new MediaPlayerManager();
            dialogView.setSource(spriteSheet);
        }
        panelWidth = spriteSheet.getFrameWidth(0);
        // The panel never exceeds the canvas: a 300 px frame on a 240 px canvas gives panelWidth
        // 240 and leftTextWidth 210.
        panelWidth = panelWidth <= GameScreen.canvasWidth ? panelWidth : GameScreen.canvasWidth;
        panelHeight = spriteSheet.getFrameHeight(0);
        panelHeight += 2;
        int originX = spriteSheet.getFrameOffsetX(0);
        int originY = spriteSheet.getFrameOffsetY(0);
        // Negating the frame origin makes marginX plus frame 0's X offset equal 0, which render
        // then uses as the left edge of the text block.
        marginX = -originX;
        marginY = -(panelHeight - originY);
        baseline = GameScreen.canvasHeight - originY;
        iconWidth = spriteSheet.getFrameWidth(6);
        int iconOriginX = spriteSheet.getFrameOffsetX(6);
        int iconOriginY = spriteSheet.getFrameOffsetY(6);
        iconOffsetX = 35 - iconOriginX;
        // The double minus adds 33: the icon sits at the panel height plus 33, less the height of
        // frame 2 and the icon's own Y origin.
        iconOffsetY = panelHeight - -33 - spriteSheet.getFrameHeight(2) - iconOriginY;
        // Without an icon the text keeps 15 px margins on both sides; with an icon it starts 70 px
        // past the icon's width and keeps a 15 px right margin.
        leftTextWidth = panelWidth - 30;
        leftTextX = 15;
        rightTextWidth = panelWidth - iconWidth - 70 - 15;
        rightTextX = iconWidth + 70;
    }

    final void clearBuffers()
    {
        font = null;
        lineWidths = null;
    }

    /**
     * Starts a new box. touchTextId replaces textId only for mode 3 in touch mode when it isn't
     * -1, and a pauseFrames of 0 or less selects the mode's default.
     */
    final void showText(int mode, int textId, int touchTextId, int side, int iconIndex, int pauseFrames)
    {
        Entity.dialogShown = true;
        clearBuffers();
        this.mode = mode;
        this.textId = textId;
        this.side = side;
        this.iconIndex = iconIndex;
        // The defaults are 30 frames for mode 1 and 15 for mode 3; otherwise the value is 0, so
        // modes 0 and 2 wait for a key.
        if(pauseFrames <= 0)
        {
            this.pauseFrames = 0;
            if(this.mode == 1)
                this.pauseFrames = 30;
            else
            if(this.mode == 3)
                this.pauseFrames = 15;
        } else {
            this.pauseFrames = pauseFrames;
        }
        frameCounter = 0;
        setPhase(0);
        font = GameScreen.spriteTable[0];
        // The icon player is made once from sprite 15 and shared by all boxes; its origin is reset
        // on every call below.
        if(GameScreen.spriteTable[15] != null && iconView == null)
        {
            iconView = new MediaPlayerManager();
            iconView.setSource(GameScreen.spriteTable[15]);
            iconView.setAnimation(87, 0xffffffff);
        }
        lineStart = 0;
        // A nonzero iconIndex reserves the left side for the icon frame, so the text moves to the
        // right column.
        if(this.iconIndex != 0)
        {
            textWidth = rightTextWidth;
            textX = rightTextX;
        } else {
            textWidth = leftTextWidth;
            textX = leftTextX;
        }
        // Mode 0 anchors the icon 20 px above the bottom-right corner; other modes anchor it at
        // the right edge at mid height.
        if(mode == 0)
        {
            iconView.setOrigin(GameScreen.canvasWidth, GameScreen.canvasHeight - 20);
        } else {
            iconView.setOrigin(GameScreen.canvasWidth, GameScreen.halfCanvasHeight);
        }
        if((mode == 0 || mode == 2) && GameScreen.activeEffect != null)
        {

            GameScreen.activeEffect.reset();
        }
        // Modes 2 and 3 restart dialog animation 0, and update waits for it to finish before
        // laying out the text.
        if(mode == 3 || mode == 2)
        {
            dialogView.setAnimation(0, 1);
            if(mode == 3 && GameScreen.isTouchMode())
            {
                if(touchTextId != -1)
                    this.textId = touchTextId;
            }
        }
    }

    private void setPhase(int phase)
    {
        this.phase = phase;
        // Entering phase 0 plays sound 13, except during mission 0 while an effect is active.
        if(this.phase == 0)
        {
            if(Player2.missionId == 0 && GameScreen.activeEffect != null)
                return;
            GameScreen.playSoundNow(13);
        }
    }

    final boolean isFinished()
    {
        if(phase == 5)
            return true;
        return false;
    }

    final boolean isModal()
    {
        if(mode == 3)
            return true;
        return false;
    }

    final void update()
    {
        // The icon animation advances every frame, whatever the mode or phase.
        if(iconView != null)
            iconView.advanceTime(Draw.frameTime);
        switch(mode)
        {
            case 0:
                switch(phase)
                {
                    case 0:
                        // The panel slides 30 px a frame; with panelHeight 70 the offset goes 30,
                        // then 60, then clamps to 70, and typing starts on that third frame.
                        slideOffset += 30;
                        if(slideOffset >= panelHeight)
                        {
                            slideOffset = panelHeight;
                            setPhase(2);
                            layoutText();
                        }
                        
                        // Text placement depends on the current screen
                        if (GameScreen.screenMode == 17) {
                            linesPerPage = 3; textOffsetY = 40;
                        }
                        else if (GameScreen.screenMode == 15 || GameScreen.screenMode == 16) {
                            linesPerPage = 3; textOffsetY = 25;
                        }
                        else if (GameScreen.screenMode == 10) {
                            linesPerPage = 3; textOffsetY = 33;
                        }
                        else {
                            linesPerPage = 3;
                            textOffsetY = 25;
                        }
                        break;

                    case 1:
                        slideOffset -= 30;
                        if(slideOffset <= 0)
                        {
                            slideOffset = 0;
                            setPhase(5);
                            clearBuffers();
                        }
                        break;

                    case 2:
                        if(mode == 0)
                            cursorVisible = true;
                        charOffset++;
                        // Landing on a backslash jumps the offset 5 further, so that character and
                        // the ones after it appear in a single step.
                        if(charOffset < segmentLength && text.charAt(Animation.getLineOffset(lineWidths, lineIndex) + charOffset) == '\\')
                            charOffset += 5;
                        // Reaching the line end or pressing a confirm key ends the segment;
                        // lineIndex then jumps by 3, a full page, so the rest of the page shows at
                        // once.
                        if(charOffset >= segmentLength - 1 || checkInput())
                        {
                            lineIndex += 3;
                            charOffset = 0;
                            if(checkInput())
                                GameScreen.playSoundNow(7);
                            // Past the last line the page is complete; the last line's length runs
                            // to the end of the string, because no following line offset exists.
                            if(lineIndex >= lineWidths[0])
                            {
                                setPhase(3);
                            } else
                            if(lineIndex == lineWidths[0] - 1)
                                segmentLength = GameScreen.getString(textId).length() - Animation.getLineOffset(lineWidths, lineWidths[0] - 1);
                            else
                                segmentLength = Animation.getLineOffset(lineWidths, lineIndex + 1) - Animation.getLineOffset(lineWidths, lineIndex);
                        }
                        break;

                    case 3:
                        frameCounter++;
                        // With pauseFrames set, the page holds for that many frames; with 0 it
                        // holds until a confirm key is pressed.
                        if(pauseFrames != 0 && frameCounter < pauseFrames || pauseFrames == 0 && !checkInput())
                            break;
                        if(pauseFrames == 0 && checkInput())
                            GameScreen.playSoundNow(7);
                        // If the remaining lines fit on this page the panel slides out; otherwise
                        // the next page starts typing from its first line.
                        if(lineWidths[0] <= lineStart + linesPerPage)
                        {
                            setPhase(1);
                            break;
                        }
                        lineStart += linesPerPage;
                        resetCounters();
                        setPhase(2);
                        frameCounter = 0;
                        break;
                }
                return;

            case 1:
                return;

            case 2:
                /* fall through */
            case 3:
                switch(phase)
                {
                    case 0:
                        // This call matters for its side effect: it can complete mission 0 and
                        // close the box even while the opening animation is still playing.
                        checkInput();
                        if(dialogView != null)
                            dialogView.advanceTime(Draw.frameTime);
                        if(dialogView.isFinished())
                        {
                            setPhase(2);
                            layoutText();
                        }
                        break;

                    // Modes 2 and 3 close without an animation, so they finish in one frame.
                    case 1:
                        setPhase(5);
                        clearBuffers();
                        break;

                    case 2:
                        checkInput();
                        charOffset++;
                        if(charOffset < segmentLength && text.charAt(Animation.getLineOffset(lineWidths, lineStart + lineIndex) + charOffset) == '\\')
                            charOffset += 5;
                        if(charOffset >= segmentLength - 1 || checkInput())
                        {

                            lineIndex += 3;
                            charOffset = 0;
                            // k is the number of lines on this page: with 5 lines, lineStart 3 and
                            // 3 lines per page, k is 2.
                            int k = lineWidths[0] - lineStart <= linesPerPage ? lineWidths[0] - lineStart : linesPerPage;
                            if(lineIndex >= k)
                            {
                                setPhase(3);
                            } else
                            if(lineStart + lineIndex >= lineWidths[0] - 1)
                                segmentLength = GameScreen.getString(textId).length() - Animation.getLineOffset(lineWidths, lineWidths[0] - 1);
                            else
                                segmentLength = Animation.getLineOffset(lineWidths, lineStart + lineIndex + 1) - Animation.getLineOffset(lineWidths, lineStart + lineIndex);
                        }
                        break;

                    case 3:
                        // A modal box outside a mission is sent to closing here, but the checks
                        // below still run in the same frame.
                        if(mode == 3 && !Player2.isInMission())
                            setPhase(1);
                        frameCounter++;
                        if(pauseFrames != 0 && frameCounter < pauseFrames || pauseFrames == 0 && !checkInput())
                            break;
                        if(pauseFrames == 0)
                            checkInput();
                        // On the last page the box waits here and closes only outside a mission,
                        // so during a mission the final page stays on screen.
                        if(lineWidths[0] <= lineStart + linesPerPage)
                        {
                            if(!Player2.isInMission() && (pauseFrames != 0 && frameCounter >= pauseFrames || pauseFrames == 0 && checkInput()))
                            {
                                setPhase(1);
                            }
                            break;
                        }
                        lineStart += linesPerPage;
                        // The new page's first segment is measured here because layoutText is not
                        // run again.
                        segmentLength = Animation.getLineOffset(lineWidths, lineStart + 1) - Animation.getLineOffset(lineWidths, lineStart);
                        resetCounters();
                        setPhase(2);
                        frameCounter = 0;
                        break;
                }
                return;
        }
    }

    final void render()
    {
        // Palette 1 is selected on the shared font before any text is drawn.
        if(font != null)
            font.setPalette(1);
        switch(mode)
        {
            case 2:
            case 3:
                // Dialogs are centered horizontally, 60 px above the vertical center; text starts
                // half the widest line to the left of center, so the longest line ends up
                // centered.
                int x = GameScreen.canvasWidth >> 1;
                int y = (GameScreen.canvasHeight >> 1) - 60;

                int dialogOffsetY = spriteSheet.getFrameOffsetY(1);

                dialogView.setOrigin(x, y + dialogOffsetY);
                dialogView.drawCurrent();
                switch(phase)
                {
                    case 2:
                        // Only the text typed so far on this page is rewrapped and drawn, so it
                        // grows by one character a frame.
                        int start = Animation.getLineOffset(lineWidths, lineStart);
                        int end = Animation.getLineOffset(lineWidths, lineStart + lineIndex) + charOffset;
                        String typedText = text.substring(start, end);
                        short typedLayout[] = font.wrapText(typedText, textWidth, 0);
                        // If the partial text wraps to more lines than a page holds, lineStart
                        // snaps to the last page.
                        if(typedLayout[0] > linesPerPage)
                            lineStart = lineWidths[0] - linesPerPage;
                        font.drawText(Draw.graphics, typedText, typedLayout, x - (maxLineWidth >> 1), y + dialogOffsetY, 0, linesPerPage, 6);
                        break;
                    case 3:
                        short fullLayout[] = font.wrapText(text, textWidth, 0);
                        font.drawText(Draw.graphics, GameScreen.getString(textId), fullLayout, x - (maxLineWidth >> 1), y + dialogOffsetY, lineStart, linesPerPage, 6);
                        break;
                    default:

                        break;
                }
                break;

            case 0:
                // A side of 1 slides the panel down from marginY at the top; any other value
                // slides it up from baseline.
                int y2 = side != 1 ? baseline - slideOffset : marginY + slideOffset;
                int fillY = y2 - 20;
                spriteSheet.paintFrame(Draw.graphics, 0, marginX, fillY, 0);
                int x2 = marginX + spriteSheet.getFrameOffsetX(0);
                int y3 = fillY + spriteSheet.getFrameOffsetY(0);
                // iconIndex selects sheet frame iconIndex + 1, so icon 2 draws frame 3; an
                // iconIndex of 0 draws no icon.
                if(iconIndex != 0)
                    spriteSheet.paintFrame(Draw.graphics, (2 + iconIndex) - 1, x2 + iconOffsetX, y3 + iconOffsetY, 0);
                switch(phase)
                {
                    case 2:
                        int start = Animation.getLineOffset(lineWidths, 0);
                        int end = Animation.getLineOffset(lineWidths, lineIndex) + charOffset;
                        String typedText = GameScreen.getString(textId).substring(start, end);
                        short typedLayout[] = font.wrapText(typedText, textWidth, 0);
                        if(typedLayout[0] > linesPerPage)
                            lineStart = lineWidths[0] - linesPerPage;
                        font.drawText(Draw.graphics, typedText, typedLayout, x2 + textX, y3 + textOffsetY, lineStart, linesPerPage, 20);
                        break;
                    case 3:
                        short fullLayout[] = font.wrapText(GameScreen.getString(textId), textWidth, 0);
                        font.drawText(Draw.graphics, GameScreen.getString(textId), fullLayout, x2 + textX, y3 + textOffsetY, lineStart, linesPerPage, 20);
                        break;
                }
                break;
            default:
                break;
        }
        // Once a mode 0 box has started typing, the icon animation is drawn after the text on
        // every render.
        if(cursorVisible)
        {
            iconView.drawCurrent();
        }
    }

    private void layoutText()
    {
        // Runs once the box is open: it wraps the whole string to the column width, keeps the line
        // count and per-line entries, and sizes the first segment.
        lineStart = 0;
        maxLineWidth = 0;
        resetCounters();
        text = GameScreen.getString(textId);
        short layout[] = font.wrapText(text, textWidth, 0);
        short count = layout[0];

        // The wrap result is copied with room for 5 entries per line after the count, so 4 lines
        // need 21 shorts.
        lineWidths = new short[1 + 5 * count];
        System.arraycopy(layout, 0, lineWidths, 0, lineWidths.length);
        // When the text fits on a single line, that line's segment is the whole string.
        if(count > 1)
        {
            segmentLength = Animation.getLineOffset(layout, 1) - Animation.getLineOffset(layout, 0);
        } else
        {
            segmentLength = text.length();
        }
        for(int i = 0; i < count; i++)
        {
            int size;
            if((size = Animation.getLineWidth(layout, i)) > maxLineWidth)
                maxLineWidth = size;
        }

        // A string that begins with a backslash skips that sequence at once, just as typing does
        // later.
        if(text.charAt(charOffset) == '\\')
            charOffset += 5;
    }

    private void resetCounters()
    {
        lineIndex = 0;
        charOffset = 0;
    }

    private boolean checkInput()
    {
        // During mission 0 with effect state 6 these keys complete the mission and close the box
        if((Draw.isKeyPressed(10) || Draw.isKeyPressed(3) || Draw.isKeyPressed(12) || Draw.isKeyPressed(4)) && Player2.isMissionOf(0) && GameScreen.activeEffect != null && GameScreen.activeEffect.state == 6)
        {

            Player2.completeMission(0);
            setPhase(1);
            return true;
        }
        // The other confirm keys count only when no GUI event is pending; update calls this
        // several times a frame, and each call polls the keys again.
        if((Draw.isKeyPressed(11) || Draw.isKeyPressed(5) || Draw.isKeyPressed(19)) && GuiElement.pendingEventType == -1)
            return true;
        return false;
    }
}
