package unnamed;

// 装备：模板数据和背包里的一件装备（slot 0 武器、1 防具）
public final class ItemInfo2 {
    public short type;
    public String label;
    public String description;
    public short weight;
    public short price;
    public byte slot;
    public byte level;
    public short mpBonus;
    public short defenseBonus;
    public short attackBonus;
    public short hpBonus;
    public byte category;
    public boolean equipped;
    public int id;

    public final ItemInfo2 copy() {
        ItemInfo2 c = new ItemInfo2();
        c.type = this.type;
        c.label = this.label;
        c.description = this.description;
        c.weight = this.weight;
        c.price = this.price;
        c.slot = this.slot;
        c.level = this.level;
        c.mpBonus = this.mpBonus;
        c.defenseBonus = this.defenseBonus;
        c.attackBonus = this.attackBonus;
        c.hpBonus = this.hpBonus;
        c.category = this.category;
        c.equipped = this.equipped;
        c.id = this.id;
        return c;
    }
}
