/*
 * Base for a screen with its own loop. run pushes the scene onto the GameCanvas stack and runs
 * execute, while the canvas draws the scene and feeds it keys once it is active. The finally block
 * pops the scene whether execute returns or throws, keeping the stack balanced.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    protected boolean active;

    public final void run() throws Exception {
        GameCanvas.push(this);
        try {
            // Starts inactive, so paint and key dispatch skip the scene until execute sets active.
            this.active = false;
            execute();
        } catch (Exception e) {
            throw e;
        } finally {
            GameCanvas.pop();
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    protected final void refreshScreen() {
        GameCanvas.flush();
    }

    protected abstract void execute() throws Exception;

    protected abstract void render(Graphics g, boolean fullRedraw);

    protected abstract void onKeyPressed(int action, int button);

    protected void onKeyReleased(int action, int button) {
    }
}
