import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: MIDP canvas, game loop, state machine, GUI action dispatcher, menus, touch, strings and sprites.
 * States and GUI screens: see GuiElement.onButtonEvent. Action ids are the attrs[14] of the buttons in pack "/6".
 */
final class GameScreen extends Canvas implements Runnable
{
    static Animation[] actionAnimTable;
    static boolean actionPending;
    static MessageBox activeDialog;
    static Entity activeEffect;
    static boolean atLevelThree;
    static boolean atStart;
    static int baseHeight = 320;
    static int baseWidth = 240;
    static int cameraLastX;
    static int cameraLastXCopy;
    static boolean cameraLocked;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraX;
    static int cameraY;
    static int canvasHeight = 320;
    static int canvasWidth = 240;
    static boolean[] cheatEnabled;
    static Entity levelPlayer;
    static int currentLevelId;
    static int currentState;
    static int currentSubState;
    static boolean skillPressed;
    static boolean drawOverlay;
    static boolean effectBusy;
    static boolean effectsOn = true;
    static boolean exitPending;
    static boolean exitRequested;
    static boolean fadePending;
    static int flagMask;
    static int frameCounter;
    static int frameTicks;
    static boolean freeCamera;
    static boolean gameOver;
    static int halfCanvasHeight = 160;
    static boolean handleNavigationBusy2;
    static MediaPlayerManager hintArrow;
    static int hintDirection;
    static int hudX;
    static boolean keyAccepted = true;
    static long lastInputTime;
    private static int heldKey;             // code of the key that went down last, 0 after a release
    static boolean levelCompleted;
    static int levelData = 10;
    static boolean levelLoaded;
    static int levelProgress;
    static int[] mapOffsets;
    static byte[][][] mapTiles;
    static boolean menuActive;
    static int menuCount;
    static int menuCursor;
    static int[] menuItems;
    static boolean menuPending;
    static int[] menuSelection = {-1};
    static MessageBox messageBox;
    static boolean musicOn = true;
    static int nextStateCode;
    static boolean pendingMenuExit;
    static boolean pendingReload;
    static int playCount;
    static boolean playerAlive;
    static int previousState;
    static int queuedSound = -1;
    static boolean resetPending;
    static boolean restartPending;
    static boolean restartRequested;
    static int rumbleStrength;
    static boolean saveExitPending;
    static int screenHeight = 320;
    static int screenMode;
    static int screenWidth = 240;
    static boolean scrollCheck;
    static boolean scrollDone;
    static boolean scrollFlag;
    static boolean selectedFlag;
    static int shakeX;
    static int shakeY;
    static boolean soundOn = true;
    static Animation[] spriteTable;
    static int stateTicks;
    static int[] stateValues = new int[6];
    static int swipeDir;
    static boolean timingActive;
    static int touchMode = 1;
    static MediaPlayerManager touchSprite;
    static Entity trackedEntity;
    static int viewHeight = 320;
    static int viewReach;
    static int[] viewRect = new int[4];
    static int viewWidth = 240;

    // ---- engine ----
    static final int FRAME_MS = 66;             // 15 frames a second, the GUI's pace
    static final int ACTION_ANIMS = 48;         // pack "/4": sprites 0..47, then actionAnimTable 0..19
    static final int NONE = -100;
    static boolean running;                     // the loop thread runs
    private static volatile Thread loop;        // the loop thread; one left from before a pause ends at its next turn
    static boolean exited;                      // flushSave ended the game
    private static Display display;
    private static int pendingState = NONE;
    private static int menuMode;                // 0 vertical list, 1 horizontal
    private static Hashtable strings;

    // ---- touch: this frame {press x,y, drag x,y, held x,y, release x,y}, -1 = none; live latches ----
    private static final int[] touch = new int[8];
    private static final int[] latch = new int[8];
    private static boolean pointerDown;

    // string ids of the texts this class shows
    static final int S_EXIT_Q = 21, S_QUIT_Q = 22, S_RESTART_Q = 23, S_STORE = 24, S_BUY_Q = 30, S_GAME_OVER = 44;

    GameScreen(MIDlet midlet, Display d)
    {
        display = d;
    }

    /** Once at the first startApp: canvas, settings and saves, strings, sprites, then the splash. */
    void initialize()
    {
        setFullScreenMode(true);
        if (display != null)
            display.setCurrent(this);
        // Read after full-screen mode is set, so the size includes the area the title and soft-key
        // bars would use.
        setSize(getWidth(), getHeight());
        boot();
    }

    /** The host-independent part of initialize. */
    static void boot()
    {
        Draw.startTicker();
        MediaPlayerManager.initialize(0);
        cheatEnabled = new boolean[20];
        RmsSaveManager.loadSettings();
        RmsSaveManager.loadGameState(false);
        Player2.loadSkills();
        loadStrings();
        // Pack "/4" stays open until closeResourcePack; preloadSprite reads from it.
        Draw.openResourcePack("/4");
        spriteTable = new Animation[ACTION_ANIMS];
        preloadSprite(0);
        preloadSprite(2);
        preloadSprite(14);
        preloadSprite(15);
        actionAnimTable = new Animation[20];
        for (int i = 0; i < actionAnimTable.length; i++)
            actionAnimTable[i] = new Animation(Draw.readResource(ACTION_ANIMS + i));
        Draw.closeResourcePack();
        MessageBox.initLayout();
        resetTouch(latch);
        resetTouch(touch);
        // State 0 paints only black; the splash follows on the first frame.
        currentState = previousState = 0;
        setPendingState(1);
    }

    private static void setSize(int w, int h)
    {
        canvasWidth = screenWidth = viewWidth = w;
        canvasHeight = screenHeight = viewHeight = h;
        halfCanvasHeight = h >> 1;
        Draw.setScreenSize(w, h);
    }

    protected void sizeChanged(int w, int h)
    {
        setSize(w, h);
    }

    void onPause()
    {
        running = false;
        Draw.suspended = true;
        stopAllSounds();
    }

    void onResume()
    {
        Draw.suspended = false;
        Draw.clearKeys();
        if (display != null)
            display.setCurrent(this);
        // exited keeps a resume after flushSave from restarting the loop. running keeps a second
        // resume from starting a second thread.
        if (!running && !exited)
        {
            running = true;
            (loop = new Thread(this)).start();
        }
    }

    public void run()
    {
        // The thread also stops once it is no longer the current loop, so a thread left from
        // before a pause cannot run beside the new one.
        while (running && loop == Thread.currentThread() && Draw.tickerRunning)
        {
            long t = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // Sleeps what is left of the 66 ms frame, but at least 5 ms. A 20 ms step sleeps 46;
            // an 80 ms step sleeps 5 and the game slows down.
            long wait = FRAME_MS - (System.currentTimeMillis() - t);
            try
            {
                Thread.sleep(wait < 5 ? 5 : wait);
            }
            catch (InterruptedException e) { }
        }
    }

