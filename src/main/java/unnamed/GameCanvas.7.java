package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int lineHeight;
    public static boolean paused;
    public static Main game;
    public static boolean soundOn;
    public boolean dirty2;
    public static ObjectList bag;
    public static int gold;
    public static ScrollingText[] shopItems;
    public static ObjectList animNames;
    public static ItemInfo2 leftItem;
    public static ItemInfo2 rightItem;
    public static String[] confirmText;
    public boolean inEquipMode;
    public static byte listCursor;
    public static boolean isListActive;
    public static boolean isConfirming;
    public static boolean isSellConfirm;
    public static boolean hasTeam;
    public static byte subIndex;
    public byte buyQuantity;
    public byte actionCursor;
    public static byte screenMode;
    public static boolean hideCounts;
    public static int itemCount;
    public static ItemInfo2[] itemTemplates;
    public static int[] flags2;

    public final void drawItemPanel(Graphics g, int panelWidth) {
        drawFramedButton(g, 72, 16, 176, 213, 0xE7CC82, 0);
        // the grid scrolls once the cursor passes the third row
        int cursorRow;
        if ((cursorRow = listCursor / 5) < 2)
            cursorRow = 2;
        if (!isConfirming) {
            g.setClip(82, 36, 320, 75);

            for(int row = 0; row < 4; ++row) {
                for(int col = 0; col < 5; ++col) {
                    g.drawImage(getCachedImage(150), 82 + col * 30, 36 + row * 25 - (cursorRow - 2) * 25, 0);
                    if (row * 5 + col < animNames.size) {
                        if (this.inEquipMode) {
                            ItemInfo2 equip = (ItemInfo2) animNames.get(row * 5 + col);
                            g.drawImage(getCachedImage(itemIdsD[itemTemplates[equip.type].weight]), 82 + col * 30 + 1, 36 + row * 25 + 1 - (cursorRow - 2) * 25, 0);
                        } else if (row * 5 + col < itemCount) {
                            Item item = (Item) animNames.get(row * 5 + col);
                            g.drawImage(getCachedImage(itemIdsC[item.id]), 82 + col * 30 + 1, 36 + row * 25 + 1 - (cursorRow - 2) * 25, 0);
                            if (!hideCounts) {
                                drawNumber(g, getCachedImage(20), String.valueOf(item.cooldown), "0123456789/+", 82 + col * 30 + (18 - 6 * String.valueOf(item.cooldown).length()), 36 + row * 25 - (cursorRow - 2) * 25 + 9, 6, 9, 0, 0, String.valueOf(item.cooldown).length());
                            }
                        } else {
                            ItemInfo2 equip = (ItemInfo2) animNames.get(row * 5 + col);
                            g.drawImage(getCachedImage(itemIdsD[equip.weight]), 82 + col * 30 + 1, 36 + row * 25 + 1 - (cursorRow - 2) * 25, 0);
                        }
                    }
                }
            }

            g.setClip(0, 0, 320, 240);
            if (listCursor / 5 > 2)
                drawSelectionFrame(g, 82, 36 - (listCursor / 5 - 2) * 25, listCursor, 30, 25);
            else
                drawSelectionFrame(g, 82, 36, listCursor, 30, 25);

            drawFramedBox(g, 227, 26, 3, 70);
            g.setColor(0x543B1D);
            g.fillRect(228, 34 + (listCursor / 5 * 15), 7, 15);
        } else {
            int boxX = (320 - (font.stringWidth("购买数量") + 20)) / 2;
            drawImageFrame(g, getCachedImage(94), boxX, 36, font.stringWidth("购买数量") + 20, lineHeight + 9, 0xA39F87, 0);
            drawOutlinedText(g, "购买数量", boxX + 10, 41);
            drawNumber(g, getCachedImage(20), String.valueOf(this.buyQuantity), "0123456789/+", 152, 51 + lineHeight, 6, 9, 0, 0, String.valueOf(this.buyQuantity).length());
            if (listCursor < itemCount) {
                drawTile(g, 0, getCachedImage(157), boxX - 5, 51 + lineHeight, 0, 0, 5, 7);
                drawTile(g, 0, getCachedImage(157), boxX + 15 + font.stringWidth("购买数量"), 51 + lineHeight, 2, 0, 5, 7);
                Item item = (Item) animNames.get(listCursor);
                drawNumber(g, getCachedImage(20), String.valueOf(this.buyQuantity * item.price * 5), "0123456789/+", (320 - font.stringWidth("需要金钱：" + String.valueOf(this.buyQuantity * item.price * 5))) / 2 + font.stringWidth("需要金钱："), 91, 6, 9, 0, 0, String.valueOf(this.buyQuantity * item.price * 5).length());
                drawOutlinedText(g, "需要金钱：", (320 - font.stringWidth("需要金钱：" + String.valueOf(this.buyQuantity * item.price * 5))) / 2, 86);
            } else if (listCursor < animNames.size) {
                ItemInfo2 equip = (ItemInfo2) animNames.get(listCursor);
                drawNumber(g, getCachedImage(20), String.valueOf(this.buyQuantity * itemTemplates[equip.type].price * 5), "0123456789/+", (320 - font.stringWidth("需要金钱：" + String.valueOf(this.buyQuantity * itemTemplates[equip.type].price * 5))) / 2 + font.stringWidth("需要金钱："), 91, 6, 9, 0, 0, String.valueOf((this.buyQuantity * equip.price * 5)).length());
                drawOutlinedText(g, "需要金钱：", (320 - font.stringWidth("需要金钱：" + String.valueOf(this.buyQuantity * itemTemplates[equip.type].price * 5))) / 2, 86);
            }
        }

        g.setColor(0xA39F87);
        g.fillRect(80, 111, panelWidth - 16, 91);
        drawSmallText(g, "金币", 152, 205, 0xF);
        drawNumber(g, getCachedImage(20), String.valueOf(gold), "0123456789/+", 182, 206, 6, 9, 0, 0, String.valueOf(gold).length());
        Item item;
        if (listCursor < animNames.size) {
            if (this.inEquipMode) {
                ItemInfo2 equip = (ItemInfo2)animNames.get(listCursor);
                shopItems[0].drawScrolling(g, itemTemplates[equip.type].label, 80, 111, font, panelWidth - 16, 90 / lineHeight);
                switch(itemTemplates[equip.type].level) {
                case 0:
                    drawSmallText(g, "攻击", 80, 131, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemTemplates[equip.type].maxX), "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(itemTemplates[equip.type].maxX).length());
                    if (rightItem != null)
                        if (itemTemplates[equip.type].maxX > itemTemplates[rightItem.type].maxX)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else if (itemTemplates[equip.type].maxX == itemTemplates[rightItem.type].maxX)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].maxX > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].maxX == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    drawSmallText(g, "魔力", 80, 147, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemTemplates[equip.type].maxY), "0123456789/+", 120, 149, 6, 9, 0, 0, String.valueOf(itemTemplates[equip.type].maxY).length());
                    if (rightItem != null)
                        if (itemTemplates[equip.type].maxY > itemTemplates[rightItem.type].maxY)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else if (itemTemplates[equip.type].maxY == itemTemplates[rightItem.type].maxY)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].maxY > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].maxY == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    drawSmallText(g, "效果", 80, 163, 0);
                    drawSmallText(g, skillNames[itemTemplates[equip.type].category], 120, 163, 4);
                    break;
                case 1:
                    drawSmallText(g, "防御", 80, 131, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemTemplates[equip.type].minY), "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(itemTemplates[equip.type].minY).length());
                    if (leftItem != null)
                        if (itemTemplates[equip.type].minY > itemTemplates[leftItem.type].minY)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else if (itemTemplates[equip.type].minY == itemTemplates[leftItem.type].minY)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].minY > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].minY == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    drawSmallText(g, "生命", 80, 147, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemTemplates[equip.type].minX), "0123456789/+", 120, 149, 6, 9, 0, 0, String.valueOf(itemTemplates[equip.type].minX).length());
                    if (leftItem != null)
                        if (itemTemplates[equip.type].minX > itemTemplates[leftItem.type].minX)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else if (itemTemplates[equip.type].minX == itemTemplates[leftItem.type].minX)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].minX > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].minX == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    drawSmallText(g, "效果", 80, 163, 0);
                    drawSmallText(g, skillNames[itemTemplates[equip.type].category], 120, 163, 4);
                }
            } else if (listCursor < itemCount) {
                item = (Item) animNames.get(listCursor);
                g.drawString(item.name, 80, 111, 0);
                switch(item.type) {
                case 0:
                    drawSmallText(g, "回血", 80, 111 + lineHeight, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(item.value), "0123456789/+", 120, 111 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(item.value).length());
                    break;
                case 1:
                    drawSmallText(g, "成功率", 80, 111 + lineHeight, 0);
                    Object placeholder = null;
                    String rateText;
                    if (flags2[8] == 1) {
                        if (item.id != 7) {
                            rateText = item.iconPath + "+20";
                        } else
                            rateText = item.iconPath;

                        drawNumber(g, getCachedImage(20), rateText, "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, rateText.length());
                    } else if (flags2[8] == 2) {
                        if (item.id != 7) {
                            rateText = item.iconPath + "+40";
                        } else
                            rateText = item.iconPath;

                        drawNumber(g, getCachedImage(20), rateText, "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, rateText.length());
                    } else if (flags2[8] == 0)
                        drawNumber(g, getCachedImage(20), item.iconPath, "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, item.iconPath.length());
                    break;
                case 2:
                    shopItems[0].drawScrolling(g, item.description, 80, 111 + lineHeight, font, panelWidth - 16, 50 / lineHeight);
                    break;
                case 3:
                    drawSmallText(g, "回魔", 80, 111 + lineHeight, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(item.amount), "0123456789/+", 120, 111 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(item.amount).length());
                }
            } else if (listCursor < animNames.size) {
                ItemInfo2 equip = (ItemInfo2) animNames.get(listCursor);
                shopItems[0].drawScrolling(g, equip.label, 80, 111, font, panelWidth - 16, 90 / lineHeight);
                switch(itemTemplates[equip.type].level) {
                case 0:
                    drawSmallText(g, "攻击", 80, 131, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemTemplates[equip.type].maxX), "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(itemTemplates[equip.type].maxX).length());
                    if (rightItem != null)
                        if (itemTemplates[equip.type].maxX > itemTemplates[rightItem.type].maxX)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else if (itemTemplates[equip.type].maxX == itemTemplates[rightItem.type].maxX)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].maxX > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].maxX == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    drawSmallText(g, "魔力", 80, 147, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemTemplates[equip.type].maxY), "0123456789/+", 120, 149, 6, 9, 0, 0, String.valueOf(itemTemplates[equip.type].maxY).length());
                    if (rightItem != null)
                        if (itemTemplates[equip.type].maxY > itemTemplates[rightItem.type].maxY)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else if (itemTemplates[equip.type].maxY == itemTemplates[rightItem.type].maxY)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].maxY > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].maxY == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    drawSmallText(g, "效果", 80, 163, 0);
                    drawSmallText(g, skillNames[itemTemplates[equip.type].category], 120, 163, 4);
                    break;
                case 1:
                    drawSmallText(g, "防御", 80, 131, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemTemplates[equip.type].minY), "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(itemTemplates[equip.type].minY).length());
                    if (leftItem != null)
                        if (itemTemplates[equip.type].minY > itemTemplates[leftItem.type].minY)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else if (itemTemplates[equip.type].minY == itemTemplates[leftItem.type].minY)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].minY > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].minY == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    drawSmallText(g, "生命", 80, 147, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemTemplates[equip.type].minX), "0123456789/+", 120, 149, 6, 9, 0, 0, String.valueOf(itemTemplates[equip.type].minX).length());
                    if (leftItem != null)
                        if (itemTemplates[equip.type].minX > itemTemplates[leftItem.type].minX)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else if (itemTemplates[equip.type].minX == itemTemplates[leftItem.type].minX)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].minX > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemTemplates[equip.type].minX == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    drawSmallText(g, "效果", 80, 163, 0);
                    drawSmallText(g, skillNames[itemTemplates[equip.type].category], 120, 163, 4);
                }
            }
        }

        if (this.inEquipMode) {
            if (isListActive) {
                /*画光框*/
                drawImageFrame(g, getCachedImage(94), 82 + listCursor % 5 * 30 + 9, 36 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 55, 0xA39F87, 0);

                g.setColor(0xDEDAC3);/*画光标*/
                g.fillRect(87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                drawSmallText(g, "使用", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                drawSmallText(g, "卖出", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                drawSmallText(g, "取消", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + 30 - (cursorRow - 2) * 25, 13);
            }
        } else if (isListActive)
            if (listCursor < itemCount) {
                item = (Item) animNames.get(listCursor);
                if (item.type == 0) {
                    if (item.cooldown == 0) {
                        drawImageFrame(g, getCachedImage(94), 82 + listCursor % 5 * 30 + 9, 36 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else if (hasTeam) {
                        if (getActiveHero() != null) {
                            drawImageFrame(g, getCachedImage(94), 82 + listCursor % 5 * 30 + 9, 36 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 55, 40, 0xA39F87, 0);
                            g.setColor(0xDEDAC3);
                            g.fillRect(87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + subIndex * 15 - (cursorRow - 2) * 25, 45, 15);
                            drawSmallText(g, "李辞云", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                            drawSmallText(g, "队友", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                        } else {
                            drawImageFrame(g, getCachedImage(94), 82 + listCursor % 5 * 30 + 9, 36 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 55, 25, 0xA39F87, 0);
                            g.setColor(0xDEDAC3);
                            g.fillRect(87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + subIndex * 15 - (cursorRow - 2) * 25, 45, 15);
                            drawSmallText(g, "李辞云", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        }
                    } else {
                        drawImageFrame(g, getCachedImage(94), 82 + listCursor % 5 * 30 + 9, 36 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 55, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "使用", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "卖出", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25 + 30, 13);
                    }
                } else if (item.type == 1) {
                    if (screenMode != 28) {
                        drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        if (item.cooldown == 0)
                            drawSmallText(g, "买入", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        else
                            drawSmallText(g, "卖出", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else if (item.cooldown == 0) {
                        drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else {
                        drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "使用", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    }
                } else if (item.type == 2) {
                    if (paused) {
                        drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else if (flags2[1] == 1) {
                        drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else {
                        drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 25, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                    }
                } else if (item.type == 3) {
                    if (item.cooldown == 0) {
                        drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else if (hasTeam) {
                        if (getActiveHero() != null) {
                            drawImageFrame(g, getCachedImage(94), 82 + listCursor % 5 * 30 + 9, 36 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 55, 40, 0xA39F87, 0);
                            g.setColor(0xDEDAC3);
                            g.fillRect(87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + subIndex * 15 - (cursorRow - 2) * 25, 45, 15);
                            drawSmallText(g, "李辞云", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                            drawSmallText(g, "队友", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                        } else {
                            drawImageFrame(g, getCachedImage(94), 82 + listCursor % 5 * 30 + 9, 36 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 55, 25, 0xA39F87, 0);
                            g.setColor(0xDEDAC3);
                            g.fillRect(87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 + subIndex * 15 - (cursorRow - 2) * 25, 45, 15);
                            drawSmallText(g, "李辞云", 87 + listCursor % 5 * 30 + 9, 41 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        }
                    } else {
                        drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 55, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "使用", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "卖出", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 30 - (cursorRow - 2) * 25, 13);
                    }
                }
            } else if (listCursor < animNames.size) {
                animNames.get(listCursor);
                drawImageFrame(g, getCachedImage(94), 77 + listCursor % 5 * 30 + 9, 26 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 55, 0xA39F87, 0);
                g.setColor(0xDEDAC3);
                g.fillRect(82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + actionCursor * 15 - (cursorRow - 2) * 25, 30, 15);
                drawSmallText(g, "使用", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                drawSmallText(g, "卖出", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                drawSmallText(g, "取消", 82 + listCursor % 5 * 30 + 9, 31 + listCursor / 5 * 30 + 9 + 30 - (cursorRow - 2) * 25, 13);
            }

        if (isSellConfirm) {
            int boxHeight = lineHeight * (confirmText.length + 1) + 10;
            int boxTop = 120 - boxHeight / 2;
            drawImageFrame(g, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);

            for(int line = 0; line < confirmText.length; ++line) {
                int textX = 320 - font.stringWidth(confirmText[line]) >> 1;
                drawOutlinedText(g, confirmText[line], textX, boxTop + 5 + line * lineHeight);
            }

            drawHomeIcon(g, 2, boxTop + boxHeight - 3);
            drawRightIcon(g, 320, boxTop + boxHeight - 2);
        }
    }
}
