/*
 * A piece of equipment, either a template or an inventory entry. copy duplicates every field, so a
 * bag entry can change equipped or id without touching the object it was copied from.
 */
package unnamed;

// 装备：模板数据和背包里的一件装备（slot 0 武器、1 防具）
public final class Equipment {
    public short type;
    public String label;
    public String description;
    public short icon;
    public short price;
    public byte slot;
    public byte level;
    public short hpBonus;
    public short defenseBonus;
    public short attackBonus;
    public short mpBonus;
    public byte effect;
    public boolean equipped;
    public int id;

    /**
     * Each field is assigned to the new object one by one; the strings are shared references,
     * which is harmless because Java strings never change.
     */
    public final Equipment copy() {
        Equipment c = new Equipment();
        c.type = this.type;
        c.label = this.label;
        c.description = this.description;
        c.icon = this.icon;
        c.price = this.price;
        c.slot = this.slot;
        c.level = this.level;
        c.hpBonus = this.hpBonus;
        c.defenseBonus = this.defenseBonus;
        c.attackBonus = this.attackBonus;
        c.mpBonus = this.mpBonus;
        c.effect = this.effect;
        c.equipped = this.equipped;
        c.id = this.id;
        return c;
    }
}
