/*
 * A consumable with its stats. The int constructor copies a template row from GameCanvas.itemTable
 * and leaves count at zero for the caller to set.
 */
package unnamed;

// 消耗品：药品、捕捉道具和任务道具，count 为持有数量
public final class Item {
    public short id;
    public String name;
    public String description;
    public short price;
    public byte type;
    public byte subType;
    public byte target;
    public short hpHeal;
    public short mpHeal;
    public String captureRate;
    public String captureBonus;
    public byte dropLevel;
    public byte maxStack;
    public byte flag;
    public int count;

    public Item() {
    }

    /**
     * id must index itemTable. The new object takes id from the argument, not from the template,
     * and shares the template's string references.
     */
    public Item(int id) {
        Item src = GameCanvas.itemTable[id];
        this.id = (short) id;
        this.name = src.name;
        this.description = src.description;
        this.price = src.price;
        this.type = src.type;
        this.subType = src.subType;
        this.target = src.target;
        this.hpHeal = src.hpHeal;
        this.mpHeal = src.mpHeal;
        this.captureRate = src.captureRate;
        this.captureBonus = src.captureBonus;
        this.dropLevel = src.dropLevel;
        this.maxStack = src.maxStack;
        this.flag = src.flag;
    }
}
