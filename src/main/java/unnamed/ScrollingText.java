/*
 * Draws wrapped text in a clipped box and, when it has more lines than disNum, scrolls it upward
 * one pixel at a time. drawScrolling runs every frame; a new or changed string is rewrapped by
 * GameCanvas.wrapText at width wd - 10 and the scroll state resets. The clip is 176 pixels wide
 * and is restored to 320 by 240 afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 用于需要进行垂直滚动的文本
 */
public final class ScrollingText {
    // 滚动项
    public int ts; // 计数器
    public int shift; // 滚动偏移量

    public String[] lines = null;
    public ObjectList buffer = new ObjectList();

    public String str = null; // 文字框中文字
    public short durTs = 20; // 滚动速度
    public int y2 = 0; // 已滚过的行数

    // 绘制滚动文字
    public final void drawScrolling(Graphics g, String str, int x, int y,
            Font fontS, int wd, int disNum) {
        // 新文字段时重置ObjectList
        if (this.str == null) {
            this.shift = 0;
            this.ts = 0;
            this.str = str;
            lines = GameCanvas.wrapText(this.str, fontS, wd - 10,
                    '^');
            buffer.clear();
            y2 = 0;
            for (int i = 0; i < lines.length; i++) {
                buffer.add(lines[i]);
            }
        } else if (!this.str.equals(str)) {
            this.shift = 0;
            this.ts = 0;
            this.str = str;
            lines = GameCanvas.wrapText(this.str, fontS, wd - 10,
                    '^');
            buffer.clear();
            y2 = 0;
            for (int i = 0; i < lines.length; i++) {
                buffer.add(lines[i]);
            }
        }

        g.setColor(0x00000000);
        g.setClip(x, y, 176, fontS.getHeight() * disNum);
        // 最多显示 disNum 行
        if (lines.length > disNum) { // 显示不下，需要滚动
            this.ts++;
            // With a 12-pixel font and durTs 20, shift grows on ts 1 to 11, pauses for ts 12 to
            // 19, and ts 20 adds the twelfth pixel.
            if (this.ts % durTs < fontS.getHeight())
                this.shift++;

            // 增加下一行到显示
            if (y2 != shift / fontS.getHeight()) {
                y2 = shift / fontS.getHeight();
                this.ts = 0;
                buffer.add(lines[(y2 - 1) % lines.length]);
            }

            for (int i = 0; i < buffer.size; i++) {
                g.drawString((String) buffer.get(i), x, y + fontS.getHeight()
                        * i - this.shift, 0);
            }
        } else { // 能显示完则不做滚动处理
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x, y + fontS.getHeight() * i, 0);
            }
        }
        g.setClip(0, 0, 320, 240);
    }

}
