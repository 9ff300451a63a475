/*
 * Animated, positioned image with a hit box, sharing a static cache of up to ten SpriteSheet
 * images keyed by name. frames holds one byte array of frame codes per animation. nextFrame and
 * setAnimation move through it, getFrameCode reads the current code, and setSize measures that
 * frame to derive the frame and hit dimensions. The draw methods convert world to screen
 * coordinates through Scenery's scroll and record the anchor flags. The collision tests use those
 * flags to treat the hit box as bottom-anchored or vertically centred.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    protected int phase;
    public int x;
    public int y;
    public int frameIndex;
    public int animId;
    public int hitWidth;
    public int hitHalfWidth;
    public int hitTop;
    public int hitHalfHeight;
    protected int hitMarginTop;
    protected int hitMarginX;
    public byte[][] frames;
    public boolean frameDone;
    public static SpriteSheet[] images;
    public static String[] imageNames;
    public int transform;
    protected int frameWidth;
    protected int frameHeight;
    protected int halfFrameWidth;
    protected int halfFrameHeight;
    public int drawFlags;
    protected SpriteSheet image = null;
    public boolean moving;

    public Sprite() {
        this.frames = null;
        this.frameIndex = 0;
    }

    /**
     * Returns the cached sheet for a name if present, otherwise loads it into the first free slot.
     * Nothing is evicted, so once all ten slots are taken a new name returns null. A non-null
     * flags selects the other SpriteSheet constructor.
     */
    public final SpriteSheet loadImage(String name, boolean[] flags) throws Exception {
        if (images == null) {
            images = new SpriteSheet[10];
            imageNames = new String[10];
        }

        // Check cache
        for (int i = 0; i < 10; i++) {
            if (imageNames[i] != null && imageNames[i].equals(name)) {
                return images[i];
            }
        }

        // Find empty slot
        for (int i = 0; i < 10; i++) {
            if (images[i] == null) {
                if (flags == null) {
                    images[i] = new SpriteSheet(name);
                } else {
                    images[i] = new SpriteSheet(name, flags);
                }
                imageNames[i] = name;
                return images[i];
            }
        }
        return null;
    }

    public static final void clearImageCache() {
        images = null;
        imageNames = null;
    }

    /**
     * Drops only this sprite's references; the sheet stays in the shared cache until
     * clearImageCache.
     */
    public void release() {
        if (this.frames != null) {
            this.frames = null;
        }
        if (this.image != null) {
            this.image = null;
        }
    }

    protected final void setSize(int horizontalMargin, int topMargin) {
        updateWidth(horizontalMargin);
        updateHeight(topMargin);
    }

    /**
     * Measures the current frame, so image must be set first. Only half the margin is added:
     * frameWidth 20 and margin 8 give hitWidth 24 and hitHalfWidth 12.
     */
    protected final void updateWidth(int horizontalMargin) {
        frameWidth = image.getFrameWidth(getFrameCode());
        halfFrameWidth = frameWidth / 2;
        hitWidth = frameWidth + horizontalMargin / 2;
        hitHalfWidth = hitWidth / 2;
    }

    protected final void updateHeight(int topMargin) {
        frameHeight = image.getFrameHeight(getFrameCode());
        halfFrameHeight = frameHeight / 2;
        // A margin taller than the frame is ignored. Frame height 30 with margin 6 gives hitTop
        // 24, while margin 40 gives 30.
        if (topMargin > frameHeight) {
            topMargin = 0;
        }
        hitTop = frameHeight - topMargin;
        hitHalfHeight = hitTop / 2;
    }

    /**
     * The target is a top-left-anchored rectangle. This sprite's box spans x ± hitHalfWidth and
     * hitTop above y, or hitHalfHeight either side of y when the last draw used VCENTER.
     * Comparisons are strict, so boxes that only touch at an edge still count as overlapping.
     */
    public final boolean intersectsRect(int targetX, int targetY, int targetWidth, int targetHeight) {
        int myLeft = this.x - this.hitHalfWidth;
        int myRight = this.x + this.hitHalfWidth;
        int myTop = this.y - this.hitTop;
        int myBottom = this.y;

        if ((this.drawFlags & Graphics.VCENTER) == Graphics.VCENTER) {
            myTop = this.y - this.hitHalfHeight;
            myBottom = this.y + this.hitHalfHeight;
        }

        int otherLeft = targetX;
        int otherRight = targetX + targetWidth;
        int otherTop = targetY;
        int otherBottom = targetY + targetHeight;

        // No overlap if one box lies wholly to one side of the other on either axis.
        if (myLeft > otherRight || myRight < otherLeft || myTop > otherBottom || myBottom < otherTop) {
            return false;
        }

        // Rejects when, on either axis, neither of this box's edges falls inside the other's span
        // and this box does not enclose that span.
        if ((((myLeft < otherLeft || myLeft > otherRight)
                && (myRight < otherLeft || myRight > otherRight)
                && (myLeft > otherLeft || myRight < otherRight))
                || ((myTop < otherTop || myTop > otherBottom)
                && (myBottom < otherTop || myBottom > otherBottom)
                && (myTop > otherTop || myBottom < otherBottom)))) {
            return false;
        }
        return true;
    }

    /**
     * Same test as intersectsRect, except the target's box is built from its own position, hit
     * sizes and anchor flags.
     */
    public final boolean collidesWith(Sprite target) {
        int myLeft = this.x - this.hitHalfWidth;
        int myRight = this.x + this.hitHalfWidth;
        int myTop = this.y - this.hitTop;
        int myBottom = this.y;

        if ((this.drawFlags & Graphics.VCENTER) == Graphics.VCENTER) {
            myTop = this.y - this.hitHalfHeight;
            myBottom = this.y + this.hitHalfHeight;
        }

        int otherLeft = target.x - target.hitHalfWidth;
        int otherRight = target.x + target.hitHalfWidth;
        int otherTop = target.y - target.hitTop;
        int otherBottom = target.y;

        if ((target.drawFlags & Graphics.VCENTER) == Graphics.VCENTER) {
            otherTop = target.y - target.hitHalfHeight;
            otherBottom = target.y + target.hitHalfHeight;
        }

        if (myLeft > otherRight || myRight < otherLeft || myTop > otherBottom || myBottom < otherTop) {
            return false;
        }

        if ((((myLeft < otherLeft || myLeft > otherRight)
                && (myRight < otherLeft || myRight > otherRight)
                && (myLeft > otherLeft || myRight < otherRight))
                || ((myTop < otherTop || myTop > otherBottom)
                && (myBottom < otherTop || myBottom > otherBottom)
                && (myTop > otherTop || myBottom < otherBottom)))) {
            return false;
        }
        return true;
    }

    /**
     * frames must be set. Stepping past the last frame wraps to 0 and raises frameDone; with four
     * frames, index 3 goes to 0 with frameDone true.
     */
    public final void nextFrame() {
        this.frameIndex = this.frameIndex + 1;
        if (this.frameIndex < this.frames[this.animId].length) {
            this.frameDone = false;
        } else {
            this.frameDone = true;
            this.frameIndex = 0;
        }
    }

    /**
     * Resets only when the animation changes, so calling it every tick with the same id does not
     * restart it.
     */
    public final void setAnimation(int animId) {
        if (this.animId != animId) {
            this.animId = animId;
            this.frameIndex = 0;
            this.frameDone = false;
        }
    }

    /**
     * Horizontal extent is x ± halfFrameWidth and vertical extent is y to y + halfFrameHeight.
     * With strict comparisons, a sprite only touching a clip edge is not visible.
     */
    public final boolean isVisibleIn(int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int right = this.x + this.halfFrameWidth;
        int left = this.x - this.halfFrameWidth;
        int bottom = this.y + this.halfFrameHeight;
        int top = this.y;

        if (right > clipLeft && left < clipRight && bottom > clipTop && top < clipBottom) {
            return true;
        }
        return false;
    }

    /**
     * Negated codes are returned as their absolute value, and 0 is returned when no frames are
     * loaded.
     */
    public final int getFrameCode() {
        if (this.frames == null) {
            return 0;
        }
        int frameCode = this.frames[this.animId][this.frameIndex];
        if (this.frames[this.animId][this.frameIndex] < 0) {
            frameCode = -this.frames[this.animId][this.frameIndex];
        }
        return frameCode;
    }

    /**
     * Re-measures after advancing because frame size is looked up per frame code.
     */
    public final void update() {
        nextFrame();
        setSize(hitMarginX, hitMarginTop);
    }

    /**
     * The offset arguments are unused. Anchoring bottom-centre here also makes later collision
     * tests bottom-anchored.
     */
    public final void draw(Graphics g, int offset1, int offset2) {
        this.drawFlags = Graphics.BOTTOM | Graphics.HCENTER;
        drawAt(g);
    }

    public final void drawWithFlags(Graphics g, int unused1, int unused2, int flags) {
        this.drawFlags = flags;
        drawAt(g);
    }

    private void drawAt(Graphics g) {
        int drawX = this.x - Scenery.scrollX;
        int drawY = this.y - Scenery.scrollY;
        int frameCode = getFrameCode();
        image.drawFrame(g, frameCode, drawX, drawY, drawFlags, transform);
    }
}
