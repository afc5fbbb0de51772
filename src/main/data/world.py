#!/usr/bin/env python3
"""The game world.

Writes into src/main/resources:
  /data/anim.bin     ResourcePaths.paths[0]   animation archive (SpriteData records, layout in SpriteData.java)
  /<sheet>.dat       GameAssets.imageFiles    the sprite sheets those animations draw from
  /data/tiles.bin    ResourcePaths.paths[30]  tileset archive (u16 length + PNG per tileset id)
  /data/scenes.bin   ResourcePaths.paths[31]  scenes: objects, cutscene groups, scripts
  /data/layers.bin   ResourcePaths.paths[82]  tile layers (2 graphic layers + walkability)
  /data/strings.bin  ResourcePaths.paths[85]  string table (dialog texts, option labels)

Everything below is plain data: maps are lists of strings, objects are dicts, scripts are lists of commands with
named opcodes. The loaders in GameCanvas.java / Counters.java are the reference for every byte written here.
Record indices of the other tables (items, fighters, treasures, tasks, shops, npc names, scene names) follow
tables.py, which writes those tables.

Run:  python3 src/main/data/world.py
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import u8, s8, s16, u16, s32, utf, png, dat, write  # noqa: E402

# ---------------------------------------------------------------------------------------------------------------
# Resource paths (ResourcePaths.paths) written here
# ---------------------------------------------------------------------------------------------------------------
PATH_ANIM = "/data/anim.bin"        # paths[0]
PATH_TILES = "/data/tiles.bin"      # paths[30]
PATH_SCENES = "/data/scenes.bin"    # paths[31]
PATH_LAYERS = "/data/layers.bin"    # paths[82]
PATH_STRINGS = "/data/strings.bin"  # paths[85]

# GameAssets.imageFiles entries used by the animations (index: file name). Read as "/" + name with .png -> .dat.
IMAGE_FILES = {
    2: "logic_fly_h.png",        # flying cloud, mount auras
    5: "logic_lubiao1.png",      # (unused)
    6: "logic_lubiao0.png",      # quest pointer arrow (117)
    7: "logic_baoxiang.png",     # chest (115)
    21: "battle_texiao_1.png",   # cast glow (92)
    22: "battle_texiao.png",     # hit spark / item effects (91)
    23: "npc_yingzi.png",        # enemy shadow (23)
    24: "npc01.png",             # 村长 (66)
    25: "player00_ditu.png",     # hero on the map (4, 6..10)
    40: "npc06.png",             # 守卫 (68)
    41: "npc05.png",             # 商人 (67)
    12: "battle_skill13.png",    # 风雷击 effect (93)
    13: "battle_skill12.png",    # 金刚诀 effect (94)
    51: "enemy03.png",           # 金钱豹 (battle 32)
    52: "enemy02.png",           # 萝卜兔 (battle 31)
    53: "enemy01.png",           # 霸王龙 (map 69, battle 30)
    54: "enemy00.png",           # 飞速狼 (map 118, battle 29)
    55: "battle_yanwu.png",      # wedding hearts (120)
    56: "player00.png",          # hero in battle (18..22)
    59: "scene0_paizi.png",      # notice board (70)
    61: "logic_biaoqing.png",    # "!" bubble and emotes (5)
}

TILE = 16

# ---------------------------------------------------------------------------------------------------------------
# Sprite sheets: each region is a small picture made of coloured rectangles, packed into one image per sheet
# ---------------------------------------------------------------------------------------------------------------


class Region:
    def __init__(self, sheet, w, h, rects):
        self.sheet, self.w, self.h, self.rects = sheet, w, h, rects
        self.x = self.y = 0


class Sheet:
    def __init__(self, image_id):
        self.image_id = image_id
        self.regions = []

    def region(self, w, h, rects):
        """rects: (x, y, w, h, rgb) drawn in order inside a w x h transparent region."""
        r = Region(self, w, h, rects)
        self.regions.append(r)
        return r

    def box(self, w, h, rgb, outline=None):
        """A filled rectangle, with a 1-px darker (or given) outline."""
        if outline is None:
            outline = darker(rgb)
        return self.region(w, h, [(0, 0, w, h, outline), (1, 1, w - 2, h - 2, rgb)] if w > 2 and h > 2
                           else [(0, 0, w, h, rgb)])

    def render(self):
        # shelf packing, rows of at most 128 px, 1 px gap
        x = y = shelf = width = 0
        for r in self.regions:
            if x + r.w > 128 and x > 0:
                x, y, shelf = 0, y + shelf + 1, 0
            r.x, r.y = x, y
            x += r.w + 1
            shelf = max(shelf, r.h)
            width = max(width, x)
        height = y + shelf
        pix = [[(0, 0, 0, 0)] * width for _ in range(height)]
        for r in self.regions:
            for (rx, ry, rw, rh, rgb) in r.rects:
                for yy in range(ry, ry + rh):
                    for xx in range(rx, rx + rw):
                        if 0 <= xx < r.w and 0 <= yy < r.h:
                            pix[r.y + yy][r.x + xx] = (rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255)
        return png(width, height, lambda px, py: pix[py][px])

    def path(self):
        return "/" + IMAGE_FILES[self.image_id].replace(".png", ".dat")


def darker(rgb, k=0.6):
    return (int((rgb >> 16 & 255) * k) << 16) | (int((rgb >> 8 & 255) * k) << 8) | int((rgb & 255) * k)


SHEETS = {i: Sheet(i) for i in IMAGE_FILES}

# ---------------------------------------------------------------------------------------------------------------
# Animation records (SpriteData)
# ---------------------------------------------------------------------------------------------------------------
MIRROR, ROT180, ROT90, ROT270 = 2, 3, 5, 6      # javax.microedition.lcdui.game.Sprite.TRANS_*
STILL = (3, 0, 0, 0, 0)                          # motion: set vx = vy = 0
NO_MOTION = (0, 0, 0, 0, 0)                      # motion: leave the velocities alone


def move(vx, vy):
    return (3, vx, vy, 0, 0)


class Frame:
    def __init__(self, parts, bounds, foot=(0, 0, 0, 0), hit=(0, 0, 0, 0)):
        self.parts, self.bounds, self.foot, self.hit = parts, bounds, foot, hit


class Action:
    def __init__(self, steps, loop=True, motion=NO_MOTION):
        self.steps, self.loop, self.motion = steps, loop, motion


class Anim:
    """version bits: 1 logic (never drawn), 2 solid against other actors, 4 confined to its move limits."""

    def __init__(self, name, version, frames, actions):
        self.name, self.version, self.frames, self.actions = name, version, frames, actions

    def encode(self):
        sheets = []
        for f in self.frames:
            for (reg, dx, dy, t) in f.parts:
                if reg.sheet not in sheets:
                    sheets.append(reg.sheet)
        if self.version & 1:
            assert not sheets, self.name
        out = s32(self.version) + u8(len(sheets)) + b"".join(s16(s.image_id) for s in sheets)
        out += u16(len(self.frames))
        for f in self.frames:
            out += b"".join(s16(v) for v in f.bounds + f.foot + f.hit)
            out += u8(len(f.parts))
            for (reg, dx, dy, t) in f.parts:
                out += u8(sheets.index(reg.sheet)) + s16(reg.x) + s16(reg.y) + s16(reg.w) + s16(reg.h)
                out += s16(dx) + s16(dy) + u8(t)
        out += u8(len(self.actions))
        for a in self.actions:
            assert a.steps, self.name
            out += b"".join(s8(v) for v in a.motion) + u8(1 if a.loop else 0) + u8(len(a.steps))
            for (frame, delay) in a.steps:
                assert 0 <= frame < len(self.frames) and delay >= 1, self.name
                out += u16(frame) + u8(delay)
        return out


def logic_anim(name, actions=4, once=False, hit_frame=False):
    """An invisible object (version 1): one or two empty frames, `actions` actions."""
    frames = [Frame([], (0, 0, 0, 0))]
    steps = [(0, 1)]
    if hit_frame:
        frames.append(Frame([], (0, 0, 0, 0), hit=(-8, -8, 8, 8)))
        steps = [(0, 2), (1, 2), (0, 2)]
    return Anim(name, 1, frames, [Action(steps, loop=not once, motion=STILL) for _ in range(actions)])


def mirrored(parts):
    """Mirror a part list around the anchor (right-facing frames from left-facing ones)."""
    return [(reg, -(dx + (reg.h if t & 4 else reg.w)), dy, t ^ MIRROR if t < 4 else t) for (reg, dx, dy, t) in parts]


def mirror_box(b):
    return (-b[2], b[1], -b[0], b[3])


# ---- walking people (hero, NPCs): 16 x 24, anchor at the feet, 4 directions x (stand, step 1, step 2) ----------
UP, DOWN, LEFT, RIGHT = 0, 1, 2, 3


def person_frames(sheet, robe, hair, skin=0xF2C9A0, trim=0x3A3048, extra=None):
    """12 frames: direction * 3 + (0 stand, 1 step, 2 other step). extra(dir) -> list of parts added on top."""
    black = 0x101010
    head_front = sheet.region(10, 9, [(0, 0, 10, 9, skin), (0, 0, 10, 3, hair), (0, 3, 1, 3, hair), (9, 3, 1, 3, hair),
                                      (2, 5, 2, 2, black), (6, 5, 2, 2, black)])
    head_back = sheet.region(10, 9, [(0, 0, 10, 9, hair), (1, 8, 8, 1, skin)])
    head_side = sheet.region(10, 9, [(0, 0, 10, 9, skin), (0, 0, 10, 3, hair), (5, 0, 5, 7, hair), (1, 5, 2, 2, black)])
    body_front = sheet.region(12, 10, [(0, 0, 12, 10, darker(robe)), (1, 0, 10, 10, robe), (1, 6, 10, 1, trim),
                                       (5, 0, 2, 6, darker(robe, 0.8))])
    body_back = sheet.region(12, 10, [(0, 0, 12, 10, darker(robe)), (1, 0, 10, 10, robe), (1, 6, 10, 1, trim)])
    body_side = sheet.region(8, 10, [(0, 0, 8, 10, darker(robe)), (1, 0, 6, 10, robe), (1, 6, 6, 1, trim),
                                     (2, 1, 3, 6, darker(robe, 0.8))])
    leg = sheet.box(4, 6, trim)
    bounds, foot = (-8, -24, 8, 0), (-5, -3, 5, 0)
    frames = []
    for d in (UP, DOWN, LEFT):
        for step in range(3):
            if d in (UP, DOWN):
                head = head_back if d == UP else head_front
                body = body_back if d == UP else body_front
                lift_l = -1 if step == 1 else 0
                lift_r = -1 if step == 2 else 0
                parts = [(leg, -5, -6 + lift_l, 0), (leg, 1, -6 + lift_r, 0), (body, -6, -16, 0), (head, -5, -24, 0)]
            else:
                spread = [(-2, -2), (-4, 0), (-3, -1)][step]
                parts = [(leg, spread[0], -6, 0), (leg, spread[1], -6, 0), (body_side, -4, -16, 0),
                         (head_side, -5, -24, 0)]
            if extra:
                parts += extra(d)
            frames.append(Frame(parts, bounds, foot))
    for step in range(3):   # right = mirrored left
        left = frames[LEFT * 3 + step]
        frames.append(Frame(mirrored(left.parts), bounds, foot))
    return frames


def walker_actions(speed, face_speed=0, stand_delay=8):
    """0..3 stand up/down/left/right, 4..7 walk, 8..11 face (face_speed > 0: walk towards the facing side)."""
    vel = {UP: (0, -1), DOWN: (0, 1), LEFT: (-1, 0), RIGHT: (1, 0)}
    acts = [Action([(d * 3, stand_delay)], motion=STILL) for d in (UP, DOWN, LEFT, RIGHT)]
    for d in (UP, DOWN, LEFT, RIGHT):
        vx, vy = vel[d]
        acts.append(Action([(d * 3 + 1, 3), (d * 3, 2), (d * 3 + 2, 3), (d * 3, 2)], motion=move(vx * speed, vy * speed)))
    for d in (UP, DOWN, LEFT, RIGHT):
        vx, vy = vel[d]
        if face_speed:
            acts.append(Action([(d * 3 + 1, 3), (d * 3, 2), (d * 3 + 2, 3), (d * 3, 2)],
                               motion=move(vx * face_speed, vy * face_speed)))
        else:
            acts.append(Action([(d * 3, stand_delay)], motion=STILL))
    return acts


def with_parts(frames, extra_parts, bounds=None):
    return [Frame(f.parts + extra_parts, bounds or f.bounds, f.foot, f.hit) for f in frames]


# ---- battle figures: facing left (enemies are drawn flipped), anchor at the feet -------------------------------
# frames: 0,1 idle; 2 wind-up; 3 strike (hit box); 4 recover; 5 hurt; 6,7 cast
# actions: 0 idle (loop); 1 attack; 2 hurt; 3 cast; 4 use item; 5 attack (2nd form); 6 cast (2nd form)

def battle_actions():
    return [
        Action([(0, 6), (1, 6)], loop=True, motion=STILL),
        Action([(2, 3), (3, 3), (4, 3)], loop=False, motion=STILL),
        Action([(5, 4), (0, 2)], loop=False, motion=STILL),
        # cast: BattleScreen steps the sprite (Sprite.update) before it compares getFrame() with the skill's
        # triggerFrame, so step 0 is never seen; step 1 lasts one tick, so triggerFrame 1 releases the effect once
        Action([(6, 1), (7, 1), (7, 3), (6, 3)], loop=False, motion=STILL),
        Action([(6, 3), (0, 2)], loop=False, motion=STILL),
        Action([(2, 2), (3, 3), (4, 2)], loop=False, motion=STILL),
        Action([(6, 1), (7, 6), (6, 3)], loop=False, motion=STILL),
    ]


def battle_frames(body_parts, bounds, reach, glow, lunge=6, hurt=4, raised=None):
    """body_parts: parts of the idle pose; raised: parts added for the wind-up; glow: part for the cast pose."""
    hit = (bounds[0] - reach, bounds[1] // 2 - 8, bounds[0] + 8, bounds[1] // 4)

    def shift(parts, dx, dy=0):
        return [(r, x + dx, y + dy, t) for (r, x, y, t) in parts]

    return [
        Frame(body_parts, bounds),
        Frame(shift(body_parts, 0, 1), bounds),
        Frame(shift(body_parts, 2) + (raised or []), bounds),
        Frame(shift(body_parts, -lunge), bounds, hit=hit),
        Frame(shift(body_parts, -lunge // 2), bounds),
        Frame(shift(body_parts, hurt), bounds),
        Frame(body_parts + [glow[0]], bounds),
        Frame(body_parts + [glow[1]], bounds),
    ]


# ---- the sheets' pictures and the animations ----------------------------------------------------------------------
def build_animations():
    anims = {}

    # 0..3: logic objects (cutscene group, event, trigger, choice menu). 0's actions play once and have a hit
    # frame, so a skill whose castSprite were 0 would still let the battle go on (the skills use 93/94 or none).
    anims[0] = logic_anim("cutscene / skill effect", actions=4, once=True, hit_frame=True)
    anims[1] = logic_anim("event")
    anims[2] = logic_anim("trigger")
    anims[3] = logic_anim("choice menu")

    # 4: hero on foot
    hero_sheet = SHEETS[25]
    hero = person_frames(hero_sheet, robe=0x3868C8, hair=0x202020)
    anims[4] = Anim("hero", 2, hero, walker_actions(4))

    # 6: hero flying (on a cloud), 7..10: hero riding the four treasures
    fly_sheet = SHEETS[2]
    cloud = fly_sheet.region(22, 7, [(2, 0, 18, 7, 0xE8F0FF), (0, 2, 22, 4, 0xE8F0FF), (3, 5, 16, 2, 0xB0C4E0)])
    fly_frames = [Frame([(cloud, -11, -6, 0)] + [(r, x, y - 6, t) for (r, x, y, t) in f.parts], (-11, -30, 11, 0), f.foot)
                  for f in hero]
    anims[6] = Anim("hero flying", 0, fly_frames, walker_actions(6))
    aura_colours = {7: 0xE04020, 8: 0x3090E0, 9: 0xC0A040, 10: 0xD0C090}   # 真火衣 四海瓶 缚妖索 神砂
    for kind, colour in aura_colours.items():
        aura = fly_sheet.region(18, 4, [(0, 0, 18, 4, colour), (2, 1, 14, 2, darker(colour, 1.0) | 0x404040)])
        anims[kind] = Anim("hero riding %d" % kind, 2, with_parts(hero, [(aura, -9, -3, 0)]), walker_actions(5))

    # 5: "!" bubble over objects; actions 1..3 are one-shot emotes for script op 18
    emo = SHEETS[61]
    bubble = emo.region(12, 14, [(1, 0, 10, 11, 0x202020), (2, 1, 8, 9, 0xFFFFFF), (0, 1, 12, 9, 0x202020),
                                 (1, 2, 10, 7, 0xFFFFFF), (5, 11, 2, 3, 0x202020)])
    bang = emo.region(2, 7, [(0, 0, 2, 4, 0xE02020), (0, 5, 2, 2, 0xE02020)])
    ask = emo.region(5, 7, [(0, 0, 5, 1, 0x2040E0), (4, 0, 1, 3, 0x2040E0), (2, 2, 3, 1, 0x2040E0),
                            (2, 3, 1, 2, 0x2040E0), (2, 6, 1, 1, 0x2040E0)])
    dots = emo.region(8, 2, [(0, 0, 2, 2, 0x303030), (3, 0, 2, 2, 0x303030), (6, 0, 2, 2, 0x303030)])
    heart = emo.region(7, 6, [(0, 1, 7, 2, 0xF04080), (1, 0, 2, 1, 0xF04080), (4, 0, 2, 1, 0xF04080),
                              (1, 3, 5, 1, 0xF04080), (2, 4, 3, 1, 0xF04080), (3, 5, 1, 1, 0xF04080)])
    ind_frames = []
    for sym, sx, sy in ((bang, -1, -12), (ask, -2, -12), (dots, -4, -9), (heart, -3, -11)):
        for bob in (0, -2):
            ind_frames.append(Frame([(bubble, -6, -14 + bob, 0), (sym, sx, sy + bob, 0)], (-6, -16, 6, 0)))
    anims[5] = Anim("indicator", 0, ind_frames, [
        Action([(0, 4), (1, 4)], loop=True),
        Action([(2, 5), (3, 5), (2, 5), (3, 5)], loop=False),
        Action([(4, 5), (5, 5), (4, 5), (5, 5)], loop=False),
        Action([(6, 5), (7, 5), (6, 5), (7, 5)], loop=False),
    ])

    # 66 村长, 67 商人, 68 守卫 (NPC kinds; Counters.update2 cases 66..75, 79..86, 88, 89)
    elder = person_frames(SHEETS[24], robe=0x8A6A3A, hair=0xE8E8E8)
    anims[66] = Anim("npc 村长", 2, elder, walker_actions(1))
    merchant = person_frames(SHEETS[41], robe=0x40A060, hair=0x6A3A1A)
    anims[67] = Anim("npc 商人", 2, merchant, walker_actions(1))
    spear = SHEETS[40].region(2, 26, [(0, 0, 2, 5, 0xD0D0D0), (0, 5, 2, 21, 0x7A5230)])
    guard = person_frames(SHEETS[40], robe=0x9A2A2A, hair=0x808890,
                          extra=lambda d: [(spear, 6 if d != LEFT else -8, -27, 0)])
    anims[68] = Anim("npc 守卫", 2, guard, walker_actions(1))

    # 69: 霸王龙 standing on the map (an inactive NPC kind: name index 0), breathing
    rex_sheet = SHEETS[53]

    def rex(sheet, k):
        """A tyrannosaur facing left, anchor at the feet, k = size factor; returns (parts, bounds)."""
        green, dark, belly = 0x3A8A3A, 0x1E5A1E, 0xA8C878

        def sz(v):
            return max(1, int(round(v * k)))
        body = sheet.region(sz(18), sz(13), [(0, 0, sz(18), sz(13), dark), (1, 1, sz(18) - 2, sz(13) - 2, green),
                                             (sz(2), sz(8), sz(10), sz(4), belly)])
        head = sheet.region(sz(15), sz(11), [(0, 0, sz(15), sz(11), dark), (1, 1, sz(15) - 2, sz(11) - 2, green),
                                             (sz(3), sz(3), sz(2), sz(2), 0xFF3020),
                                             (0, sz(7), sz(11), 1, 0x101010),
                                             (1, sz(7) + 1, 1, sz(2), 0xFFFFFF), (sz(4), sz(7) + 1, 1, sz(2), 0xFFFFFF),
                                             (sz(7), sz(7) + 1, 1, sz(2), 0xFFFFFF)])
        tail = sheet.region(sz(14), sz(5), [(0, 0, sz(14), sz(5), dark), (0, 1, sz(12), sz(5) - 2, green)])
        leg = sheet.box(sz(5), sz(9), green, dark)
        arm = sheet.box(sz(5), sz(3), green, dark)
        parts = [(tail, sz(6), -sz(19), 0), (leg, sz(1), -sz(9), 0), (body, -sz(8), -sz(22), 0),
                 (leg, -sz(5), -sz(9), 0), (arm, -sz(11), -sz(17), 0), (head, -sz(16), -sz(32), 0)]
        return parts, (-sz(16), -sz(32), sz(20), 0)

    rex_parts, rex_bounds = rex(rex_sheet, 1)
    rex_frames = [Frame([(r, x, y + (1 if breath and y < -20 else 0), t) for (r, x, y, t) in rex_parts], rex_bounds,
                        (-6, -4, 6, 0)) for breath in (0, 1)]
    anims[69] = Anim("霸王龙 on the map", 2, rex_frames,
                     [Action([(0, 10), (1, 10)]) for _ in range(12)])

    # 70: notice board (an inactive NPC kind, only drawn)
    board_sheet = SHEETS[59]
    post = board_sheet.box(3, 12, 0x7A5230)
    board = board_sheet.region(18, 11, [(0, 0, 18, 11, 0x5A3A20), (1, 1, 16, 9, 0xD8B878), (3, 3, 12, 1, 0x705030),
                                        (3, 6, 9, 1, 0x705030)])
    anims[70] = Anim("notice board", 2, [Frame([(post, -1, -12, 0), (board, -9, -20, 0)], (-9, -20, 9, 0), (-6, -4, 6, 0))],
                     [Action([(0, 10)]) for _ in range(12)])

    # 115: chest; 0 closed, 1 opening (plays once and stays open), 2 open
    chest_sheet = SHEETS[7]
    box_closed = chest_sheet.region(16, 13, [(0, 0, 16, 13, 0x4A2A0A), (1, 1, 14, 11, 0x9A5A1A), (1, 5, 14, 1, 0x4A2A0A),
                                             (7, 4, 2, 4, 0xF0D030)])
    box_half = chest_sheet.region(16, 13, [(0, 3, 16, 10, 0x4A2A0A), (1, 4, 14, 8, 0x9A5A1A), (0, 0, 16, 4, 0x6A3A0A),
                                           (2, 3, 12, 1, 0xF0D030)])
    box_open = chest_sheet.region(16, 15, [(0, 5, 16, 10, 0x4A2A0A), (1, 6, 14, 8, 0x9A5A1A), (0, 0, 16, 4, 0x6A3A0A),
                                           (2, 4, 12, 3, 0xF8E050)])
    chest_bounds, chest_foot = (-8, -16, 8, 0), (-7, -6, 7, 0)
    chest_frames = [Frame([(box_closed, -8, -13, 0)], chest_bounds, chest_foot),
                    Frame([(box_half, -8, -13, 0)], chest_bounds, chest_foot),
                    Frame([(box_open, -8, -15, 0)], chest_bounds, chest_foot)]
    anims[115] = Anim("chest", 2, chest_frames, [
        Action([(0, 10)], motion=STILL),
        Action([(1, 4), (2, 4)], loop=False, motion=STILL),
        Action([(2, 10)], motion=STILL),
    ])

    # 117: quest pointer; actions 0..3 point up/down/left/right (GameCanvas.directionTo)
    arrow_sheet = SHEETS[6]
    arrow_rects = [(6, 7, 4, 8, 0xF0C000)]
    for r in range(7):
        arrow_rects.append((7 - r, r, 2 * r + 2, 1, 0xF0C000))
    arrow_rects += [(7, 1, 2, 5, 0xFFF080)]
    arrow = arrow_sheet.region(16, 15, arrow_rects)
    arrow_frames = []
    for t in (0, ROT180, ROT270, ROT90):
        for bob in (0, 2):
            dx, dy = {0: (0, -bob), ROT180: (0, bob), ROT270: (-bob, 0), ROT90: (bob, 0)}[t]
            w, h = (15, 16) if t & 4 else (16, 15)
            arrow_frames.append(Frame([(arrow, -w // 2 + dx, -h // 2 + dy, t)], (-8, -8, 8, 8)))
    anims[117] = Anim("quest pointer", 0, arrow_frames,
                      [Action([(d * 2, 4), (d * 2 + 1, 4)]) for d in range(4)])

    # 118: 飞速狼 roaming on the map: wanders (0..7), stands facing the hero when it is close (8..11)
    wolf_sheet = SHEETS[54]
    grey, dark = 0x8A8A9A, 0x4A4A5A
    w_body_side = wolf_sheet.box(14, 7, grey)
    w_head_side = wolf_sheet.region(7, 7, [(0, 0, 7, 7, dark), (1, 1, 6, 5, grey), (0, 0, 2, 2, dark), (1, 2, 1, 1, 0xFF2020)])
    w_tail = wolf_sheet.box(5, 3, dark)
    w_body_front = wolf_sheet.box(9, 9, grey)
    w_head_front = wolf_sheet.region(9, 7, [(0, 0, 9, 7, dark), (1, 1, 7, 6, grey), (0, 0, 2, 2, dark), (7, 0, 2, 2, dark),
                                            (2, 3, 1, 1, 0xFF2020), (6, 3, 1, 1, 0xFF2020)])
    w_head_back = wolf_sheet.region(9, 7, [(0, 0, 9, 7, dark), (1, 1, 7, 6, grey), (0, 0, 2, 2, dark), (7, 0, 2, 2, dark)])
    w_leg = wolf_sheet.box(2, 4, dark)
    wb, wf = (-10, -16, 10, 0), (-6, -3, 6, 0)
    wolf = []
    for d in (UP, DOWN, LEFT):
        for step in range(3):
            if d in (UP, DOWN):
                lift = [0, -1, 0][step], [0, 0, -1][step]
                parts = [(w_leg, -4, -4 + lift[0], 0), (w_leg, 2, -4 + lift[1], 0), (w_body_front, -4, -11, 0)]
                parts += [(w_tail, -2, -13, 0), (w_head_back, -4, -16, 0)] if d == UP else [(w_head_front, -4, -12, 0)]
            else:
                spread = [(-6, 4), (-7, 3), (-5, 5)][step]
                parts = [(w_leg, spread[0], -4, 0), (w_leg, spread[1], -4, 0), (w_tail, 6, -10, 0),
                         (w_body_side, -7, -10, 0), (w_head_side, -11, -14, 0)]
            wolf.append(Frame(parts, wb, wf))
    for step in range(3):
        wolf.append(Frame(mirrored(wolf[LEFT * 3 + step].parts), wb, wf))
    anims[118] = Anim("飞速狼 on the map", 2 | 4, wolf, walker_actions(1, stand_delay=6))

    # 23: shadow under a battle enemy
    sh = SHEETS[23]
    shadow = sh.region(26, 6, [(4, 0, 18, 6, 0x303030), (0, 1, 26, 4, 0x303030)])
    anims[23] = Anim("battle shadow", 0, [Frame([(shadow, -13, -3, 0)], (-13, -3, 13, 3))], [Action([(0, 10)])])

    # 18: hero in battle (24 x 40), 19..22 riding the treasures
    hb = SHEETS[56]
    skin, robe, black = 0xF2C9A0, 0x3868C8, 0x101010
    b_head = hb.region(14, 12, [(0, 0, 14, 12, skin), (0, 0, 14, 4, 0x202020), (8, 0, 6, 9, 0x202020),
                                (2, 6, 2, 2, black)])
    b_body = hb.region(16, 16, [(0, 0, 16, 16, darker(robe)), (1, 0, 14, 16, robe), (1, 10, 14, 2, 0x3A3048)])
    b_arm = hb.box(5, 11, darker(robe, 0.8))
    b_leg = hb.box(5, 12, 0x3A3048)
    sword = hb.region(18, 3, [(0, 0, 14, 3, 0xE0E0F0), (14, 0, 4, 3, 0x8A6A2A)])
    sword_up = hb.region(3, 18, [(0, 0, 3, 14, 0xE0E0F0), (0, 14, 3, 4, 0x8A6A2A)])
    glow_s = hb.region(8, 8, [(2, 0, 4, 8, 0xFFF080), (0, 2, 8, 4, 0xFFF080)])
    glow_l = hb.region(14, 14, [(4, 0, 6, 14, 0xFFE040), (0, 4, 14, 6, 0xFFE040), (3, 3, 8, 8, 0xFFFFFF)])
    hero_body = [(b_leg, -7, -12, 0), (b_leg, 2, -12, 0), (b_body, -8, -27, 0), (b_arm, -11, -26, 0),
                 (sword, -26, -18, 0), (b_head, -7, -39, 0)]
    hero_bounds = (-12, -40, 12, 0)
    hb_frames = battle_frames(hero_body, hero_bounds, reach=24, glow=[(glow_s, -16, -40, 0), (glow_l, -19, -46, 0)],
                              raised=[(sword_up, -12, -44, 0)])
    anims[18] = Anim("hero in battle", 0, hb_frames, battle_actions())
    for kind, mount in zip((19, 20, 21, 22), (7, 8, 9, 10)):
        colour = aura_colours[mount]
        band = hb.region(24, 5, [(0, 0, 24, 5, colour), (2, 1, 20, 3, darker(colour, 1.0) | 0x404040)])
        anims[kind] = Anim("hero riding in battle %d" % kind, 0,
                           [Frame(f.parts + [(band, -12, -4, 0)], f.bounds, f.foot, f.hit) for f in hb_frames],
                           battle_actions())

    # battle enemies / pets (ids 24..60 make BattleScreen.applyEnemyStats read the fighter formulas)
    def beast(sheet, body_rgb, head_rgb, eye, size):
        bw, bh = size
        body = sheet.box(bw, bh, body_rgb)
        head = sheet.region(bh + 4, bh + 2, [(0, 0, bh + 4, bh + 2, darker(head_rgb)), (1, 1, bh + 2, bh, head_rgb),
                                             (0, 0, 3, 3, darker(head_rgb)), (bh + 1, 0, 3, 3, darker(head_rgb)),
                                             (2, bh // 2, 2, 2, eye)])
        leg = sheet.box(4, bh // 2 + 3, darker(body_rgb))
        tail = sheet.box(bw // 3, 4, darker(body_rgb))
        parts = [(leg, -bw // 2 + 1, -(bh // 2 + 3), 0), (leg, bw // 2 - 5, -(bh // 2 + 3), 0),
                 (tail, bw // 2 - 1, -(bh + bh // 2 + 2), 0), (body, -bw // 2, -(bh + bh // 2 + 1), 0),
                 (head, -bw // 2 - bh + 1, -(2 * bh + 3), 0)]
        bounds = (-bw // 2 - bh, -(2 * bh + 4), bw // 2 + bw // 3, 0)
        return parts, bounds

    def battle_beast(kind, image_id, name, body_rgb, head_rgb, eye, size, glow_rgb):
        sheet = SHEETS[image_id]
        parts, bounds = beast(sheet, body_rgb, head_rgb, eye, size)
        gs = sheet.region(8, 8, [(2, 0, 4, 8, glow_rgb), (0, 2, 8, 4, glow_rgb)])
        gl = sheet.region(14, 14, [(4, 0, 6, 14, glow_rgb), (0, 4, 14, 6, glow_rgb), (4, 4, 6, 6, 0xFFFFFF)])
        anims[kind] = Anim(name, 0, battle_frames(parts, bounds, reach=20, glow=[(gs, bounds[0] - 2, bounds[1] - 6, 0),
                                                                                  (gl, bounds[0] - 5, bounds[1] - 10, 0)]),
                           battle_actions())

    battle_beast(29, 54, "飞速狼 in battle", 0x8A8A9A, 0x6A6A7A, 0xFF2020, (26, 12), 0xC0C0FF)
    # 霸王龙 in battle: the map tyrannosaur, bigger
    tb = SHEETS[53]
    big_parts, big_bounds = rex(tb, 1.7)
    tgs = tb.region(8, 8, [(2, 0, 4, 8, 0xFF8040), (0, 2, 8, 4, 0xFF8040)])
    tgl = tb.region(14, 14, [(4, 0, 6, 14, 0xFF6020), (0, 4, 14, 6, 0xFF6020), (4, 4, 6, 6, 0xFFFFFF)])
    anims[30] = Anim("霸王龙 in battle", 0, battle_frames(big_parts, big_bounds, reach=22,
                                                        glow=[(tgs, big_bounds[0] - 4, big_bounds[1] - 6, 0),
                                                              (tgl, big_bounds[0] - 7, big_bounds[1] - 10, 0)], lunge=8),
                     battle_actions())
    battle_beast(31, 52, "萝卜兔 in battle", 0xF0F0F0, 0xF8E8E8, 0xE02040, (18, 9), 0xFF9030)
    battle_beast(32, 51, "金钱豹 in battle", 0xD8A030, 0xE8B840, 0x101010, (22, 10), 0xFFE060)

    # 91: battle spark (action 0, on every hit), catch throw (1), heal HP (2), heal MP (3); no hit box
    fx = SHEETS[22]

    def star(size, rgb):
        h = size // 3
        return fx.region(size, size, [(0, (size - h) // 2, size, h, rgb), ((size - h) // 2, 0, h, size, rgb),
                                      ((size - h) // 2, (size - h) // 2, h, h, 0xFFFFFF)])

    def plus(size, rgb):
        return fx.region(size, size, [(0, size // 3, size, size // 3, rgb), (size // 3, 0, size // 3, size, rgb)])

    ring = fx.region(16, 16, [(4, 0, 8, 2, 0xE03030), (4, 14, 8, 2, 0xE03030), (0, 4, 2, 8, 0xE03030),
                              (14, 4, 2, 8, 0xE03030), (2, 2, 2, 2, 0xE03030), (12, 2, 2, 2, 0xE03030),
                              (2, 12, 2, 2, 0xE03030), (12, 12, 2, 2, 0xE03030)])
    fx_frames = []
    for r in (star(8, 0xFFE040), star(14, 0xFFC020), star(20, 0xFF8010)):
        fx_frames.append(Frame([(r, -r.w // 2, -r.h // 2, 0)], (-10, -10, 10, 10)))
    for dy in (-20, -10, 0):
        fx_frames.append(Frame([(ring, -8, dy - 8, 0)], (-8, -8, 8, 8)))
    for r in (plus(8, 0x40E040), plus(14, 0x20C020), plus(20, 0x10A010)):
        fx_frames.append(Frame([(r, -r.w // 2, -r.h // 2 - 10, 0)], (-10, -20, 10, 0)))
    for r in (plus(8, 0x40A0F0), plus(14, 0x2080E0), plus(20, 0x1060D0)):
        fx_frames.append(Frame([(r, -r.w // 2, -r.h // 2 - 10, 0)], (-10, -20, 10, 0)))
    anims[91] = Anim("battle spark / item effects", 0, fx_frames, [
        Action([(0, 2), (1, 2), (2, 2)], loop=False),
        Action([(3, 3), (4, 3), (5, 3)], loop=False),
        Action([(6, 3), (7, 3), (8, 3)], loop=False),
        Action([(9, 3), (10, 3), (11, 3)], loop=False),
    ])

    # 92: glow at the caster before a skill (action 0, plays once)
    g1 = SHEETS[21]
    glows = [g1.region(s, s, [(0, 0, s, s, 0xFFF8C0), (1, 1, s - 2, s - 2, 0xFFFFFF), (s // 2 - 1, 0, 2, s, 0xFFE060),
                              (0, s // 2 - 1, s, 2, 0xFFE060)]) for s in (10, 18, 26)]
    anims[92] = Anim("cast glow", 0, [Frame([(r, -r.w // 2, -r.h // 2, 0)], (-13, -13, 13, 13)) for r in glows],
                     [Action([(0, 2), (1, 2), (2, 3), (1, 2)], loop=False)])

    # 93: 风雷击 (lightning bolts over the target), 94: 金刚诀 (golden shield around the caster); both play once,
    # the middle frame carries the hit box that applies the skill
    sk = SHEETS[12]
    bolt = sk.region(10, 40, [(4, 0, 3, 12, 0xFFFF80), (2, 11, 3, 12, 0xFFFF80), (5, 22, 3, 10, 0xFFFF80),
                              (3, 31, 3, 9, 0xFFFF80), (5, 1, 1, 38, 0xFFFFFF)])
    flash = sk.region(30, 10, [(0, 3, 30, 4, 0x80C0FF), (5, 0, 20, 10, 0x80C0FF), (8, 3, 14, 4, 0xFFFFFF)])
    anims[93] = Anim("skill 风雷击", 0, [
        Frame([(bolt, -5, -60, 0)], (-15, -60, 15, 5)),
        Frame([(bolt, -5, -44, 0), (flash, -15, -6, 0)], (-15, -60, 15, 5), hit=(-15, -30, 15, 5)),
        Frame([(flash, -15, -6, 0)], (-15, -60, 15, 5)),
    ], [Action([(0, 3), (1, 3), (2, 3)], loop=False) for _ in range(4)])
    sh2 = SHEETS[13]
    shield = [sh2.region(s, s + 8, [(0, 4, s, s, 0xE0B020), (2, 0, s - 4, s + 8, 0xE0B020), (3, 6, s - 6, s - 4, 0xFFF0A0)])
              for s in (16, 28, 36)]
    anims[94] = Anim("skill 金刚诀", 0, [
        Frame([(r, -r.w // 2, -r.h, 0)], (-18, -44, 18, 0), hit=(-18, -44, 18, 0) if i == 1 else (0, 0, 0, 0))
        for i, r in enumerate(shield)], [Action([(0, 3), (1, 4), (2, 4)], loop=False) for _ in range(4)])

    # 120: wedding (hearts rising, plays once)
    ys = SHEETS[55]
    hearts = [ys.region(s + 1, s, [(0, s // 4, s + 1, s // 2, 0xF04080), (1, 0, s // 2 - 1, s // 4, 0xF04080),
                                   (s // 2 + 1, 0, s // 2 - 1, s // 4, 0xF04080),
                                   (s // 4, s * 3 // 4, s // 2 + 1, s // 4, 0xF04080)]) for s in (8, 16, 24)]
    wed_frames = []
    for i, r in enumerate(hearts):
        wed_frames.append(Frame([(r, -r.w // 2 - 30, -r.h // 2 - i * 8, 0), (r, -r.w // 2 + 30, -r.h // 2 - i * 8, 0),
                                 (r, -r.w // 2, -r.h // 2 - 20 - i * 8, 0)], (-50, -60, 50, 20)))
    anims[120] = Anim("wedding", 0, wed_frames, [Action([(0, 6), (1, 6), (2, 8), (1, 4), (2, 8)], loop=False)])
    return anims


ANIM_COUNT = 122   # ids 0..121 (117 pointer, 118 monster, 120 wedding are used; 121 spare)


def build_anim_archive(anims):
    entries = []
    for i in range(ANIM_COUNT):
        a = anims.get(i) or logic_anim("unused %d" % i)
        rec = a.encode()
        entries.append(u16(len(rec)) + rec)
    return archive(entries)


def archive(entries):
    """Indexed archive (GameCanvas.openFrameStream): u16 N, N x {s32 cumulative end, s16 alias = -1}, payload."""
    out, end = u16(len(entries)), 0
    for e in entries:
        end += len(e)
        out += s32(end) + s16(-1)
    return out + b"".join(entries)


# ---------------------------------------------------------------------------------------------------------------
# Tileset (16 x 16 tiles) — one image, tile index = position, 8 per row
# ---------------------------------------------------------------------------------------------------------------
TILES = [
    # index: name, painter(x, y) -> rgba
    "grass", "flowers", "path", "water", "wall", "roof", "door", "plaza",
    "fence", "rock", "dark grass", "exit", "tree", "altar", "bridge", "sand",
]
T = {name: i for i, name in enumerate(TILES)}


def tile_pixel(name, x, y):
    def rgb(c, a=255):
        return (c >> 16 & 255, c >> 8 & 255, c & 255, a)
    clear = (0, 0, 0, 0)
    n = (x * 7 + y * 13 + x * y) % 11
    if name == "grass":
        return rgb(0x5AAA48 if n else 0x4A9A3A)
    if name == "flowers":
        if (x % 6, y % 6) in ((1, 1), (4, 3), (2, 4)):
            return rgb(0xF04060 if (x + y) % 2 else 0xF0E040)
        return rgb(0x5AAA48 if n else 0x4A9A3A)
    if name == "path":
        return rgb(0xC8A66A if n else 0xB0905A)
    if name == "water":
        return rgb(0x80B8F0) if (y % 5 == 2 and 3 < (x + y) % 8) else rgb(0x3A78D0)
    if name == "wall":
        if y % 5 == 4 or (x + (y // 5) * 4) % 8 == 0:
            return rgb(0x6A4A2A)
        return rgb(0xB08050)
    if name == "roof":
        return rgb(0x902020) if y % 4 == 3 else rgb(0xC03A2A)
    if name == "door":     # overlay: a door on the wall
        if 3 <= x <= 12 and y >= 2:
            return rgb(0xF0D030) if (x == 10 and y == 9) else rgb(0x5A3A1A)
        return clear
    if name == "plaza":
        return rgb(0x9A9AA8) if (x % 8 == 0 or y % 8 == 0) else rgb(0xC8C8D0)
    if name == "fence":    # overlay
        if x in (2, 3, 12, 13) and y >= 3 or y in (6, 7, 11, 12):
            return rgb(0xA07840)
        return clear
    if name == "rock":
        return rgb(0x5A5A60) if n < 3 else rgb(0x7A7A80)
    if name == "dark grass":
        return rgb(0x2E6A2E if n else 0x3A7A3A)
    if name == "exit":
        return rgb(0xE0D090) if (abs(x - 8) + abs(y - 8)) % 6 == 0 else rgb(0xC8A66A)
    if name == "tree":     # overlay: round crown over a trunk
        if 6 <= x <= 9 and y >= 11:
            return rgb(0x6A4A2A)
        if (x - 7.5) ** 2 + (y - 6.5) ** 2 <= 42:
            return rgb(0x1E6A1E) if (x + y) % 5 == 0 else rgb(0x2E8A2E)
        return clear
    if name == "altar":    # overlay: a rune in the plaza centre
        if 4 <= x <= 11 and 4 <= y <= 11 and (x in (4, 11) or y in (4, 11) or x == y or x + y == 15):
            return rgb(0xE0C040)
        return clear
    if name == "bridge":
        return rgb(0x6A4A2A) if y % 4 == 0 else rgb(0xA07840)
    if name == "sand":
        return rgb(0xE0D0A0 if n else 0xD0C090)
    raise KeyError(name)


def tileset_png():
    cols = 8
    rows = (len(TILES) + cols - 1) // cols

    def pixel(px, py):
        i = (py // TILE) * cols + px // TILE
        if i >= len(TILES):
            return (0, 0, 0, 0)
        return tile_pixel(TILES[i], px % TILE, py % TILE)
    return png(cols * TILE, rows * TILE, pixel)


# ---------------------------------------------------------------------------------------------------------------
# Maps: one character per 16 x 16 cell.  legend: char -> (ground tile, overlay tile or None, walk)
# walk (layer 2): 0 = walkable and a flying hero may land, 1 = blocked (and no landing), 2 = walkable, no landing
# ---------------------------------------------------------------------------------------------------------------
LEGEND = {
    ".": ("grass", None, 0),
    ",": ("flowers", None, 0),
    "=": ("path", None, 0),
    ">": ("exit", None, 0),
    ":": ("dark grass", None, 0),
    "s": ("sand", None, 0),
    "b": ("bridge", None, 0),
    "~": ("water", None, 1),
    "T": ("grass", "tree", 1),
    "t": ("dark grass", "tree", 1),
    "H": ("wall", None, 1),
    "D": ("wall", "door", 1),
    "R": ("roof", None, 1),
    "F": ("grass", "fence", 1),
    "r": ("rock", None, 1),
    "#": ("plaza", None, 2),
    "*": ("plaza", "altar", 2),
}

# Scene 0: 青云镇 (30 x 20).  Houses of 村长 (left) and 商人 (right), a lake (no landing: water), the 祭坛 plaza
# (walkable, no landing), a flower bed, the road east to 后山 (exit at the right edge, rows 9-10).
MAP_0 = [
    # 0         1         2
    # 012345678901234567890123456789
    "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",  # 0
    "T............................T",  # 1
    "T..RRRRR.........RRRRR..~~~..T",  # 2
    "T..RRRRR.........RRRRR.~~~~~.T",  # 3
    "T..HHDHH.........HHDHH.~~~~~.T",  # 4
    "T....=.............=....~~~..T",  # 5
    "T....===============.........T",  # 6
    "T.............=..............T",  # 7
    "T.............=..............T",  # 8
    "T.............==============>>",  # 9
    "T....,,,......=.............>>",  # 10
    "T....,,,......=..............T",  # 11
    "T.............=.....#####....T",  # 12
    "T..TT.........=.....##*##....T",  # 13
    "T..TT.........=.....#####....T",  # 14
    "T.............=..............T",  # 15
    "T.....................,,,....T",  # 16
    "T..FFFFF..............,,,....T",  # 17
    "T............................T",  # 18
    "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",  # 19
]

# Scene 1: 后山 (22 x 16).  Entered from the left edge (rows 7-8); the 霸王龙 waits at the clearing on the right.
MAP_1 = [
    # 0         1         2
    # 0123456789012345678901
    "rrrrrrrrrrrrrrrrrrrrrr",  # 0
    "rt::::::::::::::::::tr",  # 1
    "r:::tt:::::::::tt::::r",  # 2
    "r:::tt:::::::::tt::::r",  # 3
    "r::::::::rrr:::::::::r",  # 4
    "r::::::::::::::sssss:r",  # 5
    "r:::::::::::::sssssssr",  # 6
    ">>::::::::::::sssssssr",  # 7
    ">>::::::::::::sssssssr",  # 8
    "r:::::::::::::sssssssr",  # 9
    "r:::::~~~::::::sssss:r",  # 10
    "r:::::~~~~~::::::::::r",  # 11
    "r::tt::~~~:::::::tt::r",  # 12
    "r::tt::::::::::::tt::r",  # 13
    "rt::::::::::::::::::tr",  # 14
    "rrrrrrrrrrrrrrrrrrrrrr",  # 15
]


def encode_layers(rows):
    h, w = len(rows), len(rows[0])
    assert all(len(r) == w for r in rows), [len(r) for r in rows]
    ground, overlay, walk = [], [], []
    for r in rows:
        for ch in r:
            g, o, wk = LEGEND[ch]
            ground.append(T[g] + 1)
            overlay.append(T[o] + 1 if o else 0)
            walk.append(wk)
    out = u8(3)
    for layer, cells, cell in ((0, ground, s16), (1, overlay, s16), (2, walk, s8)):
        out += s8(0) + s16(w) + s16(h) + s8(TILE) + s8(TILE)   # flags 0 = orthogonal; W, H; tile 16 x 16
        out += b"".join(cell(v) for v in cells)
    return out


def at(tx, ty):
    """Pixel position of an object standing in cell (tx, ty): centre x, feet 4 px above the cell's bottom."""
    return tx * TILE + 8, ty * TILE + 12


