/*
 * Puts one record into the gamesave record store, chooses the new-game entry, backs out of the
 * confirm once and then accepts it. It then checks that the store is empty, that the story screen
 * (state 100) shows its picture after fading in, and that the first map (state 10) starts a
 * level-1 hero with four skills of kinds 0 to 3 in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class NewGameTest {
    private static final int NEW_GAME = 0;

    @Test
    public void newGameAsksBeforeClearingASaveThenTellsTheStoryAndStartsAtLevelOne() throws Exception {
        GameCanvas game = GameDriver.game();
        RecordStore store = RecordStore.openRecordStore("gamesave", true);
        // A one-byte record makes the store non-empty, so starting a new game has to ask before
        // clearing it.
        store.addRecord(new byte[] {0}, 0, 1);
        store.closeRecordStore();
        GameDriver.chooseStartEntry(NEW_GAME);
        assertTrue(game.mainMenuShown);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(game.mainMenuShown);
        // Two FIRE presses: one reopens the confirm, one accepts it.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(100);
        assertEquals(0, RecordStore.openRecordStore("gamesave", true).getNumRecords());
        // once the story page has faded in, the screen shows its picture (image 50, 0x4A5A6A at 50,10), not black
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.textOffset == 1;
            }
        });
        GameDriver.pause(300);
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] pixel = new int[1];
        // Reads the single pixel at 160,80 and checks its red and blue parts, each within 2 of the
        // expected value.
        screen.getRGB(pixel, 0, 1, 160, 80, 1, 1);
        assertEquals(0x4A, pixel[0] >> 16 & 0xFF, 2);
        assertEquals(0x6A, pixel[0] & 0xFF, 2);
        // At most 60 FIRE presses page through the story, stopping early once the state changes.
        for (int i = 0; i < 60 && GameCanvas.eventType == 100; i++)
            GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(10);
        assertEquals(1, GameCanvas.player.level);
        assertEquals(4, GameCanvas.player.skills.size);
        for (int i = 0; i < 4; i++)
            assertEquals(i, ((SkillData) GameCanvas.player.skills.get(i)).kind);
    }
}
