/*
 * One glyph of a popup: each draw renders its text with the digit image picked by type 1, 2 or 3,
 * then steps a countdown of 8 plus the delay that shakes the glyph near its end. done is set on
 * the first draw after count has reached 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 飘出的字
public final class FloatingChar {

    public int x;    // 坐标
    public int y;

    public int offset = 0;     // 偏移
    public int count = 8;      // 计数器
    public String text; // 文字
    public boolean done;            // 本字是否完成

    // 抖动幅度
    public int range = 5;
    // 特效类型
    public int type;

    public FloatingChar(BattleScreen screen, String str, int x, int y, int delay, int type) {
        this.text = str;
        this.x = x;
        this.y = y;
        this.count += delay;
        this.done = false;
        this.type = type;
    }

    public final void draw(Graphics g) {
        // 绘制文字
        if (!text.equals("未击中") && !(text.equals("免疫"))) {
            if (type == 1)
                GameCanvas.drawDigits(g, GameCanvas.getCachedImage(22), text, x,
                        y + offset, 10, 0);
            else if (type == 2)
                GameCanvas.drawDigits(g, GameCanvas.getCachedImage(23), text, x,
                        y + offset, 17,
                        0);
            else if (type == 3)
                GameCanvas.drawDigits(g, GameCanvas.getCachedImage(21), text, x,
                        y + offset, 7,
                        0);
        }

        // 位移特效
        if (this.count > 0) {
            // Shaking runs only on counts 6 down to 1; with delay 0 the offsets are -5, +4, -3,
            // +2, -1, +1, because range drops by one per frame to a floor of 1 and each new offset
            // shows on the next draw.
            if (this.count < 7) {
                if (this.count % 2 == 0)
                    offset = -this.range;
                else
                    offset = this.range;

                if (this.range > 1)
                    this.range--;
            }
            this.count--;
        } else { // 无，设置完成标志
            this.done = true;
        }
    }
}
