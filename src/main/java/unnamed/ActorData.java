/*
 * Plain record of an actor's stats and descriptive fields, with attack, defense, hp and crit
 * values kept beside string formulas and links to a SkillData and a Quest; it has no methods, and
 * ActorState builds its runtime state on top of it.
 */
package unnamed;

// 对象的基础数据字段
public class ActorData {

    /** 类型 */
    public byte kind;

    /** 名字 */
    public String title;

    /** 文本 */
    public String text;

    /**
     * count and maxCount start at 1; ActorState.copyFrom copies neither of them, nor level.
     */
    public int count = 1;
    public int maxCount = 1;

    public byte tier;
    public byte rank;

    /** 类别 */
    public String critAttackFormula;

    public short battleSprite;

    /** 图标 */
    public String attackFormula;

    /** 攻击力 */
    public int attack;

    /** 声音 */
    public String defenseFormula;

    /** 防御力 */
    public int defense;

    /** 精灵 */
    public String hpFormula;

    /** 体力 */
    public int hp;

    /** 头像 */
    public String portrait;

    public byte flag;

    public byte critRate;

    /** 价格 */
    public int critAttack;

    /** 特效 */
    public String critRateFormula;

    /** 魔法 */
    public int mp;

    public SkillData skill;

    public Quest talent;

    public int level;
}
