import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/** Test helper: runs the real MIDlet in headless MicroEmulator and presses its keys as a player does. */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts AppLink once in this JVM, with the properties of the built JAD. */
    static void start() throws Exception {
        final String[] args = {"--appclassloader", "system", "AppLink", "--propertiesjad", System.getProperty("jad.file")};
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        await("the game canvas", new Condition() {
            public boolean holds() throws Exception {
                return canvas() != null;
            }
        });
    }

    /** Starts the MIDlet and answers the first-run questions: English, sound off. */
    static void startToMenu() throws Exception {
        start();
        awaitMenuState(15);
        key(56);
        key(53);
        awaitMenuState(6);
        key(LEFT_SOFT);
        awaitMenuState(0);
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) get(GameCanvas.class, null, "instance");
    }

    /** A player's key press: down for a little more than a frame, then up. */
    static void key(int code) throws Exception {
        hold(code, 150);
    }

    static void hold(int code, long ms) throws Exception {
        GameCanvas c = canvas();
        c.keyPressed(code);
        Thread.sleep(ms);
        c.keyReleased(code);
    }

    static void await(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The screen on top of GameCanvas's scene stack. */
    static Scene top() throws Exception {
        Scene[] stack = (Scene[]) get(GameCanvas.class, null, "stack");
        int size = ((Integer) get(GameCanvas.class, null, "stackSize")).intValue();
        return size > 0 ? stack[size - 1] : null;
    }

    static int menuState() throws Exception {
        Scene s = top();
        return s instanceof MenuScreen && s.isActive() ? ((Integer) get(s, "state")).intValue() : -1;
    }

    static void awaitMenuState(final int state) throws Exception {
        await("menu state " + state, new Condition() {
            public boolean holds() throws Exception {
                return menuState() == state;
            }
        });
    }

    /** Scrolls the main menu down to an item (GameMain.menuItems) and selects it. */
    static void choose(int item) throws Exception {
        scrollTo(item);
        key(53);
    }

    static void scrollTo(int item) throws Exception {
        awaitMenuState(0);
        for (int i = 0; GameMain.menuItems[GameMain.selectedRow] != item; i++) {
            if (i > 9) {
                throw new AssertionError("no menu item " + item);
            }
            final int before = GameMain.menuItems[GameMain.selectedRow];
            key(56);
            await("the menu to scroll", new Condition() {
                public boolean holds() {
                    return GameMain.menuItems[GameMain.selectedRow] != before;
                }
            });
        }
    }

    /** Starts a new game or continues, and waits for the level to run. */
    static Scenery play(int item) throws Exception {
        choose(item);
        await("the level intro", new Condition() {
            public boolean holds() throws Exception {
                return top() instanceof Scenery && ((Scenery) top()).frameCount > 0;
            }
        });
        if (Scenery.gameState == 4) {
            key(53);
        }
        await("the level", new Condition() {
            public boolean holds() {
                return Scenery.gameState == 1;
            }
        });
        return (Scenery) top();
    }

    /** Pauses the level: the scenery's thread waits in the quit question. */
    static void pause() throws Exception {
        key(LEFT_SOFT);
        awaitMenuState(5);
    }

    /** Quits the level from the pause question, with the score set so that no name is asked. */
    static void quit() throws Exception {
        pause();
        GameMain.score = 0;
        key(RIGHT_SOFT);
        awaitMenuState(0);
    }

    /** The scenery's sprites of one kind ("submarines", "projectiles", "items") that are moving. */
    static List<Sprite> moving(Scenery s, String kind) throws Exception {
        List<Sprite> found = new ArrayList<Sprite>();
        Sprite[] all = (Sprite[]) get(s, kind);
        for (int i = 0; i < all.length; i++) {
            if (all[i].moving) {
                found.add(all[i]);
            }
        }
        return found;
    }

    static Object get(Object o, String name) throws Exception {
        return get(o.getClass(), o, name);
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String record(int i) throws Exception {
        return new String(RecordStorage.readRecord(i));
    }
}
