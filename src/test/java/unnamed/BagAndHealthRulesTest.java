/*
 * Checks that the bag stacks items and refuses equipment once full, and that a PlayerCharacter's
 * life and mana stay within their limits. The inventory and equipment lists are static on
 * GameCanvas and shared with every other test that calls GameDriver.game(), so each test clears
 * them before use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class BagAndHealthRulesTest {
    /**
     * Runs after every test, even a failing one, so items left over cannot change counts asserted
     * by later tests.
     */
    @After
    public void emptyTheBag() {
        GameCanvas.inventory.clear();
        GameCanvas.equipment.clear();
    }

    @Test
    public void itemsOfOneKindStackInOneSlotUpTo999() {
        GameDriver.game();
        GameCanvas.inventory.clear();
        GameCanvas.addItemCount(0, false, 5);
        GameCanvas.addItemCount(0, false, 5);
        assertEquals(1, GameCanvas.inventory.count);
        assertEquals(10, GameCanvas.inventory.findById(0).count);
        // 5 + 5 already gives 10; adding 2000 more caps the single stack at 999 instead of
        // reaching 2010.
        GameCanvas.addItemCount(0, false, 2000);
        assertEquals(999, GameCanvas.inventory.findById(0).count);
        assertNull(GameCanvas.inventory.findById(1));
    }

    @Test
    public void aFullBagTakesNoMoreEquipment() {
        GameDriver.game();
        GameCanvas.inventory.clear();
        GameCanvas.equipment.clear();
        GameCanvas.addItemCount(0, false, 1);
        // With one stacked item already in the bag, only 19 of these 25 pieces are kept; the rest
        // are refused with the bag-full message checked below.
        for (int i = 0; i < 25; i++)
            GameCanvas.addItem(0, false);
        assertEquals(19, GameCanvas.equipment.size);
        assertEquals("\u80cc\u5305\u5df2\u6ee1\u3002", ((Message) GameCanvas.messages.get(0)).text);
        // Clears the pending message so that the next test starts without a popup.
        GameDriver.dismissMessages();
    }

    @Test
    public void hpAndMpStayWithinTheirLimitsAndReviveRefills() {
        PlayerCharacter hero = new PlayerCharacter();
        hero.maxHp = 50;
        hero.maxMp = 20;
        hero.hp = 40;
        // 40 + 30 = 70 is clamped to maxHp 50; the next step, 50 - 80 = -30, is clamped to 0.
        hero.addHp(30);
        assertEquals(50, hero.hp);
        hero.addHp(-80);
        assertEquals(0, hero.hp);
        // Mana is clamped the same way: it falls no lower than 0 and rises no higher than maxMp
        // 20.
        hero.addMp(-5);
        assertEquals(0, hero.mp);
        hero.addMp(25);
        assertEquals(20, hero.mp);
        hero.restoreHp();
        assertEquals(50, hero.hp);
    }
}
