package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData{
	public static Main game;

	public boolean dirty;

	public boolean gameOver2;
	public static int frameCounter2;
	public static int coins;

	public static boolean dialogOpen;

	public boolean dirty2;

	public static boolean battleWon;
	public static boolean battleLost;

	public static BattleScreen activeMenu;
	public static Character player;
	public static ObjectList bag;
	public static ObjectList equipBag;
	public static ObjectList actorList;
	public static ObjectList labelStrings;
	public static int frameCounter;
	public static final int screenWidth;
	public static final int lineHeight;
	public static int gold;
	public static boolean fusionActive;
	public static final int panelHeight;
	public static final int dialogBoxY;
	public static final int dialogTextY;
	public static Unit2 bridePanel;
	public static boolean paused;

	public static boolean cutsceneActive;
	public int cursor;
	public static int flashTimer;
	public static boolean running;

	public static String[] menuItems;
	public static byte curMode;

	public static ItemInfo2 leftItem;
	public static ItemInfo2 rightItem;
	public static String[] confirmText;
	public int giftCost;
	public byte cursorPos;
	public boolean actionMode;
	public boolean goldPending;  // waiting for gold confirm
	public ObjectList altList;
	public ActorState leftHero;
	public static Unit2 avatarA;
	public static Unit2 avatarB;
	public ActorState playerB;
	public static Unit2 confirmDialog;
	public int blinkCounter;
	public static byte cursorIndex;  // 信息界面格子的光标
	public static boolean detailOpen;
	public byte actionCursor;
	public static byte lastSelected;
	public boolean statsHidden;
	public byte statIndex;
	public static byte confirmType;
	public static boolean confirmOpen3;
	public static Font smallFont;
	public static Font font = Font.getFont(0, 0, 8);
	public static int menuCursor;
	public int menuSize;
	public boolean saveDialogOpen;  // "save and overwrite?" popup
	public boolean exitDialogOpen;  // "return to main menu?" popup
	public static long frameStartTime;
	public static long frameRate;
	public static byte screenMode;
	public static int messageTimer;  // transition delay counter
	public boolean pauseRequested;
	public static ItemInfo2[] itemTemplates;  // Equipment template table
	public static Quest[] buffDefs;  // Buff table
	public static int currentSoundId;
	
    private void handleFusionInput()
    {
        if(confirmDialog != null)
            return;
        
        if(goldPending)
        {
            if(isKeyPressed(64))
            {
                goldPending = false;
                return;
            }
            if(isKeyPressed(176))
            {
                if(gold >= giftCost)
                {
                    confirmDialog = createSprite(120, 0, false);
                    confirmDialog.posX = 160;
                    confirmDialog.posY = 120;
                    addMoney(-giftCost, false);
                    goldPending = false;
                } else
                {
                    goldPending = false;
                    addMessage("金钱不足");
                }
                return;
            }
            return;
        }
        if(isKeyPressed(64))
        {
            if(actionMode && leftHero != null && playerB != null)
                actionMode = false;
            else
            {
                actionMode = false;
                leftHero = null;
                playerB = null;
                altList.clear();
                enterMode((byte)15, 2);
            }
            return;
        }
        if(isKeyPressed(513))
        {
            if(leftHero == null || playerB == null || !actionMode)
                cursorPos = cursorPos != 1 ? (byte)1 : (byte)0;
            return;
        }
        if(isKeyPressed(1026))
        {
            if(leftHero == null || playerB == null || !actionMode)
                cursorPos = cursorPos != 0 ? (byte)0 : (byte)1;
            return;
        }
        if(isKeyPressed(2056))
        {
            if(leftHero != null && playerB != null && !actionMode)
                actionMode = true;
            return;
        }
        if(isKeyPressed(176))
        {
            if(leftHero == null || playerB == null || !actionMode)
            {
                cursorIndex = 0;
                altList = filterEligibleHeroes(cursorPos, actorList);
                actionMode = true;
                enterMode((byte)17, 4);
            } else
            {
                goldPending = true;
            }
            return;
        }
        
    }
    
    private void mergeSelectedHeroes()
    {
        ActorState hero = fuseHeroes(leftHero, playerB);
        ActorBase merged = hero;
        applyPetBuffs(hero);
        for(int i = 0; i < actorList.size; i++)
            if(((ActorState)actorList.get(i)).equals(leftHero))
                actorList.removeAt(i);

        for(int i = 0; i < actorList.size; i++)
            if(((ActorState)actorList.get(i)).equals(playerB))
                actorList.removeAt(i);

        if((byte)randomInRange(0, 0, 100) < 50)
            merged.level = 0;
        else
            merged.level = 1;
        actorList.add(merged);
        avatarA = null;
        avatarB = null;
        leftHero = null;
        playerB = null;
        altList.clear();
        addMessage((new StringBuffer(String.valueOf(merged.title))).append("加入队伍").toString());
    }

    private ActorState fuseHeroes(ActorState a, ActorState b)
    {
        ActorState fused = new ActorState();
        int lowerScale = 0;
        if(a.scaleY == b.scaleY)
            lowerScale = b.scaleY;
        else
        if(a.scaleY > b.scaleY)
        {
            lowerScale = b.scaleY;
        } else
        {
            lowerScale = a.scaleY;
        }     
        if(a.scaleX == b.scaleX){
            if(a.level == 0)
                fused.copyFrom(a);
            else
                fused.copyFrom(b);
        }else if(a.scaleX > b.scaleX){
            fused.copyFrom(a);
        }else{
            fused.copyFrom(b);
        }
        
        if(a.scaleY == b.scaleY)
        {
            if(a.level == 0)
            {
                fused.scaleY = a.scaleY + 1;
                fused.items = a.items;
                SkillData j = (SkillData)b.items.get(randomInRange(0, 1, b.items.size));
                if(!containsItem(fused.items, j))
                    fused.items.add(j);
            } else
            {
                fused.scaleY = b.scaleY + 1;
                fused.items = b.items;
                SkillData j = (SkillData)a.items.get(randomInRange(0, 1, a.items.size));
                if(!containsItem(fused.items, j))
                    fused.items.add(j);
            }
        } else if(a.scaleY > b.scaleY)
        {
            fused.scaleY = a.scaleY + 1;
            fused.items = a.items;
            SkillData j = (SkillData)b.items.get(randomInRange(0, 1, b.items.size));
            if(!containsItem(fused.items, j))
                fused.items.add(j);
            lowerScale = b.scaleY;
        } else
        {
            fused.scaleY = b.scaleY + 1;
            fused.items = b.items;
            SkillData j = (SkillData)a.items.get(randomInRange(0, 1, a.items.size));
            if(!containsItem(fused.items, j))
                fused.items.add(j);
        }
        if(fused.scaleY > 5)
            fused.scaleY = 5;
        blinkCounter = fused.scaleY;
        fused.scaleX = (a.scaleX + b.scaleX) / 2;
        try
        {
            fused.stepCount = 0;
            fused.attack = rollStat(fused, 6, fused.id);
            fused.defense = rollStat(fused, 6, fused.title2);
            fused.maxHp = rollStat(fused, 6, fused.imagePath);
            fused.maxMp = rollStat(fused, 6, fused.soundPath);
            fused.price = rollStat(fused, 6, fused.category);
            fused.moveSpeed = fused.scaleX * 10;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        applyFusionBonus(lowerScale, fused);
        ObjectList buffPool = new ObjectList();
        for(int j = 0; j < a.buffs.size; j++)
            buffPool.add((Quest)a.buffs.get(j));

        for(int j = 0; j < b.buffs.size; j++)
            if(!containsItem(buffPool, (Quest)b.buffs.get(j)))
                buffPool.add((Quest)b.buffs.get(j));

        if(!containsItem(buffPool, buffDefs[lookupFusionType(a.rank, b.rank)]))
            buffPool.add(buffDefs[lookupFusionType(a.rank, b.rank)]);
        if(blinkCounter > 3)
            blinkCounter = 3;
        while(blinkCounter > 0)
        {
            if(!buffPool.isEmpty())
            {
                Quest buff = (Quest)buffPool.get(randomInRange(0, 0, buffPool.size));
                buffPool.remove(buff);
                if(!containsItem(fused.buffs, buff))
                    fused.buffs.add(buff);
            }
            blinkCounter--;
        }

        return fused;
    }

    private static void applyFusionBonus(int i, ActorState a)
    {
    	// the higher the scale of the lower rank hero, the better the bonus
    	if(i != 0)
    	{
    		a.gold = i;
    		a.maxHp = a.maxHp * (100 + 15 * (a.scaleY - 2) + (15 * i) / (a.scaleY - 1)) / 100;
    		a.maxMp = a.maxMp * (100 + 10 * (a.scaleY - 2) + (10 * i) / (a.scaleY - 1)) / 100;
    		a.attack = a.attack * (100 + 10 * (a.scaleY - 2) + (10 * i) / (a.scaleY - 1)) / 100;
    		a.defense = a.defense * (100 + 6 * (a.scaleY - 2) + (6 * i) / (a.scaleY - 1)) / 100;
    	}
    }

    private static ObjectList filterEligibleHeroes(int level, ObjectList fullList)
    {
        ObjectList filtered = new ObjectList();
        for(int i = 0; i < fullList.size; i++)
        {
        	ActorState hero;
            if((hero = (ActorState)fullList.get(i)).level == level && !hero.dead && hero.scaleY != 5)
                filtered.add(hero);
        }

        return filtered;
    }
    
    public final void handleBattleInput()
    {
    	if(actionMode && isKeyPressed(64))
    	{
	    	if(statsHidden)
	    	{
	    		statsHidden = false;
				detailOpen = false;
				statIndex = 0;
				actionCursor = 0;
	    		return;
	    	}
	    	if(detailOpen)
	    	{
	    		statsHidden = false;
				detailOpen = false;
				statIndex = 0;
				actionCursor = 0;
	    		return;
	    	}
	    	else
	    	{
	    		statsHidden = false;
				detailOpen = false;
				statIndex = 0;
				actionCursor = 0;
	    		screenMode = 39;
	    		return;
	    	}


    	}
    	if(statsHidden)
    	{
    		if(isKeyPressed(64))
    		{
    			statsHidden = false;
				detailOpen = false;
				statIndex = 0;
				actionCursor = 0;
    			return;
    		}
	    	if(isKeyPressed(513))
	    	{
		    	if(--statIndex < 0)
					statIndex = 2;
		    	return;
	    	}
	    	if(isKeyPressed(1026))
	    	{
	    		statIndex = (byte)((statIndex + 1) % 3);
	    		return;
	    	}
	    	
    	}
    	else if(detailOpen)
    	{
    		if(isKeyPressed(64))
    		{
    			statsHidden = false;
				detailOpen = false;
				statIndex = 0;
				actionCursor = 0;
    			return;
    		}
	    	if(isKeyPressed(260))
	    	{
	    		if(actionMode) {
			    	if(--actionCursor < 0)
						actionCursor = 2;
		    	} else {
			    	if(((ActorState)actorList.get(cursorIndex)).dead)
			    		{
					    	if(--actionCursor < 0)
								actionCursor = 2;
					    }else{
					    
					    	if(--actionCursor < 0)
								actionCursor = 3;
					    	}
				}
		    	return;
	    	}
	    	if(isKeyPressed(2056))
	    	{
	    		if(actionMode) {
	    			actionCursor = (byte)((actionCursor + 1) % 3);
	    		} else {
				if(((ActorState)actorList.get(cursorIndex)).dead)
					actionCursor = (byte)((actionCursor + 1) % 3);
		    	else
					actionCursor = (byte)((actionCursor + 1) % 4);
		    	}
	    		return;
	    	}
	    	if(isKeyPressed(176))
	    	{
	    		if(actionMode) {
	    			switch(actionCursor) {
	    				case 0:
	    					statsHidden = false;
							detailOpen = false;
							statIndex = 0;
							actionCursor = 0;
	    					if(cursorPos == 0)
	    					{
	    						leftHero = (ActorState) altList.get(cursorIndex);
	    						avatarA = createSprite(leftHero.cost, 0, false);
	    					}else{
	    						playerB = (ActorState) altList.get(cursorIndex);
	    						avatarB = createSprite(playerB.cost, 0, false);
	    					}
	    					
	    					screenMode = 39;
	    					break;
	    				case 1:
	    					statsHidden = true;
	    					statIndex = 0;
	    					break;
	    				case 2:
	    					if(((ActorState)actorList.get(cursorIndex)).kind == 0 || ((ActorState)actorList.get(cursorIndex)).kind == 1)
	    						showTip("该角色不能解雇");
	    					else
	    					{
	    						actorList.removeAt(cursorIndex);
	    						detailOpen = false;
	    					}
	    					break;
	    				case 3:
	    					detailOpen = false;
						break;
	    			}
	    		} else if(((ActorState) actorList.get(cursorIndex)).dead){
	    			switch(actionCursor)
					{
					case 0:
		    			if(screenMode == 28) {
		    				activeMenu.applyPendingEffects(1);
							for(int i = 0; i < actorList.size; i++)
								if(((ActorState)actorList.get(i)).dead)
									((ActorState)actorList.get(i)).dead = false;
							BattleScreen.pendingSwap = true;
		    			} else {
							for(int i = 0; i < actorList.size; i++)
								if(((ActorState)actorList.get(i)).dead)
									((ActorState)actorList.get(i)).dead = false;
		    			}
						lastSelected = -1;
						statsHidden = false;
						detailOpen = false;
						statIndex = 0;
						actionCursor = 0;
						break;
					case 1:
						statsHidden = true;
						statIndex = 0;
						break;
					case 2:
						detailOpen = false;
						break;
					}
	    		} else {
					switch(actionCursor)
					{
					case 0:
	    			if(screenMode == 28) {
	    				activeMenu.applyPendingEffects(1);
	    				if(((ActorState)actorList.get(cursorIndex)).hp > 0)
		    			{
							for(int i = 0; i < actorList.size; i++)
								if(((ActorState)actorList.get(i)).dead)
									((ActorState)actorList.get(i)).dead = false;
							((ActorState)actorList.get(cursorIndex)).dead = true;
							BattleScreen.pendingSwap = true;
				    		lastSelected = cursorIndex;
				    	} else {
									addMessage("血量不足无法出战。");
				    				}
	    			} else {
							for(int i = 0; i < actorList.size; i++)
								if(((ActorState)actorList.get(i)).dead)
									((ActorState)actorList.get(i)).dead = false;
							((ActorState)actorList.get(cursorIndex)).dead = true;
				    		lastSelected = cursorIndex;
	    			}
					statsHidden = false;
					detailOpen = false;
					statIndex = 0;
					actionCursor = 0;
					break;
					case 1:
						statsHidden = true;
						statIndex = 0;
						break;
					case 2:
						if(((ActorState)actorList.get(cursorIndex)).kind == 0 || ((ActorState)actorList.get(cursorIndex)).kind == 1)
							showTip("该角色不能解雇");
						else
						{
							actorList.removeAt(cursorIndex);
							detailOpen = false;
						}
						break;
					case 3:
						detailOpen = false;
						break;
					}
	    		}
	    		return;
	    	}
    	}
    	else if(confirmOpen3)
    	{
	    	if(isKeyPressed(64))
	    	{
	    		confirmOpen3 = false;
				return;
	    	}
	    	if(isKeyPressed(176))
			{
	    		if(gold >= 2500)
	    		{
	    			confirmType += 5;	    			
	    			gold -= 2500;
	    			confirmOpen3 = false;
	    		}else{
					addMessage("金钱不足");
				}
				return;
			}
    	} else {
	    	if(isKeyPressed(64))
	    	{
	    		if(screenMode != 28)
			{
				enterMode((byte) 15, 2);
	    		}
				return;
	    	}
	    	if(isKeyPressed(513))
	    	{
		    	if(--cursorIndex < (cursorIndex+1)/5*5)
					cursorIndex += 5;
		    	return;
	    	}
	    	if(isKeyPressed(1026))
	    	{
				cursorIndex = (byte)((cursorIndex + 1) % 5 + (cursorIndex/5*5));
				return;
	    	}
	    	if(isKeyPressed(260))
	    	{
		    	cursorIndex -= 5;
				if(cursorIndex < 0)
					cursorIndex += 45;
				return;
	    	}
	    	if(isKeyPressed(2056))
	    	{
	    		cursorIndex += 5;
				if(cursorIndex >= 45)
					cursorIndex -= 45;
				return;
	    	}
	    	if(isKeyPressed(176))
			{
	    		if(actionMode) {
	    			if(cursorIndex < altList.size)
	    			{
	    				detailOpen = true;
	    				actionCursor = 0;
	    			}
	    		}else{
					if(cursorIndex < actorList.size)
					{
						detailOpen = true;
						actionCursor = 0;
					}else{
						// an empty slot beyond the unlocked ones offers to unlock more
						if(confirmType != 45 && cursorIndex >= confirmType)
						{
							confirmOpen3 = true;
							confirmText = wrapText("队友格不够用？开启5个队友格，共需2500金币。使你获得更大空间。是否现在开启？", smallFont, 310, '~');
						}
					}
				}
				return;
			}

    	}
    }

    // Buff index granted for fusing two heroes of the given ranks, -1 if none
    private static int lookupFusionType(int a, int b)
    {
        int i = -1;
        if(a == 1 && b == 2)
            i = 4;
        else
        if(a == 1 && b == 3)
            i = 6;
        else
        if(a == 4 && b == 3)
            i = 7;
        else
        if(a == 2 && b == 3)
            i = 9;
        else
        if(a == 1 && b == 4)
            i = 8;
        else
        if(a == 2 && b == 4)
            i = 5;
        else
        if(b == 1 && a == 2)
            i = 4;
        else
        if(b == 1 && a == 3)
            i = 6;
        else
        if(b == 4 && a == 3)
            i = 7;
        else
        if(b == 2 && a == 3)
            i = 9;
        else
        if(b == 1 && a == 4)
            i = 8;
        else
        if(b == 2 && a == 4)
            i = 5;
        else
        if(a == 2 && b == 2)
            i = 1;
        else
        if(a == 4 && b == 4)
            i = 3;
        else
        if(a == 3 && b == 3)
            i = 2;
        else
        if(a == 1 && b == 1)
            i = 0;
        return i;
    }

    private static void updateSlotStats(ItemInfo2 oldItem, ItemInfo2 newItem)
    {
        int i = player.mp;
        int j = player.hp;
        if(oldItem != null)
        {
            if(oldItem.slot == 1)
            {
                player.defense -= itemTemplates[oldItem.templateIndex].defenseBonus;
                player.maxMp -= itemTemplates[oldItem.templateIndex].mpBonus;
            } else
            if(oldItem.slot == 0)
            {
                player.attack -= itemTemplates[oldItem.templateIndex].attackBonus;
                player.maxHp -= itemTemplates[oldItem.templateIndex].hpBonus;
            }
            for(int k = 0; k < bag.size; k++)
            {
                ItemInfo2 item = (ItemInfo2)bag.get(k);
                if(oldItem.uid == item.uid)
                    item.equipped = false;
            }
        }
        if(newItem != null)
        {
            if(newItem.slot == 1)
            {
                player.defense += itemTemplates[newItem.templateIndex].defenseBonus;
                player.maxMp += itemTemplates[newItem.templateIndex].mpBonus;
            } else
            if(newItem.slot == 0)
            {
                player.attack += itemTemplates[newItem.templateIndex].attackBonus;
                player.maxHp += itemTemplates[newItem.templateIndex].hpBonus;
            }
            for(int k = 0; k < bag.size; k++)
            {
                ItemInfo2 item = (ItemInfo2)bag.get(k);
                if(newItem.uid == item.uid)
                    item.equipped = true;
            }
        }
        if(i > player.maxMp)
            player.mp = player.maxMp;
        if(j > player.maxHp)
            player.hp = player.maxHp;
    }

    private void drawSaveMenu(Graphics g)
    {
    	drawColorPanel(g, 92, 16, 136, 206, 0xe7cc82, 0);
        drawImageFrame(g, null, 108, 61, 104, 120, 0xc2922e, 0);
        drawImageFrame(g, null, 110, 63, 100, 116, 0xc2922e, 0xe7cc82);

        drawTile(g, 0, getCachedImage(57), 196, 60, 0, 0, 17, 15);
        drawTile(g, 0, getCachedImage(57), 107, 167, 3, 0, 17, 15);
        g.drawImage(getCachedImage(35), 92, 16, 0);
        for(int i = 0; i < GameData.menuLabels.length; i++) 
		{
        	drawPanelWithCorners(g, getCachedImage(98), 119, 70 + i * 27, 80, 25, 0xf5eaac, 0xc2922e);
  
			if(menuCursor == i)
			{
				drawImageFrame(g, null, 123, 74 + i * 27, 72, 17, 0xCFD3C9, 0xc2922e);
				drawSmallText(g, GameData.menuLabels[i], (320 - 15 * GameData.menuLabels[i].length()) / 2 + 2, 77 + i * 27, 13);
			} else {
				drawSmallText(g, GameData.menuLabels[i], (320 - 15 * GameData.menuLabels[i].length()) / 2 + 2, 77 + i * 27, 16);
			}
		}
        if(saveDialogOpen)
        {
            drawImageFrame(g, null, 0, dialogBoxY, 320, panelHeight, 0xeae4ca, 0xfeff80);
            drawOutlinedText(g, "\u662F\u5426\u4FDD\u5B58\u5E76\u66FF\u6362\u539F\u6709\u5B58\u6863\uFF1F", (320 - smallFont.stringWidth("\u662F\u5426\u4FDD\u5B58\u5E76\u66FF\u6362\u539F\u6709\u5B58\u6863\uFF1F")) / 2, dialogTextY);
        }
        if(exitDialogOpen)
        {
            drawImageFrame(g, null, 0, dialogBoxY, 320, panelHeight, 0xeae4ca, 0xfeff80);
            drawOutlinedText(g, "\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355?", (320 - smallFont.stringWidth("\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355?")) / 2, dialogTextY);
        }
    }
    
    private static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
    	g.setClip(x, y, w, h);
    	g.drawImage(image, x - srcX, y - srcY, 0);
    	g.setClip(0, 0, 320, 240);
    }

    private void updateMenuInput()
    {
    	if(saveDialogOpen || exitDialogOpen)
    	{
	    	if(isKeyPressed(64))
	    	{
	    		saveDialogOpen = false;
				exitDialogOpen = false;
				return;
	    	}
	    	if(isKeyPressed(176))
			{
				if(exitDialogOpen)
				{
					player = null;
					leftItem = null;
					rightItem = null;
							battleWon = false;
							battleLost = false;
							fusionActive = false;
							curMode = 4;
							frameCounter = -1;
							exitDialogOpen = false;
							enterMode((byte) 4, 7);
							resetGame();
				}
				if(saveDialogOpen)
				{
					saveRecord();
					showTip("保存成功");
					saveDialogOpen = false;
					enterMode((byte) 10, 2);
					return;
				}
			}
    	} else {
	    	if(isKeyPressed(260))
	    	{
		    	if(--menuCursor < 0)
					menuCursor = menuSize - 1;
		    	return;
	    	}
	    	if(isKeyPressed(2056))
	    	{
	    		menuCursor = (byte)((menuCursor + 1) % menuSize);
	    		return;
	    	}
	    	if(isKeyPressed(176))
			{
				if(paused)
				{
					if(running)
					{
						switch(menuCursor)
						{
						case 0:
							saveDialogOpen = true;
							return;

						case 1:
							enterMode((byte) 7, 4);
							return;
						case 2:
							enterMode((byte) 6, 4);
							return;
						case 3:
							exitDialogOpen = true;
							return;
						}
					} else {
						switch(menuCursor)
						{
						case 0:
							saveDialogOpen = true;
							return;
						case 1:
							enterMode((byte) 6, 4);
							return;
						case 2:
							exitDialogOpen = true;
							return;
						}
					}
				} else {
					if(running)
					{
						switch(menuCursor)
						{
						case 0:
							saveDialogOpen = true;
							return;
						case 1:
							enterMode((byte) 30, 4);
							return;
						case 2:
							enterMode((byte) 7, 4);
							return;
						case 3:
							enterMode((byte) 6, 4);
							return;
						case 4:
							exitDialogOpen = true;
							return;
						}
					} else {
						switch(menuCursor)
						{
						case 0:
							saveDialogOpen = true;
							return;
						case 1:
							enterMode((byte) 30, 4);
							return;
						case 2:
							enterMode((byte) 6, 4);
							return;
						case 3:
							exitDialogOpen = true;
							return;
						}
					}
				}
				return;
			}
	    	if(isKeyPressed(64))
	    	{
				enterMode((byte) 10, 2);
	    		return;
	    	}
    	}
    }

    private void drawFlash(Graphics g)
    {
        messageTimer++;
        if(messageTimer > 60)
        {
            enterMode((byte)2, 6);
            return;
        }
        fillScreen(g, 0xff9000);
        if(messageTimer >= 30 && messageTimer >= 60)
            fillScreen(g, 0xffffff);
    }
    
    public final void run()
    {
        while(!gameOver2) 
        {
            try
            {
                updateKeyState();
                handleKeys();
                frameStartTime = System.currentTimeMillis();
                if(pauseRequested)
                {
                	updateTransition();
                    continue;
                }

                repaint();
                serviceRepaints();
                long l;
                // sleep for the rest of the frame to hold the frame rate
                if((l = System.currentTimeMillis() - frameStartTime) < 1000L / frameRate)
                    try
                    {
                        Thread.sleep(1000L / frameRate - l);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }
        }
        stopSound(currentSoundId, true);
        game.exit();
    }

}