    protected void paint(Graphics g)
    {
        paintFrame(g);
    }

    /** One frame: timing and input first, then the pending state change, then the update. */
    static void step()
    {
        Draw.updateFrame();
        // latch is written by the pointer callbacks. Copying and resetting it under its lock means
        // no event falls between the two steps.
        synchronized (latch)
        {
            System.arraycopy(latch, 0, touch, 0, 8);
            resetTouch(latch);
            // The latch only records events, so while the pointer is down the held position is
            // read fresh every frame.
            if (pointerDown)
            {
                touch[4] = Draw.pointerX;
                touch[5] = Draw.pointerY;
            }
        }
        // A state change takes effect at the start of a frame, before any update runs in the new
        // state.
        if (pendingState != NONE)
            changeState();
        stateTicks++;
        LogPanel.handleInput();
        update();
    }

    /** Paints the current state; the GUI runs its action dispatch from here (runAction). */
    static void paintFrame(Graphics g)
    {
        Draw.graphics = g;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        // The level is drawn under the GUI, and its dialogs over it.
        if (currentState == 10)
            drawLevel(g);
        if (currentState != 0)
            GuiElement.onButtonEvent(currentState, 2);
        if (currentState == 10)
            drawDialogs();
        LogPanel.paint();
    }

    private static void changeState()
    {
        int n = pendingState;
        pendingState = NONE;
        // The order matters: close any GUI stack, tell the old screen it ends (event 3), reset
        // menu and key state, then tell the new screen it starts (event 0).
        if (GuiElement.stackActive)
            GuiElement.popStack();
        if (currentState != 0)
            GuiElement.onButtonEvent(currentState, 3);
        previousState = currentState;
        currentState = n;
        stateTicks = 0;
        frameTicks = 0;
        menuActive = false;
        menuCount = 0;
        menuCursor = 0;
        menuSelection = new int[] {-1};
        // Keys held during the change do not act on the new screen.
        Draw.clearKeys();
        GuiElement.onButtonEvent(n, 0);
        if (n == 5 && link() == null)
            GuiElement.hideBadges();            // main-menu "more games" (elements 34/35)
    }

    /** The "more games" link, or null when there is none. */
    private static String link()
    {
        String s = Draw.getLinkSetting();
        return s == null || s.equals("0") ? null : s;
    }

    private static void update()
    {
        switch (currentState)
        {
            case 1:
            case 2:
                // splash: logo, then title; a key or a tap skips
                if (stateTicks > 25 || anyInput())
                    setPendingState(currentState == 1 ? 2 : 5);
                break;
            case 3:
                // loading: the screen has been shown once, now load and go on
                if (stateTicks == 2)
                {
                    if (nextStateCode == 10)
                        loadLevel();
                    setPendingState(nextStateCode);
                }
                break;
            case 10:
                // One request is handled per frame, in this priority: leaving or finishing, then
                // restart, then game over. Game over waits until no GUI stack is open.
                if (exitRequested || levelCompleted)
                {
                    exitRequested = levelCompleted = false;
                    setPendingState(16);
                }
                else if (restartRequested)
                {
                    restartRequested = false;
                    loadState(10);
                }
                else if (gameOver && !GuiElement.stackActive)
                {
                    gameOver = false;
                    GuiElement.showDialog(S_GAME_OVER, null, 105, 103);
                }
                // The level freezes while a GUI stack is open or a state change is pending.
                if (!GuiElement.stackActive && pendingState == NONE)
                    updateLevel();
                break;
        }
        // Event 1 goes to the current screen every frame, even after the level update.
        GuiElement.onButtonEvent(currentState, 1);
    }

    private static boolean anyInput()
    {
        // Checks key indices 1..19; any pointer release also counts.
        for (int k = 1; k < 20; k++)
            if (Draw.isKeyPressed(k))
                return true;
        return touch[6] != -1;
    }

    /** State n via the loading screen (state 3). */
    private static void loadState(int n)
    {
        nextStateCode = n;
        setPendingState(3);
    }

    static void setPendingState(int n)
    {
        pendingState = n;
    }

    /** Menu set-up: items (element indices), count, orientation 0 vertical / 1 horizontal. */
    static void setMenu(int a0, int[] items, int count, int mode)
    {
        menuSelection = menuItems = items;
        menuCount = count;
        menuMode = mode;
        menuActive = true;
    }

    /** Up/down (or left/right) through the first menuCount items, wrapping. */
    static void handleNavigation()
    {
        // menuCount can exceed the list, so the smaller bound keeps the cursor inside
        // menuSelection.
        navigate(Math.min(menuCount, menuSelection.length));
    }

    /** The same through the whole list (the pause menu shows all of its rows). */
    static void handleNavigationScroll()
    {
        navigate(menuSelection.length);
    }

    private static void navigate(int n)
    {
        // "more games" (first item of options and pause) is hidden without a link
        int min = !GuiElement.musicOn && (currentState == 6 || currentState == 7) ? 1 : 0;
        boolean back = menuMode == 0 ? Draw.isKeyPressed(1) || Draw.isKeyPressed(8) : Draw.isKeyPressed(3) || Draw.isKeyPressed(10);
        boolean next = menuMode == 0 ? Draw.isKeyPressed(2) || Draw.isKeyPressed(14) : Draw.isKeyPressed(4) || Draw.isKeyPressed(12);
        // Nothing happens when both or neither direction is pressed, or when no item lies at or
        // above min.
        if (n <= min || back == next)
            return;
        // Wraps around: with n = 4 and min = 1, back from 1 goes to 3, and next from 3 goes to 1.
        menuCursor = back ? (menuCursor > min ? menuCursor - 1 : n - 1) : (menuCursor < n - 1 ? menuCursor + 1 : min);
        playSoundNow(11);
    }

    // ================= GUI action dispatcher =================

