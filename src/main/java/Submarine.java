/*
 * Runs an enemy submarine, whose variant fixes its look, health, speed, fire rate and reload.
 * configure stores the spawn side, lane and variant, derives a kind from the variant and calls
 * init, which places the hull just outside the water area on the spawn side at the height of its
 * lane. Each tick refreshes the hit box, handles the hit flash and the sinking timer, moves, picks
 * an aim point, may fire, counts down the reload and the evasion timer, and turns back at the far
 * edge. A hit adds to GameMain.score, and the last hit sinks the hull and frees its lane in the
 * Scenery. Kind 2 submarines draw a health bar and fire a mix of two projectile types.
 */
import javax.microedition.lcdui.Graphics;

public final class Submarine extends GameEntity
{
    public Submarine(Scenery scenery) throws Exception
    {
        loadModel();
        screen = scenery;
    }

    private void loadModel() throws Exception
    {
        image = loadImage("submarines.lmb", null);
    }

    // Sets the submarine's spawn side, lane and variant
    public final void configure(int dir, int lane, int type) throws Exception
    {
        spawnSide = dir;
        this.lane = lane;
        variant = type;
        // Moves the state off 1, so that the guard in setState does not block the setState(0) that
        // init makes.
        state = 3;
        classifyKind();
        init();
    }

    public final void init() throws Exception
    {
        super.init();

        // fireChance is a percentage checked against randomRange(0, 100) on every tick. Variant 1
        // has a chance of -1, below the lower bound of that roll, and it drops an item when sunk.
        switch (variant)
        {
            case 1:
            {
                frames = variantFrames1;
                fireChance = -1;
                health = 1;
                baseSpeed = 1;
                break;
            }
            case 2:
            {
                frames = variantFrames2;
                fireChance = 1;
                health = 1;
                baseSpeed = 4;
                cooldownMax = 5;
                break;
            }
            case 3:
            {
                frames = variantFrames3;
                fireChance = 3;
                health = 1;
                baseSpeed = 3;
                cooldownMax = 5;
                break;
            }
            case 4:
            {
                frames = variantFrames4;
                fireChance = 5;
                health = 1;
                baseSpeed = 2;
                cooldownMax = 4;
                break;
            }
            case 5:
            {
                frames = variantFrames5;
                fireChance = 60;
                health = 10;
                baseSpeed = 3;
                cooldownMax = 4;
                break;
            }
            case 6:
            {
                frames = variantFrames6;
                fireChance = 100;
                health = 25;
                baseSpeed = 1;
                cooldownMax = 2;
                break;
            }
            case 7:
            {
                frames = variantFrames7;
                fireChance = 80;
                health = 15;
                baseSpeed = 8;
                cooldownMax = 3;
                break;
            }
            case 8:
            {
                frames = variantFrames8;
                fireChance = 100;
                health = 20;
                baseSpeed = 10;
                cooldownMax = 3;
                break;
            }
            case 9:
            {
                frames = variantFrames9;
                fireChance = 10;
                health = 1;
                baseSpeed = 10;
                cooldownMax = 4;
                break;
            }
        }

        moving = true;
        evading = false;
        evadeTimer = 0;
        velocityY = 0;
        facing = 2;
        targetDir = facing;
        healthLeft = health;
        // Must run before setState(0), which copies topSpeed into targetSpeed. Deeper lanes add
        // speed: variant 4 (base 2) in lane 5 gets 2 + 5/2 = 4.
        computeTopSpeed();
        baseAccel = 1;
        accel = baseAccel;
        decel = 1;
        currentSpeed = 0;
        startX = screen.waterLeft;
        endX = screen.waterLeft + screen.areaWidth;
        setState(0);
        // The hit box's top margin is half the frame height, so setState(0) runs first to pick the
        // animation frame that getFrameCode reads.
        hitMarginTop = image.getFrameHeight(getFrameCode()) / 2;
        setSize(0, hitMarginTop);
        cooldown = 0;
        canFire = true;

        // The hull starts just past the water edge on its spawn side, 0 to 50 pixels further out,
        // and faces inward; with startX 0, hitHalfWidth 16 and a roll of 30 it starts at x = -46.
        int spawnX = Util.randomRange(0, 50);
        if (spawnSide == 1)
        {
            x = startX - hitHalfWidth - spawnX;
            facing = 2;
        }
        else
        {
            x = endX + hitHalfWidth + spawnX;
            facing = 1;
        }

        targetDir = facing;
        // Counts the ticks a sinking hull stays in play; updateState counts it down.
        lifetime = 20;
        // Lanes are counted upward from the bottom of the sea area: with seaTop 40, areaHeight 200
        // and laneHeight 20, lane 3 sits at y = 180.
        y = screen.seaTop + screen.areaHeight - lane * screen.laneHeight;
    }

    // Releases the resources
    public final void release()
    {
        super.release();

        if (image != null)
        {
            image = null;
        }

        if (target != null)
        {
            target = null;
        }

        if (screen != null)
        {
            screen = null;
        }
    }

