/*
 * Static helpers for resource loading, frame timing, a small pseudo-random generator, and sound
 * and vibration gated by two flags. startTimer and sleepRemaining bracket a frame. playMidi and
 * stopMusic keep at most one Player alive through currentPlayer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Util {

    private static long lastTimeMs;
    private static int seed = (int) System.currentTimeMillis();
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    private static Player currentPlayer = null;

    /**
     * Resolved from the root of the application's resources through AppLink.instance, so the
     * MIDlet must already exist.
     */
    public static final DataInputStream openResource(String filename) {
        return new DataInputStream(AppLink.instance.getClass()
                .getResourceAsStream("/" + filename));
    }

    public static final void startTimer() {
        lastTimeMs = System.currentTimeMillis();
    }

    public static final int elapsedMs() {
        return (int) (System.currentTimeMillis() - lastTimeMs);
    }

    /**
     * Pads the frame to targetFrameMs: a target of 50 with 30 elapsed sleeps 20. An overrun gives
     * a negative value, which sleep ignores.
     */
    public static final void sleepRemaining(int targetFrameMs) {
        sleep(targetFrameMs - elapsedMs());
    }

    public static final void sleep(long ms) {
        if (ms > 0L) {
            try {
                Thread.sleep(ms);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Linear congruential step. The int multiplication can overflow, so seed and the result may be
     * negative.
     */
    public static final int nextRandom() {
        return seed = (seed * 214014 + 2531011) % 701239857;
    }

    public static final int randomRange(int min, int max) {
        int offset;
        // Java's % keeps the dividend's sign, so a negative offset is mirrored. randomRange(-5, 5)
        // with a draw of -23 gives offset -1 and returns -4; a draw of 30 gives 8 and returns 3.
        if ((offset = nextRandom() % (max - min + 1)) < 0) {
            return min - offset;
        }
        return min + offset;
    }

    public static final void setSoundEnabled(boolean enabled) {
        if (!enabled) {
            stopMusic();
        }
        soundEnabled = enabled;
    }

    public static final void setVibrationEnabled(boolean enabled) {
        if (!enabled) {
            // Runs before the flag is cleared, because vibrate does nothing once vibrationEnabled
            // is false; vibrate(0) stops any running vibration.
            vibrate(0);
        }
        vibrationEnabled = enabled;
    }

    public static final void playMidi(String name, boolean loop) {
        try {
            if (soundEnabled) {
                // Stopping the previous player first keeps tracks from overlapping. Failures while
                // creating or starting the new one are swallowed silently.
                stopMusic();

                try {
                    currentPlayer = Manager.createPlayer(openResource(name + ".mid"), "audio/midi");
                    if (loop) {
                        // -1 makes the player loop indefinitely.
                        currentPlayer.setLoopCount(-1);
                    }
                    currentPlayer.start();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
            System.out.println("Error play "+ex);
        }
    }

    public static final void stopMusic() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    public static final void vibrate(int milliseconds) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(AppLink.instance).vibrate(milliseconds);
            } catch (Exception ex) {
            }
        }
    }
}