    /** Runs GUI action a (a button's attrs[14]) with GuiElement.pendingEventArg; -1 = none. */
    static void runAction(int a)
    {
        int p = GuiElement.pendingEventArg;
        switch (a)
        {
            case 1:                                 // back: to the pause menu when it led here, else the main menu
                setPendingState(previousState == 7 ? 7 : 5);
                break;
            case 2:
                setPendingState(6);
                break;
            case 3:
                setPendingState(11);
                break;
            case 4:                                 // about, once the button has played
                menuPending = true;
                frameTicks = 0;
                break;
            case 5:                                 // more games
                // platformRequest can throw. Catching it leaves the menu as it is when the request
                // fails.
                if (link() != null && GloftAS2M.instance != null)
                    try
                    {
                        GloftAS2M.instance.platformRequest(link());
                    }
                    catch (Exception e) { }
                break;
            case 6:
                soundOn = !soundOn;
                saveSettings();
                break;
            case 7:
                effectsOn = !effectsOn;
                saveSettings();
                break;
            case 8:
                touchMode = touchMode == 0 ? 1 : 0;
                GuiElement.refreshSound();
                saveSettings();
                break;
            case 9:                                 // store: ask the billing service for the full version
                // The store follows the billing result; when the purchase fails, the store message
                // is shown.
                RmsSaveManager.fullVersion = BillingService.buyFullVersion();
                GuiElement.refreshStore();
                if (!RmsSaveManager.fullVersion)
                    GuiElement.pushEventFrame(S_STORE, 101);
                break;
            case 10:                                // help page p
                GuiElement.selectChoice(p);
                break;
            case 11:
                GuiElement.showDialog(S_EXIT_Q, null, 104, 101);
                break;
            case 13:
                GuiElement.showDialog(S_QUIT_Q, null, 102, 101);
                break;
            case 14:                                // continue: the map
                setPendingState(22);
                break;
            case 15:
                GuiElement.showDialog(S_RESTART_Q, null, 105, 101);
                break;
            case 16:                                // map node p: open its panel
                GuiElement.pendingEventArg = p;
                GuiElement.shiftStage(true, true);
                break;
            case 17:
                setPendingState(26);
                break;
            case 18:
                setPendingState(7);
                break;
            case 19:
                setPendingState(10);
                break;
            case 20:                                // shop: the tutorial's next page, or its end
                // tutorialStage shows the next page when it matches, so at most one of the two
                // advances. Only past both is the tutorial marked done.
                if (tutorialStage(1) || tutorialStage(2))
                    break;
                RmsSaveManager.tutorialFlags |= 2;
                RmsSaveManager.saveGameState(true);
                GuiElement.updateStages();
                break;
            case 21:
                Player2.addInput(65536);
                break;
            case 22:
                skipCinematic();
                break;
            case 23:                                // play level p
                currentLevelId = p;
                loadState(10);
                break;
            case 24:
                GuiElement.applyScroll();
                break;
            case 25:
                GuiElement.refreshPoints();
                break;
            case 26:                                // shop tier p
                GuiElement.setStageIndex(p);
                break;
            case 27:                                // shop skill p: equip a special
                // Only a basic, unlocked skill is equipped and saved; the selector refreshes
                // either way.
                if (Player2.isBasicSkill(p) && Player2.isUnlocked(p))
                {
                    Player2.comboTier = p;
                    RmsSaveManager.saveGameState(true);
                }
                GuiElement.updateSelector();
                if (!tutorialStage(1) && tutorialStage(5))
                {
                    RmsSaveManager.tutorialFlags |= 2;  // its last page: done, back leaves the shop
                    RmsSaveManager.saveGameState(true);
                }
                break;
            case 28:
                GuiElement.showDialog(S_BUY_Q, null, 29, 101);
                tutorialStage(3);
                break;
            case 29:                                // buy skill p
                // The skill is bought only when affordable; the dialog closes either way.
                if (Player2.canAfford(p))
                    Player2.buySkill(p);
                GuiElement.popStack();
                if (!tutorialStage(4))
                    GuiElement.setStageIndex(-1);
                break;
            case 30:                                // score tally done
                restartPending = true;
                frameTicks = 0;
                break;
            case 31:                                // rank done: unlock the next level, offer a skill or go to the map
            case 114:
                // The next level unlocks only when the finished one is at or past the current
                // progress. Progress stops at 5.
                if (currentLevelId >= levelProgress && levelProgress < 5)
                {
                    levelProgress++;
                    GuiElement.rebuildFlag = true;
                }
                RmsSaveManager.saveGameState(true);
                // A result of 64 or more shows the skill dialog; below that the game goes straight
                // to the map.
                if (Player2.bestAffordableSkill() >= 64)
                    GuiElement.showTitledDialog(-1, 0, null, 0);
                else
                    setPendingState(22);
                break;
            case 32:                                // first-run prompt: sound yes / no
            case 33:
                soundOn = a == 32;
                saveSettings();
                setPendingState(5);
                break;
            case 101:
            case 112:
                GuiElement.popStack();
                break;
            case 102:
                resetPending = true;
                frameTicks = 0;
                break;
            case 103:                               // give up the level: back to the map
                GuiElement.popStack();
                exitLevel(false);
                break;
            case 104:
                exitPending = true;
                frameTicks = 0;
                break;
            case 105:
                saveExitPending = true;
                frameTicks = 0;
                break;
            case 113:                               // new game
                RmsSaveManager.resetGameState(true);
                currentLevelId = 0;
                loadState(10);
                break;
            case 116:
                setPendingState(5);
                break;
        }
        // The sound and effects toggles change labels shown on screen.
        if (a == 6 || a == 7)
            GuiElement.refreshLabels();
    }

    /** The shop's first-visit tutorial: when it stands at stage n, its next stage; false otherwise. */
    private static boolean tutorialStage(int n)
    {
        if (!GuiElement.specialFlag || GuiElement.stage != n)
            return false;
        GuiElement.showTutorialStage(n);
        return true;
    }

    private static void saveSettings()
    {
        RmsSaveManager.saveSettings(true);
    }

    // ================= level glue (the level itself is Entity's) =================

    /** A level starts, or restarts from its checkpoint (applySnapshot sets flagMask 4 first). */
    static void startLevel()
    {
        // Bit 4 of flagMask marks a checkpoint restore. A fresh start takes a new checkpoint
        // instead of replaying a script.
        boolean restored = (flagMask & 4) != 0;
        if (Entity.player == null)
            Entity.player = new Player2();
        RmsSaveManager.rollbackState();             // a fresh start drops the old checkpoint
        levelLoaded = true;
        gameOver = exitRequested = restartRequested = levelCompleted = false;
        playCount++;
        if (!restored)
            checkpoint();
        else if (cinematic != null && checkpointScript >= 0)
        {
            cinematic.play(checkpointScript);       // the script that ran from the checkpoint runs again
            cinematic.rewind();
        }
    }

    private static int checkpointScript = -1;   // the level script started with the last checkpoint

    /** Keeps the level's state in memory, for a retry after game over. */
    static void checkpoint()
    {
        // The buffer is sized before buildSnapshot fills it: 2 bytes for the end mark plus each
        // entity's record.
        int size = 2;                               // the end mark
        for (int i = 0; i < Entity.entityCount; i++)
        {
            Entity e = Entity.entities[i];
            size += RmsSaveManager.computeRecordSize(e.type, e.extraData == null ? 0 : e.extraData.length);
        }
        RmsSaveManager.packedBuffer = new byte[size];
        RmsSaveManager.buildSnapshot();
    }