    // Derives the kind from the variant
    private void classifyKind()
    {
        // Variants 5 to 8 are kind 2, which has a health bar and mixed fire, and variants 2 to 4
        // are kind 3. Every other value, including 1 and 9, is kind 1.
        if (variant == 5 || variant == 6 || variant == 7 || variant == 8)
        {
            kind = 2;
        }
        else
        if (variant == 2 || variant == 3 || variant == 4)
        {
            kind = 3;
        }
        else
        {
            kind = 1;
        }
    }

    // Sets the state and does what it sets off
    public final void setState(int newState) throws Exception
    {
        if (state == 1)
        {
            return;
        }

        switch (newState)
        {
            case 0:
            {
                state = 0;
                setAnimation(0);
                targetSpeed = topSpeed;
                accel = baseAccel;
                break;
            }
            case 1:
            {
                state = 1;
                // A sunk hull drops 3 pixels per tick, while move() keeps it drifting sideways at
                // half speed.
                velocityY = 3;
                setAnimation(1);

                if (variant == 1)
                {
                    screen.addItem(x, y);
                }

                screen.addExplosion(x, y, 2);
                break;
            }
            case 2:
            {
                // Every hit scores 125, whether or not it destroys the hull; state 2 lasts until
                // its animation finishes.
                GameMain.score += 125;
                healthLeft--;

                if (healthLeft > 0)
                {
                    state = 2;
                }
                else
                {
                    setState(1);
                    // Frees the lane only on destruction, at an index offset by the Scenery's
                    // reservedSlots.
                    screen.laneUsed[lane - screen.reservedSlots] = false;
                }
                break;
            }
        }
    }

    // Computes the top speed from the variant and the lane
    private void computeTopSpeed()
    {
        topSpeed = baseSpeed + lane / 2;
    }

    // Turns around when the submarine passes the edge
    private void turnAroundAtEdge()
    {
        int margin = 0;

        // The turn is ordered only once the whole hull is past the edge it is heading toward. A
        // hull that has just spawned faces away from its own side, so neither test fires for it.
        if ((x + hitHalfWidth < screen.waterLeft + margin - Scenery.scrollX && facing == 1)
                || (x - hitHalfWidth > Scenery.scrollX + screen.seaRight - margin && facing == 2))
        {
            targetDir = reverseDirection(facing);
        }
    }

    // Computes the point the submarine fires from
    private void computeAimPoint()
    {
        // Facing right, the shot leaves from a random point on the front half of the right side;
        // facing left, it leaves from the left edge. Either way it starts 1.5 half-heights above
        // y, so y - 12 when hitHalfHeight is 8.
        if (facing == 2)
        {
            aimX = Util.randomRange(x + hitHalfWidth / 2, x + hitHalfWidth);
            aimY = y - hitHalfHeight - hitHalfHeight / 2;
        }
        else if (facing == 1)
        {
            aimX = x - hitHalfWidth;
            aimY = y - hitHalfHeight - hitHalfHeight / 2;
        }
    }

    // Updates the state
    private void updateState() throws Exception
    {
        // Returns to normal running once the hit animation's frame has finished.
        if (state == 2 && frameDone)
        {
            setState(0);
            return;
        }

        if (state == 1)
        {
            // A sinking kind 2 submarine adds an explosion at a random spot every other frame
            if (kind == 2 && screen.frameCount % 2 == 0)
            {
                screen.addExplosion(x + Util.randomRange(-hitHalfWidth, hitHalfWidth), y, 2);
            }

            // The post-decrement checks the old value, so moving goes false on the 22nd sinking
            // tick when lifetime starts at 20.
            if (lifetime-- < 0)
            {
                moving = false;
                return;
            }
        }
    }

    // Updates the position and the animation
    protected final void move()
    {
        int nx;
        int ny;

        if (!isSinking())
        {
            // When turning, slow down, then face the other way
            if (facing != targetDir)
            {
                // Same turning rule as the player's ship: brake below zero, then flip, keeping the
                // leftover speed.
                currentSpeed -= decel;
                if (currentSpeed < 0)
                {
                    currentSpeed = Math.abs(currentSpeed);
                    facing = targetDir;
                    setAnimation(0);
                }
            }
            else
            {
                if (currentSpeed < targetSpeed)
                {
                    if (currentSpeed + accel > targetSpeed)
                    {
                        currentSpeed = targetSpeed;
                    }
                    else
                    {
                        currentSpeed += accel;
                    }
                }
                else if (currentSpeed > targetSpeed)
                {
                    if (currentSpeed - decel < targetSpeed)
                    {
                        currentSpeed = targetSpeed;
                    }
                    else
                    {
                        currentSpeed -= decel;
                    }
                }
            }

            if (currentSpeed > 20)
            {
                currentSpeed = 20;
            }

            switch (facing)
            {
                case 1:
                    velocityX = -currentSpeed;
                    break;
                case 2:
                    velocityX = currentSpeed;
                    break;
            }

            nx = x + velocityX;
        }
        else
        {
            // Otherwise drift sideways at half speed
            switch (facing)
            {
                case 1:
                    // Integer halving, so a speed of 3 drifts 1 pixel per tick.
                    velocityX = -currentSpeed / 2;
                    break;
                case 2:
                    velocityX = currentSpeed / 2;
                    break;
            }

            nx = x + velocityX;
        }

        ny = y + velocityY;
        x = nx;
        y = ny;
    }

