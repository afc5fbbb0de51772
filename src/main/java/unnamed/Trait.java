package unnamed;

// 掉落规则：场景编号、模式、可掉落编号列表和保底编号
public final class Trait {
    public byte kind;
    public byte level;
    public String label;
    public byte flags;
}
