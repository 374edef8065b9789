/*
 * Loads screen layouts from a resource pack as records of shorts and turns each record into a
 * GuiElement with a position, a sprite or text, an optional effect and an optional touch area,
 * grouped per screen id. onButtonEvent drives everything with a phase argument: 0 builds and sets
 * up a screen, 1 handles keys and steps every element, 2 draws and then hands the queued action to
 * GameScreen.runAction, and 3 tears the screen down. Key and touch input never act directly; they
 * only queue an action type and argument, and the first one queued in a frame wins. Each element
 * runs at most one effect at a time, held in eventState and eventData, and a finished effect can
 * start a follow-up such as showing further elements. A one-frame dialog stack overlays a second
 * screen, and while it is active only that screen takes input and gets its highlight.
 */
import javax.microedition.midlet.MIDlet;

public final class GuiElement {

    /**
     * Raw layout records per screen id (20 slots). Each loaded entry is a short[][] with one
     * record per element, and it is kept until unloadSprites, so a later loadSprites for the same
     * id skips the resource pack.
     */
    private static Object[]      spriteData = new Object[20];
    /**
     * Built elements per screen id, parallel to spriteData. An element's index field equals its
     * position in its group, and getElement, the highlight code and all the fixed element numbers
     * in this class index into these arrays.
     */
    private static GuiElement[][] elementGroups  = new GuiElement[20][];
    /**
     * Element that queued the current action through setPendingTouch. updateSelector derives the
     * chosen slot from its index, and clearPending resets it after each draw phase.
     */
    private static GuiElement     focusElement = null;
    /**
     * Type-117 element of the most recently built screen. buildElements overwrites its attrs[1]
     * and attrs[2] with the first and last element index that applyScroll moves, and phase 3 of
     * onButtonEvent sets it back to null.
     */
    private static GuiElement     scrollElement = null;
    /**
     * Viewport element looked up through the scroll element's attrs[11]. draw clips the scrolled
     * range to its rectangle, and applyScroll clamps the movement and trims clips and hit areas
     * against it.
     */
    public static GuiElement     selectedElement = null;
    /**
     * Screen id read by getElement, getElementById and findElementIndex. It is -1 between a
     * screen's exit phase and the next build, and it is left unchanged when a dialog overlay is
     * built.
     */
    public static int            currentScreen = -1;
    /**
     * Action queued this frame, -1 when nothing is queued. Touch handlers queue only while it is
     * still -1, so the first element updated in index order wins; phase 2 passes it to
     * GameScreen.runAction and clears it.
     */
    public static int            pendingEventType = -1;
    public static int            pendingEventArg = -1;
    /**
     * Level argument remembered by the last animated shiftStage call and put back into
     * pendingEventArg by a non-animated call.
     */
    private static int           lastScreen = -1;
    /**
     * Screen size minus the 240x320 layout size, recomputed for every anchored record while a
     * layout is read.
     */
    private static int           screenOffsetX;
    private static int           screenOffsetY;
    /**
     * When set and the previous state was 26, entering state 22 reopens the level panel at once
     * through shiftStage.
     */
    static boolean               bonusReady = false;
    static boolean               bonusShown = false;

    /**
     * Per-element copy of its record. Slots used here: 0 type, 1 id, 2 and 3 layout x and y, 4
     * flags, 5 anchor mode, 6 sprite table index, 7 palette slot, 8 base frame, animation or
     * string id, 9 and 10 text box size or pressed frame or animation, 10 to 13 hit rectangle
     * offset and size for buttons, 14 action id, 15 action argument.
     */
    short[] attrs;

    /**
     * eventState[0] holds the running effect kind, -1 for none: 0 slide, 1 scaleX change, 2 scaleY
     * change, 3 set by initBlinkEvent, 4 static clip, 5 clip edge reveal, 6 wait for animation
     * end, 7 counting number. Only types 112 to 117 get the array; type 117 gets five slots and
     * keeps its drag delta in [4].
     */
    private int[]                eventState;
    /**
     * Effect parameters. Slots 0 to 2 hold the follow-up that runEvent performs when the effect
     * ends (kind, then two arguments); slots from 3 on depend on the kind set by the init method.
     */
    private int[]                eventData;
    /**
     * Scrolling-text state that setText creates when text overflows its box: [3] current offset,
     * [4] reload value for the step countdown, [5] and [6] box origin, [7] text width, [8] text
     * height, [9] countdown to the next step.
     */
    private int[]                effectData;
    /**
     * Bits tested by hasFlag, seeded from attrs[4]: 0 starts hidden, 4 picks the -1 animation
     * argument, 5 and 6 fire on press and on drag inside (vertical and horizontal scrolling for
     * text), 7 fires on drag outside (blinking for text), 8 suppresses press feedback, 9 marks a
     * disabled button. Bits 1 to 4 also feed computeAnchor.
     */
    private long                 flags;

    private int                   type;
    private int                   id;
    private int                   index;
    private int                   posX;
    int posY;
    /**
     * Copies of attrs[14] and attrs[15] taken at build time for types 115 and 116. Code that later
     * rewrites attrs[14] or attrs[15] reads attrs directly, because these copies stay as they
     * were.
     */
    private int                   actionId;
    private int                   actionParam;

    /**
     * Which of the two buttons of dialog screen 6 is highlighted and confirmed: true means element
     * 1 with the top frame's slot 3 action, false means element 3 with its slot 4 action.
     */
    static boolean                toggleA = false;
    /**
     * The same choice for the second panel of screen 2: true means element 32, false means element
     * 27.
     */
    private static boolean        toggleB = false;
    /**
     * Cursor value at which screen 2's marker element 14 currently sits. Movement keys act only
     * when it equals the cursor, and the marker is shifted by the gridPositions difference
     * whenever the two differ.
     */
    private static int            lastMenuIndex = -1;
    /**
     * Column and row of the screen 2 cursor inside gridNeighbors.
     */
    private static int            cursorCol = 0;
    private static int            cursorRow = 0;
    /**
     * Element index of the slot picked on screen 13; that slot's info elements sit at index +1 to
     * +4.
     */
    private static int            selectedSkillIndex = -1;
    /**
     * Marker offsets per cursor value 0 to 5. Moving from cursor 0 to cursor 1 shifts element 14
     * by (76 - 0, 7 - 0), that is 76 right and 7 down.
     */
    private static int[][]        gridPositions = {{0, 0}, {76, 7}, {105, 83}, {24, 88}, {62, 168}, {130, 167}};
    /**
     * Three columns of two rows of cursor values; column 1 row 0 holds 3, so moving right from
     * cursor 0 lands on cursor 3 if levelProgress is at least 3.
     */
    private static int[][]        gridNeighbors = {{0, 1}, {3, 2}, {4, 5}};
    /**
     * Element indices that pickSlot returns per column (selectCol) and row (selectRow) for skill
     * columns 0, 1 and 2; they match the slot items at slotStarts + 2 + n * 5.
     */
    private static int[][]        slotsRowA = {{10, 15}, {20}, {25, 30}};
    private static int[][]        slotsRowB = {{52, 57}, {62}, {67}};
    private static int[][]        slotsRowC = {{86}, {91}, {96}};
    /**
     * HUD elements of screen 13 shown as the cursor for the same column and row positions as the
     * slotsRow tables.
     */
    private static int[][]        slotsColA = {{155, 156}, {158}, {159, 160}};
    private static int[][]        slotsColB = {{161, 162}, {163}, {164}};
    private static int[][]        slotsColC = {{165}, {157}, {166}};
    /**
     * 0 while choosing a column on screen 13, 1 while choosing a slot inside it with selectCol and
     * selectRow.
     */
    private static int            chosenSlot = 0;
    private static int            selectCol = 0;
    private static int            selectRow = 0;

    private boolean               visible;
    /**
     * Percentages animated by effect kinds 1 and 2; drawing only checks whether they differ from
     * 100.
     */
    private int                   scaleX = 100;
    private int                   scaleY = 100;
    private Animation             sprite;
    private int                   frameIndex;
    private int                   animIndex;
    /**
     * Palette set on the sprite or animator while drawing; never negative for types that load a
     * sprite.
     */
    private int                   spriteSlot;
    /**
     * Created on first use by playAnimation and bound to this element's sprite.
     */
    private MediaPlayerManager    animator = null;

    /**
     * Anchor value from computeAnchor, passed to drawWrappedText.
     */
    private int                   animFlags;
    private String                text = null;

    /**
     * Touch progress: 0 idle, 1 pressed inside, 2 dragged inside, 3 released inside, 4 dragged out
     * with flag 7.
     */
    private int                   touchState;
    /**
     * Absolute rectangle {x0, y0, x1, y1}; hitPoly holds four x,y corners instead. With both null
     * the element ignores touch.
     */
    int               hitRect[];
    private int               hitPoly[];

    /**
     * Element indices passed to GameScreen.setMenu: screen 9 uses full or short depending on
     * element 21's flag 9, screen 1 uses tiny, small or smallPlus, screen 3 picks a level list by
     * hardMode.
     */
    private static int[]         menuIdsFull     = {29,12,7,21,23};
    private static int[]         menuIdsShort    = {29,12,7,23};
    private static int[]         menuIdsSmall    = {1,3,9};
    private static int[]         menuIdsSmallPlus = {1,3,9,10};
    private static int[]         menuIdsTiny     = {1,3};
    private static int[]         levelIdsFull    = {1,3,5,7,9,17,11,14,19};
    private static int[]         levelIdsShort   = {1,3,5,9,17,11,14,19};
    /**
     * Index of the top dialog frame, -1 for none. eventStack and stringStack each have a single
     * row, so valid values are -1 and 0.
     */
    static int                  stackTop           = -1;
    /**
     * Frame layout: [0] screen id shown as overlay, [1] title string id, [2] message string id,
     * [3] and [4] actions of the two buttons, [5] cleared on pop.
     */
    static int[][]     eventStack   = new int[1][6];
    /**
     * Literal text per frame; when present it replaces the message from slot [2].
     */
    private static String[]       stringStack = new String[1];
    /**
     * True while a frame is pushed; updateScreen and highlightElements then skip every screen but
     * the top frame's.
     */
    public static boolean                  stackActive;
    /**
     * Level cursor remembered when confirming on screen 2, -1 after the back key; restores the
     * cursor on the next entry.
     */
    private static int           chosenIndex = -1;
    /**
     * Makes the next refreshCounters play the unlock animation on the newest level button;
     * refreshCounters clears it.
     */
    static boolean                rebuildFlag = false;
    /**
     * Column k of screen 13 has slotCounts[k] slots at slotStarts[k] + 2 + n * 5, its header at
     * slotStarts[k] and marker triplets at slotEnds[k] + n * 3. Column 1: slots 52, 57, 62, 67 and
     * markers 72 to 83.
     */
    private static int[]         slotCounts      = {5,4,3};
    private static int[]         slotStarts      = {8,50,84};
    private static int[]         slotEnds        = {35,72,101};
    /**
     * Tutorial variant for column 0: marker triplets start at element 128, three of them.
     */
    private static int[]      slotCountsAlt   = {128};
    private static int[]      slotDefaults    = {3};
    /**
     * Tutorial step on screen 13; -1 when the tutorial does not apply.
     */
    public static int                       stage = 0;
    public static boolean                specialFlag = false;
    /**
     * Rectangle of the marker shown by updateSelector. While set, a release inside it makes touch
     * handlers end the element's effect instead of queuing any action except 20.
     */
    private static int[]         selectedRect;
    public static boolean               coinPickedUp;
    /**
     * Shared scratch value: previous player hp on the HUD, previous bar edge on screen 8.
     */
    public static int                       score = 0;
    /**
     * Lets sound 19 play once each time the rage bar fills.
     */
    private static boolean         firstTimeFlag = true;
    /**
     * One row per level: [0] to [2] score goals, [3] score for a full bar on screen 8, [4] to [6]
     * coins awarded for reaching each goal.
     */
    private static int[][]         levelTable      = {{2000,6000,8000,10000,50,75,100},{2000,6900,8900,9500,50,75,100},{2000,10000,14000,20000,100,125,150},{2000,9000,12000,19000,100,125,150},{2000,9000,12000,18000,100,125,150},{2000,7000,9000,15000,100,125,150},{2000,12000,13000,15000,100,150,200},{2000,10000,11000,15000,100,150,200}};
    /**
     * Count passed to setMenu on screens 3 and 9 instead of the list length.
     */
    private static int menuCount = 5;
    private static int choiceIndex = -1;
    /**
     * Mirrors whether the save record is valid; picks the nine-entry or eight-entry level list on
     * screen 3.
     */
    public static boolean                  hardMode = false;
    /**
     * Set false when Draw.getLinkSetting is null or "0"; the menus then hide two elements and
     * start their cursor at 1.
     */
    public static boolean musicOn = true;
    /**
     * One-shot request to start the screen 3 cursor at 1.
     */
    public static boolean pendingUnlock = false;

    /**
     * Builds the touch area from the current position. Only types 115 and 116 whose action passes
     * isKeyAllowed get one, and type 117 gets a zeroed rectangle. A frame with exactly four
     * modules gives a polygon, otherwise attrs[10] to [13] give a rectangle: posX 50, attrs[10] -5
     * and attrs[12] 40 span x 45 to 85. Whatever hitRect holds afterwards is registered with
     * Entity, which includes one kept from an earlier call.
     */
    private void buildHitRect() {
        boolean flag2 = false;
        if ((type != 115 || !isKeyAllowed(attrs[14])) && (type != 116 || !isKeyAllowed(attrs[14])))
        {
            if (type == 117)
            {
                hitRect = new int[4];
            }
        } else
        {
            if (sprite != null)
            {
                int i = attrs[8];
                if (type == 116)
                {
                    // Type 116 takes the frame of animation attrs[8] instead of using attrs[8] as
                    // a frame; a negative frame means no polygon.
                    i = sprite.getAnimFrame(attrs[8], 0);
                }
                if (i >= 0 && sprite.getFrameModuleCount(i, 0) == 4)
                {
                    flag2 = true;
                    hitPoly = new int[8];
                    sprite.getFramePolygon(i, 0, hitPoly);
                    int j = 0;
                    int l = 0;
                    if (type == 116)
                    {
                        j = sprite.getAnimOffsetX(attrs[8], 0);
                        l = sprite.getAnimOffsetY(attrs[8], 0);
                    }
                    // Polygon points come relative to the frame; even slots are x and get posX
                    // plus any animation offset, odd slots are y.
                    for (int i1 = 0; i1 < hitPoly.length; i1++)
                    {
                        if (i1 % 2 == 0)
                        {
                            hitPoly[i1] += posX + j;
                        } else
                        {
                            hitPoly[i1] += posY + l;
                        }
                    }

                }
            }
            if (!flag2)
            {
                hitRect = new int[4];
                hitRect[0] = posX + attrs[10];
                hitRect[1] = posY + attrs[11];
                hitRect[2] = hitRect[0] + attrs[12];
                hitRect[3] = hitRect[1] + attrs[13];
            }
        }
        if(hitRect != null)
        {
            Entity.registerTouchRect(hitRect);
        }
    }

    /**
     * Both fields null makes update skip touch handling and leaves draw with no outline to show.
     */
    private void clearHitData()
    {
        hitRect = null;
        hitPoly = null;
    }

