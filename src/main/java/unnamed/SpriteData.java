package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * One animation (sprite) record: images, frames, actions.
 *
 * Where: entry i of the indexed archive ResourcePaths.paths[0] is animation i
 * (= Counters.kind). Entry = u16 len + len bytes; the record below is exactly
 * those len bytes (loadFramesSorted skips entries by len, so load() must read
 * exactly len bytes). Big-endian; s = signed, u = unsigned.
 *
 *   s32  version              bit flags: 1 = logic object (no images, never drawn),
 *                             2 = solid against other actors, 4 = confined to its
 *                             move limits around the spawn point
 *   u8   imageCount
 *   imageCount x s16 imageId  index into GameAssets.imageFiles (0..62)      -> idList
 *   u16  frameCount           at least 1 (Counters.loadRecord reads offsetA[0])
 *   frameCount x frame:
 *     s16 x 4  bounds  left, top, right, bottom, relative to the anchor (feet) -> offsetA[f]
 *     s16 x 4  footBox left, top, right, bottom (map blocking, actor contact)  -> offsetB[f]
 *     s16 x 4  hitBox  left, top, right, bottom (attack box; all 0 = none)     -> hitBoxes[f]
 *     u8   partCount
 *     partCount x part (14 bytes):
 *       u8  image      index into idList (not into imageFiles)
 *       s16 srcX, srcY, width, height   rectangle on that image
 *       s16 dx, dy     top-left of the (transformed) rectangle, relative to the anchor
 *       u8  transform  0..7 = javax.microedition.lcdui.game.Sprite.TRANS_*
 *   u8   actionCount          map: 0..3 stand up/down/left/right, 4..7 walk, 8..11 face;
 *                             battle: 0 idle, 1 attack, 2 hurt, 3 cast.
 *                             Every action a caller sets must exist (Counters reads flags[a*5]).
 *   actionCount x action:
 *     s8 x 5  motion {mask, vx, vy, vz, gravity} (mask bit 1 vx, 2 vy, 4 vz, 8 gravity) -> flags[a*5..]
 *     u8   loop       0 = play once, then finished = true and hold the last frame; 1 = repeat
 *     u8   stepCount  at least 1
 *     stepCount x step: u16 frame (frame index); u8 delay (ticks shown, at least 1)
 *
 * Sprite.update() advances one tick (about 15 ticks a second). On the first tick of a
 * step getFrameDelay() is 0; battles test hitBox on that tick, so a hit frame hits once.
 * Sprites are drawn with the anchor at the given point, unflipped as stored; flipping
 * mirrors every part around the anchor (enemies are drawn flipped).
 * Smallest logic object: version 1, 0 images, 1 frame (all 0, no parts), 4 actions
 * (motion all 0, loop 1, one step: frame 0, delay 1) = 4+1+2+25+1+4*(5+1+1+3) = 73 bytes.
 */
public final class SpriteData {

    /** bit flags (see above) */
    public int version;

    /** images used (indices into GameAssets.imageFiles) */
    public int[] idList;

    /** per frame: bounds {left, top, right, bottom} */
    public int[][] offsetA;

    /** per frame: foot box {left, top, right, bottom} */
    public int[][] offsetB;

    /** per frame: hit box {left, top, right, bottom} */
    public int[][] hitBoxes;

    /** per frame: parts, 8 values each: image, srcX, srcY, width, height, dx, dy, transform */
    public short[][] parts;

    /** per action 5 bytes: mask, vx, vy, vz, gravity */
    public byte[] flags;

    /** per action: repeats */
    public boolean[] actionLoops;

    /** per action: frame of each step */
    public short[][] actionFrames;

    /** per action: ticks of each step (unsigned) */
    public byte[][] actionDelays;

    public final void load(DataInputStream in) throws IOException {
        this.version = in.readInt();

        int count = in.readUnsignedByte();
        this.idList = new int[count];
        for (int i = 0; i < count; i++) {
            this.idList[i] = in.readShort();
        }

        int frameCount = in.readUnsignedShort();
        this.offsetA = new int[frameCount][4];
        this.offsetB = new int[frameCount][4];
        this.hitBoxes = new int[frameCount][4];
        this.parts = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            for (int k = 0; k < 4; k++) {
                this.offsetA[f][k] = in.readShort();
            }
            for (int k = 0; k < 4; k++) {
                this.offsetB[f][k] = in.readShort();
            }
            for (int k = 0; k < 4; k++) {
                this.hitBoxes[f][k] = in.readShort();
            }
            int partCount = in.readUnsignedByte();
            short[] p = new short[partCount * 8];
            for (int j = 0; j < partCount; j++) {
                int base = j * 8;
                p[base] = (short) in.readUnsignedByte();
                for (int k = 1; k <= 6; k++) {
                    p[base + k] = in.readShort();
                }
                p[base + 7] = (short) in.readUnsignedByte();
            }
            this.parts[f] = p;
        }

        int actionCount = in.readUnsignedByte();
        this.flags = new byte[actionCount * 5];
        this.actionLoops = new boolean[actionCount];
        this.actionFrames = new short[actionCount][];
        this.actionDelays = new byte[actionCount][];
        for (int a = 0; a < actionCount; a++) {
            in.readFully(this.flags, a * 5, 5);
            this.actionLoops[a] = in.readUnsignedByte() != 0;
            int steps = in.readUnsignedByte();
            this.actionFrames[a] = new short[steps];
            this.actionDelays[a] = new byte[steps];
            for (int s = 0; s < steps; s++) {
                this.actionFrames[a][s] = (short) in.readUnsignedShort();
                this.actionDelays[a][s] = (byte) in.readUnsignedByte();
            }
        }
    }

    public final int frameCount() {
        return this.parts == null ? 0 : this.parts.length;
    }

    public final int actionCount() {
        return this.actionFrames == null ? 0 : this.actionFrames.length;
    }
}
