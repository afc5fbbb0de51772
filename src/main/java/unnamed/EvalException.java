/*
 * Checked exception whose only state is the message handed to Exception.
 */
package unnamed;

// 公式写错时抛出
public final class EvalException extends Exception {

    public EvalException(String message) {
        super(message);
    }
}