    /**
     * True only for type 112, the type that draws text and may own effectData.
     */
    private boolean isBackgroundType()
    {
        if(type == 112)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Makes the layout of screen i available. A cached layout is only rebuilt when flag is set,
     * and the screen becomes current unless flag2 marks it as an overlay. Otherwise resource i of
     * pack "/6" is read as records, each a length byte followed by that many shorts, up to 200
     * records. The records are copied into exact-size arrays and shifted for the real screen size
     * before any element is built.
     */
    public static void loadSprites(int i, boolean flag, boolean flag1, boolean flag2)
    {
        if(spriteData[i] != null)
        {
            if(flag)
            {
                buildElements(i, true, flag2);
            }
            setCurrentScreen(i, true, flag2);
            return;
        }
        Draw.closeResourcePack();
        Draw.openResourcePack("/6");
        byte[] abyte0 = Draw.readResource(i);
        short[][] records = new short[200][];
        int l = 0;
        int i1 = 0;
        while (l < abyte0.length)
        {
            // Masking with 0xff keeps record lengths 128 to 255 from turning negative.
            int i2 = Draw.readByte(abyte0, l++) & 0xff;
            records[i1] = new short[i2];
            for(int j2 = 0; j2 < i2; j2++)
            {
                records[i1][j2] = Draw.readShort(abyte0, l);
                l += 2;
            }
            i1++;
        }
        // Records are trimmed into an exact-size array so that the group length in buildElements
        // equals the record count.
        short[][] ai1 = new short[i1][];
        spriteData[i] = ai1;
        for(int j1 = 0; j1 < i1; j1++)
        {
            int length = records[j1].length;
            ai1[j1] = new short[length];
            Draw.arrayCopy(records[j1], 0, ai1[j1], 0, length);
            short k1 = ai1[j1][5];
            // Anchor mode -1 leaves the record where the layout put it.
            if(k1 != -1)
            {
                // layouts are made for 240x320; shift elements by the screen size difference per anchor mode
                screenOffsetX = Draw.getScreenWidth() - 240;
                screenOffsetY = Draw.getScreenHeight() - 320;
                switch(k1)
                {
                default:
                    // Halving works on the magnitude so it rounds toward zero: a 177-pixel-wide
                    // screen gives offsetX -63 and a shift of -31, where a plain arithmetic shift
                    // would give -32.
                    getSpriteData(i)[j1][2] += screenOffsetX < 0 ? -(-screenOffsetX >> 1) : screenOffsetX >> 1;
                    getSpriteData(i)[j1][3] += screenOffsetY < 0 ? -(-screenOffsetY >> 1) : screenOffsetY >> 1;
                    break;

                // Mode 0 keeps the top-left position; 1 centres vertically, 2 moves to the bottom,
                // 3 centres horizontally, 5 centres horizontally at the bottom, 6 moves right, 7
                // moves right and centres vertically, 8 moves to the bottom right, and any other
                // mode centres both ways.
                case 0:
                    break;

                case 1:
                    getSpriteData(i)[j1][3] += screenOffsetY < 0 ? -(-screenOffsetY >> 1) : screenOffsetY >> 1;
                    break;

                case 2:
                    getSpriteData(i)[j1][3] += screenOffsetY;
                    break;

                case 3:
                    getSpriteData(i)[j1][2] += screenOffsetX < 0 ? -(-screenOffsetX >> 1) : screenOffsetX >> 1;
                    break;

                case 5:
                    getSpriteData(i)[j1][2] += screenOffsetX < 0 ? -(-screenOffsetX >> 1) : screenOffsetX >> 1;
                    getSpriteData(i)[j1][3] += screenOffsetY;
                    break;

                case 6:
                    getSpriteData(i)[j1][2] += screenOffsetX;
                    break;

                case 7:
                    getSpriteData(i)[j1][2] += screenOffsetX;
                    getSpriteData(i)[j1][3] += screenOffsetY < 0 ? -(-screenOffsetY >> 1) : screenOffsetY >> 1;
                    break;

                case 8:
                    getSpriteData(i)[j1][2] += screenOffsetX;
                    getSpriteData(i)[j1][3] += screenOffsetY;
                    break;
                }
            }
        }

        Draw.closeResourcePack();
        if(flag)
        {
            buildElements(i, true, flag2);
        }
    }

    /**
     * Drops both the records and the elements, so the next loadSprites for i reads the resource
     * pack again.
     */
    public static void unloadSprites(int i)
    {
        spriteData[i] = null;
        elementGroups[i] = null;
    }

    private static short[][] getSpriteData(int i)
    {
        if(spriteData[i] == null)
        {
            return null;
        } else
        {
            return (short[][])spriteData[i];
        }
    }

    /**
     * Creates one element per record of screen i, replacing any existing group. Every element is
     * first set to defaults, so a record that throws while being read still leaves a hidden-free
     * default element with null attrs. Type-specific setup then loads sprites, text and
     * animations, and the touch area is built after visibility. The screen is made current before
     * the scroll range is resolved, because findElementIndex searches the current screen.
     */
    private static void buildElements(int i, boolean flag, boolean flag1)
    {
        if(elementGroups[i] != null)
        {
            clearElements(i);
        }
        int j = getSpriteData(i).length;
        elementGroups[i] = new GuiElement[j];
        for(int k = 0; k < j; k++)
        {
            elementGroups[i][k] = new GuiElement();
            GuiElement guielement = elementGroups[i][k];
            guielement.attrs = null;
            guielement.flags = 0L;
            guielement.type = -1;
            guielement.id = -1;
            guielement.index = -1;
            guielement.posX = 0;
            guielement.posY = 0;
            guielement.visible = true;
            guielement.sprite = null;
            guielement.frameIndex = -1;
            guielement.animIndex = -1;
            guielement.spriteSlot = -1;
            guielement.animator = null;
            guielement.animFlags = -1;
            guielement.text = null;
            try
            {
                GuiElement element = elementGroups[i][k];
                short record[] = getSpriteData(i)[k];
                element.attrs = new short[record.length];
                Draw.arrayCopy(record, 0, element.attrs, 0, record.length);
                element.type = element.attrs[0];
                element.id = element.attrs[1];
                element.posX = element.attrs[2];
                element.posY = element.attrs[3];
                element.flags = element.attrs[4];
                // Only button types 115 and 116 copy their action into actionId and actionParam;
                // other types keep the defaults from construction.
                if(element.type == 115 || element.type == 116)
                {
                    element.actionId = element.attrs[14];
                    element.actionParam = element.attrs[15];
                }
                // Types 117 to 119 draw nothing, so they get no palette slot.
                if(element.type != 117 && element.type != 118 && element.type != 119)
                {
                    element.spriteSlot = element.attrs[7] <= 0 ? 0 : element.attrs[7];
                }
                switch(element.type)
                {
                default:
                    break;

                // Type 117 has no sprite. Its eventState has five slots because applyScroll reads
                // slot 4 as the drag delta.
                case 117:
                    element.eventState = new int[5];
                    scrollElement = element;
                    break;

                case 112:
                    element.eventState = new int[1];
                    element.loadSpriteFromData();
                    // Text is set from record[8] except in state 27, where the element starts
                    // without text.
                    element.setTextResource(GameScreen.currentState == 27 ? -1 : record[8]);
                    element.animFlags = element.computeAnchor(element.flags);
                    break;

                case 113:
                case 115:
                    element.eventState = new int[1];
                    element.loadSpriteFromData();
                    element.setAnimIndex();
                    break;

                case 114:
                case 116:
                    element.eventState = new int[1];
                    element.loadSpriteFromData();
                    element.animIndex = record[8];
                    // Animated types start their base animation at once and pin it to the
                    // element's position.
                    element.playAnimation(element.animIndex, element.hasFlag(4) ? -1 : 1);
                    element.animator.setOrigin(element.posX, element.posY);
                    break;
                }
                // Flag bit 0 hides the element until code elsewhere shows it.
                element.visible = !element.hasFlag(0);
                element.buildHitRect();
                // Types 118 and 119 get no eventState, and clearEvent returns early for them, so
                // this call is harmless for them.
                element.clearEvent();
            }
            catch(Exception exception)
            {
            }
            // Set outside the try so that findElementIndex and index-based chaining work even for
            // an element whose record failed.
            elementGroups[i][k].index = k;
        }

        setCurrentScreen(i, true, flag1);
        if(scrollElement != null)
        {
            // attrs[9] and attrs[10] hold the ids of the first and last scrolled elements; they
            // are turned into element indices for applyScroll.
            short firstId = scrollElement.attrs[9];
            short lastId = scrollElement.attrs[10];
            scrollElement.attrs[1] = (short)findElementIndex(firstId);
            scrollElement.attrs[2] = (short)findElementIndex(lastId);
        }
    }

    /**
     * Only a build (flag) of a non-overlay screen (!flag1) changes currentScreen, so dialog
     * screens never replace the screen underneath.
     */
    private static void setCurrentScreen(int i, boolean flag, boolean flag1)
    {
        if(flag && !flag1)
        {
            currentScreen = i;
        }
    }

    private static void clearElements(int i)
    {
        for(int j = 0; j < elementGroups[i].length; j++)
        {
            elementGroups[i][j] = null;
        }

        elementGroups[i] = null;
    }

    /**
     * Screen -1 means none is current; a group that has been cleared also counts as not loaded.
     */
    private static boolean isScreenLoaded(int i)
    {
        if(i == -1 || elementGroups == null || elementGroups[i] == null)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Needs a pushed frame, because it reads eventStack[stackTop] directly.
     */
    private static boolean matchesStackType(int i)
    {
        if(i == eventStack[stackTop][0])
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Action ids 46 to 100 get no touch area from buildHitRect; 0 to 45 and 101 upwards do.
     */
    private static boolean isKeyAllowed(int i)
    {
        if(i >= 0 && i <= 45 || i >= 101)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Handles keys for screen i and then steps every element of it. It does nothing for a screen
     * that is not loaded, or for any screen but the top frame's while a dialog is up. Menus follow
     * a two-pass rule: the first call builds the GameScreen menu, and later calls navigate it and
     * queue the action of the element that GameScreen.menuSelection maps the cursor to.
     */
    private static void updateScreen(int i)
    {
        if(!isScreenLoaded(i))
        {
            return;
        }
        if(stackActive && !matchesStackType(i))
        {
            return;
        }
        switch(i)
        {
        default:
            break;

        case 1:
            if(!GameScreen.menuActive)
            {
                int[] menuIds;
                if(!GameScreen.keyAccepted)
                {
                    menuIds = menuIdsTiny;
                } else
                if(!DeviceInfo.isSupported())
                {
                    menuIds = menuIdsSmall;
                } else
                {
                    menuIds = menuIdsSmallPlus;
                }
                GameScreen.menuCursor = 0;
                GameScreen.setMenu(0, menuIds, menuIds.length, 0);
            } else
            {
                GameScreen.handleNavigation();
                if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5))
                {
                    // Element 1's action follows progress here as it does in the screen 1 setup:
                    // 14 once any level is done, 113 before.
                    if(GameScreen.levelProgress > 0)
                    {
                        elementGroups[i][1].actionId = 14;
                    } else
                    {
                        elementGroups[i][1].actionId = 113;
                    }
                    setPendingEvent(elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionId, elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionParam);
                    Draw.clearKeys();
                }
            }
            // Key 19 queues element 11's action and skips the key 18 check; key 18 queues element
            // 7's.
            if(Draw.isKeyPressed(19))
            {
                setPendingEvent(elementGroups[i][11].actionId, elementGroups[i][11].actionParam);
                break;
            }
            if(Draw.isKeyPressed(18))
            {
                setPendingEvent(elementGroups[i][7].actionId, elementGroups[i][7].actionParam);
            }
            break;

        case 2:
            // With element 36 hidden the level grid is active; with it shown the detail panel of
            // the chosen level is.
            if(!getElement(36).visible)
            {
                if(lastMenuIndex == GameScreen.menuCursor)
                {
                    // A move happens only if the neighbouring cursor value is within
                    // levelProgress. Rows exist only as 0 and 1, so the row keys test the current
                    // row instead of a bound.
                    if((Draw.isKeyPressed(8) || Draw.isKeyPressed(1)) && cursorCol > 0 && gridNeighbors[cursorCol - 1][cursorRow] <= GameScreen.levelProgress)
                    {
                        GameScreen.menuCursor = gridNeighbors[--cursorCol][cursorRow];
                        GameScreen.playSoundNow(11);
                    }
                    if((Draw.isKeyPressed(12) || Draw.isKeyPressed(4)) && cursorRow == 0 && gridNeighbors[cursorCol][cursorRow + 1] <= GameScreen.levelProgress)
                    {
                        GameScreen.menuCursor = gridNeighbors[cursorCol][++cursorRow];
                        GameScreen.playSoundNow(11);
                    }
                    if((Draw.isKeyPressed(10) || Draw.isKeyPressed(3)) && cursorRow == 1 && gridNeighbors[cursorCol][cursorRow - 1] <= GameScreen.levelProgress)
                    {
                        GameScreen.menuCursor = gridNeighbors[cursorCol][--cursorRow];
                        GameScreen.playSoundNow(11);
                    }
                    if((Draw.isKeyPressed(14) || Draw.isKeyPressed(2)) && cursorCol < 2 && gridNeighbors[cursorCol + 1][cursorRow] <= GameScreen.levelProgress)
                    {
                        GameScreen.menuCursor = gridNeighbors[++cursorCol][cursorRow];
                        GameScreen.playSoundNow(11);
                    }
                }
                if(lastMenuIndex != GameScreen.menuCursor)
                {
                    GuiElement guielement1 = getElement(14);
                    // The marker moves by the difference of offsets, so gridPositions only has to
                    // be right relative to where element 14 was placed for cursor 0.
                    guielement1.setPosition(guielement1.posX + (gridPositions[GameScreen.menuCursor][0] - gridPositions[lastMenuIndex][0]), guielement1.posY + (gridPositions[GameScreen.menuCursor][1] - gridPositions[lastMenuIndex][1]));
                    lastMenuIndex = GameScreen.menuCursor;
                }
                if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5) || Draw.isKeyPressed(18))
                {
                    chosenIndex = GameScreen.menuCursor;
                    // The cursor is remembered even for a locked level, but the action is queued
                    // only when the level number in actionParam is within levelProgress.
                    if(elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionParam <= GameScreen.levelProgress)
                    {
                        setPendingEvent(elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionId, elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionParam);
                    }
                    Draw.clearKeys();
                }
                if(Draw.isKeyPressed(19))
                {
                    chosenIndex = -1;
                    GameScreen.setPendingState(5);
                    GameScreen.playSoundNow(9);
                    Draw.clearKeys();
                }
                break;
            }
            // Keys 8, 14, 1 and 2 switch between the panel's two buttons; clearing keys stops the
            // confirm check below from seeing the same press.
            if(Draw.isKeyPressed(8) || Draw.isKeyPressed(14) || Draw.isKeyPressed(1) || Draw.isKeyPressed(2))
            {
                GameScreen.playSoundNow(11);
                toggleB = !toggleB;
                Draw.clearKeys();
            }
            if(Draw.isKeyPressed(19))
            {
                toggleB = false;
                setPendingEvent(elementGroups[i][36].actionId, elementGroups[i][36].actionParam);
            }
            if(!Draw.isKeyPressed(11) && !Draw.isKeyPressed(5) && !Draw.isKeyPressed(18))
            {
                break;
            }
            if(toggleB)
            {
                chosenIndex = -1;
                // Element 32 takes its argument from attrs[15] through getTouchIndexB, because
                // shiftStage writes the level there after the build-time copy in actionParam was
                // taken.
                setPendingEvent(elementGroups[i][32].actionId, elementGroups[i][32].getTouchIndexB());
                Draw.clearKeys();
                break;
            }
            setPendingEvent(elementGroups[i][27].actionId, elementGroups[i][27].actionParam);
            Draw.clearKeys();
            break;

        case 3:
            if(!GameScreen.menuActive)
            {
                try
                {
                    // Screen 3 is rebuilt from its cached records on the first pass, which resets
                    // every element before the menu is set up.
                    loadSprites(3, true, true, false);
                }
                catch(Exception _ex) { }
                refreshLevelSelect();
                int[] levelIds;
                if(hardMode)
                {
                    levelIds = levelIdsFull;
                } else
                {
                    levelIds = levelIdsShort;
                }
                GameScreen.menuCursor = 0;
                lastMenuIndex = 0;
                // Passes menuCount (5) as the count, not the length of the chosen list.
                GameScreen.setMenu(0, levelIds, menuCount, 0);
                if(pendingUnlock)
                {
                    GameScreen.menuCursor = 1;
                    pendingUnlock = false;
                }
                // With musicOn false the cursor starts on the second entry and the columns scroll
                // up by one entry spacing.
                if(!musicOn)
                {
                    GameScreen.menuCursor = 1;
                    scrollColumns(currentScreen, false);
                }
                break;
            }
            GameScreen.handleNavigationScroll();
            if(!Draw.isKeyPressed(11) && !Draw.isKeyPressed(5) && !Draw.isKeyPressed(18))
            {
                if(Draw.isKeyPressed(16))
                {
                }
                break;
            }
            setPendingEvent(elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionId, elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionParam);
            break;

        case 4:
            // Pages run 0 to 5 and wrap both ways. Page 5 uses string attrs[8] + 7, not + 5, so
            // two string ids are skipped; choiceIndex 2 shows attrs[8] + 2 and the label "3 / 6".
            if(Draw.isKeyPressed(12) || Draw.isKeyPressed(4))
            {
                GameScreen.playSoundNow(11);
                choiceIndex++;
                if(choiceIndex > 5)
                {
                    choiceIndex = 0;
                }
                GuiElement guielement10 = getElement(6);
                GuiElement guielement11 = getElement(7);
                if(choiceIndex > 4)
                {
                    guielement10.setTextResource(guielement10.attrs[8] + choiceIndex + 2);
                } else
                {
                    guielement10.setTextResource(guielement10.attrs[8] + choiceIndex);
                }
                guielement11.setText(new StringBuffer().append(choiceIndex + 1).append(" / ").append(6).toString());
                selectChoice(choiceIndex);
            }
            if(Draw.isKeyPressed(10) || Draw.isKeyPressed(3))
            {
                GameScreen.playSoundNow(11);
                choiceIndex--;
                if(choiceIndex < 0)
                {
                    choiceIndex = 5;
                }
                GuiElement guielement12 = getElement(6);
                GuiElement guielement13 = getElement(7);
                if(choiceIndex > 4)
                {
                    guielement12.setTextResource(guielement12.attrs[8] + choiceIndex + 2);
                } else
                {
                    guielement12.setTextResource(guielement12.attrs[8] + choiceIndex);
                }
                guielement13.setText(new StringBuffer().append(choiceIndex + 1).append(" / ").append(6).toString());
                selectChoice(choiceIndex);
            } else
            if(Draw.isKeyPressed(19))
            {
                setPendingEvent(elementGroups[i][1].actionId, elementGroups[i][1].actionParam);
            }
            break;

        case 6:
            if(Draw.isKeyPressed(14) || Draw.isKeyPressed(8) || Draw.isKeyPressed(1) || Draw.isKeyPressed(2))
            {
                toggleA = !toggleA;
                GameScreen.playSoundNow(11);
            }
            if(!Draw.isKeyPressed(11) && !Draw.isKeyPressed(5) && !Draw.isKeyPressed(18))
            {
                break;
            }
            // With toggleA the top frame's slot 3 action is queued; in state 26 its argument comes
            // from the screen 13 element at GameScreen.frameCounter, which the skill code sets to
            // the element it fired.
            if(toggleA)
            {
                if(GameScreen.currentState != 26)
                {
                    setPendingEvent(eventStack[stackTop][3], elementGroups[6][1].actionParam);
                    break;
                }
                setPendingEvent(eventStack[stackTop][3], elementGroups[13][GameScreen.frameCounter].actionParam);
                break;
            }
            setPendingEvent(eventStack[stackTop][4], elementGroups[6][3].actionParam);
            break;

        case 7:
            if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5))
            {
                setPendingEvent(elementGroups[7][20].actionId, elementGroups[7][20].actionParam);
            }
            break;

        case 8:
            if(!Draw.isKeyPressed(11) && !Draw.isKeyPressed(5))
            {
                break;
            }
            // When a reload is pending, action 114 replaces element 20's own action but keeps its
            // argument.
            if(GameScreen.pendingReload)
            {
                setPendingEvent(114, elementGroups[8][20].actionParam);
                break;
            }
            setPendingEvent(elementGroups[8][20].actionId, elementGroups[8][20].actionParam);
            break;

