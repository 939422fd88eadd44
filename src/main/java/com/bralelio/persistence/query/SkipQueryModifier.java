package com.bralelio.persistence.query;

/**
 * How many matching entities a request passes over.
 */
public class SkipQueryModifier {

    private final int skip;

    public SkipQueryModifier(int skip) {
        this.skip = skip;
    }

    @Override
    public String toString() {
        // Sent as decimal text, so 1 gives "1"; the value is not range-checked.
        return String.valueOf(skip);
    }
}
