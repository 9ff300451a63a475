abstract class GameEntity extends Sprite
{

    public int lives;
    protected Scenery screen;
    public int direction;
    public int width;
    public int animFrame;
    protected int hitWidth2;
    protected int hitHeight;
    protected int stateTimer;
    protected int tileRow;
    protected int tileCol;
    protected int mode;
    public int damage;
    public int health;
    public GameEntity target;
    protected int groundState;

    public void init()
        throws Exception
    {
        moving = true;
        animFrame = 0;
        frameWidth = image.getFrameWidth(0);
        frameHeight = image.getFrameHeight(0);
        updateWidth(0);
        updateHeight(0);
    }

    public void release()
    {
        super.release();
    }

    protected final void resetCounters()
    {
        animFrame = 0;
        direction = 0;
        tileCol = 0;
        tileRow = 0;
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

    protected final boolean isGrounded()
    {
        if(groundState == 1)
            return true;
        else
            return false;
    }

    protected final void updateDirection()
    {
        if(lives == 2)
            transform = 2;
        else
        if(lives == 1)
            transform = 0;
        if(frames[animId][frameIndex] < 0)
            transform = 2;
    }
}
