package de.priririo.fim.dagmar.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Parse formula gramtical expressions and evaluates them.  Predefined
 * variables are:
 * <ul>
 * <li><code>nodeCount</code>, <code>n</code>: The number of vertices in the
 *     graph.</li>
 * <li><code>edgeCount</code>, <code>m</code>, <code>e</code>: The number of
 *     edges in the graph.</li>
 * <li><code>density</code>, <code>d</code>: The density in the graph.</li>
 * </ul>
 */
public class ArithmeticParser {
	private Map<String, Double> variables = new HashMap<String, Double>();

	private static class ParseException extends Exception {
		private static final long serialVersionUID = -487019427760403803L;
	}

	/**
	 * Create a new instance of this parser with predifened modes.
	 *
	 * @param nodeCount The value for the <code>n</code> variable.
	 * @param edgeCount The value for the <code>m</code> variable.
	 * @param density The value for the <code>d</code> variable.
	 */
	public ArithmeticParser(int nodeCount, int edgeCount, double density) {
		// Several aliases hold each value, and bindVariable can overwrite any of them. Here "e" is
		// the edge count.
		variables.put("nodeCount", (double) nodeCount);
		variables.put("n", (double) nodeCount);
		variables.put("edgeCount", (double) edgeCount);
		variables.put("m", (double) edgeCount);
		variables.put("e", (double) edgeCount);
		variables.put("density", density);
		variables.put("d", density);
	}

	/**
	 * Associate a constant value to the given variable name.
	 *
	 * @param variableName The name of the variable.
	 * @param value The value of the variable.
	 */
	public void bindVariable(String variableName, double value) {
		variables.put(variableName, value);
	}

	/**
	 * Parses a given mathematical expression and evaluate it.
	 *
	 * @param string The expression.
	 * @return If successfully parsed, the value of the expression, otherwise
	 * <code>null</code>
	 */
	public Double parse(String string) {
		// Only ParseException becomes null. A null string still throws, and division by zero
		// yields Infinity or NaN rather than null.
		try {
			return internalParse(string);
		} catch (ParseException e) {
			return null;
		}
	}

	private double internalParse(String string) throws ParseException {
		int pos;
		string = trim(string);
		// Operators are tried from lowest to highest precedence, so the first match is evaluated
		// last. The left-associative groups are searched from the right and ^ from the left:
		// "8-2-1" splits at the last '-' into (8-2)-1 = 5, and "2^3^2" splits at the first '^'
		// into 2^(3^2) = 512.
		if ((pos = findBinarySymbol(string, "&|", false)) != -1 ||
				(pos = findBinarySymbol(string, "+-", false)) != -1 ||
				(pos = findBinarySymbol(string, "*/", false)) != -1 ||
				(pos = findBinarySymbol(string, "^", true)) != -1) {
			return calculateBinary(
					internalParse(substring(string, 0, pos)),
					internalParse(substring(string, pos + 1, string.length())),
					string.charAt(pos));
		} else if (string.startsWith("sqrt")) {
			return Math.sqrt(internalParse(string.substring(4)));
		} else if (string.startsWith("ceil")) {
			return Math.ceil(internalParse(string.substring(4)));
		} else if (string.startsWith("floor")) {
			return Math.floor(internalParse(string.substring(5)));
		} else if (string.startsWith("round")) {
			// Math.round returns a long, which is widened back to double.
			return Math.round(internalParse(string.substring(5)));
		} else {
			Double val;
			// Variable names are looked up before number parsing, so a bound name takes precedence
			// over a numeric reading.
			if ((val = variables.get(string)) != null) {
				return val;
			}

			try {
				return Double.valueOf(string);
			} catch (NumberFormatException e) {
				throw new ParseException();
			}
		}
	}

	private String substring(String string, int beginIndex, int endIndex) {
		// An inverted range yields an empty string instead of throwing, and the empty string then
		// fails to parse.
		if (beginIndex > endIndex) {
			return "";
		}
		return string.substring(beginIndex, endIndex);
	}

	private String trim(String string) {
		string = string.trim();

		// Strips one outer pair only when it encloses the whole string: in "(1)+(2)" the '+' is
		// met at nesting zero, so the string is returned unchanged.
		if (string.startsWith("(") && string.endsWith(")")) {
			int nesting = 1;
			for (int i = 1; i < string.length() - 1; i++) {
				char ch = string.charAt(i);

				if (ch == '(') {
					nesting++;
				} else if (ch == ')') {
					nesting--;
				} else if (nesting == 0) {
					return string;
				}
			}
			return substring(string, 1, string.length() - 1);
		}
		return string;
	}

	private int findBinarySymbol(String string, String symbols, boolean fromLeft) {
		int nesting = 0;

		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(fromLeft ? i : string.length() - i - 1);

			if (fromLeft && ch == '(' || !fromLeft && ch == ')') {
				nesting++;
			} else if (fromLeft && ch == ')' || !fromLeft && ch == '(') {
				nesting--;
			} else if (nesting == 0) {
				// Operators inside parentheses are skipped; when scanning from the right, ')'
				// opens a level. A sign at the start of the string is no operator: "-3" is a number.
				if ((fromLeft ? i : string.length() - i - 1) != 0 && symbols.indexOf(ch) != -1) {
					return fromLeft ? i : string.length() - i - 1;
				}
			}
		}
		return -1;
	}

	private double calculateBinary(double val1, double val2, char symbol) {
		switch (symbol) {
		case '+': return val1 + val2;
		case '-': return val1 - val2;
		case '*': return val1 * val2;
		case '/': return val1 / val2;
		case '^': return Math.pow(val1, val2);
		case '&': return Math.min(val1, val2);
		case '|': return Math.max(val1, val2);
		}
		// Unreachable with the symbols that internalParse searches for.
		return 0;
	}
}
