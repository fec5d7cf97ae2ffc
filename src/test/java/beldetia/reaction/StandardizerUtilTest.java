/*
 * Tests how StandardizerUtil finds tasks in a Standardizer configuration, where comment lines and
 * the tail of the action string after its first line are ignored, and checks that an unknown
 * action or an empty one throws a StandardizerException.
 */
package beldetia.reaction;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StandardizerUtilTest {

    @Test
    public void findsTasksOfConfiguration() throws Exception {
        // The configuration mixes plain tasks, a comment line and a line in mixed case that also
        // carries options.
        Standardizer st = new Standardizer("aromatize\ndearomatize\n# note\nAromatize;aromatize:basic");
        assertArrayEquals(new int[] {0, 2}, StandardizerUtil.getTaskIndexes(st, "aromatize"));
        // only the first task of the action string counts; :basic is another action
        assertArrayEquals(new int[] {3}, StandardizerUtil.getTaskIndexes(st, "aromatize:1\ndearomatize"));
        // The last occurrence of dearomatize is task 1; a task that is absent gives -1.
        assertEquals(1, StandardizerUtil.getLastIndexOfTask(st, "dearomatize"));
        assertEquals(-1, StandardizerUtil.getLastIndexOfTask(st, "hydrogenize"));
    }

    @Test
    public void unknownOrEmptyActionFails() throws Exception {
        Standardizer st = new Standardizer("aromatize");
        for (String action : new String[] {"neutralize", " \n# nothing"}) {
            try {
                StandardizerUtil.getTaskIndexes(st, action);
                fail(action);
            } catch (StandardizerException e) {
                // A blank-and-comment action must fail with a message containing Invalid, and an
                // unknown action with a message naming it.
                assertTrue(e.getMessage(), e.getMessage().contains(action.startsWith(" ") ? "Invalid" : "neutralize"));
            }
        }
    }
}
