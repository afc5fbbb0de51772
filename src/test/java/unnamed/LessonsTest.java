package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town's lessons, in one game: 守卫's catching practice (the guided battle, whose wheel and list take only the
 * choices it names), then 村长's skills: the hero's 炼狱, refused until he rides 真火衣, and his companion's 猛击.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LessonsTest {
    /**
     * 68 is the map object kind that findObject matches for the guard.
     */
    private static final int GUARD = 68;
    /**
     * Wheel indices as turnWheelTo takes them.
     */
    private static final int ATTACK = 1, MOUNT = 4, CATCH = 5;
    private static final int CATCH_CHARM = 1; // item id of \u6355\u5996\u7b26
    private static final int PURGATORY = 5, BASH = 6; // skills taught by \u6751\u957f
    private static final int FLAG_PRACTICE = 18;

    @BeforeClass
    public static void startANewGame() {
        GameDriver.game();
        GameDriver.newGame();
    }

    @Test
    public void a_theGuidedBattleTakesOnlyItsChoicesAndHelpsAfterAWrongOne() {
        // 守卫 gives his gift at the first talk, his practice at the second
        GameDriver.walkHeroToX(GameDriver.findObject(GUARD).offsetX);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntilIdle();
        // Set-up: a sturdier hero and charms enough for the bounded loop (40 % a throw: 30 all fail 1 in 4 million)
        GameCanvas.grantLevels(0, 4);
        GameCanvas.addItemCount(CATCH_CHARM, false, 20);
        int party = GameCanvas.pets.size;
        GameDriver.press(GameDriver.FIRE);
        // At most 20 FIRE presses page through the offer until the practice battle (state 28).
        for (int i = 0; i < 20 && GameCanvas.eventType != 28; i++)
            GameDriver.press(GameDriver.FIRE); // the offer and the charms' notice
        GameDriver.waitForState(28);
        // The practice flag is 1 once the practice has started.
        assertEquals(1, GameCanvas.flagTable[FLAG_PRACTICE]);

        // the tip, once
        waitForDialog("\u5b88\u536b\uff1a\u6536\u670d");
        readDialog();
        BattleScreen b = BattleDriver.waitForWheel(BattleDriver.HERO);
        // After the tip, no dialog appears within 300 ms, so the tip is shown only once.
        GameDriver.pause(300);
        assertFalse(GameCanvas.splashDone);

        // a wrong command opens the help box instead
        assertEquals(ATTACK, b.commandIndex);
        GameDriver.press(GameDriver.FIRE);
        // Stage 14 is the help box. FIRE returns to the wheel at stage 0 without spending the
        // turn.
        assertEquals(14, b.stage);
        assertTrue(BattleScreen.helpLines[0].startsWith("\u8fd9\u56de\u8981\u7528"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, b.stage);

        // 捕捉: the list's help, the 捕妖符, no going back from the target, then the note after the throw
        BattleDriver.turnWheelTo(CATCH);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, b.stage);
        waitForDialog("\u8fd9\u91cc\u662f\u80fd\u6536\u5996");
        readDialog();
        GameDriver.press(GameDriver.FIRE); // its options
        GameDriver.press(GameDriver.FIRE); // 使用
        assertEquals(4, b.stage);
        // At target selection (stage 4), the right soft key does not go back.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(4, b.stage);
        GameDriver.press(GameDriver.FIRE);
        waitForDialog("\u6355\u5996\u7b26\u63b7\u51fa");
        assertEquals(-1, GameCanvas.messageIndex);

        // throws until the 萝卜兔 joins; the battle is won and the map comes back
        for (int throwsLeft = 30; GameCanvas.pets.size == party; ) {
            if (GameCanvas.splashDone) {
                GameDriver.press(GameDriver.FIRE);
                continue;
            }
            if (BattleDriver.nextCommand() < 0)
                break;
            assertTrue("30 throws failed", throwsLeft-- > 0);
            BattleDriver.turnWheelTo(CATCH);
            // These four presses follow the path shown above: the list, the charm's options, use,
            // and the target.
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(party + 1, GameCanvas.pets.size);
        assertEquals("\u841d\u535c\u5154", ((ActorState) GameCanvas.pets.get(party)).title);
        GameDriver.dismissMessages();
        BattleDriver.pageToTheMap();
        assertFalse(GameCanvas.cancelPressed);
    }

    @Test
    public void b_theTreasureSkillIsRefusedOnFootAndUsedRidingItsTreasure() {
        // 村长 teaches the hero 炼狱 and the first companion 猛击
        GameDriver.waitUntilIdle();
        GameDriver.walkUpToTheElder();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntilIdle();
        // A newly taught skill is appended at the end of the list.
        assertSame(GameCanvas.skillTable[PURGATORY], GameCanvas.player.skills.get(GameCanvas.player.skills.size - 1));
        ActorState companion = (ActorState) GameCanvas.pets.get(0);
        assertSame(GameCanvas.skillTable[BASH], companion.items.get(companion.items.size - 1));

        BattleDriver.meetRoamingMonster(90000);
        BattleScreen b = BattleDriver.waitForWheel(BattleDriver.HERO);
        int mp = GameCanvas.player.mp;
        int purgatory = GameCanvas.player.skills.size - 1;
        BattleDriver.turnWheelTo(ATTACK);
        GameDriver.press(GameDriver.FIRE);
        // The skill list opened from ATTACK is walked with one DOWN press per index.
        for (int i = 0; i < purgatory; i++)
            GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u6b64\u6280\u80fd\u9700\u8981\u9009\u62e9\u5bf9\u5e94\u5750\u9a91\u624d\u80fd\u4f7f\u7528\u3002",
                ((Message) GameCanvas.messages.get(0)).text);
        // The refusal queues a message, sets no action and leaves the battle at stage 11.
        assertNull(b.currentAction);
        assertEquals(11, b.stage);
        GameDriver.dismissMessages();
        // The right soft key goes back from the skill list.
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // 法宝: riding 真火衣 (first on the list) spends the turn; then 炼狱 strikes
        BattleDriver.turnWheelTo(MOUNT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Riding spends the turn, so the hero's wheel comes back on the next turn.
        b = BattleDriver.waitForWheel(BattleDriver.HERO);
        final int hp = b.enemies[0].hp;
        BattleDriver.useSkill(purgatory, true);
        assertSame(GameCanvas.skillTable[PURGATORY], b.currentAction);
        // MP was read before riding, so only the skill's 8 MP is spent; riding costs none.
        assertEquals(mp - 8, GameCanvas.player.mp);
        final BattleScreen battle = b;
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return battle.enemies[0].hp < hp;
            }
        });
    }

    private static void waitForDialog(final String start) {
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.splashDone;
            }
        });
        // The dialog's text is in inputFields[0], and it is shown if the assertion fails.
        assertTrue(GameCanvas.inputFields[0], GameCanvas.inputFields[0].startsWith(start));
    }

    /** FIRE until the dialog is read to its end and closed. */
    private static void readDialog() {
        // Reading is capped at 6 pages of dialog.
        for (int i = 0; i < 6 && GameCanvas.splashDone; i++)
            GameDriver.press(GameDriver.FIRE);
        assertFalse(GameCanvas.splashDone);
    }
}
