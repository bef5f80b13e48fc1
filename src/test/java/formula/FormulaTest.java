package formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.RefHolder;

/** The rules of the formula parser and evaluator that app definitions rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormulaTest {

    private static Formula parsed(String text) {
        RefHolder ref = new RefHolder();
        assertEquals(text, 0, Formula.parse(null, text, null, ref));
        return ref.ref;
    }

    @Test
    public void operatorsFollowPrecedenceAndStringsConcatenate() {
        Formula f = parsed("2 + 3 * 4");
        assertEquals(0, f.evaluate(null));
        assertEquals(14.0, f.getNumber(), 0.0);
        f = parsed("\"a\" + \"b\"");
        assertEquals(0, f.evaluate(null));
        assertEquals("ab", f.getString());
    }

    @Test
    public void logicalOperatorMayFollowAStringDirectly() {
        Formula f = parsed("\"a\" = \"a\"and 1 = 1");
        assertEquals(0, f.evaluate(null));
        assertEquals(1.0, f.getNumber(), 0.0);
    }

    @Test
    public void equalDatesAreEqualValues() {
        assertTrue(Value.valuesEqual(new Value(new Date(86400000L)), new Value(new Date(86400000L))));
    }

    @Test
    public void malformedNumbersAreRefused() {
        assertEquals(35, Formula.parse(null, "1.2.3", null, new RefHolder()));
    }
}
