#!/usr/bin/env python3
"""The twelve data tables, the plain images, /help.txt and the MIDI archive.

Run from anywhere:  python3 src/main/data/tables.py
Writes into src/main/resources at the paths of unnamed.ResourcePaths (read from ResourcePaths.java).
Then run  java src/main/data/Fonts.java  : it writes the two bitmap fonts (39, 40) and redraws the
images that carry words (menu labels, battle command labels, soft keys) with real text.

world.py writes the animation archive (0) and its sprite sheets, the tilesets (30), the
scenes (31), the tile layers (82) and the string table (85); nothing here touches those files.

Every table starts with the same header (GameCanvas.loadXxx):  u8 n, n ignored bytes, u16 count.
The field lists below follow the read order of each loader in src/main/java/unnamed/GameCanvas.java.
Formulas are evaluated by unnamed.Evaluator: integers, + - * / % ( ) and the names of the object's class
("level" everywhere it matters here).
"""
import os
import re
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import u8, s8, s16, u16, s32, utf, png, plain_png, dat, write  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
JAVA = os.path.join(HERE, "..", "java", "unnamed")


def resource_paths():
    """ResourcePaths.paths, read from the Java source so that the files land where the game looks."""
    with open(os.path.join(JAVA, "ResourcePaths.java"), encoding="utf-8") as f:
        found = re.findall(r'^\s*"([^"]*)",?\s*//\s*(\d+)', f.read(), re.M)
    paths = [path for path, _ in found]
    assert [int(n) for _, n in found] == list(range(len(paths))), "unexpected ResourcePaths.java layout"
    return paths


PATHS = resource_paths()

# ---------------------------------------------------------------------------------------------------
# Data tables.  Each table: (ResourcePaths index, loader, field list, records).
# A field is (name, writer); names starting with "_" are bytes the loader reads and throws away.
# Comments after a field give the member the loader stores it in, when that differs from the name here.
# ---------------------------------------------------------------------------------------------------

# 38 equipment templates, loadItemTemplates -> Equipment
EQUIP_FIELDS = [
    ("name", utf),          # label
    ("description", utf),
    ("icon", s16),          # GameData.equipmentIcons[icon] (0..39)
    ("price", s16),         # sell price; buying costs 5 x price per piece
    ("slot", s8),           # 0 weapon (attack, magic), 1 armour (defence, life)
    ("level", s8),          # lowest hero level at which a battle can drop it
    ("armourLife", s16),    # hpBonus: armour adds it to the hero's life limit (updateSlotStats)
    ("defence", s16),       # defenseBonus: armour
    ("attack", s16),        # attackBonus: weapon
    ("weaponMagic", s16),   # mpBonus: weapon adds it to the magic limit (shown as 魔力)
    ("effect", s8),         # GameData.effectNames index, 0 = 无 (3/4/7/9 would use talents 3/4/7/9)
]
EQUIPS = [
    dict(name="铁剑", description="寻常铁匠打的剑，攻击+5，魔力+5。", icon=0, price=4, slot=0, level=1,
         armourLife=0, defence=0, attack=5, weaponMagic=5, effect=0),
    dict(name="布衣", description="粗布缝的短衣，防御+3，生命+20。", icon=1, price=3, slot=1, level=1,
         armourLife=20, defence=3, attack=0, weaponMagic=0, effect=0),
]

# 42 consumable items, loadItemDefs -> Item (at most 24: GameData.itemIcons, icon = record index)
ITEM_FIELDS = [
    ("name", utf),
    ("description", utf),
    ("price", s16),         # sell price; buying costs 5 x price per piece
    ("type", s8),           # 0 heals life (hpHeal), 1 catches a monster, 2 key item, 3 heals magic (mpHeal)
    ("subType", s8),
    ("target", s8),
    ("value", s16),         # hpHeal: life healed (type 0)
    ("amount", s16),        # mpHeal: magic healed (type 3)
    ("catchRate", utf),     # captureRate: capture chance in %, a formula (Item: price/value/count) drawn with
                            # the digit strip, so digits only
    ("catchBonus", utf),    # captureBonus: formula; used instead when bonus - enemy level > rate
    ("dropLevel", s8),      # lowest hero level at which a battle can drop it
    ("maxStack", s8),
    ("flag", s8),
]
ITEMS = [
    dict(name="回血丹", description="用草药炼成的丹药，恢复50点生命。", price=2, type=0, subType=0, target=0,
         value=50, amount=0, catchRate="0", catchBonus="0", dropLevel=1, maxStack=99, flag=0),
    dict(name="捕妖符", description="战斗中掷向妖怪，有四成机会把它收为宠物。", price=3, type=1, subType=0,
         target=1, value=0, amount=0, catchRate="40", catchBonus="0", dropLevel=1, maxStack=99, flag=0),
    dict(name="回灵丹", description="清心的丹药，恢复30点魔力。", price=2, type=3, subType=0, target=0,
         value=0, amount=30, catchRate="0", catchBonus="0", dropLevel=1, maxStack=99, flag=0),
    dict(name="铜钥匙", description="一把旧铜钥匙，村长说它能打开后山的门。", price=0, type=2, subType=0,
         target=0, value=0, amount=0, catchRate="0", catchBonus="0", dropLevel=99, maxStack=1, flag=0),
]

# 90 tasks, loadTaskDefs -> TextHolder (script op 9 shows value; key 0 on the map repeats it)
TASK_FIELDS = [("title", utf), ("text", utf)]   # title is skipped by the loader, text -> value
TASKS = [
    dict(title="找村长", text="到青云镇找村长，问问镇上出了什么事。"),
    dict(title="去后山除妖", text="村长托你去后山，除掉作乱的霸王龙。"),
]

