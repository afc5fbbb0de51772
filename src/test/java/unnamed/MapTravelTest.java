/*
 * Takes one new game through two travel jobs in name order: the notice board's second entry makes
 * the hero fly, key 9 refuses to land over the lake and lands over grass, then holding RIGHT along
 * row 156 carries the hero to map 1. Progress is read from GameCanvas's static fields for the
 * player unit's kind, the camera, the alert and the transition. The second job starts where the
 * first leaves the hero, on foot on map 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.Main;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Travelling on the first map of a new game: flying and landing, then the road east to the second map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTravelTest {
    /**
     * 57 is the key code MIDP canvases report for the number key 9.
     */
    private static final int KEY_9 = 57;
    /**
     * Player unit kinds compared with GameCanvas.playerUnit.kind.
     */
    private static final int ON_FOOT = 4, FLYING = 6;

    @BeforeClass
    public static void startANewGame() {
        GameDriver.game();
        GameDriver.newGame();
    }

    @Test
    public void job1WhereTheScriptAllowsItTheHeroFliesTheCameraFollowsAndKeyNineLandsOnlyWhereLandingIsAllowed() {
        // the notice board's 御剑飞行 takes off
        GameDriver.walkHeroToY(144);
        GameDriver.walkHeroToX(280);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(26);
        // DOWN moves to the menu's second entry, the flight entry.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.playerUnit.kind == FLYING;
            }
        });
        // tutorialDone is true while the hero flies and false again after landing.
        assertTrue(GameCanvas.tutorialDone);
        GameDriver.waitUntilIdle();

        // over the lake: no landing. The camera has followed the flying hero, as far right and up as the map lets it
        // (within the pixel that the halving camera can stop short)
        GameDriver.walkHeroToX(406);
        GameDriver.walkHeroToY(60);
        assertEquals(GameCanvas.playerUnit, GameCanvas.cameraTarget);
        // With the hero at the upper right, viewX must be startCol - 321 within one pixel:
        // startCol 640 allows 318 to 320.
        assertTrue("camera at " + GameCanvas.viewX, Math.abs(GameCanvas.viewX - (GameCanvas.startCol - 320 - 1)) <= 1);
        assertTrue("camera at " + GameCanvas.viewY, GameCanvas.viewY <= 1);
        GameDriver.press(KEY_9);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.alertShown;
            }
        });
        assertEquals("\u8be5\u5730\u70b9\u65e0\u6cd5\u964d\u843d.", GameCanvas.alertText);
        // The refused landing leaves the hero flying.
        assertEquals(FLYING, GameCanvas.playerUnit.kind);
        // Lets the alert clear before the hero moves on.
        GameDriver.waitUntilIdle();

        // over the grass south of it: the hero lands where it is
        GameDriver.walkHeroToY(120);
        // Position before landing; landing must not move the hero.
        final int x = GameCanvas.playerUnit.offsetX, y = GameCanvas.playerUnit.offsetY;
        GameDriver.press(KEY_9);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.playerUnit.kind == ON_FOOT;
            }
        });
        assertFalse(GameCanvas.tutorialDone);
        assertFalse(GameCanvas.alertShown);
        assertEquals(x, GameCanvas.playerUnit.offsetX);
        assertEquals(y, GameCanvas.playerUnit.offsetY);
    }

    @Test
    public void job2TheRoadEastLoadsTheSecondMapAndFadesItIn() {
        GameCanvas game = GameDriver.game();
        assertEquals(0, GameCanvas.levelIndex);
        GameDriver.walkHeroToY(156);
        boolean loading = false, fading = false;
        String banner = null;
        game.keyPressed(GameDriver.RIGHT);
        try {
            // The loop ends only when map 1 is in state 10, nothing moves, a transition has been
            // seen and has finished, so a loop that stops on the old map cannot pass.
            for (long end = System.currentTimeMillis() + 20000; !(GameCanvas.levelIndex == 1 && GameCanvas.eventType == 10
                    && !game.npcMoving && fading && !GameCanvas.transitionRunning);) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("the second map did not fade in: map " + GameCanvas.levelIndex + ", state "
                            + GameCanvas.eventType + ", loading seen " + loading);
                // RIGHT is released as soon as npcMoving turns on; npcVisible seen during that
                // phase counts as the loading bar.
                if (game.npcMoving) {
                    game.keyReleased(GameDriver.RIGHT);
                    loading |= game.npcVisible;
                }
                fading |= GameCanvas.transitionRunning;
                // Keeps the last notice shown, which must be the new map's banner.
                if (GameCanvas.noticeText != null)
                    banner = GameCanvas.noticeText;
                GameDriver.pause(10);
            }
        } finally {
            // Releasing in finally keeps a failed loop from leaving RIGHT held.
            game.keyReleased(GameDriver.RIGHT);
        }
        assertTrue("loading bar", loading);
        assertEquals("\u540e\u5c71", banner);
        GameDriver.waitUntilIdle();
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(56, GameCanvas.playerUnit.offsetX);
        assertEquals(140, GameCanvas.playerUnit.offsetY);
        assertEquals(ON_FOOT, GameCanvas.playerUnit.kind);
    }
}
