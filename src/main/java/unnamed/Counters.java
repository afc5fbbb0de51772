/*
 * Runs one actor on the map, loaded either from a sprite record in GameCanvas.mapData (loadRecord)
 * or set up at runtime (spawn). Each tick updateOnMap branches on kind: kinds 0 to 3 act as
 * triggers that play a keyframe animation, step an event script, watch for the player, or open an
 * options menu; walking kinds turn held keys into actions and move with tile, actor and edge
 * collision; NPC kinds show speech and fire linked sprites. The entries of script name other
 * sprites in GameCanvas.spritePool, and interact() on such a child starts that child's own kind
 * routine, so triggers chain through these links. Most state is shared through GameCanvas statics
 * (anim*, event*, key state), and setFlag mirrors the flag word back into GameCanvas.spriteY. draw
 * paints the sprite relative to the camera, with an optional indicator above it and a speech panel
 * at the top of the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Counters extends Sprite {

    /**
     * Selects the branch taken in interact, updateOnMap and draw; loadRecord reads it as an
     * unsigned byte (0 to 255), while spawn accepts any int.
     */
    public int kind;

    /**
     * Position of this sprite in GameCanvas.spriteX and the other per-sprite arrays; setFlag only
     * mirrors flags into GameCanvas.spriteY when it lies in 0..spriteCount-1.
     */
    public int index;

    /**
     * Text that draw shows in a panel at the top of the screen while it is non-null; NPC kinds set
     * it from GameCanvas.skillNames when they overlap the player and clear it when they part.
     */
    public String speech;

    /**
     * Bit word read by hasFlag and changed by setFlag: bit 16 or bit 64 (mask 80) skips the sprite
     * in updateOnMap and draw, bit 8 stops its per-kind logic, bit 128 stops its animation update,
     * and bit 1 is passed to paint and negates the X velocity loaded by applyActionData.
     */
    public int flags;

    /**
     * Per-sprite parameters: entries read through getChild are spritePool indices, with a negative
     * value meaning none; other entries serve, depending on kind, as a mode, a string or name
     * index, or a bit number.
     */
    public short[] script;

    /**
     * -1 means the trigger has not fired yet; after it fires, this holds the fired child's index
     * (or the requested frame, in trigger case 3), which blocks firing again until it is set back
     * to -1, mostly when flag 32 is set and the player has left.
     */
    public int targetIndex;

    public short rewardValue;

    public short maxHealth;

    /**
     * Set on the player unit to the NPC whose overlap or key press fired its child.
     */
    public Counters attacker;

    /**
     * Kind-5 sprite made by createIndicator; draw advances and paints it 45 pixels above this
     * sprite while its flag 16 is clear.
     */
    public Counters indicator;

    /**
     * Filled with 0, 0, 1, 1 by loadRecord and spawn when the renderer's version has bit 2 set,
     * and zeroed by resetAll.
     */
    public short[] directionFlags;

    /**
     * Movement limits relative to the spawn point, applied by updatePosition when the renderer's
     * version has bit 4; four zeros switch the limit off. loadRecord copies them from
     * GameCanvas.frameOffsets, and spawn sets all four to -1.
     */
    public short[] collisionBounds;

    /**
     * Scratch array that getHitBox rewrites on every call; callers get this same array back, so a
     * later call overwrites a box they still hold.
     */
    public short[] hitBox;

    /**
     * Scratch array that getMoveBox rewrites on every call, shared with callers in the same way as
     * hitBox.
     */
    public short[] moveBox;

    /**
     * Box offsets that getHitBox adds to offsetX and groundY; loadRecord copies them from
     * GameCanvas.frameIds, and copyFrom may make two sprites share one array.
     */
    public short[] hitBoxOffsets;

    /**
     * Per-tick movement along ground Y; updatePosition adds it to both groundY and offsetY.
     */
    public int velocityY;

    /**
     * Per-tick movement along X; updatePosition adds driftX to it after the move.
     */
    public int velocityX;

    /**
     * Vertical speed, added only to offsetY, so it raises or lowers the drawn sprite above its
     * ground line; gravity is added to it each tick.
     */
    public int velocityZ;

    /**
     * X at load time; collisionBounds X limits are measured from it, and the return rule in
     * updateOnMap restores it.
     */
    public int spawnX;

    /**
     * Ground Y at load time; the return rule in updateOnMap writes it back into offsetY.
     */
    public int spawnZ;

    /**
     * Drawn Y at load time (equal to ground Y then); collisionBounds Y limits are measured from
     * it, and the return rule writes it back into groundY.
     */
    public int spawnY;

    public int moveSpeed;

    /**
     * Added to the tentative X for the blocking tests, then folded into velocityX once the move is
     * done.
     */
    public int driftX;

    /**
     * Added to velocityZ each tick; applyActionData can load it when mask bit 8 is set.
     */
    public int gravity;

    /**
     * Added to the tentative ground Y for the blocking tests only; it never moves the sprite
     * itself.
     */
    public int bumpY;

    public int cooldown;

    public int delayTicks;

    /**
     * While GameCanvas.tilesDirty is set, bit 1 forces odd action numbers in setAction, and zero
     * stops action data from being applied.
     */
    public int stance;

    /**
     * Number of ticks a hidden kind-118 sprite may stay away from the player before updateOnMap
     * moves it back to spawn; the tick counter lives in GameCanvas.spriteFlags[index].
     */
    public int stuckLimit;

    /**
     * Keyframe cursor used by stepFrame when this sprite is an animation member; startBattle sets
     * it back to 0.
     */
    public int stepIndex;

    public int waitTicks;

    /**
     * Sprite that collidesWithActor never counts as an obstacle for this one.
     */
    public Counters owner;

    /**
     * Receives the bit 16 and bit 64 changes made through setFlag; the link is dropped after a bit
     * 64 change.
     */
    public Counters parent;

    public boolean isHidden;

    public byte stateByte;

    /**
     * Identifier from the record; it is matched against GameCanvas.eventArgs and moduleRects, and
     * compared with hoveredUnit's objectId.
     */
    public int objectId;

    // battle state (BattleScreen)

    /** 站位: 0 主角, 1 宠物, 2.. 敌人 */
    public int slot;

    /** 0 正常, 1 晕, 2 毒, 3 弱, 4 防, 5 攻 */
    public int status;

    public int statusTurns;

    public int poisonDamage;

    public short savedAttack;

    public short savedDefense;

    /** 战斗特效是否显示 */
    public boolean visible;

    /**
     * Allocates the four-entry box arrays that getHitBox, getMoveBox and resetAll then write in
     * place; targetIndex starts at -1 (not fired) and stuckLimit at 500 ticks.
     */
    public Counters() {
        this.flags = 0;
        this.directionFlags = new short[4];
        this.moveBox = new short[4];
        this.hitBoxOffsets = new short[4];
        this.collisionBounds = new short[4];
        this.hitBox = new short[4];
        this.moveSpeed = 1;
        this.targetIndex = -1;
        this.stuckLimit = 500;
        this.stepIndex = 0;
    }

    /**
     * Reads a record at byte offset GameCanvas.spriteX[recordIndex] in mapData, in this order: two
     * skipped bytes, kind, starting action, four flag bytes, one skipped byte, a count byte, then
     * X, Y and objectId as big-endian shorts, sixteen skipped bytes and the script shorts. The
     * count byte is shifted right by one, so a stored 9 gives 4 script entries, which take 8
     * bytes.
     */
    public final void loadRecord(int recordIndex) {
        this.index = recordIndex;
        byte[] data = GameCanvas.mapData;
        int pos = GameCanvas.spriteX[recordIndex];

        pos += 2;
        this.kind = data[pos++];
        // Java bytes are signed, so a stored 200 arrives as -56; adding 256 gives 200 back for the
        // animationTable lookup.
        if (this.kind < 0) {
            this.kind = this.kind + 128 + 128;
        }
        this.renderer = GameCanvas.animationTable[this.kind];
        // One image for each id in the renderer's id list, taken from the shared
        // GameCanvas.spriteImages cache.
        this.frames = new Image[this.renderer.idList.length];
        for (int j = 0; j < this.renderer.idList.length; j++) {
            this.frames[j] = GameCanvas.spriteImages[this.renderer.idList[j]];
        }
        byte action = data[pos++];
        this.flags = GameCanvas.readBigEndian(data, pos, 4);
        pos += 4;
        // The byte after the flags is skipped; the next byte holds the script length.
        pos++;
        int listCount = data[pos++] >> 1;
        this.offsetX = GameCanvas.readBigEndian(data, pos, 2);
        this.spawnX = this.offsetX;
        pos += 2;
        this.groundY = GameCanvas.readBigEndian(data, pos, 2);
        this.spawnZ = this.groundY;
        pos += 2;
        // Drawn Y starts equal to ground Y, so the sprite starts with no height.
        this.offsetY = this.groundY;
        this.spawnY = this.offsetY;
        this.objectId = GameCanvas.readBigEndian(data, pos, 2);
        pos += 2;

        // 16 bytes not read here
        pos += 16;

        this.script = new short[listCount];
        for (int j = 0; j < listCount; j++) {
            this.script[j] = (short) GameCanvas.readBigEndian(data, pos, 2);
            pos += 2;
        }

        // Each record owns four consecutive shorts in frameIds and frameOffsets, starting at
        // recordIndex * 4; record 3, for example, copies entries 12 to 15.
        System.arraycopy(GameCanvas.frameIds, recordIndex << 2, this.hitBoxOffsets, 0, 4);
        System.arraycopy(GameCanvas.frameOffsets, recordIndex << 2, this.collisionBounds, 0, 4);

        this.targetIndex = -1;
        // The action from the record becomes the starting frame, set only after the renderer and
        // frames are in place.
        super.setFrame(action, true, true);
        if ((this.renderer.version & 2) != 0) {
            this.directionFlags[0] = 0;
            this.directionFlags[1] = 0;
            this.directionFlags[2] = 1;
            this.directionFlags[3] = 1;
        }
        // width and height of the first box
        this.width = this.renderer.offsetA[0][2] - this.renderer.offsetA[0][0];
        this.height = this.renderer.offsetA[0][3] - this.renderer.offsetA[0][1];
    }

    /**
     * Makes this object a runtime sprite of newKind that has no map record. The script,
     * hitBoxOffsets and collisionBounds become fresh arrays of -1, so getChild finds no children
     * and getHitBox gives a one-point box at (offsetX - 1, groundY - 1). The object is returned so
     * calls can be chained.
     */
    public final Counters spawn(int newIndex, int newKind, int action) {
        this.index = newIndex;
        this.kind = newKind;
        this.renderer = GameCanvas.animationTable[newKind];
        this.frames = new Image[this.renderer.idList.length];
        for (int j = 0; j < this.renderer.idList.length; j++) {
            this.frames[j] = GameCanvas.spriteImages[this.renderer.idList[j]];
        }
        this.script = new short[] {
                -1, -1, -1, -1
        };
        this.hitBoxOffsets = new short[] {
                -1, -1, -1, -1
        };
        this.collisionBounds = new short[] {
                -1, -1, -1, -1
        };
        this.targetIndex = -1;
        super.setFrame(action, true, true);
        if ((this.renderer.version & 2) != 0) {
            this.directionFlags[0] = 0;
            this.directionFlags[1] = 0;
            this.directionFlags[2] = 1;
            this.directionFlags[3] = 1;
        }
        return this;
    }

    /**
     * Clears links, boxes, motion, position and script, and drops renderer and frames, so
     * loadRecord or spawn must run again before this object is updated or drawn.
     */
    public final void resetAll() {
        this.attacker = null;
        this.parent = null;
        // All the box arrays allocated by the constructor have four entries, so one loop clears
        // them together.
        for (int i = 0; i < this.hitBoxOffsets.length; i++) {
            this.collisionBounds[i] = 0;
            this.hitBox[i] = 0;
            this.directionFlags[i] = 0;
            this.moveBox[i] = 0;
        }
        this.index = 0;
        this.driftX = 0;
        this.gravity = 0;
        this.bumpY = 0;
        this.stepIndex = 0;
        this.stance = 0;
        this.flags = 0;
        this.owner = null;
        this.moveSpeed = 1;
        this.spawnX = 0;
        this.spawnZ = 0;
        this.spawnY = 0;
        this.script = null;
        this.targetIndex = 0;
        this.finished = false;
        super.reset();
        this.renderer = null;
        this.frames = null;
        this.looping = true;
        this.frozen = false;
        this.offsetX = 0;
        this.groundY = 0;
        this.offsetY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.velocityZ = 0;
    }

    /**
     * True if any bit in mask is set, so hasFlag(80) holds when bit 16 or bit 64 is on.
     */
    public final boolean hasFlag(int mask) {
        if ((this.flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears the mask bits, then mirrors the whole flag word into
     * GameCanvas.spriteY[index], except while eventType is 28.
     */
    public final void setFlag(int mask, boolean on) {
        if (on) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }
        // Runtime sprites whose index is outside the record range are not mirrored.
        if (this.index >= 0 && this.index < GameCanvas.spriteCount) {
            if (GameCanvas.eventType != 28) {
                GameCanvas.spriteY[this.index] = this.flags;
            }
        }
        // The parent always gets the mask with on forced to true, even when it is cleared here;
        // for example, interact's setFlag(92, false) sets bits 64, 16, 8 and 4 on the parent. The
        // visible list is rebuilt because these bits decide whether a sprite is skipped.
        if ((mask & 16) != 0 || (mask & 64) != 0) {
            if (this.parent != null) {
                this.parent.setFlag(mask, true);
                if ((mask & 64) != 0) {
                    this.parent = null;
                }
            }
            GameCanvas.rebuildVisibleList();
        }
    }

    /**
     * Kind-3 response to interact: opens the options menu with script[0] as its first argument and
     * the strings whose ids sit in script entries 2, 4, 6 and 8, so such a record needs at least
     * nine entries.
     */
    private void useSkill() {
        GameCanvas canvas = GameCanvas.getInstance();
        short skill = this.script[0];
        GameCanvas.readString(this.script[1]);
        canvas.openOptions(skill, GameCanvas.readString(this.script[2]), GameCanvas.readString(this.script[4]), GameCanvas.readString(this.script[6]), GameCanvas.readString(this.script[8]));
    }

    /**
     * Kind-3 tick, which acts only while no save exists: it sets flag 8, which ends further kind
     * logic in updateOnMap, and fires the child at script slot 2 * saveIndex + 3. For example,
     * saveIndex 2 fires slot 7; a saveIndex outside 0 to 3 fires nothing.
     */
    private void actOnMode() {
        if (!GameCanvas.saveExists) {
            Counters child = null;
            setFlag(8, true);
            switch (GameCanvas.getInstance().saveIndex) {
                case 0:
                    child = getChild(3);
                    if (child != null) {
                        child.interact();
                        return;
                    }
                    break;
                case 1:
                    child = getChild(5);
                    if (child != null) {
                        child.interact();
                        return;
                    }
                    break;
                case 2:
                    child = getChild(7);
                    if (child != null) {
                        child.interact();
                        return;
                    }
                    break;
                case 3:
                    child = getChild(9);
                    if (child != null) {
                        child.interact();
                    }
            }
        }
    }

    /**
     * Kind-2 response to interact: does nothing while the player unit has flag 4 set, and
     * otherwise runs the trigger check at once.
     */
    private void updateAi() {
        if (GameCanvas.playerUnit.hasFlag(4)) {
            return;
        } else {
            updateAiState();
            return;
        }
    }

    /**
     * Trigger check chosen by the requested frame. Frame 0 fires on overlap with the watched
     * sprite, frame 1 also needs key mask 144 and tutorialDone false, frame 2 fires at once, and
     * frame 3 fires when a chosen flag bit is set on the watched sprite. Firing calls interact on
     * the slot-1 child and stores a value in targetIndex that stops repeats.
     */
    private void updateAiState() {
        switch (getRequestedFrame()) {
            case 0:
                // Script slot 0 names the sprite to watch; with none, the player unit is watched.
                Counters target = getChild(0);
                if (target == null) {
                    target = GameCanvas.playerUnit;
                }
                if (this.targetIndex == -1) {
                    Counters child;
                    if (overlaps(getHitBox(), target.getHitBox())) {
                        child = getChild(1);
                        // The child must be idle (flag 8 set). If it is off its ground line, its
                        // drawn Y is moved to this trigger's ground Y and its X velocity cleared
                        // before it fires.
                        if (child.hasFlag(8) && this.targetIndex == -1) {
                            if (child.groundY != child.offsetY) {
                                child.offsetY = this.groundY;
                                child.velocityX = 0;
                            }
                            child.interact();
                            this.targetIndex = child.index;
                            return;
                        }
                    }
                } else if (hasFlag(32) && !overlaps(getHitBox(), target.getHitBox())) {
                    this.targetIndex = -1;
                    return;
                }
                break;

            case 1:
                target = getChild(0);
                if (target == null) {
                    target = GameCanvas.playerUnit;
                }
                if (!GameCanvas.tutorialDone && overlaps(getHitBox(), target.getHitBox()) && GameCanvas.isKeyPressed(144)) {
                    Counters child;
                    // Re-arming through flag 32 is checked only on a tick with overlap and key
                    // press in which the child cannot fire.
                    if ((child = getChild(1)).hasFlag(8) && this.targetIndex == -1) {
                        child.interact();
                        if (child.groundY != child.offsetY) {
                            child.offsetY = this.groundY;
                            child.velocityX = 0;
                        }
                        this.targetIndex = child.index;
                        GameCanvas.resetKeyState();
                        return;
                    } else if (hasFlag(32)) {
                        this.targetIndex = -1;
                        return;
                    }
                }
                break;

            case 2:
                // targetIndex is -1 after this branch, never 2, so this case fires whenever it
                // runs; setting flag 8 keeps updateOnMap from running it again.
                if (this.targetIndex != getRequestedFrame()) {
                    setFlag(8, true);
                    Counters child = null;
                    child = getChild(1);
                    child.interact();
                    this.targetIndex = -1;
                    return;
                }
                break;

            case 3:
                target = getChild(0);
                if (target != null) {
                    if (this.targetIndex != getRequestedFrame()) {
                        // script[3] is a bit number, so a value of 5 tests mask 1 << 5 = 32 on the
                        // watched sprite; the condition also reassigns target to the slot-1 child.
                        if ((target.flags & (1 << this.script[3])) != 0 && (target = getChild(1)) != null) {
                            if (target.groundY != target.offsetY) {
                                target.offsetY = this.groundY;
                                target.velocityX = 0;
                            }
                            target.interact();
                            // Storing the frame number 3 blocks this case until flag 32 re-arms
                            // it.
                            this.targetIndex = getRequestedFrame();
                            return;
                        }
                    } else if (hasFlag(32)) {
                        this.targetIndex = -1;
                    }
                }
                return;

            default:
                break;
        }

    }

    /**
     * Kind-0 response to interact: clears flag 8 so updateOnMap steps the animation each tick,
     * resets the shared animation state, and picks the animation whose member list holds this
     * objectId. Every member of every animation gets its motion and keyframe cursor reset; members
     * of kind -1 or 4 stand for the player unit. The slot-0 child, if any, is then passed to
     * GameCanvas.setFocus.
     */
    private void startBattle() {
        int i = 0;
        setFlag(8, false);
        GameCanvas.animLoop = 0;
        GameCanvas.animPaused = true;
        GameCanvas.animFlipped = false;
        GameCanvas.animFinished = false;
        GameCanvas.animTimer = 0;
        Counters child = null;
        Counters group = null;
        while (i < GameCanvas.frameCountTotal) {

            for (int j = 0; j < GameCanvas.moduleOffsets[i]; j++) {
                // When several animations list this objectId, the last one scanned wins.
                if (GameCanvas.moduleRects[i][j] == objectId && GameCanvas.animIndex != i) {
                    GameCanvas.animIndex = i;
                }
                gravity = 0;
                velocityZ = 0;
                velocityY = 0;
                velocityX = 0;
                group = GameCanvas.findSprite(GameCanvas.moduleRects[i][j]);
                if (group.kind == -1 || group.kind == 4) {
                    group = GameCanvas.playerUnit;
                }
                group.stepIndex = 0;
                group.gravity = 0;
                group.velocityZ = 0;
                group.velocityY = 0;
                group.velocityX = 0;
            }
            i++;
        }
        child = getChild(0);
        if (child != null) {
            GameCanvas.setFocus(child, true);
        }
    }

    /**
     * Kind-0 tick: plays one frame of the current animation, with animTimer counting frames up to
     * moduleIds[animIndex]. With animPlaying set, animLoop first climbs by 4 up to 40 (ten ticks)
     * before frames advance, and after the last frame falls by 4 back to 0. With animPlaying
     * clear, animLoop stays 0 and the animation ends on the tick its last frame plays.
     */
    private void stepMovement() {
        // While animFlipped is set, nothing advances.
        if (GameCanvas.animFlipped) {
            return;
        }
        if (GameCanvas.animFinished) {
            // animFinished plays every remaining frame in one tick, so members still pass through
            // each keyframe in order.
            while (GameCanvas.animTimer < GameCanvas.moduleIds[GameCanvas.animIndex]) {
                stepFrame(GameCanvas.animTimer);
                GameCanvas.animTimer++;
            }
            GameCanvas.setFocus(this, true);
        } else if (GameCanvas.animTimer < GameCanvas.moduleIds[GameCanvas.animIndex]) {
            if (GameCanvas.animPlaying) {
                if (GameCanvas.animLoop < 40) {
                    GameCanvas.animLoop += 4;
                } else {
                    stepFrame(GameCanvas.animTimer);
                    GameCanvas.animTimer++;
                }
            } else {
                stepFrame(GameCanvas.animTimer);
                GameCanvas.animTimer++;
            }
        }
        if (GameCanvas.animTimer >= GameCanvas.moduleIds[GameCanvas.animIndex]) {
            if (GameCanvas.animLoop > 0) {
                GameCanvas.animLoop -= 4;
            }
            // On ending, flag 8 stops the ticking, the shared flags are cleared and the slot-1
            // child is fired.
            if (GameCanvas.animLoop == 0) {
                setFlag(8, true);
                GameCanvas.animPaused = false;
                GameCanvas.animFinished = false;
                GameCanvas.animPlaying = false;
                this.velocityY = 0;
                this.velocityX = 0;
                Counters child = null;
                child = getChild(1);
                if (child != null) {
                    child.interact();
                    setFlag(8, true);
                }
            }
        }
    }

    /**
     * Applies animation frame `frame` to each member. On an exact keyframe match it sets the
     * member's flag bits 1 and 16, action, X and Y from the keyframe; between keyframes it moves
     * the member one per-frame step towards the next keyframe. The requested frame of this sprite
     * also controls the screen quake: 1 starts it and 0 stops it.
     */
    private void stepFrame(int frame) {
        if (getRequestedFrame() == 1) {
            if (!GameCanvas.quaking) {
                GameCanvas.startQuake(1);
            }
        } else if (getRequestedFrame() == 0) {
            GameCanvas.stopQuake();
        }
        Counters group = null;
        int member = 0;
        while (member < GameCanvas.moduleOffsets[GameCanvas.animIndex]) {
            group = GameCanvas.findSprite(GameCanvas.moduleRects[GameCanvas.animIndex][member]);
            // Members with kind -1 or 4 stand for the player unit.
            if (group.kind == -1 || group.kind == 4) {
                group = GameCanvas.playerUnit;
            }
            if (group != null) {
                // Only members of kind 0 get their animation advanced here.
                if (!(group == null || group.kind != 0)) {
                    group.update();
                }
                // keyframes of 10 bytes: frame, action, x, y, flags
                byte[] keys = GameCanvas.animations[GameCanvas.animIndex][member];
                int keyCount = keys.length / 10;
                while (true) {
                    // The member's stepIndex is its current keyframe; each keyframe takes 10
                    // bytes.
                    int keyPos = group.stepIndex * 10;
                    if (frame == GameCanvas.readShortAt(keys, keyPos + 0)) {
                        byte keyFlags = GameCanvas.readByteAt(keys, keyPos + 9);
                        group.setFlag(1, (keyFlags & 1) != 0);
                        group.setFlag(16, (keyFlags & 2) != 0);
                        group.setFrame(GameCanvas.readShortAt(keys, keyPos + 2), true, true);
                        group.offsetX = GameCanvas.readShortAt(keys, keyPos + 5);
                        group.offsetY = GameCanvas.readShortAt(keys, keyPos + 7);
                        group.groundY = group.offsetY;
                    } else if (frame <= GameCanvas.readShortAt(keys, (keys.length - 10) + 0) && (frame <= GameCanvas.readShortAt(keys, keyPos + 0) || frame >= GameCanvas.readShortAt(keys, (keyPos + 0) + 10))) {
                        if (frame >= GameCanvas.readShortAt(keys, (keyPos + 0) + 10)) {
                            group.stepIndex++;
                            continue;
                        }
                        break; // before this member's first keyframe: it waits
                    }
                    // move towards the next keyframe
                    if (group.stepIndex < keyCount - 1) {
                        short nextX = GameCanvas.readShortAt(keys, keyPos + 5 + 10);
                        short nextY = GameCanvas.readShortAt(keys, keyPos + 7 + 10);
                        // Example: a keyframe at frame 10 with X 20 and the next at frame 14 with
                        // X 39 give span 4 and step 19 / 4 = 4; the remainder is dropped, and the
                        // exact match at frame 14 snaps X to 39.
                        int span = GameCanvas.readShortAt(keys, keyPos + 0 + 10) - GameCanvas.readShortAt(keys, keyPos + 0);
                        short curX = GameCanvas.readShortAt(keys, keyPos + 5);
                        short curY = GameCanvas.readShortAt(keys, keyPos + 7);
                        int stepX = (nextX - curX) / span;
                        int stepY = (nextY - curY) / span;
                        group.offsetX += stepX;
                        group.offsetY += stepY;
                        // Ground Y stays at the current keyframe's Y while the drawn Y moves
                        // towards the next one.
                        group.groundY = curY;
                        // When this sprite is a member itself, its velocity also records the step.
                        if (group == this) {
                            this.velocityX = stepX;
                            this.velocityY = stepY;
                        }
                    }
                    break;
                }
            }
            member++;
        }
    }

    /**
     * Kind-1 response to interact: unless an event is already running, clears flag 8 so
     * finishAction runs each tick, marks the event running, and starts the script found for this
     * objectId. If objectId is not in eventArgs, eventIndex keeps its earlier value, and a script
     * starts only when that value is at least 0.
     */
    private void startEvent() {
        int i = 0;
        if (GameCanvas.eventRunning) {
            return;
        }
        setFlag(8, false);
        GameCanvas.eventRunning = true;
        GameCanvas.eventStep = 0;
        while (true) {
            if (i >= GameCanvas.eventArgs.length) {
                break;
            } else if (GameCanvas.eventArgs[i] == this.objectId) {
                GameCanvas.eventIndex = i;
                break;
            } else {
                i++;
            }
        }
        if (GameCanvas.eventIndex >= 0) {
            GameCanvas.startScript(GameCanvas.eventIndex, this.objectId);
        }
    }

    /**
     * Kind-1 tick: steps the shared event script once, and after it stops, fires the slot-0 child,
     * re-arms targetIndex and sets flag 8 to end the ticking. With no child, the player unit
     * stands in and is not fired.
     */
    private void finishAction() {
        Counters child = null;
        GameCanvas.stepScript();
        if (!GameCanvas.eventRunning) {
            child = getChild(0);
            if (child == null) {
                child = GameCanvas.playerUnit;
            }
            if (child == null) {
                return;
            }
            if (child != GameCanvas.playerUnit) {
                child.interact();
            }
            this.targetIndex = -1;
            setFlag(8, true);
        }
    }

    /**
     * Starts the event listed for spriteId and fires that sprite, recording its index as this
     * sprite's target. Unlike startEvent it does not check eventRunning, and the script is started
     * with this sprite's objectId, not spriteId.
     */
    public final void engage(int spriteId) {
        setFlag(8, true);
        for (int i = 0; i < GameCanvas.eventArgs.length; i++) {
            if (GameCanvas.eventArgs[i] == spriteId) {
                GameCanvas.eventIndex = i;
                break;
            }
        }
        Counters sprite = GameCanvas.findSprite(spriteId);
        sprite.interact();
        GameCanvas.eventRunning = true;
        GameCanvas.eventStep = 0;
        this.targetIndex = sprite.index;
        if (GameCanvas.eventIndex >= 0) {
            GameCanvas.startScript(GameCanvas.eventIndex, this.objectId);
        }
    }

    /**
     * Offsets hitBoxOffsets by the sprite's X (entries 0 and 2) and ground Y (entries 1 and 3), so
     * height above the ground does not move the box. Example: offsets {-8, -16, 8, 0} at X 100,
     * ground Y 50 give {92, 34, 108, 50}.
     */
    public final short[] getHitBox() {
        this.hitBox[0] = (short) (this.hitBoxOffsets[0] + this.offsetX);
        this.hitBox[1] = (short) (this.hitBoxOffsets[1] + this.groundY);
        this.hitBox[2] = (short) (this.hitBoxOffsets[2] + this.offsetX);
        this.hitBox[3] = (short) (this.hitBoxOffsets[3] + this.groundY);
        return this.hitBox;
    }

    /**
     * Like getHitBox, but each offset comes from getAdjacentFrame for the current flag-1 state, so
     * the box follows the current frame.
     */
    private short[] getMoveBox() {
        this.moveBox[0] = (short) (getAdjacentFrame(0, hasFlag(1)) + this.offsetX);
        this.moveBox[1] = (short) (getAdjacentFrame(1, hasFlag(1)) + this.groundY);
        this.moveBox[2] = (short) (getAdjacentFrame(2, hasFlag(1)) + this.offsetX);
        this.moveBox[3] = (short) (getAdjacentFrame(3, hasFlag(1)) + this.groundY);
        return this.moveBox;
    }

    /**
     * Passes the four entries of each box to Sprite.isNear in order.
     */
    private boolean overlaps(short[] box, short[] other) {
        return isNear(box[0], box[1], box[2], box[3], other[0], other[1], other[2], other[3]);
    }

    /**
     * True when the X distance is at most rangeX and the ground Y distance at most rangeY; for
     * example, dx 50 and dy 61 against 60, 60 is false.
     */
    public final boolean isWithinRange(Sprite sprite, int rangeX, int rangeY) {
        int abs = Math.abs(sprite.offsetX - this.offsetX);
        if (Math.abs(sprite.groundY - this.groundY) <= rangeY && abs <= rangeX) {
            return true;
        }
        return false;
    }

    /**
     * Tile value at (x, y) from GameCanvas.tileAt, with the fourth argument following tilesDirty;
     * isBlocked treats 0 as blocked, and the landing check in updateOnMap needs -1.
     */
    private static int pathCost(int x, int y) {
        if (GameCanvas.tilesDirty) {
            return GameCanvas.tileAt(x, y, 2, true, false);
        }
        return GameCanvas.tileAt(x, y, 2, false, false);
    }

    /**
     * Copies position and spawn point; hitBoxOffsets is assigned by reference, so both sprites
     * then share one offsets array.
     */
    public final void copyFrom(Counters counters) {
        this.offsetX = counters.offsetX;
        this.groundY = counters.groundY;
        this.offsetY = counters.offsetY;
        this.spawnX = counters.spawnX;
        this.spawnZ = counters.spawnZ;
        this.spawnY = counters.spawnY;
        this.hitBoxOffsets = counters.hitBoxOffsets;
    }

    /**
     * Sets the requested action, and when playOnce is true or the requested frame differs from act
     * after setFrame, loads the action's motion through applyActionData. While tilesDirty is set,
     * stance bit 1 makes the action odd (4 becomes 5), and motion is loaded only if stance is
     * nonzero.
     */
    public final void setAction(int act, boolean playOnce) {
        if (GameCanvas.tilesDirty) {
            if ((this.stance & 1) != 0) {
                act |= 1;
            }
            super.setFrame(act, playOnce, true);
            if ((playOnce || getRequestedFrame() != act) && this.stance != 0) {
                applyActionData();
            }
        } else {
            super.setFrame(act, playOnce, true);
            if (!playOnce && getRequestedFrame() == act) {
                return;
            }
            applyActionData();
        }
    }

    /**
     * Same as setAction, but the direction argument of setFrame is passed through instead of being
     * fixed to true.
     */
    public final void setActionFlags(int act, boolean playOnce, boolean setDirection) {
        if (GameCanvas.tilesDirty) {
            if ((this.stance & 1) != 0) {
                act |= 1;
            }
            super.setFrame(act, playOnce, setDirection);
            if ((playOnce || getRequestedFrame() != act) && this.stance != 0) {
                applyActionData();
            }
        } else {
            super.setFrame(act, playOnce, setDirection);
            if (!playOnce && getRequestedFrame() == act) {
                return;
            }
            applyActionData();
        }
    }

    /**
     * The renderer's flags table holds five bytes per action: a mask, then X velocity, Y velocity,
     * Z velocity and gravity, each applied only if its mask bit (1, 2, 4 or 8) is set. Action 3,
     * for example, reads bytes 15 to 19.
     */
    private void applyActionData() {
        byte[] actionData = this.renderer.flags;
        int requestedFrame = getRequestedFrame() * 5;
        byte mask = actionData[0 + requestedFrame];
        if ((mask & 1) != 0) {
            this.velocityX = actionData[1 + requestedFrame];
            if (hasFlag(1)) {
                this.velocityX = -this.velocityX;
            }
        }
        if ((mask & 2) != 0) {
            this.velocityY = actionData[2 + requestedFrame];
        }
        if ((mask & 4) != 0) {
            this.velocityZ = actionData[3 + requestedFrame];
        }
        if ((mask & 8) != 0) {
            this.gravity = actionData[4 + requestedFrame];
        }
    }

    /**
     * Returns the spritePool entry named by script[slot], or null when there is no script, the
     * slot is past its end, or the entry is negative.
     */
    private Counters getChild(int slot) {
        short s;
        if (this.script == null || slot >= this.script.length || (s = script[slot]) < 0) {
            return null;
        }
        return GameCanvas.spritePool[s];
    }

    /**
     * Moves the sprite one tick. It builds the tentative position, cancels any axis that would
     * leave collisionBounds, and for kinds other than 6 that hit a tile, an actor or the map edge
     * while walking, searches sideways with findFreeSlot and swaps the velocity for a 4-pixel
     * slide. Then X and ground Y move, velocityZ takes gravity and lifts the drawn Y, and a
     * falling sprite lands on its ground line.
     */
    public final void updatePosition() {
        int velX = this.velocityX;
        int velZ = this.velocityZ;
        int velY = this.velocityY;
        int driftX = this.driftX;
        int bumpY = this.bumpY;
        int gravity = this.gravity;
        int newX = this.offsetX + velX + driftX;
        int newY = this.groundY + velY + bumpY;
        // Example: with collisionBounds[0] at -32 and spawnX 100, a tentative X of 67 is below 68,
        // so X movement and driftX are cancelled for this tick.
        if ((this.renderer.version & 4) != 0 && (this.collisionBounds[0] != this.collisionBounds[1] || this.collisionBounds[2] != this.collisionBounds[3] || this.collisionBounds[1] != this.collisionBounds[2] || this.collisionBounds[0] != 0)) {
            if (newX < this.collisionBounds[0] + this.spawnX) {
                driftX = 0;
                velX = 0;
            } else if (newX > this.collisionBounds[2] + this.spawnX) {
                driftX = 0;
                velX = 0;
            }
            if (newY < this.collisionBounds[1] + this.spawnY) {
                gravity = 0;
                velY = 0;
            } else if (newY > this.collisionBounds[3] + this.spawnY) {
                gravity = 0;
                velY = 0;
            }
        }
        boolean stuck = false;
        // A quarter of GameCanvas.tileCols and tileRows sets the probe step; 16, for example,
        // gives 4.
        int stepX = GameCanvas.tileCols / 4;
        int stepY = GameCanvas.tileRows / 4;
        // when blocked while walking, try to slide around the obstacle
        if (this.kind != 6) {
            if (isBlocked(newX, newY) || collidesWithActor(newX, newY) || outOfBounds(newX, newY)) {
                // The search runs when hoveredUnit is null or is a different sprite; it is skipped
                // when hoveredUnit has this objectId.
                if (GameCanvas.hoveredUnit != null) {
                    if (GameCanvas.hoveredUnit.objectId != this.objectId) {
                        if (getRequestedFrame() == 4) {
                            // Walking frame 4 probes with negative dy along both X sides. The
                            // nearer gap (the lower findFreeSlot result) picks the slide side, a
                            // tie goes to +X, and the slide is used only if the first sideways
                            // step from the current spot is clear.
                            if (findFreeSlot(9, -stepX, -stepY, 0) != -1 && findFreeSlot(9, stepX, -stepY, 0) != -1) {
                                if (findFreeSlot(9, -stepX, -stepY, 0) < findFreeSlot(9, stepX, -stepY, 0)) {
                                    if (!isBlocked(this.offsetX - stepX, this.offsetY) && !collidesWithActor(this.offsetX - stepX, this.offsetY) && !outOfBounds(this.offsetX - stepX, this.offsetY)) {
                                        velX = -4;
                                        velY = 0;
                                    }
                                } else if (!isBlocked(this.offsetX + stepX, this.offsetY) && !collidesWithActor(this.offsetX + stepX, this.offsetY) && !outOfBounds(this.offsetX + stepX, this.offsetY)) {
                                    velX = 4;
                                    velY = 0;
                                }
                            } else if (findFreeSlot(9, -stepX, -stepY, 0) != -1) {
                                if (!isBlocked(this.offsetX - stepX, this.offsetY) && !collidesWithActor(this.offsetX - stepX, this.offsetY) && !outOfBounds(this.offsetX - stepX, this.offsetY)) {
                                    velX = -4;
                                    velY = 0;
                                }
                            } else if (findFreeSlot(9, stepX, -stepY, 0) != -1) {
                                if (!isBlocked(this.offsetX + stepX, this.offsetY) && !collidesWithActor(this.offsetX + stepX, this.offsetY) && !outOfBounds(this.offsetX + stepX, this.offsetY)) {
                                    velX = 4;
                                    velY = 0;
                                }
                            } else {
                                stuck = true;
                            }
                        } else if (getRequestedFrame() == 5) {
                            // Walking frame 5 repeats the X-side search, probing with positive dy.
                            if (findFreeSlot(9, -stepX, stepY, 1) != -1 && findFreeSlot(9, stepX, stepY, 1) != -1) {
                                if (findFreeSlot(9, -stepX, stepY, 1) < findFreeSlot(9, stepX, stepY, 1)) {
                                    if (!isBlocked(this.offsetX - stepX, this.offsetY) && !collidesWithActor(this.offsetX - stepX, this.offsetY) && !outOfBounds(this.offsetX - stepX, this.offsetY)) {
                                        velX = -4;
                                        velY = 0;
                                    }
                                } else if (!isBlocked(this.offsetX + stepX, this.offsetY) && !collidesWithActor(this.offsetX + stepX, this.offsetY) && !outOfBounds(this.offsetX + stepX, this.offsetY)) {
                                    velX = 4;
                                    velY = 0;
                                }
                            } else if (findFreeSlot(9, -stepX, stepY, 1) != -1) {
                                if (!isBlocked(this.offsetX - stepX, this.offsetY) && !collidesWithActor(this.offsetX - stepX, this.offsetY) && !outOfBounds(this.offsetX - stepX, this.offsetY)) {
                                    velX = -4;
                                    velY = 0;
                                }
                            } else if (findFreeSlot(9, stepX, stepY, 1) != -1) {
                                if (!isBlocked(this.offsetX + stepX, this.offsetY) && !collidesWithActor(this.offsetX + stepX, this.offsetY) && !outOfBounds(this.offsetX + stepX, this.offsetY)) {
                                    velX = 4;
                                    velY = 0;
                                }
                            } else {
                                stuck = true;
                            }
                        } else if (getRequestedFrame() == 6) {
                            // Walking frame 6 searches along Y, probing with negative dx, and
                            // slides up or down by 4.
                            if (findFreeSlot(9, -stepX, -stepY, 2) != -1 && findFreeSlot(9, -stepX, stepY, 2) != -1) {
                                if (findFreeSlot(9, -stepX, -stepY, 2) < findFreeSlot(9, -stepX, stepY, 2)) {
                                    if (!isBlocked(this.offsetX, this.offsetY - stepY) && !collidesWithActor(this.offsetX, this.offsetY - stepY) && !outOfBounds(this.offsetX, this.offsetY - stepY)) {
                                        velX = 0;
                                        velY = -4;
                                    }
                                } else if (!isBlocked(this.offsetX, this.offsetY + stepY) && !collidesWithActor(this.offsetX, this.offsetY + stepY) && !outOfBounds(this.offsetX, this.offsetY + stepY)) {
                                    velX = 0;
                                    velY = 4;
                                }
                            } else if (findFreeSlot(9, -stepX, -stepY, 2) != -1) {
                                if (!isBlocked(this.offsetX, this.offsetY - stepY) && !collidesWithActor(this.offsetX, this.offsetY - stepY) && !outOfBounds(this.offsetX, this.offsetY - stepY)) {
                                    velX = 0;
                                    velY = -4;
                                }
                            } else if (findFreeSlot(9, -stepX, stepY, 2) != -1) {
                                if (!isBlocked(this.offsetX, this.offsetY + stepY) && !collidesWithActor(this.offsetX, this.offsetY + stepY) && !outOfBounds(this.offsetX, this.offsetY + stepY)) {
                                    velX = 0;
                                    velY = 4;
                                }
                            } else {
                                stuck = true;
                            }
                        } else if (getRequestedFrame() == 7) {
                            // Walking frame 7 searches along Y, probing with positive dx.
                            if (findFreeSlot(9, stepX, -stepY, 3) != -1 && findFreeSlot(9, stepX, stepY, 3) != -1) {
                                if (findFreeSlot(9, stepX, -stepY, 3) < findFreeSlot(9, stepX, stepY, 3)) {
                                    if (!isBlocked(this.offsetX, this.offsetY - stepY) && !collidesWithActor(this.offsetX, this.offsetY - stepY) && !outOfBounds(this.offsetX, this.offsetY - stepY)) {
                                        velX = 0;
                                        velY = -4;
                                    }
                                } else if (!isBlocked(this.offsetX, this.offsetY + stepY) && !collidesWithActor(this.offsetX, this.offsetY + stepY) && !outOfBounds(this.offsetX, this.offsetY + stepY)) {
                                    velX = 0;
                                    velY = 4;
                                }
                            } else if (findFreeSlot(9, stepX, -stepY, 3) != -1) {
                                if (!isBlocked(this.offsetX, this.offsetY - stepY) && !collidesWithActor(this.offsetX, this.offsetY - stepY) && !outOfBounds(this.offsetX, this.offsetY - stepY)) {
                                    velX = 0;
                                    velY = -4;
                                }
                            } else if (findFreeSlot(9, stepX, stepY, 3) != -1) {
                                if (!isBlocked(this.offsetX, this.offsetY + stepY) && !collidesWithActor(this.offsetX, this.offsetY + stepY) && !outOfBounds(this.offsetX, this.offsetY + stepY)) {
                                    velX = 0;
                                    velY = 4;
                                }
                            } else {
                                stuck = true;
                            }
                        }
                    }
                } else if (getRequestedFrame() == 4) {
                    // With no hoveredUnit, the same frame-by-frame search runs for any sprite.
                    if (findFreeSlot(9, -stepX, -stepY, 0) != -1 && findFreeSlot(9, stepX, -stepY, 0) != -1) {
                        if (findFreeSlot(9, -stepX, -stepY, 0) < findFreeSlot(9, stepX, -stepY, 0)) {
                            if (!isBlocked(this.offsetX - stepX, this.offsetY) && !collidesWithActor(this.offsetX - stepX, this.offsetY) && !outOfBounds(this.offsetX - stepX, this.offsetY)) {
                                velX = -4;
                                velY = 0;
                            }
                        } else if (!isBlocked(this.offsetX + stepX, this.offsetY) && !collidesWithActor(this.offsetX + stepX, this.offsetY) && !outOfBounds(this.offsetX + stepX, this.offsetY)) {
                            velX = 4;
                            velY = 0;
                        }
                    } else if (findFreeSlot(9, -stepX, -stepY, 0) != -1) {
                        if (!isBlocked(this.offsetX - stepX, this.offsetY) && !collidesWithActor(this.offsetX - stepX, this.offsetY) && !outOfBounds(this.offsetX - stepX, this.offsetY)) {
                            velX = -4;
                            velY = 0;
                        }
                    } else if (findFreeSlot(9, stepX, -stepY, 0) != -1) {
                        if (!isBlocked(this.offsetX + stepX, this.offsetY) && !collidesWithActor(this.offsetX + stepX, this.offsetY) && !outOfBounds(this.offsetX + stepX, this.offsetY)) {
                            velX = 4;
                            velY = 0;
                        }
                    } else {
                        stuck = true;
                    }
                } else if (getRequestedFrame() == 5) {
                    if (findFreeSlot(9, -stepX, stepY, 1) != -1 && findFreeSlot(9, stepX, stepY, 1) != -1) {
                        if (findFreeSlot(9, -stepX, stepY, 1) < findFreeSlot(9, stepX, stepY, 1)) {
                            if (!isBlocked(this.offsetX - stepX, this.offsetY) && !collidesWithActor(this.offsetX - stepX, this.offsetY) && !outOfBounds(this.offsetX - stepX, this.offsetY)) {
                                velX = -4;
                                velY = 0;
                            }
                        } else if (!isBlocked(this.offsetX + stepX, this.offsetY) && !collidesWithActor(this.offsetX + stepX, this.offsetY) && !outOfBounds(this.offsetX + stepX, this.offsetY)) {
                            velX = 4;
                            velY = 0;
                        }
                    } else if (findFreeSlot(9, -stepX, stepY, 1) != -1) {
                        if (!isBlocked(this.offsetX - stepX, this.offsetY) && !collidesWithActor(this.offsetX - stepX, this.offsetY) && !outOfBounds(this.offsetX - stepX, this.offsetY)) {
                            velX = -4;
                            velY = 0;
                        }
                    } else if (findFreeSlot(9, stepX, stepY, 1) != -1) {
                        if (!isBlocked(this.offsetX + stepX, this.offsetY) && !collidesWithActor(this.offsetX + stepX, this.offsetY) && !outOfBounds(this.offsetX + stepX, this.offsetY)) {
                            velX = 4;
                            velY = 0;
                        }
                    } else {
                        stuck = true;
                    }
                } else if (getRequestedFrame() == 6) {
                    if (findFreeSlot(9, -stepX, -stepY, 2) != -1 && findFreeSlot(9, -stepX, stepY, 2) != -1) {
                        if (findFreeSlot(9, -stepX, -stepY, 2) < findFreeSlot(9, -stepX, stepY, 2)) {
                            if (!isBlocked(this.offsetX, this.offsetY - stepY) && !collidesWithActor(this.offsetX, this.offsetY - stepY) && !outOfBounds(this.offsetX, this.offsetY - stepY)) {
                                velX = 0;
                                velY = -4;
                            }
                        } else if (!isBlocked(this.offsetX, this.offsetY + stepY) && !collidesWithActor(this.offsetX, this.offsetY + stepY) && !outOfBounds(this.offsetX, this.offsetY + stepY)) {
                            velX = 0;
                            velY = 4;
                        }
                    } else if (findFreeSlot(9, -stepX, -stepY, 2) != -1) {
                        if (!isBlocked(this.offsetX, this.offsetY - stepY) && !collidesWithActor(this.offsetX, this.offsetY - stepY) && !outOfBounds(this.offsetX, this.offsetY - stepY)) {
                            velX = 0;
                            velY = -4;
                        }
                    } else if (findFreeSlot(9, -stepX, stepY, 2) != -1) {
                        if (!isBlocked(this.offsetX, this.offsetY + stepY) && !collidesWithActor(this.offsetX, this.offsetY + stepY) && !outOfBounds(this.offsetX, this.offsetY + stepY)) {
                            velX = 0;
                            velY = 4;
                        }
                    } else {
                        stuck = true;
                    }
                } else if (getRequestedFrame() == 7) {
                    if (findFreeSlot(9, stepX, -stepY, 3) != -1 && findFreeSlot(9, stepX, stepY, 3) != -1) {
                        if (findFreeSlot(9, stepX, -stepY, 3) < findFreeSlot(9, stepX, stepY, 3)) {
                            if (!isBlocked(this.offsetX, this.offsetY - stepY) && !collidesWithActor(this.offsetX, this.offsetY - stepY) && !outOfBounds(this.offsetX, this.offsetY - stepY)) {
                                velX = 0;
                                velY = -4;
                            }
                        } else if (!isBlocked(this.offsetX, this.offsetY + stepY) && !collidesWithActor(this.offsetX, this.offsetY + stepY) && !outOfBounds(this.offsetX, this.offsetY + stepY)) {
                            velX = 0;
                            velY = 4;
                        }
                    } else if (findFreeSlot(9, stepX, -stepY, 3) != -1) {
                        if (!isBlocked(this.offsetX, this.offsetY - stepY) && !collidesWithActor(this.offsetX, this.offsetY - stepY) && !outOfBounds(this.offsetX, this.offsetY - stepY)) {
                            velX = 0;
                            velY = -4;
                        }
                    } else if (findFreeSlot(9, stepX, stepY, 3) != -1) {
                        if (!isBlocked(this.offsetX, this.offsetY + stepY) && !collidesWithActor(this.offsetX, this.offsetY + stepY) && !outOfBounds(this.offsetX, this.offsetY + stepY)) {
                            velX = 0;
                            velY = 4;
                        }
                    } else {
                        stuck = true;
                    }
                }
            }
        }
        // stuck is set only when neither side has a gap; the move is then cancelled on both axes.
        if (stuck) {
            if (GameCanvas.hoveredUnit != null) {
                if (GameCanvas.hoveredUnit.objectId != this.objectId) {
                    if (velX != 0 || driftX != 0) {
                        driftX = 0;
                        velX = 0;
                    }
                    if (velY != 0 || bumpY != 0) {
                        velY = 0;
                    }
                }
            } else {
                if (velX != 0 || driftX != 0) {
                    driftX = 0;
                    velX = 0;
                }
                if (velY != 0 || bumpY != 0) {
                    velY = 0;
                }
            }
        } else if (this.kind == 6 && outOfBounds(newX, newY)) {
            if (GameCanvas.hoveredUnit != null) {
                if (GameCanvas.hoveredUnit.objectId != this.objectId) {
                    if (velX != 0 || driftX != 0) {
                        driftX = 0;
                        velX = 0;
                    }
                    if (velY != 0 || bumpY != 0) {
                        velY = 0;
                    }
                }
            } else {
                if (velX != 0 || driftX != 0) {
                    driftX = 0;
                    velX = 0;
                }
                if (velY != 0 || bumpY != 0) {
                    velY = 0;
                }
            }
        }
        // driftX goes into velocityX, not into X, so it changes the next tick's move and not this
        // one.
        this.velocityX += driftX;
        this.offsetX += velX;
        this.velocityZ += gravity;
        // Drawn Y takes both ground movement and height, while ground Y takes only ground
        // movement. Example: velocityZ -6 with gravity 1 becomes -5, and the sprite rises 5
        // pixels.
        this.offsetY += this.velocityZ + velY;
        this.groundY += velY;
        // velZ was read before gravity was added, so the sprite is clamped to the ground only if
        // it was already falling when this tick began.
        if (this.offsetY >= this.groundY && velZ > 0) {
            this.offsetY = this.groundY;
        }
    }

    /**
     * Probes up to tries positions at growing distance n = step / 2 + 1. Even steps test the
     * sideways spot n * dx (or n * dy) and give -1 as soon as it is blocked; odd steps test the
     * diagonal spot n * dx, n * dy and return the step if it is free. With 9 tries, n runs 1, 1,
     * 2, 2, 3, 3, 4, 4, 5, so a gap one step away returns 1 and one three steps away returns 5;
     * lower means nearer.
     */
    private int findFreeSlot(int tries, int dx, int dy, int dir) {
        switch (dir) {
            case 0:
            case 1:
                for (int step = 0; step < tries; step++) {
                    if (step % 2 == 0) {
                        if (isBlocked(this.offsetX + (((step / 2) + 1) * dx), this.offsetY) || collidesWithActor(this.offsetX + (((step / 2) + 1) * dx), this.offsetY) || outOfBounds(this.offsetX + (((step / 2) + 1) * dx), this.offsetY)) {
                            return -1;
                        }
                    } else if (!isBlocked(this.offsetX + (((step / 2) + 1) * dx), this.offsetY + (((step / 2) + 1) * dy)) && !collidesWithActor(this.offsetX + (((step / 2) + 1) * dx), this.offsetY + (((step / 2) + 1) * dy)) && !outOfBounds(this.offsetX + (((step / 2) + 1) * dx), this.offsetY + (((step / 2) + 1) * dy))) {
                        return step;
                    }
                }
                break;
            case 2:
            case 3:
                for (int step = 0; step < tries; step++) {
                    if (step % 2 == 0) {
                        if (isBlocked(this.offsetX, this.offsetY + (((step / 2) + 1) * dy)) || collidesWithActor(this.offsetX, this.offsetY + (((step / 2) + 1) * dy)) || outOfBounds(this.offsetX, this.offsetY + (((step / 2) + 1) * dy))) {
                            return -1;
                        }
                    } else if (!isBlocked(this.offsetX + (((step / 2) + 1) * dx), this.offsetY + (((step / 2) + 1) * dy)) && !collidesWithActor(this.offsetX + (((step / 2) + 1) * dx), this.offsetY + (((step / 2) + 1) * dy)) && !outOfBounds(this.offsetX + (((step / 2) + 1) * dx), this.offsetY + (((step / 2) + 1) * dy))) {
                        return step;
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Samples the tile value at four points: the left and right edges of the current frame's
     * offsetB box at height y, and its top and bottom edges at x; corners are not sampled, and any
     * sample of 0 blocks.
     */
    private boolean isBlocked(int x, int y) {
        boolean blocked = false;
        int tileLeft = pathCost(x + this.renderer.offsetB[getCurrentFrame()][0], y);
        int tileRight = pathCost(x + this.renderer.offsetB[getCurrentFrame()][2], y);
        int tileTop = pathCost(x, y + this.renderer.offsetB[getCurrentFrame()][1]);
        int tileBottom = pathCost(x, y + this.renderer.offsetB[getCurrentFrame()][3]);
        if (tileLeft == 0 || tileRight == 0 || tileTop == 0 || tileBottom == 0) {
            blocked = true;
        }
        return blocked;
    }

    /**
     * Returns false for renderers without version bit 2. Otherwise it tests the move box at the
     * candidate spot against every visible sprite other than itself, sprites with negative index
     * and its owner, and ignores pairs where both renderers have version bit 4. While this sprite
     * has flag 8, 16 or 4 nothing collides.
     */
    private boolean collidesWithActor(int x, int y) {
        boolean hit = false;
        int oldX = this.offsetX;
        int oldY = this.groundY;
        if ((this.renderer.version & 2) != 0) {
            // test at the given position, then put the sprite back
            this.offsetX = x;
            this.groundY = y;
            for (int i = 0; i < GameCanvas.visibleCount; i++) {
                Counters other = GameCanvas.visibleSprites[i];
                if (other != this && other.index > -1 && this.owner != other && !hasFlag(8) && ((this.renderer.version & 4) == 0 || (other.renderer.version & 4) == 0)
                        && overlaps(getMoveBox(), other.getMoveBox()) && !hasFlag(16) && !hasFlag(4)) {
                    hit = true;
                }
            }
            this.offsetX = oldX;
            this.groundY = oldY;
            return hit;
        }
        return hit;
    }

    private boolean outOfBounds(int x, int y) {
        // True when any edge of the current frame's offsetB box at (x, y) is at or below 0 or at
        // or beyond GameCanvas.startCol or startRow; with startCol 320, for example, a right edge
        // at 320 is out.
        int left = x + this.renderer.offsetB[getCurrentFrame()][0];
        int right = x + this.renderer.offsetB[getCurrentFrame()][2];
        int top = y + this.renderer.offsetB[getCurrentFrame()][1];
        int bottom = y + this.renderer.offsetB[getCurrentFrame()][3];
        boolean outside = left <= 0 || left >= GameCanvas.startCol || top <= 0 || top >= GameCanvas.startRow || right <= 0 || right >= GameCanvas.startCol || bottom <= 0 || bottom >= GameCanvas.startRow;
        return outside;
    }

    /**
     * Moves the given sprite onto the player unit, using the player's drawn Y for both its Y
     * values, and reports whether its move box is clear of every visible sprite except kind 6 and
     * those with flag 16 or 4. The sprite stays moved even when the result is false.
     */
    private boolean canPlaceAt(Counters counters) {
        boolean free = true;
        counters.offsetX = GameCanvas.playerUnit.offsetX;
        counters.offsetY = GameCanvas.playerUnit.offsetY;
        counters.groundY = GameCanvas.playerUnit.offsetY;
        if ((counters.renderer.version & 2) != 0) {
            for (int i = 0; i < GameCanvas.visibleCount; i++) {
                Counters sprite = GameCanvas.visibleSprites[i];
                if (sprite.kind != 6 && overlaps(counters.getMoveBox(), sprite.getMoveBox()) && !sprite.hasFlag(16) && !sprite.hasFlag(4)) {
                    free = false;
                }
            }
        }
        return free;
    }

    /**
     * Creates a kind-5 indicator with action 0, hidden at first through flag 16; the first kind-4
     * sprite to call this becomes GameCanvas.playerUnit.
     */
    public final void createIndicator() {
        this.indicator = GameCanvas.createSprite(5, 0, false);
        this.indicator.setFlag(16, true);
        switch (this.kind) {
            case 4:
                if (GameCanvas.playerUnit == null) {
                    GameCanvas.playerUnit = this;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fires this sprite: mask 92 (64 + 16 + 8 + 4) clears flags 64, 16, 8 and 4, so updateOnMap
     * and draw no longer skip it, and kinds 0 to 3 run their start routine; other kinds only have
     * the flags cleared.
     */
    private void interact() {
        setFlag(92, false);
        switch (this.kind) {
            case 0:
                startBattle();
                break;
            case 1:
                startEvent();
                break;
            case 2:
                updateAi();
                break;
            case 3:
                useSkill();
                break;
            default:
                break;
        }

    }

    /**
     * Makes sure a sprite of GameCanvas.heroKind exists and has its frame images loaded; a newly
     * made one gets flags 8 and 16 while tutorialDone is set. inDialog is set while tutorialDone
     * is false, and player state is applied last.
     */
    public static void ensureHero() {
        if (GameCanvas.findActorByType(GameCanvas.heroKind) == null) {
            GameCanvas.createSprite(GameCanvas.heroKind, 0, true);
            GameCanvas.loadFrameImages(GameCanvas.heroKind, false);
            if (GameCanvas.tutorialDone) {
                GameCanvas.findActorByType(GameCanvas.heroKind).setFlag(8, true);
                GameCanvas.findActorByType(GameCanvas.heroKind).setFlag(16, true);
            }
        } else {
            GameCanvas.loadFrameImages(GameCanvas.heroKind, false);
        }
        if (!GameCanvas.tutorialDone) {
            GameCanvas.inDialog = true;
        }
        GameCanvas.applyPlayerState(GameCanvas.heroKind);
    }

    /**
     * Per-tick update. It returns early for eventType 18, a mode change, a key release, an open
     * category, or visible text (kind 1 excepted). Then come the return-to-spawn rule, the flag 16
     * / 64 skip, the animation update unless flag 128 or waving, and the per-kind logic unless
     * flag 8 is set.
     */
    public final void updateOnMap() {
        if (GameCanvas.eventType == 18) {
            return;
        } else if (GameCanvas.modeChanged || GameCanvas.getInstance().keyReleased) {
            return;
        } else if (GameCanvas.categoryOpen) {
            return;
        } else if (GameCanvas.textVisible && kind != 1) {
            return;
        } else {
            // an idle sprite that stays out of reach too long goes back to its spawn point
            if (!overlaps(getHitBox(), GameCanvas.playerUnit.getHitBox()) && hasFlag(16) && kind == 118 && !hasFlag(8) && !GameCanvas.eventRunning && !GameCanvas.textFinished && !GameCanvas.saveDone && !GameCanvas.splashDone && !GameCanvas.animPaused && !this.waving && !GameCanvas.cursorVisible && !GameCanvas.eventWaiting
                    && GameCanvas.spriteFlags[this.index]++ > this.stuckLimit) {
                // spriteFlags[index] counts ticks and rises only when every earlier condition
                // holds; it is not reset when one fails. The post-increment compares the old
                // value, so with stuckLimit 500 the return happens on the 502nd such tick, after
                // which the sprite shows again.
                this.offsetX = this.spawnX;
                this.groundY = this.spawnY;
                this.offsetY = this.spawnZ;
                GameCanvas.spriteFlags[this.index] = 0;
                setFlag(16, false);
            }
            // Sprites with flag 16 or 64 stop here, after the return rule.
            if (hasFlag(80)) {
                return;
            } else {
                // Flag 128 or waving holds the sprite's animation still.
                if (!hasFlag(128) && !this.waving) {
                    update();
                }
                if (hasFlag(8)) {
                    return;
                } else {
                    switch (this.kind) {
                        case 0:
                            GameCanvas.setFocus(this, true);
                            stepMovement();
                            break;
                        case 1:
                            finishAction();
                            break;
                        case 2:
                            if (GameCanvas.animPaused) {
                                break;
                            } else {
                                updateAiState();
                                break;
                            }
                        case 3:
                            actOnMode();
                            break;
                        // Kinds 4 and 7 to 10 walk by the keys through chooseMove; both the player
                        // unit's indicator and this one's are hidden once their animation has
                        // finished.
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            if (GameCanvas.playerUnit.indicator.finished) {
                                GameCanvas.playerUnit.indicator.setFlag(16, true);
                            }
                            if (this.indicator.finished) {
                                this.indicator.setFlag(16, true);
                            }
                            // Any open UI, event, text, save, splash or animation state stops key
                            // movement.
                            if (GameCanvas.modeChanged || GameCanvas.selectedUnit != null || GameCanvas.popupShown || GameCanvas.cursorVisible || GameCanvas.eventWaiting || GameCanvas.eventRunning || GameCanvas.textFinished || GameCanvas.saveDone || GameCanvas.splashDone || GameCanvas.animPaused || this.waving) {
                                break;
                            } else {
                                chooseMove();
                                break;
                            }
                        // Kind 6 also walks by the keys. On key mask 32768 with tutorialDone set
                        // and tile value -1 under it, it makes sure a hero sprite exists at the
                        // player's position; if canPlaceAt finds room there, tutorialDone is
                        // cleared and inBattle set, and otherwise a tip is shown.
                        case 6:
                            if (this.indicator.finished) {
                                this.indicator.setFlag(16, true);
                            }
                            if (GameCanvas.modeChanged || GameCanvas.selectedUnit != null || GameCanvas.popupShown || GameCanvas.cursorVisible || GameCanvas.eventWaiting || GameCanvas.eventRunning || GameCanvas.textFinished || GameCanvas.saveDone || GameCanvas.splashDone || GameCanvas.animPaused || this.waving) {
                                break;
                            } else {
                                chooseMove();
                                if (GameCanvas.isKeyPressed(32768)) {
                                    if (GameCanvas.tutorialDone) {
                                        if (pathCost(this.offsetX, this.offsetY) == -1) {
                                            if (GameCanvas.findActorByType(GameCanvas.heroKind) == null) {
                                                Counters sprite = GameCanvas.createSprite(GameCanvas.heroKind, getRequestedFrame(), true);
                                                sprite.copyFrom(GameCanvas.playerUnit);
                                                sprite.setFlag(8, true);
                                                sprite.setFlag(16, true);
                                                // Frame images of the last hero kind are released
                                                // unless it was kind 4.
                                                if (GameCanvas.lastHeroKind != 4) {
                                                    GameCanvas.releaseFrameImages(GameCanvas.lastHeroKind);
                                                }
                                            }
                                            if (canPlaceAt(GameCanvas.findActorByType(GameCanvas.heroKind))) {
                                                GameCanvas.tutorialDone = false;
                                                GameCanvas.inBattle = true;
                                            } else {
                                                GameCanvas.showTip("该地点无法降落.");
                                            }
                                        } else {
                                            GameCanvas.showTip("该地点无法降落.");
                                        }
                                    }
                                    GameCanvas.resetKeyState();
                                }
                                break;
                            }
                        // Speaking NPC kinds: script[1] is the mode, script[2] an index into
                        // GameCanvas.skillNames where 0 turns the behaviour off, and script slot 0
                        // the sprite to fire. Mode 0 fires once on contact, mode 1 shows the
                        // indicator and fires on key mask 144; on leaving, the speech is cleared
                        // and flag 32 re-arms.
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                        case 73:
                        case 74:
                        case 75:
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 85:
                        case 86:
                        case 88:
                        case 89:
                            Counters child;
                            if (GameCanvas.cursorVisible || GameCanvas.textFinished || GameCanvas.saveDone || GameCanvas.splashDone || GameCanvas.animPaused || this.waving || this.script[2] == 0) {
                                break;
                            } else {
                                if (overlaps(getHitBox(), GameCanvas.playerUnit.getHitBox())) {
                                    child = getChild(0);
                                    short mode = this.script[1];
                                    short nameIndex = this.script[2];
                                    switch (mode) {
                                        case 0:
                                            if (this.targetIndex == -1 && overlaps(getHitBox(), GameCanvas.playerUnit.getHitBox())) {
                                                this.speech = GameCanvas.skillNames[nameIndex];
                                                child.interact();
                                                GameCanvas.playerUnit.attacker = this;
                                                this.targetIndex = child.index;
                                                GameCanvas.resetKeyState();
                                            }
                                            break;
                                        case 1:
                                            this.speech = GameCanvas.skillNames[nameIndex];
                                            // The indicator is restarted only when hidden, so its
                                            // action 0 begins once per approach and not every
                                            // tick.
                                            if (this.indicator.hasFlag(16)) {
                                                this.indicator.setAction(0, true);
                                                this.indicator.setFlag(16, false);
                                            }
                                            if (GameCanvas.isKeyPressed(144)) {
                                                child.interact();
                                                GameCanvas.playerUnit.attacker = this;
                                                this.targetIndex = child.index;
                                                GameCanvas.resetKeyState();
                                                this.indicator.setFlag(16, true);
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                } else {
                                    this.speech = null;
                                    // During an event the indicator stays until its animation
                                    // finishes.
                                    if (!GameCanvas.eventRunning) {
                                        this.indicator.setFlag(16, true);
                                    } else if (this.indicator.finished) {
                                        this.indicator.setFlag(16, true);
                                    }
                                    if (hasFlag(32)) {
                                        this.targetIndex = -1;
                                    }
                                }
                                break;
                            }
                        case 115:
                            tryPickUpItem();
                            break;
                        // Kind 118: when the selected unit's box overlaps this sprite, the unit is
                        // moved onto it and given action 8, this sprite is hidden with flag 16,
                        // confirmPressed is set and the slot-0 child fired; idle behaviour runs
                        // every tick either way.
                        case 118:
                            if (GameCanvas.cursorVisible || GameCanvas.eventWaiting || GameCanvas.eventRunning || GameCanvas.splashDone || GameCanvas.saveDone || GameCanvas.animPaused) {
                                break;
                            } else {
                                if (GameCanvas.selectedUnit != null && overlaps(GameCanvas.selectedUnit.computeHitBox(false), computeHitBox(false))) {
                                    GameCanvas.selectedUnit.copyFrom(this);
                                    GameCanvas.selectedUnit.setAction(8, true);
                                    setFlag(16, true);
                                    GameCanvas.confirmPressed = true;
                                    child = getChild(0);
                                    child.interact();
                                }
                                chooseIdleAction();
                                break;
                            }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Frame 0: when the player overlaps this sprite and presses key mask 144, it switches to
     * action 1 if inventory count plus equipment size, less one each for a non-null armor and
     * weapon, is under 20; 15 + 6 - 2 = 19, for example, passes. Otherwise a message is added.
     * Frame 1: fires the slot-0 child once while it has flag 8, and flag 32 re-arms.
     */
    private void tryPickUpItem() {
        Counters child = null;
        child = GameCanvas.playerUnit;
        if (overlaps(getHitBox(), child.getHitBox()) && GameCanvas.isKeyPressed(144) && getRequestedFrame() == 0) {
            int n = 0;
            if (GameCanvas.armor != null) {
                ++n;
            }
            if (GameCanvas.weapon != null) {
                ++n;
            }
            if (GameCanvas.inventory.count + GameCanvas.equipment.size - n < 20) {
                setAction(1, true);
            } else {
                GameCanvas.addMessage("背包已满。");
            }
            return;
        }
        if (getRequestedFrame() == 1) {
            if ((child = getChild(0)).hasFlag(8) && this.targetIndex == -1) {
                child.interact();
                if (child.groundY != child.offsetY) {
                    child.offsetY = this.groundY;
                    child.velocityX = 0;
                }
                this.targetIndex = child.index;
                GameCanvas.resetKeyState();
                return;
            }
            if (hasFlag(32)) {
                this.targetIndex = -1;
            }
        }
    }

    /**
     * Turns held keys into actions, then moves. Key masks 260, 2056, 513 and 1026 pair with
     * walking actions 4, 5, 6 and 7 and are checked in that order. From idle frames 0 to 3 a held
     * key starts walking; from walking frames 4 to 11, holding the frame's own key changes
     * nothing, another key switches direction, and no key drops to the idle frame of the same
     * direction, so 5 or 9 becomes 1.
     */
    private void chooseMove() {
        switch (getRequestedFrame()) {
            case 6:
            case 10:
                if (GameCanvas.isKeyHeld(260)) {
                    setAction(4, true);
                } else if (!GameCanvas.isKeyHeld(513)) {
                    if (GameCanvas.isKeyHeld(2056)) {
                        setAction(5, true);
                    } else if (GameCanvas.isKeyHeld(1026)) {
                        setAction(7, true);
                    } else {
                        setAction(2, true);
                    }
                }
                break;

            case 0:
            case 1:
            case 2:
            case 3:
                if (GameCanvas.isKeyHeld(260)) {
                    setAction(4, true);
                } else if (GameCanvas.isKeyHeld(2056)) {
                    setAction(5, true);
                } else if (GameCanvas.isKeyHeld(513)) {
                    setAction(6, true);
                } else if (GameCanvas.isKeyHeld(1026)) {
                    setAction(7, true);
                }
                break;

            case 7:
            case 11:
                if (GameCanvas.isKeyHeld(260)) {
                    setAction(4, true);
                } else if (!GameCanvas.isKeyHeld(1026)) {
                    if (GameCanvas.isKeyHeld(2056)) {
                        setAction(5, true);
                    } else if (GameCanvas.isKeyHeld(513)) {
                        setAction(6, true);
                    } else {
                        setAction(3, true);
                    }
                }
                break;

            case 4:
            case 8:
                if (!GameCanvas.isKeyHeld(260)) {
                    if (GameCanvas.isKeyHeld(2056)) {
                        setAction(5, true);
                    } else if (GameCanvas.isKeyHeld(513)) {
                        setAction(6, true);
                    } else if (GameCanvas.isKeyHeld(1026)) {
                        setAction(7, true);
                    } else {
                        setAction(0, true);
                    }
                }
                break;

            case 5:
            case 9:
                if (GameCanvas.isKeyHeld(260)) {
                    setAction(4, true);
                } else if (!GameCanvas.isKeyHeld(2056)) {
                    if (GameCanvas.isKeyHeld(513)) {
                        setAction(6, true);
                    } else if (GameCanvas.isKeyHeld(1026)) {
                        setAction(7, true);
                    } else {
                        setAction(1, true);
                    }
                }
                break;
        }
        // Position is updated every tick, even when no key is held.
        updatePosition();
    }

    /**
     * Idle behaviour for kind 118. Near the player (within 60 on both axes) it faces them and,
     * while tutorialDone is false, checks its trigger; otherwise idle frames wander, and walking
     * frames, when randomInRange(0, 0, 100) is below 20, either take a random action or stop at
     * the frame 4 lower. Frames 8 to 11 check the trigger first and only change when far away.
     */
    private void chooseIdleAction() {
        switch (getRequestedFrame()) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (isWithinRange(GameCanvas.playerUnit, 60, 60)) {
                    faceTarget();
                    if (!GameCanvas.tutorialDone) {
                        tryFollow();
                    }
                } else {
                    wander();
                }
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                if (isWithinRange(GameCanvas.playerUnit, 60, 60)) {
                    faceTarget();
                    if (!GameCanvas.tutorialDone) {
                        tryFollow();
                    }
                } else if (GameCanvas.randomInRange(0, 0, 100) < 20) {
                    if (GameCanvas.randomInRange(0, 0, 100) > 50) {
                        randomAction();
                    } else {
                        setAction(getRequestedFrame() - 4, true);
                    }
                }
                break;

            case 8:
            case 9:
            case 10:
            case 11:
                if (!GameCanvas.tutorialDone) {
                    tryFollow();
                }
                if (!isWithinRange(GameCanvas.playerUnit, 60, 60) && GameCanvas.randomInRange(0, 0, 100) < 20) {
                    if (GameCanvas.randomInRange(0, 0, 100) > 50) {
                        randomAction();
                    } else {
                        setAction(getRequestedFrame() - 4, true);
                    }
                }
                break;
        }
        updatePosition();
    }

    /**
     * Fires the slot-0 child by the mode in script[1]: mode 0 on overlap with the player while the
     * child has flag 8; mode 1 on key mask 144 while the child has flag 8 and targetIndex is -1,
     * with flag 32 re-arming on a later press.
     */
    private void tryFollow() {
        Counters child = null;
        child = getChild(0);
        switch (this.script[1]) {
            case 0:
                if (overlaps(getHitBox(), GameCanvas.playerUnit.getHitBox()) && child.hasFlag(8)) {
                    child.interact();
                    GameCanvas.playerUnit.attacker = this;
                    this.targetIndex = child.index;
                    GameCanvas.resetKeyState();
                }
                break;

            case 1:
                if (GameCanvas.isKeyPressed(144)) {
                    if (child.hasFlag(8) && this.targetIndex == -1) {
                        child.interact();
                        GameCanvas.playerUnit.attacker = this;
                        this.targetIndex = child.index;
                        GameCanvas.resetKeyState();
                        return;
                    }
                    if (hasFlag(32)) {
                        this.targetIndex = -1;
                    }
                }
                break;
        }

    }

    /**
     * When randomInRange(0, 0, 100) is below 20, either takes a random action or walks from idle
     * frame n to walking frame n + 4, so 2 becomes 6.
     */
    private void wander() {
        if (GameCanvas.randomInRange(0, 0, 100) < 20) {
            if (GameCanvas.randomInRange(0, 0, 100) > 50) {
                randomAction();
            } else {
                setAction(getRequestedFrame() + 4, true);
            }
        }
    }

    /**
     * Integer division maps the random value to an action: 257, for example, gives 2.
     */
    private void randomAction() {
        setAction(0 + (GameCanvas.randomInRange(0, 0, 399) / 100), true);
    }

    /**
     * Turns towards the player along the axis with the larger distance, using drawn Y: 10 when the
     * player has the smaller X, 11 the larger, 8 the smaller Y and 9 the larger. A tie uses the X
     * axis, and zero distance changes nothing.
     */
    private void faceTarget() {
        int dx = Math.abs(this.offsetX - GameCanvas.playerUnit.offsetX);
        int dy = Math.abs(this.offsetY - GameCanvas.playerUnit.offsetY);
        if (dx >= dy) {
            if (dx > 0) {
                if (this.offsetX > GameCanvas.playerUnit.offsetX) {
                    setAction(10, true);
                } else {
                    setAction(11, true);
                }
            }
        } else if (dy > 0) {
            if (this.offsetY > GameCanvas.playerUnit.offsetY) {
                setAction(8, true);
            } else {
                setAction(9, true);
            }
        }
    }

    /**
     * Paints the sprite at its position minus the camera (viewX, viewY) unless flag 16 or 64 is
     * set. While waving, waveTicks counts draws: the first flashTicks of each wavePeriod paint the
     * tinted shadow image, and the rest draw and advance GameCanvas.waveEffect.
     */
    public final void draw(Graphics graphics) {
        if (!hasFlag(80)) {
            int drawX = this.offsetX - GameCanvas.viewX;
            int drawY = this.offsetY - GameCanvas.viewY;
            switch (this.kind) {
                case 4:
                    if (this.waving) {
                        this.waveTicks++;
                        if (this.waveTicks % this.wavePeriod < this.flashTicks) {
                            paint(graphics, drawX, drawY, hasFlag(1), hasFlag(2), this.waving);
                            graphics.drawRegion(GameCanvas.tintImage(GameCanvas.shadowImage, 16777215), 0, 0, GameCanvas.shadowImage.getWidth(), GameCanvas.shadowImage.getHeight(), 0, drawX - GameCanvas.shadowImage.getWidth() / 2, drawY - GameCanvas.shadowImage.getHeight(), 0);
                        } else {
                            paint(graphics, drawX, drawY, hasFlag(1), hasFlag(2), this.waving);
                            GameCanvas.waveEffect.draw(graphics, GameCanvas.tintImage(GameCanvas.shadowImage, 16777215), drawX - GameCanvas.waveEffect.width / 2, drawY - GameCanvas.waveEffect.height);
                            GameCanvas.waveEffect.update();
                        }
                    } else {
                        paint(graphics, drawX, drawY, hasFlag(1), hasFlag(2), this.waving);
                    }
                    break;

                default:
                    if (this.waving) {
                        this.waveTicks++;
                        if (this.waveTicks % this.wavePeriod < this.flashTicks) {
                            paint(graphics, drawX, drawY, hasFlag(1), hasFlag(2), this.waving);
                            graphics.drawRegion(GameCanvas.tintImage(GameCanvas.shadowImage, 16777215), 0, 0, GameCanvas.shadowImage.getWidth(), GameCanvas.shadowImage.getHeight(), 0, drawX - GameCanvas.shadowImage.getWidth() / 2, drawY - GameCanvas.shadowImage.getHeight(), 0);
                        } else {
                            paint(graphics, drawX, drawY, hasFlag(1), hasFlag(2), this.waving);
                            GameCanvas.waveEffect.draw(graphics, GameCanvas.tintImage(GameCanvas.shadowImage, 16777215), drawX - GameCanvas.waveEffect.width / 2, drawY - GameCanvas.waveEffect.height);
                            GameCanvas.waveEffect.update();
                        }
                    } else {
                        paint(graphics, drawX, drawY, hasFlag(1), hasFlag(2), this.waving);
                    }
                    break;
            }
            // The indicator's own update runs here, at draw time, before it is painted.
            if (this.indicator != null && !this.indicator.hasFlag(16)) {
                this.indicator.updateOnMap();
                this.indicator.paint(graphics, drawX, drawY - 45, false, false, false);
            }
            if (this.speech != null) {
                // Centres the speech on a 320-pixel width in a panel 10 pixels wider on each side;
                // text 100 pixels wide puts the panel at X 100 with width 120, and the text at X
                // 110, Y 5.
                GameCanvas.drawRaisedPanel(graphics, GameCanvas.getCachedImage(94), ((320 - GameCanvas.font.stringWidth(this.speech)) / 2) - 10, 0, GameCanvas.font.stringWidth(this.speech) + 20, GameCanvas.lineHeight + 10, 10723207, 16711552);
                GameCanvas.drawOutlinedText(graphics, this.speech, (320 - GameCanvas.font.stringWidth(this.speech)) / 2, 5);
            }
        }
    }

}
