/*
 * Adds runtime state to ActorData: growth formula strings, the dead flag, experience,
 * regeneration, buff and item lists, hp and mp caps, and counters kept in saves. copyFrom takes
 * the descriptive and stat fields from another instance, while addHp and addMp keep the current
 * values clamped to 0..maxHp and 0..maxMp.
 */
package unnamed;

// 在 ActorData 之上追加运行态字段
public final class ActorState extends ActorData {
    public String attackGrowth;
    public String defenseGrowth;
    public String hpGrowth;
    public String mpGrowth;

    public boolean dead;
    public int nextExp;
    public int tick;
    public int exp;

    /**
     * Each instance gets its own empty list, and copyFrom leaves both buffs and items untouched.
     */
    public ObjectList buffs = new ObjectList();
    public int maxHp;               // 体力上限
    public int maxMp;               // 魔法上限
    public int hpRegen;
    public int fusionBonus;
    public ObjectList items = new ObjectList();
    public int charge;              // 存档第 8 个 int (saveGame/loadGame)
    public int cardId;
    public int generation;              // 结婚/合成代数 (最多 5)
    public int side;                // 结婚时随机 0/1
    public int queueOrder;
    public int baseHp;
    public int baseMp;

    // 从另一个实例复制字段
    public final void copyFrom(ActorState src) {
        // Strings, skill and talent are copied as references, so both instances share the same
        // objects; runtime fields such as maxHp, exp, buffs, count and level keep their own
        // values.
        this.kind = src.kind;
        this.title = src.title;
        this.text = src.text;
        this.tier = src.tier;
        this.rank = src.rank;
        this.battleSprite = src.battleSprite;
        this.attackFormula = src.attackFormula;
        this.attack = src.attack;
        this.defenseFormula = src.defenseFormula;
        this.defense = src.defense;
        this.hpFormula = src.hpFormula;
        this.hp = src.hp;
        this.portrait = src.portrait;
        this.flag = src.flag;
        this.critRateFormula = src.critRateFormula;
        this.critRate = src.critRate;
        this.critAttackFormula = src.critAttackFormula;
        this.critAttack = src.critAttack;
        this.skill = src.skill;
        this.talent = src.talent;
        this.mp = src.mp;
        this.attackGrowth = src.attackGrowth;
        this.defenseGrowth = src.defenseGrowth;
        this.hpGrowth = src.hpGrowth;
        this.mpGrowth = src.mpGrowth;
    }

    // 修改魔法，限制在 0 到上限之间
    public final void addMp(int mp) {
        this.mp += mp;
        // The upper clamp runs first, so a negative maxMp still ends at 0 through the lower clamp.
        // Example: mp 30, maxMp 50, adding 40 gives 70, which is cut to 50.
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
        if (this.mp < 0) {
            this.mp = 0;
        }
    }

    // 修改体力，限制在 0 到上限之间
    public final void addHp(int life) {
        this.hp += life;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.hp < 0) {
            this.hp = 0;
        }
    }

    public final void restoreHp() {
        // Since hp is never below 0 after clamping, adding maxHp always reaches the cap and fills
        // hp completely.
        this.addHp(this.maxHp);
    }

    public final void restoreMp() {
        this.addMp(this.maxMp);
    }
}