# ---------------------------------------------------------------------------------------------------------------
# Story flags (GameCanvas.flagTable) and record indices of tables.py's tables
# ---------------------------------------------------------------------------------------------------------------
F_STORY = 0         # in-game menu: >= 2 opens 坐骑, >= 22 opens 结婚 (GameCanvas.handleMenuAction)
F_OPENING = 10      # opening done (flag 1 starts at 1 on a new game, so it is not used)
F_GUARD = 11        # 守卫 has given his gift
F_CHEST = 12        # chest opened
F_ELDER = 13        # talked to 村长 (task 1 given)
F_BOSS = 14         # the 霸王龙 battle was fought (a lost boss battle ends the game, so set = won)
F_BOSS_REWARD = 15  # reward for the 霸王龙 given
F_KILLS = 16        # roaming monster battles
F_CUTSCENE = 17     # the 霸王龙 has been shown (the hill's cutscene)
F_PRACTICE = 18     # 守卫's catching practice (the guided battle) has been played
F_PETS = 30         # in-game menu: >= 1 opens 宠物

ITEM_HEAL, ITEM_CATCH, ITEM_MANA, ITEM_KEY = 0, 1, 2, 3        # items (42)
BATTLE_CATCH = 5                                                 # the command wheel's 捕捉 (BattleScreen.commandIndex)
SKILL_PURGATORY, SKILL_BASH = 5, 6                               # skills (88): 炼狱 (needs 真火衣), 猛击
EQUIP_SWORD, EQUIP_ROBE = 0, 1                                   # equips (38)
FIGHTER_WOLF, FIGHTER_TREE, FIGHTER_FOX, FIGHTER_CAT = 0, 1, 2, 3  # fighters (37)
TASK_ELDER, TASK_BOSS = 0, 1                                     # tasks (90)
SHOP_TOWN = 0                                                    # shops (92)
NPC_ELDER, NPC_MERCHANT, NPC_GUARD = 0, 1, 2                     # npc names (81); 0 = "inactive" for NPC objects
SCENE_TOWN, SCENE_HILL = 0, 1                                    # scenes (31/82/86)

