/*
 * Picks main-menu item 5 and waits until the emulator's current MIDlet is no longer this game's
 * AppLink instance.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        Phone.choose(5);
        Phone.await("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != AppLink.instance;
            }
        });
    }
}
