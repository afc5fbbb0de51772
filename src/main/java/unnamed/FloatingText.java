/*
 * Turns a popup string into FloatingChar glyphs spaced step pixels apart, each delayed two frames
 * more than the one before, and draws them together until the last glyph is done; the two fixed
 * status words stay a single glyph.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 飘出的文字，每个字由一个 FloatingChar 表示
public final class FloatingText {
    public FloatingChar[] chars; // 飘出的每个字
    public int step = 7;     // 步长，距离
    public boolean done;            // 整个文字飘完才结束

    public FloatingText(BattleScreen screen, String value, int x, int y, boolean bPlayerHero, int type) {
        // 设置步长
        if (type == 1)
            this.step = 7;
        else if (type == 2)
            this.step = 12;

        // 拆分每个字
        if (!value.equals("未击中") && !(value.equals("免疫"))) {
            this.chars = new FloatingChar[value.length()];
            for (int i = 0; i < this.chars.length; i++) {
                // For "123" with type 2 the glyphs sit at x, x+12 and x+24 with counts 8, 10 and
                // 12; type 3 and other types keep step 7.
                this.chars[i] = new FloatingChar(screen, new String(new char[] { value.charAt(i) }), x + i * this.step,
                        y, 2 * i, type);
            }
        } else {
            // "未击中""免疫"不拆字处理
            this.chars = new FloatingChar[1];
            this.chars[0] = new FloatingChar(screen, value, x, y, 0, type);
        }
        this.done = false;
    }

    public final void draw(Graphics g) {
        if (this.done) // 已完成，返回
            return;

        // 绘制每个字
        for (int i = 0; i < chars.length; i++) {
            this.chars[i].draw(g);
            // 如果最后一个字结束了，则整个文字结束
            if (i == this.chars.length - 1 && this.chars[i].done) {
                this.done = true;
            }
        }
    }
}
