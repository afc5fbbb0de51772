package unnamed;

import javax.microedition.lcdui.Graphics;

// 点阵字: 每行 2 字节 (高字节在前, 最高位 = 最左边的点), size 行; 12 点字 24 字节, 16 点字 32 字节
public final class FontRenderer {

    /** 颜色号 0..16 对应的颜色; 更大的数当作 0xRRGGBB */
    private static final int[] COLORS = {
            0x000000, // 0 黑: 面板上的标签
            0x4A2800, // 1 深褐: 攻击/防御、名字
            0xE00000, // 2 红: 生命
            0x008000, // 3 绿
            0x0050C0, // 4 蓝: 装备效果
            0xFFFF00, // 5 黄
            0x00C0C0, // 6 青
            0xFF3030, // 7 亮红: 战斗状态字
            0x808080, // 8 灰
            0xC02020, // 9 暗红: 生命
            0x2050E0, // 10 蓝: 魔力
            0x00E000, // 11 亮绿
            0xFF8000, // 12 橙
            0x3A2A10, // 13 深棕: 一般文字、阴影
            0x606060, // 14 深灰
            0xB07800, // 15 金: 金币
            0xFFFFFF  // 16 白: 深色底上的文字
    };

    public static void drawGlyph(short[] glyph, Graphics g, int size, int x, int y, int color) {
        g.setColor(color >= 0 && color < COLORS.length ? COLORS[color] : color);
        int rows = glyph.length / 2;
        if (rows > size) {
            rows = size;
        }
        for (int row = 0; row < rows; row++) {
            int bits = ((glyph[row * 2] & 0xFF) << 8) | (glyph[row * 2 + 1] & 0xFF);
            int col = 0;
            while (col < 16) {
                if ((bits & (0x8000 >>> col)) == 0) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < 16 && (bits & (0x8000 >>> col)) != 0) {
                    col++;
                }
                g.fillRect(x + start, y + row, col - start, 1);
            }
        }
    }
}
