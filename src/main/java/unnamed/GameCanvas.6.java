package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable,GameData {
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL /*8*/);
  public static Font font;
  public static final int lineHeight;
  public static Main main;
  public boolean running;
  public static HeroList equipBag;
  public static ScrollingText[] shopItems;
  public static byte curMode;
  public static byte cursor3;
  public byte blinkTick;
  public static byte screenMode;

  /** Draws the blinking frame around the selected slot. */
  private void drawSelectionFrame(Graphics g,int l,int top,int inset,int tileW,int tileH) {
    if (blinkTick > 10) blinkTick = 0;
    else blinkTick++;
    if (inset / 5 > 0) {
      if (blinkTick % 4 < 2) {
        g.setColor(0xfff000);
        g.drawRect(l - 2 + inset % 5 * tileW,top - 2 + inset / 5 * tileH,21,21);
        g.setColor(0xffa200);
        g.drawRect(l - 3 + inset % 5 * tileW,top - 3 + inset / 5 * tileH,23,23);
      } else {
        g.setColor(0xfff000);
        g.drawRect(l - 1 + inset % 5 * tileW,top - 1 + inset / 5 * tileH,19,19);
        g.setColor(0xffa200);
        g.drawRect(l - 2 + inset % 5 * tileW,top - 2 + inset / 5 * tileH,21,21);
      }
    } else {
      if (blinkTick % 4 < 2) {
        g.setColor(0xfff000);
        g.drawRect(l - 2 + inset * tileW,top - 2,21,21);
        g.setColor(0xffa200);
        g.drawRect(l - 3 + inset * tileW,top - 3,23,23);
      } else {
        g.setColor(0xfff000);
        g.drawRect(l - 1 + inset * tileW,top - 1,19,19);
        g.setColor(0xffa200);
        g.drawRect(l - 2 + inset * tileW,top - 2,21,21);
      }
    }
  }

  /** Draws the four treasure slots and the details of the selected one. */
  public final void drawPartyScreen(Graphics g,int w) {
    drawFramedButton(g,72,16,176,208,15191170,0);
    for (int i = 0; i < 4; i++) {
      g.drawImage(getCachedImage(150),64 + 33 + i * 35,128 + 3,0);
      if (i < equipBag.size) {
        SoldierGroup smallImg=(SoldierGroup) equipBag.get(i);
        g.drawImage(getCachedImage(GameData.itemIdsE[smallImg.type]),64 + 33 + i * 35 + 1,128 + 4,0);
        if (smallImg.alive) {
          g.drawImage(getCachedImage(154),64 + 33 + i * 35 + 10,128 + 12,0);
        }
      }
    }
    if (screenMode == 28) {
      drawSelectionFrame(g,64 + 33,128 + 3,cursor3,35,25);
      g.setColor(0xa39f87);
      g.fillRect(80,156,w - 16,30);
      g.fillRect(80,191,w - 16,lineHeight);
      if (!equipBag.isEmpty()) {
        if (cursor3 < equipBag.size) {
          SoldierGroup smallImg=(SoldierGroup) equipBag.get(cursor3);
          shopItems[1].drawScrolling(g,"\u6309\u786e\u8ba4\u952e\u66f4\u6362\u6cd5\u5b9d\u3002",80,191,font,w - 16,lineHeight / lineHeight);
          drawSmallText(g,"\u7b49\u7ea7",80 + 47,82 - 21,13);
          drawImageFrame(g,null,80 + 42,106,65,6,0xa39f87,-1);
          drawSmallText(g,"\u7ecf\u9a8c",80 + 47,103 - 22,13);
          g.setColor(0xfff000);
          g.fillRect(80 + 42,106,65 * smallImg.star / smallImg.ttl,6);
          drawNumber(g,getCachedImage(20),String.valueOf(String.valueOf(smallImg.level)),"0123456789/+",80 + 77,62,6,9,0,0,String.valueOf(String.valueOf(smallImg.level)).length());
          drawNumber(g,getCachedImage(20),smallImg.star + "/" + smallImg.ttl,"0123456789/+",80 + 55,101,6,9,0,0,(smallImg.star + "/" + smallImg.ttl).length());
                                        switch (smallImg.width) {
                            case 7:
                            case 19:
                                    smallImg.exp = smallImg.level*4;
                                    shopItems[0].drawScrolling(g,smallImg.subtitle + smallImg.exp + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 8:
                            case 20:
                                    smallImg.attack = smallImg.level*2;
                                    shopItems[0].drawScrolling(g,smallImg.subtitle + smallImg.attack,80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 9:
                            case 21:
                                    smallImg.defense = smallImg.level*2;
                                    shopItems[0].drawScrolling(g,smallImg.subtitle + smallImg.defense + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 10:
                            case 22:
                                    smallImg.speed = smallImg.level*4;
                                    shopItems[0].drawScrolling(g,smallImg.subtitle + smallImg.speed + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                              }
                          g.setColor(0xa39f87);
          g.fillRect(80 + 42,31,65,23);
                        switch (smallImg.height) {
                            case 19:
                                    drawLargeText(g,"\u771f\u706b\u8863",80 + 47,34,13);
                                  break;
                            case 20:
                                    drawLargeText(g,"\u56db\u6d77\u74f6",80 + 47,34,13);
                                  break;
                            case 21:
                                    drawLargeText(g,"\u7f1a\u5996\u7d22",80 + 47,34,13);
                                  break;
                            case 22:
                                    drawLargeText(g,"\u795e\u7802",80 + 47,34,13);
                                  break;
                              }
        }
      } else {
        drawLargeText(g,"\u674e\u8f9e\u4e91",80 + 47,34,13);
      }
    } else {
      drawImageFrame(g,getCachedImage(94),80,31,90,90,0xa39f87,0);
      drawSelectionFrame(g,64 + 33,128 + 3,cursor3,35,25);
      g.setColor(0xa39f87);
      g.fillRect(80,156,w - 16,30);
      g.fillRect(80,191,w - 16,lineHeight);
      if (!equipBag.isEmpty()) {
        if (cursor3 < equipBag.size) {
          SoldierGroup smallImg=(SoldierGroup) equipBag.get(cursor3);
          shopItems[1].drawScrolling(g,"\u6309\u786e\u8ba4\u952e\u66f4\u6362\u6cd5\u5b9d\u3002",80,191,font,w - 16,lineHeight / lineHeight);
          drawSmallText(g,"\u7b49\u7ea7",80 + 97,82 - 21,13);
          drawImageFrame(g,null,80 + 92,106,65,6,0xa39f87,-1);
          g.setColor(0xfff000);
          drawSmallText(g,"\u7ecf\u9a8c",80 + 97,103 - 22,13);
          g.setColor(0xfff000);
          g.fillRect(80 + 92,106,65 * smallImg.star / smallImg.ttl,6);
          drawNumber(g,getCachedImage(20),String.valueOf(String.valueOf(smallImg.level)),"0123456789/+",80 + 127,62,6,9,0,0,String.valueOf(String.valueOf(smallImg.level)).length());
          drawNumber(g,getCachedImage(20),smallImg.star + "/" + smallImg.ttl,"0123456789/+",80 + 105,101,6,9,0,0,(smallImg.star + "/" + smallImg.ttl).length());
                                        switch (smallImg.width) {
                            case 7:
                            case 19:
                                    smallImg.exp = smallImg.level*4;
                                    shopItems[0].drawScrolling(g,smallImg.subtitle + smallImg.exp + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 8:
                            case 20:
                                    smallImg.attack = smallImg.level*2;
                                    shopItems[0].drawScrolling(g,smallImg.subtitle + smallImg.attack,80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 9:
                            case 21:
                                    smallImg.defense = smallImg.level*2;
                                    shopItems[0].drawScrolling(g,smallImg.subtitle + smallImg.defense + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 10:
                            case 22:
                                    smallImg.speed = smallImg.level*4;
                                    shopItems[0].drawScrolling(g,smallImg.subtitle + smallImg.speed + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                              }
                          g.setColor(0xa39f87);
          g.fillRect(80 + 92,31,65,23);
          switch (smallImg.width) {
          case 7:
            drawLargeText(g,"真火衣",80 + 97,34,13);
            break;
          case 8:
            drawLargeText(g,"四海瓶",80 + 97,34,13);
            break;
          case 9:
            drawLargeText(g,"缚妖索",80 + 97,34,13);
            break;
          case 10:
            drawLargeText(g,"神砂",80 + 97,34,13);
            break;
          }
        }
      } else {
        drawLargeText(g,"\u674e\u8f9e\u4e91",80 + 97,34,13);
      }
      getFigure(curMode).paintFrame(g,80 + 47,101,7,false,false,false);
    }
    drawTile(g,0,getCachedImage(157),64 + 18,128 + 8,0,0,5,7);
    drawTile(g,0,getCachedImage(157),64 + 163,128 + 8,2,0,5,7);
  }
}
