/*
 * Short-lived visual effect tied to an origin Sprite. It is drawn either as a trail of line
 * segments (state 1) or as a burst of single particles (states 3 and 4). The constructor's mode
 * decides which arrays initMode allocates: mode 1 the trail arrays, mode 2 the particle arrays.
 * start or startWithMode then picks the state and init resets it. tick advances it once per frame
 * until running goes false, and render draws it clipped horizontally to the scenery's
 * waterLeft..seaRight band.
 */
import javax.microedition.lcdui.Graphics;

public final class SparkEffect extends GameEntity {

    /**
     * Amount prevTrailY[0] shrinks per tick. It starts at 1 and grows by one each tick after the
     * origin stops, so the trail drains faster and faster.
     */
    private int idleTicks;
    public boolean running;
    private int mode;
    private int state;
    private int color;
    private Sprite origin;
    /**
     * Index of the newest trail slot, 0 to 9; slots 0..count are live.
     */
    private int count;
    private int lastX;
    private int[] trailX;
    private int[] trailY;
    private int[] prevTrailX;
    private int[] prevTrailY;
    private int sparkColor = 12116728;
    private int trailColor = 5354470;
    /**
     * Used only by the trail state: true while the origin moves, after which the newest slot stops
     * following it.
     */
    private boolean active;
    private int lifetime;
    private int particleCount;
    private int driftTicks;
    private int speed;
    private int[] particleX;
    private int[] particleY;
    private int[] velX;
    private int[] velY;

    /**
     * The mode passed here must match the state started later: state 1 reads the mode 1 arrays,
     * and states 3 and 4 read the mode 2 arrays.
     */
    public SparkEffect(Scenery parent, int mode) throws Exception {
        this.mode = mode;
        initMode();
        this.screen = parent;
    }

    private void initMode() throws Exception {
        switch (this.mode) {
            case 1:
                initTrail();
                break;
            case 2:
                initSparks();
                break;
        }
    }

    private void initTrail() throws Exception {
        this.trailX = new int[10];
        this.trailY = new int[10];
        this.prevTrailX = new int[10];
        this.prevTrailY = new int[10];
    }

    private void initSparks() throws Exception {
        this.particleX = new int[10];
        this.particleY = new int[10];
        this.velX = new int[10];
        this.velY = new int[10];
    }

    public final void start(Sprite origin) throws Exception {
        this.origin = origin;
        this.state = 1;
        init();
    }

    /**
     * start always picks state 1, so states 3 and 4 are reached only through this method, which
     * also sets particleCount.
     */
    public final void startWithMode(Sprite origin, int mode) throws Exception {
        this.origin = origin;
        this.state = mode;
        this.particleCount = 10;
        // Caps the count at the ten slots initSparks allocates.
        if (this.particleCount > 10) {
            this.particleCount = 10;
        }
        init();
    }

    /**
     * State 1 clears all four trail arrays and seeds slot 0 with the origin's position. States 3
     * and 4 place every particle at one point near the origin, give each a random velocity of -3
     * to 3 per axis, and differ only in drift time (70 or 45) and colour. Every state then sets
     * running and the inherited motion fields.
     */
    public final void init() throws Exception {
        switch (this.state) {
            case 1:
                this.count = 0;
                this.lastX = this.origin.x;
                this.active = true;
                this.idleTicks = 1;
                fillArray(this.trailX, 0);
                fillArray(this.trailY, 0);
                fillArray(this.prevTrailX, 0);
                fillArray(this.prevTrailY, 0);
                recordTrail(this.count);
                break;
            case 3:
                this.lifetime = 500;
                this.driftTicks = 70;
                this.active = true;
                // The jitter of up to 5 pixels is evaluated once per axis, so all particles start
                // on the same pixel.
                fillArray(this.particleX, this.origin.x + Util.randomRange(-5, 5));
                fillArray(this.particleY, this.origin.y + Util.randomRange(-5, 5));
                this.speed = 3;
                for (int i = 0; i < this.particleCount; i++) {
                    this.velX[i] = Util.randomRange(-this.speed, this.speed);
                    this.velY[i] = Util.randomRange(-this.speed, this.speed);
                }
                this.color = 16777215;
                break;
            case 4:
                this.lifetime = 500;
                this.driftTicks = 45;
                this.active = true;
                fillArray(this.particleX, this.origin.x + Util.randomRange(-5, 5));
                fillArray(this.particleY, this.origin.y + Util.randomRange(-5, 5));
                this.speed = 3;
                for (int i = 0; i < this.particleCount; i++) {
                    this.velX[i] = Util.randomRange(-this.speed, this.speed);
                    this.velY[i] = Util.randomRange(-this.speed, this.speed);
                }
                this.color = 197379;
                break;
        }

        this.running = true;
        this.accel = 1;
        this.baseAccel = this.accel;
        this.currentSpeed = 1;
        this.decel = 0;
    }

    /**
     * Stores the origin position in both the current and previous arrays, so a new segment starts
     * with zero length.
     */
    private void recordTrail(int slot) {
        this.trailX[slot] = this.origin.x;
        this.trailY[slot] = this.origin.y;
        this.prevTrailX[slot] = this.origin.x;
        this.prevTrailY[slot] = this.origin.y;
    }

    public final void release() {
    }

