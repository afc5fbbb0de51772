/*
 * Checks that the start menu opens in state 4 and that RIGHT and LEFT step mainMenuIndex through
 * seven entries, wrapping at both ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartMenuTest {
    @Test
    public void startMenuComesUpAndCyclesItsEntriesWithLeftAndRight() {
        GameCanvas game = GameDriver.game();
        assertEquals(4, GameCanvas.eventType);
        int first = game.mainMenuIndex;
        GameDriver.press(GameDriver.RIGHT);
        assertEquals((first + 1) % 7, game.mainMenuIndex);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        // From first = 6: RIGHT gives 0, two LEFT presses give 5, which is (6 + 6) % 7.
        assertEquals((first + 6) % 7, game.mainMenuIndex);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(first, game.mainMenuIndex);
    }
}
