/*
 * Runs one level of a game played on a MIDP canvas: a player ship placed on the sea line, enemy
 * submarines placed into lanes below it, and pooled projectiles, explosions, items, patches,
 * bubbles and ripples. execute owns the frame loop, and each frame calls updateState, then
 * refreshScreen (which draws through render), then updateSprites, sleeping so that each frame
 * takes up to stepTimer milliseconds. The static gameState selects what updateState and render do:
 * 0 while loading, 4 waiting for a key release before play, 1 playing, 2 ending countdown, 3 pause
 * menu, 5 saving, and 6 quitting. Most pools are fixed arrays built in initialize and reused by
 * scanning for a free entry; only projectiles and explosions grow when full. Key events from
 * onKeyPressed and onKeyReleased fill two small buffers that readKeys drains once per frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Scenery extends Scene {
    private boolean bossWave;
    /**
     * Reset to 0 in initialize and not changed anywhere else in this class; other classes may read
     * or write them because they are public static.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Sentinel that marks an empty slot in both key buffers; -1000 lies outside every key code
     * readKeys compares against.
     */
    private static int noKey = -1000;
    /**
     * Keys currently held; an entry stays set across frames until readKeys sees a matching
     * release, so holding a direction keeps steering the player.
     */
    private int[] pressedKeys;
    /**
     * Keys released since the previous readKeys; this buffer is wiped at the end of every readKeys
     * call.
     */
    private int[] releasedKeys;
    private int keyBufferSize;
    private boolean keyHandled;
    /**
     * Shared by every instance, and by render and the input handlers, so a state change made by
     * input takes effect in the same frame's updateState.
     */
    public static int gameState;
    /**
     * Loaded only once per run, because initialize loads it only while it is null and unload does
     * not clear it, so later levels reuse the same sheet.
     */
    private static SpriteSheet backgroundSprite = null;
    private static SpriteSheet cachedSprite;
    /**
     * Target frame length in milliseconds passed to Util.sleepRemaining; it is set to 100 in
     * initialize.
     */
    private int stepTimer;
    /**
     * Counts frames since the scene object was created; render in state 4 uses frameCount % 5 to
     * toggle the blinking prompt.
     */
    public int frameCount;
    public Ship player;
    private int submarineCount;
    private int patchCount;
    private int itemCount;
    private int projectileCount;
    private int explosionCount;
    /**
     * spawnedCount counts enemy configurations made this level, and spawnIfNeeded stops calling
     * spawnEnemies once it reaches spawnLimit.
     */
    private int spawnedCount;
    private int spawnLimit;
    private int bubbleCount;
    private int rippleCount;
    private Submarine[] submarines;
    private EffectSprite[] patches;
    private EffectSprite[] items;
    private EffectSprite[] projectiles;
    private EffectSprite[] explosions;
    private SparkEffect[] bubbles;
    private SparkEffect[] ripples;
    /**
     * Frames spent in state 2 before the level loop ends (40 frames at 100 ms is about four
     * seconds).
     */
    private int endCountdown;
    /**
     * Frames spent in state 5 before progress is written and the scene restarts for the next
     * level.
     */
    private int saveCountdown;
    private boolean blinkOn;
    /**
     * levelOver ends both loops in execute; sceneDone only ends the inner frame loop, so a scene
     * that is done but not over is unloaded and then initialized again.
     */
    private boolean levelOver;
    private boolean sceneDone;
    /**
     * Level / 50, so levels 0 to 49 are stage 0 and levels 50 to 99 are stage 1; it offsets
     * bossClass and raises the boss-wave spawn limit.
     */
    private int stage;
    /**
     * Top-left corner of the background when it is centred on the screen; the sea and sky bounds
     * below are all measured from it.
     */
    public int originX;
    public int originY;
    public int backgroundWidth;
    public int backgroundHeight;
    public int skyTop;
    /**
     * Top fifth of the background height; the area below it is treated as water. For example, with
     * a background 200 high this is 40, areaHeight is 160 and seaTop is originY + 40.
     */
    private int surfaceHeight;
    public int waterLeft;
    public int seaTop;
    public int seaRight;
    public int seaBottom;
    public int areaWidth;
    public int areaHeight;
    /**
     * Boss tier computed as (level + 1) / 10 - stage * 5. Level 9 gives 1, level 49 gives 5, and
     * level 59 gives 6 - 5 = 1.
     */
    private int bossClass;
    /**
     * Divides the water height into 13 rows to give laneHeight, even though only laneCount lanes
     * are used for spawning.
     */
    private int rowCount;
    public int laneCount;
    public int laneHeight;
    /**
     * Of the 8 slots, the first reservedSlots (2) are skipped, so submarines are placed at slot
     * reservedSlots + lane and laneCount is 6.
     */
    public int laneSlots;
    public int reservedSlots;
    /**
     * One flag per spawn lane, set by pickFreeLane when it hands that lane out.
     */
    public boolean[] laneUsed;
    /**
     * Round-robin index into patches; attachPatch advances it before use.
     */
    private int nextPatch;

    /**
     * Blocks for the whole session: it loops over levels and returns only after levelOver is set,
     * for example by the pause menu choice, quitting, or the ending countdown.
     */
    public final void execute() {
        try {
            this.levelOver = false;
            super.active = true;

            // Each pass plays one level. After a save (state 5) sets only sceneDone, the next pass
            // calls initialize again, which picks up the GameMain.level that advanceLevel already
            // incremented.
            do {
                this.sceneDone = false;
                // State 0 makes any redraw during initialize, through advanceLoading, show the
                // loading bar instead of the playfield.
                gameState = 0;
                if (gameState == 0) {
                    this.initialize();
                    gameState = 4;
                }

                // Overrides the 1 that initialize leaves, so every level starts on the title
                // screen and play begins only when readKeys sees a key release.
                gameState = 4;
                super.active = true;

                do {
                    Util.startTimer();
                    ++this.frameCount;
                    this.updateState();
                    this.refreshScreen();
                    this.updateSprites();
                    // Sleeps for whatever part of the 100 ms step remains since Util.startTimer,
                    // which keeps the frame rate steady on fast frames.
                    Util.sleepRemaining(this.stepTimer);
                } while (!this.sceneDone && !this.levelOver);

                // Runs each time the frame loop exits, so the pools are rebuilt from scratch on
                // the next pass.
                this.unload();
            } while (!this.levelOver);

            super.active = false;
        } catch (Exception e) {
            System.out.println("Excepcion Scenery " + e);
            e.printStackTrace();
        }

    }

    public final void initialize() throws Exception {
        try {
            this.stepTimer = 100;
            // There are eight advanceLoading calls below, which matches loadingSteps so the bar
            // reaches full once initialization is done.
            GameMain.loadingStep = 0;
            GameMain.loadingSteps = 8;
            // Every tenth level is a boss wave: levels 9, 19, 29 and so on, since level + 1 must
            // be a multiple of 10.
            this.bossWave = (GameMain.level + 1) % 10 == 0;
            this.stage = GameMain.level / 50;
            if (GameMain.level == 0) {
                this.stage = 0;
                this.bossWave = false;
            }

            this.keyBufferSize = 10;
            this.pressedKeys = new int[this.keyBufferSize];
            this.releasedKeys = new int[this.keyBufferSize];
            this.clearPressedKeys();
            this.clearReleasedKeys();
            if (backgroundSprite == null) {
                backgroundSprite = new SpriteSheet("background");
            }

            scrollX = 0;
            scrollY = 0;
            this.backgroundWidth = backgroundSprite.getFrameWidth(0);
            this.backgroundHeight = backgroundSprite.getFrameHeight(0);
            // Centres the background. For example, on a 176-wide screen with a 240-wide
            // background, originX is 88 - 120 = -32, so the background overhangs both edges.
            this.originX = GameCanvas.halfWidth - this.backgroundWidth / 2;
            this.originY = GameCanvas.halfHeight - this.backgroundHeight / 2;
            this.surfaceHeight = this.backgroundHeight / 5;
            this.skyTop = this.originY;
            this.areaWidth = this.backgroundWidth;
            this.areaHeight = this.backgroundHeight - this.surfaceHeight;
            this.waterLeft = this.originX;
            this.seaTop = this.originY + this.surfaceHeight;
            this.seaRight = this.waterLeft + this.areaWidth;
            this.seaBottom = this.seaTop + this.areaHeight;
            this.rowCount = 13;
            this.laneSlots = 8;
            this.reservedSlots = 2;
            this.laneCount = this.laneSlots - this.reservedSlots;
            // Integer division, so any remainder rows are dropped. For example, 160 / 13 gives 12.
            this.laneHeight = this.areaHeight / this.rowCount;
            this.laneUsed = new boolean[this.laneCount];

            for(int lane = 0; lane < this.laneUsed.length; ++lane) {
                this.laneUsed[lane] = false;
            }

            // Each call bumps the loading step, redraws, and pauses 200 ms, so loading always
            // takes at least 1.6 seconds.
            this.advanceLoading();
            this.player = new Ship(this);
            this.advanceLoading();
            System.gc();
            // Places the ship at the horizontal middle of the water, on the sea-top line.
            this.player.spawnAt(this.waterLeft + this.areaWidth / 2, this.seaTop);
            // One submarine slot per spawn lane, so at most six enemies are on screen at once.
            this.submarineCount = this.laneCount;
            this.projectileCount = 20;
            this.explosionCount = 20;
            this.itemCount = 10;
            this.patchCount = 10;
            this.spawnedCount = 0;
            // Normal waves allow level + 2 spawns in total. For example, level 0 allows 2 and
            // level 5 allows 7.
            this.spawnLimit = GameMain.level + 2;
            this.bubbleCount = 20;
            this.rippleCount = 20;
            this.submarines = new Submarine[this.submarineCount];
            this.projectiles = new EffectSprite[this.projectileCount];
            this.explosions = new EffectSprite[this.explosionCount];
            this.items = new EffectSprite[this.itemCount];
            this.patches = new EffectSprite[this.patchCount];
            this.bubbles = new SparkEffect[this.bubbleCount];
            this.ripples = new SparkEffect[this.rippleCount];

            int i;
            for(i = 0; i < this.submarineCount; ++i) {
                this.submarines[i] = new Submarine(this);
            }

            this.advanceLoading();

            for(i = 0; i < this.patchCount; ++i) {
                this.patches[i] = new EffectSprite(this);
            }

            this.advanceLoading();

            for(i = 0; i < this.itemCount; ++i) {
                this.items[i] = new EffectSprite(this);
            }

            this.advanceLoading();

            // Fills the array from the last index down to 0; the allocation sits in the loop's
            // update clause.
            for(i = this.projectiles.length; --i >= 0; this.projectiles[i] = new EffectSprite(this)) {
            }

            this.advanceLoading();

            for(i = this.explosions.length; --i >= 0; this.explosions[i] = new EffectSprite(this)) {
            }

            this.advanceLoading();

            for(i = 0; i < this.bubbleCount; ++i) {
                this.bubbles[i] = new SparkEffect(this, 1);
            }

            for(i = 0; i < this.rippleCount; ++i) {
                this.ripples[i] = new SparkEffect(this, 2);
            }

            this.advanceLoading();
            // The boss takes submarine slot 0 at once, and the total spawn limit becomes stage +
            // 10. For the tier-5 boss it becomes (stage + 10) * 20: at level 49 that is 10 * 20 =
            // 200 spawns.
            if (this.bossWave) {
                this.bossClass = (GameMain.level + 1) / 10 - this.stage * 5;
                this.spawnBoss();
                this.spawnLimit = this.stage + 10;
                if (this.bossClass == 5) {
                    this.spawnLimit *= 20;
                }
            }

            this.nextPatch = 0;
            this.endCountdown = 40;
            this.saveCountdown = 10;
            // State 1 is left here, but execute replaces it with 4 right after this returns.
            gameState = 1;
        } catch (Exception e) {
            System.out.println("Error intialize sceney " + e);
            e.printStackTrace();
            // Rethrown after logging so that execute's handler stops the session instead of
            // running a half-built level.
            throw e;
        }

    }

    /**
     * Releases every pooled sprite and drops the references, so the next initialize starts with
     * fresh objects. Bubbles and ripples are only dereferenced, without a release call.
     */
    private void unload() {
        this.player.release();
        this.player = null;

        int i;
        for(i = 0; i < this.submarineCount; ++i) {
            if (this.submarines[i] != null) {
                this.submarines[i].release();
                this.submarines[i] = null;
            }
        }

        for(i = 0; i < this.patchCount; ++i) {
            if (this.patches[i] != null) {
                this.patches[i].release();
                this.patches[i] = null;
            }
        }

        // Walks the explosions from the end; each slot is released if set, and the update clause
        // nulls it before the index moves on.
        for(i = this.explosions.length; --i >= 0; this.explosions[i] = null) {
            if (this.explosions[i] != null) {
                this.explosions[i].release();
            }
        }

        for(i = 0; i < this.itemCount; ++i) {
            if (this.items[i] != null) {
                this.items[i].release();
                this.items[i] = null;
            }
        }

        for(i = this.projectiles.length; --i >= 0; this.projectiles[i] = null) {
            if (this.projectiles[i] != null) {
                this.projectiles[i].release();
            }
        }

        for(i = 0; i < this.bubbleCount; ++i) {
            if (this.bubbles[i] != null) {
                this.bubbles[i] = null;
            }
        }

        for(i = 0; i < this.rippleCount; ++i) {
            if (this.ripples[i] != null) {
                this.ripples[i] = null;
            }
        }

        if (this.patches != null) {
            this.patches = null;
        }

        if (this.items != null) {
            this.items = null;
        }

        if (this.projectiles != null) {
            this.projectiles = null;
        }

        if (this.submarines != null) {
            this.submarines = null;
        }

        if (this.bubbles != null) {
            this.bubbles = null;
        }

        if (this.ripples != null) {
            this.ripples = null;
        }

        System.gc();
    }

    /**
     * Drops the static cached sprite and the shared image cache of Sprite, then asks for garbage
     * collection so that image memory can be reclaimed.
     */
    public final void releaseCache() {
        if (cachedSprite != null) {
            cachedSprite = null;
        }

        Sprite.clearImageCache();
        System.gc();
    }

    /**
     * Redraws right away rather than waiting for the frame loop, because initialize runs before
     * the loop starts; the 200 ms sleep keeps each step visible.
     */
    public final void advanceLoading() {
        ++GameMain.loadingStep;
        this.refreshScreen();
        Util.sleep(200L);
    }

    private void clearPressedKeys() {
        for(int i = 0; i < this.pressedKeys.length; ++i) {
            this.pressedKeys[i] = noKey;
        }

    }

    private void clearReleasedKeys() {
        for(int i = 0; i < this.releasedKeys.length; ++i) {
            this.releasedKeys[i] = noKey;
        }

    }

    /**
     * Resolves every interaction for one frame after all entities have ticked. Projectiles of
     * variants 1, 2 and 5 can destroy other projectiles; variants 1 and 2 can hit submarines;
     * variants 3 and 4 can hit the player; every moving projectile can be stopped by explosions;
     * submarines react to explosions of variants 3 and 4; and the player collects items.
     */
    private void checkCollisions() throws Exception {
        int i;
        for(i = 0; i < this.projectiles.length; ++i) {
            if (this.projectiles[i].moving) {
                int j;
                if (this.projectiles[i].variant == 1 || this.projectiles[i].variant == 2 || this.projectiles[i].variant == 5) {
                    for(j = 0; j < this.projectiles.length; ++j) {
                        // Skips the projectile itself, projectiles of the same variant, and ones
                        // already stopped, so two friendly projectiles never cancel each other.
                        if (this.projectiles[j] != this.projectiles[i] && this.projectiles[j].variant != this.projectiles[i].variant && this.projectiles[j].moving) {
                            // A variant-5 projectile only cancels variant-3 projectiles (+50
                            // each). It does not break out of the loop, so it can cancel more than
                            // one in the same frame.
                            if (this.projectiles[i].variant == 5) {
                                if (this.projectiles[j].variant == 3 && this.projectiles[i].collidesWith(this.projectiles[j])) {
                                    GameMain.score += 50;
                                    this.projectiles[i].moving = false;
                                    this.projectiles[j].moving = false;
                                    this.addExplosion(this.projectiles[j].x, this.projectiles[j].y, 2);
                                }
                            } else if (this.projectiles[i].collidesWith(this.projectiles[j])) {
                                // A variant-1 projectile meeting a variant-2 projectile stops
                                // both, adds a kind-4 explosion and sets the global flash that
                                // render draws; break ends the search for this projectile.
                                if (this.projectiles[i].variant == 1 && this.projectiles[j].variant == 2) {
                                    this.projectiles[i].moving = false;
                                    this.projectiles[j].moving = false;
                                    this.addExplosion(this.projectiles[j].x, this.projectiles[j].y, 4);
                                    EffectSprite.flashPending = true;
                                    break;
                                }

                                // A variant-1 projectile meeting a variant-4 projectile scores
                                // 100, stops both and adds a kind-4 explosion.
                                if (this.projectiles[i].variant == 1 && this.projectiles[j].variant == 4) {
                                    GameMain.score += 100;
                                    this.projectiles[i].moving = false;
                                    this.projectiles[j].moving = false;
                                    this.addExplosion(this.projectiles[j].x, this.projectiles[j].y, 4);
                                    break;
                                }
                            }
                        }
                    }

                    // Variant 5 never damages submarines; the other two variants check every
                    // submarine that is moving and not already sinking.
                    if (this.projectiles[i].variant != 5) {
                        for(j = 0; j < this.submarines.length; ++j) {
                            if (this.submarines[j].moving && !this.submarines[j].isSinking() && this.submarines[j].collidesWith(this.projectiles[i])) {
                                this.submarines[j].setState(2);
                                this.projectiles[i].moving = false;
                                if (this.submarines[j].kind == 2) {
                                    // Patches are placed at the hit point relative to the
                                    // submarine's x. For example, a hit at x 130 on a submarine at
                                    // x 120 attaches a patch at offset 10.
                                    this.attachPatch(this.projectiles[i].x - this.submarines[j].x, this.submarines[j]);
                                }

                                // A variant-1 hit scores nothing and leaves a kind-2 explosion; a
                                // variant-2 hit scores 100 and leaves a kind-3 explosion.
                                if (this.projectiles[i].variant == 1) {
                                    this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 2);
                                } else if (this.projectiles[i].variant == 2) {
                                    GameMain.score += 100;
                                    this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 3);
                                }
                            }
                        }
                    }
                }

                // Variants 3 and 4 are the only ones that damage the player; the hit stops the
                // projectile and puts the player in state 2.
                if ((this.projectiles[i].variant == 3 || this.projectiles[i].variant == 4) && this.player.collidesWith(this.projectiles[i])) {
                    this.projectiles[i].moving = false;
                    this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 1);
                    this.player.setState(2);
                }

                // Both branches below require the projectile to still be moving, so a projectile
                // already stopped earlier in this frame is not resolved twice. Explosions added
                // during this loop land in the array that this.explosions now refers to, so they
                // are checked in the same pass.
                for(j = 0; j < this.explosions.length; ++j) {
                    if (this.explosions[j].moving) {
                        if (this.explosions[j].variant == 3) {
                            // Variant-3 explosions test against the sprite itself. Any other
                            // variant counts only while active, using its box (boxLeft, boxTop,
                            // boxWidth, boxHeight).
                            if (this.projectiles[i].collidesWith(this.explosions[j]) && this.projectiles[i].moving) {
                                this.projectiles[i].moving = false;
                                // What the projectile leaves behind depends on its variant: 2
                                // gives a kind-4 explosion, 4 gives kind 3, and any other gives
                                // kind 2.
                                if (this.projectiles[i].variant == 2) {
                                    this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 4);
                                } else if (this.projectiles[i].variant == 4) {
                                    this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 3);
                                } else {
                                    this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 2);
                                }
                            }
                        } else if (this.explosions[j].active && this.projectiles[i].moving && this.projectiles[i].intersectsRect(this.explosions[j].boxLeft, this.explosions[j].boxTop, this.explosions[j].boxWidth, this.explosions[j].boxHeight)) {
                            this.projectiles[i].moving = false;
                            if (this.projectiles[i].variant == 2) {
                                this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 4);
                            } else if (this.projectiles[i].variant == 4) {
                                this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 3);
                            } else {
                                this.addExplosion(this.projectiles[i].x, this.projectiles[i].y, 2);
                            }
                        }
                    }
                }
            }
        }

        // Submarine hits from explosions. Setting evading after a hit stops the same explosion, or
        // any other, from hitting that submarine again while the flag stays set.
        for(i = 0; i < this.submarines.length; ++i) {
            for(int j = 0; j < this.explosions.length; ++j) {
                if (this.explosions[j].moving && this.submarines[i].moving && !this.submarines[i].evading) {
                    if (this.explosions[j].variant == 3) {
                        if (this.submarines[i].collidesWith(this.explosions[j])) {
                            if (this.submarines[i].kind == 2) {
                                // Explosion hits have no exact contact point, so the patch goes at
                                // a random offset within ±hitHalfWidth of the submarine.
                                this.attachPatch(Util.randomRange(-this.submarines[i].hitHalfWidth, this.submarines[i].hitHalfWidth), this.submarines[i]);
                            }

                            this.submarines[i].setState(2);
                            this.submarines[i].evading = true;
                        }
                    } else if (this.explosions[j].variant == 4 && this.explosions[j].active && this.submarines[i].intersectsRect(this.explosions[j].boxLeft, this.explosions[j].boxTop, this.explosions[j].boxWidth, this.explosions[j].boxHeight)) {
                        if (this.submarines[i].kind == 2) {
                            this.attachPatch(Util.randomRange(-this.submarines[i].hitHalfWidth, this.submarines[i].hitHalfWidth), this.submarines[i]);
                        }

                        this.submarines[i].setState(2);
                        this.submarines[i].evading = true;
                    }
                }
            }
        }

        for(i = 0; i < this.items.length; ++i) {
            // A sinking player cannot collect items; each collected item's variant is handed to
            // applyPowerUp, and the item stops moving.
            if (this.items[i].moving && !this.player.isSinking() && this.player.collidesWith(this.items[i])) {
                this.player.applyPowerUp(this.items[i].variant);
                this.items[i].moving = false;
            }
        }

    }

    /**
     * Ends the wave only when no submarine and no item is still moving, so an uncollected item
     * keeps the level open.
     */
    private void checkWaveClear() throws Exception {
        boolean anySubmarine = false;
        boolean anyItem = false;

        int i;
        for(i = 0; i < this.submarines.length; ++i) {
            if (this.submarines[i].moving) {
                anySubmarine = true;
            }
        }

        for(i = 0; i < this.items.length; ++i) {
            if (this.items[i].moving) {
                anyItem = true;
            }
        }

        if (!anySubmarine && !anyItem) {
            this.advanceLevel();
        }

    }

    /**
     * Tries up to 20 random lanes, then scans from 0 for the first free one. If all lanes are
     * taken it returns 0 without marking it, so two spawns can then share lane 0.
     */
    private int pickFreeLane() {
        int attempts = 0;

        do {
            ++attempts;
            int lane = Util.randomRange(0, this.laneCount - 1);
            if (!this.laneUsed[lane]) {
                this.laneUsed[lane] = true;
                return lane;
            }
        } while(attempts < 20);

        for(int i = 0; i < this.laneUsed.length; ++i) {
            if (!this.laneUsed[i]) {
                this.laneUsed[i] = true;
                return i;
            }
        }

        return 0;
    }

    private void spawnBoss() throws Exception {
        if (this.bossWave) {
            // Tiers 1 and 2 use the fixed lane value reservedSlots and are placed at slot
            // reservedSlots + lane = 4 without claiming a lane. Higher tiers claim a lane through
            // pickFreeLane.
            int lane = this.reservedSlots;
            if (this.bossClass > 2) {
                lane = this.pickFreeLane();
            }

            System.out.println("bossClass " + this.bossClass + " (Submarines.BOSS_1 - 1) + bossClass " + (4 + this.bossClass));
            // The enemy type is 4 + bossClass, so tier 1 gives type 5 and tier 5 gives type 9; the
            // first argument is a random 1 or 2.
            this.submarines[0].configure(Util.randomRange(1, 2), this.reservedSlots + lane, 4 + this.bossClass);
            ++this.spawnedCount;
        }

    }

    private void spawnIfNeeded() throws Exception {
        // Called every playing frame; once spawnedCount reaches spawnLimit, no more enemies are
        // configured and the wave can clear.
        if (this.spawnedCount < this.spawnLimit) {
            this.spawnEnemies();
        }

    }

    private int randomClass() {
        int roll;
        // The roll picks a type: below 20 gives 1, below 40 gives 2, below 60 gives 3, and every
        // roll from 60 up gives 4.
        if ((roll = Util.randomRange(0, 100)) < 20) {
            return 1;
        } else if (roll < 40) {
            return 2;
        } else if (roll < 60) {
            return 3;
        } else {
            return 4;
        }
    }

    private void spawnEnemies() throws Exception {
        // Only the first min(6, spawnLimit) slots are refilled, so level 0, with a limit of 2,
        // never uses more than two submarines. spawnedCount is not checked inside the loop, so one
        // call can push it past spawnLimit.
        for(int i = 0; i < Math.min(this.submarines.length, this.spawnLimit); ++i) {
            if (!this.submarines[i].moving) {
                // The lane is offset by reservedSlots so that enemies never use the first two
                // slots.
                int lane = this.reservedSlots + this.pickFreeLane();
                int type = this.randomClass();
                // During a tier-5 boss wave every replacement enemy is type 9, the same type as
                // that boss.
                if (this.bossWave && this.bossClass == 5) {
                    type = 9;
                }

                this.submarines[i].configure(Util.randomRange(1, 2), lane, type);
                ++this.spawnedCount;
            }
        }

    }

    /**
     * Reuses the first stopped projectile. If every one is moving, the array grows by one slot and
     * keeps that size; the pool never shrinks until unload.
     */
    public final void addProjectile(int x, int y, int kind) throws Exception {
        boolean found = false;

        for(int i = 0; i < this.projectiles.length; ++i) {
            if (!this.projectiles[i].moving) {
                found = true;
                this.projectiles[i].configure(x, y, 1, kind);
                return;
            }
        }

        if (!found) {
            EffectSprite[] grown;
            grown = new EffectSprite[this.projectiles.length + 1];

            int j;
            for(j = 0; j < this.projectiles.length; ++j) {
                grown[j] = this.projectiles[j];
            }

            this.projectiles = grown;
            this.projectiles[this.projectiles.length - 1] = new EffectSprite(this);
            this.projectiles[this.projectiles.length - 1].configure(x, y, 1, kind);
        }

    }

    /**
     * Same reuse and growth scheme as addProjectile, but entries are configured with mode 3
     * instead of 1.
     */
    public final void addExplosion(int x, int y, int kind) throws Exception {
        boolean found = false;

        for(int i = 0; i < this.explosions.length; ++i) {
            if (!this.explosions[i].moving) {
                found = true;
                this.explosions[i].configure(x, y, 3, kind);
                return;
            }
        }

        if (!found) {
            EffectSprite[] grown;
            grown = new EffectSprite[this.explosions.length + 1];

            int j;
            for(j = 0; j < this.explosions.length; ++j) {
                grown[j] = this.explosions[j];
            }

            this.explosions = grown;
            this.explosions[this.explosions.length - 1] = new EffectSprite(this);
            this.explosions[this.explosions.length - 1].configure(x, y, 3, kind);
        }

    }

    /**
     * Starts the first idle bubble on the given sprite; when all 20 are running the request is
     * dropped.
     */
    public final void addBubble(Sprite source) throws Exception {
        for(int i = 0; i < this.bubbles.length; ++i) {
            if (!this.bubbles[i].running) {
                this.bubbles[i].start(source);
                break;
            }
        }

    }

    /**
     * Same as addBubble, for ripples with a mode; requests beyond the 20 running ripples are
     * dropped.
     */
    public final void addRipple(Sprite source, int mode) throws Exception {
        for(int i = 0; i < this.ripples.length; ++i) {
            if (!this.ripples[i].running) {
                this.ripples[i].startWithMode(source, mode);
                return;
            }
        }

    }

    /**
     * Places an item at the given point in the first idle slot; with all 10 items moving the drop
     * is lost.
     */
    public final void addItem(int x, int y) throws Exception {
        for(int i = 0; i < this.items.length; ++i) {
            if (!this.items[i].moving) {
                this.items[i].place(x, y, 2);
                break;
            }
        }

    }

    /**
     * Cycles through patches, overwriting the oldest once all are in use. nextPatch is advanced
     * before use, so after initialize the first patch attached is index 1; with 10 patches, index
     * 9 wraps to 0.
     */
    public final void attachPatch(int x, GameEntity owner) throws Exception {
        ++this.nextPatch;
        if (this.nextPatch >= this.patches.length) {
            this.nextPatch = 0;
        }

        this.patches[this.nextPatch].attachTo(x, owner);
    }

    public final void advanceLevel() throws Exception {
        // The guard makes a repeated call a no-op, so the level is counted once. State 5 then
        // saves after saveCountdown frames and restarts the scene on the new level.
        if (gameState != 5) {
            this.player.setState(3);
            gameState = 5;
            ++GameMain.level;
        }

    }

    private void updateEndTimer() {
        --this.endCountdown;
        // Checks for exactly 0 after the decrement, so with 40 the level ends on the 40th frame
        // spent in state 2.
        if (this.endCountdown == 0) {
            this.levelOver = true;
            this.sceneDone = true;
        }

    }

    private void updateSaveTimer() throws Exception {
        --this.saveCountdown;
        if (this.saveCountdown == 0) {
            // The scene is marked inactive while the five records are written, then reactivated; a
            // storage error is only printed and the scene still ends.
            super.active = false;

            try {
                // Slots 0 to 4 hold level, ships, spread charges, heavy charges and score as
                // decimal text. The saved level is already the next one, because advanceLevel
                // incremented it.
                RecordStorage.writeRecord(0, Integer.toString(GameMain.level).getBytes());
                RecordStorage.writeRecord(1, Integer.toString(GameMain.ships).getBytes());
                RecordStorage.writeRecord(2, Integer.toString(GameMain.spreadCharges).getBytes());
                RecordStorage.writeRecord(3, Integer.toString(GameMain.heavyCharges).getBytes());
                RecordStorage.writeRecord(4, Integer.toString(GameMain.score).getBytes());
            } catch (Exception e) {
                System.out.println("Error DataStore Simulator " + e);
            }

            this.sceneDone = true;
            super.active = true;
        }

    }

    /**
     * Per-frame logic. States 1 and 4 read input, and only state 1 simulates; states 2, 3, 5 and 6
     * each run a single handler.
     */
    public final void updateState() throws Exception {
        if (gameState != 1 && gameState != 4) {
            if (gameState == 2) {
                this.updateEndTimer();
            } else if (gameState == 6) {
                super.active = false;
                super.active = true;
                this.levelOver = true;
                this.sceneDone = true;
            } else if (gameState == 3) {
                super.active = false;
                // Blocks in the menu; choice 14 ends the session, and any other choice resumes
                // play.
                if (GameMain.menu.chooseOption(5) == 14) {
                    this.levelOver = true;
                    this.sceneDone = true;
                } else {
                    gameState = 1;
                }

                super.active = true;
                // Clears keys that were held when the menu opened, such as the pause key itself,
                // so they do not act again once play resumes.
                this.clearPressedKeys();
            } else if (gameState == 5) {
                this.updateSaveTimer();
            }
        } else {
            // In state 4 this is the only work done, so a key release there is what switches the
            // game to state 1.
            this.readKeys();
            if (gameState != 4) {
                if (gameState == 1) {
                    if (this.submarineCount > 0) {
                        this.spawnIfNeeded();
                    }

                    // Once advanceLevel moves the state to 5, later frames skip this branch, so
                    // the check is not repeated.
                    this.checkWaveClear();
                    this.player.tick();

                    int i;
                    for(i = 0; i < this.submarines.length; ++i) {
                        if (this.submarines[i].moving) {
                            this.submarines[i].tick();
                        }
                    }

                    for(i = 0; i < this.patches.length; ++i) {
                        if (this.patches[i].moving) {
                            this.patches[i].tick();
                        }
                    }

                    for(i = 0; i < this.itemCount; ++i) {
                        if (this.items[i].moving) {
                            this.items[i].tick();
                        }
                    }

                    for(i = this.projectiles.length; --i >= 0; ) {
                        if (this.projectiles[i].moving) {
                            this.projectiles[i].tick();
                        }
                    }

                    for(i = this.explosions.length; --i >= 0; ) {
                        if (this.explosions[i].moving) {
                            this.explosions[i].tick();
                        }
                    }

                    for(i = 0; i < this.rippleCount; ++i) {
                        if (this.ripples[i].running) {
                            this.ripples[i].tick();
                        }
                    }

                    // Runs after every entity has ticked, so hits are resolved against this
                    // frame's positions; bubbles are ticked after it.
                    this.checkCollisions();

                    for(i = 0; i < this.bubbleCount; ++i) {
                        if (this.bubbles[i].running) {
                            this.bubbles[i].tick();
                        }
                    }

                    // The player leaving with exitState 1 starts the ending countdown of state 2.
                    if (this.player.exitState == 1 && this.player.exited) {
                        gameState = 2;
                    }
                }
            }
        }

    }

    /**
     * Draws a cooldown bar at the top right and counters at the top left. For example, on a
     * 176-wide screen with cooldownMax 30, barX is 143 and the black frame spans x 142 to 174. The
     * bar background is green when ready and black otherwise, and red fills cooldownCount pixels
     * from the left.
     */
    private void drawHud(Graphics g) {
        int barWidth = this.player.cooldownMax;
        int barX = GameCanvas.width - 2 - 1 - barWidth;
        int barFill = this.player.cooldownCount;
        g.setColor(0);
        g.fillRect(barX - 1, 2, barWidth + 2, 6);
        if (this.player.ready) {
            g.setColor(0, 255, 0);
        } else {
            g.setColor(0);
        }

        g.fillRect(barX, 3, barWidth, 4);
        g.setColor(255, 0, 0);
        g.fillRect(barX, 3, barFill, 4);

        try {
            TextRenderer.selectFont("fontInterface");
            int lineHeight = TextRenderer.getLineHeight() + 1;
            // The three counter lines are stacked one font line plus one pixel apart; the score
            // starts at the screen's horizontal centre.
            TextRenderer.drawText(g, 1, 2, Graphics.TOP | Graphics.LEFT, "s " + GameMain.ships);
            TextRenderer.drawText(g, 1, 2 + lineHeight, Graphics.TOP | Graphics.LEFT, "m " + GameMain.heavyCharges);
            TextRenderer.drawText(g, 1, 2 + lineHeight * 2, Graphics.TOP | Graphics.LEFT, "c " + GameMain.spreadCharges);
            TextRenderer.drawText(g, GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.LEFT, Integer.toString(GameMain.score));
        } catch (Exception e) {
            System.out.println("Error interface font " + e);
        }

    }

    public final void render(Graphics g, boolean full) {
        // States 2 and 0 draw overlays, state 1 draws the playfield, state 4 draws the level
        // title, and states 3, 5 and 6 draw nothing here.
        if (gameState != 1 && gameState != 4) {
            if (gameState == 2) {
                g.setColor(0, 0, 0);
                int lines = GameCanvas.height / 2;
                int line = 0;
                int lineY = 0;

                // Draws a black line on every other row over whatever is already on screen (height
                // / 2 lines, 2 px apart), darkening the last frame while the ending countdown
                // runs.
                while(line < lines) {
                    g.drawLine(0, lineY, GameCanvas.width, lineY);
                    ++line;
                    lineY += 2;
                }

                TextRenderer.selectFont("fontSmall");
                TextRenderer.drawTextAligned(g, GameCanvas.halfWidth, GameCanvas.halfHeight, Graphics.BOTTOM | Graphics.HCENTER, 8);
            } else if (gameState == 0) {
                MenuScreen.drawLoadingBar(g, GameMain.loadingStep, GameMain.loadingSteps, false);
                TextRenderer.drawText(g, GameCanvas.halfWidth, GameCanvas.halfHeight - GameCanvas.halfHeight / 2, Graphics.HCENTER | Graphics.VCENTER, TextRenderer.getString(20) + " " + (GameMain.level + 1));
            }
        } else if (gameState != 4) {
            int belowSea;
            // When the screen extends below this y, the strip from there to the bottom is filled
            // with sea colour so the water seems to continue.
            if ((belowSea = GameCanvas.height - (this.seaTop + backgroundSprite.getFrameHeight(0))) > 0) {
                g.setColor(8, 66, 96);
                g.fillRect(this.waterLeft, this.seaTop + backgroundSprite.getFrameHeight(0), this.areaWidth, belowSea + 1);
            }

            backgroundSprite.drawFrame(g, 0, GameCanvas.halfWidth, GameCanvas.halfHeight, Graphics.HCENTER | Graphics.VCENTER, 0);

            int i;
            // Active explosion beams are drawn right after the background, so everything drawn
            // later appears on top of them.
            for(i = this.explosions.length; --i >= 0; ) {
                if (this.explosions[i].moving && this.explosions[i].active) {
                    this.explosions[i].drawBeam(g);
                }
            }

            for(i = 0; i < this.bubbleCount; ++i) {
                if (this.bubbles[i].running) {
                    this.bubbles[i].render(g);
                }
            }

            for(i = 0; i < this.rippleCount; ++i) {
                if (this.ripples[i].running) {
                    this.ripples[i].render(g);
                }
            }

            for(i = this.projectiles.length; --i >= 0; ) {
                if (this.projectiles[i].moving) {
                    this.projectiles[i].draw(g);
                }
            }

            for(i = 0; i < this.submarineCount; ++i) {
                if (this.submarines[i].moving) {
                    this.submarines[i].draw(g);
                }
            }

            for(i = 0; i < this.patches.length; ++i) {
                if (this.patches[i].moving) {
                    this.patches[i].draw(g);
                }
            }

            // Drawing order sets the layering: projectiles, then submarines, then patches, then
            // the player, explosions, items and finally the flash and HUD.
            if (this.player.moving) {
                this.player.draw(g);
            }

            for(i = this.explosions.length; --i >= 0; ) {
                if (this.explosions[i].moving) {
                    this.explosions[i].draw(g);
                }
            }

            for(i = 0; i < this.items.length; ++i) {
                if (this.items[i].moving) {
                    this.items[i].draw(g);
                }
            }

            if (EffectSprite.flashPending) {
                EffectSprite.drawFlash(g);
            }

            this.drawHud(g);

            GameMain.systemSymbols.drawFrame(g, 0, MenuScreen.footerOffset, GameCanvas.height - MenuScreen.footerMargin, Graphics.BOTTOM | Graphics.LEFT, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            TextRenderer.drawText(g, GameCanvas.halfWidth, GameCanvas.halfHeight - GameCanvas.halfHeight / 2, Graphics.HCENTER | Graphics.VCENTER, TextRenderer.getString(20) + " " + (GameMain.level + 1));
            // Toggles every fifth frame, so the prompt is visible for about half a second and
            // hidden for the next half second at 100 ms frames.
            if (this.frameCount % 5 == 0) {
                this.blinkOn = !this.blinkOn;
            }

            if (this.blinkOn) {
                TextRenderer.drawTextAligned(g, GameCanvas.halfWidth, GameCanvas.height - 5, Graphics.BOTTOM | Graphics.HCENTER, 10);
            }
        }

    }

    /**
     * Runs after the frame is drawn and calls update on every moving submarine, patch, projectile,
     * explosion and item, plus the player; bubbles and ripples are not included.
     */
    private void updateSprites() {
        int i;
        for(i = 0; i < this.submarineCount; ++i) {
            if (this.submarines[i].moving) {
                this.submarines[i].update();
            }
        }

        for(i = 0; i < this.patches.length; ++i) {
            if (this.patches[i].moving) {
                this.patches[i].update();
            }
        }

        if (this.player.moving) {
            this.player.update();
        }

        i = this.projectiles.length;

        // Counts the projectiles down to 0, then falls through to the explosion and item passes
        // and returns; the outer loop never runs a second time.
        while(true) {
            --i;
            if (i >= 0) {
                if (this.projectiles[i].moving) {
                    this.projectiles[i].update();
                }
                continue;
            }

            int j = this.explosions.length;

            while(true) {
                --j;
                if (j < 0) {
                    break;
                }

                if (this.explosions[j].moving) {
                    this.explosions[j].update();
                }
            }

            for(j = 0; j < this.items.length; ++j) {
                if (this.items[j].moving) {
                    this.items[j].update();
                }
            }

            return;
        }
    }

    /**
     * Applies held keys and releases to the player and the game state, then clears the release
     * buffer. Left and right (also 4 and 6) set the direction; -1 opens the pause menu from play;
     * -4, -26 and 5 put the player in state 5. A release in state 4 starts play, and releases of
     * down/8 and up/2 trigger states 7 and 6.
     */
    public final void readKeys() throws Exception {
        this.keyHandled = false;

        int i;
        int key;
        int j;
        for(i = 0; i < this.pressedKeys.length; ++i) {
            if ((key = this.pressedKeys[i]) == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                this.player.targetDir = 1;
                this.player.setState(0);
                this.keyHandled = true;
            } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                this.player.targetDir = 2;
                this.player.setState(0);
                this.keyHandled = true;
            } else if (key == -1) {
                if (gameState == 1) {
                    gameState = 3;
                }
            } else if ((key == -4 || key == -26 || key == Canvas.KEY_NUM5) && gameState == 1) {
                this.player.setState(5);
            }

            // a key that was also released this frame is dropped from the pressed buffer
            for(j = 0; j < this.releasedKeys.length; ++j) {
                if (this.releasedKeys[j] != noKey && this.releasedKeys[j] == key) {
                    this.pressedKeys[i] = noKey;
                    break;
                }
            }
        }

        // Releases are handled after the pressed pass, so a key pressed and released within one
        // frame still steers once before it is dropped.
        for(i = 0; i < this.releasedKeys.length; ++i) {
            if ((key = this.releasedKeys[i]) != noKey) {
                if (gameState == 4) {
                    gameState = 1;
                } else {
                    if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                        if (gameState == 1) {
                            this.player.setState(7);
                        }
                    }

                    if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
                        if (gameState == 1) {
                            this.player.setState(6);
                        }
                    }
                }
            }
        }

        // With no direction held this frame, the player is put into state 4.
        if (!this.keyHandled) {
            this.player.setState(4);
        }

        this.clearReleasedKeys();
    }

    /**
     * Stores the key in the first empty slot. When all 10 are full the key overwrites slot 0, so
     * holding more than 10 keys loses the oldest. A repeated press takes another slot.
     */
    public final void onKeyPressed(int keyCode, int button) {
        for(int i = 0; i < this.releasedKeys.length; ++i) {
            if (this.pressedKeys[i] == noKey) {
                this.pressedKeys[i] = keyCode;
                break;
            }

            if (i == this.pressedKeys.length - 1) {
                this.pressedKeys[0] = keyCode;
            }
        }

    }

    /**
     * Same slot scheme as onKeyPressed. The buffer is cleared at the end of every readKeys, so it
     * only needs to hold the releases of a single frame.
     */
    public final void onKeyReleased(int keyCode, int button) {
        for(int i = 0; i < this.releasedKeys.length; ++i) {
            if (this.releasedKeys[i] == noKey) {
                this.releasedKeys[i] = keyCode;
                break;
            }

            if (i == this.releasedKeys.length - 1) {
                this.releasedKeys[0] = keyCode;
            }
        }

    }
}