    /** Leaves the level: to the main menu (quit) or the map. */
    static void exitLevel(boolean quit)
    {
        levelLoaded = false;
        setPendingState(quit ? 5 : 22);
    }

    /** Clears the dialogs; in a level, brings back its placed actors that are gone, for a checkpoint restore. */
    static void clearScene()
    {
        activeDialog = messageBox = null;
        activeEffect = null;
        // Only placed actors (archetype id >= 0) whose id is no longer in the world come back, so
        // nothing is doubled.
        for (int k = 0; Entity.player != null && archetypes != null && k < archetypes.length; k++)
            if (archetypes[k].length > 3 && archetypes[k][1] >= 0 && Entity.findById(archetypes[k][1]) == null)
                actor(k, archetypes[k][1], archetypes[k][2] << 8, archetypes[k][3] << 8);
    }

    static int clampLevelId(int id)
    {
        // Level ids clamp to 0..7: -1 gives 0, and 9 gives 7.
        return id < 0 ? 0 : id > 7 ? 7 : id;
    }

    /** Language index of a fresh save. */
    static int getSavedValue()
    {
        return 0;
    }

    // ================= exit =================

    /** Saves settings and progress, then ends the MIDlet. */
    static void flushSave()
    {
        RmsSaveManager.saveSettings(false);
        // Saving happens before the MIDlet is destroyed.
        RmsSaveManager.saveGameState(true);
        running = false;
        exited = true;
        GloftAS2M m = GloftAS2M.instance;
        if (m != null)
        {
            m.destroyApp(true);
            m.notifyDestroyed();
        }
    }

    // ================= resources =================

    /** String table "/strings.txt": "id text" per line, "#" comment lines, "\n" for a line break. */
    static void loadStrings()
    {
        strings = new Hashtable();
        String t = Draw.readText("/strings.txt");
        for (int s = 0, e; t != null && s < t.length(); s = e + 1)
        {
            e = t.indexOf('\n', s);
            if (e < 0)
                e = t.length();
            String line = t.substring(s, e);
            int sp = line.indexOf(' ');
            // A line needs a non-space first character and a space after the id. Lines starting
            // with '#' are skipped.
            if (sp <= 0 || line.charAt(0) == '#')
                continue;
            StringBuffer b = new StringBuffer();
            for (int i = sp + 1; i < line.length(); i++)
            {
                char c = line.charAt(i);
                if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n')
                {
                    b.append('\n');
                    i++;
                }
                else if (c != '\r')
                    b.append(c);
            }
            // The id must be a decimal number, or Integer.valueOf throws NumberFormatException and
            // loading stops. A repeated id replaces the earlier text.
            strings.put(Integer.valueOf(line.substring(0, sp).trim()), b.toString());
        }
    }

    static String getString(int id)
    {
        Object s = strings == null ? null : strings.get(new Integer(id));
        // An unknown id, or a table not yet loaded, gives an empty string.
        return s == null ? "" : (String) s;
    }

