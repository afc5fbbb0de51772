/*
 * Plays and draws one animated sprite from a SpriteData. setFrame picks an action, update advances
 * it one tick at a time through per-step delays, and paint or paintFrame draw a frame from its
 * parts, mirrored as asked. The box getters read per-frame tables for the current frame through
 * frameBox, so they follow the animation. Set renderer and frames before setFrame, because
 * setFrame remembers the renderer it started with.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 动画精灵: 位置、当前动作与帧、按帧时长播放、翻转绘制、判定框 (数据格式见 SpriteData)
public class Sprite {

    /** 世界 x */
    public int offsetX;

    /** 绘制用的 y (含跳跃高度 z) */
    public int offsetY;

    /** 地面 y (判定框、距离、排序用) */
    public int groundY;

    /** 动画数据 */
    public SpriteData renderer;

    /** renderer.idList 对应的图片 */
    public Image[] frames;

    /** 外框宽高 (第一帧, 或战斗中当前帧) */
    public int width;
    public int height;

    /** 闪烁效果 (Counters.draw): 计数器 waveTicks, 周期 wavePeriod, 前 flashTicks 个 tick 显示剪影 */
    public int waveTicks;
    public int wavePeriod;
    public int flashTicks;

    /** 正在画到屏外影像 (剪影/波动效果), 此时不走动作 */
    public boolean waving;

    /** 当前动作是否循环 */
    public boolean looping = true;

    /** 为 true 时停在当前帧 */
    public boolean frozen;

    /** 一次性动作已播完 */
    public boolean finished;

    /**
     * action changes only in setFrame and reset. step indexes actionFrames[action], and ticks
     * counts the time already spent on that step.
     */
    private int action;
    private int step;
    private int ticks;
    private SpriteData started; // renderer of the last setFrame (null after reset)

    // 换动作; keep: 同一动作正在播放时不重来; loop: false 时循环动作也只播一次
    public void setFrame(int act, boolean keep, boolean loop) {
        // keep applies only while the same action is still running on the same renderer. After a
        // renderer swap, a finish or reset, the action restarts from step 0.
        if (keep && act == this.action && !this.finished && this.started != null && this.started == this.renderer) {
            return;
        }
        this.started = this.renderer;
        this.action = act;
        this.step = 0;
        this.ticks = 0;
        this.finished = false;
        SpriteData data = this.renderer;
        // An action with no data is marked finished at once, so update and the keep test both
        // treat it as done.
        if (data == null || act < 0 || act >= data.actionCount() || data.actionFrames[act].length == 0) {
            this.looping = false;
            this.finished = true;
            return;
        }
        // An action the data marks as one-shot never loops, even when loop is true; passing loop
        // as false only turns looping off.
        this.looping = loop && data.actionLoops[act];
    }

    // 当前动作号
    public int getRequestedFrame() {
        return this.action;
    }

    // 当前帧号 (SpriteData 的帧下标)
    public int getCurrentFrame() {
        SpriteData data = this.renderer;
        if (data == null || this.action < 0 || this.action >= data.actionCount()) {
            return 0;
        }
        short[] seq = data.actionFrames[this.action];
        if (seq.length == 0) {
            return 0;
        }
        return seq[this.step];
    }

    // 当前动作中的第几步
    public int getFrame() {
        return this.step;
    }

    // 当前这一步已经显示的 tick 数 (一步开始时为 0)
    public int getFrameDelay() {
        return this.ticks;
    }

    // 走一个 tick
    public void update() {
        SpriteData data = this.renderer;
        if (data == null || this.frozen || this.finished || this.action < 0 || this.action >= data.actionCount()) {
            return;
        }
        short[] seq = data.actionFrames[this.action];
        if (seq.length == 0) {
            return;
        }
        // Delays are unsigned bytes, 0..255 ticks. With delay 3, the first two updates only count
        // ticks and the third moves to the next step; delays 0 and 1 both advance on every tick.
        int delay = data.actionDelays[this.action][this.step] & 0xFF;
        if (++this.ticks < delay) {
            return;
        }
        // At the last step a looping action wraps to step 0. Otherwise it stays on its last frame
        // with finished set, and later updates do nothing until setFrame or reset.
        if (this.step + 1 < seq.length) {
            this.step++;
            this.ticks = 0;
        } else if (this.looping) {
            this.step = 0;
            this.ticks = 0;
        } else {
            this.finished = true;
        }
    }

    // 回到动作 0 的开头
    public void reset() {
        // Clearing started makes the next setFrame restart, even with keep and the same action.
        this.started = null;
        this.action = 0;
        this.step = 0;
        this.ticks = 0;
        this.finished = false;
    }

    // 当前帧脚下碰撞框的第 i 个坐标 (0 左, 1 上, 2 右, 3 下), flip 时左右镜像
    public int getAdjacentFrame(int i, boolean flip) {
        // Mirroring negates and swaps left and right: a box from -4 to 10 becomes -10 to 4, while
        // top and bottom stay the same.
        int[] box = frameBox(this.renderer == null ? null : this.renderer.offsetB);
        if (flip) {
            if (i == 0) {
                return -box[2];
            }
            if (i == 2) {
                return -box[0];
            }
        }
        return box[i];
    }

    // 当前帧外框 {左, 上, 右, 下}, 相对锚点
    public int[] getBounds(boolean flip) {
        // New arrays are returned, so callers can change them without writing into SpriteData's
        // table.
        int[] box = frameBox(this.renderer == null ? null : this.renderer.offsetA);
        if (flip) {
            return new int[] {-box[2], box[1], -box[0], box[3]};
        }
        return new int[] {box[0], box[1], box[2], box[3]};
    }

    // 当前帧攻击判定框, 相对锚点 (全 0 = 没有)
    public short[] getHitBox(boolean flip) {
        int[] box = frameBox(this.renderer == null ? null : this.renderer.hitBoxes);
        if (flip) {
            return new short[] {(short) -box[2], (short) box[1], (short) -box[0], (short) box[3]};
        }
        return new short[] {(short) box[0], (short) box[1], (short) box[2], (short) box[3]};
    }

    // 当前帧攻击判定框, 世界坐标
    public short[] computeHitBox(boolean flip) {
        // Converts to world space by adding offsetX and groundY, not the drawing offsetY, so jump
        // height does not move the hit box.
        short[] box = getHitBox(flip);
        box[0] += this.offsetX;
        box[1] += this.groundY;
        box[2] += this.offsetX;
        box[3] += this.groundY;
        return box;
    }

    /**
     * A missing table or an out-of-range frame gives a fresh zero box. Otherwise the table's own
     * row is returned, not a copy.
     */
    private int[] frameBox(int[][] boxes) {
        int f = getCurrentFrame();
        if (boxes == null || f < 0 || f >= boxes.length) {
            return new int[4];
        }
        return boxes[f];
    }

    // 两个矩形 (左, 上, 右, 下) 是否相交, 边界算相交
    public boolean isNear(short l1, short t1, short r1, short b1, short l2, short t2, short r2, short b2) {
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    // 在 (x, y) 画当前帧; offscreen 时画到 GameCanvas 的屏外影像 (锚点在其底边中点)
    public void paint(Graphics g, int x, int y, boolean flipX, boolean flipY, boolean offscreen) {
        drawFrame(g, getCurrentFrame(), x, y, flipX, flipY, offscreen);
    }

    // 在 (x, y) 画某个动作的第一帧, 不改变当前动作
    public void paintFrame(Graphics g, int x, int y, int act, boolean flipX, boolean flipY, boolean offscreen) {
        SpriteData data = this.renderer;
        if (data == null || act < 0 || act >= data.actionCount() || data.actionFrames[act].length == 0) {
            return;
        }
        drawFrame(g, data.actionFrames[act][0], x, y, flipX, flipY, offscreen);
    }

    private void drawFrame(Graphics g, int f, int x, int y, boolean flipX, boolean flipY, boolean offscreen) {
        SpriteData data = this.renderer;
        if (data == null || this.frames == null || f < 0 || f >= data.frameCount()) {
            return;
        }
        Graphics target = g;
        int baseX = x;
        int baseY = y;
        // Offscreen drawing ignores x and y and anchors at the bottom centre of the shadow image.
        // It draws nothing if the shadow image or its Graphics is missing.
        if (offscreen) {
            target = GameCanvas.shadowGraphics;
            if (target == null || GameCanvas.shadowImage == null) {
                return;
            }
            baseX = GameCanvas.shadowImage.getWidth() / 2;
            baseY = GameCanvas.shadowImage.getHeight();
        }
        short[] p = data.parts[f];
        // Each part is eight shorts: image index, source x, y, width and height, destination dx
        // and dy, and transform. A trailing incomplete group is skipped.
        for (int i = 0; i + 7 < p.length; i += 8) {
            if (p[i] >= this.frames.length) {
                continue;
            }
            Image img = this.frames[p[i]];
            int sx = p[i + 1];
            int sy = p[i + 2];
            int w = p[i + 3];
            int h = p[i + 4];
            if (img == null || w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
                continue;
            }
            int dx = p[i + 5];
            int dy = p[i + 6];
            int t = p[i + 7] & 7;
            int tw = w;
            int th = h;
            // Transforms 4..7 turn the region a quarter turn, so its drawn width and height swap.
            if ((t & 4) != 0) {
                tw = h;
                th = w;
            }
            if (flipX) {
                // The part covering dx..dx+tw moves to -(dx+tw)..-dx, so dx 3 with width 10
                // becomes -13.
                dx = -(dx + tw);
                t = MIRROR_X[t];
            }
            if (flipY) {
                dy = -(dy + th);
                t = ROTATE_180[MIRROR_X[t]];
            }
            target.drawRegion(img, sx, sy, w, h, t, baseX + dx, baseY + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 变换后再左右镜像 / 再转 180 度 (TRANS_* 编号)
    private static final int[] MIRROR_X = {2, 3, 0, 1, 5, 4, 7, 6};
    /**
     * Mirroring and then turning 180 degrees equals a vertical flip, which is what flipY uses:
     * plain 0 becomes 2, then 1, which is TRANS_MIRROR_ROT180.
     */
    private static final int[] ROTATE_180 = {3, 2, 1, 0, 7, 6, 5, 4};
}
