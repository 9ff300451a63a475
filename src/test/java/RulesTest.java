/*
 * Checks sprite hit-box overlap, centred boxes and the bounds of Util.randomRange on sprites built
 * directly, without the emulator.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

    /**
     * Builds a box that reaches halfWidth to each side of x, with hitHalfHeight always half of
     * top.
     */
    private static Sprite box(int x, int y, int halfWidth, int top) {
        Sprite s = new Sprite();
        s.x = x;
        s.y = y;
        s.hitHalfWidth = halfWidth;
        s.hitTop = top;
        s.hitHalfHeight = top / 2;
        return s;
    }

    @Test
    public void spritesCollideWhenTheirBoxesOverlap() {
        Sprite a = box(10, 10, 5, 4);
        // a spans x 5 to 15; the box at 14 with half width 3 spans 11 to 17 and overlaps, while
        // the one at 30 spans 27 to 33 and misses.
        assertTrue(a.collidesWith(box(14, 12, 3, 4)));
        assertFalse(a.collidesWith(box(30, 10, 3, 4)));
        assertTrue(a.collidesWith(box(10, 10, 20, 20)));
        assertTrue(box(10, 10, 20, 20).collidesWith(a));
        assertTrue(a.intersectsRect(12, 0, 10, 7));
        assertFalse(a.intersectsRect(16, 0, 10, 7));
    }

    @Test
    public void centredSpriteBoxReachesBelowItsPosition() {
        Sprite a = box(10, 10, 5, 4);
        Sprite below = box(10, 13, 3, 2);
        assertFalse(a.collidesWith(below));
        // Without flags, a's box ends at its y of 10 and misses the box below; drawFlags 2 centres
        // it on y, so it reaches below 10 into the other box.
        a.drawFlags = 2;
        assertTrue(a.collidesWith(below));
    }

    @Test
    public void randomRangeStaysInRangeAndReachesBothEnds() {
        boolean low = false, high = false;
        // 2000 draws over the seven values from -3 to 3 make missing either end very unlikely.
        for (int i = 0; i < 2000; i++) {
            int r = Util.randomRange(-3, 3);
            assertTrue(r >= -3 && r <= 3);
            low |= r == -3;
            high |= r == 3;
        }
        assertTrue(low && high);
    }
}