# 88 skills, loadEffects -> SkillData, in the loader's read order. BattleScreen: the hero plays casterAction
# (1 strike: the damage lands on the strike frame's hit box; 3 cast in front of the target: at step
# triggerFrame of action 3 the effects spawn; 6 cast in place: glow 92 first, the effects spawn when action 6
# ends). castSprite (with castAction) is the effect whose hit-box frame applies the damage or, for own-side
# skills, the defence bonus when it ends; hitSprite (with hitAction) is drawn under it; -1 = none.
SKILL_FIELDS = [
    ("name", utf),
    ("description", utf),
    ("_skip1", s8),
    ("casterAction", s8),   # caster's battle action: 1 strike (hit frame), 3 cast, 6 cast in place (hero)
    ("targetSide", s8),     # 0 enemies (damage), 1 own side (defence up by power %)
    ("mpCost", s16),
    ("area", s8),           # 0 one target, 1 all targets
    ("statusEffect", s8),   # talent index 5..8 of the status it may cause, 10 = none
    ("power", s16),         # damage = attack * power / 100 - defence
    ("castSprite", s16),    # animation id of the cast effect (93/94, world.py), -1 none
    ("castAction", s16),    # its action
    ("_skip2", s8),
    ("hitSprite", s16),     # animation id of the hit effect, -1 none
    ("hitAction", s16),     # its action
    ("flashLayer", s8),     # 1 flash with the cast effect, 0 with the hit effect
    ("flashTime", s16),     # flash frames (0 = none)
    ("fadeMode", s8),       # 1 fades the screen
    ("fadeColor", utf),     # hex RGB of the screen fade; "0" = none (the battle background stays)
    ("offsetX", s16),       # where the caster stands in front of its target; -1 = its own width
    ("centered", s16),      # 1 = effect at the screen centre
    ("category", s16),      # 4..7 = needs mount sprite 19..22, 0 = any
    ("_skip3", s16),
    ("triggerFrame", s8),   # step of the cast action (3) at which the effects spawn: the battle sprites' step 1,
                            # which lasts one tick (step 0 is never seen: the sprite steps before the check)
]


def skill(name, description, casterAction, targetSide, mpCost, area, power, castSprite=-1, hitSprite=-1,
          statusEffect=10, category=0):
    return dict(name=name, description=description, _skip1=0, casterAction=casterAction, targetSide=targetSide,
                mpCost=mpCost, area=area, statusEffect=statusEffect, power=power, castSprite=castSprite,
                castAction=0, _skip2=0, hitSprite=hitSprite, hitAction=0, flashLayer=0, flashTime=0,
                fadeMode=0, fadeColor="0", offsetX=-1, centered=0, category=category, _skip3=0, triggerFrame=1)


# Skill names are drawn with the 12-px bitmap font (BattleScreen skill list, GameCanvas.drawSmallText), so they
# use only characters of the GameCanvas.smallGlyph string (check_tables checks it).
SKILLS = [
    # 0..3: the hero's skills (initPlayerState adds 0..3); 0 is also every enemy's plain attack
    # and every pet's first skill.
    skill("攻击", "挥剑砍向一个敌人。", casterAction=1, targetSide=0, mpCost=0, area=0, power=100),
    skill("火龙斩", "剑上带火，重创一个敌人。", casterAction=1, targetSide=0, mpCost=6, area=0, power=180),
    # cast effects: world.py's animations 93 (风雷击) and 94 (shield); their middle frame has the hit box
    skill("风雷击", "召来风雷，打击全部敌人。", casterAction=3, targetSide=0, mpCost=10, area=1, power=120,
          castSprite=93),
    skill("强化体质", "三回合内防御提高一半。", casterAction=3, targetSide=1, mpCost=5, area=0, power=50,
          castSprite=94),
    # 4: the monsters' skill
    skill("旋风", "妖气化风，扑向一个敌人。", casterAction=1, targetSide=0, mpCost=0, area=0, power=140),
    # 5: taught to the hero by 村长 (script op 26); category 4: only while he rides 真火衣 (battle sprite 19)
    skill("炼狱", "披上真火衣才能使出的烈火剑招，重创一个敌人。", casterAction=1, targetSide=0, mpCost=8, area=0,
          power=220, category=4),
    # 6: taught to the first companion by 村长 (script op 39)
    skill("猛击", "用尽全力撞向一个敌人。", casterAction=1, targetSide=0, mpCost=5, area=0, power=160),
]
# BattleScreen's 秒杀 command (instant win for gold) always uses skill 45, so the table reaches index 45;
# 5..44 are unused placeholders.
while len(SKILLS) < 45:
    SKILLS.append(skill("无", "占位记录：秒杀指令固定使用第45号技能。", casterAction=1, targetSide=0,
                        mpCost=0, area=0, power=100))
# 秒杀 (casterAction 6: glow, then action 6; its effect's hit frame deals the 99999 damage of the command)
SKILLS.append(skill("秒杀", "花金钱直接击败一个敌人。", casterAction=6, targetSide=0, mpCost=0, area=0,
                    power=100, castSprite=93))

