/*
 * Stats for the hero or a battle enemy. hp and mp change through clamping helpers, and attack,
 * defense and mp regeneration add in an optional treasure Unit, which may be null.
 */
package unnamed;

// 主角和战斗中的敌人：等级、经验、体力魔法、攻防和技能
public final class PlayerCharacter {
    public String name;
    public int spriteId;
    public int level;
    public int exp;
    public int nextExp;
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int attack;
    public int defense;
    public byte critRate;
    public boolean captured;
    public ObjectList skills = new ObjectList();

    /**
     * Clamps hp to 0..maxHp: hp 90 of 100 plus 30 gives 100, and minus 200 gives 0. The lower
     * bound is checked last, so a negative maxHp still leaves 0.
     */
    public final void addHp(int amount) {
        this.hp += amount;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.hp < 0) {
            this.hp = 0;
        }
    }

    public final void addMp(int amount) {
        this.mp += amount;
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
        if (this.mp < 0) {
            this.mp = 0;
        }
    }

    public final void restoreHp() {
        this.hp = this.maxHp;
    }

    public final void restoreMp() {
        this.mp = this.maxMp;
    }

    public final int totalAttack(Unit treasure) {
        if (treasure == null) {
            return this.attack;
        }
        return this.attack + treasure.attackBonus;
    }

    public final int totalDefense(Unit treasure) {
        if (treasure == null) {
            return this.defense;
        }
        return this.defense + treasure.defenseBonus;
    }

    /**
     * Static because it needs only the treasure; with no treasure there is no regeneration.
     */
    public static int treasureMpRegen(Unit treasure) {
        if (treasure == null) {
            return 0;
        }
        return treasure.mpRegen;
    }
}
