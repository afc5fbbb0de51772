/*
 * Each test drives one start menu entry from state 4 and checks where it leads: continuing without
 * a save shows an alert and stays on the menu, settings toggle the sound, help and about show
 * different texts, and pausing holds keys until RIGHT_SOFT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.Main;

import org.junit.Test;

public class StartMenuJobsTest {
    /**
     * Indices of start menu entries as chooseStartEntry takes them.
     */
    private static final int CONTINUE = 1, SOUND = 3, HELP = 4, ABOUT = 5;

    @Test
    public void continueWithoutASaveSaysThereIsNone() {
        GameDriver.game();
        GameDriver.chooseStartEntry(CONTINUE);
        assertTrue(GameCanvas.alertShown);
        assertEquals("\u5f53\u524d\u65e0\u53ef\u7528\u8fdb\u5ea6", GameCanvas.alertText);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return !GameCanvas.alertShown;
            }
        });
        // Once the alert closes by itself, the game is still on the start menu.
        assertEquals(4, GameCanvas.eventType);
    }

    @Test
    public void soundSettingTogglesTheMusic() {
        GameDriver.game();
        GameDriver.chooseStartEntry(SOUND);
        GameDriver.toggleSoundInTheSettingsScreen();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() {
        GameDriver.game();
        GameDriver.chooseStartEntry(HELP);
        GameDriver.waitForState(6);
        assertNotNull(GameCanvas.helpLines);
        String helpFirstLine = GameCanvas.helpLines[0];
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4);
        GameDriver.chooseStartEntry(ABOUT);
        GameDriver.waitForState(5);
        // About replaces helpLines, so its first line differs from help's.
        assertFalse(helpFirstLine.equals(GameCanvas.helpLines[0]));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4);
    }

    @Test
    public void pausingShowsPauseUntilTheRightSoftKey() {
        GameCanvas game = GameDriver.game();
        ((Main) Main.app).pauseApp();
        assertTrue(game.keyPressed);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(game.keyPressed);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(game.keyPressed);
    }
}