# Dialog portraits: op 5 argument 1..6 = images 43..48 (tables.py's dialog portraits 1..6)
# (43 李辞云, 44 村长, 48 霸王龙; 45..47 are the pets' and the 飞速狼's in the fighter table; 守卫 and 商人 have none)
PORTRAIT = {"李辞云": 1, "村长": 2, "霸王龙": 6}

# Object kinds = animation ids (Counters.kind)
K_CUTSCENE, K_EVENT, K_TRIGGER, K_CHOICE, K_HERO = 0, 1, 2, 3, 4
K_ELDER, K_MERCHANT, K_GUARD, K_TREE, K_BOARD = 66, 67, 68, 69, 70
K_CHEST, K_MONSTER = 115, 118

# trigger actions (kind 2): 0 on touch, 1 touch + FIRE, 2 automatic (every time the map is entered), 3 flag bit
ON_TOUCH, ON_FIRE, AUTO = 0, 1, 2
# object flag bits
FLIP, IDLE, HIDDEN, REPEAT = 1, 8, 16, 32

# ---------------------------------------------------------------------------------------------------------------
# Scripts: lists of commands with named opcodes (GameCanvas.dispatchCommand / runCommand)
#   ("LABEL", name)                      a jump target (not a command)
#   ("SET", flag, op, value)             op 0: flag op= value   (op "=" "+" "-")
#   ("IF", flag, cmp, value, label)      op 1: go on if flag cmp value, else jump to label
#   ("GOTO", label)                      op 2
#   ("RUN", obj)                         op 4: obj (an event or a cutscene) takes over with its script; a cutscene
#                                        plays first, then the event its params name runs that script
#   ("DIALOG", speaker, text)            op 5 sub-op 0: title, text, portrait of the speaker
#   ("TIP", text)                        op 5 sub-op 1
#   ("SCROLL", text)                     op 5 sub-op 2: lines rolled out on black, FIRE shows all, FIRE again ends
#   ("WAIT_KEY", bit)                    op 6: waits for the key of that bit (4: 5 / FIRE)
#   ("FADE_IN",)                         op 7 [0]: fade in from black and show the scene name banner
#   ("SCREEN", effect, frames)           op 8: "flash" (white), "quake" (the picture jumps), "shake" (a pause)
#   ("TASK", task)                       op 9: task text (key 0 shows it)
#   ("POINTER", x, y)                    op 10: quest arrow towards (x, y); (-1, -1) hides it
#   ("GOTO_MAP", scene, x, y, action)    op 11
#   ("MUSIC", n)                         op 12 [n, 0]: plays tune n of the MIDI archive
#   ("OBJ_FLAGS", obj, idle, visible)    op 13
#   ("CAMERA", obj, instant)             op 14: the camera turns to obj (the hero: the form he has now)
#   ("OBJ_ACTION", obj, action)          op 15
#   ("PLACE", obj, x, y)                 op 16
#   ("WALK", obj, x, y)                  op 17: obj walks there (along one axis, its own walking speed)
#   ("EMOTE", obj, action)               op 18: a one-shot bubble over obj (animation 5: 1 ?, 2 ..., 3 heart)
#   ("FLY", on)                          op 19 [1 take off / 0 land]
#   ("SAVE",)                            op 20: asks whether to save (FIRE saves, the right soft key does not)
#   ("ENDING",)                          op 21: the ending picture (state 13), then the start menu
#   ("HINT", n, text)                    op 22: picture /hint<n>.png with the text under it
#   ("BATTLE", terrain, mode, [(fighter, level), ...])   op 23; mode 0 hides the map monster that started it,
#                                        1 boss (no flight, no catching), 2 a lost battle returns to the map
#   ("GUIDED_BATTLE", terrain, mode, [(fighter, level)], tip, command, wrong_command, list_help, item,
#                     wrong_item, done)  op 24: BATTLE with GameCanvas.cancelPressed: the tip is shown first; the
#                                        hero's wheel takes only `command` (another one shows wrong_command);
#                                        list_help comes with the list it opens; there only `item` is taken (else
#                                        wrong_item), and `done` is shown once it is used
#   ("GOLD_EXP", gold, exp)              op 25
#   ("LEARN", skill)                     op 26: the hero learns a skill
#   ("ADD_PET", fighter, level)          op 27
#   ("ADD_TREASURE", treasure)           op 28
#   ("MOUNT", n)                         op 29 [n]: 0 = on foot
#   ("ADD_ITEM", item, count)            op 30
#   ("ADD_EQUIP", equip)                 op 31
#   ("SHOP", shop)                       op 32
#   ("WAVE", obj, wave, still, speed, divisor)  op 34 [0 ...]: obj drawn through WaveEffect, in cycles of `wave`
#                                        waving frames after `still` plain ones; ("WAVE_OFF", obj) op 34 [1 ...]
#   ("ANIM", anim, action, frames)       op 35: an animation on black in the middle of the screen, at least
#                                        `frames` frames; the script goes on at once
#   ("BARS", on)                         op 36: letterbox bars for the next cutscene
#   ("FADE_OUT",)                        op 37 [0, 0]: the map fades to black
#   ("PET_LEARN", party_place, skill)    op 39: a companion learns a skill
# The assembler appends the filler the interpreter never runs (advanceCommand stops before the last command).
# ---------------------------------------------------------------------------------------------------------------
OPCODES = {"SET": 0, "IF": 1, "GOTO": 2, "NOP": 3, "RUN": 4, "DIALOG": 5, "TIP": 5, "SCROLL": 5, "WAIT_KEY": 6,
           "FADE_IN": 7, "SCREEN": 8, "TASK": 9, "POINTER": 10, "GOTO_MAP": 11, "MUSIC": 12, "OBJ_FLAGS": 13,
           "CAMERA": 14, "OBJ_ACTION": 15, "PLACE": 16, "WALK": 17, "EMOTE": 18, "FLY": 19, "SAVE": 20, "ENDING": 21,
           "HINT": 22, "BATTLE": 23, "GUIDED_BATTLE": 24, "GOLD_EXP": 25, "LEARN": 26, "ADD_PET": 27,
           "ADD_TREASURE": 28, "MOUNT": 29, "ADD_ITEM": 30, "ADD_EQUIP": 31, "SHOP": 32, "WAVE": 34, "WAVE_OFF": 34,
           "ANIM": 35, "BARS": 36, "FADE_OUT": 37, "PET_LEARN": 39}
