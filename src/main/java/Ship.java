/*
 * Runs the player's ship: spawning, movement, firing and what happens when it is hit. The
 * constructor loads the image and keeps the Scenery, and spawnAt then init reset every tuning
 * value and leave the ship idle in state 3. Callers drive it through setState (0 speeds up, 4
 * brakes, 5/6/7 fire, 2 is a hit) and applyPowerUp, while tick runs once per frame and advances
 * every timer before moving and clamping the ship. Lives, heavy charges and spread charges are
 * static counters on GameMain, which this class reads and caps. State 1 (sinking) is final:
 * setState ignores every later request.
 */
import javax.microedition.lcdui.Graphics;

public final class Ship extends GameEntity
{
    public Ship(Scenery scenery) throws Exception
    {
        loadModel();
        screen = scenery;
    }

    private void loadModel() throws Exception
    {
        // Allocates 29 slot flags and clears each one to false.
        occupiedSlots = new boolean[29];
        for (int i = 0; i < occupiedSlots.length; i++)
        {
            occupiedSlots[i] = false;
        }

        image = loadImage("ship.lmb", null);
    }

    // Places the ship at the given position
    public final void spawnAt(int cx, int cy) throws Exception
    {
        // The ship is drawn 3 pixels below the requested y, because y grows downward on the
        // canvas.
        verticalOffset = 3;
        x = cx;
        y = cy + verticalOffset;
        init();
    }

