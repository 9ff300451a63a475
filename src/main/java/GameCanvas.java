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
    private static Scene[] stack;
    private static int stackSize;
    private static Image background;
    private static boolean needsFullRedraw;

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
                g.drawImage(background, 0, 0, 20);
            }
            for (int i = 0; i < stackSize; i++) {
                if (stack[i].isActive()) {
                    stack[i].render(g, needsFullRedraw);
                }
            }
            needsFullRedraw = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        int action = mapKeyToAction(keyCode);
        int button = mapKeyToButton(keyCode);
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

    private int mapKeyToAction(int keyCode) {
        switch (keyCode) {
            case -1:
            case -4:
            case -26:
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return keyCode;
            default:
                switch (getGameAction(keyCode)) {
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    case 5:
                        return 5;
                    case 6:
                        return 6;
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

    private int mapKeyToButton(int keyCode) {
        switch (keyCode) {
            case -1:
            case -4:
            case -26:
            case 35:
            case 42:
                return 0;
            case 48:
                return 0;
            case 49:
                return 5;
            case 50:
                return 1;
            case 51:
                return 6;
            case 52:
                return 3;
            case 53:
                return 9;
            case 54:
                return 4;
            case 55:
                return 7;
            case 56:
                return 2;
            case 57:
                return 8;
            default:
                switch (getGameAction(keyCode)) {
                    case 1:
                        return 1;
                    case 2:
                        return 3;
                    case 5:
                        return 4;
                    case 6:
                        return 2;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        return 9;
                    default:
                        return 0;
                }
        }
    }
}
