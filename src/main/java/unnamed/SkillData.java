/*
 * Plain data record with public fields and no behavior; the narrow fields are byte or short and
 * the rest int, and all hold zero or null until something fills them.
 */
package unnamed;

// 技能定义：消耗、威力、施放和命中特效
public final class SkillData {
    public byte kind;
    public String name;
    public String description;
    public byte targetSide;
    public short mpCost;
    public short power;
    public String fadeColor;
    public short offsetX;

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
