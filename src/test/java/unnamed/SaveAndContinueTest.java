/*
 * Plays a new game, saves it at the guard through the system menu, changes the game afterwards,
 * quits the MIDlet from the start menu, then starts a second emulator and checks that 继续游戏 brings
 * back exactly the state recorded right after saving. Both starts use MicroEmulator's file record
 * store inside the static temporary home, so home must be set before the first start and is
 * deleted only after the whole run. describe() turns the saved parts of the game into one string,
 * and the test compares those strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.Main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

public class SaveAndContinueTest {
    /**
     * Start menu entry indices as chooseStartEntry takes them; CONTINUE is also the entry the menu
     * must open on once a save exists.
     */
    private static final int CONTINUE = 1, EXIT = 6;
    /**
     * Shared with startKeepingTheRecordStore, which points user.home at it, so both emulator
     * starts read and write the same record store files.
     */
    private static File home;

    @Test
    public void continueBringsBackTheSavedGameAfterARestart() throws IOException {
        home = Files.createTempDirectory("rms-home").toFile();
        try {
            playSaveRestartAndContinue();
        } finally {
            // Runs even when an assertion fails, so the record store files of a run never outlive
            // it.
            deleteAll(home);
        }
    }

    private static void playSaveRestartAndContinue() {
        // The home directory is new, so this first start has no save and continuing would find
        // nothing.
        startKeepingTheRecordStore();
        GameDriver.newGame();
        // the guard at the east end of the row: 100 gold, level 2, three 回血丹, flag 11
        walk(GameDriver.RIGHT, 424);
        // Talking to the guard runs a scripted event; waiting for idle keeps the soft key below
        // from landing inside it.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntilIdle();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(25);
        // The first FIRE picks entry 0, saving, which only raises optionChanged as a question; the
        // second FIRE answers it and writes the record.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.game().optionChanged);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u4fdd\u5b58\u6210\u529f", GameCanvas.alertText);
        GameDriver.waitForState(10);
        GameDriver.waitUntilIdle();
        // Snapshot taken after the save but before anything changes, the value the reload must
        // reproduce.
        String saved = describe();

        // after saving: sell a 回血丹 in the bag and walk away
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(15);
        for (int i = 0; i < 3; i++)
            GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(19);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Backs out of the nested screens one RIGHT_SOFT at a time and stops as soon as the map
        // (state 10) returns, because one press too many on the map would open the system menu.
        for (int i = 0; i < 5 && GameCanvas.eventType != 10; i++)
            GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(10);
        walk(GameDriver.LEFT, 300);
        String changed = describe();
        // Without a real difference the final equality would also pass if continuing loaded
        // nothing.
        assertFalse(saved.equals(changed));

        // end the game as the player does: 回主菜单, 退出游戏
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(25);
        // Three DOWN presses from entry 0 reach entry 3, back to the start menu; the first FIRE
        // asks and the second confirms.
        for (int i = 0; i < 3; i++)
            GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(4);
        waitForTheStartMenuDrawn();
        GameDriver.chooseStartEntry(EXIT);
        GameDriver.waitForState(9);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The next start waits for Main.screen to become non-null, so the old screen must be gone
        // first or that wait would end at once on it.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return Main.screen == null;
            }
        });

        startKeepingTheRecordStore();
        assertEquals(CONTINUE, GameDriver.game().mainMenuIndex);
        GameDriver.chooseStartEntry(CONTINUE);
        GameDriver.waitForState(10);
        GameDriver.waitUntilIdle();
        // Gold, bag and position are back at their saved values, so the sale and the walk were not
        // written to the store.
        assertEquals(saved, describe());
    }

    /**
     * Starts the MIDlet as GameDriver does, but with MicroEmulator's file record store (the memory one that Headless
     * picks is new at every start, so a save would not outlive the restart); the store lives in a directory of this
     * test, MicroEmulator's home (user.home/.microemulator). Returns once the start menu is drawn and takes keys.
     */
    private static void startKeepingTheRecordStore() {
        // Must precede Headless.main, since the file store lives under user.home.
        System.setProperty("user.home", home.getAbsolutePath());
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "320", "240",
                        "game.Main"});
            }
        };
        // A daemon thread does not keep the JVM alive once the tests end.
        emulator.setDaemon(true);
        emulator.start();
        // State 4 is the start menu; npcMoving must also be false before keys are sent.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return Main.screen != null && GameCanvas.eventType == 4 && !Main.screen.npcMoving;
            }
        });
        waitForTheStartMenuDrawn();
    }

    /** handleStartKeys ignores keys until the start menu has been drawn (menuTop < 13). */
    private static void waitForTheStartMenuDrawn() {
        final GameCanvas game = GameDriver.game();
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return game.menuTop >= 13;
            }
        });
    }

    /**
     * Children go first because a directory is deleted only once empty; listFiles gives null for a
     * plain file, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                deleteAll(children[i]);
        file.delete();
    }

    /** Holds a direction until the hero reaches the coordinate or stops moving. */
    private static void walk(int key, int target) {
        boolean horizontal = key == GameDriver.LEFT || key == GameDriver.RIGHT;
        // LEFT and UP lower the coordinate, so the reached-target test flips: walk(LEFT, 300)
        // stops once offsetX is 300 or less.
        boolean decreasing = key == GameDriver.LEFT || key == GameDriver.UP;
        GameCanvas game = GameDriver.game();
        // Calls the canvas directly so the key stays held until keyReleased, unlike a single
        // press.
        game.keyPressed(key);
        // Gives up after 700 ms without a change in position (the hero is blocked) or after 20 s
        // in all.
        long lastMove = System.currentTimeMillis(), end = lastMove + 20000;
        // No position equals MIN_VALUE in practice, so the first reading always counts as movement
        // and starts the 700 ms window.
        int last = Integer.MIN_VALUE;
        while (System.currentTimeMillis() - lastMove < 700 && System.currentTimeMillis() < end) {
            int position = horizontal ? GameCanvas.playerUnit.offsetX : GameCanvas.playerUnit.offsetY;
            if (decreasing ? position <= target : position >= target)
                break;
            if (position != last) {
                last = position;
                lastMove = System.currentTimeMillis();
            }
            GameDriver.pause(10);
        }
        game.keyReleased(key);
        GameDriver.pause(200);
    }

    /** What a save keeps: scene, position, gold, hero, party, bag, equipment, treasures and story flags. */
    private static String describe() {
        StringBuilder s = new StringBuilder();
        s.append("scene ").append(GameCanvas.levelIndex).append(" at ").append(GameCanvas.playerUnit.offsetX).append(',')
                .append(GameCanvas.playerUnit.offsetY).append(" gold ").append(GameCanvas.money);
        PlayerCharacter hero = GameCanvas.player;
        s.append(" hero ").append(hero.spriteId).append(" level ").append(hero.level).append(" exp ").append(hero.exp)
                .append(" hp ").append(hero.hp).append('/').append(hero.maxHp).append(" mp ").append(hero.mp).append('/')
                .append(hero.maxMp).append(" skills");
        for (int i = 0; i < hero.skills.size; i++)
            s.append(' ').append(((SkillData) hero.skills.get(i)).kind);
        s.append(" party");
        for (int i = 0; i < GameCanvas.pets.size; i++) {
            ActorState pet = (ActorState) GameCanvas.pets.get(i);
            s.append(" [").append(pet.kind).append(" level ").append(pet.level).append(" hp ").append(pet.hp)
                    .append(" mp ").append(pet.mp).append(pet.dead ? " active" : "").append(']');
        }
        s.append(" bag");
        for (int i = 0; i < GameCanvas.inventory.count; i++)
            s.append(' ').append(GameCanvas.inventory.items[i].id).append('x').append(GameCanvas.inventory.items[i].count);
        s.append(" gear");
        for (int i = 0; i < GameCanvas.equipment.size; i++) {
            Equipment gear = (Equipment) GameCanvas.equipment.get(i);
            s.append(' ').append(gear.type).append(gear.equipped ? "*" : "");
        }
        s.append(" treasures");
        for (int i = 0; i < GameCanvas.treasures.size; i++) {
            Unit treasure = (Unit) GameCanvas.treasures.get(i);
            s.append(' ').append(treasure.id).append('/').append(treasure.level).append('/').append(treasure.exp);
        }
        s.append(" flags");
        for (int i = 0; i < GameCanvas.flagTable.length; i++)
            if (GameCanvas.flagTable[i] != 0)
                s.append(' ').append(i).append('=').append(GameCanvas.flagTable[i]);
        return s.toString();
    }
}
