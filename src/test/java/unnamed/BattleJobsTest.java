/*
 * Drives one real battle through the on-screen command wheel using simulated key presses. The
 * tests share a single BattleScreen and the static GameCanvas state, so each test depends on the
 * ones before it. NAME_ASCENDING ordering fixes the a-to-j sequence. The class set-up starts a new
 * game and walks into the wolf, and each test first waits for the hero's or the companion's wheel.
 * Set-up steps that change gold or the party undo their change in a finally block, while potions
 * and charms are only added on top.
 */
package unnamed;

import static unnamed.BattleDriver.COMPANION;
import static unnamed.BattleDriver.HERO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-battle jobs, in one battle with the roaming \u98de\u901f\u72fc (level 2, 50 life) of the town: each test leaves the
 * battle at the hero's command wheel for the next; the last one catches the wolf and goes back to the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
    /**
     * Positions on the hero's wheel as commandIndex reports them; test a checks that RIGHT wraps
     * from 6 to 0 and LEFT wraps from 0 to 6.
     */
    private static final int INSTANT_WIN = 0, ATTACK = 1, ITEM = 2, FLEE = 3, MOUNT = 4, CATCH = 5, PET = 6;
    /**
     * Ids as passed to addItemCount and findById.
     */
    private static final int POTION = 0, CATCH_CHARM = 1; // item ids of \u56de\u8840\u4e39 and \u6355\u5996\u7b26
    /**
     * Reached by useSkill with three DOWN presses; in test c it makes the wolf's strike the only
     * damage in the round.
     */
    private static final int STRENGTHEN = 3; // the hero's fourth skill, \u5f3a\u5316\u4f53\u8d28: defence up, harms nobody

    /**
     * Runs once for the whole class. It asserts a normal battle (mode 0, not the boss mode), the
     * wolf as first enemy and the hero alone in the party, which the tests rely on.
     */
    @BeforeClass
    public static void meetTheTownWolf() {
        GameDriver.game();
        GameDriver.newGame();
        BattleDriver.meetRoamingMonster(60000);
        assertEquals(0, BattleDriver.battle().battleMode);
        assertEquals("\u98de\u901f\u72fc", GameCanvas.actorTable[BattleDriver.battle().enemyIds[0]].title);
        assertEquals(1, BattleDriver.battle().partyCount);
    }

    @Test
    public void a_heroWheelTurnsThroughSevenCommandsAndOkRunsTheOneShown() {
        BattleScreen b = BattleDriver.waitForWheel(HERO);
        // The wheel opens on ATTACK, and message shows the hint of whichever command is current.
        assertEquals(ATTACK, b.commandIndex);
        assertEquals("\u653b\uff1a\u653b\u51fb\u654c\u4eba", b.message);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(INSTANT_WIN, b.commandIndex);
        assertEquals("\u76f4\u63a5\u80dc\u5229\u9700\u91d1\u94b1\uff1a40", b.message);
        String[] hints = {"\u653b\uff1a\u653b\u51fb\u654c\u4eba", "\u836f\uff1a\u4f7f\u7528\u56de\u590d\u54c1", "\u9003\uff1a\u9003\u8d70", "\u5b9d\uff1a\u5207\u6362\u6cd5\u5b9d", "\u4f0f\uff1a\u62db\u964d\u654c\u4eba", "\u9635\uff1a\u5207\u6362\u961f\u53cb"};
        // Starting from 0, six RIGHT presses step commandIndex through 1 to 6, each with its own
        // hint.
        for (int i = 0; i < hints.length; i++) {
            GameDriver.press(GameDriver.RIGHT);
            assertEquals(i + 1, b.commandIndex);
            assertEquals(hints[i], b.message);
        }
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(INSTANT_WIN, b.commandIndex);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(PET, b.commandIndex);
        // From PET, turnWheelTo presses RIGHT twice: 6 to 0, then 0 to 1.
        BattleDriver.turnWheelTo(ATTACK);
        GameDriver.press(GameDriver.FIRE);
        // FIRE on ATTACK opens the skill list; RIGHT_SOFT backs out to stage 0 without spending
        // the turn, so the wolf keeps all 50 life.
        assertEquals(11, b.stage); // the skill list
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, b.stage);
        assertEquals(50, b.enemies[0].hp);
    }

    @Test
    public void b_attackStrikesTheChosenEnemyAndItsDamageFloatsOverIt() {
        final BattleScreen b = BattleDriver.waitForWheel(HERO);
        int hpBefore = b.enemies[0].hp;
        // Chooses the first skill, also checking the list cursor and the target stage.
        BattleDriver.useSkill(0, true); // \u653b\u51fb
        // The hero's blow is on screen once a popup exists and it is not yet the enemy's turn.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return !b.enemyTurn && !b.popups.isEmpty();
            }
        });
        FloatingText damage = (FloatingText) b.popups.get(0);
        // Slot 2 holds the first enemy; slots 0 and 1 are the hero and the companion, as later
        // tests use them.
        Sprite wolf = spriteInSlot(b, 2);
        // Joins the popup's characters, so a 12-point hit shows "12", which must equal the life
        // lost.
        String shown = "";
        for (int i = 0; i < damage.chars.length; i++)
            shown += damage.chars[i].text;
        assertTrue(b.enemies[0].hp < hpBefore);
        assertEquals(String.valueOf(hpBefore - b.enemies[0].hp), shown);
        // The first digit sits 5 pixels left of the wolf's anchor x and above its anchor y.
        assertEquals(wolf.offsetX - 5, damage.chars[0].x);
        assertTrue(damage.chars[0].y < wolf.offsetY);
        BattleDriver.waitForWheel(HERO);
    }

    @Test
    public void c_afterTheHeroTheEnemyActsAndTheHerosLifeFalls() {
        final BattleScreen b = BattleDriver.waitForWheel(HERO);
        final int hpBefore = GameCanvas.player.hp;
        // Saved so the test can check that one full exchange, hero then wolf, adds exactly one
        // round.
        int round = b.round;
        BattleDriver.useSkill(STRENGTHEN, true);
        // Waits for the wolf's strike: the enemy's turn, a popup, and the hero's life already
        // lower.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return b.enemyTurn && !b.popups.isEmpty() && GameCanvas.player.hp < hpBefore;
            }
        });
        FloatingText damage = (FloatingText) b.popups.get(0);
        String shown = "";
        for (int i = 0; i < damage.chars.length; i++)
            shown += damage.chars[i].text;
        assertEquals(String.valueOf(hpBefore - GameCanvas.player.hp), shown);
        // The damage floats over the hero's sprite in slot 0, with the same 5-pixel offset used
        // over the wolf.
        assertEquals(spriteInSlot(b, 0).offsetX - 5, damage.chars[0].x);
        BattleDriver.waitForWheel(HERO);
        assertEquals(round + 1, b.round);
    }

    @Test
    public void d_mountCommandRidesTheChosenTreasure() {
        BattleScreen b = BattleDriver.waitForWheel(HERO);
        Unit treasure = (Unit) GameCanvas.treasures.get(0); // \u771f\u706b\u8863, first on the list
        BattleDriver.turnWheelTo(MOUNT);
        GameDriver.press(GameDriver.FIRE);
        // Stage 10 is the treasure list; one FIRE rides the entry under the cursor.
        assertEquals(10, b.stage); // the treasure list
        GameDriver.press(GameDriver.FIRE);
        // Mounting sets the active treasure, the kind of the hero's battle sprite, the player's
        // spriteId and the global heroKind together.
        assertSame(treasure, GameCanvas.findActiveTreasure());
        assertEquals(treasure.spriteId, spriteInSlot(b, 0).kind);
        assertEquals(treasure.spriteId, GameCanvas.player.spriteId);
        assertEquals(treasure.heroKind, GameCanvas.heroKind);
        BattleDriver.waitForWheel(HERO);
    }

    @Test
    public void e_petCommandSendsACompanionIntoTheBattle() {
        BattleScreen b = BattleDriver.waitForWheel(HERO);
        ActorState pet = (ActorState) GameCanvas.pets.get(0); // \u841d\u535c\u5154, first in the party grid
        // getActiveHero returns null until a pet has been sent in.
        assertEquals(null, GameCanvas.getActiveHero());
        BattleDriver.turnWheelTo(PET);
        GameDriver.press(GameDriver.FIRE);
        // Stage 9 is the party grid; the two FIREs below open the pet's options and choose the
        // entry that sends it to fight.
        assertEquals(9, b.stage); // the party grid
        GameDriver.press(GameDriver.FIRE); // its options
        GameDriver.press(GameDriver.FIRE); // \u51fa\u6218
        assertSame(pet, GameCanvas.getActiveHero());
        // The party grows to two, and slot 1 is drawn with the pet's battleSprite.
        assertEquals(2, b.partyCount);
        assertEquals(pet.battleSprite, spriteInSlot(b, 1).kind);
        BattleDriver.waitForWheel(COMPANION); // the hero's turn is spent; the companion's comes
    }

    @Test
    public void f_companionWheelTurnsThroughFourCommandsAndOkRunsTheOneShown() {
        BattleScreen b = BattleDriver.waitForWheel(COMPANION);
        // The companion has its own index, companionCommandIndex, which also starts on ATTACK.
        assertEquals(ATTACK, b.companionCommandIndex);
        assertEquals("\u653b\uff1a\u653b\u51fb\u654c\u4eba", b.message);
        String[] hints = {"\u836f\uff1a\u4f7f\u7528\u56de\u590d\u54c1", "\u9003\uff1a\u9003\u8d70", "\u76f4\u63a5\u80dc\u5229\u9700\u91d1\u94b1\uff1a40", "\u653b\uff1a\u653b\u51fb\u654c\u4eba"};
        // The companion's wheel has only four commands and reuses the hero's numbering: from
        // ATTACK, RIGHT goes to ITEM, FLEE, INSTANT_WIN and back to ATTACK, skipping 4 to 6.
        int[] commands = {ITEM, FLEE, INSTANT_WIN, ATTACK};
        for (int i = 0; i < hints.length; i++) {
            GameDriver.press(GameDriver.RIGHT);
            assertEquals(commands[i], b.companionCommandIndex);
            assertEquals(hints[i], b.message);
        }
        // LEFT from ATTACK wraps to INSTANT_WIN; RIGHT returns to ATTACK before FIRE.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(INSTANT_WIN, b.companionCommandIndex);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, b.stage); // the companion's own skill list
        // actingMember 1 shows that the list is the companion's.
        assertEquals(1, b.actingMember);
        // Backing out leaves the companion's turn unspent, so test g can still act with it.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, b.stage);
    }

    @Test
    public void g_potionHealsTheChosenAllyAndIsUsedUp() {
        BattleScreen b = BattleDriver.waitForWheel(COMPANION);
        // Recorded to check that healing an ally does not touch the wolf.
        int wolfHp = b.enemies[0].hp;
        // Set-up: a new game has no \u56de\u8840\u4e39 (the guard gives the first ones, a long walk away).
        GameCanvas.addItemCount(POTION, false, 10);
        int potions = GameCanvas.inventory.findById(POTION).count;
        final ActorState pet = GameCanvas.getActiveHero();
        final int hpBefore = pet.hp;
        // The pet must start below maxHp, or the heal could not be measured.
        assertTrue(hpBefore < pet.maxHp);
        // With close checks, drinkPotion turns the ally cursor with DOWN until it reaches slot 1.
        BattleDriver.drinkPotion(COMPANION, true);
        // The heal is applied while the battle runs, so the test polls for it instead of reading
        // it at once.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return pet.hp > hpBefore;
            }
        });
        // A potion heals 50, capped at maxHp: a pet at 30 of 60 ends at min(80, 60) = 60.
        assertEquals(Math.min(hpBefore + 50, pet.maxHp), pet.hp);
        assertEquals(potions - 1, GameCanvas.inventory.findById(POTION).count);
        assertEquals(wolfHp, b.enemies[0].hp);
        // The companion's turn is spent, so the wheel comes back to the hero.
        BattleDriver.waitForWheel(HERO);
    }

    @Test
    public void h_instantWinIsRefusedWithoutEnoughGold() {
        BattleScreen b = BattleDriver.waitForWheel(HERO);
        int gold = GameCanvas.money;
        int wolfHp = b.enemies[0].hp;
        // Adding the negative of the current gold brings money to 0; the finally block below gives
        // it back even if an assertion fails.
        GameCanvas.addMoney(-gold, false); // set-up: spend all the gold
        try {
            BattleDriver.turnWheelTo(INSTANT_WIN);
            GameDriver.press(GameDriver.FIRE);
            // The refusal comes as a message instead of the confirm dialog; the stage, the wolf's
            // life and the zero gold are all unchanged.
            assertEquals("\u91d1\u94b1\u4e0d\u8db3", ((Message) GameCanvas.messages.get(0)).text);
            assertFalse(BattleScreen.confirmOpen);
            GameDriver.dismissMessages();
            assertEquals(0, b.stage);
            assertEquals(wolfHp, b.enemies[0].hp);
            assertEquals(0, GameCanvas.money);
        } finally {
            GameCanvas.addMoney(gold, false);
        }
        BattleDriver.waitForWheel(HERO);
    }

    @Test
    public void i_catchingIsRefusedWhileThePartyIsFull() {
        BattleScreen b = BattleDriver.waitForWheel(HERO);
        int added = 0;
        // Set-up: fill the party's free slots, as catching monsters would.
        while (GameCanvas.pets.size < GameCanvas.partySlots) {
            GameCanvas.addPet(2, false, 1);
            added++;
        }
        try {
            BattleDriver.turnWheelTo(CATCH);
            GameDriver.press(GameDriver.FIRE);
            // With the party full, CATCH opens the slot offer instead of the catch-item list, and
            // the joined confirmLabels must begin with the party-full text.
            assertTrue(GameCanvas.slotOfferOpen);
            String offer = "";
            for (int i = 0; i < GameCanvas.confirmLabels.length; i++)
                offer += GameCanvas.confirmLabels[i];
            assertTrue(offer, offer.startsWith("\u961f\u53cb\u683c\u5df2\u6ee1\uff0c\u65e0\u6cd5\u518d\u63a5\u7eb3\u65b0\u961f\u53cb\u3002"));
            assertEquals(0, b.stage); // no catch-item list
            // RIGHT_SOFT declines the offer and leaves the wheel at stage 0.
            GameDriver.press(GameDriver.RIGHT_SOFT);
            assertFalse(GameCanvas.slotOfferOpen);
            assertEquals(0, b.stage);
        } finally {
            // Removes the same number of pets from the end of the list, so test j starts with the
            // party size it had before.
            for (int i = 0; i < added; i++)
                GameCanvas.pets.removeAt(GameCanvas.pets.size - 1);
        }
    }

    @Test
    public void j_catchCharmRollsUntilTheWolfIsCaughtAndJoinsTheParty() {
        final BattleScreen b = BattleDriver.waitForWheel(HERO);
        // Set-up: charms and potions enough for the bounded loop (40 % a throw: 25 throws all fail 1 in 300 000).
        GameCanvas.addItemCount(CATCH_CHARM, false, 25);
        GameCanvas.addItemCount(POTION, false, 40);
        // The caught wolf is expected at this index, right after the current party.
        int party = GameCanvas.pets.size;
        String outcome = null;
        // Each pass answers one command request. The companion's turns, and any hero turn under 30
        // life, are spent on potions for the hero; only the hero's other turns throw a charm.
        for (int throwsLeft = 25; outcome == null; ) {
            int side = BattleDriver.nextCommand();
            assertTrue("the battle ended before the wolf was caught", side >= 0);
            if (side == COMPANION || GameCanvas.player.hp < 30) {
                BattleDriver.drinkPotion(HERO, true); // keeps the hero standing while the wolf strikes
                continue;
            }
            // throwsLeft-- > 0 allows exactly 25 throws; a 26th attempt fails the test.
            assertTrue("25 throws failed", throwsLeft-- > 0);
            int charms = GameCanvas.inventory.findById(CATCH_CHARM).count;
            throwCatchCharm();
            // A charm is used up on every throw, whether or not the catch succeeds.
            assertEquals(charms - 1, GameCanvas.inventory.findById(CATCH_CHARM).count);
            GameDriver.waitUntil(new GameDriver.Condition() {
                public boolean holds() {
                    return !GameCanvas.messages.isEmpty();
                }
            });
            // The first message decides the throw: the join text ends the loop, and anything else
            // must be the failure text.
            String text = ((Message) GameCanvas.messages.get(0)).text;
            if (text.equals("\u98de\u901f\u72fc\u52a0\u5165\u961f\u4f0d"))
                outcome = text;
            else
                assertEquals("\u6355\u6349\u5931\u8d25", text);
        }
        assertEquals(party + 1, GameCanvas.pets.size);
        ActorState caught = (ActorState) GameCanvas.pets.get(party);
        assertEquals("\u98de\u901f\u72fc", caught.title);
        // The wolf joins at its battle level, 2.
        assertEquals(2, caught.level);
        assertTrue(b.enemies[0].captured);
        GameDriver.dismissMessages();
        // With its only enemy caught, the battle moves on to the result stage, 8.
        GameDriver.waitUntil(new GameDriver.Condition() {
            public boolean holds() {
                return b.stage == 8;
            }
        });
        assertEquals(2, b.battleResult); // \u6218\u6597\u80dc\u5229: no enemy is left
        // After paging back to the map, the same ActorState object must still hold that party
        // place.
        BattleDriver.pageToTheMap();
        assertSame(caught, GameCanvas.pets.get(party));
    }

    private static Counters spriteInSlot(BattleScreen b, int slot) {
        // Searches the battle's sprite list in order and returns the first unit whose slot
        // matches; a missing slot fails the test instead of returning null.
        for (int i = 0; i < b.sprites.size; i++) {
            Counters unit = (Counters) b.sprites.get(i);
            if (unit.slot == slot)
                return unit;
        }
        throw new AssertionError("no sprite in battle slot " + slot);
    }

    /** \u6355\u6349: the first catch item, \u4f7f\u7528, at the enemy. */
    private static void throwCatchCharm() {
        BattleScreen b = BattleDriver.battle();
        BattleDriver.turnWheelTo(CATCH);
        GameDriver.press(GameDriver.FIRE);
        // Stage 6 lists the catch items with the cursor on the first, which must be the charm. Two
        // FIREs open its options and choose use, stage 4 picks the enemy, and the last FIRE
        // commits the throw (stage 1).
        assertEquals(6, b.stage); // the catch items
        assertEquals("\u6355\u5996\u7b26", ((Item) GameCanvas.categoryItems.get(GameCanvas.itemCursor)).name);
        GameDriver.press(GameDriver.FIRE); // its options
        GameDriver.press(GameDriver.FIRE); // \u4f7f\u7528
        assertEquals(4, b.stage); // the enemy to catch
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, b.stage);
    }
}