SCREEN_EFFECTS = {"flash": 0, "quake": 1, "shake": 2}
KEY_FIRE = 4        # op 6: bit 4 (16) is the 5 / FIRE key (GameCanvas.mapKeyCode)
SET_OPS = {"=": 0, "+": 1, "-": 2}
COMPARE = {"<": 0, "<=": 1, ">": 2, ">=": 3, "==": 4, "!=": 5}


class Strings:
    """The string table (paths[85]); id 0 is the empty string."""

    def __init__(self):
        self.items, self.ids = [], {}
        self.id("")

    def id(self, text):
        if text not in self.ids:
            self.ids[text] = len(self.items)
            self.items.append(text)
        return self.ids[text]

    def encode(self):
        return u16(len(self.items)) + b"".join(utf(t) for t in self.items)


STRINGS = Strings()

# ---------------------------------------------------------------------------------------------------------------
# Scene 0: 青云镇
# Object fields: name, kind, at (cell), action, flags, hit (hit box relative to the position), limits (move
# limits around the spawn point, kind 118), params (the record's script shorts; names of objects in the scene are
# replaced by their indices, ("str", text) by string ids), script (kind 1: the commands it runs).
# ---------------------------------------------------------------------------------------------------------------
ELDER_AT, MERCHANT_AT, GUARD_AT, BOARD_AT, CHEST_AT = (8, 5), (20, 5), (26, 8), (16, 8), (3, 10)
EXIT_0_AT, WOLF_0_AT = (28, 9), (10, 16)
EXIT_1_AT, TREE_AT, WOLF_1_AT = (0, 7), (16, 7), (6, 4)
HERO_0_AT, HERO_1_AT = (10, 8), (3, 8)
ARRIVE_IN_TOWN = at(25, 10) + (2,)    # from 后山: beside the east road, facing left
ARRIVE_ON_HILL = at(3, 8) + (3,)      # from the town: inside the west entrance, facing right

