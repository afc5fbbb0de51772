package unnamed;

// 掉落规则：场景编号、模式、可掉落编号列表和保底编号
public final class DropRule {
    public byte fighter;
    public byte lootKind;
    public String dropList;
    public byte fallback;
}
