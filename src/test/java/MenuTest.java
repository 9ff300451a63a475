/*
 * Checks the main menu's screens, the sound and language settings, list wrapping and text layout
 * against the running game. Phone chooses the items and waits for the menu states. The class setup
 * reaches the main menu once, and each test that navigates returns to state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMenu();
    }

    /**
     * Wrapping turns a space into a '^' line break, so replacing each '^' with a space undoes the
     * layout before the text is compared with string textId.
     */
    private static void opensText(int item, int state, int textId) throws Exception {
        Phone.choose(item);
        Phone.awaitMenuState(state);
        String text = (String) Phone.get(GameMain.menu, "text");
        assertEquals(TextRenderer.getString(textId), text.replace('^', ' '));
        Phone.key(53);
        Phone.awaitMenuState(0);
    }

    @Test
    public void helpAboutAndControlsShowTheirText() throws Exception {
        opensText(2, 2, 11);
        opensText(3, 1, 12);
        assertEquals("1.0.0", AppLink.instance.getAppProperty("MIDlet-Version"));
        opensText(7, 8, 13);
    }

    /**
     * Renders the screen into an off-screen image the size of the canvas and returns its pixels
     * row by row, with the width as the scan length.
     */
    private static int[] shown(MenuScreen screen) {
        Image image = Image.createImage(GameCanvas.width, GameCanvas.height);
        screen.render(image.getGraphics(), false);
        int[] pixels = new int[GameCanvas.width * GameCanvas.height];
        image.getRGB(pixels, 0, GameCanvas.width, 0, 0, GameCanvas.width, GameCanvas.height);
        return pixels;
    }

    @Test
    public void messageScreenDrawsItsText() throws Exception {
        MenuScreen message = new MenuScreen();
        message.enterState(7);
        int[] withText = shown(message);
        Field text = MenuScreen.class.getDeclaredField("text");
        text.setAccessible(true);
        // Blanking the private text must change the picture, which shows that state 7 draws the
        // text itself.
        text.set(message, "");
        assertFalse(Arrays.equals(withText, shown(message)));
    }

    @Test
    public void soundNoTurnsSoundAndVibrationOffYesOn() throws Exception {
        Phone.choose(4);
        Phone.awaitMenuState(6);
        // At the sound question the left soft key turns sound and vibration off, and the right
        // soft key turns both on.
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitMenuState(0);
        assertFalse(Util.soundEnabled);
        assertFalse(Util.vibrationEnabled);
        Phone.choose(4);
        Phone.awaitMenuState(6);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitMenuState(0);
        assertTrue(Util.soundEnabled);
        assertTrue(Util.vibrationEnabled);
    }

    @Test
    public void languageItemSwitchesStringsAndKeepsChoice() throws Exception {
        Phone.choose(23);
        Phone.awaitMenuState(15);
        // Key 53 without moving selects the language saved as "0" in record 5, after which string
        // 0 reads in Spanish.
        Phone.key(53);
        Phone.awaitMenuState(0);
        assertEquals("Nuevo juego", TextRenderer.getString(0));
        assertEquals("0", Phone.record(5));
    }

    @Test
    public void menuListWrapsAround() throws Exception {
        Phone.scrollTo(0);
        // Key 50 on the first item wraps up to item 23, the last; after scrolling back to item 0,
        // item 1 must follow it.
        Phone.key(50);
        Phone.await("the last item", new Phone.Condition() {
            public boolean holds() {
                return GameMain.menuItems[GameMain.selectedRow] == 23;
            }
        });
        Phone.scrollTo(0);
        assertEquals(1, GameMain.menuItems[GameMain.selectedRow + 1]);
    }

    @Test
    public void textLayoutBreaksAtSpacesAndMeasuresLines() throws Exception {
        int w = TextRenderer.getCharWidth('a');
        // With a width of seven times that of 'a', "aaa bbb" fits and the last space becomes '^';
        // an existing '~' break is kept, and a word wider than the line stays unbroken.
        assertEquals("aaa bbb^ccc", TextRenderer.wrapText("aaa bbb ccc", 7 * w));
        assertEquals("aaa~bbb ccc", TextRenderer.wrapText("aaa~bbb ccc", 7 * w));
        assertEquals("aaaaaaaaaa", TextRenderer.wrapText("aaaaaaaaaa", 2 * w));
        // Both '~' and '^' end a line, so "abcd" is the widest line at 4 widths, and three lines
        // take three times the line spacing plus the font height.
        assertEquals(4 * w, TextRenderer.getMaxLineWidth("ab~abcd^a"));
        int line = TextRenderer.getLineHeight() + TextRenderer.getFontHeight();
        assertEquals(3 * line, TextRenderer.getTextHeight("ab~abcd^a"));
        assertEquals(line, TextRenderer.getTextHeight("abc"));
    }
}
