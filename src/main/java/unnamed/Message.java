/*
 * Mutable holder for one text string, null until assigned.
 */
package unnamed;

// 一条待显示的提示文字
public final class Message {
    public String text;
}
