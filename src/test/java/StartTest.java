/*
 * Starts the game fresh and follows the first run: the logo, then the language question, then the
 * sound question, then the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoThenFirstRunAsksLanguageThenSoundThenShowsMenu() throws Exception {
        Phone.start();
        Phone.await("the logo", new Phone.Condition() {
            public boolean holds() throws Exception {
                Scene top = Phone.top();
                return top instanceof GameMain && ((Integer) Phone.get(top, "state")).intValue() == 1;
            }
        });
        Phone.awaitMenuState(15);
        Phone.key(56);
        Phone.key(53);
        Phone.awaitMenuState(6);
        // By the sound question the first run has written 21 records, with English saved as "1" in
        // record 5; the right soft key then turns sound on.
        assertEquals(21, RecordStorage.recordCount());
        assertEquals("1", Phone.record(5));
        assertEquals("New game", TextRenderer.getString(0));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitMenuState(0);
        assertTrue(Util.soundEnabled);
    }
}
