/*
 * Chooses the start menu's third entry, checks that RIGHT_SOFT closes its prompt and FIRE reopens
 * it, then confirms with LEFT_SOFT and waits until Main.screen turns null, which shows the game
 * has ended.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.Main;

import org.junit.Test;

public class MoreGamesTest {
    private static final int MORE_GAMES = 2;

    @Test
    public void theAdvertGoesBackOrOpensTheSiteAndEndsTheGame() {
        GameCanvas game = GameDriver.game();
        GameDriver.chooseStartEntry(MORE_GAMES);
        assertTrue(game.promptShown);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(game.promptShown);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(game.promptShown);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return Main.screen == null;
            }
        });
    }
}
