/*
 * Drives real levels with Phone's key presses and checks ship movement, firing, sinking, item
 * pickup, level clearing, boss hits, bubble trails and power-up caps. Most tests pause the level
 * first, so the scenery's thread waits in the quit question while the test edits sprites or
 * counters directly. They then press the left soft key to resume and let the next frames act on
 * those edits. The class setup reaches the main menu once, and each test leaves through Phone.quit
 * or the menu so that the next one starts there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMenu();
    }

    /**
     * Counts the moving projectiles of one variant; each moving projectile is cast to
     * EffectSprite, so any other kind would fail here.
     */
    private static int charges(Scenery s, int variant) throws Exception {
        int n = 0;
        List<Sprite> projectiles = Phone.moving(s, "projectiles");
        for (int i = 0; i < projectiles.size(); i++) {
            if (((EffectSprite) projectiles.get(i)).variant == variant) {
                n++;
            }
        }
        return n;
    }

    /**
     * Polls until exactly count submarines are moving, so a test does not act before the level has
     * them in play.
     */
    private static void awaitSubmarines(final Scenery s, final int count) throws Exception {
        Phone.await(count + " submarines", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.moving(s, "submarines").size() == count;
            }
        });
    }

    /** Drops a depth charge just above a submarine, where its next step meets it. */
    private static void chargeOn(Scenery s, Sprite sub) throws Exception {
        // Variant 1 is the kind the ship's fire keys drop, as the firing test counts with
        // charges(s, 1).
        s.addProjectile(sub.x, sub.y - 5, 1);
    }

    @Test
    public void shipMovesFiresAndSinksSubmarines() throws Exception {
        final Scenery s = Phone.play(0);
        final Ship p = s.player;
        awaitSubmarines(s, 2);

        // Key 52 held moves the ship left and key 54 moves it right; x is read again between the
        // holds, so each direction is checked from where the last one stopped.
        int x = p.x;
        Phone.hold(52, 800);
        assertTrue(p.x < x);
        x = p.x;
        Phone.hold(54, 1500);
        assertTrue(p.x > x);

        // Kept in a variable because the test waits for the reload twice, once before each shot.
        Phone.Condition reloaded = new Phone.Condition() {
            public boolean holds() {
                return p.ready;
            }
        };
        Phone.await("the reload", reloaded);
        // Key 53 fires only while the ship is ready; ready turning false shows the shot was taken,
        // and exactly one variant-1 charge must then be moving.
        Phone.key(53);
        Phone.await("a depth charge", new Phone.Condition() {
            public boolean holds() {
                return !p.ready;
            }
        });
        assertEquals(1, charges(s, 1));
        // A second press 300 ms later, while the ship is still reloading, must not add a charge,
        // so the count stays at 1.
        Phone.key(53);
        Thread.sleep(300);
        assertEquals(1, charges(s, 1));
        Phone.await("the reload", reloaded);
        // The FIRE key code drops a charge too, so two variant-1 charges are moving at once.
        Phone.key(Phone.FIRE);
        Phone.await("a second depth charge", new Phone.Condition() {
            public boolean holds() throws Exception {
                return charges(s, 1) == 2;
            }
        });

        // Keys 50 and 56 each launch a special weapon; the wait ends when the counters reach 2 and
        // 4, and the test then expects one variant-2 and seven variant-5 projectiles.
        Phone.key(50);
        Phone.key(56);
        Phone.await("the special weapons", new Phone.Condition() {
            public boolean holds() throws Exception {
                return GameMain.heavyCharges == 2 && GameMain.spreadCharges == 4;
            }
        });
        assertEquals(1, charges(s, 2));
        assertEquals(7, charges(s, 5));

        // Pausing first stops the frames, so the score read here and the charge placed next are
        // not overtaken by the level moving on.
        Phone.pause();
        final int score = GameMain.score;
        final Submarine sub = (Submarine) Phone.moving(s, "submarines").get(0);
        chargeOn(s, sub);
        Phone.key(Phone.LEFT_SOFT);
        Phone.await("the submarine to sink", new Phone.Condition() {
            public boolean holds() {
                return sub.isSinking();
            }
        });
        // Sinking one submarine must add exactly 125 to the score.
        assertEquals(score + 125, GameMain.score);
        Phone.quit();
    }

    @Test
    public void collectedItemTakesEffect() throws Exception {
        Scenery s = Phone.play(0);
        Phone.pause();
        // While paused, the item is placed on the ship's own position and set to variant 4, so a
        // resumed frame collects it; that variant must add 5 spread charges.
        s.addItem(s.player.x, s.player.y);
        ((EffectSprite) Phone.moving(s, "items").get(0)).variant = 4;
        final int charges = GameMain.spreadCharges;
        Phone.key(Phone.LEFT_SOFT);
        Phone.await("the item to be collected", new Phone.Condition() {
            public boolean holds() {
                return GameMain.spreadCharges == charges + 5;
            }
        });
        Phone.quit();
    }

    @Test
    public void sinkingEverySubmarineClearsTheLevelAndSaves() throws Exception {
        Scenery s = Phone.play(0);
        awaitSubmarines(s, 2);
        Phone.pause();
        List<Sprite> subs = Phone.moving(s, "submarines");
        // One charge above each moving submarine sinks them all on resume, which clears level 0
        // and starts the next level.
        for (int i = 0; i < subs.size(); i++) {
            chargeOn(s, subs.get(i));
        }
        Phone.key(Phone.LEFT_SOFT);
        // gameState 4 with level 1 is the next level's intro, the same state Phone.play answers
        // with key 53.
        Phone.await("the next level's intro", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.top() instanceof Scenery && Scenery.gameState == 4 && GameMain.level == 1;
            }
        });
        // Clearing the level saves progress as decimal text: the level reached in record 0, then
        // ships, spread charges, heavy charges and score in records 1 to 4.
        assertEquals("1", Phone.record(0));
        assertEquals(Integer.toString(GameMain.ships), Phone.record(1));
        assertEquals(Integer.toString(GameMain.spreadCharges), Phone.record(2));
        assertEquals(Integer.toString(GameMain.heavyCharges), Phone.record(3));
        assertEquals(Integer.toString(GameMain.score), Phone.record(4));
        // Two submarines at 125 each give at least 250.
        assertTrue(GameMain.score >= 250);
        // Key 53 dismisses the intro, as Phone.play does, before quitting.
        Phone.key(53);
        Phone.quit();
    }

    @Test
    public void pauseAsksToQuitNoResumesYesReturnsToMenu() throws Exception {
        Phone.play(0);
        Phone.pause();
        // In the quit question the left soft key answers no and resumes the level (gameState 1);
        // the right soft key answers yes and returns to menu state 0.
        Phone.key(Phone.LEFT_SOFT);
        Phone.await("the level to resume", new Phone.Condition() {
            public boolean holds() {
                return Scenery.gameState == 1;
            }
        });
        assertTrue(Phone.top() instanceof Scenery);
        Phone.pause();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitMenuState(0);
    }

    @Test
    public void bossTakesAHitPerHealthAndFreesItsLane() throws Exception {
        // Record 0 holds the saved level, so Continue (menu item 1) starts at level 29, where the
        // first submarine is expected to be the boss, variant 7.
        RecordStorage.writeRecord(0, "29".getBytes());
        Scenery s = Phone.play(1);
        Phone.pause();
        Submarine boss = (Submarine) ((Sprite[]) Phone.get(s, "submarines"))[0];
        // The boss's private lane value includes the reserved slots, so they are subtracted to
        // index laneUsed.
        int lane = ((Integer) Phone.get(boss, "lane")).intValue() - s.reservedSlots;
        assertEquals(7, boss.variant);
        assertTrue(s.laneUsed[lane]);
        // Each setState(2) is one hit: health minus one hits leave the boss afloat with its lane
        // held, and the last hit sinks it and frees the lane; with health 3, the loop makes two
        // hits and the third sinks it.
        for (int i = 1; i < boss.health; i++) {
            boss.setState(2);
        }
        assertFalse(boss.isSinking());
        assertTrue(s.laneUsed[lane]);
        boss.setState(2);
        assertTrue(boss.isSinking());
        assertFalse(s.laneUsed[lane]);
        Phone.key(Phone.LEFT_SOFT);
        Phone.quit();
    }

    @Test
    public void mineBubbleTrailFollowsALongSidewaysRise() throws Exception {
        Scenery s = Phone.play(0);
        Phone.pause();
        // A variant-3 projectile placed just above the sea bottom at the water's left edge starts
        // a bubble trail whose origin is that point, and the loop finds the running trail by that
        // origin.
        int y = s.seaBottom - 1;
        s.addProjectile(s.waterLeft + 1, y, 3);
        SparkEffect[] bubbles = (SparkEffect[]) Phone.get(s, "bubbles");
        SparkEffect trail = null;
        for (int i = 0; i < bubbles.length; i++) {
            Sprite origin = (Sprite) Phone.get(bubbles[i], "origin");
            if (bubbles[i].running && origin.x == s.waterLeft + 1 && origin.y == y) {
                trail = bubbles[i];
            }
        }
        Sprite mine = (Sprite) Phone.get(trail, "origin");
        // The origin is moved by hand between ticks, 1 right and 20 up each time, which makes 12
        // right and 240 up over the 12 ticks; the trail must still be running afterwards.
        for (int step = 0; step < 12; step++) {
            mine.x++;
            mine.y -= 20;
            trail.tick();
        }
        assertTrue(trail.running);
        Phone.key(Phone.LEFT_SOFT);
        Phone.quit();
    }

    @Test
    public void blastsOnTheBossPatchItAcrossItsHull() throws Exception {
        RecordStorage.writeRecord(0, "29".getBytes());
        final Scenery s = Phone.play(1);
        final Submarine boss = (Submarine) ((Sprite[]) Phone.get(s, "submarines"))[0];
        Sprite[] patches = (Sprite[]) Phone.get(s, "patches");
        Set<Object> offsets = new HashSet<Object>();
        // In each of six rounds the test pauses, stops the boss evading, centres it in the water
        // area, sets off a variant-3 explosion on it, and resumes until its healthLeft drops.
        for (int i = 0; i < 6; i++) {
            Phone.pause();
            final int before = boss.healthLeft;
            boss.evading = false;
            boss.x = s.waterLeft + s.areaWidth / 2;
            s.addExplosion(boss.x, boss.y, 3);
            Phone.key(Phone.LEFT_SOFT);
            Phone.await("a blast on the boss", new Phone.Condition() {
                public boolean holds() {
                    return boss.healthLeft < before;
                }
            });
            // The patch at index nextPatch is read after each blast, and more than one distinct
            // offset across the six blasts is expected.
            offsets.add(Phone.get(patches[((Integer) Phone.get(s, "nextPatch")).intValue()], "offset"));
        }
        assertTrue(offsets.size() > 1);
        Phone.quit();
    }

    @Test
    public void shipPowerUpsAreCapped() throws Exception {
        Ship p = Phone.play(0).player;
        Phone.pause();
        // Item variant 4 adds 5 spread charges, so eight power-ups would add 40; a count of 35
        // afterwards shows the cap.
        for (int i = 0; i < 8; i++) {
            p.applyPowerUp(4);
        }
        assertEquals(35, GameMain.spreadCharges);
        int cooldown = p.cooldownMax;
        // Two variant-2 power-ups must leave cooldownMax at a quarter of its value under integer
        // division, for example 40 down to 10.
        p.applyPowerUp(2);
        p.applyPowerUp(2);
        assertEquals(cooldown / 4, p.cooldownMax);
        Phone.key(Phone.LEFT_SOFT);
        Phone.quit();
    }
}