# 37 fighters (monsters and pets), loadFighters -> ActorState. Needs skills (88) and talents (83).
# The formulas are evaluated as the game reads them: at load time with level 0 (Evaluator on ActorState),
# later with the battle level (BattleScreen.applyEnemyStats: PlayerCharacter, mode 5) or the pet level
# (GameCanvas.addPet / level-ups / wedding: ActorState, mode 6).
FIGHTER_FIELDS = [
    ("name", utf),          # title. Pets' names are drawn with the 16-px font (BattleScreen HUD, drawLargeText),
                            # so every name uses only characters of GameCanvas.largeGlyph (check_tables)
    ("description", utf),   # text
    ("tier", s8),
    ("rank", s8),           # 1..4: shown as 名字[rank] in battle; the wedding picks talent
                            # lookupFusionType(rankA, rankB) (0..9) for the child
    ("battleSprite", s16),  # animation id in battle; BattleScreen.applyEnemyStats only sets the
                            # stats of enemies whose sprite is 24..60
    ("attack0", utf),       # attackFormula -> attack at load
    ("defence0", utf),      # defenseFormula -> defense at load
    ("life0", utf),         # hpFormula -> hp at load
    ("portrait", utf),      # -> flag (evaluated) and the image index drawPortrait shows on the wedding screen
    ("critRate", utf),      # critRateFormula -> critRate (evaluated at load, level 0): critical-hit chance in %
                            # (enemies: PlayerCharacter.critRate; the battle companion: ActorState.critRate)
    ("critical", utf),      # critAttackFormula: the attack a critical hit uses (enemies: mode 5 on the battle enemy;
                            # pets: mode 6); also evaluated into critAttack at load and for pets (critAttack is unused)
    ("skill", s8),          # -> skill = skills[skill] (pets: skills 0 and this one; enemies: their special)
    ("talent", s8),         # -> talent = talents[talent]
    ("attack", utf),        # attackGrowth: attack growth (pets, enemies); also mp at load
    ("defence", utf),       # defenseGrowth: defence growth
    ("life", utf),          # hpGrowth: life-limit growth
    ("magic", utf),         # mpGrowth: magic-limit growth (pets)
]


def fighter(name, description, tier, rank, sprite, attack, defence, life, magic, portrait, skill_, talent,
            crit_rate="5", critical="attack*3/2"):
    return dict(name=name, description=description, tier=tier, rank=rank, battleSprite=sprite, attack0=attack,
                defence0=defence, life0=life, portrait=portrait, critRate=crit_rate, critical=critical,
                skill=skill_, talent=talent, attack=attack, defence=defence, life=life, magic=magic)


FIGHTERS = [
    # A level-1 hero (attack 15, defence 5, life 60, magic 25) meets a level-2 飞速狼 (attack 12, defence 4,
    # life 50): 3 火龙斩 or 5 strikes win, the 飞速狼 deals 7 (旋风 12) a turn. A level-3 hero with 铁剑
    # (attack 26, defence 9, life 100) and a level-5 霸王龙 (attack 20, defence 8, life 140): 4-5 火龙斩,
    # 11-19 damage a turn. A critical hit uses 1.5 x attack.  (Battle sprites 29..32 and portraits 45..48
    # are world.py's / this file's.)
    fighter("飞速狼", "山里的狼成了精，跑得飞快，常在镇外游荡。", tier=1, rank=2, sprite=29, attack="level*2+8",
            defence="level+2", life="level*10+30", magic="level*2+10", portrait="47", skill_=4, talent=2),
    fighter("霸王龙", "盘踞后山的巨龙，夜里下山作乱害人。", tier=2, rank=3, sprite=30, attack="level*2+10",
            defence="level+3", life="level*20+40", magic="level*3+20", portrait="48", skill_=4, talent=0,
            crit_rate="10"),
    fighter("萝卜兔", "爱吃萝卜的小兔子，愿意随你同行。", tier=1, rank=1, sprite=31, attack="level*3+6",
            defence="level*2+2", life="level*12+30", magic="level*3+15", portrait="45", skill_=1, talent=4),
    fighter("金钱豹", "身披金钱斑纹的豹子，会守护主人。", tier=1, rank=2, sprite=32, attack="level*2+6",
            defence="level*2+4", life="level*14+30", magic="level*4+20", portrait="46", skill_=3, talent=3),
]

# 92 shops, loadStageDefs -> NamePair (script op 32); comma lists of indices of at most 2 digits
SHOP_FIELDS = [("name", utf), ("items", utf), ("equips", utf)]   # name skipped; items -> itemIds, equips -> equipmentIds
SHOPS = [
    dict(name="青云镇商店", items="0,1,2", equips="0,1"),
]

# 84 the hero's class, loadLevels -> ItemInfo. initPlayerState / grantLevels evaluate the growth formulas on the
# hero (PlayerCharacter: level ...); critAttackGrowth is also evaluated while loading with the ItemInfo (which has no
# names), so it is a plain number: the attack BattleScreen.computeDamage uses for the hero's critical hit.
LEVEL_FIELDS = [
    ("className", utf),     # skipped
    ("classTitle", utf),    # skipped
    ("_skip1", s8),
    ("_skip2", s16),
    ("attack", utf),        # attackGrowth
    ("defence", utf),       # defenseGrowth
    ("magic", utf),         # mpGrowth (magic limit)
    ("life", utf),          # hpGrowth (life limit)
    ("_skip3", s8),
    ("element", s8),        # critRate: the hero's critical-hit chance in % (as the fighters' critRate); the code
                            # stores it in PlayerCharacter.critRate, which BattleScreen.rollCritical reads
    ("critical", utf),      # critAttackGrowth: attack used for the hero's critical hit (plain number)
    ("_skip4", s32),
]
LEVELS = [
    dict(className="李辞云", classTitle="少年剑客", _skip1=0, _skip2=0, attack="level*3+12", defence="level*2+3",
         magic="level*5+20", life="level*20+40", _skip3=0, element=5, critical="30", _skip4=0),
]

