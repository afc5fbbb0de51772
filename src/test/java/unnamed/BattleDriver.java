package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.Main;

/** Plays battles as a player does: waits for the command wheel, turns it, chooses skills and potions, pages results. */
final class BattleDriver {
    /** The sides (and party slots) of the hero and of his companion. */
    static final int HERO = 0, COMPANION = 1;
    private static final int ATTACK = 1, ITEM = 2;

    private BattleDriver() {
    }

    static BattleScreen battle() {
        return GameCanvas.battleScreen;
    }

    /**
     * True only when a command can be taken: battle state, wheel stage 0 with menu frame 6,
     * neither side busy, and no popup or message up.
     */
    static boolean wheelReady(BattleScreen b) {
        return GameCanvas.eventType == 28 && b != null && !Main.screen.npcMoving && b.stage == 0 && b.menuFrame == 6
                && !b.busy && !b.enemyBusy && !b.enemyTurn && !GameCanvas.popupShown
                && GameCanvas.messages.isEmpty();
    }

    /** Waits until the battle asks the given side for a command. */
    static BattleScreen waitForWheel(final int side) {
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return wheelReady(battle()) && battle().actingMember == side;
            }
        });
        return battle();
    }

    /** Reads messages away until the battle asks for a command (returns the side) or is over (returns -1). */
    static int nextCommand() {
        // A 20 s cap, so a stuck battle fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            BattleScreen b = battle();
            // Popups come first: FIRE dismisses them, then the loop looks again.
            if (GameCanvas.popupShown) {
                GameDriver.press(GameDriver.FIRE);
            } else if (!Main.screen.npcMoving && (GameCanvas.eventType != 28 || b.stage == 8 || b.stage == 15)) {
                return -1;
            } else if (wheelReady(b)) {
                return b.actingMember;
            } else {
                GameDriver.pause(50);
            }
        }
        throw new AssertionError("the battle does not ask for a command");
    }

    /** Turns the wheel of the side whose turn it is (the hero's or the companion's commands) to the command. */
    static void turnWheelTo(int command) {
        BattleScreen b = battle();
        // At most 8 presses. The hero's wheel wraps in 7 steps and the companion's in 4, so any
        // command on the wheel is reached.
        for (int i = 0; i < 8 && (b.actingMember == 0 ? b.commandIndex : b.companionCommandIndex) != command; i++)
            GameDriver.press(GameDriver.RIGHT);
        // Fails for a command the side's wheel lacks, such as CATCH for the companion.
        assertEquals(command, b.actingMember == 0 ? b.commandIndex : b.companionCommandIndex);
    }

    /**
     * \u653b\u51fb, then the skill at that place of the list, then its first target, an enemy (stage 4). Checked closely, the list
     * cursor is checked too and the target may also be an ally (stage 5).
     */
    static void useSkill(int listPlace, boolean checkedClosely) {
        BattleScreen b = battle();
        turnWheelTo(ATTACK);
        GameDriver.press(GameDriver.FIRE);
        // The list cursor starts at place 0. Each DOWN moves one place.
        for (int i = 0; i < listPlace; i++)
            GameDriver.press(GameDriver.DOWN);
        if (checkedClosely)
            assertEquals(listPlace, b.listCursor);
        GameDriver.press(GameDriver.FIRE);
        if (checkedClosely)
            assertTrue(b.stage == 4 || b.stage == 5);
        else
            assertEquals(4, b.stage);
        GameDriver.press(GameDriver.FIRE);
        // The command counts as accepted once the stage reads 1.
        assertEquals(1, b.stage);
    }

    /**
     * \u9053\u5177: the first potion of the bag, \u4f7f\u7528, on the given party slot. Checked closely, the bag's potions are checked
     * too and the slot is turned to with DOWN; otherwise the slot must be the one offered.
     */
    static void drinkPotion(int target, boolean checkedClosely) {
        BattleScreen b = battle();
        turnWheelTo(ITEM);
        GameDriver.press(GameDriver.FIRE);
        if (checkedClosely) {
            assertEquals(7, b.stage); // the bag's potions
            assertEquals("\u56de\u8840\u4e39", ((Item) GameCanvas.categoryItems.get(GameCanvas.itemCursor)).name);
        }
        GameDriver.press(GameDriver.FIRE); // its options
        GameDriver.press(GameDriver.FIRE); // \u4f7f\u7528
        assertEquals(5, b.stage); // an ally to heal
        if (checkedClosely)
            for (int i = 0; i < 2 && b.allyIndex != target; i++)
                GameDriver.press(GameDriver.DOWN);
        // Without the DOWN presses, the slot offered first must already be the target.
        assertEquals(target, b.allyIndex);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, b.stage);
    }

    /** OK through the result pages, each once it takes keys, until the map is back. */
    static void pageToTheMap() {
        // At most 6 pages. Stops early once the battle state is left or scripted movement starts.
        for (int i = 0; i < 6 && GameCanvas.eventType == 28 && !Main.screen.npcMoving; i++) {
            GameDriver.waitUntil(new GameDriver.Condition() {
                public boolean holds() {
                    BattleScreen b = battle();
                    // Presses only once neither side is busy, when the page takes keys.
                    return Main.screen.npcMoving || GameCanvas.eventType != 28 || (!b.busy && !b.enemyBusy);
                }
            });
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitForState(10);
    }

    /**
     * Walks towards the map's roaming monster, as a player does, until it touches the hero and the battle starts. A
     * monster that was just fought stays away for a while (about 35 s) before it roams again.
     */
    static void meetRoamingMonster(long millisToWait) {
        long end = System.currentTimeMillis() + millisToWait;
        while (GameCanvas.eventType != 28) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no roaming monster came near");
            Counters monster = null;
            // The last pool sprite of kind 118 is taken as the monster.
            for (int i = 0; i < GameCanvas.activeSpriteCount; i++)
                if (GameCanvas.spritePool[i] != null && GameCanvas.spritePool[i].kind == 118)
                    monster = GameCanvas.spritePool[i];
            Counters hero = GameCanvas.playerUnit;
            // No step is taken while there is no monster, it has flag 16, or an event or scripted
            // movement runs.
            if (monster == null || hero == null || monster.hasFlag(16) || GameCanvas.eventRunning
                    || Main.screen.npcMoving) {
                GameDriver.pause(100);
                continue;
            }
            int dx = monster.offsetX - hero.offsetX, dy = monster.offsetY - hero.offsetY;
            // Steps along the longer axis of the gap, 120 ms at a time, so the hero keeps closing
            // in as the monster moves.
            int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT)
                    : (dy < 0 ? GameDriver.UP : GameDriver.DOWN);
            GameDriver.hold(key, 120);
        }
        GameDriver.waitForState(28);
        assertNotNull(battle());
    }
}