NPC_HIT = (-14, -20, 14, 8)

SCENE_0 = dict(name="青云镇", map=MAP_0, objects=[
    dict(name="hero", kind=K_HERO, at=HERO_0_AT, action=1, hit=(-8, -12, 8, 2)),

    # runs each time the map is entered: fade in, opening gifts once, chest state, quest pointer. It leaves the
    # hero's form alone: the game keeps the treasure the hero rides across battles and map changes
    dict(name="auto", kind=K_TRIGGER, at=(1, 1), action=AUTO, params=[-1, "opening"]),
    dict(name="opening", kind=K_EVENT, at=(1, 1), flags=IDLE, script=[
        ("MUSIC", 1),
        ("FADE_IN",),
        ("IF", F_OPENING, "==", 0, "returning"),
        ("SET", F_OPENING, "=", 1),
        ("SET", F_STORY, "=", 22),
        ("SET", F_PETS, "=", 1),
        ("DIALOG", "李辞云", "终于到青云镇了。师父说过，村长知道后山的事，先去找他问问吧。"),
        ("ADD_TREASURE", 0), ("ADD_TREASURE", 1), ("ADD_TREASURE", 2), ("ADD_TREASURE", 3),
        ("ADD_PET", FIGHTER_FOX, 5),
        ("ADD_PET", FIGHTER_CAT, 5),
        ("GOLD_EXP", 500, 0),
        ("ADD_ITEM", ITEM_CATCH, 5),
        ("TASK", TASK_ELDER),
        ("LABEL", "returning"),
        ("IF", F_CHEST, "==", 1, "pointer"),
        ("OBJ_ACTION", "chest", 2),
        ("LABEL", "pointer"),
        ("IF", F_ELDER, "==", 0, "to_hill"),
        ("POINTER",) + at(*ELDER_AT),
        ("GOTO", "end"),
        ("LABEL", "to_hill"),
        ("IF", F_BOSS, "==", 0, "end"),
        ("POINTER",) + at(*EXIT_0_AT),
        ("LABEL", "end"),
    ]),

    # 村长: NPC name index 0 is "inactive" for NPC objects, so he is drawn by an NPC object and talked to
    # through a touch + FIRE trigger on the same spot
    dict(name="elder", kind=K_ELDER, at=ELDER_AT, action=1, hit=NPC_HIT, params=[-1, 1, NPC_ELDER]),
    dict(name="elder talk", kind=K_TRIGGER, at=ELDER_AT, action=ON_FIRE, flags=REPEAT, hit=NPC_HIT,
         params=[-1, "elder script"]),
    dict(name="elder script", kind=K_EVENT, at=ELDER_AT, flags=IDLE, script=[
        ("IF", F_ELDER, "==", 0, "again"),
        ("DIALOG", "村长", "少侠来得正好！近来后山来了一只霸王龙，夜里常下山伤人，镇上的人都不敢出门了。"
                           "听说少侠身怀法宝，能否替我们除掉这个妖怪？"),
        ("DIALOG", "李辞云", "村长放心，除妖本是我辈分内之事，我这就去后山。"),
        ("DIALOG", "村长", "我传你一招“炼狱”，披上真火衣才使得出来；你的萝卜兔也学一招“猛击”吧。"),
        ("LEARN", SKILL_PURGATORY),
        ("PET_LEARN", 0, SKILL_BASH),
        ("SET", F_ELDER, "=", 1),
        ("TASK", TASK_BOSS),
        ("POINTER",) + at(*EXIT_0_AT),
        ("GOTO", "end"),
        ("LABEL", "again"),
        ("IF", F_BOSS_REWARD, "==", 0, "thanks"),
        ("DIALOG", "村长", "出了镇子往东走就是后山，霸王龙就在山里的空地上。"),
        ("GOTO", "end"),
        ("LABEL", "thanks"),
        ("DIALOG", "村长", "多谢少侠为民除害！青云镇的百姓不会忘记你的。"),
        ("PLACE", "guard") + at(13, 6),
        ("WALK", "guard") + at(11, 6),
        ("DIALOG", "守卫", "村长，乡亲们备好了酒席，要给少侠庆功呢！"),
        ("EMOTE", "hero", 3),
        ("HINT", 0, "村长取出一张东南沿海的地图：那里的妖物比后山更多，少侠此去千万小心。"),
        ("SCROLL", "当晚，青云镇张灯结彩，乡亲们为李辞云摆下了庆功酒。^第二天一早，李辞云辞别众人，^带着地图往东南沿海去了。"),
        ("SAVE",),
        ("FADE_OUT",),
        ("ENDING",),
        ("LABEL", "end"),
    ]),

    # 守卫: talks over two dialog pages, then gives gold, experience and potions (once)
    dict(name="guard", kind=K_GUARD, at=GUARD_AT, action=2, hit=NPC_HIT, params=["guard script", 1, NPC_GUARD]),
    dict(name="guard script", kind=K_EVENT, at=GUARD_AT, flags=IDLE, script=[
        ("IF", F_GUARD, "==", 0, "again"),
        ("DIALOG", "守卫", "站住！……原来是位少侠。东边的路通往后山，最近那里妖气很重。"),
        ("DIALOG", "守卫", "既然少侠要去后山，这些盘缠和回血丹就拿着吧，路上用得着。"),
        ("SET", F_GUARD, "=", 1),
        ("GOLD_EXP", 100, 10),
        ("ADD_ITEM", ITEM_HEAL, 3),
        ("GOTO", "end"),
        ("LABEL", "again"),
        ("IF", F_PRACTICE, "==", 0, "warn"),
        ("SET", F_PRACTICE, "=", 1),
        ("DIALOG", "守卫", "后山的妖怪很凶，光会打可不够。我捉了一只萝卜兔，少侠拿它练练收妖吧！"),
        ("ADD_ITEM", ITEM_CATCH, 10),
        # the catching lesson: the wheel takes only 捕捉 (5), the list only the 捕妖符; a lost battle ends it
        ("GUIDED_BATTLE", 0, 2, [(FIGHTER_FOX, 1)],
         "守卫：收服妖怪要用“捕捉”指令，掷出捕妖符。",
         BATTLE_CATCH, "这回要用“捕捉”：左右键把指令轮转到“捕捉”，再按5键。",
         "这里是能收妖的物品：选中捕妖符，再选“使用”，然后选要收服的妖怪。",
         ITEM_CATCH, "请选捕妖符。",
         "捕妖符掷出去了！没有收服就再掷一张，直到它加入队伍。"),
        ("GOTO", "end"),
        ("LABEL", "warn"),
        ("DIALOG", "守卫", "后山的妖怪很凶，少侠千万小心。"),
        ("LABEL", "end"),
    ]),

    # 商人: opens shop 0
    dict(name="merchant", kind=K_MERCHANT, at=MERCHANT_AT, action=1, hit=NPC_HIT,
         params=["merchant script", 1, NPC_MERCHANT]),
    dict(name="merchant script", kind=K_EVENT, at=MERCHANT_AT, flags=IDLE, script=[
        ("DIALOG", "商人", "客官，小店丹药兵器样样齐全，看看需要点什么？"),
        ("SHOP", SHOP_TOWN),
    ]),

    # chest with the 铜钥匙 and a 铁剑; its state survives map changes through F_CHEST (see "opening")
    dict(name="chest", kind=K_CHEST, at=CHEST_AT, action=0, hit=(-12, -14, 12, 8), params=["chest script"]),
    dict(name="chest script", kind=K_EVENT, at=CHEST_AT, flags=IDLE, script=[
        ("IF", F_CHEST, "==", 0, "end"),
        ("SET", F_CHEST, "=", 1),
        ("ADD_ITEM", ITEM_KEY, 1),
        ("ADD_EQUIP", EQUIP_SWORD),
        ("LABEL", "end"),
    ]),

    # notice board: touch + FIRE opens a choice menu (kind 3): 前往后山 / 御剑飞行 / 取消
    dict(name="board", kind=K_BOARD, at=BOARD_AT, action=0, hit=NPC_HIT, params=[-1, 1, 0]),
    dict(name="board read", kind=K_TRIGGER, at=BOARD_AT, action=ON_FIRE, flags=REPEAT, hit=NPC_HIT,
         params=[-1, "board menu"]),
    dict(name="board menu", kind=K_CHOICE, at=BOARD_AT, flags=IDLE, params=[
        3, ("str", "告示牌"), ("str", "前往后山"), "go to hill", ("str", "御剑飞行"), "take off",
        ("str", "取消"), -1, ("str", ""), -1]),
    dict(name="go to hill", kind=K_EVENT, at=BOARD_AT, flags=IDLE, script=[
        ("GOTO_MAP", SCENE_HILL) + ARRIVE_ON_HILL,
    ]),
    dict(name="take off", kind=K_EVENT, at=BOARD_AT, flags=IDLE, script=[
        ("FLY", 1),
        ("CAMERA", "hero", 0),
        ("TIP", "御剑飞行中，按9键降落。"),
    ]),

    # roaming 飞速狼: touching it starts a battle with fighter 0
    dict(name="wolf", kind=K_MONSTER, at=WOLF_0_AT, action=1, hit=(-10, -12, 10, 4), limits=(-48, -32, 48, 32),
         params=["wolf battle", 0]),
    dict(name="wolf battle", kind=K_EVENT, at=WOLF_0_AT, flags=IDLE, script=[
        ("SET", F_KILLS, "+", 1),
        ("BATTLE", 0, 0, [(FIGHTER_WOLF, 2)]),
    ]),

    # the east road: touching it goes to 后山
    dict(name="east exit", kind=K_TRIGGER, at=EXIT_0_AT, action=ON_TOUCH, flags=REPEAT, hit=(-8, -16, 24, 20),
         params=[-1, "east exit script"]),
    dict(name="east exit script", kind=K_EVENT, at=EXIT_0_AT, flags=IDLE, script=[
        ("GOTO_MAP", SCENE_HILL) + ARRIVE_ON_HILL,
    ]),
])