# 80 treasures / mounts (真火衣 四海瓶 缚妖索 神砂), loadSkillDefs -> Unit (script op 28)
TREASURE_FIELDS = [
    ("name", utf),          # title
    ("bonusLabel", utf),    # shown in front of the bonus on the mount screen
    ("spriteId", s8),       # the hero's battle sprite while riding it (19..22; BattleScreen, mount screen name)
    ("width", s16),         # heroKind: the hero's form on the map while riding it (7..10; 坐骑 screen, script op 29)
    ("description", utf),   # skipped
    ("price", s16),
]
TREASURES = [
    dict(name="真火衣", bonusLabel="攻击+", spriteId=19, width=7, description="烈火织成的衣裳，提高攻击。", price=0),
    dict(name="四海瓶", bonusLabel="防御+", spriteId=20, width=8, description="能装下四海之水，提高防御。", price=0),
    dict(name="缚妖索", bonusLabel="速度+", spriteId=21, width=9, description="捆妖的绳索，提高速度。", price=0),
    dict(name="神砂", bonusLabel="回魔+", spriteId=22, width=10, description="一捧神砂，每回合回复魔力。", price=0),
]

# 83 talents / buffs, loadBuffDefs -> Quest. The index is the effect kind the code switches on
# (applyBuffs, BattleScreen): 0 life limit, 1 magic limit, 2 attack, 3 magic each turn, 4 life each turn,
# 5 stun, 6 poison, 7 pierce, 8 weaken, 9 critical bonus %; the same numbers as the equipment effects
# (GameData.effectNames). The wedding can give any of 0..9 (lookupFusionType), so all ten are present.
TALENT_FIELDS = [
    ("name", utf),
    ("description", utf),
    ("_skip1", s8), ("_skip2", s8), ("_skip3", s8),
    ("formula", utf),       # evaluated on a pet (ActorState) or the hero (PlayerCharacter)
    ("chance", s8),         # in %, talents 5..8
    ("turns", s8),          # the status lasts, talents 5..8
    ("_skip4", s8),
]


def talent(name, description, formula, chance=0, turns=0):
    return dict(name=name, description=description, _skip1=0, _skip2=0, _skip3=0, formula=formula,
                chance=chance, turns=turns, _skip4=0)


TALENTS = [
    talent("体魄", "天赋：生命上限增加（等级×5）。", "level*5"),
    talent("灵力", "增益：魔力上限增加（等级×3）。", "level*3"),
    talent("神力", "攻击增加（等级×2）。", "level*2"),
    talent("回魔", "每回合回复魔力。", "level/3+2"),
    talent("回血", "每回合回复生命。", "level/2+3"),
    talent("击晕", "攻击时有两成机会击晕敌人一回合。", "0", chance=20, turns=1),
    talent("毒击", "攻击时有两成机会使敌人中毒三回合。", "0", chance=20, turns=3),
    talent("穿刺", "攻击时有一成半机会无视防御。", "0", chance=15, turns=1),
    talent("虚弱", "攻击时有一成半机会使敌人攻防减半两回合。", "0", chance=15, turns=2),
    talent("猛击", "暴击伤害增加一半。", "50"),
]

# 86 scene names, loadTextTable -> GameCanvas.itemNames (banner of script op 7 shows itemNames[map])
SCENE_FIELDS = [("name", utf), ("_skip", s8)]
SCENES = [dict(name="青云镇", _skip=0), dict(name="后山", _skip=0)]

# 81 NPC names, loadNpcNames -> GameCanvas.skillNames (an NPC's script[2])
NPC_FIELDS = [("name", utf)]
NPCS = [dict(name="村长"), dict(name="商人"), dict(name="守卫")]

# 36 drop rules, loadRuleTable -> Trait (15 % loot roll after a won battle; rule 0 is the default)
DROP_FIELDS = [
    ("name", utf),          # skipped
    ("fighter", s8),        # fighter index the rule is for
    ("kind", s8),           # lootKind: 0 items, 1 equipment
    ("list", utf),          # dropList: comma list of item / equipment indices (2 digits at most)
    ("fallback", s8),       # given instead when the pick needs a higher hero level
]
DROPS = [
    dict(name="默认掉落", fighter=0, kind=0, list="0", fallback=0),
    dict(name="霸王龙掉落", fighter=1, kind=1, list="0,1", fallback=0),
]

TABLES = [
    (38, EQUIP_FIELDS, EQUIPS),
    (42, ITEM_FIELDS, ITEMS),
    (90, TASK_FIELDS, TASKS),
    (88, SKILL_FIELDS, SKILLS),
    (37, FIGHTER_FIELDS, FIGHTERS),
    (92, SHOP_FIELDS, SHOPS),
    (84, LEVEL_FIELDS, LEVELS),
    (80, TREASURE_FIELDS, TREASURES),
    (83, TALENT_FIELDS, TALENTS),
    (86, SCENE_FIELDS, SCENES),
    (81, NPC_FIELDS, NPCS),
    (36, DROP_FIELDS, DROPS),
]


def table(fields, records):
    out = bytearray(u8(0) + u16(len(records)))
    for record in records:
        if set(record) != {name for name, _ in fields}:
            raise ValueError("record fields %s != %s" % (sorted(record), [n for n, _ in fields]))
        for name, writer in fields:
            out += writer(record[name])
    return bytes(out)


