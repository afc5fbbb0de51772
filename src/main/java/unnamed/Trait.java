/*
 * Plain data holder with four public fields and no behaviour.
 */
package unnamed;

// 掉落规则：敌人编号、物品或装备、可掉落编号列表和保底编号
public final class Trait {
    public byte fighter;
    public byte lootKind;
    public String dropList;
    public byte fallback;
}
