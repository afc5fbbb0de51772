/*
 * Growth formulas kept as text for Evaluator, plus a critical rate byte.
 */
package unnamed;

// 角色职业和升级成长公式
public final class ItemInfo {
    public String attackGrowth;
    public String defenseGrowth;
    public String hpGrowth;
    public String mpGrowth;
    public String critAttackGrowth;
    public byte critRate;
}
