/*
 * Runs one turn-based battle on a 320 by 240 screen. start builds the party and enemy sprites and
 * stats. paint draws each frame and also advances the animations, the enemy turns and the
 * hit-frame and finish logic of effects, while handleInput routes key presses by the current
 * stage. Control moves through the stage field: processTurn opens the command menu for a living
 * party member, the picker and list stages choose an action, stage 1 plays it, and once the party
 * has acted stage 12 runs each enemy in turnActor order until endRound starts the next round.
 * Sprites are found by slot (0 player, 1 companion, 2 plus the enemy index for enemies), and
 * updateState turns an emptied side into the result stage 8 or the revive prompt 15, which
 * handleRewardInput or handleReviveInput then close.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Party and enemy coordinates come from the GameData tables. partyX and partyY are indexed
 * [slot][slot] for a party sprite's home and [1][slot] for where an enemy attacks it. enemyX and
 * enemyY take row enemyCount - 1, so the formation depends on how many enemies are in the fight.
 */
public final class BattleScreen implements GameData {
    // 0 command menu, 1 action playing, 4 enemy target, 5 ally target, 6 catch items, 7 support items,
    // 8 result, 9 pet list, 10 mount list, 11 skill list, 12 enemy turn, 14 help box, 15 revive prompt
    public int stage;
    /**
     * Stage to return to when a list or the help box is closed. Each opener stores the current
     * stage here before switching, and showHelp overwrites it with whatever stage is showing when
     * help opens.
     */
    public int previousStage;
    /**
     * Selected entry of the seven-entry player command wheel. resetMenuState puts it back to 1 at
     * the start of each turn, which matters because computeDamage treats a value of 0 as the
     * instant-win command.
     */
    public byte commandIndex = 1;
    /**
     * Selected entry of the four-entry companion wheel. Like commandIndex it is reset to 1 each
     * turn, and a value of 0 also makes computeDamage return the instant-win damage.
     */
    public byte companionCommandIndex = 1;
    /**
     * Canvas passed to start. It is used to leave the battle through enterMode after a successful
     * escape or from the result screen.
     */
    public GameCanvas game;
    /**
     * Battle actors, each a Counters whose slot field identifies it. List order only affects
     * drawing and lookup, and reviveParty, switchMount and switchPet insert at index 0 or 1 so the
     * party sprites stay at the front.
     */
    public ObjectList sprites = new ObjectList();
    /**
     * Short-lived effect sprites of the current action. applyAction marks cast sprites with slot 0
     * and hit sprites with slot 1. paint draws visible slot-1 entries behind the actors and runs
     * the hit and finish logic for the others in stage 1. processTurn empties the list at every
     * turn change.
     */
    public ObjectList effects = new ObjectList();
    /**
     * Sprites created by preloadAssets for the party's skills. They are held only so their images
     * stay loaded, and the next preload reads this list to decide whether the earlier sets must be
     * unloaded.
     */
    public ObjectList preloaded = new ObjectList();
    /**
     * One spark sprite created in start and moved to each single-target hit. Area hits create
     * fresh sprites of the same kind instead, since several sparks are on screen at once.
     */
    public Counters hitSpark;
    /**
     * One sprite per enemy, all built from sprite set 23. paint draws an enemy's entry where its
     * removed sprite stood unless that enemy was captured, and removeUnit restarts entries 0 and 1
     * when enemy slots 2 and 3 go.
     */
    public Counters[] shadows;
    /**
     * Skill being executed. computeDamage reads its power, and paint's hit-frame branch only runs
     * while it is non-null, which is why the item and catch commands set it to null before playing
     * their effect.
     */
    public SkillData currentAction;
    /**
     * Action whose fade colour paint is drawing. applyAction sets it, and the party step methods
     * clear it when the acting sprite is back to idle with busy set.
     */
    public SkillData pendingAction;
    /**
     * Combat stats per enemy, with the same index as enemyIds and enemyLevels and sprite slot
     * index + 2. An entry stays in the array after its sprite is removed, so hp <= 0 is how the
     * code tells that an enemy is out.
     */
    public PlayerCharacter[] enemies;
    /**
     * Number of completed rounds; endRound adds one.
     */
    public byte round;
    /**
     * True when the chosen action has area 0. It enables the cursor keys in both target pickers,
     * decides which markers paint draws in stage 4 and 5, and shows the target's hp line in stage
     * 1.
     */
    public boolean singleTarget;
    /**
     * Frames counted in a party sprite's idle state after its action. Once it passes 20 the turn
     * goes to the next member and the counter starts again from 0.
     */
    public int animTicks;
    /**
     * Frames counted in an enemy sprite's idle state after its action. Once it passes 20 the next
     * living enemy acts or the round ends.
     */
    public int stepTimer;
    /**
     * Set when a party action, a failed escape or a pet or mount switch is done. handleInput
     * ignores keys while it is set, and stepPlayerSprite or stepCompanionSprite use it to count
     * out the pause before passing the turn on.
     */
    public boolean busy;
    /**
     * Enemy counterpart of busy. It is set when an enemy action ends and blocks input until
     * stepEnemySprite has waited out its pause.
     */
    public boolean enemyBusy;
    /**
     * Image ids of the four battle backdrops, indexed by terrain, so start expects terrain from 0
     * to 3.
     */
    public int[] backgroundIds = {9, 10, 11, 12};
    public int terrain;
    /**
     * True from the moment the last party member finishes until endRound. It decides whose stats
     * computeDamage and rollCritical read and which side applyAction and the hit-frame logic
     * target.
     */
    public boolean enemyTurn;
    /**
     * Index into enemies of the party's single target. Its sprite is slot targetEnemy + 2, and
     * nextTargetEnemy moves it off an enemy that has died or been caught.
     */
    public int targetEnemy;
    /**
     * Party slot the acting enemy attacks. pickLivingMember draws it at the start of each enemy
     * action, before the move is chosen.
     */
    public int targetIndex;
    /**
     * Party slot picked in the ally target picker. Heals, buffs and items from the support list
     * are applied to it.
     */
    public int allyIndex;
    /**
     * Party slot whose turn it is, 0 or 1. It goes back to 0 whenever the turn passes to the
     * enemies.
     */
    public int actingMember;
    /**
     * Index into enemies of the enemy whose turn is running. endRound resets it to 0.
     */
    public int turnActor;
    /**
     * Three flags for the player, the companion and the active treasure. updateState sets them on
     * level up and drawRewards phase 3 reads them.
     */
    public boolean[] levelUpFlags;
    /**
     * 1 or 2, depending on whether getActiveHero returns a companion. removeUnit and switchPet
     * recompute it.
     */
    public int partyCount;
    /**
     * Number of enemy rows passed to start. It does not shrink as enemies fall, so loops skip the
     * dead by hp or by a missing sprite.
     */
    public int enemyCount;
    public int[] enemyIds;
    public int[] enemyLevels;
    /**
     * Horizontal scroll position of the message line. drawMessage pins it to 4 for text that fits
     * and otherwise moves it 3 pixels left each frame.
     */
    public int messageX = 0;
    public int messageY = 8;
    public String message;
    /**
     * 0 while fighting, 2 after a victory and 3 after a defeat. It picks the title drawn on the
     * result box.
     */
    public int battleResult;
    public boolean battleOver;
    /**
     * Battle rules given to start. Mode 1 forbids escape and capture. Mode 2 sends a total party
     * loss straight to the defeat screen and then leaves through enterMode 10 instead of 13.
     */
    public int battleMode;
    /**
     * Counts frames spent in the command menu. Every 31st frame paint calls updateState again and
     * the count restarts at 0.
     */
    public int idleTicks;
    /**
     * Labels of the seven player commands. Only their count is used here, for cursor wrap-around
     * and a bounds check, while the wheel draws GameData.commandImages.
     */
    public String[] commandNames = {"\u79d2\u6740", "\u653b\u51fb", "\u6355\u6349", "\u5ba0\u7269", "\u5750\u9a91", "\u9053\u5177",
            "\u9003\u8dd1"};
    /**
     * Labels of the four companion commands. Their count gives the modulus for the companion
     * cursor.
     */
    public String[] companionCommandNames = {"\u79d2\u6740", "\u653b\u51fb", "\u9053\u5177", "\u9003\u8dd1"};
    /**
     * Alpha of the full-screen fade drawn over an action. It is static, so it carries over between
     * battle instances. Rising from 0, it goes 50, 100, 150, 200, 250, then 255.
     */
    public static int fadeAlpha;
    /**
     * 0 makes paint raise fadeAlpha by 50 up to 255 each frame; 1 lowers it by 50 each frame.
     */
    public static int fadeDirection;
    /**
     * Set by the constructor. When true the companion gets no experience and drawRewards leaves
     * out its experience line.
     */
    public boolean skipAlly;
    /**
     * Companion taken off the field when its hp reached 0. reviveParty looks for the matching pet
     * so it can be deployed again.
     */
    public ActorState fallenCompanion;
    /**
     * Multiplier in the instant-win price 20 * enemies[0].level * winCostScale. start writes it
     * for every enemy, so the last enemy's sprite kind decides it. Example: a level 12 first enemy
     * with scale 10 costs 20 * 12 * 10 = 2400.
     */
    public byte winCostScale;
    /**
     * Damage returned by the latest computeDamage. Poison divides it by the status turns to get
     * damage per turn; 90 damage over 3 turns gives 30 each turn.
     */
    public int lastDamage;
    /**
     * Frames of full-screen flashing left. paint decrements it each frame and fills black on even
     * values and white on odd ones.
     */
    public int flashTimer = 0;
    /**
     * Hint line for each player command index. paint appends the current instant-win price to
     * entry 0.
     */
    public static final String[] commandHints = {"\u76f4\u63a5\u80dc\u5229\u9700\u91d1\u94b1\uff1a",
            "\u653b\uff1a\u653b\u51fb\u654c\u4eba", "\u836f\uff1a\u4f7f\u7528\u56de\u590d\u54c1",
            "\u9003\uff1a\u9003\u8d70", "\u5b9d\uff1a\u5207\u6362\u6cd5\u5b9d", "\u4f0f\uff1a\u62db\u964d\u654c\u4eba",
            "\u9635\uff1a\u5207\u6362\u961f\u53cb"};
    /**
     * Hint line for each companion command index. Entry 0 gets the instant-win price appended the
     * same way.
     */
    public static final String[] companionCommandHints = {"\u76f4\u63a5\u80dc\u5229\u9700\u91d1\u94b1\uff1a",
            "\u653b\uff1a\u653b\u51fb\u654c\u4eba", "\u836f\uff1a\u4f7f\u7528\u56de\u590d\u54c1",
            "\u9003\uff1a\u9003\u8d70"};
    /**
     * Lines of the help text wrapped by showHelp and drawn by drawHelpBox.
     */
    public static String[] helpLines;
    /**
     * True while the instant-win confirmation box is open. A second confirm press runs the
     * command, key 64 closes the box, and the cursor keys of the wheel are ignored while it is
     * open.
     */
    public static boolean confirmOpen;
    /**
     * Cleared when the pet list opens. handlePetSelect checks it after each handleBattleInput call
     * and makes the swap when it is set.
     */
    public static boolean pendingSwap;
    /**
     * Cleared by openCatchItems and checked after handleMainKeys. Once it is true handleCatchItems
     * opens the enemy picker, and cancelling that picker clears it again.
     */
    public static boolean catchItemChosen;
    /**
     * When true paint fills the screen with colour 0 in place of the backdrop and the fade.
     */
    public boolean showPanel;
    /**
     * One-shot flag that makes the next computeDamage treat the defender's defense as 0.
     * computeDamage clears it as soon as it is used.
     */
    public boolean ignoreDefense;
    /**
     * Selected row of the skill list. It indexes player.skills for slot 0 and the active hero's
     * items for slot 1.
     */
    public int listCursor;
    /**
     * Cleared by openSupportItems and checked after handleMainKeys. Once it is true
     * handleSupportItems opens the ally picker.
     */
    public static boolean supportItemChosen;
    /**
     * Item being used from the support list. Its type picks the effect action in playItemEffect,
     * and its hpHeal or mpHeal is applied when that effect finishes.
     */
    public static Item supportItem;
    /**
     * Unfold step of the command wheel, from 0 to 6. drawCommandMenu adds one per frame, and a
     * confirm press is only accepted at 6.
     */
    public byte menuFrame;
    /**
     * FloatingText numbers drawn in stages 0 and 1, newest at index 0. processTurn clears them at
     * each turn change.
     */
    public ObjectList popups = new ObjectList();
    /**
     * Phase of the result screen. It stays 0 after a victory until the first handleRewardInput
     * call turns it into 4. The defeat paths set it to 1.
     */
    public int rewardPhase;
    /**
     * Experience per member, computed once when victory is found.
     */
    public int expGain;
    /**
     * Gold from the loot roll. It is added to with +=, so it starts from this instance's initial
     * 0.
     */
    public int goldGain;
    /**
     * One entry per enemy, but only the randomly chosen enemy's index is ever filled; drawRewards
     * skips null entries.
     */
    public Item[] lootItems;
    /**
     * Equipment counterpart of lootItems, filled the same way when the drop is equipment.
     */
    public Equipment[] lootEquip;
    /**
     * Set when the player or companion levels on victory. It makes the result screen show phase 3
     * after the loot.
     */
    public boolean leveledUp;

    /**
     * Only records skipAlly. start must run before paint or handleInput, since the sprites,
     * enemies and game reference are set there.
     */
    public BattleScreen(boolean skipAlly) {
        this.skipAlly = skipAlly;
    }

    /**
     * enemyData has one row per enemy: {actor id, level, sprite set}. The method loads the shared
     * images, builds the party sprites and the enemy sprites and stats, preloads the party's skill
     * sprites and resets the result. The party size follows whether a companion is deployed.
     */
    public final void start(GameCanvas game, int terrain, int[][] enemyData, int battleMode) {
        this.game = game;
        this.terrain = terrain;
        this.battleMode = battleMode;
        // Starts at round 0 with the party on turn. actingMember is left as it is, so a new
        // instance begins with slot 0.
        round = 0;
        enemyTurn = false;
        GameCanvas.transitionStep = 0;
        GameCanvas.blackedOut = false;
        // Loads the battle interface images into the canvas cache up front. release clears the
        // same ids when the battle ends.
        GameCanvas.getCachedImage(2);
        GameCanvas.getCachedImage(3);
        GameCanvas.getCachedImage(4);
        GameCanvas.getCachedImage(5);
        GameCanvas.getCachedImage(6);
        GameCanvas.getCachedImage(7);
        GameCanvas.getCachedImage(8);
        GameCanvas.getCachedImage(15);
        GameCanvas.getCachedImage(16);
        GameCanvas.getCachedImage(13);
        GameCanvas.getCachedImage(17);
        GameCanvas.getCachedImage(18);
        GameCanvas.getCachedImage(19);
        GameCanvas.getCachedImage(24);
        GameCanvas.getCachedImage(28);
        GameCanvas.getCachedImage(29);
        // Backdrop for this terrain, drawn by paint when no fade is active.
        GameCanvas.getCachedImage(backgroundIds[this.terrain]);
        GameCanvas.getCachedImage(14);
        GameCanvas.getCachedImage(26);
        GameCanvas.getCachedImage(27);
        GameCanvas.getCachedImage(25);
        GameCanvas.getCachedImage(20);
        GameCanvas.getCachedImage(21);
        GameCanvas.getCachedImage(22);
        GameCanvas.getCachedImage(23);
        partyCount = 1;
        if (GameCanvas.getActiveHero() != null) {
            partyCount = 2;
        }
        enemyCount = enemyData.length;
        // One flag each for the player, the companion and the active treasure.
        levelUpFlags = new boolean[3];
        int slot = 0;
        // The shared spark sprite, built from sprite set 91.
        hitSpark = GameCanvas.createSprite(91, 0, false);
        // One shadow per enemy, so shadows[i] belongs to enemy i.
        shadows = new Counters[enemyCount];
        for (int i = 0; i < shadows.length; i++) {
            shadows[i] = GameCanvas.createSprite(23, 0, false);
        }
        // Party sprites take slots 0 and 1 and stand at partyX[slot][slot]. Width and height come
        // from the bounds box as right minus left and bottom minus top, and the attack code uses
        // them for spacing.
        for (int i = 0; i < partyCount; i++) {
            Counters unit;
            if (i == 0) {
                unit = GameCanvas.createSprite(GameCanvas.player.spriteId, 0, false);
            } else {
                unit = GameCanvas.createSprite(GameCanvas.getActiveHero().battleSprite, 0, false);
            }
            unit.slot = slot;
            unit.offsetX = GameData.partyX[slot][slot];
            unit.offsetY = GameData.partyY[slot][slot];
            unit.width = unit.getBounds(false)[2] - unit.getBounds(false)[0];
            unit.height = unit.getBounds(false)[3] - unit.getBounds(false)[1];
            slot++;
            sprites.add(unit);
        }
        enemies = new PlayerCharacter[enemyCount];
        enemyIds = new int[enemyCount];
        enemyLevels = new int[enemyCount];
        // i runs over the actor numbering after the party, so i - partyCount is the enemy index.
        // With a companion, enemy 0 is handled when i is 2.
        for (int i = partyCount; i < partyCount + enemyCount; i++) {
            enemyIds[i - partyCount] = enemyData[i - partyCount][0];
            enemyLevels[i - partyCount] = enemyData[i - partyCount][1];
            Counters unit;
            (unit = GameCanvas.createSprite(enemyData[i - partyCount][2], 0, false)).setFlag(1, true);
            unit.kind = enemyData[i - partyCount][2];
            // Sprite sets 24 to 28 make the instant win ten times dearer. Because every enemy
            // writes the field, the last enemy decides.
            switch (unit.kind) {
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    winCostScale = 10;
                    break;
                default:
                    winCostScale = 1;
                    break;
            }
            unit.width = unit.getBounds(false)[2] - unit.getBounds(false)[0];
            unit.height = unit.getBounds(false)[3] - unit.getBounds(false)[1];
            // The level is set on the new character before applyEnemyStats, which evaluates the
            // actor's formulas against this same character.
            enemies[i - partyCount] = new PlayerCharacter();
            enemies[i - partyCount].level = enemyLevels[i - partyCount];
            enemies[i - partyCount] = applyEnemyStats(enemies[i - partyCount], enemyData[i - partyCount][2],
                    enemyIds[i - partyCount]);
            // If the enemy's skill has a cast sprite, one is created now; the returned sprite is
            // discarded.
            if (GameCanvas.actorTable[enemyIds[i - partyCount]].skill.castSprite != -1) {
                GameCanvas.createSprite(GameCanvas.actorTable[enemyIds[i - partyCount]].skill.castSprite, 0, false);
            }
            // Enemy sprites take slot index + 2, the numbering findSprite and removeUnit use.
            unit.slot = i - partyCount + 2;
            // Position comes from the layout row for this enemy count. With two enemies, enemy 1
            // stands at enemyX[1][1].
            unit.offsetX = GameData.enemyX[enemyCount - 1][i - partyCount];
            unit.offsetY = GameData.enemyY[enemyCount - 1][i - partyCount];
            sprites.add(unit);
        }
        // Runs after both sides exist because it reads the party's skill lists.
        preloadAssets();
        battleResult = 0;
        battleOver = false;
    }

    // Loads the cast and hit sprites of every skill the party can use.
    private void preloadAssets() {
        // On a repeat call the image sets of the previous skills are released first. Ids -1 and 0
        // are skipped in both the unload and load passes.
        if (!preloaded.isEmpty()) {
            for (int i = 0; i < partyCount; i++) {
                if (i == 0) {
                    for (int k = 0; k < GameCanvas.player.skills.size; k++) {
                        SkillData skill;
                        if ((skill = (SkillData) GameCanvas.player.skills.get(k)).castSprite != -1
                                && skill.castSprite != 0) {
                            unloadSpriteSet(skill.castSprite);
                        }
                        if (skill.hitSprite != -1 && skill.hitSprite != 0) {
                            unloadSpriteSet(skill.hitSprite);
                        }
                    }
                } else {
                    for (int k = 0; k < GameCanvas.getActiveHero().items.size; k++) {
                        SkillData skill;
                        if ((skill = (SkillData) GameCanvas.getActiveHero().items.get(k)).castSprite != -1
                                && skill.castSprite != 0) {
                            unloadSpriteSet(skill.castSprite);
                        }
                        if (skill.hitSprite != -1 && skill.hitSprite != 0) {
                            unloadSpriteSet(skill.hitSprite);
                        }
                    }
                }
            }
        }
        // The list is emptied before new sprites are created, so it only holds the sets for the
        // current party.
        preloaded.clear();
        // Slot 0 uses player.skills and slot 1 the active hero's items list, the same lists
        // handleSkillList offers.
        for (int i = 0; i < partyCount; i++) {
            if (i == 0) {
                for (int k = 0; k < GameCanvas.player.skills.size; k++) {
                    SkillData skill;
                    if ((skill = (SkillData) GameCanvas.player.skills.get(k)).castSprite != -1
                            && skill.castSprite != 0) {
                        Counters unit = GameCanvas.createSprite(skill.castSprite, 0, false);
                        preloaded.add(unit);
                    }
                    if (skill.hitSprite != -1 && skill.hitSprite != 0) {
                        Counters unit = GameCanvas.createSprite(skill.hitSprite, 0, false);
                        preloaded.add(unit);
                    }
                }
            } else {
                for (int k = 0; k < GameCanvas.getActiveHero().items.size; k++) {
                    SkillData skill;
                    if ((skill = (SkillData) GameCanvas.getActiveHero().items.get(k)).castSprite != -1
                            && skill.castSprite != 0) {
                        Counters unit = GameCanvas.createSprite(skill.castSprite, 0, false);
                        preloaded.add(unit);
                    }
                    if (skill.hitSprite != -1 && skill.hitSprite != 0) {
                        Counters unit = GameCanvas.createSprite(skill.hitSprite, 0, false);
                        preloaded.add(unit);
                    }
                }
            }
        }
    }

    /**
     * Sets every image slot listed in the sprite set to null in GameCanvas.spriteImages so its
     * memory can be reclaimed. It returns at once while animationTable is not loaded.
     */
    private static void unloadSpriteSet(int setId) {
        if (GameCanvas.animationTable == null) {
            return;
        }
        SpriteData spriteData = GameCanvas.animationTable[setId];
        for (int i = 0; i < spriteData.idList.length; i++) {
            int imageId = spriteData.idList[i];
            GameCanvas.spriteImages[imageId] = null;
        }
        // Asks the VM to collect the released images at once.
        System.gc();
    }

