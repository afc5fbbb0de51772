package unnamed;

// 技能定义：消耗、威力、施放和命中特效
public final class SkillData {
    public byte kind;
    public String name;
    public String description;
    public byte type;
    public byte targetSide;
    public short mpCost;
    public byte range;
    public byte level;
    public short power;
    public short cooldown;
    public short duration;
    public short effectValue;
    public short effectChance;
    public byte effectType;
    public short castTime;
    public byte animation;
    public String fadeColor;
    public short offsetX;
    public short offsetY;
    public short radius;
    public byte soundId;

    public int area;
    public int category;
    public int castSprite;
    public int hitSprite;
    public int casterAction;
    public int castAction;
    public int hitAction;
    public int flashLayer;
    public int flashTime;
    public int fadeMode;
    public int centered;
    public int statusEffect;
    public int triggerFrame;
}
