/*
 * Evaluates integer formula strings from the tables by recursive descent. evaluate resets the
 * cursor, parseSum handles + and -, parseProduct handles * / %, parseUnary handles signs,
 * brackets, numbers and names, and valueOf reads a name's value from the context object. Every
 * level shares text and pos, so one instance must finish one evaluate before another starts. The
 * mode number is used only in error messages.
 */
package unnamed;

// 计算表格里的数值公式: 整数 + - * / % 和括号, 负号, 以及对象的字段名 (如 "level*12+30")
// mode: 0 等级表 (ItemInfo), 1 敌人模板 (ActorState), 4 道具 (Item), 5 主角或战斗中的敌人, 6 宠物 (ActorState)
public final class Evaluator {

    private final Object context;
    private final int mode;
    private String text;
    private int pos;

    public Evaluator(Object context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * A null formula is an error rather than zero. After parsing, any leftover text throws, such
     * as the x in "2x", so the whole formula must be consumed.
     */
    public final long evaluate(String s) throws EvalException {
        if (s == null) {
            throw new EvalException("no formula (mode " + this.mode + ")");
        }
        this.text = s;
        this.pos = 0;
        long value = parseSum();
        skipSpaces();
        if (this.pos != this.text.length()) {
            throw error("unexpected character");
        }
        return value;
    }

    /**
     * The loop keeps the running value instead of recursing on the right, so operators group left
     * to right: "10-3-2" gives 5, not 9.
     */
    private long parseSum() throws EvalException {
        long value = parseProduct();
        while (true) {
            char c = peek();
            if (c == '+') {
                this.pos++;
                value += parseProduct();
            } else if (c == '-') {
                this.pos++;
                value -= parseProduct();
            } else {
                return value;
            }
        }
    }

    /**
     * Both / and % check for zero before dividing. Java long division truncates toward zero and %
     * takes the sign of the left side, so "-7/2" gives -3 and "-7%2" gives -1.
     */
    private long parseProduct() throws EvalException {
        long value = parseUnary();
        while (true) {
            char c = peek();
            if (c != '*' && c != '/' && c != '%') {
                return value;
            }
            this.pos++;
            long right = parseUnary();
            if (c == '*') {
                value *= right;
            } else if (right == 0) {
                throw error("division by zero");
            } else if (c == '/') {
                value /= right;
            } else {
                value %= right;
            }
        }
    }

    /**
     * Unary signs bind tighter than *, so "-2*3" is -6, and they stack, so "--3" is 3. Digits are
     * tested before names, which means a name cannot start with a digit.
     */
    private long parseUnary() throws EvalException {
        char c = peek();
        if (c == '-') {
            this.pos++;
            return -parseUnary();
        }
        if (c == '+') {
            this.pos++;
            return parseUnary();
        }
        if (c == '(') {
            this.pos++;
            long value = parseSum();
            if (peek() != ')') {
                throw error("missing )");
            }
            this.pos++;
            return value;
        }
        int start = this.pos;
        if (c >= '0' && c <= '9') {
            long value = 0;
            while (this.pos < this.text.length() && (c = this.text.charAt(this.pos)) >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
                this.pos++;
            }
            return value;
        }
        while (this.pos < this.text.length() && isNameChar(this.text.charAt(this.pos))) {
            this.pos++;
        }
        if (start == this.pos) {
            throw error("number or name expected");
        }
        // Names are lowercased before lookup, so "LV" and "Level" both match level. With level 5,
        // "level*12+30" gives 5*12+30 = 90.
        return valueOf(this.text.substring(start, this.pos).toLowerCase());
    }

    // 字段名 -> 数值 (没有反射, 按类型逐个列出)
    private long valueOf(String name) throws EvalException {
        // ActorData fields are tried first. maxhp, maxmp, exp and gold resolve only when the
        // context is also an ActorState. Here price reads critAttack, exp reads hpRegen and gold
        // reads fusionBonus.
        if (this.context instanceof ActorData) {
            ActorData a = (ActorData) this.context;
            if (name.equals("level") || name.equals("lv")) {
                return a.level;
            }
            if (name.equals("hp")) {
                return a.hp;
            }
            if (name.equals("mp")) {
                return a.mp;
            }
            if (name.equals("attack")) {
                return a.attack;
            }
            if (name.equals("defense")) {
                return a.defense;
            }
            if (name.equals("price")) {
                return a.critAttack;
            }
            if (this.context instanceof ActorState) {
                ActorState s = (ActorState) this.context;
                if (name.equals("maxhp")) {
                    return s.maxHp;
                }
                if (name.equals("maxmp")) {
                    return s.maxMp;
                }
                if (name.equals("exp")) {
                    return s.hpRegen;
                }
                if (name.equals("gold")) {
                    return s.fusionBonus;
                }
            }
        }
        if (this.context instanceof PlayerCharacter) {
            PlayerCharacter p = (PlayerCharacter) this.context;
            if (name.equals("level") || name.equals("lv")) {
                return p.level;
            }
            if (name.equals("hp")) {
                return p.hp;
            }
            if (name.equals("mp")) {
                return p.mp;
            }
            if (name.equals("maxhp")) {
                return p.maxHp;
            }
            if (name.equals("maxmp")) {
                return p.maxMp;
            }
            if (name.equals("attack")) {
                return p.attack;
            }
            if (name.equals("defense")) {
                return p.defense;
            }
            if (name.equals("exp")) {
                return p.exp;
            }
        }
        if (this.context instanceof Item) {
            Item item = (Item) this.context;
            if (name.equals("price")) {
                return item.price;
            }
            if (name.equals("value")) {
                return item.hpHeal;
            }
            if (name.equals("count")) {
                return item.count;
            }
        }
        // Reached when no branch for the context's type knows the name, and for contexts of any
        // other class.
        throw error("unknown name " + name);
    }

    private static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    private char peek() {
        // Any char at or below space counts as whitespace. '\0' stands for end of text, and no
        // operator test matches it.
        skipSpaces();
        return this.pos < this.text.length() ? this.text.charAt(this.pos) : '\0';
    }

    private void skipSpaces() {
        while (this.pos < this.text.length() && this.text.charAt(this.pos) <= ' ') {
            this.pos++;
        }
    }

    private EvalException error(String what) {
        return new EvalException(what + " at " + this.pos + " in \"" + this.text + "\" (mode " + this.mode + ")");
    }
}
