/*
 * Evaluates an arithmetic query with a recursive-descent parser and renders results in German
 * notation. evaluate normalizes the input, rejects anything that is not arithmetic, then sum,
 * product, power, unary and atom call down in that order, which sets operator precedence. All of
 * them share the text and the cursor position. A result counts only when the cursor has consumed
 * the whole text.
 */
package de.dn.synapse.search;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Evaluates the small arithmetic the launcher is asked with: + - * / ^ parentheses and
 * percent. The formatting is German - dot for thousands, comma for fractions.
 */
public final class Calculator {

    private final String text;
    /**
     * Index of the next unread character; each parser method advances it past what it consumed.
     */
    private int position;

    private Calculator(String text) {
        this.text = text;
    }

    /** The result - or nothing, when the query is no arithmetic at all (or arithmetic is wrong). */
    public static java.util.Optional<BigDecimal> evaluate(String input) {
        if (input == null) {
            return java.util.Optional.empty();
        }
        // Spaces are dropped, the × and ÷ signs and the decimal comma are accepted
        String text = input.strip().replace(" ", "").replace('×', '*')
                .replace('÷', '/').replace(',', '.');
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        // The first pattern allows only digits, dot, operators, parentheses and percent; the
        // second demands a digit and an operator, so "()" fails.
        if (text.isEmpty() || !text.matches("[0-9.+\\-*/^()%]+")
                || !text.matches(".*[0-9].*[+\\-*/^%].*|.*[+\\-*/^%].*[0-9].*")) {
            return java.util.Optional.empty();
        }
        // A bare number is a search, not an operation to evaluate
        if (text.matches("-?[0-9.]+")) {
            // For example "-5" and "3.14" end here.
            return java.util.Optional.empty();
        }
        try {
            Calculator calculator = new Calculator(text);
            BigDecimal value = calculator.sum();
            // Leftover text means a partial parse: for "2)3", sum stops at ')' with position 1, so
            // the result is empty.
            return calculator.position == text.length()
                    ? java.util.Optional.of(value) : java.util.Optional.empty();
        } catch (ArithmeticException | NumberFormatException | IndexOutOfBoundsException problem) {
            // "2+" reads past the end in atom (IndexOutOfBounds); "*3" parses an empty number
            // (NumberFormatException); division by zero is an ArithmeticException.
            return java.util.Optional.empty();
        }
    }

    /** German notation of a result: thousands by dots, fraction by comma, no needless decimals. */
    public static String format(BigDecimal value) {
        // Ten decimals match the pattern's ten optional fraction digits; stripTrailingZeros turns
        // 100 into 1E+2, hence the rescale to 0.
        BigDecimal rounded = value.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
        if (rounded.scale() < 0) {
            rounded = rounded.setScale(0);
        }
        java.text.DecimalFormat format = new java.text.DecimalFormat(
                "#,##0.##########", java.text.DecimalFormatSymbols.getInstance(Locale.GERMANY));
        return format.format(rounded);
    }

    /**
     * Loops left to right, so "10-3-2" gives 5.
     */
    private BigDecimal sum() {
        BigDecimal value = product();
        while (position < text.length()) {
            char op = text.charAt(position);
            if (op != '+' && op != '-') {
                return value;
            }
            position++;
            BigDecimal right = product();
            value = op == '+' ? value.add(right) : value.subtract(right);
        }
        return value;
    }

    private BigDecimal product() {
        BigDecimal value = power();
        while (position < text.length()) {
            char op = text.charAt(position);
            if (op != '*' && op != '/') {
                return value;
            }
            position++;
            BigDecimal right = power();
            // DECIMAL64 keeps 1/3 from throwing for a non-terminating quotient.
            value = op == '*' ? value.multiply(right) : value.divide(right, MathContext.DECIMAL64);
        }
        return value;
    }

    private BigDecimal power() {
        BigDecimal base = unary();
        if (position < text.length() && text.charAt(position) == '^') {
            position++;
            BigDecimal exponent = power(); // right associative: 2^3^2 = 512
            // A fractional exponent such as 2^0.5 throws here, so evaluate returns empty.
            int whole = exponent.intValueExact();
            if (Math.abs(whole) > 999) {
                throw new ArithmeticException("too big");
            }
            // A negative exponent inverts: 2^-2 = 1/(2^2) = 0.25.
            return whole >= 0
                    ? base.pow(whole, MathContext.DECIMAL64)
                    : BigDecimal.ONE.divide(base.pow(-whole, MathContext.DECIMAL64), MathContext.DECIMAL64);
        }
        return base;
    }

    private BigDecimal unary() {
        if (position < text.length() && text.charAt(position) == '-') {
            position++;
            // The base of ^ is parsed here, so "-2^2" squares -2 and gives 4.
            return unary().negate();
        }
        if (position < text.length() && text.charAt(position) == '+') {
            position++;
            return unary();
        }
        BigDecimal value = atom();
        // Postfix percent divides by 100 each time: "200*10%" gives 20, "50%%" gives 0.005.
        while (position < text.length() && text.charAt(position) == '%') {
            position++;
            value = value.divide(BigDecimal.valueOf(100), MathContext.DECIMAL64);
        }
        return value;
    }

    private BigDecimal atom() {
        if (text.charAt(position) == '(') {
            position++;
            BigDecimal value = sum();
            if (position >= text.length() || text.charAt(position) != ')') {
                throw new NumberFormatException("missing )");
            }
            position++;
            return value;
        }
        int start = position;
        while (position < text.length()
                && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.')) {
            position++;
        }
        // A run such as "1.2.3" makes BigDecimal throw NumberFormatException.
        return new BigDecimal(text.substring(start, position));
    }
}