    public final void init() throws Exception
    {
        super.init();

        facing = 2;
        targetDir = facing;
        topSpeed = 4;
        baseAccel = 1;
        accel = baseAccel;
        baseDecel = 1;
        decel = baseDecel;
        currentSpeed = 0;
        // Shielded values are the base values plus 5, giving a top speed of 9, an acceleration of
        // 6 and a braking rate of 6.
        shieldTopSpeed = topSpeed + 5;
        shieldAccel = baseAccel + 5;
        shieldDecel = decel + 5;
        sinkDuration = 15;
        sinkTicks = sinkDuration;
        recoveryDuration = 30;
        recoveryTicks = 0;
        sinking = false;
        moving = true;
        recovering = false;
        cooldownCount = 0;
        cooldownBase = 15;
        cooldownMax = cooldownBase;
        boostDuration = 150;
        boostTicks = boostDuration;
        boosting = false;
        shieldDuration = 150;
        shieldTicks = shieldDuration;
        shielded = false;
        ready = true;
        // This second assignment is the one that holds, so recovery lasts for a count of 20.
        recoveryDuration = 20;
        spreadCount = 7;
        burstCount = 7;
        maxShips = 10;
        maxSpreadCharges = 35;

        // Frame rows are indexed by the number passed to setAnimation: row 0 is the single resting
        // frame, row 1 is the 16-step sinking sequence and row 2 is the recovery sequence, which
        // alternates frames 0 and 12.
        frames = new byte[][]{{0}, {1, 2, 3, 4, 5, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11}, {0, 0, 12, 12}};
        // Starts at rest, with speed cleared and animation 0 showing.
        setState(3);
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

    // Sets the state and does what it sets off
    public final void setState(int newState) throws Exception
    {
        // Once the ship is sinking, every command is dropped, including further hits.
        if (state == 1)
        {
            return;
        }

        switch (newState)
        {
            case 0:
            {
                // Only sets the goal speed and the rate; move() then raises currentSpeed step by
                // step each tick.
                if (shielded)
                {
                    targetSpeed = shieldTopSpeed;
                    accel = shieldAccel;
                }
                else
                {
                    targetSpeed = topSpeed;
                    accel = baseAccel;
                }
                state = 0;
                break;
            }
            case 1:
            {
                resetMotion();
                sinking = true;
                exitState = state = 1;
                setAnimation(1);

                // Spreads burstCount explosions across the hull at integer spacing, starting from
                // the left edge; with hitWidth 42 and 7 explosions the spacing is 6, so they fall
                // at x-21, x-15 and so on up to x+15.
                int spacing = hitWidth / burstCount;
                int px = x - hitHalfWidth;
                int py = y;

                for (int i = 0; i < burstCount; i++)
                {
                    screen.addExplosion(px, py, 1);
                    px += spacing;
                }
                break;
            }
            case 2:
            {
                // A hit that lands during recovery is ignored, which gives the ship a short window
                // where it cannot be hurt.
                if (recovering)
                {
                    return;
                }

                // Costs one life; when the count reaches 0 it is pinned at 0 and the ship sinks.
                GameMain.ships--;
                if (GameMain.ships > 0)
                {
                    Util.vibrate(200);
                    recovering = true;
                    setAnimation(2);
                }
                else
                {
                    Util.vibrate(1000);
                    GameMain.ships = 0;
                    setState(1);
                }
                break;
            }
            case 3:
            {
                resetMotion();
                if (!recovering)
                {
                    setAnimation(0);
                }

                state = 3;
                break;
            }
            case 4:
            {
                // Brakes toward a standstill, using the stronger shielded rate while the shield is
                // up.
                if (shielded)
                {
                    targetSpeed = 0;
                    accel = shieldDecel;
                }
                else
                {
                    targetSpeed = 0;
                    accel = decel;
                }
                state = 4;
                break;
            }
            case 5:
            {
                // Firing is blocked until tickBoostAndReload sets ready again.
                if (!ready)
                {
                    return;
                }

                int px = 0;

                // While boosting, each shot leaves from a random point within the hull's
                // half-width.
                if (boosting)
                {
                    px = Util.randomRange(-hitHalfWidth, hitHalfWidth);
                }

                screen.addProjectile(x + px, y, 1);
                ready = false;
                cooldownCount = 0;
                break;
            }
            case 6:
            {
                // The counter is decremented before the check: with 1 charge it drops to 0 and
                // fires, and with 0 charges it drops to -1, nothing fires and it is set back to 0.
                GameMain.heavyCharges--;
                if (GameMain.heavyCharges > -1)
                {
                    screen.addProjectile(x, y, 2);
                }
                else
                {
                    GameMain.heavyCharges = 0;
                }
                break;
            }
            case 7:
            {
                GameMain.spreadCharges--;
                if (GameMain.spreadCharges > -1)
                {
                    // Lays spreadCount shots across the hull, spaced the same way as the sinking
                    // burst.
                    int spacing = hitWidth / spreadCount;
                    int px = x - hitHalfWidth;
                    int py = y;

                    for (int i = 0; i < spreadCount; i++)
                    {
                        screen.addProjectile(px, py, 5);
                        px += spacing;
                    }
                }
                else
                {
                    GameMain.spreadCharges = 0;
                }
                break;
            }
        }
    }

    // Keeps the ship within the screen
    private void clampToScreen()
    {
        // The margin is negative, so the hull may hang past either side by half its half-width;
        // with hitHalfWidth 20 its left edge may reach 10 pixels beyond waterLeft. Touching a
        // limit also stops the ship.
        int margin = -hitHalfWidth / 2;

        if (x - hitHalfWidth < screen.waterLeft + margin + Scenery.scrollX)
        {
            x = screen.waterLeft + margin + Scenery.scrollX + hitHalfWidth;
            currentSpeed = 0;
        }
        else
        {
            if (x + hitHalfWidth > Scenery.scrollX + screen.seaRight - margin)
            {
                x = Scenery.scrollX + screen.seaRight - margin - hitHalfWidth;
                currentSpeed = 0;
            }
        }
    }

    // Applies a collected item's effect
    public final void applyPowerUp(int type)
    {
        switch (type)
        {
            case 1:
            {
                GameMain.heavyCharges++;
                break;
            }
            case 2:
            {
                // Collecting a boost again only renews its timer; the early return keeps
                // cooldownMax from being divided a second time.
                boostTicks = boostDuration;
                if (boosting)
                {
                    return;
                }

                boosting = true;
                // Cuts the reload time from 15 to 3.
                cooldownMax /= 4;
                break;
            }
            case 3:
            {
                // The shield's speed and rates take effect at once, whatever the ship is doing.
                shielded = true;
                shieldTicks = shieldDuration;
                accel = shieldAccel;
                targetSpeed = shieldTopSpeed;
                decel = shieldDecel;
                break;
            }
            case 4:
            {
                // Adds 5 spread charges, capped at 35.
                GameMain.spreadCharges += 5;
                if (GameMain.spreadCharges >= maxSpreadCharges)
                {
                    GameMain.spreadCharges = maxSpreadCharges;
                }
                break;
            }
            case 5:
            {
                // Adds a life, capped at maxShips.
                GameMain.ships++;
                if (GameMain.ships >= maxShips)
                {
                    GameMain.ships = maxShips;
                    return;
                }
                break;
            }
        }
    }

    private void tickRecovery()
    {
        // Counts recoveryTicks up to recoveryDuration and ends recovery on the call after that, so
        // recovery lasts 21 ticks with a duration of 20.
        if (recoveryTicks < recoveryDuration)
        {
            recoveryTicks++;
            return;
        }

        recoveryTicks = 0;
        recovering = false;
        setAnimation(0);
    }

    // Updates the position and the animation
    protected final void move()
    {
        // nx starts at x, so a sinking ship keeps its horizontal position while velocityY still
        // moves it vertically.
        int nx = x;
        int ny;

        if (!isSinking())
        {
            // When turning, slow down, then face the other way
            if (facing != targetDir)
            {
                // Braking past zero flips the facing and turns the leftover into speed the other
                // way; at speed 4 with a braking rate of 1 the speed runs 3, 2, 1, 0, then -1,
                // which becomes speed 1 in the new direction.
                currentSpeed -= decel;
                if (currentSpeed < 0)
                {
                    currentSpeed = Math.abs(currentSpeed);
                    facing = targetDir;
                    if (!recovering)
                    {
                        setAnimation(0);
                    }
                }
            }
            else
            {
                // Speed up or slow down towards the target speed
                if (currentSpeed < targetSpeed)
                {
                    // Clamps the step so that currentSpeed lands exactly on targetSpeed and never
                    // overshoots it.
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

            // Facing 1 moves left and facing 2 moves right; any other value leaves velocityX
            // unchanged.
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

        ny = y + velocityY;
        x = nx;
        y = ny;
    }

    private void tickSinking()
    {
        // exited turns true on the 15th tick after sinking starts, when sinkTicks reaches 0.
        exited = --sinkTicks <= 0;
    }

    private void tickShield()
    {
        // The post-decrement checks the old value, so the shield starting at 150 lasts 151 ticks
        // and ends on the 152nd, which restores the unshielded speed and rates.
        if (shieldTicks-- < 0)
        {
            shielded = false;
            shieldTicks = shieldDuration;
            targetSpeed = topSpeed;
            accel = baseAccel;
            decel = baseDecel;
        }
    }

    // Updates the reload boost and the reload
    private void tickBoostAndReload()
    {
        // The && keeps boostTicks from counting down unless a boost is running; it ends the same
        // way the shield does and restores the normal reload.
        if (boosting && boostTicks-- < 0)
        {
            boosting = false;
            boostTicks = boostDuration;
            cooldownMax = cooldownBase;
        }

        if (!ready)
        {
            // After a shot, cooldownCount climbs to cooldownMax and the next tick rearms the gun:
            // 16 ticks normally and 4 while boosting.
            if (cooldownCount < cooldownMax)
            {
                cooldownCount++;
            }
            else
            {
                ready = true;
                cooldownCount = 0;
            }
        }
    }

    /**
     * The sinking countdown and the timers run before movement, and clamping runs last so the
     * position left at the end of the tick is always within bounds.
     */
    public final void tick() throws Exception
    {
        if (sinking)
        {
            tickSinking();
        }

        tickBoostAndReload();

        if (shielded)
        {
            tickShield();
        }

        setSize(0, 0);

        if (recovering)
        {
            tickRecovery();
        }

        move();
        clampToScreen();
    }

    public final void draw(Graphics g)
    {
        draw(g, x, y);
    }

    private boolean[] occupiedSlots;

    /**
     * True when the main gun may fire.
     */
    public boolean ready;
    /**
     * True during the period after a hit when further hits are ignored.
     */
    public boolean recovering;
    /**
     * Set once the sinking countdown has finished.
     */
    public boolean exited;
    public int exitState;

    /**
     * The direction the ship is turning toward (1 left, 2 right); move() flips facing to it once
     * the speed has dropped below zero.
     */
    public int targetDir;
    public int verticalOffset;
    public int cooldownMax;
    public int cooldownCount;

    private int burstCount;
    private int spreadCount;
    private int sinkDuration;
    private int sinkTicks;
    private int recoveryDuration;
    private int recoveryTicks;
    private boolean sinking;

    private boolean boosting;
    private int cooldownBase;
    private int boostTicks;
    private int boostDuration;

    private boolean shielded;
    private int shieldTicks;
    private int shieldDuration;
    private int shieldTopSpeed;
    private int shieldAccel;
    private int shieldDecel;

    private int maxShips;
    private int maxSpreadCharges;

}
