/*
 * A buff or talent: kind, texts, formula, chance and turn count.
 */
package unnamed;

// 天赋/增益定义，reward 为效果公式
public final class Quest {
    public byte kind;
    public String name;
    public String description;
    public String formula;
    public byte chance;
    public byte turns;
}
