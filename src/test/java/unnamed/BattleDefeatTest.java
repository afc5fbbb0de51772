package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.Main;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On the hill: fleeing from its roaming \u98de\u901f\u72fc, then the scripted battle with the \u9738\u738b\u9f99 (boss mode), where fleeing
 * and catching are refused, and the hero falls: revived on the spot once, then the game is lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {
    /**
     * Command-wheel positions, numbered as in BattleJobsTest.
     */
    private static final int FLEE = 3, CATCH = 5;
    private static final int POTION = 0; // item id of \u56de\u8840\u4e39

    @BeforeClass
    public static void goUpTheHill() {
        GameDriver.game();
        GameDriver.newGame();
        walk(GameDriver.RIGHT, 280);
        GameDriver.press(GameDriver.FIRE); // the signpost's choice: \u524d\u5f80\u540e\u5c71 / \u5fa1\u5251\u98de\u884c / \u53d6\u6d88
        GameDriver.waitForState(26);
        // The second FIRE takes the option under the cursor, which leads to level 1.
        GameDriver.press(GameDriver.FIRE);
        // Waits for level 1 in the map state with no scripted movement running.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.levelIndex == 1 && GameCanvas.eventType == 10 && !Main.screen.npcMoving;
            }
        });
        GameDriver.waitUntilIdle();
    }

    @Test
    public void a_fleeingRollsUntilTheHeroGetsAwayBackToTheMap() {
        BattleDriver.meetRoamingMonster(60000);
        // Mode 0 is an ordinary battle. The boss battle below is mode 1.
        assertEquals(0, BattleDriver.battle().battleMode);
        // Set-up: potions for the bounded loop (30 % a try: 30 tries all fail 1 in 40 000), as the wolf strikes back.
        GameCanvas.addItemCount(POTION, false, 20);
        boolean away = false;
        // tries counts flee attempts only. Turns spent on potions don't use one up.
        for (int tries = 0; !away; ) {
            assertTrue("the battle ended otherwise", BattleDriver.nextCommand() == 0);
            // Heal first, so the wolf's counter-blows can't end the loop as a defeat.
            if (GameCanvas.player.hp < 30) {
                BattleDriver.drinkPotion(BattleDriver.HERO, false);
                continue;
            }
            assertTrue("30 tries failed", tries++ < 30);
            BattleDriver.turnWheelTo(FLEE);
            GameDriver.press(GameDriver.FIRE);
            // A flee resolves as scripted movement starting, the battle state being left, or a
            // failure message showing.
            GameDriver.waitUntil(new GameDriver.Condition() {
                public boolean holds() {
                    return Main.screen.npcMoving || GameCanvas.eventType != 28 || !GameCanvas.messages.isEmpty();
                }
            });
            // No message after the wait means the hero got away.
            if (GameCanvas.messages.isEmpty())
                away = true;
            else
                assertEquals("\u9003\u8dd1\u5931\u8d25.", ((Message) GameCanvas.messages.get(0)).text);
        }
        // After a flee the map state returns and the battle screen is dropped.
        GameDriver.waitForState(10);
        assertNull(GameCanvas.battleScreen);
        assertEquals(1, GameCanvas.levelIndex);
        assertTrue(GameCanvas.player.hp > 0);
    }

    @Test
    public void b_theBossBattleRefusesFleeing() {
        GameDriver.waitUntilIdle();
        // Down then up brings the hero back to y 140, whichever side of it he stood on, before
        // heading right.
        walk(GameDriver.DOWN, 140);
        walk(GameDriver.UP, 140);
        // along the path to the right the \u9738\u738b\u9f99 waits: talk, its roar on black until FIRE, talk, then its battle
        GameCanvas game = GameDriver.game();
        game.keyPressed(GameDriver.RIGHT);
        // RIGHT is held only until an event or the splash starts. finally releases it even if the
        // wait fails.
        try {
            GameDriver.waitUntil(new GameDriver.Condition() {
                public boolean holds() {
                    return GameCanvas.eventRunning || GameCanvas.splashDone;
                }
            });
        } finally {
            game.keyReleased(GameDriver.RIGHT);
        }
        // At most 40 steps. FIRE pages talk or the black splash; otherwise wait 200 ms for the
        // next part.
        for (int i = 0; i < 40 && GameCanvas.eventType != 28; i++) {
            if (GameCanvas.splashDone || GameCanvas.dialogActive)
                GameDriver.press(GameDriver.FIRE);
            else
                GameDriver.pause(200);
        }
        GameDriver.waitForState(28);
        BattleScreen b = BattleDriver.waitForWheel(BattleDriver.HERO);
        assertEquals(1, b.battleMode);
        assertEquals("\u9738\u738b\u9f99", GameCanvas.actorTable[b.enemyIds[0]].title);
        BattleDriver.turnWheelTo(FLEE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u672c\u573a\u6218\u6597\u65e0\u6cd5\u9003\u8dd1.", ((Message) GameCanvas.messages.get(0)).text);
        GameDriver.dismissMessages();
        // The refusal keeps the hero's turn: still the battle state, the wheel stage and the hero
        // acting.
        assertEquals(28, GameCanvas.eventType);
        assertEquals(0, b.stage);
        assertEquals(0, b.actingMember);
    }

    @Test
    public void c_theBossBattleRefusesCatching() {
        BattleScreen b = BattleDriver.waitForWheel(BattleDriver.HERO);
        // Item 1, the catch charm, must already be in the bag, or this line throws.
        int charms = GameCanvas.inventory.findById(1).count;
        BattleDriver.turnWheelTo(CATCH);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u672c\u573a\u6218\u6597\u65e0\u6cd5\u6355\u6349.", ((Message) GameCanvas.messages.get(0)).text);
        GameDriver.dismissMessages();
        assertEquals(0, b.stage); // no catch-item list
        // The refused catch spends nothing and leaves the boss at full life.
        assertEquals(charms, GameCanvas.inventory.findById(1).count);
        assertEquals(b.enemies[0].maxHp, b.enemies[0].hp);
    }

    @Test
    public void d_aFallenPartyMayReviveOnTheSpot() {
        // Test d's revive leaves the battle running, so test e falls a second time in the same
        // battle.
        final BattleScreen b = fallToTheRevivePrompt();
        assertEquals(0, GameCanvas.player.hp);
        // battleResult stays 0 while the prompt waits. Test e sees it become 3 after giving up.
        assertEquals(0, b.battleResult);
        GameDriver.press(GameDriver.LEFT_SOFT); // revive
        // Reviving refills life to the maximum, and the battle resumes at the hero's wheel.
        assertEquals(GameCanvas.player.maxHp, GameCanvas.player.hp);
        BattleDriver.waitForWheel(BattleDriver.HERO);
        assertEquals(28, GameCanvas.eventType);
    }

    @Test
    public void e_aFallenPartyThatGivesUpLosesTheGameAndGoesBackToTheStartMenu() {
        final BattleScreen b = fallToTheRevivePrompt();
        GameDriver.press(GameDriver.RIGHT_SOFT); // no
        assertEquals(8, b.stage); // the result: \u6218\u6597\u5931\u8d25
        assertEquals(3, b.battleResult);
        assertEquals(1, b.rewardPhase);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(13); // the game-over picture
        assertNull(GameCanvas.battleScreen);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(4); // the start menu
        // Losing also clears the player object.
        assertNull(GameCanvas.player);
    }

    /** Holds the direction until the hero reaches the coordinate (x for LEFT/RIGHT, y for UP/DOWN) or stops. */
    private static void walk(int key, int target) {
        GameCanvas game = GameDriver.game();
        boolean xAxis = key == GameDriver.LEFT || key == GameDriver.RIGHT;
        boolean up = key == GameDriver.LEFT || key == GameDriver.UP;
        game.keyPressed(key);
        try {
            long lastMove = System.currentTimeMillis();
            // MIN_VALUE makes the first reading count as movement.
            int last = Integer.MIN_VALUE;
            // Gives up once the position hasn't changed for 700 ms, for example against an
            // obstacle.
            while (System.currentTimeMillis() - lastMove < 700) {
                int pos = xAxis ? GameCanvas.playerUnit.offsetX : GameCanvas.playerUnit.offsetY;
                // Stops within 2 pixels of the target, so the exact coordinate need not be hit.
                if (up ? pos <= target + 2 : pos >= target - 2)
                    break;
                if (pos != last) {
                    last = pos;
                    lastMove = System.currentTimeMillis();
                }
                GameDriver.pause(10);
            }
        } finally {
            game.keyReleased(key);
        }
        GameDriver.pause(200);
    }

    /** The hero, worn down to his last point of life (set-up), attacks and falls: the revive prompt comes up. */
    private static BattleScreen fallToTheRevivePrompt() {
        final BattleScreen b = BattleDriver.waitForWheel(BattleDriver.HERO);
        GameCanvas.player.hp = 1; // set-up: the hero is worn down to his last point of life
        // Skill 0 is the plain attack. The counter-blow then takes the last point of life.
        BattleDriver.useSkill(0, false);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return b.stage == 15 && !b.enemyBusy && !b.enemyTurn; // \u6218\u6597\u5931\u8d25 / \u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f, once the blow is over
            }
        });
        return b;
    }
}
