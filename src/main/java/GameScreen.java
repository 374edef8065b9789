import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final class GameScreen
{
    static Animation[] actionAnimTable;
    static boolean actionPending;
    static MessageBox activeDialog;
    static Entity activeEffect;
    static boolean atLevelThree;
    static boolean atStart;
    static int baseHeight;
    static int baseWidth;
    static int cameraLastX;
    static int cameraLastXCopy;
    static boolean cameraLocked;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraX;
    static int cameraY;
    static int canvasHeight;
    static int canvasWidth;
    static boolean[] cheatEnabled;
    static Entity currentLevel;
    static int currentLevelId;
    static int currentState;
    static int currentSubState;
    static boolean debugFlag;
    static boolean drawOverlay;
    static boolean effectBusy;
    static boolean effectsOn;
    static boolean exitPending;
    static boolean exitRequested;
    static boolean fadePending;
    static int flagMask;
    static int frameCounter;
    static int frameTicks;
    static boolean freeCamera;
    static boolean gameOver;
    static int halfCanvasHeight;
    static boolean handleNavigationBusy2;
    static MediaPlayerManager hintArrow;
    static int hintDirection;
    static int hudX;
    static boolean keyAccepted;
    static long lastInputTime;
    static boolean levelCompleted;
    static int levelData;
    static boolean levelLoaded;
    static int levelProgress;
    static int[] mapOffsets;
    static byte[][][] mapTiles;
    static boolean menuActive;
    static int menuCount;
    static int menuCursor;
    static int[] menuItems;
    static boolean menuPending;
    static int[] menuSelection;
    static MessageBox messageBox;
    static boolean musicOn;
    static int nextStateCode;
    static int[] paramBuffer;
    static boolean pendingMenuExit;
    static boolean pendingReload;
    static int playCount;
    static boolean playerAlive;
    static int previousState;
    static int queuedSound;
    static boolean resetPending;
    static boolean restartPending;
    static boolean restartRequested;
    static int rumbleStrength;
    static boolean saveExitPending;
    static int screenHeight;
    static int screenMode;
    static int screenWidth;
    static boolean scrollCheck;
    static boolean scrollDone;
    static boolean scrollFlag;
    static boolean selectedFlag;
    static int shakeX;
    static int shakeY;
    static boolean soundOn;
    static Animation[] spriteTable;
    static int stateTicks;
    static int[] stateValues;
    static int swipeDir;
    static boolean timingActive;
    static int touchMode;
    static MediaPlayerManager touchSprite;
    static Entity trackedEntity;
    static int viewHeight;
    static int viewReach;
    static int[] viewRect;
    static int viewWidth;

    static boolean canControl() {return false;}
    static void clearAllTouch() {}
    static void clearPaused() {}
    static void clearScene() {}
    static void clearSpawnFlag() {}
    static void clearTouches() {}
    static void clearTouchSlots(int a0) {}
    static void exitLevel(boolean a0) {}
    static void fadeInFast() {}
    static void fadeOut() {}
    static int findGroupIndex(int a0) {return 0;}
    static void flushSave() {}
    static String formatNumber(int a0) {return null;}
    static int getFrameLength(int a0) {return 0;}
    static int getLevelTileIndex(int a0) {return 0;}
    static int getSavedValue() {return 0;}
    static String getString(int a0) {return null;}
    static int getTicks() {return 0;}
    static int getTouchValue(int a0, int a1) {return 0;}
    static void handleNavigation() {}
    static void handleNavigationScroll() {}
    static void handleStateMessage2(int id) {if (soundOn) MediaPlayerManager.queueClip(2, id, 0);}
    static boolean isInAnyRect(int[] a0) {return false;}
    static boolean isInRectCombined(int[] a0) {return false;}
    static boolean isInRectFlag(int[] a0, boolean a1) {return false;}
    static boolean isInRectTwo(int[] a0) {return false;}
    static boolean isNotFlying() {return false;}
    static boolean isTouchMode() {return false;}
    static boolean isTouchUi() {return false;}
    static boolean isTransitionBusy() {return false;}
    // ids below 6 are music, the rest are effects
    static boolean isValidMenuId(int id) {return id >= 0 && id < 6;}
    static void playHitSound(int first, int last) {playSound(Draw.random(first, last + 1));}
    static void playSound(int id) {if (soundOn) MediaPlayerManager.queueClip(2, id, 1);}
    static void playSoundNow(int id) {playSound(id);}
    static void playSoundNowAlt(int id) {playSound(id);}
    static void playSoundOnce(int id) {if (MediaPlayerManager.findSlot(id) < 0) playSound(id);}
    static void playTrack(int a0, boolean a1) {}
    static void preloadSprite(int a0) {}
    static void queueSound(int id) {handleStateMessage2(id);}
    static void resetShake() {}
    static void resetSoundSlots() {MediaPlayerManager.processQueue();}
    static void resetTimer() {}
    static void setCameraMode(int a0) {}
    static void setPaused() {}
    static void setPendingSound(int a0) {}
    static void setPendingState(int a0) {}
    static void setPendingState2(int a0, int[] a1, int a2, int a3) {}
    static void setShake(int a0, int a1, int a2) {}
    static void setShakeOff() {}
    static void setShakeOn() {}
    static void setShakeOn2(int a0) {}
    static void shake(int a0, int a1, int a2) {}
    static void spawnEntity(int a0, int a1, int a2, int a3) {}
    static void startFade() {}
    static void startFadeIn() {}
    static void startLevel() {}
    static void startRumble(int a0) {}
    static void stopAllSounds() {MediaPlayerManager.processQueue();}
    static void stopSound(int id) {if (MediaPlayerManager.findSlot(id) >= 0) MediaPlayerManager.queueClip(1, id, 0);}
    static void stopSoundSlots() {MediaPlayerManager.processQueue();}
    GameScreen(MIDlet midlet, Display display) {}
    void initialize() {}
    void onPause() {}
    void onResume() {}
}
