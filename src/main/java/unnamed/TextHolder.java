/*
 * Mutable box around a single String field, with no behaviour.
 */
package unnamed;

// 字符串持有者
public final class TextHolder {
    public String value;
}
