/**
 * Holds the motion, health, facing and state fields shared by entities placed on a Scenery, plus a
 * few helpers that read or reset them. init needs image to be set already, because it reads frame
 * 0's width and height before calling updateWidth and updateHeight. resetMotion zeroes the current
 * speed, horizontal velocity, acceleration and target speed, but leaves velocityY and decel
 * unchanged. reverseDirection swaps 1 with 2 and 3 with 4, and returns any other value as it is.
 * isSinking is true only when state is 1. updateDirection sets transform to 2 when facing is 2 and
 * to 0 when facing is 1. It then forces transform to 2 whenever the current frame entry is
 * negative.
 */
abstract class GameEntity extends Sprite
{

    public int facing;
    protected Scenery screen;
    public int velocityX;
    public int velocityY;
    public int currentSpeed;
    protected int topSpeed;
    protected int baseAccel;
    protected int baseDecel;
    protected int targetSpeed;
    protected int accel;
    protected int decel;
    public int healthLeft;
    public int health;
    public GameEntity target;
    protected int state;

    public void init()
        throws Exception
    {
        moving = true;
        currentSpeed = 0;
        frameWidth = image.getFrameWidth(0);
        frameHeight = image.getFrameHeight(0);
        updateWidth(0);
        updateHeight(0);
    }

    public void release()
    {
        super.release();
    }

    protected final void resetMotion()
    {
        currentSpeed = 0;
        velocityX = 0;
        accel = 0;
        targetSpeed = 0;
    }

    protected final int reverseDirection(int dir)
    {
        if(dir == 1)
            return 2;
        if(dir == 2)
            return 1;
        if(dir == 3)
            return 4;
        if(dir == 4)
            return 3;
        else
            return dir;
    }

    protected final boolean isSinking()
    {
        if(state == 1)
            return true;
        else
            return false;
    }

    protected final void updateDirection()
    {
        if(facing == 2)
            transform = 2;
        else
        if(facing == 1)
            transform = 0;
        if(frames[animId][frameIndex] < 0)
            transform = 2;
    }
}
