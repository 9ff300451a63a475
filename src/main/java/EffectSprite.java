/*
 * Runs one game effect at a time: a projectile, a floating item, an explosion or a patch that
 * rides on another entity. The constructor preloads the four image sheets and stores the shared
 * scene. configure, place or attachTo set the position and kind, then resetState picks the image,
 * frame row and speed. tick moves the effect each frame and clears moving when it ends. draw
 * renders the sprite, drawBeam fills the growing box of the wide explosion, and drawFlash paints
 * the whole view white. configure and place do nothing while moving is true, so a sprite is only
 * reused once its effect has ended.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectSprite extends Sprite {
    /**
     * Static so that drawFlash, which has no instance, can read the view bounds; each constructor
     * overwrites it and any instance's release clears it for all.
     */
    private static Scenery scene;
    /**
     * Kind chosen in resetState: 1 projectile, 2 floating item, 3 explosion, 4 patch following a
     * parent entity.
     */
    public int mode;
    /**
     * Sub-kind within mode, read as 1 to 5; place only picks it for items, so other modes keep the
     * earlier value.
     */
    public int variant;
    private int speed;
    /**
     * Lets a rising missile spawn its surface splash only once.
     */
    private boolean triggered;
    /**
     * Rectangle painted by drawBeam for explosion variant 4; tick grows and then shrinks it.
     */
    public int boxLeft;
    public int boxTop;
    public int boxWidth;
    public int boxHeight;
    /**
     * Growth per tick of the beam box; its sign flips once the box reaches 80 pixels high.
     */
    private int beamStep;
    /**
     * True only while an explosion variant 4 beam is running.
     */
    public boolean active;
    /**
     * Cleared by resetState and drawFlash; nothing shown here sets it.
     */
    public static boolean flashPending;
    /**
     * Ticks an item may bob at the surface before it ends.
     */
    private int lifetime;
    private int step;
    private int direction;
    private GameEntity parent;
    private int offset;
    /**
     * Parent facing at attach time; when the parent later faces otherwise, tick mirrors the
     * offset.
     */
    private int parentFacing;
    private static String[] resourceFiles = {"proyectiles.lmb", "items.lmb", "patchs.lmb", "explosions.lmb"};
    private static boolean[] loadedFlags;
    /**
     * Each byte is a frame index into the loaded sheet, played in order.
     */
    private byte[] depthChargeFrames;
    private byte[] heavyChargeFrames;
    private byte[] mineFrames;
    private byte[] missileFrames;
    /**
     * Each row is the same 0 to 9 cycle started at 0, 2, 4 or 8, so spread charges do not animate
     * in step.
     */
    private byte[][] spreadChargeFrames;
    private byte[][] splashFrames;
    /**
     * Frame 12 repeats three times, holding the peak of the blast.
     */
    private byte[] blastFrames;
    private byte[] debrisFrames;
    private byte[] singleFrame0;
    private byte[] singleFrame1;
    private byte[] singleFrame2;
    private byte[] singleFrame3;
    private byte[] singleFrame4;
    private byte[][] patchFrames;

    public EffectSprite(Scenery scenery) throws Exception {
        this.depthChargeFrames = new byte[]{15, 16, 17, 18, 19, 20, 21};
        this.heavyChargeFrames = new byte[]{10, 11, 12, 13, 14};
        this.mineFrames = new byte[]{23};
        this.missileFrames = new byte[]{22};
        this.spreadChargeFrames = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, new byte[]{2, 3, 4, 5, 6, 7, 8, 9, 0, 1}, new byte[]{4, 5, 6, 7, 8, 9, 0, 1, 2, 3}, new byte[]{8, 9, 0, 1, 2, 3, 4, 5, 6, 7}};
        this.splashFrames = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, new byte[]{0, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 7}};
        this.blastFrames = new byte[]{8, 9, 10, 11, 12, 12, 12, 13, 14};
        this.debrisFrames = new byte[]{15, 16, 17, 17, 18, 18, 18, 18, 19, 19, 20, 20, 21, 21, 22, 23, 24};
        this.singleFrame0 = new byte[]{0};
        this.singleFrame1 = new byte[]{1};
        this.singleFrame2 = new byte[]{2};
        this.singleFrame3 = new byte[]{3};
        this.singleFrame4 = new byte[]{4};
        this.patchFrames = new byte[][]{new byte[]{0}, new byte[]{1}, new byte[]{2}, new byte[]{3}};
        scene = scenery;
        this.moving = false;
        int i = 0;
        while (i < resourceFiles.length) {
            loadImage(resourceFiles[i], null);
            i++;
        }
    }

    /**
     * Takes the variant as given, unlike place, which rolls it for items.
     */
    public final void configure(int x, int y, int mode, int variantIndex) throws Exception {
        if (!this.moving) {
            this.mode = mode;
            this.variant = variantIndex;
            this.x = x;
            this.y = y;
            resetState();
        }
    }

    /**
     * For items (mode 2), x is first kept inside the water and a random item kind is chosen.
     */
    public final void place(int x, int y, int mode) throws Exception {
        if (!this.moving) {
            this.mode = mode;
            if (this.mode == 2) {
                // Both overshoots use the x passed in, so when the item is wider than the water
                // the left clamp wins. Example: seaRight 200, hitHalfWidth 8, x 197 gives
                // overRight 5 and x 192.
                int overRight = (x + this.hitHalfWidth) - scene.seaRight;
                int overLeft = (x - this.hitHalfWidth) - scene.waterLeft;
                if (overRight > 0) {
                    x = scene.seaRight - this.hitHalfWidth;
                }
                if (overLeft < 0) {
                    x = scene.waterLeft + this.hitHalfWidth;
                }
                // Pick the item kind from a random roll in steps of 23
                int roll = Util.randomRange(0, 100);
                this.variant = -1;
                // Roll below 23 gives 1, below 46 gives 2, below 69 gives 3, below 92 gives 4;
                // e.g. 50 gives 3. Rolls of 92 and up fall through to 5.
                for (int idx = 1; idx < 5; idx++) {
                    if (roll < 23 * idx) {
                        this.variant = idx;
                        break;
                    }
                }
                if (this.variant == -1) {
                    this.variant = 5;
                }
            }
            this.x = x;
            this.y = y;
            resetState();
        }
    }

    /**
     * Unlike configure and place, this does not check moving, so it always restarts the sprite as
     * a patch.
     */
    public final void attachTo(int offset, GameEntity parent) throws Exception {
        this.mode = 4;
        this.offset = offset;
        this.parent = parent;
        this.parentFacing = this.parent.facing;
        // Half of the parent's half width rounded up: hitHalfWidth 9 gives 9 - 4 = 5, so an offset
        // of 12 is clamped to 5.
        int half = this.parent.hitHalfWidth - (this.parent.hitHalfWidth / 2);
        if (this.offset > half) {
            this.offset = half;
        } else if (this.offset < (-half)) {
            this.offset = -half;
        }
        resetState();
    }

    /**
     * Resets the shared animation state, then picks image, frames and speed for the mode and
     * variant. A variant outside the handled cases leaves frames[0] as the single frame 0 and the
     * image unchanged.
     */
    private void resetState() throws Exception {
        // A fresh one-row table, so row 0 can be swapped for one of this sprite's frame arrays
        // without touching others.
        this.frames = new byte[1][1];
        this.moving = true;
        this.frameDone = false;
        this.active = false;
        flashPending = false;
        this.frameIndex = 0;
        this.hitMarginX = 0;
        this.hitMarginTop = 0;
        switch (this.mode) {
            case 1:
                this.phase = 0;
                switch (this.variant) {
                    case 1:
                        this.image = loadImage("proyectiles.lmb", null);
                        this.speed = 3;
                        this.frames[0] = this.depthChargeFrames;
                        break;
                    case 2:
                        this.image = loadImage("proyectiles.lmb", null);
                        this.speed = 2;
                        this.frames[0] = this.heavyChargeFrames;
                        break;
                    case 3:
                        this.speed = 3;
                        this.image = loadImage("proyectiles.lmb", null);
                        this.frames[0] = this.mineFrames;
                        // Mines and missiles rise through the water, so they are registered for a
                        // bubble trail.
                        scene.addBubble(this);
                        break;
                    case 4:
                        this.speed = 6;
                        this.triggered = false;
                        this.image = loadImage("proyectiles.lmb", null);
                        this.frames[0] = this.missileFrames;
                        scene.addBubble(this);
                        break;
                    case 5:
                        this.speed = 1;
                        this.triggered = false;
                        this.image = loadImage("proyectiles.lmb", null);
                        this.frames[0] = this.spreadChargeFrames[Util.randomRange(0, this.spreadChargeFrames.length - 1)];
                        break;
                }
                setAnimation(0);
                break;
            case 2:
                this.image = loadImage("items.lmb", null);
                this.speed = 4;
                this.lifetime = 30;
                this.phase = 0;
                this.step = 1;
                switch (this.variant) {
                    case 1:
                        // The variant-to-frame mapping is not one to one in order: variant 2 uses
                        // frame 2 and variant 3 uses frame 1.
                        this.frames[0] = this.singleFrame0;
                        break;
                    case 2:
                        this.frames[0] = this.singleFrame2;
                        break;
                    case 3:
                        this.frames[0] = this.singleFrame1;
                        break;
                    case 4:
                        this.frames[0] = this.singleFrame3;
                        break;
                    case 5:
                        this.frames[0] = this.singleFrame4;
                        break;
                }
                setAnimation(0);
                break;
            case 3:
                switch (this.variant) {
                    case 1:
                        this.image = loadImage("explosions.lmb", null);
                        this.frames[0] = this.splashFrames[Util.randomRange(0, this.splashFrames.length - 1)];
                        // A splash is snapped to the surface line plus the player's vertical
                        // offset, so the y passed in is ignored.
                        scene.addRipple(this, 3);
                        this.y = scene.seaTop + scene.player.verticalOffset;
                        break;
                    case 2:
                        this.image = loadImage("explosions.lmb", null);
                        this.frames[0] = this.blastFrames;
                        break;
                    case 3:
                        this.image = loadImage("explosions.lmb", null);
                        this.frames[0] = this.debrisFrames;
                        break;
                    // The beam starts as a 1-pixel line across the whole water area, 6 pixels
                    // above the blast.
                    case 4:
                        this.image = loadImage("explosions.lmb", null);
                        this.frames[0] = this.debrisFrames;
                        setAnimation(0);
                        this.boxLeft = scene.waterLeft;
                        this.beamStep = 6;
                        this.boxTop = this.y - this.beamStep;
                        this.boxWidth = scene.areaWidth;
                        this.boxHeight = 1;
                        this.active = true;
                        break;
                }
                setAnimation(0);
                // Explosions near the surface spawn splashes; the wide one spreads them across the area
                if (Math.abs(this.y - scene.seaTop) < 30 && this.variant != 1) {
                    if (this.variant == 4) {
                        // Example: width 240 gives 12 splashes; with areaWidth 480 they are 40
                        // apart, from waterLeft to waterLeft + 440.
                        int count = GameCanvas.width / 20;
                        int spacing = scene.areaWidth / count;
                        int offsetX = 0;
                        int index = 0;
                        while (index < count) {
                            scene.addExplosion(scene.waterLeft + offsetX, this.y, 1);
                            index++;
                            offsetX += spacing;
                        }
                        // Leaves the mode switch, skipping the single splash at x, while setSize
                        // and updateAnchor below still run.
                        break;
                    }
                    scene.addExplosion(this.x, this.y, 1);
                }
                break;
            case 4:
                this.image = loadImage("patchs.lmb", null);
                // The whole patch table is used as animation rows, and a random row is selected.
                int roll = Util.randomRange(0, this.patchFrames.length - 1);
                this.frames = this.patchFrames;
                setAnimation(roll);
                break;
        }
        // The margins were zeroed at the top, so the hit box is set with no margin.
        setSize(this.hitMarginX, this.hitMarginTop);
        updateAnchor();
    }

    /**
     * Also clears the static scene and load flags, which affects every instance, not only this
     * one.
     */
    public final void release() {
        super.release();
        if (scene != null) {
            scene = null;
        }
        if (loadedFlags != null) {
            loadedFlags = null;
        }
    }

    protected final void updateAnchor() {
        // Surface splashes and patches are anchored at their bottom centre so they sit on the line
        // or entity top; all else is centred.
        if ((this.mode != 3 || this.variant != 1) && this.mode != 4) {
            this.drawFlags = Graphics.HCENTER | Graphics.VCENTER;
        } else {
            this.drawFlags = Graphics.BOTTOM | Graphics.HCENTER;
        }
    }

    /**
     * Advances one frame. An effect ends by setting moving to false, after which configure and
     * place may reuse the sprite.
     */
    public final void tick() throws Exception {
        switch (this.mode) {
            case 1:
                switch (this.variant) {
                    case 1:
                    case 2:
                    case 5:
                        // Spread charges drift down at a random 1 or 2 per tick and stop once past
                        // half the area height, still moving on that tick.
                        if (this.variant == 5) {
                            this.speed = Util.randomRange(1, 2);
                            if (this.y > scene.seaTop + (scene.areaHeight / 2)) {
                                this.moving = false;
                            }
                        }
                        this.y += this.speed;
                        // Sinking ends once the sprite's top edge passes seaBottom.
                        if (this.y - this.hitTop > scene.seaBottom) {
                            this.moving = false;
                        }
                        break;
                    case 3:
                        // Mines rise faster by 1 every 10 frames and jitter sideways every 8;
                        // reaching the surface makes a splash and ends the mine.
                        this.y -= this.speed;
                        if (scene.frameCount % 10 == 0) {
                            this.speed++;
                        }
                        if (scene.frameCount % 8 == 0) {
                            this.x += Util.randomRange(-1, 1);
                        }
                        if (this.y < scene.seaTop) {
                            this.moving = false;
                            scene.addExplosion(this.x, scene.seaTop, 1);
                            break;
                        }
                        break;
                    case 4:
                        // Missiles rise like mines but keep going until above skyTop, splashing
                        // once as they break the surface.
                        this.y -= this.speed;
                        if (scene.frameCount % 10 == 0) {
                            this.speed++;
                        }
                        if (scene.frameCount % 8 == 0) {
                            this.x += Util.randomRange(-1, 1);
                        }
                        if (this.y < scene.seaTop && !this.triggered) {
                            this.triggered = true;
                            scene.addExplosion(this.x, scene.seaTop, 1);
                        }
                        if (this.y < scene.skyTop) {
                            this.moving = false;
                            break;
                        }
                        break;
                }
                return;
            case 2:
                // An item rises until above seaTop, then switches to bobbing on the same tick.
                if (this.phase == 0) {
                    this.y -= this.speed;
                    if (this.y < scene.seaTop) {
                        this.phase = 1;
                    }
                }
                if (this.phase == 1) {
                    if (this.lifetime < 0) {
                        this.moving = false;
                    }
                    // Bob around the surface line
                    if (this.y <= scene.seaTop - 1) {
                        this.direction = this.step;
                    } else if (this.y >= scene.seaTop + 1) {
                        this.direction = -this.step;
                    }
                    this.y += this.direction;
                    // Lifetime 30 is checked before the decrement, so moving is cleared on the
                    // 32nd bobbing tick.
                    this.lifetime--;
                    return;
                }
                return;
            case 3:
                switch (this.variant) {
                    case 1:
                    case 2:
                    case 3:
                        // These explosions last exactly as long as their frame row plays.
                        if (this.frameDone) {
                            this.moving = false;
                            break;
                        }
                        break;
                    case 4:
                        // Height grows 1, 13, 25 and so on, reaching 85 after seven ticks; the
                        // step then turns to -6 and the box shrinks by 12 per tick until the
                        // animation ends.
                        this.boxTop -= this.beamStep;
                        this.boxHeight += this.beamStep * 2;
                        if (this.boxTop < scene.seaTop) {
                            this.boxTop = scene.seaTop;
                        }
                        if (this.boxHeight >= 80) {
                            this.beamStep = -this.beamStep;
                        }
                        if (this.frameDone) {
                            this.moving = false;
                            this.active = false;
                            break;
                        }
                        break;
                }
                return;
            case 4:
                // Follow the parent, mirroring the offset when it has turned
                if (this.parent.facing == this.parentFacing) {
                    this.x = this.parent.x + this.offset;
                } else {
                    this.x = this.parent.x - this.offset;
                }
                // Sits on the parent's top edge, which matches the bottom anchor set in
                // updateAnchor.
                this.y = this.parent.y - this.parent.hitHalfHeight;
                this.transform = this.parent.transform;
                // The patch ends when its parent stops moving.
                this.moving = this.parent.moving;
                return;
            default:
                return;
        }
    }

    public final void drawBeam(Graphics graphics) {
        graphics.setColor(190, 233, 255);
        graphics.fillRect(this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight);
    }

    /**
     * Covers the whole visible background, then clears the pending flag.
     */
    public static final void drawFlash(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(scene.originX, scene.originY, scene.backgroundWidth, scene.backgroundHeight);
        flashPending = false;
    }

    public final void draw(Graphics graphics) {
        // Skips drawing when the sprite lies outside the current view rectangle.
        if (isVisibleIn(scene.originX, scene.originY, scene.originX + scene.backgroundWidth, scene.originY + scene.backgroundHeight)) {
            drawWithFlags(graphics, this.x, this.y, this.drawFlags);
            // Sinking depth and spread charges get count + 1 single-pixel specks, placed at random
            // within their width and above their top edge.
            if (this.mode == 1 && (this.variant == 1 || this.variant == 5)) {
                int count = Util.randomRange(0, 3);
                graphics.setColor(170, 205, 221);
                for (int k = 0; k <= count; k++) {
                    graphics.fillRect(Util.randomRange(this.x - this.hitHalfWidth, this.x + this.hitHalfWidth), (Util.randomRange(this.y - this.hitTop, this.y) - this.hitTop) - 1, 1, 1);
                }
            }
        }
    }
}