# ---------------------------------------------------------------------------------------------------------------
# Scene 1: 后山
# ---------------------------------------------------------------------------------------------------------------
SCENE_1 = dict(name="后山", map=MAP_1, objects=[
    dict(name="hero", kind=K_HERO, at=HERO_1_AT, action=3, hit=(-8, -12, 8, 2)),

    dict(name="auto", kind=K_TRIGGER, at=(1, 1), action=AUTO, params=[-1, "arrive"]),
    dict(name="arrive", kind=K_EVENT, at=(1, 1), flags=IDLE, script=[
        ("MUSIC", 2),
        ("FADE_IN",),
        ("IF", F_BOSS, "==", 1, "boss alive"),
        ("OBJ_FLAGS", "tree", 1, 0),
        ("IF", F_BOSS_REWARD, "==", 0, "end"),
        ("SET", F_BOSS_REWARD, "=", 1),
        ("SET", F_STORY, "=", 23),
        ("WAVE", "hero", 20, 10, 4, 512),
        ("DIALOG", "李辞云", "霸王龙的妖气缠上身来，又慢慢散尽了。回镇上告诉村长吧。"),
        ("WAVE_OFF", "hero"),
        ("GOLD_EXP", 300, 50),
        ("GOTO", "end"),
        ("LABEL", "boss alive"),
        ("IF", F_ELDER, "==", 1, "end"),
        ("IF", F_CUTSCENE, "==", 0, "pointer"),
        ("SET", F_CUTSCENE, "=", 1),
        ("BARS", True),
        ("RUN", "boss cutscene"),
        ("LABEL", "pointer"),
        ("POINTER",) + at(*TREE_AT),
        ("LABEL", "end"),
    ]),

    # the first time the hero comes with 村长's task: the camera turns to the 霸王龙, which lunges with a roar (the
    # cutscene object's action 1 quakes the screen), then the hero's event runs the cutscene's script
    dict(name="boss cutscene", kind=K_CUTSCENE, at=HERO_1_AT, flags=IDLE, params=[-1, "boss cutscene end"],
         group=dict(length=48, keys=[
             ("boss cutscene", [(0, 0, 56, 132, 0), (16, 0, 264, 124, 0), (20, 1, 264, 124, 0), (30, 0, 264, 124, 0),
                                (46, 0, 56, 132, 0)]),
             ("tree", [(0, 0, 264, 124, 0), (20, 0, 264, 124, 0), (24, 0, 240, 124, 0), (30, 0, 240, 124, 0),
                       (38, 0, 264, 124, 0)]),
         ]),
         script=[
             ("CAMERA", "hero", 0),
             ("POINTER",) + at(*TREE_AT),
         ]),
    dict(name="boss cutscene end", kind=K_EVENT, at=HERO_1_AT, flags=IDLE),

    # 霸王龙: walking up to it starts the scripted (boss) battle with fighter 1
    dict(name="tree", kind=K_TREE, at=TREE_AT, action=0, hit=(-16, -32, 16, 4), params=[-1, 1, 0]),
    dict(name="tree trigger", kind=K_TRIGGER, at=TREE_AT, action=ON_TOUCH, flags=REPEAT, hit=(-30, -36, 30, 24),
         params=[-1, "boss script"]),
    dict(name="boss script", kind=K_EVENT, at=TREE_AT, flags=IDLE, script=[
        ("IF", F_BOSS, "==", 0, "end"),
        ("EMOTE", "hero", 1),
        ("DIALOG", "霸王龙", "哪里来的毛头小子，也敢闯我的地盘？正好拿你当点心！"),
        ("ANIM", 30, 1, 40),
        ("WAIT_KEY", KEY_FIRE),
        ("SCREEN", "quake", 12),
        ("SCREEN", "flash", 6),
        ("SCREEN", "shake", 8),
        ("DIALOG", "李辞云", "孽畜，你残害百姓，今日便是你的死期！"),
        ("SET", F_BOSS, "=", 1),
        ("POINTER", -1, -1),
        ("BATTLE", 1, 1, [(FIGHTER_TREE, 5)]),
        ("LABEL", "end"),
    ]),

    dict(name="wolf", kind=K_MONSTER, at=WOLF_1_AT, action=1, hit=(-10, -12, 10, 4), limits=(-40, -24, 40, 24),
         params=["wolf battle", 0]),
    dict(name="wolf battle", kind=K_EVENT, at=WOLF_1_AT, flags=IDLE, script=[
        ("SET", F_KILLS, "+", 1),
        ("BATTLE", 1, 0, [(FIGHTER_WOLF, 3)]),
    ]),

    dict(name="west exit", kind=K_TRIGGER, at=EXIT_1_AT, action=ON_TOUCH, flags=REPEAT, hit=(-8, -16, 10, 20),
         params=[-1, "west exit script"]),
    dict(name="west exit script", kind=K_EVENT, at=EXIT_1_AT, flags=IDLE, script=[
        ("GOTO_MAP", SCENE_TOWN) + ARRIVE_IN_TOWN,
    ]),
])

