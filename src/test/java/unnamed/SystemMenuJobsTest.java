/*
 * Opens each system menu entry from the map of one new game started in @BeforeClass. The tests run
 * in name order because c leaves the map unloaded, while a and b need it and return to the map
 * (state 10) when they end. openSystemMenuEntry first waits for state 10, then reaches the entry
 * with DOWN presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The system menu (right soft key on the map, state 25): 保存游戏 / 设置 / 帮助 / 回主菜单. Saving: SaveAndContinueTest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuJobsTest {
    /**
     * Each value is the number of DOWN presses from entry 0, which is saving.
     */
    private static final int SETTINGS = 1, HELP = 2, BACK_TO_START_MENU = 3;

    @BeforeClass
    public static void playANewGame() {
        GameDriver.game();
        GameDriver.newGame();
    }

    @Test
    public void a_settingsToggleTheSoundAndGoBackToTheSystemMenu() {
        openSystemMenuEntry(SETTINGS);
        GameDriver.toggleSoundInTheSettingsScreen();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(25);
        // The second RIGHT_SOFT closes the system menu, leaving the map for the next test.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(10);
    }

    @Test
    public void b_helpShowsTheHelpTextUntilTheRightSoftKey() {
        openSystemMenuEntry(HELP);
        GameDriver.waitForState(6);
        assertEquals("\u3010\u6309\u952e\u3011", GameCanvas.helpLines[0]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(25);
        // Leaving help clears helpLines.
        assertNull(GameCanvas.helpLines);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(10);
    }

    @Test
    public void c_backToTheStartMenuAsksFirstThenUnloadsTheMap() {
        GameCanvas game = GameDriver.game();
        openSystemMenuEntry(BACK_TO_START_MENU);
        assertTrue(game.optionConfirmed);
        // RIGHT_SOFT cancels the question and stays in the system menu; FIRE then asks again and a
        // second FIRE confirms.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(game.optionConfirmed);
        assertEquals(25, GameCanvas.eventType);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(game.optionConfirmed);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(4);
        // Returning to the start menu releases the hero, the tile layers and the collision map.
        assertNull(GameCanvas.player);
        assertNull(GameCanvas.tileLayers);
        assertNull(GameCanvas.collisionMap);
    }

    /** From the map: the right soft key opens the system menu, DOWN turns to the entry, FIRE chooses it. */
    private static void openSystemMenuEntry(int entry) {
        GameDriver.waitForState(10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(25);
        // menuTimer holds the highlighted entry: 0 on opening, raised by one per DOWN, so HELP
        // ends at 2.
        assertEquals(0, GameCanvas.menuTimer);
        for (int i = 0; i < entry; i++)
            GameDriver.press(GameDriver.DOWN);
        assertEquals(entry, GameCanvas.menuTimer);
        GameDriver.press(GameDriver.FIRE);
    }
}
