/*
 * Plays new games to game over and checks the name entry and the high-score records it writes. It
 * also checks the level Continue starts at and the table screen. Names sit in records from 6 and
 * scores in records from 11, highest first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMenu();
    }

    /** Loses the last ship of a new game with this score, then enters a name with these keys. */
    private static void gameOver(int score, int[] nameKeys) throws Exception {
        Scenery s = Phone.play(0);
        Phone.pause();
        // While paused, the score is set, ships is cut to 1, and setState(2) loses that ship. The
        // resumed level then ends the game (gameState 2) and asks for a name (menu state 14).
        GameMain.score = score;
        GameMain.ships = 1;
        s.player.setState(2);
        Phone.key(Phone.LEFT_SOFT);
        Phone.await("the game-over screen", new Phone.Condition() {
            public boolean holds() {
                return Scenery.gameState == 2;
            }
        });
        Phone.awaitMenuState(14);
        // Name keys start from AAA: 56 steps the current letter on and 53 moves to the next
        // letter, so 56, 53, 56, 56 spells BCA.
        for (int i = 0; i < nameKeys.length; i++) {
            Phone.key(nameKeys[i]);
        }
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitMenuState(4);
        Phone.key(53);
        Phone.awaitMenuState(0);
    }

    @Test
    public void lastShipLostEndsGameAndTableKeepsName() throws Exception {
        gameOver(500, new int[] {56, 53, 56, 56});
        assertEquals("BCA", GameMain.playerName);
        assertEquals("BCA", Phone.record(6));
        assertEquals("500", Phone.record(11));
        assertEquals("0", Phone.record(16));
    }

    @Test
    public void higherScoreGoesAboveAndShiftsTheRestDown() throws Exception {
        int top = Integer.parseInt(Phone.record(11));
        String topName = Phone.record(6);
        // Each new higher score goes first and pushes older entries one place down, so the two new
        // games take records 6 and 7 and the old top moves to 8.
        gameOver(top + 100, new int[0]);
        gameOver(top + 200, new int[] {56});
        assertEquals("BAA", Phone.record(6));
        assertEquals("AAA", Phone.record(7));
        assertEquals(topName, Phone.record(8));
        assertEquals(Integer.toString(top + 200), Phone.record(11));
        assertEquals(Integer.toString(top + 100), Phone.record(12));
        assertEquals(Integer.toString(top), Phone.record(13));
    }

    @Test
    public void continueStartsAtSavedLevel() throws Exception {
        // Record 0 holds the level that Continue starts at.
        RecordStorage.writeRecord(0, "4".getBytes());
        Phone.play(1);
        assertEquals(4, GameMain.level);
        Phone.quit();
    }

    @Test
    public void highScoresItemShowsTable() throws Exception {
        Phone.choose(6);
        Phone.awaitMenuState(4);
        Phone.key(53);
        Phone.awaitMenuState(0);
    }
}