def glyph_string(method):
    """The character string of GameCanvas.smallGlyph / largeGlyph (bitmap-font glyph k = character k)."""
    with open(os.path.join(JAVA, "GameCanvas.java"), encoding="utf-8") as f:
        source = f.read()
    literal = re.search(r'\b%s\s*\(\s*String[^)]*\)\s*\{[^"]*"([^"]*)"' % method, source).group(1)
    return re.sub(r"\\u([0-9a-fA-F]{4})", lambda m: chr(int(m.group(1), 16)), literal)


def check_tables():
    """Cross-references the game relies on (an error here would throw inside the game)."""
    small = glyph_string("smallGlyph")
    for k, s in enumerate(SKILLS[:45]):   # 45, 秒杀, is the command's, never in a skill list
        missing = [c for c in s["name"] if c not in small]
        assert not missing, "skill %d name %s: %s not in the 12-px font" % (k, s["name"], missing)
    assert len(ITEMS) <= 24 and len(EQUIPS) <= 40 and len(TALENTS) <= 16 and len(TREASURES) <= 4
    assert len(SKILLS) > 45 and len(TALENTS) == 10
    assert all(L["critical"].isdigit() for L in LEVELS), "critAttackGrowth is evaluated without names at load"
    for e in EQUIPS:
        assert 0 <= e["icon"] < 40 and 0 <= e["effect"] <= 9
    large = glyph_string("largeGlyph")
    for k, f in enumerate(FIGHTERS):
        missing = [c for c in f["name"] if c not in large]
        assert not missing, "fighter %d name %s: %s not in the 16-px font" % (k, f["name"], missing)
    for s in SKILLS:
        assert s["casterAction"] in (1, 3, 6) and s["statusEffect"] in (5, 6, 7, 8, 10)
        assert s["castSprite"] in (-1, 93, 94) and s["hitSprite"] in (-1, 91, 93, 94)
        assert s["casterAction"] == 1 or s["castSprite"] != -1, "a cast skill needs an effect with a hit frame"
    for t in TREASURES:
        assert 19 <= t["spriteId"] <= 22 and 7 <= t["width"] <= 10 and t["spriteId"] - t["width"] == 12
    for f in FIGHTERS:
        assert 0 <= f["skill"] < len(SKILLS) and 0 <= f["talent"] < len(TALENTS) and 1 <= f["rank"] <= 4
        assert 24 <= f["battleSprite"] <= 60 and 43 <= int(f["portrait"]) <= 48
    for s in SHOPS:
        assert all(0 <= int(i) < len(ITEMS) and len(i) <= 2 for i in s["items"].split(","))
        assert all(0 <= int(i) < len(EQUIPS) and len(i) <= 2 for i in s["equips"].split(","))
    for d in DROPS:
        pool = ITEMS if d["kind"] == 0 else EQUIPS
        assert all(0 <= int(i) < len(pool) and len(i) <= 2 for i in d["list"].split(","))
        assert 0 <= d["fallback"] < len(pool)


# ---------------------------------------------------------------------------------------------------
# Images (.dat). Image index -> (width, height, colour[, shape]). Sizes follow the draw calls:
# drawTile/drawRegion tile sizes, the places of the text drawn over them, 320x240 backgrounds.
# Animation sprite sheets (GameAssets.imageFiles) and tilesets (30) are world.py's.
# Fonts.java redraws the images that carry words (LABELS there) with their text.
# ---------------------------------------------------------------------------------------------------

class Picture:
    """A w x h RGBA picture, transparent at first."""

    def __init__(self, w, h, rgb=None, alpha=255):
        self.w, self.h = w, h
        self.px = [[(0, 0, 0, 0)] * w for _ in range(h)]
        if rgb is not None:
            self.fill(0, 0, w, h, rgb, alpha)

    def put(self, x, y, rgb, alpha=255):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = (rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha)

    def fill(self, x, y, w, h, rgb, alpha=255):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.put(i, j, rgb, alpha)

    def frame(self, x, y, w, h, rgb, thick=1):
        for t in range(thick):
            self.fill(x + t, y + t, w - 2 * t, 1, rgb)
            self.fill(x + t, y + h - 1 - t, w - 2 * t, 1, rgb)
            self.fill(x + t, y + t, 1, h - 2 * t, rgb)
            self.fill(x + w - 1 - t, y + t, 1, h - 2 * t, rgb)

    def clear(self, x, y, w, h):
        for j in range(y, y + h):
            for i in range(x, x + w):
                if 0 <= i < self.w and 0 <= j < self.h:
                    self.px[j][i] = (0, 0, 0, 0)

    def triangle(self, x, y, w, h, rgb, pointing):
        """A filled triangle in the box (x, y, w, h) pointing "left", "right", "up" or "down"."""
        for j in range(h):
            for i in range(w):
                if pointing in ("left", "right"):
                    half = (h - 1) / 2.0
                    reach = (i + 0.5) / w if pointing == "left" else (w - i - 0.5) / w
                    inside = abs(j - half) <= reach * (half + 0.5)
                else:
                    half = (w - 1) / 2.0
                    reach = (j + 0.5) / h if pointing == "up" else (h - j - 0.5) / h
                    inside = abs(i - half) <= reach * (half + 0.5)
                if inside:
                    self.put(x + i, y + j, rgb)

    def dat(self):
        return dat(png(self.w, self.h, lambda x, y: self.px[y][x]))


def plain(w, h, rgb, alpha=255):
    return Picture(w, h, rgb, alpha)


def bracket(w, h, rgb, thick=4):
    """Corner ornament: an L in the top-left corner (the code mirrors it for the opposite corner)."""
    p = Picture(w, h)
    p.fill(0, 0, w, thick, rgb)
    p.fill(0, 0, thick, h, rgb)
    p.fill(thick, thick, 3, 3, rgb)
    return p


