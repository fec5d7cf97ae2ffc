/*
 * Tests the JEP function "check" under that name, with its valence test. The constructor registers
 * it once for each test instance and sets the parser on it, so check can find a variable named mol
 * when a call gives no molecule argument. eval parses an expression and returns its value; when
 * evaluation fails the value is null and getErrorInfo holds the message.
 */
package beldetia.jep.function;

import beldetia.formats.MolImporter;
import org.junit.Test;
import org.nfunk.jep.JEP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CheckTest {

    private final JEP jep = new JEP();

    public CheckTest() {
        // JUnit makes a new instance for each test method, so variables added in one test never
        // reach another.
        Check check = new Check();
        check.setParser(jep);
        jep.addFunction("check", check);
    }

    private Object eval(String expression) {
        jep.parseExpression(expression);
        return jep.getValueAsObject();
    }

    @Test
    public void valence() throws Exception {
        jep.addVariable("ethanol", MolImporter.importMol("CCO"));
        jep.addVariable("bad", MolImporter.importMol("CC(C)(C)(C)C"));
        assertEquals("passed", eval("check(\"valence\", ethanol)"));
        assertEquals("failed, Valence error: valence error on atom(s) C2", eval("check(\"valence\", bad)"));
        // The molecule and the check name may be given in either order.
        assertEquals("failed, Valence error: valence error on atom(s) C2", eval("check(bad, \"valence\")"));
    }

    @Test
    public void moleculeFromParser() throws Exception {
        jep.addVariable("mol", MolImporter.importMol("CC(C)(C)(C)C"));
        // No molecule argument, so the molecule comes from the variable mol.
        assertTrue(((String) eval("check(\"valence\")")).startsWith("failed, Valence error"));
    }

    @Test
    public void errors() throws Exception {
        // With no mol variable and no molecule argument, the value is null and the error names the
        // missing input.
        assertNull(eval("check(\"valence\")"));
        assertTrue(jep.getErrorInfo(), jep.getErrorInfo().contains("No input molecule."));
        jep.addVariable("mol", MolImporter.importMol("CCO"));
        assertNull(eval("check(\"valence\", 3)"));
        // JEP reads the literal 3 as a double, so the message shows 3.0.
        assertTrue(jep.getErrorInfo(), jep.getErrorInfo().contains("Illegal argument: 3.0"));
    }
}