    /**
     * Sets attack, defense, max hp and crit rate from the enemy actor's formulas for sprite sets
     * 24 to 60, using mode 5 with the character itself. Any other sprite set leaves the character
     * as it was created.
     */
    private static PlayerCharacter applyEnemyStats(PlayerCharacter character, int spriteId, int enemyId) {
        switch (spriteId) {
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                // If a formula throws, the stats already set stay, the rest keep their previous
                // values, and hp is still filled to maxHp below.
                try {
                    character.attack = GameCanvas.evaluateExpression(character, 5, GameCanvas.actorTable[enemyId].attackGrowth);
                    character.defense = GameCanvas.evaluateExpression(character, 5, GameCanvas.actorTable[enemyId].defenseGrowth);
                    character.maxHp = GameCanvas.evaluateExpression(character, 5, GameCanvas.actorTable[enemyId].hpGrowth);
                    // The result of the crit formula is not stored. computeDamage evaluates the
                    // actor's crit formula again on each critical hit.
                    GameCanvas.evaluateExpression(character, 5, GameCanvas.actorTable[enemyId].critAttackFormula);
                    character.critRate = GameCanvas.actorTable[enemyId].critRate;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Enemies start at full health.
                character.hp = character.maxHp;
                break;
            default:
                break;
        }
        return character;
    }

    /**
     * Frees what start loaded: the animation cache, the backdrop and the interface images. It also
     * clears cancelPressed. Call it when leaving the battle.
     */
    public final void release() {
        enemyIds = null;
        GameCanvas.cancelPressed = false;
        GameCanvas.clearAnimCache();
        GameCanvas.clearCachedImage(backgroundIds[terrain]);
        GameCanvas.clearCachedImage(2);
        GameCanvas.clearCachedImage(3);
        GameCanvas.clearCachedImage(4);
        GameCanvas.clearCachedImage(5);
        GameCanvas.clearCachedImage(6);
        GameCanvas.clearCachedImage(7);
        GameCanvas.clearCachedImage(8);
        GameCanvas.clearCachedImage(15);
        GameCanvas.clearCachedImage(16);
        GameCanvas.clearCachedImage(13);
        GameCanvas.clearCachedImage(17);
        GameCanvas.clearCachedImage(18);
        GameCanvas.clearCachedImage(19);
        GameCanvas.clearCachedImage(24);
        GameCanvas.clearCachedImage(28);
        GameCanvas.clearCachedImage(29);
        GameCanvas.clearCachedImage(14);
        GameCanvas.clearCachedImage(20);
        GameCanvas.clearCachedImage(26);
        GameCanvas.clearCachedImage(27);
        GameCanvas.clearCachedImage(25);
        GameCanvas.clearCachedImage(20);
        GameCanvas.clearCachedImage(21);
        GameCanvas.clearCachedImage(22);
        GameCanvas.clearCachedImage(23);
        // Asks the VM to collect the released images at once.
        System.gc();
    }

    // Checks for victory or defeat and hands out experience on victory.
    private void updateState() {
        // A result of 0 means the battle is undecided. Any other value only needs battleOver set
        // and the result stage opened.
        if (battleResult == 0) {
            // Victory needs no enemy sprite left without flag 64. Killed and captured enemies both
            // count because their sprites have been removed.
            if (countActiveEnemies() == 0) {
                battleOver = true;
                battleResult = 2;
                if (battleOver) {
                    if (battleResult == 2) {
                        // Buffs and debuffs on both party slots are undone before rewards, so the
                        // stats kept after the battle are the base ones.
                        clearStatus(0);
                        clearStatus(1);
                        expGain = computeExpGain();
                        if (GameCanvas.player != null) {
                            // The player earns experience only while alive and below level 99. The
                            // while loop then spends it one level at a time, each pass taking
                            // nextExp away and calling grantLevels for member 0, so a large gain
                            // can grant several levels.
                            if (GameCanvas.player.hp > 0 && GameCanvas.player.level < 99) {
                                GameCanvas.player.exp += expGain;
                            }
                            while (GameCanvas.player.exp >= GameCanvas.player.nextExp) {
                                GameCanvas.player.exp = GameCanvas.player.exp - GameCanvas.player.nextExp;
                                GameCanvas.grantLevels(0, 1);
                                leveledUp = true;
                                levelUpFlags[0] = true;
                            }
                        }
                        // The companion gains experience when skipAlly is false and it is below
                        // level 99; its hp is not checked here.
                        if (GameCanvas.getActiveHero() != null && !skipAlly) {
                            if (GameCanvas.getActiveHero().level < 99) {
                                GameCanvas.getActiveHero().exp += expGain;
                            }
                            while (GameCanvas.getActiveHero().exp >= GameCanvas.getActiveHero().nextExp) {
                                GameCanvas.getActiveHero().exp = GameCanvas.getActiveHero().exp
                                        - GameCanvas.getActiveHero().nextExp;
                                GameCanvas.grantLevels(1, 1);
                                leveledUp = true;
                                levelUpFlags[1] = true;
                            }
                        }
                        // The treasure gains one point per enemy, or two when flags2[4] is 1, only
                        // below level 5 and only with the player alive. Three enemies with the
                        // flag give 6. An if is used here instead of a loop, so it levels at most
                        // once per battle.
                        if (GameCanvas.findActiveTreasure() != null && GameCanvas.player.hp > 0) {
                            if (GameCanvas.findActiveTreasure().level < 5) {
                                if (GameCanvas.flags2[4] == 1) {
                                    GameCanvas.findActiveTreasure().exp += enemyCount * 2;
                                } else {
                                    GameCanvas.findActiveTreasure().exp += enemyCount;
                                }
                            }
                            if (GameCanvas.findActiveTreasure().exp >= GameCanvas.findActiveTreasure().nextExp) {
                                GameCanvas.findActiveTreasure().exp = GameCanvas.findActiveTreasure().exp
                                        - GameCanvas.findActiveTreasure().nextExp;
                                GameCanvas.grantLevels(2, 1);
                                levelUpFlags[2] = true;
                            }
                        }
                    }
                    // Opens the result screen; rewardPhase is still 0 and handleRewardInput moves
                    // it on.
                    stage = 8;
                    return;
                }
            }
            // No party sprite left means the party is down.
            if (countReadyUnits() == 0) {
                // In mode 2 a defeat goes straight to the result screen, with no revive prompt.
                if (battleMode == 2) {
                    resetMenuState();
                    battleOver = true;
                    rewardPhase = 1;
                    battleResult = 3;
                    stage = 8;
                    return;
                }
                // The canvas can skip the revive prompt and take the defeat at once.
                if (GameCanvas.skipRevivePrompt) {
                    enterDefeat();
                    return;
                }
                // Otherwise the revive prompt is drawn and handleReviveInput takes the answer.
                stage = 15;
                return;
            }
        } else if (!battleOver) {
            // A result set elsewhere only needs the result screen opened once; battleOver stops
            // this branch running again.
            battleOver = true;
            if (battleOver) {
                stage = 8;
                return;
            }
        }
    }

    /**
     * Restores the player to full and rebuilds its sprite at slot 0, at list index 0. Every pet is
     * refilled, and the pet equal to fallenCompanion gets its dead flag set and is redeployed
     * through switchPet.
     */
    private void reviveParty() {
        GameCanvas.player.restoreHp();
        GameCanvas.player.restoreMp();
        Counters unit;
        (unit = GameCanvas.createSprite(GameCanvas.player.spriteId, 0, false)).slot = 0;
        unit.offsetX = GameData.partyX[unit.slot][unit.slot];
        unit.offsetY = GameData.partyY[unit.slot][unit.slot];
        unit.width = unit.getBounds(false)[2] - unit.getBounds(false)[0];
        unit.height = unit.getBounds(false)[3] - unit.getBounds(false)[1];
        sprites.insert(unit, 0);
        for (int i = 0; i < GameCanvas.pets.size; i++) {
            ActorState pet;
            (pet = (ActorState) GameCanvas.pets.get(i)).restoreHp();
            pet.restoreMp();
            if (pet.equals(fallenCompanion)) {
                pet.dead = true;
                switchPet(pet);
            }
        }
    }

    // Starts the turn of the current party member, skipping dead or stunned ones.
    private void processTurn() {
        // Clears the last action's popups, action and effects first, so effect logic from that
        // action cannot fire again on the new turn.
        popups.clear();
        currentAction = null;
        effects.clear();
        // updateState may switch to stage 8 or 15; a turn is only started when it has not.
        updateState();
        if (stage != 8 && stage != 15) {
            // The enemy side acts through updateEnemyTurn, which picks up stage 12 on the next
            // frame.
            if (enemyTurn) {
                stage = 12;
                return;
            }
            if (!battleOver && !enemyTurn) {
                // A dead member is skipped by advancing actingMember and recursing. Past the last
                // member the turn flips to the enemies, and the recursive call then opens stage
                // 12.
                if (getHp(actingMember) <= 0) {
                    updateState();
                    actingMember++;
                    if (actingMember > partyCount - 1) {
                        actingMember = 0;
                        enemyTurn = true;
                    }
                    processTurn();
                    return;
                }
                Counters unit;
                switch ((unit = findSprite(actingMember)).status) {
                    // Stun with turns left costs the member this turn: one turn is used, the
                    // status clears at 0, and the next member is tried. A stun whose turns are
                    // already 0 falls through and the member acts.
                    case 1:
                        if (unit.statusTurns > 0) {
                            unit.statusTurns--;
                            if (unit.statusTurns == 0) {
                                unit.status = 0;
                            }
                            actingMember++;
                            if (actingMember > partyCount - 1) {
                                actingMember = 0;
                                enemyTurn = true;
                            }
                            processTurn();
                            return;
                        }
                        break;
                    // Poison deals poisonDamage through changeHp at the start of the turn. The
                    // member still acts unless this kills it.
                    case 2:
                        if (unit.statusTurns > 0) {
                            unit.statusTurns--;
                            changeHp(actingMember, -unit.poisonDamage);
                        }
                        // A poisoned player at 0 hp is removed. A companion at 0 hp is also
                        // undeployed (deployedSlot -1), its status undone and remembered as
                        // fallenCompanion, and its dead flag cleared before slot 1 is removed.
                        if (actingMember == 0) {
                            if (getHp(actingMember) <= 0) {
                                removeUnit(actingMember);
                                actingMember++;
                                if (actingMember > partyCount - 1) {
                                    actingMember = 0;
                                    enemyTurn = true;
                                }
                                processTurn();
                                return;
                            }
                        } else if (GameCanvas.getActiveHero() != null && GameCanvas.getActiveHero().hp <= 0) {
                            GameCanvas.deployedSlot = -1;
                            clearStatus(1);
                            fallenCompanion = GameCanvas.getActiveHero();
                            GameCanvas.getActiveHero().dead = false;
                            removeUnit(1);
                            actingMember++;
                            if (actingMember > partyCount - 1) {
                                actingMember = 0;
                                enemyTurn = true;
                            }
                            processTurn();
                            return;
                        }
                        if (unit.statusTurns == 0) {
                            unit.status = 0;
                        }
                        break;
                    // Status 3 halved attack and defense. When it runs out the saved full values
                    // are written back and the saved fields zeroed.
                    case 3:
                        if (unit.statusTurns > 0) {
                            unit.statusTurns--;
                        }
                        if (unit.statusTurns == 0) {
                            if (actingMember == 0) {
                                GameCanvas.player.defense = unit.savedDefense;
                                GameCanvas.player.attack = unit.savedAttack;
                            } else {
                                GameCanvas.getActiveHero().defense = unit.savedDefense;
                                GameCanvas.getActiveHero().attack = unit.savedAttack;
                            }
                            unit.savedDefense = 0;
                            unit.savedAttack = 0;
                            unit.status = 0;
                        }
                        break;
                    // Status 4 is a defense buff. On expiry the saved bonus is taken away through
                    // addDefense.
                    case 4:
                        if (unit.statusTurns > 0) {
                            unit.statusTurns--;
                        }
                        if (unit.statusTurns == 0) {
                            addDefense(actingMember, -unit.savedDefense);
                            unit.savedDefense = 0;
                            unit.status = 0;
                        }
                        break;
                    // Status 5 is an attack buff. On expiry the saved bonus is taken away through
                    // addAttack.
                    case 5:
                        if (unit.statusTurns > 0) {
                            unit.statusTurns--;
                        }
                        if (unit.statusTurns == 0) {
                            addAttack(actingMember, -unit.savedAttack);
                            unit.savedAttack = 0;
                            unit.status = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Moves the acting sprite 15 pixels left. The action code later puts it back at
                // its partyX and partyY home.
                findSprite(actingMember).offsetX = findSprite(actingMember).offsetX - 15;
                // Opens the command menu with both cursors on 1 and the wheel folded, so it
                // unfolds again.
                resetMenuState();
            }
            return;
        }
    }

    /**
     * Adds amount to the slot's hp only while it is alive, so it cannot revive a fallen member. A
     * popup appears only for zero or negative amounts.
     */
    private void changeHp(int who, int amount) {
        if (who == 0) {
            if (GameCanvas.player.hp > 0) {
                GameCanvas.player.addHp(amount);
                if (amount <= 0) {
                    spawnFloatingText(String.valueOf(amount), findSprite(who).offsetX, findSprite(who).offsetY, true, 1);
                    return;
                }
            }
        } else if (GameCanvas.getActiveHero() != null && GameCanvas.getActiveHero().hp > 0) {
            GameCanvas.getActiveHero().addHp(amount);
            if (amount <= 0) {
                spawnFloatingText(String.valueOf(amount), findSprite(who).offsetX, findSprite(who).offsetY, true, 1);
            }
        }
    }

    /**
     * Adds mana only to a living member. A popup appears only for positive amounts, so skill costs
     * are silent while endRound's +5 shows a number.
     */
    private void changeMp(int who, int amount) {
        if (who == 0) {
            if (GameCanvas.player.hp > 0) {
                GameCanvas.player.addMp(amount);
                if (amount > 0) {
                    spawnFloatingText(String.valueOf(amount), findSprite(who).offsetX, findSprite(who).offsetY, true, 1);
                    return;
                }
            }
        } else if (GameCanvas.getActiveHero() != null && GameCanvas.getActiveHero().hp > 0) {
            GameCanvas.getActiveHero().addMp(amount);
            if (amount > 0) {
                spawnFloatingText(String.valueOf(amount), findSprite(who).offsetX, findSprite(who).offsetY, true, 1);
            }
        }
    }

    /**
     * Slot 0 changes the player and any other slot the active hero, if one is deployed. Buff
     * expiry passes the negative saved amount to undo a bonus.
     */
    private static void addAttack(int who, int amount) {
        if (who == 0) {
            GameCanvas.player.attack = GameCanvas.player.attack + amount;
            return;
        }
        if (GameCanvas.getActiveHero() != null) {
            GameCanvas.getActiveHero().attack = GameCanvas.getActiveHero().attack + amount;
        }
    }

    /**
     * Same dispatch as addAttack, for defense.
     */
    private static void addDefense(int who, int amount) {
        if (who == 0) {
            GameCanvas.player.defense = GameCanvas.player.defense + amount;
            return;
        }
        if (GameCanvas.getActiveHero() != null) {
            GameCanvas.getActiveHero().defense = GameCanvas.getActiveHero().defense + amount;
        }
    }

    /**
     * Slot 0 reads the player. Any other slot reads the active hero without a null check, so
     * callers pass 1 only while a companion is deployed.
     */
    private static int getMaxHp(int who) {
        if (who == 0) {
            return GameCanvas.player.maxHp;
        }
        return GameCanvas.getActiveHero().maxHp;
    }

    /**
     * Same dispatch as getMaxHp: the player for slot 0, otherwise the active hero with no null
     * check.
     */
    private static int getHp(int who) {
        if (who == 0) {
            return GameCanvas.player.hp;
        }
        return GameCanvas.getActiveHero().hp;
    }

    /**
     * Same dispatch as getMaxHp, for mana.
     */
    private static int getMp(int who) {
        if (who == 0) {
            return GameCanvas.player.mp;
        }
        return GameCanvas.getActiveHero().mp;
    }

    /**
     * The player's attack includes the active treasure through totalAttack, while the companion's
     * is its plain attack field.
     */
    private static int getAttack(int who) {
        if (who == 0) {
            return GameCanvas.player.totalAttack(GameCanvas.findActiveTreasure());
        }
        return GameCanvas.getActiveHero().attack;
    }

    /**
     * The player's defense includes the active treasure through totalDefense; the companion's is
     * its plain field.
     */
    private static int getDefense(int who) {
        if (who == 0) {
            return GameCanvas.player.totalDefense(GameCanvas.findActiveTreasure());
        }
        return GameCanvas.getActiveHero().defense;
    }

    /**
     * Starts the message at x 20; drawMessage replaces that with 4 when the text fits.
     */
    private void showMessage(String text) {
        message = text;
        messageX = 20;
    }

    /**
     * Called from paint every frame. Only stage 12 does work, and advanceEnemyTurn leaves that
     * stage, so each enemy is started only once.
     */
    private void updateEnemyTurn() {
        if (!battleOver && battleResult == 0) {
            switch (stage) {
                case 0:
                    return;
                case 12:
                    advanceEnemyTurn(turnActor);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    // Lets the given enemy act: status ticks first, then a random attack or skill.
    private void advanceEnemyTurn(int index) {
        // index and turnActor name the same enemy here; the code below reads turnActor.
        Counters unit = findSprite(index + 2);
        // A dead enemy is skipped. If it was the last, endRound gives the turn back to the party
        // and processTurn opens the menu. Otherwise the stage stays 12 and the next frame starts
        // the next enemy.
        if (enemies[index].hp <= 0) {
            turnActor++;
            if (turnActor > enemyCount - 1) {
                endRound();
                processTurn();
            }
            return;
        }
        switch (unit.status) {
            // Stun with turns left costs this enemy its turn. One turn is used and the next enemy
            // is started through recursion, or the round ends after the last.
            case 1:
                if (unit.statusTurns > 0) {
                    unit.statusTurns--;
                    turnActor++;
                    if (unit.statusTurns == 0) {
                        unit.status = 0;
                    }
                    if (turnActor > enemyCount - 1) {
                        endRound();
                        processTurn();
                        return;
                    }
                    advanceEnemyTurn(turnActor);
                    return;
                }
                break;
            // Poison hurts the enemy and shows the amount. If this kills it, its sprite is
            // removed, the party's target moves on, and the turn goes to the next enemy or the
            // round ends.
            case 2:
                if (unit.statusTurns > 0) {
                    unit.statusTurns--;
                    if (enemies[turnActor].hp > 0) {
                        enemies[turnActor].addHp(-unit.poisonDamage);
                        spawnFloatingText(String.valueOf(unit.poisonDamage), findSprite(turnActor + 2).offsetX,
                                findSprite(turnActor + 2).offsetY, true, 1);
                    }
                    if (enemies[turnActor].hp <= 0) {
                        enemies[turnActor].hp = 0;
                        removeUnit(turnActor + 2);
                        nextTargetEnemy();
                        turnActor++;
                        if (turnActor > enemyCount - 1) {
                            endRound();
                            processTurn();
                            return;
                        }
                        advanceEnemyTurn(turnActor);
                        return;
                    }
                }
                if (unit.statusTurns == 0) {
                    unit.status = 0;
                }
                break;
            // A halving debuff that has run out writes back the enemy's saved defense and attack.
            case 3:
                if (unit.statusTurns > 0) {
                    unit.statusTurns--;
                }
                if (unit.statusTurns == 0) {
                    enemies[turnActor].defense = unit.savedDefense;
                    enemies[turnActor].attack = unit.savedAttack;
                    unit.savedDefense = 0;
                    unit.status = 0;
                }
                break;
            // An expired defense buff is taken back off the enemy's defense.
            case 4:
                if (unit.statusTurns > 0) {
                    unit.statusTurns--;
                }
                if (unit.statusTurns == 0) {
                    enemies[turnActor].defense = enemies[turnActor].defense - unit.savedDefense;
                    unit.savedDefense = 0;
                    unit.status = 0;
                }
                break;
            // An expired attack buff is taken back off the enemy's attack.
            case 5:
                if (unit.statusTurns > 0) {
                    unit.statusTurns--;
                }
                if (unit.statusTurns == 0) {
                    enemies[turnActor].attack = enemies[turnActor].attack - unit.savedAttack;
                    unit.savedAttack = 0;
                    unit.status = 0;
                }
                break;
            default:
                break;
        }
        // Moves the acting enemy 15 pixels right.
        unit.offsetX += 15;
        // enemyTurn is still true here unless a recursive call above has already ended the round.
        if (enemyTurn) {
            // The target is drawn before the move is chosen, so an attack and a skill both
            // approach the same party slot.
            targetIndex = pickLivingMember();
            switch (unit.kind) {
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                    {
                        // A roll of 3 uses the enemy's own skill unless it would have no effect.
                        int roll;
                        if ((roll = GameCanvas.randomInRange(0, 0, 4)) == 3) {
                            // With no buff active (status below 4), buff skills of target side 1
                            // or 4 are dropped, a heal (side 2) is dropped at full hp, and a
                            // cleanse (side 3) is dropped when the enemy has no status. A dropped
                            // skill becomes a plain attack.
                            if (unit.status < 4) {
                                switch (GameCanvas.actorTable[enemyIds[turnActor]].skill.targetSide) {
                                    case 1:
                                        roll = 0;
                                        break;
                                    case 2:
                                        if (enemies[turnActor].hp == enemies[turnActor].maxHp) {
                                            roll = 0;
                                        }
                                        break;
                                    case 3:
                                        if (unit.status == 0) {
                                            roll = 0;
                                        }
                                        break;
                                    case 4:
                                        roll = 0;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // With a defense or attack buff active (status 4 or 5), buff
                                // skills stay allowed, a cleanse is dropped, and a heal is dropped
                                // only at full hp.
                                switch (GameCanvas.actorTable[enemyIds[turnActor]].skill.targetSide) {
                                    case 2:
                                        if (enemies[turnActor].hp == enemies[turnActor].maxHp) {
                                            roll = 0;
                                        }
                                        break;
                                    case 3:
                                        roll = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Skill path: currentAction becomes the enemy actor's own skill, so
                        // computeDamage uses its power.
                        if (roll == 3) {
                            currentAction = GameCanvas.actorTable[enemyIds[turnActor]].skill;
                            // casterAction 3 first plays the lead-in sprite 92 at the enemy. When
                            // it finishes, paint switches the enemy to action 3, and
                            // stepEnemySprite applies the skill as that animation ends. With
                            // offsetX -1 the enemy stays where it is.
                            if (currentAction.casterAction == 3) {
                                if (currentAction.offsetX == -1) {
                                    spawnSprite(92, unit.offsetX, unit.offsetY, unit.height, 0);
                                } else {
                                    unit.offsetX = GameData.partyX[1][targetIndex] - currentAction.offsetX;
                                    spawnSprite(92, unit.offsetX, unit.offsetY, unit.height, 0);
                                }
                            } else {
                                // Other skills move the enemy next to the target, left of it by
                                // its own width or by the skill's offsetX and one pixel lower, and
                                // play casterAction at once.
                                if (currentAction.offsetX == -1) {
                                    unit.offsetX = GameData.partyX[1][targetIndex] - unit.width;
                                    unit.offsetY = GameData.partyY[1][targetIndex] + 1;
                                } else {
                                    unit.offsetX = GameData.partyX[1][targetIndex] - currentAction.offsetX;
                                    unit.offsetY = GameData.partyY[1][targetIndex] + 1;
                                }
                                unit.setAction(currentAction.casterAction, true);
                            }
                            // Starts the fade that paint draws over the action.
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            this.stage = 1;
                            break;
                        }
                        // Plain attack: skill 0 supplies the power for computeDamage. The enemy
                        // stands 40 pixels left of the target and plays action 1, whose hit frame
                        // stepEnemySprite handles.
                        currentAction = GameCanvas.skillTable[0];
                        unit.offsetX = GameData.partyX[1][targetIndex] - 40;
                        unit.offsetY = GameData.partyY[1][targetIndex] + 1;
                        unit.setAction(1, true);
                        break;
                    }
                default:
                    break;
            }
            // Enters the playback stage. Sprite kinds outside 24 to 60 get no move set above.
            this.stage = 1;
        }
    }

    // Ends a round: regenerates mana and applies equipment regeneration.
    private void endRound() {
        enemyTurn = false;
        turnActor = 0;
        round++;
        // Each living member gets 5 mana, with a popup.
        for (int i = 0; i < partyCount; i++) {
            changeMp(i, 5);
        }
        if (GameCanvas.player.hp > 0) {
            // The treasure's mana regeneration is added and shown. The value is computed again for
            // each use.
            if (PlayerCharacter.treasureMpRegen(GameCanvas.findActiveTreasure()) != 0) {
                GameCanvas.player.addMp(PlayerCharacter.treasureMpRegen(GameCanvas.findActiveTreasure()));
                spawnFloatingText(String.valueOf(PlayerCharacter.treasureMpRegen(GameCanvas.findActiveTreasure())), findSprite(0).offsetX,
                        findSprite(0).offsetY, true, 1);
            }
            // Armour kind 4 restores hp by the formula in questTable[4], and kind 3 restores mana
            // by questTable[3]. Both evaluate with mode 5 on the player, and a failing formula
            // only prints its trace.
            if (GameCanvas.itemKind(GameCanvas.armor) == 4) {
                try {
                    int amount = GameCanvas.evaluateExpression(GameCanvas.player, 5, GameCanvas.questTable[4].formula);
                    GameCanvas.player.addHp(amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (GameCanvas.itemKind(GameCanvas.armor) == 3) {
                try {
                    int amount = GameCanvas.evaluateExpression(GameCanvas.player, 5, GameCanvas.questTable[3].formula);
                    GameCanvas.player.addMp(amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The companion heals by its fixed hpRegen. With effect 3 it also gains mana from
        // questTable[3] evaluated in mode 6. The return inside the try ends the method.
        if (GameCanvas.getActiveHero() != null) {
            if (GameCanvas.getActiveHero().hpRegen != 0) {
                GameCanvas.getActiveHero().addHp(GameCanvas.getActiveHero().hpRegen);
            }
            if (GameCanvas.hasEffect3(GameCanvas.getActiveHero()) == 3) {
                try {
                    int amount = GameCanvas.evaluateExpression(GameCanvas.getActiveHero(), 6, GameCanvas.questTable[3].formula);
                    GameCanvas.getActiveHero().addMp(amount);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    // Picks a random living party member as the enemy's target.
    private int pickLivingMember() {
        // Draws random slots below partyCount until one belongs to a living member. It needs at
        // least one living member to end.
        boolean found = false;
        int pick = -1;
        while (true) {
            if (found) {
                return pick;
            }
            switch (partyCount) {
                case 1:
                    pick = GameCanvas.randomInRange(0, 0, partyCount);
                    if (GameCanvas.player.hp > 0) {
                        found = true;
                    }
                    continue;
                case 2:
                    if ((pick = GameCanvas.randomInRange(0, 0, partyCount)) == 0) {
                        if (GameCanvas.player.hp > 0) {
                            found = true;
                        }
                        continue;
                    }
                    if (GameCanvas.getActiveHero().hp > 0) {
                        found = true;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Counts party sprites still in the list. removeUnit takes fallen members out, so 0 means the
     * whole party is down.
     */
    private int countReadyUnits() {
        int count = 0;
        for (int i = 0; i < sprites.size; i++) {
            Counters unit;
            if ((unit = (Counters) sprites.get(i)).slot == 0 || unit.slot == 1) {
                count++;
            }
        }
        return count;
    }

    // Steps an attacking enemy sprite during the enemy turn.
    private void stepEnemySprite(Counters unit) {
        // Switches on the action the sprite is playing: 0 idle, 1 and 6 melee, 2 a plain
        // animation, 3 a skill cast.
        switch (unit.getRequestedFrame()) {
            case 0:
                // Idle after an action: it waits 21 frames, then moves turnActor to the next
                // living enemy or ends the round. processTurn then reopens stage 12 or gives the
                // turn to the party. With three enemies where enemy 1 is dead, turnActor goes from
                // 0 to 2.
                if (enemyBusy) {
                    stepTimer++;
                    if (stepTimer > 20) {
                        enemyBusy = false;
                        stepTimer = 0;
                        switch (enemyCount) {
                            case 1:
                                turnActor = 0;
                                endRound();
                                break;
                            case 2:
                                if (turnActor == 0) {
                                    if (enemies[1].hp > 0) {
                                        turnActor++;
                                        break;
                                    }
                                    turnActor = 0;
                                    endRound();
                                    break;
                                }
                                if (turnActor == 1) {
                                    turnActor = 0;
                                    endRound();
                                }
                                break;
                            case 3:
                                if (turnActor == 0) {
                                    if (enemies[1].hp > 0) {
                                        turnActor++;
                                        break;
                                    }
                                    if (enemies[2].hp > 0) {
                                        turnActor = 2;
                                        break;
                                    }
                                    turnActor = 0;
                                    endRound();
                                    break;
                                }
                                if (turnActor == 1) {
                                    if (enemies[2].hp > 0) {
                                        turnActor++;
                                        break;
                                    }
                                    turnActor = 0;
                                    endRound();
                                    break;
                                }
                                // From the last slot every path ends the round, and endRound
                                // resets turnActor to 0 in any case.
                                if (turnActor == 2) {
                                    if (enemies[0].hp > 0) {
                                        turnActor = 0;
                                        endRound();
                                        break;
                                    }
                                    if (enemies[1].hp > 0) {
                                        turnActor = 1;
                                    }
                                    endRound();
                                }
                                break;
                            default:
                                break;
                        }
                        processTurn();
                        return;
                    }
                }
                break;
            case 1:
            case 6:
                // Hit frame: a tick where the frame delay reads 0 and the frame's hit box is not
                // all zeros. Damage, a popup and the spark come from this test.
                if (unit.getFrameDelay() == 0 && (unit.getHitBox(false)[0] != 0 || unit.getHitBox(false)[1] != 0
                        || unit.getHitBox(false)[2] != 0 || unit.getHitBox(false)[3] != 0)) {
                    // A critical hit uses popup style 2 and a plain hit style 1. computeDamage
                    // applies the damage and returns the number shown.
                    if (rollCritical(turnActor)) {
                        spawnFloatingText(String.valueOf(computeDamage(targetIndex, turnActor, true)),
                                findSprite(targetIndex).offsetX, findSprite(targetIndex).offsetY, true, 2);
                    } else {
                        spawnFloatingText(String.valueOf(computeDamage(targetIndex, turnActor, false)),
                                findSprite(targetIndex).offsetX, findSprite(targetIndex).offsetY, true, 1);
                    }
                    // The spark is centred on the target: its x, with y raised by half the
                    // target's height.
                    Counters spark;
                    (spark = hitSpark).offsetX = findSprite(targetIndex).offsetX;
                    spark.offsetY = findSprite(targetIndex).offsetY - findSprite(targetIndex).height / 2;
                    spark.visible = true;
                    effects.add(spark);
                }
                // When the attack animation ends, the enemy goes back to its formation spot and
                // fallen party members leave the field.
                if (unit.finished) {
                    unit.offsetX = GameData.enemyX[enemyCount - 1][turnActor];
                    unit.offsetY = GameData.enemyY[enemyCount - 1][turnActor];
                    if (GameCanvas.player.hp <= 0) {
                        removeUnit(0);
                    }
                    // A fallen companion is undeployed, its status undone, remembered as
                    // fallenCompanion for a revive, and its dead flag cleared before slot 1 is
                    // removed.
                    if (GameCanvas.getActiveHero() != null && GameCanvas.getActiveHero().hp <= 0) {
                        GameCanvas.deployedSlot = -1;
                        clearStatus(1);
                        fallenCompanion = GameCanvas.getActiveHero();
                        GameCanvas.getActiveHero().dead = false;
                        removeUnit(1);
                    }
                    // Back to idle with enemyBusy set, so the idle case above counts the pause
                    // before the next enemy.
                    unit.setAction(0, true);
                    enemyBusy = true;
                    return;
                }
                break;
            case 2:
                if (unit.finished) {
                    unit.setAction(0, true);
                    return;
                }
                break;
            // A skill cast spawns its effects as the animation ends. Damage or buffs then come
            // from paint's effect logic in stage 1.
            case 3:
                if (unit.finished) {
                    applyAction(currentAction);
                    unit.setAction(0, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one glyph per status 1 to 5 just above the sprite's head (offsetY minus height).
     * Status 0 draws nothing.
     */
    private static void drawStatusIcon(Counters unit, Graphics graphics) {
        switch (unit.status) {
            case 0:
                return;
            case 1:
                GameCanvas.drawSmallText(graphics, "\u6655", unit.offsetX, unit.offsetY - unit.height, 7);
                return;
            case 2:
                GameCanvas.drawSmallText(graphics, "\u6bd2", unit.offsetX, unit.offsetY - unit.height, 7);
                return;
            case 3:
                GameCanvas.drawSmallText(graphics, "\u5f31", unit.offsetX, unit.offsetY - unit.height, 7);
                return;
            case 4:
                GameCanvas.drawSmallText(graphics, "\u9632", unit.offsetX, unit.offsetY - unit.height, 7);
                return;
            case 5:
                GameCanvas.drawSmallText(graphics, "\u653b", unit.offsetX, unit.offsetY - unit.height, 7);
                break;
            default:
                break;
        }
    }

    // Steps the companion's sprite while it attacks.
    private void stepCompanionSprite(Counters unit) {
        switch (unit.getRequestedFrame()) {
            case 0:
                // Idle while busy: the action and effects are cleared and the fade runs out over
                // 21 frames. Then the turn passes to slot 1 if the player acted and the companion
                // lives, otherwise to the enemies, and processTurn starts it.
                if (busy) {
                    pendingAction = null;
                    effects.clear();
                    fadeDirection = 1;
                    fadeAlpha = 255;
                    animTicks++;
                    if (animTicks > 20) {
                        busy = false;
                        animTicks = 0;
                        switch (partyCount) {
                            case 1:
                                enemyTurn = true;
                                break;
                            case 2:
                                if (actingMember == 0) {
                                    if (GameCanvas.getActiveHero().hp > 0) {
                                        actingMember++;
                                        break;
                                    }
                                    actingMember = 0;
                                    enemyTurn = true;
                                    break;
                                }
                                if (actingMember == 1) {
                                    actingMember = 0;
                                    enemyTurn = true;
                                }
                                break;
                            default:
                                break;
                        }
                        processTurn();
                        return;
                    }
                }
                break;
            case 1:
                if (unit.getFrameDelay() == 0 && (unit.getHitBox(false)[0] != 0 || unit.getHitBox(false)[1] != 0
                        || unit.getHitBox(false)[2] != 0 || unit.getHitBox(false)[3] != 0)) {
                    // Companion effect 7 leaves the status at 0 but sets its turn count from
                    // questTable[7], and makes the next computeDamage ignore defense. It is tested
                    // before the damage so it applies to this hit.
                    if (actingMember == 1 && GameCanvas.hasEffect7(GameCanvas.getActiveHero()) == 7
                            && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[7].chance) {
                        findSprite(targetEnemy + 2).status = 0;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[7].turns;
                        ignoreDefense = true;
                    }
                    // Damage lands on targetEnemy, whose sprite is slot targetEnemy + 2.
                    if (rollCritical(actingMember)) {
                        spawnFloatingText(String.valueOf(computeDamage(targetEnemy, actingMember, true)),
                                findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY, true, 2);
                    } else {
                        spawnFloatingText(String.valueOf(computeDamage(targetEnemy, actingMember, false)),
                                findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY, true, 1);
                    }
                    Counters spark;
                    (spark = hitSpark).offsetX = findSprite(targetEnemy + 2).offsetX;
                    spark.offsetY = findSprite(targetEnemy + 2).offsetY - findSprite(targetEnemy + 2).height / 2;
                    spark.visible = true;
                    effects.add(spark);
                }
                // When the attack ends, the companion returns home and the on-hit effects are
                // rolled, each only while the target has no status. Effect 5 stuns for 1 turn and
                // does not test actingMember. Effect 6 poisons for lastDamage divided by its
                // turns. Effect 8 saves and halves attack and defense, so 41 defense becomes 20.
                if (unit.finished) {
                    unit.offsetX = GameData.partyX[actingMember][actingMember];
                    unit.offsetY = GameData.partyY[actingMember][actingMember];
                    if (GameCanvas.hasEffect5(GameCanvas.getActiveHero()) == 5 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[5].chance) {
                        findSprite(targetEnemy + 2).status = 1;
                        findSprite(targetEnemy + 2).statusTurns = 1;
                    }
                    if (actingMember == 1 && GameCanvas.hasEffect6(GameCanvas.getActiveHero()) == 6
                            && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[6].chance) {
                        findSprite(targetEnemy + 2).status = 2;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[6].turns;
                        findSprite(targetEnemy + 2).poisonDamage = lastDamage / findSprite(targetEnemy + 2).statusTurns;
                    }
                    if (actingMember == 1 && GameCanvas.hasEffect8(GameCanvas.getActiveHero()) == 8
                            && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[8].chance) {
                        findSprite(targetEnemy + 2).status = 3;
                        findSprite(targetEnemy + 2).savedDefense = (short) enemies[targetEnemy].defense;
                        findSprite(targetEnemy + 2).savedAttack = (short) enemies[targetEnemy].attack;
                        enemies[targetEnemy].defense = enemies[targetEnemy].defense / 2;
                        enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[8].turns;
                    }
                    // A target killed by this attack is removed and the cursor moves to a living
                    // enemy.
                    if (enemies[targetEnemy].hp <= 0) {
                        removeUnit(targetEnemy + 2);
                        nextTargetEnemy();
                    }
                    // Back to idle with busy set, so the idle case counts the pause before the
                    // turn passes.
                    unit.setAction(0, true);
                    busy = true;
                    return;
                }
                break;
            case 2:
                if (unit.finished) {
                    // A plain animation just returns to idle.
                    unit.setAction(0, true);
                    return;
                }
                break;
            case 3:
                if (unit.finished) {
                    // The companion's cast animation spawns the skill's effects when it ends.
                    applyAction(currentAction);
                    unit.setAction(0, true);
                }
                break;
            default:
                break;
        }
    }

    // Steps the player's sprite while it attacks.
    private void stepPlayerSprite(Counters unit) {
        switch (unit.getRequestedFrame()) {
            case 0:
                // Same idle handling as the companion: after 21 frames the turn passes to the
                // companion if it lives, otherwise to the enemies.
                if (busy) {
                    pendingAction = null;
                    effects.clear();
                    fadeDirection = 1;
                    fadeAlpha = 255;
                    animTicks++;
                    if (animTicks > 20) {
                        busy = false;
                        animTicks = 0;
                        switch (partyCount) {
                            case 1:
                                enemyTurn = true;
                                break;
                            case 2:
                                if (actingMember == 0) {
                                    if (GameCanvas.getActiveHero().hp > 0) {
                                        actingMember++;
                                        break;
                                    }
                                    actingMember = 0;
                                    enemyTurn = true;
                                    break;
                                }
                                if (actingMember == 1) {
                                    actingMember = 0;
                                    enemyTurn = true;
                                }
                                break;
                            default:
                                break;
                        }
                        processTurn();
                        return;
                    }
                }
                break;
            case 1:
                if (unit.getFrameDelay() == 0 && (unit.getHitBox(false)[0] != 0 || unit.getHitBox(false)[1] != 0
                        || unit.getHitBox(false)[2] != 0 || unit.getHitBox(false)[3] != 0)) {
                    // Weapon kind 7 works like companion effect 7: it makes the coming hit ignore
                    // defense and sets the turn count while the status stays 0.
                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 7 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[7].chance) {
                        findSprite(targetEnemy + 2).status = 0;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[7].turns;
                        ignoreDefense = true;
                    }
                    if (rollCritical(actingMember)) {
                        spawnFloatingText(String.valueOf(computeDamage(targetEnemy, actingMember, true)),
                                findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY, true, 2);
                    } else {
                        spawnFloatingText(String.valueOf(computeDamage(targetEnemy, actingMember, false)),
                                findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY, true, 1);
                    }
                    // Weapon kinds 5, 6 and 8 roll stun, poison and the halving debuff after the
                    // damage, so poison can use this hit's lastDamage. A status lands only while
                    // the target has none, so the first success blocks the rest.
                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 5 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[5].chance) {
                        findSprite(targetEnemy + 2).status = 1;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[5].turns;
                    }
                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 6 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[6].chance) {
                        findSprite(targetEnemy + 2).status = 2;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[6].turns;
                        findSprite(targetEnemy + 2).poisonDamage = lastDamage / findSprite(targetEnemy + 2).statusTurns;
                    }
                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 8 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[8].chance) {
                        findSprite(targetEnemy + 2).status = 3;
                        findSprite(targetEnemy + 2).savedDefense = (short) enemies[targetEnemy].defense;
                        findSprite(targetEnemy + 2).savedAttack = (short) enemies[targetEnemy].attack;
                        enemies[targetEnemy].defense = enemies[targetEnemy].defense / 2;
                        enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[8].turns;
                    }
                    Counters spark;
                    (spark = hitSpark).offsetX = findSprite(targetEnemy + 2).offsetX;
                    spark.offsetY = findSprite(targetEnemy + 2).offsetY - findSprite(targetEnemy + 2).height / 2;
                    spark.visible = true;
                    effects.add(spark);
                }
                // When the attack ends, the player returns home, a dead target is removed and
                // retargeted, and busy starts the pause.
                if (unit.finished) {
                    unit.offsetX = GameData.partyX[actingMember][actingMember];
                    unit.offsetY = GameData.partyY[actingMember][actingMember];
                    if (enemies[targetEnemy].hp <= 0) {
                        removeUnit(targetEnemy + 2);
                        nextTargetEnemy();
                    }
                    unit.setAction(0, true);
                    busy = true;
                    return;
                }
                break;
            case 2:
                if (unit.finished) {
                    unit.setAction(0, true);
                    return;
                }
                break;
            case 3:
                // Cast animation: the skill's effects are spawned on the frame the skill names as
                // triggerFrame, not at the end of the animation.
                if (unit.getFrame() == currentAction.triggerFrame) {
                    applyAction(currentAction);
                }
                if (unit.finished) {
                    unit.setAction(0, true);
                    return;
                }
                break;
            // Action 4 only plays out and returns to idle.
            case 4:
                if (unit.finished) {
                    unit.setAction(0, true);
                    return;
                }
                break;
            // Action 5 hits like action 1 but places the spark at the target's base and copies the
            // target's height into it.
            case 5:
                if (unit.getFrameDelay() == 0 && (unit.getHitBox(false)[0] != 0 || unit.getHitBox(false)[1] != 0
                        || unit.getHitBox(false)[2] != 0 || unit.getHitBox(false)[3] != 0)) {
                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 7 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[7].chance) {
                        findSprite(targetEnemy + 2).status = 0;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[7].turns;
                        ignoreDefense = true;
                    }
                    if (rollCritical(actingMember)) {
                        spawnFloatingText(String.valueOf(computeDamage(targetEnemy, actingMember, true)),
                                findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY, true, 2);
                    } else {
                        spawnFloatingText(String.valueOf(computeDamage(targetEnemy, actingMember, false)),
                                findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY, true, 1);
                    }
                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 5 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[5].chance) {
                        findSprite(targetEnemy + 2).status = 1;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[5].turns;
                    }
                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 6 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[6].chance) {
                        findSprite(targetEnemy + 2).status = 2;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[6].turns;
                        findSprite(targetEnemy + 2).poisonDamage = lastDamage / findSprite(targetEnemy + 2).statusTurns;
                    }
                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 8 && findSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[8].chance) {
                        findSprite(targetEnemy + 2).status = 3;
                        findSprite(targetEnemy + 2).savedDefense = (short) enemies[targetEnemy].defense;
                        findSprite(targetEnemy + 2).savedAttack = (short) enemies[targetEnemy].attack;
                        enemies[targetEnemy].defense = enemies[targetEnemy].defense / 2;
                        enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                        findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[8].turns;
                    }
                    Counters spark;
                    (spark = hitSpark).offsetX = findSprite(targetEnemy + 2).offsetX;
                    spark.offsetY = findSprite(targetEnemy + 2).offsetY;
                    spark.height = findSprite(targetEnemy + 2).height;
                    spark.visible = true;
                    effects.add(spark);
                }
                if (unit.finished) {
                    unit.offsetX = GameData.partyX[actingMember][actingMember];
                    unit.offsetY = GameData.partyY[actingMember][actingMember];
                    if (enemies[targetEnemy].hp <= 0) {
                        removeUnit(targetEnemy + 2);
                        nextTargetEnemy();
                    }
                    unit.setAction(0, true);
                    busy = true;
                    return;
                }
                break;
            // Action 6 follows the lead-in sprite 92. The skill's effects are spawned when it
            // ends.
            case 6:
                if (unit.finished) {
                    applyAction(currentAction);
                    unit.setAction(0, true);
                }
                break;
            default:
                break;
        }
    }

    // Applies the damage of the current action to the target and returns it.
    private int computeDamage(int target, int attacker, boolean critical) {
        int attack;
        int defense;
        // Attack and defense come from the acting side: the party member's attack against the
        // enemy's defense, or the enemy's attack against the party member's defense.
        if (!enemyTurn) {
            if (actingMember == 0) {
                attack = getAttack(attacker);
                defense = enemies[target].defense;
                // A critical hit replaces attack with the formula from mapTable[0], evaluated in
                // mode 5 on the player. Weapon kind 9 adds the player's base attack times a
                // formula percent; attack 80 with a bonus of 25 adds 20.
                if (critical) {
                    try {
                        attack = GameCanvas.evaluateExpression(GameCanvas.player, 5, GameCanvas.mapTable[0].critAttackGrowth);
                        if (GameCanvas.itemKind(GameCanvas.weapon) == 9) {
                            int bonus = GameCanvas.evaluateExpression(GameCanvas.player, 5, GameCanvas.questTable[9].formula);
                            attack += GameCanvas.player.attack * bonus / 100;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                attack = getAttack(attacker);
                defense = enemies[target].defense;
                // The companion's critical attack comes from its own critAttackFormula in mode 6.
                // Effect 9 adds a percent of its base attack the same way.
                if (critical) {
                    try {
                        attack = GameCanvas.evaluateExpression(GameCanvas.getActiveHero(), 6,
                                GameCanvas.getActiveHero().critAttackFormula);
                        if (GameCanvas.hasEffect9(GameCanvas.getActiveHero()) == 9) {
                            int bonus = GameCanvas.evaluateExpression(GameCanvas.getActiveHero(), 6,
                                    GameCanvas.questTable[9].formula);
                            attack += GameCanvas.getActiveHero().attack * bonus / 100;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Enemy attacks use the enemy's attack and the target's defense, or the actor table's
            // crit formula on a critical hit.
            attack = enemies[attacker].attack;
            defense = getDefense(target);
            if (critical) {
                try {
                    attack = GameCanvas.evaluateExpression(enemies[attacker], 5,
                            GameCanvas.actorTable[enemyIds[attacker]].critAttackFormula);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The one-shot ignore flag is used and cleared here, so it affects only this hit.
        if (ignoreDefense) {
            defense = 0;
            ignoreDefense = false;
        }
        // Damage is attack times power percent minus defense. Attack 120 with power 150 against
        // defense 50 gives 180 - 50 = 130.
        int damage = attack * currentAction.power / 100 - defense;
        // Command 0 wins outright.
        if (!enemyTurn && (companionCommandIndex == 0 || commandIndex == 0)) {
            damage = 99999;
        }
        // Damage of 0 or less is applied as 0 and reported as 0, so a weak attack never heals.
        if (!enemyTurn) {
            if (damage > 0) {
                enemies[target].addHp(-damage);
            } else {
                enemies[target].addHp(0);
                damage = 0;
            }
        } else if (damage > 0) {
            if (target == 0) {
                GameCanvas.player.addHp(-damage);
            } else {
                GameCanvas.getActiveHero().addHp(-damage);
            }
        } else {
            if (target == 0) {
                GameCanvas.player.addHp(0);
            } else {
                GameCanvas.getActiveHero().addHp(0);
            }
            damage = 0;
        }
        // Stored for poison, which splits the last hit over the status turns.
        lastDamage = damage;
        return damage;
    }

    // Spawns the cast and hit effect sprites of an action on its targets.
    private void applyAction(SkillData action) {
        // pendingAction drives paint's fade colour until the acting sprite is idle again.
        pendingAction = action;
        // Target side 0 is a damaging skill. Other sides are support skills that act on the user's
        // own side.
        if (action.targetSide == 0) {
            // Area skills create a cast and a hit sprite on every living target of the opposite
            // side.
            if (action.area != 0) {
                if (!enemyTurn) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hp > 0) {
                            if (action.castSprite != -1) {
                                Counters effect;
                                (effect = GameCanvas.createSprite(action.castSprite, 0, false)).setAction(action.castAction, true);
                                // flashLayer chooses which sprite starts the screen flash: 1 the
                                // cast sprite, 0 the hit sprite.
                                if (action.flashLayer == 1) {
                                    flashTimer = action.flashTime;
                                }
                                // fadeMode 1 restarts the fade from alpha 0 rising.
                                if (action.fadeMode == 1) {
                                    fadeAlpha = 0;
                                    fadeDirection = 0;
                                }
                                // Centred effects are drawn at x 160, the middle of the 320-pixel
                                // screen, instead of on the target.
                                if (action.centered == 1) {
                                    effect.offsetX = 160;
                                } else {
                                    effect.offsetX = findSprite(i + 2).offsetX;
                                }
                                effect.offsetY = findSprite(i + 2).offsetY;
                                // With exactly two active enemies only the first copy of the cast
                                // sprite is made visible. paint's hit-frame logic needs a visible
                                // effect and loops over every target itself, so each visible copy
                                // triggers damage on all targets.
                                if (countActiveEnemies() != 2 || i == 0) {
                                    effect.visible = true;
                                }
                                // Slot 0 marks a cast sprite, which stage 1 runs through the hit
                                // and finish logic.
                                effect.slot = 0;
                                effects.add(effect);
                            }
                            if (action.hitSprite != -1) {
                                Counters effect;
                                (effect = GameCanvas.createSprite(action.hitSprite, 0, false)).setAction(action.hitAction, true);
                                if (enemyTurn) {
                                    effect.setFlag(1, true);
                                }
                                if (action.flashLayer == 0) {
                                    flashTimer = action.flashTime;
                                }
                                if (action.fadeMode == 1) {
                                    fadeAlpha = 0;
                                    fadeDirection = 0;
                                }
                                if (action.centered == 1) {
                                    effect.offsetX = 160;
                                } else {
                                    effect.offsetX = findSprite(i + 2).offsetX;
                                }
                                effect.offsetY = findSprite(i + 2).offsetY;
                                effect.visible = true;
                                // Slot 1 marks a hit sprite, drawn behind the actors and left out
                                // of the hit and finish logic.
                                effect.slot = 1;
                                effects.add(effect);
                            }
                        }
                    }
                    return;
                }
                // During the enemy turn an area skill targets every living party member.
                for (int i = 0; i < partyCount; i++) {
                    if (i == 0) {
                        if (GameCanvas.player.hp > 0) {
                            if (action.castSprite != -1) {
                                Counters effect;
                                (effect = GameCanvas.createSprite(action.castSprite, 0, false)).setAction(action.castAction, true);
                                if (action.flashLayer == 1) {
                                    flashTimer = action.flashTime;
                                }
                                if (action.fadeMode == 1) {
                                    fadeAlpha = 0;
                                    fadeDirection = 0;
                                }
                                // Flag 1 is set on effects created on the enemy side, matching the
                                // flag on enemy sprites.
                                effect.setFlag(1, true);
                                if (action.centered == 1) {
                                    effect.offsetX = 160;
                                } else {
                                    effect.offsetX = findSprite(i).offsetX;
                                }
                                effect.offsetY = findSprite(i).offsetY;
                                effect.visible = true;
                                effect.slot = 0;
                                effects.add(effect);
                            }
                            if (action.hitSprite != -1) {
                                Counters effect;
                                (effect = GameCanvas.createSprite(action.hitSprite, 0, false)).setAction(action.hitAction, true);
                                if (action.flashLayer == 0) {
                                    flashTimer = action.flashTime;
                                }
                                if (action.fadeMode == 1) {
                                    fadeAlpha = 0;
                                    fadeDirection = 0;
                                }
                                if (enemyTurn) {
                                    effect.setFlag(1, true);
                                }
                                if (action.centered == 1) {
                                    effect.offsetX = 160;
                                } else {
                                    effect.offsetX = findSprite(i).offsetX;
                                }
                                effect.offsetY = findSprite(i).offsetY;
                                effect.visible = true;
                                effect.slot = 1;
                                effects.add(effect);
                            }
                        }
                    } else if (GameCanvas.getActiveHero().hp > 0) {
                        if (action.castSprite != -1) {
                            Counters effect;
                            (effect = GameCanvas.createSprite(action.castSprite, 0, false)).setAction(action.castAction, true);
                            if (action.flashLayer == 1) {
                                flashTimer = action.flashTime;
                            }
                            if (action.fadeMode == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            effect.setFlag(1, true);
                            if (action.centered == 1) {
                                effect.offsetX = 160;
                            } else {
                                effect.offsetX = findSprite(i).offsetX;
                            }
                            effect.offsetY = findSprite(i).offsetY;
                            // The companion's cast copy is visible only when it is the sole member
                            // or the player is down, so one copy drives the area damage.
                            if (partyCount != 2 || GameCanvas.player.hp <= 0) {
                                effect.visible = true;
                            }
                            effect.slot = 0;
                            effects.add(effect);
                        }
                        if (action.hitSprite != -1) {
                            Counters effect;
                            (effect = GameCanvas.createSprite(action.hitSprite, 0, false)).setAction(action.hitAction, true);
                            if (action.flashLayer == 0) {
                                flashTimer = action.flashTime;
                            }
                            if (action.fadeMode == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            if (enemyTurn) {
                                effect.setFlag(1, true);
                            }
                            if (action.centered == 1) {
                                effect.offsetX = 160;
                            } else {
                                effect.offsetX = findSprite(i).offsetX;
                            }
                            effect.offsetY = findSprite(i).offsetY;
                            effect.visible = true;
                            effect.slot = 1;
                            effects.add(effect);
                        }
                    }
                }
                return;
            }
            // Single-target damaging skill: the effects go on targetEnemy during the party turn
            // and on targetIndex during the enemy turn.
            if (action.castSprite != -1) {
                Counters effect;
                (effect = GameCanvas.createSprite(action.castSprite, 0, false)).setAction(action.castAction, true);
                if (!enemyTurn) {
                    effect.offsetX = findSprite(targetEnemy + 2).offsetX;
                    effect.offsetY = findSprite(targetEnemy + 2).offsetY;
                } else {
                    effect.setFlag(1, true);
                    effect.offsetX = findSprite(targetIndex).offsetX;
                    effect.offsetY = findSprite(targetIndex).offsetY;
                }
                if (action.flashLayer == 1) {
                    flashTimer = action.flashTime;
                }
                if (action.fadeMode == 1) {
                    fadeAlpha = 0;
                    fadeDirection = 0;
                }
                effect.visible = true;
                effect.slot = 0;
                effects.add(effect);
            }
            if (action.hitSprite != -1) {
                Counters effect;
                (effect = GameCanvas.createSprite(action.hitSprite, 0, false)).setAction(action.hitAction, true);
                if (!enemyTurn) {
                    effect.offsetX = findSprite(targetEnemy + 2).offsetX;
                    effect.offsetY = findSprite(targetEnemy + 2).offsetY;
                } else {
                    effect.setFlag(1, true);
                    effect.offsetX = findSprite(targetIndex).offsetX;
                    effect.offsetY = findSprite(targetIndex).offsetY;
                }
                if (action.flashLayer == 0) {
                    flashTimer = action.flashTime;
                }
                if (action.fadeMode == 1) {
                    fadeAlpha = 0;
                    fadeDirection = 0;
                }
                effect.visible = true;
                effect.slot = 1;
                effects.add(effect);
                return;
            }
        } else {
            // Support skills with area cover the user's own side: the living party members, or
            // every living enemy when an enemy casts.
            if (action.area != 0) {
                if (!enemyTurn) {
                    for (int i = 0; i < partyCount; i++) {
                        if (i == 0) {
                            if (GameCanvas.player.hp > 0) {
                                if (action.castSprite != -1) {
                                    Counters effect;
                                    (effect = GameCanvas.createSprite(action.castSprite, 0, false)).setAction(action.castAction, true);
                                    if (action.flashLayer == 1) {
                                        flashTimer = action.flashTime;
                                    }
                                    if (action.fadeMode == 1) {
                                        fadeAlpha = 0;
                                        fadeDirection = 0;
                                    }
                                    if (action.centered == 1) {
                                        effect.offsetX = 160;
                                    } else {
                                        effect.offsetX = findSprite(i).offsetX;
                                    }
                                    effect.offsetY = findSprite(i).offsetY;
                                    // Only the player's cast copy is made visible when two members
                                    // are present.
                                    if (partyCount == 2 && i == 0) {
                                        effect.visible = true;
                                    }
                                    effect.slot = 0;
                                    effects.add(effect);
                                }
                                if (action.hitSprite != -1) {
                                    Counters effect;
                                    (effect = GameCanvas.createSprite(action.hitSprite, 0, false)).setAction(action.hitAction, true);
                                    if (enemyTurn) {
                                        effect.setFlag(1, true);
                                    }
                                    if (action.flashLayer == 0) {
                                        flashTimer = action.flashTime;
                                    }
                                    if (action.fadeMode == 1) {
                                        fadeAlpha = 0;
                                        fadeDirection = 0;
                                    }
                                    if (action.centered == 1) {
                                        effect.offsetX = 160;
                                    } else {
                                        effect.offsetX = findSprite(i).offsetX;
                                    }
                                    effect.offsetY = findSprite(i).offsetY;
                                    effect.visible = true;
                                    effect.slot = 1;
                                    effects.add(effect);
                                }
                            }
                        } else if (GameCanvas.getActiveHero().hp > 0) {
                            if (action.castSprite != -1) {
                                Counters effect;
                                (effect = GameCanvas.createSprite(action.castSprite, 0, false)).setAction(action.castAction, true);
                                if (action.flashLayer == 1) {
                                    flashTimer = action.flashTime;
                                }
                                if (action.fadeMode == 1) {
                                    fadeAlpha = 0;
                                    fadeDirection = 0;
                                }
                                if (action.centered == 1) {
                                    effect.offsetX = 160;
                                } else {
                                    effect.offsetX = findSprite(i).offsetX;
                                }
                                effect.offsetY = findSprite(i).offsetY;
                                // The companion's copy is visible only when the player is down.
                                if (partyCount == 2 && GameCanvas.player.hp <= 0) {
                                    effect.visible = true;
                                }
                                effect.slot = 0;
                                effects.add(effect);
                            }
                            if (action.hitSprite != -1) {
                                Counters effect;
                                (effect = GameCanvas.createSprite(action.hitSprite, 0, false)).setAction(action.hitAction, true);
                                if (enemyTurn) {
                                    effect.setFlag(1, true);
                                }
                                if (action.flashLayer == 0) {
                                    flashTimer = action.flashTime;
                                }
                                if (action.fadeMode == 1) {
                                    fadeAlpha = 0;
                                    fadeDirection = 0;
                                }
                                if (action.centered == 1) {
                                    effect.offsetX = 160;
                                } else {
                                    effect.offsetX = findSprite(i).offsetX;
                                }
                                effect.offsetY = findSprite(i).offsetY;
                                effect.visible = true;
                                effect.slot = 1;
                                effects.add(effect);
                            }
                        }
                    }
                    return;
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hp > 0) {
                        if (action.castSprite != -1) {
                            Counters effect;
                            (effect = GameCanvas.createSprite(action.castSprite, 0, false)).setAction(action.castAction, true);
                            if (action.flashLayer == 1) {
                                flashTimer = action.flashTime;
                            }
                            if (action.fadeMode == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            if (enemyTurn) {
                                effect.setFlag(1, true);
                            }
                            if (action.centered == 1) {
                                effect.offsetX = 160;
                            } else {
                                effect.offsetX = findSprite(i + 2).offsetX;
                            }
                            effect.offsetY = findSprite(i + 2).offsetY;
                            // Among enemies only the first copy is made visible, and only when
                            // exactly two are active.
                            if (countActiveEnemies() == 2 && i == 0) {
                                effect.visible = true;
                            }
                            effect.slot = 0;
                            effects.add(effect);
                        }
                        if (action.hitSprite != -1) {
                            Counters effect;
                            (effect = GameCanvas.createSprite(action.hitSprite, 0, false)).setAction(action.hitAction, true);
                            if (action.flashLayer == 0) {
                                flashTimer = action.flashTime;
                            }
                            if (action.fadeMode == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            if (enemyTurn) {
                                effect.setFlag(1, true);
                            }
                            if (action.centered == 1) {
                                effect.offsetX = 160;
                            } else {
                                effect.offsetX = findSprite(i + 2).offsetX;
                            }
                            effect.offsetY = findSprite(i + 2).offsetY;
                            effect.visible = true;
                            effect.slot = 1;
                            effects.add(effect);
                        }
                    }
                }
                return;
            }
            // Single-target support lands on allyIndex for the party, and on the casting enemy
            // itself during the enemy turn.
            if (action.castSprite != -1) {
                Counters effect;
                (effect = GameCanvas.createSprite(action.castSprite, 0, false)).setAction(action.castAction, true);
                if (!enemyTurn) {
                    effect.offsetX = findSprite(allyIndex).offsetX;
                    effect.offsetY = findSprite(allyIndex).offsetY;
                } else {
                    effect.setFlag(1, true);
                    effect.offsetX = findSprite(turnActor + 2).offsetX;
                    effect.offsetY = findSprite(turnActor + 2).offsetY;
                }
                if (action.flashLayer == 1) {
                    flashTimer = action.flashTime;
                }
                if (action.fadeMode == 1) {
                    fadeAlpha = 0;
                    fadeDirection = 0;
                }
                effect.visible = true;
                effect.slot = 0;
                effects.add(effect);
            }
            if (action.hitSprite != -1) {
                Counters effect;
                (effect = GameCanvas.createSprite(action.hitSprite, 0, false)).setAction(action.hitAction, true);
                if (!enemyTurn) {
                    effect.offsetX = findSprite(allyIndex).offsetX;
                    effect.offsetY = findSprite(allyIndex).offsetY;
                } else {
                    effect.setFlag(1, true);
                    effect.offsetX = findSprite(turnActor + 2).offsetX;
                    effect.offsetY = findSprite(turnActor + 2).offsetY;
                }
                if (action.flashLayer == 0) {
                    flashTimer = action.flashTime;
                }
                if (action.fadeMode == 1) {
                    fadeAlpha = 0;
                    fadeDirection = 0;
                }
                effect.visible = true;
                effect.slot = 1;
                effects.add(effect);
                return;
            }
        }
    }

    /**
     * Creates an effect sprite playing the given action, centred vertically on a sprite of the
     * given height by raising it height / 2. It is used for lead-in sprite 92 and item sprite 91.
     */
    private void spawnSprite(int spriteId, int x, int y, int height, int action) {
        Counters unit;
        (unit = GameCanvas.createSprite(spriteId, 0, false)).setAction(action, true);
        unit.offsetX = x;
        unit.offsetY = y - height / 2;
        unit.visible = true;
        effects.add(unit);
    }

    /**
     * Item type 0 plays action 2 and type 3 plays action 3. paint reads that action as the effect
     * finishes to apply hpHeal or mpHeal.
     */
    private void playItemEffect(Counters unit) {
        if (supportItem.type == 0) {
            spawnSprite(91, unit.offsetX, unit.offsetY, unit.height, 2);
            return;
        }
        if (supportItem.type == 3) {
            spawnSprite(91, unit.offsetX, unit.offsetY, unit.height, 3);
        }
    }

    public final void handleInput() {
        // Keys are ignored while an NPC moves or while a party or enemy action is winding down.
        if (!GameCanvas.getInstance().npcMoving && !busy && !enemyBusy) {
            switch (stage) {
                case 0:
                    // Key 64 closes the instant-win confirmation box without acting.
                    if (GameCanvas.isKeyPressed(64)) {
                        confirmOpen = false;
                        return;
                    }
                    // Confirm only works once the wheel has fully unfolded (menuFrame 6), which
                    // also makes a second press run a command already confirmed.
                    if (GameCanvas.isKeyPressed(176) && menuFrame == 6) {
                        // With cancelPressed and a tip index set, only the command equal to
                        // tipIndex runs; any other opens the help box with titleText.
                        if (GameCanvas.cancelPressed) {
                            if (GameCanvas.tipIndex != -1) {
                                if (GameCanvas.tipIndex == commandIndex) {
                                    if (actingMember == 0) {
                                        executeCommand(commandIndex);
                                        return;
                                    }
                                    if (actingMember == 1) {
                                        executeCompanionCommand(companionCommandIndex);
                                        return;
                                    }
                                    break;
                                }
                                showHelp(GameCanvas.titleText);
                                return;
                            }
                            if (actingMember == 0) {
                                executeCommand(commandIndex);
                                return;
                            }
                            if (actingMember == 1) {
                                executeCompanionCommand(companionCommandIndex);
                                return;
                            }
                            break;
                        }
                        if (actingMember == 0) {
                            executeCommand(commandIndex);
                            return;
                        }
                        if (actingMember == 1) {
                            executeCompanionCommand(companionCommandIndex);
                            return;
                        }
                        break;
                    }
                    // Key 1026 moves to the next command and wraps, so the player goes from 6 to 0
                    // and the companion from 3 to 0. Neither key moves while the confirm box is
                    // open.
                    if (GameCanvas.isKeyPressed(1026) && !confirmOpen) {
                        if (actingMember == 0) {
                            commandIndex = (byte) (commandIndex < commandNames.length - 1 ? commandIndex + 1 : 0);
                            return;
                        }
                        if (actingMember == 1) {
                            companionCommandIndex = (byte) ((companionCommandIndex + 1) % companionCommandNames.length);
                            return;
                        }
                        break;
                    }
                    // Key 513 moves back and wraps, from 0 to the last entry.
                    if (GameCanvas.isKeyPressed(513) && !confirmOpen) {
                        if (actingMember == 0) {
                            commandIndex = (byte) (commandIndex > 0 ? commandIndex - 1 : commandNames.length - 1);
                            return;
                        }
                        if (actingMember == 1 && --companionCommandIndex < 0) {
                            companionCommandIndex = (byte) (companionCommandNames.length - 1);
                            return;
                        }
                    }
                    break;
                case 4:
                    handleEnemyTarget();
                    return;
                case 5:
                    handleAllyTarget();
                    return;
                case 6:
                    handleCatchItems();
                    return;
                case 7:
                    handleSupportItems();
                    return;
                case 8:
                    handleRewardInput();
                    return;
                case 9:
                    handlePetSelect();
                    return;
                case 10:
                    handleMountSelect();
                    return;
                case 11:
                    handleSkillList();
                    return;
                case 14:
                    closeHelp();
                    return;
                case 15:
                    handleReviveInput();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Used after a revive: reopens the menu state and starts the turn again through processTurn.
     */
    private void resetAndProcess() {
        resetMenuState();
        processTurn();
    }

    /**
     * Opens the result stage as a defeat. Phase 1 leaves through enterMode 13 on confirm, or 10 in
     * mode 2.
     */
    private void enterDefeat() {
        resetMenuState();
        battleOver = true;
        rewardPhase = 1;
        battleResult = 3;
        stage = 8;
    }

    private void handleReviveInput() {
        // Key 32 revives only while flags2[1] is 0; otherwise the key does nothing. Key 64 accepts
        // the defeat.
        if (GameCanvas.isKeyPressed(32)) {
            if (GameCanvas.flags2[1] == 0) {
                reviveParty();
                resetAndProcess();
                return;
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            enterDefeat();
        }
    }

    private void showHelp(String text) {
        // Wraps the text to 310 pixels with '~' passed to wrapText, keeps the current stage in
        // previousStage, and shows stage 14.
        helpLines = GameCanvas.wrapText(text, GameCanvas.font, 310, '~');
        previousStage = stage;
        stage = 14;
    }

    private static void drawHelpBox(Graphics graphics) {
        // The box is lineHeight per line plus 10 pixels, centred on y 120. With a lineHeight of 16
        // and 3 lines it is 58 tall and starts at 91.
        int boxHeight = GameCanvas.lineHeight * helpLines.length + 10;
        int top = 120 - boxHeight / 2;
        GameCanvas.drawImageFrame(graphics, null, 0, top, 320, boxHeight, 15393994, 16711552);
        for (int i = 0; i < helpLines.length; i++) {
            // (320 - width) >> 1 centres each line, since the minus binds tighter than the shift.
            // A 100-pixel line starts at 110.
            int left = 320 - GameCanvas.font.stringWidth(helpLines[i]) >> 1;
            GameCanvas.drawOutlinedText(graphics, helpLines[i], left, top + 5 + i * GameCanvas.lineHeight);
        }
    }

    private void closeHelp() {
        // Only key 176 closes help, returning to the stage saved by showHelp.
        if (GameCanvas.isKeyPressed(176)) {
            stage = previousStage;
        }
    }

    // Runs a command chosen by the player.
    private void executeCommand(int command) {
        switch (command) {
            case 0:
                // The instant win costs 20 * enemies[0].level * winCostScale. The first press only
                // opens the confirmation; the money is taken later, in handleEnemyTarget.
                if (GameCanvas.money >= 20 * enemies[0].level * winCostScale) {
                    if (!confirmOpen) {
                        confirmOpen = true;
                        GameCanvas.confirmLabels = GameCanvas.wrapText(
                                "\u6d88\u8d39\u4e0e\u654c\u4eba\u7b49\u7ea7\u76f8\u5173\uff0c\u662f\u5426\u786e\u8ba4\uff1f ",
                                GameCanvas.font, 310, '~');
                        return;
                    }
                    // The confirmed command runs skill 45 through the normal mana check and target
                    // pickers. computeDamage then gives 99999 because commandIndex is 0.
                    currentAction = GameCanvas.skillTable[45];
                    if (currentAction.mpCost <= getMp(actingMember)) {
                        if (currentAction.area == 0) {
                            singleTarget = true;
                        } else {
                            singleTarget = false;
                        }
                        if (currentAction.targetSide == 0) {
                            openEnemyTarget();
                        } else {
                            openAllyTarget();
                        }
                    } else {
                        currentAction = null;
                        GameCanvas.addMessage("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
                    }
                    confirmOpen = false;
                    return;
                }
                GameCanvas.addMessage("\u91d1\u94b1\u4e0d\u8db3");
                return;
            case 1:
                openSkillList();
                return;
            case 2:
                // The item list keeps types 0 and 3, which playItemEffect maps to hp and mana
                // effects.
                GameCanvas.categoryItems.clear();
                for (int i = 0; i < GameCanvas.inventory.count; i++) {
                    Item item;
                    if ((item = GameCanvas.inventory.items[i]).type == 0 || item.type == 3) {
                        GameCanvas.categoryItems.add(item);
                    }
                }
                // namePos is set to the whole inventory count here, while the catch command uses
                // the filtered size.
                GameCanvas.namePos = GameCanvas.inventory.count;
                openSupportItems();
                return;
            case 3:
                // Mode 1 forbids escape. Otherwise a roll from randomInRange(0, 0, 100) below 30
                // escapes.
                if (battleMode == 1) {
                    GameCanvas.addMessage("\u672c\u573a\u6218\u6597\u65e0\u6cd5\u9003\u8dd1.");
                    return;
                }
                // A successful escape undoes statuses, lifts every fallen member to 1 hp and
                // leaves with enterMode 10.
                if (GameCanvas.randomInRange(0, 0, 100) < 30) {
                    clearStatus(0);
                    clearStatus(1);
                    if (GameCanvas.player.hp <= 0) {
                        GameCanvas.player.hp = 1;
                    }
                    for (int i = 0; i < GameCanvas.pets.size; i++) {
                        ActorState actor;
                        if ((actor = (ActorState) GameCanvas.pets.get(i)).hp <= 0) {
                            actor.hp = 1;
                        }
                    }
                    game.enterMode((byte) 10, 7);
                    return;
                }
                // A failed escape puts the player back home and sets busy, so the idle pause hands
                // the turn on.
                findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                busy = true;
                GameCanvas.addMessage("\u9003\u8dd1\u5931\u8d25.");
                break;
            case 4:
                // The mount list opens only once flagTable[0] is at least 2.
                if (GameCanvas.flagTable[0] >= 2) {
                    openMountList();
                    return;
                }
                GameCanvas.addMessage("\u6b64\u529f\u80fd\u7a0d\u540e\u5f00\u542f");
                return;
            case 5:
                // The catch list keeps items of type 1.
                GameCanvas.categoryItems.clear();
                for (int i = 0; i < GameCanvas.inventory.count; i++) {
                    Item item;
                    if ((item = GameCanvas.inventory.items[i]).type == 1) {
                        GameCanvas.categoryItems.add(item);
                    }
                }
                GameCanvas.namePos = GameCanvas.categoryItems.size;
                // With cancelPressed the list opens with no limit checks.
                if (GameCanvas.cancelPressed) {
                    openCatchItems();
                    return;
                }
                // At 45 pets a capture is refused. Mode 1 forbids it, and below partySlots the
                // list opens.
                if (GameCanvas.pets.size < 45) {
                    if (battleMode == 1) {
                        GameCanvas.addMessage("\u672c\u573a\u6218\u6597\u65e0\u6cd5\u6355\u6349.");
                        return;
                    }
                    if (GameCanvas.pets.size < GameCanvas.partySlots) {
                        openCatchItems();
                        return;
                    }
                    // With every party slot used, a confirmation offering more slots is opened
                    // instead of the list.
                    GameCanvas.slotOfferOpen = true;
                    GameCanvas.confirmLabels = GameCanvas.wrapText(
                            "\u961f\u53cb\u683c\u5df2\u6ee1\uff0c\u65e0\u6cd5\u518d\u63a5\u7eb3\u65b0\u961f\u53cb\u3002\u5f00\u542f5\u4e2a\u961f\u53cb\u683c\uff0c\u5171\u97002500\u91d1\u5e01\u3002\u662f\u5426\u5f00\u542f\uff1f",
                            GameCanvas.font, 310, '~');
                    return;
                }
                GameCanvas.addMessage("\u80cc\u5305\u5df2\u6ee1\u65e0\u6cd5\u6355\u6349.");
                return;
            case 6:
                // The pet list opens only once flagTable[30] is at least 1.
                if (GameCanvas.flagTable[30] >= 1) {
                    openPetList();
                    return;
                }
                GameCanvas.addMessage("\u6b64\u529f\u80fd\u7a0d\u540e\u5f00\u542f");
                return;
            default:
                break;
        }
    }

    // Runs a command chosen for the companion.
    private void executeCompanionCommand(int command) {
        // Companion version of executeCommand with four entries: instant win, skill, items and
        // escape, each handled the same way as for the player.
        switch (command) {
            case 0:
                if (GameCanvas.money >= 20 * enemies[0].level * winCostScale) {
                    if (!confirmOpen) {
                        confirmOpen = true;
                        GameCanvas.confirmLabels = GameCanvas.wrapText(
                                "\u6d88\u8d39\u4e0e\u654c\u4eba\u7b49\u7ea7\u76f8\u5173\uff0c\u662f\u5426\u786e\u8ba4\uff1f ",
                                GameCanvas.font, 310, '~');
                        return;
                    }
                    currentAction = GameCanvas.skillTable[45];
                    if (currentAction.mpCost <= getMp(actingMember)) {
                        if (currentAction.area == 0) {
                            singleTarget = true;
                        } else {
                            singleTarget = false;
                        }
                        if (currentAction.targetSide == 0) {
                            openEnemyTarget();
                        } else {
                            openAllyTarget();
                        }
                    } else {
                        currentAction = null;
                        GameCanvas.addMessage("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
                    }
                    confirmOpen = false;
                    return;
                }
                GameCanvas.addMessage("\u91d1\u94b1\u4e0d\u8db3");
                return;
            case 1:
                openSkillList();
                return;
            case 2:
                GameCanvas.categoryItems.clear();
                for (int i = 0; i < GameCanvas.inventory.count; i++) {
                    Item item;
                    if ((item = GameCanvas.inventory.items[i]).type == 0 || item.type == 3) {
                        GameCanvas.categoryItems.add(item);
                    }
                }
                GameCanvas.namePos = GameCanvas.inventory.count;
                openSupportItems();
                return;
            case 3:
                if (battleMode == 1) {
                    GameCanvas.addMessage("\u672c\u573a\u6218\u6597\u65e0\u6cd5\u9003\u8dd1.");
                    return;
                }
                if (GameCanvas.randomInRange(0, 0, 100) < 30) {
                    clearStatus(0);
                    clearStatus(1);
                    if (GameCanvas.player.hp <= 0) {
                        GameCanvas.player.hp = 1;
                    }
                    for (int i = 0; i < GameCanvas.pets.size; i++) {
                        ActorState actor;
                        if ((actor = (ActorState) GameCanvas.pets.get(i)).hp <= 0) {
                            actor.hp = 1;
                        }
                    }
                    game.enterMode((byte) 10, 7);
                    return;
                }
                findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                busy = true;
                GameCanvas.addMessage("\u9003\u8dd1\u5931\u8d25.");
                break;
            default:
                break;
        }
    }

    private void openSkillList() {
        // The cursor starts at the first skill. A pending subtitle is shown once in the help box,
        // then cleared.
        listCursor = 0;
        previousStage = stage;
        stage = 11;
        if (GameCanvas.cancelPressed && !GameCanvas.subtitleText.equals("")) {
            showHelp(GameCanvas.subtitleText);
            GameCanvas.subtitleText = "";
        }
    }

    private void openMountList() {
        // The stage is stored before clearShop runs, and the mount list is drawn from the canvas's
        // treasures.
        previousStage = stage;
        GameCanvas.clearShop();
        stage = 10;
        if (GameCanvas.cancelPressed && !GameCanvas.subtitleText.equals("")) {
            showHelp(GameCanvas.subtitleText);
            GameCanvas.subtitleText = "";
        }
    }

    private void handleMountSelect() {
        // With cancelPressed and a message index set, only the treasure whose id equals
        // messageIndex can be chosen, and others show messageText. With no index set the mount is
        // switched without busy, so the turn is kept.
        if (GameCanvas.isKeyPressed(176)) {
            if (GameCanvas.cancelPressed) {
                if (GameCanvas.messageIndex != -1) {
                    if (GameCanvas.treasureCursor < GameCanvas.treasures.size) {
                        if (GameCanvas.messageIndex == ((Unit) GameCanvas.treasures.get(GameCanvas.treasureCursor)).id) {
                            busy = true;
                            switchMount((Unit) GameCanvas.treasures.get(GameCanvas.treasureCursor));
                            GameCanvas.openDialog("\u63d0\u793a", GameCanvas.promptText, 0);
                            return;
                        }
                        showHelp(GameCanvas.messageText);
                        return;
                    }
                } else if (GameCanvas.treasureCursor < GameCanvas.treasures.size) {
                    switchMount((Unit) GameCanvas.treasures.get(GameCanvas.treasureCursor));
                    return;
                }
            } else {
                // Without cancelPressed the canvas handles the list keys first, then the mount
                // under the cursor is switched in and the turn ends.
                GameCanvas.getInstance().handleItemKeys();
                if (GameCanvas.treasureCursor < GameCanvas.treasures.size) {
                    switchMount((Unit) GameCanvas.treasures.get(GameCanvas.treasureCursor));
                    busy = true;
                    return;
                }
            }
        } else {
            // Key 64 goes back to the stage saved when the list opened; key 3855 is passed to the
            // canvas.
            if (GameCanvas.isKeyPressed(64)) {
                stage = previousStage;
                return;
            }
            if (GameCanvas.isKeyPressed(3855)) {
                GameCanvas.getInstance().handleItemKeys();
            }
        }
    }

    private void openPetList() {
        // Clears any pending swap and puts the cursor on the first pet before showing the list.
        previousStage = stage;
        pendingSwap = false;
        GameCanvas.partyCursor = 0;
        stage = 9;
        if (GameCanvas.cancelPressed && !GameCanvas.subtitleText.equals("")) {
            showHelp(GameCanvas.subtitleText);
            GameCanvas.subtitleText = "";
        }
    }

    // Choosing the current mount again dismounts.
    private void switchMount(Unit mount) {
        // Needs the slot-0 sprite. The frames of the old sprite are released before it is removed.
        if (findSprite(0) != null) {
            // Choosing the mount already ridden dismounts: sprite 18 takes slot 0 and player state
            // 4 is applied.
            if (findSprite(0).kind == mount.spriteId) {
                GameCanvas.releaseFrameImages(findSprite(0).kind);
                removeUnit(0);
                Counters unit;
                (unit = GameCanvas.createSprite(18, 0, false)).slot = 0;
                unit.offsetX = GameData.partyX[unit.slot][unit.slot];
                unit.offsetY = GameData.partyY[unit.slot][unit.slot];
                unit.width = unit.getBounds(false)[2] - unit.getBounds(false)[0];
                unit.height = unit.getBounds(false)[3] - unit.getBounds(false)[1];
                sprites.insert(unit, 0);
                GameCanvas.applyPlayerState(4);
                GameCanvas.heroKind = 4;
                return;
            }
            // Otherwise the old sprite is replaced by the mount's sprite, and heroKind and the
            // player state follow the mount.
            GameCanvas.releaseFrameImages(findSprite(0).kind);
            removeUnit(0);
            if (mount != null) {
                Counters unit;
                (unit = GameCanvas.createSprite(mount.spriteId, 0, false)).slot = 0;
                unit.offsetX = GameData.partyX[unit.slot][unit.slot];
                unit.offsetY = GameData.partyY[unit.slot][unit.slot];
                unit.width = unit.getBounds(false)[2] - unit.getBounds(false)[0];
                unit.height = unit.getBounds(false)[3] - unit.getBounds(false)[1];
                sprites.insert(unit, 0);
                GameCanvas.heroKind = (byte) mount.heroKind;
                GameCanvas.applyPlayerState(GameCanvas.heroKind);
            }
        }
    }

    /**
     * Replaces the slot-1 sprite with the given pet's battle sprite, or just removes it when pet
     * is null. partyCount then follows getActiveHero.
     */
    private void switchPet(ActorState pet) {
        if (findSprite(1) != null) {
            GameCanvas.releaseFrameImages(findSprite(1).kind);
            removeUnit(1);
        }
        if (pet != null) {
            Counters unit;
            (unit = GameCanvas.createSprite(pet.battleSprite, 0, false)).slot = 1;
            unit.offsetX = GameData.partyX[unit.slot][unit.slot];
            unit.offsetY = GameData.partyY[unit.slot][unit.slot];
            unit.width = unit.getBounds(false)[2] - unit.getBounds(false)[0];
            unit.height = unit.getBounds(false)[3] - unit.getBounds(false)[1];
            sprites.insert(unit, 1);
        }
        if (GameCanvas.getActiveHero() != null) {
            partyCount = 2;
            return;
        }
        partyCount = 1;
    }

    private void handlePetSelect() {
        // With cancelPressed and a message index set, only the pet whose kind equals messageIndex
        // is accepted and the turn ends. Other pets show messageText.
        if (GameCanvas.isKeyPressed(176)) {
            if (GameCanvas.cancelPressed) {
                if (GameCanvas.messageIndex != -1) {
                    if (GameCanvas.messageIndex == ((ActorState) GameCanvas.pets.get(GameCanvas.partyCursor)).kind) {
                        findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                        findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                        busy = true;
                        switchPet((ActorState) GameCanvas.pets.get(GameCanvas.partyCursor));
                        GameCanvas.openDialog("\u63d0\u793a", GameCanvas.promptText, 0);
                        return;
                    }
                    showHelp(GameCanvas.messageText);
                    return;
                }
                // Without a message index the canvas handles the key. If it requested a swap,
                // choosing a pet other than the deployed one deploys it and ends the turn, while
                // choosing the deployed one withdraws it.
                GameCanvas.getInstance().handleBattleInput();
                if (pendingSwap) {
                    if (GameCanvas.deployedSlot != GameCanvas.partyCursor) {
                        findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                        findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                        busy = true;
                        switchPet((ActorState) GameCanvas.pets.get(GameCanvas.partyCursor));
                    } else {
                        switchPet(null);
                    }
                    pendingSwap = false;
                    return;
                }
            } else {
                // On this branch the test is the other way round: the pet under the cursor is
                // deployed when it equals deployedSlot, and withdrawn otherwise.
                GameCanvas.getInstance().handleBattleInput();
                if (pendingSwap) {
                    if (GameCanvas.deployedSlot == GameCanvas.partyCursor) {
                        findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                        findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                        busy = true;
                        switchPet((ActorState) GameCanvas.pets.get(GameCanvas.partyCursor));
                    } else {
                        switchPet(null);
                    }
                    pendingSwap = false;
                    return;
                }
            }
        } else {
            // Key 64 closes the list unless the canvas's slot menu is open, in which case the key
            // goes to the canvas.
            if (GameCanvas.isKeyPressed(64)) {
                if (!GameCanvas.slotMenuOpen) {
                    stage = previousStage;
                    return;
                }
                GameCanvas.getInstance().handleBattleInput();
                return;
            }
            if (GameCanvas.isKeyPressed(3855)) {
                GameCanvas.getInstance().handleBattleInput();
            }
        }
    }

    private void openCatchItems() {
        // Filters the inventory to type 1 for the canvas's list and shows a message that depends
        // on whether storage is empty.
        GameCanvas.itemCursor = 0;
        previousStage = stage;
        GameCanvas.setItemList(GameCanvas.inventory.filter(new int[]{1}));
        if (!GameCanvas.storage.isEmpty()) {
            showMessage("\u9009\u62e9\u7269\u54c1");
        } else {
            showMessage("\u65e0\u7269\u54c1");
        }
        catchItemChosen = false;
        stage = 6;
        if (GameCanvas.cancelPressed && !GameCanvas.subtitleText.equals("")) {
            GameCanvas.openDialog("\u63d0\u793a", GameCanvas.subtitleText, 0);
            GameCanvas.subtitleText = "";
        }
    }

    private void handleCatchItems() {
        // Confirm is ignored when storage is empty. Keys go to handleMainKeys until an item is
        // chosen, and an item whose id does not match messageIndex shows help instead.
        if (GameCanvas.isKeyPressed(176) && !GameCanvas.storage.isEmpty()) {
            if (GameCanvas.cancelPressed) {
                if (GameCanvas.messageIndex != -1) {
                    if (GameCanvas.messageIndex == ((Item) GameCanvas.categoryItems.get(GameCanvas.itemCursor)).id) {
                        if (!catchItemChosen) {
                            GameCanvas.getInstance().handleMainKeys();
                        }
                    } else {
                        showHelp(GameCanvas.messageText);
                    }
                } else if (!catchItemChosen) {
                    GameCanvas.getInstance().handleMainKeys();
                }
            } else if (!catchItemChosen) {
                GameCanvas.getInstance().handleMainKeys();
            }
            // Once an item is chosen the enemy picker opens in single-target mode.
            if (catchItemChosen) {
                singleTarget = true;
                openEnemyTarget();
                return;
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            // Cancel is passed to the canvas after a fled or won state. Otherwise it closes the
            // list only when no message index is set.
            if (GameCanvas.battleFled || GameCanvas.battleWon) {
                GameCanvas.getInstance().handleMainKeys();
                return;
            }
            if (GameCanvas.messageIndex == -1) {
                stage = previousStage;
                return;
            }
        } else if (GameCanvas.isKeyPressed(3855)) {
            GameCanvas.getInstance().handleMainKeys();
        }
    }

    // Moves the enemy target to the next living enemy.
    private void nextTargetEnemy() {
        // Moves the cursor to the next living enemy, cycling forward. If none is found it stays
        // where it is. With three enemies, from 1 with enemy 2 dead and enemy 0 alive it goes to
        // 0.
        switch (enemyCount) {
            case 1:
                return;
            case 2:
                if (targetEnemy == 0) {
                    if (enemies[1].hp > 0) {
                        targetEnemy = 1;
                        return;
                    }
                    break;
                }
                if (targetEnemy == 1 && enemies[0].hp > 0) {
                    targetEnemy = 0;
                    return;
                }
                break;
            case 3:
                if (targetEnemy == 0) {
                    if (enemies[1].hp > 0) {
                        targetEnemy = 1;
                        return;
                    }
                    if (enemies[2].hp > 0) {
                        targetEnemy = 2;
                        return;
                    }
                    break;
                }
                if (targetEnemy == 1) {
                    if (enemies[2].hp > 0) {
                        targetEnemy = 2;
                        return;
                    }
                    if (enemies[0].hp > 0) {
                        targetEnemy = 0;
                        return;
                    }
                    break;
                }
                if (enemies[0].hp > 0) {
                    targetEnemy = 0;
                    return;
                }
                if (enemies[1].hp > 0) {
                    targetEnemy = 1;
                }
                break;
            default:
                break;
        }
    }

    private void openEnemyTarget() {
        // The enemy marker is drawn in stage 4, and handleEnemyTarget takes the keys.
        stage = 4;
    }

    private void cancelTarget() {
        resetMenuState();
    }

    // Undoes buffs and debuffs of the given party slot.
    public final void clearStatus(int slot) {
        // Only statuses 3 to 5 change stats, so only those are undone and cleared; stun and poison
        // stay.
        for (int i = 0; i < sprites.size; i++) {
            Counters unit;
            if ((unit = (Counters) sprites.get(i)).slot == slot) {
                switch (unit.status) {
                    case 3:
                        if (slot == 0) {
                            GameCanvas.player.defense = findSprite(slot).savedDefense;
                            GameCanvas.player.attack = findSprite(slot).savedAttack;
                            break;
                        }
                        if (GameCanvas.getActiveHero() != null) {
                            GameCanvas.getActiveHero().defense = findSprite(slot).savedDefense;
                            GameCanvas.getActiveHero().attack = findSprite(slot).savedAttack;
                        }
                        break;
                    case 4:
                        addDefense(slot, -unit.savedDefense);
                        break;
                    case 5:
                        addAttack(slot, -unit.savedAttack);
                        break;
                    default:
                        continue;
                }
                unit.status = 0;
            }
        }
    }

    /**
     * Removes every sprite with the slot. A party member's stat changes are undone first, so buffs
     * do not stay in the saved stats.
     */
    private void removeUnit(int slot) {
        for (int i = 0; i < sprites.size; i++) {
            Counters unit;
            if ((unit = (Counters) sprites.get(i)).slot == slot) {
                // Removing enemy slot 2 or 3 restarts shadow 0 or 1 at action 0, so the shadow
                // plays where the enemy stood.
                if (slot == 2) {
                    shadows[0].setActionFlags(0, true, false);
                }
                if (slot == 3) {
                    shadows[1].setActionFlags(0, true, false);
                }
                if (slot == 0 || slot == 1) {
                    switch (unit.status) {
                        case 3:
                            if (slot == 0) {
                                GameCanvas.player.defense = findSprite(slot).savedDefense;
                                GameCanvas.player.attack = findSprite(slot).savedAttack;
                                break;
                            }
                            if (GameCanvas.getActiveHero() != null) {
                                GameCanvas.getActiveHero().defense = findSprite(slot).savedDefense;
                                GameCanvas.getActiveHero().attack = findSprite(slot).savedAttack;
                            }
                            break;
                        case 4:
                            addDefense(slot, -unit.savedDefense);
                            break;
                        case 5:
                            addAttack(slot, -unit.savedAttack);
                            break;
                        default:
                            break;
                    }
                }
                sprites.remove(unit);
            }
        }
        if (GameCanvas.getActiveHero() != null) {
            partyCount = 2;
        } else {
            partyCount = 1;
        }
        // In the mount list (stage 10), switchMount removes slot 0 before adding the new sprite.
        // Skipping updateState then keeps a lone player from being counted as defeated.
        if (stage != 10) {
            updateState();
        }
    }

    private void handleEnemyTarget() {
        // Cancel goes back to the menu only when no message index is set, and drops a chosen catch
        // item.
        if (GameCanvas.isKeyPressed(64)) {
            if (GameCanvas.messageIndex == -1) {
                cancelTarget();
            }
            if (catchItemChosen) {
                catchItemChosen = false;
                return;
            }
        } else {
            if (GameCanvas.isKeyPressed(176)) {
                switch (actingMember) {
                    case 0:
                        // A player skill with casterAction 6 first plays lead-in 92. Other skills
                        // move the player to the target, right of it by its own width or by
                        // offsetX and one pixel lower, and play at once. The mana cost is paid
                        // here.
                        if (commandIndex == 1) {
                            if (currentAction.casterAction == 6) {
                                if (currentAction.offsetX == -1) {
                                    spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                                } else {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + currentAction.offsetX;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                    spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                                }
                            } else {
                                if (currentAction.offsetX == -1) {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + findSprite(actingMember).width;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                } else {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + currentAction.offsetX;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                }
                                findSprite(actingMember).setAction(currentAction.casterAction, true);
                            }
                            changeMp(actingMember, -currentAction.mpCost);
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            stage = 1;
                            return;
                        }
                        // The catch command plays item sprite 91 with action 1 on the target. Each
                        // inventory entry with the chosen id loses one.
                        if (commandIndex == 5) {
                            currentAction = null;
                            spawnSprite(91, findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY,
                                    findSprite(targetEnemy + 2).height, 1);
                            if (GameCanvas.messageIndex != -1) {
                                GameCanvas.openDialog("\u63d0\u793a", GameCanvas.promptText, 0);
                                GameCanvas.messageIndex = -1;
                            }
                            for (int i = 0; i < GameCanvas.inventory.count; i++) {
                                Item item;
                                if ((item = GameCanvas.inventory.items[i]).id == ((Item) GameCanvas.categoryItems
                                        .get(GameCanvas.itemCursor)).id) {
                                    item.count--;
                                }
                            }
                            stage = 1;
                            return;
                        }
                        // The instant win writes 6 into the shared skill record, so the test below
                        // takes the lead-in branch. The price is taken from money here.
                        if (commandIndex == 0) {
                            currentAction.casterAction = 6;
                            if (currentAction.casterAction == 6) {
                                if (currentAction.offsetX == -1) {
                                    spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                                } else {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + currentAction.offsetX;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                    spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                                }
                            } else {
                                if (currentAction.offsetX == -1) {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + findSprite(actingMember).width;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                } else {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + currentAction.offsetX;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                }
                                findSprite(actingMember).setAction(currentAction.casterAction, true);
                            }
                            changeMp(actingMember, -currentAction.mpCost);
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            GameCanvas.money -= 20 * enemies[0].level * winCostScale;
                            stage = 1;
                            return;
                        }
                        return;
                    case 1:
                        // The companion's skills use casterAction 3 for the lead-in; otherwise it
                        // is the same as the player's.
                        if (companionCommandIndex == 1) {
                            if (currentAction.casterAction == 3) {
                                if (currentAction.offsetX == -1) {
                                    spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                                } else {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + currentAction.offsetX;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                    spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                                }
                            } else {
                                if (currentAction.offsetX == -1) {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + findSprite(actingMember).width;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                } else {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + currentAction.offsetX;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                }
                                findSprite(actingMember).setAction(currentAction.casterAction, true);
                            }
                            changeMp(actingMember, -currentAction.mpCost);
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            stage = 1;
                            return;
                        }
                        if (companionCommandIndex == 0) {
                            // The companion's instant win writes 3 into the same shared record.
                            currentAction.casterAction = 3;
                            if (currentAction.casterAction == 3) {
                                if (currentAction.offsetX == -1) {
                                    spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                                } else {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + currentAction.offsetX;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                    spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                                }
                            } else {
                                if (currentAction.offsetX == -1) {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + findSprite(actingMember).width;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                } else {
                                    findSprite(actingMember).offsetX = GameData.enemyX[enemyCount - 1][targetEnemy] + currentAction.offsetX;
                                    findSprite(actingMember).offsetY = GameData.enemyY[enemyCount - 1][targetEnemy] + 1;
                                }
                                findSprite(actingMember).setAction(currentAction.casterAction, true);
                            }
                            changeMp(actingMember, -currentAction.mpCost);
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            GameCanvas.money -= 20 * enemies[0].level * winCostScale;
                            stage = 1;
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
            // Keys 260 and 2056 cycle through living enemies, only for single-target actions.
            if (GameCanvas.isKeyPressed(260)) {
                if (singleTarget) {
                    nextTargetEnemy();
                    return;
                }
            } else if (GameCanvas.isKeyPressed(2056) && singleTarget) {
                nextTargetEnemy();
            }
        }
    }

    /**
     * A roll from randomInRange(0, 0, 100) not above the rate is critical. With rate 10 the rolls
     * 0 to 10 crit, and rate 0 still crits on a roll of 0. During the enemy turn who is the enemy
     * index.
     */
    private boolean rollCritical(int who) {
        byte rate = 0;
        if (!enemyTurn) {
            if (who == 0) {
                rate = GameCanvas.player.critRate;
            } else if (who == 1) {
                rate = GameCanvas.getActiveHero().critRate;
            }
        } else if (who == 0) {
            rate = enemies[0].critRate;
        } else if (who == 1) {
            rate = enemies[1].critRate;
        } else if (who == 2) {
            rate = enemies[2].critRate;
        }
        if (GameCanvas.randomInRange(0, 0, 100) <= rate) {
            return true;
        }
        return false;
    }

    private void openAllyTarget() {
        // Stores the stage, opens the ally picker, and moves allyIndex to a living member when one
        // is available.
        previousStage = stage;
        stage = 5;
        switch (partyCount) {
            case 1:
                if (allyIndex == 1 && GameCanvas.player.hp > 0) {
                    allyIndex = 0;
                }
                break;
            case 2:
                if (allyIndex == 0) {
                    if (GameCanvas.getActiveHero().hp > 0) {
                        allyIndex++;
                        break;
                    }
                    allyIndex = 0;
                    break;
                }
                if (allyIndex == 1 && GameCanvas.player.hp > 0) {
                    allyIndex = 0;
                }
                break;
            default:
                break;
        }
        // If the chosen member is dead it moves on by one, wrapping to 0 only once the index
        // passes partyCount.
        if (getHp(allyIndex) <= 0) {
            updateState();
            allyIndex++;
            if (allyIndex > partyCount) {
                allyIndex = 0;
            }
        }
    }

    private void cancelAllyTarget() {
        resetMenuState();
    }

    private void handleAllyTarget() {
        // Cancel drops a chosen support item and goes back to the menu.
        if (GameCanvas.isKeyPressed(64)) {
            if (supportItemChosen) {
                supportItemChosen = false;
            }
            cancelAllyTarget();
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            switch (actingMember) {
                case 0:
                    // Support skills play lead-in 92 at the caster when casterAction is 6, or the
                    // cast action in place; the caster does not move.
                    if (commandIndex == 1) {
                        if (currentAction.casterAction == 6) {
                            if (currentAction.offsetX == -1) {
                                spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                            } else {
                                spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                            }
                        } else {
                            findSprite(actingMember).setAction(currentAction.casterAction, true);
                        }
                        changeMp(actingMember, -currentAction.mpCost);
                        fadeAlpha = 0;
                        fadeDirection = 0;
                        stage = 1;
                        return;
                    }
                    // Item use plays the item effect on the chosen ally, and each inventory entry
                    // with the item's id loses one.
                    if (commandIndex == 2) {
                        currentAction = null;
                        playItemEffect(findSprite(allyIndex));
                        for (int i = 0; i < GameCanvas.inventory.count; i++) {
                            Item item;
                            if ((item = GameCanvas.inventory.items[i]).id == supportItem.id) {
                                item.count--;
                            }
                        }
                        fadeAlpha = 0;
                        fadeDirection = 0;
                        stage = 1;
                        return;
                    }
                    return;
                case 1:
                    if (companionCommandIndex == 1) {
                        if (currentAction.casterAction == 3) {
                            if (currentAction.offsetX == -1) {
                                spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                            } else {
                                spawnSprite(92, findSprite(actingMember).offsetX, findSprite(actingMember).offsetY, findSprite(actingMember).height, 0);
                            }
                        } else {
                            findSprite(actingMember).setAction(currentAction.casterAction, true);
                        }
                        changeMp(actingMember, -currentAction.mpCost);
                        fadeAlpha = 0;
                        fadeDirection = 0;
                        stage = 1;
                        return;
                    }
                    if (companionCommandIndex == 2) {
                        currentAction = null;
                        playItemEffect(findSprite(allyIndex));
                        for (int i = 0; i < GameCanvas.inventory.count; i++) {
                            Item item;
                            if ((item = GameCanvas.inventory.items[i]).id == supportItem.id) {
                                item.count--;
                            }
                        }
                        fadeAlpha = 0;
                        fadeDirection = 0;
                        stage = 1;
                        break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // Keys 2056 and 260 move between the two members, only for single-target actions and only
        // onto a living one.
        if (GameCanvas.isKeyPressed(2056)) {
            if (singleTarget) {
                switch (partyCount) {
                    case 1:
                        return;
                    case 2:
                        if (allyIndex == 0) {
                            if (GameCanvas.getActiveHero().hp > 0) {
                                allyIndex++;
                                return;
                            }
                            allyIndex = 0;
                            return;
                        }
                        if (allyIndex == 1 && GameCanvas.player.hp > 0) {
                            allyIndex = 0;
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
        } else if (GameCanvas.isKeyPressed(260) && singleTarget) {
            switch (partyCount) {
                case 1:
                    return;
                case 2:
                    if (allyIndex == 0) {
                        if (GameCanvas.getActiveHero().hp > 0) {
                            allyIndex++;
                            return;
                        }
                        break;
                    }
                    if (allyIndex == 1 && GameCanvas.player.hp > 0) {
                        allyIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void restorePreviousStage() {
        stage = previousStage;
    }

    private void handleSkillList() {
        // Cancel goes back to the saved stage and resets the canvas key state.
        if (GameCanvas.isKeyPressed(64)) {
            restorePreviousStage();
            GameCanvas.resetKeyState();
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            // Slot 0 picks from player.skills and slot 1 from the active hero's items.
            if (actingMember == 0) {
                currentAction = (SkillData) GameCanvas.player.skills.get(listCursor);
            } else {
                currentAction = (SkillData) GameCanvas.getActiveHero().items.get(listCursor);
            }
            // Categories 4 to 7 need the matching mount (sprites 19 to 22).
            if (currentAction.category >= 4 && currentAction.category <= 7) {
                switch (currentAction.category) {
                    case 4:
                        if (findSprite(0).kind == 19) {
                            if (currentAction.mpCost <= getMp(actingMember)) {
                                if (currentAction.area == 0) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }
                                if (currentAction.targetSide == 0) {
                                    openEnemyTarget();
                                    return;
                                }
                                openAllyTarget();
                                return;
                            }
                            currentAction = null;
                            GameCanvas.addMessage("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
                            return;
                        }
                        currentAction = null;
                        GameCanvas.addMessage("\u6b64\u6280\u80fd\u9700\u8981\u9009\u62e9\u5bf9\u5e94\u5750\u9a91\u624d\u80fd\u4f7f\u7528\u3002");
                        return;
                    case 5:
                        if (findSprite(0).kind == 20) {
                            if (currentAction.mpCost <= getMp(actingMember)) {
                                if (currentAction.area == 0) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }
                                if (currentAction.targetSide == 0) {
                                    openEnemyTarget();
                                    return;
                                }
                                openAllyTarget();
                                return;
                            }
                            currentAction = null;
                            GameCanvas.addMessage("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
                            return;
                        }
                        currentAction = null;
                        GameCanvas.addMessage("\u6b64\u6280\u80fd\u9700\u8981\u9009\u62e9\u5bf9\u5e94\u5750\u9a91\u624d\u80fd\u4f7f\u7528\u3002");
                        return;
                    case 6:
                        if (findSprite(0).kind == 21) {
                            if (currentAction.mpCost <= getMp(actingMember)) {
                                if (currentAction.area == 0) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }
                                if (currentAction.targetSide == 0) {
                                    openEnemyTarget();
                                    return;
                                }
                                openAllyTarget();
                                return;
                            }
                            currentAction = null;
                            GameCanvas.addMessage("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
                            return;
                        }
                        currentAction = null;
                        GameCanvas.addMessage("\u6b64\u6280\u80fd\u9700\u8981\u9009\u62e9\u5bf9\u5e94\u5750\u9a91\u624d\u80fd\u4f7f\u7528\u3002");
                        return;
                    case 7:
                        if (findSprite(0).kind == 22) {
                            if (currentAction.mpCost <= getMp(actingMember)) {
                                if (currentAction.area == 0) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }
                                if (currentAction.targetSide == 0) {
                                    openEnemyTarget();
                                    return;
                                }
                                openAllyTarget();
                                return;
                            }
                            currentAction = null;
                            GameCanvas.addMessage("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
                            return;
                        }
                        currentAction = null;
                        GameCanvas.addMessage("\u6b64\u6280\u80fd\u9700\u8981\u9009\u62e9\u5bf9\u5e94\u5750\u9a91\u624d\u80fd\u4f7f\u7528\u3002");
                        break;
                    default:
                        break;
                }
                return;
            }
            // Skills need their mana available; area 0 means a single target, and side 0 picks
            // enemies.
            if (currentAction.mpCost <= getMp(actingMember)) {
                if (currentAction.area == 0) {
                    singleTarget = true;
                } else {
                    singleTarget = false;
                }
                if (currentAction.targetSide == 0) {
                    openEnemyTarget();
                    return;
                }
                openAllyTarget();
                return;
            }
            currentAction = null;
            GameCanvas.addMessage("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
            return;
        }
        // Key 260 moves up and wraps to the last entry; key 2056 moves down and wraps to 0 by
        // modulo.
        if (GameCanvas.isKeyPressed(260)) {
            if (actingMember == 0) {
                if (--listCursor < 0) {
                    listCursor = GameCanvas.player.skills.size - 1;
                    return;
                }
            } else if (--listCursor < 0) {
                listCursor = GameCanvas.getActiveHero().items.size - 1;
                return;
            }
        } else if (GameCanvas.isKeyPressed(2056)) {
            if (actingMember == 0) {
                listCursor = (listCursor + 1) % GameCanvas.player.skills.size;
                return;
            }
            listCursor = (listCursor + 1) % GameCanvas.getActiveHero().items.size;
        }
    }

    private void openSupportItems() {
        // Clears the chosen flag, puts the cursor on the first item, stores the stage and shows
        // the list.
        supportItemChosen = false;
        GameCanvas.itemCursor = 0;
        previousStage = stage;
        stage = 7;
    }

    private static void drawSupportItems(Graphics graphics) {
        GameCanvas.getInstance().drawItemPanel(graphics, 176);
    }

    private void handleSupportItems() {
        // Confirm is ignored with cancelPressed. Otherwise keys go to handleMainKeys until an item
        // is chosen, then the ally picker opens.
        if (GameCanvas.isKeyPressed(176)) {
            if (GameCanvas.cancelPressed) {
                return;
            }
            if (!supportItemChosen) {
                GameCanvas.getInstance().handleMainKeys();
            }
            if (supportItemChosen) {
                singleTarget = true;
                openAllyTarget();
                return;
            }
        } else {
            // Cancel goes straight back to stage 0, unless the canvas is in a won or fled state,
            // in which case it gets the key.
            if (GameCanvas.isKeyPressed(64)) {
                if (!GameCanvas.battleWon && !GameCanvas.battleFled) {
                    stage = 0;
                    return;
                }
                GameCanvas.getInstance().handleMainKeys();
                return;
            }
            if (GameCanvas.isKeyPressed(3855)) {
                GameCanvas.getInstance().handleMainKeys();
            }
        }
    }

    // Slots 0 and 1 are the party, 2 and up the enemies.
    private Counters findSprite(int slot) {
        // Returns null when no sprite has the slot; callers that dereference the result rely on it
        // being present.
        for (int i = 0; i < sprites.size; i++) {
            Counters unit;
            if ((unit = (Counters) sprites.get(i)).slot == slot) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Counts enemy sprites still listed that lack flag 64. updateState reads 0 as a win.
     */
    private int countActiveEnemies() {
        int count = 0;
        for (int slot = 2; slot < 2 + enemyCount; slot++) {
            Counters unit;
            if ((unit = findSprite(slot)) != null && !unit.hasFlag(64)) {
                count++;
            }
        }
        return count;
    }

    // Draws the status bar and the scrolling message line.
    private void drawMessage(Graphics graphics) {
        drawPlayerStats(graphics);
        if (message != null) {
            // Text wider than 312 pixels scrolls left, restarting at 320 once it has fully left.
            // Text that fits is pinned at offset 4, which with the 55-pixel margin draws at x 59.
            if (GameCanvas.font.stringWidth(message) > 312) {
                if (messageX + GameCanvas.font.stringWidth(message) < 4) {
                    messageX = 320;
                }
                messageX -= 3;
            } else {
                messageX = 4;
            }
            // Clipping keeps the scrolling text inside the 4 to 316 band.
            graphics.setClip(4, 0, 312, 240);
            GameCanvas.drawOutlinedText(graphics, message, 15 + messageX + 40, messageY);
            graphics.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Draws one frame and also advances the battle: the sprite step methods, the enemy turn and
     * the effect logic all run from here, so the game moves at the paint rate.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        if (GameCanvas.cancelPressed && GameCanvas.tipText != null && !GameCanvas.tipText.equals("")
                && !GameCanvas.splashDone) {
            GameCanvas.openDialog("\u63d0\u793a", GameCanvas.tipText, 0);
        }
        // Backdrop choice: a black panel, the fade of a pending action, or the terrain image plus
        // image 27.
        if (showPanel) {
            GameCanvas.fillScreen(graphics, 0);
        } else if (pendingAction != null && !pendingAction.fadeColor.equals("0")) {
            if (!effects.isEmpty()) {
                // The fade colour is parsed as hex, and fadeAlpha << 24 puts the alpha in the top
                // byte. With effects gone, fadeMode 0 fades in white and other modes fade in
                // black.
                int color = Integer.parseInt(pendingAction.fadeColor, 16);
                GameCanvas.fillColorRect(graphics, 0, 0, 320, 240,
                        color & Integer.parseInt(pendingAction.fadeColor, 16) | fadeAlpha << 24);
                if (fadeDirection == 0) {
                    fadeAlpha = Math.min(fadeAlpha + 50, 255);
                } else if (fadeDirection == 1) {
                    fadeAlpha -= 50;
                }
            } else if (pendingAction.fadeMode == 0) {
                GameCanvas.fillColorRect(graphics, 0, 0, 320, 240, 0xffffff & 0xffffff | fadeAlpha << 24);
                if (fadeDirection == 0) {
                    fadeAlpha = Math.min(fadeAlpha + 50, 255);
                } else if (fadeDirection == 1) {
                    fadeAlpha -= 50;
                }
            } else {
                GameCanvas.fillColorRect(graphics, 0, 0, 320, 240,
                        0 & Integer.parseInt(pendingAction.fadeColor, 16) | fadeAlpha << 24);
                if (fadeDirection == 0) {
                    fadeAlpha = Math.min(fadeAlpha + 50, 255);
                } else if (fadeDirection == 1) {
                    fadeAlpha -= 50;
                }
            }
        } else {
            graphics.drawImage(GameCanvas.getCachedImage(backgroundIds[terrain]), 0, 0, 0);
            graphics.drawImage(GameCanvas.getCachedImage(27), 40, 0, 0);
        }
        drawMessage(graphics);
        // The flash alternates black and white fills each frame until flashTimer reaches 0.
        if (flashTimer > 0) {
            if (--flashTimer % 2 == 0) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, 0, 320, 240);
        }
        // Hit sprites (slot 1) are drawn and updated here, before the actors, so they appear
        // behind them.
        for (int i = 0; i < effects.size; i++) {
            Counters effect;
            if ((effect = (Counters) effects.get(i)).visible && effect.slot == 1) {
                effect.paint(graphics, effect.offsetX, effect.offsetY, effect.hasFlag(1), false, false);
                effect.update();
            }
        }
        // With a single enemy gone and not captured, its shadow is drawn in its place.
        switch (enemyCount) {
            case 1:
                if (findSprite(2) == null && !enemies[0].captured) {
                    shadows[0].paint(graphics, GameData.enemyX[0][0], GameData.enemyY[0][0], false, false, false);
                    shadows[0].update();
                }
                break;
            default:
                break;
        }
        // The side not on turn is drawn first, so the acting side's sprites draw on top. Only the
        // acting side's sprites run their step method.
        if (enemyTurn) {
            for (int i = 0; i < sprites.size; i++) {
                Counters unit;
                if ((unit = (Counters) sprites.get(i)).slot < 2) {
                    unit.update();
                    unit.draw(graphics);
                    drawStatusIcon(unit, graphics);
                }
            }
            for (int i = 0; i < sprites.size; i++) {
                Counters unit;
                if ((unit = (Counters) sprites.get(i)).slot >= 2) {
                    // With two enemies, the shadows of removed, uncaptured enemies are drawn
                    // around the remaining enemy's sprite.
                    if (unit.slot == 3 && enemyCount == 2) {
                        if (findSprite(2) == null && !enemies[0].captured) {
                            shadows[0].paint(graphics, GameData.enemyX[1][0], GameData.enemyY[1][0], false, false, false);
                            shadows[0].update();
                        }
                        if (findSprite(3) == null && !enemies[1].captured) {
                            shadows[1].paint(graphics, GameData.enemyX[1][1], GameData.enemyY[1][1], false, false, false);
                            shadows[1].update();
                        }
                    }
                    unit.update();
                    stepEnemySprite(unit);
                    unit.draw(graphics);
                    drawStatusIcon(unit, graphics);
                    if (unit.slot == 2 && enemyCount == 2) {
                        if (findSprite(2) == null && !enemies[0].captured) {
                            shadows[0].paint(graphics, GameData.enemyX[1][0], GameData.enemyY[1][0], false, false, false);
                            shadows[0].update();
                        }
                        if (findSprite(3) == null && !enemies[1].captured) {
                            shadows[1].paint(graphics, GameData.enemyX[1][1], GameData.enemyY[1][1], false, false, false);
                            shadows[1].update();
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < sprites.size; i++) {
                Counters unit;
                if ((unit = (Counters) sprites.get(i)).slot >= 2) {
                    if (unit.slot == 3 && enemyCount == 2) {
                        if (findSprite(2) == null && !enemies[0].captured) {
                            shadows[0].paint(graphics, GameData.enemyX[1][0], GameData.enemyY[1][0], false, false, false);
                            shadows[0].update();
                        }
                        if (findSprite(3) == null && !enemies[1].captured) {
                            shadows[1].paint(graphics, GameData.enemyX[1][1], GameData.enemyY[1][1], false, false, false);
                            shadows[1].update();
                        }
                    }
                    unit.update();
                    unit.draw(graphics);
                    drawStatusIcon(unit, graphics);
                    if (unit.slot == 2 && enemyCount == 2) {
                        if (findSprite(2) == null && !enemies[0].captured) {
                            shadows[0].paint(graphics, GameData.enemyX[1][0], GameData.enemyY[1][0], false, false, false);
                            shadows[0].update();
                        }
                        if (findSprite(3) == null && !enemies[1].captured) {
                            shadows[1].paint(graphics, GameData.enemyX[1][1], GameData.enemyY[1][1], false, false, false);
                            shadows[1].update();
                        }
                    }
                }
            }
            for (int i = 0; i < sprites.size; i++) {
                Counters unit;
                if ((unit = (Counters) sprites.get(i)).slot < 2) {
                    unit.update();
                    switch (unit.slot) {
                        case 0:
                            stepPlayerSprite(unit);
                            break;
                        case 1:
                            stepCompanionSprite(unit);
                            break;
                        default:
                            break;
                    }
                    unit.draw(graphics);
                    drawStatusIcon(unit, graphics);
                }
            }
        }
        // With both of two enemies gone, their shadows are drawn here.
        if (enemyCount == 2 && findSprite(2) == null && findSprite(3) == null) {
            if (!enemies[0].captured) {
                shadows[0].paint(graphics, GameData.enemyX[1][0], GameData.enemyY[1][0], false, false, false);
                shadows[0].update();
            }
            if (!enemies[1].captured) {
                shadows[1].paint(graphics, GameData.enemyX[1][1], GameData.enemyY[1][1], false, false, false);
                shadows[1].update();
            }
        }
        // While an NPC moves, the frame is drawn but no battle logic or overlay runs.
        if (GameCanvas.getInstance().npcMoving) {
            return;
        }
        updateEnemyTurn();
        if (this.stage == 6) {
            drawCatchItems(graphics);
        } else if (this.stage == 10) {
            drawMountList(graphics);
        } else if (this.stage == 9) {
            drawPetList(graphics);
        } else if (this.stage == 11) {
            if (actingMember == 0) {
                drawSkillList(graphics, GameCanvas.player.skills);
            } else {
                drawSkillList(graphics, GameCanvas.getActiveHero().items);
            }
        } else if (this.stage == 4) {
            // The stage 4 marker (image 1, anchor 20) sits 20 pixels right of and above the middle
            // of every living enemy, or only the target. For a single target the message shows its
            // title, rank and hp.
            if (!singleTarget) {
                for (int i = 0; i < enemyCount; i++) {
                    if (enemies[i].hp > 0) {
                        graphics.drawImage(GameCanvas.getCachedImage(1), findSprite(i + 2).offsetX + 20,
                                findSprite(i + 2).offsetY - 20 - findSprite(i + 2).height / 2, 20);
                    }
                }
            } else {
                if (enemies[targetEnemy].hp > 0) {
                    graphics.drawImage(GameCanvas.getCachedImage(1), findSprite(targetEnemy + 2).offsetX + 20,
                            findSprite(targetEnemy + 2).offsetY - 20 - findSprite(targetEnemy + 2).height / 2, 20);
                }
                showMessage(new StringBuffer(String.valueOf(GameCanvas.actorTable[enemyIds[targetEnemy]].title)).append("[")
                        .append(GameCanvas.actorTable[enemyIds[targetEnemy]].rank).append("]")
                        .append("\u5f53\u524d\u751f\u547d\uff1a").append(String.valueOf(enemies[targetEnemy].hp)).toString());
            }
        } else if (this.stage == 5) {
            // The ally marker is drawn rotated at fixed offsets above each party sprite, or only
            // the chosen ally.
            if (!singleTarget) {
                for (int i = 0; i < 2; i++) {
                    if (findSprite(i) != null) {
                        GameCanvas.drawImageRotated(graphics, GameCanvas.getCachedImage(1), findSprite(i).offsetX - 18 - 15,
                                findSprite(i).offsetY - 43 - 20, 2);
                    }
                }
            } else if (findSprite(allyIndex) != null) {
                GameCanvas.drawImageRotated(graphics, GameCanvas.getCachedImage(1), findSprite(allyIndex).offsetX - 18 - 15,
                        findSprite(allyIndex).offsetY - 43 - 20, 2);
            }
        } else if (this.stage == 7) {
            drawSupportItems(graphics);
        } else if (this.stage == 1) {
            if (singleTarget) {
                showMessage(new StringBuffer(String.valueOf(GameCanvas.actorTable[enemyIds[targetEnemy]].title)).append("[")
                        .append(GameCanvas.actorTable[enemyIds[targetEnemy]].rank).append("]")
                        .append("\u5f53\u524d\u751f\u547d\uff1a").append(String.valueOf(enemies[targetEnemy].hp)).toString());
            }
            // Cast and other non-hit effects are drawn, updated, and checked for a hit frame.
            // Damage from skills lands here, on the first tick of a frame with a non-empty hit
            // box, and only while currentAction is set.
            for (int i = 0; i < effects.size; i++) {
                Counters effect;
                if ((effect = (Counters) effects.get(i)).slot != 1) {
                    effect.paint(graphics, effect.offsetX, effect.offsetY, effect.hasFlag(1), false, false);
                    effect.update();
                    // The hit frame of the effect applies damage and status effects.
                    if (effect.visible && effect.getFrameDelay() == 0 && (effect.getHitBox(false)[0] != 0
                            || effect.getHitBox(false)[1] != 0 || effect.getHitBox(false)[2] != 0
                            || effect.getHitBox(false)[3] != 0) && currentAction != null) {
                        if (!enemyTurn) {
                            switch (currentAction.targetSide) {
                                case 0:
                                    switch (currentAction.area) {
                                        case 0:
                                            {
                                                // The equipment defense-ignore effects are rolled
                                                // before the damage so they apply to this hit.
                                                if (actingMember == 1 && GameCanvas.hasEffect7(GameCanvas.getActiveHero()) == 7
                                                        && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[7].chance) {
                                                    findSprite(targetEnemy + 2).status = 0;
                                                    findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[7].turns;
                                                    ignoreDefense = true;
                                                }
                                                if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 7
                                                        && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[7].chance) {
                                                    findSprite(targetEnemy + 2).status = 0;
                                                    findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[7].turns;
                                                    ignoreDefense = true;
                                                }
                                                if (rollCritical(actingMember)) {
                                                    spawnFloatingText(String.valueOf(computeDamage(targetEnemy, actingMember, true)),
                                                            findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY, true, 2);
                                                } else {
                                                    spawnFloatingText(String.valueOf(computeDamage(targetEnemy, actingMember, false)),
                                                            findSprite(targetEnemy + 2).offsetX, findSprite(targetEnemy + 2).offsetY, true, 1);
                                                }
                                                // The skill's own status (5 stun, 6 poison, 8
                                                // halving) is rolled first. Because each status
                                                // lands only on a target with none, it takes
                                                // priority over the equipment effects below.
                                                if (currentAction.statusEffect <= 9 && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[currentAction.statusEffect].chance) {
                                                    switch (currentAction.statusEffect) {
                                                        case 5:
                                                            findSprite(targetEnemy + 2).status = 1;
                                                            findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                            break;
                                                        case 6:
                                                            findSprite(targetEnemy + 2).status = 2;
                                                            findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                            findSprite(targetEnemy + 2).poisonDamage = lastDamage / findSprite(targetEnemy + 2).statusTurns;
                                                            break;
                                                        case 8:
                                                            findSprite(targetEnemy + 2).status = 3;
                                                            findSprite(targetEnemy + 2).savedDefense = (short) enemies[targetEnemy].defense;
                                                            findSprite(targetEnemy + 2).savedAttack = (short) enemies[targetEnemy].attack;
                                                            enemies[targetEnemy].defense = enemies[targetEnemy].defense / 2;
                                                            enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                                                            findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                if (actingMember == 1 && GameCanvas.hasEffect5(GameCanvas.getActiveHero()) == 5
                                                        && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[5].chance) {
                                                    findSprite(targetEnemy + 2).status = 1;
                                                    findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[5].turns;
                                                }
                                                if (actingMember == 1 && GameCanvas.hasEffect6(GameCanvas.getActiveHero()) == 6
                                                        && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[6].chance) {
                                                    findSprite(targetEnemy + 2).status = 2;
                                                    findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[6].turns;
                                                    findSprite(targetEnemy + 2).poisonDamage = lastDamage / findSprite(targetEnemy + 2).statusTurns;
                                                }
                                                if (actingMember == 1 && GameCanvas.hasEffect8(GameCanvas.getActiveHero()) == 8
                                                        && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[8].chance) {
                                                    findSprite(targetEnemy + 2).status = 3;
                                                    findSprite(targetEnemy + 2).savedDefense = (short) enemies[targetEnemy].defense;
                                                    findSprite(targetEnemy + 2).savedAttack = (short) enemies[targetEnemy].attack;
                                                    enemies[targetEnemy].defense = enemies[targetEnemy].defense / 2;
                                                    enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                                                    findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[8].turns;
                                                }
                                                if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 5
                                                        && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[5].chance) {
                                                    findSprite(targetEnemy + 2).status = 1;
                                                    findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[5].turns;
                                                }
                                                if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 6
                                                        && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[6].chance) {
                                                    findSprite(targetEnemy + 2).status = 2;
                                                    findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[6].turns;
                                                    findSprite(targetEnemy + 2).poisonDamage = lastDamage / findSprite(targetEnemy + 2).statusTurns;
                                                }
                                                if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 8
                                                        && findSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[8].chance) {
                                                    findSprite(targetEnemy + 2).status = 3;
                                                    findSprite(targetEnemy + 2).savedDefense = (short) enemies[targetEnemy].defense;
                                                    findSprite(targetEnemy + 2).savedAttack = (short) enemies[targetEnemy].attack;
                                                    enemies[targetEnemy].defense = enemies[targetEnemy].defense / 2;
                                                    enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                                                    findSprite(targetEnemy + 2).statusTurns = GameCanvas.questTable[8].turns;
                                                }
                                                Counters spark;
                                                (spark = hitSpark).offsetX = findSprite(targetEnemy + 2).offsetX;
                                                spark.offsetY = findSprite(targetEnemy + 2).offsetY - findSprite(targetEnemy + 2).height / 2;
                                                spark.visible = true;
                                                effects.add(spark);
                                                break;
                                            }
                                        case 1:
                                            // Area damage hits every living enemy in one pass and
                                            // makes a fresh spark per target.
                                            for (int k = 0; k < enemies.length; k++) {
                                                if (enemies[k].hp > 0) {
                                                    if (actingMember == 1 && GameCanvas.hasEffect7(GameCanvas.getActiveHero()) == 7
                                                            && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[7].chance) {
                                                        findSprite(k + 2).status = 0;
                                                        findSprite(k + 2).statusTurns = GameCanvas.questTable[7].turns;
                                                        ignoreDefense = true;
                                                    }
                                                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 7
                                                            && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[7].chance) {
                                                        findSprite(k + 2).status = 0;
                                                        findSprite(k + 2).statusTurns = GameCanvas.questTable[7].turns;
                                                        ignoreDefense = true;
                                                    }
                                                    if (rollCritical(actingMember)) {
                                                        spawnFloatingText(String.valueOf(computeDamage(k, actingMember, true)),
                                                                findSprite(k + 2).offsetX, findSprite(k + 2).offsetY, true, 2);
                                                    } else {
                                                        spawnFloatingText(String.valueOf(computeDamage(k, actingMember, false)),
                                                                findSprite(k + 2).offsetX, findSprite(k + 2).offsetY, true, 1);
                                                    }
                                                    if (currentAction.statusEffect <= 9 && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[currentAction.statusEffect].chance) {
                                                        switch (currentAction.statusEffect) {
                                                            case 5:
                                                                findSprite(k + 2).status = 1;
                                                                findSprite(k + 2).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                break;
                                                            case 6:
                                                                findSprite(k + 2).status = 2;
                                                                findSprite(k + 2).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                findSprite(k + 2).poisonDamage = lastDamage / findSprite(k + 2).statusTurns;
                                                                break;
                                                            case 8:
                                                                findSprite(k + 2).status = 3;
                                                                findSprite(k + 2).savedDefense = (short) enemies[k].defense;
                                                                findSprite(k + 2).savedAttack = (short) enemies[k].attack;
                                                                enemies[k].defense = enemies[k].defense / 2;
                                                                enemies[k].attack = enemies[k].attack / 2;
                                                                findSprite(k + 2).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    if (actingMember == 1 && GameCanvas.hasEffect5(GameCanvas.getActiveHero()) == 5
                                                            && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[5].chance) {
                                                        findSprite(k + 2).status = 1;
                                                        findSprite(k + 2).statusTurns = 1;
                                                    }
                                                    if (actingMember == 1 && GameCanvas.hasEffect6(GameCanvas.getActiveHero()) == 6
                                                            && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[6].chance) {
                                                        findSprite(k + 2).status = 2;
                                                        findSprite(k + 2).statusTurns = GameCanvas.questTable[6].turns;
                                                        findSprite(k + 2).poisonDamage = lastDamage / findSprite(k + 2).statusTurns;
                                                    }
                                                    if (actingMember == 1 && GameCanvas.hasEffect8(GameCanvas.getActiveHero()) == 8
                                                            && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[8].chance) {
                                                        findSprite(k + 2).status = 3;
                                                        findSprite(k + 2).savedDefense = (short) enemies[k].defense;
                                                        findSprite(k + 2).savedAttack = (short) enemies[k].attack;
                                                        enemies[k].defense = enemies[k].defense / 2;
                                                        enemies[k].attack = enemies[k].attack / 2;
                                                        findSprite(k + 2).statusTurns = GameCanvas.questTable[8].turns;
                                                    }
                                                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 5
                                                            && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[5].chance) {
                                                        findSprite(k + 2).status = 1;
                                                        findSprite(k + 2).statusTurns = 1;
                                                    }
                                                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 6
                                                            && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[6].chance) {
                                                        findSprite(k + 2).status = 2;
                                                        findSprite(k + 2).statusTurns = GameCanvas.questTable[6].turns;
                                                        findSprite(k + 2).poisonDamage = lastDamage / findSprite(k + 2).statusTurns;
                                                    }
                                                    if (actingMember == 0 && GameCanvas.itemKind(GameCanvas.weapon) == 8
                                                            && findSprite(k + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[8].chance) {
                                                        findSprite(k + 2).status = 3;
                                                        findSprite(k + 2).savedDefense = (short) enemies[k].defense;
                                                        findSprite(k + 2).savedAttack = (short) enemies[k].attack;
                                                        enemies[k].defense = enemies[k].defense / 2;
                                                        enemies[k].attack = enemies[k].attack / 2;
                                                        findSprite(k + 2).statusTurns = GameCanvas.questTable[8].turns;
                                                    }
                                                    Counters spark;
                                                    (spark = GameCanvas.createSprite(hitSpark.kind, 0, false)).offsetX = findSprite(k + 2).offsetX;
                                                    spark.offsetY = findSprite(k + 2).offsetY - findSprite(k + 2).height / 2;
                                                    spark.visible = true;
                                                    effects.add(spark);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (currentAction.targetSide) {
                                case 0:
                                    switch (currentAction.area) {
                                        case 0:
                                            {
                                                // Enemy skills hit the chosen party slot. Status 8
                                                // saves and halves the player's or the companion's
                                                // stats.
                                                if (rollCritical(turnActor)) {
                                                    spawnFloatingText(String.valueOf(computeDamage(targetIndex, turnActor, true)),
                                                            findSprite(targetIndex).offsetX, findSprite(targetIndex).offsetY, true, 2);
                                                } else {
                                                    spawnFloatingText(String.valueOf(computeDamage(targetIndex, turnActor, false)),
                                                            findSprite(targetIndex).offsetX, findSprite(targetIndex).offsetY, true, 1);
                                                }
                                                if (currentAction.statusEffect <= 9 && findSprite(targetIndex).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[currentAction.statusEffect].chance) {
                                                    switch (currentAction.statusEffect) {
                                                        case 5:
                                                            findSprite(targetIndex).status = 1;
                                                            findSprite(targetIndex).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                            break;
                                                        case 6:
                                                            findSprite(targetIndex).status = 2;
                                                            findSprite(targetIndex).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                            findSprite(targetIndex).poisonDamage = lastDamage / findSprite(targetIndex).statusTurns;
                                                            break;
                                                        case 8:
                                                            findSprite(targetIndex).status = 3;
                                                            if (targetIndex == 0) {
                                                                findSprite(targetIndex).savedDefense = (short) GameCanvas.player.defense;
                                                                findSprite(targetIndex).savedAttack = (short) GameCanvas.player.attack;
                                                                GameCanvas.player.defense = GameCanvas.player.defense / 2;
                                                                GameCanvas.player.attack = GameCanvas.player.attack / 2;
                                                                findSprite(targetIndex).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                break;
                                                            }
                                                            findSprite(targetIndex).savedDefense = (short) GameCanvas.getActiveHero().defense;
                                                            findSprite(targetIndex).savedAttack = (short) GameCanvas.getActiveHero().attack;
                                                            GameCanvas.getActiveHero().defense = GameCanvas.getActiveHero().defense / 2;
                                                            GameCanvas.getActiveHero().attack = GameCanvas.getActiveHero().attack / 2;
                                                            findSprite(targetIndex).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                Counters spark;
                                                (spark = hitSpark).offsetX = findSprite(targetIndex).offsetX;
                                                spark.offsetY = findSprite(targetIndex).offsetY - findSprite(targetIndex).height / 2;
                                                spark.visible = true;
                                                effects.add(spark);
                                                break;
                                            }
                                        case 1:
                                            // Area enemy skills hit each living party member, with
                                            // its own damage roll and spark.
                                            for (int k = 0; k < partyCount; k++) {
                                                if (k == 0) {
                                                    if (GameCanvas.player.hp > 0) {
                                                        if (rollCritical(turnActor)) {
                                                            spawnFloatingText(String.valueOf(computeDamage(k, turnActor, true)),
                                                                    findSprite(k).offsetX, findSprite(k).offsetY, true, 2);
                                                        } else {
                                                            spawnFloatingText(String.valueOf(computeDamage(k, turnActor, false)),
                                                                    findSprite(k).offsetX, findSprite(k).offsetY, true, 1);
                                                        }
                                                        if (currentAction.statusEffect <= 9 && findSprite(k).status == 0
                                                                && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[currentAction.statusEffect].chance) {
                                                            switch (currentAction.statusEffect) {
                                                                case 5:
                                                                    findSprite(k).status = 1;
                                                                    findSprite(k).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                    break;
                                                                case 6:
                                                                    findSprite(k).status = 2;
                                                                    findSprite(k).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                    findSprite(k).poisonDamage = lastDamage / findSprite(k).statusTurns;
                                                                    break;
                                                                case 8:
                                                                    findSprite(k).status = 3;
                                                                    findSprite(k).savedDefense = (short) GameCanvas.player.defense;
                                                                    findSprite(k).savedAttack = (short) GameCanvas.player.attack;
                                                                    GameCanvas.player.defense = GameCanvas.player.defense / 2;
                                                                    GameCanvas.player.attack = GameCanvas.player.attack / 2;
                                                                    findSprite(k).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        Counters spark;
                                                        (spark = GameCanvas.createSprite(hitSpark.kind, 0, false)).offsetX = findSprite(k).offsetX;
                                                        spark.offsetY = findSprite(k).offsetY - findSprite(k).height / 2;
                                                        spark.visible = true;
                                                        effects.add(spark);
                                                    }
                                                } else if (GameCanvas.getActiveHero().hp > 0) {
                                                    if (rollCritical(turnActor)) {
                                                        spawnFloatingText(String.valueOf(computeDamage(k, turnActor, true)),
                                                                findSprite(k).offsetX, findSprite(k).offsetY, true, 2);
                                                    } else {
                                                        spawnFloatingText(String.valueOf(computeDamage(k, turnActor, false)),
                                                                findSprite(k).offsetX, findSprite(k).offsetY, true, 1);
                                                    }
                                                    if (currentAction.statusEffect <= 9 && findSprite(k).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.questTable[currentAction.statusEffect].chance) {
                                                        switch (currentAction.statusEffect) {
                                                            case 5:
                                                                findSprite(k).status = 1;
                                                                findSprite(k).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                break;
                                                            case 6:
                                                                findSprite(k).status = 2;
                                                                findSprite(k).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                findSprite(k).poisonDamage = lastDamage / findSprite(k).statusTurns;
                                                                break;
                                                            case 8:
                                                                findSprite(k).status = 3;
                                                                findSprite(k).savedDefense = (short) GameCanvas.getActiveHero().defense;
                                                                findSprite(k).savedAttack = (short) GameCanvas.getActiveHero().attack;
                                                                GameCanvas.getActiveHero().defense = GameCanvas.getActiveHero().defense / 2;
                                                                GameCanvas.getActiveHero().attack = GameCanvas.getActiveHero().attack / 2;
                                                                findSprite(k).statusTurns = GameCanvas.questTable[currentAction.statusEffect].turns;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    Counters spark;
                                                    (spark = GameCanvas.createSprite(hitSpark.kind, 0, false)).offsetX = findSprite(k).offsetX;
                                                    spark.offsetY = findSprite(k).offsetY - findSprite(k).height / 2;
                                                    spark.visible = true;
                                                    effects.add(spark);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // When an effect ends: lead-in 92 starts the actor's cast action, a cast
                    // sprite applies support effects and ends the action, and item sprite 91
                    // resolves a capture or a heal.
                    if (effect.finished) {
                        if (currentAction != null) {
                            if (effect.kind == 92) {
                                if (!enemyTurn) {
                                    if (actingMember == 0) {
                                        findSprite(actingMember).setAction(6, true);
                                    } else {
                                        findSprite(actingMember).setAction(3, true);
                                    }
                                } else {
                                    findSprite(turnActor + 2).setAction(3, true);
                                }
                            } else if (effect.kind == currentAction.castSprite) {
                                if (!enemyTurn) {
                                    switch (currentAction.targetSide) {
                                        case 1:
                                            switch (currentAction.area) {
                                                case 0:
                                                    // A defense buff adds power percent of current
                                                    // defense and remembers the added amount. A target
                                                    // already buffed keeps its earlier bonus, and the
                                                    // buff lasts 3 turns.
                                                    spawnFloatingText(String.valueOf(getDefense(allyIndex) * currentAction.power / 100),
                                                            findSprite(allyIndex).offsetX, findSprite(allyIndex).offsetY, true, 1);
                                                    if (findSprite(allyIndex).status != 4) {
                                                        if (allyIndex == 0) {
                                                            findSprite(allyIndex).savedDefense = (short) (GameCanvas.player.defense * currentAction.power / 100);
                                                            GameCanvas.player.defense = GameCanvas.player.defense + findSprite(allyIndex).savedDefense;
                                                        } else {
                                                            findSprite(allyIndex).savedDefense = (short) (GameCanvas.getActiveHero().defense * currentAction.power / 100);
                                                            GameCanvas.getActiveHero().defense = GameCanvas.getActiveHero().defense + findSprite(allyIndex).savedDefense;
                                                        }
                                                    }
                                                    findSprite(allyIndex).status = 4;
                                                    findSprite(allyIndex).statusTurns = 3;
                                                    break;
                                                case 1:
                                                    for (int k = 0; k < partyCount; k++) {
                                                        if (k == 0) {
                                                            if (GameCanvas.player.hp > 0) {
                                                                spawnFloatingText(String.valueOf(GameCanvas.player.defense * currentAction.power / 100),
                                                                        findSprite(k).offsetX, findSprite(k).offsetY, true, 1);
                                                                if (findSprite(k).status != 4) {
                                                                    findSprite(k).savedDefense = (short) (GameCanvas.player.defense * currentAction.power / 100);
                                                                    GameCanvas.player.defense = GameCanvas.player.defense + findSprite(k).savedDefense;
                                                                }
                                                                findSprite(k).status = 4;
                                                                findSprite(k).statusTurns = 3;
                                                            }
                                                        } else if (GameCanvas.getActiveHero().hp > 0) {
                                                            spawnFloatingText(String.valueOf(GameCanvas.getActiveHero().defense * currentAction.power / 100),
                                                                    findSprite(k).offsetX, findSprite(k).offsetY, true, 1);
                                                            if (findSprite(k).status != 4) {
                                                                findSprite(k).savedDefense = (short) (GameCanvas.getActiveHero().defense * currentAction.power / 100);
                                                                GameCanvas.getActiveHero().defense = GameCanvas.getActiveHero().defense + findSprite(k).savedDefense;
                                                            }
                                                            findSprite(k).status = 4;
                                                            findSprite(k).statusTurns = 3;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (currentAction.area) {
                                                case 0:
                                                    // A heal restores power percent of max hp; power 30
                                                    // on 200 max hp restores 60.
                                                    spawnFloatingText(String.valueOf(getMaxHp(allyIndex) * currentAction.power / 100),
                                                            findSprite(allyIndex).offsetX, findSprite(allyIndex).offsetY, true, 1);
                                                    changeHp(allyIndex, getMaxHp(allyIndex) * currentAction.power / 100);
                                                    break;
                                                case 1:
                                                    for (int k = 0; k < partyCount; k++) {
                                                        if (k == 0) {
                                                            if (GameCanvas.player.hp > 0) {
                                                                spawnFloatingText(String.valueOf(GameCanvas.player.maxHp * currentAction.power / 100),
                                                                        findSprite(k).offsetX, findSprite(k).offsetY, true, 1);
                                                                GameCanvas.player.addHp(GameCanvas.player.maxHp * currentAction.power / 100);
                                                            }
                                                        } else if (GameCanvas.getActiveHero().hp > 0) {
                                                            spawnFloatingText(String.valueOf(GameCanvas.getActiveHero().maxHp * currentAction.power / 100),
                                                                    findSprite(k).offsetX, findSprite(k).offsetY, true, 1);
                                                            GameCanvas.getActiveHero().addHp(GameCanvas.getActiveHero().maxHp * currentAction.power / 100);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (currentAction.area) {
                                                case 0:
                                                    // A cleanse clears statuses below 4, leaving buffs
                                                    // in place.
                                                    if (findSprite(allyIndex).status < 4) {
                                                        findSprite(allyIndex).status = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    for (int k = 0; k < partyCount; k++) {
                                                        if (k == 0) {
                                                            if (GameCanvas.player.hp > 0 && findSprite(k).status < 4) {
                                                                findSprite(k).status = 0;
                                                            }
                                                        } else if (GameCanvas.getActiveHero().hp > 0 && findSprite(k).status < 4) {
                                                            findSprite(k).status = 0;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            switch (currentAction.area) {
                                                case 0:
                                                    // An attack buff adds power percent of current
                                                    // attack for 3 turns, like the defense buff.
                                                    spawnFloatingText(String.valueOf(getAttack(allyIndex) * currentAction.power / 100),
                                                            findSprite(allyIndex).offsetX, findSprite(allyIndex).offsetY, true, 1);
                                                    if (findSprite(allyIndex).status != 5) {
                                                        if (allyIndex == 0) {
                                                            findSprite(allyIndex).savedAttack = (short) (GameCanvas.player.attack * currentAction.power / 100);
                                                            GameCanvas.player.attack = GameCanvas.player.attack + findSprite(allyIndex).savedAttack;
                                                        } else {
                                                            findSprite(allyIndex).savedAttack = (short) (GameCanvas.getActiveHero().attack * currentAction.power / 100);
                                                            GameCanvas.getActiveHero().attack = GameCanvas.getActiveHero().attack + findSprite(allyIndex).savedAttack;
                                                        }
                                                    }
                                                    findSprite(allyIndex).status = 5;
                                                    findSprite(allyIndex).statusTurns = 3;
                                                    break;
                                                case 1:
                                                    for (int k = 0; k < partyCount; k++) {
                                                        if (k == 0) {
                                                            if (GameCanvas.player.hp > 0) {
                                                                spawnFloatingText(String.valueOf(GameCanvas.player.attack * currentAction.power / 100),
                                                                        findSprite(k).offsetX, findSprite(k).offsetY, true, 1);
                                                                if (findSprite(k).status != 5) {
                                                                    findSprite(k).savedAttack = (short) (GameCanvas.player.attack * currentAction.power / 100);
                                                                    GameCanvas.player.attack = GameCanvas.player.attack + findSprite(k).savedAttack;
                                                                }
                                                                findSprite(k).status = 5;
                                                                findSprite(k).statusTurns = 3;
                                                            }
                                                        } else if (GameCanvas.getActiveHero().hp > 0) {
                                                            spawnFloatingText(String.valueOf(GameCanvas.getActiveHero().attack * currentAction.power / 100),
                                                                    findSprite(k).offsetX, findSprite(k).offsetY, true, 1);
                                                            if (findSprite(k).status != 5) {
                                                                findSprite(k).savedAttack = (short) (GameCanvas.getActiveHero().attack * currentAction.power / 100);
                                                                GameCanvas.getActiveHero().attack = GameCanvas.getActiveHero().attack + findSprite(k).savedAttack;
                                                            }
                                                            findSprite(k).status = 5;
                                                            findSprite(k).statusTurns = 3;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (currentAction.targetSide) {
                                        case 1:
                                            switch (currentAction.area) {
                                                case 0:
                                                    spawnFloatingText(String.valueOf(enemies[turnActor].defense * currentAction.power / 100),
                                                            findSprite(turnActor + 2).offsetX, findSprite(turnActor + 2).offsetY, true, 1);
                                                    if (findSprite(turnActor + 2).status != 4) {
                                                        findSprite(turnActor + 2).savedDefense = (short) (enemies[turnActor].defense * currentAction.power / 100);
                                                        enemies[turnActor].defense = enemies[turnActor].defense + findSprite(turnActor + 2).savedDefense;
                                                    }
                                                    findSprite(turnActor + 2).status = 4;
                                                    findSprite(turnActor + 2).statusTurns = 3;
                                                    break;
                                                case 1:
                                                    for (int k = 0; k < enemies.length; k++) {
                                                        if (enemies[k].hp > 0) {
                                                            spawnFloatingText(String.valueOf(enemies[k].defense * currentAction.power / 100),
                                                                    findSprite(k + 2).offsetX, findSprite(k + 2).offsetY, true, 1);
                                                            if (findSprite(k + 2).status != 4) {
                                                                findSprite(k + 2).savedDefense = (short) (enemies[k].defense * currentAction.power / 100);
                                                                enemies[k].defense = enemies[k].defense + findSprite(k + 2).savedDefense;
                                                            }
                                                            findSprite(k + 2).status = 4;
                                                            findSprite(k + 2).statusTurns = 3;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (currentAction.area) {
                                                case 0:
                                                    spawnFloatingText(String.valueOf(enemies[turnActor].maxHp * currentAction.power / 100),
                                                            findSprite(turnActor + 2).offsetX, findSprite(turnActor + 2).offsetY, true, 1);
                                                    enemies[turnActor].addHp(enemies[turnActor].maxHp * currentAction.power / 100);
                                                    break;
                                                case 1:
                                                    for (int k = 0; k < enemies.length; k++) {
                                                        if (enemies[k].hp > 0) {
                                                            spawnFloatingText(String.valueOf(enemies[k].maxHp * currentAction.power / 100),
                                                                    findSprite(k + 2).offsetX, findSprite(k + 2).offsetY, true, 1);
                                                            enemies[k].addHp(enemies[k].maxHp * currentAction.power / 100);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (currentAction.area) {
                                                case 0:
                                                    if (findSprite(turnActor + 2).status < 4) {
                                                        findSprite(turnActor + 2).status = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    for (int k = 0; k < enemies.length; k++) {
                                                        if (enemies[k].hp > 0 && findSprite(k + 2).status < 4) {
                                                            findSprite(k + 2).status = 0;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            switch (currentAction.area) {
                                                case 0:
                                                    spawnFloatingText(String.valueOf(enemies[turnActor].attack * currentAction.power / 100),
                                                            findSprite(turnActor + 2).offsetX, findSprite(turnActor + 2).offsetY, true, 1);
                                                    if (findSprite(turnActor + 2).status != 5) {
                                                        findSprite(turnActor + 2).savedAttack = (short) (enemies[turnActor].attack * currentAction.power / 100);
                                                        enemies[turnActor].attack = enemies[turnActor].attack + findSprite(turnActor + 2).savedAttack;
                                                    }
                                                    findSprite(turnActor + 2).status = 5;
                                                    findSprite(turnActor + 2).statusTurns = 3;
                                                    break;
                                                case 1:
                                                    for (int k = 0; k < enemies.length; k++) {
                                                        if (enemies[k].hp > 0) {
                                                            spawnFloatingText(String.valueOf(enemies[k].attack * currentAction.power / 100),
                                                                    findSprite(k + 2).offsetX, findSprite(k + 2).offsetY, true, 1);
                                                            if (findSprite(k + 2).status != 5) {
                                                                findSprite(k + 2).savedAttack = (short) (enemies[k].attack * currentAction.power / 100);
                                                                enemies[k].attack = enemies[k].attack + findSprite(k + 2).savedAttack;
                                                            }
                                                            findSprite(k + 2).status = 5;
                                                            findSprite(k + 2).statusTurns = 3;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Every cast ends the action: on the party turn dead enemies are
                                // removed and the actor returns home with busy set. On the enemy
                                // turn fallen party members are removed and the enemy returns with
                                // enemyBusy set.
                                if (!enemyTurn) {
                                    for (int k = 0; k < enemies.length; k++) {
                                        if (enemies[k].hp <= 0) {
                                            removeUnit(k + 2);
                                            nextTargetEnemy();
                                        }
                                    }
                                    findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                                    findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                                    busy = true;
                                } else {
                                    for (int k = 0; k < partyCount; k++) {
                                        if (k == 0) {
                                            if (GameCanvas.player.hp <= 0) {
                                                removeUnit(k);
                                            }
                                        } else if (GameCanvas.getActiveHero().hp <= 0) {
                                            GameCanvas.deployedSlot = -1;
                                            clearStatus(1);
                                            fallenCompanion = GameCanvas.getActiveHero();
                                            GameCanvas.getActiveHero().dead = false;
                                            removeUnit(k);
                                        }
                                    }
                                    findSprite(turnActor + 2).offsetX = GameData.enemyX[enemyCount - 1][turnActor];
                                    findSprite(turnActor + 2).offsetY = GameData.enemyY[enemyCount - 1][turnActor];
                                    enemyBusy = true;
                                }
                            }
                        } else if (effect.kind == 91) {
                            if (effect.getRequestedFrame() == 1) {
                                try {
                                    // Capture uses the item's rate and bonus formulas, each raised
                                    // by 20 or 40 at flags2[8] 1 or 2. If bonus minus the target
                                    // level beats rate, that difference is the chance; otherwise
                                    // rate is. Rate 30, bonus 60 and level 20 give 40.
                                    int rate = GameCanvas.evaluateExpression((Item) GameCanvas.categoryItems.get(GameCanvas.itemCursor), 4,
                                            ((Item) GameCanvas.categoryItems.get(GameCanvas.itemCursor)).captureRate);
                                    int bonus = GameCanvas.evaluateExpression((Item) GameCanvas.categoryItems.get(GameCanvas.itemCursor), 4,
                                            ((Item) GameCanvas.categoryItems.get(GameCanvas.itemCursor)).captureBonus);
                                    if (GameCanvas.flags2[8] == 1) {
                                        rate += 20;
                                        bonus += 20;
                                    } else if (GameCanvas.flags2[8] == 2) {
                                        rate += 40;
                                        bonus += 40;
                                    }
                                    if (bonus - enemies[targetEnemy].level > rate) {
                                        if (GameCanvas.randomInRange(0, 1, 100) <= bonus - enemies[targetEnemy].level) {
                                            // A caught enemy is zeroed, marked captured so no
                                            // shadow is drawn, removed, and added as a pet at its
                                            // level.
                                            enemies[targetEnemy].hp = 0;
                                            enemies[targetEnemy].captured = true;
                                            removeUnit(targetEnemy + 2);
                                            GameCanvas.addPet(enemyIds[targetEnemy], true, enemyLevels[targetEnemy]);
                                            nextTargetEnemy();
                                        } else {
                                            GameCanvas.addMessage("\u6355\u6349\u5931\u8d25");
                                        }
                                    } else if (GameCanvas.randomInRange(0, 1, 100) <= rate) {
                                        enemies[targetEnemy].hp = 0;
                                        enemies[targetEnemy].captured = true;
                                        removeUnit(targetEnemy + 2);
                                        GameCanvas.addPet(enemyIds[targetEnemy], true, enemyLevels[targetEnemy]);
                                        nextTargetEnemy();
                                    } else {
                                        GameCanvas.addMessage("\u6355\u6349\u5931\u8d25");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                                findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                                busy = true;
                            } else if (effect.getRequestedFrame() == 2) {
                                spawnFloatingText(String.valueOf(supportItem.hpHeal), findSprite(allyIndex).offsetX,
                                        findSprite(allyIndex).offsetY, true, 1);
                                changeHp(allyIndex, supportItem.hpHeal);
                                findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                                findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                                busy = true;
                            } else if (effect.getRequestedFrame() == 3) {
                                changeMp(allyIndex, supportItem.mpHeal);
                                findSprite(actingMember).offsetX = GameData.partyX[actingMember][actingMember];
                                findSprite(actingMember).offsetY = GameData.partyY[actingMember][actingMember];
                                busy = true;
                            }
                        }
                        // Finished effects are hidden and dropped from the list.
                        effect.visible = false;
                        effects.remove(effect);
                    }
                }
            }
            for (int i = 0; i < popups.size; i++) {
                ((FloatingText) popups.get(i)).draw(graphics);
            }
        } else if (this.stage == 0) {
            // The wheel and its hint show only while both sides still have someone. Command 0's
            // hint gets the current instant-win price.
            if (countActiveEnemies() != 0 && countReadyUnits() != 0) {
                drawCommandMenu(graphics);
                if (actingMember == 0) {
                    if (commandIndex == 0) {
                        showMessage(new StringBuffer(String.valueOf(commandHints[commandIndex]))
                                .append(String.valueOf(20 * enemies[0].level * winCostScale)).toString());
                    } else {
                        showMessage(commandHints[commandIndex]);
                    }
                } else if (companionCommandIndex == 0) {
                    showMessage(new StringBuffer(String.valueOf(companionCommandHints[companionCommandIndex]))
                            .append(String.valueOf(20 * enemies[0].level * winCostScale)).toString());
                } else {
                    showMessage(companionCommandHints[companionCommandIndex]);
                }
            }
            // In the menu, updateState runs every 31 frames to pick up a result that arrives
            // without a turn change.
            idleTicks++;
            if (idleTicks > 30) {
                updateState();
                idleTicks = 0;
            }
            for (int i = 0; i < popups.size; i++) {
                ((FloatingText) popups.get(i)).draw(graphics);
            }
        } else if (this.stage == 8 && !GameCanvas.splashDone) {
            showMessage(" ");
            // The result box shows the defeat or victory title, the reward text for the current
            // phase, and a continue line.
            GameCanvas.drawFramedButton(graphics, 40, 16, 240, 168, 15191170, 0);
            if (battleResult == 3) {
                GameCanvas.drawOutlinedText(graphics, "\u6218\u6597\u5931\u8d25",
                        (320 - GameCanvas.font.stringWidth("\u6218\u6597\u5931\u8d25")) / 2, 26);
                drawRewards(graphics, 72, 26);
                GameCanvas.drawOutlinedText(graphics, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed",
                        (320 - GameCanvas.font.stringWidth("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed")) / 2, 174 - GameCanvas.lineHeight);
            } else if (battleResult == 2) {
                GameCanvas.drawOutlinedText(graphics, "\u6218\u6597\u80dc\u5229",
                        (320 - GameCanvas.font.stringWidth("\u6218\u6597\u80dc\u5229")) / 2, 26);
                drawRewards(graphics, 72, 26);
                GameCanvas.drawOutlinedText(graphics, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed",
                        (320 - GameCanvas.font.stringWidth("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed")) / 2, 174 - GameCanvas.lineHeight);
            }
        }
        if (this.stage == 14) {
            drawHelpBox(graphics);
        }
        // The revive prompt; its extra labels are drawn only while flags2[1] is 0, the same
        // condition handleReviveInput checks.
        if (this.stage == 15 && !GameCanvas.splashDone) {
            showMessage(" ");
            GameCanvas.drawFramedButton(graphics, 40, 16, 240, 168, 15191170, 0);
            GameCanvas.drawOutlinedText(graphics, "\u6218\u6597\u5931\u8d25",
                    (320 - GameCanvas.font.stringWidth("\u6218\u6597\u5931\u8d25")) / 2, 26);
            GameCanvas.drawOutlinedText(graphics, "\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f",
                    (320 - GameCanvas.font.stringWidth("\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f")) / 2, 56);
            if (GameCanvas.flags2[1] == 0) {
                for (int i = 0; i < GameData.promptLabels.length; i++) {
                    graphics.setColor(16711680);
                    graphics.drawString(GameData.promptLabels[i],
                            (320 - GameCanvas.font.stringWidth(GameData.promptLabels[i])) / 2, 56 + (i + 1) * GameCanvas.lineHeight, 0);
                }
            }
            GameCanvas.drawHomeIcon(graphics, 45, 170);
            GameCanvas.drawRightIcon(graphics, 277, 170);
        }
        if (confirmOpen) {
            // The confirmation box is one line taller than its text to leave room for the two
            // icons in its bottom corners.
            int boxHeight = GameCanvas.lineHeight * (GameCanvas.confirmLabels.length + 1) + 10;
            int top = 120 - boxHeight / 2;
            GameCanvas.drawImageFrame(graphics, null, 0, top, 320, boxHeight, 15393994, 16711552);
            for (int i = 0; i < GameCanvas.confirmLabels.length; i++) {
                int left = 320 - GameCanvas.font.stringWidth(GameCanvas.confirmLabels[i]) >> 1;
                GameCanvas.drawOutlinedText(graphics, GameCanvas.confirmLabels[i], left, top + 5 + i * GameCanvas.lineHeight);
            }
            GameCanvas.drawHomeIcon(graphics, 2, top + boxHeight - 3);
            GameCanvas.drawRightIcon(graphics, 320, top + boxHeight - 2);
            return;
        }
    }

    /**
     * Draws the canvas item panel at width 176, the same panel drawSupportItems uses.
     */
    private static void drawCatchItems(Graphics graphics) {
        GameCanvas.getInstance().drawItemPanel(graphics, 176);
    }

    /**
     * Draws the canvas party panel over the pet list.
     */
    private static void drawPetList(Graphics graphics) {
        GameCanvas.getInstance().drawPartyPanel(graphics, 176, GameCanvas.pets);
    }

    /**
     * Draws the canvas party screen, which lists the mounts.
     */
    private static void drawMountList(Graphics graphics) {
        GameCanvas.getInstance().drawPartyScreen(graphics, 176);
    }

    /**
     * Shows five 20-pixel rows from y 46. From cursor 5 on, the list moves up by (cursor - 4) * 20
     * and the highlight stays on the fifth row; at cursor 7, item 7 is drawn at 48 + 140 - 60 =
     * 128.
     */
    private void drawSkillList(Graphics graphics, ObjectList skills) {
        GameCanvas.drawFramedButton(graphics, 72, 16, 176, 208, 15191170, 0);
        graphics.setColor(12751406);
        graphics.fillRect(82, 31, 90, 115);
        graphics.fillRect(175, 31, 50, 115);
        graphics.fillRect(82, 151, 150, 60);
        GameCanvas.drawSmallText(graphics, "\u540d\u79f0", 112, 31, 1);
        GameCanvas.drawSmallText(graphics, "\u6d88\u8017", 187, 31, 1);
        graphics.setClip(72, 46, 320, 95);
        for (int i = 0; i < skills.size; i++) {
            SkillData skill = (SkillData) skills.get(i);
            if (i == listCursor) {
                if (listCursor < 5) {
                    graphics.setColor(14604995);
                    graphics.fillRect(82, 46 + listCursor * 20, 80, 15);
                    graphics.fillRect(182, 46 + listCursor * 20, 40, 15);
                } else {
                    graphics.setColor(14604995);
                    graphics.fillRect(82, 126, 80, 15);
                    graphics.fillRect(182, 126, 40, 15);
                }
            }
            if (listCursor < 5) {
                GameCanvas.drawSmallText(graphics, skill.name, 82, 48 + i * 20, 13);
                GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(21), String.valueOf(skill.mpCost), "0123456789", 187,
                        48 + i * 20, 7, 10, 0, 0, String.valueOf(skill.mpCost).length());
            } else {
                GameCanvas.drawSmallText(graphics, skill.name, 82, 48 + i * 20 - (listCursor - 4) * 20, 13);
                GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(21), String.valueOf(skill.mpCost), "0123456789", 187,
                        48 + i * 20 - (listCursor - 4) * 20, 7, 10, 0, 0, String.valueOf(skill.mpCost).length());
            }
        }
        graphics.setClip(0, 0, 320, 240);
        GameCanvas.drawFramedBox(graphics, 227, 31, 3, 110);
        graphics.setColor(5520157);
        if (!skills.isEmpty()) {
            // The scrollbar thumb is 95 / size tall at 41 + cursor * 95 / size. With 10 skills and
            // cursor 3 it is 9 pixels at y 69.
            graphics.fillRect(228, 41 + listCursor * 95 / skills.size, 7, 95 / skills.size);
        }
        graphics.setClip(82, 151, 150, 60);
        if (!skills.isEmpty()) {
            // The selected skill's description scrolls in the lower pane, as many lines as fit in
            // 60 pixels.
            GameCanvas.scrollingTexts[0].drawScrolling(graphics, ((SkillData) skills.get(listCursor)).description, 87, 151,
                    GameCanvas.font, 140, 60 / GameCanvas.lineHeight);
        }
        graphics.setClip(0, 0, 320, 240);
    }

    private void resetMenuState() {
        // Also sends the stage back to the command menu, so this is how pickers cancel and how
        // processTurn opens a turn.
        commandIndex = 1;
        companionCommandIndex = 1;
        menuFrame = 0;
        stage = 0;
    }

    // Draws the command wheel, unfolding it one frame at a time.
    private void drawCommandMenu(Graphics graphics) {
        // Steps 0 to 4 draw the small wheel image, step 5 the half-open one and step 6 the two
        // full halves. Each step also draws image 15 below the wheel.
        if (menuFrame <= 4) {
            GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(2), GameData.wheelFrames[menuFrame][1],
                    GameData.wheelFrames[menuFrame][0], 0, 0, 38, 94);
            GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(15), 152, GameData.wheelFrames[menuFrame][0] + 94, 0, 0,
                    15, 31);
        }
        if (menuFrame == 5) {
            GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(3), GameData.wheelFrames[menuFrame][1],
                    GameData.wheelFrames[menuFrame][0], 0, 0, 126, 97);
            GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(15), 152, GameData.wheelFrames[menuFrame][0] + 97, 0, 0,
                    15, 31);
        }
        if (menuFrame == 6) {
            GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(4), GameData.wheelFrames[menuFrame][1],
                    GameData.wheelFrames[menuFrame][0], 0, 0, 94, 96);
            GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(5), GameData.wheelFrames[menuFrame][1] + 94,
                    GameData.wheelFrames[menuFrame][0], 0, 0, 93, 96);
            GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(15), 152, GameData.wheelFrames[menuFrame][0] + 96, 0, 0,
                    15, 31);
        }
        // The player's fully open wheel adds three icons and the selected command image. The
        // companion gets only the command image.
        if (actingMember == 0) {
            if (menuFrame == 6) {
                GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(6), GameData.wheelFrames[menuFrame][1] + 94 + 2,
                        GameData.wheelFrames[menuFrame][0] + 11, 0, 0, 19, 20);
                GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(7), GameData.wheelFrames[menuFrame][1] + 94 + 26,
                        GameData.wheelFrames[menuFrame][0] + 18, 0, 0, 20, 24);
                GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(8), GameData.wheelFrames[menuFrame][1] + 94 + 46,
                        GameData.wheelFrames[menuFrame][0] + 34, 0, 0, 23, 22);
                if (commandIndex <= commandNames.length) {
                    GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(GameData.commandImages[commandIndex]),
                            GameData.commandImagePos[commandIndex][0], GameData.commandImagePos[commandIndex][1], 0, 0,
                            GameCanvas.getCachedImage(GameData.commandImages[commandIndex]).getWidth(),
                            GameCanvas.getCachedImage(GameData.commandImages[commandIndex]).getHeight());
                }
            }
            // One unfold step per painted frame until 6.
            if (menuFrame < 6) {
                menuFrame++;
                return;
            }
        } else if (actingMember == 1) {
            if (menuFrame == 6 && companionCommandIndex <= companionCommandNames.length) {
                GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(GameData.commandImages[companionCommandIndex]),
                        GameData.commandImagePos[companionCommandIndex][0], GameData.commandImagePos[companionCommandIndex][1], 0, 0,
                        GameCanvas.getCachedImage(GameData.commandImages[companionCommandIndex]).getWidth(),
                        GameCanvas.getCachedImage(GameData.commandImages[companionCommandIndex]).getHeight());
            }
            if (menuFrame < 6) {
                menuFrame++;
            }
        }
    }

    private void drawPlayerStats(Graphics graphics) {
        // The player's hp and mana are drawn as value/max with digit image 20. Image 14 marks the
        // acting member.
        graphics.drawImage(GameCanvas.getCachedImage(26), 40, 174, 0);
        graphics.drawImage(GameCanvas.getCachedImage(25), GameCanvas.scrollTop + 0, 168, 0);
        GameCanvas.drawSmallText(graphics, "\u751f\u547d", GameCanvas.scrollTop + 58, 205, 2);
        GameCanvas.drawSmallText(graphics, "\u9b54\u529b", GameCanvas.scrollTop + 58, 220, 10);
        GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(20),
                new StringBuffer(String.valueOf(GameCanvas.player.hp)).append("/")
                .append(String.valueOf(GameCanvas.player.maxHp)).toString(), "0123456789/+", GameCanvas.scrollTop + 90, 207, 6,
                9, 0, 0,
                new StringBuffer(String.valueOf(GameCanvas.player.hp)).append("/")
                .append(String.valueOf(GameCanvas.player.maxHp)).toString().length());
        GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(20),
                new StringBuffer(String.valueOf(GameCanvas.player.mp)).append("/")
                .append(String.valueOf(GameCanvas.player.maxMp)).toString(), "0123456789/+", GameCanvas.scrollTop + 90, 222, 6,
                9, 0, 0,
                new StringBuffer(String.valueOf(GameCanvas.player.mp)).append("/")
                .append(String.valueOf(GameCanvas.player.maxMp)).toString().length());
        GameCanvas.drawLargeText(graphics, "\u674e\u8f9e\u4e91", GameCanvas.scrollTop + 70, 185, 13);
        if (actingMember == 0) {
            graphics.drawImage(GameCanvas.getCachedImage(14), GameCanvas.scrollTop + 57, 182, 0);
        }
        // The companion's block is drawn 85 pixels to the right, only while slot 1 holds a sprite.
        if (findSprite(1) != null) {
            GameCanvas.drawSmallText(graphics, "\u751f\u547d", GameCanvas.scrollTop + 58 + 85, 205, 2);
            GameCanvas.drawSmallText(graphics, "\u9b54\u529b", GameCanvas.scrollTop + 58 + 85, 220, 10);
            GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(20),
                    new StringBuffer(String.valueOf(GameCanvas.getActiveHero().hp)).append("/")
                    .append(String.valueOf(GameCanvas.getActiveHero().maxHp)).toString(), "0123456789/+",
                    GameCanvas.scrollTop + 175, 207, 6, 9, 0, 0,
                    new StringBuffer(String.valueOf(GameCanvas.getActiveHero().hp)).append("/")
                    .append(String.valueOf(GameCanvas.getActiveHero().maxHp)).toString().length());
            GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(20),
                    new StringBuffer(String.valueOf(GameCanvas.getActiveHero().mp)).append("/")
                    .append(String.valueOf(GameCanvas.getActiveHero().maxMp)).toString(), "0123456789/+",
                    GameCanvas.scrollTop + 175, 222, 6, 9, 0, 0,
                    new StringBuffer(String.valueOf(GameCanvas.getActiveHero().mp)).append("/")
                    .append(String.valueOf(GameCanvas.getActiveHero().maxMp)).toString().length());
            GameCanvas.drawLargeText(graphics, GameCanvas.getActiveHero().title, GameCanvas.scrollTop + 160, 185, 13);
            if (actingMember == 1) {
                graphics.drawImage(GameCanvas.getCachedImage(14), GameCanvas.scrollTop + 145, 182, 0);
            }
        }
    }

    // Newer texts are stacked above the older ones.
    private void spawnFloatingText(String text, int x, int y, boolean rising, int style) {
        // Each popup starts 5 pixels left and 45 pixels above the point, plus 5 more per popup
        // already showing. With two showing, the new one sits 55 pixels above.
        FloatingText popup = new FloatingText(this, text, x - 5, y - 45 - popups.size * 5, rising, style);
        if (popups.isEmpty()) {
            popups.add(popup);
            return;
        }
        popups.insert(popup, 0);
    }

    private void drawRewards(Graphics graphics, int left, int top) {
        graphics.setColor(0);
        int x = left + 5;
        int y = top + 23;
        switch (rewardPhase) {
            case 2:
                {
                    int line = 0;
                    for (int i = 0; i < lootItems.length; i++) {
                        if (lootItems[i] != null) {
                            GameCanvas.drawOutlinedText(graphics, "\u83b7\u5f97", x, y + line * 30);
                            GameCanvas.drawOutlinedText(graphics, lootItems[i].name, x + GameCanvas.font.stringWidth("\u83b7\u5f97"),
                                    y + line * 30);
                            line++;
                        }
                    }
                    for (int i = 0; i < lootEquip.length; i++) {
                        if (lootEquip[i] != null) {
                            GameCanvas.drawOutlinedText(graphics, "\u83b7\u5f97", x, y + line * 30);
                            GameCanvas.drawOutlinedText(graphics, lootEquip[i].label, x + GameCanvas.font.stringWidth("\u83b7\u5f97"),
                                    y + line * 30);
                            line++;
                        }
                    }
                    GameCanvas.drawOutlinedText(graphics, "\u91d1\u94b1", x, y + line * 30);
                    GameCanvas.drawOutlinedText(graphics, new StringBuffer().append(goldGain).toString(),
                            x + GameCanvas.font.stringWidth("\u91d1\u94b1"), y + line * 30);
                    return;
                }
            case 3:
                if (GameCanvas.player != null && GameCanvas.player.hp > 0 && levelUpFlags[0]) {
                    GameCanvas.drawOutlinedText(graphics,
                            new StringBuffer(String.valueOf(GameCanvas.player.name)).append("\u5347\u7ea7\u5230")
                            .append(GameCanvas.player.level).toString(), x, y + 0);
                }
                if (GameCanvas.getActiveHero() != null && levelUpFlags[1]) {
                    GameCanvas.drawOutlinedText(graphics,
                            new StringBuffer(String.valueOf(GameCanvas.getActiveHero().title)).append("\u5347\u7ea7\u5230")
                            .append(GameCanvas.getActiveHero().level).toString(), x, y + 30);
                }
                if (GameCanvas.findActiveTreasure() != null && levelUpFlags[2]) {
                    GameCanvas.drawOutlinedText(graphics,
                            new StringBuffer(String.valueOf(GameCanvas.findActiveTreasure().title)).append("\u5347\u7ea7\u5230")
                            .append(GameCanvas.findActiveTreasure().level).toString(), x, y + 60);
                }
                break;
            case 4:
                if (GameCanvas.player != null && GameCanvas.player.hp > 0) {
                    if (GameCanvas.player.level < 99) {
                        // The experience is computed again for display, giving the same total
                        // updateState added.
                        GameCanvas.drawOutlinedText(graphics,
                                new StringBuffer(String.valueOf(GameCanvas.player.name)).append("\uff1a+").append(computeExpGain())
                                .append("\u7ecf\u9a8c").toString(), x, y + 0);
                    } else {
                        GameCanvas.drawOutlinedText(graphics,
                                new StringBuffer(String.valueOf(GameCanvas.player.name))
                                .append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString(), x, y + 0);
                    }
                }
                if (GameCanvas.getActiveHero() != null && !skipAlly) {
                    if (GameCanvas.getActiveHero().level < 99) {
                        GameCanvas.drawOutlinedText(graphics,
                                new StringBuffer(String.valueOf(GameCanvas.getActiveHero().title)).append("\uff1a+")
                                .append(computeExpGain()).append("\u7ecf\u9a8c").toString(), x, y + 30);
                    } else {
                        GameCanvas.drawOutlinedText(graphics,
                                new StringBuffer(String.valueOf(GameCanvas.getActiveHero().title))
                                .append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString(), x, y + 30);
                    }
                }
                // The treasure's line matches its gain in updateState: one or two per enemy, or
                // the max-level text at level 5.
                if (GameCanvas.findActiveTreasure() != null && GameCanvas.player.hp > 0) {
                    if (GameCanvas.findActiveTreasure().level < 5) {
                        if (GameCanvas.flags2[4] == 1) {
                            GameCanvas.drawOutlinedText(graphics,
                                    new StringBuffer(String.valueOf(GameCanvas.findActiveTreasure().title)).append("\uff1a+")
                                    .append(enemyCount * 2).append("\u7ecf\u9a8c").toString(), x, y + 60);
                            return;
                        }
                        GameCanvas.drawOutlinedText(graphics,
                                new StringBuffer(String.valueOf(GameCanvas.findActiveTreasure().title)).append("\uff1a+")
                                .append(enemyCount).append("\u7ecf\u9a8c").toString(), x, y + 60);
                        return;
                    }
                    GameCanvas.drawOutlinedText(graphics,
                            new StringBuffer(String.valueOf(GameCanvas.findActiveTreasure().title))
                            .append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString(), x, y + 60);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Enemies with id 32 and up are worth ten times the experience.
    private int computeExpGain() {
        int exp = 0;
        boolean boss = false;
        for (int i = 0; i < enemyCount; i++) {
            // Each enemy gives level / 2 + 5. Levels 10 and 15 give 10 + 12 = 22, which becomes
            // 220 with an id of 32 or more and 440 when flags2[4] is 1.
            exp += enemyLevels[i] / 2 + 5;
            if (enemyIds[i] >= 32) {
                boss = true;
            }
        }
        if (boss) {
            exp *= 10;
        }
        if (GameCanvas.flags2[4] == 1) {
            exp *= 2;
        }
        return exp;
    }

    // Result screen: 4 rolls the loot, 2 shows it, 3 shows level ups, 1 is a defeat.
    private void handleRewardInput() {
        // A victory first enters phase 4 without a key press, so the experience shows before the
        // loot is rolled.
        if (rewardPhase == 0) {
            rewardPhase = 4;
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            switch (rewardPhase) {
                // A defeat leaves through mode 13, or in mode 2 lifts the player to 1 hp and
                // leaves through mode 10.
                case 1:
                    if (battleMode == 2) {
                        if (GameCanvas.player != null && GameCanvas.player.hp <= 0) {
                            GameCanvas.player.hp = 1;
                        }
                        game.enterMode((byte) 10, 7);
                        break;
                    }
                    game.enterMode((byte) 13, 7);
                    break;
                case 2:
                    if (leveledUp) {
                        rewardPhase = 3;
                        leveledUp = false;
                        break;
                    }
                    game.enterMode((byte) 10, 7);
                    break;
                case 3:
                    game.enterMode((byte) 10, 7);
                    break;
                case 4:
                    {
                        // The loot roll picks one random enemy; a roll below 15 drops either its
                        // monster item, when the rule applies, or equipment while fewer than 20
                        // items are held.
                        lootItems = new Item[enemyCount];
                        lootEquip = new Equipment[enemyCount];
                        int index = GameCanvas.randomInRange(0, 0, enemyCount);
                        if (GameCanvas.randomInRange(0, 0, 100) < 15) {
                            if (GameCanvas.isRuleOn(enemyIds[index])) {
                                lootItems[index] = GameCanvas.pickMonster(enemyIds[index]);
                                GameCanvas.addItemCount(lootItems[index].id, false, 1);
                            } else {
                                // Equipped weapon and armour are subtracted from the item total
                                // before the limit check.
                                int equipped = 0;
                                if (GameCanvas.armor != null) {
                                    equipped++;
                                }
                                if (GameCanvas.weapon != null) {
                                    equipped++;
                                }
                                if (GameCanvas.inventory.count + GameCanvas.equipment.size - equipped < 20) {
                                    lootEquip[index] = GameCanvas.pickGoods(enemyIds[index]);
                                    GameCanvas.addItem(lootEquip[index].type, false);
                                }
                            }
                        }
                        // Gold is the chosen enemy's level / 5 + 5, ten times that if any enemy
                        // has an id of 32 or more. Level 25 gives 10, or 100.
                        goldGain += enemyLevels[index] / 5 + 5;
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemyIds[i] >= 32) {
                                goldGain *= 10;
                                break;
                            }
                        }
                        GameCanvas.addMoney(goldGain, false);
                        // Members at 0 hp are lifted to 1 before leaving the battle.
                        if (GameCanvas.player != null && GameCanvas.player.hp <= 0) {
                            GameCanvas.player.hp = 1;
                        }
                        for (int i = 0; i < GameCanvas.pets.size; i++) {
                            ActorState actor;
                            if ((actor = (ActorState) GameCanvas.pets.get(i)).hp <= 0) {
                                actor.hp = 1;
                            }
                        }
                        rewardPhase = 2;
                        break;
                    }
                default:
                    break;
            }
            // The key state is reset after each handled confirm so one press does not carry on to
            // the next phase.
            GameCanvas.resetKeyState();
        }
    }
}
