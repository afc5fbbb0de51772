package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static Font font;

    public static int screenWidth, lineHeight;

    public static boolean gameRunning;

    public static Main game;

    public boolean dirty;

    public static int frameCounter2;

    public static int coins;

    public static boolean dialogOpen;

    public boolean dirty2;

    public static Character player;

    public static ObjectList actorList;

    public static int gold;

    public static ScrollingText[] shopItems;

    public static int fadeAlpha;

    public static boolean confirmed;

    public int cursor;

    public static byte curMode;

    public static int experience;

    public static int menuCount;

    public static Unit2 actor;

    public static int targetX, targetY;

    public byte equipSlot;

    public static ItemInfo2 leftItem, rightItem;

    public boolean actionMode;

    public static byte cursorIndex;

    public static boolean detailOpen;

    public byte actionCursor;

    public boolean statsHidden;

    public byte statIndex;

    public static byte confirmType;

    public static ItemInfo2[] itemTemplates;

    public static int[] flags2;

    private static void drawTitleMenu(Graphics g) {
        drawFramedButton(g, 92, 16, 136, 208, 15191170, 0);
        drawImageFrame(g, null, 108, 41, 104, 150, 12751406, 0);
        drawImageFrame(g, null, 110, 43, 100, 146, 12751406, 15191170);
        drawTile(g, 0, getCachedImage(57), 196, 40, 0, 0, 17, 15);
        drawTile(g, 0, getCachedImage(57), 107, 177, 3, 0, 17, 15);
        g.drawImage(getCachedImage(35), 92, 16, 0);
        for (int i = 0; i < categoryLabels.length; i++) {
            drawPanelWithCorners(g, getCachedImage(98), 119, 65 + i * 27, 80, 25, 16116396, 12751406);
            if (experience == i) {
                drawImageFrame(g, null, 123, 69 + i * 27, 72, 17, 13620169, 12751406);
                drawSmallText(g, categoryLabels[i], (320 - 15 * categoryLabels[i].length()) / 2 + 2, 71 + i * 27, 13);
            } else
                drawSmallText(g, categoryLabels[i], (320 - 15 * categoryLabels[i].length()) / 2 + 2, 71 + i * 27, 16);
        }
    }

    public static void drawSmallText(Graphics g, String s, int x, int y, int color) {
        for (int i = 0; i < s.length(); i++)
            try {
                FontRenderer.drawGlyph(getCharRow(s.substring(i, i + 1)), g, 12, x + i * 15 + 1, y, color);
                FontRenderer.drawGlyph(getCharRow(s.substring(i, i + 1)), g, 12, x + i * 15, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("\u5b57\u5e93\u4e2d\u627e\u4e0d\u5230\uff1a" + s.substring(i, i + 1));
            }
    }

    public static void drawLargeText(Graphics g, String s, int x, int y, int color) {
        for (int i = 0; i < s.length(); i++)
            try {
                FontRenderer.drawGlyph(getGlyphRow(s.substring(i, i + 1)), g, 16, x + i * 20 + 1, y, color);
                FontRenderer.drawGlyph(getGlyphRow(s.substring(i, i + 1)), g, 16, x + i * 20, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("\u5b57\u5e93\u4e2d\u627e\u4e0d\u5230\uff1a" + s.substring(i, i + 1));
            }
    }

    private static void drawScaledText(Graphics g, String s, int x, int y, int color, int charGap) {
        for (int i = 0; i < s.length(); i++)
            try {
                FontRenderer.drawGlyph(getGlyphRow(s.substring(i, i + 1)), g, 16, x + i * charGap + 1, y + 1, 13);
                FontRenderer.drawGlyph(getGlyphRow(s.substring(i, i + 1)), g, 16, x + i * charGap, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("\u5b57\u5e93\u4e2d\u627e\u4e0d\u5230\uff1a" + s.substring(i, i + 1));
            }
    }

    private void handleKeys2() {
        if (isKeyPressed(260)) {
            if (--experience < 0)
                experience = menuCount - 1;
        } else if (isKeyPressed(2056)) {
            experience = (byte) ((experience + 1) % menuCount);
        } else if (isKeyPressed(176)) {
            handleMenuAction(experience);
        } else if (isKeyPressed(64))
            enterMode((byte) 10, 2);
    }

    private static void resetCooldowns() {
        flags2[8] = 0;
    }

    private static boolean moveActorToTarget() {
        actor.updatePosition();
        switch (actor.stance) {
            case 2:
                if (actor.posY > targetY) {
                    actor.posY -= 4;
                    if (actor.posY < targetY) {
                        actor.posY = targetY;
                        actor.drawY = actor.posY;
                    }
                } else if (actor.posY < targetY) {
                    actor.posY += 4;
                    if (actor.posY > targetY) {
                        actor.posY = targetY;
                        actor.drawY = actor.posY;
                    }
                }
                if (actor.posX < targetX)
                    actor.posX = targetX;
                break;
            case 3:
                if (actor.posY > targetY) {
                    actor.posY -= 4;
                    if (actor.posY < targetY) {
                        actor.posY = targetY;
                        actor.drawY = actor.posY;
                    }
                } else if (actor.posY < targetY) {
                    actor.posY += 4;
                    if (actor.posY > targetY) {
                        actor.posY = targetY;
                        actor.drawY = actor.posY;
                    }
                }
                if (actor.posX > targetX)
                    actor.posX = targetX;
                break;
            case 0:
                if (actor.posX > targetX) {
                    actor.posX -= 4;
                    if (actor.posX < targetX)
                        actor.posX = targetX;
                } else if (actor.posX < targetX) {
                    actor.posX += 4;
                    if (actor.posX > targetX)
                        actor.posX = targetX;
                }
                if (actor.posY < targetY) {
                    actor.posY = targetY;
                    actor.drawY = actor.posY;
                }
                break;
            case 1:
                if (actor.posX > targetX) {
                    actor.posX -= 4;
                    if (actor.posX < targetX)
                        actor.posX = targetX;
                } else if (actor.posX < targetX) {
                    actor.posX += 4;
                    if (actor.posX > targetX)
                        actor.posX = targetX;
                }
                if (actor.posY > targetY) {
                    actor.posY = targetY;
                    actor.drawY = actor.posY;
                }
                break;
        }
        if (actor.posX == targetX && actor.posY == targetY) {
            actor.drawY = actor.posY;
            actor.setAction(actor.getPosY() - 4, true);
            return true;
        }
        return false;
    }

    // Direction along the dominant axis from the unit to (x1, y1): 0 up, 1 down, 2 left, 3 right.
    private static int directionTo(int x1, int y1, Unit2 mc) {
        int direction = -1;
        if (y1 >= mc.posY && x1 >= mc.posX) {
            if (y1 - mc.posY > x1 - mc.posX) {
                direction = 1;
            } else {
                direction = 3;
            }
        } else if (y1 <= mc.posY && x1 <= mc.posX) {
            if (mc.posY - y1 > mc.posX - x1) {
                direction = 0;
            } else {
                direction = 2;
            }
        } else if (y1 <= mc.posY && x1 >= mc.posX) {
            if (mc.posY - y1 > x1 - mc.posX) {
                direction = 0;
            } else {
                direction = 3;
            }
        } else if (y1 >= mc.posY && x1 <= mc.posX)
            if (y1 - mc.posY > mc.posX - x1) {
                direction = 1;
            } else {
                direction = 2;
            }
        return direction;
    }

    // Same as above, measured from (x2, y2).
    private static int directionTo(int x1, int y1, int x2, int y2) {
        int direction = -1;
        if (y1 >= y2 && x1 >= x2) {
            if (y1 - y2 > x1 - x2) {
                direction = 1;
            } else {
                direction = 3;
            }
        } else if (y1 <= y2 && x1 <= x2) {
            if (y2 - y1 > x2 - x1) {
                direction = 0;
            } else {
                direction = 2;
            }
        } else if (y1 <= y2 && x1 >= x2) {
            if (y2 - y1 > x1 - x2) {
                direction = 0;
            } else {
                direction = 3;
            }
        } else if (y1 >= y2 && x1 <= x2)
            if (y1 - y2 > x2 - x1) {
                direction = 1;
            } else {
                direction = 2;
            }
        return direction;
    }

    private void drawStatusPanel(Graphics g, int width) {
        drawFramedButton(g, 72, 16, 176, 218, 15191170, 0);
        drawImageFrame(g, getCachedImage(94), 80, 31, 90, 90, 10723207, 0);
        drawImageFrame(g, null, 127, 129, width - 70, 6, 10723207, -1);
        g.setColor(16773120);
        g.fillRect(127, 129, player.gold * (width - 70) / player.maxLevel, 6);
        g.setColor(10723207);
        g.fillRect(178, 100, 50, 20);
        for (int i = 0; i < 2; i++)
            g.drawImage(getCachedImage(150), 182 + i * 25, 101, 0);
        if (rightItem != null)
            g.drawImage(getCachedImage(itemIdsD[(itemTemplates[rightItem.type]).weight]), 183, 102, 0);
        if (leftItem != null)
            g.drawImage(getCachedImage(itemIdsD[(itemTemplates[leftItem.type]).weight]), 208, 102, 0);
        drawSelectionFrame(g, 182, 101, equipSlot, 25, 0);
        drawTile(g, 0, getCachedImage(157), 172, 106, 0, 0, 5, 7);
        drawTile(g, 0, getCachedImage(157), 230, 106, 2, 0, 5, 7);
        g.setColor(10723207);
        g.fillRect(80, 141, width - 16, 40);
        g.fillRect(80, 183, width - 16, lineHeight);
        g.setClip(80, 183, width - 16, lineHeight);
        shopItems[0].drawScrolling(g, "\u5de6\u53f3\u952e\u9009\u62e9\u88c5\u5907,\u786e\u8ba4\u952e\u66f4\u6362\u88c5\u5907\u3002", 82, 183, font, width - 16, lineHeight / lineHeight);
        g.setClip(0, 0, 320, 240);
        drawSmallText(g, "\u7b49\u7ea7", 177, 61, 13);
        drawNumber(g, getCachedImage(20), String.valueOf(player.level), "0123456789/+", 207, 62, 6, 9, 0, 0, String.valueOf(player.level).length());
        drawSmallText(g, "\u88c5\u5907", 177, 81, 13);
        drawSmallText(g, "\u7ecf\u9a8c", 82, 126, 13);
        drawNumber(g, getCachedImage(20), String.valueOf(player.gold) + "/" + String.valueOf(player.maxLevel), "0123456789/+", 132, 126, 6, 9, 0, 0, (String.valueOf(player.gold) + "/" + String.valueOf(player.maxLevel)).length());
        drawSmallText(g, "\u751f\u547d", 82, 146, 9);
        drawSmallText(g, "\u9b54\u529b", 82, 166, 10);
        g.setColor(0);
        g.drawRect(112, 148, 50, 10);
        g.setColor(16711937);
        g.fillRect(112, 148, player.mp * 50 / player.maxMp, 10);
        g.setColor(0);
        g.drawRect(112, 168, 40, 10);
        g.setColor(37119);
        g.fillRect(112, 168, player.hp * 40 / player.maxHp, 10);
        drawSmallText(g, "\u653b\u51fb", 172, 146, 1);
        drawNumber(g, getCachedImage(20), String.valueOf(player.calcAttack(findActiveSprite())), "0123456789/+", 202, 147, 6, 9, 0, 0, String.valueOf(player.calcAttack(findActiveSprite())).length());
        drawSmallText(g, "\u9632\u5fa1", 172, 166, 1);
        drawNumber(g, getCachedImage(20), String.valueOf(player.calcDefense(findActiveSprite())), "0123456789/+", 202, 167, 6, 9, 0, 0, String.valueOf(player.calcDefense(findActiveSprite())).length());
        drawNumber(g, getCachedImage(20), String.valueOf(player.mp) + "/" + String.valueOf(player.maxMp), "0123456789/+", 112, 146, 6, 9, 0, 0, (String.valueOf(player.mp) + "/" + String.valueOf(player.maxMp)).length());
        drawNumber(g, getCachedImage(20), String.valueOf(player.hp) + "/" + String.valueOf(player.maxHp), "0123456789/+", 112, 166, 6, 9, 0, 0, (String.valueOf(player.hp) + "/" + String.valueOf(player.maxHp)).length());
        drawSmallText(g, "\u91d1\u5e01", 152, 208, 15);
        drawNumber(g, getCachedImage(20), String.valueOf(gold), "0123456789/+", 182, 209, 6, 9, 0, 0, String.valueOf(gold).length());
        (findActorByType(curMode)).paintFrame(g, 127, 101, 7, false, false, false);
        g.setColor(10723207);
        g.fillRect(178, 31, 60, 23);
        drawLargeText(g, "\u674e\u8f9e\u4e91", 182, 34, 1);
    }

    public final void drawPartyPanel(Graphics g, int width, ObjectList actorStates) {
        int rowIndex2;
        drawFramedButton(g, 72, 16, 176, 208, 15191170, 0);
        g.setClip(82, 31, 320, 60);
        int numRows = cursorIndex / 5;
        int rowOffset = (numRows == 0) ? 1 : numRows;
        int i;
        for (i = 0; i < 9; i++) {
            for (rowIndex2 = 0; rowIndex2 < 5; rowIndex2++) {
                g.drawImage(getCachedImage(150), 82 + rowIndex2 * 30, 31 + i * 30 - (rowOffset - 1) * 30, 0);
                if (i * 5 + rowIndex2 < actorStates.size) {
                    ActorState actorState = (ActorState) actorStates.get(i * 5 + rowIndex2);
                    g.drawImage(getCachedImage(itemIdsA[actorState.itemIndex]), 82 + rowIndex2 * 30 + 1, 31 + i * 30 + 1 - (rowOffset - 1) * 30, 0);
                    if (!this.actionMode && actorState.dead) {
                        g.drawImage(getCachedImage(154), 82 + (i * 5 + rowIndex2) % 5 * 30 + 10, 31 + (i * 5 + rowIndex2) / 5 * 30 - (rowOffset - 1) * 30 + 9, 0);
                    }
                } else if (i * 5 + rowIndex2 >= confirmType) {
                    g.drawImage(getCachedImage(151), 82 + rowIndex2 * 30, 31 + i * 30 - (rowOffset - 1) * 30, 0);
                }
            }
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(10723207);
        g.fillRect(80, 84, width - 16, 25);
        for (rowIndex2 = 0; rowIndex2 < 3; rowIndex2++) {
            g.drawImage(getCachedImage(150), 152 + rowIndex2 * 30, 111, 0);
            if (!actorStates.isEmpty() && cursorIndex < actorStates.size) {
                ActorState actorState = (ActorState) actorStates.get(cursorIndex);
                if (rowIndex2 < actorState.buffs.size) {
                    Quest quest = (Quest) actorState.buffs.get(rowIndex2);
                    g.drawImage(getCachedImage(itemIdsB[quest.kind]), 152 + rowIndex2 * 30 + 1, 112, 0);
                }
            }
        }
        drawFramedBox(g, 227, 26, 3, 50);
        g.setColor(5520157);
        g.fillRect(228, 34 + cursorIndex / 5 * 4, 7, 5);
        g.setColor(10723207);
        g.fillRect(80, 151, width - 16, 40);
        g.fillRect(80, 193, width - 16, lineHeight);
        g.setClip(80, 193, width - 16, lineHeight);
        g.setClip(0, 0, 320, 240);
        ActorState currentActor = null;
        drawSmallText(g, "\u7b49\u7ea7", 82, 116, 13);
        if (!actorStates.isEmpty() && cursorIndex < actorStates.size)
            currentActor = (ActorState) actorStates.get(cursorIndex);
        drawImageFrame(g, null, 127, 139, width - 70, 6, 10723207, -1);
        drawSmallText(g, "\u7ecf\u9a8c", 82, 136, 13);
        if (currentActor != null) {
            g.setColor(16773120);
            g.fillRect(127, 139, currentActor.stepCount * (width - 70) / currentActor.moveSpeed, 6);
            drawNumber(g, getCachedImage(20), String.valueOf(currentActor.level), "0123456789/+", 117, 118, 6, 9, 0, 0, String.valueOf(currentActor.level).length());
            drawNumber(g, getCachedImage(20), String.valueOf(currentActor.stepCount) + "/" + String.valueOf(currentActor.moveSpeed), "0123456789/+", 132, 136, 6, 9, 0, 0, (String.valueOf(currentActor.stepCount) + "/" + String.valueOf(currentActor.moveSpeed)).length());
            drawScaledText(g, currentActor.title, 84, 87, 0, 13);
        }
        if (!this.statsHidden) {
            drawSmallText(g, "\u751f\u547d", 82, 156, 9);
            drawSmallText(g, "\u9b54\u529b", 82, 176, 10);
            drawSmallText(g, "\u653b\u51fb", 172, 156, 1);
            drawSmallText(g, "\u9632\u5fa1", 172, 176, 1);
            if (currentActor != null) {
                drawNumber(g, getCachedImage(20), String.valueOf(currentActor.attack), "0123456789/+", 202, 157, 6, 9, 0, 0, String.valueOf(currentActor.attack).length());
                drawNumber(g, getCachedImage(20), String.valueOf(currentActor.defense), "0123456789/+", 202, 177, 6, 9, 0, 0, String.valueOf(currentActor.defense).length());
                drawNumber(g, getCachedImage(20), String.valueOf(currentActor.hp) + "/" + String.valueOf(currentActor.maxHp), "0123456789/+", 112, 156, 6, 9, 0, 0, (String.valueOf(currentActor.hp) + "/" + String.valueOf(currentActor.maxHp)).length());
                drawNumber(g, getCachedImage(20), String.valueOf(currentActor.mp) + "/" + String.valueOf(currentActor.maxMp), "0123456789/+", 112, 176, 6, 9, 0, 0, (String.valueOf(currentActor.mp) + "/" + String.valueOf(currentActor.maxMp)).length());
            }
            if (detailOpen) {
                if (this.actionMode) {
                    drawImageFrame(g, getCachedImage(94), 77 + cursorIndex % 5 * 30 + 9, 26 + cursorIndex / 5 * 30 + 9 - (rowOffset - 1) * 30, 40, 55, 10723207, 0);
                    g.setColor(14604995);
                    g.fillRect(82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + this.actionCursor * 15 - (rowOffset - 1) * 30, 30, 15);
                    drawSmallText(g, "\u9009\u62e9", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u5929\u8d4b", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + 15 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u53d6\u6d88", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + 30 - (rowOffset - 1) * 30, 13);
                } else if (((ActorState) actorList.get(cursorIndex)).dead) {
                    drawImageFrame(g, getCachedImage(94), 77 + cursorIndex % 5 * 30 + 9, 26 + cursorIndex / 5 * 30 + 9 - (rowOffset - 1) * 30, 40, 55, 10723207, 0);
                    g.setColor(14604995);
                    g.fillRect(82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + this.actionCursor * 15 - (rowOffset - 1) * 30, 30, 15);
                    drawSmallText(g, "\u4f11\u606f", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u5929\u8d4b", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + 15 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u53d6\u6d88", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + 30 - (rowOffset - 1) * 30, 13);
                } else {
                    drawImageFrame(g, getCachedImage(94), 77 + cursorIndex % 5 * 30 + 9, 26 + cursorIndex / 5 * 30 + 9 - (rowOffset - 1) * 30, 40, 70, 10723207, 0);
                    g.setColor(14604995);
                    g.fillRect(82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + this.actionCursor * 15 - (rowOffset - 1) * 30, 30, 15);
                    drawSmallText(g, "\u51fa\u6218", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u5929\u8d4b", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + 15 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u89e3\u96c7", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + 30 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u53d6\u6d88", 82 + cursorIndex % 5 * 30 + 9, 31 + cursorIndex / 5 * 30 + 9 + 45 - (rowOffset - 1) * 30, 13);
                }
            } else if (cursorIndex / 5 > 1) {
                drawSelectionFrame(g, 82, 31 - (cursorIndex / 5 - 1) * 30, cursorIndex, 30, 30);
            } else {
                drawSelectionFrame(g, 82, 31, cursorIndex, 30, 30);
            }
            shopItems[0].drawScrolling(g, "\u5de6\u53f3\u952e\u9009\u62e9\u961f\u53cb,\u786e\u8ba4\u952e\u67e5\u770b\u8be6\u60c5\u3002", 82, 193, font, width - 16, lineHeight / lineHeight);
        } else {
            drawSelectionFrame(g, 152, 111, this.statIndex, 30, 0);
            if (!actorStates.isEmpty()) {
                ActorState actorState = (ActorState) actorStates.get(cursorIndex);
                if (statIndex < actorState.buffs.size) {
                    Quest quest = (Quest) actorState.buffs.get(statIndex);
                    shopItems[0].drawScrolling(g, String.valueOf(quest.title) + ":" + quest.text, 82, 156, font, width - 16, 40 / lineHeight);
                }
            }
            drawTile(g, 0, getCachedImage(157), 142, 116, 0, 0, 5, 7);
            drawTile(g, 0, getCachedImage(157), 235, 116, 2, 0, 5, 7);
            shopItems[1].drawScrolling(g, "\u5de6\u53f3\u952e\u67e5\u770b\u961f\u53cb\u5929\u8d4b\u8be6\u60c5\u3002", 82, 193, font, width - 16, lineHeight / lineHeight);
        }
    }
}