def bordered(w, h, fill_rgb, border_rgb):
    p = Picture(w, h, fill_rgb)
    p.frame(0, 0, w, h, border_rgb)
    return p


# 4x7 digit glyphs for the number strips, in the order the strips use: 0-9 / + - %
DIGIT_GLYPHS = {
    "0": [".##.", "#..#", "#..#", "#..#", "#..#", "#..#", ".##."],
    "1": ["..#.", ".##.", "..#.", "..#.", "..#.", "..#.", ".###"],
    "2": [".##.", "#..#", "...#", "..#.", ".#..", "#...", "####"],
    "3": ["###.", "...#", "...#", ".##.", "...#", "...#", "###."],
    "4": ["..#.", ".##.", "#.#.", "#.#.", "####", "..#.", "..#."],
    "5": ["####", "#...", "###.", "...#", "...#", "#..#", ".##."],
    "6": [".##.", "#...", "#...", "###.", "#..#", "#..#", ".##."],
    "7": ["####", "...#", "..#.", "..#.", ".#..", ".#..", ".#.."],
    "8": [".##.", "#..#", "#..#", ".##.", "#..#", "#..#", ".##."],
    "9": [".##.", "#..#", "#..#", ".###", "...#", "...#", ".##."],
    "/": ["...#", "...#", "..#.", ".##.", ".#..", "#...", "#..."],
    "+": ["....", ".#..", ".#..", "###.", ".#..", ".#..", "...."],
    "-": ["....", "....", "....", "####", "....", "....", "...."],
    "%": ["#..#", "...#", "..#.", ".##.", ".#..", "#...", "#..#"],
}


def digit_strip(chars, cell_w, cell_h, scale, rgb, outline=None, dx=1, dy=1):
    """One glyph per cell_w-wide cell (drawNumber/drawDigits cut the strip at k * cell_w)."""
    p = Picture(cell_w * len(chars), cell_h)
    ink = set()
    for k, ch in enumerate(chars):
        for row, bits in enumerate(DIGIT_GLYPHS[ch]):
            for col, bit in enumerate(bits):
                if bit == "#":
                    for sy in range(scale):
                        for sx in range(scale):
                            ink.add((k * cell_w + dx + col * scale + sx, dy + row * scale + sy))
    if outline is not None:
        for (x, y) in ink:
            cell = x // cell_w
            for ox in (-1, 0, 1):
                for oy in (-1, 0, 1):
                    nx, ny = x + ox, y + oy
                    if (nx, ny) not in ink and nx // cell_w == cell:
                        p.put(nx, ny, outline)
    for (x, y) in ink:
        p.put(x, y, rgb)
    return p


def bar_frame():
    """Loading-bar frame (image 60 at 60,103): the bar (75,115,140x10) shows through its hole."""
    p = Picture(170, 34, 0x8A7A5A)
    p.frame(0, 0, 170, 34, 0x4A3A20, 2)
    p.clear(15, 12, 140, 10)
    return p


def compare_arrows():
    """Image 155: three 10x10 tiles: better (up, green), worse (down, red), equal (grey bar)."""
    p = Picture(30, 10)
    p.triangle(1, 1, 8, 8, 0x2E8B3A, "up")
    p.triangle(11, 1, 8, 8, 0xB03028, "down")
    p.fill(21, 3, 8, 4, 0x707070)
    return p


