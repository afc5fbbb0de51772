package unnamed;

// 天赋/增益定义，reward 为效果公式
public final class Quest {
    public byte kind;
    public String name;
    public String description;
    public String reward;
    public byte type;
    public byte value;
}
