/*
 * Evaluates the numeric custom constants of a class design once, at construction, and keeps the
 * results for lookup by name. The constructor indexes the constant elements by name and then
 * evaluates each one that is not a string or boolean. evaluate memoises results and follows
 * references to other constants recursively, using inProgress to catch a constant that depends on
 * itself. Each expression is read by a fresh recursive-descent Expression with one method per
 * precedence level, from shift through sum, product and unary to primary. Float and double
 * constants are computed in double, all others in long.
 */
package cern.fesa.model.xml;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

/**
 * The values of the custom constants of a class design (<code>/equipment-model/custom-types/constant</code>), with
 * the expressions of their <code>value</code> evaluated as the generated C++ code would: integer or floating-point
 * arithmetic (by the constant's type) with <code>+ - * / % &lt;&lt; &gt;&gt;</code>, parentheses, decimal and
 * hexadecimal literals and references to other constants.
 */
public class ConstantsView {

    /**
     * Maps each name to its constant element; with duplicate names, the later element replaces the
     * earlier one.
     */
    private final Map<String, Element> constants = new HashMap<String, Element>();
    /**
     * Holds the memoised results, including those of constants first evaluated as dependencies of
     * others.
     */
    private final Map<String, Number> values = new HashMap<String, Number>();
    /**
     * Holds the names being evaluated right now; meeting one again means a cycle, such as A = B +
     * 1 with B = A.
     */
    private final Set<String> inProgress = new HashSet<String>();

    /**
     * Evaluates every numeric constant of the design.
     * 
     * @param projectPath the class project of the design
     * @throws FesaException if a value cannot be evaluated
     */
    public ConstantsView(DesignClass design, File projectPath) throws FesaException {
        for (Element constant : design.getCustomConstants()) {
            constants.put(constant.getAttribute("name"), constant); //$NON-NLS-1$
        }
        for (Map.Entry<String, Element> constant : constants.entrySet()) {
            String type = constant.getValue().getAttribute("type"); //$NON-NLS-1$
            // String and boolean constants are skipped here, but one of them is still evaluated if
            // a numeric expression names it.
            if (!DesignClass.ConstantType.STRING.equalsValue(type) && !DesignClass.ConstantType.BOOL.equalsValue(type)) {
                // The result is ignored because evaluate stores it in values; a constant already
                // evaluated as a dependency comes straight from there.
                evaluate(constant.getKey());
            }
        }
    }

    /**
     * @return the evaluated value of the constant, or null if there is no such numeric constant
     */
    public String getEvaluatedValue(String constantName) {
        Number value = values.get(constantName);
        // Floating results print through Double.toString and integer results as plain longs, so 8
        // reads "8.0" in a double constant and "8" in an int constant.
        return value == null ? null : value.toString();
    }

    private Number evaluate(String name) throws FesaException {
        Number value = values.get(name);
        if (value != null) {
            return value;
        }
        Element constant = constants.get(name);
        if (constant == null) {
            return null;
        }
        // Set.add returns false when the name is already being evaluated, which means the
        // expression reaches itself through references.
        if (!inProgress.add(name)) {
            throw new FesaXmlException("Constant " + name + " is defined by itself", constant);
        }
        String type = constant.getAttribute("type"); //$NON-NLS-1$
        // The arithmetic is chosen by the type of the constant being evaluated, not by the types
        // of the constants it references; primary converts referenced values to match.
        boolean floating = DesignClass.ConstantType.FLOAT.equalsValue(type) || DesignClass.ConstantType.DOUBLE.equalsValue(type);
        Expression expression = new Expression(constant.getAttribute("value"), floating, constant); //$NON-NLS-1$
        value = expression.parse();
        inProgress.remove(name);
        values.put(name, value);
        return value;
    }

    /** Recursive-descent evaluation of one constant expression */
    private final class Expression {
        private final String text;
        private final boolean floating;
        private final Element constant;
        private int pos;

        Expression(String text, boolean floating, Element constant) {
            this.text = text;
            this.floating = floating;
            this.constant = constant;
        }

        Number parse() throws FesaException {
            Number value = shift();
            skipSpaces();
            if (pos < text.length()) {
                throw error();
            }
            return value;
        }

        private Number shift() throws FesaException {
            Number value = sum();
            while (true) {
                if (accept("<<")) { //$NON-NLS-1$
                    // Shifts bind looser than + and -, as in C, so "1 << 2 + 1" gives 1 << 3 = 8.
                    // Both operands go through integer(), so a shift in a float constant fails.
                    value = integer(value) << integer(sum());
                } else if (accept(">>")) { //$NON-NLS-1$
                    value = integer(value) >> integer(sum());
                } else {
                    return value;
                }
            }
        }

