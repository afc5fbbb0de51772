/*
 * Drives the in-game menu through real key presses on one shared game. The tests run in name
 * order: bag, hero, merchant, treasures. The bag test relies on no pill having been bought yet.
 * Each test reaches a menu state with openGameMenuEntry, asserts on GameCanvas statics after each
 * press, and returns to the map (state 10), either through leaveGameMenuForTheMap or through the
 * shop's right soft key. Gold is set with setMoneyThroughTheGame, so no test depends on another's
 * spending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (left soft key on the map, state 15): 人物, 坐骑, 背包 and the merchant's shop. One game for the
 * class; every test starts and ends on the map and sets the gold it needs itself. The bag test runs first, while the
 * bag holds no 回血丹 yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuJobsTest {
    /**
     * Entry positions in the game menu; openGameMenuEntry presses DOWN this many times.
     */
    private static final int HERO = 0, TREASURES = 2, BAG = 3;
    /**
     * Item ids passed to addItem and inventory.findById.
     */
    private static final int IRON_SWORD = 0, CLOTH_ROBE = 1, HEALING_PILL = 0;

    @BeforeClass
    public static void playToTheMap() {
        GameDriver.game();
        GameDriver.newGame();
    }

    @Test
    public void heroScreenEquipsBothSlotsSwapsAndSellsGear() {
        GameCanvas game = GameDriver.game();
        // set-up: gear from the bag, as the chest and the shop give it (two swords, so one can replace the other)
        GameCanvas.addItem(IRON_SWORD, false);
        GameCanvas.addItem(IRON_SWORD, false);
        GameCanvas.addItem(CLOTH_ROBE, false);
        // Taken before any equipping, so the asserts below can check the equipped flags on these
        // exact objects.
        Equipment firstSword = gear(IRON_SWORD, 0), secondSword = gear(IRON_SWORD, 1), robe = gear(CLOTH_ROBE, 0);
        PlayerCharacter hero = GameCanvas.player;
        // Base stats before equipping. A sword adds 5 attack and 5 max MP, and the robe adds 3
        // defense and 20 max HP.
        int attack = hero.attack, maxMp = hero.maxMp, defense = hero.defense, maxHp = hero.maxHp;

        GameDriver.openGameMenuEntry(HERO, 16);
        GameDriver.press(GameDriver.FIRE); // the weapon slot: its list of swords
        assertEquals(19, GameCanvas.eventType);
        assertEquals(2, GameCanvas.categoryItems.size);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // 使用
        assertTrue(firstSword.equipped);
        assertEquals(attack + 5, hero.attack);
        assertEquals(maxMp + 5, hero.maxMp);

        GameDriver.press(GameDriver.FIRE);
        // Attack and max MP stay at +5 after the swap, so the old sword's bonus is taken off when
        // the new one goes on.
        GameDriver.press(GameDriver.FIRE); // the second sword replaces the first, which goes back to the list
        assertTrue(secondSword.equipped);
        assertFalse(firstSword.equipped);
        // The replaced sword returns to index 0 of the list the weapon slot shows.
        assertSame(firstSword, GameCanvas.categoryItems.get(0));
        assertEquals(attack + 5, hero.attack);
        assertEquals(maxMp + 5, hero.maxMp);

        int money = GameCanvas.money, pieces = GameCanvas.equipment.size;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN); // 卖出
        GameDriver.press(GameDriver.FIRE);
        // This flag is raised while the sale confirmation is up.
        assertTrue(GameCanvas.battleFled); // 确认卖出？
        GameDriver.press(GameDriver.FIRE);
        assertEquals(money + GameCanvas.itemInfos[IRON_SWORD].price, GameCanvas.money);
        assertEquals(pieces - 1, GameCanvas.equipment.size);
        // The list empties because the only sword left is the equipped one, which the list does
        // not show.
        assertTrue(GameCanvas.categoryItems.isEmpty());

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(16, GameCanvas.eventType);
        GameDriver.press(GameDriver.RIGHT); // the armour slot
        GameDriver.press(GameDriver.FIRE);
        assertEquals(19, GameCanvas.eventType);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(robe.equipped);
        // Attack is still +5, so equipping armour leaves the weapon slot alone.
        assertEquals(defense + 3, hero.defense);
        assertEquals(maxHp + 20, hero.maxHp);
        assertEquals(attack + 5, hero.attack);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(16, GameCanvas.eventType);
        // The flag is raised after gear changes and is cleared on the way back to the map.
        assertTrue(game.confirmShown);
        GameDriver.leaveGameMenuForTheMap();
        assertFalse(game.confirmShown);
    }

    @Test
    public void treasureScreenRidesATreasureAndTakesItOff() {
        GameDriver.openGameMenuEntry(TREASURES, 18);
        String[] names = {"\u771f\u706b\u8863", "\u56db\u6d77\u74f6", "\u7f1a\u5996\u7d22", "\u795e\u7802"};
        assertEquals(4, GameCanvas.treasures.size);
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], ((Unit) GameCanvas.treasures.get(i)).title);
        // Before any treasure is ridden, the hero sprite is of kind 4.
        assertEquals(4, GameCanvas.playerUnit.kind);

        GameDriver.press(GameDriver.RIGHT); // 四海瓶
        GameDriver.press(GameDriver.FIRE);
        Unit bottle = (Unit) GameCanvas.treasures.get(1);
        assertTrue(bottle.alive);
        // The menu sets heroKind at once, but the map sprite takes kind 8 only after the return to
        // the map.
        assertEquals(8, GameCanvas.heroKind);
        GameDriver.leaveGameMenuForTheMap();
        assertEquals(8, GameCanvas.playerUnit.kind);

        GameDriver.openGameMenuEntry(TREASURES, 18);
        // The cursor keeps its place between visits, so FIRE hits the same treasure and toggles it
        // off.
        assertEquals(1, GameCanvas.treasureCursor); // the cursor stays on 四海瓶
        GameDriver.press(GameDriver.FIRE); // the same treasure again: off
        assertFalse(bottle.alive);
        assertEquals(4, GameCanvas.heroKind);
        GameDriver.leaveGameMenuForTheMap();
        assertEquals(4, GameCanvas.playerUnit.kind);
    }

    @Test
    public void bagBuysWhatIsMissingUsesAPotionOnTheHeroAndSells() {
        GameDriver.setMoneyThroughTheGame(500);
        Item pill = GameCanvas.inventory.findById(HEALING_PILL);
        // No earlier test in name order buys pills, so the count starts at 0.
        assertEquals(0, pill.count);
        // Adds hp minus 5, which leaves the hero at exactly 5 hp.
        GameCanvas.player.addHp(5 - GameCanvas.player.hp); // set-up: the hero hurt, as a battle leaves him
        GameDriver.openGameMenuEntry(BAG, 19);
        // The pill is listed first even with a count of 0, which is how the bag can offer to buy
        // it.
        assertSame(pill, GameCanvas.categoryItems.get(0));

        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // 买入
        GameDriver.press(GameDriver.RIGHT);
        // The quantity starts at 1, and each RIGHT adds one.
        GameDriver.press(GameDriver.RIGHT); // 购买数量 3
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, pill.count);
        assertEquals(500 - 3 * pill.price * 5, GameCanvas.money);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // 使用
        GameDriver.press(GameDriver.FIRE); // on 李辞云
        assertEquals(2, pill.count);
        assertEquals(5 + pill.hpHeal, GameCanvas.player.hp);

        int money = GameCanvas.money;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN); // 卖出
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, pill.count);
        assertEquals(money + pill.price, GameCanvas.money);
        GameDriver.leaveGameMenuForTheMap();
    }

    @Test
    public void merchantSellsForGoldAndRefusesWithoutEnough() {
        walkTo(328, 108);
        GameDriver.press(GameDriver.FIRE);
        // Presses FIRE through the merchant's lines, at most 10 times, until the shop's list is up
        // and no NPC is moving.
        for (int i = 0; i < 10 && !inTheShop(); i++) {
            GameDriver.waitUntil(new GameDriver.Condition() {
                public boolean holds() {
                    return GameCanvas.splashDone || inTheShop();
                }
            });
            if (GameCanvas.splashDone)
                GameDriver.press(GameDriver.FIRE); // the merchant's words
        }
        GameDriver.waitForState(19);
        assertTrue(GameCanvas.nameEditing);
        assertFalse(GameCanvas.battleLost);
        assertEquals(5, GameCanvas.categoryItems.size);

        Item pill = GameCanvas.inventory.findById(HEALING_PILL);
        int count = pill.count;
        GameDriver.setMoneyThroughTheGame(15);
        GameDriver.press(GameDriver.FIRE);
        // Two pills cost 20 gold here, 10 each, which is more than the 15 gold set above.
        GameDriver.press(GameDriver.RIGHT); // 2 pills: 20 gold
        GameDriver.press(GameDriver.FIRE);
        assertEquals(count, pill.count);
        assertEquals(15, GameCanvas.money);
        // The refusal queues a message and changes neither the count nor the gold. The messages
        // must be dismissed before the next purchase.
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", ((Message) GameCanvas.messages.get(0)).text);
        GameDriver.dismissMessages();

        GameDriver.setMoneyThroughTheGame(100);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(count + 2, pill.count);
        // 100 - 20 = 80.
        assertEquals(80, GameCanvas.money);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(10);
        GameDriver.waitUntilIdle();
        assertFalse(GameCanvas.nameEditing);
    }

    /**
     * Requires that no NPC is moving, so keys are not sent while the shop screen is still
     * settling.
     */
    private static boolean inTheShop() {
        return GameCanvas.eventType == 19 && !GameDriver.game().npcMoving;
    }

    /** The n-th piece of one kind of gear in the bag. */
    private static Equipment gear(int type, int n) {
        for (int i = 0; i < GameCanvas.equipment.size; i++) {
            Equipment piece = (Equipment) GameCanvas.equipment.get(i);
            // n counts down only on matching pieces. For example, gear(IRON_SWORD, 1) skips the
            // first sword and returns the second.
            if (piece.type == type && n-- == 0)
                return piece;
        }
        throw new AssertionError("no such gear in the bag");
    }

    /** Walks as a player does: holds a direction until the hero gets there (x first, then y). */
    private static void walkTo(int x, int y) {
        walk(true, x);
        walk(false, y);
    }

    private static void walk(boolean alongX, int target) {
        GameCanvas game = GameDriver.game();
        int key = alongX ? (target < GameCanvas.playerUnit.offsetX ? GameDriver.LEFT : GameDriver.RIGHT)
                : (target < GameCanvas.playerUnit.offsetY ? GameDriver.UP : GameDriver.DOWN);
        game.keyPressed(key);
        try {
            // Holds the key for up to about 4 s (200 × 20 ms), stopping once the hero is within 2
            // pixels of the target.
            for (int i = 0; i < 200 && Math.abs(position(alongX) - target) > 2; i++)
                GameDriver.pause(20);
        } finally {
            // The key is released even when pause throws, so a failing walk does not leave the
            // hero moving.
            game.keyReleased(key);
        }
        GameDriver.pause(200);
        // The check allows 4 pixels, more than the 2 the loop stops at, because the hero can still
        // drift after the key is released.
        assertTrue("the hero stopped at " + position(alongX) + " on the way to " + target,
                Math.abs(position(alongX) - target) <= 4);
    }

    private static int position(boolean alongX) {
        return alongX ? GameCanvas.playerUnit.offsetX : GameCanvas.playerUnit.offsetY;
    }
}
