/*
 * Exercises the exit entry of the start menu. Backing out of the prompt with the right soft key
 * returns to the start menu (state 4). Choosing exit again reopens the prompt (state 9). The left
 * soft key answers it, and the right soft key then ends the MIDlet, which clears Main.screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Main;

import org.junit.Test;

public class ExitTest {
    private static final int EXIT = 6;

    @Test
    public void exitAsksThenShowsTheAdvertAndEndsTheMidlet() {
        GameCanvas game = GameDriver.game();
        GameDriver.chooseStartEntry(EXIT);
        GameDriver.waitForState(9);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(9);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(game.promptAnswered);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return Main.screen == null;
            }
        });
        assertEquals(9, GameCanvas.eventType);
    }
}