def icon(w, h, rgb, mark_rgb, k):
    """A small icon: coloured square with a lighter inner mark (varies with k so icons differ)."""
    p = bordered(w, h, rgb, 0x3A3020)
    size = 6 + (k % 3) * 2
    p.fill((w - size) // 2, (h - size) // 2, size, size, mark_rgb)
    return p


def muted(k, base):
    """A muted colour that varies with k around the base hue."""
    r, g, b = base >> 16 & 255, base >> 8 & 255, base & 255
    shift = [(0, 0, 0), (24, -12, -12), (-12, 24, -12), (-12, -12, 24), (20, 20, -20), (-20, 20, 20)][k % 6]
    r, g, b = [max(30, min(220, c + d - (k // 6) * 6)) for c, d in zip((r, g, b), shift)]
    return r << 16 | g << 8 | b


def images():
    pics = {
        # battle
        1: None,  # target marker, made below
        2: plain(38, 94, 0x7A5C3A, 200),   # command wheel folded (drawRegion 38x94)
        3: plain(126, 97, 0x7A5C3A, 200),  # half open (126x97)
        4: plain(94, 96, 0x7A5C3A, 200),   # left half (94x96)
        5: plain(93, 96, 0x6E5234, 200),   # right half (93x96)
        6: plain(19, 20, 0xB08A50),        # wheel parts
        7: plain(20, 24, 0xA07A48),
        8: plain(23, 22, 0x90703E),
        9: plain(320, 240, 0x5E7A4E),      # battle backgrounds by terrain: grass, rock, snow, sand
        10: plain(320, 240, 0x7A7060),
        11: plain(320, 240, 0x8FA3B0),
        12: plain(320, 240, 0xA8905E),
        14: plain(10, 10, 0xE0C040),       # active-side marker
        15: None,                          # wheel pointer, made below
        20: digit_strip("0123456789/+", 6, 9, 1, 0x3A2A10),                                # drawNumber 6x9
        21: digit_strip("0123456789/+-%", 7, 10, 1, 0x1840A0, outline=0xF0F0F0),           # 7x10
        22: digit_strip("0123456789/+-%", 10, 16, 2, 0xFFFFFF, outline=0x200808),          # damage, 10 wide
        23: digit_strip("0123456789/+-%", 17, 23, 3, 0xFFD040, outline=0x801000, dx=2),    # critical, 17 wide
        25: bordered(240, 72, 0xD8CCA8, 0x6A5A3A),   # HUD panel at (40,168): names, 生命/魔力 and numbers on it
        26: plain(240, 66, 0xB8AC88),                # HUD background at (40,174)
        27: plain(240, 20, 0x40382C, 150),           # top overlay at (40,0), message text is outlined
        # command labels GameData.commandImages, by the wheel index (BattleScreen.executeCommand order);
        # Fonts.java writes the words on them
        13: plain(48, 20, 0xE8D8A8), 16: plain(48, 20, 0xE8D8A8), 17: plain(48, 20, 0xE8D8A8),
        18: plain(48, 20, 0xE8D8A8), 19: plain(48, 20, 0xE8D8A8), 24: plain(48, 20, 0xE8D8A8),
        28: plain(48, 20, 0xE8D8A8), 29: plain(48, 20, 0xE8D8A8),
        # start menu and menus
        34: plain(320, 240, 0x34404E),              # start-menu background
        35: plain(136, 40, 0xC2922E),               # in-game / system menu header at (92,16) (word by Fonts.java)
        41: plain(200, 80, 0x5A2A2A),               # game over / ending picture, centred (word by Fonts.java)
        52: plain(91, 112, 0xE8D8A8),               # 7 start-menu labels of 91x16 (words by Fonts.java)
        53: bordered(110, 26, 0x8A7A5A, 0x4A3A20),  # frame around the label at (105,200)
        54: None,                                   # start-menu arrow, tile 13x17
        56: bracket(26, 25, 0x8A6A30),              # corner ornament 26x25
        57: bracket(17, 15, 0x8A6A30, 3),           # corner ornament 17x15
        94: plain(8, 8, 0x6A5030),                  # 4 corners of 4x4
        98: plain(8, 8, 0x8A6A30),
        # dialog portraits (drawn right above the dialog box; script op 5 portrait 1..6, fighter "portrait";
        # names written by Fonts.java) and story pictures at (50,10)
        43: plain(80, 100, 0x6A7A8A), 44: plain(80, 100, 0x8A6A6A), 45: plain(80, 100, 0x9A7A4A),
        46: plain(80, 100, 0x6A8A6A), 47: plain(80, 100, 0x7A6A8A), 48: plain(80, 100, 0x5A6A4A),
        50: plain(220, 140, 0x4A5A6A), 51: plain(220, 140, 0x5A4A6A),
        # loading screen: logo (86,45), bar frame (60,103), bar cap (59+n,116), text (133,194)
        59: plain(148, 50, 0x6A4A2A),
        60: bar_frame(),
        61: plain(8, 12, 0xF0E0A0),
        62: plain(60, 16, 0x000000),
        # more-games / exit adverts: picture (52,12) and soft-key labels (0,212) / (262,212)
        75: plain(216, 190, 0x3A4A5A),
        64: plain(58, 28, 0x5A5A4A), 76: plain(58, 28, 0x5A5A4A), 77: plain(58, 28, 0x5A5A4A),
        79: plain(58, 28, 0x5A5A4A),
        # bag / party / mount / wedding screens
        150: bordered(28, 24, 0xCFC6A6, 0x8A7A5A),  # empty slot (icons sit at +1,+1)
        151: bordered(28, 24, 0x707070, 0x404040),  # locked slot
        153: plain(50, 40, 0xC07080),               # wedding pieces
        158: plain(38, 20, 0xC07080),
        154: plain(12, 10, 0x40A040),               # "in use" tick
        155: compare_arrows(),                      # 3 tiles of 10x10
        156: None,                                  # scroll-bar cap, tile 9x6
        157: None,                                  # small arrow, tile 5x7
    }
    p = Picture(12, 10)
    p.triangle(0, 0, 12, 10, 0xC04030, "down")
    pics[1] = p
    p = Picture(15, 31)
    p.triangle(0, 0, 15, 12, 0xC8A050, "up")
    p.fill(5, 12, 5, 19, 0xC8A050)
    pics[15] = p
    p = Picture(13, 17)
    p.triangle(0, 0, 13, 17, 0xE0C070, "left")
    pics[54] = p
    p = Picture(9, 6)
    p.triangle(0, 0, 9, 6, 0x8A6A30, "up")
    pics[156] = p
    p = Picture(5, 7)
    p.triangle(0, 0, 5, 7, 0x8A6A30, "left")
    pics[157] = p
    # icons: pets 159..198, talents 199..214, items 215..238, equipment 239..278, treasures 279..282
    groups = [(159, 40, 0x7A8A5A), (199, 16, 0x6A6A9A), (215, 24, 0x9A6A5A), (239, 40, 0x6A8A9A),
              (279, 4, 0xA08A4A)]
    for first, count, base in groups:
        for k in range(count):
            pics[first + k] = icon(26, 22, muted(k, base), 0xE8E0C8, k)
    return pics


# ---------------------------------------------------------------------------------------------------
# /help.txt: line 0 = help (start menu 帮助, system menu 帮助), line 1 = about. showPopup wraps each at
# 320 px and breaks lines at '^'.
# ---------------------------------------------------------------------------------------------------
HELP = "^".join([
    "【按键】",
    "方向键或2、4、6、8：行走，移动光标",
    "5键（确定键）：确认，与人交谈，翻动对话",
    "左软键：确认；在地图上打开游戏菜单",
    "（人物、宠物、坐骑、背包、结婚）",
    "右软键：返回；在地图上打开系统菜单",
    "（保存游戏、声音设置、帮助、回主菜单）",
    "0键：查看当前任务",
    "9键：乘坐飞行法宝时降落",
    "",
    "【战斗】",
    "左右键转动指令轮，5键执行指令：",
    "秒杀、攻击、道具、逃跑、法宝、捕捉、宠物。",
    "攻击：选择技能和目标，法力不足时不能施放。",
    "捕捉：要用捕妖符，首领战中不能捕捉和逃跑。",
    "秒杀：花金钱直接击败敌人。",
    "战斗胜利可得经验、金钱，有时还有物品。",
    "",
    "【背包】",
    "数量为0的物品可以直接买入，",
    "买入价是单价的5倍，卖出价等于单价。",
    "",
    "按右软键返回。",
])
ABOUT = "^".join([
    "【关于】",
    "明朝年间，东南沿海妖物四起。",
    "少年李辞云辞别师父，寻找真火衣、",
    "四海瓶、缚妖索、神砂四件法宝，",
    "一路除妖安民。",
    "",
    "本版本由反编译的程序恢复而来，",
    "图片和音乐都是占位内容。",
    "MIDP 2.0，屏幕320x240。",
    "",
    "按右软键返回。",
])


# ---------------------------------------------------------------------------------------------------
# MIDI archive (87): indexed archive (u16 N, N x {s32 cumulative end, s16 alias -1}, payload), each entry a
# format-0 Standard MIDI File. playSound(0) is the start-menu music; script op 12 plays others by index.
# ---------------------------------------------------------------------------------------------------
NOTE = {"C": 0, "D": 2, "E": 4, "F": 5, "G": 7, "A": 9, "B": 11}


def note_number(name):
    """'E4' -> 64 (C4 = 60)."""
    return 12 * (int(name[1:]) + 1) + NOTE[name[0]]


def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def midi(program, bpm, melody):
    """melody: (note or None for a rest, length in eighths). Division 96 ticks per quarter note."""
    eighth = 48
    track = bytearray()
    track += vlq(0) + bytes([0xFF, 0x51, 0x03]) + (60000000 // bpm).to_bytes(3, "big")   # tempo
    track += vlq(0) + bytes([0xC0, program])                                             # instrument
    wait = 0
    for name, length in melody:
        if name is None:
            wait += length * eighth
            continue
        key = note_number(name)
        track += vlq(wait) + bytes([0x90, key, 96])
        track += vlq(length * eighth - 4) + bytes([0x80, key, 64])
        wait = 4
    track += vlq(wait) + bytes([0xFF, 0x2F, 0x00])
    header = b"MThd" + s32(6) + u16(0) + u16(1) + u16(96)
    return header + b"MTrk" + s32(len(track)) + bytes(track)


def tune(text):
    """'E4:2 G4:1 -:2' -> [("E4", 2), ("G4", 1), (None, 2)]"""
    out = []
    for word in text.split():
        name, length = word.split(":")
        out.append((None if name == "-" else name, int(length)))
    return out


MUSIC = [
    # 0 start menu: flute, a calm pentatonic line
    midi(73, 84, tune("E4:2 G4:2 A4:2 C5:2 A4:2 G4:1 E4:1 D4:4 E4:2 G4:2 A4:1 G4:1 E4:2 D4:2 C4:4 -:2")),
    # 1 town: koto
    midi(107, 100, tune("A4:1 C5:1 D5:2 C5:1 A4:1 G4:2 A4:2 E4:2 G4:1 A4:1 C5:2 D5:2 A4:4 -:2")),
    # 2 mountain / fights: strings, quicker and lower
    midi(48, 132, tune("A3:1 A3:1 C4:1 D4:1 E4:2 D4:1 C4:1 A3:2 G3:2 A3:1 C4:1 E4:2 D4:2 A3:4 -:2")),
]


def archive(entries):
    out = bytearray(u16(len(entries)))
    end = 0
    for entry in entries:
        end += len(entry)
        out += s32(end) + s16(-1)
    for entry in entries:
        out += entry
    return bytes(out)


# ---------------------------------------------------------------------------------------------------

def main():
    check_tables()
    written = []
    for index, fields, records in TABLES:
        data = table(fields, records)
        write(PATHS[index], data)
        written.append((index, PATHS[index], len(records), len(data)))
    for index, picture in sorted(images().items()):
        data = picture.dat()
        write(PATHS[index], data)
        written.append((index, PATHS[index], "%dx%d" % (picture.w, picture.h), len(data)))
    # the hint picture of script op 22 (showHint reads "/hint<n>.png", a plain PNG), centred above its text
    hint = plain_png(160, 100, 0x4A6A5A)
    write("/hint0.png", hint)
    written.append(("-", "/hint0.png", "160x100", len(hint)))
    text = (HELP + "\n" + ABOUT).encode("utf-8")
    write("/help.txt", text)
    written.append(("-", "/help.txt", "2 lines", len(text)))
    data = archive(MUSIC)
    write(PATHS[87], data)
    written.append((87, PATHS[87], "%d MIDI" % len(MUSIC), len(data)))
    icons = [w for w in written if isinstance(w[0], int) and w[0] >= 159]
    for index, path, what, size in written:
        if (index, path, what, size) not in icons:
            print("%4s %-22s %-12s %6d bytes" % (index, path, what, size))
    print(" 159..282 /img/N.dat icons 26x22 %d files, %d bytes" % (len(icons), sum(w[3] for w in icons)))


if __name__ == "__main__":
    main()
