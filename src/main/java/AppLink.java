/*
 * MIDlet entry point that shows the shared GameCanvas and runs the game on one background thread.
 * The app shuts itself down when that game loop returns or throws.
 */
import javax.microedition.midlet.MIDlet;

public class AppLink extends MIDlet implements Runnable {

    public static AppLink instance;
    private boolean started;

    public AppLink() {
        // GameCanvas.show, Util.openResource and Util.vibrate all read this static, so the
        // constructor must run before any of them.
        instance = this; }

    /**
     * startApp runs again after each resume. The canvas is re-shown every time, but the started
     * flag keeps a second game thread from starting.
     */
    public final void startApp() {
        try {
            GameCanvas.show();
            if (!started) {
                started = true;
                new Thread(this).start();
            }
        } catch (Exception e) {
            destroyApp(true);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void run() {
        started = true;
        try {
            new GameMain().run();
        } catch (Exception e) {
            System.out.println("Error " + e);
            e.printStackTrace();
        }
        destroyApp(true);
    }
}
