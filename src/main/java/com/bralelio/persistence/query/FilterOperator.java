package com.bralelio.persistence.query;

/**
 * The comparisons a filter criterion can make.
 */
public enum FilterOperator {
    EQUAL("=="), GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">="), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="),
    /**
     * translate matches these texts exactly and with case, so "notIn" works but "NotIn" or "nin"
     * gives null.
     */
    NOT_EQUAL("!="), IS("is"), IN("in"), NOT_IN("notIn"), ALL("all"), SIZE("size");

    private final String text;

    FilterOperator(String text) {
        this.text = text;
    }

    /**
     * The operator written as text, such as ">=" or "notIn"; null for any other text.
     */
    public static FilterOperator translate(String text) {
        // No operator has null text, so a null text gives null.
        for (FilterOperator operator : values()) {
            if (operator.text.equals(text)) {
                return operator;
            }
        }
        return null;
    }
}
