package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
        implements Runnable, GameData {

    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int lineHeight;
    public static boolean paused;
    public static Unit2 menu;
    public static Main game;
    public static int coins;
    public static int gold;
    public static boolean confirmed;
    public static boolean soundOn;
    public boolean dirtyFlag;
    public static boolean battleWon;
    public static boolean battleLost;
    public static boolean inBattle;
    public static Unit2 bgSprite;
    public static PlayerCharacter player;
    public static ObjectList bag;
    public static ObjectList equipBag;
    public static ObjectList actorList;
    public static int frameCounter;
    public static int[] dataTable;
    public static int[] extraTable;
    public static int tickCount;
    public static Image shadowImage;
    public static Graphics screenGraphics;
    public static short[][] mapDb;
    public static short[][] descDb;
    public static boolean dialogOpen;
    public static boolean uiHidden;
    public static int cursorX;
    public static int cursorY;
    public static int partySize;
    public static int[] enemyIndexes;
    public static int[] enemyRounds;
    public static boolean fadeOut;
    public static byte nextState;
    public static boolean loadRequested;
    public static boolean levelUpFlag;
    public static boolean[] flags;
    public static int gold2;
    public Item[] npcList;
    public ItemInfo2[] rewardGoods;
    public static byte curMode;
    public static byte activeType;
    public static Unit2 hero;
    public static boolean confirmOpen;
    public static int experience;
    public static ObjectList animNames;
    public static Unit2 actor;
    public static boolean inputLocked;
    public byte equipSlot;
    public static byte listCursor;
    public static byte cursorIndex;
    public static final short[] flagTable;
    public static boolean canConfirm;
    public static boolean stopped;
    public static byte screenMode;
    public static boolean dialogActive;
    public static boolean blocked;
    public static boolean hidden2;
    public static final int panelHeight;
    public static final int dialogBoxY;
    public static final int dialogTextY;
    public static String pendingMessage;
    public static int itemCount;
    public static boolean menuOpen;
    public static ItemInfo2[] itemTemplates;
    public static ItemList inventory;
    public static Item[] itemDefs;
    public static DropRule[] ruleTable;
    public static int cameraX;
    public static int cameraY;
    public static int letterbox;
    public static boolean gameOver;
    public static Unit2[] actors;
    public static Unit2[] visibleActors;
    public static int visibleCount;
    public static int activeSpriteCount;
    public static int freeIndex;
    public static int pendingAdds;
    public static int[] flags2;

    private void paintWorld(Graphics g) {
        fillScreen(g, 0xFFFFFF);
        for (int i = 0; i < activeSpriteCount; i++) {
            Unit2 obj = actors[i];
            if (obj.hasFlag(64))
                removeSprite(obj.index);
        }
        
        sortSprites(visibleActors, visibleCount);

        updateScroll(false);
        paintMap(g);
        if (!battleWon) {
        	for (int i = 0; i < visibleCount; i++) {
        		if (visibleActors[i].sprite!=null) {
        	        visibleActors[i].draw(g);
        	    } else log(visibleActors[i].kind+"精灵图片为空");
            }
        } else {
        	for (int i = 0; i < visibleCount; i++) {
        		if (visibleActors[i].kind!=6) {
	        		if (visibleActors[i].sprite!=null) {
	        	        visibleActors[i].draw(g);
	        	    } else log(visibleActors[i].kind+"精灵图片为空");
        		}
            }
        }
        if (inputLocked) {
            if (actor != null && moveActorToTarget()) {
                inputLocked = false;
            }
        }
        if (battleWon) {
        	for (int i = 0; i < visibleCount; i++) {
        		if (visibleActors[i].kind==6) {
	        		if (visibleActors[i].sprite!=null) {
	        	        visibleActors[i].draw(g);
	        	    } else log(visibleActors[i].kind+"精灵图片为空");
        		}
            }
        }
        
        if (canConfirm || gameOver) {
        } else {
            if (screenMode == 10) {
            	drawCenterIcon(g, 0, 240);
            }
        }

        if (!canConfirm && !hidden2 && !menuOpen && !dialogActive && !gameOver && !uiHidden && !inputLocked && !stopped) {
        	if (cursorX!= -1 && cursorY!= -1) {
	        	if((cursorX>cameraX && cursorX<cameraX+320 && cursorY>cameraY && cursorY<cameraY+240)) {
	        		int facing = directionToward(cursorX, cursorY, menu);
	        		if (bgSprite.getLevel() != facing) {
	        			bgSprite.setAction(facing, true);
	        		}
	        		if (Math.abs(menu.posY - cursorY) >= 50 || Math.abs(menu.posX - cursorX) >= 50) {
	        			bgSprite.paint(g, (cursorX - cameraX), (cursorY - cameraY),false,false,false);
	        		}
	        	    bgSprite.update();
	        	}else{
	        		// Cursor is off screen: pin the pointer to the screen edge facing it.
	        		int facing = directionToward(cursorX, cursorY, menu);
	        		int offset = 0;
	        		int vectorX = 0;
	        		int vectorY = 0;
	        		int screenCenterX = Math.abs(cameraX + 160);
	        		int screenCenterY = Math.abs(cameraY + 120);
	        		if (bgSprite.getLevel() != facing) {
	        			bgSprite.setAction(facing, true);
	        		}
	        	    switch(offscreenSide(cursorX, cursorY, screenCenterX, screenCenterY)) {
	        	    case 0:
	        	        if(cursorX - screenCenterX != 0) {
	        	            offset = 120 * (cursorX - screenCenterX) / (screenCenterY - cursorY);
	        	        }

	        	        if(offset < -160) {
	        	            offset = -160;
	        	        }

	        	        if(offset > 160) {
	        	            offset = 160;
	        	        }

	        	        bgSprite.paint(g, 160 + offset, 15, false, false, false);
	        	        break;
	        	    case 1:
	        	        if(cursorX - screenCenterX != 0) {
	        	            offset = -120 * (cursorX - screenCenterX) / (screenCenterY - cursorY);
	        	        }

	        	        if(offset < -160) {
	        	            offset = -160;
	        	        }

	        	        if(offset > 160) {
	        	            offset = 160;
	        	        }

	        	        bgSprite.paint(g, 160 + offset, 225, false, false, false);
	        	        break;
	        	    case 2:
	        	        if(cursorX - screenCenterX != 0) {
	        	            offset = -160 * (screenCenterY - cursorY) / (cursorX - screenCenterX);
	        	        }

	        	        if(offset > 120) {
	        	            offset = 120;
	        	        }

	        	        if(offset < -120) {
	        	            offset = -120;
	        	        }

	        	        bgSprite.paint(g, 15, 120 - offset, false, false, false);
	        	        break;
	        	    case 3:
	        	        if(cursorX - screenCenterX != 0) {
	        	            offset = 160 * (screenCenterY - cursorY) / (cursorX - screenCenterX);
	        	        }

	        	        if(offset > 120) {
	        	            offset = 120;
	        	        }

	        	        if(offset < -120) {
	        	            offset = -120;
	        	        }

	        	        bgSprite.paint(g, 305, 120 - offset, false, false, false);
	        	        break;
	        	    default:
	        	        break;
	        	    }
	        	    bgSprite.update();
	        	}
        	}
        }
        g.setColor(0);
        g.fillRect(0, 0, 320, letterbox);
        g.fillRect(0, 240 - letterbox, 320, letterbox);
        if (hero!=null) {
        	hero.paint(g, hero.posX - cameraX, hero.posY - cameraY,false,false,false);
        	hero.update();
        	if (hero.getLevel()<4) {
        		if (hero.finished) {
        			hero.setAction(hero.getLevel()+4, true);
        		}
        	} else {
        		if (hero.finished) {
        			if (hero.getLevel()==8) {
        				nextState=0;
        		        loadRequested=true;
        			}
        			for (int i = 0; i < inventory.count; i++) {
        				Item part;
        	            if ((part = inventory.items[i]).id == 8) {
        	                part.cooldown--;
        	                if (part.cooldown < 0) {
        	                	part.cooldown = 0;
        	                }
        	            }
        	        }
        			releaseFrameImages(hero.kind);
        			hero=null;
        		}
        	}
        }
    }

    private static int totalExpGain() {
        int total = 0;
        for (int j = 0; j < partySize; j++) {
            total += ((enemyRounds[j] / 2) + 5);
        }
        if (flags2[4] == 1) {
            total = total * 2;
        }
        return total;
    }

    public static ActorState getActiveHero() {
        for (int i = 0; i < actorList.size; i++) {
            ActorState hero = (ActorState) actorList.get(i);
            if (hero.dead) {
                return hero;
            }
        }
        return null;
    }

    public static int hasEffect9(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 9) {
                    return 9;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect3(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 3) {
                    return 3;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect5(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 5) {
                    return 5;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect7(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 7) {
                    return 7;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect6(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 6) {
                    return 6;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect8(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 8) {
                    return 8;
                }
            }
            return -1;
        }
        return -1;
    }

    private static void settleBattleRewards() {
    	gold2 = 0;
    	boolean[] flag = new boolean[3];
    	flags=flag;
        if (player != null) {
            if (player.mp > 0 && player.level < 99) {
                player.gold += totalExpGain();
            }
            while (player.gold >= player.maxLevel) {
                player.gold -= player.maxLevel;
                grantLevels(0, 1);
                levelUpFlag = true;
                flag[0]=true;
            }
        }
        if (getActiveHero() != null) {
            if (getActiveHero().level < 99) {
                getActiveHero().stepCount += totalExpGain();
            }
            while (getActiveHero().stepCount >= getActiveHero().moveSpeed) {
                getActiveHero().stepCount -= getActiveHero().moveSpeed;
                grantLevels(1, 1);
                levelUpFlag = true;
                flag[1]=true;
            }
        }
        if (findActiveSprite() != null) {
            if (findActiveSprite().level < 5) {
                if (flags2[4] == 1) {
                    findActiveSprite().star += (partySize * 2);
                } else {
                    findActiveSprite().star += partySize;
                }
            }
            if (findActiveSprite().star >= findActiveSprite().ttl) {
                findActiveSprite().star -= findActiveSprite().ttl;
                grantLevels(2, 1);
                levelUpFlag = true;
                flag[2]=true;
            }
        }
        gold2 += ((enemyRounds[0] / 5) + 5);
        addMoney(gold2, false);
        nextState = 0;
        loadRequested = true;
    }

    public static boolean isRuleOn(int posX) {
        boolean result = false;
        for (int i = 0; i < ruleTable.length; i++) {
            if (ruleTable[i].kind == posX) {
                if (ruleTable[i].level == 0) {
                    return true;
                } else if (ruleTable[i].level == 1) {
                    return false;
                }
            }
        }
        if (ruleTable[0].level == 0) {
            result = true;
        } else if (ruleTable[0].level == 1) {
            result = false;
        }
        return result;
    }

    public static Item pickMonster(int posX) {
        for (int i = 0; i < ruleTable.length; i++) {
            if (ruleTable[i].kind == posX) {
                String[] result = wrapText(ruleTable[i].label,
                    font, font.stringWidth("00"), ',');
                int randomPick = randomInRange(0,
                    0, result.length);
                int picked = Integer.parseInt(result[randomPick]);
                if (ruleTable[i].level == 0) {
                    if (itemDefs[picked].rarity <= player.level) {
                        return itemDefs[picked];
                    } else return itemDefs[ruleTable[i].flags];
                }
            }
        }
        String[] result = wrapText(ruleTable[0].label,
            font, font.stringWidth("00"), ',');
        int randomPick = randomInRange(0,
            0, result.length);
        int picked = Integer.parseInt(result[randomPick]);
        if (ruleTable[0].level == 0) {
            if (itemDefs[picked].rarity <= player.level) {
                return itemDefs[picked];
            } else return itemDefs[ruleTable[0].flags];
        }
        return null;
    }

    public static ItemInfo2 pickGoods(int posX) {
        for (int i = 0; i < ruleTable.length; i++) {
            if (ruleTable[i].kind == posX) {
                String[] result = wrapText(ruleTable[i].label,
                    font, font.stringWidth("00"), ',');
                int randomPick = randomInRange(0,
                    0, result.length);
                int picked = Integer.parseInt(result[randomPick]);
                if (ruleTable[i].level == 0) {
                } else
                    if (ruleTable[i].level == 1) {
                    if (itemTemplates[picked].slot <= player.level) {
                        return itemTemplates[picked];
                    } else return itemTemplates[ruleTable[i].flags];
                }
            }
        }
        String[] result = wrapText(ruleTable[0].label,
            font, font.stringWidth("00"), ',');
        int randomPick = randomInRange(0,
            0, result.length);
        int picked = Integer.parseInt(result[randomPick]);
        if (ruleTable[0].level == 0) {
        } else
            if (ruleTable[0].level == 1) {
            if (itemTemplates[picked].slot <= player.level) {
                return itemTemplates[picked];
            } else return itemTemplates[ruleTable[0].flags];
        }
        return null;
    }

    private void updateRewardPhase() {
        if (isKeyPressed(176)) {
            switch (nextState) {
                case 0:
                    npcList = new Item[partySize];
                    rewardGoods = new ItemInfo2[partySize];
                    int posX = randomInRange(0,
                        0, partySize);
                    int random = randomInRange(0,
                        0, 100);
                    if (random < 15) {
                        if (isRuleOn(enemyIndexes[posX])) {
                            npcList[posX] = pickMonster(enemyIndexes[posX]);
                            addItemCount(npcList[posX].id, false, 1);
                        } else {
                            rewardGoods[posX] = pickGoods(enemyIndexes[posX]);
                            addItem(rewardGoods[posX].type, false);
                        }
                    }
                    nextState = 1;
                    break;
                case 1:
                    if (!levelUpFlag) {
                        fadeOut = false;
                        loadRequested = false;
                    } else {
                        nextState = 2;
                        levelUpFlag = false;
                    }
                    break;
                case 2:
                    fadeOut = false;
                    loadRequested = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void drawRewardText(Graphics g, int posX, int posY) {
        g.setColor(0x333333);
        posX = posX + 5;
        posY = posY + 23;
        switch (nextState) {
            case 0:
                if (player != null && player.mp > 0) {
                    if (player.level < 99) {
                        drawOutlinedText(g, player.name + "：+" + totalExpGain() + "经验",
                            posX, posY + 0);
                    } else {
                        drawOutlinedText(g, player.name + "已到达最大等级",
                            posX, posY + 0);
                    }
                }
                if (getActiveHero() != null) {
                    if (getActiveHero().level < 99) {
                        drawOutlinedText(g, getActiveHero().name + "：+" + totalExpGain() + "经验",
                            posX, posY + 30);
                    } else {
                        drawOutlinedText(g, getActiveHero().name + "已到达最大等级",
                            posX, posY + 30);
                    }
                }
                if (findActiveSprite() != null) {
                    if (findActiveSprite().level < 5) {
                        if (flags2[4] == 1) {
                            drawOutlinedText(g, findActiveSprite().title + "：+" + (partySize * 2) + "经验",
                                posX, posY + 60);
                        } else {
                            drawOutlinedText(g, findActiveSprite().title + "：+" + partySize + "经验",
                                posX, posY + 60);
                        }
                    } else {
                        drawOutlinedText(g, findActiveSprite().title + "已到达最大等级",
                            posX, posY + 60);
                    }
                }
                break;
            case 1:
                int j = 0;
                for (int i = 0; i < npcList.length; i++) {
                    if (npcList[i] != null) {
                        drawOutlinedText(g, "获得", posX, posY + (j * 30));
                        drawOutlinedText(g, npcList[i].name, posX + font.stringWidth("获得"), posY + (j * 30));
                        j++;
                    }
                }
                for (int i = 0; i < rewardGoods.length; i++) {
                    if (rewardGoods[i] != null) {
                        drawOutlinedText(g, "获得", posX, posY + (j * 30));
                        drawOutlinedText(g, rewardGoods[i].label, posX + font.stringWidth("获得"), posY + (j * 30));
                        j++;
                    }
                }
                drawOutlinedText(g, "金钱", posX, posY + (j * 30));
                drawOutlinedText(g, gold2 + "", posX + font.stringWidth("金钱"), posY + (j * 30));
                break;
            case 2:
                if (player != null && player.mp > 0) {
                    if (flags[0]) {
                        drawOutlinedText(g, player.name + "升级到" + player.level, posX, posY + 0);
                    }
                }
                if (getActiveHero() != null) {
                    if (flags[1]) {
                        drawOutlinedText(g, getActiveHero().name + "升级到" + getActiveHero().level, posX, posY + 30);
                    }
                }
                if (findActiveSprite() != null) {
                    if (flags[2]) {
                        drawOutlinedText(g, findActiveSprite().title + "升级到" + findActiveSprite().level, posX, posY + 60);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void updateActors() {
        if (pendingAdds > 0) {
            for (int i = 0; i < pendingAdds; i++) {
                int s = i + activeSpriteCount;
                swapSprites(actors, s, freeIndex);
                actors[s].index = s;
                actors[freeIndex].reset2();
                addVisibleSprite(s);
                freeIndex++;
            }
            activeSpriteCount += pendingAdds;
            pendingAdds = 0;
        }
        for (int i = 0; i < activeSpriteCount; i++) {
            if (actors[i].kind==2 && actors[i].getLevel()==2) {
                if (actors[i] != null) {
	            	try {
	                    if (actors[i].index != -1) {
	                    	actors[i].update2();
	                    }
	                } catch (Exception e) {
	                }
                }
            }
        }
        if (battleWon && battleLost) {
            for (int i = 0; i < activeSpriteCount; i++) {
                if (actors[i].kind == curMode) {
                    activeType = (byte) actors[i].kind;
                    actors[i].setFlag(8, true);
                    actors[i].setFlag(16, true);
                }
                if (actors[i].kind==6) {
                	actors[i].copyFrom(menu);
                	actors[i].setFlag(8, false);
                    actors[i].setFlag(16, false);
                    actors[i].setAction(menu.getLevel(), true);
                    if (!canConfirm) {
                        setFocus(actors[i], true);
                    }
                    menu = actors[i];
                }
            }
            battleLost = false;
        }
        if (battleLost && !battleWon) {
        	for (int i = 0; i < activeSpriteCount; i++) {
                if (actors[i].kind == curMode) {
                	if (actors[i].kind==curMode) {
                		actors[i].setFlag(8, false);
                        actors[i].setFlag(16, false);
                        actors[i].copyFrom(findActorByType(6));
                        if (findActorByType(6).getLevel()<4) {
                        	actors[i].setAction(findActorByType(6).getLevel(), true);
                        } else {
                            actors[i].setAction(findActorByType(6).getLevel()%4, true);
                        }
                	}
                	if (actors[i].kind == curMode) {
                		menu = actors[i];
                	}
                }
            }
        	for (int i = 0; i < activeSpriteCount; i++) {
        		if (actors[i].kind==6) {
                    actors[i].setFlag(8, true);
                    actors[i].setFlag(16, true);
                }
            }
        	if (!canConfirm) {
                setFocus(menu, true);
            }
            battleLost = false;
        }
        if (inBattle) {
        	for (int i = 0; i < activeSpriteCount; i++) {
        		if (actors[i].kind == menu.kind) {
                    actors[i].setFlag(8, true);
                    actors[i].setFlag(16, true);
                    if (actors[i].kind!=4) {
                    	releaseFrameImages(actors[i].kind);
                    }
                }
            }
        	for (int i = 0; i < activeSpriteCount; i++) {
                if (actors[i].kind == curMode) {
                	if (actors[i].kind==curMode) {
                		actors[i].setFlag(8, false);
                        actors[i].setFlag(16, false);
                        actors[i].copyFrom(menu);
                        actors[i].setAction(menu.getLevel(), true);
                	}
                	if (actors[i].kind == curMode) {
                		menu = actors[i];
                	}
                }
            }
        	
            if (!canConfirm) {
                setFocus(menu, true);
            }
            inBattle = false;
        }
        for (int i = 0; i < activeSpriteCount; i++) {
        	if (actors[i] != null) {
	        	try {
	                if (actors[i].index != -1) {
	                	actors[i].update2();
	                }
	            } catch (Exception e) {
	            }
            }
        }
    }
    
    public static Unit2 findActorByType(int value){
    	Unit2 unit2=null;
    	for (int i = 0; i < actors.length; i++) {
    		if (actors[i].kind==value) {
    			unit2=actors[i];
    		}
		}
		return unit2;
    }

    private void handleMenuInput() {
        if (blocked||gameOver||canConfirm) {
            return;
        }
        if (loadRequested) {
            updateRewardPhase();
            return;
        }
        if (isKeyPressed(64)) {
            enterMode((byte) 25, 4);
            resetKeyState();
            return;
        }
        if (!canConfirm) {
            if (isKeyPressed(32)) {
                experience = 0;
                enterMode((byte) 15, 4);
                return;
            }
            if (isKeyPressed(65536)) {
                if (pendingMessage != null) {
                    openDialog("任务提示", pendingMessage, 0);
                }
            }
        }
    }

    private static void enableSaveConfirm() {
        confirmOpen = true;
    }

    private static void disableSaveConfirm() {
        confirmOpen = false;
    }
    
    private static void drawSaveDialog(Graphics graphics){
    	drawImageFrame(graphics, null, 0, dialogBoxY, 320, panelHeight, 0xEAE4CA, 0xFEFF80);
		drawOutlinedText(graphics, "是否保存并替换原有存档？", (320 - font.stringWidth("是否保存并替换原有存档？")) >> 1, dialogTextY);
		drawHomeIcon(graphics, 0, 240);
	    drawRightIcon(graphics, 320, 240);
    }

    private static void handleSaveResult() {
    	if (isKeyPressed(176)) {
			saveRecord();
			disableSaveConfirm();
			showTip("保存成功");
		}else if (isKeyPressed(64)) {
			disableSaveConfirm();
		}
    }

    private void handleMenuAction(int selected) {
    	switch (selected) {
        case 0:
            equipSlot = 0;
            enterMode((byte) 16, 4);
            break;
        case 1:
            cursorIndex = 0;
            if (flagTable[30]>=1) {
            	enterMode((byte) 17, 4);
            }else {
            	addMessage("此功能稍后开启");
            }
            break;
        case 2:
        	if (flagTable[0]>=2) {
        		clearShop();
                enterMode((byte) 18, 4);
        	}else {
            	addMessage("此功能稍后开启");
            }
            break;
        case 3:
        	animNames.clear();
        	for (int i = 0; i < inventory.count; i++) {
                Item item = inventory.items[i];
                animNames.add(item);
            }
        	itemCount=inventory.count;
        	for (int i = 0; i < bag.size; i++) {
            	ItemInfo2 item;
                if (!(item = (ItemInfo2) bag.get(i)).stackable) {
                	animNames.add(item);
                }
            }
        	listCursor = 0;
        	enterMode((byte) 19, 4);
            break;
        case 4:
        	if (flagTable[0]>=22) {
        		enterMode((byte) 39, 4);
        	}else {
            	addMessage("此功能稍后开启");
            }
            break;
        default:
            break;
    	}
    }

    public static void clearShop() {
        for (int i = 0; i < equipBag.size; i++) {
            equipBag.get(i);
        }
    }
}
