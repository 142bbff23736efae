package com.ixravio.careaware.ibus.core.expression;

/**
 * A comparison operator, looked up by its symbol.
 */
public final class Operator {

    public static final Operator LESS = new Operator("<");
    public static final Operator LESS_EQUAL = new Operator("<=");
    public static final Operator GREATER = new Operator(">");
    public static final Operator GREATER_EQUAL = new Operator(">=");
    public static final Operator EQUAL = new Operator("==");
    public static final Operator NOT_EQUAL = new Operator("!=");

    private static final Operator[] VALUES = {LESS, LESS_EQUAL, GREATER, GREATER_EQUAL, EQUAL, NOT_EQUAL};

    private final String symbol;

    private Operator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * @param symbol one of {@code < <= > >= == !=}
     * @return the operator
     * @throws IllegalArgumentException for an unknown symbol
     */
    public static Operator valueOf(String symbol) {
        for (Operator operator : VALUES) {
            if (operator.symbol.equals(symbol)) {
                return operator;
            }
        }
        throw new IllegalArgumentException("Unrecognized operator '" + symbol + "'");
    }

    /**
     * Compares two values. A null value is only equal to null and has no order.
     *
     * @throws ClassCastException if the values cannot be compared
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean compare(Object left, Object right) {
        if (left == null || right == null) {
            boolean same = left == right;
            return this == EQUAL ? same : this == NOT_EQUAL && !same;
        }
        int c = ((Comparable) left).compareTo(right);
        return this == LESS ? c < 0
                : this == LESS_EQUAL ? c <= 0
                : this == GREATER ? c > 0
                : this == GREATER_EQUAL ? c >= 0
                : this == EQUAL ? c == 0 : c != 0;
    }

    @Override
    public String toString() {
        return this.symbol;
    }
}
