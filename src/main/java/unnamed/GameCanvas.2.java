package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int lineHeight;
    public static boolean isSimulator;
    public static boolean paused;
    public static boolean running;
    public static Unit2 menu;
    public static Main game;
    public boolean dirty;
    public static int frameCounter2;
    public static int coins;
    public static boolean soundOn;
    public static boolean dialogOpen;
    public boolean dirty2;
    public boolean dirty3;
    public static boolean battleWon;
    public static boolean inBattle;
    public static int levelIndex;
    public static WaveEffect currentMenu;
    public static BattleScreen activeMenu;
    public static Unit2 bgSprite;
    public static Character player;
    public static ObjectList bag;
    public static ObjectList equipBag;
    public static ObjectList actorList;
    public static ObjectList labelStrings;
    public static int mapStartX;
    public static int mapStartY;
    public static int frameCounter;
    public static int[] levelBonus;
    public static int[] attrs;
    public static int gold;
    public static int fadeAlpha;
    public static boolean confirmed;
    public static int fadeMode;
    public static int cursorX;
    public static int cursorY;
    public static int flashTimer;
    public static String[][] messageLines;
    public int animFrame;
    public int cursor;
    public static String[] menuItems;
    public int cursor2;
    public int menuCount2;
    public boolean confirmOpen2;
    public short[] codeBuffer;
    public boolean confirmingExit;
    public byte shakeStep;
    public byte shakeMode;
    public byte shakeCount;
    public static byte nextState;
    public static boolean loadRequested;
    public static boolean levelUpFlag;
    public static boolean[] flags;
    public static int gold2;
    public Item[] npcList;
    public ItemInfo2[] rewardGoods;
    public static byte prevMode;
    public static byte curMode;
    public static boolean confirmOpen;
    public static int menuCount;
    public static int targetY;
    public static boolean inputLocked;
    public static ItemInfo2 leftItem;
    public static ItemInfo2 rightItem;
    public static String[] confirmText;
    public static byte confirmType;
    public static int menuCursor;
    public static final short[] flagTable;
    private byte lastKey;
    public static boolean fadeFull;
    public static String pendingMessage;
    public static int gold3;
    public static ItemInfo2[] itemTemplates;
    public static ItemList inventory;
    public static Item[] itemDefs;
    public static SkillData[] effects;
    public static ActorState[] fighters;
    public static Unit[] skillDefs;
    public static Quest[] buffDefs;
    public static int objectCount;
    public static short[] baseTiles;
    public static int[] slotIds;
    public static int[] slotTimers;
    public static SpriteData[] animFrames;
    public static Unit2[] actors;
    public static int visibleCount;
    public static int activeSpriteCount;
    public static int currentSoundId;
    public static int[] flags2;

    // Restores the game state from the last record of the save record store.
    private static void loadGame() {
        short id, rid;
        int count_int;
        byte b_t;
        int l_t;
        int int_t;
        RecordStore rs;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("gamedata", false);
            byte[] data;
            if (rs.getNextRecordID() == 1) {
                data = rs.getRecord(1);
            } else {
                data = rs.getRecord(rs.getNextRecordID() - 1);
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            levelIndex = dis.readInt();
            mapStartX = dis.readInt();
            mapStartY = dis.readInt();
            gold = dis.readInt();
            confirmType = dis.readByte();
            curMode = dis.readByte();
            battleWon = dis.readBoolean();
            initPlayerState(dis.readInt(), "李辞云", dis.readInt());
            applyPlayerState(curMode);
            player.mp = dis.readInt();
            player.hp = dis.readInt();
            player.gold = dis.readInt();
            count_int = dis.readInt();
            for (int i = 0; i < count_int; i++) {
                addSkill(dis.readInt(), false);
            }
            inventory.clear();
            inventory = new ItemList();
            count_int = dis.readShort();
            for (int i = 0; i < count_int; i++) {
                id = dis.readShort();
                rid = dis.readShort();
                inventory.addItemById(id);
                inventory.findById(id).cooldown = rid;
            }
            pendingMessage = dis.readUTF();
            gold3 = dis.readInt();
            count_int = dis.readInt();
            for (int i = 0; i < count_int; i++) {
                ItemInfo2 item;
                id = dis.readShort();
                item = new ItemInfo2();
                item.type = id;
                ItemInfo2 item2 = itemTemplates[item.type].copy();
                item2.stackable = dis.readBoolean();
                item2.id = dis.readInt();
                item2.level = itemTemplates[item2.type].level;
                if (item2.stackable == false) {
                } else if (item2.level == 0) {
                    rightItem = item2;
                    updateSlotStats(rightItem, null);
                } else if (item2.level == 1) {
                    leftItem = item2;
                    updateSlotStats(leftItem, null);
                }
                bag.add(item2);
            }
            count_int = dis.readInt();
            for (int i = 0; i < count_int; i++) {
                Unit item2;
                int_t = dis.readInt();
                l_t = 2;
                item2 = new Unit();
                item2 = skillDefs[int_t];
                item2.level = dis.readInt();
                item2.star = dis.readInt();
                for (int j = 1; j < item2.level; j++) {
                    l_t *= 2;
                }
                item2.ttl = l_t * 10;
                item2.alive = dis.readBoolean();
                equipBag.add(item2);
            }
            count_int = dis.readInt();
            for (int i = 0; i < count_int; i++) {
                b_t = dis.readByte();
                int level = dis.readInt();
                byte element = dis.readByte();
                int tick = dis.readInt();
                int hp = dis.readInt();
                int focus = dis.readInt();
                int stepCount = dis.readInt();
                int charge = dis.readInt();
                int_t = dis.readInt();
                ActorState skill_new = new ActorState();
                skill_new.copyFrom(fighters[b_t]);
                skill_new.level = level;
                skill_new.attack = scaleStat(skill_new, 6, skill_new.id);
                skill_new.defense = scaleStat(skill_new, 6, skill_new.title2);
                skill_new.maxHp = scaleStat(skill_new, 6, skill_new.imagePath);
                skill_new.maxMp = scaleStat(skill_new, 6, skill_new.soundPath);
                skill_new.speed = scaleStat(skill_new, 6, skill_new.baseSpeed);
                skill_new.element = element;
                skill_new.tick = tick;
                skill_new.stepCount = stepCount;
                skill_new.charge = charge;
                skill_new.moveSpeed = skill_new.level * 10;
                applyFusionBonus(int_t, skill_new);
                skill_new.items.clear();
                byte b_t2;
                for (int j = 0, num3 = dis.readInt(); j < num3; j++) {
                    b_t2 = dis.readByte();
                    skill_new.items.add(effects[b_t2]);
                }
                skill_new.buffs.clear();
                for (int j = 0, num2 = dis.readInt(); j < num2; j++) {
                    b_t2 = dis.readByte();
                    skill_new.buffs.add(buffDefs[b_t2]);
                }
                applyPetBuffs(skill_new);
                skill_new.hp = hp;
                skill_new.focus = focus;
                skill_new.dead = dis.readBoolean();
                actorList.add(skill_new);
                if (skill_new.dead) {
                    initPlayerState(skill_new.cardId, skill_new.name, skill_new.level);
                }
            }
            count_int = dis.readShort();
            for (int i = 0; i < count_int; i++) {
                flagTable[i] = dis.readShort();
            }
            flags2[8] = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("load");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void resetFlags() {
        flagTable[0] = 0;
        flagTable[1] = 1;
        flagTable[2] = 0;
        for (int i = 3; i < flagTable.length; i++) {
            flagTable[i] = 0;
        }
    }

    private void handleCommand(byte command) {
        switch (command) {
            case 1:
                break;
            case 3:
                startTitle();
                break;
            case 4:
                openStartMenu();
                break;
            case 5:
                showPopup(readLines("/help.txt")[1], false, false, null);
                break;
            case 6:
                showPopup(readLines("/help.txt")[0], false, false, null);
                break;
            case 10:
                enterGame();
                break;
            case 13:
                stopSound(currentSoundId, false);
                break;
            case 14:
                break;
            case 25:
                menuCursor = 0;
                break;
            case 28:
                openSaveScreen();
                break;
            case 100:
                startNewGame();
                break;
        }
    }

    private void handleAction(int action) {
        switch (action) {
            case 4:
                unloadMenuImages();
                break;
            case 5:
            case 6:
                closePopup();
                break;
            case 10:
                resetGame();
                break;
            case 13:
                clearCachedImage(41);
                break;
            case 15:
                for (int i = 0; i < itemIdsA.length; i++) {
                    clearCachedImage(itemIdsA[i]);
                }
                for (int i = 0; i < itemIdsB.length; i++) {
                    clearCachedImage(itemIdsB[i]);
                }
                for (int i = 0; i < itemIdsC.length; i++) {
                    clearCachedImage(itemIdsC[i]);
                }
                for (int i = 0; i < itemIdsD.length; i++) {
                    clearCachedImage(itemIdsD[i]);
                }
                for (int i = 0; i < itemIdsE.length; i++) {
                    clearCachedImage(itemIdsE[i]);
                }
                break;
            case 28:
                if (activeMenu != null) {
                    activeMenu.cleanupBattle();
                    activeMenu = null;
                }
                if (menu != null) {
                    setFocus(menu, true);
                }
                break;
            case 100:
                unloadIntroImages();
                break;
        }
        System.gc();
    }

    private void startNewGame() {
        animFrame = 0;
        getCachedImage(50);
        getCachedImage(51);
        flashTimer = 0;
        for (int i = 0; i < GameData.storyTexts.length; i++) {
            messageLines[i] = wrapText(GameData.storyTexts[i], font, 310, '^');
        }
        fadeMode = 1;
        confirmed = true;
        if (fadeMode == 0) {
            fadeAlpha = 0;
        } else if (fadeMode == 1) {
            fadeAlpha = 255;
        }
    }

    private static void unloadIntroImages() {
        clearCachedImage(50);
        clearCachedImage(51);
        clearAnimCache();
    }

    private void updateIntro() {
        if (isKeyPressed(176)) {
            if ((flashTimer < 4) && (fadeAlpha == 1)) {
                fadeAlpha = 255;
                flashTimer++;
            } else if (flashTimer >= 4) {
                confirmed = false;
                enterMode((byte) 10, 7);
                return;
            }
        }
    }

    private void drawIntro(Graphics graphics) {
        fillScreen(graphics, 0);
        if (flashTimer < 2) {
            if (fadeMode == 0) {
                if (fadeAlpha >= 250) {
                    fadeAlpha = 250;
                }
            } else if (fadeMode == 1) {
                if (fadeAlpha <= 10) {
                    fadeAlpha = 1;
                }
            }
            switch (flashTimer) {
                case 0:
                    graphics.drawImage(getCachedImage(50), 50, 10, 0);
                    break;
                case 1:
                    graphics.drawImage(getCachedImage(51), 50, 10, 0);
                    break;
            }
            if (flashTimer < 2) {
                for (int i = 0; i < messageLines[flashTimer].length; i++) {
                    graphics.setColor(0xffffff);
                    graphics.drawString(messageLines[flashTimer][i], (320 - font.stringWidth(messageLines[flashTimer][i])) / 2, 160 + lineHeight + i * lineHeight, 0);
                }
            }
            if (confirmed) {
                fillColorRect(graphics, 0, 0, 320, 240, 0x000000 | (fadeAlpha << 24));
                if (fadeMode == 0) {
                    fadeAlpha = fadeAlpha + 5;
                } else if (fadeMode == 1) {
                    if (fadeAlpha != 1) {
                        fadeAlpha = fadeAlpha - 5;
                    }
                }
            }
        } else {
            confirmed = false;
            enterMode((byte) 10, 7);
        }
        if (flashTimer < 4 && fadeAlpha <= 10) {
            drawOutlinedText(graphics, "按确认键继续", (320 - font.stringWidth("按确认键继续")) / 2, 240 - lineHeight);
        }
    }

    private void startTitle() {
        animFrame = 0;
        playSound(0, -1);
    }

    private void drawHeader(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 40);
        animFrame++;
    }

    private void openStartMenu() {
        animFrame = 0;
        cursor = 0;
        if (hasSaveRecord()) {
            cursor2 = 1;
        } else {
            cursor2 = 0;
        }
        getCachedImage(52);
        getCachedImage(53);
        getCachedImage(54);
        getCachedImage(34);
        resetCooldowns();
        resetMenuAnimation();
        playSound(0, -1);
    }

    private static void unloadMenuImages() {
        clearCachedImage(52);
        clearCachedImage(53);
        clearCachedImage(54);
        clearCachedImage(34);
    }

    private void drawStartMenu(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawImage(getCachedImage(34), 0, 0, 0);
        cursor = 20;
        if (cursor == 20) {
            graphics.drawImage(getCachedImage(53), 105, 190 + coins + 50, 0);
            int arrowY = 195 + coins + 50;
            drawTile(graphics, 0, getCachedImage(54), 45 + frameCounter2, arrowY, 0, 0, 13, 17);
            drawTile(graphics, 0, getCachedImage(54), 180 + frameCounter2, arrowY, 2, 0, 13, 17);
            int itemHeight = 112 / menuItems.length;
            drawTile(graphics, cursor2, getCachedImage(52), 114, 195 + coins + 50, 0, 0, 91, itemHeight);
            if (confirmOpen2 && confirmText != null) {
                int tipHeight = lineHeight * confirmText.length + 10;
                int tipY = 120 - tipHeight / 2;
                drawImageFrame(graphics, null, 0, tipY, 320, tipHeight, 0xeae4ca, 0xfeff80);
                for (int i = 0; i < confirmText.length; i++) {
                    int textLength = font.stringWidth(confirmText[i]);
                    int textX = (320 - textLength) >> 1;
                    drawOutlinedText(graphics, confirmText[i], textX, tipY + 5 + i * lineHeight);
                }
                drawHomeIcon(graphics, 0, 240);
                drawRightIcon(graphics, 320, 240);
            }
        }
    }

    private void handleStartKeys() {
        if (cursor < 13) {
            return;
        }
        if (isKeyPressed(513)) {
            cursor2--;
            if (cursor2 < 0) {
                cursor2 = menuCount2 - 1;
            }
        } else if (isKeyPressed(1026)) {
            cursor2++;
            cursor2 %= menuCount2;
        } else if (isKeyPressed(176)) {
            if (confirmOpen2) {
                clearRecord();
                confirmOpen2 = false;
                dialogOpen = true;
                dirty2 = true;
                enterMode((byte) 100, 7);
                return;
            }
            switch (cursor2) {
                case 0:
                    if (isSimulator) {
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showTip("不能在KE模拟器上运行");
                            return;
                        } catch (ClassNotFoundException e2) {
                            e2.printStackTrace();
                            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                                showTip("不能在手机顽童模拟器上运行");
                                return;
                            }
                            if (hasSaveRecord()) {
                                confirmText = wrapText("选择新游戏会清除已有存档，是否继续？", font, 310, '~');
                                confirmOpen2 = true;
                            } else {
                                dialogOpen = true;
                                dirty2 = true;
                                enterMode((byte) 100, 7);
                            }
                        }
                    } else {
                        if (hasSaveRecord()) {
                            confirmText = wrapText("选择新游戏会清除已有存档，是否继续？", font, 310, '~');
                            confirmOpen2 = true;
                        } else {
                            dialogOpen = true;
                            dirty2 = true;
                            enterMode((byte) 100, 7);
                        }
                    }
                    return;
                case 1:
                    if (isSimulator) {
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showTip("不能在KE模拟器上运行");
                            return;
                        } catch (ClassNotFoundException e2) {
                            e2.printStackTrace();
                            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                                showTip("不能在手机顽童模拟器上运行");
                                return;
                            }
                            if (hasSaveRecord()) {
                                soundOn = true;
                            } else {
                                dialogOpen = true;
                            }
                            dirty2 = true;
                            enterMode((byte) 10, 7);
                        }
                    } else {
                        if (hasSaveRecord()) {
                            soundOn = true;
                            dirty2 = true;
                            enterMode((byte) 10, 7);
                        } else {
                            showTip("当前无可用进度");
                        }
                    }
                    return;
                case 2:
                    confirmingExit = true;
                    break;
                case 3:
                    enterMode((byte) 7, 4);
                    break;
                case 4:
                    enterMode((byte) 6, 4);
                    break;
                case 5:
                    enterMode((byte) 5, 4);
                    break;
                case 6:
                    enterMode((byte) 9, 4);
                    break;
            }
        } else if (isKeyPressed(64) && confirmOpen2) {
            confirmOpen2 = false;
        }
    }

    private void enterGame() {
        int i;
        if (dirty2) {
            resetAnimState();
            clearShakeState();
            clearTransitionFlags();
            resetBattleState();
            resetStoryState();
            resetDialogState();
            resetTargetState();
            resetLevelState();
            resetAnimations();
            resetEffectState();
            resetHud();
            resetCursorState();
        }
        if (soundOn) {
            for (i = 0; i < itemDefs.length; i++) {
                addItemCount(i, false, 0);
            }
            bag.clear();
            actorList.clear();
            equipBag.clear();
            loadGame();
        }
        if (dialogOpen) {
            levelIndex = 0;
            mapStartX = -1;
            mapStartY = -1;
            resetFlags();
            addMoney(0, false);
            gold3 = 0;
            curMode = 4;
        }
        initSpritePool();
        loadScene(levelIndex);
        loadScripts(parseScene(getSceneIndex()));
        short[] t = new short[baseTiles.length + codeBuffer.length];
        for (i = 0; i < t.length; i++) {
            if (i < baseTiles.length) {
                t[i] = baseTiles[i];
            } else {
                t[i] = codeBuffer[i - baseTiles.length];
            }
        }
        animFrames = null;
        loadFramesSorted(t);
        for (i = 0; i < t.length; i++) {
            loadFrameImages(t[i], false);
        }
        loadTileLayers(levelIndex);
        initLayout();
        visibleCount = 0;
        activeSpriteCount = 0;
        if (lastKey != 28) {
            slotIds = new int[objectCount];
            slotTimers = new int[objectCount];
            for (i = 0; i < objectCount; i++) {
                slotIds[i] = -1;
                slotTimers[i] = 0;
            }
        } else {
            for (i = 0; i < actorList.size; i++) {
                ActorData actor = (ActorState) actorList.get(i);
                if (actor.hp <= 0) {
                    actor.hp = 1;
                }
            }
            curMode = prevMode;
        }
        for (i = 0; i < objectCount; i++) {
            actors[i].loadRecord(i);
            actors[i].createIndicator();
            if (slotIds[i] != -1 && actors[i].kind != 2) {
                actors[i].flags = slotIds[i];
                actors[i].x = levelBonus[i];
                actors[i].y = attrs[i];
                actors[i].baseY = actors[i].y;
            }
            addVisibleSprite(i);
            activeSpriteCount++;
        }
        Unit2 tile = createSprite(codeBuffer[0], 0, true);
        tile.copyFrom(menu);
        if (curMode != 4) {
            Unit2 dest = createSprite(curMode, 0, true);
            dest.copyFrom(menu);
        }
        for (i = 0; i < objectCount; i++) {
            if (mapStartX == -1 && mapStartY == -1 && actors[i].kind == curMode) {
                menu.x = actors[i].x;
                menu.y = actors[i].baseY;
                menu.baseY = actors[i].y;
            }
            if (actors[i].kind == curMode && !actors[i].hasFlag(8)) {
                actors[i].copyFrom(menu);
            }
            if (actors[i].kind == curMode) {
                menu = actors[i];
            }
        }
        for (i = 0; i < actors.length; i++) {
            if (battleWon) {
                if (actors[i].kind == 6) {
                    actors[i].setFlag(8, false);
                    actors[i].setFlag(16, false);
                    actors[i].copyFrom(menu);
                    menu = actors[i];
                } else if (actors[i].kind == curMode) {
                    actors[i].setFlag(8, true);
                    actors[i].setFlag(16, true);
                }
                if (actors[i].kind == 4) {
                    actors[i].setFlag(8, true);
                    actors[i].setFlag(16, true);
                }
            } else {
                if (actors[i].kind == 6) {
                    actors[i].setFlag(8, true);
                    actors[i].setFlag(16, true);
                }
                if (curMode != 4) {
                    if (actors[i].kind == curMode) {
                        actors[i].setFlag(8, false);
                        actors[i].setFlag(16, false);
                        actors[i].copyFrom(menu);
                        menu = actors[i];
                    }
                    if (actors[i].kind == 4) {
                        actors[i].setFlag(8, true);
                        actors[i].setFlag(16, true);
                    }
                } else if (actors[i].kind == curMode) {
                    actors[i].setFlag(8, false);
                    actors[i].setFlag(16, false);
                    actors[i].copyFrom(menu);
                    menu = actors[i];
                }
            }
        }
        if (frameCounter != -1) {
            menu.setAction(frameCounter, true);
        }
        if (mapStartX != -1 && mapStartY != -1) {
            menu.x = mapStartX;
            menu.y = mapStartY;
            menu.baseY = menu.y;
        }
        if (dialogOpen) {
            bag.clear();
            actorList.clear();
            equipBag.clear();
            if (menu != null) {
                initPlayerState(menu.kind, "李辞云", 1);
            }
            inventory.clear();
            for (i = 0; i < itemDefs.length; i++) {
                addItemCount(i, false, 0);
            }
            gold = 0;
            confirmType = 5;
        }
        bgSprite = createSprite(117, 0, false);
        cursorX = -1;
        cursorY = -1;
        setFocus(menu, true);
        fadeFull = true;
        dialogOpen = false;
        soundOn = false;
        dirty2 = false;
        applyActiveUnit(findActiveSprite());
    }

    public static void addMessage(String s) {
        Message msg = new Message();
        msg.text = s;
        labelStrings.add(msg);
    }

    public static Unit findActiveSprite() {
        Unit sprite = null;
        for (int i = 0; i < equipBag.size; i++) {
            sprite = (Unit) equipBag.get(i);
            if (sprite.alive) {
                return sprite;
            }
        }
        return null;
    }

    public static int itemKind(ItemInfo2 item) {
        byte slot = -1;
        if (item != null) {
            slot = itemTemplates[item.type].kind;
            if (slot == 10) {
                slot = -1;
            }
        }
        return slot;
    }

    public static int itemKindCopy(ItemInfo2 item) {
        byte slot = -1;
        if (item != null) {
            slot = itemTemplates[item.type].kind;
            if (slot == 10) {
                slot = -1;
            }
        }
        return slot;
    }

    public static void applyPlayerState(int mode) {
        if (mode == 4) {
            player.level = 18;
        } else if (mode == 7) {
            player.level = 19;
        } else if (mode == 8) {
            player.level = 20;
        } else if (mode == 9) {
            player.level = 21;
        } else if (mode == 10) {
            player.level = 22;
        } else {
            player.level = mode;
        }
    }
}
