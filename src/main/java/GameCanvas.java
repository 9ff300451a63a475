/*
 * Full-screen canvas used as a single static instance, holding a fixed stack of Scene objects that
 * Scene.run pushes and pops. paint draws the optional background and then every active scene from
 * bottom to top. Key events are turned into an action code and a button number and go only to the
 * top scene, and only while it is active. flush forces a synchronous repaint, and hideNotify marks
 * the next paint as a full redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    private static GameCanvas instance;
    public static int width;
    public static int height;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Holds ten scenes, and push has no bounds check, so an eleventh nested scene throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Scene[] stack;
    private static int stackSize;
    private static Image background;
    private static boolean needsFullRedraw;

    /**
     * Creates and measures the canvas only on the first call; later calls just make it current
     * again.
     */
    public static final void show() {
        if (instance == null) {
            instance = new GameCanvas();
            instance.setFullScreenMode(true);
            width = instance.getWidth();
            halfWidth = width / 2;
            height = instance.getHeight();
            halfHeight = height / 2;
            stack = new Scene[10];
            stackSize = 0;
            background = null;
            needsFullRedraw = true;
        }
        Display.getDisplay(AppLink.instance).setCurrent(instance);
    }

    public static final void push(Scene scene) {
        stack[stackSize++] = scene;
    }

    public static final void pop() {
        stack[--stackSize] = null;
    }

    /**
     * repaint queues a paint and serviceRepaints blocks until it has run, so a scene's frame is on
     * screen before flush returns.
     */
    public static final void flush() {
        instance.repaint();
        instance.serviceRepaints();
    }

    public final void sizeChanged(int w, int h) {
        width = w;
        halfWidth = w / 2;
        height = h;
        halfHeight = h / 2;
    }

    protected final void hideNotify() {
        needsFullRedraw = true;
    }

    protected final void showNotify() {
    }

    public final void paint(Graphics g) {
        try {
            if (background != null) {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int i = 0; i < stackSize; i++) {
                if (stack[i].isActive()) {
                    stack[i].render(g, needsFullRedraw);
                }
            }
            // Cleared only after all scenes have drawn, so every scene in one pass gets the same
            // flag. An exception thrown earlier leaves it set for the next paint.
            needsFullRedraw = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        int action = mapKeyToAction(keyCode);
        int button = mapKeyToButton(keyCode);
        // Input goes only to the top scene. Nothing is delivered while that scene is inactive or
        // the stack is empty.
        if (stackSize > 0 && stack[stackSize - 1].isActive()) {
            stack[stackSize - 1].onKeyPressed(action, button);
        }
    }

    public final void keyReleased(int keyCode) {
        int action = mapKeyToAction(keyCode);
        int button = mapKeyToButton(keyCode);
        if (stackSize > 0 && stack[stackSize - 1].isActive()) {
            stack[stackSize - 1].onKeyReleased(action, button);
        }
    }

    /**
     * Codes in the first group pass through unchanged, and other keys become a direction from
     * getGameAction. Failing that, -5, -6 and -7 are folded onto -26, -1 and -4, which are in the
     * pass-through group, and anything else yields 0. Example: KEY_NUM5 returns KEY_NUM5, while -7
     * with no direction mapping returns -4.
     */
    private int mapKeyToAction(int keyCode) {
        switch (keyCode) {
            case -1:
            case -4:
            case -26:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return keyCode;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        return UP;
                    case LEFT:
                        return LEFT;
                    case RIGHT:
                        return RIGHT;
                    case DOWN:
                        return DOWN;
                    default:
                        if (keyCode == -5) {
                            return -26;
                        }
                        if (keyCode == -6) {
                            return -1;
                        }
                        if (keyCode == -7) {
                            return -4;
                        }
                        return 0;
                }
        }
    }

    /**
     * Digits and their matching game actions give the same button: 2 and UP give 1, 8 and DOWN 2,
     * 4 and LEFT 3, 6 and RIGHT 4, and 5 with FIRE or GAME_A to GAME_D gives 9. The corner digits
     * 1, 3, 7 and 9 give 5 to 8, and the other pass-through codes give 0.
     */
    private int mapKeyToButton(int keyCode) {
        switch (keyCode) {
            case -1:
            case -4:
            case -26:
            case KEY_POUND:
            case KEY_STAR:
                return 0;
            case KEY_NUM0:
                return 0;
            case KEY_NUM1:
                return 5;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 6;
            case KEY_NUM4:
                return 3;
            case KEY_NUM5:
                return 9;
            case KEY_NUM6:
                return 4;
            case KEY_NUM7:
                return 7;
            case KEY_NUM8:
                return 2;
            case KEY_NUM9:
                return 8;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case LEFT:
                        return 3;
                    case RIGHT:
                        return 4;
                    case DOWN:
                        return 2;
                    case FIRE:
                    case GAME_A:
                    case GAME_B:
                    case GAME_C:
                    case GAME_D:
                        return 9;
                    default:
                        return 0;
                }
        }
    }
}
