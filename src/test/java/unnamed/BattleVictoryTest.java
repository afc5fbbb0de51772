package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    /**
     * The wheel opens elsewhere, and one LEFT press from there lands on this command, as the test
     * asserts.
     */
    private static final int INSTANT_WIN = 0;
    private static final int FIRE_DRAGON = 1; // \u706b\u9f99\u65a9, the hero's second skill

    @BeforeClass
    public static void startANewGame() {
        GameDriver.game();
        GameDriver.newGame();
    }

    @Test
    public void a_instantWinPaysGoldAndWinsAtOnce() {
        BattleDriver.meetRoamingMonster(90000);
        final BattleScreen b = BattleDriver.waitForWheel(BattleDriver.HERO);
        assertEquals(0, b.battleMode);
        int gold = GameCanvas.money;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(INSTANT_WIN, b.commandIndex);
        assertEquals("\u76f4\u63a5\u80dc\u5229\u9700\u91d1\u94b1\uff1a40", b.message); // 20 x the wolf's level
        GameDriver.press(GameDriver.FIRE);
        assertTrue(BattleScreen.confirmOpen);
        assertEquals("\u6d88\u8d39\u4e0e\u654c\u4eba\u7b49\u7ea7\u76f8\u5173\uff0c\u662f\u5426\u786e\u8ba4\uff1f ", GameCanvas.confirmLabels[0]);
        GameDriver.press(GameDriver.FIRE); // confirms
        assertEquals(4, b.stage); // the enemy to strike
        GameDriver.press(GameDriver.FIRE);
        // The 40 gold is checked only once the enemy has been chosen as the target.
        assertEquals(gold - 40, GameCanvas.money);
        // Stage 8 is where the battle's result is settled, so the result and the experience are
        // read only after it.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return b.stage == 8;
            }
        });
        assertEquals(0, b.enemies[0].hp);
        assertEquals(2, b.battleResult); // \u6218\u6597\u80dc\u5229
        // 5 + 2 / 2 = 6 experience from the level-2 wolf. That is below level 1's 10, so no
        // level-up happens yet.
        assertEquals(6, GameCanvas.player.exp);
        BattleDriver.pageToTheMap();
        // The battle's gold reward comes on top of the 40 spent, and it is in the purse by the
        // time the map is back.
        assertEquals(gold - 40 + b.goldGain, GameCanvas.money);
    }

    @Test
    public void b_aBattleFoughtToVictoryPagesThroughExpLootGoldAndLevelUpsBackToTheMap() {
        GameDriver.hold(GameDriver.UP, 1000); // leave the spot where the last wolf fell, so that it comes back
        BattleDriver.meetRoamingMonster(90000);
        final BattleScreen b = BattleDriver.battle();
        assertEquals(0, b.battleMode);
        int gold = GameCanvas.money;
        int maxHp = GameCanvas.player.maxHp;
        assertEquals(1, GameCanvas.player.level);
        // nextCommand turns negative once no command is awaited, which ends the loop when the
        // battle is over.
        for (int round = 0; BattleDriver.nextCommand() >= 0; round++) {
            assertTrue("the wolf outlives 6 rounds", round < 6);
            // FIRE_DRAGON is used only while at least 6 MP remain; otherwise skill 0 is used.
            BattleDriver.useSkill(GameCanvas.player.mp >= 6 ? FIRE_DRAGON : 0, false);
        }
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                // The reward pages open at rewardPhase 4 (experience). Each FIRE moves on to 2,
                // then 3.
                return b.stage == 8 && b.rewardPhase == 4;
            }
        });
        assertEquals(2, b.battleResult); // \u6218\u6597\u80dc\u5229
        // first page: experience (5 + level / 2 for the wolf), already counted: 6 + 6 passes level 1's 10
        assertEquals(6, b.expGain);
        assertEquals(2, GameCanvas.player.level);
        // 6 + 6 = 12 experience, minus level 1's 10, leaves 2 in level 2.
        assertEquals(2, GameCanvas.player.exp);
        assertTrue(b.levelUpFlags[0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, b.rewardPhase); // loot (15 %: an item goes into the bag) and gold (5 + level / 5)
        for (int i = 0; i < b.lootItems.length; i++)
            if (b.lootItems[i] != null)
                assertTrue(GameCanvas.inventory.findById(b.lootItems[i].id).count > 0);
        // 5 + 2 / 5 = 5, because integer division drops the 0.4.
        assertEquals(5, b.goldGain);
        assertEquals(gold + 5, GameCanvas.money);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, b.rewardPhase); // the level-ups
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(10);
        assertEquals(null, GameCanvas.battleScreen);
        assertEquals(2, GameCanvas.player.level);
        // The level-up raised maxHp by the time the map is back.
        assertTrue(GameCanvas.player.maxHp > maxHp);
        assertEquals(gold + 5, GameCanvas.money);
    }
}