        case 9:
            if(!GameScreen.menuActive)
            {
                int[] gv;
                // Element 21's flag 9 is set by refreshStore when the full version is owned, and
                // the short list leaves element 21 out of the menu.
                if(!getElement(21).hasFlag(9))
                {
                    gv = menuIdsFull;
                } else
                {
                    gv = menuIdsShort;
                }
                GameScreen.menuCursor = 0;
                lastMenuIndex = 0;
                GameScreen.setMenu(0, gv, menuCount, 0);
                if(!musicOn)
                {
                    GameScreen.menuCursor = 1;
                }
            } else
            {
                GameScreen.handleNavigation();
                if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5) || Draw.isKeyPressed(18))
                {
                    setPendingEvent(elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionId, elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionParam);
                } else
                if(Draw.isKeyPressed(19))
                {
                    setPendingEvent(elementGroups[i][43].actionId, elementGroups[i][43].actionParam);
                }
            }
            break;

        case 10:
            GuiElement guielement14 = getElement(2);
            // The upper limit of the text offset is the vertical gap between elements 4 and 5;
            // there is no lower limit, so the text can move up without bound.
            int i9 = getElement(4).posY - getElement(5).posY;
            if(Draw.isKeyPressed(8) || Draw.isKeyPressed(1))
            {
                // Each press moves the text of element 2 by 20 pixels through its effectData
                // offset.
                guielement14.effectData[3] += 20;
            }
            if(Draw.isKeyPressed(14) || Draw.isKeyPressed(2))
            {
                guielement14.effectData[3] -= 20;
            }
            if(guielement14.effectData[3] > i9)
            {
                guielement14.effectData[3] = i9;
            }
            if(Draw.isKeyPressed(19))
            {
                // With a reload pending, attrs[14] of element 3 is rewritten and read directly,
                // since actionId still holds the value from the build.
                if(GameScreen.pendingReload)
                {
                    if(GameScreen.keyAccepted)
                    {
                        elementGroups[10][3].attrs[14] = 116;
                    } else
                    {
                        elementGroups[10][3].attrs[14] = 1;
                    }
                    setPendingEvent(elementGroups[i][3].attrs[14], elementGroups[i][3].actionParam);
                    break;
                }
                setPendingEvent(elementGroups[i][3].actionId, elementGroups[i][3].actionParam);
            }
            break;

        case 13:
            // Tutorial path: each stage value shows its own HUD and elements and waits for its own
            // key; stage -1 leaves at once through element 170's action.
            if(specialFlag)
            {
                for(int h = 167; h <= 169; h++)
                {
                    getHudElement(h).visible = false;
                }
                getHudElement(167).visible = true;
                if(stage == 1)
                {
                    if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5))
                    {
                        // Stage 1 fires element 118 with element 118's action but element 15's
                        // argument.
                        setPendingTouch(getElement(118), elementGroups[13][118].actionId, elementGroups[13][15].actionParam);
                    }
                } else
                if(stage == 2)
                {
                    if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5))
                    {
                        setPendingEvent(20, -1);
                    }
                    GuiElement label = getElement(150);
                    getElement(142).visible = false;
                    getHudElement(137).visible = true;
                    getHudElement(138).visible = false;
                    label.visible = true;
                    label.setText(GameScreen.getString(173));
                } else
                if(stage != 3 && stage != 4)
                {
                    if(stage == 5)
                    {
                        getHudElement(147).visible = false;
                        getHudElement(138).visible = true;
                        if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5))
                        {
                            setPendingTouch(getElement(118), elementGroups[13][118].actionId, elementGroups[13][118].actionParam);
                        }
                    } else
                    if(stage == 6)
                    {
                        getHudElement(138).visible = false;
                        getHudElement(143).visible = false;
                        GuiElement label = getElement(150);
                        getHudElement(137).visible = true;
                        label.visible = true;
                        label.setText(GameScreen.getString(185));
                    } else
                    if(stage == -1)
                    {
                        setPendingEvent(elementGroups[13][170].actionId, elementGroups[13][170].actionParam);
                    }
                } else
                {
                    // Stages 3 and 4 point frameCounter at element 119 so that the dialog confirm
                    // on screen 6 reads element 119's argument.
                    GameScreen.frameCounter = 119;
                    if(Draw.isKeyPressed(6))
                    {
                        setPendingTouch(getElement(119), elementGroups[13][119].actionId, elementGroups[13][119].actionParam);
                    }
                    GuiElement label = getElement(150);
                    getHudElement(137).visible = false;
                    label.visible = false;
                }
                if(Draw.isKeyPressed(19))
                {
                    setPendingEvent(elementGroups[13][170].actionId, elementGroups[13][170].actionParam);
                }
                break;
            }
            // chosenSlot 0 is column choice: info elements and markers are hidden, and the menu
            // over column headers 8, 50 and 84 is built once, detected by its first entry being 8
            // with a count of 3.
            if(chosenSlot == 0)
            {
                if(selectedSkillIndex > 0)
                {
                    getElement(selectedSkillIndex + 1).visible = false;
                    getElement(selectedSkillIndex + 2).visible = false;
                    getElement(selectedSkillIndex + 4).visible = false;
                    getElement(selectedSkillIndex + 3).visible = false;
                }
                for(int i4 = 155; i4 <= 166; i4++)
                {
                    getHudElement(i4).visible = false;
                }

                if(GameScreen.menuSelection[0] == 8 && GameScreen.menuCount == 3)
                {
                    GameScreen.handleNavigation();
                    // Keys 10, 3, 4 and 12 queue the header's action for the cursor column; keys 2
                    // and 14 instead enter slot choice at the first slot of that column.
                    if(!Draw.isKeyPressed(10) && !Draw.isKeyPressed(3) && !Draw.isKeyPressed(4) && !Draw.isKeyPressed(12))
                    {
                        if(Draw.isKeyPressed(2) || Draw.isKeyPressed(14))
                        {
                            GameScreen.playSoundNow(11);
                            GameScreen.skillPressed = false;
                            chosenSlot = 1;
                            selectCol = 0;
                            selectRow = 0;
                        }
                    } else
                    {
                        setPendingEvent(elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionId, elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionParam);
                    }
                } else
                {
                    int ai7[] = {8,50,84};
                    GameScreen.menuCursor = 0;
                    lastMenuIndex = 0;
                    GameScreen.setMenu(0, ai7, ai7.length, 1);
                    // A newly built menu starts on the column whose slots are visible, if any.
                    if(findSelectedSlot() != -1)
                    {
                        GameScreen.menuCursor = findSelectedSlot();
                    }
                }
                for(int h = 167; h <= 169; h++)
                {
                    getHudElement(h).visible = false;
                }
                // HUD elements 167 to 169 mark the cursor column; only the one for menuCursor
                // stays visible.
                getHudElement(167 + GameScreen.menuCursor).visible = true;
            } else
            {
                for(int h = 167; h <= 169; h++)
                {
                    getHudElement(h).visible = false;
                }
                for(int i4 = 155; i4 <= 166; i4++)
                {
                    getHudElement(i4).visible = false;
                }
                // The previous slot's info elements are hidden only if its skill is in state 1,
                // the same state that showed them.
                if(selectedSkillIndex > 0 && Player2.hasSkillState(elementGroups[13][selectedSkillIndex].actionParam, 1))
                {
                    getElement(selectedSkillIndex + 1).visible = false;
                    getElement(selectedSkillIndex + 2).visible = false;
                    getElement(selectedSkillIndex + 4).visible = false;
                    getElement(selectedSkillIndex + 3).visible = false;
                }
                if(GameScreen.menuCursor == 0)
                {
                    selectedSkillIndex = pickSlot(slotsRowA);
                    getHudElement(slotsColA[selectCol][selectRow]).visible = true;
                } else
                if(GameScreen.menuCursor == 1)
                {
                    selectedSkillIndex = pickSlot(slotsRowB);
                    getHudElement(slotsColB[selectCol][selectRow]).visible = true;
                } else
                {
                    selectedSkillIndex = pickSlot(slotsRowC);
                    getHudElement(slotsColC[selectCol][selectRow]).visible = true;
                }
                // For a skill in state 1 the four following elements show its info, with element
                // +3 showing Player2.skillData[skill][0].
                if(Player2.hasSkillState(elementGroups[13][selectedSkillIndex].actionParam, 1))
                {
                    getElement(selectedSkillIndex + 1).visible = true;
                    getElement(selectedSkillIndex + 2).visible = true;
                    getElement(selectedSkillIndex + 4).visible = true;
                    GuiElement costLabel = getElement(selectedSkillIndex + 3);
                    costLabel.visible = true;
                    costLabel.setText(new StringBuffer().append("").append(Player2.skillData[elementGroups[13][selectedSkillIndex].actionParam][0]).toString());
                }
                // Key 6 fires the info element that follows the slot and records it in
                // frameCounter for the dialog confirm.
                if(Draw.isKeyPressed(6) && Player2.hasSkillState(elementGroups[13][selectedSkillIndex].actionParam, 1))
                {
                    GameScreen.frameCounter = selectedSkillIndex + 1;
                    setPendingTouch(getElement(selectedSkillIndex + 1), elementGroups[13][selectedSkillIndex + 1].actionId, elementGroups[13][selectedSkillIndex + 1].actionParam);
                } else
                if(!Draw.isKeyPressed(11) && !Draw.isKeyPressed(5) || GameScreen.skillPressed)
                {
                    if(Draw.getPointerEvent() != -1 && GameScreen.skillPressed)
                    {
                        GameScreen.skillPressed = false;
                        setPendingEvent(20, -1);
                    }
                } else
                {
                    GameScreen.skillPressed = true;
                    setPendingTouch(getElement(selectedSkillIndex), elementGroups[13][selectedSkillIndex].actionId, elementGroups[13][selectedSkillIndex].actionParam);
                    Draw.clearKeys();
                }
            }
            if(Draw.isKeyPressed(19))
            {
                setPendingEvent(elementGroups[13][170].actionId, elementGroups[13][170].actionParam);
            }
            break;

        case 14:
            if(!GameScreen.menuActive)
            {
                // Screen 14 has a two-entry menu over elements 3 and 6; the first pass only builds
                // it.
                int ai5[] = {3, 6};
                GameScreen.menuCursor = 0;
                lastMenuIndex = 0;
                GameScreen.setMenu(0, ai5, ai5.length, 0);
                break;
            }
            GameScreen.handleNavigation();
            if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5) || Draw.isKeyPressed(18))
            {
                setPendingEvent(elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionId, elementGroups[i][GameScreen.menuSelection[GameScreen.menuCursor]].actionParam);
            } else
            if(Draw.isKeyPressed(19))
            {
                setPendingEvent(elementGroups[i][5].actionId, elementGroups[i][5].actionParam);
            }
            break;

        // Confirm only starts a delay: phase 1 queues the top frame's slot 3 action once
        // frameTicks reaches 7 again.
        case 16:
            if(Draw.isKeyPressed(11) || Draw.isKeyPressed(5))
            {
                GameScreen.playSoundNow(10);
                GameScreen.actionPending = true;
                GameScreen.frameTicks = 0;
                Draw.clearKeys();
            }
            break;

        case 19:
            // The menu counts as built when GameScreen.menuCount is 2, not through menuActive.
            if(GameScreen.menuCount != 2)
            {
                int ai4[] = {
                    7, 5
                };
                GameScreen.menuCursor = 0;
                lastMenuIndex = 0;
                GameScreen.setMenu(0, ai4, ai4.length, 0);
                break;
            }
            GameScreen.handleNavigation();
            if(!Draw.isKeyPressed(11) && !Draw.isKeyPressed(5) && !Draw.isKeyPressed(18))
            {
                break;
            }
            if(GameScreen.menuCursor == 0)
            {
                setPendingEvent(eventStack[stackTop][3], elementGroups[19][7].actionParam);
                break;
            }
            setPendingEvent(eventStack[stackTop][4], elementGroups[19][5].actionParam);
            break;
        }
        // Every element of the screen is stepped after the key handling, in index order, which
        // decides which touch claims pendingEventType first.
        for(int j = 0; j < elementGroups[i].length; j++)
        {
            if(elementGroups[i][j] != null)
            {
                elementGroups[i][j].update();
            }
        }

    }

    /**
     * Unlike setPendingTouch, this leaves focusElement as it is.
     */
    private static void setPendingEvent(int i, int j)
    {
        pendingEventType = i;
        pendingEventArg = j;
    }

    /**
     * Moves the slot cursor within table a and returns the element index at the new position. Keys
     * 12 and 4 go to the next column, keys 10 and 3 to the previous, both resetting the row. Keys
     * 8 and 1 go up a row or, from row 0, return to column choice, while still returning the
     * current element. Keys 14 and 2 go down only in a two-row column: in slotsRowA, column 0 row
     * 1 gives 15.
     */
    private static int pickSlot(int[][] a){
        if((Draw.isKeyPressed(12) || Draw.isKeyPressed(4)) && selectCol < 2){
            selectCol ++;
            selectRow = 0;
            GameScreen.playSoundNow(11);

        }
        if((Draw.isKeyPressed(10) || Draw.isKeyPressed(3)) && selectCol > 0){
            selectCol --;
            selectRow = 0;
            GameScreen.playSoundNow(11);
        }
        if(Draw.isKeyPressed(8) || Draw.isKeyPressed(1)){
            if(selectRow == 0){
                GameScreen.playSoundNow(11);
                chosenSlot = 0;
            }else{
                GameScreen.playSoundNow(11);
                selectRow --;
            }

        }
        if((Draw.isKeyPressed(14) || Draw.isKeyPressed(2)) && a[selectCol].length == 2 && selectRow == 0){
            selectRow = 1;
            GameScreen.playSoundNow(11);
        }
        return a[selectCol][selectRow];
    }

    /**
     * Steps the element once per update phase. Hidden elements are skipped entirely, including
     * effects and animation. Touch is handled first and may queue an action. The running effect
     * then advances one step and may chain its follow-up, type 112 elements count and scroll their
     * text, and any animator advances by Draw.frameTime and follows the position.
     */
    private void update(){
        if(!visible){
            return;
        }
        if (hitRect != null || hitPoly != null)
        {
            int eventType = getTouchIndex();
            int eventArg = getTouchIndexB();
            int area[] = hitRect != null ? hitRect : hitPoly;
            boolean dragged = GameScreen.getTouchValue(0, 2) != -1;
            boolean released = GameScreen.getTouchValue(0, 6) != -1;
            // The press, hold and release tests use the rectangle if there is one, otherwise the
            // polygon.
            boolean pressedIn = GameScreen.isPressedIn(area);
            boolean heldIn = GameScreen.isHeldIn(area);
            boolean releasedIn = GameScreen.isReleasedIn(area, false);
            if(scrollElement == this)
            {
                // The scroll element reacts to two other elements' rectangles instead of its own:
                // the element with id attrs[12] first, then the one with id attrs[13] if the first
                // was not touched. Each rectangle is x, y from attrs[2], attrs[3] and size from
                // attrs[6], attrs[7].
                if(scrollElement.attrs[12] != -1)
                {
                    GuiElement guielement1 = getElementById(scrollElement.attrs[12]);
                    int ai1[] = {
                        guielement1.attrs[2], guielement1.attrs[3], guielement1.attrs[2] + guielement1.attrs[6], guielement1.attrs[3] + guielement1.attrs[7]
                    };
                    pressedIn = GameScreen.isPressedIn(ai1);
                    heldIn = GameScreen.isHeldIn(ai1);
                    releasedIn = GameScreen.isHeldIn(ai1);
                }
                if(!pressedIn && !heldIn && !releasedIn && scrollElement.attrs[13] != -1)
                {
                    GuiElement guielement2 = getElementById(scrollElement.attrs[13]);
                    int ai2[] = {
                        guielement2.attrs[2], guielement2.attrs[3], guielement2.attrs[2] + guielement2.attrs[6], guielement2.attrs[3] + guielement2.attrs[7]
                    };
                    pressedIn = GameScreen.isPressedIn(ai2);
                    heldIn = GameScreen.isHeldIn(ai2);
                    releasedIn = GameScreen.isHeldIn(ai2);
                }
                if((pressedIn || heldIn || releasedIn) && pendingEventType == -1)
                {
                    if(selectedRect != null && GameScreen.isReleasedIn(selectedRect, false) && eventType != 20)
                    {
                        clearEvent();
                    } else
                    {
                        setPendingTouch(this, eventType, eventArg);
                    }
                    // The drag delta in eventState[4] is what applyScroll consumes; it is 0 unless
                    // the pointer is still held inside.
                    if(!heldIn)
                    {
                        scrollElement.eventState[4] = 0;
                    } else
                    {
                        scrollElement.eventState[4] = (short)(Draw.getPointerY() - Draw.getPrevPointerY());
                    }
                }
            } else
            if(!pressedIn && !heldIn && !releasedIn)
            {
                touchState = 0;
                stopEvent();
            } else
            {
                // A press counts only while the pointer is also held inside this frame.
                if(pressedIn && !heldIn)
                {
                    pressedIn = false;
                }
                // Entering state 1 gives press feedback, and with flag bit 5 it also fires the
                // action on the press itself.
                if(touchState == 0 && pressedIn)
                {
                    touchState = 1;
                    if(hasFlag(5) && pendingEventType == -1)
                    {
                        if(selectedRect != null && GameScreen.isReleasedIn(selectedRect, false) && eventType != 20)
                        {
                            clearEvent();
                        } else
                        {
                            setPendingTouch(this, eventType, eventArg);
                        }
                    }
                    applyEventAnim();
                }
                if(touchState == 0 && heldIn)
                {
                    applyEventAnim();
                }
                // Dragging while held inside fires with flag 6; dragging out fires with flag 7 and
                // moves to state 4, otherwise it goes back to idle.
                if(!releasedIn && dragged)
                {
                    if(heldIn)
                    {
                        touchState = 2;
                        if(hasFlag(6) && pendingEventType == -1)
                        {
                            if(selectedRect != null && GameScreen.isReleasedIn(selectedRect, false) && eventType != 20)
                            {
                                clearEvent();
                            } else
                            {
                                setPendingTouch(this, eventType, eventArg);
                            }
                        }
                    } else
                    {
                        if(hasFlag(7))
                        {
                            touchState = 4;
                            if(pendingEventType == -1)
                            {
                                if(selectedRect != null && GameScreen.isReleasedIn(selectedRect, false) && eventType != 20)
                                {
                                    clearEvent();
                                } else
                                {
                                    setPendingTouch(this, eventType, eventArg);
                                }
                            }
                        } else
                        {
                            touchState = 0;
                        }
                        stopEvent();
                    }
                }
                // A release always ends the press feedback, and a release inside fires the action
                // whatever the flags say.
                if(released)
                {
                    stopEvent();
                    if(releasedIn)
                    {
                        if(pendingEventType == -1)
                        {
                            if(selectedRect != null && GameScreen.isReleasedIn(selectedRect, false) && eventType != 20)
                            {
                                clearEvent();
                            } else
                            {
                                setPendingTouch(this, eventType, eventArg);
                            }
                        }
                        touchState = 3;
                    } else
                    {
                        touchState = 0;
                    }
                }
            }
        }
        if(eventState != null && eventState[0] != -1)
        {
            if(eventData == null)
            {
                Draw.debugLog("m_eventData is null");
            } else
            if(hasEventType(0))
            {
                // Kind 0 slides posX by eventData[4], which grows by eventData[5] each frame,
                // until it crosses eventData[6]. initTimedEvent(20, 8, x) moves 20, 28, 36 pixels
                // and so on, then lands exactly on x, rebuilds the touch area and runs the
                // follow-up.
                int i1 = posX;
                int j1 = posX + eventData[4];
                eventData[4] += eventData[5];
                if((eventData[4] > 0 && j1 >= eventData[6]) || (eventData[4] < 0 && j1 <= eventData[6]))
                {
                    j1 = eventData[6];
                    posX = j1;
                    buildHitRect();
                    runEvent(true);
                }
                // A scrolling text box moves with the element, because its clip origin is
                // effectData[5].
                if(effectData != null)
                {
                    effectData[5] += j1 - i1;
                }
                posX = j1;
            } else
            if(hasEventType(1))
            {
                // Kind 1 moves scaleX to eventData[6]; if that differs from eventData[7], a second
                // leg runs toward it, reversing speed and acceleration. initSlideEvent from 100
                // gives 110, 126, 148, then 175 (capped), then back 165, 149, 127 and 100
                // (capped), where the touch area is rebuilt and the follow-up runs.
                scaleX += eventData[4];
                eventData[4] += eventData[5];
                if((eventData[4] > 0 && scaleX >= eventData[6]) || (eventData[4] < 0 && scaleX <= eventData[6]))
                {
                    scaleX = eventData[6];
                    if(eventData[6] != eventData[7])
                    {
                        eventData[6] = eventData[7];
                        if(scaleX < eventData[6] && eventData[3] < 0 || scaleX > eventData[6] && eventData[3] > 0)
                        {
                            eventData[4] = -eventData[3];
                            eventData[5] = -eventData[5];
                        }
                    } else
                    {
                        buildHitRect();
                        runEvent(true);
                    }
                }
            } else
            if(hasEventType(2))
            {
                scaleY += eventData[4];
                eventData[4] += eventData[5];
                if((eventData[4] > 0 && scaleY >= eventData[6]) || (eventData[4] < 0 && scaleY <= eventData[6]))
                {
                    scaleY = eventData[6];
                    runEvent(true);
                }
            } else
            if(hasEventType(5))
            {
                // Kind 5 waits eventData[12] frames, then moves one clip edge chosen by
                // eventData[8] (0 left, 1 top, 2 right, 3 bottom) by eventData[9], which changes
                // by eventData[10] each frame, until it reaches eventData[7].
                if(eventData[12] > 0)
                {
                    eventData[12]--;
                } else
                {
                    boolean flag5 = false;
                    int k1 = -1;
                    if(eventData[8] == 2)
                    {
                        k1 = 5;
                    } else
                    if(eventData[8] == 0)
                    {
                        k1 = 3;
                    } else
                    if(eventData[8] == 3)
                    {
                        k1 = 6;
                    } else
                    if(eventData[8] == 1)
                    {
                        k1 = 4;
                    }
                    if(k1 != -1)
                    {
                        eventData[k1] += eventData[9];
                        if((eventData[9] > 0 && eventData[k1] >= eventData[7]) || (eventData[9] < 0 && eventData[k1] <= eventData[7]))
                        {
                            eventData[k1] = eventData[7];
                            flag5 = true;
                        }
                    }
                    if(!flag5)
                    {
                        eventData[9] += eventData[10];
                    } else
                    if(eventData[11] == 1)
                    {
                        runEvent(false);
                        initWaitEvent(eventData[3], eventData[4], eventData[5], eventData[6]);
                    } else
                    {
                        visible = false;
                        runEvent(true);
                    }
                }
            } else
            if(hasEventType(6))
            {
                // Kind 6 waits until an animated element's animation has finished. eventData[3] of
                // 0 replays an animation, eventData[4] of 0 hides the element, and the follow-up
                // then runs.
                boolean flag3 = false;
                if((type == 114 || type == 116) && animator != null && animator.isFinished())
                {
                    flag3 = true;
                }
                if(flag3)
                {
                    switch(eventData[3])
                    {
                    case 0:
                        if(eventData[5] != -1)
                        {
                            playAnimation(eventData[5], eventData[6]);
                        } else
                        {
                            playAnim();
                            buildHitRect();
                        }
                        break;

                    default:
                        break;
                    }
                    if(eventData[4] == 0)
                    {
                        visible = false;
                    }
                    runEvent(true);
                }
            }
        }
        if(type == 112)
        {
            // counting number label
            if(hasEventType(7))
            {
                // The sound in eventData[7] starts once; eventData[8] set to -1 keeps it from
                // starting again.
                if(eventData[8] != -1 && eventData[7] >= 0)
                {
                    GameScreen.playLooped(eventData[7]);
                    eventData[8] = -1;
                }
                // The shown number grows by a step that itself grows by eventData[6]. Value 3000
                // on screen 7 uses step 200 and change 20, showing 200, 420, 660 and so on, until
                // a value of 3000 or more makes the label show exactly 3000 and end the effect.
                eventData[3] += eventData[5];
                eventData[5] += eventData[6];
                if((eventData[5] > 0 && eventData[3] >= eventData[4]) || (eventData[5] < 0 && eventData[3] <= eventData[4]))
                {
                    setText(new StringBuffer().append("").append(eventData[4]).toString());
                    clearEvent();
                } else
                {
                    setText(new StringBuffer().append("").append(eventData[3]).toString());
                }
            }
            // scrolling text that does not fit its box
            if(effectData != null)
            {
                // The countdown reloads from effectData[4] (1), so the text moves every second
                // frame.
                effectData[9]--;
                // Vertical text moves up 2 pixels per step and restarts from the box height once
                // its bottom passes above the box top.
                if(hasFlag(5))
                {
                    if(effectData[9] < 0)
                    {
                        effectData[9] = effectData[4];
                        effectData[3] -= 2;
                    }
                    if(posY + effectData[3] + effectData[8] < effectData[6])
                    {
                        effectData[3] = attrs[10];
                    }
                } else
                if(GameScreen.screenMode == 17)
                {
                    if(effectData[9] < 0)
                    {
                        effectData[9] = effectData[4];
                        effectData[3] += 5;
                    }
                    if(posX + effectData[3] > effectData[5] + attrs[9])
                    {
                        effectData[3] = -effectData[7];
                    }
                } else
                {
                    if(effectData[9] < 0)
                    {
                        effectData[9] = effectData[4];
                        effectData[3] -= 5;
                    }
                    if(posX + effectData[3] + effectData[7] < effectData[5])
                    {
                        effectData[3] = attrs[9];
                    }
                }
            }
        }
        if(animator != null)
        {
            animator.advanceTime(Draw.frameTime);
            animator.setOrigin(posX, posY);
        }
    }

    /**
     * Also records the element so updateSelector can find the slot that was touched.
     */
    private static void setPendingTouch(GuiElement guielement, int i, int j)
    {
        pendingEventType = i;
        pendingEventArg = j;
        focusElement = guielement;
    }

    private static void clearPending()
    {
        pendingEventType = -1;
        pendingEventArg = -1;
        focusElement = null;
    }

    /**
     * Sets the follow-up action of the running effect; it does nothing unless an effect is active,
     * so it must come after the init call.
     */
    private void setEventData(int i, int j, int k)
    {
        if(eventState[0] == -1)
        {
            return;
        }
        if(eventData == null)
        {
            return;
        } else
        {
            eventData[0] = i;
            eventData[1] = j;
            eventData[2] = k;
            return;
        }
    }

    /**
     * Starts kind 0, a slide of posX toward k with speed i and acceleration j. The touch area is
     * removed while moving and rebuilt on arrival.
     */
    private void initTimedEvent(int i, int j, int k)
    {
        eventState[0] = 0;
        eventData = new int[9];
        eventData[4] = i;
        eventData[5] = j;
        eventData[6] = k;
        clearHitData();
        // A new array is all zeros, which runEvent would read as action 0 for element 0, so every
        // init resets the follow-up to -1.
        setEventData(-1, -1, -1);
    }

    /**
     * Starts kind 1 toward 100 and back to 100, with the touch area removed; callers reset scaleX
     * to their start value first.
     */
    private void initMoveEvent(int i, int j)
    {
        initMoveTo(i, j, 100, 100, true);
    }

    /**
     * Press feedback: scaleX goes 100, 101, 103, 106, then 110, and the touch area is kept.
     */
    private void initDefaultMove()
    {
        initMoveTo(1, 1, 110, 110, false);
    }

    private void initSlideEvent()
    {
        initMoveTo(10, 6, 175, 100, true);
    }

    /**
     * Starts kind 1: speed i (kept in eventData[3] for the reversal), acceleration j, first target
     * k, final target l.
     */
    private void initMoveTo(int i, int j, int k, int l, boolean flag)
    {
        eventState[0] = 1;
        eventData = new int[8];
        eventData[3] = i;
        eventData[4] = i;
        eventData[5] = j;
        eventData[6] = k;
        eventData[7] = l;
        if(flag)
        {
            clearHitData();
        }
        setEventData(-1, -1, -1);
    }

    /**
     * Stores its arguments in eventData[3], [6], [7] and a flag in [8], with [4] and [5] zero,
     * under effect kind 3.
     */
    private void initBlinkEvent(int i, int j, int k, boolean flag)
    {
        eventState[0] = 3;
        eventData = new int[9];
        eventData[3] = i;
        eventData[4] = 0;
        eventData[5] = 0;
        eventData[6] = j;
        eventData[7] = k;
        eventData[8] = flag ? 1 : 0;
        setEventData(-1, -1, -1);
    }

    /**
     * Starts kind 4, a fixed clip rectangle with x0, y0, x1, y1 in eventData[3] to [6]. Bars use
     * it to show only part of their image; it has no step and keeps the follow-up slots at 0.
     */
    private void initWaitEvent(int i, int j, int k, int l)
    {
        eventState[0] = 4;
        eventData = new int[13];
        eventData[3] = i;
        eventData[4] = j;
        eventData[5] = k;
        eventData[6] = l;
    }

    /**
     * Starts kind 5 with clip x0, y0, x1, y1 in [3] to [6], target i1 for the right edge (edge
     * selector 2), speed j1, acceleration k1, flag for continuing as a static clip, and l1 frames
     * of delay.
     */
    private void initAnimEvent(int i, int j, int k, int l, int i1, int j1, int k1, boolean flag, int l1)
    {
        eventState[0] = 5;
        eventData = new int[13];
        eventData[3] = i;
        eventData[4] = j;
        eventData[5] = k;
        eventData[6] = l;
        eventData[7] = i1;
        eventData[8] = 2;
        eventData[9] = j1;
        eventData[10] = k1;
        eventData[11] = flag ? 1 : 0;
        eventData[12] = l1;
        setEventData(-1, -1, -1);
    }

    /**
     * Starts kind 6 waiting for the animation to end; [5] and [6] are -1, so any replay uses the
     * base animation.
     */
    private void initFadeEvent(int i, boolean flag)
    {
        eventState[0] = 6;
        eventData = new int[7];
        eventData[3] = i;
        eventData[4] = flag ? 1 : 0;
        eventData[5] = -1;
        eventData[6] = -1;
        setEventData(-1, -1, -1);
    }

    /**
     * Creates the text scroll state with offset 0 and reload value 1; setText fills in the box and
     * text size.
     */
    private void initEffectTimer()
    {
        effectData = new int[10];
        effectData[3] = 0;
        effectData[4] = 1;
        effectData[9] = 1;
        setEventData(-1, -1, -1);
    }

    private boolean hasEventType(int i)
    {
        if(eventState == null)
        {
            return false;
        }
        if(eventState[0] == i)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Performs the follow-up in eventData[0]: 0 shows elements [1] to [2] (or just [1] when [2] is
     * -1), 1 shows up to two single elements, 2 passes [1] to handleEventCode when on screen 5, 3
     * stops sound [1]. When flag is set the effect then ends.
     */
    private void runEvent(boolean flag)
    {
        if(eventData[0] != -1)
        {
            switch(eventData[0])
            {
            case 0:
                if(eventData[1] != -1)
                {
                    int i = eventData[1];
                    int j = eventData[2] != -1 ? eventData[2] : eventData[1];
                    for(; i <= j; i++)
                    {
                        getElement(i).visible = true;
                    }
                }
                break;

            case 1:
                if(eventData[1] != -1)
                {
                    getElement(eventData[1]).visible = true;
                }
                if(eventData[2] != -1)
                {
                    getElement(eventData[2]).visible = true;
                }
                break;

            case 2:
                if(currentScreen != 5)
                {
                    Draw.debugLog("cannot execute hud event when is not in hud level");
                } else
                {
                    handleEventCode(eventData[1], -1);
                }
                break;

            case 3:
                if(eventData[1] != -1)
                {
                    GameScreen.stopSound(eventData[1]);
                }
                break;

            default:
                break;
            }
        }
        if(flag)
        {
            clearEvent();
        }
    }

    /**
     * Types 118 and 119 have no eventState, so they return before it is touched.
     */
    private void clearEvent()
    {
        if(type == 118 || type == 119)
        {
            return;
        }
        eventState[0] = -1;
        if(eventData != null)
        {
            eventData = null;
        }
    }

    /**
     * Types 115 and 116 keep their action in attrs[14]; type 117 keeps it in attrs[8]. Other types
     * have none.
     */
    private int getTouchIndex()
    {
        if(type != 115 && type != 116 && type != 117)
        {
            return -1;
        }
        if(type == 117)
        {
            return attrs[8];
        } else
        {
            return attrs[14];
        }
    }

    /**
     * Reads attrs[15] live, so values written later by setTouchIndexB or setCursorTile are seen
     * here.
     */
    private int getTouchIndexB()
    {
        if(type != 115 && type != 116 && type != 117)
        {
            Draw.debugLog(new StringBuffer().append("cannot be here!!! DO NOT HAVE TOUCH EVENT INDEX!!!  type : ").append(type).toString());
            return -1;
        }
        if(type == 117)
        {
            return -1;
        } else
        {
            return attrs[15];
        }
    }

    private void setTouchIndexB(int i)
    {
        if(type != 115 && type != 116)
        {
            return;
        } else
        {
            attrs[15] = (short)i;
            return;
        }
    }

    /**
     * Press feedback: frame buttons switch to frame attrs[9], animated ones play animation
     * attrs[9], and without a pressed look the scaleX pop starts unless one is already running.
     * Flag 8 and action 20 get none.
     */
    private void applyEventAnim()
    {
        if(hasFlag(8))
        {
            return;
        }
        if(getTouchIndex() == 20)
        {
            return;
        }
        if(type == 115)
        {
            if(attrs[9] != -1)
            {
                frameIndex = attrs[9];
            } else
            if(!hasEventType(1))
            {
                initDefaultMove();
            }
        } else
        if(attrs[9] != -1)
        {
            playAnimation(attrs[9], -1);
        } else
        if(!hasEventType(1))
        {
            initDefaultMove();
        }
    }

    /**
     * Undoes applyEventAnim: the base frame or base animation returns. Without a pressed look,
     * scaleX returns to 100 and the effect ends, unless a kind 1 change is still running.
     */
    private void stopEvent()
    {
        if(type == 115)
        {
            if(attrs[9] != -1)
            {
                setAnimIndex();
            } else
            if(!hasEventType(1))
            {
                scaleX = 100;
                clearEvent();
            }
        } else
        if(attrs[9] != -1)
        {
            playAnim();
        } else
        if(!hasEventType(1))
        {
            scaleX = 100;
            clearEvent();
        }
    }

    /**
     * Linear search of the current screen by id; returns null when no element matches.
     */
    private static GuiElement getElementById(int i)
    {
        for(int j = 0; j < elementGroups[currentScreen].length; j++)
        {
            if(elementGroups[currentScreen][j].id == i)
            {
                return elementGroups[currentScreen][j];
            }
        }
        return null;
    }

    public static GuiElement getElement(int i)
    {
        new StringBuffer().append("s_gui_element[").append(currentScreen).append("] is null");
        new StringBuffer().append("s_gui_element[").append(currentScreen).append("][").append(i).append("]  is null");
        // Indexes the current screen directly, so i must be a valid position in that group.
        return elementGroups[currentScreen][i];
    }

    /**
     * Always reads screen 13, whatever screen is current.
     */
    private static GuiElement getHudElement(int i)
    {
        new StringBuffer().append("s_gui_element[").append(13).append("] is null");
        new StringBuffer().append("s_gui_element[").append(13).append("][").append(i).append("]  is null");
        return elementGroups[13][i];
    }

    /**
     * The shift is done on int, so only bits 0 to 31 can be tested, set or cleared.
     */
    private boolean hasFlag(int i)
    {
        if((flags & 1 << i) != 0L)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void setFlag(int i)
    {
        flags |= 1 << i;
    }

    private void clearFlag(int i)
    {
        flags &= ~(1 << i);
    }

    /**
     * Returns the element's index, which equals its array position, or -1 when no element has that
     * id.
     */
    private static int findElementIndex(int i)
    {
        for(int j = 0; j < elementGroups[currentScreen].length; j++)
        {
            if(elementGroups[currentScreen][j].id == i)
            {
                return elementGroups[currentScreen][j].index;
            }
        }

        return -1;
    }

    /**
     * Draws every element of screen i, with true for the single element matching the screen's
     * cursor so that it shows its pressed frame or animation. The clip is reset to the full canvas
     * first so that no clip left by an earlier draw carries over.
     */
    private static void highlightElements(int i)
    {
        if(!isScreenLoaded(i))
        {
            return;
        }
        if(elementGroups[i] == null)
        {
            return;
        }
        if(stackActive && !matchesStackType(i))
        {
            return;
        }
        Draw.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        for(int g = 0; g < elementGroups[i].length; g++)
        {
            boolean flag = false;
            if(i == 1)
            {
                // Screen 1 maps cursor 0 to 3 onto elements 1, 3, 9 and 10, the same order as
                // menuIdsSmallPlus.
                if(g == 1 && GameScreen.menuCursor == 0 || g == 3 && GameScreen.menuCursor == 1 || g == 9 && GameScreen.menuCursor == 2 || g == 10 && GameScreen.menuCursor == 3)
                {
                    flag = true;
                }
            } else
            if(i == 2)
            {
                // Screen 2 highlights only while its second panel is shown.
                if(getElement(36).visible)
                {
                    if(toggleB && g == 32)
                    {
                        flag = true;
                    } else
                    if(g == 27 && !toggleB)
                    {
                        flag = true;
                    }
                }
            } else
            if(i == 3)
            {
                if(GameScreen.menuSelection[GameScreen.menuCursor] == g)
                {
                    flag = true;
                }
            } else
            if(i == 13)
            {
                if(GameScreen.menuSelection[GameScreen.menuCursor] == g)
                {
                    flag = true;
                }
            } else
            if(i == 6)
            {
                if(toggleA && g == 1 || !toggleA && g == 3)
                {
                    flag = true;
                }
            } else
            if(i == 19)
            {
                if(GameScreen.menuSelection[GameScreen.menuCursor] == g)
                {
                    flag = true;
                }
            } else
            if(i == 9)
            {
                if(GameScreen.menuSelection[GameScreen.menuCursor] == g)
                {
                    flag = true;
                }
            } else
            if(i == 14)
            {
                if(GameScreen.menuSelection[GameScreen.menuCursor] == g)
                {
                    flag = true;
                }
            } else
            if(i == 12 && GameScreen.menuSelection[GameScreen.menuCursor] == g)
            {
                flag = true;
            }
            if(flag)
            {
                elementGroups[i][g].draw(true);
            } else
            {
                elementGroups[i][g].draw(false);
            }
        }

    }

    /**
     * Turns flag bits into an anchor value and moves posX and posY to the anchor point inside the
     * box at attrs[2], attrs[3] of size attrs[9] by attrs[10]. Bit 1 gives 16 and bit 3 gives 32,
     * else 2; bit 2 adds 4, bit 4 adds 8, else 1. No bits gives 3: x at the box's centre and y at
     * its middle. Bits 3 and 4 give 40: the bottom-right corner.
     */
    private int computeAnchor(long l)
    {
        int i = 2;
        int j;
        if((l & 2L) != 0L)
        {
            i = 16;
        } else
        if((l & 8L) != 0L)
        {
            i = 32;
        }
        if((l & 4L) != 0L)
        {
            j = i | 4;
        } else
        if((l & 16L) != 0L)
        {
            j = i | 8;
        } else
        {
            j = i | 1;
        }
        if((j & 1) != 0)
        {
            posX = attrs[2] + (attrs[9] >> 1);
        }
        if((j & 8) != 0)
        {
            posX = attrs[2] + attrs[9];
        }
        if((j & 2) != 0)
        {
            posY = attrs[3] + (attrs[10] >> 1);
        }
        if((j & 32) != 0)
        {
            posY = attrs[3] + attrs[10];
        }
        return j;
    }

    /**
     * Does not rebuild the touch area; callers that need one call buildHitRect.
     */
    private void setPosition(int i, int j)
    {
        posX = i;
        posY = j;
    }

    public final int getX()
    {
        return posX;
    }

    public final int getY()
    {
        return posY;
    }

    /**
     * Applies attrs[8] as the current frame, for frame types only.
     */
    private void setAnimIndex()
    {
        if(type != 115 && type != 113)
        {
            return;
        } else
        {
            frameIndex = attrs[8];
            return;
        }
    }

    /**
     * Only stores the frame in attrs[8]; setAnimIndex or a touch release applies it.
     */
    private void setFrameIndex(int i)
    {
        if(type != 115 && type != 113)
        {
            return;
        } else
        {
            attrs[8] = (short)i;
            return;
        }
    }

    /**
     * Restarts the base animation with the second argument from flag bit 4, as in buildElements;
     * does nothing before any animator exists.
     */
    private void playAnim()
    {
        if(animator == null)
        {
            return;
        } else
        {
            playAnimation(animIndex, hasFlag(4) ? -1 : 1);
            return;
        }
    }

    /**
     * The animator is created on first use and bound to this element's sprite.
     */
    private void playAnimation(int i, int j)
    {
        if(animator == null)
        {
            animator = new MediaPlayerManager();
            animator.setSource(sprite);
        }
        animator.restartAnimation(i, j, true);
    }

    /**
     * String id -1 means keep the current text.
     */
    private void setTextResource(int i)
    {
        if(i == -1)
        {
            return;
        } else
        {
            setText(GameScreen.getString(i));
            return;
        }
    }

    /**
     * Stores the text and starts scrolling when it does not fit. Wrapped text taller than the box
     * scrolls vertically with flag 5, top-anchored; a single line wider than the box scrolls
     * horizontally with flag 6. In screen mode 17 it is right-anchored and moves right, otherwise
     * it is left-anchored and moves left. Clearing bit 6 keeps later calls from restarting
     * horizontal scrolling.
     */
    private void setText(String s)
    {
        try
        {
            text = s;
            short aword0[] = sprite.wrapText(s, attrs[9], attrs[10]);
            sprite.measureString(s);
            int i = Animation.getLastStringWidth();
            int k;
            // Height is line count times line height plus spacing; three 12-pixel lines with
            // spacing 2 give 42.
            if((k = Animation.getLineCount(aword0) * (Animation.getLineHeight(aword0, 0) + sprite.getLineSpacing())) > attrs[10] && hasFlag(5))
            {
                initEffectTimer();
                clearFlag(3);
                setFlag(1);
                animFlags = computeAnchor(flags);
                effectData[5] = attrs[2];
                effectData[6] = attrs[3];
                effectData[7] = attrs[9];
                effectData[8] = k;
            } else
            if(i > attrs[9] && hasFlag(6))
            {
                initEffectTimer();
                clearFlag(6);
                setFlag(GameScreen.screenMode == 17 ? 4 : 2);
                animFlags = computeAnchor(flags);
                effectData[5] = attrs[2];
                effectData[6] = attrs[3];
                sprite.measureString(text);
                effectData[7] = i;
            }
        }
        catch(Exception _ex)
        {
            text = null;
            effectData = null;
        }
    }

    /**
     * Returns {x0, y0, x1, y1} of the current frame at the element's position; all zeros for other
     * types or before an animator exists.
     */
    private int[] computeRect()
    {
        int ai[] = new int[4];
        if(type == 116 || type == 114)
        {
            if(animator != null)
            {
                Animation animation = animator.getSource();
                animation.getFrameRect(ai, animation.getAnimFrame(animator.getFrame(), 0), posX, posY, 0);
            }
        } else
        if(type == 115 || type == 113)
        {
            sprite.getFrameRect(ai, frameIndex, posX, posY, 0);
        }
        return ai;
    }

    /**
     * Restores the full clip after the last element of the scrolled range, the one whose id is the
     * scroll element's attrs[10].
     */
    private void clearHighlight()
    {
        if(scrollElement != null && id == scrollElement.attrs[10])
        {
            Draw.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        }
    }

    /**
     * Draws the element if visible, inside the clip of a kind 4 or 5 effect. Starting at the first
     * scrolled element (id attrs[9]), everything is clipped to the viewport until clearHighlight
     * resets it after the last one. resetFrame picks the pressed frame or animation from attrs[9].
     * The caller's clip is saved and restored around the effect clip.
     */
    private void draw(boolean resetFrame)
    {
        if(scrollElement != null && id == scrollElement.attrs[9] && selectedElement != null)
        {
            Draw.setClip(selectedElement.attrs[2], selectedElement.attrs[3], selectedElement.attrs[6], selectedElement.attrs[7]);
        }
        if(!visible)
        {
            clearHighlight();
        }
        if(!visible)
        {
            return;
        }
        int i = Draw.getClipX();
        int j = Draw.getClipY();
        int k = Draw.getClipWidth();
        int l = Draw.getClipHeight();
        if(hasEventType(4) || hasEventType(5))
        {
            // Effect rectangles store edges, so the width is x1 - x0.
            Draw.setClip(eventData[3], eventData[4], eventData[5] - eventData[3], eventData[6] - eventData[4]);
        }
        switch(type)
        {
        case 113:
        case 115:
            if(resetFrame)
            {
                frameIndex = attrs[9];
            }
            if(sprite != null)
            {
                // The palette is swapped for this element only and restored after painting.
                int savedPalette = sprite.getPalette();
                sprite.setPalette(spriteSlot);
                if(frameIndex != -1)
                {
                    sprite.paintFrame(Draw.graphics, frameIndex, posX, posY, 0);
                    if(scaleX != 100 || scaleY != 100)
                    {
                        Draw.resetTransform();
                    }
                }
                sprite.setPalette(savedPalette);
            }
            break;

        case 114:
        case 116:
            if(resetFrame)
            {
                playAnimation(attrs[9], -1);
            }
            if(animator != null && animator.getSource() != null)
            {
                animator.setPalette(spriteSlot);
                if(scaleX == 100 && scaleY == 100)
                {
                    animator.drawCurrent();
                } else
                {
                    Entity.drawSprite(animator);
                }
            }
            break;

        case 112:
            if(sprite == null || sprite.getFontImage() == null || text == null)
            {
                break;
            }
            int savedPalette = sprite.getPalette();
            sprite.setPalette(spriteSlot);
            int scrollX = 0;
            int scrollY = 0;
            int clipX = Draw.getClipX();
            int clipY = Draw.getClipY();
            int clipWidth = Draw.getClipWidth();
            int clipHeight = Draw.getClipHeight();
            boolean clipChanged = false;
            scaleX = 100;
            short lines[];
            if(effectData != null)
            {
                if(GameScreen.cheatEnabled[14])
                {
                    Draw.setColor(65280);
                    Draw.drawRect(effectData[5], effectData[6], attrs[9], attrs[10]);
                }
                // The text box is intersected with the current clip, and the result is turned into
                // width and height of at least 0: a box from x 200 to 260 under a clip from 0 to
                // 240 gets width 40.
                int visibleRect[] = {
                    effectData[5], effectData[6], effectData[5] + attrs[9], effectData[6] + attrs[10]
                };
                visibleRect[0] = visibleRect[0] < clipX ? clipX : visibleRect[0];
                visibleRect[2] = visibleRect[2] > clipX + clipWidth ? clipX + clipWidth : visibleRect[2];
                visibleRect[1] = visibleRect[1] < clipY ? clipY : visibleRect[1];
                visibleRect[3] = visibleRect[3] > clipY + clipHeight ? clipY + clipHeight : visibleRect[3];
                visibleRect[2] = visibleRect[2] - visibleRect[0] > 0 ? visibleRect[2] - visibleRect[0] : 0;
                visibleRect[3] = visibleRect[3] - visibleRect[1] > 0 ? visibleRect[3] - visibleRect[1] : 0;
                clipChanged = true;
                lines = sprite.wrapText(text, effectData[7], attrs[10]);
                // Vertical scrolling clips both ways; horizontal scrolling clips only x and keeps
                // the caller's y range.
                if(hasFlag(5))
                {
                    Draw.setClip(visibleRect[0], visibleRect[1], visibleRect[2], visibleRect[3]);
                    scrollY = effectData[3];
                } else
                {
                    Draw.setClip(visibleRect[0], clipY, visibleRect[2], clipHeight);
                    scrollX = effectData[3];
                }
            } else
            {
                lines = sprite.wrapText(text, attrs[9], attrs[10]);
            }
            // Flag 7 blinks the text: it is drawn only on the 7 of every 16 state ticks where
            // stateTicks % 16 is 9 to 15.
            if(!hasFlag(7) || GameScreen.stateTicks % 16 > 8)
            {
                sprite.drawWrappedText(Draw.graphics, text, lines, posX + scrollX, posY + scrollY, 0, -1, animFlags);
            }
            sprite.setPalette(savedPalette);
            if(scaleY != 100 || scaleX != 100)
            {
                Draw.resetTransform();
            }
            if(clipChanged)
            {
                Draw.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            break;

        default:
            break;
        }
        if(hasEventType(4) || hasEventType(5))
        {
            Draw.setClip(i, j, k, l);
            if(GameScreen.cheatEnabled[14])
            {
                Draw.setColor(65280);
                Draw.drawRect(eventData[3], eventData[4], eventData[5] - eventData[3], eventData[6] - eventData[4]);
            }
        }
        // With GameScreen.cheatEnabled[14] set, touch areas and effect clips are outlined.
        if(GameScreen.cheatEnabled[14])
        {
            Draw.setColor(16776960);
            if(hitRect != null)
            {
                Draw.drawRect(hitRect[0], hitRect[1], hitRect[2] - hitRect[0], hitRect[3] - hitRect[1]);
            } else
            if(hitPoly != null)
            {
                // The three edges between consecutive corners are drawn, then the closing edge
                // from the last corner to the first.
                for(int i1 = 0; i1 < 6; i1 += 2)
                {
                    Draw.drawLine(hitPoly[i1], hitPoly[i1 + 1], hitPoly[i1 + 2], hitPoly[i1 + 3]);
                }

                Draw.drawLine(hitPoly[6], hitPoly[7], hitPoly[0], hitPoly[1]);
            }
            if(type == 118)
            {
                Draw.fillRect(posX, posY, 5, 5);
            }
        }
        clearHighlight();
    }

    /**
     * Pushes a screen 6 dialog with no message id and actions 112 and 101; s becomes the message
     * and i is not read.
     */
    public static void showMessage(String s, int i)
    {
        showDialog(-1, s, 112, 101);
    }

    /**
     * Pushes a dialog frame for screen 6: no title, message string keyYes, then the two button
     * actions. Non-null text replaces the message.
     */
    public static void showDialog(int keyYes, String text, int type, int index)
    {
        stackActive = true;
        stackTop++;
        eventStack[stackTop][1] = -1;
        eventStack[stackTop][0] = 6;
        eventStack[stackTop][2] = keyYes;
        eventStack[stackTop][3] = type;
        eventStack[stackTop][4] = index;
        if(text != null)
        {
            stringStack[stackTop] = text;
        }
        showMenuLevel();
    }

    /**
     * Pushes a dialog frame for screen 19 with fixed actions 17 and 14 and builds it as an
     * overlay. Element 2 plays the animation for the best affordable skill, text goes into element
     * 4, and each button gets its action and a fresh touch area, since buildHitRect depends on
     * attrs[14].
     */
    public static void showTitledDialog(int keyYes, int type, String text, int index)
    {
        stackActive = true;
        stackTop++;
        eventStack[stackTop][1] = -1;
        eventStack[stackTop][0] = 19;
        eventStack[stackTop][2] = -1;
        eventStack[stackTop][3] = 17;
        eventStack[stackTop][4] = 14;
        if(text != null)
        {
            stringStack[stackTop] = text;
        }
        loadSprites(19, true, true, true);
        GuiElement guielement = elementGroups[19][0];
        GuiElement guielement1 = elementGroups[19][2];
        guielement1.visible = true;
        // For the best affordable skill 67, i is 3 and the animation is attrs[8] + 2.
        int i = Player2.bestAffordableSkill() - 64;
        guielement1.animIndex = guielement1.attrs[8] + i - 1;
        guielement1.playAnimation(guielement1.animIndex, 1);
        if(eventStack[stackTop][1] != -1)
        {
            elementGroups[19][3].setText(GameScreen.getString(eventStack[stackTop][1]));
        }
        if(eventStack[stackTop][2] != -1)
        {
            elementGroups[19][4].setText(GameScreen.getString(eventStack[stackTop][2]));
        }
        elementGroups[19][7].attrs[14] = (short)eventStack[stackTop][3];
        elementGroups[19][5].attrs[14] = (short)eventStack[stackTop][4];
        elementGroups[19][7].buildHitRect();
        elementGroups[19][5].buildHitRect();
        if(stringStack[stackTop] != null)
        {
            elementGroups[19][4].setText(stringStack[stackTop]);
        }
        guielement.initBlinkEvent(Integer.MIN_VALUE, GameScreen.canvasWidth, GameScreen.canvasHeight, false);
    }

    public static void showDefaultDialog()
    {
        pushEventFrame(34, 101);
    }


    /**
     * Pushes a one-button frame for screen 16: string type goes into element 1, and button element
     * 2 gets action index or is hidden when index is -1. Slots 1 and 4 are not set here.
     */
    public static void pushEventFrame(int type, int index)
    {
        stackActive = true;
        stackTop++;
        eventStack[stackTop][0] = 16;
        eventStack[stackTop][2] = type;
        eventStack[stackTop][3] = index;
        loadSprites(16, true, true, true);
        if(eventStack[stackTop][2] != -1)
        {
            elementGroups[16][1].setTextResource(eventStack[stackTop][2]);
        }
        if(eventStack[stackTop][3] == -1)
        {
            elementGroups[16][2].visible = false;
        } else
        {
            elementGroups[16][2].attrs[14] = (short)eventStack[stackTop][3];
            elementGroups[16][2].buildHitRect();
        }
        if(stringStack[stackTop] != null)
        {
            elementGroups[16][1].setText(stringStack[stackTop]);
        }
        elementGroups[16][0].initBlinkEvent(Integer.MIN_VALUE, GameScreen.canvasWidth, GameScreen.canvasHeight, false);
    }

    /**
     * Builds screen 6 as an overlay from the top frame: title and message, both button actions and
     * their touch areas, rebuilt because buildHitRect depends on attrs[14]. The default button is
     * element 1 except for actions 102 to 105 and 108, which start on element 3.
     */
    private static void showMenuLevel()
    {
        loadSprites(6, true, true, true);
        GuiElement guielement = elementGroups[6][0];
        if(eventStack[stackTop][3] == 106 || eventStack[stackTop][3] == 31)
        {
            guielement.frameIndex = 0;
        }
        if(eventStack[stackTop][1] != -1)
        {
            elementGroups[6][5].setText(GameScreen.getString(eventStack[stackTop][1]));
        }
        if(eventStack[stackTop][2] != -1)
        {
            elementGroups[6][6].setText(GameScreen.getString(eventStack[stackTop][2]));
        }
        elementGroups[6][1].attrs[14] = (short)eventStack[stackTop][3];
        elementGroups[6][3].attrs[14] = (short)eventStack[stackTop][4];
        elementGroups[6][1].buildHitRect();
        elementGroups[6][3].buildHitRect();
        if(stringStack[stackTop] != null)
        {
            elementGroups[6][6].setText(stringStack[stackTop]);
        }
        guielement.initBlinkEvent(Integer.MIN_VALUE, GameScreen.canvasWidth, GameScreen.canvasHeight, false);
        if(stackActive)
        {
            switch(eventStack[stackTop][3])
            {
            default:
                toggleA = true;
                break;

            case 102:
            case 103:
            case 104:
            case 105:
            case 108:
                toggleA = false;
                return;
            }
        }
    }

    /**
     * The touch path reads this through getTouchIndexB; the key path on screen 6 reads element 1's
     * actionParam instead.
     */
    public static void setCursorTile(int i)
    {
        elementGroups[6][1].attrs[15] = (short)i;
    }

    public static boolean isStackSpecial()
    {
        if(stackActive && eventStack[stackTop][2] == 31)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Clears the top frame and goes down one level; with frames left, screen 6 is built again for
     * the new top. menuActive is reset so the next menu is rebuilt on its first update, and screen
     * 6's layout is dropped.
     */
    public static void popStack()
    {
        if(!stackActive)
        {
            return;
        }
        eventStack[stackTop][0] = -1;
        eventStack[stackTop][2] = -1;
        eventStack[stackTop][3] = -1;
        eventStack[stackTop][4] = -1;
        eventStack[stackTop][5] = -1;
        stringStack[stackTop] = null;
        stackTop--;
        if(stackTop >= 0)
        {
            showMenuLevel();
        } else
        {
            stackActive = false;
        }
        GameScreen.menuActive = false;
        unloadSprites(6);
    }

    /**
     * Main entry per phase j for state i: 0 enters and sets up the screen, 1 updates, 2 draws, 3
     * leaves. The switch maps each state to a screen and its setup; the shared code after it
     * handles delayed requests and updates in phase 1, draws and runs the queued action in phase
     * 2, and clears the current screen in phase 3.
     */
    public static void onButtonEvent(int i, int j)
    {
        switch(i)
        {
        case -2:
            if(j == 0)
            {
                loadSprites(12, true, true, false);
            }
            if(j == 3)
            {
                clearElements(12);
                unloadSprites(12);
            }
            break;

        case 1:
            if(j == 0)
            {
                loadSprites(18, true, true, false);
                elementGroups[18][0].initBlinkEvent(0xff000000, GameScreen.canvasWidth, GameScreen.canvasHeight, false);
            }
            if(j == 3)
            {
                clearElements(18);
                unloadSprites(18);
            }
            break;

        case 2:
            if(j == 0)
            {
                loadSprites(17, true, true, false);
            }
            if(j == 3)
            {
                clearElements(17);
                unloadSprites(17);
            }
            break;

        case 3:
            if(!GameScreen.levelCompleted)
            {
                if(j == 0)
                {
                    loadSprites(11, true, true, false);
                    GuiElement guielement = getElement(2);
                    // The level title is shown only when the next state code is 10.
                    if(GameScreen.nextStateCode == 10)
                    {
                        guielement.setTextResource(guielement.attrs[8] + GameScreen.clampLevelId(GameScreen.currentLevelId));
                    } else
                    {
                        guielement.visible = false;
                    }
                }
                if(j == 3)
                {
                    clearElements(11);
                    unloadSprites(11);
                }
            }
            break;

        case 4:
            if(j == 0)
            {
                loadSprites(0, true, true, false);
            }
            if(j == 3)
            {
                clearElements(0);
                unloadSprites(0);
            }
            break;

        case 5:
            if(j == 0)
            {
                unloadSprites(6);
                loadSprites(1, true, true, false);
                // Without accepted keys, four entries are hidden; without device support, element
                // 10 is hidden and element 9 is centred.
                if(!GameScreen.keyAccepted)
                {
                    getElement(9).visible = false;
                    getElement(5).visible = false;
                    getElement(8).visible = false;
                    getElement(6).visible = false;
                }
                if(!DeviceInfo.isSupported())
                {
                    getElement(10).visible = false;
                    getElement(9).posX = GameScreen.canvasWidth / 2;
                }
                GuiElement guielement3 = elementGroups[1][1];
                GuiElement guielement4 = elementGroups[1][2];
                // After any level is done, entry 1 uses string 53 and action 14; before that it
                // uses string 47 and action 113.
                if(GameScreen.levelProgress > 0)
                {
                    guielement4.setText(GameScreen.getString(53));
                    guielement3.attrs[14] = 14;
                } else
                {
                    guielement3.attrs[14] = 113;
                    guielement4.setText(GameScreen.getString(47));
                }
            }
            if(j == 3)
            {
                clearElements(1);
                unloadSprites(1);
            }
            break;

        case 6:
            if(j == 0)
            {
                loadSprites(9, true, true, false);
                // The viewport is found by id through the scroll element's attrs[11] before labels
                // and buttons are refreshed.
                if(scrollElement != null && scrollElement.attrs[11] != -1)
                {
                    selectedElement = getElementById(scrollElement.attrs[11]);
                }
                refreshAll();
            }
            if(j == 3)
            {
                clearElements(9);
                unloadSprites(9);
            }
            break;

        case 7:
            if(j == 0)
            {
                unloadSprites(6);
                loadSprites(3, true, true, false);
                if(scrollElement != null && scrollElement.attrs[11] != -1)
                {
                    selectedElement = getElementById(scrollElement.attrs[11]);
                }
                refreshLevelSelect();
            }
            if(j == 3)
            {
                clearElements(3);
                unloadSprites(3);
            }
            break;

        case 10:
            if(j == 0)
            {
                GameScreen.clearTouchSlots(10);
                GameScreen.clearTouchSlots(39);
                // The HUD layout is rebuilt unless the previous state was 7 with bit 0 of flagMask
                // clear; in that case the kept layout becomes current and setup is skipped.
                if(GameScreen.previousState != 7 || (GameScreen.flagMask & 1) != 0)
                {
                    loadSprites(5, true, true, false);
                    GuiElement guielement4 = getElement(25);
                    // Both element 25's animation and element 28's frame are offset by the combo
                    // tier.
                    guielement4.animIndex = getElement(25).animIndex + Player2.comboTier;
                    guielement4.playAnim();
                    getElement(28).frameIndex = getElement(28).frameIndex + Player2.comboTier;
                    handleEventCode(2, RmsSaveManager.levelScore);
                    handleEventCode(6, RmsSaveManager.levelCoins);
                    // score holds the hp seen last frame, so phase 1 can tell a drop from a rise.
                    score = Entity.player.hp;
                    GameScreen.flagMask &= ~1;
                    updateScoreDisplay();
                } else
                {
                    loadSprites(5, false, true, false);
                    break;
                }
            }
            if(j == 1)
            {
                getElement(17).update();
                getElement(18).update();
                getElement(0).update();
                // Key 18 queues element 0's action, key 6 element 25's and key 19 element 17's,
                // the last only while it is visible.
                if(Draw.isKeyPressed(18))
                {
                    setPendingEvent(elementGroups[5][0].actionId, elementGroups[5][0].actionParam);
                    Draw.clearKeys();
                } else
                if(Draw.isKeyPressed(6))
                {
                    GameScreen.menuCursor = 0;
                    if(Player2.comboTier != 2 && getElement(25).visible)
                    {
                        GameScreen.playSoundNow(10);
                    }
                    setPendingEvent(elementGroups[5][25].actionId, elementGroups[5][25].actionParam);
                    Draw.clearKeys();
                } else
                if(Draw.isKeyPressed(19))
                {
                    GameScreen.menuCursor = 0;
                    if(getElement(17).visible)
                    {
                        setPendingEvent(elementGroups[5][17].actionId, elementGroups[5][17].actionParam);
                    }
                    Draw.clearKeys();
                }
                if(GameScreen.isTransitionBusy())
                {
                    break;
                }
                updateScoreDisplay();
                if(Entity.player.hp > 0)
                {
                    boolean healthDropped = Entity.player.hp < score;
                    boolean healthRose = Entity.player.hp > score && score != 0;
                    // Health bar: maxHealth as a share of powerBase scales the usable width. Width
                    // 100, powerBase 100, max 80, last hp 60, hp 40 give maxWidth 80, oldWidth 60
                    // and newWidth 40; element 7 then covers x0 + 80 onward with marker 10 there.
                    int baseMax = Player2.powerBase;
                    int maxHealth = Player2.getMaxHp();
                    int percent = maxHealth * 100 / baseMax;
                    boolean reduced = percent != 100;
                    GuiElement healthBar = getElement(8);
                    int barRect[] = healthBar.computeRect();
                    int maxWidth = (barRect[2] - barRect[0]) * percent / 100;
                    int oldWidth = maxWidth * score / maxHealth;
                    int newWidth = maxWidth * Entity.player.hp / maxHealth;
                    GuiElement beyondMaxBar = getElement(7);
                    GuiElement maxMarker = getElement(10);
                    if(reduced)
                    {
                        beyondMaxBar.visible = true;
                        beyondMaxBar.initWaitEvent(barRect[0] + maxWidth, barRect[1], barRect[2], barRect[3]);
                        maxMarker.visible = true;
                        maxMarker.posX = barRect[0] + maxWidth;
                    } else
                    {
                        beyondMaxBar.visible = false;
                        maxMarker.visible = false;
                    }
                    if(healthDropped)
                    {
                        GuiElement damageBar = getElement(9);
                        damageBar.visible = true;
                        if(damageBar.hasEventType(5))
                        {
                            // A drop reveals element 9 from the new width to the old and shrinks
                            // its right edge back to the new width after 10 frames. If it is still
                            // shrinking, its current right edge is kept and it restarts without
                            // delay.
                            damageBar.initAnimEvent(barRect[0] + newWidth, barRect[1], damageBar.eventData[5], barRect[3], barRect[0] + newWidth, -1, -1, false, 0);
                        } else
                        {
                            damageBar.initAnimEvent(barRect[0] + newWidth, barRect[1], barRect[0] + oldWidth, barRect[3], barRect[0] + newWidth, -1, -1, false, 10);
                        }
                        healthBar.initWaitEvent(barRect[0], barRect[1], barRect[0] + newWidth, barRect[3]);
                    } else
                    if(healthRose)
                    {
                        GuiElement healEffect = getElement(11);
                        healEffect.visible = true;
                        // + binds before >>, so y is the bar's middle, (y0 + y1) >> 1.
                        healEffect.setPosition(barRect[0] + newWidth, barRect[1] + barRect[3] >> 1);
                        healEffect.playAnimation(healEffect.animIndex, 1);
                        healEffect.initFadeEvent(-1, false);
                        healthBar.initWaitEvent(barRect[0], barRect[1], barRect[0] + newWidth, barRect[3]);
                    } else
                    {
                        healthBar.initWaitEvent(barRect[0], barRect[1], barRect[0] + oldWidth, barRect[3]);
                    }
                    score = Entity.player.hp;
                }
                if(Entity.timerDuration <= 0)
                {
                    getElement(34).visible = false;
                    getElement(35).visible = false;
                    getElement(36).visible = false;
                    getElement(37).visible = false;
                    getElement(39).visible = false;
                } else
                {
                    getElement(34).visible = true;
                    getElement(35).visible = true;
                    getElement(36).visible = true;
                    getElement(37).visible = true;
                    getElement(39).visible = true;
                    // Remaining seconds come from the timer's start, duration and the step count.
                    // 125 seconds show digit frames attrs[8] + 2, + 0 and + 5.
                    int secondsLeft = (int)((Entity.timerSource + Entity.timerDuration - RmsSaveManager.stepCount) / 1000L);
                    int minutes = secondsLeft / 60;
                    int seconds = secondsLeft % 60;
                    GuiElement minutesDigit = getElement(34);
                    minutesDigit.frameIndex = minutesDigit.attrs[8] + minutes;
                    getElement(35).frameIndex = minutesDigit.attrs[8] + seconds / 10;
                    getElement(36).frameIndex = minutesDigit.attrs[8] + seconds % 10;
                }
                GuiElement targetIcon = getElement(33);
                GuiElement targetFrame = getElement(31);
                GuiElement targetBar = getElement(32);
                if(!(Entity.player.target != null && Entity.player.target.hasFlag(16) && Entity.player.target.isActive()))
                {
                    targetIcon.visible = false;
                    targetFrame.visible = false;
                    targetBar.visible = false;
                } else
                {
                    int ai1[] = {
                        9, -1, 10, 8, -1, 8
                    };
                    targetIcon.visible = true;
                    targetIcon.frameIndex = 8;
                    targetFrame.visible = true;
                    targetBar.visible = true;
                    int targetRect[] = targetFrame.computeRect();
                    // The target bar is at least 1 pixel wide while the target has hp: 60 pixels
                    // at hp 1 of 100 computes 0 and shows 1.
                    int targetWidth = (targetRect[2] - targetRect[0]) * Entity.player.target.hp / Entity.getMaxHealth(Entity.player.target);
                    if(Entity.player.target.hp > 0 && targetWidth == 0)
                    {
                        targetWidth = 1;
                    }
                    targetBar.initWaitEvent(targetRect[0] + 2, targetRect[1], targetRect[0] + targetWidth + 2, targetRect[3]);
                }
                GuiElement coinEffect = getElement(3);
                // Element 3 must have an animator by now; it hides once its animation ends.
                if(coinEffect.animator.isFinished())
                {
                    coinEffect.visible = false;
                }
            }
            // Elements 17, 18 and 0 are drawn here before the shared draw, and the queued action
            // runs at once.
            if(j == 2)
            {
                getElement(17).draw(false);
                getElement(18).draw(false);
                getElement(0).draw(false);
                GameScreen.runAction(pendingEventType);
                clearPending();
            }
            break;

        case 11:
            if(j == 0)
            {
                loadSprites(4, true, true, false);
                selectChoice(0);
            }
            if(j == 3)
            {
                clearElements(4);
                unloadSprites(4);
            }
            break;

        case 12:
            if(j == 0)
            {
                loadSprites(10, true, true, false);
                if(GameScreen.pendingReload)
                {
                    if(GameScreen.keyAccepted)
                    {
                        elementGroups[10][3].attrs[14] = 116;
                    } else
                    {
                        elementGroups[10][3].attrs[14] = 1;
                    }
                }
                GuiElement guielement = getElement(2);
                String s = ((MIDlet) GloftAS2M.instance).getAppProperty("MIDlet-Version");
                guielement.setText(Draw.replaceToken(guielement.text, s));
                getElement(4);
                int i1 = getElement(4).posY - getElement(5).posY;
                guielement.effectData[3] += i1;
            }
            if(j == 3)
            {
                clearElements(10);
                unloadSprites(10);
            }
            break;

        case 16:
            if(j == 0)
            {
                loadSprites(7, true, true, false);
                for(int i3 = 4; i3 <= 19; i3++)
                {
                    getElement(i3).visible = false;
                }

                // Bonus math: levelScore gets both bonuses, then a kill bonus is that sum times a
                // percentage. Base 5000, continue bonus 1000, no-damage bonus 500 and 20 percent
                // give 6500, kill bonus 1300 and 7800 in total.
                int baseScore = RmsSaveManager.levelScore;
                int continueBonus = Player2.computeScore(1, -1);
                int noDamageBonus = Player2.computeScore(3, -1);
                int killBonus = (RmsSaveManager.levelScore += continueBonus + noDamageBonus) * Player2.computeScore(2, -1) / 100;
                RmsSaveManager.levelScore += killBonus;
                RmsSaveManager.totalCoins += RmsSaveManager.levelCoins;
                int totalScore = RmsSaveManager.levelScore;
                GuiElement guielement13 = getElement(21);
                // Rows of four cells at 4 + row * 4 + column. Column 0 fades and then shows the
                // other three cells of its row; column 1 pops and then shows the next row's first
                // cell, or elements 20 and 21 after the last row; column 3 counts up. Cells that
                // start hidden hold their effects until shown, so the rows play one after another.
                for(int row = 0; row < 4; row++)
                {
                    // Ends hidden after the last row; the last row's follow-up shows it again.
                    guielement13.visible = row != 3;
                    for(int column = 0; column < 4; column++)
                    {
                        int cellIndex;
                        GuiElement cell = getElement(cellIndex = 4 + (row << 2) + column);
                        if(column == 0)
                        {
                            if(cellIndex == 4)
                            {
                                cell.visible = true;
                            }
                            cell.clearFlag(4);
                            cell.playAnim();
                            cell.initFadeEvent(-1, true);
                            cell.setEventData(0, cellIndex + 1, cellIndex + 3);
                        } else
                        if(column == 1)
                        {
                            cell.scaleX = 100;
                            cell.initMoveEvent(-10, -5);
                            if(row != 3)
                            {
                                cell.setEventData(1, 4 + (row + 1 << 2), -1);
                            } else
                            {
                                cell.setEventData(1, 20, 21);
                            }
                        } else
                        if(column != 2 && column == 3)
                        {
                            int value = 0;
                            cell.setText(new StringBuffer().append("").append(0).toString());
                            // Rows count up to the no-damage bonus, continue bonus, base score and
                            // total, in that order.
                            if(cellIndex == 19)
                            {
                                value = totalScore;
                            } else
                            if(cellIndex == 11)
                            {
                                value = continueBonus;
                            } else
                            if(cellIndex == 15)
                            {
                                value = baseScore;
                            } else
                            if(cellIndex == 7)
                            {
                                value = noDamageBonus;
                            }
                            int step = value / 15;
                            int stepChange = value / 15 / 10;
                            // count the label up from 0 to its value
                            cell.eventState[0] = 7;
                            cell.eventData = new int[9];
                            cell.eventData[3] = 0;
                            cell.eventData[4] = value;
                            cell.eventData[5] = step;
                            cell.eventData[6] = stepChange;
                            cell.eventData[7] = 18;
                            cell.eventData[8] = 0;
                            cell.setEventData(-1, -1, -1);
                            cell.setEventData(3, 18, -1);
                        }
                    }

                }

                int levelIndex = GameScreen.clampLevelId(GameScreen.currentLevelId);
                if(RmsSaveManager.levelScore > RmsSaveManager.bestScores[levelIndex])
                {
                    RmsSaveManager.bestScores[levelIndex] = RmsSaveManager.levelScore;
                }
                // Each goal reached adds its coins: 7800 on level 0 reaches 2000 and 6000 but not
                // 8000, adding 50 + 75.
                if(RmsSaveManager.levelScore >= levelTable[levelIndex][0])
                {
                    RmsSaveManager.totalCoins += levelTable[levelIndex][4];
                }
                if(RmsSaveManager.levelScore >= levelTable[levelIndex][1])
                {
                    RmsSaveManager.totalCoins += levelTable[levelIndex][5];
                }
                if(RmsSaveManager.levelScore >= levelTable[levelIndex][2])
                {
                    RmsSaveManager.totalCoins += levelTable[levelIndex][6];
                }
                RmsSaveManager.saveGameState(true);
            }
            if(j == 3)
            {
                clearElements(7);
                unloadSprites(7);
            }
            break;

        case 22:
            if(j == 0)
            {
                // The marker starts at the position for cursor 0 with lastMenuIndex 0, so the
                // first update moves it by the gridPositions difference to the real cursor.
                GameScreen.handleNavigationBusy2 = false;
                loadSprites(2, true, true, false);
                toggleB = false;
                int ai[] = {
                    2, 4, 6, 8, 10, 12
                };
                getElement(14).setPosition(43, 88);
                cursorCol = 0;
                cursorRow = 0;
                lastMenuIndex = 0;
                GameScreen.setMenu(0, ai, ai.length, 1);
                // levelProgress is capped at 5, the last of the six levels.
                if(GameScreen.levelProgress >= 6)
                {
                    GameScreen.levelProgress = 5;
                }
                if(chosenIndex != -1)
                {
                    GameScreen.menuCursor = chosenIndex;
                } else
                {
                    GameScreen.menuCursor = GameScreen.levelProgress;
                }
                // The grid position of the starting cursor is found by searching gridNeighbors.
                for(int j2 = 0; j2 < gridNeighbors.length; j2++)
                {
                    for(int j3 = 0; j3 < gridNeighbors[j2].length; j3++)
                    {
                        if(gridNeighbors[j2][j3] == GameScreen.menuCursor)
                        {
                            cursorCol = j2;
                            cursorRow = j3;
                        }
                    }

                }
                refreshCounters(false);
                if(GameScreen.previousState == 26 && bonusReady)
                {
                    shiftStage(true, false);
                }
            }
            if(j == 1)
            {
                // Unlocked buttons use palette 2, and the cursor button palette 3.
                for(int j1 = 0; j1 < GameScreen.levelProgress + 1; j1++)
                {
                    getElement(2 + (j1 << 1)).spriteSlot = j1 == GameScreen.menuCursor ? 3 : 2;
                }

            }
            if(j == 3)
            {
                RmsSaveManager.saveGameState(true);
                clearElements(2);
                unloadSprites(2);
            }
            break;

        case 24:
            if(j == 0)
            {
                loadSprites(8, true, true, false);
                bonusShown = false;
                getElement(5).setText(new StringBuffer().append("").append(RmsSaveManager.levelScore).toString());
                int k = GameScreen.clampLevelId(GameScreen.currentLevelId);
                GuiElement guielement2 = getElement(3);
                guielement2.setTextResource(guielement2.attrs[8] + k);
                GuiElement scoreBar = getElement(7);
                int ai1[] = scoreBar.computeRect();
                int i2 = levelTable[k][0];
                int k2 = getElement(9).posX;
                // With a reload pending, element 20's attrs[14] is rewritten; the confirm key on
                // screen 8 reads actionId and substitutes 114 on its own.
                if(GameScreen.pendingReload)
                {
                    getElement(20).attrs[14] = 114;
                }
                int l2;
                // First fill target: the first goal marker, or a share of the way to it. Bar x0
                // 20, marker x 120, goal 2000 and score 1000 give 20 + 100 * 1000 / 2000 = 70.
                if(RmsSaveManager.levelScore >= i2)
                {
                    l2 = k2;
                } else
                {
                    int j4 = (k2 - ai1[0]) * RmsSaveManager.levelScore / i2;
                    l2 = ai1[0] + j4;
                }
                scoreBar.initAnimEvent(ai1[0], ai1[1], ai1[0], ai1[3], l2, 4, 0, true, 0);
                score = 0;
            }
            if(j == 1)
            {
                GuiElement scoreBar = getElement(7);
                GuiElement goal1Marker = getElement(9);
                GuiElement goal2Marker = getElement(13);
                GuiElement goal3Marker = getElement(17);
                GuiElement guielement10 = getElement(11);
                GuiElement guielement11 = getElement(15);
                GuiElement guielement12 = getElement(19);
                int l3 = GameScreen.clampLevelId(GameScreen.currentLevelId);
                int k4 = levelTable[l3][0];
                int i5 = levelTable[l3][1];
                int j5 = levelTable[l3][2];
                int k5 = levelTable[l3][3];
                int l5 = levelTable[l3][4];
                int i6 = levelTable[l3][5];
                int j6 = levelTable[l3][6];
                // The bar's right clip edge this frame; score holds last frame's edge, so crossing
                // a marker is detected once.
                int k6 = scoreBar.eventData[5];
                // Crossing a goal marker pops it and shows the two elements after it, labels the
                // coin reward, and starts the next segment slower (speeds 4, 3, 2, 1) toward the
                // next marker or a share of the way there.
                if(score < goal1Marker.posX && k6 >= goal1Marker.posX)
                {
                    goal1Marker.visible = true;
                    goal1Marker.scaleX = 100;
                    goal1Marker.initMoveEvent(-10, -5);
                    goal1Marker.setEventData(1, goal1Marker.index + 1, goal1Marker.index + 2);
                    guielement10.setText(new StringBuffer().append("+").append(l5).toString());
                    GameScreen.playSoundNow(19);
                    int ai2[] = scoreBar.computeRect();
                    int l6;
                    if(RmsSaveManager.levelScore >= i5)
                    {
                        l6 = goal2Marker.posX;
                    } else
                    {
                        int i4 = (goal2Marker.posX - goal1Marker.posX) * (RmsSaveManager.levelScore - k4) / (i5 - k4);
                        l6 = goal1Marker.posX + i4;
                    }
                    scoreBar.initAnimEvent(ai2[0], ai2[1], score, ai2[3], l6, 3, 0, true, 0);
                } else
                if(score < goal2Marker.posX && k6 >= goal2Marker.posX)
                {
                    goal2Marker.visible = true;
                    goal2Marker.scaleX = 100;
                    goal2Marker.initMoveEvent(-10, -5);
                    goal2Marker.setEventData(1, goal2Marker.index + 1, goal2Marker.index + 2);
                    guielement11.setText(new StringBuffer().append("+").append(i6).toString());
                    try
                    {
                        Thread.sleep(300L);
                    }
                    catch(Exception _ex) { }
                    GameScreen.playSoundNow(19);
                    int ai3[] = scoreBar.computeRect();
                    int i7;
                    if(RmsSaveManager.levelScore >= j5)
                    {
                        i7 = goal3Marker.posX;
                    } else
                    {
                        int j4 = (goal3Marker.posX - goal2Marker.posX) * (RmsSaveManager.levelScore - i5) / (j5 - i5);
                        i7 = goal2Marker.posX + j4;
                    }
                    scoreBar.initAnimEvent(ai3[0], ai3[1], score, ai3[3], i7, 2, 0, true, 0);
                } else
                if(score < goal3Marker.posX && k6 >= goal3Marker.posX)
                {
                    goal3Marker.visible = true;
                    goal3Marker.scaleX = 100;
                    goal3Marker.initMoveEvent(-10, -5);
                    goal3Marker.setEventData(1, goal3Marker.index + 1, goal3Marker.index + 2);
                    guielement12.setText(new StringBuffer().append("+").append(j6).toString());
                    try
                    {
                        Thread.sleep(300L);
                    }
                    catch(Exception _ex) { }
                    GameScreen.playSoundNow(19);
                    int ai4[] = scoreBar.computeRect();
                    int j7;
                    if(RmsSaveManager.levelScore >= k5)
                    {
                        j7 = ai4[2];
                    } else
                    {
                        // The last segment runs to the bar's right end, with goal [3] as the score
                        // for a full bar.
                        int j4 = (ai4[2] - goal3Marker.posX) * (RmsSaveManager.levelScore - j5) / (k5 - j5);
                        j7 = goal3Marker.posX + j4;
                    }
                    scoreBar.initAnimEvent(ai4[0], ai4[1], score, ai4[3], j7, 1, 0, true, 0);
                }
                score = k6;
                // While the pointer is pressed, the fill accelerates by 1 per frame.
                if(scoreBar.hasEventType(5))
                {
                    if(Draw.isPointerPressed())
                    {
                        scoreBar.eventData[10] = 1;
                    } else
                    {
                        scoreBar.eventData[10] = 0;
                    }
                }
            }
            if(j == 3)
            {
                GameScreen.stopSound(4);
                clearElements(8);
                unloadSprites(8);
            }
            break;

        case 25:
            if(j == 0)
            {
                loadSprites(12, true, true, false);
            }
            if(j == 3)
            {
                clearElements(12);
                unloadSprites(12);
            }
            break;

        case 26:
            if(j == 0)
            {
                loadSprites(13, true, true, false);
                // Coming from state 3 outside the tutorial, the column of the best affordable
                // skill is opened directly.
                if(!isSpecialLevel() && GameScreen.previousState == 3)
                {
                    clearHitRange();
                    setStageIndex(Player2.skillData[Player2.bestAffordableSkill() - 64][1]);
                    break;
                }
                setStageIndex(-1);
                // stage is set to 0 before isSpecialLevel, which sets it to -1 when the tutorial
                // does not apply.
                stage = 0;
                if(isSpecialLevel() && stage == 0)
                {
                    showTutorialStage(stage);
                } else
                {
                    chosenSlot = 0;
                    selectCol = 0;
                    selectRow = 0;
                }
                if(GameScreen.previousState == 3)
                {
                    GameScreen.playSoundNow(0);
                }
            }
            if(j == 3)
            {
                selectedRect = null;
                clearElements(13);
                unloadSprites(13);
                if(!isSpecialLevel())
                {
                    chosenSlot = 0;
                    selectCol = 0;
                    selectRow = 0;
                }
            }
            break;

        case 28:
            if(j == 0)
            {
                loadSprites(14, true, true, false);
            }
            if(j == 3)
            {
                clearElements(14);
                unloadSprites(14);
            }
            break;

        default:
            break;
        }
        if(j == 0)
        {
            // Every screen entry forces a full repaint and drops touch input left from the
            // previous screen.
            Draw.setFullRepaint(true);
            GameScreen.clearAllTouch();
        }
        if(j == 1)
        {
            // frameTicks counts update ticks since it was last reset; each request flag acts once
            // at least 7 ticks have passed.
            GameScreen.frameTicks++;
            if(GameScreen.fadePending && GameScreen.frameTicks >= 7)
            {
                GameScreen.fadePending = false;
                Draw.startFade();
            }
            if(GameScreen.resetPending && GameScreen.frameTicks >= 7)
            {
                GameScreen.resetPending = false;
                GameScreen.resetSoundSlots();
                GameScreen.selectedFlag = true;
                GameScreen.exitLevel(true);
            }
            if(GameScreen.saveExitPending && GameScreen.frameTicks >= 7)
            {
                GameScreen.saveExitPending = false;
                GameScreen.resetSoundSlots();
                // With a valid save record the game goes to state 10 from the snapshot; otherwise
                // the level is left. Either way the continue count grows and the dialog closes.
                if(RmsSaveManager.isRecordValid())
                {
                    GameScreen.setPendingState(10);
                    RmsSaveManager.applySnapshot();
                    GameScreen.pendingMenuExit = true;
                } else
                {
                    GameScreen.exitLevel(false);
                }
                RmsSaveManager.continues++;
                popStack();
            }
            if(GameScreen.exitPending && GameScreen.frameTicks >= 7)
            {
                GameScreen.stopAllSounds();
                GameScreen.exitPending = false;
                GameScreen.flushSave();
            }
            if(GameScreen.menuPending && GameScreen.frameTicks >= 7)
            {
                GameScreen.menuPending = false;
                GameScreen.setPendingState(12);
            }
            if(GameScreen.restartPending && GameScreen.frameTicks >= 7)
            {
                GameScreen.restartPending = false;
                GameScreen.setPendingState(24);
            }
            if(GameScreen.actionPending && GameScreen.frameTicks >= 7)
            {
                GameScreen.actionPending = false;
                setPendingEvent(eventStack[stackTop][3], elementGroups[16][2].actionParam);
            }
            boolean flag2 = true;
            // In state 10 no screen is updated while a transition runs.
            if(GameScreen.currentState == 10)
            {
                flag2 = !GameScreen.isTransitionBusy();
            }
            if(flag2)
            {
                // The base screen is updated first, then the dialog screen; updateScreen ignores
                // the base screen while a dialog is up.
                updateScreen(currentScreen);
                if(stackActive)
                {
                    updateScreen(eventStack[stackTop][0]);
                }
            }
            if(GameScreen.activeDialog != null && GameScreen.currentState == 10)
            {
                GameScreen.activeDialog.update();
                if(GameScreen.activeDialog.isFinished())
                {
                    GameScreen.activeDialog = null;
                    if(GameScreen.activeEffect != null && GameScreen.activeEffect.isPaused())
                    {
                        GameScreen.activeEffect.resume();
                    }
                }
            }
        }
        if(j == 2)
        {
            boolean flag3 = true;
            // State 10 skips GUI drawing during a transition or with GameScreen.cheatEnabled[19]
            // set.
            if(GameScreen.currentState == 10 && (GameScreen.isTransitionBusy() || GameScreen.cheatEnabled[19]))
            {
                flag3 = false;
            }
            if(flag3)
            {
                // The dialog screen is drawn after the base screen, so it appears on top.
                highlightElements(currentScreen);
                if(stackActive)
                {
                    highlightElements(eventStack[stackTop][0]);
                }
            }
            GameScreen.runAction(pendingEventType);
            clearPending();
        }
        if(j == 3)
        {
            // Leaving a screen clears the current screen and the scroll element, so nothing stale
            // is found by the next build.
            currentScreen = -1;
            GameScreen.drawOverlay = true;
            scrollElement = null;
        }
    }

    /**
     * attrs[6] selects a sprite in GameScreen.spriteTable; out of range leaves sprite null.
     * Entries 3 and 4 share entry 2 and are never preloaded here; other entries are preloaded from
     * pack "/4" on first use.
     */
    private void loadSpriteFromData()
    {
        if(attrs[6] < 0 || attrs[6] >= GameScreen.spriteTable.length)
        {
            new StringBuffer().append("error when load sprite for ").append(id);
            return;
        }
        if(GameScreen.spriteTable[attrs[6]] == null && attrs[6] != 3 && attrs[6] != 4)
        {
            Draw.openResourcePack("/4");
            GameScreen.preloadSprite(attrs[6]);
            Draw.closeResourcePack();
        }
        if(attrs[6] != 3 && attrs[6] != 4)
        {
            sprite = GameScreen.spriteTable[attrs[6]];
        } else
        {
            sprite = GameScreen.spriteTable[2];
        }

    }

    /**
     * Refreshes screen 2's six level buttons and medals and the coin label. Medals use frame 6, 8
     * or 7 for the third, second or first goal, or hide below it. Buttons are hidden while locked,
     * and touch areas exist only for unlocked buttons while disableTouch is false. Once the unlock
     * animation starts, disableTouch stays true for the remaining levels.
     */
    private static void refreshCounters(boolean disableTouch){
        int level = GameScreen.levelProgress;
        GuiElement coinsLabel = getElement(19);
        for(int levelIndex = 0; levelIndex < 6; levelIndex++)
        {
            boolean unlocked = false;
            int goal1Score = levelTable[levelIndex][0];
            int goal2Score = levelTable[levelIndex][1];
            int goal3Score = levelTable[levelIndex][2];
            if(levelIndex <= level || GameScreen.cheatEnabled[8])
            {
                unlocked = true;
            }
            GuiElement levelButton = getElement(2 + (levelIndex << 1));
            GuiElement medal = getElement(3 + (levelIndex << 1));
            if(RmsSaveManager.bestScores[levelIndex] >= goal3Score)
            {
                medal.setFrameIndex(6);
            } else
            if(RmsSaveManager.bestScores[levelIndex] >= goal2Score)
            {
                medal.setFrameIndex(8);
            } else
            if(RmsSaveManager.bestScores[levelIndex] >= goal1Score)
            {
                medal.setFrameIndex(7);
            } else
            {
                medal.visible = false;
            }
            medal.setAnimIndex();
            if(!unlocked)
            {
                levelButton.visible = false;
            } else if(rebuildFlag && levelIndex == level)
            {
                disableTouch = true;
                levelButton.playAnimation(levelIndex + 5, 1);
                levelButton.initFadeEvent(0, true);
            }
            if(!disableTouch && unlocked)
            {
                if(levelButton.hitRect == null && levelButton.hitPoly == null)
                {
                    levelButton.buildHitRect();
                }
            } else
            {
                levelButton.clearHitData();
            }
        }

        coinsLabel.setText(new StringBuffer().append("").append(RmsSaveManager.totalCoins).toString());
        rebuildFlag = false;
    }

    /**
     * Slides elements 24 to 28 and 29 to 33 by the offset that puts the first of each group at x
     * 0, animated with speeds 20 and -20 or at once. The level in pendingEventArg (or lastScreen
     * when not animated) sets element 32's argument and the title strings of elements 30 and 31.
     * Level buttons lose their touch areas and element 22 is shown without one.
     */
    public static void shiftStage(boolean flag, boolean animate)
    {
        int offsetX = 0 - getElement(24).posX;
        if(!animate)
        {
            pendingEventArg = lastScreen;
        }
        for(int j = 24; j <= 28; j++)
        {
            GuiElement element = getElement(j);
            if(animate)
            {
                element.initTimedEvent(20, 8, element.posX + offsetX);
            } else
            {
                // Without animation, touch areas and text boxes follow the jump at once.
                element.posX += offsetX;
                element.buildHitRect();
                if(element.isBackgroundType() && element.effectData != null)
                {
                    element.effectData[5] += offsetX;
                }
            }
            if(j == 26)
            {
                element.animIndex = element.attrs[8] + Player2.comboTier;
                element.playAnimation(element.animIndex, 1);
            }
        }

        offsetX = 0 - getElement(29).posX;
        for(int k = 29; k <= 33; k++)
        {
            GuiElement element = getElement(k);
            if(animate)
            {
                element.initTimedEvent(-20, -8, element.posX + offsetX);
            } else
            {
                element.posX += offsetX;
                element.buildHitRect();
                if(element.isBackgroundType() && element.effectData != null)
                {
                    element.effectData[5] += offsetX;
                }
            }
            if(k == 32)
            {
                if(!animate)
                {
                    element.setTouchIndexB(pendingEventArg);
                    getElement(36).visible = true;
                } else
                {
                    element.setTouchIndexB(pendingEventArg);
                    // In the tutorial the panel's arrival also shows element 34, which pops and
                    // then shows 35.
                    if(isSpecialLevel()){
                        GuiElement guielement3 = getElement(34);
                        element.setEventData(1, 36, 34);
                        GameScreen.playSoundNow(13);
                        guielement3.scaleX = 50;
                        guielement3.initMoveEvent(10, 3);
                        guielement3.setEventData(1, 35, -1);
                    }else{
                        element.setEventData(1, 36, -1);
                    }
                    lastScreen = pendingEventArg;
                }
            } else
            if(k == 30 || k == 31)
            {
                element.setTextResource(element.attrs[8] + pendingEventArg);
                if(animate && element.effectData != null)
                {
                    element.initTimedEvent(-20, -8, element.posX + offsetX);
                }
                if(!animate && element.effectData != null){
                    element.posX  = element.posX + offsetX;
                    element.effectData[5] +=offsetX;
                }
            }
        }
        refreshCounters(true);

        getElement(22).initBlinkEvent(Integer.MIN_VALUE, GameScreen.canvasWidth, GameScreen.canvasHeight, true);
        getElement(22).clearHitData();
    }

    public static void hideBadges(){
        GuiElement guielement17 = getElement(34);
        GuiElement guielement19 = getElement(35);
        guielement17.visible = false;
        guielement19.visible = false;
    }
    /**
     * Shows the skill column stageIndex on screen 13; -1 takes the column of the current combo
     * tier and hides the tutorial elements. Every column first loses its slot items and markers.
     * Other columns show their header's first animation and hide all five elements of each slot;
     * the chosen column shows its second header animation and its slots.
     */
    public static void setStageIndex(int stageIndex){
        if(stageIndex == -1){
            clearHitRange();
            stageIndex = Player2.skillData[Player2.comboTier][1];
        }
        getElement(6).visible = false;
        getElement(7).visible = false;
        getElement(4).setText(new StringBuffer().append("").append(RmsSaveManager.totalCoins).toString());
        for(int k = 0; k < slotCounts.length; k++)
        {
            hideRowRange(k);
            hideUnused(k);
            int slotCount = slotCounts[k];
            int slotStart = slotStarts[k]+2;
            if(k != stageIndex)
            {
                GuiElement header = getElement(slotStarts[k]);
                header.animIndex = header.attrs[8];
                header.playAnimation(header.animIndex, 1);
                getElement(slotStarts[k] + 1).visible = false;
                for(int l3 = 0; l3 < slotCount; l3++)
                {
                    for(int j4 = 0; j4 < 5; j4++)
                    {
                        getElement(slotStart + (l3 * 5) + j4).visible = false;
                    }

                }

            } else
            {
                GuiElement header = getElement(slotStarts[k]);
                header.animIndex = header.attrs[8] + 1;
                header.playAnimation(header.animIndex, 1);
                GuiElement guielement8 = getElement(slotStarts[k] + 1);
                guielement8.visible = true;

                // Element header + 1 shows an animation for the state of skill 7, 8 or 9: column 1
                // uses offsets 3 and 4 and falls back to skills 5 and 6, other columns use 1 and
                // 2.
                int i5 = k;
                GuiElement slot;
                if(i5 >=0 && i5 <=2){
                    int ai3[] = {
                        7, 8, 9
                    };
                    int i6 = 0;
                    if(Player2.hasSkillState(ai3[i5], 1))
                    {
                        if(i5 == 1)
                        {
                            i6 = 3;
                        } else
                        {
                            i6 = 1;
                        }
                    } else
                    if(Player2.isUnlocked(ai3[i5]))
                    {
                        if(i5 == 1)
                        {
                            i6 = 4;
                        } else
                        {
                            i6 = 2;
                        }
                    } else
                    if(i5 == 1)
                    {
                        if(Player2.isUnlocked(5))
                        {
                            i6 = 1;
                        } else
                        if(Player2.isUnlocked(6))
                        {
                            i6 = 2;
                        }
                    }
                    guielement8.animIndex = guielement8.attrs[8] + i6;
                    guielement8.playAnimation(guielement8.animIndex, 1);
                }

                for(int l3 = 0; l3 < slotCount; l3++)
                {
                    slot = getElement(slotStart + (l3 * 5));
                    slot.visible = true;
                    int skillId = slot.getTouchIndexB();
                    // A locked slot or one in skill state 0 gets flag 8, so touching it shows no
                    // press feedback.
                    if(!Player2.isUnlocked(skillId))
                    {
                        slot.setFlag(8);
                    } else
                    {
                        slot.clearFlag(8);
                    }
                    if(Player2.hasSkillState(skillId, 0))
                    {
                        slot.setFlag(8);
                    } else
                    if(!Player2.hasSkillState(skillId, 1))
                    {
                        // The slot of the current combo tier plays animation 36 + tier and moves
                        // the highlight onto it; in tutorial stage 5 on level 1, element 118 does
                        // the same and the tutorial advances.
                        if(Player2.comboTier == skillId)
                        {
                            if(GameScreen.levelProgress == 1 && stage == 5 && skillId == 1 ){
                                GuiElement guielement15 = getElement(118);
                                guielement15.animIndex = 36+Player2.comboTier;
                                guielement15.playAnimation(guielement15.animIndex, 1);
                                setHighlightPos(guielement15);
                                if(stage == 5){
                                    showTutorialStage(stage);
                                }

                            }
                            slot.animIndex = 36+Player2.comboTier;
                            slot.playAnimation(slot.animIndex, 1);
                            setHighlightPos(slot);

                        } else
                        {
                            slot.animIndex = slot.attrs[8] + 1;
                            slot.playAnimation(slot.animIndex, 1);
                        }
                    }
                }

            }
        }
    }
    /**
     * The tutorial applies only on level progress 1 while bit 1 of the tutorial flags is clear.
     * Calling it also updates specialFlag and, when false, resets stage to -1.
     */
    private static boolean isSpecialLevel(){
        if(GameScreen.levelProgress == 1 && (RmsSaveManager.tutorialFlags & 2) == 0 ){
            specialFlag  =  true;
            return true;
        }
        specialFlag  =  false;
        stage = -1;
        return false;
    }
    /**
     * Shows tutorial step i over a dimming element 110, removes the touch areas of elements 8 to
     * 84, and sets stage to the next step, except step 6, which leaves stage as it is. The checks
     * test i, so exactly one step runs.
     */
    public static void showTutorialStage(int i){

        GuiElement guielement113 = getElement(110);
        guielement113.initBlinkEvent(0xb0000000, GameScreen.canvasWidth, GameScreen.canvasHeight, true);
        guielement113.visible = true;

        GuiElement guielement1 = getElement(139);
        GuiElement guielement2 = getElement(118);
        GuiElement guielement3 = getElement(142);
        GuiElement guielement4 = getElement(143);
        GuiElement guielement5 = getElement(153);
        GuiElement guielement6 = getElement(140);
        GuiElement guielement7 = getElement(148);
        GuiElement guielement8 = getElement(123);

        GuiElement guielement9 = getElement(151);
        GuiElement guielement10 = getElement(141);
        GuiElement guielement11 = getElement(149);
        for(int i2 = 8; i2 <= 84; i2++)
        {
            getElement(i2).clearHitData();
        }

        if(i == 0){
            guielement2.visible = true;
            guielement2.setFlag(8);
            guielement3.visible = true;
            getHudElement(138).visible = true;
            guielement10.visible = true;
            guielement10.playAnimation(guielement10.animIndex, -1);
            stage = 1;
        }
        if(i==1){
            guielement3.visible = false;
            getElement(142).visible = true;
            getHudElement(138).visible = true;
            stage = 2;
        }

        if(i==2){
            for(int i6 = 0; i6 < 5; i6++)
            {
                getElement(i6 + 118).visible = true;
            }
            getElement(121).setText(GameScreen.formatNumber(Player2.skillData[guielement2.attrs[15]][0]));
            guielement1.visible = true;
            getHudElement(138).visible = true;
            guielement6.visible = true;
            guielement6.playAnimation(guielement6.animIndex, -1);
            stage = 3;
        }
        if(i==3){

            stage = 4;
        }
        if(i==4){
            getElement(4).setText(new StringBuffer().append("").append(RmsSaveManager.totalCoins).toString());
            guielement1.visible = false;
            getHudElement(138).visible = false;
            guielement6.visible = false;
            for(int i6 = 0; i6 < 5; i6++)
            {
                getElement(i6 + 118).visible = false;
            }
            guielement2.visible = true;
            guielement2.clearFlag(8);

            guielement2.buildHitRect();
            guielement2.animIndex = guielement2.attrs[8] + 1;
            guielement2.playAnimation(guielement2.animIndex, 1);
            guielement7.visible = true;
            guielement7.playAnimation(guielement7.animIndex, -1);
            getElement(guielement4.index + 2).visible = true;
            getElement(guielement4.index + 4).visible = true;
            getElement(guielement4.index + 3).visible = true;
            stage = 5;
        }
        if(i==5){
            for(int i6 = 0; i6 < 3; i6++)
            {
                getElement(i6 + 131).visible = false;
            }
            guielement4.visible = true;
            getElement(guielement4.index + 1).visible = true;
            guielement9.visible = true;
            getElement(guielement9.index  + 1).visible = true;
            guielement2.visible = true;
            guielement7.visible = false;
            getElement(guielement4.index + 2).visible = false;
            getElement(guielement4.index + 4).visible = false;
            getElement(guielement4.index + 3).visible = false;
            stage = 6;
        }
        if(i==6){
            guielement2.visible = false;
            getElement(guielement113.index +1).visible = false;
            getElement(guielement113.index +2).visible = false;
            guielement4.visible = false;
            getElement(guielement4.index + 1).visible = false;
            guielement5.visible = true;
            getElement(guielement5.index + 1).visible = true;
            guielement8.visible = true;
            guielement8.setFlag(8);
            guielement2.visible = false;
            guielement9.visible = false;
            getElement(guielement9.index + 1).visible = false;
            guielement11.visible = true;
            getElement(guielement11.index + 1).visible = true;
        }

    }
    /**
     * Ends the tutorial: hides elements 110 to 169, rebuilds touch areas for all slots and markers
     * (8 to 109) and sets stage to -1.
     */
    public static void updateStages(){
        clearHitRange();
        for(int i2 = 8; i2 <= 109; i2++)
        {
            getElement(i2).buildHitRect();
        }
        stage = -1;
    }
    /**
     * Hides tutorial elements 110 to 169; touch areas are left as they are.
     */
    private static void clearHitRange(){
        for(int i2 = 110; i2 < 170; i2++)
        {
            getElement(i2).visible = false;
        }
    }

    /**
     * Returns the column whose first slot element is visible, or -1; setStageIndex shows the slots
     * of one column only.
     */
    public static int findSelectedSlot(){
        int markSlot = -1;
        for(int k = 0; k < slotCounts.length; k++)
        {
            if(getElement(slotStarts[k] + 2).visible){
                markSlot = k;
                break;
            }
        }
        return markSlot;
    }

    /**
     * Shows the three marker elements for the slot in focusElement. The slot number is the offset
     * from the column's first slot divided by 5, and markers sit at slotEnds + n * 3: slot 62 in
     * column 1 is number 2, giving marker 78, which then shows 79 and 80. The tutorial uses base
     * 128 and slot 113. The marker's rectangle becomes selectedRect.
     */
    public static void updateSelector(){
        if(stage == 6){
            return;
        }
        int markSlot = findSelectedSlot();
        hideUnused(markSlot);
        int slotStart = slotStarts[markSlot];
        int finalStart = slotEnds[markSlot];
        int slotStart2 = slotStart + 2;
        int special = (focusElement.index - slotStart2) / 5;
        if(isSpecialLevel() && stage != -1){
            finalStart = slotCountsAlt[markSlot];
            special = (focusElement.index - 113) / 5 ;
            getElement(141).visible = false;
        }
        int markerIndex = finalStart + special * 3;
        GuiElement guielement105 = getElement(markerIndex);
        selectedRect= guielement105.computeRect();
        guielement105.visible = true;
        guielement105.scaleX = 50;
        guielement105.initMoveEvent(10, 3);
        guielement105.setEventData(1, markerIndex + 1, markerIndex + 2);
    }
    /**
     * Hides everything from the first slot up to the column's first marker: 10 to 34 for column 0.
     */
    private static void hideRowRange(int markSlot){
        int slotStart2 = slotStarts[markSlot] + 2;
        int finalStart = slotEnds[markSlot];
        for(int special = 0; special < finalStart - slotStart2; special ++){
            getElement(slotStart2 + special).visible = false;
        }
    }
    /**
     * Hides the column's marker triplets, and in the tutorial column 0 also triplets from 128;
     * selectedRect is dropped.
     */
    public static void hideUnused(int markSlot)
    {
        if(GameScreen.levelProgress == 1 && markSlot == 0){
            for(int k = 0; k < slotDefaults[markSlot]; k++) {
                for(int i = 0; i < 3; i++) {
                    getElement(slotCountsAlt[markSlot] + k * 3 + i).visible = false;
                }
            }
        }

        for(int k = 0; k < slotCounts[markSlot]; k++) {
            for(int i = 0; i < 3; i++) {
                getElement(slotEnds[markSlot] + k * 3 + i).visible = false;
            }
        }
        selectedRect = null;
    }

    /**
     * Places the highlight pair (elements 6 and 7, or 111 and 112 for tutorial element 118) at the
     * bound element plus (20, 54), and moves the label's text box by the same amount.
     */
    private static void setHighlightPos(GuiElement bindElement){
        GuiElement highlight = getElement(6);
        GuiElement highlightLabel = getElement(7);

        if(GameScreen.levelProgress == 1 && bindElement.index == 118){
            highlight = getElement(111);
            highlightLabel = getElement(112);
        }
        highlight.visible = true;
        highlightLabel.visible = true;

        int offsetX = bindElement.posX - highlight.posX + 20;
        int offsetY = bindElement.posY - highlight.posY + 54;
        highlight.setPosition(highlight.posX + offsetX, highlight.posY + offsetY);
        highlightLabel.setPosition(highlightLabel.posX + offsetX, highlightLabel.posY + offsetY);
        if(highlightLabel.effectData != null)
        {
            highlightLabel.effectData[5] += offsetX;
            highlightLabel.effectData[6] += offsetY;
        }
    }
    /**
     * Updates HUD elements for an event code. It does nothing unless screen 5 is current and the
     * player is alive. The loop exists only so that code 8 can show element 26 and then run again
     * as code 10; every other path returns.
     */
    public static void handleEventCode(int eventCode, int valueCode){
        while(currentScreen == 5 && Entity.player.hp > 0)
        {
            switch(eventCode)
            {
            case 0:
            case 1:
                {
                    GuiElement comboTitle = getElement(4);
                    GuiElement comboLabel = getElement(5);
                    if(eventCode == 1)
                    {
                        comboTitle.visible = false;
                        comboLabel.visible = false;
                        return;
                    }
                    comboLabel.visible = true;
                    comboTitle.visible = true;
                    comboLabel.setText(new StringBuffer().append(valueCode).append("").toString());
                    // Codes 0 and 2 reset scaleX before sliding so that the pop always starts from
                    // 100.
                    comboTitle.scaleX = 100;
                    comboTitle.initSlideEvent();
                    comboLabel.initSlideEvent();
                    return;
                }

            case 2:
                {
                    GuiElement scoreLabel = getElement(16);
                    if (valueCode > 0)
                    {
                        scoreLabel.setText(new StringBuffer().append(valueCode).append("").toString());
                        scoreLabel.scaleX = 100;
                        scoreLabel.initSlideEvent();
                        return;
                    }
                    scoreLabel.setText(new StringBuffer().append("").append(valueCode).toString());
                    return;
                }

            case 4:
            case 5:
                {
                    GuiElement guielement5 = getElement(38);
                    if(eventCode == 4)
                    {
                        guielement5.visible = true;
                        return;
                    }
                    guielement5.visible = false;
                    return;
                }

            case 6:
                getElement(2).setText(new StringBuffer().append("").append(valueCode).toString());
                if(coinPickedUp){
                    GuiElement coinEffect = getElement(3);
                    coinEffect.visible = true;
                    coinEffect.playAnimation(coinEffect.animIndex, 1);
                }
                coinPickedUp = false;
                return;

            case 7:
                {
                    getElement(26).visible = false;
                    GuiElement readyIcon = getElement(27);
                    readyIcon.playAnimation(readyIcon.animIndex, -1);
                    return;
                }

            case 8:
                // show the element and continue as event 10
                getElement(26).visible = true;
                valueCode = -1;
                eventCode = 10;
                continue;

            case 9:
            case 10:
                {
                    GuiElement guielement = getElement(22);
                    GuiElement guielement1 = getElement(28);
                    GuiElement unleashButton = getElement(25);
                    GuiElement overflowBar = getElement(21);
                    // In touch mode element 25 gets its touch area whenever either code runs.
                    if(GameScreen.isTouchMode()){
                        unleashButton.buildHitRect();
                    }
                    if(eventCode == 9)
                    {
                        guielement.visible = true;
                        unleashButton.visible = true;
                        getElement(29).visible = true;
                        getElement(23).visible = false;
                        if(GameScreen.isTouchMode()){
                            unleashButton.buildHitRect();
                        }else{
                            getElement(23).visible = false;
                        }
                        guielement1.visible = false;
                        // Rage above the maximum fills element 21 from the bottom: max 100, rage
                        // 150 and an 80-pixel bar give 40 pixels.
                        if(Player2.rageMeter > Player2.getRageMax())
                        {
                            int overflow = Player2.rageMeter - Player2.getRageMax();
                            overflowBar.visible = true;
                            int barRect[] = overflowBar.computeRect();
                            int fillHeight = (barRect[3] - barRect[1]) * overflow / Player2.getRageMax();
                            overflowBar.initWaitEvent(barRect[0], barRect[3] - fillHeight, barRect[2], barRect[3]);
                            return;
                        }
                        overflowBar.visible = false;
                        return;
                    }
                    guielement.visible = false;
                    unleashButton.visible = false;
                    getElement(29).visible = false;
                    getElement(23).visible = true;
                    guielement1.visible = true;
                    overflowBar.visible = false;
                    return;
                }

            case 11:
            case 12:
            case 13:
                {
                    GuiElement attackBuffIcon = getElement(12);
                    if(eventCode == 11)
                    {
                        attackBuffIcon.visible = true;
                        return;
                    }
                    if (eventCode == 13){
                        attackBuffIcon.playAnimation(attackBuffIcon.animIndex + 1, -1);
                        return;
                    }
                    attackBuffIcon.visible = false;
                    attackBuffIcon.playAnim();
                    return;
                }

            case 14:
            case 15:
                {
                    GuiElement lowHealthIcon = getElement(13);
                    if(eventCode == 14)
                    {
                        lowHealthIcon.visible = true;
                        return;
                    }
                    lowHealthIcon.visible = false;
                    return;
                }

            case 16:
            case 17:
                {
                    GuiElement comboBonusIcon = getElement(14);
                    if(eventCode == 16)
                    {
                        comboBonusIcon.visible = true;
                        return;
                    }
                    comboBonusIcon.visible = false;
                    break;
                }

            default:
                break;
            }
            return;
        }
    }

    /**
     * Redraws the rage bar when Player2.updateSpecialHud reports a change. The bar is clipped to
     * fill from the bottom: rage 30 of 120 on a 60-pixel bar shows 15 pixels. A full bar switches
     * the HUD with code 9 and plays sound 19 once per fill; dropping below full switches back with
     * code 10.
     */
    private static void updateScoreDisplay()
    {
        if(Player2.updateSpecialHud())
        {
            int rageMax = Player2.getRageMax();
            int rage = Player2.rageMeter;
            GuiElement rageBar = getElement(20);
            if(Entity.player.hp <= 0)
            {
                rageBar.visible = false;
            } else
            {
                rageBar.visible = true;
            }
            int barRect[] = rageBar.computeRect();
            int fillHeight = (barRect[3] - barRect[1]) * rage / rageMax;
            rageBar.initWaitEvent(barRect[0], barRect[3] - fillHeight, barRect[2], barRect[3]);
            if(rage >= rageMax)
            {
                handleEventCode(9, -1);
                if(firstTimeFlag){
                    GameScreen.playSoundNow(19);
                    firstTimeFlag = false;
                    return;
                }
            } else
            {
                firstTimeFlag = true;
                handleEventCode(10, -1);
            }
        }
    }

    public static void setNavEnabled(boolean flag)
    {
        getElement(17).visible = flag;
        getElement(18).visible = flag;
    }

    /**
     * Hides HUD elements 1 to 39 of screen 5 and keeps element 0; screen 5's group needs at least
     * 40 elements.
     */
    public static void clearSlots(){
        for(int j = 0; j < 40; j++)
        {
            if(j != 0){
                elementGroups[5][j].visible = false;
            }
        }
    }

    /**
     * Moves the scrolled range by the drag delta in eventState[4], clamped so the scroll element's
     * top stays at most 20 pixels below the viewport top and its bottom at most 20 pixels above
     * the viewport bottom. With the viewport at y 40 and height 200, an element at y 50 and 400
     * high dragged by -250 moves only -230, so its bottom sits at 220.
     */
    public static void applyScroll()
    {
        int i = scrollElement.eventState[4];
        int j = selectedElement.posY;
        int k = j + selectedElement.attrs[7];
        if(i > 0)
        {
            if(scrollElement.posY + i > j + 20)
            {
                i = (j + 20) - scrollElement.posY;
            }
        } else
        if(i < 0 && scrollElement.posY + scrollElement.attrs[7] + i + 20 < k)
        {
            i = (k - 20) - scrollElement.posY - scrollElement.attrs[7];
        }
        short first = scrollElement.attrs[1];
        short last = scrollElement.attrs[2];
        if(i != 0)
        {
            GuiElement viewport = null;
            if(selectedElement != null)
            {
                viewport = selectedElement;
            }
            for(int l = first; l <= last; l++)
            {
                // Range ends are element indices set by buildElements from the scroll element's id
                // range.
                GuiElement element = getElement(l);
                element.setPosition(element.posX, element.posY + i);
                if(element != scrollElement)
                {
                    if(element.hasEventType(4) || element.hasEventType(5))
                    {
                        element.eventData[3] = element.eventData[3];
                        element.eventData[5] = element.eventData[5];
                        element.eventData[4] += i;
                        element.eventData[6] += i;
                    }
                    if((element.type == 116 || element.type == 115) && !element.hasFlag(9))
                    {
                        // Enabled buttons get a touch area at their new position before it is
                        // checked against the viewport.
                        element.buildHitRect();
                    }
                    GuiElement view = viewport;
                    GuiElement item = element;
                    if(view != null)
                    {
                        int bounds[] = new int[4];
                        int viewRect[] = {
                            view.attrs[2], view.attrs[3], view.attrs[2] + view.attrs[6], view.attrs[3] + view.attrs[7]
                        };
                        if(item.hasEventType(4) || item.hasEventType(5))
                        {
                            bounds[0] = item.eventData[3];
                            bounds[2] = item.eventData[5];
                            bounds[1] = item.eventData[4];
                            bounds[3] = item.eventData[6];
                            int overlap;
                            // An effect clip fully outside the viewport ends the effect, and one
                            // partly inside is cut to the viewport.
                            if((overlap = computeOverlap(bounds, viewRect)) == 2)
                            {
                                item.clearEvent();
                            } else
                            if(overlap == 1)
                            {
                                item.eventData[3] = bounds[0] < viewRect[0] ? viewRect[0] : bounds[0];
                                item.eventData[5] = bounds[2] > viewRect[2] ? viewRect[2] : bounds[2];
                                item.eventData[4] = bounds[1] < viewRect[1] ? viewRect[1] : bounds[1];
                                item.eventData[6] = bounds[3] > viewRect[3] ? viewRect[3] : bounds[3];
                            }
                        }
                        GuiElement touchItem = item;
                        if((item.hitRect != null || touchItem.hitPoly != null) && touchItem.visible && !touchItem.hasFlag(9))
                        {
                            // the rectangle {x0,y0,x1,y1}, or the bounds of the polygon {x,y, x,y, ...}
                            int hitShape[] = item.hitRect != null ? item.hitRect : touchItem.hitPoly;
                            bounds[0] = bounds[2] = hitShape[0];
                            bounds[1] = bounds[3] = hitShape[1];
                            for(int j1 = 2; j1 < hitShape.length; j1 += 2)
                            {
                                bounds[0] = Math.min(bounds[0], hitShape[j1]);
                                bounds[2] = Math.max(bounds[2], hitShape[j1]);
                                bounds[1] = Math.min(bounds[1], hitShape[j1 + 1]);
                                bounds[3] = Math.max(bounds[3], hitShape[j1 + 1]);
                            }
                            // Touch areas survive only while fully inside the viewport, so hidden
                            // parts of the list cannot be tapped.
                            if(computeOverlap(bounds, viewRect) != 0)
                            {
                                item.clearHitData();
                            }
                        }
                    }
                    // Scrolling text boxes move vertically with their element.
                    if(element.effectData != null)
                    {
                        element.effectData[5] = element.effectData[5];
                        element.effectData[6] += i;
                    }
                }
            }

        }
        refreshLabels();
    }

    // 0: fully inside, 1: partly inside, 2: outside
    private static int computeOverlap(int rect[], int area[])
    {
        // Touching edges do not count as overlap; rect {0, 0, 10, 10} against area {10, 0, 20, 10}
        // returns 2.
        int i = 1;
        if(rect[0] < area[2] && rect[2] > area[0] && rect[3] > area[1] && rect[1] < area[3])
        {
            if(rect[0] >= area[0] && rect[2] <= area[2] && rect[3] <= area[3] && rect[1] >= area[1])
            {
                i = 0;
            }
        } else
        {
            i = 2;
        }
        return i;
    }

    /**
     * Refreshes screen 9's labels, touch-mode items and store button. A link setting that is null
     * or "0" hides elements 29 and 30 and sets musicOn false.
     */
    public static void refreshAll(){
        refreshLabels();
        refreshSound();
        refreshStore();
        String s1;
        if ((s1 = Draw.getLinkSetting()) == null || (s1 != null && s1.equals("0")))
        {
            getElement(29).visible = false;
            getElement(30).visible = false;
            musicOn = false;
        }

    }
    /**
     * Only on screen 9: with the full version, element 21 is disabled, plays its third animation
     * and loses its touch area; otherwise it is enabled.
     */
    public static void refreshStore()
    {
        if(currentScreen != 9)
        {
            return;
        }
        GuiElement guielement22 = getElement(21);
        if(RmsSaveManager.fullVersion)
        {
            guielement22.setFlag(9);
            guielement22.playAnimation(guielement22.animIndex + 2, -1);
            guielement22.clearHitData();
        } else
        {
            guielement22.clearFlag(9);
            guielement22.playAnimation(guielement22.animIndex, -1);
            guielement22.buildHitRect();
        }
    }

    /**
     * Disables element 7 of the current screen without a valid save record and enables it with
     * one; hardMode follows the same test.
     */
    public static void refreshLevelSelect()
    {
        GuiElement guielement23 = getElement(7);
        if(!RmsSaveManager.isRecordValid())
        {
            guielement23.setFlag(9);
            guielement23.playAnimation(guielement23.animIndex + 2, -1);
            guielement23.clearHitData();
            hardMode = false;
        } else
        {
            guielement23.clearFlag(9);
            guielement23.playAnimation(guielement23.animIndex, -1);
            guielement23.buildHitRect();
            hardMode = true;
        }
        refreshLabels();
        String s1;
        if ((s1 = Draw.getLinkSetting()) == null || (s1 != null && s1.equals("0")))
        {
            getElement(1).visible = false;
            getElement(2).visible = false;
            musicOn = false;
        }
    }

    /**
     * Screens 9 and 3 show string 26 or 27 for the sound and effects settings; other screens are
     * left alone.
     */
    public static void refreshLabels()
    {
        if(currentScreen == 9)
        {
            getElement(11).setText(GameScreen.soundOn ? GameScreen.getString(26) : GameScreen.getString(27));
            getElement(16).setText(GameScreen.effectsOn ? GameScreen.getString(26) : GameScreen.getString(27));
            return;
        }
        if(currentScreen == 3)
        {
            getElement(13).setText(GameScreen.soundOn ? GameScreen.getString(26) : GameScreen.getString(27));
            getElement(16).setText(GameScreen.effectsOn ? GameScreen.getString(26) : GameScreen.getString(27));
        }
    }

    /**
     * Touch mode stores frame 63 for element 18 and shows element 19; key mode stores frame 64 and
     * shows element 20.
     */
    public static void refreshSound(){
        boolean flag = GameScreen.isTouchMode();
        GuiElement guielement3 = getElement(18);
        if(!flag)
        {
            guielement3.setFrameIndex(64);
            getElement(20).visible = true;
            getElement(19).visible = false;
        } else
        {
            guielement3.setFrameIndex(63);
            getElement(20).visible = false;
            getElement(19).visible = true;
        }
    }

    /**
     * Applies the drag delta to element 2's text offset, capped at the same limit as the keys on
     * screen 10.
     */
    public static void refreshPoints()
    {
        GuiElement guielement4 = getElement(2);
        getElement(4);
        int i = getElement(4).posY - getElement(5).posY;
        if(guielement4.effectData[3] + scrollElement.eventState[4] > i)
        {
            guielement4.effectData[3] = i;
        } else
        {
            guielement4.effectData[3] += scrollElement.eventState[4];
        }
    }

    /**
     * Shows page i of six and sets the arrow elements 5 and 4 to the previous and next page,
     * wrapping: page 0 gets 5 and 1. Page 5 reads string attrs[8] + 7.
     */
    public static void selectChoice(int i)
    {
        choiceIndex = i;
        GuiElement pageText = getElement(6);
        GuiElement guielement6 = getElement(5);
        GuiElement guielement7 = getElement(4);
        GuiElement pageNumber = getElement(7);
        int k = i - 1;
        int l = i + 1;
        if(k < 0)
        {
            k = 5;
        }
        if(l >= 6)
        {
            l = 0;
        }
        guielement6.setTouchIndexB(k);
        guielement7.setTouchIndexB(l);
        if(i > 4)
        {
            pageText.setTextResource(pageText.attrs[8] + i + 2);
        } else
        {
            pageText.setTextResource(pageText.attrs[8] + i);
        }
        pageNumber.setText(new StringBuffer().append(i + 1).append(" / ").append(6).toString());
    }

    /**
     * The spacing between the first two menu entries is the step; flag true moves the elements
     * down by it, false up.
     */
    public static void scrollColumns(int i, boolean flag)
    {
        int j = getElement(GameScreen.menuItems[1]).posY - getElement(GameScreen.menuItems[0]).posY;
        if(flag)
        {
            scrollGroup(i, j);
        } else
        {
            scrollGroup(i, -j);
        }
    }


    /**
     * Screen 3 moves elements 1 to 20, screen 9 elements 7 to 30; other screens do not move.
     */
    private static void scrollGroup(int i, int j){
        switch(i)
        {
        default:
            break;

        case 3:
            for(int i1 = 1; i1 <= 20; i1++)
            {
                moveElementY(i1, j);
            }

            break;

        case 9:
            for(int i1 = 7; i1 <= 30; i1++)
            {
                moveElementY(i1, j);
            }

            break;

        }

    }
    /**
     * Enabled buttons get their touch area rebuilt at the new position.
     */
    private static void moveElementY(int i, int j)
    {
        GuiElement guielement = getElement(i);
        guielement = getElement(i);
        guielement.setPosition(guielement.posX, guielement.posY + j);
        if((guielement.type == 115 || guielement.type == 116) && !guielement.hasFlag(9))
            guielement.buildHitRect();
    }
}
