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
    static Entity currentLevel;
    static int currentLevelId;
    static int currentState;
    static int currentSubState;
    static boolean debugFlag;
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
    static int[] paramBuffer = new int[6];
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
    static final int ACTION_ANIMS = 32;         // pack "/4": sprites 0..31, then actionAnimTable 0..19
    static final int NONE = -100;
    static boolean running;                     // the loop thread runs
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
        if (!running && !exited)
        {
            running = true;
            new Thread(this).start();
        }
    }

    public void run()
    {
        while (running && Draw.tickerRunning)
        {
            long t = System.currentTimeMillis();
            try
            {
                step();
                repaint();
                serviceRepaints();
            }
            catch (RuntimeException e)
            {
                Draw.log("frame " + currentState + ": " + e);   // keep the game alive
            }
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
        synchronized (latch)
        {
            System.arraycopy(latch, 0, touch, 0, 8);
            resetTouch(latch);
            if (pointerDown)
            {
                touch[4] = Draw.pointerX;
                touch[5] = Draw.pointerY;
            }
        }
        if (pendingState != NONE)
            changeState();
        stateTicks++;
        LogPanel.handleInput();
        update();
    }

    /** Paints the current state; the GUI runs its action dispatch from here (setShakeOn2). */
    static void paintFrame(Graphics g)
    {
        Draw.graphics = g;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (currentState != 0)
            GuiElement.onButtonEvent(currentState, 2);
        LogPanel.paint();
    }

    private static void changeState()
    {
        int n = pendingState;
        pendingState = NONE;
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
                        startLevel();
                    setPendingState(nextStateCode);
                }
                break;
            case 10:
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
                break;
        }
        GuiElement.onButtonEvent(currentState, 1);
    }

    private static boolean anyInput()
    {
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
    static void setPendingState2(int a0, int[] items, int count, int mode)
    {
        menuSelection = menuItems = items;
        menuCount = count;
        menuMode = mode;
        menuActive = true;
    }

    /** Up/down (or left/right) through the first menuCount items, wrapping. */
    static void handleNavigation()
    {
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
        if (n <= min || back == next)
            return;
        menuCursor = back ? (menuCursor > min ? menuCursor - 1 : n - 1) : (menuCursor < n - 1 ? menuCursor + 1 : min);
        playSoundNow(11);
    }

    // ================= GUI action dispatcher =================

    /** Runs GUI action a (a button's attrs[14]) with GuiElement.pendingEventArg; -1 = none. */
    static void setShakeOn2(int a)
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
            case 20:                                // shop: tutorial over
                RmsSaveManager.tutorialFlags |= 2;
                GuiElement.updateStages();
                break;
            case 21:
                Player2.addInput(65536);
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
                if (Player2.isBasicSkill(p) && Player2.isUnlocked(p))
                    Player2.comboTier = p;
                GuiElement.updateSelector();
                break;
            case 28:
                GuiElement.showDialog(S_BUY_Q, null, 29, 101);
                break;
            case 29:                                // buy skill p
                if (Player2.canAfford(p))
                    Player2.buySkill(p);
                GuiElement.popStack();
                GuiElement.setStageIndex(-1);
                break;
            case 30:                                // score tally done
                restartPending = true;
                frameTicks = 0;
                break;
            case 31:                                // rank done: unlock the next level, offer a skill or go to the map
            case 114:
                if (currentLevelId >= levelProgress && levelProgress < 5)
                {
                    levelProgress++;
                    GuiElement.rebuildFlag = true;
                }
                RmsSaveManager.saveGameState(true);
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
        if (a == 6 || a == 7)
            GuiElement.refreshLabels();
    }

    private static void saveSettings()
    {
        RmsSaveManager.saveSettings(true);
    }

    // ================= level glue (the level itself is Entity's) =================

    static void startLevel()
    {
        if (Entity.player == null)
            Entity.player = new Player2();
        Player2.resetMissions();
        levelLoaded = true;
        gameOver = exitRequested = restartRequested = levelCompleted = false;
        playCount++;
    }

    /** Leaves the level: to the main menu (quit) or the map. */
    static void exitLevel(boolean quit)
    {
        levelLoaded = false;
        setPendingState(quit ? 5 : 22);
    }

    static void clearScene()
    {
        activeDialog = messageBox = null;
        activeEffect = null;
    }

    static int getLevelTileIndex(int id)
    {
        return id < 0 ? 0 : id > 7 ? 7 : id;
    }

    static int findGroupIndex(int id)
    {
        return getLevelTileIndex(id);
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
            strings.put(Integer.valueOf(line.substring(0, sp).trim()), b.toString());
        }
    }

    static String getString(int id)
    {
        Object s = strings == null ? null : strings.get(new Integer(id));
        return s == null ? "" : (String) s;
    }

    static String formatNumber(int n)
    {
        String s = String.valueOf(n < 0 ? -n : n);
        StringBuffer b = new StringBuffer(n < 0 ? "-" : "");
        for (int i = 0; i < s.length(); i++)
        {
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
        Draw.keyEvent(Draw.keyIndex(kc, action(kc)), true);
        lastInputTime = System.currentTimeMillis();
    }

    protected void keyReleased(int kc)
    {
        Draw.keyEvent(Draw.keyIndex(kc, action(kc)), false);
    }

    private int action(int kc)
    {
        try
        {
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
        if (r == null || x < 0)
            return false;
        int x0 = r[0], y0 = r[1], x1 = r[2], y1 = r[3];
        if (r.length > 4)
            for (int i = 0; i < r.length; i += 2)
            {
                x0 = Math.min(x0, r[i]);
                x1 = Math.max(x1, r[i]);
                y0 = Math.min(y0, r[i + 1]);
                y1 = Math.max(y1, r[i + 1]);
            }
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }

    /** Pressed inside r this frame. */
    static boolean isInAnyRect(int[] r)
    {
        return inside(r, touch[0], touch[1]);
    }

    /** Held down inside r. */
    static boolean isInRectTwo(int[] r)
    {
        return inside(r, touch[4], touch[5]);
    }

    /** Released inside r this frame; consume takes the release away from later checks. */
    static boolean isInRectFlag(int[] r, boolean consume)
    {
        boolean in = inside(r, touch[6], touch[7]);
        if (in && consume)
            touch[6] = touch[7] = -1;
        return in;
    }

    /** Tapped (released) inside r = {x, y, w, h}. */
    static boolean isInRectCombined(int[] r)
    {
        return r != null && inside(new int[] {r[0], r[1], r[0] + r[2], r[1] + r[3]}, touch[6], touch[7]);
    }

    /** Field f of touch slot 0 this frame: 0/1 press, 2/3 drag, 4/5 held, 6/7 release x/y; -1 = none. */
    static int getTouchValue(int slot, int f)
    {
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

    // ================= level members of other issues (minimal) =================

    static boolean canControl() {return false;}
    static void clearPaused() {}
    static void clearSpawnFlag() {}
    static void fadeInFast() {}
    static void fadeOut() {}
    static int getFrameLength(int a0) {return 0;}
    static int getTicks() {return 0;}
    static void handleStateMessage2(int id) {if (soundOn) MediaPlayerManager.queueClip(2, id, 0);}
    static boolean isNotFlying() {return false;}
    static boolean isTransitionBusy() {return false;}
    // ids below 6 are music, the rest are effects
    static boolean isValidMenuId(int id) {return id >= 0 && id < 6;}
    static void playHitSound(int first, int last) {playSound(Draw.random(first, last + 1));}
    static void playSound(int id) {if (soundOn) MediaPlayerManager.queueClip(2, id, 1);}
    static void playSoundNow(int id) {playSound(id);}
    static void playSoundNowAlt(int id) {playSound(id);}
    static void playSoundOnce(int id) {if (MediaPlayerManager.findSlot(id) < 0) playSound(id);}
    static void playTrack(int a0, boolean a1) {}
    static void queueSound(int id) {handleStateMessage2(id);}
    static void resetShake() {}
    static void resetSoundSlots() {MediaPlayerManager.processQueue();}
    static void resetTimer() {}
    static void setCameraMode(int a0) {}
    static void setPaused() {}
    static void setPendingSound(int a0) {}
    static void setShake(int a0, int a1, int a2) {}
    static void setShakeOff() {}
    static void setShakeOn() {}
    static void shake(int a0, int a1, int a2) {}
    static void spawnEntity(int a0, int a1, int a2, int a3) {}
    static void startFade() {}
    static void startFadeIn() {}
    static void startRumble(int a0) {}
    static void stopAllSounds() {MediaPlayerManager.processQueue();}
    static void stopSound(int id) {if (MediaPlayerManager.findSlot(id) >= 0) MediaPlayerManager.queueClip(1, id, 0);}
    static void stopSoundSlots() {MediaPlayerManager.processQueue();}
}
