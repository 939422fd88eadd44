package com.bralelio.persistence.query;

/**
 * The most entities a request returns.
 */
public class LimitQueryModifier {

    private final int limit;

    public LimitQueryModifier(int limit) {
        this.limit = limit;
    }

    @Override
    public String toString() {
        // Sent as decimal text, so 2 gives "2"; the value is not range-checked.
        return String.valueOf(limit);
    }
}