    // Tries to fire
    private void tryFire() throws Exception
    {
        if (kind == 2)
        {
            // Kind 2 fires from anywhere along its hull, replacing the x that computeAimPoint
            // chose.
            aimX = x + Util.randomRange(-hitHalfWidth, hitHalfWidth);
        }

        // Fires only when the aim point lies strictly inside the water span, the gun is ready and
        // the hull is not sinking.
        if (canFire && !isSinking() && aimX > screen.waterLeft && aimX < screen.seaRight)
        {
            int r = Util.randomRange(0, 100);

            if (r < fireChance)
            {
                if (kind != 2)
                {
                    screen.addProjectile(aimX, aimY, 3);
                }
                else
                {
                    // Kind 2 picks projectile 4 on a roll below 40 and projectile 3 otherwise.
                    int a = Util.randomRange(0, 100);
                    if (a < 40)
                    {
                        screen.addProjectile(aimX, aimY, 4);
                    }
                    else
                    {
                        screen.addProjectile(aimX, aimY, 3);
                    }
                }

                canFire = false;
                cooldown = 0;
            }
        }
    }

    // Updates the firing cooldown
    private void tickCooldown()
    {
        // tick calls this only while the gun is empty, including on the tick of the shot. It
        // counts up to cooldownMax and rearms on the following call.
        if (cooldown < cooldownMax)
        {
            cooldown++;
        }
        else
        {
            cooldown = 0;
            canFire = true;
        }
    }

    // Counts down the evasion
    private void tickEvade()
    {
        // The post-increment checks the old value, so evasion ends on the 12th call. This class
        // only ever clears the flag.
        if (evadeTimer++ > 10)
        {
            evading = false;
            evadeTimer = 0;
        }
    }

    // Draws a kind 2 submarine's health bar
    private void drawHealthBar(Graphics g)
    {
        // Draws a bar in the bottom-right corner whose red part is scaled to the health left: with
        // a full width of 100 and 5 of 10 health, 50 pixels are filled. Kind 2 health is at least
        // 10, so the division never sees zero.
        int fullWidth = GameCanvas.halfWidth - 5;
        int fullHeight = 1;
        int startY = GameCanvas.height - 5;
        int startX = GameCanvas.width - fullWidth - 5;
        int filledWidth = fullWidth * healthLeft / health;

        g.setColor(10, 10, 10);
        // A dark one-pixel outline surrounds the fill area.
        g.drawRect(startX - 1, startY - 1, fullWidth + 1, fullHeight + 1);
        g.setColor(255, 0, 0);
        g.fillRect(startX, startY, filledWidth, fullHeight);
    }

    // The whole update of one tick
    public final void tick() throws Exception
    {
        // Refreshes the hit box first, so that firing, turning and any collision checks use this
        // tick's size.
        setSize(0, hitMarginTop);
        updateState();
        move();
        computeAimPoint();
        tryFire();

        if (!canFire)
        {
            tickCooldown();
        }

        if (evading)
        {
            tickEvade();
        }

        // Turning is decided after the move, so it uses the position the hull has just reached.
        turnAroundAtEdge();
        updateDirection();
    }

    // Draws the submarine, with a health bar for kind 2
    public final void draw(Graphics g)
    {
        if (kind == 2)
        {
            drawHealthBar(g);
        }

        draw(g, x, y);
    }

    public int kind;
    public int variant;
    public boolean evading;
    /**
     * The direction to turn toward; move() flips facing to it once braking takes the speed below
     * zero.
     */
    public int targetDir;

    private int cooldown;
    private int cooldownMax;
    private int lifetime;
    private int spawnSide;
    private int lane;
    private int startX;
    private int endX;
    private int baseSpeed;
    private int fireChance;
    private int aimX;
    private int aimY;
    private boolean canFire;
    private int evadeTimer;

    /**
     * Row 0 is the running frame and row 1 the sinking frame; variants 5 to 8 show the same frame
     * in both.
     */
    private static final byte[][] variantFrames1 = {{0}, {1}};
    private static final byte[][] variantFrames2 = {{12}, {13}};
    private static final byte[][] variantFrames3 = {{10}, {11}};
    private static final byte[][] variantFrames4 = {{8}, {9}};
    private static final byte[][] variantFrames5 = {{2}, {2}};
    private static final byte[][] variantFrames6 = {{3}, {3}};
    private static final byte[][] variantFrames7 = {{4}, {4}};
    private static final byte[][] variantFrames8 = {{5}, {5}};
    private static final byte[][] variantFrames9 = {{6}, {7}};
}
