package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameData
{

    public static Font SMALL_FONT = Font.getFont(0, 0, 8);
    public static Font FONT;
    public static final int SMALL_LINE_HEIGHT;
    public static final int LINE_HEIGHT;
    public static boolean paused;
    public static Counters menu;
    public static Main game;
    public static int frameCounter2;
    public static int tickCount;
    public static boolean soundOn;
    public static boolean dialogOpen;
    public boolean dirty2;
    public static boolean inBattle;
    public static MapState player;
    public static HeroList bag;
    public static HeroList equipBag;
    public static int gold;
    public static ScrollingText[] shopItems;
    public static int fadeMode;
    public static Counters bridePanel;
    public static String labelText;
    public static byte curMode;
    public static HeroList animNames;
    public byte equipSlot;
    public static Equip leftItem;
    public static Equip rightItem;
    public static String[] confirmText;
    public int giftCost;
    public boolean inEquipMode;
    public static byte cursor3;
    public static byte listCursor;
    public static boolean isListActive;
    public static boolean isConfirming;
    public static boolean isSellConfirm;
    public static boolean hasTeam;
    public static byte subIndex;
    public byte buyQuantity;
    public byte cursorPos;
    public boolean actionMode;
    public boolean goldPending;
    public Enemy leftHero;
    public static Counters avatarA;
    public static Counters avatarB;
    public Enemy playerB;
    public static Counters confirmDialog;
    public byte actionCursor;
    public static byte screenMode;
    public static final int PANEL_HEIGHT;
    public static final int DIALOG_BOX_Y;
    public static final int DIALOG_TEXT_Y;
    public static boolean hideCounts;
    public static int itemCount;
    public static Equip[] itemTemplates;
    public static ItemList inventory;
    public static int[] flags2;

    private void drawWeddingScreen(Graphics g, int panelWidth)
    {
        drawFramedButton(g, 72, 16, 176, 208, 15191170, 0);
        drawImageFrame(g, getCachedImage(94), 80, 51, 70, 70, 10723207, 0);
        drawImageFrame(g, getCachedImage(94), 168, 51, 70, 70, 10723207, 0);
        drawSmallText(g, "等级", 82, 126, 13);
        drawSmallText(g, "等级", 192, 126, 13);
        drawTile(g, 0, getCachedImage(157), 97, 151, 0, 0, 5, 7);
        drawTile(g, 0, getCachedImage(157), 215, 151, 2, 0, 5, 7);
        g.drawImage(getCachedImage(150), 107, 146, 0);
        g.drawImage(getCachedImage(150), 192, 146, 0);

        if ((leftHero == null) || (playerB == null) || (!actionMode))
        {
            drawSelectionFrame(g, 107, 146, cursorPos, 85, 25);
        } else
        {
            g.setColor(16773120);
            g.fillRect(140, 170, 39, 18);
        }

        g.drawImage(getCachedImage(153), 135, 121, 0);
        g.setColor(16711680);
        g.fillRect(141, 171, 37, 16);
        g.drawImage(getCachedImage(158), 141, 171, 0);
        g.setColor(10723207);
        g.fillRect(80, 193, panelWidth - 16, LINE_HEIGHT);
        g.setClip(80, 193, panelWidth - 16, LINE_HEIGHT);
        shopItems[0].drawScrolling(g, "左右键选择队友,选择结婚生宝宝。", 82, 193, FONT, panelWidth - 16, LINE_HEIGHT / LINE_HEIGHT);
        g.setClip(0, 0, 320, 240);

        if (leftHero != null)
        {
            drawPortrait(g, leftHero.portrait, 100, 31, 0);
            g.drawImage(getCachedImage(itemIdsA[leftHero.iconIndex]), 108, 147, 0);
            avatarA.paint(g, 112, 102, true, false, false);
            drawNumber(g, getCachedImage(20), String.valueOf(leftHero.level), "0123456789/+", 117, 128, 6, 9, 0, 0, String.valueOf(leftHero.level).length());
        }

        if (playerB != null)
        {
            drawPortrait(g, playerB.portrait, 182, 31, 0);
            g.drawImage(getCachedImage(itemIdsA[playerB.iconIndex]), 193, 147, 0);
            avatarB.paint(g, 208, 102, false, false, false);
            drawNumber(g, getCachedImage(20), String.valueOf(playerB.level), "0123456789/+", 227, 128, 6, 9, 0, 0, String.valueOf(playerB.level).length());
        }

        if (confirmDialog != null)
        {
            confirmDialog.paint(g, confirmDialog.posX, confirmDialog.posY, false, false, false);
            confirmDialog.update();

            if (confirmDialog.finished)
            {
                try
                {
                    mergeSelectedHeroes();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    logMessage("结婚异常");
                }

                releaseFrameImages(confirmDialog.mode);
                saveRecord();
                confirmDialog = null;
            }
        }

        if (goldPending)
        {
            int depth = (leftHero.level + playerB.level) / 2 / 5 + 1;
            int tier = 0;

            if (leftHero.tier == playerB.tier)
            {
                tier = playerB.tier + 1;
            } else if (leftHero.tier < playerB.tier)
            {
                tier = playerB.tier + 1;
            } else
            {
                tier = leftHero.tier + 1;
            }

            int multiplier = 2;
            tier--;

            while (tier > 1)
            {
                multiplier *= 2;
                tier--;
            }

            // 婚礼费 = ((双方等级和)/2/5+1) × 2的(双方较大tier)次方，至少乘2
            this.giftCost = multiplier * depth;
            drawImageFrame(g, null, 0, DIALOG_BOX_Y, 320, PANEL_HEIGHT, 15393994, 16711552);
            drawOutlinedText(g, new StringBuffer("需要婚礼费:").append(giftCost).toString(), (320 - FONT.stringWidth("需要婚礼费:")) / 2, DIALOG_TEXT_Y);
        }
    }

    public static void drawFramedBox(Graphics g, int x, int y, int width, int height)
    {
        // 上下边框取自图片156的贴片，中间填充底色
        drawTile(g, 0, getCachedImage(156), x, y, 0, 0, 9, 6);

        g.setColor(10723207);
        g.fillRect(x + 3, y + 6, width, height);
        drawTile(g, 0, getCachedImage(156), x, y + height, 3, 0, 9, 6);
    }

    private void handleEquipKeys()
    {
        if (this.isKeyPressed(64))
        {
            inEquipMode = false;
            enterMode((byte) 15, 2);
            return;
        }

        if (this.isKeyPressed(513))
        {
            if (equipSlot == 1)
            {
                equipSlot = 0;
            } else
            {
                equipSlot = 1;
            }

            return;
        }

        if (this.isKeyPressed(1026))
        {
            if (equipSlot == 0)
            {
                equipSlot = 1;
            } else
            {
                equipSlot = 0;
            }

            return;
        }

        if (this.isKeyPressed(176))
        {
            animNames.clear();

            for (int idx = 0; idx < bag.size; idx++)
            {
                Equip equip = (Equip) bag.get(idx);

                if ((equip.slot == equipSlot) && !equip.equipped)
                {
                    animNames.add(equip);
                }
            }

            if (!animNames.isEmpty())
            {
                listCursor = 0;
                inEquipMode = true;
                screenMode = 19;
            } else
            {
                addMessage("无可用装备。");
            }

            return;
        }
    }

    public final void handleItemKeys()
    {
        if (this.isKeyPressed(64))
        {
            enterMode((byte) 15, 2);
            return;
        }

        if (this.isKeyPressed(513))
        {
            if (--cursor3 < 0)
            {
                cursor3 = 3;
            }

            return;
        }

        if (this.isKeyPressed(1026))
        {
            cursor3 = (byte) ((cursor3 + 1) % 4);
            return;
        }

        if (this.isKeyPressed(176))
        {
            if (cursor3 >= equipBag.size)
            {
                return;
            }

            Unit unit = (Unit) equipBag.get(cursor3);

            if (curMode != (byte) unit.width)
            {
                curMode = (byte) unit.width;

                for (int idx = 0; idx < equipBag.size; idx++)
                {
                    Unit other = (Unit) equipBag.get(idx);

                    if (other.alive)
                    {
                        other.alive = false;
                    }
                }

                unit.alive = true;
            } else
            {
                curMode = 4;
                unit.alive = false;
            }

            if (screenMode != 28)
            {
                if (curMode != menu.mode)
                {
                    Counters.reset();
                    updateActors();
                }
            }
        }
    }

    public final void handleMainKeys()
    {
        if (this.isKeyPressed(64))
        {
            if (isSellConfirm)
            {
                actionCursor = 0;
                isListActive = false;
                isSellConfirm = false;
            } else if (!isConfirming)
            {
                if (hideCounts)
                {
                    hideCounts = false;
                    finishStage();
                } else
                {
                    if (isListActive)
                    {
                        if (hasTeam)
                        {
                            hasTeam = false;
                            actionCursor = 0;
                            isListActive = false;
                            subIndex = 0;
                        } else
                        {
                            actionCursor = 0;
                            isListActive = false;
                        }
                    } else if (inEquipMode)
                    {
                        actionCursor = 0;
                        screenMode = 16;
                    } else
                    {
                        actionCursor = 0;
                        enterMode((byte) 15, 2);
                    }
                }
            } else
            {
                buyQuantity = 1;
                isConfirming = false;
            }
        } else if (this.isKeyPressed(513))
        {
            if (!isConfirming)
            {
                if (!isListActive)
                {
                    if (--listCursor < (listCursor + 1) / 5 * 5)
                    {
                        listCursor += 5;
                    }
                }
            } else if (listCursor < itemCount)
            {
                if (--buyQuantity < 1)
                {
                    buyQuantity = 9;
                }
            } else
            {
                buyQuantity = 1;
            }
        } else if (this.isKeyPressed(1026))
        {
            if (!isConfirming)
            {
                if (!isListActive)
                {
                    listCursor = (byte) ((listCursor + 1) % 5 + listCursor / 5 * 5);
                }
            } else if (listCursor < itemCount)
            {
                buyQuantity = (byte) ((buyQuantity + 1) % 10);

                if (buyQuantity == 0)
                {
                    buyQuantity = 1;
                }
            } else
            {
                buyQuantity = 1;
            }
        } else if (this.isKeyPressed(260))
        {
            if (!isConfirming)
            {
                if (isListActive)
                {
                    Item item;

                    if (inEquipMode)
                    {
                        if (--actionCursor < 0)
                        {
                            actionCursor = 2;
                        }
                    } else if (listCursor < itemCount)
                    {
                        item = (Item) animNames.get(listCursor);

                        if (hasTeam)
                        {
                            if (getActiveHero() != null)
                            {
                                if (--subIndex < 0)
                                {
                                    subIndex = 1;
                                }
                            }
                        } else if (item.type == 0)
                        {
                            if (item.cooldown == 0)
                            {
                                if (--actionCursor < 0)
                                {
                                    actionCursor = 1;
                                }
                            } else if (--actionCursor < 0)
                            {
                                actionCursor = 2;
                            }
                        } else if (item.type == 1)
                        {
                            if (screenMode != 28)
                            {
                                if (--actionCursor < 0)
                                {
                                    actionCursor = 1;
                                }
                            } else if (--actionCursor < 0)
                            {
                                actionCursor = 1;
                            }
                        } else if (item.type == 2)
                        {
                            if (paused)
                            {
                                if (--actionCursor < 0)
                                {
                                    actionCursor = 1;
                                }
                            } else if (flags2[1] == 1)
                            {
                                if (--actionCursor < 0)
                                {
                                    actionCursor = 1;
                                }
                            }
                        } else if (item.type == 3)
                        {
                            if (item.cooldown == 0)
                            {
                                if (--actionCursor < 0)
                                {
                                    actionCursor = 1;
                                }
                            } else if (--actionCursor < 0)
                            {
                                actionCursor = 2;
                            }
                        }
                    } else if (--actionCursor < 0)
                    {
                        actionCursor = 2;
                    }
                } else
                {
                    listCursor -= 5;

                    if (listCursor < 0)
                    {
                        listCursor += 20;
                    }
                }
            }
        } else if (this.isKeyPressed(2056))
        {
            if (!isConfirming)
            {
                if (isListActive)
                {
                    Item item;

                    if (inEquipMode)
                    {
                        actionCursor = (byte) ((actionCursor + 1) % 3);
                    } else if (listCursor < itemCount)
                    {
                        item = (Item) animNames.get(listCursor);

                        if (hasTeam)
                        {
                            if (getActiveHero() != null)
                            {
                                subIndex = (byte) ((subIndex + 1) % 2);
                            }
                        } else if (item.type == 0)
                        {
                            if (item.cooldown == 0)
                            {
                                actionCursor = (byte) ((actionCursor + 1) % 2);
                            } else
                            {
                                actionCursor = (byte) ((actionCursor + 1) % 3);
                            }
                        } else if (item.type == 1)
                        {
                            if (screenMode != 28)
                            {
                                actionCursor = (byte) ((actionCursor + 1) % 2);
                            } else
                            {
                                actionCursor = (byte) ((actionCursor + 1) % 2);
                            }
                        } else if (item.type == 2)
                        {
                            if (paused)
                            {
                                actionCursor = (byte) ((actionCursor + 1) % 2);
                            } else if (flags2[1] == 1)
                            {
                                actionCursor = (byte) ((actionCursor + 1) % 2);
                            }
                        } else if (item.type == 3)
                        {
                            if (item.cooldown == 0)
                            {
                                actionCursor = (byte) ((actionCursor + 1) % 2);
                            } else
                            {
                                actionCursor = (byte) ((actionCursor + 1) % 3);
                            }
                        }
                    } else
                    {
                        actionCursor = (byte) ((actionCursor + 1) % 3);
                    }
                } else
                {
                    listCursor += 5;

                    if (listCursor >= 20)
                    {
                        listCursor -= 20;
                    }
                }
            }
        } else if (this.isKeyPressed(176))
        {
            if (inEquipMode)
            {
                if (!isListActive)
                {
                    if (listCursor < animNames.size)
                    {
                        isListActive = true;
                        actionCursor = 0;
                    }
                } else
                {
                    switch (actionCursor)
                    {
                        case 0:

                            if (equipSlot == 1)
                            {
                                if (listCursor < animNames.size)
                                {
                                    for (int idx = 0; idx < bag.size; idx++)
                                    {
                                        Equip equip = (Equip) bag.get(idx);

                                        if ((leftItem != null) && (leftItem.id == equip.id))
                                        {
                                            equip.equipped = false;
                                            animNames.add(equip);
                                        }
                                    }

                                    updateSlotStats((Equip) animNames.get(listCursor), leftItem);
                                    leftItem = (Equip) animNames.get(listCursor);

                                    for (int idx = 0; idx < bag.size; idx++)
                                    {
                                        Equip equip = (Equip) bag.get(idx);

                                        if (leftItem.id == equip.id)
                                        {
                                            equip.equipped = true;
                                        }
                                    }

                                    animNames.removeAt(listCursor);
                                }
                            } else if ((equipSlot == 0) && (listCursor < animNames.size))
                            {
                                for (int idx = 0; idx < bag.size; idx++)
                                {
                                    Equip equip = (Equip) bag.get(idx);

                                    if ((rightItem != null) && (rightItem.id == equip.id))
                                    {
                                        equip.equipped = false;
                                        animNames.add(equip);
                                    }
                                }

                                updateSlotStats((Equip) animNames.get(listCursor), rightItem);
                                rightItem = (Equip) animNames.get(listCursor);

                                for (int idx = 0; idx < bag.size; idx++)
                                {
                                    Equip equip = (Equip) bag.get(idx);

                                    if (rightItem.id == equip.id)
                                    {
                                        equip.equipped = true;
                                    }
                                }

                                animNames.removeAt(listCursor);
                            }

                            break;
                        case 1:

                            if (!isSellConfirm)
                            {
                                isSellConfirm = true;
                                confirmText = wrapText(new StringBuffer("确认卖出？^卖出价：").append(itemTemplates[((Equip) animNames.get(listCursor)).type].price).toString(), FONT, 310, '^');
                            } else
                            {
                                addMoney(itemTemplates[((Equip) animNames.get(listCursor)).type].price, false);

                                for (int idx = 0; idx < bag.size; idx++)
                                {
                                    if (((Equip) bag.get(idx)).id == ((Equip) animNames.get(listCursor)).id)
                                    {
                                        bag.removeAt(idx);
                                    }
                                }

                                animNames.removeAt(listCursor);
                                isSellConfirm = false;
                            }

                            break;
                        case 2:
                            actionCursor = 0;
                            isListActive = false;
                            break;
                    }

                    if (!isSellConfirm)
                    {
                        isListActive = false;
                    }
                }
            } else if (!isConfirming)
            {
                if (hideCounts)
                {
                    buyQuantity = 1;
                    isConfirming = true;
                } else if (!isListActive)
                {
                    if (listCursor < animNames.size)
                    {
                        isListActive = true;
                        actionCursor = 0;
                    }
                } else
                {
                    if (listCursor < itemCount)
                    {
                        Item item;
                        item = (Item) animNames.get(listCursor);

                        if (item.type == 0)
                        {
                            if (item.cooldown == 0)
                            {
                                switch (actionCursor)
                                {
                                    case 0:
                                        isConfirming = true;
                                        buyQuantity = 1;
                                        break;
                                    case 1:
                                        actionCursor = 0;
                                        isListActive = false;
                                        break;
                                }
                            } else if (hasTeam)
                            {
                                for (int idx = 0; idx < inventory.count; idx++)
                                {
                                    Item owned = inventory.items[idx];

                                    if (owned.id == item.id)
                                    {
                                        owned.cooldown--;
                                    }
                                }

                                switch (subIndex)
                                {
                                    case 0:
                                        player.addHp(item.value);
                                        break;
                                    case 1:
                                        getActiveHero().addHp(item.value);
                                        break;
                                }

                                hasTeam = false;
                                actionCursor = 0;
                                isListActive = false;
                                subIndex = 0;
                            } else
                            {
                                switch (actionCursor)
                                {
                                    case 0:

                                        if (screenMode == 28)
                                        {
                                            battle.confirmFlag = true;
                                            battle.catchTarget = item;
                                        } else
                                        {
                                            hasTeam = true;
                                        }

                                        break;
                                    case 1:

                                        if (!isSellConfirm)
                                        {
                                            isSellConfirm = true;
                                            confirmText = wrapText(new StringBuffer("确认卖出？^卖出价：").append(item.price).toString(), FONT, 310, '^');
                                        } else
                                        {
                                            for (int idx = 0; idx < inventory.count; idx++)
                                            {
                                                Item owned = inventory.items[idx];

                                                if (owned.id == item.id)
                                                {
                                                    owned.cooldown--;
                                                }
                                            }

                                            addMoney(item.price, false);
                                            isSellConfirm = false;
                                        }

                                        break;
                                    case 2:
                                        actionCursor = 0;
                                        isListActive = false;
                                        break;
                                }
                            }
                        } else if (item.type == 1)
                        {
                            if (screenMode != 28)
                            {
                                switch (actionCursor)
                                {
                                    case 0:

                                        if (item.cooldown == 0)
                                        {
                                            isConfirming = true;
                                            buyQuantity = 1;
                                        } else if (!isSellConfirm)
                                        {
                                            isSellConfirm = true;
                                            confirmText = wrapText(new StringBuffer("确认卖出？^卖出价：").append(item.price).toString(), FONT, 310, '^');
                                        } else
                                        {
                                            for (int idx = 0; idx < inventory.count; idx++)
                                            {
                                                Item owned = inventory.items[idx];

                                                if (owned.id == item.id)
                                                {
                                                    owned.cooldown--;
                                                }
                                            }

                                            addMoney(item.price, false);
                                            isSellConfirm = false;
                                        }

                                        break;
                                    case 1:
                                        actionCursor = 0;
                                        isListActive = false;
                                        break;
                                }
                            } else if (item.cooldown == 0)
                            {
                                switch (actionCursor)
                                {
                                    case 0:
                                        isConfirming = true;
                                        buyQuantity = 1;
                                        break;
                                    case 1:
                                        actionCursor = 0;
                                        isListActive = false;
                                        break;
                                }
                            } else
                            {
                                switch (actionCursor)
                                {
                                    case 0:
                                        battle.itemChosen = true;
                                        break;
                                    case 1:
                                        actionCursor = 0;
                                        isListActive = false;
                                        break;
                                }
                            }
                        } else if (item.type == 2)
                        {
                            if (paused)
                            {
                                switch (actionCursor)
                                {
                                    case 0:
                                        isConfirming = true;
                                        buyQuantity = 1;
                                        break;
                                    case 1:
                                        actionCursor = 0;
                                        isListActive = false;
                                        break;
                                }
                            }
                        } else if (item.type == 3)
                        {
                            if (item.cooldown == 0)
                            {
                                switch (actionCursor)
                                {
                                    case 0:
                                        isConfirming = true;
                                        buyQuantity = 1;
                                        break;
                                    case 1:
                                        actionCursor = 0;
                                        isListActive = false;
                                        break;
                                }
                            } else if (hasTeam)
                            {
                                for (int idx = 0; idx < inventory.count; idx++)
                                {
                                    Item owned = inventory.items[idx];

                                    if (owned.id == item.id)
                                    {
                                        owned.cooldown--;
                                    }
                                }

                                switch (subIndex)
                                {
                                    case 0:
                                        player.addMp(item.amount);
                                        break;
                                    case 1:
                                        getActiveHero().addMp(item.amount);
                                        break;
                                }

                                hasTeam = false;
                                actionCursor = 0;
                                isListActive = false;
                                subIndex = 0;
                            } else
                            {
                                switch (actionCursor)
                                {
                                    case 0:

                                        if (screenMode == 28)
                                        {
                                            battle.confirmFlag = true;
                                            battle.catchTarget = item;
                                        } else
                                        {
                                            hasTeam = true;
                                        }

                                        break;
                                    case 1:

                                        if (!isSellConfirm)
                                        {
                                            isSellConfirm = true;
                                            confirmText = wrapText(new StringBuffer("确认卖出？^卖出价：").append(item.price).toString(), FONT, 310, '^');
                                        } else
                                        {
                                            for (int idx = 0; idx < inventory.count; idx++)
                                            {
                                                Item owned = inventory.items[idx];

                                                if (owned.id == item.id)
                                                {
                                                    owned.cooldown--;
                                                }
                                            }

                                            addMoney(item.price, false);
                                            isSellConfirm = false;
                                        }

                                        break;
                                    case 2:
                                        actionCursor = 0;
                                        isListActive = false;
                                        break;
                                }
                            }
                        }
                    } else if (listCursor < animNames.size)
                    {
                        Equip equip = (Equip) animNames.get(listCursor);

                        switch (actionCursor)
                        {
                            case 0:

                                if (equip.slot == 0)
                                {
                                    for (int idx = 0; idx < bag.size; idx++)
                                    {
                                        Equip owned = (Equip) bag.get(idx);

                                        if ((rightItem != null) && (rightItem.id == owned.id))
                                        {
                                            owned.equipped = false;
                                            animNames.add(owned);
                                        }
                                    }

                                    updateSlotStats(equip, rightItem);
                                    rightItem = equip;

                                    for (int idx = 0; idx < bag.size; idx++)
                                    {
                                        Equip owned = (Equip) bag.get(idx);

                                        if (rightItem.id == owned.id)
                                        {
                                            owned.equipped = true;
                                        }
                                    }

                                    animNames.removeAt(listCursor);
                                } else if (equip.slot == 1)
                                {
                                    for (int idx = 0; idx < bag.size; idx++)
                                    {
                                        Equip owned = (Equip) bag.get(idx);

                                        if ((leftItem != null) && (leftItem.id == owned.id))
                                        {
                                            owned.equipped = false;
                                            animNames.add(owned);
                                        }
                                    }

                                    updateSlotStats(equip, leftItem);
                                    leftItem = equip;

                                    for (int idx = 0; idx < bag.size; idx++)
                                    {
                                        Equip owned = (Equip) bag.get(idx);

                                        if (leftItem.id == owned.id)
                                        {
                                            owned.equipped = true;
                                        }
                                    }

                                    animNames.removeAt(listCursor);
                                }

                                break;
                            case 1:

                                if (!isSellConfirm)
                                {
                                    isSellConfirm = true;
                                    confirmText = wrapText(new StringBuffer("确认卖出？^卖出价：").append(itemTemplates[equip.type].price).toString(), FONT, 310, '^');
                                } else
                                {
                                    addMoney(itemTemplates[equip.type].price, false);

                                    for (int idx = 0; idx < bag.size; idx++)
                                    {
                                        if (((Equip) bag.get(idx)).id == ((Equip) animNames.get(listCursor)).id)
                                        {
                                            bag.removeAt(idx);
                                        }
                                    }

                                    animNames.removeAt(listCursor);
                                    isSellConfirm = false;
                                }

                                break;
                            case 2:
                                actionCursor = 0;
                                isListActive = false;
                                break;
                        }
                    }

                    if ((!hasTeam) && (!isSellConfirm))
                    {
                        isListActive = false;
                    }
                }
            } else
            {
                if (listCursor < itemCount)
                {
                    Item item = (Item) animNames.get(listCursor);

                    if (gold < (buyQuantity * item.price * 5))
                    {
                        addMessage("金钱不足");
                    } else if ((inventory.findById(item.id).cooldown + buyQuantity) > 999)
                    {
                        addMessage("已超出最大持有个数999,无法购买。");
                    } else
                    {
                        addItemCount(item.id, false, buyQuantity);
                        addMoney(-(buyQuantity * item.price * 5), false);
                    }
                } else if (listCursor < animNames.size)
                {
                    Equip equip = (Equip) animNames.get(listCursor);

                    if (gold < (buyQuantity * equip.price * 5))
                    {
                        addMessage("金钱不足");
                    } else
                    {
                        int idx = 0;

                        if (leftItem != null)
                        {
                            idx++;
                        }

                        if (rightItem != null)
                        {
                            idx++;
                        }

                        if ((inventory.count + bag.size - idx) < 20)
                        {
                            addItem(equip.type, true);
                            addMoney(-(buyQuantity * equip.price * 5), false);
                        } else
                        {
                            addMessage("已超出背包最大容量,无法购买。");
                        }
                    }
                }

                isConfirming = false;
            }
        }
    }

}
