package app.nodes;

/**
 * Evaluates an arithmetic expression: numbers, + - * / % ^, unary signs and parentheses.
 * Anything else throws IllegalArgumentException; a division by zero throws ArithmeticException.
 */
public class MathEvaluator {

	private String text;
	private int pos;

	public synchronized double evaluate(String expression) {
		if (expression == null)
			throw new IllegalArgumentException("No expression.");
		text = expression;
		pos = 0;
		double value = parseSum();
		skipSpaces();
		if (pos < text.length())
			throw new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' in " + expression);
		return value;
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean take(char c) {
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private double parseSum() {
		double value = parseProduct();
		while (true) {
			if (take('+')) value += parseProduct();
			else if (take('-')) value -= parseProduct();
			else return value;
		}
	}

	private double parseProduct() {
		double value = parseUnary();
		while (true) {
			if (take('*')) value *= parseUnary();
			else if (take('/')) {
				double d = parseUnary();
				if (d == 0) throw new ArithmeticException("Division by zero.");
				value /= d;
			} else if (take('%')) {
				double d = parseUnary();
				if (d == 0) throw new ArithmeticException("Division by zero.");
				value %= d;
			} else return value;
		}
	}

	private double parseUnary() {
		if (take('-')) return -parseUnary();
		if (take('+')) return parseUnary();
		return parsePower();
	}

	private double parsePower() {
		double base = parseAtom();
		if (take('^'))
			return Math.pow(base, parseUnary());
		return base;
	}

	private double parseAtom() {
		if (take('(')) {
			double value = parseSum();
			if (!take(')'))
				throw new IllegalArgumentException("Missing ')' in " + text);
			return value;
		}
		skipSpaces();
		int start = pos;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
			pos++;
		if (start == pos)
			throw new IllegalArgumentException("Number expected at " + start + " in " + text);
		return Double.parseDouble(text.substring(start, pos));
	}
}
