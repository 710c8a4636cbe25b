/*
 * Evaluates a short arithmetic expression by recursive descent and returns the result as text with
 * a comma separator. expression handles + and -, term handles * and /, and unary handles signs,
 * brackets, numbers and postfix percent. All of them advance the shared position cursor over one
 * normalized string.
 */
package ru.jalraro.app;

import java.math.BigDecimal;
import java.math.MathContext;

public final class Calculator {
    private final String input;
    private int position;

    private Calculator(String value) {
        // Normalizes the ×, ÷ and − signs and the decimal comma to ASCII and drops spaces, so "1
        // 000" parses as 1000.
        input = value.replace('×', '*').replace('÷', '/')
            .replace('−', '-').replace(',', '.').replace(" ", "");
    }

    public static String calculate(String value) {
        if (value == null || value.length() > 200) throw new IllegalArgumentException("Слишком длинное выражение");
        Calculator parser = new Calculator(value);
        double result = parser.expression();
        // Parsing stops at the first character the grammar cannot use; "2)" stops at position 1 of
        // 2, so that leftover text is rejected here. Overflow results such as 1e308*10 are
        // infinite and are also rejected.
        if (parser.position != parser.input.length() || !Double.isFinite(result)) {
            throw new IllegalArgumentException("Проверьте выражение");
        }
        // Magnitudes below 1e-12 print as 0, and the rest keep 12 significant digits. Example:
        // 0.1+0.2 = 0.30000000000000004 becomes 0.300000000000, then "0,3".
        return BigDecimal.valueOf(Math.abs(result) < 0.000000000001 ? 0D : result)
            .round(new MathContext(12)).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private boolean consume(char expected) {
        if (position < input.length() && input.charAt(position) == expected) {
            position += 1;
            return true;
        }
        return false;
    }

    private double expression() {
        double result = term();
        while (true) if (consume('+')) result += term();
        else if (consume('-')) result -= term();
        else return result;
    }

    private double term() {
        double result = unary();
        while (true) if (consume('*')) result *= unary();
        else if (consume('/')) {
            double denominator = unary();
            if (denominator == 0D) throw new IllegalArgumentException("Деление на ноль");
            result /= denominator;
        } else return result;
    }

    private double unary() {
        if (consume('+')) return unary();
        if (consume('-')) return -unary();
        double result;
        if (consume('(')) {
            result = expression();
            if (!consume(')')) throw new IllegalArgumentException("Закройте скобку");
        } else {
            int start = position;
            // Digits and dots are taken together, so "1.2.3" or a lone "." gets here and fails in
            // parseDouble.
            while (position < input.length() && (Character.isDigit(input.charAt(position)) || input.charAt(position) == '.')) {
                position += 1;
            }
            if (start == position) throw new IllegalArgumentException("Введите число");
            try { result = Double.parseDouble(input.substring(start, position)); }
            catch (NumberFormatException error) { throw new IllegalArgumentException("Проверьте число"); }
        }
        while (consume('%')) result /= 100D;
        return result;
    }
}