    static String formatNumber(int n)
    {
        String s = String.valueOf(n < 0 ? -n : n);
        StringBuffer b = new StringBuffer(n < 0 ? "-" : "");
        for (int i = 0; i < s.length(); i++)
        {
            // Puts a comma before each group of three digits, counted from the right: 1234567
            // gives "1,234,567", and -1000 gives "-1,000".
            if (i > 0 && (s.length() - i) % 3 == 0)
                b.append(',');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** Sprite i from the open pack "/4". */
    static void preloadSprite(int i)
    {
        if (spriteTable[i] == null)
            spriteTable[i] = new Animation(Draw.readResource(i));
    }

    // ================= touch =================

    private static void resetTouch(int[] t)
    {
        for (int i = 0; i < 8; i++)
            t[i] = -1;
    }

    /** Pointer event type 0 press, 1 drag, 2 release, as the canvas gets it. */
    static void pointer(int type, int x, int y)
    {
        Draw.pointerEvent(type, x, y);
        synchronized (latch)
        {
            // Press goes to slots 0/1, drag to 2/3, release to 6/7. When several events of one
            // kind arrive in a frame, only the last is kept.
            latch[type == 0 ? 0 : type == 1 ? 2 : 6] = x;
            latch[type == 0 ? 1 : type == 1 ? 3 : 7] = y;
            pointerDown = type != 2;
        }
    }

    protected void pointerPressed(int x, int y)
    {
        pointer(0, x, y);
    }

    protected void pointerDragged(int x, int y)
    {
        pointer(1, x, y);
    }

    protected void pointerReleased(int x, int y)
    {
        pointer(2, x, y);
    }

    protected void keyPressed(int kc)
    {
        heldKey = kc;
        Draw.keyEvent(Draw.keyIndex(kc, action(kc)), true);
        lastInputTime = System.currentTimeMillis();
    }

    /** The held key repeats; any other is a new press (MicroEmulator releases '*' as '8', then repeats it). */
    protected void keyRepeated(int kc)
    {
        if (kc != heldKey)
            keyPressed(kc);
    }

    protected void keyReleased(int kc)
    {
        heldKey = 0;
        Draw.keyEvent(Draw.keyIndex(kc, action(kc)), false);
    }

    private int action(int kc)
    {
        try
        {
            // getGameAction throws IllegalArgumentException for an invalid key code; such keys map
            // to action 0.
            return getGameAction(kc);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** Point x,y in r: {x0,y0,x1,y1}, or the bounds of a polygon {x,y, x,y, ...}. */
    private static boolean inside(int[] r, int x, int y)
    {
        // -1 is the "none" value of a touch slot, so a missing touch is never inside.
        if (r == null || x < 0)
            return false;
        int x0 = r[0], y0 = r[1], x1 = r[2], y1 = r[3];
        // With more than 4 values, the test uses the box spanning all points.
        if (r.length > 4)
            for (int i = 0; i < r.length; i += 2)
            {
                x0 = Math.min(x0, r[i]);
                x1 = Math.max(x1, r[i]);
                y0 = Math.min(y0, r[i + 1]);
                y1 = Math.max(y1, r[i + 1]);
            }
        // The box is half-open: {10, 10, 20, 20} holds x 10..19, not 20.
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }

    /** Pressed inside r this frame. */
    static boolean isPressedIn(int[] r)
    {
        return inside(r, touch[0], touch[1]);
    }

    /** Held down inside r. */
    static boolean isHeldIn(int[] r)
    {
        return inside(r, touch[4], touch[5]);
    }

    /** Released inside r this frame; consume takes the release away from later checks. */
    static boolean isReleasedIn(int[] r, boolean consume)
    {
        boolean in = inside(r, touch[6], touch[7]);
        // Consuming means only the first check sees this release.
        if (in && consume)
            touch[6] = touch[7] = -1;
        return in;
    }

    /** Tapped (released) inside r = {x, y, w, h}. */
    static boolean isTappedIn(int[] r)
    {
        // Width and height become the far corner, so {10, 10, 5, 5} covers 10..14.
        return r != null && inside(new int[] {r[0], r[1], r[0] + r[2], r[1] + r[3]}, touch[6], touch[7]);
    }

    /** Field f of touch slot 0 this frame: 0/1 press, 2/3 drag, 4/5 held, 6/7 release x/y; -1 = none. */
    static int getTouchValue(int slot, int f)
    {
        // Only slot 0 exists; other slots read as no touch.
        return slot == 0 ? touch[f] : -1;
    }

    static void clearAllTouch()
    {
        resetTouch(touch);
        synchronized (latch)
        {
            resetTouch(latch);
        }
    }

    static void clearTouchSlots(int n)
    {
        clearAllTouch();
    }

    static void clearTouches()
    {
        clearAllTouch();
    }

    static boolean isTouchMode()
    {
        return touchMode != 0;
    }

    static boolean isTouchUi()
    {
        return isTouchMode();
    }

    // ================= level: loading =================
    // Level pack "/level<n>" (text, see Draw.openResourcePack), coordinates in px:
    //  0 header: cols playerX playerY introScript wallTile floorTile   (20 rows of 16 px tiles)
    //  1 ground: ": x1 y1 x2 y2 code" per walk area (code >= 0 ground, -1 hole)
    //  2 spots: ": id x y" an anchor, ": id x y speed next" a waypoint
    //  3 actors: ": attrs[0..]" (Entity's archetype); record k is archetype k; id >= 0 is placed now,
    //    id -1 is a template for spawnEntity (opcode 114) and spawn waves (102: objectId = k)
    //  4 scripts: ": id trackCount" per script; then the tracks of every script, in order, one resource each
    // Tiles are not stored: layer 4 shows the ground (floor where walkable, dark in holes), layer 0 the wall behind.
    static final int ROWS = 20, PLAYER_GFX = 20, TILESET = 31, LEVEL_SPRITES = 16;
    static Cinematic cinematic;                 // the level's script
    static short[][] archetypes;
    static int cameraMode;                      // 0 follow the player, 1 script camera, 3 follow trackedEntity
    static boolean worldPaused;
    static int fade;                            // 0 clear .. 8 black
    /**
     * loadedLevel -1 means nothing is loaded yet, so the first load never counts as a reload.
     */
    private static int fadeStep, shakeTime = -1, shakeAmpX, shakeAmpY, pressTick, pressX, pressY, loadedLevel = -1;
    private static boolean shakeOn;
    // input bit of each 32-step direction octant: right, down-right, down, down-left, left, up-left, up, up-right
    private static final int[] DIR_BITS = {4, 256, 16, 64, 2, 32, 8, 128};
    private static final int[] HUD_BUTTONS = {0, 17, 25};

    /** Loading screen (state 3): builds level currentLevelId, then startLevel. */
    static void loadLevel()
    {
        int n = clampLevelId(currentLevelId);
        // This is read before loadedLevel is overwritten, so it is true only when the same level
        // is reloaded straight from play.
        boolean again = previousState == 10 && loadedLevel == n;     // a restart: its intro skips itself
        loadedLevel = n;
        Entity.resetWorld();
        clearScene();
        Draw.openResourcePack("/4");
        for (int i = LEVEL_SPRITES; i < spriteTable.length; i++)
            preloadSprite(i);
        Draw.openResourcePack("/level" + n);
        short[] header = records(Draw.readResource(0), true)[0];
        // With 16 px tiles, 40 columns give w = 640 px. The coordinates below are shifted by 8
        // into fixed point.
        int cols = header[0], w = cols << 4;
        short[][] r = records(Draw.readResource(1), false);
        Entity.walkCount = r.length;
        Entity.walkAreas = new int[5 * r.length];
        for (int i = 0; i < r.length; i++)
            for (int k = 0; k < 5; k++)
                Entity.walkAreas[5 * i + k] = k < 4 ? r[i][k] << 8 : r[i][k];
        // The height is 20 rows of 16 px in fixed point: ROWS << 12 = 81920.
        Entity.worldBounds = new int[] {0, 0, w << 8, ROWS << 12};
        r = records(Draw.readResource(2), false);
        for (int i = 0; i < r.length; i++)
            if (r[i].length < 5)
                new Anchor(r[i][0], r[i][1] << 8, r[i][2] << 8);
            else
                new Point(r[i][0], r[i][1] << 8, r[i][2] << 8, r[i][3], r[i][4]);
        archetypes = records(Draw.readResource(3), false);
        for (int i = 0; i < archetypes.length; i++)
            if (archetypes[i].length > 3 && archetypes[i][1] >= 0)
                actor(i, archetypes[i][1], archetypes[i][2] << 8, archetypes[i][3] << 8);
        r = records(Draw.readResource(4), false);
        mapTiles = new byte[r.length][][];
        mapOffsets = new int[r.length];
        for (int i = 0, t = 5; i < r.length; i++)
        {
            mapOffsets[i] = r[i][0];
            mapTiles[i] = new byte[r[i][1]][];
            for (int k = 0; k < r[i][1]; k++)
                mapTiles[i][k] = Draw.readResource(t++);
        }
        Draw.closeResourcePack();
        buildLayers(cols, header[4], header[5]);
        short[] a = new short[Entity.ATTR_COUNT];
        a[2] = header[1];
        a[3] = header[2];
        a[6] = 1;
        if (Player2.powerBase <= 0)
            Player2.powerBase = 1333;               // base health: getMaxHp's floor, the HUD's 100 %
        Player2.create(PLAYER_GFX, a);
        Player2.loadSkills();
        // fire uses what is near (switch, prop, portal, talker); otherwise Player2 would web-zip away
        Entity.player.setNoAutoAim(true);
        levelPlayer = Entity.player;
        RmsSaveManager.levelScore = RmsSaveManager.levelCoins = RmsSaveManager.killCount = RmsSaveManager.bonusCount
                = RmsSaveManager.continues = 0;
        RmsSaveManager.extraCounterL = 0;
        cameraMode = 0;
        trackedEntity = null;
        cameraLocked = worldPaused = shakeOn = false;
        fade = fadeStep = shakeX = shakeY = 0;
        Entity.timerSource = Entity.timerDuration = 0;
        // Snaps the camera onto the player before the first frame.
        updateCamera(true);
        startLevel();
        // startLevel has just set levelLoaded to true. It is overwritten here, so it stays true
        // only for a reload of the same level.
        levelLoaded = again;
        cinematic = new Cinematic();
        int intro = Cinematic.indexOfId(header[3]);
        if (intro >= 0)
            playTrack(intro, true);
    }

    /** Records ": n v1..vn" of a resource (or, raw, its s16 values as one record). */
    private static short[][] records(byte[] d, boolean raw)
    {
        short[][] out = new short[raw ? 1 : 64][];
        int n = 0;
        for (int p = 0; p < d.length; n++)
        {
            // Each record starts with a count byte, followed by that many s16 values of 2 bytes
            // each. So bytes {2, x, x, y, y} are one record of two values. Raw mode reads the
            // whole resource as d.length / 2 values.
            int c = raw ? d.length >> 1 : d[p++] & 0xFF;
            // The table grows by doubling from 64 records, and the result is trimmed to the count
            // read. An empty resource gives no records.
            if (n == out.length)
            {
                short[][] t = new short[n * 2][];
                System.arraycopy(out, 0, t, 0, n);
                out = t;
            }
            out[n] = new short[c];
            for (int k = 0; k < c; k++, p += 2)
                out[n][k] = Draw.readShort(d, p);
        }
        short[][] res = new short[n][];
        System.arraycopy(out, 0, res, 0, n);
        return res;
    }

    /** Layer 0: sky rows, then wall blocks; layer 4: floor over the walk areas, dark holes. */
    private static void buildLayers(int cols, int wall, int floor)
    {
        MediaPlayerManager.initLayers(viewWidth, viewHeight, 0, 0);
        // Layer header: column count low byte, then high byte, then rows.
        byte[] hdr = {(byte) cols, (byte) (cols >> 8), ROWS, 0};
        byte[] back = new byte[cols * ROWS * 2], front = new byte[cols * ROWS * 2];
        for (int y = 0, i = 0; y < ROWS; y++)
            for (int x = 0; x < cols; x++, i += 2)
            {
                // This is the tile centre in fixed point: x << 12 is x * 16 px * 256, and 2048 is
                // 8 px, so tile x = 3 gives 14336, which is 56 px. The top 5 rows use wall itself;
                // lower rows cycle through wall + 1 .. wall + 3 by (x / 3 + y / 4) % 3.
                int b = y < 5 ? wall : wall + 1 + (x / 3 + y / 4) % 3, f = 0xFFFF, px = x << 12 | 2048, py = y << 12 | 2048;
                for (int k = 0; k < Entity.walkCount; k++)
                {
                    int[] a = Entity.walkAreas;
                    if (px >= a[5 * k] && px <= a[5 * k + 2] && py >= a[5 * k + 1] && py <= a[5 * k + 3])
                        f = a[5 * k + 4] < 0 ? 15 : f != 0xFFFF ? f : floor + (a[5 * k + 4] & 3) * 2 + ((x + y) & 1);
                }
                back[i] = (byte) b;
                // Two bytes per tile, low byte first; back sets only its low byte.
                front[i] = (byte) f;
                front[i + 1] = (byte) (f >> 8);
            }
        MediaPlayerManager.setupLayer(0, hdr, back, null, spriteTable[TILESET], -1);
        MediaPlayerManager.setupLayer(4, hdr, front, null, spriteTable[TILESET], -1);
    }

    /** Actor from archetype k at x,y (fixed point); id -1 = a runtime actor. */
    private static Entity actor(int k, int id, int x, int y)
    {
        // An unknown archetype gives no actor.
        if (archetypes == null || k < 0 || k >= archetypes.length)
            return null;
        short[] a = new short[Entity.ATTR_COUNT];
        System.arraycopy(archetypes[k], 0, a, 0, Math.min(a.length, archetypes[k].length));
        int[] w = Entity.worldBounds, r = new int[4];
        // This keeps the actor at least 16 px (4096 in fixed point) inside the left and right
        // world bounds.
        x = Math.max(w[0] + 4096, Math.min(x, w[2] - 4096));
        Entity e = new Entity();
        // A runtime actor tries up to 60 spots, 16 px apart, moving toward the player's x. It
        // stops at the first spot whose 16 by 7 px box is free and that the player can reach.
        for (int n = 0; id < 0 && Entity.player != null && n < 60; n++, x += x < Entity.player.x ? 4096 : -4096)
        {
            r[0] = x - 2048;                        // a runtime actor steps toward the player onto free ground, not behind a wall
            r[1] = y - 1536;
            r[2] = x + 2048;
            r[3] = y + 256;
            e.setPos(x, y);
            if (Entity.checkCollision(r, Entity.player) == 0 && Entity.player.canReach(e))
                break;
        }
        // Attributes 1..3 take the id and the position in px, overriding the archetype's values.
        a[1] = (short) id;
        a[2] = (short) (x >> 8);
        a[3] = (short) (y >> 8);
        e.init(-1, a);
        Entity.register(e, 1);
        return e;
    }

    /** Script opcode 114: a runtime actor from archetype id at x,y (fixed point), facing left when dir is 1, awake. */
    static Entity spawnEntity(int x, int y, int id, int dir)
    {
        Entity e = actor(id, -1, x, y);
        if (e != null && dir == 1)
            e.faceLeft();
        // Spawned enemies start awake (event 1).
        if (e != null && e.isEnemy())
            e.setEvent(1);
        return e;
    }

    // ================= level: per frame (state 10) =================

    /** Input, Player2's dialog, the level script and its wave, actors, buffs, missions, camera. */
    private static void updateLevel()
    {
        Player2 p = Entity.player;
        if (p == null || cinematic == null)
            return;
        Draw.frameTime = FRAME_MS;                  // the level runs in fixed steps of one frame
        RmsSaveManager.stepCount += FRAME_MS;
        frameCounter++;
        if (messageBox != null)
        {
            messageBox.update();
            if (messageBox.isFinished())
            {
                messageBox = null;
                Draw.clearKeys();                   // the key that closed it starts nothing else
            }
        }
        if (cinematic.skipping)
            skipCinematic();
        else if (activeDialog == null)              // a script waits while its dialog is open
            cinematic.update(FRAME_MS);
        bindWave();
        // Controls are off while the script holds the camera (mode 1) and plays, while the
        // player's controls are locked, or while the world is paused.
        Entity.controlEnabled = !(cameraMode == 1 && cinematic.isPlaying() || p.controlsLocked || worldPaused);
        readInput(p);
        if (!worldPaused)
        {
            Entity.updateAll();
            Player2.tickBuffs();
            Player2.updateMission();
        }
        Player2.clearInput();                       // after use: the HUD's special (paint) adds to the next frame's
        updateCamera(false);
        // fade moves by fadeStep each frame and stops at 0 or 8, so fadeStep -4 from 8 clears in
        // two frames.
        if (fadeStep != 0 && ((fade += fadeStep) <= 0 || fade >= 8))
        {
            fade = fade <= 0 ? 0 : 8;
            fadeStep = 0;
        }
    }

    /** Keys and the pointer into Player2's input bits and hintDirection. */
    private static void readInput(Player2 p)
    {
        int mask = 0;
        // With controls off, this frame's input is dropped, not kept for later.
        if (!Entity.controlEnabled)
        {
            Player2.clearInput();
            return;
        }
        // Diagonal keys add to both axes: by these sums, 7 is up-left, 9 up-right, 13 down-left
        // and 15 down-right. Opposing keys cancel to 0 and give no direction.
        int dx = key(4, 12) - key(3, 10), dy = key(2, 14) - key(1, 8), a = -1;
        dx += key(9, 15) - key(7, 13);
        dy += key(13, 15) - key(7, 9);
        if (dx != 0 || dy != 0)
            a = Draw.angle(dx, dy);
        // pointer: held walks toward the point, a tap (quick release) is fire, a sideways drag a swipe
        if (touch[0] >= 0)
        {
            pressTick = frameCounter;
            pressX = touch[0];
            pressY = touch[1];
        }
        int px = Entity.screenX(p.x, true), py = Entity.screenY(p.y, true) - 24;
        // Walking by pointer needs the press and the held point both off the HUD, a hold of at
        // least 2 frames, and a point more than 16 px (x plus y distance) from the spot 24 px
        // above the player.
        if (touch[4] >= 0 && !onHud(touch[4], touch[5]) && !onHud(pressX, pressY) && frameCounter - pressTick >= 2
                && Math.abs(touch[4] - px) + Math.abs(touch[5] - py) > 16)
            a = Draw.angle(touch[4] - px, touch[5] - py);
        if (touch[6] >= 0 && !onHud(touch[6], touch[7]))
        {
            int sx = touch[6] - pressX;
            // A tap is a release within 20 px (x plus y) of the press and under 8 frames after it.
            // A move that is just as quick but more than 40 px sideways is a swipe.
            if (Math.abs(sx) + Math.abs(touch[7] - pressY) < 20 && frameCounter - pressTick < 8)
            {
                // Pressed and released in one go, so fire counts as pressed for a single frame.
                Draw.keyEvent(5, true);             // Player2 and dialogs see fire next frame
                Draw.keyEvent(5, false);
            }
            else if (Math.abs(sx) > 40 && frameCounter - pressTick < 8)
            {
                swipeDir = sx < 0 ? 26 : 24;
                mask |= 32768 | (sx < 0 ? 512 : 1024);
            }
        }
        if (a >= 0)
        {
            hintDirection = a;
            // Angles run 0..255 per turn. Adding 16 (half an octant) and masking centres each
            // octant on its direction, so a = 0 and a = 250 both give index 0 (right, bit 4), and
            // a = 20 gives index 1 (bit 256).
            mask |= 1 | DIR_BITS[(a + 16 & 255) >> 5];
        }
        if (Draw.isKeyPressed(5) || Draw.isKeyPressed(11))
            mask |= 8192;
        if (Draw.isKeyHeld(5) || Draw.isKeyHeld(11) || touch[4] >= 0)
            mask |= p.isSwinging() ? 65536 : Integer.MIN_VALUE;    // swinging: hold the web
        if (Draw.isKeyPressed(16))                  // '*': unleash, as the help says
            mask |= 65536;
        if (Draw.isKeyPressed(17))                  // '#': dodge
            mask |= 16384;
        int sx = pressedX();
        if (sx != 0 && p.linked != null && p.linked.isEnemy())
            mask |= sx < 0 ? 512 : 1024;            // throw the carried enemy that way
        Player2.addInput(mask);
    }

    private static int key(int a, int b)
    {
        return Draw.isKeyHeld(a) || Draw.isKeyHeld(b) ? 1 : 0;
    }

    /** -1 / 1 when left / right went down this frame, else 0. */
    private static int pressedX()
    {
        return Draw.isKeyPressed(3) || Draw.isKeyPressed(10) ? -1 : Draw.isKeyPressed(4) || Draw.isKeyPressed(12) ? 1 : 0;
    }

    /** On one of the HUD's buttons (pause, skip, special): the GUI's, not the level's. */
    private static boolean onHud(int x, int y)
    {
        if (GuiElement.currentScreen != 5)
            return false;
        // HUD buttons take the pointer only on GUI screen 5.
        for (int i = 0; i < HUD_BUTTONS.length; i++)
            if (inside(GuiElement.getElement(HUD_BUTTONS[i]).hitRect, x, y))
                return true;
        return false;
    }

    /** Spawn-wave slots (opcode 102 markers): each brings archetype stats[15] and is cleared (flags 3) once it is down. */
    private static void bindWave()
    {
        for (int i = 0; i < Entity.entityCount; i++)
        {
            Entity m = Entity.entities[i];
            if (m.type != Entity.T_MINI || m.isDisabled())
                continue;
            if (m.linked == null)
            {
                Entity e = spawnEntity(m.x, m.y, m.stats[15], m.stats[17]);
                m.setSource(null);
                // When the spawn fails, the marker links to itself, so it clears on the next frame
                // instead of retrying.
                m.linked = e != null ? e : m;
            }
            else if (m.linked == m || m.linked.isDead() || m.linked.isDisabled())
            {
                m.addFlags(3);
                m.destroy();
            }
        }
    }

    /** Camera target by mode (0 the player, 3 trackedEntity, 1 the script's), eased; shakes; the view rect. */
    private static void updateCamera(boolean jump)
    {
        Entity t = cameraMode == 3 && trackedEntity != null ? trackedEntity : cameraMode == 0 ? Entity.player : null;
        int vw = viewWidth << 8, vh = viewHeight << 8;
        if (t != null && !cameraLocked)
        {
            cameraTargetX = t.x - (vw >> 1);
            cameraTargetY = t.y - (vh >> 1);
        }
        // The target is clamped to layer 4's size so the view stays inside the level. A level
        // narrower than the view clamps to 0.
        cameraTargetX = Math.max(0, Math.min(cameraTargetX, (MediaPlayerManager.getLayerWidth(4) << 8) - vw));
        cameraTargetY = Math.max(0, Math.min(cameraTargetY, (MediaPlayerManager.getLayerHeight(4) << 8) - vh));
        // The camera eases a third of the remaining distance per frame: 300 px off moves 100 px,
        // then about 67. It settles once fewer than 3 fixed-point units remain. A jump, or no
        // target, snaps at once.
        cameraX += jump || t == null ? cameraTargetX - cameraX : (cameraTargetX - cameraX) / 3;
        cameraY += jump || t == null ? cameraTargetY - cameraY : (cameraTargetY - cameraY) / 3;
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + vw;
        viewRect[3] = cameraY + vh;
        viewReach = vw >> 1;
        if (shakeTime > 0 || shakeOn)
        {
            // While shakeOn holds, shakeTime keeps falling below zero. setShakeOff sets it to 0,
            // so the next frame clears the offsets and parks it at -1.
            shakeTime--;
            shakeX = Draw.random(-shakeAmpX, shakeAmpX + 1);
            // shakeX is in px, shakeY in fixed point; drawLevel shifts shakeY back.
            shakeY = Draw.random(-shakeAmpY, shakeAmpY + 1) << 8;
        }
        else if (shakeTime == 0)
        {
            shakeTime = -1;
            shakeX = shakeY = 0;
        }
    }

    /** Under the HUD: tile layers, actors, the player's overlay, the mission hint, the fade. */
    private static void drawLevel(Graphics g)
    {
        if (Entity.player == null || cinematic == null)
            return;
        int cx = (cameraX >> 8) - shakeX, cy = (cameraY >> 8) - (shakeY >> 8);
        // Layer 0 scrolls at half the camera speed, behind layer 4.
        MediaPlayerManager.setLayerScroll(0, cx >> 1, cy);
        MediaPlayerManager.setLayerScroll(4, cx, cy);
        MediaPlayerManager.drawLayers(g, -1);
        Entity.drawAll();
        Entity.player.drawOverlay();
        Player2.drawMissionHint();
        MediaPlayerManager hint = Player2.hintSprite;
        if (Player2.isInMission() && hint != null && (hint.anchor & 32) != 0 && Player2.missionId != 20 && Player2.missionId != 23)
        {
            hint.drawCurrent();                        // drawMissionHint draws only missions 20 and 23
            if (hintArrow != null)
            {
                hintArrow.advanceTime(FRAME_MS);
                hintArrow.setOrigin(hint.originX, hint.originY - 28);
                hintArrow.drawCurrent();
            }
        }
        g.setColor(0);
        // Draws black stripes fade px tall every 8 px: fade 4 darkens half the screen, fade 8 all
        // of it.
        for (int y = 0; fade > 0 && y < canvasHeight; y += 8)
            g.fillRect(0, y, canvasWidth, fade);
    }

    /** Over the HUD: the script's dialog and Player2's message. */
    private static void drawDialogs()
    {
        if (activeDialog != null)
            activeDialog.render();
        if (messageBox != null)
            messageBox.render();
    }

    // ================= level: what scripts and actors ask =================

    /** Starts script index (mapTiles) as the level's script. */
    static void playTrack(int index, boolean start)
    {
        if (cinematic == null)
            cinematic = new Cinematic();
        else if (currentState == 10 && Entity.player != null && Entity.player.hp > 0)
            checkpoint();                           // a cleared wave hands on to the next script
        // checkpointScript follows the same rule, so a restore replays the script that began with
        // the kept checkpoint.
        if (currentState != 10 || Entity.player != null && Entity.player.hp > 0)
            checkpointScript = index;
        cinematic.play(index);
        if (start)
            cinematic.rewind();
    }

    /** HUD skip (element 17, key 19): runs the rest of the script at once, without its dialogs. */
    static void skipCinematic()
    {
        Cinematic c = cinematic;
        if (c == null || !c.isPlaying())
            return;
        activeDialog = null;
        c.skipping = true;
        // Runs the script in frame steps until it ends or moves to another script. The 3000-step
        // bound is about 198 s of script time.
        for (int n = 0, i = c.index; n < 3000 && c.index == i && c.isPlaying(); n++)
            c.update(FRAME_MS);
        c.skipping = false;
    }

    /** Argument bytes of script opcodes 100..118. */
    static int getOpcodeArgLength(int op)
    {
        // Opcodes outside 100..118, or past the table, take no argument bytes.
        return op >= 100 && op - 100 < Cinematic.opcodeArgLengths.length ? Cinematic.opcodeArgLengths[op - 100] : 0;
    }

    static int getTicks() {return frameCounter;}

    static void setCameraMode(int m)
    {
        cameraMode = m;
        if (m == 0)
            trackedEntity = null;
    }

    static boolean canControl()
    {
        // A message box on screen also takes control away.
        return Entity.player != null && Entity.controlEnabled && messageBox == null;
    }

    static boolean isNotFlying()
    {
        return Entity.player != null && !Entity.player.isSwinging() && !Entity.player.isState(32);
    }

    static boolean isTransitionBusy() {return fadeStep != 0;}

    static void setPaused() {worldPaused = true;}

    static void clearPaused() {worldPaused = false;}

    static void clearSpawnFlag() {}

    static void startFadeIn()
    {
        // Starts fully black and clears by one step a frame, over 8 frames.
        fade = 8;
        fadeStep = -1;
    }

    static void startFade() {fadeStep = 1;}

    static void fadeInFast() {fadeStep = -4;}

    static void fadeOut()
    {
        // Black at once, and it holds there.
        fade = 8;
        fadeStep = 0;
    }

    /** Shake the view by up to ax, ay px for n frames. */
    static void shake(int ax, int ay, int n)
    {
        shakeAmpX = ax;
        shakeAmpY = ay;
        shakeTime = n;
    }

    static void setShake(int ax, int ay, int n) {shake(ax, ay, n);}

    static void setShakeOn()
    {
        shakeOn = true;
        // With no amplitude set, the shake uses 3 px each way.
        if (shakeAmpX == 0 && shakeAmpY == 0)
            shakeAmpX = shakeAmpY = 3;
    }

    static void setShakeOff()
    {
        shakeOn = false;
        shakeTime = 0;
    }

    static void resetShake()
    {
        setShakeOff();
        shakeX = shakeY = 0;
    }

    static void startRumble(int ms)
    {
        if (effectsOn && display != null)
            display.vibrate(ms > 0 ? ms : 100);
    }

    static void resetTimer() {Entity.timerSource = Entity.timerDuration = 0;}

    // ================= sound =================

    static void playLooped(int id) {if (soundOn) MediaPlayerManager.queueClip(2, id, 0);}
    // ids below 6 are music, the rest are effects
    static boolean isMusicId(int id) {return id >= 0 && id < 6;}
    static void playHitSound(int first, int last) {playSound(Draw.random(first, last + 1));}
    static void playSound(int id) {if (soundOn) MediaPlayerManager.queueClip(2, id, 1);}
    static void playSoundNow(int id) {playSound(id);}
    static void playSoundNowAlt(int id) {playSound(id);}
    /**
     * Does nothing while the clip already holds a slot.
     */
    static void playSoundOnce(int id) {if (MediaPlayerManager.findSlot(id) < 0) playSound(id);}
    static void queueSound(int id) {playLooped(id);}
    static void resetSoundSlots() {MediaPlayerManager.processQueue();}
    static void setPendingSound(int id) {}
    static void stopAllSounds() {MediaPlayerManager.processQueue();}
    static void stopSound(int id) {if (MediaPlayerManager.findSlot(id) >= 0) MediaPlayerManager.queueClip(1, id, 0);}
    static void stopSoundSlots() {MediaPlayerManager.processQueue();}
}