    private void fillArray(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    /**
     * Moves slots 1..count down by one and zeroes slot count, dropping the oldest entry without
     * changing count. For example, with count 2, [a,b,c] becomes [b,c,0].
     */
    private void shiftTrail(int[] trail) {
        for (int i = 0; i < this.count; i++) {
            trail[i] = trail[i + 1];
        }
        trail[this.count] = 0;
    }

    public final void tick() throws Exception {
        switch (this.state) {
            case 1:
                // Once the origin stops, the newest slot no longer tracks its y or x, and
                // idleTicks starts growing.
                if (!this.origin.moving) {
                    this.active = false;
                }
                if (this.active) {
                    this.trailY[this.count] = this.origin.y;
                } else {
                    this.idleTicks++;
                }
                // A new segment opens whenever the origin's x changed since the last tick. With
                // all ten slots used, the oldest is shifted out and count stays at 9.
                if (this.lastX != this.origin.x) {
                    if (this.count < 9) {
                        this.count++;
                    } else {
                        shiftTrail(this.trailX);
                        shiftTrail(this.trailY);
                        shiftTrail(this.prevTrailX);
                        shiftTrail(this.prevTrailY);
                    }
                    recordTrail(this.count);
                }
                if (this.active) {
                    this.trailX[this.count] = this.origin.x;
                }

                // The oldest segment's previous end moves up by idleTicks each tick. With
                // prevTrailY[0] at 100, trailY[0] at 80 and idleTicks 1, the two meet after 20
                // ticks.
                this.prevTrailY[0] = this.prevTrailY[0] - this.idleTicks;

                // A fully shrunk oldest segment is dropped; if it was the only one, the effect
                // ends.
                if (this.prevTrailY[0] <= this.trailY[0]) {
                    if (this.count == 0) {
                        this.running = false;
                    } else {
                        shiftTrail(this.trailX);
                        shiftTrail(this.trailY);
                        shiftTrail(this.prevTrailX);
                        shiftTrail(this.prevTrailY);
                        if (this.count > 0) {
                            this.count--;
                        }
                    }
                }
                // Remembered so the next tick can tell whether the origin moved horizontally.
                this.lastX = this.trailX[this.count];
                break;
            case 3:
                // lifetime and driftTicks fall once per particle, not once per tick. With ten
                // particles, lifetime 500 lasts 50 ticks and a drift of 70 lasts 7 ticks.
                for (int i = 0; i < this.particleCount; i++) {
                    this.lifetime--;
                    // Also ends once the effect's own inherited y is above screen.seaTop.
                    if (this.lifetime <= 0 || this.y < this.screen.seaTop) {
                        this.running = false;
                    }
                    if (this.driftTicks > 0) {
                        this.driftTicks--;
                        this.particleX[i] += this.velX[i];
                        this.particleY[i] += this.velY[i];
                    } else {
                        this.particleX[i] += Util.randomRange(-1, 1);
                        this.particleY[i] -= Util.randomRange(0, 1);
                    }
                }
                break;
            case 4:
                for (int i = 0; i < this.particleCount; i++) {
                    this.lifetime--;
                    if (this.lifetime <= 0 || this.y < this.screen.seaTop) {
                        this.running = false;
                    }
                    // A drift of 45 runs out midway through the fifth tick, so in that tick only
                    // the first five particles move by velocity.
                    if (this.driftTicks > 0) {
                        this.driftTicks--;
                        this.particleX[i] += this.velX[i];
                        this.particleY[i] += this.velY[i];
                    } else {
                        this.particleX[i] += Util.randomRange(-1, 1);
                        this.particleY[i] += Util.randomRange(0, 1);
                    }
                }
                break;
        }
    }

    public final void render(Graphics g) {
        switch (this.state) {
            case 1:
                // Each live slot is drawn as a line from its current end to its previous end. It
                // gets one or two spark pixels placed within 2 pixels horizontally and between the
                // two y values, but only when trailY lies above prevTrailY.
                for (int i = 0; i <= this.count; i++) {
                    if (this.trailX[i] > this.screen.waterLeft && this.trailX[i] < this.screen.seaRight) {
                        g.setColor(this.trailColor);
                        g.drawLine(this.trailX[i], this.trailY[i], this.prevTrailX[i], this.prevTrailY[i]);
                        int d = Util.randomRange(0, 1);
                        g.setColor(this.sparkColor);
                        for (int j = 0; j <= d; j++) {
                            if (this.trailY[i] < this.prevTrailY[i]) {
                                g.fillRect(Util.randomRange(-2, 2) + this.trailX[i], Util.randomRange(this.trailY[i], this.prevTrailY[i]), 1, 1);
                            }
                        }
                    }
                }
                break;
            case 3:
                g.setColor(this.color);
                for (int i = 0; i < this.particleCount; i++) {
                    // Particles outside the waterLeft..seaRight band are skipped; both bounds are
                    // exclusive.
                    if (this.particleX[i] > this.screen.waterLeft && this.particleX[i] < this.screen.seaRight) {
                        g.fillRect(this.particleX[i], this.particleY[i], 1, 1);
                    }
                }
                break;
            case 4:
                g.setColor(this.color);
                for (int i = 0; i < this.particleCount; i++) {
                    if (this.particleX[i] > this.screen.waterLeft && this.particleX[i] < this.screen.seaRight) {
                        // Each particle is a short dash whose right end jitters up or down by one
                        // pixel.
                        g.drawLine(this.particleX[i], this.particleY[i], this.particleX[i] + 1, this.particleY[i] + Util.randomRange(-1, 1));
                    }
                }
                break;
        }
    }
}
