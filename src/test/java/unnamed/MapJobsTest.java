package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.Main;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs on the first map of a new game (state 10), played in one game: each test leaves the hero on map 0 at rest,
 * where the next one walks on from; the last one (the choice menu) takes the hero to map 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    /**
     * 48 is the key code that MIDP canvases report for the number key 0, so pressing it acts like
     * the player pressing 0.
     */
    private static final int KEY_0 = 48;
    /**
     * Object ids looked up on map 0 with GameDriver.findObject.
     */
    private static final int GUARD = 68, CHEST = 115, WOLF = 118;
    /**
     * HEAL and KEY_ITEM are inventory ids read through findById; SWORD and ROBE are equipment
     * types, ROBE being the one used to fill the bag.
     */
    private static final int HEAL = 0, KEY_ITEM = 3, SWORD = 0, ROBE = 1;
    /**
     * Indexes into GameCanvas.flagTable; each test reads the value before and after the script
     * that should change it.
     */
    private static final int FLAG_GUARD = 11, FLAG_CHEST = 12, FLAG_ELDER = 13, FLAG_KILLS = 16;
    /**
     * Requested-frame numbers; STAND_RIGHT and POINT_RIGHT share the value 3 but are read on
     * different units, the hero and the focus unit.
     */
    private static final int WALK_RIGHT = 7, STAND_RIGHT = 3, POINT_RIGHT = 3;

    /**
     * Runs once for the class, so all six tests share one game and whatever state each one leaves.
     */
    @BeforeClass
    public static void startANewGame() {
        GameDriver.game();
        GameDriver.newGame();
    }

    @Test
    public void job1WalkingMovesTheHeroWithItsWalkAnimationTheCameraFollowsAndTilesBlock() {
        // The instance is needed for raw keyPressed and keyReleased, which hold a key down instead
        // of tapping it.
        GameCanvas game = GameDriver.game();
        Counters hero = GameCanvas.playerUnit;
        int x0 = hero.offsetX, y0 = hero.offsetY;
        // Distinct frames shown while the walk frame is requested; two or more prove the walk
        // animates rather than sliding on a single frame.
        Set<Integer> walkFrames = new HashSet<Integer>();
        game.keyPressed(GameDriver.RIGHT);
        // Holds RIGHT until the hero has covered 48 px or 5 s have passed; the time bound keeps a
        // blocked hero from hanging the test, and the asserts below then report it.
        for (long end = System.currentTimeMillis() + 5000; hero.offsetX < x0 + 48 && System.currentTimeMillis() < end;) {
            if (hero.getRequestedFrame() == WALK_RIGHT)
                walkFrames.add(hero.getCurrentFrame());
            GameDriver.pause(10);
        }
        game.keyReleased(GameDriver.RIGHT);
        // The pause lets the game switch to the standing frame after the release before it is
        // checked.
        GameDriver.pause(200);
        assertTrue("walk steps shown: " + walkFrames, walkFrames.size() >= 2);
        assertEquals(STAND_RIGHT, hero.getRequestedFrame());
        assertTrue(hero.offsetX >= x0 + 48);
        assertEquals(y0, hero.offsetY);
        final int x = hero.offsetX;
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                // The camera settles with the hero 160 px from its left edge, within one pixel: a
                // hero at x=300 needs viewX between 139 and 141. It is waited for because the
                // camera moves after the hero.
                return Math.abs(GameCanvas.viewX - (x - 160)) <= 1;
            }
        });

        // the trees along the west edge (tile column 0) stop the hero: its feet stay 8 px right of them
        GameDriver.walkHeroToX(0);
        // Walking left as far as the trees allow stops the hero at x=24.
        assertEquals(24, hero.offsetX);
        // Holding LEFT another half second proves x=24 is a wall and not just where walkHeroToX
        // stopped; y stays put and the camera has reached the map's left edge.
        GameDriver.hold(GameDriver.LEFT, 500);
        assertEquals(24, hero.offsetX);
        assertEquals(y0, hero.offsetY);
        assertTrue("camera at " + GameCanvas.viewX, GameCanvas.viewX <= 1);
    }

    @Test
    public void job2TalkingToTheGuardShowsHisPagesThenGivesGoldPotionsAndSetsHisFlag() {
        Counters guard = GameDriver.findObject(GUARD);
        GameDriver.walkHeroToX(guard.offsetX);
        assertEquals("\u5b88\u536b", guard.speech);
        // Money and potion count before the talk; the gift is checked as +100 gold and +3 potions
        // against these.
        int money = GameCanvas.money;
        int potions = GameCanvas.inventory.findById(HEAL).count;
        GameDriver.press(GameDriver.FIRE);
        waitForTheScreen();
        assertTrue(GameCanvas.splashDone);
        // The dialog's title is the same string the guard object carries in speech.
        assertEquals("\u5b88\u536b", GameCanvas.splashText);
        String firstPage = GameCanvas.inputFields[0];
        assertTrue(firstPage, firstPage.startsWith("\u7ad9\u4f4f\uff01"));
        // A second with no key leaves the first page showing: pages advance only on FIRE.
        GameDriver.pause(1000);
        assertEquals(firstPage, GameCanvas.inputFields[0]);
        // At most four FIRE presses until the first page gives way, so a stuck page fails below
        // instead of looping.
        for (int i = 0; i < 4 && GameCanvas.inputFields[0].equals(firstPage); i++)
            GameDriver.press(GameDriver.FIRE);
        assertEquals("\u5b88\u536b", GameCanvas.splashText);
        assertTrue(GameCanvas.inputFields[0], GameCanvas.inputFields[0].startsWith("\u65e2\u7136\u5c11\u4fa0"));
        // The flag is still 0 while the second page shows and becomes 1 only once the script has
        // run to rest, so the gift comes after the pages.
        assertEquals(0, GameCanvas.flagTable[FLAG_GUARD]);
        GameDriver.waitUntilIdle();
        assertEquals(1, GameCanvas.flagTable[FLAG_GUARD]);
        assertEquals(money + 100, GameCanvas.money);
        assertEquals(potions + 3, GameCanvas.inventory.findById(HEAL).count);
    }

    @Test
    public void job3AChestGivesItsLootWithANoticeOnceAndStaysShutWhenTheBagIsFull() {
        // set-up: fill the bag to its 20 slots with robes through the game's own addItem
        int fillers = 20 - GameCanvas.inventory.count - GameCanvas.equipment.size;
        for (int i = 0; i < fillers; i++)
            GameCanvas.addItem(ROBE, false);
        // Notices from addItem are cleared so that the chest's own message is messages[0].
        GameDriver.dismissMessages();
        Counters chest = GameDriver.findObject(CHEST);
        GameDriver.walkHeroToY(144);
        GameDriver.walkHeroToX(chest.offsetX);
        GameDriver.walkHeroToY(chest.offsetY);
        GameDriver.press(GameDriver.FIRE);
        waitForTheScreen();
        assertEquals("\u80cc\u5305\u5df2\u6ee1\u3002", ((Message) GameCanvas.messages.get(0)).text);
        GameDriver.dismissMessages();
        GameDriver.pause(500);
        // With the bag full the chest stays on frame 0, its flag stays 0 and no key is given:
        // nothing is taken in part.
        assertEquals(0, chest.getRequestedFrame());
        assertEquals(0, GameCanvas.flagTable[FLAG_CHEST]);
        assertEquals(0, GameCanvas.inventory.findById(KEY_ITEM).count);

        // The test takes the robes to be the last fillers entries of equipment and removes exactly
        // those.
        for (int i = 0; i < fillers; i++)
            GameCanvas.equipment.removeAt(GameCanvas.equipment.size - 1);
        // Equipment count before the chest opens; the sword must land at this index.
        int gear = GameCanvas.equipment.size;
        GameDriver.press(GameDriver.FIRE);
        // Tips are gathered during the wait because each alert shows only for a while; both the
        // key notice and the sword notice must appear among them.
        List<String> tips = waitUntilIdleNotingTips();
        assertTrue(tips.toString(), tips.contains("\u83b7\u5f97\u94dc\u94a5\u5319\u00d71"));
        assertTrue(tips.toString(), tips.contains("\u83b7\u5f97\u94c1\u5251"));
        assertEquals(1, GameCanvas.flagTable[FLAG_CHEST]);
        assertEquals(1, GameCanvas.inventory.findById(KEY_ITEM).count);
        assertEquals(gear + 1, GameCanvas.equipment.size);
        assertEquals(SWORD, ((Equipment) GameCanvas.equipment.get(gear)).type);

        // FIRE at the opened chest again shows no tip and changes neither count, since its flag is
        // already 1.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(waitUntilIdleNotingTips().isEmpty());
        assertEquals(1, GameCanvas.inventory.findById(KEY_ITEM).count);
        assertEquals(gear + 1, GameCanvas.equipment.size);
    }

    @Test
    public void job4KeyZeroShowsTheCurrentTaskAndThePointerShowsItsTarget() {
        GameDriver.press(KEY_0);
        waitForTheScreen();
        assertTrue(GameCanvas.splashDone);
        assertEquals("\u4efb\u52a1\u63d0\u793a", GameCanvas.splashText);
        assertEquals("\u5230\u9752\u4e91\u9547\u627e\u6751\u957f\uff0c\u95ee\u95ee\u9547\u4e0a\u51fa\u4e86\u4ec0\u4e48\u4e8b\u3002",
                GameCanvas.inputFields[0]);
        GameDriver.waitUntilIdle();
        // These two values differ by task: 136 and 92 for the first task, 456 and 156 after the
        // elder's.
        assertEquals(136, GameCanvas.dialogPage);
        assertEquals(92, GameCanvas.dialogCount);

        // 村长 gives the next task: the tip says so, key 0 shows it, the pointer turns to the road east
        GameDriver.walkUpToTheElder();
        GameDriver.press(GameDriver.FIRE);
        List<String> tips = waitUntilIdleNotingTips();
        // The task-updated tip must have shown while the elder's script ran.
        assertTrue(tips.toString(), tips.contains("\u4efb\u52a1\u66f4\u65b0,0\u952e\u67e5\u770b\u3002"));
        assertEquals(1, GameCanvas.flagTable[FLAG_ELDER]);
        GameDriver.press(KEY_0);
        waitForTheScreen();
        assertEquals("\u4efb\u52a1\u63d0\u793a", GameCanvas.splashText);
        assertEquals("\u6751\u957f\u6258\u4f60\u53bb\u540e\u5c71\uff0c\u9664\u6389\u4f5c\u4e71\u7684\u9738\u738b\u9f99\u3002",
                GameCanvas.inputFields[0]);
        GameDriver.waitUntilIdle();
        assertEquals(456, GameCanvas.dialogPage);
        assertEquals(156, GameCanvas.dialogCount);
        // Waited for, not asserted at once, because the pointer turns while the game runs after
        // the task changes.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.focusUnit.getRequestedFrame() == POINT_RIGHT;
            }
        });
    }

    @Test
    public void job5TouchingTheRoamingWolfStartsABattleAfterWhichTheHeroIsBackOnTheMap() {
        // Kill count before the battle; touching the wolf adds one.
        int kills = GameCanvas.flagTable[FLAG_KILLS];
        Counters wolf = GameDriver.findObject(WOLF);
        // The three legs bring the hero down to y=250 before chase follows the wandering wolf.
        GameDriver.walkHeroToY(140);
        GameDriver.walkHeroToX(168);
        GameDriver.walkHeroToY(250);
        // chase returns once a script runs or the state leaves 10; the battle state 28 follows, by
        // which time the kill count has gone up.
        chase(wolf);
        GameDriver.waitForState(28);
        assertEquals(kills + 1, GameCanvas.flagTable[FLAG_KILLS]);

        // 秒杀 (LEFT on the command wheel), its notice, the target: the wolf is beaten and leaves the map
        final BattleScreen battle = GameCanvas.battleScreen;
        // Keys are pressed only once the battle is idle: stage 0, the first member acting, menu
        // frame 6, no own or enemy animation and no map movement, so LEFT reaches the command
        // wheel.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return battle.stage == 0 && battle.actingMember == 0 && battle.menuFrame == 6 && !battle.busy
                        && !battle.enemyBusy && !Main.screen.npcMoving;
            }
        });
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, battle.commandIndex);
        // Two presses: choose the command, then close its notice.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Stage 4 is the target choice; the next FIRE strikes the wolf.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return battle.stage == 4;
            }
        });
        GameDriver.press(GameDriver.FIRE);
        // While the battle lasts, FIRE is pressed only at stage 8 and otherwise the loop waits 300
        // ms; twenty rounds allow about 6 s of waiting.
        for (int i = 0; i < 20 && GameCanvas.eventType == 28; i++) {
            if (battle.stage == 8)
                GameDriver.press(GameDriver.FIRE);
            else
                GameDriver.pause(300);
        }
        GameDriver.waitForState(10);
        GameDriver.waitUntilIdle();
        assertEquals(0, GameCanvas.levelIndex);
        assertTrue(GameDriver.findObject(WOLF).hasFlag(16));
        // the hero stands in the meadow where the wolf met it, on foot, and walks again
        Counters hero = GameCanvas.playerUnit;
        // Kind 4 is the on-foot kind, the value MapTravelTest names ON_FOOT.
        assertEquals(4, hero.kind);
        assertTrue("hero at " + hero.offsetY, hero.offsetY > 200);
        int y = hero.offsetY;
        // Holding UP for half a second moves the hero up, showing that map control is back.
        GameDriver.hold(GameDriver.UP, 500);
        assertTrue(hero.offsetY < y);
    }

    @Test
    public void job6TheNoticeBoardsChoiceMenuTakesKeysAndRunsTheChosenBranch() {
        GameCanvas game = GameDriver.game();
        GameDriver.walkHeroToY(144);
        GameDriver.walkHeroToX(280);
        GameDriver.press(GameDriver.FIRE);
        // State 26 is the notice board's choice menu.
        GameDriver.waitForState(26);
        // saveExists is true while this menu is open and turns false once a choice is made.
        assertTrue(GameCanvas.saveExists);
        assertArrayEquals(new String[] {"\u524d\u5f80\u540e\u5c71", "\u5fa1\u5251\u98de\u884c", "\u53d6\u6d88"}, game.saveLabels);
        assertEquals(0, game.saveIndex);
        // UP from index 0 wraps to the last of the three entries, 2, and DOWN from 2 wraps to 0;
        // the menu stays in state 26 throughout.
        GameDriver.press(GameDriver.UP);
        assertEquals(2, game.saveIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, game.saveIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game.saveIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, game.saveIndex);
        assertEquals(26, GameCanvas.eventType);

        // 前往后山
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameCanvas.saveExists);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.levelIndex == 1 && GameCanvas.eventType == 10 && !Main.screen.npcMoving;
            }
        });
        GameDriver.waitUntilIdle();
        // The hero arrives at 56,140, the same spot the road east leads to in MapTravelTest.
        assertEquals(56, GameCanvas.playerUnit.offsetX);
        assertEquals(140, GameCanvas.playerUnit.offsetY);
    }

    /** Waits (bounded) for a dialog or a message to show. */
    private static void waitForTheScreen() {
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                // Either a dialog or a queued message ends the wait.
                return GameCanvas.splashDone || !GameCanvas.messages.isEmpty();
            }
        });
    }

    /** Steps towards a wandering object until its script runs (at once if it has met the hero already). */
    private static void chase(Counters target) {
        // Each round presses toward the target along the axis with the larger gap, ties going to
        // the vertical: dx=-30, dy=10 gives LEFT. Holding 120 ms and releasing for 30 ms moves the
        // hero in short steps while the target wanders; the loop stops once the state leaves 10 or
        // a script runs, and the 20 s bound turns a missed target into a failure.
        for (long end = System.currentTimeMillis() + 20000; GameCanvas.eventType == 10 && !GameCanvas.eventRunning;) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the object was never reached");
            Counters hero = GameCanvas.playerUnit;
            int dx = target.offsetX - hero.offsetX, dy = target.offsetY - hero.offsetY;
            int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT)
                    : (dy < 0 ? GameDriver.UP : GameDriver.DOWN);
            GameDriver.game().keyPressed(key);
            GameDriver.pause(120);
            GameDriver.game().keyReleased(key);
            GameDriver.pause(30);
        }
    }

    /** GameDriver.waitUntilIdle, noting each tip shown on the way. */
    private static List<String> waitUntilIdleNotingTips() {
        List<String> tips = new ArrayList<String>();
        // Rest means eight rounds in a row, at least 400 ms, with no dialog, popup, running event,
        // message, alert or moving NPC; any of them resets quiet to 0. Dialogs and popups are
        // pressed through with FIRE, and the cap of 400 rounds fails a game that never rests.
        for (int quiet = 0, i = 0; quiet < 8; i++) {
            if (i > 400)
                throw new AssertionError("the game does not come to rest");
            String tip = GameCanvas.alertText;
            // Each tip is noted once, in the order it first shows, and only while its alert is
            // visible.
            if (GameCanvas.alertShown && tip != null && !tips.contains(tip))
                tips.add(tip);
            if (GameCanvas.splashDone || GameCanvas.popupShown) {
                GameDriver.press(GameDriver.FIRE);
                quiet = 0;
            } else if (GameCanvas.eventRunning || !GameCanvas.messages.isEmpty() || GameCanvas.alertShown
                    || Main.screen.npcMoving) {
                GameDriver.pause(50);
                quiet = 0;
            } else {
                GameDriver.pause(50);
                quiet++;
            }
        }
        return tips;
    }
}
