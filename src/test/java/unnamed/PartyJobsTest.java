package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu's 宠物 (party grid, state 17) and 结婚 (state 39). One game for the class, with the opening pets
 * 萝卜兔 and 金钱豹; the party test runs first and leaves 萝卜兔 in front.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyJobsTest {
    private static final int PETS = 1, WEDDING = 4;
    private static final int RABBIT = 2, LEOPARD = 3;

    @BeforeClass
    public static void playToTheMap() {
        GameDriver.game();
        GameDriver.newGame();
    }

    @Test
    public void partyScreenSendsRestsShowsTalentsDismissesAndBuysPlaces() {
        GameCanvas game = GameDriver.game();
        ObjectList party = GameCanvas.pets;
        ActorState rabbit = (ActorState) party.get(0), last = (ActorState) party.get(party.size - 1);
        assertEquals(RABBIT, rabbit.kind);
        assertTrue(GameCanvas.flagTable[30] >= 1);
        GameDriver.openGameMenuEntry(PETS, 17);

        GameDriver.press(GameDriver.FIRE);
        // The pet sent out has dead set; describe() in SaveAndContinueTest writes it as "active".
        GameDriver.press(GameDriver.FIRE); // 出战
        assertTrue(rabbit.dead);
        assertSame(rabbit, GameCanvas.getActiveHero());
        // The same two presses on the sent-out pet read 休息 and call it back.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // 休息
        assertFalse(rabbit.dead);
        assertNull(GameCanvas.getActiveHero());

        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // 天赋
        assertTrue(game.talentsOpen);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, game.itemIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(game.talentsOpen);
        assertEquals(17, GameCanvas.eventType);

        // size - 1 RIGHT presses reach the last pet in the first row.
        int size = party.size;
        for (int i = 0; i < size - 1; i++)
            GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // 解雇
        assertEquals(size - 1, party.size);
        assertTrue(indexOf(party, last) < 0);

        // 2499 is one short of the 2500 price. The refused offer keeps both the places and the
        // gold.
        GameDriver.setMoneyThroughTheGame(2499);
        GameDriver.press(GameDriver.DOWN); // a locked place on the second row
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameCanvas.slotOfferOpen); // 开启5个队友格，共需2500金币
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", ((Message) GameCanvas.messages.get(0)).text);
        GameDriver.dismissMessages();
        assertEquals(5, GameCanvas.partySlots);
        assertEquals(2499, GameCanvas.money);
        // Buying with 2600 leaves 100 and raises the places from 5 to 10.
        GameDriver.setMoneyThroughTheGame(2600);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(GameCanvas.slotOfferOpen);
        assertEquals(10, GameCanvas.partySlots);
        assertEquals(100, GameCanvas.money);
        GameDriver.leaveGameMenuForTheMap();
    }

    @Test
    public void weddingFusesTwoPetsIntoAChildThatJoinsAndSaves() throws Exception {
        GameCanvas game = GameDriver.game();
        ObjectList party = GameCanvas.pets;
        ActorState rabbit = (ActorState) party.get(0);
        assertEquals(RABBIT, rabbit.kind);
        // The wedding pairs a pet of side 0 with one of side 1, and every pet gets its side at random (addPet).
        // Set-up through the game's own addPet (script op 27): level-9 金钱豹 join until one stands on the other
        // side from 萝卜兔; the wedding then pairs those two.
        ActorState leopard = null;
        // At most 40 tries. Each joining 金钱豹 gets a side of its own.
        for (int i = 0; i < 40 && leopard == null; i++) {
            GameCanvas.addPet(LEOPARD, false, 9);
            ActorState joined = (ActorState) party.get(party.size - 1);
            if (joined.side != rabbit.side)
                leopard = joined;
        }
        assertTrue("no 金钱豹 on the other side in 40 tries", leopard != null);
        // 100 gold covers the fee of 4 and leaves 96.
        GameDriver.setMoneyThroughTheGame(100);
        int size = party.size;
        // No save exists yet; the wedding writes the first one.
        assertEquals(0, RecordStore.openRecordStore("gamesave", true).getNumRecords());

        GameDriver.openGameMenuEntry(WEDDING, 39);
        choosePartner(game, rabbit);
        // The side-0 pet goes into activeActor and the side-1 pet into targetActor.
        assertSame(rabbit, rabbit.side == 0 ? game.activeActor : game.targetActor);
        choosePartner(game, leopard);
        assertSame(leopard, leopard.side == 0 ? game.activeActor : game.targetActor);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(game.actionDone);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game().confirmIndex != 0;
            }
        });
        // The fee in integer steps is ((5 + 9) / 2 / 5 + 1) * 2 = (7 / 5 + 1) * 2 = 4.
        assertEquals(((5 + 9) / 2 / 5 + 1) * 2, game.confirmIndex); // 需要婚礼费:4
        GameDriver.press(GameDriver.FIRE);
        assertEquals(100 - 4, GameCanvas.money);
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.effectUnit == null; // the wedding, then the child
            }
        });

        // The two parents leave and the child joins, for one pet fewer.
        assertEquals(size - 1, party.size);
        assertTrue(indexOf(party, rabbit) < 0);
        assertTrue(indexOf(party, leopard) < 0);
        ActorState child = (ActorState) party.get(party.size - 1);
        assertNotSame(leopard, child);
        // a level-7 金钱豹 of the next generation (the higher-level parent's kind, the parents' mean level), with
        // that level's stats (attack level*2+6, defence level*2+4, life level*14+30, magic level*4+20; the talents
        // 回血/回魔 it may get change none of them), and the special skills of both parents
        assertEquals(LEOPARD, child.kind);
        assertEquals(7, child.level);
        assertEquals(1, child.generation);
        // At level 7: attack 7*2+6 = 20, defence 7*2+4 = 18, life 7*14+30 = 128, magic 7*4+20 =
        // 48.
        assertEquals(20, child.attack);
        assertEquals(18, child.defense);
        assertEquals(128, child.maxHp);
        assertEquals(48, child.maxMp);
        assertTrue(indexOf(child.items, rabbit.items.get(1)) >= 0);
        assertTrue(indexOf(child.items, leopard.items.get(1)) >= 0);
        assertEquals("\u91d1\u94b1\u8c79\u52a0\u5165\u961f\u4f0d", ((Message) GameCanvas.messages.get(0)).text);
        assertEquals(1, RecordStore.openRecordStore("gamesave", true).getNumRecords());
        GameDriver.dismissMessages();

        // Two RIGHT_SOFT presses lead back through state 15 to the map (state 10).
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(15);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(10);
    }

    /** On the wedding screen: the slot of the pet's side, its list, the pet, 选择. */
    private static void choosePartner(GameCanvas game, ActorState pet) {
        // At most two RIGHT presses reach the slot of the pet's side.
        for (int i = 0; i < 2 && game.actionTarget != pet.side; i++)
            GameDriver.press(GameDriver.RIGHT);
        assertEquals(pet.side, game.actionTarget);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(17);
        int place = indexOf(game.actionQueue, pet);
        assertTrue(place >= 0);
        // The grid is 5 wide. For example, place 7 takes 2 RIGHT and 1 DOWN.
        for (int i = 0; i < place % 5; i++)
            GameDriver.press(GameDriver.RIGHT);
        for (int i = 0; i < place / 5; i++)
            GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // 选择
        assertEquals(39, GameCanvas.eventType);
    }

    /**
     * Compares by identity, unlike ObjectList.remove, which uses equals.
     */
    private static int indexOf(ObjectList list, Object item) {
        for (int i = 0; i < list.size; i++)
            if (list.get(i) == item)
                return i;
        return -1;
    }
}