SCENES = [SCENE_0, SCENE_1]


# ---------------------------------------------------------------------------------------------------------------
# Scene encoding (GameCanvas.parseScene / loadGroups / loadScripts, Counters.loadRecord)
# ---------------------------------------------------------------------------------------------------------------
def spawn_id(index):
    """Spawn ids are unique and never 0 (pooled sprites have spawn id 0; scripts find objects by spawn id)."""
    return 100 + index


def assemble(script, names):
    """Commands -> [(opcode, [args])]; jumps land on the command after the label (eventStep = target, then +1)."""
    labels, cmds = {}, []
    for c in script:
        if c[0] == "LABEL":
            labels[c[1]] = len(cmds)
        else:
            cmds.append(c)
    cmds.append(("NOP",))   # the last command never runs

    def target(label):
        return labels[label] - 1

    def obj(n):
        return spawn_id(names[n])

    out = []
    for c in cmds:
        op, a = c[0], list(c[1:])
        if op == "SET":
            args = [a[0], SET_OPS[a[1]], 0, a[2], 0]
        elif op == "IF":
            args = [a[0], COMPARE[a[1]], 0, a[2], 0, target(a[3])]
        elif op == "GOTO":
            args = [target(a[0])]
        elif op == "NOP":
            args = []
        elif op == "DIALOG":
            args = [STRINGS.id(a[0]), STRINGS.id(a[1]), PORTRAIT.get(a[0], 0), 0]
        elif op == "TIP":
            args = [0, STRINGS.id(a[0]), 0, 1]
        elif op == "SCROLL":
            args = [0, STRINGS.id(a[0]), 0, 2]
        elif op == "SCREEN":
            args = [SCREEN_EFFECTS[a[0]], a[1]]
        elif op == "MUSIC":
            args = [a[0], 0]
        elif op in ("RUN", "CAMERA", "PLACE", "WALK", "EMOTE"):
            args = [obj(a[0])] + a[1:]
        elif op == "HINT":
            args = [a[0], 0, STRINGS.id(a[1])]
        elif op == "WAVE":
            args = [0, obj(a[0])] + a[1:]
        elif op == "WAVE_OFF":
            args = [1, obj(a[0])]
        elif op == "BARS":
            args = [0 if a[0] else 1]
        elif op == "FADE_OUT":
            args = [0, 0]
        elif op == "FADE_IN":
            args = [0]
        elif op == "OBJ_FLAGS":
            args = [obj(a[0]), a[1], a[2]]
        elif op == "OBJ_ACTION":
            args = [obj(a[0]), a[1], 0]
        elif op in ("BATTLE", "GUIDED_BATTLE"):
            terrain, mode, enemies = a[:3]
            assert 1 <= len(enemies) <= 2
            fighters = [e[0] for e in enemies] + [0] * (2 - len(enemies))
            levels = [e[1] for e in enemies] + [0] * (2 - len(enemies))
            args = [terrain, mode, len(enemies)] + fighters + levels
            if op == "GUIDED_BATTLE":
                tip, command, wrong_command, list_help, item, wrong_item, done = a[3:]
                args += [STRINGS.id(tip), command, STRINGS.id(wrong_command), STRINGS.id(list_help), item,
                         STRINGS.id(wrong_item), STRINGS.id(done)]
        else:
            args = a
        out.append((OPCODES[op], args))
    return out


