package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.Main;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/**
 * The story of the two maps from a new game to its ending, as a player plays it, and what its script commands leave
 * behind: each map's tune, the hill's cutscene, the roar before the boss battle, the wave over the hero after it,
 * the guard walking up, the hint picture, the epilogue, the save prompt's record and the ending; then, in the same
 * run, 继续游戏 and the hint picture once more.
 */
public class StoryTest {
    private static final int TREE = 69, GUARD = 68, CONTINUE = 1;
    /**
     * Indexes into flagTable, each set to 1 by its part of the story.
     */
    private static final int FLAG_ELDER = 13, FLAG_BOSS_REWARD = 15;

    @Test
    public void theStoryPlaysFromANewGameToItsEndingAndBackToTheStartMenu() throws Exception {
        GameDriver.game();
        GameDriver.newGame();
        assertEquals(1, GameCanvas.musicIndex);

        // 村长 gives the task
        GameDriver.walkUpToTheElder();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntilIdle();
        assertEquals(1, GameCanvas.flagTable[FLAG_ELDER]);

        // the hill, first time with the task: letterbox bars, the 霸王龙 lunges and the screen quakes, then the camera
        // comes back to the hero
        goUpTheHill();
        final Counters tree = GameDriver.findObject(TREE);
        GameCanvas.animations[0][1][1] = 10; // the 霸王龙's first keyframe moved from frame 0 to frame 10
        boolean barsDrawn = false, lunged = false, quaked = false;
        // The cutscene must start before the loop below, whose condition would otherwise end it at
        // once with nothing seen.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.animPaused;
            }
        });
        // The loop polls every 10 ms for at most 20 s. Each effect needs to be seen only once, so
        // the flags are ORed.
        for (long end = System.currentTimeMillis() + 20000; GameCanvas.animPaused; ) {
            assertTrue("the cutscene stopped", System.currentTimeMillis() < end);
            barsDrawn |= GameCanvas.animLoop == 40;
            lunged |= tree.offsetX < 264;
            quaked |= GameCanvas.quaking;
            GameDriver.pause(10);
        }
        assertTrue(barsDrawn && lunged && quaked);
        GameDriver.waitUntilIdle();
        // After the lunge (an offsetX below 264), the beast must be back at 264.
        assertEquals(264, tree.offsetX);
        assertEquals(0, GameCanvas.animLoop);
        assertEquals(2, GameCanvas.musicIndex);

        // the 霸王龙: talk, its roar on black until FIRE, quake, flash, then the boss battle won with 秒杀
        GameDriver.walkHeroToY(124);
        // RIGHT is held until the event starts and then released, so no key stays down through the
        // dialog.
        GameDriver.game().keyPressed(GameDriver.RIGHT);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.eventRunning;
            }
        });
        GameDriver.game().keyReleased(GameDriver.RIGHT);
        answerUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.dialogActive;
            }
        });
        assertEquals(30, GameCanvas.speakerUnit.kind);
        answerUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.eventType == 28;
            }
        });
        winWithGold();

        // back on the hill: the beast's aura waves over the hero while he speaks, then it is gone
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.splashDone;
            }
        });
        assertNotNull(GameCanvas.waveEffect);
        assertTrue(GameCanvas.playerUnit.waving);
        GameDriver.waitUntilIdle();
        assertNull(GameCanvas.waveEffect);
        assertFalse(GameCanvas.playerUnit.waving);
        assertEquals(1, GameCanvas.flagTable[FLAG_BOSS_REWARD]);

        // back to town and to 村长
        GameDriver.walkHeroToY(132);
        GameDriver.walkHeroToX(0);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.levelIndex == 0 && GameCanvas.eventType == 10 && !Main.screen.npcMoving;
            }
        });
        GameDriver.waitUntilIdle();
        GameDriver.walkUpToTheElder();
        // No record exists before this talk, so the later count of 1 shows the save prompt wrote
        // exactly one.
        assertEquals(0, savedRecords());
        GameDriver.press(GameDriver.FIRE);

        // the guard walks up, the hint picture, the epilogue, the save prompt (FIRE saves), the fade and the ending
        answerUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.hintPictureShown;
            }
        });
        Counters guard = GameDriver.findObject(GUARD);
        assertEquals(184, guard.offsetX);
        assertEquals(108, guard.offsetY);
        assertNotNull(GameCanvas.hintImage);
        GameDriver.waitUntil(new GameDriver.Condition() { // left alone, the picture closes by itself
            public boolean holds() {
                return !GameCanvas.hintPictureShown;
            }
        });
        answerUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.scrollShown;
            }
        });
        assertEquals(3, GameCanvas.scrollLines.length);
        answerUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.selectionLocked;
            }
        });
        // FIRE at the locked selection saves, and the record count is read straight after.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, savedRecords());
        GameDriver.waitForState(13);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(4);
        // RMS record ids start at 1, so this is the first record saved; its first int is the level
        // index.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("gamesave", true).getRecord(1)));
        assertEquals(0, saved.readInt()); // the town

        // the same run: 继续游戏 and 村长's thanks once more, the hint picture up again until FIRE
        GameDriver.chooseStartEntry(CONTINUE);
        GameDriver.waitForState(10);
        GameDriver.waitUntilIdle();
        GameDriver.walkUpToTheElder();
        GameDriver.press(GameDriver.FIRE);
        answerUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.hintPictureShown;
            }
        });
        // The second time, the picture stays up past tick 20 and another 200 ms, and only FIRE
        // closes it.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.hintPictureTick > 20;
            }
        });
        GameDriver.pause(200);
        assertTrue(GameCanvas.hintPictureShown);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameCanvas.hintPictureShown);
    }

    private static void goUpTheHill() {
        GameDriver.walkHeroToY(144);
        GameDriver.walkHeroToX(280);
        GameDriver.press(GameDriver.FIRE);
        // After this state comes up, a second FIRE is needed before the hill loads.
        GameDriver.waitForState(26);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                // The next steps start only once level 1 is loaded and no NPC is moving.
                return GameCanvas.levelIndex == 1 && GameCanvas.eventType == 10 && !Main.screen.npcMoving;
            }
        });
    }

    /** Presses FIRE whenever the story waits for the player, until the condition holds. */
    private static void answerUntil(GameDriver.Condition condition) {
        // Gives up after 30 s and names the state the story stopped in.
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the story stopped in state " + GameCanvas.eventType);
            // At the hint picture, FIRE is pressed only once its tick passes 20; earlier, this
            // just waits.
            if (GameCanvas.splashDone || GameCanvas.popupShown || GameCanvas.scrollShown || GameCanvas.dialogActive
                    || GameCanvas.hintPictureShown && GameCanvas.hintPictureTick > 20)
                GameDriver.press(GameDriver.FIRE);
            else
                GameDriver.pause(50);
        }
    }

    /** 秒杀: the wheel turned left, confirmed, the enemy struck; then the result pages. */
    private static void winWithGold() {
        final BattleScreen b = BattleDriver.waitForWheel(BattleDriver.HERO);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // The second FIRE is sent only once the battle has reached stage 4, and paging starts only
        // at stage 8.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return b.stage == 4;
            }
        });
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return b.stage == 8;
            }
        });
        BattleDriver.pageToTheMap();
    }

    private static int savedRecords() throws RecordStoreException {
        // Passing true creates the store if it is missing, so a fresh run counts 0 instead of
        // throwing.
        return RecordStore.openRecordStore("gamesave", true).getNumRecords();
    }
}
