/*
 * Checks GameCanvas.evaluateExpression against a pet whose level and hp can appear as names in a
 * formula. It covers operator precedence, parentheses and unary minus, and it checks that bad
 * formulas throw EvalException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EvaluatorTest {
    private static ActorState pet(int level, int hp) {
        ActorState pet = new ActorState();
        pet.level = level;
        pet.hp = hp;
        return pet;
    }

    @Test
    public void formulasUseTheObjectsValuesWithPrecedenceAndParentheses() throws EvalException {
        GameDriver.game();
        // With level 3 and hp 10, 3*10 + (10-6)*2 = 30 + 8 = 38. The first line of the next check
        // shows that * binds before +, since 2+3*4 gives 14, not 20.
        assertEquals(38, GameCanvas.evaluateExpression(pet(3, 10), 6, "level*10+(hp-6)*2"));
        assertEquals(14, GameCanvas.evaluateExpression(pet(3, 10), 6, "2+3*4"));
        // The minus applies to the whole bracket: -(3+1)/2 = -4/2 = -2.
        assertEquals(-2, GameCanvas.evaluateExpression(pet(3, 10), 6, "-(level+1)/2"));
    }

    @Test
    public void malformedFormulasAreRefused() {
        GameDriver.game();
        // An unclosed bracket, a trailing operator, two numbers with no operator, an unknown word
        // and a division by zero must each throw EvalException; reaching fail() means one was
        // accepted.
        String[] malformed = {"3*(level+1", "level*", "2 3", "nothing+1", "4/0"};
        for (int i = 0; i < malformed.length; i++) {
            try {
                GameCanvas.evaluateExpression(pet(1, 1), 6, malformed[i]);
                fail(malformed[i]);
            } catch (EvalException expected) {
            }
        }
    }
}
