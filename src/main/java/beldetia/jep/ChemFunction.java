package beldetia.jep;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Variable;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * Base of the chemical functions of the expression parser (JEP). A function is registered with
 * the parser that evaluates it (setParser, then JEP.addFunction) and reads the parser's variables,
 * such as the current molecule "mol", through callback.
 */
public abstract class ChemFunction extends PostfixMathCommand {

    private JEP parser;

    /**
     * @param numberOfParameters the number of arguments, -1 for any number
     */
    protected ChemFunction(int numberOfParameters) {
        // Inherited field that JEP checks against the argument count; -1 lets any count through.
        this.numberOfParameters = numberOfParameters;
    }

    /** Sets the parser whose variables callback reads. */
    public void setParser(JEP parser) {
        this.parser = parser;
    }

    /**
     * The parser's value of a variable, for example the current molecule for "mol".
     * @param name the variable name
     * @param arg the value when the parser has no such variable or none is set
     */
    protected Object callback(String name, Object arg) {
        // With no parser, an unknown variable or a null value, arg is returned.
        Variable var = parser != null ? parser.getVar(name) : null;
        Object value = var != null ? var.getValue() : null;
        return value != null ? value : arg;
    }
}