        private Number sum() throws FesaException {
            Number value = product();
            while (true) {
                if (accept("+")) { //$NON-NLS-1$
                    Number right = product();
                    // The casts to Number keep the conditional from promoting the Long branch to
                    // double, so an integer constant stays a Long.
                    value = floating ? (Number) (value.doubleValue() + right.doubleValue()) : (Number) (value.longValue() + right.longValue());
                } else if (accept("-")) { //$NON-NLS-1$
                    Number right = product();
                    value = floating ? (Number) (value.doubleValue() - right.doubleValue()) : (Number) (value.longValue() - right.longValue());
                } else {
                    return value;
                }
            }
        }

        private Number product() throws FesaException {
            Number value = unary();
            while (true) {
                if (accept("*")) { //$NON-NLS-1$
                    Number right = unary();
                    value = floating ? (Number) (value.doubleValue() * right.doubleValue()) : (Number) (value.longValue() * right.longValue());
                } else if (accept("/")) { //$NON-NLS-1$
                    Number right = unary();
                    // Integer division by zero is an error, while floating division by zero goes
                    // through and yields infinity or NaN.
                    if (!floating && right.longValue() == 0) {
                        throw error();
                    }
                    value = floating ? (Number) (value.doubleValue() / right.doubleValue()) : (Number) (value.longValue() / right.longValue());
                } else if (accept("%")) { //$NON-NLS-1$
                    long right = integer(unary());
                    if (right == 0) {
                        throw error();
                    }
                    value = integer(value) % right;
                } else {
                    return value;
                }
            }
        }

        private Number unary() throws FesaException {
            // Unary signs nest by recursion and bind tighter than *, so "--5" is 5 and "-2 * 3" is
            // (-2) * 3.
            if (accept("-")) { //$NON-NLS-1$
                Number value = unary();
                return floating ? (Number) (-value.doubleValue()) : (Number) (-value.longValue());
            }
            if (accept("+")) { //$NON-NLS-1$
                return unary();
            }
            if (accept("(")) { //$NON-NLS-1$
                Number value = shift();
                if (!accept(")")) { //$NON-NLS-1$
                    throw error();
                }
                return value;
            }
            return primary();
        }

        private Number primary() throws FesaException {
            skipSpaces();
            int start = pos;
            // Reads one token made of letters, digits, '_' and '.', which covers names, decimal
            // and hex literals with suffixes, and plain floats such as "1.5".
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            // A decimal token ending in 'e' or 'E' and followed by a sign is a float with a signed
            // exponent, so "1e" plus "-3" becomes "1e-3". Hex tokens are excluded because 'e' is a
            // hex digit there, so "0x1e-3" stays a subtraction.
            if (pos < text.length() && Character.isDigit(text.charAt(start)) && !text.regionMatches(true, start, "0x", 0, 2) && (text.charAt(pos - 1) == 'e' || text.charAt(pos - 1) == 'E')
                    && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) {
                // exponent of a floating-point literal
                pos++;
                while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
                    pos++;
                }
            }
            String token = text.substring(start, pos);
            // An empty token means there is no operand here, for example the second '*' in "2 * *
            // 3" or the end of the text.
            if (token.isEmpty()) {
                throw error();
            }
            // A token starting with a digit or '.' is a literal; anything else is looked up as a
            // constant name.
            if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
                return literal(token);
            }
            Number value = evaluate(token);
            if (value == null) {
                throw error();
            }
            // Converts a referenced value to this constant's arithmetic, so an integer constant
            // referencing a double 2.7 gets 2, because longValue truncates.
            return floating ? (Number) value.doubleValue() : (Number) value.longValue();
        }

        private Number literal(String token) throws FesaException {
            try {
                if (token.toLowerCase().startsWith("0x")) { //$NON-NLS-1$
                    // Parses hex as unsigned after dropping u/U/l/L suffixes, so
                    // "0xFFFFFFFFFFFFFFFF" gives -1 as a long.
                    long value = Long.parseUnsignedLong(token.substring(2).replaceAll("[uUlL]+$", ""), 16); //$NON-NLS-1$ //$NON-NLS-2$
                    return floating ? (Number) (double) value : (Number) value;
                }
                // Strips the suffixes u, U, l, L, f and F, so "10UL" gives 10 and "2.5f" gives 2.5
                // in a float constant; in an integer constant a decimal point makes Long.parseLong
                // fail.
                String literal = token.replaceAll("[uUlLfF]+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
                return floating ? (Number) Double.parseDouble(literal) : (Number) Long.parseLong(literal);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private long integer(Number value) throws FesaException {
            if (floating) {
                throw error();
            }
            return value.longValue();
        }

        private boolean accept(String operator) {
            skipSpaces();
            if (text.startsWith(operator, pos)) {
                pos += operator.length();
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private FesaException error() {
            return new FesaXmlException("Cannot evaluate the value '" + text + "' of constant " + constant.getAttribute("name"), constant); //$NON-NLS-1$
        }
    }
}
