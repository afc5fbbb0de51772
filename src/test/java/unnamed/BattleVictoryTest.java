package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.Main;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two battles with the town's roaming \u98de\u901f\u72fc (level 2): one won at once with gold (\u79d2\u6740), then one fought out to
 * victory, whose experience levels the hero up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleVictoryTest {
    private static final int INSTANT_WIN = 0, ATTACK = 1;
    private static final int FIRE_DRAGON = 1; // \u706b\u9f99\u65a9, the hero's second skill

    @BeforeClass
    public static void startANewGame() {
        GameDriver.game();
        GameDriver.newGame();
    }

    @Test
    public void a_instantWinPaysGoldAndWinsAtOnce() {
        meetRoamingMonster();
        final BattleScreen b = waitForWheel();
        assertEquals(0, b.battleMode);
        int gold = GameCanvas.money;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(INSTANT_WIN, b.skillIndex);
        assertEquals("\u76f4\u63a5\u80dc\u5229\u9700\u91d1\u94b1\uff1a40", b.message); // 20 x the wolf's level
        GameDriver.press(GameDriver.FIRE);
        assertTrue(BattleScreen.confirmOpen);
        assertEquals("\u6d88\u8d39\u4e0e\u654c\u4eba\u7b49\u7ea7\u76f8\u5173\uff0c\u662f\u5426\u786e\u8ba4\uff1f ", GameCanvas.confirmLabels[0]);
        GameDriver.press(GameDriver.FIRE); // confirms
        assertEquals(4, b.stage); // the enemy to strike
        GameDriver.press(GameDriver.FIRE);
        assertEquals(gold - 40, GameCanvas.money);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return b.stage == 8;
            }
        });
        assertEquals(0, b.enemies[0].hp);
        assertEquals(2, b.battleResult); // \u6218\u6597\u80dc\u5229
        assertEquals(6, GameCanvas.player.exp);
        pageToTheMap();
        assertEquals(gold - 40 + b.goldGain, GameCanvas.money);
    }

    @Test
    public void b_aBattleFoughtToVictoryPagesThroughExpLootGoldAndLevelUpsBackToTheMap() {
        GameDriver.hold(GameDriver.UP, 1000); // leave the spot where the last wolf fell, so that it comes back
        meetRoamingMonster();
        final BattleScreen b = battle();
        assertEquals(0, b.battleMode);
        int gold = GameCanvas.money;
        int maxHp = GameCanvas.player.maxHp;
        assertEquals(1, GameCanvas.player.level);
        for (int round = 0; nextCommand() >= 0; round++) {
            assertTrue("the wolf outlives 6 rounds", round < 6);
            useSkill(GameCanvas.player.mp >= 6 ? FIRE_DRAGON : 0);
        }
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return b.stage == 8 && b.rewardPhase == 4;
            }
        });
        assertEquals(2, b.battleResult); // \u6218\u6597\u80dc\u5229
        // first page: experience (5 + level / 2 for the wolf), already counted: 6 + 6 passes level 1's 10
        assertEquals(6, b.expGain);
        assertEquals(2, GameCanvas.player.level);
        assertEquals(2, GameCanvas.player.exp);
        assertTrue(b.levelUpFlags[0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, b.rewardPhase); // loot (15 %: an item goes into the bag) and gold (5 + level / 5)
        for (int i = 0; i < b.lootItems.length; i++)
            if (b.lootItems[i] != null)
                assertTrue(GameCanvas.inventory.findById(b.lootItems[i].id).count > 0);
        assertEquals(5, b.goldGain);
        assertEquals(gold + 5, GameCanvas.money);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, b.rewardPhase); // the level-ups
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(10);
        assertEquals(null, GameCanvas.battleScreen);
        assertEquals(2, GameCanvas.player.level);
        assertTrue(GameCanvas.player.maxHp > maxHp);
        assertEquals(gold + 5, GameCanvas.money);
    }

    private static BattleScreen battle() {
        return GameCanvas.battleScreen;
    }

    private static boolean wheelReady(BattleScreen b) {
        return GameCanvas.eventType == 28 && b != null && !Main.screen.npcMoving && b.stage == 0 && b.menuFrame == 6
                && !b.busy && !b.awaitingHit && !b.enemyTurn && !GameCanvas.popupShown
                && GameCanvas.reserveList.isEmpty();
    }

    private static BattleScreen waitForWheel() {
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return wheelReady(battle()) && battle().side == 0;
            }
        });
        return battle();
    }

    /** Reads messages away until the battle asks for a command (returns the side) or is over (returns -1). */
    private static int nextCommand() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            BattleScreen b = battle();
            if (GameCanvas.popupShown) {
                GameDriver.press(GameDriver.FIRE);
            } else if (!Main.screen.npcMoving && (GameCanvas.eventType != 28 || b.stage == 8 || b.stage == 15)) {
                return -1;
            } else if (wheelReady(b)) {
                return b.side;
            } else {
                GameDriver.pause(50);
            }
        }
        throw new AssertionError("the battle does not ask for a command");
    }

    /** \u653b\u51fb, then the skill at that place of the list, then its first target. */
    private static void useSkill(int listPlace) {
        BattleScreen b = battle();
        for (int i = 0; i < 8 && b.skillIndex != ATTACK; i++)
            GameDriver.press(GameDriver.RIGHT);
        assertEquals(ATTACK, b.skillIndex);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < listPlace; i++)
            GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, b.stage);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, b.stage);
    }

    /** OK through the result pages, each once it takes keys, until the map is back. */
    private static void pageToTheMap() {
        for (int i = 0; i < 6 && GameCanvas.eventType == 28 && !Main.screen.npcMoving; i++) {
            GameDriver.waitUntil(new GameDriver.Condition() {
                public boolean holds() {
                    BattleScreen b = battle();
                    return Main.screen.npcMoving || GameCanvas.eventType != 28 || (!b.busy && !b.awaitingHit);
                }
            });
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitForState(10);
    }

    /**
     * Walks towards the town's roaming monster, as a player does, until it touches the hero and the battle starts.
     * A monster that was just fought stays away for a while (about 35 s) before it roams again.
     */
    private static void meetRoamingMonster() {
        long end = System.currentTimeMillis() + 90000;
        while (GameCanvas.eventType != 28) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no roaming monster came near");
            Counters monster = null;
            for (int i = 0; i < GameCanvas.allyCount; i++)
                if (GameCanvas.enemyUnits[i] != null && GameCanvas.enemyUnits[i].kind == 118)
                    monster = GameCanvas.enemyUnits[i];
            Counters hero = GameCanvas.playerUnit;
            if (monster == null || hero == null || monster.hasFlag(16) || GameCanvas.eventRunning
                    || Main.screen.npcMoving) {
                GameDriver.pause(100);
                continue;
            }
            int dx = monster.offsetX - hero.offsetX, dy = monster.offsetY - hero.offsetY;
            int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT)
                    : (dy < 0 ? GameDriver.UP : GameDriver.DOWN);
            GameDriver.hold(key, 120);
        }
        GameDriver.waitForState(28);
        assertNotNull(battle());
    }
}