def encode_scene(scene):
    objs = scene["objects"]
    names = {o["name"]: i for i, o in enumerate(objs)}
    assert len(names) == len(objs), "object names must be unique"
    assert sum(1 for o in objs if o["kind"] == K_HERO) == 1

    def param(p):
        if isinstance(p, str):
            return names[p]
        if isinstance(p, tuple) and p[0] == "str":
            return STRINGS.id(p[1])
        return p

    kinds = sorted({o["kind"] for o in objs} | {5, 117})
    out = s8(0)                                             # rawPlayData: none
    out += u16(len(kinds)) + b"".join(s16(k) for k in kinds)  # animations preloaded by enterGame
    out += u16(len(objs))
    for i, o in enumerate(objs):
        params = [param(p) for p in o.get("params", [])]
        x, y = at(*o["at"])
        rec = u8(o["kind"]) + s8(o.get("action", 0)) + s32(o.get("flags", 0)) + u8(0) + u8(2 * len(params))
        rec += u16(x) + u16(y) + u16(spawn_id(i))
        rec += b"".join(s16(v) for v in o.get("hit", (0, 0, 0, 0)))
        rec += b"".join(s16(v) for v in o.get("limits", (0, 0, 0, 0)))
        rec += b"".join(s16(v) for v in params)
        out += u16(16 + 2 * len(params)) + rec
    # cutscene groups (GameCanvas.loadGroups): a kind-0 object's "group" is its length in frames and, for each
    # member (the cutscene object itself among them), keyframes (frame, action, x, y, flags: 1 flip, 2 hidden)
    # from frame 0; Counters.stepFrame sets each keyframe and moves the member evenly towards the next one
    groups = [o["group"] for o in objs if "group" in o]
    out += s8(len(groups))
    for g in groups:
        out += s16(g["length"]) + s8(len(g["keys"]))
        for member, keys in g["keys"]:
            assert keys[0][0] == 0, member
            out += s16(spawn_id(names[member])) + s8(len(keys))
            for (frame, action, x, y, flags) in keys:
                out += s16(frame) + s16(action) + u8(0) + s16(x) + s16(y) + s8(flags)
    events = [(i, o) for i, o in enumerate(objs) if "script" in o]
    assert len(events) <= 127
    out += s8(len(events))
    for i, o in events:
        cmds = assemble(o["script"], names)
        out += s16(spawn_id(i)) + s16(len(cmds))
        for (opcode, args) in cmds:
            out += s8(opcode) + s8(len(args)) + b"".join(s16(v) for v in args)
    return out


def check_scene(scene):
    rows = scene["map"]
    h, w = len(rows), len(rows[0])
    assert w >= 20 and h >= 15, scene["name"]
    for o in scene["objects"]:
        tx, ty = o["at"]
        assert 0 <= tx < w and 0 <= ty < h, (scene["name"], o["name"])
        if o["kind"] in (K_HERO, K_MONSTER):
            assert LEGEND[rows[ty][tx]][2] != 1, ("standing on a blocked cell", scene["name"], o["name"])


# ---------------------------------------------------------------------------------------------------------------
def main():
    anims = build_animations()
    for sheet in SHEETS.values():           # pack the sheets first: the records need the regions' positions
        if sheet.regions:
            sheet.png = sheet.render()
    for sheet in SHEETS.values():
        if sheet.regions:
            write(sheet.path(), dat(sheet.png))
    write(PATH_ANIM, build_anim_archive(anims))

    tiles = tileset_png()
    assert len(tiles) <= 65535
    write(PATH_TILES, archive([u16(len(tiles)) + tiles for _ in range(6)]))   # tileset ids 0..5 (gridSizes)

    for s in SCENES:
        check_scene(s)
    write(PATH_SCENES, archive([encode_scene(s) for s in SCENES]))
    write(PATH_LAYERS, archive([encode_layers(s["map"]) for s in SCENES]))
    write(PATH_STRINGS, STRINGS.encode())
    print("world: %d animations, %d sheets, %d scenes, %d strings"
          % (ANIM_COUNT, sum(1 for s in SHEETS.values() if s.regions), len(SCENES), len(STRINGS.items)))


if __name__ == "__main__":
    main()
