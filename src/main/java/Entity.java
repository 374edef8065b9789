import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class Entity extends MediaPlayerManager
{
    static int[][] animMap;
    static Entity attachedA;
    static Entity attachedB;
    static Entity barrierA;
    static Entity barrierB;
    static int[] clipRect;
    static int comboCount;
    static boolean controlEnabled;
    static Entity currentGround;
    static boolean dialogActive;
    static boolean dialogShown;
    static int effectCount;
    static Entity[] effects;
    static boolean emoteVisible;
    static Entity[] entities;
    static int entityCount;
    static boolean flashActive;
    static Entity flashEffect;
    static int fps;
    static int gameMode;
    static boolean hintPause;
    static int[] hudTimers;
    static Entity lastEffect;
    static int objectCount;
    static Entity[] objects;
    static Entity partner;
    static Player2 player;
    static int[] point;
    static int projectileCount;
    static boolean readyFlag;
    static int solidCount;
    static Entity[] solids;
    static Animation[] spriteTable;
    Entity target;
    static int threatCount;
    static int ticks;
    static int timerDuration;
    static int timerSource;
    static int timerStart;
    static int[] tmpRect;
    static boolean toggleFlag;
    static int[] worldBounds;
    Anchor anchor;
    Animation animation;
    Point animator;
    int animTime;
    int[] attackBox;
    short[] attrs;
    int baseY;
    int[] bounds;
    Cinematic cinematic;
    int[] collisionBox;
    boolean controlsLocked;
    int direction;
    int drawFlags;
    int drawX;
    int drawY;
    MediaPlayerManager effectSprite;
    MediaPlayerManager emoteSprite;
    int energy;
    int[] extraData;
    Entity focusEntity;
    Entity ground;
    int health;
    int height;
    int[] hitBox;
    int hp;
    int[] hurtBox;
    int hurtTimer;
    int id;
    int kind;
    int lastFrame;
    int layer;
    Entity linked;
    boolean lockedInput;
    Entity lockTarget;
    int pendingState;
    Entity platform;
    int posX;
    int posY;
    int posZ;
    int prevState;
    int scriptParam;
    int speedX;
    int speedY;
    int speedZ;
    int spriteIndex;
    int state;
    int stateFlags;
    short[] stats;
    int statusFlags;
    int subState;
    int tickCount;
    int type;
    int uid;
    boolean usePhysics;
    int[] vars;
    int vx;
    int vy;
    int x;
    int y;

    static void acquireTarget(Entity a0) {}
    static int checkBlocked(Entity a0) {return 0;}
    static int checkCollision(int[] a0, Entity a1) {return 0;}
    static int clamp(int a0, int a1) {return 0;}
    static void clearAll() {}
    static void clearPending() {}
    static int[] copyRect(int[] a0) {return null;}
    static Entity createEntity(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {return null;}
    static void createFlash(int a0, int a1, int a2, int a3, int a4) {}
    static int distance(int a0, int a1, int a2, int a3) {return 0;}
    static void drawScaled(MediaPlayerManager a0) {}
    static int findBlockedSide(Entity a0, int a1, boolean a2) {return 0;}
    static Entity findById(int a0) {return null;}
    static Entity findByUid(int a0) {return null;}
    static Entity findFacingTarget(Entity a0) {return null;}
    static Entity findGrabbable(Entity a0) {return null;}
    static Entity findNearestEnemy(Entity a0, boolean a1) {return null;}
    static Entity findTarget(Entity a0, boolean a1) {return null;}
    static Entity findTargetInDirection(Entity a0, int a1, boolean a2) {return null;}
    static int fixedPointValue() {return 0;}
    static int[] getFreeSpace(int[] a0, Entity a1) {return null;}
    static int getMaxHealth(Entity a0) {return 0;}
    static boolean hasBits(int a0, int a1) {return false;}
    static int hypot(int a0, int a1) {return 0;}
    static boolean intersects(int[] a0, int[] a1) {return false;}
    static boolean isEmptyRect(int[] a0) {return false;}
    static boolean isPaused() {return false;}
    static boolean lineIntersects(int a0, int a1, int a2, int a3, int[] a4) {return false;}
    static void offsetRect(int[] a0, int a1, int a2) {}
    static void onComboHit() {}
    static boolean overlaps(int[] a0, int[] a1) {return false;}
    static void register(Entity a0, int a1) {}
    static void registerTouchRect(int[] a0) {}
    static void releaseAttached() {}
    static void releaseRect(int[] a0) {}
    static void resetAlerts() {}
    static void resetComboCount() {}
    static int scale(int a0) {return 0;}
    static int screenX(int a0, boolean a1) {return 0;}
    static int screenY(int a0, boolean a1) {return 0;}
    static void setupPlayer(int a0) {}
    static Entity spawnEffect(int a0, int a1, int a2, int a3, int a4, int a5) {return null;}
    static Entity spawnSprite(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {return null;}
    static int[] toScreenRect(int[] a0, boolean a1) {return null;}
    void addEnergy(int a0) {}
    void addFlags(int a0) {}
    void advance() {}
    void animate(int a0) {}
    void applyMotion(Entity a0) {}
    void attachTo(Entity a0) {}
    boolean canBeKnocked() {return false;}
    boolean canBeThrown() {return false;}
    void cancelAction() {}
    boolean canReach(Entity a0) {return false;}
    void clearFlag(int a0) {}
    void destroy() {}
    void draw() {}
    void drawAura() {}
    void drawShadow() {}
    void faceEntity(Entity a0) {}
    void faceLeft() {}
    void faceRight() {}
    void faceX(int a0) {}
    void finish() {}
    Entity fireProjectile(Entity a0, int a1, int a2, int a3, int a4, int a5) {return null;}
    int getAnim() {return 0;}
    Animation getAnimation() {return null;}
    boolean getAttachPoint(int a0) {return false;}
    int getDrawFlags() {return 0;}
    int getFrameId() {return 0;}
    int getFrameTimer() {return 0;}
    boolean getPoint(int a0, int a1) {return false;}
    Animation getSprite() {return null;}
    void grab(Entity a0, int a1, int a2, int a3) {}
    void halt() {}
    boolean hasFlag(int a0) {return false;}
    boolean hasHurtBox() {return false;}
    boolean hasState(int a0) {return false;}
    boolean hitTestSprite(int a0, Animation a1, int a2, int a3) {return false;}
    void init(int a0, short[] a1) {}
    boolean isActive() {return false;}
    boolean isAnimDone() {return false;}
    boolean isAsleep() {return false;}
    boolean isBurning() {return false;}
    boolean isCarryable() {return false;}
    boolean isCatchable() {return false;}
    boolean isClimbable() {return false;}
    boolean isDazed() {return false;}
    boolean isDead() {return false;}
    boolean isDestructible() {return false;}
    boolean isDisabled() {return false;}
    boolean isEnemy() {return false;}
    boolean isExplosive() {return false;}
    boolean isFacingLeft() {return false;}
    boolean isGrabbable() {return false;}
    boolean isHeavy() {return false;}
    boolean isHeavyHit() {return false;}
    boolean isIgnored() {return false;}
    boolean isLaunched() {return false;}
    boolean isLiftable() {return false;}
    boolean isMachine() {return false;}
    boolean isOnScreen() {return false;}
    boolean isPassive() {return false;}
    boolean isPickup() {return false;}
    boolean isPortal() {return false;}
    boolean isSkittish() {return false;}
    boolean isSmall() {return false;}
    boolean isStaggered() {return false;}
    boolean isState(int a0) {return false;}
    boolean isSwitch() {return false;}
    boolean isTalkable() {return false;}
    void knockFrom(Entity a0, int a1, int a2, int a3) {}
    void launchTo(int a0, int a1, int a2) {}
    void markGround() {}
    void move() {}
    void moveTowards(int a0, int a1, int a2) {}
    void paint() {}
    void place(int a0, int a1, int a2) {}
    void playAnim(int a0, int a1, boolean a2) {}
    int probe(int a0, int a1, int a2, boolean a3) {return 0;}
    void pushOut(boolean a0) {}
    void release() {}
    void remove() {}
    void removeFlags(int a0) {}
    void reset() {}
    void resetMotion() {}
    void respawn() {}
    void resume() {}
    void selectLayer(int a0) {}
    void setAnim(int a0, int a1) {}
    void setAnimWithFlag(int a0, int a1, boolean a2) {}
    void setDepth(int a0) {}
    void setDirection(int a0) {}
    void setEnergy(int a0) {}
    void setEvent(int a0) {}
    void setFacingLeft(boolean a0) {}
    void setFlag(int a0) {}
    void setFrameTimer(int a0) {}
    void setHeight(int a0) {}
    void setKnockedDown(boolean a0) {}
    void setLinked(Entity a0) {}
    void setMirror(int a0) {}
    void setMode(int a0) {}
    void setPos(int a0, int a1) {}
    void setPosition(int a0, int a1) {}
    void setSpeed(int a0, int a1) {}
    void setState(int a0) {}
    void setStateEx(int a0, boolean a1, int a2) {}
    void setStateThen(int a0, int a1) {}
    void setVelocity(int a0, int a1) {}
    void setX(int a0) {}
    int setY(int a0) {return 0;}
    Entity spawnAttached(int a0, Entity a1) {return null;}
    void startAction(int a0, Entity a1) {}
    void startEscape() {}
    void stop() {}
    void stun(int a0, int a1) {}
    void throwAt(Entity a0, int a1, int a2, int a3, int a4) {}
    void turnAround() {}
    void updateBox(int a0) {}
}
