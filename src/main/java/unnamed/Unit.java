/*
 * Mutable public-field record with no methods; BattleJobsTest checks that mounting a treasure
 * applies its spriteId and heroKind to the hero.
 */
package unnamed;

// 法宝：模板数据、等级经验和当前加成
public final class Unit {
    public byte id;
    public String title;
    public String bonusLabel;
    public short price;
    public int heroKind;
    public int spriteId;
    public int level;
    public int exp;
    public int nextExp;
    public boolean alive;
    public int attackBonus;
    public int defenseBonus;
    public int speedBonus;
    public int mpRegen;
}
